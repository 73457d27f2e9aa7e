/*
 * Owns one socket connection per dispatcher. connect opens it and starts a daemon reader thread;
 * send encodes and writes messages under the dispatcher's lock. The reader splits incoming bytes
 * into messages and offers each one to every registered handler. Handlers are created on demand by
 * name and share this dispatcher's parser and socket. When the reader ends it clears the socket
 * and stream fields, so send reports not connected until connect is called again.
 */
package fox.core.comm.socket;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息分发器：维护与服务提供器的连接，将收到的字节流切分成消息并分发给各消息处理器
 */
public class MessageDispatcher {

	private static Logger logger = LoggerFactory.getLogger(MessageDispatcher.class);

	private String name;
	/**
	 * Shared by send for encoding and by the reader thread for decoding; connect calls init on it
	 * before each new reader starts.
	 */
	private MessageParser parser = new MessageParser();
	/**
	 * Concurrent so the reader thread can iterate it while getMessageHandler adds entries from
	 * other threads.
	 */
	private Map<String, MessageHandler> handlers = new ConcurrentHashMap<String, MessageHandler>();
	private Socket socket;
	private OutputStream out;

	public MessageDispatcher(String name) {
		this.name = name;
	}

	/**
	 * 连接服务提供器
	 * @param address
	 *            地址，格式为host:port
	 * @return 是否连接成功
	 * @throws Exception
	 *             连接失败
	 */
	public synchronized boolean connect(String address) throws Exception {
		// Splits at the last colon, so for 'h:9000' the host is 'h' and the port is 9000. An
		// address with no colon gives index -1, and substring throws.
		int index = address.lastIndexOf(':');
		String host = address.substring(0, index);
		int port = Integer.parseInt(address.substring(index + 1).trim());

		// Closing the previous socket ends its reader thread. That thread's cleanup waits on this
		// lock; once it gets the lock the field holds the new socket, so it leaves the new fields
		// alone.
		if (socket != null) {
			socket.close();
		}

		// Runs before the new reader thread exists, so that thread never uses the parser ahead of
		// init.
		parser.init(this);
		final Socket s = new Socket(host, port);
		socket = s;
		out = s.getOutputStream();

		// The socket is passed as the final local s rather than read from the field, so each
		// reader always reads from and cleans up its own connection.
		Thread reader = new Thread(String.format("%s-reader", name)) {
			@Override
			public void run() {
				receive(s);
			}
		};
		// Daemon so that a blocked read does not keep the process alive.
		reader.setDaemon(true);
		reader.start();
		return true;
	}

	/**
	 * 获取消息处理器
	 * @param name
	 *            名称
	 * @return 消息处理器
	 */
	public MessageHandler getMessageHandler(String name) {
		// putIfAbsent keeps one handler per name when two threads ask at once. The thread that
		// loses discards its new handler and returns the stored one.
		MessageHandler handler = handlers.get(name);
		if (handler == null) {
			handler = new MessageHandler(name, this);
			MessageHandler old = handlers.putIfAbsent(name, handler);
			if (old != null) {
				handler = old;
			}
		}
		return handler;
	}

	/**
	 * 编码并发送消息
	 * @param message
	 *            消息
	 * @throws Exception
	 *             未连接或发送失败
	 */
	synchronized void send(Message message) throws Exception {
		// out is null before the first connect and again after the reader has ended.
		if (out == null) {
			throw new IOException(String.format("dispatcher[%s] not connected", name));
		}
		byte[] bytes = parser.encodeMessage(message);
		out.write(bytes);
		out.flush();
	}

	/**
	 * Reads until the stream ends or fails and gives each message to all handlers. Each handler
	 * drops ids it did not send.
	 */
	private void receive(Socket s) {
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			Message message;
			while ((message = readMessage(in, parser)) != null) {
				for (MessageHandler handler : handlers.values()) {
					handler.handleMessage(message);
				}
			}
		} catch (Exception e) {
			// An exception after the socket was closed, for example when connect replaces it, is
			// expected and is not logged.
			if (!s.isClosed()) {
				logger.error(e.getMessage(), e);
			}
		} finally {
			// Clears the fields only if they still belong to this reader's socket.
			synchronized (this) {
				if (socket == s) {
					socket = null;
					out = null;
				}
			}
			try {
				s.close();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * 从字节流读取一条消息：消息头至空行为止，其后为length个字节的内容
	 * @param in
	 *            输入流
	 * @param parser
	 *            消息解析器
	 * @return 消息，流结束时返回null
	 * @throws Exception
	 *             读取或解码失败
	 */
	public static Message readMessage(InputStream in, MessageParser parser) throws Exception {
		// byteOut first collects the header up to and including the blank line, and then the
		// content is appended. The parser therefore receives the whole raw message.
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		int matched = 0;
		// matched counts how much of CR LF CR LF has been seen. For 'a\r\n\r\n' it goes 0, 1, 2,
		// 3, 4. A stray '\r' in the wrong place restarts the count at 1, and any other byte resets
		// it to 0.
		while (matched < 4) {
			int b = in.read();
			// End of stream before any byte is a clean close and yields null; end of stream inside
			// a header is an error.
			if (b == -1) {
				if (byteOut.size() == 0) {
					return null;
				}
				throw new IOException("stream closed inside a message header");
			}
			byteOut.write(b);
			matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
		}

		// Without a length header the content is empty; with several, the last one wins.
		int length = 0;
		for (String line : byteOut.toString("UTF-8").split("\r\n")) {
			if (line.startsWith("length:")) {
				length = Integer.parseInt(line.substring("length:".length()).trim());
			}
		}

		byte[] content = new byte[length];
		// readFully blocks until all length bytes arrive and throws EOFException if the stream
		// ends first.
		new DataInputStream(in).readFully(content);
		byteOut.write(content);
		return parser.decodeMessage(byteOut.toByteArray());
	}
}
