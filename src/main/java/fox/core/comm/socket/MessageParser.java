/*
 * Converts Message objects to and from a text-header, binary-body wire format. encodeMessage turns
 * the content into bytes using the charset named by the "type" header and gzips it above
 * compressThreshold. It then writes a start line and "key:value" header lines ending in CR LF, a
 * blank line, and the body. decodeMessage reverses this with byte-scanning helpers that return -1
 * when a delimiter is missing. The decoded "length", "encoding" and "type" headers decide how much
 * body is read, whether it is unzipped and how it is turned back into an object.
 */
package fox.core.comm.socket;

import fox.core.preference.ConfigPreference;
import fox.core.util.GZIPUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MessageParser implements ProtocolConstants {

	private static final char CR_MARK = '\r';
	private static final char LF_MARK = '\n';
	private static final char SPACE_MARK = ' ';
	private static final char COLON_MARK = ':';

	/**
	 * Only the header block uses this charset; the body uses the charset chosen from the "type"
	 * header.
	 */
	private static final String HEADER_CHARSET_NAME = "UTF-8";
	/**
	 * A body longer than this many bytes is gzipped, and -1 turns compression off. loadConfig
	 * replaces the value, so 1000 only holds until the constructor finishes.
	 */
	protected int compressThreshold = 1000;

	/**
	 * 构造函数
	 */
	public MessageParser() {
		// Reads the threshold at construction, so it comes from the "communication" config
		// section, or 1500 if that section has no value.
		this.loadConfig();
	}

	/**
	 * 进行zip压缩
	 * @param content 原始内容
	 * @param pos 开始位置
	 * @param len 长度
	 * @return 压缩后的内容
	 * @throws IOException
	 *             压缩失败
	 */
	private byte[] zip(byte[] content, int pos, int len) throws IOException {
		return GZIPUtil.zip(content, pos, len);
	}

	/**
	 * 进行zip解压缩
	 * @param content 压缩后的内容
	 * @param pos 开始位置
	 * @param len 长度
	 * @return 解压后的内容
	 * @throws IOException
	 *             解压失败
	 */
	private byte[] unzip(byte[] content, int pos, int len) throws IOException {
		return GZIPUtil.unzip(content, pos, len);
	}

	/**
	 * 对象及对象类型转换成字节数组
	 * @param content
	 *            对象
	 * @param contentType
	 *            内容类型
	 * @return 字节数组
	 * @throws Exception
	 *             转换失败
	 */
	private byte[] toBytes(Object content, String contentType) throws Exception {

		// A null body gives zero bytes, so encodeMessage writes length 0 and decodeMessage reads
		// back no content.
		if (content == null) {
			return new byte[0];
		}

		ContentType type = ContentType.parse(contentType);

		// 字节数组
		if (type == ContentType.Binary_Array) {
			// For the binary type the content must already be a byte[], or the cast throws
			// ClassCastException.
			return (byte[]) content;
		}

		// 标准UTF8字符串
		if (type == ContentType.String_UTF8) {
			String s = content.toString();
			return s.getBytes("UTF-8");
		}

		// 标准GBK字符串
		if (type == ContentType.String_GBK) {
			String s = content.toString();
			return s.getBytes("GBK");
		}

		// 标准GB18030字符串
		if (type == ContentType.String_GB18030) {
			String s = content.toString();
			return s.getBytes("GB18030");
		}

		// 标准GB2312字符串
		if (type == ContentType.String_GB2312) {
			String s = content.toString();
			return s.getBytes("GB2312");
		}

		// 单字节标准字符串
		String s = content.toString();
		// Any type that none of the checks above match, including a missing one, falls back to one
		// byte per character.
		return s.getBytes("ISO-8859-1");
	}

	/**
	 * 字节数组转换换成对象
	 * @param content
	 *            内容
	 * @param offset
	 *            offset
	 * @param len
	 *            len
	 * @param contentType
	 *            内容类型
	 * @return 对象
	 * @throws Exception
	 *             转换失败
	 */
	private Object toObject(byte[] content, int offset, int len, String contentType) throws Exception {

		// The empty byte array is returned whatever the type, including string types.
		if (content == null) {
			return new byte[0];
		}

		ContentType type = ContentType.parse(contentType);

		// 字节数组
		if (type == ContentType.Binary_Array) {
			// Copies only the [offset, offset+len) window so the returned array does not include
			// the header bytes of the packet.
			byte[] bytes = new byte[len];
			System.arraycopy(content, offset, bytes, 0, len);
			return bytes;
		}

		// 标准UTF8字符串
		if (type == ContentType.String_UTF8) {
			return new String(content, offset, len, "UTF-8");
		}

		// 标准GBK字符串
		if (type == ContentType.String_GBK) {
			return new String(content, offset, len, "GBK");
		}

		// 标准GB18030字符串
		if (type == ContentType.String_GB18030) {
			return new String(content, offset, len, "GB18030");
		}

		// 标准GB2312字符串
		if (type == ContentType.String_GB2312) {
			return new String(content, offset, len, "GB2312");
		}

		// 单字节标准字符串
		return new String(content, offset, len, "ISO-8859-1");
	}

	/**
	 * 对消息内容进行编码，转换成Byte数组
	 * @param message
	 *            message
	 * @return 编码后的字节数组
	 * @throws Exception
	 *             编码失败
	 */
	public byte[] encodeMessage(Message message) throws Exception {

		// 操作数据
		Map<String, String> headers = message.getHeaders();

		// Read before the headers are changed below; decodeMessage reads the same key to pick the
		// charset.
		String contentType = headers.get("type");

		// 对消息内容进行转换
		byte[] content = toBytes(message.getContent(), contentType);

		// 溢出
		if (compressThreshold != -1 && content.length > compressThreshold) {
			// The length header written next is the compressed size, which is what the decoder
			// reads from the packet before unzipping.
			content = zip(content, 0, content.length);
			headers.put("encoding", "zip");
		} else {
			headers.put("encoding", "none");
		}

		// Example: 2000 bytes of text with threshold 1500 are zipped, giving encoding:zip and
		// length set to the zipped size.
		headers.put("length", String.valueOf(content.length));

		// 请求头固定部分
		StringBuilder sb = new StringBuilder();

		// Removing msgType (and statusCode below) changes the caller's header map and keeps these
		// keys out of the generic header loop.
		String messageType = headers.remove("msgType");

		// 响应消息
		if (MessageType.Response.value().equals(messageType)) {
			// The response start line is "<response value> <statusCode> 3.0" followed by CR LF,
			// which matches the type/status/version order decodeMessage expects.
			String statusCode = headers.remove("statusCode");
			sb.append(MessageType.Response.value());
			sb.append(SPACE_MARK);
			sb.append(statusCode);

			sb.append(SPACE_MARK);
			sb.append("3.0");

			sb.append(CR_MARK);
			sb.append(LF_MARK);

			// 请求消息
		} else {
			// 请求头固定部分
			sb.append(MessageType.Request.value());
			// A request start line has no status code, so msgType is written as the first header
			// line instead.
			sb.append(SPACE_MARK);
			sb.append("3.0");
			sb.append(CR_MARK);
			sb.append(LF_MARK);

			// 请求头固定部分

			sb.append("msgType");
			sb.append(COLON_MARK);
			sb.append(messageType);
			sb.append(CR_MARK);
			sb.append(LF_MARK);
		}

		// 请求头变化部分
		for (String key : headers.keySet()) {
			// Lines appear in the map's iteration order; the decoder stores them in a map, so
			// their order does not matter.
			String value = headers.get(key);
			sb.append(key);
			sb.append(COLON_MARK);
			sb.append(value);
			sb.append(CR_MARK);
			sb.append(LF_MARK);
		}

		// A "date" line with the current epoch milliseconds is always added, and the blank CR LF
		// line that follows marks the end of the header.
		sb.append("date");
		sb.append(COLON_MARK);
		sb.append(String.valueOf(System.currentTimeMillis()));
		sb.append(CR_MARK);
		sb.append(LF_MARK);

		// 结束标记
		sb.append(CR_MARK);
		sb.append(LF_MARK);

		// 将请求头转换成字节数组
		byte[] headerByteArray = sb.toString().getBytes(HEADER_CHARSET_NAME);

		// 完整请求包
		byte[] res = new byte[headerByteArray.length + content.length];

		// 拷贝请求头
		System.arraycopy(headerByteArray, 0, res, 0, headerByteArray.length);

		// 拷贝请求体
		System.arraycopy(content, 0, res, headerByteArray.length, content.length);

		// The packet is the header bytes followed directly by the body, with no separator beyond
		// the blank line.
		return res;
	}

	/**
	 * 对消息内容进行解码
	 * @param content
	 *            消息内容码
	 * @return 解码后的消息
	 * @throws Exception
	 *             消息格式错误或解码失败
	 */
	public Message decodeMessage(byte[] content) throws Exception {

		// A fresh map, so nothing is carried over from earlier decodes.
		Map<String, String> headers = new HashMap<String, String>();

		int sIndex = 0;
		int eIndex = 0;

		// 头部起始位置
		int index = 0;

		// 消息类型
		eIndex = gotoSpace(content, index);
		// The first token up to the first space is lowercased before it is compared with the
		// message type values.
		String messageType = new String(content, sIndex, eIndex - sIndex, HEADER_CHARSET_NAME).toLowerCase(Locale.CHINA);

		// 请求消息
		if (MessageType.Request.value().equals(messageType)) {
			// A request needs only to skip the spaces after the type word; the next token is the
			// version.
			index = skipSpace(content, eIndex + 1);

			// 响应消息
		} else if (MessageType.Response.value().equals(messageType)) {
			index = skipSpace(content, eIndex + 1);

			// 状态码
			sIndex = index;
			// The search starts one past the status start, so the status code must be at least one
			// byte long.
			eIndex = gotoSpace(content, index + 1);
			String statusCode = new String(content, sIndex, eIndex - sIndex, HEADER_CHARSET_NAME);

			headers.put("statusCode", statusCode);

			index = skipSpace(content, eIndex + 1);
		} else {
			throw new Exception("请求消息格式错误");
		}

		sIndex = index;
		// The version runs up to the first CR, and adding 2 to eIndex skips the CR LF to reach the
		// first header line.
		eIndex = gotoCR(content, index + 1);
		index = eIndex + 2;

		// 协议版本
		String version = new String(content, sIndex, eIndex - sIndex, HEADER_CHARSET_NAME);

		headers.put("version", version);
		// Decoded messages get back the msgType and statusCode keys that encodeMessage removed
		// from the header lines.
		headers.put("msgType", messageType);

		// 请求头变化部分
		while (index < content.length) {
			sIndex = index;
			// The key is everything before the first colon, so a key cannot contain ':' and a
			// value can, for example "a:b:c" gives key "a" and value "b:c".
			eIndex = gotoColon(content, index + 1);

			String key = new String(content, sIndex, eIndex - sIndex, HEADER_CHARSET_NAME);

			// Leading spaces of the value are skipped, so "length: 5" and "length:5" give the same
			// value.
			sIndex = skipSpace(content, eIndex + 1);
			eIndex = gotoCR(content, sIndex);

			String value = new String(content, sIndex, eIndex - sIndex, HEADER_CHARSET_NAME);

			headers.put(key, value);

			// Example: after "length:5\r\n" index points at the next line; if that line is a bare
			// CR LF, index moves past it to the first body byte and the loop ends.
			index = eIndex + 2;

			// 遇到消息结尾，退出循环
			if (CR_MARK == content[index] && LF_MARK == content[index + 1]) {
				index += 2;
				break;
			}
		}

		// 消息头解码完毕

		Object msgContent = null;
		int contentLen = 0;

		String s = headers.get("length");

		if (s != null) {
			// A non-numeric length throws NumberFormatException; a missing length means no body is
			// read.
			contentLen = Integer.parseInt(s);
		}

		// 存在消息内容
		if (contentLen > 0) {
			String contentType = headers.get("type");
			String contentEncoding = headers.get("encoding");

			if ("zip".equals(contentEncoding)) {
				// contentLen bytes from the body start are the compressed data, and the unzipped
				// buffer is then turned into an object as a whole.
				byte[] buffer = unzip(content, index, contentLen);
				msgContent = toObject(buffer, 0, buffer.length, contentType);
			} else {
				// Bytes after index+contentLen are ignored, so any trailing data in the packet is
				// not read.
				msgContent = toObject(content, index, contentLen, contentType);
			}

		}

		// A message with no body has null content.
		return new Message(headers, msgContent);
	}

	/**
	 * 将索引移动到第一个非空格位置
	 * @param content
	 *            请求内容
	 * @param index
	 *            初始索引
	 * @return 第一个非空格位置
	 */
	private int skipSpace(byte[] content, int index) {
		// Returns content.length if only spaces remain, so callers then read an empty string.
		for (; index < content.length; index++) {
			char c = (char) content[index];

			if (c != SPACE_MARK) {
				break;
			}
		}

		return index;
	}

	/**
	 * 将索引移动到第一个空格位置
	 * @param content
	 *            请求内容
	 * @param index
	 *            初始索引
	 * @return 空格位置，未找到返回-1
	 */
	private int gotoSpace(byte[] content, int index) {
		// gotoSpace, gotoCR and gotoColon compare each byte as a char, which works because the
		// delimiters are ASCII and UTF-8 multi-byte sequences never contain these byte values.
		for (; index < content.length; index++) {
			char c = (char) content[index];

			if (c == SPACE_MARK) {
				return index;
			}
		}

		return -1;
	}

	/**
	 * 将索引移动到第一个回车符位置
	 * @param content
	 *            请求内容
	 * @param index
	 *            初始索引
	 * @return 回车符位置，未找到返回-1
	 */
	private int gotoCR(byte[] content, int index) {
		for (; index < content.length; index++) {
			char c = (char) content[index];

			if (c == CR_MARK) {
				return index;
			}
		}

		return -1;
	}

	/**
	 * 将索引移动到第一个冒号位置
	 * @param content
	 *            请求内容
	 * @param index
	 *            初始索引
	 * @return 冒号位置，未找到返回-1
	 */
	private int gotoColon(byte[] content, int index) {
		for (; index < content.length; index++) {
			char c = (char) content[index];

			if (c == COLON_MARK) {
				return index;
			}
		}

		return -1;
	}

	/**
	 * 初始化
	 * @param messageDispatcher
	 *            消息分发器
	 */
	public void init(MessageDispatcher messageDispatcher) {
		// Only re-reads the compression threshold.
		this.loadConfig();
	}

	/**
	 * 加载配置参数
	 */
	protected void loadConfig() {
		ConfigPreference preference = ConfigPreference.getInstance();
		// getInt's third argument is the value used when the config has none.
		this.compressThreshold = preference.getInt("communication", "compressThreshold", 1500);
	}
}
