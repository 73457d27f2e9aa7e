/*
 * Sends JSON service calls over a named MessageDispatcher and waits for the reply, so a blocking
 * call looks like an ordinary method call. Instances are shared per name through a static
 * registry, and each one owns its dispatcher and message handler. request encodes a
 * length-prefixed binary packet, sends it asynchronously and parks on a lock condition. The
 * callback stores either the reply bytes or an Exception in a one-slot array. Running-state
 * reports from the server, recorded per call id, stretch the wait past one timeout period.
 */
package fox.core.comm.socket;

import fox.core.ICallback;
import fox.core.util.ByteUtil;
import fox.core.util.JsonHelper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRequester {

	private static Logger logger = LoggerFactory.getLogger(ServiceRequester.class);

	/**
	 * A null name falls back to this key, which carries the class-load time in milliseconds so it
	 * differs between runs.
	 */
	private static String defaultKey = String.format("fox_default_%d", System.currentTimeMillis());
	/**
	 * Static and guarded by synchronizing on itself, so concurrent get calls with one name always
	 * receive the same instance.
	 */
	private static Map<String, ServiceRequester> register = new HashMap<String, ServiceRequester>();

	/**
	 * Call id to the number of "still running" reports received since the last timeout check; it
	 * is read and written only while holding lock.
	 */
	private Map<String, Integer> serviceRunStateRecords = new HashMap<String, Integer>();
	/**
	 * In milliseconds, this is each wait period; a call that keeps receiving reports can wait
	 * several periods.
	 */
	private long timeout = 30000;
	private String name;
	private String address;
	private Lock lock = new ReentrantLock();
	private MessageDispatcher dispatcher;
	private MessageHandler messageHandler;

	/**
	 * Ids are unique only within one instance, so two requesters can both issue fx_0.
	 */
	private AtomicLong seed = new AtomicLong(0);

	/**
	 * 获取服务请求对象
	 * @param name
	 *            名称
	 * @return 服务请求对象
	 */
	public static ServiceRequester get(String name) {
		if (name == null) {
			name = defaultKey;
		}

		// Check and insert happen under one monitor, so a name never gets two requesters.
		synchronized (register) {
			ServiceRequester serviceRequester = register.get(name);

			if (serviceRequester == null) {
				serviceRequester = new ServiceRequester(name);
				register.put(name, serviceRequester);
			}

			return serviceRequester;
		}
	}

	private ServiceRequester(String name) {
		this.name = name;
		dispatcher = new MessageDispatcher(this.name);

		// 消息处理器
		messageHandler = dispatcher.getMessageHandler(this.name);
	}

	/**
	 * 生成发送标识
	 * @return 发送标识
	 */
	private String generateId() {
		// getAndAdd starts from 0, so the first id is "fx_0", then "fx_1".
		long id = seed.getAndAdd(1);
		return String.format("fx_%d", id);
	}

	/**
	 * 连接服务提供器
	 * @param address
	 *            地址
	 * @return 是否连接成功
	 * @throws Exception
	 *             连接失败
	 */
	public boolean connect(String address) throws Exception {
		// The address is kept only for log and timeout messages; connecting is left to the
		// dispatcher.
		this.address = address;
		return dispatcher.connect(address);
	}

	public MessageDispatcher getMessageDispatcher() {
		return dispatcher;
	}

	public MessageHandler getMessageHandler() {
		return messageHandler;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public long getTimeout() {
		return timeout;
	}

	/**
	 * 请求
	 * @param path
	 *            服务路径
	 * @param data
	 *            数据
	 * @return 响应数据
	 * @throws Exception
	 *             请求超时或服务异常
	 */
	public JSONObject request(final String path, JSONObject data) throws Exception {
		String invokeId = generateId();
		Condition con = lock.newCondition();

		// Holds the reply: byte[] on success or an Exception on failure. A value that is still
		// null after the wait means the call timed out.
		final Object[] res = new Object[1];

		// 回调函数
		IMessageCallback callback = new IMessageCallback() {

			@Override
			public void onMessage(String source, String statusCode, Object content) {
				// The result is stored before signalling so the waiting thread sees it when it
				// wakes.
				res[0] = content;

				lock.lock();

				try {
					con.signalAll();
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void onException(String source, String statusCode, Object content) {

				// The log line uses the raw content; the exception message below uses
				// content.toString() when content is present.
				String errorMsg = String.format("invoke service fail, path[%s], statusCode[%s], error[%s], invoke id[%s]", path, statusCode, String.valueOf(content), invokeId);
				logger.error(errorMsg);

				if (content != null) {
					errorMsg = content.toString();
				}

				/*
				 * if as exception with stacktrace
				 */
				if ("500".equals(statusCode) && errorMsg.contains("><")) {
					// Example: "boom><at X.y" with status 500 gives an Exception "boom" whose
					// cause is an Exception "at X.y".
					int index = errorMsg.indexOf("><");
					String message = errorMsg.substring(0, index);
					String stackTrace = errorMsg.substring(index + "><".length());
					res[0] = new Exception(message, new Exception(stackTrace));
				}
				else {
					res[0] = new Exception(errorMsg);
				}

				// response result

				lock.lock();

				try {
					con.signalAll();
				} finally {
					lock.unlock();
				}

			}

			@Override
			public void onReport(final String source, final String statusCode, Object content) {
				// The report content is the invoke id of the call that is still running.
				handleReport((String) content);

			}

		};

		lock.lock();

		try {
			// Registered before sending, so a report that arrives early still finds an entry to
			// increment.
			serviceRunStateRecords.put(invokeId, 0);
		} finally {
			lock.unlock();
		}

		// 对请求内容进行编码
		byte[] content = encode(invokeId, path, data);

		// The debug log prints this target, not the connected address.
		String target = "~";

		if (logger.isDebugEnabled()) {
			String debugMsg = String.format("发起请求address=%s, invokedId=%s, path=%s", target, invokeId, path);

			logger.debug(debugMsg);
		}

		// 异步发送
		messageHandler.asyncSend(MessageType.Request, target, "TradeServer", "ServiceRequestAcceptor", content, ContentType.Binary_Array, callback);

		// 进行等待；服务端上报仍在运行时继续等待
		lock.lock();

		try {
			// The loop ends on a result, or after a full timeout with no reports.
			while (res[0] == null) {
				boolean signalled = con.await(timeout, TimeUnit.MILLISECONDS);

				// 收到响应结果
				if (res[0] != null) {
					break;
				}

				// Example: with a 30000 ms timeout, a report at 20 s sets state to 1. When await
				// times out at 30 s, state is reset to 0 and another 30 s begins. With no further
				// report the next timeout exits.
				int state = serviceRunStateRecords.get(invokeId);

				// A wake-up that is not a timeout but has no result just loops and waits again.
				if (state == 0 && !signalled) {
					break;
				}

				// Resetting means only reports that arrive during the next period can extend the
				// wait again.
				serviceRunStateRecords.put(invokeId, 0);

			}

			// Removing the entry makes later reports for this id do nothing in handleReport.
			serviceRunStateRecords.remove(invokeId);
		} finally {
			lock.unlock();
		}

		if (res[0] == null) {
			// Removes the callback after a timeout so the handler no longer holds a callback for
			// this call.
			messageHandler.removeMessageCallback(callback);

			String errorMsg = String.format("请求超时, address=%s, invokedId=%s, path=%s", address, invokeId, path);
			logger.error(errorMsg);

			throw new TimeoutException(errorMsg);
		}

		// Server failures are rethrown to the caller as the Exception built in onException.
		if (res[0] instanceof Exception) {
			String errorMsg = String.format("请求异常, address=%s, invokedId=%s, path=%s", address, invokeId, path);
			logger.error(errorMsg);

			throw (Exception)res[0];
		}

		if (logger.isDebugEnabled()) {
			String msg = String.format("请求成功返回, address=%s, invokedId=%s, path=%s", address, invokeId, path);
			logger.debug(msg);
		}

		// The reply bytes are expected in the layout decode reads.
		return decode((byte[])res[0]);
	}

	/**
	 * 异步请求
	 * @param path
	 *            服务路径
	 * @param data
	 *            请求数据
	 * @param callback
	 *            回调函数
	 */
	public void request(final String path, final JSONObject data, final ICallback callback) {
		// Each asynchronous call runs the blocking request on a new thread; failures, timeouts
		// included, reach the callback as ERROR with only the exception message.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					JSONObject res = request(path, data);
					callback.callback(ICallback.SUCCESS, res);
				} catch (Exception e) {
					callback.callback(ICallback.ERROR, e.getMessage());
				}
			}
		};

		thread.start();
	}

	/**
	 * 处理服务是否运行的上报
	 * @param id
	 *            调用唯一标识
	 */
	private void handleReport(String id) {

		// A report with null content is ignored.
		if (id == null) {
			return;
		}

		lock.lock();

		try {

			Integer state = serviceRunStateRecords.get(id);

			// Ids that are not registered, such as calls that already finished, are not added
			// back.
			if (state != null) {
				serviceRunStateRecords.put(id, state + 1);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 对服务请求内容进行编码
	 * @param invokeId 调用唯一标识
	 * @param path 服务路径
	 * @param json 请求参数
	 * @return 编码后的字节数组
	 * @throws Exception 编码失败
	 */
	protected byte[] encode(String invokeId, String path, JSONObject json) throws Exception {

		String s = json.toString();
		byte[] content = ByteUtil.str2Bytes(s);
		byte protocolMark = 0;

		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

		// 调用标识
		byte[] data = ByteUtil.str2Bytes(invokeId);
		// Layout: length-prefixed invoke id, requester name and path, one protocol mark byte of 0,
		// then length-prefixed JSON text. Each prefix comes from int2byteArray.
		byte[] lenData = ByteUtil.int2byteArray(data.length);
		byteOut.write(lenData, 0, lenData.length);
		byteOut.write(data, 0, data.length);

		// 请求者名称
		data = ByteUtil.str2Bytes(name);
		lenData = ByteUtil.int2byteArray(data.length);
		byteOut.write(lenData, 0, lenData.length);
		byteOut.write(data, 0, data.length);

		// 服务路径
		data = ByteUtil.str2Bytes(path);
		lenData = ByteUtil.int2byteArray(data.length);
		byteOut.write(lenData, 0, lenData.length);
		byteOut.write(data, 0, data.length);

		// protocol mark
		byteOut.write(new byte[] { protocolMark });

		// 请求内容
		lenData = ByteUtil.int2byteArray(content.length);
		byteOut.write(lenData, 0, lenData.length);
		byteOut.write(content, 0, content.length);

		// ByteArrayOutputStream grows as needed, so the packet size is just the sum of all fields
		// written.
		return byteOut.toByteArray();

	}

	/**
	 * 对json内容进行解码
	 * @param buffer
	 *            内容码
	 * @return 解码后的json
	 * @throws Exception
	 *             解码失败
	 */
	protected JSONObject decode(byte[] buffer) throws Exception {

		// The reply layout is a mark byte, a 4-byte length, then that many bytes of JSON text.
		int index = 0;
		// protocol mark
		byte protocolMark = buffer[index++];
		// The mark byte is read only to move index past it; it does not change how the rest is
		// parsed.
		int len = ByteUtil.byteArray2Int(buffer, index);
		index += 4;
		String content = ByteUtil.bytes2Str(buffer, index, len);
		return JsonHelper.parser(content);
	}
}
