/*
 * Returns the MD5 digest of the bytes as 32 lowercase hex characters.
 */
package fox.core.util;

import java.security.MessageDigest;

public class MD5Util {

	public static String digestMD5(byte[] bytes) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		return ByteUtil.bytes2Hex(digest.digest(bytes));
	}
}
