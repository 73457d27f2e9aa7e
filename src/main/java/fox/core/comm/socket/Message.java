/*
 * Pairs a message's header map with its content object; the map reference is stored as given, not
 * copied.
 */
package fox.core.comm.socket;

import java.util.Map;

public class Message {

	private Map<String, String> headers;
	private Object content;

	public Message(Map<String, String> headers, Object content) {
		this.headers = headers;
		this.content = content;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public Object getContent() {
		return content;
	}
}
