package fox.core.comm.socket;

/**
 * 通讯协议常量
 */
public interface ProtocolConstants {

	/** 消息标识头，响应消息原样带回 */
	String HEADER_ID = "id";

	/** 响应状态码头 */
	String HEADER_STATUS_CODE = "statusCode";

	/** 响应来源头 */
	String HEADER_SOURCE = "source";

	/** 成功 */
	String STATUS_SUCCESS = "200";

	/** 服务仍在运行的上报，内容为调用标识 */
	String STATUS_RUNNING = "102";
}
