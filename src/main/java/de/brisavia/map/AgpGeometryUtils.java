package de.brisavia.map;

import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * Geometry helpers of the map: polygon areas and centres, inside points for flows and labels,
 * the largest polygon of each region, and the emboss filter.
 */
public class AgpGeometryUtils {

	/** Region to the index of its largest polygon; null polygons and region -1 are skipped. */
	public static HashMap<Integer, Integer> getLargPolforRegion(int[] polToRegion, Polygon[] polygons) {
		HashMap<Integer, Integer> largest = new HashMap<Integer, Integer>();
		HashMap<Integer, Double> sizes = new HashMap<Integer, Double>();
		for (int iPol = 0; iPol < polygons.length && iPol < polToRegion.length; iPol++) {
			int iReg = polToRegion[iPol];
			if (polygons[iPol] == null || iReg == -1)
				continue;
			double size = getPolygonSize(polygons[iPol]);
			Double old = sizes.get(iReg);
			if (old == null || size > old) {
				sizes.put(iReg, size);
				largest.put(iReg, iPol);
			}
		}
		return largest;
	}

	/** Signed shoelace area, positive or negative depending on the winding. */
	private static double signedArea(Polygon p) {
		double a = 0;
		for (int i = 0; i < p.npoints; i++) {
			int j = (i + 1) % p.npoints;
			a += (double) p.xpoints[i] * p.ypoints[j] - (double) p.xpoints[j] * p.ypoints[i];
		}
		return a / 2;
	}

	public static double getPolygonSize(Polygon p) {
		return Math.abs(signedArea(p));
	}

	/** The area centroid; the centre of the bounds for polygons without area. */
	public static Point2D.Double massCenter(Polygon p) {
		double a = signedArea(p);
		if (a == 0) {
			Rectangle r = p.getBounds();
			return new Point2D.Double(r.getCenterX(), r.getCenterY());
		}
		double cx = 0, cy = 0;
		for (int i = 0; i < p.npoints; i++) {
			int j = (i + 1) % p.npoints;
			double f = (double) p.xpoints[i] * p.ypoints[j] - (double) p.xpoints[j] * p.ypoints[i];
			cx += (p.xpoints[i] + p.xpoints[j]) * f;
			cy += (p.ypoints[i] + p.ypoints[j]) * f;
		}
		return new Point2D.Double(cx / (6 * a), cy / (6 * a));
	}

	/**
	 * A point inside the polygon: its centroid if that lies inside, otherwise the middle of the
	 * widest inside stretch of the horizontal line through the centroid (or, failing that,
	 * through the middle of the bounds).
	 */
	public static Point2D.Double getMedianPoint(Polygon p) {
		Point2D.Double c = massCenter(p);
		if (p.contains(c))
			return c;
		Rectangle r = p.getBounds();
		for (double y : new double[] { c.y, r.getCenterY() }) {
			Point2D.Double best = widestStretch(p, y);
			if (best != null)
				return best;
		}
		return new Point2D.Double(r.getCenterX(), r.getCenterY());
	}

	private static Point2D.Double widestStretch(Polygon p, double y) {
		double[] xs = new double[p.npoints];
		int n = 0;
		for (int i = 0; i < p.npoints; i++) {
			int j = (i + 1) % p.npoints;
			double y1 = p.ypoints[i], y2 = p.ypoints[j];
			if ((y1 <= y && y2 > y) || (y2 <= y && y1 > y))
				xs[n++] = p.xpoints[i] + (y - y1) / (y2 - y1) * (p.xpoints[j] - p.xpoints[i]);
		}
		Arrays.sort(xs, 0, n);
		Point2D.Double best = null;
		double width = 0;
		for (int i = 0; i + 1 < n; i += 2)
			if (xs[i + 1] - xs[i] > width) {
				width = xs[i + 1] - xs[i];
				best = new Point2D.Double((xs[i] + xs[i + 1]) / 2, y);
			}
		return best;
	}

	public static Point getMedianPointInt(Polygon p) {
		Point2D.Double m = getMedianPoint(p);
		return new Point((int) Math.round(m.x), (int) Math.round(m.y));
	}

	/**
	 * Per region the index of its largest visible polygon. Integer entries (rectangles) count
	 * with size 0; negative ones (points, line strings, holes) and null entries are skipped.
	 */
	public static Vector<Integer> getVectorOfLargePolygonsPerRegion(int[] polToRegion, Object[] polygonsScaled) {
		HashMap<Integer, Integer> largest = new HashMap<Integer, Integer>();
		HashMap<Integer, Double> sizes = new HashMap<Integer, Double>();
		for (int iPol = 0; polToRegion != null && iPol < polygonsScaled.length && iPol < polToRegion.length; iPol++) {
			Object o = polygonsScaled[iPol];
			int iReg = polToRegion[iPol];
			if (o == null || iReg == -1 || (o instanceof Integer && (Integer) o < 0))
				continue;
			double size = o instanceof Polygon ? getPolygonSize((Polygon) o) : 0;
			Double old = sizes.get(iReg);
			if (old == null || size > old) {
				sizes.put(iReg, size);
				largest.put(iReg, iPol);
			}
		}
		return new Vector<Integer>(largest.values());
	}

	/** Width and height of the largest bounds among the given polygons; 100 x 100 if none. */
	public static Point2D getMaxRecforLabeling(Object[] polygonsScaled, Vector<Integer> large) {
		double w = 0, h = 0;
		for (int iPol : large)
			if (polygonsScaled[iPol] instanceof Polygon) {
				Rectangle r = ((Polygon) polygonsScaled[iPol]).getBounds();
				if ((double) r.width * r.height > w * h) {
					w = r.width;
					h = r.height;
				}
			}
		return w * h > 0 ? new Point2D.Double(w, h) : new Point2D.Double(100, 100);
	}

	/**
	 * Embosses the band (x, y, w, h) of bi: the brightness step between the upper-left and the
	 * lower-right neighbour of each pixel, times strength, gives the relief. strength > 0 shows it
	 * in gray on mid-gray, strength < 0 adds it to the original colours.
	 */
	public static BufferedImage emboss(BufferedImage bi, int x, int y, int w, int h, float strength) {
		BufferedImage out = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
		out.getGraphics().drawImage(bi, 0, 0, null);
		int x1 = Math.max(1, x), y1 = Math.max(1, y);
		int x2 = Math.min(bi.getWidth() - 1, x + w), y2 = Math.min(bi.getHeight() - 1, y + h);
		for (int iy = y1; iy < y2; iy++)
			for (int ix = x1; ix < x2; ix++) {
				int d = (int) ((brightness(bi.getRGB(ix - 1, iy - 1)) - brightness(bi.getRGB(ix + 1, iy + 1))) * Math.abs(strength));
				int rgb;
				if (strength > 0) {
					int g = clamp(128 + d);
					rgb = new Color(g, g, g).getRGB();
				} else {
					Color c = new Color(bi.getRGB(ix, iy));
					rgb = new Color(clamp(c.getRed() + d), clamp(c.getGreen() + d), clamp(c.getBlue() + d)).getRGB();
				}
				out.setRGB(ix, iy, rgb);
			}
		return out;
	}

	private static int brightness(int rgb) {
		return (((rgb >> 16) & 255) * 30 + ((rgb >> 8) & 255) * 59 + (rgb & 255) * 11) / 100;
	}

	private static int clamp(int v) {
		return Math.max(0, Math.min(255, v));
	}
}
