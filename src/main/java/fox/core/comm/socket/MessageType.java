/*
 * Request or response kind, with its lowercase value for the msgType header.
 */
package fox.core.comm.socket;

public enum MessageType {
	Request("request"),
	Response("response");

	private String value;

	MessageType(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}
