/*
 * Builds a small bar chart for one map region from the view's data cube. All charts share a static
 * value range: the caller resets it with resetAxisRange, calls addDataToAxisRange for every region
 * row, and only then calls init for each region and paint. init reads the range as it stands at
 * that moment, so a chart built earlier keeps a narrower axis.
 */
package de.brisavia.tableView;

import de.brisavia.graphics.AgpJFreeChart;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.RectangleInsets;

/**
 * Draws one bar chart for a map region: one bar per inner column (dimension 3) of each column
 * group (dimension 2). All regional charts share one value axis, collected by addDataToAxisRange.
 */
public class AgpBarChartInMapRegion extends AgpJFreeChart {

	/**
	 * Both bounds start at 0 and only widen, so the shared axis always includes zero.
	 */
	private static double axisMin = 0, axisMax = 0;
	private JFreeChart jFreeChart;

	public static void resetAxisRange() {
		axisMin = 0;
		axisMax = 0;
	}

	/** Widens the shared axis by the values of region row iRow. */
	public static void addDataToAxisRange(AgpDataView ADVTparent, int iRow) {
		AgpDataCube cube = ADVTparent.getAgpDataCube();
		// With no column groups, Math.max(1, ...) still gives one pass, using group index 0.
		for (int iCol = 0; iCol < Math.max(1, cube.getViewDimLen(2)); iCol++)
			for (int iInnerCol = 0; iInnerCol < cube.getViewDimLen(3); iInnerCol++) {
				Object o = cube.getValue(iRow, 0, iInnerCol, iCol);
				if (o instanceof Float && !((Float) o).isNaN() && !((Float) o).isInfinite()) {
					axisMin = Math.min(axisMin, (Float) o);
					axisMax = Math.max(axisMax, (Float) o);
				}
			}
	}

	public void init(AgpDataView ADVTparent, int iRow) {
		agpDataCube = ADVTparent.getAgpDataCube();
		agpDataCube.setUpEvalDims();
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		int nInnerCol = agpDataCube.getViewDimLen(3);
		for (int iCol = 0; iCol < Math.max(1, agpDataCube.getViewDimLen(2)); iCol++) {
			// Without column groups every bar falls into the single category "".
			String columnKey = agpDataCube.getViewDimLen(2) > 0 ? agpDataCube.getCodeSel(2, iCol) : "";
			for (int iInnerCol = 0; iInnerCol < nInnerCol; iInnerCol++) {
				Object o = agpDataCube.getValue(iRow, 0, iInnerCol, iCol);
				// Non-float or non-finite values become null, which the dataset stores as a
				// missing bar.
				Float v = o instanceof Float && !((Float) o).isNaN() && !((Float) o).isInfinite() ? (Float) o : null;
				dataset.addValue(v, agpDataCube.getCodeSel(3, iInnerCol), columnKey);
			}
		}
		jFreeChart = ChartFactory.createBarChart("", null, null, dataset, PlotOrientation.VERTICAL, false, false, false);
		super.setJFreeChart(jFreeChart);
		jFreeChart.setBorderVisible(false);
		jFreeChart.setBackgroundPaint(null);
		jFreeChart.setAntiAlias(true);
		CategoryPlot plot = jFreeChart.getCategoryPlot();
		plot.setInsets(new RectangleInsets(0, 0, 0, 0));
		plot.setBackgroundPaint(null);
		plot.setOutlineVisible(false);
		plot.setRangeGridlinesVisible(false);
		plot.setRangeZeroBaselineVisible(true);
		plot.getDomainAxis().setVisible(false);
		plot.getRangeAxis().setVisible(false);
		// When every value is 0 or there is none, min equals max. The range then becomes min to
		// min+1, for example 0 to 1, instead of a zero-length range.
		plot.getRangeAxis().setRange(axisMin, axisMax > axisMin ? axisMax : axisMin + 1);
		// The setting is a transparency in percent, so 30 gives an alpha of 0.7.
		plot.setForegroundAlpha((100 - getInt("BarChartForegroundTransparency")) * 0.01f);
		BarRenderer renderer = (BarRenderer) plot.getRenderer();
		renderer.setBarPainter(new StandardBarPainter());
		renderer.setShadowVisible(false);
		renderer.setDrawBarOutline(true);
		renderer.setItemMargin(0);
		// explicit series paints, so the map legend can read them back
		Paint[] paints = getPaints();
		// There is one series per inner column code. The paints cycle when there are more series
		// than paints.
		for (int i = 0; i < dataset.getRowCount(); i++)
			renderer.setSeriesPaint(i, paints[i % paints.length]);
	}

	public void paint(Graphics2D g, Rectangle region) {
		// Draws into the given rectangle; init must have run first, since it creates the chart.
		jFreeChart.draw(g, region);
	}

	public CategoryPlot getCategoryPlot() {
		return jFreeChart.getCategoryPlot();
	}
}
