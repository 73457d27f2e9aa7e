/*
 * Receives the three kinds of reply that MessageHandler routes to a sent request's callback.
 */
package fox.core.comm.socket;

public interface IMessageCallback {

	/** 成功响应 */
	void onMessage(String source, String statusCode, Object content);

	/** 异常响应 */
	void onException(String source, String statusCode, Object content);

	/** 服务仍在运行的上报 */
	void onReport(String source, String statusCode, Object content);
}
