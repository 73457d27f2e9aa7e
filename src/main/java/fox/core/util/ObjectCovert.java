/*
 * Converts values between types by way of their string form: strToObject parses a string into a
 * boxed primitive, string, Date subtype or any class with a public String constructor, and
 * objectToStr turns an object back into a string. For Float and Double, objectToStr expands
 * scientific notation into plain digits. convert handles Date and byte-array cases directly and
 * otherwise chains objectToStr into strToObject. isBaseType reports whether a value counts as a
 * simple value under these same type groups.
 */
package fox.core.util;

import java.lang.reflect.Constructor;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;

/**
 * 对象转换类
 */
public class ObjectCovert {
	/**
	 * 将String转换为对应的类型
	 */
	public static Object strToObject(String param, Class<?> clazz)
			throws Exception {

		if (param == null)
			return null;

		// An empty string leaves res null for every branch except CharSequence, so "" parses to
		// null rather than throwing a NumberFormatException.
		Object res = null;

		if (byte.class == clazz || Byte.class == clazz) {
			if (param.length() > 0)
				res = Byte.valueOf(param);
		} else if (short.class == clazz || Short.class == clazz) {
			if (param.length() > 0)
				res = Short.valueOf(param);
		} else if (int.class == clazz || Integer.class == clazz) {
			if (param.length() > 0)
				res = Integer.valueOf(param);
		} else if (long.class == clazz || Long.class == clazz) {
			if (param.length() > 0)
				res = Long.valueOf(param);
		} else if (float.class == clazz || Float.class == clazz) {
			if (param.length() > 0)
				res = Float.valueOf(param);
		} else if (double.class == clazz || Double.class == clazz) {
			if (param.length() > 0)
				res = Double.valueOf(param);
		} else if (char.class == clazz || Character.class == clazz) {
			// Only the first character is kept, so "abc" gives 'a'.
			if (param.length() > 0)
				res = param.charAt(0);
		} else if (boolean.class == clazz || Boolean.class == clazz) {
			// Boolean.parseBoolean yields true only for "true" in any case; every other non-empty
			// text gives false.
			if (param.length() > 0)
				res = Boolean.parseBoolean(param);
		} else if (CharSequence.class.isAssignableFrom(clazz)) {
			// Any CharSequence target gets the String itself, even when clazz is a narrower type
			// such as StringBuilder.
			res = param;
		} else if (Date.class.isAssignableFrom(clazz)) {
			// The text must be epoch milliseconds, not a formatted date; the target class needs a
			// public constructor taking one long, as java.util.Date and the java.sql subclasses
			// have.
			if (param.length() > 0) {
				try {
					long time = Long.valueOf(param);
					Constructor<?> constructor = clazz
							.getConstructor(new Class<?>[] { long.class });
					res = constructor.newInstance(time);
				} catch (Exception e) {
					// Parse and reflection failures are rethrown unchecked here, unlike the
					// fallback branch, whose checked exceptions escape through the throws clause.
					throw new RuntimeException(e);
				}
			}
		} else if (param.length() > 0) {
			// Any other class is built through a public String constructor, such as BigDecimal or
			// BigInteger.
			res = clazz.getConstructor(String.class).newInstance(param);
		}
		return res;
	}

	/**
	 * 将一个对象转换为字符串 null对象返回null
	 */
	public static String objectToStr(Object param) throws Exception {

		if (param == null)
			return null;

		// getClass never returns a primitive class, so the boxed comparisons are the ones that
		// match.
		Class<?> clazz = param.getClass();
		String res = null;

		if (byte.class == clazz || Byte.class == clazz) {
			res = param.toString();
		} else if (short.class == clazz || Short.class == clazz) {
			res = param.toString();
		} else if (int.class == clazz || Integer.class == clazz) {
			res = param.toString();
		} else if (long.class == clazz || Long.class == clazz) {
			res = param.toString();
		} else if (float.class == clazz || Float.class == clazz) {
			String s = param.toString();
			// Float and Double are the only branches that reshape the text; every other branch
			// returns toString unchanged.
			res = convertExponentFormatStr(s);
		} else if (double.class == clazz || Double.class == clazz) {
			String s = param.toString();
			res = convertExponentFormatStr(s);
		} else if (char.class == clazz || Character.class == clazz) {
			res = param.toString();
		} else if (boolean.class == clazz || Boolean.class == clazz) {
			res = param.toString();
		} else if (CharSequence.class.isAssignableFrom(clazz)) {
			res = param.toString();
		} else {
			res = param.toString();
		}
		return res;
	}

