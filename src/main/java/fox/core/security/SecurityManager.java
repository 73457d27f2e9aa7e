/*
 * Reports whether a security scope is switched on, and builds AES ciphers either from the hex
 * public key in the security section or from a given key pair. Every call reads preferences afresh
 * and returns a new cipher.
 */
package fox.core.security;

import fox.core.preference.ConfigPreference;
import fox.core.util.ByteUtil;

/**
 * 安全管理：ConfigPreference的security段中开启各范围（如Http=true），publicKey为公共密钥（十六进制）
 */
public class SecurityManager {

    private static final String SECTION = "security";

    private static SecurityManager instance = new SecurityManager();

    public static SecurityManager getInstance() {
        return instance;
    }

    private SecurityManager() {

    }

    /**
     * Reads the boolean keyed by the scope's enum name, such as 'Http'; an absent key means off.
     */
    public boolean contains(SecurityScope scope) {
        return ConfigPreference.getInstance().getBoolean(SECTION, scope.name(), false);
    }

    public ICipher getPublicCipher() {
        String keyHex = ConfigPreference.getInstance().getString(SECTION, "publicKey", null);
        return new AESCipher(ByteUtil.hex2Bytes(keyHex));
    }

    /**
     * Only the key bytes are used; the pair's name plays no part.
     */
    public ICipher getCipher(SecKeyPair keyPair) {
        return new AESCipher(keyPair.getKey());
    }
}
