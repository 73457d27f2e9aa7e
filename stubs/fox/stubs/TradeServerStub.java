/*
 * Stand-in for the app's trade server, which can't be had here. It speaks the project's socket
 * protocol (framed and decoded by the project's own MessageParser) on a loopback port and answers
 * each ServiceRequester request from the request's own data:
 * - status 200 with {"path", "requester", "data"} in the body that ServiceRequester.decode reads;
 * - "sleep" (ms) in the data: the service works that long first, and where "reportEvery" (ms) is
 *   given it reports at that interval that it still runs (status 102, content: the invoke id);
 * - "error" in the data: status 500 with "message><stack trace".
 */
package fox.stubs;

import fox.core.comm.socket.ContentType;
import fox.core.comm.socket.Message;
import fox.core.comm.socket.MessageDispatcher;
import fox.core.comm.socket.MessageParser;
import fox.core.comm.socket.ProtocolConstants;
import fox.core.util.ByteUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class TradeServerStub implements Closeable, ProtocolConstants {

	private final ServerSocket serverSocket;
	private final MessageParser parser = new MessageParser();
	private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();

	/**
	 * @param port loopback port, 0 picks a free one (see getPort)
	 */
	public TradeServerStub(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "trade-server-stub");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				connections.add(socket);
				Thread thread = new Thread(() -> serve(socket), "trade-server-stub-connection");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try {
			BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			Message request;
			while ((request = MessageDispatcher.readMessage(in, parser)) != null) {
				answer(request, out);
			}
		} catch (Exception e) {
			if (!socket.isClosed()) {
				e.printStackTrace();
			}
		}
	}

	private void answer(Message request, OutputStream out) throws Exception {
		byte[] body = (byte[]) request.getContent();
		int[] index = new int[] { 0 };
		String invokeId = readString(body, index);
		String requester = readString(body, index);
		String path = readString(body, index);
		byte protocolMark = body[index[0]++];
		JSONObject data = new JSONObject(readString(body, index));
		String id = request.getHeaders().get(HEADER_ID);

		long sleep = data.optLong("sleep", 0);
		long reportEvery = data.optLong("reportEvery", sleep);
		long end = System.currentTimeMillis() + sleep;
		long remaining;
		while ((remaining = end - System.currentTimeMillis()) > 0) {
			Thread.sleep(Math.min(remaining, reportEvery));
			if (end > System.currentTimeMillis()) {
				send(out, id, STATUS_RUNNING, ContentType.String_UTF8, invokeId);
			}
		}

		String error = data.optString("error", null);
		if (error != null) {
			StringWriter trace = new StringWriter();
			new IllegalStateException(String.format("service %s failed", path)).printStackTrace(new PrintWriter(trace));
			send(out, id, "500", ContentType.String_UTF8, String.format("%s><%s", error, trace));
			return;
		}

		JSONObject result = new JSONObject();
		result.put("path", path);
		result.put("requester", requester);
		result.put("data", data);
		byte[] json = ByteUtil.str2Bytes(result.toString());
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		content.write(protocolMark);
		content.write(ByteUtil.int2byteArray(json.length));
		content.write(json);
		send(out, id, STATUS_SUCCESS, ContentType.Binary_Array, content.toByteArray());
	}

	private static String readString(byte[] body, int[] index) {
		int len = ByteUtil.byteArray2Int(body, index[0]);
		String s = ByteUtil.bytes2Str(body, index[0] + 4, len);
		index[0] += 4 + len;
		return s;
	}

	private void send(OutputStream out, String id, String statusCode, ContentType type, Object content) throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("msgType", "response");
		headers.put(HEADER_STATUS_CODE, statusCode);
		headers.put(HEADER_ID, id);
		headers.put(HEADER_SOURCE, "TradeServer");
		headers.put("type", type.value());
		byte[] bytes = parser.encodeMessage(new Message(headers, content));
		synchronized (out) {
			out.write(bytes);
			out.flush();
		}
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
		for (Socket socket : connections) {
			socket.close();
		}
	}
}
