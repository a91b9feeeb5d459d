/*
 * Keeps a ring of points in the order added and derives its bounding box and enclosed area from
 * them. The edge from the last point back to the first is implied, so the first point need not be
 * repeated.
 */
package de.brisavia.coogeneration;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A single ring of points; the last point joins the first.
 */
public class PolySimple implements Poly {
	private final List<double[]> points = new ArrayList<double[]>();

	public void add(double x, double y) {
		points.add(new double[] { x, y });
	}

	public Rectangle2D getBounds() {
		if (points.isEmpty())
			return new Rectangle2D.Double();
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (double[] p : points) {
			minX = Math.min(minX, p[0]);
			minY = Math.min(minY, p[1]);
			maxX = Math.max(maxX, p[0]);
			maxY = Math.max(maxY, p[1]);
		}
		return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
	}

	/**
	 * Shoelace sum over every edge, the closing one included. The unit square
	 * (0,0),(1,0),(1,1),(0,1) sums to 2, giving area 1, and fewer than three points give 0.
	 */
	public double getArea() {
		double sum = 0;
		for (int i = 0, n = points.size(); i < n; i++) {
			double[] a = points.get(i), b = points.get((i + 1) % n);
			sum += a[0] * b[1] - b[0] * a[1];
		}
		return Math.abs(sum) / 2;
	}
}
