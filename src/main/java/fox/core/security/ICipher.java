/*
 * Symmetric encryption and decryption over byte arrays; either call may throw.
 */
package fox.core.security;

public interface ICipher {

    byte[] encrypt(byte[] bytes) throws Exception;

    byte[] decrypt(byte[] bytes) throws Exception;
}
