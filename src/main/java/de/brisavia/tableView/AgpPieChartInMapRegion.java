/*
 * Draws one pie chart into a caller-given rectangle, built from the data cube of an AgpDataView.
 * init reads one row of the cube along view dimension 3 into a single-column category dataset,
 * builds a multiple-pie chart from it with transparent backgrounds and no insets, and installs a
 * label generator that hides small sections. paint then renders that chart into whatever region
 * the caller supplies. init must run first: before it, paint has no chart to draw and getPiePlot
 * returns null.
 */
package de.brisavia.tableView;

import de.brisavia.graphics.AgpJFreeChart;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.ui.RectangleInsets;
import org.jfree.util.TableOrder;

public class AgpPieChartInMapRegion extends AgpJFreeChart {
	
	private JFreeChart jFreeChart;
	private PiePlot piePlot = null;
	
	public void init(AgpDataView ADVTparent, int startInnerRow) {
		agpDataCube = ADVTparent.getAgpDataCube();
		agpDataCube.setUpEvalDims();
		
		final DecimalFormat DF = ADVTparent.getDF();
		
		if (ADVTparent.getMyAgpSpread().getAgpGUIInterface() != null)ADVTparent.getMyAgpSpread().getAgpGUIInterface().setHelpId(getChartPanel(), "Exploitation.graphView");

		int iRow = 0;
		
		int startCol = ADVTparent.getFirstTableIndex()[2];
		int startInnerCol = ADVTparent.getFirstTableIndex()[3];
		int nInnerCol = agpDataCube.getViewDimLen(3);
		
		final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
				
		int iInnerRow = startInnerRow;
	    // At most PieChartMaxPies sections are read, starting at startInnerCol; with startInnerCol
	    // 5, a limit of 10 and 8 codes in dimension 3, endInnerCol is min(8, 15) = 8, giving
	    // sections 5, 6 and 7.
	    int endInnerCol = Math.min(nInnerCol, startInnerCol+super.getInt("PieChartMaxPies"));
		
		// Runs once, for startCol only; each inner column becomes a row key under the single
		// column key "", so the chart below holds one pie whose sections are the codes.
		for(int iCol = startCol; iCol < startCol+1; iCol++) {
			for(int iInnerCol = startInnerCol; iInnerCol < endInnerCol; iInnerCol++) {
				String columnKey = agpDataCube.getCodeSel(3, iInnerCol);
				float curVal =(Float)agpDataCube.getValue(iInnerRow, iRow, iInnerCol, iCol);
				// With zerosAsMissingValues set, a zero is stored as null, so the label generator
				// leaves it out of the total.
				if (curVal == 0 && super.getBoolean("zerosAsMissingValues")) {
					dataset.addValue(null, columnKey,"");	
				} else {
					dataset.addValue(curVal, columnKey,"");
				}
			}
		}
		
		if (super.getBoolean("PieChart3D")) { 
			jFreeChart = ChartFactory.createMultiplePieChart3D("",
				dataset, TableOrder.BY_COLUMN, false, true, false);
		} else {
			jFreeChart = ChartFactory.createMultiplePieChart("",
					dataset, TableOrder.BY_COLUMN, false, true, false);
		}
		
		super.setJFreeChart(jFreeChart);
		
		jFreeChart.setBorderVisible(false);
		jFreeChart.setBackgroundPaint(null);
	
        final MultiplePiePlot plot = (MultiplePiePlot) jFreeChart.getPlot();
       	plot.setInsets(new RectangleInsets(0.0D, 0.0D, 0.0D, 0.0D), true);
       	piePlot = (PiePlot) plot.getPieChart().getPlot();
       	piePlot.setInsets(new RectangleInsets(0.0D, 0.0D, 0.0D, 0.0D), true);

       	plot.setOutlineVisible(false);
       	piePlot.setOutlineVisible(false);
       	plot.setBackgroundPaint(null);
       	// the inner chart of each pie would otherwise paint over the map and the other pies
       	plot.getPieChart().setBackgroundPaint(null);
	    // After this last background is cleared, the next line sets the alpha from
	    // PieChartForegroundTransparency as a percentage: 30 gives (100 - 30) * 0.01 = 0.7.
	    piePlot.setBackgroundPaint(null);
		((PiePlot) plot.getPieChart().getPlot()).setForegroundAlpha((100.0f - super.getInt("PieChartForegroundTransparency")) * 0.01f);
		((PiePlot) plot.getPieChart().getPlot()).setNoDataMessage("No data to display");
		piePlot.setLabelFont(getChartPanel().getFont());
        piePlot.setToolTipGenerator(new StandardPieToolTipGenerator());
        piePlot.setSimpleLabels(super.getBoolean("PieChartSimpleLabels"));
        piePlot.setCircular(super.getBoolean("PieChartCircular"));

    	// Percentage share below which a section gets no label.
    	final int pieChartLabelMinimum = super.getInt("PieChartLabelMinimum");
        
        ((PiePlot) plot.getPieChart().getPlot()).setLabelGenerator(new PieSectionLabelGenerator(){
        	public String generateSectionLabel(final PieDataset dataset, final Comparable key) {
        		final List<String> keys = dataset.getKeys();
        		Float total = 0.0f;
        		for(final Comparable iKey : keys) {
        			final Number number = dataset.getValue(iKey);
        			// missing values (zero treated as missing) are stored as null
        			if (number != null) {
        				total += number.floatValue();
        			}
        		}
        		final Number keyValue = dataset.getValue(key);
        		if (keyValue == null) {
        			return null;
        		}
        		final Float curValue = keyValue.floatValue();
        		if (total == 0.0f) {
        			return null;
        		}
        		// With a minimum of 5, a section of 4 in a total of 100 gives 0.04 < 0.05 and
        		// returns null, leaving it unlabelled; a zero total returns null before this
        		// division is reached.
        		if (curValue/total < (pieChartLabelMinimum*0.01f)) {
        				return null;
        		}
        		// The label shows the code and the raw value in the view's number format, not the
        		// percentage.
        		return key.toString() + " " +DF.format(curValue);
        	}
        	
        	public AttributedString generateAttributedSectionLabel(final PieDataset dataset, final Comparable key) {
        		return null;
        	}
        });
        
        jFreeChart.setAntiAlias(true);
        jFreeChart.setTextAntiAlias(true);
	}

	/**
	 * Draws into the caller's rectangle, so the same chart can be placed over any map region.
	 */
	public void paint(final Graphics2D g, final Rectangle region) {
			jFreeChart.draw(g, region);
	}
	
	public PiePlot getPiePlot() {
		return piePlot;
	}
}
