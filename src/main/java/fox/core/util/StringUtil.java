/*
 * Splits on a literal separator and keeps empty pieces.
 */
package fox.core.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

	/**
	 * 按分隔符拆分字符串（非正则），空串返回空数组
	 */
	public static String[] split(String s, String separator) {
		List<String> items = new ArrayList<String>();
		if (s == null || s.length() == 0) {
			return new String[0];
		}
		int start = 0;
		int index;
		// With ',', 'a,,b' gives [a, '', b] and 'a,' gives [a, '']. A string without the separator
		// comes back as one element.
		while ((index = s.indexOf(separator, start)) != -1) {
			items.add(s.substring(start, index));
			start = index + separator.length();
		}
		items.add(s.substring(start));
		return items.toArray(new String[0]);
	}
}
