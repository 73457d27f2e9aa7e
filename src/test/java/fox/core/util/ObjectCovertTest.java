/*
 * Checks ObjectCovert conversions from strings to typed values, from doubles to plain decimal
 * strings, and between byte array forms and between date types.
 */
package fox.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjectCovertTest {

	@Test
	public void strToObjectMakesTheType() throws Exception {
		// A primitive class such as int yields the boxed value, and a Date is parsed from
		// milliseconds.
		assertEquals(42, ObjectCovert.strToObject("42", int.class));
		assertEquals(1.5D, ObjectCovert.strToObject("1.5", Double.class));
		assertEquals(Boolean.TRUE, ObjectCovert.strToObject("true", boolean.class));
		assertEquals(new Date(1700000000000L), ObjectCovert.strToObject("1700000000000", Date.class));
		// BigDecimal equality includes scale, so 12.50 must keep both decimals.
		assertEquals(new BigDecimal("12.50"), ObjectCovert.strToObject("12.50", BigDecimal.class));
	}

	@Test
	public void objectToStrWritesPlainNotation() throws Exception {
		// Small and large doubles come out without exponent notation, and the sign is kept.
		assertEquals("0.00000015", ObjectCovert.objectToStr(1.5E-7));
		assertEquals("12000000000", ObjectCovert.objectToStr(1.2E10));
		assertEquals("-0.00000015", ObjectCovert.objectToStr(-1.5E-7));
	}

	@Test
	public void convertBetweenByteArraysAndDates() throws Exception {
		Byte[] boxed = (Byte[]) ObjectCovert.convert(new byte[] { 1, -2 }, Byte[].class);
		assertArrayEquals(new Byte[] { 1, -2 }, boxed);
		assertArrayEquals(new byte[] { 1, -2 }, (byte[]) ObjectCovert.convert(boxed, byte[].class));
		Object date = ObjectCovert.convert(new Timestamp(1700000000000L), Date.class);
		// The result is a plain Date, not the Timestamp subclass, and keeps the same millisecond
		// time.
		assertEquals(Date.class, date.getClass());
		assertEquals(1700000000000L, ((Date) date).getTime());
		assertEquals(new Timestamp(1700000000000L), ObjectCovert.convert(new Date(1700000000000L), Timestamp.class));
	}
}
