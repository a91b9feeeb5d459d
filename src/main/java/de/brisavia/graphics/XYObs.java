package de.brisavia.graphics;

import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Bins the points of scatter series on one common grid, for the density blocks of the scatter
 * plot matrix. The bin width and height of the last call are kept for the block renderer; this
 * static state is not thread-safe.
 */
public class XYObs {

	private static double deltaX = 1;
	private static double deltaY = 1;

	public static double getDeltaX() {
		return deltaX;
	}

	public static double getDeltaY() {
		return deltaY;
	}

	/**
	 * Returns one XYZ series per input series, holding the centres of its non-empty bins. z is
	 * the series index plus the series' share of observations in that bin, so series i keeps to
	 * the band [i, i+1) of the paint scale. A bin count of 0 means n/5, clamped to 1..100, where
	 * n is the largest series; there are never more bins than observations.
	 */
	public static DefaultXYZDataset getXZBins(XYSeriesCollection c, int nBins) {
		DefaultXYZDataset result = new DefaultXYZDataset();
		int n = 0;
		for (int i = 0; i < c.getSeriesCount(); i++)
			n = Math.max(n, c.getItemCount(i));
		if (n == 0)
			return result;
		if (nBins == 0)
			nBins = Math.max(1, Math.min(n / 5, 100));
		nBins = Math.max(1, Math.min(n, nBins));

		double minX = c.getDomainLowerBound(false), maxX = c.getDomainUpperBound(false);
		double minY = c.getRangeLowerBound(false), maxY = c.getRangeUpperBound(false);
		deltaX = (maxX > minX) ? (maxX - minX) / nBins : 1;
		deltaY = (maxY > minY) ? (maxY - minY) / nBins : 1;

		for (int iSeries = 0; iSeries < c.getSeriesCount(); iSeries++) {
			XYSeries s = c.getSeries(iSeries);
			int[][] counts = new int[nBins][nBins];
			int nFilled = 0;
			for (int i = 0; i < s.getItemCount(); i++) {
				int bx = Math.min(nBins - 1, (int) ((s.getX(i).doubleValue() - minX) / deltaX));
				int by = Math.min(nBins - 1, (int) ((s.getY(i).doubleValue() - minY) / deltaY));
				if (counts[bx][by]++ == 0)
					nFilled++;
			}
			double[][] data = new double[3][nFilled];
			int k = 0;
			for (int bx = 0; bx < nBins; bx++)
				for (int by = 0; by < nBins; by++)
					if (counts[bx][by] > 0) {
						data[0][k] = minX + (bx + 0.5) * deltaX;
						data[1][k] = minY + (by + 0.5) * deltaY;
						// a share of 1 would reach the white start of the next series' band
						data[2][k++] = iSeries + Math.min(0.999, counts[bx][by] / (double) s.getItemCount());
					}
			result.addSeries(s.getKey(), data);
		}
		return result;
	}
}
