/*
 * Builds an interactive JFreeChart view of the data cube behind an AgpDataView and serves it in a
 * ChartPanel, along with copy, export and popup-menu actions. init reads the view's draw mode and
 * builds one chart family: a scatter or histogram grid, a heat map, deviation bands,
 * box-and-whisker, spider, pie, bar or waterfall, or line or area charts. Settings come from the
 * inherited property store, which is seeded with the defaults map and read through getInt,
 * getBoolean and getFloat. The mouse handlers store the last right click in screen coordinates,
 * and changeSubPlotWeight reads that point when a weight menu item is chosen. getOLSRegression
 * fills the fields xbar, denominator, n and stddev, which getTValue and getPredRange then read, so
 * it must run before either of them for a series.
 */
package de.brisavia.graphics;

import de.brisavia.map.AgpMapClasses;
import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.utils.AgpHashTableBuilder;
import de.brisavia.utils.AgpPropertyHandler;
import de.brisavia.utils.ImageSelection;
import de.brisavia.vectorGraphics.AgpGraphicsExportDialog;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.CategoryLabelEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.entity.PieSectionEntity;
import org.jfree.chart.labels.BoxAndWhiskerToolTipGenerator;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.labels.StandardXYZToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlotExt;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.CombinedDomainXYPlotExt;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.SpiderWebPlot;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.LookupPaintScale;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.BoxAndWhiskerRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.LineRenderer3D;
import org.jfree.chart.renderer.category.StackedAreaRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.category.WaterfallBarRenderer;
import org.jfree.chart.renderer.xy.DeviationRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYBlockRendererExt;
import org.jfree.chart.renderer.xy.XYDotRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYSplineRenderer;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.function.Function2D;
import org.jfree.data.function.LineFunction2D;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.general.PieDataset;
import org.jfree.data.statistics.BoxAndWhiskerItem;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.statistics.HistogramType;
import org.jfree.data.time.MovingAverage;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.xy.XYZDataset;
import org.jfree.data.xy.YIntervalSeries;
import org.jfree.data.xy.YIntervalSeriesCollection;
import org.jfree.ui.GradientPaintTransformType;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.StandardGradientPaintTransformer;
import org.jfree.ui.TextAnchor;
import org.jfree.util.TableOrder;

/** This class handles graphics based on the jFreeChart package; it exports several forms of graphics. */
public class AgpJFreeChart extends AgpPropertyHandler implements ChartMouseListener, MouseListener{

	/**
	 * Default settings as key and string-value pairs. The constructor registers them through
	 * setDefaultProps, and getKeys exposes the key set. The typed getters parse the strings, so
	 * "strokeWidth" is read as a float ("2f") and the Max entries are integers that cap how many
	 * cube positions a branch of init draws. For example, lineChartMaxObs 25 limits the inner
	 * columns of a line chart to 25 starting at the view's first index.
	 */
	public static final HashMap<String,String> defaults = AgpHashTableBuilder.build(
			"FontSizeRelative","60",
			"zerosAsMissingValues","false",
			"blueishColors","false",
			"showMarkers","false",
			"domainGridLinesVisible","true",
			"rangeGridLinesVisible","true",
			"showAxisTitles","true",
			"ShowlastColumn","true",
			"commonRange","false",
			"autoRangeIncludesZero","true",
			"nBins","0",
			"nBinsScatter","0",
			"dotSize","1",
			"showRegressionLine","true",
			"show95PredBand","true",
			"show90PredBand","true",
			"show75PredBand","true",
			"show50PredBand","true",
			"showMovg","true",
			"flipScatter","false",
			"quantile","50",
			"spiderChartMaxAxis","6",
			"spiderChartMaxObs","5",
			"SpiderChartFilled","true",
			"SpiderChartForegroundTransparency","10",
			"pieChartMaxPlots","10",
			"pieChartMaxPies","25",
			"pieChartLabelMinimum","5",
			"PieChart3D","true",
			"PieChartSimpleLabels","false",
			"PieChartCircular","false",
			"PieChartForegroundTransparency","20",
			"barChartMaxPlots","4",
			"barChartMaxDomains","10",
			"barChartmaxSeries","5",
			"barChart3D","true",
			"barChartStacked","false",
			"barChartVertical", "true",
			"BarChartCylinder", "false",
			"BarChartForegroundTransparency","10",
			"barChartDrawOutline", "false",
			"barChartDrawShadow", "false",
			"barChartFilledBars", "true",
			"lineChartMaxObs", "25",
			"lineChartMaxPlots", "5",
			"LineChartMaxSeries", "10",
			"LineChart3D", "false",
			"LineChartVertical", "true",
			"strokeWidth", "2f",
			"LineChartDrawLines", "true",
			"LineChartDrawShapes", "true",
			"LineChartForegroundTransparency", "0",
			"LineChartCumulative","false",
			"LineChartSort","false",
			"LineChartCumulativeMean","false",
			"iResMul","1"
			);
	
	

	/**
	 * Colour palette indexed by a series' offset from its first visible position. The deviation
	 * and box-and-whisker branches wrap the index with a modulo, while the other branches index
	 * the array directly. getHsb casts entries to Color, so the scatter-block and regression paths
	 * expect Color instances here.
	 */
	private Paint[] paints = ChartColor.createDefaultPaintArray();
    
    public void setPaints(Paint[] paints) {
		// Only the next call to init uses the new palette, because renderers copy their colours
		// out of the array while the chart is being built.
		this.paints = paints;
	}

    public Paint[] getPaints() {
		// Returns the array itself, not a copy, so changes a caller makes to its entries reach the
		// next init.
		return paints;
	}

	public Collection<String> getKeys(){
		// Lists the property keys this chart understands, taken from the defaults map.
		return defaults.keySet();
	}
    
	public AgpJFreeChart() {
		// The constructor fills in the inherited property store before any chart is built.
		super();
		className = "AgpJFreeChart";
		setDefaultProps(defaults);
		// just to get we have a ChartPanel
		JFreeChart jFreeChart = new JFreeChart("", null, new CombinedDomainXYPlot(),
				true);
		// The local chart above shadows the field, so the jFreeChart field stays null until init
		// runs. This placeholder panel exists so that getChartPanel and copyToClipboard have a
		// component before the first init. The five flags switch on the properties, save, print,
		// zoom and tooltip features.
		chartPanel = new ChartPanel(jFreeChart, true, true, true, true, true);
	}
	
	/**
	 * The chart built by the latest init branch. init returns early if every branch leaves it
	 * null, and chartMouseClicked and changeSubPlotWeight read its plot.
	 */
	private JFreeChart jFreeChart =	null;

    /** Sets the chart for this panel. */
    protected void setJFreeChart(JFreeChart jFreeChart) {
		// Replaces only the field: chartPanel keeps showing whatever chart it was built with.
		this.jFreeChart = jFreeChart;
	}
	
    /** The chart panel. */
    private ChartPanel chartPanel = null;
	/**
	 * When non-null, init restyles this category plot at its very end: grey background, white
	 * gridlines, cube number format and label fonts.
	 */
	private CategoryPlot cPlot = null;
	/**
	 * The cube taken from the parent view in init. export, the heat-map row sorting and
	 * sortAndOrCumulate all read it, so they need init to have run first.
	 */
	protected AgpDataCube agpDataCube;
	/**
	 * The view that supplies the draw mode, number format, font, start indices and popup items,
	 * and that owns the dialogs opened from the menu.
	 */
	private AgpDataView ADVTparent;
	/**
	 * Copies the current chart to the system clipboard.
	 */
	public void copyToClipboard() {      
		// Paints the panel at its current size into an offscreen image and places that image on
		// the system clipboard through ImageSelection.
		int w = chartPanel.getSize().width;
		int h = chartPanel.getSize().height;
		BufferedImage bi = (BufferedImage)chartPanel.createImage (w, h);
		Graphics2D g = bi.createGraphics ();
		chartPanel.paint(g);
		try {
			ImageSelection imgSel = new ImageSelection (bi);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents (imgSel,null);          
		} catch (Exception e){
			// Clipboard failures are printed rather than rethrown, so a failed copy leaves the
			// clipboard as it was.
			e.printStackTrace();
		}
	}
	/**
	 * Exports the chart in a bitmap or vector format. Can also export the 
	 * underlying data.
	 */
	public void export() {
		// The export dialog gets the user properties from the cube's GUI interface, so agpDataCube
		// must already be set by init.
		Properties props= this.agpDataCube.getAgpGUIInterface().getAgpCapriIniFile();
		AgpGraphicsExportDialog export= new AgpGraphicsExportDialog();
		export.setUserProperties(props);
		export.export(chartPanel,this);
	}

	/**
	 * Thin dashed stroke, used for quartile markers and quartile series.
	 */
	private BasicStroke dashed = new BasicStroke(0.5f, BasicStroke.CAP_BUTT, 
			BasicStroke.JOIN_MITER, 10.0f, new float[] {10.0f},
			0.0f);
	/**
	 * Thin dotted stroke with round caps, used for median markers, mean series and the default
	 * moving-average line.
	 */
	private BasicStroke dotted = new BasicStroke(0.5f, BasicStroke.CAP_ROUND, 
			BasicStroke.JOIN_ROUND, 1.0f, new float[] {2.0f},
			0.0f);
	
