/*
 * Pairs a name with raw key bytes. The array is stored as given, so the caller and this object
 * share it.
 */
package fox.core.security;

/**
 * 通行证名称及其会话密钥
 */
public class SecKeyPair {

    private String name;

    private byte[] key;

    public SecKeyPair(String name, byte[] key) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public byte[] getKey() {
        return key;
    }
}
