/*
 * Builds a cipher for a named file service from a hex key stored under that name in the
 * fileServiceCipher preference section. The decoded bytes are handed to SecurityManager.
 */
package fox.core.comm.http;

import fox.core.preference.ConfigPreference;
import fox.core.security.ICipher;
import fox.core.security.SecKeyPair;
import fox.core.security.SecurityManager;
import fox.core.util.ByteUtil;

/**
 * 文件服务的加密：ConfigPreference的fileServiceCipher段中，以文件服务名称为键的十六进制密钥
 */
public class FileServiceCipher {

    private static FileServiceCipher instance = new FileServiceCipher();

    public static FileServiceCipher getInstance() {
        return instance;
    }

    private FileServiceCipher() {

    }

    /**
     * Returns null for a null name or when no key is stored. Otherwise each call builds a new
     * cipher, and the decoded key must have a length AES accepts or encryption and decryption
     * fail.
     */
    public ICipher get(String name) {
        if (name == null) {
            return null;
        }
        String keyHex = ConfigPreference.getInstance().getString("fileServiceCipher", name, null);
        if (keyHex == null) {
            return null;
        }
        return SecurityManager.getInstance().getCipher(new SecKeyPair(name, ByteUtil.hex2Bytes(keyHex)));
    }
}