	/**
	 * Initializes the chart. Depending on the current settings, different 
	 * types of charts can be used for up to 4 dimensions (simple 0 to 2 
	 * dimensional plots are shown in a multiple row/column style). We here 
	 * handle indices, var codes etc. to get familiar with the AgpDataCube class. 
	 * 
	 * @param ADVTparent1 The table from which we got data and other settings 
	 * (like maximum number of data sets to show etc.)
	 */
	public void init(AgpDataView ADVTparent1){
		// Keeps the parent view and its cube for later use by export, the mouse handlers and the
		// helper methods.
		ADVTparent= ADVTparent1;
		agpDataCube= ADVTparent.getAgpDataCube();
		// Sets up the evaluated dimensions before any view dimension length is read below.
		agpDataCube.setUpEvalDims();
		final DecimalFormat DF = ADVTparent.getDF();

		Font font = ADVTparent.getFont();
		// Scales the view font by FontSizeRelative percent. For example, a 12 pt font with the
		// default 60 gives 12 * 60 / 100 = 7.2 pt.
		float newFontSize = ((float)(font.getSize() * getInt("FontSizeRelative"))) / 100.0f;
		Font newFont = font.deriveFont(newFontSize);
		chartPanel.setFont(newFont);

		// The first-table index gives the first visible position in each view dimension: [0] outer
		// row (the plot), [1] inner row, [2] column and [3] inner column. The view dimension
		// numbers below follow the same order.
		int iRow = ADVTparent.getFirstTableIndex()[0];
		int startCol = ADVTparent.getFirstTableIndex()[2];
		int startInnerRow = ADVTparent.getFirstTableIndex()[1];
		int startInnerCol = ADVTparent.getFirstTableIndex()[3];
		// nCol is at least 1, so the column loops run once even when dimension 2 is empty. Their
		// column key then stays "".
		int nCol = Math.max(1, agpDataCube.getViewDimLen(2));
		int nInnerCol = agpDataCube.getViewDimLen(3);
		int nInnerRow = agpDataCube.getViewDimLen(1);

		// Item labels are centred on the item; the bar branch installs this both as the regular
		// position and as the fallback position.
		ItemLabelPosition position = new ItemLabelPosition(ItemLabelAnchor.CENTER,
	                TextAnchor.CENTER, TextAnchor.CENTER, 0.0);

        // fall back position, optimally we would list all values, but this 
		// is hopefully better than nothing
        ItemLabelPosition fallBackPosition = position;

        // Only the heat-map branch sets these; it uses them to size the axis of the colour legend.
        double minVal = 0;
        double maxVal = 0;

        // Builds a grid of XY subplots, one for each ordered pair (jRow1, jRow) of outer rows.
        // Scatter plots fill every cell of the grid, while histograms use only the diagonal cells,
        // where the two rows are the same.
        if (ADVTparent.getDrawmode().equalsIgnoreCase("Scatter plots")
				|| ADVTparent.getDrawmode().equalsIgnoreCase("Histogram")){
        	// Supplies the histogram observations and the BoxAndWhiskerItem statistics that the
        	// markers are drawn from. The missing-value flag is set before ini is called.
        	AgpMapClasses helpDataSet = new AgpMapClasses(agpDataCube);
        	helpDataSet.putBoolean("ZerosAsMissingValues", getBoolean("zerosAsMissingValues"));
        	helpDataSet.ini(1,false);
        	helpDataSet.setStoreOutlierValues(true);
        	// Example: startInnerCol 2, nInnerCol 10 and LineChartMaxObs 25 give endInnerCol =
        	// min(10, 27) = 10.
        	int endInnerCol = Math.min(nInnerCol, startInnerCol+getInt("LineChartMaxObs"));
        	// The outer max keeps at least one column. For example, nCol 1, startCol 0 and
        	// LineChartMaxSeries 10 give max(min(1, 10), 1) = 1.
        	int endCol = Math.max(Math.min(nCol, startCol+getInt("LineChartMaxSeries")),startCol+1);
        	// At least one outer row is used, even when dimension 0 has no entries.
        	int mRow = Math.max(Math.min(iRow+getInt("lineChartMaxPlots"), 
						agpDataCube.getViewDimLen(0)),iRow+1);
        	// The arrays are square in the number of rows. The nested loops below count iPlot so
        	// that slot = (jRow1 - iRow) * (mRow - iRow) + (jRow - iRow). For example, with 3 rows
        	// the pair (1, 2), taken relative to iRow, lands in slot 5 of 9.
        	XYPlot[] SP= new XYPlot[(mRow-iRow)*(mRow-iRow)];
        	NumberAxis[] NA= new NumberAxis[(mRow-iRow)*(mRow-iRow)];
        	NumberAxis[] NA1= new NumberAxis[(mRow-iRow)*(mRow-iRow)];
        	XYBarRenderer[] BR= new XYBarRenderer[(mRow-iRow)*(mRow-iRow)]; 
        	CategoryAxis domainAxis = new CategoryAxis(agpDataCube.getTextViewDim(3));
        	domainAxis.setLabelFont(chartPanel.getFont());
	        domainAxis.setTickLabelFont(chartPanel.getFont());
	        domainAxis.setMaximumCategoryLabelLines(2);
        	CombinedDomainXYPlotExt plot;
        	
			// Scatter grids keep the default orientation here. Histograms pick an orientation from
			// BarChartVertical and may share one domain axis.
			if (ADVTparent.getDrawmode().equalsIgnoreCase("Scatter plots"))
				plot =  new CombinedDomainXYPlotExt();
			else {
				PlotOrientation orientation;
				if (getBoolean("BarChartVertical"))
					orientation = PlotOrientation.VERTICAL;
				else
					orientation = PlotOrientation.HORIZONTAL;
				plot =  new CombinedDomainXYPlotExt(orientation);
				
				plot.setCommonDomainAxis(getBoolean("commonRange"));
			}
			HistogramDataset dataSet = null;

			// Remembers which jRow1 values already have a renderer. Every later subplot in that
			// grid row hides its series from the legend, so each series appears there only once.
			Vector<Integer> storedRows = new Vector<Integer>();
			// BoxAndWhiskerItems keyed as "axisText1 axisText2 columnKey rowKey". The histogram
			// branch fills the map, and the marker pass below looks items up with a key built the
			// same way.
			HashMap<String,BoxAndWhiskerItem> items = new HashMap<String, BoxAndWhiskerItem>(); 
        	int iPlot=-1;
			for (int jRow1=iRow; jRow1<mRow; jRow1++ ){
				for (int jRow=iRow; jRow<mRow; jRow++){
					iPlot++;
					// Histograms skip the cells off the diagonal, whose SP slots stay null and are
					// skipped in every later pass.
					if ((jRow == jRow1) || ADVTparent.getDrawmode().equalsIgnoreCase("Scatter plots")){
			        	XYDataset xySeriesData= new XYSeriesCollection();
			        	// Bar outlines are drawn whenever the bars are unfilled or an outline is
			        	// requested.
			        	BR[iPlot] = new XYBarRenderer();
			        	if (!getBoolean("BarChartFilledBars")||getBoolean("BarChartDrawOutline"))
			        		BR[iPlot].setDrawBarOutline(true);
			        	BR[iPlot].setShadowVisible(getBoolean("BarChartDrawShadow"));	
						if (!getBoolean("BarChart3D"))
							BR[iPlot].setBarPainter(new StandardXYBarPainter());

			        	if (storedRows.contains(jRow1))
			        		BR[iPlot].setBaseSeriesVisibleInLegend(false);
			        	storedRows.add(jRow1);
			        	
			        	// NA becomes the range (y) axis, labelled with row jRow1, and NA1 becomes
			        	// the domain (x) axis, labelled with row jRow. An empty row code falls
			        	// back to the title of dimension 1.
			        	String axisText1= agpDataCube.getCodeSelRaw(0, jRow1-iRow);
			    		if (axisText1.isEmpty())
			    			axisText1= agpDataCube.getTextViewDim(1);
			    		String axisText=""+axisText1;
			        	if (!getBoolean("showAxisTitles"))
			        		axisText="";
			        	NA[iPlot] = new NumberAxis(axisText);
			        	NA[iPlot].setLabelFont(chartPanel.getFont());			        	
						NA[iPlot].setTickLabelFont(chartPanel.getFont());
			            NA[iPlot].setLabelFont(chartPanel.getFont());			        	
						NA[iPlot].setTickLabelFont(chartPanel.getFont());
			            NA[iPlot].setAutoRangeIncludesZero(getBoolean("AutoRangeIncludesZero"));
			            
			        	String axisText2= agpDataCube.getCodeSelRaw(0, jRow-iRow);	
			    		if (axisText2.isEmpty())
			    			axisText2= agpDataCube.getTextViewDim(1);
			    		axisText=""+axisText2;
			    		if (!getBoolean("showAxisTitles"))
			        		axisText="";
			        	NA1[iPlot] = new NumberAxis(axisText);
			        	NA1[iPlot].setLabelFont(chartPanel.getFont());			        	
						NA1[iPlot].setTickLabelFont(chartPanel.getFont());
						NA1[iPlot].setLabelFont(chartPanel.getFont());			        	
						NA1[iPlot].setTickLabelFont(chartPanel.getFont());
						NA1[iPlot].setAutoRangeIncludesZero(getBoolean("AutoRangeIncludesZero"));
			            
			            // Scatter cells off the diagonal plot row jRow against row jRow1.
			            if ((jRow != jRow1)&&ADVTparent.getDrawmode().equalsIgnoreCase("Scatter plots")){
			            	XYDotRenderer DR= null;
			            	XYBlockRendererExt BB= null;

							// Cells on one side of the diagonal, chosen by flipScatter, get binned
							// density blocks with stronger overlay strokes. The other side gets
							// plain dots, and only the dot side receives prediction bands.
							boolean XYBlocksAndStrongStroke = 
									(getBoolean("flipScatter")?jRow<jRow1:jRow>jRow1);
							boolean addPredBand = !XYBlocksAndStrongStroke;
							
							if (XYBlocksAndStrongStroke)
			            		BB = new XYBlockRendererExt();
			            	else {
			            		DR= new XYDotRenderer();
			            		DR.setDotHeight(getInt("dotSize"));
			            		DR.setDotWidth(getInt("dotSize"));
			            	}
			    			// For each column and inner column, one series pairs the value of row
			    			// jRow (x) with that of row jRow1 (y) at the same inner row.
			    			for (int iCol=startCol; iCol<endCol; iCol++){{
				        		String columnKey="";
				        		if (agpDataCube.getViewDimLen(2)> 0)
				        			columnKey= agpDataCube.getCodeSelRaw(2, iCol);
				        		for (int iInnerCol=startInnerCol; iInnerCol<endInnerCol; iInnerCol++){
				        			String rowKey= agpDataCube.getCodeSelRaw(3, iInnerCol);
				        			XYSeries xy=new XYSeries(columnKey+" "+rowKey,true);
				        			for (int i=agpDataCube.getNStats(); i<agpDataCube.getViewDimLen(1); i++){ 	// skip stats var
				        				// getFloatValue reads at the cube's current selection. The
				        				// loop sets dimension 0 twice per point, so x and y come
				        				// from the two outer rows at the same inner row i.
				        				agpDataCube.setIndexSel(0, jRow);
				        				agpDataCube.setIndexSel(1, i);
				        				double x= agpDataCube.getFloatValue();
				        				agpDataCube.setIndexSel(0, jRow1);
				        				double y= agpDataCube.getFloatValue();
				        				// With zerosAsMissingValues a pair is dropped when either
				        				// coordinate is zero. For example, (0, 3) is skipped and
				        				// (2, 3) is kept.
				        				if (!getBoolean("zerosAsMissingValues")||((x!=0)&&(y!=0)))
				        					xy.add(x, y);
				        			}
				    				// Empty series are left out, and any exception from addSeries
				    				// is swallowed, so that series simply does not appear.
				    				try {
				    					if (!xy.isEmpty())
				    						((XYSeriesCollection)xySeriesData).addSeries(xy);
				    				} catch (Exception e) {}	    				
				        		}
			    			}}
			            	
							if ((!XYBlocksAndStrongStroke)&&(xySeriesData.getSeriesCount()!=0))
								SP[iPlot] = new XYPlot(xySeriesData, NA1[iPlot], NA[iPlot], DR);
							else if ((XYBlocksAndStrongStroke)&&(xySeriesData.getSeriesCount()!=0)){
			            		// XYObs bins the points into an XYZ dataset using nBinsScatter.
			            		// Block height and width are read from XYObs only after this call,
			            		// because getXZBins must run first.
			            		DefaultXYZDataset dDataSet = XYObs
										.getXZBins(
												(XYSeriesCollection) xySeriesData,
												getInt("nBinsScatter"));
								int nSeries = dDataSet.getSeriesCount();
			            		if (nSeries > 0) {
			            			BB.setBlockHeight(XYObs.getDeltaY());
			            			BB.setBlockWidth(XYObs.getDeltaX());
			                
			            			// The z value of a block is its series index plus a fraction
			            			// in [0, 1]. So the scale maps the interval [iSeries, iSeries
			            			// + 1] to shades of that series' hue, and unmatched values
			            			// fall back to white.
			            			LookupPaintScale scale = new LookupPaintScale(0.0,
			            					1.0 * (nSeries), Color.white);
			                
			            			for (int iSeries = 0; iSeries < nSeries; iSeries++){
			            				float[] hsb = getHsb((Color) getPaints()[iSeries]);

			            				// Shades go from white at 0 to deeper colours: saturation
			            				// is min(1, sqrt(x) plus a small offset) and brightness is
			            				// 1 - x². For example, at x = 0.5 the saturation is about
			            				// 0.757 and the brightness 0.75.
			            				for (float x = 0.0f; x <= 1.0f; x += 0.01f){
			            					Paint p;
			            					if (x != 0.0d){
			            						float saturation = (float)
			            								Math.min(1.0, Math.sqrt(x)
			            										+ 0.05000000074505806D);
			            						float brightness = Math.max(0.0f, 1.0f - x * x);
			            						p = Color.getHSBColor(hsb[0],
			            								saturation, brightness);
			            					}else
			            						p = Color.white;
			            					scale.add((double) x + iSeries, p);
			            				}
			            				BB.setSeriesStroke(iSeries, null);
			            			}
			            			BB.setPaintScale(scale);
			            			SP[iPlot] = new XYPlot(dDataSet, NA1[iPlot], NA[iPlot], BB);
			            		}
							}

							// The regression, prediction-band and moving-average overlays are
							// added only when the cell received a plot and at least one overlay
							// setting is on.
							if ((xySeriesData.getSeriesCount()!=0)&&
									(getBoolean("showRegressionLine")||
									getBoolean("show50PredBand")||getBoolean("show75PredBand")||
									getBoolean("show90PredBand")||getBoolean("show95PredBand")||
									getBoolean("showMovg"))){
								XYPlot curPlot = SP[iPlot];
								if (curPlot!=null)
									addReg(curPlot,(XYSeriesCollection)xySeriesData, 
											XYBlocksAndStrongStroke,addPredBand);
							}
			            }else {
			            	// Diagonal histogram cell: each series holds relative frequencies, so
			            	// the bar heights of a series add up to 1.
			            	dataSet = new HistogramDataset();
			            	dataSet.setType(HistogramType.RELATIVE_FREQUENCY);

				        	for (int iCol=startCol; iCol<endCol; iCol++){
				        		String columnKey="";
				        		if (agpDataCube.getViewDimLen(2)> 0)
				        			columnKey= agpDataCube.getCodeSelRaw(2, iCol);
				        		for (int iInnerCol=startInnerCol; iInnerCol<endInnerCol; iInnerCol++){    					
				        			String rowKey= agpDataCube.getCodeSelRaw(3, iInnerCol);
				            		XYSeries xy = new XYSeries(columnKey+" "+rowKey);

				            		double[] obs = helpDataSet.getObsAsDoubles();
				            		if (obs!=null&&obs.length!=0){
				            			// With nBins 0, the bin count is obs/5, clamped to the
				            			// range 1 to 100 and then to the number of observations.
				            			// For example, 37 observations give 7 bins, 1000 give 100,
				            			// and 3 give 1.
				            			int mBins= getInt("nBins");
				            			if (getInt("nBins")==0)
				            				mBins=Math.max(1,Math.min(obs.length/5,100));
				            			mBins=Math.min(obs.length,mBins);
				            			dataSet.addSeries(columnKey+" "+rowKey, obs, mBins);
				            			int nSeries = dataSet.getSeriesCount();
				            			double lastY=0;
				            			// When bars are neither filled nor outlined, the bins
				            			// become a line series of bin start against height. In
				            			// cumulative mode each point carries the total of the
				            			// earlier bins: heights 0.2, 0.3, 0.5 give points 0, 0.2,
				            			// 0.5.
				            			if ((getBoolean("barChartFilledBars")||getBoolean("barChartDrawOutline"))==false)
				            				for (int i=0; i< dataSet.getItemCount(nSeries-1); i++){
				            					double y = dataSet.getStartY(nSeries-1, i).doubleValue();

				            					if (getBoolean("lineChartCumulative"))
				            						y= lastY + y;
				            					else
				            						lastY= y;
				            					xy.add(dataSet.getStartX(nSeries-1, i),lastY);
				            					lastY=y;
				            				}
				            		}
					            	if (((getBoolean("BarChartFilledBars")||getBoolean("BarChartDrawOutline"))==false)&&
					            			(!xy.isEmpty()) )
					            		((XYSeriesCollection)xySeriesData).addSeries(xy);
				            		// Computes summary statistics for this cell and stores them
				            		// for the mean, median and quartile markers.
				            		BoxAndWhiskerItem item = helpDataSet.generateItem();
				            		items.put(axisText1+" "+axisText2+" "+columnKey+" "+rowKey,item);
				        		}
				        	}
						    // The line mode replaces the bars with a spline through the bin
						    // points, using a 2 px stroke for every inner-column series.
						    if (((getBoolean("BarChartFilledBars")||getBoolean("BarChartDrawOutline"))==false)){
			            		XYSplineRenderer LR= new XYSplineRenderer();
			            		LR.setBaseLinesVisible(getBoolean("LineChartDrawLines"));
			            		LR.setBaseShapesVisible(getBoolean("LineChartDrawShapes"));
			            		LR.setUseFillPaint(true);
			            		LR.setBaseFillPaint(Color.white);
			            		for (int iInnerCol=startInnerCol; iInnerCol<endInnerCol; iInnerCol++)
			            			LR.setSeriesStroke(iInnerCol-startInnerCol, new BasicStroke(2));		
			            		SP[iPlot] = new XYPlot(xySeriesData, NA1[iPlot], NA[iPlot], LR);
							}else if (dataSet.getSeriesCount()>0)
								SP[iPlot] = new XYPlot(dataSet, NA1[iPlot], NA[iPlot], BR[iPlot]);
				            
				            // Clears the y-axis label for histograms, and for scatter grids unless
				            // commonRange is set.
				            if ((ADVTparent.getDrawmode().equalsIgnoreCase("Scatter plots")==false)
				            		||
				            		(getBoolean("commonRange")==false))
				            	NA[iPlot].setLabel("");
			            }
			            if (SP[iPlot]!=null){
							// A transparency of 10 percent gives a foreground alpha of (100 - 10)
							// * 0.01 = 0.9.
							SP[iPlot].setForegroundAlpha((100-(float)getInt("BarChartForegroundTransparency"))*0.01f);
			            	SP[iPlot].setDomainGridlinesVisible(getBoolean("domainGridLinesVisible"));
			            	SP[iPlot].setRangeGridlinesVisible(getBoolean("rangeGridLinesVisible"));
							SP[iPlot].setForegroundAlpha((100-(float)getInt("BarChartForegroundTransparency"))*0.01f);
			            	SP[iPlot].setRangeZeroBaselineVisible(true);
			            	SP[iPlot].setDomainZeroBaselineVisible(true);
			            	// Each subplot gets weight 1, so all cells start with equal space in
			            	// the combined plot.
			            	plot.add(SP[iPlot],1);
			            }
					}
				}
			}

			// The combined plot's own domain axis is styled like the subplot axes.
			NumberAxis rangeAxis = (NumberAxis)plot.getDomainAxis();
	        if (rangeAxis!=null){
	        	rangeAxis.setLabelFont(chartPanel.getFont());
	        	rangeAxis.setTickLabelFont(chartPanel.getFont());
	        	rangeAxis.setAutoRangeIncludesZero(getBoolean("AutoRangeIncludesZero"));
	        }
			
	        // Orientation is set again on the whole combined plot, which also covers scatter grids
	        // built with the no-argument constructor.
	        if (getBoolean("BarChartVertical"))
			    plot.setOrientation(PlotOrientation.VERTICAL);
			else
			    plot.setOrientation(PlotOrientation.HORIZONTAL);
			plot.setDomainCrosshairVisible(getBoolean("domainGridLinesVisible"));

			// In the XY tooltips, {0} is the series key, {1} the x value and {2} the y value.
			final String DEFAULT_TOOL_TIP_FORMAT="Series: {0} Value: {1} Nobs: {2}";
			Paint[] seriesPaint = new Paint[endInnerCol-startInnerCol];
        	iPlot=-1;
			// Walks the grid in the same order as the first pass, so iPlot points at the same
			// subplot slots.
			for (int jRow1=iRow; jRow1<mRow; jRow1++ ){
				for (int jRow=iRow; jRow<mRow; jRow++){
					iPlot++;
					
					if (SP[iPlot]!=null){
						XYItemRenderer cir = SP[iPlot].getRenderer();

						if (cir instanceof XYBlockRendererExt) {
							// Block tooltips show the z value after removing the series index, as
							// a percentage. For example, series 2 with z = 2.35 shows "35.00".
							cir.setBaseToolTipGenerator(
									new StandardXYZToolTipGenerator("Series: {0},"+
											"XY: {1},{2}, " +
											"Nobs: {3}%", ADVTparent.getDF(), ADVTparent.getDF(),
											new DecimalFormat("0.00")
									)
									{
										private static final long serialVersionUID = 1L;

										/** The number formatter for z. */
										DecimalFormat zFormat= new DecimalFormat("0.00");
										/**
										 * Generates the tool tip for an item in an
										 * {@link XYZDataset}.
										 * 
										 * @param dataset  the dataset (<code>null</code> not permitted).
										 * @param series  the series index (zero-based).
										 * @param item  the item index (zero-based).
										 * 
										 * @return The tool tip.
										 */
										public String generateLabelString(XYDataset dataset, 
												int series, int item) {
											Object[] items = createItemArray((XYZDataset) dataset, 
													series, item);
											Double z = (Double)((XYZDataset) dataset).getZ(series, item);
											items[3] = zFormat.format((z.doubleValue()-series)*100);
											return MessageFormat.format(getFormatString(), items);
										}
										
									}
									);
						}else{   
							cir.setBaseToolTipGenerator(new StandardXYToolTipGenerator(
									DEFAULT_TOOL_TIP_FORMAT,DF, DF));
							StandardXYItemLabelGenerator generator
							= new StandardXYItemLabelGenerator("{0} {1} {2}",ADVTparent.getDF(),ADVTparent.getDF());
							cir.setBaseItemLabelGenerator(generator);
						}
						
						// Colours series by inner-column offset and records each paint in
						// seriesPaint.
						for (int iCol=startCol; iCol<endCol; iCol++){
	        				String columnKey="";
	        				if (agpDataCube.getViewDimLen(2)> 0)
	        					columnKey= agpDataCube.getCodeSelRaw(2, iCol);
							for (int iInnerCol=startInnerCol; iInnerCol<endInnerCol; iInnerCol++){
								String rowKey= agpDataCube.getCodeSelRaw(3, iInnerCol);
								Paint paint = cir.getItemPaint(iInnerCol-startInnerCol, 0);

								// In outline-only mode the outline takes the series colour, and
								// the fill becomes white with alpha 1.
								if (!getBoolean("barChartfilledBars")&&getBoolean("BarChartDrawOutline")){
									cir.setSeriesOutlinePaint(iInnerCol-startInnerCol, paint);
									paint = new Color(255,255,255,1);	// (invisible)
								}else if (getBoolean("blueishColors")){
									// Blueish colours step down by 160/count per series. With 4
									// series the step is 40, giving (160,160,255), (120,120,215),
									// (80,80,175) and (40,40,135).
									int reduce = (iInnerCol-startInnerCol)*((160)/(endInnerCol-startInnerCol));
									paint=new Color(160-reduce, 160-reduce, 255-reduce);
								}else	paint=paints[iInnerCol-startInnerCol];
								seriesPaint[iInnerCol-startInnerCol]=paint;
								cir.setSeriesPaint(iInnerCol-startInnerCol, paint);

								// Markers show the mean as a solid line, the median dotted, and Q1
								// and Q3 dashed. Only the histogram branch stores items, so
								// scatter cells find none and get no markers.
								if (getBoolean("showMarkers")&&(!(cir instanceof XYBlockRendererExt))){
							        String axisText1= agpDataCube.getCodeSelRaw(0, jRow1-iRow);
								    if (axisText1.isEmpty())
							    		axisText1= agpDataCube.getTextViewDim(1);
								    String axisText2= agpDataCube.getCodeSelRaw(0, jRow-iRow);	
		    	    				if (axisText2.isEmpty())
		    	    					axisText2= agpDataCube.getTextViewDim(1);
									BoxAndWhiskerItem item = items.get(axisText1+" "+axisText2+" "+columnKey+" "+rowKey);
									if (item!=null){
										ValueMarker mark= new ValueMarker(item.getMean().doubleValue(),paint,
												new BasicStroke(0.5f));
										SP[iPlot].addDomainMarker(mark);
										mark= new ValueMarker(item.getMedian().doubleValue(),paint,
												dotted);
										SP[iPlot].addDomainMarker(mark);
										mark= new ValueMarker(item.getQ1().doubleValue(),paint,
												dashed);
										SP[iPlot].addDomainMarker(mark);
										mark= new ValueMarker(item.getQ3().doubleValue(),paint,
												dashed);
										SP[iPlot].addDomainMarker(mark);
									}
								}
							}
						}
						// Wraps the shared combined plot; each pass builds a new chart around the
						// same plot, so the chart from the last non-null subplot is the one kept.
						jFreeChart = new JFreeChart("", chartPanel.getFont(), plot, true);
					}
				}
			}
        } else if (ADVTparent.getDrawmode().equalsIgnoreCase("HeatMap")){
        	// Resets the row-sorting state to a single descending directive on the last inner
        	// column, so that getViewToModel rebuilds the row order.
        	setclearSortingState();
        	sortingColumns.clear();
    		setSortingStatus(nInnerCol-1, -1);// descending by last column
        	final DecimalFormat fmt1=DF;
        	// Stores the format in the field, because Row.compareTo compares values only while DF
        	// is non-null.
        	this.DF= DF;
			// Each entry's modelIndex gives the cube row shown at that display position.
			Row[] sortedIndex = getViewToModel();
        	
			AgpMapClasses helpDataSet = new AgpMapClasses(agpDataCube);
        	helpDataSet.ini(1,false);
        	helpDataSet.setStoreOutlierValues(true);
        	helpDataSet.putBoolean("ZerosAsMissingValues", getBoolean("zerosAsMissingValues"));
        	int endInnerCol = nInnerCol;
	        int endCol = nCol;
        	// the values are read for row iRow, which the subtitle names
        	int mRow = iRow+1;
        	// One block renderer per outer row; with mRow = iRow + 1 there is exactly one.
        	XYBlockRendererExt[] BB= new XYBlockRendererExt[mRow-iRow];
        	XYPlot plot = null;
        	for (int jRow=iRow; jRow<mRow; jRow++ ){
		        DefaultXYZDataset dDataSet = new DefaultXYZDataset();
        		// Sized for every cell. The skipped last column leaves unused slots, which the
        		// copyOf below trims away.
        		double[][] XYZdataSet = new double[3][((endInnerCol-startInnerCol)*
        		                            (nInnerRow-startInnerRow)*(endCol-startCol))];

        		// Starts at the extremes so that the first value read sets both the minimum and
        		// the maximum.
        		minVal = Double.MAX_VALUE;
        		maxVal = -Double.MAX_VALUE;
        		
            	BB[jRow-iRow] = new XYBlockRendererExt();
            	String axisText= agpDataCube.getCodeSelRaw(0, jRow-iRow);
            	if (axisText.isEmpty())
            		axisText= agpDataCube.getTextViewDim(1);
            	if (!getBoolean("showAxisTitles"))
            		axisText="";
        		int iObs=0;
        		float curVal;
	        	for (int iCol=startCol; iCol<endCol; iCol++){
	        		for (int iInnerCol=startInnerCol; iInnerCol<endInnerCol; iInnerCol++){
		        		for (int iInnerRow=startInnerRow; iInnerRow<nInnerRow; iInnerRow++){
		        			// Reads the value at the sorted model row, so the heat-map rows appear
		        			// in the sorted order.
		        			curVal = (Float)agpDataCube.getValue(sortedIndex[iInnerRow].modelIndex,
		        			        iRow, iInnerCol, iCol);
							if ((iInnerCol == nInnerCol-1)&!getBoolean("showlastColumn"))
								continue;
		        			// y is the inner-row offset, and x places each column as a block of
		        			// inner columns. With 3 inner columns, column offset 1 and inner
		        			// offset 2 give x = 2 + 1 * 3 = 5.
		        			XYZdataSet[1][iObs] = iInnerRow-startInnerRow;
		        			XYZdataSet[0][iObs]= iInnerCol-startInnerCol +
		        			                     (iCol-startCol)*(endInnerCol-startInnerCol);
		        			XYZdataSet[2][iObs++]=curVal;
		        			minVal = Math.min(minVal, curVal);
		        			maxVal = Math.max(maxVal, curVal);
	        		}
					}
				}
				// After the copy, each array is exactly iObs long, so the dataset holds only the
				// cells that were stored.
				for (int k=0; k<3; k++) // without the skipped last column
					XYZdataSet[k] = Arrays.copyOf(XYZdataSet[k], iObs);
            	dDataSet.addSeries(axisText, XYZdataSet);
            	// The cell colours come from the classes of helpDataSet, which are computed below
            	// before the chart is drawn.
            	BB[jRow-iRow].setPaintScale(helpDataSet);
            	BB[jRow-iRow].setPaint(paints[jRow-iRow]);
            	String axisText1= agpDataCube.getTextViewDim(3);
            	if (agpDataCube.getViewDimLen(2)>0)
            		axisText1+=" "+agpDataCube.getTextViewDim(2);
            	if (!getBoolean("showAxisTitles"))
            		axisText1="";
            	NumberAxis domainAxis = new NumberAxis(axisText1);
	        	domainAxis.setLowerBound(0);
	        	// The axis spans every stored block width. For example, 3 inner columns times 4
	        	// columns gives 0..12.
	        	domainAxis.setUpperBound((endInnerCol-startInnerCol)*(endCol-startCol));
	        	domainAxis.setLabelFont(chartPanel.getFont());
	        	domainAxis.setTickLabelFont(chartPanel.getFont());
	        	// Tick units are multiples of the block width, so with width 3 the major ticks
	        	// fall at 3, 6, 9 and 12, on the column boundaries.
	        	if (agpDataCube.getViewDimLen(2)> 0) {
	            	DecimalFormat DF1= new DecimalFormat(fmt1.toPattern());
	            	DF1.setMaximumFractionDigits(0);
	        		TickUnits units = new TickUnits();
	        		int curObs=0;
			        for (int iCol=startCol+1; iCol<endCol+1; iCol++){
			        	curObs+= (endInnerCol-startInnerCol);
			        	units.add(new NumberTickUnit(curObs,DF1));
			        }
			        domainAxis.setStandardTickUnits(units);
	        		domainAxis.setMinorTickCount(1);
	        		domainAxis.setMinorTickMarksVisible(true);
	        	}else{
		        	domainAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
	        	}
	        	NumberAxis NA = new NumberAxis(axisText);
	        	NA.setLabelFont(chartPanel.getFont());
	        	NA.setTickLabelFont(chartPanel.getFont());
	        	NA.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
	        	// Observations are added, closed, given a class count of 20 and then classified,
	        	// in that order, before the paint scale is used.
	        	helpDataSet.addObs(XYZdataSet[2]);
	        	helpDataSet.doneAddingObs();
	        	helpDataSet.putInt("nOriClasses", 20);
	        	helpDataSet.classify();
	        	plot = new XYPlot(dDataSet, domainAxis, NA, BB[jRow-iRow]);
	            plot.setDomainGridlinesVisible(getBoolean("domainGridLinesVisible"));
        		plot.setRangeGridlinesVisible(getBoolean("rangeGridLinesVisible"));
	            plot.setRangeZeroBaselineVisible(true);
	            plot.setDomainZeroBaselineVisible(true);
        	}
        	jFreeChart = new JFreeChart("",chartPanel.getFont(),plot,true);
            // the axis of the color legend
            NumberAxis NA = new NumberAxis("");
        	NA.setLabelFont(chartPanel.getFont());
        	NA.setTickLabelFont(chartPanel.getFont());
        	NA.setAutoRangeIncludesZero(getBoolean("AutoRangeIncludesZero"));
            // Equal minimum and maximum get an extra 0.01 so that the legend axis has a non-zero
            // span.
            if (minVal<maxVal)
            	NA.setRange(minVal, maxVal);
            else
            	NA.setRange(minVal, maxVal+0.01);
	        // The colour legend shares helpDataSet's classes with the blocks and sits below the
	        // plot.
	        PaintScaleLegend psl = new PaintScaleLegend(helpDataSet,
	                                NA);
	        psl.setMargin(new RectangleInsets(3, 10, 3, 10));
	        psl.setPosition(RectangleEdge.BOTTOM);
	        psl.setAxisOffset(5.0);
	        jFreeChart.addSubtitle(psl);
        }else if (ADVTparent.getDrawmode().equalsIgnoreCase("Deviation")){
        	// The deviation chart has one band per column, over all columns and inner columns,
        	// without caps.
        	int endCol = nCol;
        	int endInnerCol = nInnerCol;
        	YIntervalSeriesCollection dataset = new YIntervalSeriesCollection();
        	// Draws the lines but no shapes; the band fill comes from the interval series.
        	DeviationRenderer DR = new DeviationRenderer(true,false);
        	String axisTitle= agpDataCube.getTextViewDim(3);
        	if (!getBoolean("showAxisTitles"))
        		axisTitle="";
		    NumberAxis domainAxis = new NumberAxis(axisTitle);
            // Copies the view pattern with no fraction digits, so domain ticks read as whole
            // numbers.
            DecimalFormat DF1=new DecimalFormat(DF.toPattern());
			DF1.setMaximumFractionDigits(0);
			domainAxis.setNumberFormatOverride(DF1);
        	domainAxis.setLabelFont(chartPanel.getFont());
        	domainAxis.setTickLabelFont(chartPanel.getFont());
        	domainAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        	domainAxis.setMinorTickCount(1);
        	domainAxis.setAutoRangeIncludesZero(false);

    		axisTitle= agpDataCube.getTextViewDim(1);
        	if (!getBoolean("showAxisTitles"))
        		axisTitle="";
        	NumberAxis numberAxis1 = new NumberAxis(axisTitle);
        	numberAxis1.setNumberFormatOverride(DF);
        	numberAxis1.setLabelFont(chartPanel.getFont());
        	numberAxis1.setTickLabelFont(chartPanel.getFont());
            numberAxis1.setAutoRangeIncludesZero(getBoolean("AutoRangeIncludesZero"));	

            // Tracks the x extent so that the domain axis can be fitted to the data afterwards.
            double xmin= Double.MAX_VALUE;
            double xmax= -Double.MAX_VALUE;
            // If every inner-column code parses as a number, the codes become x positions;
            // otherwise positions run 1, 2, and so on. For example, codes "2010" and "2015" give x
            // 2010 and 2015, while "a" and "b" give 1 and 2.
            boolean isNumber= true;
			for (int iInnerCol=startInnerCol; iInnerCol<endInnerCol; iInnerCol++){	    			
				String obsKey= agpDataCube.getCodeSelRaw(3, iInnerCol);
				try {
					Float.valueOf(obsKey.trim()).floatValue();
				}catch(java.lang.NumberFormatException nfe){
					isNumber= false;
				}
			}

            XYLineAndShapeRenderer LR= new XYLineAndShapeRenderer();
			LR.setBaseShapesVisible(false);
			XYSeries[] xyQ = null;
			XYDataset xySeriesData= new XYSeriesCollection();
			XYDataset xySeriesAll= new XYSeriesCollection();
        	
			// Columns whose key was already handled are skipped, so each key yields only one band.
			Vector<String> columnKeys = new Vector<String>(); 
        	for (int iCol=startCol; iCol<endCol; iCol++) {
        		String columnKey="";
        		if (agpDataCube.getViewDimLen(2)> 0)
        			columnKey= agpDataCube.getCodeSelRaw(2, iCol);
        		if (columnKeys.contains(columnKey))
        				continue;
        		columnKeys.add(columnKey);
        		
        		XYSeries xyMean=new XYSeries(columnKey+" mean");
        		XYSeries xyMedian=new XYSeries(columnKey+" median");
        		XYSeries xyQ1=new XYSeries(columnKey+" q1");
        		XYSeries xyQ3=new XYSeries(columnKey+" q3");
				xyQ=null;
        		XYSeries allObs=new XYSeries(columnKey+" all ");
        		YIntervalSeries series = new YIntervalSeries(columnKey);
        		for (int iInnerCol=startInnerCol; iInnerCol<endInnerCol; iInnerCol++){	    			
        			String obsKey= agpDataCube.getCodeSelRaw(3, iInnerCol);

        			// A fresh statistics object is made for each inner column, and the length of
        			// its quantile array sizes the extra quantile series the first time round.
        			AgpMapClasses helpDataSet = new AgpMapClasses(agpDataCube);
        			if (xyQ==null){
	        	    	xyQ = new XYSeries[helpDataSet.getQuantiles().length];
	        	    	for (int i=0; i<xyQ.length; i++)
	        	    		xyQ[i]=new XYSeries(columnKey+"&&"+i);
        			}
	        		helpDataSet.putBoolean("ZerosAsMissingValues", getBoolean("zerosAsMissingValues"));
					// Sets the band's tail share to 0.5 - quantile/200. The default quantile of 50
					// gives 0.25, and 90 gives 0.05.
					helpDataSet.setQuantile(0.5f-getInt("quantile")/200f);
					helpDataSet.ini(1,false);
	        		helpDataSet.calculateStats();
	        		// Only inner columns with observations add points, so gaps simply leave out x
	        		// positions.
	        		if (helpDataSet.getNObs()>0){
		        		float[] quantiles = helpDataSet.getQuantiles();
			        	double x = new Double(iInnerCol-startInnerCol)+1.0;	// Xmid
			        	if (isNumber)
			        		x= Double.valueOf(obsKey.trim()).floatValue();
		        		// Each band point is centred on the median, with quantiles[0] and
		        		// quantiles[1] as its lower and upper edges.
		        		series.add(
		        				x,
		        				new Double(helpDataSet.getXmedian()),
		            			new Double(quantiles[0]), 
		            			new Double(quantiles[1]));
		        		
		        		xmin= Math.min(xmin, x);
		        		xmax= Math.max(xmax, x);
		        		xyMean.add(x, new Double(helpDataSet.getXmean()));
		        		xyMedian.add(x, new Double(helpDataSet.getXmedian()));
		        		xyQ1.add(x, new Double(helpDataSet.getQ1()));
		        		xyQ3.add(x, new Double(helpDataSet.getQ3()));
		        		// When bands are unfilled, the observations that lie inside the band are
		        		// kept as dots.
		        		if (!getBoolean("barChartFilledBars")){
		        			float[] xs = helpDataSet.getXs();
		        			for (int i=0; i<xs.length; i++){
		        				if ((xs[i] > quantiles[1]) || (xs[i] < quantiles[0]))
		        					continue; 
		        				allObs.add(x,new Double(xs[i]));
		        			}
		        		}
		        		// Quantile entries from index 2 on feed xyQ[0], xyQ[1], and so on.
		        		if (xyQ!=null)
		        		if (getBoolean("LineChartDrawShapes"))
		        	    	for (int i=2; i<quantiles.length; i++)
		        	    		xyQ[i-2].add(x, new Double(quantiles[i]));
	        		}
        		}
        		// Secondary series are added per column in a fixed order: mean, q1 and q3, then
        		// median, then the quantile lines. The stride n below relies on this order.
        		dataset.addSeries(series);
        		if (getBoolean("showMarkers")){
        			((XYSeriesCollection)xySeriesData).addSeries(xyMean);
        			((XYSeriesCollection)xySeriesData).addSeries(xyQ1);
        			((XYSeriesCollection)xySeriesData).addSeries(xyQ3);
        		}
        		if (!getBoolean("barChartFilledBars")){
        			((XYSeriesCollection)xySeriesData).addSeries(xyMedian);
        			((XYSeriesCollection)xySeriesAll).addSeries(allObs);
        		}
        		if (getBoolean("LineChartDrawShapes"))
                	if (xyQ!=null)
                		for (int i=0;i<xyQ.length;i++)
                			((XYSeriesCollection)xySeriesData).addSeries(xyQ[i]);
        	}
        	// Fits the domain axis exactly to the x extent of the stored points.
        	domainAxis.setLowerBound(xmin);
        	domainAxis.setUpperBound(xmax);

			// Dot renderer for the unfilled mode, which plots the observations inside the band.
			XYDotRenderer DotR= new XYDotRenderer();
			DotR.setDotHeight(1);
			DotR.setDotWidth(2);
        	XYPlot devPlot;
        	if (getBoolean("barChartFilledBars"))
        		devPlot = new XYPlot(dataset,domainAxis, numberAxis1, DR);
        	else
        		devPlot = new XYPlot(xySeriesAll,domainAxis, numberAxis1, DotR);
			devPlot.setForegroundAlpha((100-(float)getInt("BarChartForegroundTransparency"))*0.01f);
        	devPlot.setDomainGridlinesVisible(getBoolean("domainGridLinesVisible"));
        	devPlot.setRangeGridlinesVisible(getBoolean("rangeGridLinesVisible"));
        	devPlot.setRangeZeroBaselineVisible(true);
        	devPlot.setDomainZeroBaselineVisible(true);
        	// Secondary series go to dataset index 1 with the line renderer, which draws without
        	// shapes.
        	if (getBoolean("showMarkers")||getBoolean("LineChartDrawShapes")){
        		devPlot.setDataset(1, xySeriesData);
        		devPlot.setRenderer(1, LR);
        	}
            
            jFreeChart = new JFreeChart("",chartPanel.getFont(),devPlot,true);
            // Band tooltips show x and y, as {1}:{2}, using the whole-number and view formats.
            DR.setBaseToolTipGenerator(
	        		new StandardXYToolTipGenerator(
	        				"{1}:{2}",DF1,DF));
            StandardXYItemLabelGenerator generator = new StandardXYItemLabelGenerator();

            DR.setBaseItemLabelGenerator(generator);
			// n is the number of secondary series per column: 3 with markers, plus 1 when
			// unfilled, plus the number of quantile lines when shapes are on.
			int n=0;
        	if (getBoolean("showMarkers")){
        		n=3;
    		}
            if (!getBoolean("barChartFilledBars"))
            	n++; 
            if (getBoolean("LineChartDrawShapes"))
                if (xyQ!=null)
                	n+=xyQ.length;
            // Column i owns the secondary series i*n to i*n + n - 1, which are coloured like its
            // band. Strokes are picked by key suffix, and the quantile lines ("&&") are drawn thin
            // and hidden from the legend.
            for (int i=0; i<devPlot.getDataset().getSeriesCount();i++){
				final Paint p = paints[i%paints.length];
            	DR.setSeriesPaint(i,p);
            	DR.setSeriesFillPaint(i,p);
        		if (getBoolean("showMarkers")||getBoolean("LineChartDrawShapes"))
            	for (int j=i*n; j<i*n+n; j++){
            		LR.setSeriesPaint(j,p);
            		if ((devPlot.getDataset(1).getSeriesKey(j).toString().contains(" median")))
            			LR.setSeriesStroke(j, dashed);
            		else if ((devPlot.getDataset(1).getSeriesKey(j).toString().contains(" mean")))
            			LR.setSeriesStroke(j, dotted);
            		else if ((devPlot.getDataset(1).getSeriesKey(j).toString().contains(" q1")))
            			LR.setSeriesStroke(j, dashed);
            		else if ((devPlot.getDataset(1).getSeriesKey(j).toString().contains(" q3")))
            			LR.setSeriesStroke(j,dashed);
            		else if ((devPlot.getDataset(1).getSeriesKey(j).toString().contains("&&")))
            		{
            			LR.setSeriesStroke(j,new BasicStroke(0.4f));
            			LR.setSeriesVisibleInLegend(j, false);
            		}
            	}
			}
            jFreeChart.getLegend().setFrame(BlockBorder.NONE);
        }else if (ADVTparent.getDrawmode().equalsIgnoreCase("Box & Whisker")){
			// Tooltip placeholders give the mean, median, min, max, Q1 and Q3 of the box under the
			// mouse.
			final String DEFAULT_TOOL_TIP_FORMAT = "Series: {0} "+
                                                   "Mean: {2} Median: {3} "+
                                                   "Min: {4} Max: {5} "+
                                                   "Q1: {6} Q3: {7} ";
        	// A single statistics object generates the item for every box in the loop below.
        	AgpMapClasses dataSet = new AgpMapClasses(agpDataCube);
        	dataSet.ini(1,false);
        	dataSet.putBoolean("ZerosAsMissingValues", getBoolean("zerosAsMissingValues"));
        	int endInnerCol = Math.min(nInnerCol, startInnerCol+getInt("LineChartMaxObs"));
        	int endCol = Math.max(Math.min(nCol, startCol+getInt("LineChartMaxSeries")),startCol+1);
        	int mCol = endCol-startCol;
        	int mRow = Math.max(Math.min(iRow + getInt("LineChartMaxPlots"), 
        			                  agpDataCube.getViewDimLen(0)),iRow+1);
        	// One category plot per outer row, stacked under one shared category axis.
        	CategoryPlot[] SP= new CategoryPlot[mRow-iRow];
        	DefaultBoxAndWhiskerCategoryDataset[] DS= new DefaultBoxAndWhiskerCategoryDataset[mRow-iRow];
        	NumberAxis[] NA= new NumberAxis[mRow-iRow];
        	BoxAndWhiskerRenderer[] BR= new BoxAndWhiskerRenderer[mRow-iRow]; 
    		String axisTitle= agpDataCube.getTextViewDim(3);
        	if (!getBoolean("showAxisTitles"))
        		axisTitle="";
        	CategoryAxis domainAxis = new CategoryAxis(axisTitle);
        	CombinedDomainCategoryPlotExt plot = new CombinedDomainCategoryPlotExt(domainAxis);
	        domainAxis.setLabelFont(chartPanel.getFont());
        	domainAxis.setTickLabelFont(chartPanel.getFont());
        	domainAxis.setMaximumCategoryLabelLines(2);
        	
			for (int jRow=iRow; jRow<mRow; jRow++ ){		    			
				// Boxes are drawn unfilled with grey artifacts, and only the first subplot lists
				// its series in the legend.
				BR[jRow-iRow] =  new BoxAndWhiskerRendererExt();
				BR[jRow-iRow].setFillBox(false);
				BR[jRow-iRow].setArtifactPaint(Color.GRAY);
				if (jRow!=iRow)
					BR[jRow-iRow].setBaseSeriesVisibleInLegend(false);
				DS[jRow-iRow] =  new DefaultBoxAndWhiskerCategoryDataset();

            	String axisText= agpDataCube.getCodeSelRaw(0, jRow-iRow);
            	if (axisText.isEmpty())
            		axisText= agpDataCube.getTextViewDim(1);
            	if (!getBoolean("showAxisTitles"))
            		axisText="";
				NA[jRow-iRow] =  new NumberAxis(axisText);
	        	NA[jRow-iRow].setLabelFont(chartPanel.getFont());
				NA[jRow-iRow].setTickLabelFont(chartPanel.getFont());
				NA[jRow-iRow].setNumberFormatOverride(DF);
				NA[jRow-iRow].setAutoRangeIncludesZero(getBoolean("AutoRangeIncludesZero"));
				
	        	for (int iCol=startCol; iCol<endCol; iCol++){
	        		String columnKey="";
	        		if (agpDataCube.getViewDimLen(2)> 0)
	        			columnKey= agpDataCube.getCodeSelRaw(2, iCol);
					for (int iInnerCol=startInnerCol; iInnerCol<endInnerCol; iInnerCol++){	    			
						String rowKey= agpDataCube.getCodeSelRaw(3, iInnerCol);
						// Every box sits in the single category " " with its own series key
						// (rowKey + columnKey), so a subplot shows one box per series side by
						// side.
						DS[jRow-iRow].add(dataSet.generateItem(), rowKey+columnKey, " ");
					}
	        	}
				// The domain axis is left null because the combined plot supplies the shared axis.
				SP[jRow-iRow] = new CategoryPlot(DS[jRow-iRow], null, NA[jRow-iRow], BR[jRow-iRow]);
				SP[jRow-iRow].setForegroundAlpha((100-(float)getInt("BarChartForegroundTransparency"))*0.01f);
	        	SP[jRow-iRow].setDomainGridlinesVisible(getBoolean("domainGridLinesVisible"));
	        	SP[jRow-iRow].setRangeGridlinesVisible(getBoolean("rangeGridLinesVisible"));
	        	SP[jRow-iRow].setRangeZeroBaselineVisible(true);
            	plot.add(SP[jRow-iRow],1);
			}
			if (getBoolean("BarChartVertical"))
			    plot.setOrientation(PlotOrientation.VERTICAL);
			else
			    plot.setOrientation(PlotOrientation.HORIZONTAL);
        	plot.setDomainGridlinesVisible(getBoolean("domainGridLinesVisible"));
        	plot.setRangeGridlinesVisible(getBoolean("rangeGridLinesVisible"));
        	jFreeChart = new JFreeChart("",chartPanel.getFont(),plot,true);
        	
			// one paint per series, i.e. per box of a subplot
			Paint[] seriesPaint = new Paint[DS[0].getRowCount()];
			// Colours the first subplot and copies its actual paints to all the others.
			for (int jRow=iRow; jRow<mRow; jRow++ ){		    			
				CategoryItemRenderer cir = SP[jRow-iRow].getRenderer();
				cir.setBaseToolTipGenerator(new BoxAndWhiskerToolTipGenerator(
						DEFAULT_TOOL_TIP_FORMAT,DF));
                CategoryItemLabelGenerator generator
                   = new StandardCategoryItemLabelGenerator("{0},{1},{2}",new DecimalFormat("0.00"));
               
				cir.setBaseItemLabelGenerator(generator);
				
				// The loop runs over series offsets counted from startCol; its upper bound comes
				// from the series count of the first subplot.
				for (int iInnerCol=startCol; iInnerCol<startCol+seriesPaint.length; iInnerCol++){	    			
					// the first row's paints are copied to the others
					if (iRow!=jRow)
						cir.setSeriesPaint(iInnerCol-startCol,
								seriesPaint[iInnerCol-startCol]);
					else{
						seriesPaint[iInnerCol-startCol] = paints[(iInnerCol-startCol)%paints.length];
						if (getBoolean("blueishColors")){
							// Blueish step per series is 160/count; with 4 series the step is 40.
							int reduce = (iInnerCol-startCol)*((160)/seriesPaint.length);
							cir.setSeriesPaint(iInnerCol-startCol,new Color(160-reduce, 160-reduce, 255-reduce));
						}else
							cir.setSeriesPaint(iInnerCol-startCol, seriesPaint[iInnerCol-startCol]);
						// Reads the paint back from the renderer, so the blueish colour is the one
						// copied to the other rows.
						seriesPaint[iInnerCol-startCol] = cir.getItemPaint(iInnerCol-startCol, 0);
					}
				}
			}
        } 
        else if (ADVTparent.getDrawmode().toLowerCase().indexOf("spider")>-1){
        	// Axes are the inner columns, capped at spiderChartMaxAxis; the series are the
        	// columns, capped at SpiderChartMaxObs.
        	int endInnerCol = Math.min(nInnerCol, startInnerCol+getInt("spiderChartMaxAxis"));
        	int endCol = Math.min(nCol, startCol+getInt("SpiderChartMaxObs"));
        	float[] mins = new float[endInnerCol-startInnerCol];
        	float[] maxs = new float[endInnerCol-startInnerCol];
        	int iInnerRow= startInnerRow;	// we show one row only
    		float curVal;
        	// Collects the minimum and maximum of each axis across all the series. They are reset
        	// at the first column, and zeros are left out when they count as missing.
        	for (int iCol=startCol; iCol<endCol; iCol++)  				
        		for (int iInnerCol=startInnerCol; iInnerCol<endInnerCol; iInnerCol++){
        			curVal = (Float)agpDataCube.getValue(iInnerRow, iRow, iInnerCol, iCol);
        			if (iCol == startCol) {
        				mins[iInnerCol-startInnerCol]=Float.MAX_VALUE;
        				maxs[iInnerCol-startInnerCol]= (-Float.MAX_VALUE);
        			}
        			if ((curVal!=0)||(getBoolean("zerosAsMissingValues")==false)) {
        				mins[iInnerCol-startInnerCol]=Math.min(curVal, mins[iInnerCol-startInnerCol]);
        				maxs[iInnerCol-startInnerCol]=Math.max(curVal, maxs[iInnerCol-startInnerCol]);
        			}
        		}
        	// Pads each axis range by 20 percent on both sides. For example, 10..20 becomes 8..22,
        	// and equal values of 5 get range 0.1 and become 4.98..5.02.
        	for (int iInnerCol=startInnerCol;iInnerCol<endInnerCol; iInnerCol++){
        		float range= maxs[iInnerCol-startInnerCol]-
        		             mins[iInnerCol-startInnerCol];
        		if (range==0)
        			range=0.1f;
        		mins[iInnerCol-startInnerCol] -= range*0.2;
        		maxs[iInnerCol-startInnerCol] += range*0.2;
        	}
        	// Values are scaled into the padded range: 15 within 8..22 gives (15 - 8)/14 = 0.5.
        	// Each cell is first set to null, so skipped cells stay missing.
        	DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        	for (int iCol=startCol; iCol<endCol; iCol++)  				
            {	
    			String rowKey= agpDataCube.getCodeSel(2, iCol);
				for (int iInnerCol=startInnerCol; iInnerCol<endInnerCol; iInnerCol++){	    			
					String columnKey= 	agpDataCube.getCodeSel(3, iInnerCol);		
	    			curVal = (Float)agpDataCube.getValue(iInnerRow, iRow, iInnerCol, iCol);
	    			dataset.setValue(null, rowKey, columnKey);
	    			if (((curVal==0)&&(getBoolean("zerosAsMissingValues")))||
	    					(maxs[iInnerCol-startInnerCol]-mins[iInnerCol-startInnerCol]==0))
	    				continue;
					curVal = (curVal - mins[iInnerCol-startInnerCol]) /
					(maxs[iInnerCol-startInnerCol]- mins[iInnerCol-startInnerCol]);
					dataset.setValue(curVal, rowKey, columnKey);
            	}
        	}
        	final SpiderWebPlot spiderWebPlot = new SpiderWebPlot(dataset);
        	spiderWebPlot.setWebFilled(getBoolean("SpiderChartFilled"));
			spiderWebPlot.setForegroundAlpha((100-(float)getInt("SpiderChartForegroundTransparency"))*0.01f);

			// Tooltips show the raw cube value, not the scaled one, using the row and column
			// offsets of the shown item.
			spiderWebPlot.setToolTipGenerator(new CategoryToolTipGenerator() {

				public String generateToolTip(CategoryDataset dataset, int row,
						int column) {
			    	Float curVal = (Float)agpDataCube.getValue(iInnerRow, iRow, 
			    			column+startInnerCol, row+startCol);
					return agpDataCube.getCodeSel(2, row+startCol)+" "+curVal.toString();
				}
			});

        	jFreeChart = new JFreeChart(spiderWebPlot);
	        TextTitle subTitle = new TextTitle( agpDataCube.getTextViewDim(1)+" : "+agpDataCube.getCodeSel(1,iInnerRow));
	        subTitle.setFont(chartPanel.getFont());
	        spiderWebPlot.setLabelFont(chartPanel.getFont());
	        jFreeChart.addSubtitle(subTitle);
        }
        else if (ADVTparent.getDrawmode().equalsIgnoreCase("Pie chart")){
			// Dataset rows are inner columns and dataset columns are cube columns. With BY_COLUMN
			// this gives one pie per column, split into inner-column sections.
			DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        	int iInnerRow= startInnerRow;
        	// PieChartMaxPies caps the sections (inner columns), and PieChartMaxPlots caps the
        	// pies (columns).
        	int endInnerCol =  Math.min(nInnerCol,startInnerCol+getInt("PieChartMaxPies"));
        	int endCol =  Math.min(nCol,startCol+getInt("PieChartMaxPlots"));
    		float curVal;
        	for (int iCol=startCol; iCol<endCol; iCol++)  				
            {	
    			String rowKey= agpDataCube.getCodeSel(2, iCol);
				for (int iInnerCol=startInnerCol; iInnerCol<endInnerCol; iInnerCol++){	    			
					String columnKey= 	agpDataCube.getCodeSel(3, iInnerCol);		
	    			curVal = (Float)agpDataCube.getValue(iInnerRow, iRow, iInnerCol, iCol);
					if ((curVal==0)&&getBoolean("zerosAsMissingValues"))
								dataset.addValue(null, columnKey, rowKey);
					else
	    			dataset.addValue(curVal, columnKey, rowKey);
            	}
        	}
        	
        	// The three flags ask for a legend and tooltips but no URLs.
        	if (getBoolean("PieChart3D"))
        		jFreeChart = ChartFactory.createMultiplePieChart3D("", dataset,
        				TableOrder.BY_COLUMN,
        				true, true, false);
        	else
        		jFreeChart = ChartFactory.createMultiplePieChart("", dataset,
        				TableOrder.BY_COLUMN,
        				true, true, false);
	        TextTitle subTitle = new TextTitle( agpDataCube.getTextViewDim(1)+" : "+agpDataCube.getCodeSel(1,iInnerRow));
	        subTitle.setFont(chartPanel.getFont());
	        jFreeChart.addSubtitle(subTitle);
			MultiplePiePlot plot= (MultiplePiePlot)jFreeChart.getPlot();
			PiePlot piePlot=(PiePlot)plot.getPieChart().getPlot();
			piePlot.setLabelFont(chartPanel.getFont());
			final StandardPieToolTipGenerator STT= new StandardPieToolTipGenerator();
			piePlot.setToolTipGenerator(STT);
	        piePlot.setSimpleLabels( getBoolean("PieChartSimpleLabels") );
			piePlot.setCircular(getBoolean("PieChartCircular"));
        	// Blueish colour step per section, computed as 160/(section count).
        	int step = 160/(endInnerCol-startInnerCol);
			for (int iInnerCol=startInnerCol; iInnerCol<endInnerCol; iInnerCol++){	    			
				String columnKey= 	agpDataCube.getCodeSel(3, iInnerCol);
				int reduce = step*(iInnerCol-startInnerCol);
				if (getBoolean("blueishColors"))
					piePlot.setSectionPaint(columnKey, 
						new Color(160-reduce, 160-reduce, 255-reduce));
				else
					piePlot.setSectionPaint(columnKey, 
						paints[iInnerCol-startInnerCol]);
			}
            final TextTitle tt = plot.getPieChart().getTitle();
            if (tt != null) 
            	tt.setFont(chartPanel.getFont());
			((PiePlot)plot.getPieChart().getPlot()).setForegroundAlpha((100-(float)getInt("PieChartForegroundTransparency"))*0.01f);
			
			((PiePlot)plot.getPieChart().getPlot()).setNoDataMessage("No data to display");
			((PiePlot)plot.getPieChart().getPlot()).setLabelGenerator(new PieSectionLabelGenerator() {
				
				// Shows no label for missing values, for a zero total, or for a share below
				// pieChartLabelMinimum percent. For example, with minimum 5 and total 200, a value
				// of 8 (4 percent) gets no label.
				public String generateSectionLabel(PieDataset dataset, Comparable key) {
					List<String> keys = dataset.getKeys();
					Float total=0f;
					for (Comparable iKey:keys){
						Number number = dataset.getValue(iKey);
						if (number != null)
							total += number.floatValue();
					}
					if (dataset.getValue(key) == null)
						return null;
					Float curValue = dataset.getValue(key).floatValue();
					if (total == 0)
						return null;
					if ((curValue/total) < getFloat("pieChartLabelMinimum")*0.01f){
						return null;
					}
					return key.toString()+
						   " "+DF.format(curValue);
				}
				
				// Returns null, so only the plain-text labels above are used.
				public AttributedString generateAttributedSectionLabel(
						PieDataset arg0, Comparable arg1) {
					return null;
				}
			});
        }else if (ADVTparent.getDrawmode().equalsIgnoreCase("Bar chart") ||
        		ADVTparent.getDrawmode().equalsIgnoreCase("Waterfall chart") 
        		){
        	// One subplot per inner column (BarChartMaxPlots), one series per column
        	// (BarChartMaxDomains) and one category per inner row (BarChartMaxSeries).
        	int endInnerCol = Math.min(nInnerCol, startInnerCol+getInt("BarChartMaxPlots"));
        	int endCol = Math.min(nCol, startCol+getInt("BarChartMaxDomains"));
        	int endInnerRow = Math.min(nInnerRow, startInnerRow+getInt("BarChartMaxSeries"));

        	int mInnerCol=endInnerCol-startInnerCol;
        	int mCol = endCol - startCol;

        	CategoryPlot[] SP= new CategoryPlot[mInnerCol];
        	DefaultCategoryDataset[] cd= new DefaultCategoryDataset[mInnerCol];
        	NumberAxis[] NA= new NumberAxis[mInnerCol];
            // The array type matches the renderer class created for each subplot below. Later code
            // casts every entry to BarRenderer.
            final Object[] os;// will be instances of a barchartrenderer
            if (ADVTparent.getDrawmode().equalsIgnoreCase("Waterfall chart"))
            	os=new WaterfallBarRenderer[mInnerCol];
            else if (getBoolean("BarChartStacked")){
            	if (getBoolean("BarChart3D"))
                	os=new StackedBarRenderer3D[mInnerCol];
            	else
                	os=new StackedBarRenderer[mInnerCol];
            }else {
                if (getBoolean("BarChart3D"))
                	if (getBoolean("BarChartCylinder"))
                		os=new CylinderRenderer[mInnerCol];
                	else
                		os=new BarRenderer3D[mInnerCol];
                else
                	os=new BarRenderer[mInnerCol];
            }
            // Paints of the first subplot, which are copied to the other subplots in the label
            // pass below.
            final Paint[] seriesPaint = new Paint[mCol];
        	for (int iInnerCol=startInnerCol; iInnerCol<endInnerCol; iInnerCol++){	    			
				cd[iInnerCol-startInnerCol] = new DefaultCategoryDataset();
            	String axisTitle = agpDataCube.getCodeSel(3, iInnerCol);
				NA[iInnerCol-startInnerCol] = new NumberAxis(axisTitle);
				NA[iInnerCol-startInnerCol].setLabelFont(chartPanel.getFont());
				NA[iInnerCol-startInnerCol].setNumberFormatOverride(DF);
				NA[iInnerCol-startInnerCol].setTickLabelFont(chartPanel.getFont());
				NA[iInnerCol-startInnerCol].setAutoRangeIncludesZero(getBoolean("AutoRangeIncludesZero"));
				if (ADVTparent.getDrawmode().equalsIgnoreCase("Waterfall chart"))
					os[iInnerCol-startInnerCol] = new WaterfallBarRenderer();
				else if (getBoolean("BarChartStacked")){
               		if (getBoolean("BarChart3D"))
						os[iInnerCol-startInnerCol] = new StackedBarRenderer3D();
               		else
						os[iInnerCol-startInnerCol] = new StackedBarRenderer();
				} else {
					if (getBoolean("BarChart3D")) {
						if (getBoolean("BarChartCylinder")){
							os[iInnerCol-startInnerCol] = new CylinderRenderer();
							if (getBoolean("BarChartVertical"))
								((BarRenderer)os[iInnerCol-startInnerCol]).setGradientPaintTransformer(new 
										StandardGradientPaintTransformer(GradientPaintTransformType.CENTER_HORIZONTAL));
							else
								((BarRenderer)os[iInnerCol-startInnerCol]).setGradientPaintTransformer(new 
										StandardGradientPaintTransformer(GradientPaintTransformType.CENTER_VERTICAL));
						}else
							os[iInnerCol-startInnerCol] = new BarRenderer3D();
					}
					else
						os[iInnerCol-startInnerCol] = new BarRenderer();
				}
				((BarRenderer)os[iInnerCol-startInnerCol]).setDrawBarOutline(getBoolean("BarChartDrawOutline"));
				((BarRenderer)os[iInnerCol-startInnerCol]).setShadowVisible(getBoolean("BarChartDrawShadow"));
				((BarRenderer)os[iInnerCol-startInnerCol]).setBaseItemLabelFont(
					chartPanel.getFont());
				((BarRenderer)os[iInnerCol-startInnerCol]).setBarPainter(new StandardBarPainter());

	        	for (int iCol=startCol; iCol<endCol; iCol++){	    			
	        		String columnKey="";
	        		if (agpDataCube.getViewDimLen(2)> 0)
	        			columnKey= agpDataCube.getCodeSel(2, iCol);
					if (getBoolean("blueishColors")){
						// Blueish step per series is 160/(series count).
						int reduce = (iCol-startCol)*((160)/(endCol-startCol));
						((BarRenderer)os[iInnerCol-startInnerCol]).setSeriesPaint(iCol-startCol,new Color(160-reduce, 160-reduce, 255-reduce));
					}else
						((BarRenderer)os[iInnerCol-startInnerCol]).setSeriesPaint(iCol-startCol,paints[iCol-startCol]);
					// Unfilled bars: the outline takes the series colour and the fill turns white.
					if (!getBoolean("BarChartFilledBars")){
						((BarRenderer)os[iInnerCol-startInnerCol]).setSeriesOutlinePaint(iCol-startCol, 
							((BarRenderer)os[iInnerCol-startInnerCol]).getSeriesPaint(iCol-startCol));
						// de fact makes fillPaint invisible
						((BarRenderer)os[iInnerCol-startInnerCol]).setSeriesPaint(iCol-startCol, Color.white );
						((BarRenderer)os[iInnerCol-startInnerCol]).setDrawBarOutline(true);
					}
	        		
            		// Sums the categories of the series, and keeps the last value for the
            		// waterfall check.
            		float sum= 0;
            		float curVal=0;
					for (int iInnerRow=startInnerRow; iInnerRow<endInnerRow; iInnerRow++){	    			
						String rowKey= agpDataCube.getCodeSel(1, iInnerRow);
		    			curVal = (Float)agpDataCube.getValue(iInnerRow, iRow, iInnerCol, iCol);
		    			sum+= curVal;
		    			if ((curVal==0)&&getBoolean("zerosAsMissingValues"))
		    				cd[iInnerCol-startInnerCol].addValue(null, columnKey, rowKey);
		    			else
		    				cd[iInnerCol-startInnerCol].addValue(curVal, columnKey, rowKey);
		    			
	            	}

					// A "sum" bar is added unless the last value is within 1 percent of half the
					// sum. For example, values 3, 2, 5 (sum 10, last value 5) add none, while 3,
					// 2, 4 (sum 9, last value 4 below 4.455) add 9.
					if (ADVTparent.getDrawmode().equalsIgnoreCase("Waterfall chart"))
						if ((curVal < (sum/2)*0.99f)||(curVal >(sum/2)*1.01f)){
							String rowKey= "sum";
							if ((sum==0)&&getBoolean("zerosAsMissingValues"))
								cd[iInnerCol-startInnerCol].addValue(null, columnKey, rowKey);
							else
								cd[iInnerCol-startInnerCol].addValue(sum, columnKey, rowKey);
						}
	        	}
				// The domain axis is left null because the combined plot below provides one shared
				// category axis.
				SP[iInnerCol-startInnerCol] = new CategoryPlot(cd[iInnerCol-startInnerCol], null, 
						NA[iInnerCol-startInnerCol], 
						(CategoryItemRenderer)os[iInnerCol-startInnerCol]);
				SP[iInnerCol-startInnerCol].setForegroundAlpha(
						(100-(float)getInt("BarChartForegroundTransparency"))*0.01f);
	        	SP[iInnerCol-startInnerCol].setDomainGridlinesVisible(
	        			getBoolean("domainGridLinesVisible"));
	        	SP[iInnerCol-startInnerCol].setRangeGridlinesVisible(
	        			getBoolean("rangeGridLinesVisible"));
	        	SP[iInnerCol-startInnerCol].setRangeZeroBaselineVisible(true);
			}
	        
        	// The shared category axis is titled with the name of dimension 1.
        	String axisTitle= agpDataCube.getTextViewDim(1);
        	if (!getBoolean("showAxisTitles"))
        		axisTitle="";
        	CategoryAxis domainAxis = new CategoryAxis(axisTitle);
        	CombinedDomainCategoryPlotExt plot = new CombinedDomainCategoryPlotExt(domainAxis);
        	domainAxis.setLabelFont(chartPanel.getFont());
        	domainAxis.setTickLabelFont(chartPanel.getFont());
        	domainAxis.setMaximumCategoryLabelLines(2);
			if (getBoolean("BarChartVertical"))
			    plot.setOrientation(PlotOrientation.VERTICAL);
			else
			    plot.setOrientation(PlotOrientation.HORIZONTAL);
        	plot.setDomainGridlinesVisible(getBoolean("domainGridLinesVisible"));
        	plot.setRangeGridlinesVisible(getBoolean("rangeGridLinesVisible"));
        	
        	for (int iInnerCol=startInnerCol; iInnerCol<endInnerCol; iInnerCol++)	    			
				plot.add(SP[iInnerCol-startInnerCol],1);
			
        	jFreeChart = new JFreeChart("", chartPanel.getFont(), plot, true);
            // Labels show the series key and the value ({0} {2}) in the view format.
            final StandardCategoryItemLabelGenerator generator 
            		= new StandardCategoryItemLabelGenerator("{0} {2}",ADVTparent.getDF());
            // Installs the tooltips, labels and centred label positions on every subplot. The
            // first subplot records its paints and the others copy them.
            for (int iInnerCol=startInnerCol; iInnerCol<endInnerCol; iInnerCol++){	    			
				BarRenderer cir =  (BarRenderer)SP[iInnerCol-startInnerCol].getRenderer();

                final StandardCategoryToolTipGenerator STT=new StandardCategoryToolTipGenerator();
				cir.setBaseToolTipGenerator(STT);
				cir.setBaseItemLabelGenerator(generator);
				cir.setBasePositiveItemLabelPosition(position);
				cir.setBaseNegativeItemLabelPosition(position);
				cir.setPositiveItemLabelPositionFallback(fallBackPosition);
				cir.setNegativeItemLabelPositionFallback(fallBackPosition);
				for (int iCol=startCol; iCol<endCol; iCol++){
					cir.setSeriesItemLabelGenerator(iCol-startCol, generator);
					cir.setSeriesNegativeItemLabelPosition(iCol-startCol, position);
					cir.setSeriesPositiveItemLabelPosition(iCol-startCol, position);

		        	if (iInnerCol!=startInnerCol)
		        		cir.setSeriesPaint(iCol-startCol, seriesPaint[iCol-startCol]);
		        	
		        	else{
		        		seriesPaint[iCol-startCol] = cir.getItemPaint(iCol-startCol, 0);
		        	}
	        	}
			}
        }else{
        	// line and area charts
        	int endInnerRow = Math.min(nInnerRow, startInnerRow+getInt("LineChartMaxSeries"));
        	// Clamped at 0, so an empty inner-row range gives empty paint and shape arrays.
        	int mInnerRow = Math.max(0, endInnerRow-startInnerRow);
        	int endInnerCol = Math.min(nInnerCol, startInnerCol+getInt("LineChartMaxObs"));
        	int endCol = Math.min(nCol, startCol+getInt("LineChartMaxPlots"));
        	// At least 1, so the subplot arrays are never empty even when no column falls in
        	// range.
        	int mCol = Math.max(1, endCol-startCol);
        	CategoryPlot[] SP= new CategoryPlot[mCol];
        	DefaultCategoryDataset[] cd= new DefaultCategoryDataset[mCol];
        	NumberAxis[] NA= new NumberAxis[mCol];
        	Paint[] seriesPaint = new Paint[mInnerRow];
        	Shape[] seriesShape = new Shape[mInnerRow];
        	// Builds one category subplot per column, with inner rows as series and inner columns
        	// as categories.
        	for (int iCol=startCol; iCol<endCol; iCol++){
        		String axisText= "Values";
        		if (agpDataCube.getViewDimLen(2)> 0)
        			axisText= agpDataCube.getCodeSel(2, iCol);
        		if (!getBoolean("showAxisTitles"))
        			axisText="";
        		cd[iCol-startCol] = new DefaultCategoryDataset();
        		NA[iCol-startCol] = new NumberAxis(axisText);
        		NA[iCol-startCol].setNumberFormatOverride(DF);
        		NA[iCol-startCol].setLabelFont(chartPanel.getFont());
        		NA[iCol-startCol].setTickLabelFont(chartPanel.getFont());
        		NA[iCol-startCol].setAutoRangeIncludesZero(getBoolean("AutoRangeIncludesZero"));
        		LineAndShapeRenderer LR= null;
        		StackedAreaRenderer SR= null;
        		// "Line chart" uses a line and shape renderer (3D when LineChart3D is set); every
        		// other mode here uses a stacked area renderer.
        		if (ADVTparent.getDrawmode().equalsIgnoreCase("Line chart")){
        			if (getBoolean("LineChart3D"))
        				LR= new LineRenderer3D();
        			else
        				LR= new LineAndShapeRenderer();
        			LR.setDrawOutlines(true);
        			LR.setBaseShapesVisible(true);
        			LR.setBaseLinesVisible(getBoolean("LineChartDrawLines"));
        			LR.setBaseShapesVisible(getBoolean("LineChartDrawShapes"));
        			LR.setUseFillPaint(true);
        			LR.setBaseFillPaint(Color.white);
        			LR.setBaseItemLabelFont(chartPanel.getFont());
        			// Only the first subplot lists its series in the legend.
        			if (iCol!=startCol)
        				LR.setBaseSeriesVisibleInLegend(false);
        		}else{
        			SR= new StackedAreaRenderer();
        			SR.setBaseItemLabelFont(chartPanel.getFont());
        			if (iCol!=startCol)
        				SR.setBaseSeriesVisibleInLegend(false);
        		}
        		for (int iInnerRow=startInnerRow; iInnerRow<endInnerRow; iInnerRow++){
        			float sum= 0;
        			float nObs= 0;
        			Paint paint;
        			if (getBoolean("blueishColors")){
        				// Blueish step per series is 160/(series count).
        				int reduce = (iInnerRow-startInnerRow)*((160)/(endInnerRow-startInnerRow));
        				paint= new Color(160-reduce, 160-reduce, 255-reduce);
        			}else
        				paint= paints[iInnerRow-startInnerRow];
        			if (ADVTparent.getDrawmode().equalsIgnoreCase("Line chart"))
        				LR.setSeriesPaint(iInnerRow-startInnerRow, paint);
        			else
        				SR.setSeriesPaint(iInnerRow-startInnerRow, paint);
        			if (ADVTparent.getDrawmode().equalsIgnoreCase("Line chart"))
        				LR.setSeriesStroke(iInnerRow-startInnerRow, 
        						new BasicStroke(getFloat("strokeWidth")));
        			String rowKey= agpDataCube.getCodeSel(1, iInnerRow);
        			for (int iInnerCol=startInnerCol; iInnerCol<endInnerCol; iInnerCol++){
        				String columnKey= agpDataCube.getCodeSel(3, iInnerCol);
        				float curVal = (Float)agpDataCube.getValue(iInnerRow, iRow, iInnerCol, iCol);
        				// A value is stored when it is non-zero and not NaN, or when zeros are not
        				// treated as missing; otherwise the cell gets null.
        				if (((curVal!=0)&&!Float.isNaN(curVal))||!getBoolean("zerosAsMissingValues")){
        					cd[iCol-startCol].addValue(curVal, rowKey, columnKey);
        					nObs+= 1;
        					sum+= curVal;
        				}else
        					cd[iCol-startCol].addValue(null, rowKey, columnKey);
        				// Adds a running mean of the stored values. For example, 2, a missing 0,
        				// then 4 give 2, 2, 3.
        				if (getBoolean("LineChartCumulativeMean"))
        					cd[iCol-startCol].addValue(sum/nObs, rowKey+" cumMean", columnKey);
        			}
        		}
        		// Reorders the categories by value and/or turns each row into running totals; see
        		// sortAndOrCumulate.
        		if (getBoolean("lineChartSort")||getBoolean("lineChartCumulative"))
        			cd[iCol-startCol] = sortAndOrCumulate(cd[iCol-startCol]);
        		if (ADVTparent.getDrawmode().equalsIgnoreCase("Line chart"))
        			SP[iCol-startCol] = new CategoryPlot(cd[iCol-startCol], null, NA[iCol-startCol], LR);
        		else
        			SP[iCol-startCol] = new CategoryPlot(cd[iCol-startCol], null, NA[iCol-startCol], SR);
        		SP[iCol-startCol].setForegroundAlpha((100-(float)getInt("LineChartForegroundTransparency"))*0.01f);
        		SP[iCol-startCol].setDomainGridlinesVisible(getBoolean("domainGridLinesVisible"));
        		SP[iCol-startCol].setRangeGridlinesVisible(getBoolean("rangeGridLinesVisible"));
        		SP[iCol-startCol].setRangeZeroBaselineVisible(true);
        	}
        	// The first subplot records the paint and shape of each series, and later subplots
        	// copy them, so the same inner row looks alike in every subplot.
        	for (int iCol=startCol; iCol<endCol; iCol++){
        		CategoryItemRenderer cir = SP[iCol-startCol].getRenderer();
        		cir.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
        		cir.setBasePositiveItemLabelPosition(position);
        		cir.setBaseNegativeItemLabelPosition(position);
        		CategoryItemLabelGenerator generator
        			= new StandardCategoryItemLabelGenerator("{2}",ADVTparent.getDF());
        		cir.setBaseItemLabelGenerator(generator);
        		cir.setBaseItemLabelsVisible(false);
        		for (int iInnerRow=startInnerRow; iInnerRow<endInnerRow; iInnerRow++){
        			seriesPaint[iInnerRow-startInnerRow] = paints[iInnerRow-startInnerRow];
        			cir.setSeriesItemLabelsVisible(iInnerRow-startInnerRow, false);
        			if (iCol!=startCol){
        				cir.setSeriesPaint(iInnerRow-startInnerRow, seriesPaint[iInnerRow-startInnerRow]);
        				cir.setSeriesShape(iInnerRow-startInnerRow, seriesShape[iInnerRow-startInnerRow]);
        			}else{
        				seriesPaint[iInnerRow-startInnerRow] = cir.getItemPaint(iInnerRow-startInnerRow, 0);
        				seriesShape[iInnerRow-startInnerRow] = cir.getItemShape(iInnerRow-startInnerRow, 0);
        			}
        		}
        	}
        	String axisText= agpDataCube.getTextViewDim(3);
        	if (!getBoolean("showAxisTitles"))
        		axisText="";
        	CategoryAxis domainAxis = new CategoryAxis(axisText);
        	domainAxis.setLabelFont(chartPanel.getFont());
        	domainAxis.setTickLabelFont(chartPanel.getFont());
        	domainAxis.setMaximumCategoryLabelLines(2);
        	// A smaller category margin lets the stacked areas of neighbouring categories meet.
        	if (ADVTparent.getDrawmode().equalsIgnoreCase("Area chart"))
        		domainAxis.setCategoryMargin(0.01);
        	CombinedDomainCategoryPlotExt plot = new CombinedDomainCategoryPlotExt(domainAxis);
        	plot.setForegroundAlpha((100-(float)getInt("LineChartForegroundTransparency"))*0.01f);
        	plot.setDomainGridlinesVisible(getBoolean("domainGridLinesVisible"));
        	plot.setRangeGridlinesVisible(getBoolean("rangeGridLinesVisible"));
        	if (getBoolean("LineChartVertical"))
        		plot.setOrientation(PlotOrientation.VERTICAL);
        	else
        		plot.setOrientation(PlotOrientation.HORIZONTAL);
        	// Collects the widest range over all subplot axes. With commonRange on, every axis is
        	// then set to it.
        	double low= Double.MAX_VALUE;
        	double high= -Double.MAX_VALUE;
        	for (int iCol=startCol; iCol<endCol; iCol++){
        		plot.add(SP[iCol-startCol],1);
        		// Reassigns domainAxis to the axis the combined plot keeps at this index; a null
        		// result is skipped.
        		domainAxis = plot.getDomainAxis(iCol-startCol);
        		low= Math.min(low, SP[iCol-startCol].getRangeAxis().getLowerBound());
        		high= Math.max(high, SP[iCol-startCol].getRangeAxis().getUpperBound());
        		if (domainAxis!=null){
        			domainAxis.setLabelFont(chartPanel.getFont());
        			domainAxis.setMaximumCategoryLabelLines(2);
        		}
        	}
        	if (getBoolean("commonRange"))
        		for (int iCol=startCol; iCol<endCol; iCol++){
        			SP[iCol-startCol].getRangeAxis().setLowerBound(low);
        			SP[iCol-startCol].getRangeAxis().setUpperBound(high);
        		}
        	plot.setOutlinePaint(plot.getOutlinePaint());
        	jFreeChart = new JFreeChart("", chartPanel.getFont(), plot, true);
        }
       
       // No branch built a chart, so the panel and menus stay as they were.
       if (jFreeChart==null)
    	   return;
       jFreeChart.setBorderVisible(false);
       jFreeChart.setBackgroundPaint(Color.white);
       jFreeChart.setAntiAlias(true);
       jFreeChart.setTextAntiAlias(true);
       
       if (jFreeChart.getLegend()!=null){
    	   jFreeChart.getLegend().setItemFont(chartPanel.getFont());
           jFreeChart.getLegend().setFrame(BlockBorder.NONE);
       }
       TextTitle textTitle = jFreeChart.getTitle();
       if (textTitle!=null)
           textTitle.setFont(chartPanel.getFont());
       
       // Adds an outer-row subtitle, except in the three modes that already name outer rows on
       // their axes.
       if ((agpDataCube.getViewDimLen(0)> 0)&&
    		   (ADVTparent.getDrawmode().equalsIgnoreCase("Box & Whisker")==false)&&
    		   (ADVTparent.getDrawmode().equalsIgnoreCase("Histogram")==false)&&
    		   (ADVTparent.getDrawmode().equalsIgnoreCase("Scatter plots")==false)){
	        textTitle = new TextTitle(agpDataCube.getTextViewDim(0)+" : "+agpDataCube.getCodeSel(0,iRow));
	        textTitle.setFont(chartPanel.getFont());
	        jFreeChart.addSubtitle(textTitle);
        }
		// Replaces the panel. Callers that hold the old panel must call getChartPanel again to
		// display the new chart.
		chartPanel = new ChartPanel(jFreeChart, true, true, true, true, true);
		if (ADVTparent.getMyAgpSpread().getAgpGUIInterface()!=null)
			ADVTparent.getMyAgpSpread().getAgpGUIInterface().setHelpId(chartPanel, "Exploitation.graphView");
        // The panel gets the original font, while the chart parts carry the scaled font set above.
        chartPanel.setFont(font);
        // Chart clicks toggle item labels, and the plain mouse listener records right clicks for
        // the weight menu.
        chartPanel.addChartMouseListener(this);
		chartPanel.setDomainZoomable(true);
		chartPanel.setRangeZoomable(true);

		chartPanel.addMouseListener(this);

		JPopupMenu menu = chartPanel.getPopupMenu();
		JMenuItem item = new JMenuItem("Chose colors ..");
		item.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
	            showColorChoserDialogue();
			}
		});
		menu.add(item);
		
		item = new JMenuItem("Customize graph .. ");
		item.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
	            showJFreeChartDlg();
			}
		});
		menu.add(item);

		// The parent view appends its own general entries to this popup.
		ADVTparent.addGeneralPopupMenuItem(menu);
		final Plot plot = jFreeChart.getPlot(); 
		// Weight items appear only for combined plots; they call changeSubPlotWeight with 2, 1 or
		// -1.
		if ((plot instanceof CombinedDomainXYPlotExt)||(plot instanceof CombinedDomainCategoryPlot)){
			final JMenu subMenu = new JMenu("Change weights ..");
			menu.add(subMenu);
			item = new JMenuItem("Increase");
			item.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					changeSubPlotWeight(2);
				}
			});
			subMenu.add(item);

			item = new JMenuItem("Decrease");
			item.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					changeSubPlotWeight(1);
				}
			});
			subMenu.add(item);

			item = new JMenuItem("Reset");
			item.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					changeSubPlotWeight(-1);
				}
			});
			subMenu.add(item);
		}

		if (cPlot != null) {
        cPlot.setBackgroundPaint(Color.lightGray);
        cPlot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
        cPlot.setDomainGridlinePaint(Color.white);
        cPlot.setRangeGridlinePaint(Color.white);
        final CategoryItemRenderer crenderer= cPlot.getRenderer();
        StandardCategoryToolTipGenerator STT= new StandardCategoryToolTipGenerator();
		crenderer.setBaseToolTipGenerator(STT);
        CategoryItemLabelGenerator generator=
        	new StandardCategoryItemLabelGenerator("{0},{1},{2}",new DecimalFormat("0.00"));


		crenderer.setBaseItemLabelGenerator(generator);
 		CategoryAxis domainAxis = cPlot.getDomainAxis();
        final ValueAxis valueAxis = cPlot.getRangeAxis();
        domainAxis.setLabelFont(chartPanel.getFont());
        domainAxis.setMaximumCategoryLabelLines(2);
        domainAxis.setTickLabelFont(chartPanel.getFont());
        valueAxis.setLabelFont(chartPanel.getFont());
        valueAxis.setTickLabelFont(chartPanel.getFont());
        final NumberAxis numberAxis = ((NumberAxis)cPlot.getRangeAxis());
        numberAxis.setNumberFormatOverride(ADVTparent.getDF());
        numberAxis.setAutoRangeIncludesZero(getBoolean("AutoRangeIncludesZero"));
       }
       chartPanel.setBackground(Color.white);
	}

    private void showJFreeChartDlg() {
		// The dialog gets the parent view and this chart, and opens relative to the parent view.
		AgpJFreeChartDLG chartDlg = new AgpJFreeChartDLG(null,ADVTparent,this);
		chartDlg.setFont(ADVTparent.getFont());
		chartDlg.show(ADVTparent);
	}

	private void showColorChoserDialogue() {
    	// Opens the colour dialog with this chart and the parent view.
    	ColorsChoserDialogue dlg = new ColorsChoserDialogue(null,this,ADVTparent);
    	dlg.show(ADVTparent);
	}
	
	private DefaultCategoryDataset sortAndOrCumulate(DefaultCategoryDataset cd) {
		// Sorts a dataset's categories by value and/or turns each row into running totals,
		// returning a new dataset.
		int nObs = cd.getColumnCount();
		int nRows = cd.getRowCount();
		float [] obs = new float[nObs];
		String [] codes = new String[nObs];
		boolean empty=true;
		// Takes the values of the first row that has any non-null value; nulls become NaN. If
		// every row is empty, obs ends up as the NaN row of the last row.
		for (int iRow=0; iRow<nRows&&empty; iRow++){
			for (int i=0; i<nObs;i++){
				Number n = cd.getValue(iRow, i);
				if ((n!=null))
				{
					obs[i] = n.floatValue();
					empty=false;
				}
				else 
					obs[i] = Float.NaN;
				codes[i] = (String)cd.getColumnKey(i);
			}
		}
		if (getBoolean("lineChartSort")){
			AgpMapClasses amc;
			amc= new AgpMapClasses(agpDataCube);
			amc.putBoolean("zerosAsMissingValues", getBoolean("zerosAsMissingValues"));
			// quicksort receives the codes along with obs, and the rebuild below follows whatever
			// order it leaves in codes.
			amc.quicksort(obs, null, null, null, codes, 0, nObs-1);
			}
		DefaultCategoryDataset cnew= new DefaultCategoryDataset();
		@SuppressWarnings("rawtypes")
		List<Comparable> rowKeys = cd.getRowKeys();
		// Rebuilds every row in the order of codes. In cumulative mode nulls and NaNs add nothing:
		// 1, null, 2 become 1, 1, 3.
		for (Comparable rowKey : rowKeys){
			double sum=0;
			for (String s:codes){
				Number n  = cd.getValue(rowKey, s);
				if ((n!=null) && ! Double.isNaN(n.doubleValue()))
					sum+=n.doubleValue();
				if (getBoolean("lineChartCumulative"))
					cnew.addValue(sum, rowKey, s);
				else
					cnew.addValue(n, rowKey, s);
			}
		}
		return cnew;
	}
	
	/**
	 * Screen coordinates of the last right press or click; changeSubPlotWeight converts the point
	 * back to panel coordinates in place.
	 */
	private Point lastRightMouseClick=null;
 
    /**
     * Controls what happens when we click on various plot things.
     * 
     * @param e  the click event.
     */
    public void chartMouseClicked(ChartMouseEvent e) {
        // Toggles item-label visibility on a click. Shift flips all labels, Ctrl keeps the other
        // labels as they are, and a plain click hides the others.
        ChartEntity ce = e.getEntity();
        Plot plot = jFreeChart.getPlot();
        final boolean crtlOn = ((e.getTrigger().getModifiers()&InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK);
        final boolean shiftOn = ((e.getTrigger().getModifiers()&InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK);

        // In combined category plots, a click on a category label or legend item becomes an item
        // entity whose row and column keys are both the clicked key, so it is handled like a click
        // on an item.
        if (((ce instanceof CategoryLabelEntity)||
        	(ce instanceof LegendItemEntity) )&&(
     		 plot instanceof CombinedDomainCategoryPlot)){
        	CategoryDataset dataset =
	      		((CategoryPlot)((CombinedDomainCategoryPlot)plot).
	      				getSubplots().get(0)).getDataset();
 			Comparable rkey,ckey;
        	if (ce instanceof CategoryLabelEntity){
                rkey = ((CategoryLabelEntity)ce).getKey();
                ckey = ((CategoryLabelEntity)ce).getKey();
        	}else {
                rkey = ((LegendItemEntity)ce).getSeriesKey();
                ckey = ((LegendItemEntity)ce).getSeriesKey();
        	}
        	if (rkey == null)
        		return;
        	if (dataset instanceof CategoryDataset)
        		ce = new CategoryItemEntity(ce.getArea(), ce.getToolTipText(), ce.getURLText(),
        				dataset, rkey, ckey);
        	else
        		ce = new CategoryItemEntity(ce.getArea(), ce.getToolTipText(), ce.getURLText(),
        				dataset, rkey, ckey);
        	}
        
        if (ce instanceof LegendItemEntity){
        	// For XY plots a legend click flips the labels of the matching series. Shift flips
        	// every series, and without Ctrl the non-matching series are hidden.
        	if (plot instanceof XYPlot){
        		final XYDataset d = ((XYPlot)plot).getDataset();
        		final XYItemRenderer r =  ((XYPlot)plot).getRenderer();
            	Comparable key = ((LegendItemEntity)ce).getSeriesKey();// isn't a number!
            	for (int i=0;i<d.getSeriesCount(); i++){
            		if (shiftOn)
            			r.setSeriesItemLabelsVisible(i, !r.isSeriesItemLabelsVisible(i));
            		else if (d.getSeriesKey(i).equals(key))
            			r.setSeriesItemLabelsVisible(i, !r.isSeriesItemLabelsVisible(i));
            		else if (!crtlOn)
            			r.setSeriesItemLabelsVisible(i, false);
            	}
        	}
        }
        
        // Each subplot toggles labels for the clicked key; the box-and-whisker subplots look the
        // key up by row only.
        if ((ce instanceof CategoryItemEntity)||(ce instanceof PieSectionEntity)){
        	if (plot instanceof CombinedDomainCategoryPlot){
        		if (ce instanceof CategoryItemEntity){
        			List<CategoryPlot> plots = ((CombinedDomainCategoryPlot)plot).getSubplots();
        			for (CategoryPlot p: plots){
        				// Box-and-whisker subplots are indexed by row key. Other subplots use
        				// the row key, falling back to the column key when the row key is absent.
        				if (p.getDataset() instanceof DefaultBoxAndWhiskerCategoryDataset){
	                		DefaultBoxAndWhiskerCategoryDataset cds = (DefaultBoxAndWhiskerCategoryDataset) p.getDataset();
	                		CategoryItemRenderer cRenderer = p.getRenderer();
	                		int index = cds.getRowIndex(((CategoryItemEntity)ce).getRowKey());
	                		if (shiftOn){
	                			for (int i=0; i<cds.getRowCount(); i++)
	                				cRenderer.setSeriesItemLabelsVisible(i, !cRenderer.isSeriesItemLabelsVisible(i));
	                		}else if (!crtlOn){
	                			for (int i=0; i<cds.getRowCount(); i++)
	    	                			cRenderer.setSeriesItemLabelsVisible(i, false);
	                		}
	                		if (!shiftOn && index != -1)
	                			cRenderer.setSeriesItemLabelsVisible(index, !cRenderer.isSeriesItemLabelsVisible(index));
        				}else{
	                		DefaultCategoryDataset cds = (DefaultCategoryDataset) p.getDataset();
	                		CategoryItemRenderer cRenderer = p.getRenderer();
	                		// When the row key is missing, the column index is used, and the
	                		// toggles loop over the column count instead.
	                		int index = cds.getRowIndex(((CategoryItemEntity)ce).getRowKey());
	                		if (index !=-1){
	                			if (shiftOn){
	                				for (int i=0; i<cds.getRowCount(); i++)
	                					cRenderer.setSeriesItemLabelsVisible(i, !cRenderer.isSeriesItemLabelsVisible(i));
	                			}else if (!crtlOn){
	                				for (int i=0; i<cds.getRowCount(); i++)
		                					cRenderer.setSeriesItemLabelsVisible(i, false);
	                			}
	                		}
	                		else {
	                    		index = cds.getColumnIndex(((CategoryItemEntity)ce).getColumnKey());
	                			if (shiftOn){
	                				for (int i=0; i<cds.getColumnCount(); i++)
	                					cRenderer.setSeriesItemLabelsVisible(i, !cRenderer.isSeriesItemLabelsVisible(i));
	                			}else if (!crtlOn){
	                				for (int i=0; i<cds.getColumnCount(); i++)
		                				cRenderer.setSeriesItemLabelsVisible(i, false);
	                			}
	                		}
	                		// Flips the clicked series on its own unless Shift is held, since
	                		// Shift has already flipped all of them.
	                		if (!shiftOn)
	                			cRenderer.setSeriesItemLabelsVisible(index, !cRenderer.isSeriesItemLabelsVisible(index));
        				}
        			}
 	                CategoryAxis domainAxis = jFreeChart.getCategoryPlot().getDomainAxis();
	                domainAxis.setPlot(jFreeChart.getCategoryPlot());
        		}
        	}
           	// Labels changed without a dataset event, so the chart is told to redraw.
           	jFreeChart.fireChartChanged();
        }
    }

    /**
     * Moves need no handling; the method exists only to satisfy ChartMouseListener.
     */
    public void chartMouseMoved(ChartMouseEvent event) {
    }

    /**
     * One sort key: the inner-column index and its direction (DESCENDING, or any other non-zero
     * status for ascending).
     */
    private class Directive {
    	private int column;
    	private int direction;

    	public Directive(int column, int direction) {
    		this.column = column;
    		this.direction = direction;
    	}
    }

    /**
     * Sort keys in priority order; Row compares by the first key, then falls back to the later
     * ones on a tie.
     */
    private List<Directive> sortingColumns = new ArrayList<Directive>();
    /**
     * Non-null only after the heat-map branch stores the view format. While it is null,
     * Row.compareTo treats all rows as equal.
     */
    private DecimalFormat DF = null;
	
	private final int DESCENDING = -1;
	private final int NOT_SORTED = 0;
	/**
	 * Cached display-to-model row order; null forces getViewToModel to rebuild it.
	 */
	private Row[] viewToModel;

	/**
	 * Builds one Row per inner row and sorts them. For example, last-column values 5, 9, 1 sorted
	 * descending give the model order 1, 0, 2. Arrays.sort on objects is stable, so ties keep the
	 * model order.
	 */
	private Row[] getViewToModel() {
		if (viewToModel == null) {
			int tableModelRowCount = agpDataCube.getViewDimLen(1);
			viewToModel = new Row[tableModelRowCount];
			for (int row = 0; row < tableModelRowCount; row++)
				viewToModel[row] = new Row(row);

			Arrays.sort(viewToModel);
		}
		return viewToModel;
	}

	private void setclearSortingState() {
		// Only drops the cached order; the directives in sortingColumns stay until cleared
		// separately.
		viewToModel = null;
	}

	/**
	 * Linear search by column, returning the shared EMPTY_DIRECTIVE sentinel when nothing matches.
	 */
	private Directive getDirective(int column) {
		for (int i = 0; i < sortingColumns.size(); i++) {
			Directive directive = sortingColumns.get(i);
			if (directive.column == column) {
				return directive;
			}
		}
		return EMPTY_DIRECTIVE;
	}

	/**
	 * Replaces any existing directive for the column and appends the new one at the lowest
	 * priority. NOT_SORTED only removes.
	 */
	private void setSortingStatus(int column, int status) {
		Directive directive = getDirective(column);
		if (directive != EMPTY_DIRECTIVE) {
			sortingColumns.remove(directive);
		}
		if (status != NOT_SORTED) {
			sortingColumns.add(new Directive(column, status));
		}
	}
	
	/**
	 * @return the chartPanel
	 */
	public ChartPanel getChartPanel() {
		return chartPanel;
	}
	
	/**
	 * Sentinel recognised by identity in setSortingStatus.
	 */
	private Directive EMPTY_DIRECTIVE = new Directive(-1, NOT_SORTED);
	
	/**
	 * A row together with a snapshot of its sort-key values, taken when it is built.
	 */
	private class Row implements Comparable<Object> {
		private int modelIndex;
		float[] fo;

		/**
		 * Reads each key's value at outer row 0 and column 0 of the cube, in the order of
		 * sortingColumns, so fo lines up with the directives.
		 */
		public Row(int index) {
			modelIndex = index;
			fo = new float[sortingColumns.size()];
			int i = 0;
			for (Iterator<Directive> it = sortingColumns.iterator(); it.hasNext();) {
				Directive directive = it.next();
				int column = directive.column;
				
				float f = (Float) agpDataCube.getValue(index, 0, column, 0);
				fo[i++] = f;
			}
		}

		/**
		 * Compares the snapshot values key by key; the first non-zero result decides, and it is
		 * negated for descending keys.
		 */
		public int compareTo(Object o) {
			int comparison = 0;
			int i = 0;
			for (Iterator<Directive> it = sortingColumns.iterator(); it.hasNext();) {
				Directive directive = it.next();
				comparison = 0;
				if (DF != null){
					float o1 = fo[i];
					float o2 = ((Row) o).fo[i++];
					
					if (o1 == o2)
						comparison = 0;
					else if (o1 < o2)
						comparison = -1;
					else
						comparison = 1;
				}
				if (comparison != 0) {
					return directive.direction == DESCENDING ? -comparison
							: comparison;
				}
			}
			return 0;
		}
	}    
    
	private DeviationRenderer createPredBandRenderer(Paint p) {
		// Band renderer with a near-zero-width white line, so only the translucent fill in paint p
		// shows.
		DeviationRenderer r = new DeviationRenderer(true, false);
		r.setSeriesStroke(0, new BasicStroke(0.000001f));
		r.setSeriesPaint(0, Color.white);
		r.setSeriesFillPaint(0, p);
		return r;
	}

	private float[] getHsb(Color color) {
		// Returns hue, saturation and brightness, each between 0 and 1; callers use only the hue.
		return Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
	}

	/**
	 * Results of the latest getOLSRegression call, read by getTValue (n) and getPredRange (xbar,
	 * denominator, n, stddev).
	 */
	private double xbar;
	private double denominator;
	private int n;
	private double stddev;
	
	/**
	 * Fits y = b0 + b1·x by least squares and returns {b0, b1}. For example, (1,2), (2,4), (3,5)
	 * give slope 3/2 = 1.5 and intercept 3.667 - 1.5·2 = 0.667.
	 */
	private double[] getOLSRegression(XYDataset data, int series){

		n = data.getItemCount(series);

		// Fewer than two points cannot define a line; addReg only calls this for series whose x
		// values are spread out.
		if (n < 2) {
			throw new IllegalArgumentException("Not enough data.");
		}

		double sumX = 0;
		double sumY = 0;
		double sumXX = 0;
		double sumXY = 0;

		for (int i = 0; i < n; i++) {
			double x = data.getXValue(series, i);
			double y = data.getYValue(series, i);

			sumX  += x;
			sumY  += y;
			sumXX += x * x;
			sumXY += x * y;
		}

		// solve for beta0 and beta1
		double sxx = sumXX - (sumX * sumX) / n;
		// In the example, sxx = 14 - 36/3 = 2 and sxy = 25 - 6·11/3 = 3.
		double sxy = sumXY - (sumX * sumY) / n;
		xbar = sumX / n;
		double ybar = sumY / n;

		double[] result = new double[2];
		result[1] = sxy / sxx;
		result[0] = ybar - result[1] * xbar;
		
		/*
		/ Getting the mean square error and standard deviation
		*/
		double rss = 0.0;      // residual sum of squares
		// Sum of squared x deviations from the mean, equal to sxx; in the example it is 2.
		denominator = 0;       // denominator for computing prediction band

		for (int i = 0; i < n; i++) {
			double x = data.getXValue(series, i);
			double y = data.getYValue(series, i);	
			double fit = result[1] * x + result[0];
			rss += (fit - y) * (fit - y);
			
			denominator += Math.pow((x - xbar), 2);
		}

		// The residual standard error uses n - 2 degrees of freedom. In the example rss is about
		// 0.167, so stddev is sqrt(0.167/1), about 0.408.
		stddev = Math.sqrt(rss / (n - 2));
		
		return result;
	}

	/*
     * Returns the appropriate t-distribution value given a one-sided probability
     * in the column header; alpha is roughly equal to the one-sided probability
     */
    private double getTValue (double oneSideProb) {
    	
    	// set the column number to equal to the header column
    	int tTableCol = 0;
    	
    	// Picks the table column from the one-sided probability: 75 gives column 1 and 97.5 gives
    	// column 5. The row is the first whose degrees of freedom reach n - 2; for example n = 45
    	// gives df 43 and the df 50 row.
    	if (oneSideProb <= 75.0) {
    		tTableCol = 1;
    	}    
    	else if (oneSideProb <= 87.5) {
    		tTableCol = 2;
    	}
    	else if (oneSideProb <= 90.0) {
    		tTableCol = 3;
    	}
    	else if (oneSideProb <= 95.0) {
    		tTableCol = 4;
    	}
    	else if (oneSideProb <= 97.5) {
    		tTableCol = 5;
    	}
    	else if (oneSideProb <= 99.0) {
    		tTableCol = 6;
    	}
    	else if (oneSideProb <= 99.5) {
    		tTableCol = 7;
    	}
    	else {
    		tTableCol = 8;
    	}
    	
    	// the number of rows in the t-tValue lookup table
    	int nRows = tValues.length;
    	
    	for (int i = 0; i < nRows; i++) {
			double[] curTTableRow = tValues[i];
	    	
			if (curTTableRow[0] >= n - 2) {
				return curTTableRow[tTableCol];
	    	}
	    }
	    
		// in case there isn't a match above, choose the last row
		return tValues[nRows - 1][tTableCol];		
    }

	/**
	 * For each point of the given series (here the sampled regression line), the interval is y ±
	 * the prediction range at that x.
	 */
	private YIntervalSeriesCollection getPredBands(
			XYSeriesCollection points, int iSeries, double oneSideProb) {
		
		YIntervalSeriesCollection dataset = 
				new YIntervalSeriesCollection();
		YIntervalSeries series = new YIntervalSeries("");

		double tValue = getTValue(oneSideProb);
		
		for (int i = 0; i < points.getItemCount(iSeries); i++) {
			
			double x = points.getXValue(iSeries, i);
			double y = points.getYValue(iSeries, i);
			
			double range = getPredRange(x, tValue);
			series.add(x, y, y - range, y + range);
		}
		
		dataset.addSeries(series);
		return dataset;
	}

	/**
	 * Range = t · stddev · sqrt(1 + 1/n + (x - xbar)² / denominator). In the example, at x = 3 the
	 * root is sqrt(1 + 1/3 + 1/2), about 1.354, so the range is about t · 0.553.
	 */
	private double getPredRange(double xk, double tValue) {

		// the numerator in the square root function
		double numerator = Math.pow((xk - xbar), 2);

		// firstPart = t * Sest
		double firstPart = tValue * stddev;

		// secondPart = sqrt(1 + (1 / n) + (numerator / denominator) )
		double inSquareRoot = 1.0 + 1.0 / n + numerator / denominator;
		double secondPart = Math.sqrt(inSquareRoot);

		// response interval = yHat +/- t(1-alpha/2) * Sest *
		// sqrt(1 + 1/n + (((xk - xbar) squared) / ((sum of x) - (sum of xbar)
		// squared))) for i = 1 to n
		
		return firstPart * secondPart;
	}

	/**
	 * Rows run in ascending degrees of freedom, with the later rows spaced further apart;
	 * getTValue takes the first row at or above the needed df and falls back to the last row.
	 */
	private static double[][] tValues = new double[][] {
		// the columns are: degrees of freedom, right sided probabilities
		// the first column is the degrees of freedom column
		{ 1, 1.000, 2.414, 3.078, 6.314, 12.706, 31.821, 63.657, 318.309 },
		{ 2, 0.816, 1.604, 1.886, 2.920, 4.303, 6.965, 9.925, 22.327 },
		{ 3, 0.765, 1.423, 1.638, 2.353, 3.182, 4.541, 5.841, 10.215 },
		{ 4, 0.741, 1.344, 1.533, 2.132, 2.776, 3.747, 4.604, 7.173 },
		{ 5, 0.727, 1.301, 1.476, 2.015, 2.571, 3.365, 4.032, 5.893 },
		{ 6, 0.718, 1.273, 1.440, 1.943, 2.447, 3.143, 3.707, 5.208 },
		{ 7, 0.711, 1.254, 1.415, 1.895, 2.365, 2.998, 3.499, 4.785 },
		{ 8, 0.706, 1.240, 1.397, 1.860, 2.306, 2.896, 3.355, 4.501 },
		{ 9, 0.703, 1.230, 1.383, 1.833, 2.262, 2.821, 3.250, 4.297 },
		{ 10, 0.700, 1.221, 1.372, 1.812, 2.228, 2.764, 3.169, 4.144 },
		{ 11, 0.697, 1.214, 1.363, 1.796, 2.201, 2.718, 3.106, 4.025 },
		{ 12, 0.695, 1.209, 1.356, 1.782, 2.179, 2.681, 3.055, 3.930 },
		{ 13, 0.694, 1.204, 1.350, 1.771, 2.160, 2.650, 3.012, 3.852 },
		{ 14, 0.692, 1.200, 1.345, 1.761, 2.145, 2.624, 2.977, 3.787 },
		{ 15, 0.691, 1.197, 1.341, 1.753, 2.131, 2.602, 2.947, 3.733 },
		{ 16, 0.690, 1.194, 1.337, 1.746, 2.120, 2.583, 2.921, 3.686 },
		{ 17, 0.689, 1.191, 1.333, 1.740, 2.110, 2.567, 2.898, 3.646 },
		{ 18, 0.688, 1.189, 1.330, 1.734, 2.101, 2.552, 2.878, 3.610 },
		{ 19, 0.688, 1.187, 1.328, 1.729, 2.093, 2.539, 2.861, 3.579 },
		{ 20, 0.687, 1.185, 1.325, 1.725, 2.086, 2.528, 2.845, 3.552 },
		{ 21, 0.686, 1.183, 1.323, 1.721, 2.080, 2.518, 2.831, 3.527 },
		{ 22, 0.686, 1.182, 1.321, 1.717, 2.074, 2.508, 2.819, 3.505 },
		{ 23, 0.685, 1.180, 1.319, 1.714, 2.069, 2.500, 2.807, 3.485 },
		{ 24, 0.685, 1.179, 1.318, 1.711, 2.064, 2.492, 2.797, 3.467 },
		{ 25, 0.684, 1.178, 1.316, 1.708, 2.060, 2.485, 2.787, 3.450 },
		{ 26, 0.684, 1.177, 1.315, 1.706, 2.056, 2.479, 2.779, 3.435 },
		{ 27, 0.684, 1.176, 1.314, 1.703, 2.052, 2.473, 2.771, 3.421 },
		{ 28, 0.683, 1.175, 1.313, 1.701, 2.048, 2.467, 2.763, 3.408 },
		{ 29, 0.683, 1.174, 1.311, 1.699, 2.045, 2.462, 2.756, 3.396 },
		{ 30, 0.683, 1.173, 1.310, 1.697, 2.042, 2.457, 2.750, 3.385 },
		{ 40, 0.681, 1.167, 1.303, 1.684, 2.021, 2.423, 2.704, 3.307 },
		{ 50, 0.679, 1.164, 1.299, 1.676, 2.009, 2.403, 2.678, 3.261 },
		{ 60, 0.679, 1.162, 1.296, 1.671, 2.000, 2.390, 2.660, 3.232 },
		{ 70, 0.678, 1.160, 1.294, 1.667, 1.994, 2.381, 2.648, 3.211 },
		{ 80, 0.678, 1.159, 1.292, 1.664, 1.990, 2.374, 2.639, 3.195 },
		{ 90, 0.677, 1.158, 1.291, 1.662, 1.987, 2.368, 2.632, 3.183 },
		{ 100, 0.677, 1.157, 1.290, 1.660, 1.984, 2.364, 2.626, 3.174 },
		{ 200, 0.676, 1.154, 1.286, 1.653, 1.972, 2.345, 2.601, 3.131 },
		{ 300, 0.675, 1.153, 1.284, 1.650, 1.968, 2.339, 2.592, 3.118 },
		{ 400, 0.675, 1.152, 1.284, 1.649, 1.966, 2.336, 2.588, 3.111 },
		{ 500, 0.675, 1.152, 1.283, 1.648, 1.965, 2.334, 2.586, 3.107} };
		
	/**
	 * Adds the overlays to dataset and renderer slots from 1 upward; slot 0 keeps the scatter
	 * data. Slots keep counting across series, so overlays of different series do not replace each
	 * other.
	 */
	private void addReg(XYPlot curPlot,XYSeriesCollection xySeriesData, 
			boolean strongStroke, boolean addPredBand) {
		//add regression line
		int iRenderer = 1;
		for (int iSeries = 0; iSeries < xySeriesData.getSeriesCount(); iSeries++){
			XYSeries data = xySeriesData.getSeries(iSeries);
			// Skips series whose x values are almost all equal. For example, min 10 and max 10.001
			// give 10.001 versus about 9.99999, so no line is fitted.
			if ((data.getMinX()*1.0001<data.getMaxX()*0.9999)==false)	
				continue;
			
			float[] hsb = getHsb((Color) getPaints()[iSeries]);
			// Overlays use the series hue at full saturation and brightness, so they stand out
			// against the shaded blocks and dots.
			Paint p=Color.getHSBColor(hsb[0],1.0f,1.0f);
			
			if (getBoolean("showRegressionLine")||
					getBoolean("show50PredBand")||getBoolean("show75PredBand")||
					getBoolean("show90PredBand")||getBoolean("show95PredBand")) {
	            double[] coefficients = getOLSRegression(xySeriesData, iSeries);

	            // note* hard coded number of samples; should instead depend 
	            // on range of data values
	            Function2D curve = new LineFunction2D(coefficients[0],
	            		coefficients[1]);
	            // Samples the fitted line at 5 points between just inside the minimum and maximum
	            // x.
	            XYDataset regressionData = DatasetUtilities.sampleFunction2D(curve, 
	            		data.getMinX()*1.0001,data.getMaxX()*0.9999, 5,
	            		"Fitted Regression Line");
	            
	            if (getBoolean("showRegressionLine")){
	            	XYLineAndShapeRenderer trendLineRenderer = 
	            			new XYLineAndShapeRenderer(true, false);
	            	// Lines are thicker on the block side of the grid, where the plain strokes
	            	// would disappear into the shading.
	            	if (strongStroke)
	            		trendLineRenderer.setSeriesStroke(0, new BasicStroke(1.5f));
	            	else
	            		trendLineRenderer.setSeriesStroke(0, new BasicStroke(0.5f));
	            	trendLineRenderer.setSeriesPaint(0, p);
					trendLineRenderer.setBaseLinesVisible(true);
					trendLineRenderer.setBaseShapesVisible(false);

					if (regressionData != null) 
	            		curPlot.setDataset(iRenderer, regressionData);
					curPlot.setRenderer(iRenderer, trendLineRenderer);
	            	iRenderer++;
	            }
	            
	            // Each enabled band gets its own slot. The wider bands use higher alpha: 0.30 for
	            // 95, down to 0.05 for 50.
	            if (((getBoolean("show95PredBand")||
	            		getBoolean("show90PredBand")||
	            		getBoolean("show75PredBand")||
	            		getBoolean("show50PredBand"))&&addPredBand)) {
	            	DeviationRenderer predBandRenderer
	            		= new DeviationRenderer(true, false);
	            	predBandRenderer.setSeriesStroke(0, 
	            			new BasicStroke(0.000001f));
	            	predBandRenderer.setSeriesPaint(0, Color.white);
	            	predBandRenderer.setSeriesFillPaint(0, p);

	            	if (getBoolean("show95PredBand")) {
	            		// A two-sided 95 percent band uses the 97.5 one-sided t value; 90, 75 and
	            		// 50 map to 95, 87.5 and 75 in the same way.
	            		YIntervalSeriesCollection predBandData = 
	            				getPredBands((XYSeriesCollection)regressionData,0,97.5);
	            	
	            		predBandRenderer.setAlpha(0.30f);
	            		curPlot.setDataset(iRenderer, predBandData);
	            		curPlot.setRenderer(iRenderer, predBandRenderer);
	            		iRenderer++;
	            	}
	            	if (getBoolean("show90PredBand")) {
	            		YIntervalSeriesCollection predBandData = 
	            				getPredBands((XYSeriesCollection)regressionData,0,95.0);
	            
	            		predBandRenderer = createPredBandRenderer(p);
	            		predBandRenderer.setAlpha(0.20f);
	            		curPlot.setDataset(iRenderer, predBandData);
	            		curPlot.setRenderer(iRenderer, predBandRenderer);
	            		iRenderer++;
	            	}
	            	if (getBoolean("show75PredBand")) {
	            		YIntervalSeriesCollection predBandData = 
	            				getPredBands((XYSeriesCollection)regressionData,0,87.5);

	            		predBandRenderer = createPredBandRenderer(p);
	            		predBandRenderer.setAlpha(0.10f);
	            		curPlot.setDataset(iRenderer, predBandData);
	            		curPlot.setRenderer(iRenderer, predBandRenderer);
	            		iRenderer++;
	            	}
	            	if (getBoolean("show50PredBand")) {
	            		YIntervalSeriesCollection predBandData = 
	            				getPredBands((XYSeriesCollection)regressionData,0,75.0);
	            
	            		predBandRenderer = createPredBandRenderer(p);
	            		predBandRenderer.setAlpha(0.05f);
	            		curPlot.setDataset(iRenderer, predBandData);
	            		curPlot.setRenderer(iRenderer, predBandRenderer);
	            		iRenderer++;
	            	}
	            }
			}

			if (getBoolean("showMovg")){
	        	int mBins= getInt("nBinsScatter");
	        	if (getInt("nBinsScatter")==0)
	        		mBins=Math.max(1,Math.min(data.getItemCount()/5,100));
	        	mBins=Math.min(data.getItemCount(),mBins);
				// The moving average of the series uses that period and skips no initial points.
				XYSeries series = MovingAverage.createMovingAverage(
						xySeriesData, iSeries,
					"MOVG",(data.getMaxX()-data.getMinX())/mBins, 0);
				XYDataset dataset2=new XYSeriesCollection();
	   			((XYSeriesCollection)dataset2).addSeries(series);
	   			curPlot.setDataset(iRenderer, dataset2);
	   			StandardXYItemRenderer movgRenderer = 
	   					new StandardXYItemRenderer();
	   			movgRenderer.setSeriesPaint(0,p);
            	// The block side gets a heavier dashed line, and the dot side reuses the thin
            	// dotted stroke.
            	if (strongStroke)
	   				movgRenderer.setSeriesStroke(0, new BasicStroke(1.0f, 
	   						BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND, 2.0f, 
	   						new float[] {4.0f},0.0f));
            	else
	   				movgRenderer.setSeriesStroke(0, dotted);
	            curPlot.setRenderer(iRenderer,movgRenderer);
				iRenderer++;				
			}
		}
	}
	
	public void mouseClicked(MouseEvent e) {
		// Records the right-click position in screen coordinates, so that it stays valid wherever
		// the popup menu appears.
		if ((e.getSource() instanceof Component)&&
				SwingUtilities.isRightMouseButton(e)){
            lastRightMouseClick = e.getPoint(); // relative to chartPanel
    		SwingUtilities.convertPointToScreen(lastRightMouseClick, (Component)e.getSource());
		}
	}

	public void mouseEntered(MouseEvent event) {
	}

	public void mouseExited(MouseEvent event) {
	}

	public void mousePressed(MouseEvent e) {
		// The press is recorded as well as the click, so the position is known by the time the
		// popup menu item is chosen.
		if ((e.getSource() instanceof Component)&&
				SwingUtilities.isRightMouseButton(e)){
            lastRightMouseClick = e.getPoint(); // relative to chartPanel
    		SwingUtilities.convertPointToScreen(lastRightMouseClick, (Component)e.getSource());
		}
	}

	public void mouseReleased(MouseEvent event) {
	}
	
	private void changeSubPlotWeight(int w) {
		// Converts the last right click into the chart's coordinates and passes it with w to the
		// combined plot's setWeight. w is 2 for Increase, 1 for Decrease and -1 for Reset.
		Plot plot =  jFreeChart.getPlot();
		Point p;

		// Note: we are storing last mouse click in point relative to screen
		if ((plot instanceof CombinedDomainXYPlotExt)) {
			p = lastRightMouseClick;
			// The point object is the field itself, so after this call lastRightMouseClick holds
			// panel coordinates until the next right press.
			SwingUtilities.convertPointFromScreen(p, chartPanel);
			
			// Uses the rendering info of the last draw; nothing is done if that info is missing.
			PlotRenderingInfo info = chartPanel.getChartRenderingInfo().getPlotInfo();
			if (info!=null && plot!=null)
			((CombinedDomainXYPlotExt)plot).setWeight(
					p.x/chartPanel.getScaleX(),
					p.y/chartPanel.getScaleY(),info,w);
		}
		if ((plot instanceof CombinedDomainCategoryPlotExt)) {
			p = lastRightMouseClick;
			SwingUtilities.convertPointFromScreen(p, chartPanel);
			
			PlotRenderingInfo info = chartPanel.getChartRenderingInfo().getPlotInfo();
			if (info!=null && plot!=null)
			((CombinedDomainCategoryPlotExt)plot).setWeight(
					p.x/chartPanel.getScaleX(),
					p.y/chartPanel.getScaleY(),info,w);
		}
	}


}
