package org.jfree.chart.renderer.xy;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYZDataset;

/**
 * A block renderer that several series can share: each series has its own band of the paint
 * scale, and blocks that would come out white (empty shares or values outside the scale) are
 * not drawn, so they cannot cover the blocks of other series.
 */
public class XYBlockRendererExt extends XYBlockRenderer {

	private static final long serialVersionUID = 1L;

	public XYBlockRendererExt() {
		super();
	}

	public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea,
			PlotRenderingInfo info, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis,
			XYDataset dataset, int series, int item, CrosshairState crosshairState, int pass) {
		double z = ((XYZDataset) dataset).getZValue(series, item);
		Paint p = getPaintScale().getPaint(z);
		if (Double.isNaN(z) || Color.white.equals(p))
			return;
		super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series,
				item, crosshairState, pass);
	}
}
