/*
 * Wraps an AWT polygon with a region index, a scale factor and flags marking a line string or a
 * hole. Apart from the five-argument constructor given a line string, every constructor computes
 * the signed-area centroid and the absolute area right away. The fields centroidX, centroidY and
 * area then serve niceCentroid, which tests whether the centroid is a usable interior point:
 * inside the polygon and reachable from near each vertex without crossing an edge.
 */
package de.brisavia.map;

import java.awt.Polygon;
import java.awt.geom.Line2D;

public class AgpPolygon
{
	public float centroidX;
	public float centroidY;
	public float area;
			
	private float scaler;
	private int iReg;
	private Polygon p;
	private boolean isLineString = false;
	private boolean isHole = false;

	public AgpPolygon(Polygon p, int iReg, float scaler,
			boolean isPolygon, boolean isHole)
	{
		setP(p);
		setIReg(iReg);
		setScaler(scaler);
		isLineString = !isPolygon;
		// Line strings have no enclosed area, so their centroid and area fields stay at zero.
		if (!isLineString)
			calculateCentroids();
		this.isHole = isHole;
	}

	public AgpPolygon(Polygon p)
	{
		setP(p);
		setIReg(0);
		setScaler(1f);
		isLineString = false;
		isHole = false;
		calculateCentroids();
	}

	public AgpPolygon(Polygon p, int iReg, float scaler)
	{
		setP(p);
		setIReg(iReg);
		setScaler(scaler);
		calculateCentroids();
	}

	/**
	 * Uses the shoelace formula. Example: square (0,0),(2,0),(2,2),(0,2) gives factors 0,4,4,0, so
	 * darea is 4 and cx is 24, giving a centroid of 24/(6*4) = 1 on each axis. With zero points or
	 * zero area the divisions yield NaN or infinity rather than an exception.
	 */
	public void calculateCentroids()
	{
		double[] x = new double[getP().npoints];
		double[] y = new double[getP().npoints];
		int i;

		for(i = 0; i < getP().npoints; i++)
		{
			x[i] = getP().xpoints[i];
			y[i] = getP().ypoints[i];
		}
		
		double cx = 0;
		double cy = 0;
		double factor = 0.0;
		double darea = 0;

		for(i = 0; i < getP().npoints; i++)
		{
			// The modulo wraps the last vertex back to the first, closing the ring.
			int j = (i + 1) % getP().npoints;
			factor = x[i] * y[j] - x[j] * y[i];
			darea += factor;
			cx += (x[i] + x[j]) * factor;
			cy += (y[i] + y[j]) * factor;
		}
		darea /= 2;
		// The signed area is kept here so orientation cancels out; only the stored area is made
		// positive.
		centroidX = (float) (cx / (6 * darea));
		centroidY = (float) (cy / (6 * darea));
		area = (float) Math.abs(darea);
		x = null;
		y = null;
	}
	
	public boolean niceCentroid()
	{
		// Shapes with five or fewer points are accepted without any geometric test.
		if (getP().npoints <= 5)
			return true;
		if (!getP().contains(centroidX, centroidY))
			return false;
		
		for (int j = 0; j < getP().npoints - 1; j++)
			if ((getP().xpoints[j] != centroidX)
					&& (getP().ypoints[j] != centroidY))
			{
				// The test segment starts 100 units from the vertex toward the centroid on each
				// axis, e.g. vertex (500,300) with centroid (200,200) starts at (400,200).
				float startX = getP().xpoints[j];
				if (startX > centroidX)
					startX -= 100f;
				else
					startX += 100f;
				
				float startY = getP().ypoints[j];
				if (startY > centroidY)
					startY -= 100f;
				else
					startY += 100f;

				// Any edge i to i+1 crossing the segment from that start point to the centroid
				// rejects the centroid.
				for (int i = 0; i < getP().npoints - 1; i++)
					if ((getP().xpoints[i] != centroidX)
							&& (getP().ypoints[i+1] != centroidY) &&
							Line2D.linesIntersect(startX, startY,
									centroidX, centroidY,
									getP().xpoints[i], getP().ypoints[i], 
									getP().xpoints[i+1], getP().ypoints[i+1]))
						return false;
			}

		return true;
	}

	public void setP(Polygon p)
	{
		this.p = p;
	}

	public Polygon getP()
	{
		return p;
	}

	public void setIReg(int iReg)
	{
		this.iReg = iReg;
	}

	public int getIReg()
	{
		return iReg;
	}

	public void setScaler(float scaler)
	{
		this.scaler = scaler;
	}

	public float getScaler()
	{
		return scaler;
	}

	public boolean isLineString()
	{
		return isLineString;
	}

	public boolean isHole()
	{
		return isHole;
	}

}
