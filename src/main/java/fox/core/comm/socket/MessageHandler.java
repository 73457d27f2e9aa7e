/*
 * Sends requests through its dispatcher and routes replies to the callbacks registered for them.
 * Each request gets an id made of the handler name and a counter. The callback is stored under
 * that id until a final reply arrives or the caller removes it. The dispatcher's reader thread
 * calls handleMessage, so callbacks run on that thread.
 */
package fox.core.comm.socket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 消息处理器：发送消息，并按消息标识将响应交给对应的回调
 */
public class MessageHandler implements ProtocolConstants {

	private String name;
	private MessageDispatcher dispatcher;
	/**
	 * Keyed by request id; concurrent because asyncSend callers and the reader thread use it at
	 * the same time.
	 */
	private Map<String, IMessageCallback> callbacks = new ConcurrentHashMap<String, IMessageCallback>();
	private AtomicLong seed = new AtomicLong(0);

	MessageHandler(String name, MessageDispatcher dispatcher) {
		this.name = name;
		this.dispatcher = dispatcher;
	}

	/**
	 * 异步发送
	 * @param type 消息类型
	 * @param target 目标地址
	 * @param server 服务器名称
	 * @param acceptor 接收器名称
	 * @param content 内容
	 * @param contentType 内容类型
	 * @param callback 回调
	 * @throws Exception 发送失败
	 */
	public void asyncSend(MessageType type, String target, String server, String acceptor, byte[] content, ContentType contentType, IMessageCallback callback) throws Exception {
		// Ids count up from zero per handler, giving 'h_0', 'h_1' for a handler named h. They are
		// unique only together with the handler name.
		String id = String.format("%s_%d", name, seed.getAndAdd(1));

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("msgType", type.value());
		headers.put("type", contentType.value());
		headers.put(HEADER_ID, id);
		headers.put("target", target);
		headers.put("server", server);
		headers.put("acceptor", acceptor);

		// Registered before sending so that a reply arriving at once still finds its callback. A
		// null callback makes this put throw NullPointerException.
		callbacks.put(id, callback);

		try {
			dispatcher.send(new Message(headers, content));
		} catch (Exception e) {
			// A failed send leaves no stale callback behind.
			callbacks.remove(id);
			throw e;
		}
	}

	/**
	 * 处理收到的消息：200交onMessage，运行上报交onReport，其余交onException
	 * @param message 消息
	 */
	void handleMessage(Message message) {
		Map<String, String> headers = message.getHeaders();
		String id = headers.get(HEADER_ID);
		// Replies without an id, or with another handler's id, are dropped here.
		IMessageCallback callback = id == null ? null : callbacks.get(id);

		if (callback == null) {
			return;
		}

		String source = headers.get(HEADER_SOURCE);
		String statusCode = headers.get(HEADER_STATUS_CODE);

		// Status 102 is a progress report. The callback stays registered so that the final reply
		// can still reach it.
		if (STATUS_RUNNING.equals(statusCode)) {
			callback.onReport(source, statusCode, message.getContent());
			return;
		}

		// Removed before dispatch so each request gets at most one final callback. Any status
		// other than 200, including a missing one, goes to onException.
		callbacks.remove(id);

		if (STATUS_SUCCESS.equals(statusCode)) {
			callback.onMessage(source, statusCode, message.getContent());
		} else {
			callback.onException(source, statusCode, message.getContent());
		}
	}

	/**
	 * Compares by identity and removes every pending request that uses this callback, so later
	 * replies for those requests are dropped.
	 */
	public void removeMessageCallback(IMessageCallback callback) {
		Iterator<IMessageCallback> it = callbacks.values().iterator();
		while (it.hasNext()) {
			if (it.next() == callback) {
				it.remove();
			}
		}
	}
}
