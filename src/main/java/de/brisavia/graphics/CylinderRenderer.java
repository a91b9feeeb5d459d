package de.brisavia.graphics;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.data.category.CategoryDataset;
import org.jfree.ui.GradientPaintTransformer;

/**
 * Draws each bar as a cylinder: a body shaded across its width by a gradient built from the
 * series colour, and an elliptic cap at its far end.
 */
public class CylinderRenderer extends BarRenderer3D {

	private static final long serialVersionUID = 1L;

	public CylinderRenderer() {
		super();
		// The base class's default transformer would run the gradient along the bar; without one
		// the gradient below is used as built.
		setGradientPaintTransformer(null);
	}

	private static Color mix(Color c, Color with, float share) {
		return new Color((int) (c.getRed() * (1 - share) + with.getRed() * share),
				(int) (c.getGreen() * (1 - share) + with.getGreen() * share),
				(int) (c.getBlue() * (1 - share) + with.getBlue() * share), c.getAlpha());
	}

	public void drawItem(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea,
			CategoryPlot plot, CategoryAxis domainAxis, ValueAxis rangeAxis,
			CategoryDataset dataset, int row, int column, int pass) {
		Number value = dataset.getValue(row, column);
		if (value == null)
			return;
		// the area left beside the 3D walls, as in the base class
		Rectangle2D adjusted = new Rectangle2D.Double(dataArea.getX(),
				dataArea.getY() + getYOffset(), dataArea.getWidth() - getXOffset(),
				dataArea.getHeight() - getYOffset());
		PlotOrientation orientation = plot.getOrientation();
		boolean vertical = orientation == PlotOrientation.VERTICAL;
		double w0 = calculateBarW0(plot, orientation, adjusted, domainAxis, state, row, column);
		double[] l0l1 = calculateBarL0L1(value.doubleValue());
		if (l0l1 == null)
			return;
		double t0 = rangeAxis.valueToJava2D(l0l1[0], adjusted, plot.getRangeAxisEdge());
		double t1 = rangeAxis.valueToJava2D(l0l1[1], adjusted, plot.getRangeAxisEdge());
		double l0 = Math.min(t0, t1), length = Math.abs(t1 - t0), w = state.getBarWidth();
		double d = w / 3; // depth of the elliptic ends
		Rectangle2D body;
		Ellipse2D top, bottom;
		if (vertical) {
			body = new Rectangle2D.Double(w0, l0, w, length);
			top = new Ellipse2D.Double(w0, l0 - d / 2, w, d);
			bottom = new Ellipse2D.Double(w0, l0 + length - d / 2, w, d);
		} else {
			body = new Rectangle2D.Double(l0, w0, length, w);
			top = new Ellipse2D.Double(l0 + length - d / 2, w0, d, w);
			bottom = new Ellipse2D.Double(l0 - d / 2, w0, d, w);
		}
		Area shape = new Area(body);
		shape.add(new Area(bottom));

		Paint itemPaint = getItemPaint(row, column);
		Paint fill = itemPaint;
		if (itemPaint instanceof Color) {
			Color c = (Color) itemPaint;
			// dark edges, light centre: the cyclic gradient, or a centred transformer, mirrors it
			// around the middle
			GradientPaint gp = vertical
					? new GradientPaint((float) w0, 0, mix(c, Color.black, 0.4f), (float) (w0 + w / 2), 0, mix(c, Color.white, 0.5f), true)
					: new GradientPaint(0, (float) w0, mix(c, Color.black, 0.4f), 0, (float) (w0 + w / 2), mix(c, Color.white, 0.5f), true);
			GradientPaintTransformer t = getGradientPaintTransformer();
			fill = (t != null) ? t.transform(gp, body) : gp;
			g2.setPaint(fill);
			g2.fill(shape);
			g2.setPaint(mix(c, Color.white, 0.25f));
		} else {
			g2.setPaint(fill);
			g2.fill(shape);
		}
		g2.fill(top);
		g2.setPaint(getItemOutlinePaint(row, column));
		g2.setStroke(getItemOutlineStroke(row, column));
		if (isDrawBarOutline())
			g2.draw(shape);
		g2.draw(top);

		CategoryItemLabelGenerator generator = getItemLabelGenerator(row, column);
		if (generator != null && isItemLabelVisible(row, column))
			drawItemLabel(g2, dataset, row, column, plot, generator, body, value.doubleValue() < 0.0);
		if (state.getInfo() != null && state.getEntityCollection() != null)
			addItemEntity(state.getEntityCollection(), dataset, row, column, shape);
	}
}
