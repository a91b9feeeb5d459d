package de.brisavia.map;

import java.awt.Polygon;
import java.awt.geom.Rectangle2D;

/**
 * Moves overlapping region labels apart. Each overlapping pair is pushed apart along the axis of
 * the smaller overlap, half each; a move that would take a label's centre out of its own polygon
 * is not made for that label.
 */
public class AgpMapLabeller {

	/**
	 * labelBounds holds one rectangle per polygon (null = no label) and is changed in place;
	 * polygonsScaled holds the polygon of each entry (a Polygon, an Integer or null). Returns true
	 * if any label moved.
	 */
	public static boolean setLabels(Rectangle2D.Float[] labelBounds, Object[] polygonsScaled) {
		boolean moved = false;
		for (int i = 0; i < labelBounds.length; i++) {
			Rectangle2D.Float a = labelBounds[i];
			if (a == null)
				continue;
			for (int j = i + 1; j < labelBounds.length; j++) {
				Rectangle2D.Float b = labelBounds[j];
				if (b == null || !a.intersects(b))
					continue;
				float ox = Math.min(a.x + a.width, b.x + b.width) - Math.max(a.x, b.x);
				float oy = Math.min(a.y + a.height, b.y + b.height) - Math.max(a.y, b.y);
				float dx = 0, dy = 0;
				if (ox < oy)
					dx = (a.getCenterX() < b.getCenterX() ? -ox : ox) / 2f;
				else
					dy = (a.getCenterY() < b.getCenterY() ? -oy : oy) / 2f;
				moved |= move(a, dx, dy, polygonsScaled[i]);
				moved |= move(b, -dx, -dy, polygonsScaled[j]);
			}
		}
		return moved;
	}

	private static boolean move(Rectangle2D.Float r, float dx, float dy, Object polygon) {
		if (dx == 0 && dy == 0)
			return false;
		if (polygon instanceof Polygon) {
			Polygon p = (Polygon) polygon;
			if (p.contains(r.getCenterX(), r.getCenterY()) && !p.contains(r.getCenterX() + dx, r.getCenterY() + dy))
				return false;
		}
		r.x += dx;
		r.y += dy;
		return true;
	}
}
