/*
 * Maps the wire value of the message type header to a content kind.
 */
package fox.core.comm.socket;

/**
 * 消息内容类型，对应消息头type
 */
public enum ContentType {
	Binary_Array("binary"),
	String_UTF8("utf8"),
	String_GBK("gbk"),
	String_GB18030("gb18030"),
	String_GB2312("gb2312"),
	String_ISO8859_1("iso8859-1");

	private String value;

	ContentType(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

	/**
	 * 解析消息头type，未知或为空时为单字节字符串
	 */
	public static ContentType parse(String value) {
		// Matching ignores case: 'UTF8' matches String_UTF8. Null or 'latin1' matches nothing and
		// yields String_ISO8859_1.
		for (ContentType type : values()) {
			if (type.value.equalsIgnoreCase(value)) {
				return type;
			}
		}
		return String_ISO8859_1;
	}
}
