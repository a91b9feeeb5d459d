/*
 * Gives each keyed polygon a label rectangle that grows into free space around it without running
 * into its neighbours. addPolygon caches the bounds, size and mass center in a PolygonShifter;
 * rectPositioning or circlePositioning then rewrites every cached rectangle, and getRectangle
 * returns the result. Polygons are processed in ascending size order, and each one is compared
 * against the edges of the others as they stand at that moment, so rectangles already grown in the
 * same pass constrain later ones.
 */
package de.brisavia.map;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AgpPolygonPositioner {
	
	
	private class PolygonShifter {
		Polygon p;
		Point2D.Double massCenter;
		Rectangle r;
		double left;
		double right;
		double top;
		double down;
		double size;
		
		PolygonShifter(Object key, Polygon p) {
			this.p = p;
			size = AgpGeometryUtils.getPolygonSize(p);
			massCenter = AgpGeometryUtils.massCenter(p);
			Rectangle r = p.getBounds();
			updatePositions(r);
		}
		
		/**
		 * The cached edge fields are what the positioning loops compare, so this must be called
		 * again after any change to r.
		 */
		void updatePositions(Rectangle r) {
			this.r = r;
			left = r.x;
			right = r.x + (double)(r.width);
			top = r.y;			
			down = r.y + (double)(r.height);
		}
	}
	
	/**
	 * Sorts ascending by size, so smaller polygons are grown first.
	 */
	private class PolygonComparator implements Comparator<PolygonShifter>, Serializable {
		private static final long serialVersionUID = 1L;
	
		public int compare(PolygonShifter o1, PolygonShifter o2) {
			if (o1.size == o2.size)
				return 0;
			return (o1.size > o2.size) ? 1 : -1;
		}
	
	      
	}
	
	
	private HashMap<Object, PolygonShifter> htPolygons = new HashMap<Object, PolygonShifter>();
	private Rectangle clipBounds;

	public AgpPolygonPositioner(Rectangle clipBounds) {
		this.clipBounds = clipBounds;
	}
	
	public void addPolygon(Object key, Polygon p) {
		PolygonShifter current= new PolygonShifter(key, p);
		htPolygons.put(key, current);
	}

	public Rectangle getRectangle(Object key, double scale) {
		// Scales the stored rectangle in place, so a second call scales it again. The int casts
		// truncate, e.g. x 101 at scale 0.5 becomes 50. An unknown key throws
		// NullPointerException.
		Rectangle r = htPolygons.get(key).r;
		r.x = (int) (r.x * scale);
		r.y = (int) (r.y * scale);
		r.width = (int) (r.width * scale);
		r.height = (int) (r.height * scale);
		return r;
	}
	
	/**
	 * Caps each side at max(100, 2*sqrt(w*h)) of the polygon bounds and keeps the rectangle
	 * centered. Example: bounds 50x200 give a cap of 200, so width 300 becomes 200 with x moved
	 * right by 50. The result is then clipped to clipBounds.
	 */
	private void keepSmall(PolygonShifter p1) {
		int min = (int) (Math.max(100.0, 2.0 * Math.sqrt(p1.p.getBounds2D()
				.getWidth()
				* p1.p.getBounds2D().getHeight())));

		if (p1.r.width > min) {
			p1.r.x += (p1.r.width - min) / 2;
			p1.r.width = min;
		}
		if (p1.r.height > min) {
			p1.r.y += (p1.r.height - min) / 2;
			p1.r.height = min;
		}
		// clip
		if (p1.r.x < clipBounds.x) {
			p1.r.width -= clipBounds.x - p1.r.x;
			p1.r.x = clipBounds.x;
		}
		if (p1.r.x + p1.r.width > clipBounds.x + clipBounds.width) {
			p1.r.width = (clipBounds.x + clipBounds.width) - p1.r.x;
		}
		if (p1.r.y < clipBounds.y) {
			p1.r.height -= clipBounds.y - p1.r.y;
			p1.r.y = clipBounds.y;
		}
		if (p1.r.y + p1.r.height > clipBounds.y + clipBounds.height) {
			p1.r.height = (clipBounds.y + clipBounds.height) - p1.r.y;
		}
	}
	
	/**
	 * The int is boxed to Integer, so this only matches keys stored as Integer.
	 */
	public boolean contains(int key) {
		return htPolygons.containsKey(key);
	}
	
	public boolean contains(Object key) {
		return htPolygons.containsKey(key);
	}

	
	public void rectPositioning() {	  
		ArrayList<PolygonShifter> values = 
			new ArrayList<PolygonShifter>(htPolygons.values());
		
		Collections.sort(values, new PolygonComparator());

		for (PolygonShifter p1 : values) {
			// Each side may grow by at most max(100, sqrt(w*h)) of the polygon bounds.
			double maxIncrease = Math.max(100.0, 
					Math.sqrt(p1.p.getBounds2D().getWidth() 
							* p1.p.getBounds2D().getHeight()));

			// horizontal spread
			double mR = maxIncrease;
			double mL = maxIncrease;

			for (PolygonShifter p2 : values) {
				if (p1 != p2) {
					// are they beside each other?
					if ((p1.top <= p2.top && p1.down >= p2.top)
							|| (p2.top <= p1.top && p2.down >= p1.top)) {
						// now spread left
						if ((p1.left >= p2.right)
								|| (p1.left <= p2.right && p1.right >= p2.right))
							mL = Math.max(0, Math.min(mL, p1.left - p2.right - 1.0));
						// now spread right
						if (p1.right <= p2.left
								|| (p1.right >= p2.left && p1.left <= p2.left))
							mR = Math.max(0, Math.min(mR, p2.left - p1.right - 1.0));
					}
				}
			}
			// The compound assignment truncates the double back into the int field.
			p1.r.x -= mL;
			p1.r.width += mL + mR; 
			keepSmall(p1);
			p1.updatePositions(p1.r);
		
			// vertical spread
			double mU = maxIncrease;
			double mD = maxIncrease;

			for (PolygonShifter p2 : values) {
				if (p1 != p2) {
					// are they above/below each other?
					if ((p1.left <= p2.left && p1.right >= p2.left)
							|| (p2.left <= p1.left && p2.right >= p1.left)) {
						// now spread up
						if ((p1.top >= p2.down)
								|| (p1.top <= p2.down && p1.down >= p2.down))
							mU = Math.max(0, Math.min(mU, p1.top - p2.down - 1.0));
						// now spread down
						if (p1.down <= p2.top
								|| (p1.down >= p2.top && p1.top <= p2.top))
							mD = Math.max(0, Math.min(mD, p2.top - p1.down - 1.0));
					}
				}
			}
			p1.r.y -= mU;
			p1.r.height += mU + mD; 
			keepSmall(p1);
			p1.updatePositions(p1.r);
		}
	  }

	/**
	 * Builds a rectangle around each mass center with half-sizes starting at xMaxp and yMaxp. For
	 * each other polygon, only the axis with the larger center distance is capped, at that
	 * distance times this polygon's share of the combined size. Example: distx 100, disty 40 and
	 * sizes 30 and 70 cap rx at 30.
	 */
	public void circlePositioning(double xMaxp, double yMaxp) {	  
		ArrayList<PolygonShifter> values = 
			new ArrayList<PolygonShifter>(htPolygons.values());
		Collections.sort(values, new PolygonComparator());

		for (PolygonShifter p1 : values) {
			Point2D.Double pnt = p1.massCenter;
			double rx = xMaxp;
			double ry = yMaxp;
			for (PolygonShifter p2 : values) {
				if (p1 != p2 ) {
					Point2D.Double pnt1 = p2.massCenter;
					double distx = Math.abs(pnt.x - pnt1.x);
					double disty = Math.abs(pnt.y - pnt1.y);
					double share = p1.size / (p1.size + p2.size);
					if (distx >= disty) {
						rx = Math.min(rx, distx * share);
					} else {
						ry = Math.min(ry, disty * share);
					}
				}
			}
			Rectangle r = new Rectangle();
			r.width = (int) (rx * 2.0);
			r.height = (int) (ry * 2.0);
			r.x = (int) (pnt.x - r.width / 2);
			r.y = (int) (pnt.y - r.height / 2);
			p1.updatePositions(r);
		}
	}
}
