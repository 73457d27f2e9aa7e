/*
 * Parses text as a JSON object, throwing when it is not one.
 */
package fox.core.util;

import org.json.JSONObject;

public class JsonHelper {

	public static JSONObject parser(String s) throws Exception {
		return new JSONObject(s);
	}
}
