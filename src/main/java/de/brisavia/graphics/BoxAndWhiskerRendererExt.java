/*
 * Draws box-and-whisker charts and adds two things to each box: a small dot at the mean and, when
 * the series' labels are on, an item label at the median. Both draw methods first let the base
 * class paint the box, then call drawMeanAndLabel. That method works out the box's centre along
 * the category axis, in the same way the base class places boxes. It then uses that centre for the
 * dot and the label, swapping x and y for horizontal plots.
 */
package de.brisavia.graphics;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BoxAndWhiskerRenderer;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.statistics.BoxAndWhiskerCategoryDataset;

/**
 * A box-and-whisker renderer that also draws item labels, at the median of each box, for the
 * series whose labels are switched on (the chart toggles them on a click). The mean is a small
 * dot instead of the base class's circle of a quarter of the box width, which covers low boxes.
 */
public class BoxAndWhiskerRendererExt extends BoxAndWhiskerRenderer {

	private static final long serialVersionUID = 1L;

	public BoxAndWhiskerRendererExt() {
		super();
		// Turns off the base class's own mean circle so that only the dot drawn in
		// drawMeanAndLabel appears.
		setMeanVisible(false);
	}

	public void drawVerticalItem(Graphics2D g2, CategoryItemRendererState state,
			Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
			ValueAxis rangeAxis, CategoryDataset dataset, int row, int column) {
		super.drawVerticalItem(g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column);
		drawMeanAndLabel(g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column);
	}

	public void drawHorizontalItem(Graphics2D g2, CategoryItemRendererState state,
			Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
			ValueAxis rangeAxis, CategoryDataset dataset, int row, int column) {
		super.drawHorizontalItem(g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column);
		drawMeanAndLabel(g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column);
	}

	private void drawMeanAndLabel(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea,
			CategoryPlot plot, CategoryAxis domainAxis, ValueAxis rangeAxis,
			CategoryDataset dataset, int row, int column) {
		// The casts assume the plot's dataset is a BoxAndWhiskerCategoryDataset. Any other dataset
		// fails here with a ClassCastException.
		Number median = ((BoxAndWhiskerCategoryDataset) dataset).getMedianValue(row, column);
		Number mean = ((BoxAndWhiskerCategoryDataset) dataset).getMeanValue(row, column);
		PlotOrientation orientation = plot.getOrientation();
		boolean vertical = orientation == PlotOrientation.VERTICAL;
		// the box position, worked out as the base class does
		double start = domainAxis.getCategoryStart(column, getColumnCount(), dataArea, plot.getDomainAxisEdge());
		double width = domainAxis.getCategoryEnd(column, getColumnCount(), dataArea, plot.getDomainAxisEdge()) - start;
		double pos = start;
		int nSeries = getRowCount();
		// With several series, the boxes in a category are spread apart by gaps taken from the
		// item margin. For example, a 600 px area, margin 0.2, 3 columns and 2 series give a gap
		// of 40. With a bar width of 20, the boxes use 80 of a 200 px category, so row 0 starts at
		// start+60 and row 1 at start+120.
		if (nSeries > 1) {
			double gap = (vertical ? dataArea.getWidth() : dataArea.getHeight()) * getItemMargin()
					/ (getColumnCount() * (nSeries - 1));
			double used = state.getBarWidth() * nSeries + gap * (nSeries - 1);
			pos += (width - used) / 2 + row * (state.getBarWidth() + gap);
		} else
			pos += (width - state.getBarWidth()) / 2;
		// Moves from the box's leading edge to its centre, so the examples above end at start+70,
		// start+130 and start+50.
		pos += state.getBarWidth() / 2;
		if (mean != null) {
			double m = rangeAxis.valueToJava2D(mean.doubleValue(), dataArea, plot.getRangeAxisEdge());
			// The radius is capped at 4 px and shrinks to a quarter of narrow boxes, so an 8 px
			// box gets a 2 px dot.
			double r = Math.min(4, state.getBarWidth() / 4);
			g2.setPaint(getArtifactPaint());
			g2.fill(new Ellipse2D.Double((vertical ? pos : m) - r, (vertical ? m : pos) - r, 2 * r, 2 * r));
		}
		// The dot is drawn even when labels are off, but a label needs both its switch and a
		// median value.
		if (!isItemLabelVisible(row, column) || median == null)
			return;
		double value = rangeAxis.valueToJava2D(median.doubleValue(), dataArea, plot.getRangeAxisEdge());
		// The last argument tells drawItemLabel that the median is negative, so it can place the
		// label for a value below zero.
		drawItemLabel(g2, orientation, dataset, row, column, vertical ? pos : value,
				vertical ? value : pos, median.doubleValue() < 0);
	}
}
