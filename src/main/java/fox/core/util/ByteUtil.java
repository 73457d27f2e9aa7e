/*
 * Converts between strings and UTF-8 bytes, between ints or longs and big-endian byte arrays, and
 * between bytes and lowercase hex text.
 */
package fox.core.util;

import java.nio.charset.StandardCharsets;

/**
 * 字节转换工具（整数均为大端序）
 */
public class ByteUtil {

	public static byte[] str2Bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static String bytes2Str(byte[] buffer, int offset, int len) {
		return new String(buffer, offset, len, StandardCharsets.UTF_8);
	}

	public static byte[] int2byteArray(int value) {
		return toBytes(value, 4);
	}

	public static int byteArray2Int(byte[] buffer, int offset) {
		return (int) toNumber(buffer, offset, 4);
	}

	public static byte[] long2byteArray(long value) {
		return toBytes(value, 8);
	}

	public static long byteArray2Long(byte[] buffer, int offset) {
		return toNumber(buffer, offset, 8);
	}

	/**
	 * Fills the array from the last index backwards, low byte first, so 0x01020304 with size 4
	 * gives {01,02,03,04}. An int argument is widened to long, but only its low four bytes are
	 * kept.
	 */
	private static byte[] toBytes(long value, int size) {
		byte[] bytes = new byte[size];
		for (int i = size - 1; i >= 0; i--) {
			bytes[i] = (byte) value;
			value >>>= 8;
		}
		return bytes;
	}

	/**
	 * Masking with 0xFF prevents sign extension. For {FF,FF,FF,FF} the long is 0xFFFFFFFF, which
	 * byteArray2Int casts to -1. The buffer needs size bytes starting at offset.
	 */
	private static long toNumber(byte[] buffer, int offset, int size) {
		long value = 0;
		for (int i = 0; i < size; i++) {
			value = (value << 8) | (buffer[offset + i] & 0xFF);
		}
		return value;
	}

	public static String bytes2Hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Reads two characters per byte, in either letter case. A trailing odd character is ignored,
	 * so '0a1' gives {0x0a}.
	 */
	public static byte[] hex2Bytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
