/*
 * Extracts a readable reason from an error response body.
 */
package fox.core.comm.http;

import org.json.JSONObject;

public class Reason {

    /**
     * 错误响应的原因：JSON内容取message，否则为原文
     */
    public static String parser(String body) {
        // A parse failure of any kind falls back to the raw body.
        try {
            return new JSONObject(body).optString("message", body);
        } catch (Exception e) {
            return body;
        }
    }
}
