/*
 * Holds the status code, raw body bytes, encoding name and header map of a finished HTTP exchange.
 * It offers case-insensitive header lookup and a JSON view of all headers. Other classes in this
 * package can read the three package-private fields directly.
 */
package fox.core.comm.http;

import android.text.TextUtils;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public class HttpResponse {

    int code;
    byte[] data;
    String encoding;
    private Map<String, List<String>> headers;

    public HttpResponse(int code, byte[] data, String encoding, Map<String, List<String>> headers) {
        this.code = code;
        this.data = data;
        this.encoding = encoding;
        this.headers = headers;
    }

    public int getCode() {
        return code;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Matches the name ignoring case and returns the first value of the first match. An entry with
     * a null key never matches, and keys with an empty value list are passed over.
     */
    public String getResponseProperty(String name) {
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey()) && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }

    /**
     * Multiple values of one header are joined with a comma and a space, so two values a=1 and b=2
     * become 'a=1, b=2'. The null-keyed entry is skipped.
     */
    public JSONObject getResponseHeadersAsJson() throws Exception {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() != null) {
                json.put(entry.getKey(), TextUtils.join(", ", entry.getValue()));
            }
        }
        return json;
    }
}
