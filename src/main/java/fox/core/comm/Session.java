/*
 * Holds one server session's identifier and its key pair; both start null and are filled in
 * through the setters after creation, with no synchronization of their own.
 */
package fox.core.comm;

import fox.core.security.SecKeyPair;

/**
 * 与服务端的会话：会话标识及会话密钥
 */
public class Session {

    private String id;

    private SecKeyPair secKeyPair;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public SecKeyPair getSecKeyPair() {
        return secKeyPair;
    }

    public void setSecKeyPair(SecKeyPair secKeyPair) {
        this.secKeyPair = secKeyPair;
    }
}
