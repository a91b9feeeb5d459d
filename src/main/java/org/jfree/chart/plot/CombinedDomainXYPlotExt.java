package org.jfree.chart.plot;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;

/**
 * A combined XY plot whose subplots may keep their own domain axes. Built without arguments it
 * lays the subplots out as a square grid (row by row, as for a scatter-plot matrix); built with
 * an orientation it stacks them like its base class and shares one domain axis only if
 * setCommonDomainAxis(true) is called before the subplots are added. The user can change the
 * subplot weights from the chart's popup menu.
 */
public class CombinedDomainXYPlotExt extends CombinedDomainXYPlot {

	private static final long serialVersionUID = 1L;

	/** Lay the subplots out as a grid instead of one row or column. */
	private final boolean grid;

	/** Subplots keep their own domain axes. */
	private boolean ownAxes = true;

	public CombinedDomainXYPlotExt() {
		super();
		grid = true;
	}

	public CombinedDomainXYPlotExt(PlotOrientation orientation) {
		super(new NumberAxis());
		grid = false;
		setOrientation(orientation);
	}

	/** With true, subplots added later share this plot's domain axis. */
	public void setCommonDomainAxis(boolean common) {
		ownAxes = !common;
	}

	public void add(XYPlot subplot, int weight) {
		ValueAxis axis = subplot.getDomainAxis();
		super.add(subplot, weight);
		if (ownAxes)
			subplot.setDomainAxis(axis);
	}

	@SuppressWarnings("unchecked")
	private List<XYPlot> plots() {
		return getSubplots();
	}

	public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState,
			PlotRenderingInfo info) {
		if (!ownAxes) {
			super.draw(g2, area, anchor, parentState, info);
			return;
		}
		if (info != null)
			info.setPlotArea(area);
		getInsets().trim(area);
		if (info != null)
			info.setDataArea(area);
		List<XYPlot> plots = plots();
		int n = plots.size();
		if (n == 0)
			return;
		int cols = grid ? (int) Math.ceil(Math.sqrt(n))
				: (getOrientation() == PlotOrientation.VERTICAL ? 1 : n);
		int rows = (n + cols - 1) / cols;

		// a row is as high and a column as wide as the heaviest subplot in it
		double[] colW = new double[cols], rowH = new double[rows];
		double sumW = 0, sumH = 0;
		for (int i = 0; i < n; i++) {
			colW[i % cols] = Math.max(colW[i % cols], plots.get(i).getWeight());
			rowH[i / cols] = Math.max(rowH[i / cols], plots.get(i).getWeight());
		}
		for (double w : colW) sumW += w;
		for (double h : rowH) sumH += h;
		double unitW = (area.getWidth() - getGap() * (cols - 1)) / sumW;
		double unitH = (area.getHeight() - getGap() * (rows - 1)) / sumH;

		Rectangle2D[] cells = new Rectangle2D[n];
		AxisSpace space = new AxisSpace();
		for (int i = 0; i < n; i++) {
			double x = area.getX(), y = area.getY();
			for (int c = 0; c < i % cols; c++) x += colW[c] * unitW + getGap();
			for (int r = 0; r < i / cols; r++) y += rowH[r] * unitH + getGap();
			cells[i] = new Rectangle2D.Double(x, y, colW[i % cols] * unitW, rowH[i / cols] * unitH);
			XYPlot p = plots.get(i);
			p.setFixedDomainAxisSpace(null, false);
			p.setFixedRangeAxisSpace(null, false);
			space.ensureAtLeast(p.calculateDomainAxisSpace(g2, cells[i], null));
			space.ensureAtLeast(p.calculateRangeAxisSpace(g2, cells[i], null));
		}
		// the same axis space in every cell keeps the data areas aligned
		for (int i = 0; i < n; i++) {
			XYPlot p = plots.get(i);
			p.setFixedDomainAxisSpace(space, false);
			p.setFixedRangeAxisSpace(space, false);
			PlotRenderingInfo subInfo = null;
			if (info != null) {
				subInfo = new PlotRenderingInfo(info.getOwner());
				info.addSubplotInfo(subInfo);
			}
			p.draw(g2, cells[i], anchor, parentState, subInfo);
		}
	}

	public void zoomDomainAxes(double factor, PlotRenderingInfo info, Point2D source,
			boolean useAnchor) {
		if (!ownAxes) {
			super.zoomDomainAxes(factor, info, source, useAnchor);
			return;
		}
		XYPlot p = findSubplot(info, source);
		if (p != null && factor != 0)
			p.zoomDomainAxes(factor, info, source, useAnchor);
		else
			for (XYPlot sub : plots())
				sub.zoomDomainAxes(factor, info, source, useAnchor);
	}

	public void zoomDomainAxes(double lowerPercent, double upperPercent, PlotRenderingInfo info,
			Point2D source) {
		if (!ownAxes) {
			super.zoomDomainAxes(lowerPercent, upperPercent, info, source);
			return;
		}
		XYPlot p = findSubplot(info, source);
		if (p != null)
			p.zoomDomainAxes(lowerPercent, upperPercent, info, source);
	}

	/**
	 * Changes the weight of the subplot at (x, y), in chart coordinates: w = 2 increases it by
	 * one, w = 1 decreases it by one (not below 1), and w = -1 resets every subplot to 1.
	 */
	public void setWeight(double x, double y, PlotRenderingInfo info, int w) {
		XYPlot found = findSubplot(info, new Point2D.Double(x, y));
		for (XYPlot p : plots()) {
			if (w == -1)
				p.setWeight(1);
			else if (p == found)
				p.setWeight(w == 2 ? p.getWeight() + 1 : Math.max(1, p.getWeight() - 1));
		}
	}
}
