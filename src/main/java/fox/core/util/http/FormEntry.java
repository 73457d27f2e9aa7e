/*
 * Describes one multipart form part. The three-argument constructor makes a text field with a
 * value; the four-argument one makes a file part with a file name and bytes. HttpURLClient treats
 * a part as a file exactly when its content is non-null.
 */
package fox.core.util.http;

/**
 * multipart/form-data的一个表单项：普通字段或文件
 */
public class FormEntry {

	private String name;
	private String value;
	private String fileName;
	private byte[] content;
	private String contentType;

	public FormEntry(String name, String value, String contentType) {
		this.name = name;
		this.value = value;
		this.contentType = contentType;
	}

	public FormEntry(String name, String fileName, byte[] content, String contentType) {
		this.name = name;
		this.fileName = fileName;
		this.content = content;
		this.contentType = contentType;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getContent() {
		return content;
	}

	public String getContentType() {
		return contentType;
	}
}
