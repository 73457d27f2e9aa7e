/*
 * Encrypts and decrypts with AES in CBC mode under one fixed key, and prefixes each ciphertext
 * with the IV used for it. Both directions build a new Cipher per call, so no cipher state is
 * shared between calls.
 */
package fox.core.security;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding加解密，密文前16字节为随机IV
 */
public class AESCipher implements ICipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private SecretKeySpec keySpec;

    /**
     * The key must be 16, 24 or 32 bytes. Other non-empty lengths pass here but make cipher init
     * throw InvalidKeyException.
     */
    public AESCipher(byte[] key) {
        keySpec = new SecretKeySpec(key, "AES");
    }

    @Override
    public byte[] encrypt(byte[] bytes) throws Exception {
        // A fresh random IV per call makes equal plaintexts encrypt differently. The output length
        // is 16 plus the padded length: 20 bytes of input pad to 32, giving 48.
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(bytes);
        byte[] res = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, res, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, res, IV_LENGTH, encrypted.length);
        return res;
    }

    @Override
    public byte[] decrypt(byte[] bytes) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 16 bytes are the IV and the rest is the ciphertext. Input shorter than 16
        // bytes fails while the IV spec is built.
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(bytes, 0, IV_LENGTH));
        return cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
    }
}
