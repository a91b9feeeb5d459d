/*
 * Checks that negative fraction digits round to tens or hundreds (12345.6 gives 12300, -51 gives
 * -100), and that the smallest float prints as "EPS" and infinity as "inf.".
 */
package de.brisavia.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AgpDecimalFormatTest {

	@Test
	public void negativeFractionDigitsAndSpecialValues() {
		AgpDecimalFormat df = new AgpDecimalFormat();
		df.setGroupingUsed(false);
		df.setMinimumFractionDigits(-2);
		df.setMaximumFractionDigits(-2);
		assertEquals("12300", df.formatIt(12345.6f));
		assertEquals("-100", df.formatIt(-51));
		assertEquals("EPS", df.formatIt(Float.MIN_VALUE));
		assertEquals("inf.", df.formatIt(Float.POSITIVE_INFINITY));
		df.setMaximumFractionDigits(0);
		assertEquals("12346", df.formatIt(12345.6f));
	}
}
