package de.brisavia.utils;

import java.text.DecimalFormat;

/**
 * DecimalFormat for table cells and class limits. Negative fraction digits (as offered by the
 * table options, -3..7) round to tens, hundreds or thousands in formatIt, where DecimalFormat
 * itself would clamp them to 0. GAMS EPS (stored as Float.MIN_VALUE) and infinite values are
 * shown as text.
 */
public class AgpDecimalFormat extends DecimalFormat {
	private static final long serialVersionUID = 1L;
	/** the fraction digits last set when negative, else 0 */
	private int negativeDigits;

	@Override
	public void setMaximumFractionDigits(int newValue) {
		negativeDigits = Math.min(0, newValue);
		super.setMaximumFractionDigits(newValue);
	}

	public String formatIt(double value) {
		if (value == Float.MIN_VALUE)
			return "EPS";
		if (Double.isInfinite(value))
			return value > 0 ? "inf." : "-inf.";
		if (negativeDigits < 0) {
			double p = Math.pow(10, -negativeDigits);
			value = Math.floor(value / p + 0.5) * p;
		}
		return format(value);
	}
}