	/**
	 * 将科学技术发的字符串转换成非科学计数法的数字
	 */
	private static String convertExponentFormatStr(String s) {
		// 负数先去掉符号再转换
		if (s.startsWith("-")) {
			// The sign is stripped and put back so the digit splitting below only handles unsigned
			// text.
			return "-" + convertExponentFormatStr(s.substring(1));
		}
		String res = s;
		// 如果是科学计数法
		int index = s.toUpperCase(Locale.CHINA).indexOf('E');
		if (index != -1) {
			int exponent = Integer.parseInt(s.substring(index + 1));
			int dotIndex = s.indexOf('.');
			// intPart is the digits before the dot and fractionPart the digits between the dot and
			// the exponent marker.
			String intPart = s.substring(0, dotIndex);
			String fractionPart = "";
			if (dotIndex != -1)
				fractionPart = s.substring(dotIndex + 1, index);
			StringBuilder sb = new StringBuilder();
			// A positive exponent moves the dot right through the fraction. For "1.2345E7", size 4
			// is below exponent 7, giving "1" + "2345" + "000" = "12345000". For "1.23456789E3",
			// the dot lands inside the fraction: "1234.56789".
			if (exponent > 0) {
				sb.append(intPart);
				int size = fractionPart.length();
				if (exponent == size) {
					sb.append(fractionPart);
				} else if (exponent < size) {
					String numPart = fractionPart.substring(0, exponent);
					sb.append(numPart);
					sb.append(".");
					String decPart = fractionPart.substring(exponent);
					sb.append(decPart);
				} else {
					// The result has no decimal point here, so "1.0E10" becomes "10000000000".
					sb.append(fractionPart);
					for (int i = 0; i < exponent - size; i++) {
						sb.append("0");
					}
				}
			} else {
				// A negative exponent moves the dot left through the integer digits. For "1.5E-4",
				// exponent 4 exceeds size 1, so the output is "0." + "000" + "1" + "5" =
				// "0.00015".
				int size = intPart.length();
				exponent *= -1;
				if (exponent == size) {
					sb.append(intPart);
					sb.append(fractionPart);
				} else if (exponent < size) {
					int splitIndex = size - exponent;
					sb.append(intPart.substring(0, splitIndex));
					sb.append(".");
					sb.append(intPart.substring(splitIndex));
					sb.append(fractionPart);
				} else {
					sb.append("0.");
					for (int i = 0; i < exponent - size; i++) {
						sb.append("0");
					}
					sb.append(intPart);
					sb.append(fractionPart);
				}
			}
			res = sb.toString();
		}
		return res;
	}

	/**
	 * 判断给定的对象是不是基本类型
	 */
	public static boolean isBaseType(Object obj) {
		// null视为基本类型
		if (obj == null)
			return true;

		Class<?> clazz = obj.getClass();
		// 如果是一些基本类型,则返回true
		if (clazz.isPrimitive())
			return true;
		if (clazz == Byte.class || clazz == byte.class)
			return true;
		if (clazz == Short.class || clazz == short.class)
			return true;
		if (clazz == Integer.class || clazz == int.class)
			return true;
		if (clazz == Long.class || clazz == long.class)
			return true;
		if (clazz == Float.class || clazz == float.class)
			return true;
		if (clazz == Double.class || clazz == double.class)
			return true;
		if (clazz == Character.class || clazz == char.class)
			return true;
		if (CharSequence.class.isAssignableFrom(clazz))
			return true;
		if (Date.class.isAssignableFrom(clazz))
			return true;
		if (clazz == Boolean.class)
			return true;

		return false;
	}

	/**
	 * 进行类型转换
	 */
	public static Object convert(Object value, Class<?> expectedType)
			throws Exception {
		// 如果为null,直接返回
		if (value == null)
			return value;

		Class<?> clazz = value.getClass();

		// 如果类型相同,直接返回
		if (clazz == expectedType)
			return value;

		// The three java.sql types become a plain java.util.Date holding the same millisecond
		// value.
		if (clazz == java.sql.Date.class && expectedType == Date.class) {
			java.sql.Date date = (java.sql.Date) value;
			return new Date(date.getTime());
		} else if (clazz == Timestamp.class && expectedType == Date.class) {
			Timestamp date = (Timestamp) value;
			return new Date(date.getTime());
		} else if (clazz == Time.class && expectedType == Date.class) {
			Time date = (Time) value;
			return new Date(date.getTime());
		} else if (value instanceof Date && Date.class.isAssignableFrom(expectedType)) {
			// Other Date-to-Date conversions go through the millisecond string, so strToObject's
			// long-constructor branch builds the target, for example Timestamp to java.sql.Date.
			return ObjectCovert.strToObject(String.valueOf(((Date) value).getTime()), expectedType);
		} else if (byte[].class == expectedType) {
			// Boxed and primitive byte arrays are copied element by element. Any other source is
			// simply cast and must already be of the target type.
			if (Byte[].class == clazz) {
				Byte[] buffer = (Byte[]) value;
				byte[] bytes = new byte[buffer.length];
				for (int i = 0; i < buffer.length; i++) {
					bytes[i] = buffer[i];
				}
				return bytes;
			} else {
				return (byte[]) value;
			}
		} else if (Byte[].class == expectedType) {
			if (byte[].class == clazz) {
				byte[] buffer = (byte[]) value;
				Byte[] bytes = new Byte[buffer.length];
				for (int i = 0; i < buffer.length; i++) {
					bytes[i] = buffer[i];
				}
				return bytes;
			} else {
				return (Byte[]) value;
			}
		} else {
			// 将value转换为字符串
			String s = ObjectCovert.objectToStr(value);
			// 将字符串转换为expectedType类型的值
			return ObjectCovert.strToObject(s, expectedType);
		}
	}

}
