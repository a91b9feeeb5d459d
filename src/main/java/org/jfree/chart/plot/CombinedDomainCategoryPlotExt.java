package org.jfree.chart.plot;

import java.awt.geom.Point2D;
import java.util.List;

import org.jfree.chart.axis.CategoryAxis;

/**
 * A combined category plot whose subplot weights the user can change from the chart's popup
 * menu.
 */
public class CombinedDomainCategoryPlotExt extends CombinedDomainCategoryPlot {

	private static final long serialVersionUID = 1L;

	public CombinedDomainCategoryPlotExt(CategoryAxis domainAxis) {
		super(domainAxis);
	}

	/**
	 * Changes the weight of the subplot at (x, y), in chart coordinates: w = 2 increases it by
	 * one, w = 1 decreases it by one (not below 1), and w = -1 resets every subplot to 1.
	 */
	public void setWeight(double x, double y, PlotRenderingInfo info, int w) {
		@SuppressWarnings("unchecked")
		List<CategoryPlot> plots = getSubplots();
		int index = info.getSubplotIndex(new Point2D.Double(x, y));
		for (int i = 0; i < plots.size(); i++) {
			CategoryPlot p = plots.get(i);
			if (w == -1)
				p.setWeight(1);
			else if (i == index)
				p.setWeight(w == 2 ? p.getWeight() + 1 : Math.max(1, p.getWeight() - 1));
		}
	}
}
