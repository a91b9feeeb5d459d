package de.brisavia.optimization;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;

/**
 * Shifts rectangles (map labels) to minimise their total overlap plus distWeight times their
 * distance from where they started. A local search: each rectangle tries steps in eight
 * directions and keeps one that lowers the cost; the step starts at fudge times the mean
 * rectangle height and is halved whenever no rectangle improves. The rectangles are changed in
 * place by the constructor.
 */
public class PositionMinimizer {
	private final Rectangle2D.Float[] r;
	private final float[] x0, y0;
	private final double distWeight;
	private final int[] used;

	public PositionMinimizer(Rectangle2D.Float[] labelBounds, double distWeight, double fudge) {
		this.r = labelBounds;
		this.distWeight = distWeight;
		x0 = new float[r.length];
		y0 = new float[r.length];
		double h = 0;
		int n = 0;
		int[] all = new int[r.length];
		for (int i = 0; i < r.length; i++)
			if (r[i] != null) {
				x0[i] = r[i].x;
				y0[i] = r[i].y;
				h += r[i].height;
				all[n++] = i;
			}
		used = Arrays.copyOf(all, n);
		if (n < 2)
			return;
		double step = Math.max(fudge, 0.01) * h / n;
		double minStep = step / 64;
		int[][] dirs = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 }, { 1, 1 }, { 1, -1 }, { -1, 1 }, { -1, -1 } };
		for (int iter = 0; iter < 200 && step >= minStep; iter++) {
			boolean improved = false;
			for (int i : used) {
				double best = cost(i);
				if (best == 0)
					continue;
				float bx = r[i].x, by = r[i].y, sx = bx, sy = by;
				for (int[] d : dirs) {
					r[i].x = (float) (sx + d[0] * step);
					r[i].y = (float) (sy + d[1] * step);
					double c = cost(i);
					if (c < best - 1e-9) {
						best = c;
						bx = r[i].x;
						by = r[i].y;
					}
				}
				improved |= bx != sx || by != sy;
				r[i].x = bx;
				r[i].y = by;
			}
			if (!improved)
				step /= 2;
		}
	}

	/** Overlap of rectangle i with all others plus its weighted distance from its start. */
	private double cost(int i) {
		double c = distWeight * Math.hypot(r[i].x - x0[i], r[i].y - y0[i]);
		for (int j : used)
			if (j != i) {
				double w = Math.min(r[i].x + r[i].width, r[j].x + r[j].width) - Math.max(r[i].x, r[j].x);
				double h = Math.min(r[i].y + r[i].height, r[j].y + r[j].height) - Math.max(r[i].y, r[j].y);
				if (w > 0 && h > 0)
					c += w * h;
			}
		return c;
	}
}
