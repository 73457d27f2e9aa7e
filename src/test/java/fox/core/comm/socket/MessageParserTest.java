/*
 * Checks that MessageParser encoding followed by decoding returns the headers and content of a
 * Message. It covers plain requests, responses that carry a status code, and large content that is
 * zipped on the wire.
 */
package fox.core.comm.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageParserTest {

	private final MessageParser parser = new MessageParser();

	/**
	 * Builds a message with a fixed id, an empty trace and the UTF-8 string type, adds statusCode
	 * only when one is given, and passes it through encode and then decode.
	 */
	private Message roundTrip(String msgType, String statusCode, Object content) throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("msgType", msgType);
		headers.put("type", ContentType.String_UTF8.value());
		headers.put("trace", "");
		headers.put("id", "fx_1");
		if (statusCode != null) {
			headers.put("statusCode", statusCode);
		}
		return parser.decodeMessage(parser.encodeMessage(new Message(headers, content)));
	}

	@Test
	public void requestKeepsHeadersAndContent() throws Exception {
		Message message = roundTrip("request", null, "查询 data");
		assertEquals("request", message.getHeaders().get("msgType"));
		assertEquals("fx_1", message.getHeaders().get("id"));
		assertEquals("", message.getHeaders().get("trace"));
		// The parser adds an encoding header set to none when the content is not compressed.
		assertEquals("none", message.getHeaders().get("encoding"));
		assertEquals("查询 data", message.getContent());
	}

	@Test
	public void responseKeepsStatusCode() throws Exception {
		// Angle brackets in the content must survive the round trip intact.
		Message message = roundTrip("response", "500", "failed><trace");
		assertEquals("response", message.getHeaders().get("msgType"));
		assertEquals("500", message.getHeaders().get("statusCode"));
		assertEquals("failed><trace", message.getContent());
	}

	@Test
	public void contentAboveThresholdIsZippedOnTheWire() throws Exception {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < 5000) {
			sb.append("repeated content ");
		}
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("msgType", "request");
		headers.put("type", ContentType.String_UTF8.value());
		byte[] encoded = parser.encodeMessage(new Message(headers, sb.toString()));
		// ISO-8859-1 maps each byte to one character, so header text can be searched in the raw
		// bytes; about 5000 characters of repeated text are enough to trigger zipping.
		assertTrue(new String(encoded, "ISO-8859-1").contains("encoding:zip"));
		assertTrue(encoded.length < sb.length());
		assertEquals(sb.toString(), parser.decodeMessage(encoded).getContent());
	}
}
