package de.brisavia.coogeneration;

import java.awt.geom.Rectangle2D;

/**
 * A polygon as com_EPIC overlaps them: points are added in ring order.
 */
public interface Poly {
	void add(double x, double y);

	Rectangle2D getBounds();

	/** @return the enclosed area, whatever the ring's direction */
	double getArea();
}
