package de.brisavia.utils;

/**
 * The range of a progress bar, handed to observers and to AgpGUIInterface.notify before the
 * progress values themselves.
 */
public class AgpMinMax {
	private final long min, max;

	public AgpMinMax(long min, long max) {
		this.min = min;
		this.max = max;
	}

	public long getMin() {
		return min;
	}

	public long getMax() {
		return max;
	}
}
