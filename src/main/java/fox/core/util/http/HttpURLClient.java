/*
 * Wraps one HttpURLConnection for a single request. The caller sets the method and headers, calls
 * connect, writes a raw or multipart body, then reads the status, headers and body. The output and
 * input streams are opened on first use and cached in fields, and reading the response code or
 * body sends the request. The encoding given to the constructor encodes multipart text and is the
 * fallback response charset.
 */
package fox.core.util.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 基于HttpURLConnection的HTTP客户端；连接在首次写入或读取时建立
 */
public class HttpURLClient {

	private static final String CRLF = "\r\n";

	private HttpURLConnection connection;
	private String encoding;
	private OutputStream out;
	private InputStream in;

	/**
	 * openConnection does not contact the server yet. A timeout of zero or less keeps the
	 * connection's defaults for both connecting and reading.
	 */
	public HttpURLClient(URL url, int timeout, String encoding) throws IOException {
		this.encoding = encoding;
		connection = (HttpURLConnection) url.openConnection();
		connection.setUseCaches(false);
		connection.setInstanceFollowRedirects(true);
		if (timeout > 0) {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
		}
	}

	public void setRequestMethod(String method) throws IOException {
		connection.setRequestMethod(method);
	}

	public void setRequestProperty(String key, String value) {
		connection.setRequestProperty(key, value);
	}

	public void addRequestProperty(String key, String value) {
		connection.addRequestProperty(key, value);
	}

	/**
	 * Only sets flags; the connection opens on the first write or read. Call it after
	 * setRequestMethod, because output is enabled only for POST, and before any write, because
	 * writing without output enabled fails.
	 */
	public void connect() {
		connection.setDoInput(true);
		connection.setDoOutput("POST".equals(connection.getRequestMethod()));
	}

	/**
	 * Opened once and reused, so several write calls form one body.
	 */
	private OutputStream getOutputStream() throws IOException {
		if (out == null) {
			out = connection.getOutputStream();
		}
		return out;
	}

	public void write(byte[] bytes) throws IOException {
		getOutputStream().write(bytes);
	}

	public void write(FormEntry[] formEntries) throws IOException {
		// nanoTime gives each body a fresh boundary. The Content-Type header must be set here,
		// before the first write opens the output stream and fixes the request headers.
		String boundary = String.format("----FoxFormBoundary%d", System.nanoTime());
		setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (FormEntry entry : formEntries) {
			StringBuilder sb = new StringBuilder();
			sb.append("--").append(boundary).append(CRLF);
			// A part gets a filename attribute only when it has content. Each part ends with CRLF,
			// and the body ends with the closing '--boundary--' line.
			sb.append("Content-Disposition: form-data; name=\"").append(entry.getName()).append('"');
			if (entry.getContent() != null) {
				sb.append("; filename=\"").append(entry.getFileName()).append('"');
			}
			sb.append(CRLF);
			sb.append("Content-Type: ").append(entry.getContentType()).append(CRLF).append(CRLF);
			// Header text and value fields are encoded with the client encoding, and a value part
			// needs a non-null value.
			body.write(sb.toString().getBytes(encoding));
			if (entry.getContent() != null) {
				body.write(entry.getContent());
			} else {
				body.write(entry.getValue().getBytes(encoding));
			}
			body.write(CRLF.getBytes(encoding));
		}
		body.write(("--" + boundary + "--" + CRLF).getBytes(encoding));
		// The whole body is built in memory and then written in one go.
		write(body.toByteArray());
		flush();
	}

	public void flush() throws IOException {
		if (out != null) {
			out.flush();
		}
	}

	private InputStream getInputStream() throws IOException {
		if (in == null) {
			// A status of 400 or above switches to the error stream. That stream can be null when
			// the server sent no body, and read then writes nothing.
			if (connection.getResponseCode() >= 400) {
				in = connection.getErrorStream();
			} else {
				in = connection.getInputStream();
			}
		}
		return in;
	}

	public byte[] read() throws IOException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		read(byteOut);
		return byteOut.toByteArray();
	}

	/**
	 * Copies the whole body into target without closing either stream.
	 */
	public void read(OutputStream target) throws IOException {
		InputStream stream = getInputStream();
		if (stream == null) {
			return;
		}
		byte[] buffer = new byte[4096];
		int len;
		while ((len = stream.read(buffer)) != -1) {
			target.write(buffer, 0, len);
		}
	}

	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	public String getResponseProperty(String name) {
		String[] values = getResponseProperties(name);
		return values.length == 0 ? null : values[0];
	}

	/**
	 * Collects values from every header whose name matches ignoring case. The status-line entry
	 * has a null key and never matches, and an unknown name gives an empty array.
	 */
	public String[] getResponseProperties(String name) {
		List<String> values = new ArrayList<String>();
		for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
			if (name.equalsIgnoreCase(entry.getKey())) {
				values.addAll(entry.getValue());
			}
		}
		return values.toArray(new String[0]);
	}

	public Map<String, List<String>> getResponsePropertyList() {
		return connection.getHeaderFields();
	}

	/**
	 * Takes the charset parameter of Content-Type, so 'text/html; charset="UTF-8"' gives UTF-8.
	 * Without one, the constructor's encoding is returned.
	 */
	public String getResponseContentEncoding() {
		String contentType = connection.getContentType();
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					return part.substring("charset=".length()).replace("\"", "");
				}
			}
		}
		return encoding;
	}

	/**
	 * Closes and drops the cached stream so that a later write does not reuse the closed one.
	 */
	public void shutdownOutput() throws IOException {
		if (out != null) {
			out.close();
			out = null;
		}
	}

	public void shutdownInput() throws IOException {
		if (in != null) {
			in.close();
			in = null;
		}
	}

	public void disconnect() {
		connection.disconnect();
	}
}
