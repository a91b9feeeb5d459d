/*
 * Draws data-cube rows as coloured map regions, with one map per column, into a cached
 * BufferedImage, and turns mouse input into zoom, pan, legend dragging and region selection.
 * openCoord picks a geometry file and calls readCoord, which loads the polygons, builds
 * regKeysHashMap from lowercase region keys to row indices and caches a row index per polygon in
 * ptrPolygonToRegion, and then calls updateData to hand per-region values and areas to AMC. paint
 * calls fill; when the cached image is missing, resized or being printed, fill recomputes each
 * column's scale and offsets, shrinks and culls polygons, and calls fillPolygons, which adds flow,
 * pie or bar overlays and labels. Mouse handlers change zoom, zoomX and zoomY, call
 * defineZoomShift, then set oldscale to -1 and clear the image with setBi(null) before repaint, so
 * the next fill rebuilds everything.
 */
package de.brisavia.map;

import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.graphics.AgpJFreeChart;
import de.brisavia.optimization.PositionMinimizer;
import de.brisavia.tableView.AgpBarChartInMapRegion;
import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpPieChartInMapRegion;
import de.brisavia.tableView.AgpTableModel;
import de.brisavia.utils.AgpDecimalFormat;
import de.brisavia.utils.AgpExtFilter;
import de.brisavia.utils.AgpHashTable;
import de.brisavia.utils.AgpHashTableO;
import de.brisavia.utils.ImageSelection;
import de.brisavia.vectorGraphics.AgpGraphicsExportDialog;
import de.brisavia.xmlTables.AgpEvalExpression;

import edu.stanford.hci.flowmap.db.QueryRecord;
import edu.stanford.hci.flowmap.model.Globals;
import edu.stanford.hci.flowmap.model.UserOptions;
import edu.stanford.hci.flowmap.structure.Graph;
import edu.stanford.hci.flowmap.utils.StrokeUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;

/**
 *
 * Draws the map and handles the mouse operations like zoom and region info.
 * 
 */
public class AgpMapPanel extends JPanel implements MouseListener, MouseMotionListener, Printable {
	private static final long serialVersionUID = 1L;
	/**
	 * Number of maps drawn side by side; redraw sets it from the draw mode, and every per-column
	 * array (mapRects, xScale, yScale) is sized by it.
	 */
	private int	nCol;
	private int	yInterval;
	/**
	 * xMaxp and yMaxp define a logical canvas of 1000 by 1000 units; fill scales xMaxp+20 to the
	 * pixel width, so a 1020 pixel wide panel gives sx = 1.0.
	 */
	private int	xMaxp = 1000;
	private int	yMaxp = 1000;
	/**
	 * Chooses getFirstFloat over getSecondFloat when reading cell values; updateData sets it from
	 * the cube's compare mode.
	 */
	protected boolean useFirst = false;
	/**
	 * Only one of the four layout flags is true at a time, since updateData derives each from the
	 * same draw-mode string.
	 */
	protected boolean isMapFlowLayout = false;
	protected boolean isMapPieLayout = false;
	protected boolean isMapBarLayout = false;
	protected boolean isMapLayout = true;
	/**
	 * ng draws the maps with the possibly non-uniform scale (sx, sy); ngText draws titles with one
	 * uniform scale so text is not stretched.
	 */
	private Graphics2D ng;
	private Graphics2D ngText;
	/**
	 * Integer division gives 333; it is read only by the rubber-band zoom in mouseReleased.
	 */
	private int	xOffset = xMaxp / 3;
	private int xInterval;
	/**
	 * Pixels per logical unit, set in fill from the panel or print size.
	 */
	private double sx = 1.0;
	private double sy = 1.0;
	private double scaleTextX = 1.0;
	private double scaleTextY = 1.0;
	/**
	 * Pixel origin of the last fill; mouse handlers subtract it after dividing by sx and sy to get
	 * logical coordinates.
	 */
	private int	xr = 0;
	private int	yr = 0;

	private AgpGeometry agpGeometry =  new AgpGeometry();

	protected AgpGeometry getAgpGeometry() {
		return this.agpGeometry;
	}

	@SuppressWarnings("deprecation")
	public void finalize(){
		dataModel = null;
		bi = null;
		polygonsScaled = null;
		agpGeometry.finalize();
	}
	private int nPol;
	/**
	 * One entry per polygon, rebuilt by removeIfSmall: null means not drawn, a Polygon is drawn as
	 * an outline, the Integer iPol marks a two-point entry, and the Integer -iPol marks a point, a
	 * line string or a hole; non-Polygon entries are drawn through their bounding rectangle.
	 */
	private Object[] polygonsScaled = null;
	/**
	 * Maps lowercase region keys, including disaggregated keys and, in flow layout, column keys,
	 * to a row index; the code compares its result with -1 to detect a missing key.
	 */
	private AgpHashTableO regKeysHashMap = null;
	/**
	 * Per-column translation, in logical units, that places the zoom centre in the middle of the
	 * column.
	 */
	private double[] xScale;
	private double[] yScale;
	/**
	 * Bounding box of all polygons that belong to a row, in geometry coordinates; wMap and hMap
	 * are the right and bottom edges, not widths.
	 */
	private double xMap, yMap, wMap, hMap;
	private double xShift, yShift;
	/**
	 * zoom divides the scale, so values below 1 enlarge the map; zoomX and zoomY are the geometry
	 * point kept at the column centre.
	 */
	private double zoomX, zoomY, zoom;
	/**
	 * Scale at which polygonsScaled was last built; setting it to -1 makes setShrinkToPolygons
	 * rebuild on the next fill.
	 */
	private double oldscale = 1.0;
	private double scale = 1.0;
	private BufferedImage bi = null;
	private AgpDataView ADVTparent;
	private AgpDataCube ADC;
	private AgpMapClasses AMC;
	/**
	 * Colour legend area in logical units; clicks and presses inside it open the options dialog or
	 * start a legend drag.
	 */
	private Rectangle colorLegend = new Rectangle();
	/**
	 * mapRects holds each column's drawing window in logical units; mapRectsScaled holds the same
	 * windows mapped back into geometry coordinates for culling.
	 */
	private Rectangle[] mapRects = null;
	private Rectangle[] mapRectsScaled = null;
	/**
	 * 0 shows the whole map, 1 is rubber-band zoom in, 3 is region info and selection, 4 is
	 * panning, and any other value zooms out on click.
	 */
	private int zoomMode = 0;
	/**
	 * While true, fill draws straight onto the given Graphics and rebuilds every time instead of
	 * using the cached image.
	 */
	private boolean isPrinting = false;
	private AgpTableModel dataModel;
	private AgpDecimalFormat DF;

	private AgpMapRegionWindow agpMapRegionWindow;

	public AgpMapPanel(AgpDataView ADVTparent) {
		// UO is a field with its own initializer, which Java runs before this constructor body, so
		// these flow map defaults land in an existing options object.
		UO.putBoolean("Linear Scale", false);
		UO.putBoolean("Log Scale", false);
		UO.putBoolean("Polynomial Scale", true);
		UO.putDouble("Max. Display Width %", 2.0);
		UO.putDouble("Min. Display Width %", 0.0);
		this.ADVTparent = ADVTparent;
		if (this.ADVTparent.getMyAgpSpread().getAgpGUIInterface() != null) {
			this.ADVTparent.getMyAgpSpread().getAgpGUIInterface().setHelpId(this, "Exploitation.mapView");
		}
		this.ADC = ADVTparent.getAgpDataCube();
		this.AMC = ADVTparent.getAgpMapClasses();
		this.agpMapRegionWindow = ADVTparent.getAgpMapRegionWindow();
		this.dataModel = ADVTparent.getDataModel();
		this.DF = ADVTparent.getDF();
	}

	/**
	 * 1 on screen and 0 while printing; fillPolygons shows drawing progress with paintImmediately
	 * only when it is 1.
	 */
	private int paintMode = 1;

	/**
	 * Prints a single page: page 0 draws the whole panel and any later page index ends the job and
	 * restores paintMode. Drawing happens at iResMul times the page size and is scaled back down,
	 * so with iResMul 4 and a 500 point wide area fill draws 2000 units wide at a quarter scale.
	 */
	public int print(Graphics g, PageFormat pf, int pi) {
		try {
			if (pi > 0) {
				paintMode = 1;
				return (NO_SUCH_PAGE);
			} else {
				paintMode = 0;
				Graphics2D g2 = (Graphics2D)g;
				g2.translate(pf.getImageableX(), pf.getImageableY());
				g2.scale(1.0 / AMC.getInt("iResMul"), 1.0 / AMC.getInt("iResMul"));
				fill(g2, 0, 0, (int)(pf.getImageableWidth() * AMC.getInt("iResMul")), (int) pf.getImageableHeight() * AMC.getInt("iResMul"));
				return PAGE_EXISTS;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(" print failed ");
			return (PAGE_EXISTS);
		}
	}

	/**
	 * Setting isPrinting makes fill draw straight onto the export dialog's Graphics instead of the
	 * cached screen image; it is cleared once export returns.
	 */
	public void export() {
		isPrinting = true;
		AgpGraphicsExportDialog export = new AgpGraphicsExportDialog();
		Properties props = this.ADC.getAgpGUIInterface().getAgpCapriIniFile();
		export.setUserProperties(props);
		export.export(this, AMC);
		isPrinting = false;
	}

	/**
	 * Renders the map at iResMul times the panel size and puts the resulting image on the system
	 * clipboard. When the cached image has another size, fill replaces it, so the image taken by
	 * ImageSelection is the one fill left in bi.
	 */
	public void copyToClipboard() {
		try {
			Graphics g = this.getBi() != null ? this.getBi().getGraphics() : new BufferedImage(this.getBounds().width * AMC.getInt("iResMul"), this.getBounds().height * AMC.getInt("iResMul"), BufferedImage.TYPE_INT_RGB).getGraphics();
			g.create(0, 0, this.getBounds().width * AMC.getInt("iResMul"), this.getBounds().height * AMC.getInt("iResMul"));
			this.fill(g, 0, 0, this.getBounds().width * AMC.getInt("iResMul"), this.getBounds().height * AMC.getInt("iResMul"));
			ImageSelection imgSel = new ImageSelection(this.getBi());
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the zoom centre into the geometry offset used by every transform. With xMap 0, wMap
	 * 100 and zoomX 70, the map centre is 50 and xShift becomes 20; a centred zoom gives xShift =
	 * xMap.
	 */
	private void defineZoomShift() {
		xShift = xMap + (zoomX - ((wMap - xMap) / 2.0 + xMap));
		yShift = yMap + (zoomY - ((hMap - yMap) / 2.0 + yMap));
	}

	/**
	 * Copies another panel's zoom state; zoom(zoomMode) runs first because mode 0 resets the zoom,
	 * which the copied values then overwrite.
	 */
	public void setZoomWindow(AgpMapPanel agpMapPanel) {
		zoom(zoomMode);
		zoom = agpMapPanel.zoom;
		zoomX = agpMapPanel.zoomX;
		zoomY = agpMapPanel.zoomY;
		defineZoomShift();
		oldscale = -1;
		setBi(null);
		repaint();
	}

	AgpJFreeChart agpJFreePieChart = null;

	/**
	 * Draws one pie chart per visible row at the mass centre of that row's polygon. The radius
	 * starts at half the canvas in geometry units and is cut to the distance to every other
	 * centre, weighted by relative size. Sizes 30 and 10 at distance 40 give a share of 0.75, so
	 * the radius is at most 30. The pixel size is twice the radius times scale, enlarged 2x for 3D
	 * pies and 1.5x for flat pies when simple labels or a label minimum of 100 are set.
	 */
	private void drawPieCharts(Graphics2D g, int iColGrp) {
		// Slot 2 of the parent's first-table index is set to the column group before each chart's
		// init reads the parent.
		this.ADVTparent.getFirstTableIndex()[2] = iColGrp;
		// The chart options object is created once and kept, so settings made on it survive later
		// repaints.
		if (this.agpJFreePieChart == null) {
			this.agpJFreePieChart = new AgpJFreeChart();
			this.agpJFreePieChart.putBoolean("PieChartCircular",true);
			this.agpJFreePieChart.putBoolean("PieChartSimpleLabels",true);
			this.agpJFreePieChart.putInt("PieChartLabelMinimum",101);
		}
		
		// Holes stay null in this array, so the polygon chosen for each region below comes only
		// from outer rings.
		Polygon[] polygons = new Polygon[nPol];
		for (int iPol = 0; iPol < nPol; iPol++)
			if (!agpGeometry.isHole(iPol)) {
				polygons[iPol] = agpGeometry.getPolygon(iPol);
			}
		HashMap<Integer, Integer> polygonIds = AgpGeometryUtils.getLargPolforRegion(ptrPolygonToRegion, polygons);

		int nReg = this.dataModel.getNRow();
		AgpPieChartInMapRegion curPie = null;
		HashMap<Integer, Point2D.Double> region_center = new HashMap<Integer, Point2D.Double>();
		HashMap<Integer, Double> region_size = new HashMap<Integer, Double>();
		double myScale = scale;
		int drawOutLine = AMC.getInt("drawOutLine");
		for (int iReg = 0; iReg < nReg; iReg++) {
			String srcLabel = this.ADC.getKeySel(1, iReg).toLowerCase();
			Integer curReg = regKeysHashMap.get(srcLabel);
			if (curReg != null) {
				Integer o = polygonIds.get(curReg);
				// Outline mode 4 keeps only selected regions; in every other mode any region found
				// in the key table gets a pie.
				boolean store = (drawOutLine != 4) && curReg != -1;
				if (!store && curReg != -1) {
					store = this.ADC.isSelectedWhileAllVisible(curReg);
				}
				if (store && o != null) {
					Polygon p = polygons[o];
					region_center.put(iReg, AgpGeometryUtils.massCenter(p));
					region_size.put(iReg, Math.sqrt(AgpGeometryUtils.getPolygonSize(p)));
				}
			}

		}
		for (int iReg = 0; iReg < nReg; iReg++) {
			Point2D.Double massCenter = region_center.get(iReg);
			if (massCenter != null) {
				Double rr = xMaxp / (2.0 * myScale);
				for (int jReg = 0; jReg < nReg; jReg++) {
					Point2D.Double pnt1 = region_center.get(jReg);
					if (pnt1 != null && jReg != iReg) {
						double dist = Math.sqrt((massCenter.x - pnt1.x) * (massCenter.x - pnt1.x) + (massCenter.y - pnt1.y) * (massCenter.y - pnt1.y));
						double share = region_size.get(iReg) / (region_size.get(iReg) + region_size.get(jReg));
						rr = Math.min(rr, dist * share);
					}
				}
				Rectangle r = new Rectangle();
				double size = rr * 2.0 * myScale;
				if (this.agpJFreePieChart.getBoolean("PieChart3D")&&(this.agpJFreePieChart.getBoolean("PieChartSimpleLabels")||this.agpJFreePieChart.getInt("PieChartLabelMinimum")==100)) {
					size = size * 2;
				} else if (!this.agpJFreePieChart.getBoolean("PieChart3D")&&(this.agpJFreePieChart.getBoolean("PieChartSimpleLabels")||this.agpJFreePieChart.getInt("PieChartLabelMinimum")==100)) {
					size = size * 1.5f;
				}
				r.width = (int) size;
				r.height = (int) size;

				// The map scale is undone so the chart draws in pixels, and the origin moves to
				// the centre minus half the square side; both steps are reversed after painting.
				g.scale(1.0 / myScale, 1.0 / myScale);
				g.translate(massCenter.x * myScale - r.width / 2, massCenter.y * myScale - r.width / 2);

				curPie = new AgpPieChartInMapRegion();
				curPie.getChartPanel().setPreferredSize(new Dimension(r.width, r.height));
				curPie.getChartPanel().setSize(new Dimension(r.width, r.height));
				curPie.init(this.ADVTparent, iReg);
				curPie.paint(g, r);
				g.translate(-(massCenter.x * myScale - r.width / 2), -(massCenter.y * myScale - r.width / 2));
				g.scale(myScale, myScale);
			}
		}
		// The legend takes its colours from the last chart drawn; when no region got a chart, no
		// legend is drawn.
		if (curPie != null) {
			drawLegendForBarsOrPies(g, curPie.getPiePlot());
		}
	}

	/**
	 * Works out the centred x start of each legend line, using the same wrapping rule as
	 * drawLegendForBarsOrPies and skipping duplicate keys. With an available width of 1000 and
	 * entries 400, 400 and 300 wide, the third entry overflows, so the first line starts at
	 * (1000-800)/2 = 100 and the second at (1000-300)/2 = 350.
	 */
	private Vector<Integer> getStartPositions(int iDim, Graphics g, double myScale) {
		Vector<String> uniqueKeys = new Vector<String>();
		Vector<Integer> startPositions = new Vector<Integer>();

		int totLen = 0;
		for (int iEle=0; iEle<this.ADC.getViewDimLen(iDim); iEle++) {
			String columnKey = this.ADC.getCodeSel(3, iEle);
			int curLen = g.getFontMetrics().stringWidth(columnKey) + 30;
			if (!uniqueKeys.contains(columnKey)) {
				if (totLen + curLen > (getWidth() / myScale)) {
					int xStart = (int) (getWidth() / myScale - totLen) / 2;
					startPositions.add(xStart);
					totLen = 0;
				}
				totLen += curLen;
				uniqueKeys.add(columnKey);
			}
		}

		int xStart = (int) (getWidth() / myScale - totLen) / 2;
		startPositions.add(xStart);
		return startPositions;
	}

	AgpJFreeChart agpJFreeChart = null;

	/**
	 * Draws one bar chart per visible row, placed by AgpPolygonPositioner inside the clip bounds;
	 * fillPolygons calls it only for column 0.
	 */
	private void drawBarCharts(Graphics2D g, Rectangle clipBounds) {
		this.ADVTparent.getFirstTableIndex()[2] = 0;
		if (this.agpJFreeChart == null) {
			this.agpJFreeChart = new AgpJFreeChart();
			// The maximum number of plots and domains only grows, to at least the view length
			// capped at 12 and 10.
			this.agpJFreeChart.putInt("BarChartMaxPlots", Math.max(this.agpJFreeChart.getInt("BarChartMaxPlots"), Math.min(12, this.ADC.getViewDimLen(3))));
			this.agpJFreeChart.putInt("BarChartMaxDomains", Math.max(this.agpJFreeChart.getInt("BarChartMaxDomains"), Math.min(10, this.ADC.getViewDimLen(2))));
		}
		
		Polygon[] polygons = new Polygon[nPol];
		for (int iPol = 0; iPol < nPol; iPol++)
			if (!agpGeometry.isHole(iPol)) {
				polygons[iPol] = agpGeometry.getPolygon(iPol);
			}
		HashMap<Integer, Integer> polygonIds = AgpGeometryUtils.getLargPolforRegion(ptrPolygonToRegion, polygons);

		int nReg = this.dataModel.getNRow();
		AgpBarChartInMapRegion curBar = null;

		double myScale = scale;
		int drawOutLine = AMC.getInt("drawOutLine");

		AgpPolygonPositioner agpPolygonPositioner = new AgpPolygonPositioner(clipBounds);
		for (int iReg = 0; iReg < nReg; iReg++) {
			String srcLabel = this.ADC.getKeySel(1, iReg);
			int curReg = regKeysHashMap.get(srcLabel.toLowerCase());

			Integer o = polygonIds.get(curReg);
			boolean store = (drawOutLine != 4) && curReg != -1;
			if (!store && curReg != -1) {
				store = this.ADC.isSelectedWhileAllVisible(curReg);
			}
			if (store && o != null) {
				agpPolygonPositioner.addPolygon(iReg, polygons[o]);
			}
		}

		// The axis range is a class-level value that is reset and then widened by every placed
		// region's data, so all bar charts share one value scale.
		AgpBarChartInMapRegion.resetAxisRange();
		for (int iReg = 0; iReg < nReg; iReg++) {
			if (agpPolygonPositioner.contains(iReg)) {
				AgpBarChartInMapRegion.addDataToAxisRange(this.ADVTparent, iReg);
			}
		}
		// Charts are first spread with a radius of a quarter canvas in geometry units, then turned
		// into rectangles that getRectangle returns in pixels.
		agpPolygonPositioner.circlePositioning(xMaxp / (4.0 * myScale), yMaxp / (4.0 * myScale));
		agpPolygonPositioner.rectPositioning();

		for (int iReg = 0; iReg < nReg; iReg++) {
			if (agpPolygonPositioner.contains(iReg)) {
				Rectangle r = agpPolygonPositioner.getRectangle(iReg,myScale);

				g.scale(1.0 / myScale, 1.0 / myScale);

				curBar = new AgpBarChartInMapRegion();
				curBar.getChartPanel().setPreferredSize(new Dimension(r.width, r.height));
				curBar.getChartPanel().setSize(new Dimension(r.width, r.height));
				curBar.init(this.ADVTparent, iReg);
				curBar.paint(g, r);
				g.scale(myScale, myScale);
			}
		}
		if (curBar != null) {
			drawLegendForBarsOrPies(g, curBar.getCategoryPlot());
		}
	}

	/**
	 * Draws a row of coloured key boxes along the bottom of the panel, independent of the map
	 * zoom. It undoes the current transform, applies a scale that fits the 1000 unit canvas into
	 * the panel, and removes the clip so the legend can draw outside the column window. Transform
	 * and clip are put back at the end. An 800 by 600 panel gives myScale = min(0.8, 0.6) = 0.6.
	 */
	private void drawLegendForBarsOrPies(Graphics2D g, Plot curPlot) {
		AffineTransform affineTransform = g.getTransform();
		double myScale = Math.min((double) getWidth() / xMaxp, (double) getHeight() / yMaxp);
		double curScale = affineTransform.getScaleX();
		Shape curClip = g.getClip();
		g.setClip(null);
		// Removing the translation and dividing by the current scale leaves a net scale of exactly
		// myScale.
		g.translate(-affineTransform.getTranslateX() / curScale, -affineTransform.getTranslateY() / curScale);
		g.scale(myScale / curScale, myScale / curScale);

		// Dividing by myScale keeps the on-screen text at the panel font size.
		g.setFont(g.getFont().deriveFont((float) (getFont().getSize2D() / myScale)));
		Vector<Integer> startPositions = getStartPositions(3, g, myScale);

		int yPos = (int) (getHeight() / myScale - 100);
		int iLine = 0;
		int xStart = startPositions.get(iLine);
		Vector<String> uniqueKeys = new Vector<String>();
		
		for (int iInnerCol=0; iInnerCol<this.ADC.getViewDimLen(3); iInnerCol++) {
			String columnKey = this.ADC.getCodeSel(3, iInnerCol);
			if (!uniqueKeys.contains(columnKey)) {
				uniqueKeys.add(columnKey);
				Paint p = null;
				if (curPlot instanceof CategoryPlot) {
					// Bar charts colour by series index, pies by section key.
					p = ((CategoryPlot) curPlot).getRenderer().getSeriesPaint(iInnerCol);
				} else if (curPlot instanceof PiePlot) {
					p = ((PiePlot) curPlot).getSectionPaint(columnKey);
				}
				// Keys without a paint are still marked as seen but take no space.
				if (p != null) {
					int curLen = g.getFontMetrics().stringWidth(columnKey) + 30;
					// An entry that would pass the right edge moves to the next line, which starts
					// at the offset computed for that line.
					if (xStart + curLen > (getWidth() / myScale)) {
						yPos += g.getFontMetrics().getHeight() + 10; // next line
						iLine++;
						xStart = startPositions.get(iLine);
					}
					g.setPaint(p);
					g.fillRect(xStart, yPos, curLen, g.getFontMetrics().getHeight() + 10);
					g.setColor(Color.BLACK);
					g.drawRect(xStart, yPos, curLen, g.getFontMetrics().getHeight() + 10);

					g.drawString(columnKey, xStart + 10, yPos + g.getFontMetrics().getHeight());

					xStart = xStart + curLen;
				}
			}
		}
		g.setTransform(affineTransform);
		g.setClip(curClip);
	}

	/**
	 * For column group iCol, builds one flow record per selected source row holding the median
	 * point of its polygon and every destination with a usable value, and appends the records to
	 * agpQueryRecords.
	 */
	private void updateDataForFlowLayout(int iCol) {
		int nReg = this.dataModel.getNRow();
		int nDest = this.ADC.getViewDimLen(3);
		Polygon[] polygons = new Polygon[nPol];
		for (int iPol = 0; iPol < nPol; iPol++)
			if (!agpGeometry.isHole(iPol)) {
				polygons[iPol] = agpGeometry.getPolygon(iPol);
			}
		HashMap<Integer, Integer> polygonIds = AgpGeometryUtils.getLargPolforRegion(ptrPolygonToRegion, polygons);

		// Keeps each source region to a single record, even when several rows map to it.
		HashSet<Integer> regions = new HashSet<Integer>((int) ((nReg) * 1.2 + 2));
		int oldReg = -2;
		int drawOutLine = AMC.getInt("drawOutLine");
		for (int iSrc = 0; iSrc < nReg; iSrc++) {
			String srcLabel = this.ADC.getKeySel(1, iSrc).toLowerCase();
			if (isSelectedSource(srcLabel)) {
				int curReg = regKeysHashMap.get(srcLabel);
				if (curReg != -1) {
					Integer o = polygonIds.get(curReg);
					// Consecutive rows that map to the same region are skipped through oldReg.
					if (o != null && oldReg != curReg) {
						boolean store = (drawOutLine != 4);
						if (!store) {
							store = this.ADC.isSelectedWhileAllVisible(curReg);
						}
						if (store && !regions.contains(curReg)) {
							regions.add(curReg);
							int jPol = polygonIds.get(curReg);
							Polygon p = polygons[jPol];
							AgpQueryRecord agpQueryRecord = null;
							for (int iDest = 0; iDest < nDest && p != null; iDest++) {
								// The max loop below changes the dimension-2 selection, so it is
								// set back to iCol before each current value is read.
								this.ADC.setIndexSel(2, iCol);
								float curValue = this.dataModel.getFirstFloat(curReg, iDest + nDest * iCol);
								float maxValue = Float.NEGATIVE_INFINITY;
								// maxValue is the largest value of this source and destination
								// over all column groups, with at least one group read; it goes
								// into the record next to the current value.
								for (int iColGrp = 0; iColGrp < Math.max(1, this.ADC.getViewDimLen(2)); iColGrp++) {
									this.ADC.setIndexSel(2, iColGrp);
									maxValue = Math.max(this.dataModel.getFirstFloat(curReg, iDest + nDest * iColGrp), maxValue);
								}
								// Flows that are zero in every group, or NaN or infinite in either
								// value, are left out.
								if (!(curValue == 0 && maxValue == 0) && 
									!Float.isNaN(curValue) && 
									!Float.isNaN(maxValue) &&
									!Float.isInfinite(curValue) && 
									!Float.isInfinite(maxValue)) {

									String destLabel = this.ADC.getKeySel(3, iDest).toLowerCase();
									int iReg = regKeysHashMap.get(destLabel);
									
									// Flows from a region to itself are skipped.
									if (curReg != iReg) {
										o = polygonIds.get(curReg);
										if (o != null && polygonIds.containsKey(iReg)) {
											jPol = polygonIds.get(iReg);
											if (jPol != -1) {
												// The record is created only at the first usable
												// destination, so a source without flows adds
												// nothing.
												if (agpQueryRecord == null) {
													agpQueryRecord = new AgpQueryRecord(curReg, iCol);
													agpQueryRecord.addSource(srcLabel, AgpGeometryUtils.getMedianPointInt(p), null);
												}
												agpQueryRecord.addDest(destLabel, AgpGeometryUtils.getMedianPointInt(polygons[jPol]), curValue, maxValue);
											}
										}
									}
								}
							}
							if (agpQueryRecord != null) {
								// done() is called once all destinations are added and before the
								// record is shared with the drawing code.
								agpQueryRecord.done();
								agpQueryRecords.add(agpQueryRecord);
							}
						}
						oldReg = curReg;
					}
				}
			}
		}
		regions = null;
	}

	/**
	 * Rebuilt on every drawFlowMap call and filled by updateDataForFlowLayout.
	 */
	private Vector<QueryRecord> agpQueryRecords;
	/**
	 * Lowercase keys collected by readCoord in flow layout; only rows whose key is in this list
	 * act as flow sources.
	 */
	private Vector<String> selectedSources = new Vector<String>();
	/**
	 * Cached row index per polygon, filled in setPtrPolygonToRegion when myApplet is null.
	 */
	private int[] ptrPolygonToRegion;
	private int nPolVisible;

	private boolean isSelectedSource(String srcLabel) {
		return selectedSources.contains(srcLabel);
	}

	protected Vector<String> getSelectedSources() {
		return selectedSources;
	}

	@SuppressWarnings("unchecked")
	public void updateData() {
		isMapFlowLayout = this.ADVTparent.getDrawmode().equalsIgnoreCase("Flowmap");
		isMapPieLayout = this.ADVTparent.getDrawmode().equalsIgnoreCase("Piemap");
		isMapBarLayout = this.ADVTparent.getDrawmode().equalsIgnoreCase("Barchartmap");
		isMapLayout = this.ADVTparent.getDrawmode().equalsIgnoreCase("Map");
		AMC.setChart(this);
		if (!isMapLayout)
			return;

		// These compare modes read the first value of a cell; all others read the second.
		useFirst = (this.ADC.getCompareMode() == AgpDataCube.ONLY_VALUES) || (this.ADC.getCompareMode() == AgpDataCube.ONLY_PERCENT) || (this.ADC.getCompareMode() == AgpDataCube.ONLY_ABSOLUTE) || (this.ADC.getCompareMode() == AgpDataCube.ABSOLUTE_PERCENT) || (this.ADC.getCompareMode() == AgpDataCube.ONLY_GTAP)
				|| (this.ADC.getCompareMode() == AgpDataCube.NORMALISE);

		int nReg = this.ADC.getViewDimLen(1);
		if (nReg == 0) {
			return;
		}
		// one entry per region and map column; nCol counts the column groups when dimension 2 is
		// merged, which can be more than the columns of dimension 3
		int nDest = Math.max(this.ADC.getViewDimLen(3), nCol);
		String[] codes = new String[nDest * nReg];
		float[] data = new float[nDest * nReg];
		float[] curAreas = new float[nDest * nReg];
		float[] scalers = new float[nDest * nReg];
		int oldIndex = -1;
		int index = 0;
		int drawOutLine = AMC.getInt("drawOutLine");
		for (int iCol = 0; iCol < nCol; iCol++) {
			// A new table per column lets each region get one entry per column.
			AgpHashTable regions = new AgpHashTable((int) ((nReg + nDest) * 1.2 + 2), AgpHashTable.TYPE_INT);
			int oldReg = -2;
			for (int iPol = 0; iPol < nPol; iPol++) {
				int curReg = getRegionFromPolygon(iPol);
				if (curReg != -1) {
					// A polygon that belongs to the same region as the previous one skips the
					// lookup and adds its area to the entry in oldIndex.
					if (oldReg != curReg) {
						float curValue;
						if (useFirst) {
							curValue = this.dataModel.getFirstFloat(curReg, iCol);
						} else {
							curValue = this.dataModel.getSecondFloat(curReg, iCol);
						}
						// Regions with NaN or infinite values get no entry and do not update
						// oldReg.
						if (!Float.isNaN(curValue) && !Float.isInfinite(curValue)) {
							boolean store = (drawOutLine != 4);
							if (!store) {
								store = this.ADC.isSelectedWhileAllVisible(curReg);
							}
							if (store) {
								oldIndex = (int) regions.get(curReg);
								if (oldIndex == 0) {
									oldIndex = regions.put(curReg, index + 1);
									curAreas[index] = agpGeometry.getArea(iPol);
									if (agpGeometry.isHasScalers()) {
										scalers[index] = agpGeometry.getScaler(iPol);
									}
									codes[index] = this.ADC.getCodeSelRaw(1, curReg);
									if (useFirst) {
										data[index++] = this.dataModel.getFirstFloat(curReg, iCol);
									} else {
										data[index++] = this.dataModel.getSecondFloat(curReg, iCol);
									}
								} else {
									curAreas[oldIndex - 1] += (float) Math.abs(agpGeometry.getArea(iPol));
								}
							}
							oldReg = curReg;
						}
					} else {
						if (oldIndex > 0) {
							curAreas[oldIndex - 1] += (float)Math.abs(agpGeometry.getArea(iPol));
						}
					}
				}
			}
			regions = null;
		}
		AMC.setDecimalFormat(this.DF);
		this.ADVTparent.updateSupplierName();
		AMC.setData(data, curAreas, scalers, codes, index);

		// When this view drives the shared classification, other views are told about the new
		// classes.
		if (this.ADVTparent.isClassificationTarget()) {
			this.ADVTparent.getMyAgpSpread().updateClassification(AMC);
			this.ADVTparent.getMyAgpSpread().alertViewsAboutClasificationChange();
		}
		if (this.ADVTparent.getAgpHistogramWindow() != null) {
			this.ADVTparent.getAgpHistogramWindow().show(this);
		}
	}

	private int getRegionFromPolygon(int iPol){
		return getRegionFromPolygon(iPol,false);
	}
	
	/**
	 * Returns the row index for a polygon, or -1 when it has none or iPol is out of range. Outside
	 * the applet and without ini it reads the cache; otherwise it looks up the polygon's region
	 * key, and with ini it also stores the result in the cache.
	 */
	private int getRegionFromPolygon(int iPol, boolean ini) {
		if (iPol >= 0 && iPol <= nPol) {
			if (this.ADVTparent.myApplet == null && !ini) {
				return (ptrPolygonToRegion[iPol]);
			}
			String cur = agpGeometry.getRegIdToPol(iPol);			
			int iReg =regKeysHashMap.get(cur.toLowerCase());
			if (ini) ptrPolygonToRegion[iPol] = iReg;
			return (iReg);
		} else {
			return (-1);
		}
	}

	/**
	 * Fills the polygon-to-row cache and computes the bounding box of all polygons that have a
	 * row. The box starts at Integer.MAX_VALUE and Integer.MIN_VALUE, so when no polygon matches
	 * xMap stays at MAX_VALUE, which openCoord reads as no map coordinates.
	 */
	private void setPtrPolygonToRegion() {
		xMap = Integer.MAX_VALUE;
		yMap = Integer.MAX_VALUE;
		wMap = Integer.MIN_VALUE;
		hMap = Integer.MIN_VALUE;
		if (this.ADVTparent.myApplet == null) {
			ptrPolygonToRegion = new int[nPol];
		}
		for (int iPol = 0; iPol < nPol; iPol++) {
			if (this.ADVTparent.myApplet == null) {
				ptrPolygonToRegion[iPol] = getRegionFromPolygon(iPol,true);
			}
			if ((getRegionFromPolygon(iPol)) != -1) {
				Rectangle r = agpGeometry.getBounds(iPol);
				xMap = Math.min(xMap, r.x);
				yMap = Math.min(yMap, r.y);
				wMap = Math.max(wMap, r.x + r.width);
				hMap = Math.max(hMap, r.y + r.height);
			}
		}
	}

	/**
	 * Obtains a coordinate file name, from a fixed list or a file chooser that remembers the last
	 * directory and file, then reads it. Cancelling switches the view to a table. When no region
	 * matches, the user can pick another file, which calls this method again, or switch to a
	 * table.
	 */
	public void openCoord() {
		if (this.ADVTparent.getCooFile() == null) {
			if (this.ADVTparent.getMyAgpSpread().isUsePredefinedListOfCooFiles()) {
				// The chosen entry gets ".ZIP" appended to form the file name.
				String[] cooFiles = { "NUTSII", "MS", "HSMU", "USA", "RM", "RMS", "LAU2", "NUTS3" };
				String s = (String) JOptionPane.showInputDialog(null, "Choose coordinate set to use", " ", JOptionPane.INFORMATION_MESSAGE, null, cooFiles, cooFiles[0]);
				if (s == null) {
					JOptionPane.showMessageDialog(new JOptionPane(), "no file selected, view type changed to table ");
					this.ADVTparent.setDrawmode("Table");
					return;
				} else
					this.ADVTparent.setCooFile(s + ".ZIP");
			} else {
				File dir = new File(".");
				String lastFileDir = this.ADVTparent.getMyAgpSpread().getAgpGUIInterface().getProperty("AgpGDXViewer.lastCooFileDir");
				JFileChooser chooser = new JFileChooser(dir);
				if (lastFileDir != null && (new File(lastFileDir)).exists()) {
					chooser.setCurrentDirectory(new File(lastFileDir));
				}
				String lastFile = this.ADVTparent.getMyAgpSpread().getAgpGUIInterface().getProperty("AgpGDXViewer.lastCooFile");
				if (lastFile != null && (new File(lastFile)).exists()) {
					chooser.setSelectedFile(new File(lastFile));
				}
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				AgpExtFilter myExtFilter = new AgpExtFilter("zip");
				myExtFilter.setDescription("zip CAPRI geometry files");
				chooser.addChoosableFileFilter(myExtFilter);
				chooser.setDialogTitle("Choose the geometry file to load (extension should be zip");
				int returnVal = chooser.showOpenDialog(this);
				if (returnVal != JFileChooser.APPROVE_OPTION) {
					JOptionPane.showMessageDialog(new JOptionPane(), "no file selected, view type changed to table ");
					this.ADVTparent.setDrawmode("Table");
					return;
				}
				String fileName = new String((chooser.getSelectedFile().getAbsolutePath()));
				if ((chooser.getSelectedFile().exists())) {
					this.ADVTparent.setCooFile(fileName);
					this.ADVTparent.getMyAgpSpread().getAgpGUIInterface().setProperty("AgpGDXViewer.lastCooFileDir", chooser.getSelectedFile().getParent());
					this.ADVTparent.getMyAgpSpread().getAgpGUIInterface().setProperty("AgpGDXViewer.lastCooFile", chooser.getSelectedFile().getAbsolutePath());
				} else {
					JOptionPane.showMessageDialog(this, "Shape file must exist");
				}
			}
		}
		String fileName = this.ADVTparent.getCooFile();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// readCoord returns -1 when there are no rows, 1 when loading fails and 0 on success; a 1
		// is handled like a file without matching regions.
		int rc = readCoord(fileName, true);
		if (rc == -1) {
			this.ADVTparent.setCooRead(false);
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			return;
		} else if (rc != 0)
			xMap = Integer.MAX_VALUE;
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		if (xMap == Integer.MAX_VALUE) {
			this.ADVTparent.setVisible(true);
			Object[] options = { "Load other map coordinates", "Show data as table" };
			int answer = JOptionPane.showOptionDialog(
					this,
					"No map co-ordinates found: either the regions are not in the rows of the tables,\n" + "or there are no co-ordinates for these regions available in currently used COO file '"
							+ this.ADVTparent.getCooFile() + "'" + "\n\nWould like to chose another coordinate set or turn the view into a table?", "Map co-ordinate error", JOptionPane.DEFAULT_OPTION,
					JOptionPane.WARNING_MESSAGE, null, options, options[0]);
			if (answer == JOptionPane.YES_OPTION) {
				openCoord();
			} else {
				this.ADVTparent.setCooRead(false);
				this.ADVTparent.setCooFile(null);
				this.ADVTparent.setDrawmode("Table");
			}
			return;
		}
	}

	/**
	 * Loads the geometry when none is loaded or loadNew is set, then builds the key table. In flow
	 * layout, column keys go in first and map to iCol + nReg. Rows then map to their own index,
	 * added only when selected or when all rows show and outline mode is not 4. Under outline mode
	 * 4, unselected rows missing from the table are added so they can be drawn grey. With a NUTSII
	 * file, keys longer than 5 characters become their first five plus "000", so "de1234" becomes
	 * "de123000".
	 */
	private int readCoord(String fileName, boolean loadNew) {
		
		if ((agpGeometry.getnPol() == 0) || loadNew) {
			if (agpGeometry.load(fileName, this.ADVTparent.myApplet) != 0)
				return 1;
		}
		nPol = agpGeometry.getnPol();
		int nReg = this.ADC.getViewDimLen(1);
		if (nReg == 0) {
			return -1;
		}
		this.ADVTparent.setCooRead(true);
		int HashMapLength = nReg;
		int rowDim = this.ADC.getMerged(1, 0);
		Vector[] disAggs = this.ADC.getDisAggs()[rowDim];
		if (disAggs != null) {
			for (int iReg = 0; iReg < nReg; iReg++) {
				// The result is discarded; the call comes before getDataIndex is read for this
				// row.
				this.dataModel.getFirstFloat(iReg, 0);
				Vector<String> dis = disAggs[this.ADC.getDataIndex(rowDim)];
				if (dis != null) {
					HashMapLength += dis.size();
				}
			}
		}
		int nDest = this.ADC.getViewDimLen(3);
		isMapFlowLayout = this.ADVTparent.getDrawmode().equalsIgnoreCase("Flowmap");
		int colDim = this.ADC.getMerged(3, 0);
		Vector[] colDisAggs = this.ADC.getDisAggs()[colDim];
		if (isMapFlowLayout) {
			// In flow layout the table also needs room for column keys and their disaggregated
			// keys.
			HashMapLength += nCol;
			for (int iCol = 0; iCol < nDest; iCol++) {
				this.dataModel.getFirstFloat(0, iCol);
				Vector<String> dis = colDisAggs != null ? colDisAggs[this.ADC.getDataIndex(colDim)] : null;
				if (dis != null) {
					HashMapLength += dis.size();
				}
			}
		}

		boolean isNUTSII = this.ADVTparent.getCooFile().toUpperCase().contains("NUTSII");

		// Capacity is 1.2 times the expected key count plus 2, leaving room below the table's load
		// limit.
		regKeysHashMap = new AgpHashTableO((int) (HashMapLength * 1.2 + 2));
		if (isMapFlowLayout) {
			selectedSources.removeAllElements();
			for (int iCol = 0; iCol < nDest; iCol++) {
				String testKey = this.ADC.getKeySelRaw(3, iCol).toLowerCase();
				if (isNUTSII) {
					if (testKey.length() > 5) {
						testKey = (testKey.substring(0, 5)) + "000";
					}
				}
				if (regKeysHashMap.get(testKey) == -1) {
					// Adding nReg keeps destination indices clear of row indices 0 to nReg-1.
					regKeysHashMap.put(testKey, iCol + nReg);
					this.dataModel.getFirstFloat(0, iCol);
					Vector<String> dis = colDisAggs != null ? colDisAggs[this.ADC.getDataIndex(colDim)] : null;
					if (dis != null) {
						for (String s : dis) {
							regKeysHashMap.put(s.toLowerCase(), iCol + nReg);
						}
					}
					selectedSources.add(testKey);
				}
			}
		}
		// Reset to 0, so rows map to their plain row index.
		nDest = 0;
		int drawOutLine = AMC.getInt("drawOutLine");
		for (int iReg = 0; iReg < nReg; iReg++) {
			this.dataModel.getFirstFloat(iReg, 0);
			// && binds tighter than ||: a row is added when selected, or when not only the
			// selection shows and outline mode is not 4.
			if (this.ADC.isSelectedWhileAllVisible(iReg) || !this.ADC.isOnlySelectionVisible() && drawOutLine != 4) {
				String regKey = this.ADC.getKeySelRaw(1, iReg).toLowerCase();
				if (isNUTSII && regKey.length() > 5) {
					regKeysHashMap.put((regKey.substring(0, 5)) + "000", iReg + nDest);
				} else {
					regKeysHashMap.put(regKey, iReg + nDest);

					if (disAggs != null) {
						Vector<String> dis = disAggs[this.ADC.getDataIndex(rowDim)];
						if (dis != null) {
							for (String s : dis) {
								regKeysHashMap.put(s.toLowerCase(), iReg + nDest);
								if (isMapFlowLayout) {
									selectedSources.add(s.toLowerCase());
								}
							}
						}
					}
				}
				if (isMapFlowLayout) {
					selectedSources.add(regKey);
				}
			}
		}

		// Only keys not yet present are added, so rows added above keep their mapping.
		if (drawOutLine == 4) {
			for (int iReg = 0; iReg < nReg; iReg++) {
				String regKey = this.ADC.getKeySelRaw(1, iReg).toLowerCase();
				this.dataModel.getFirstFloat(iReg, 0);
				String testKey = regKey;
				if (isNUTSII) {
					if (regKey.length() > 5) {
						testKey = (regKey.substring(0, 5)) + "000";
					}
				}
				if (regKeysHashMap.get(testKey) == -1) {
					if (!this.ADC.isSelectedWhileAllVisible(iReg)) {
						regKeysHashMap.put(testKey, iReg + nDest);
						Vector<String> dis = disAggs != null ? disAggs[this.ADC.getDataIndex(rowDim)] : null;
						if (dis != null) {
							for (String s : dis) {
								regKeysHashMap.put(s.toLowerCase(), iReg + nDest);
								if (isMapFlowLayout) {
									selectedSources.add(s);
								}
							}
						}
						if (isMapFlowLayout) {
							selectedSources.add(testKey);
						}
					}
				}
			}
		}

		// With one merged row dimension and no applet, the geometry's region names become the
		// codes shown, while keys are set to the lowercase old codes so matching keeps working.
		// The condition holds when the dimension has no keys or its keys array is the same object
		// as its codes.
		if (this.ADC.getNMerged(1) == 1 && this.ADVTparent.myApplet == null) {
			int dataDim = this.ADC.getMerged(1, 0);
			String[] codes = this.ADC.getCodes(dataDim);
			if (!this.ADC.getHasKeys(dataDim) || this.ADC.getKeys(dataDim) == this.ADC.getCodes(dataDim)) {
				String[] keys = new String[codes.length];
				HashMap<String, Integer>regkeysToOriPos = new HashMap<String, Integer>();
				for (int i = 0; i < codes.length; i++) {
					keys[i] = codes[i].toLowerCase();
					regkeysToOriPos.put(keys[i], i);
				}
				this.ADC.setKeys(dataDim, keys);
				this.ADC.setHasKeys(true, dataDim);
				for (int jReg = 0; jReg < agpGeometry.getnReg(); jReg++) {
						String regKey = agpGeometry.getRegId(jReg);
						int iReg =regKeysHashMap.get(regKey.toLowerCase());
					if (iReg != -1) {
						Integer iPos = regkeysToOriPos.get(regKey.toLowerCase());
						if (iPos != null) {
							codes[iPos] = agpGeometry.getRegName(jReg);
						}
					}
				}
				keys = null;
				regkeysToOriPos = null;
			}
			codes = null;
		} else
			agpGeometry.removeRegNames();
		// The cache and bounding box depend on the key table, so this call must follow its
		// construction.
		setPtrPolygonToRegion();
		AMC.setHasPolygonScale(agpGeometry.isHasScalers());
		// A fresh array plus oldscale -1 forces the next fill to rebuild polygonsScaled.
		polygonsScaled = new Object[nPol];
		oldscale = -1.0;
		updateData();
		// Above 2000 polygons, outlines, distance circles and region labels are switched off.
		if (nPol > 2000) {
			AMC.putInt("DrawOutline", 3);
			AMC.putBoolean("ShowDistCircles", false);
			AMC.putBoolean("ShowRegionLabels", false);
		}
		return 0;
	}

	/**
	 * The option values used for the last rebuild, so a change to either option forces a new one.
	 */
	private boolean oldShrink = true;
	private boolean oldShrinkByValue = true;

	/**
	 * Rebuilds polygonsScaled only when scale moved by about 10% or more (|ln(scale/oldscale)| of
	 * at least 0.1) or a shrink option changed. From 1.0 to 1.08 gives 0.077 and keeps the old
	 * shapes; 1.0 to 1.2 gives 0.18 and rebuilds. An oldscale of -1 makes the logarithm NaN, the
	 * comparison false, and forces a rebuild. The return code of shrinkPolygon is not used here.
	 */
	private void setShrinkToPolygons() {
		if (scale == 0) {
			return;
		}
		if ((Math.abs(Math.log(scale / oldscale)) < 0.1) && oldShrink == AMC.getBoolean("UsePolygonScale") && oldShrinkByValue == AMC.getBoolean("UseShrinkByValue")) { // we've already computed them
			return;
		}
		nPolVisible = 0;
		for (int iPol = 0; iPol < nPol; iPol++) {
			if ((getRegionFromPolygon(iPol)) != -1) {
				shrinkPolygon(checkClipAndSimplify(iPol), iPol);
			}
		}
		oldShrink = AMC.getBoolean("UsePolygonScale");
		oldShrinkByValue = AMC.getBoolean("UseShrinkByValue");
		oldscale = scale;
		AMC.setNVisiblePolygons(nPolVisible);
	}

	/**
	 * Clears the polygon's entry and, when zoomed, keeps it only if its bounds touch at least one
	 * column's window in geometry coordinates; returns the bounds or null.
	 */
	private Rectangle checkClipAndSimplify(int iPol) {
		Rectangle r = agpGeometry.getBounds(iPol);
		polygonsScaled[iPol] = null;
		if (zoomMode != 0) {
			for (int iCol = 0; iCol < nCol; iCol++)
				if (mapRectsScaled[iCol] != null) {
					if (mapRectsScaled[iCol].contains(r) || mapRectsScaled[iCol].intersects(r)) {
						agpGeometry.getnPoints(iPol);
						return removeIfSmall(iPol, r);
					}
				}
			return null;
		} else {
			agpGeometry.getnPoints(iPol);
			return removeIfSmall(iPol, r);
		}

	}

	/**
	 * Drops polygons smaller than a tenth of a pixel on both sides: at scale 0.01, 9 by 9 units
	 * gives 0.9 and is dropped. Kept polygons count as visible and get their entry type.
	 */
	private Rectangle removeIfSmall(int iPol, Rectangle r) {
		if (r.width * 10 * scale < 1 && r.height * 10 * scale < 1) {
			return null;
		}
		int nPoints = agpGeometry.getnPoints(iPol);
		nPolVisible++;
		if (nPoints == 2) {
			polygonsScaled[iPol] = iPol;
		} else if (nPoints == 1 || agpGeometry.isLineString(iPol) || agpGeometry.isHole(iPol)) {
			polygonsScaled[iPol] = -iPol;
		} else
			polygonsScaled[iPol] = agpGeometry.getPolygon(iPol);
		return r;
	}

	/**
	 * Sets the mouse mode, shows the region window only in mode 3, and sets the cursor. Mode 0
	 * also resets the zoom to the whole map and forces a full redraw.
	 */
	public void zoom(int mode) {
		zoomMode = mode;
		agpMapRegionWindow = this.ADVTparent.getAgpMapRegionWindow();
		if (mode != 3) {
			AMC.putBoolean("ShowRegionWindow", false);
			if (agpMapRegionWindow != null) {
				agpMapRegionWindow.setVisible(false);
			}
			this.ADVTparent.getMyAgpSpread().rebuildWindowsMenu();
		} else {
			AMC.putBoolean("showRegionWindow", true);
			if (agpMapRegionWindow != null) {
				agpMapRegionWindow.setVisible(true);
			}
			this.ADVTparent.getMyAgpSpread().rebuildWindowsMenu();
		}

		if (mode == 0) {
			zoom = 1;
			// Centring on the bounding box makes defineZoomShift give xShift = xMap and yShift =
			// yMap.
			zoomX = (wMap - xMap) / 2.0 + xMap;
			zoomY = (hMap - yMap) / 2.0 + yMap;
			defineZoomShift();
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			oldscale = -1;
			setBi(null);
			repaint();
		} else if (mode == 3) {
			setCursor(this.ADVTparent.infoCursor);
		} else if (mode == 1) {
			setCursor(this.ADVTparent.zoomInCursor);
		} else if (mode == 4) {
			setCursor(new Cursor(Cursor.MOVE_CURSOR));
		} else
			setCursor(this.ADVTparent.zoomOutCursor);
	}

	private int minW;
	private AgpEvalExpression shrinkEvaluator = null;

	/**
	 * With ShrinkByValue set, gives each mapped polygon a scaler of |value| divided by area,
	 * keeping the largest over all columns. Without a shrink expression the scalers are divided by
	 * the largest one and floored at 0.2, so 5, 2 and 0.5 become 1.0, 0.4 and 0.2. minW ends as
	 * half of the smallest polygon side.
	 */
	private void determineShrink() {
		if (!AMC.getBoolean("ShrinkByValue")) {
			return;
		}
		// Float.MIN_VALUE is the smallest positive float, so maxScale starts just above zero.
		float maxScale = Float.MIN_VALUE;
		float minScale = Float.MAX_VALUE;
		minW = Integer.MAX_VALUE;
		// Twice the scale gives |ln 0.5| = 0.69, which forces setShrinkToPolygons to rebuild with
		// the new scalers.
		oldscale = 2 * scale;
		for (int iPol = 0; iPol < nPol; iPol++) {
			int iReg = getRegionFromPolygon(iPol);
			if (iReg == -1) {
				continue;
			}
			minW = Math.min(minW, agpGeometry.getBounds(iPol).width);
			minW = Math.min(minW, agpGeometry.getBounds(iPol).height);
			for (int iCol = 0; iCol < nCol; iCol++) {
				float curVal = this.dataModel.getFirstFloat(iReg, iCol);
				if (!AMC.get("ShrinkEvaluator").isEmpty()) {
					if (shrinkEvaluator == null) {
						shrinkEvaluator = new AgpEvalExpression(this.ADVTparent.getAgpDataCube(), AMC.get("ShrinkEvaluator"));
					}
					curVal = shrinkEvaluator.evaluate(curVal);
				}
				float curScale = (Math.abs(curVal) / agpGeometry.getArea(iPol));
				if (curScale != 0) {
					minScale = Math.min(minScale, curScale);
				}
				// Column 0 always writes its scaler; later columns write only a larger one.
				if (curScale > agpGeometry.getScaler(iPol) || iCol == 0) {
					agpGeometry.setScaler(iPol, curScale);
					maxScale = Math.max(maxScale, curScale);
				}
			}
		}
		// With a shrink expression the evaluated ratio is used as the scaler directly, without
		// normalising.
		if (!AMC.get("ShrinkEvaluator").isEmpty()) {
			maxScale = 1;
		}
		if (AMC.get("ShrinkEvaluator").isEmpty()) {
			for (int iPol = 0; iPol < nPol; iPol++) {
				int iReg = getRegionFromPolygon(iPol);
				if (iReg == -1)
					continue;
				float curScale = Math.max(0.2f, agpGeometry.getScaler(iPol) / maxScale);
				agpGeometry.setScaler(iPol, curScale);
			}
		}
		minW = minW / 2;

	}

	/**
	 * Shrinks a polygon in place around its centroid by its scaler. It returns -1 when not
	 * applied, 1 when left unchanged (NaN scaler or above 0.975), -2 when the polygon is removed,
	 * and 2 when it is shrunk.
	 */
	private int shrinkPolygon(Rectangle r, int iPol) {
		if (!AMC.getBoolean("UsePolygonScale") && !AMC.getBoolean("UseShrinkByValue")) {
			return -1;
		}
		if (Float.isNaN(agpGeometry.getScaler(iPol))) {
			return 1;
		}
		if (agpGeometry.isHole(iPol)) {
			return -1;
		}
		Object polCur = polygonsScaled[iPol];
		if (polCur == null) {
			return -1;
		}
		int nPoints = 2;
		if (polCur instanceof Polygon) {
			nPoints = ((Polygon) polCur).npoints;
		}
		// This exact scaler value marks a polygon to hide; it leaves the visible count and is not
		// drawn.
		if (agpGeometry.getScaler(iPol) == 0.000001f) {
			nPolVisible--;
			polygonsScaled[iPol] = null;
			return -2;
		}
		if (agpGeometry.getScaler(iPol) > 0.975) {
			return 1;
		}
		float curScale;
		// Plain shrink by value uses the scaler as a side factor; otherwise its square root is
		// used, so area scales by the scaler: 0.25 halves each side.
		if (AMC.getBoolean("ShrinkByValue") && AMC.getBoolean("UseShrinkByValue") && AMC.get("ShrinkEvaluator").isEmpty()) {
			curScale = agpGeometry.getScaler(iPol);
		} else {
			curScale = (float) Math.sqrt(agpGeometry.getScaler(iPol));
		}
		// A polygon that would be under half a pixel on both sides is removed.
		if (r.width * 2 * scale * curScale < 1 && r.height * 2 * scale * curScale < 1) {
			nPolVisible--;
			polygonsScaled[iPol] = null;
			return -2;
		}
		if (nPoints > 2) {
			Polygon p = (Polygon) polCur;
			float centroidX, centroidY;
			float curScaleX = curScale;
			float curScaleY = curScale;
			// Shrink by value without an expression shrinks only the shorter side, and not below
			// minW: width 40, height 100, factor 0.2 and minW 10 give scaleX = max(0.2, 0.25), a
			// width of 10.
			if (AMC.getBoolean("ShrinkByValue") && AMC.get("ShrinkEvaluator").isEmpty()) {
				if (p.getBounds().width < p.getBounds().height) {
					curScaleY = 1.0f;
					curScaleX = Math.max(curScaleX, ((float) minW) / p.getBounds().width);
				} else {
					curScaleX = 1.0f;
					curScaleY = Math.max(curScaleY, ((float) minW) / p.getBounds().height);
				}
			}
			// c*(1-s) + x*s equals c + (x-c)*s, so the centroid stays put: c 100, x 140, s 0.5
			// gives 120.
			centroidX = agpGeometry.getCentroidX(iPol) * (1 - curScaleX);
			centroidY = agpGeometry.getCentroidY(iPol) * (1 - curScaleY);
			for (int i = 0; i < p.npoints; i++) {
				p.xpoints[i] = (int) (centroidX + p.xpoints[i] * curScaleX);
				p.ypoints[i] = (int) (centroidY + p.ypoints[i] * curScaleY);
			}
			// Polygon caches its bounds, so it must be invalidated after its points change or
			// contains and getBounds use stale values.
			p.invalidate();
			return 2;
		}
		return 2;
	}

	/**
	 * Start index for the hit test in getMouseRegion.
	 */
	private int iPolOld = 0;

	/**
	 * Returns row and column index of region for the given point
	 */
	private Point getMouseRegion(Component c, Point pe) {
		// Maps a mouse point through the inverse of fillPolygons' transform for each column, last
		// column first, and returns (row, column) of the first entry containing it, or (-1, 0).
		// The search widens from iPolOld in both directions; non-Polygon entries are tested by
		// their bounds.
		Point p = SwingUtilities.convertPoint(c, pe, this);
		int x = (int) (p.x / sx) - xr;
		int y = (int) (p.y / sy) - yr;
		for (int iCol = nCol - 1; iCol > -1; iCol--) {
			// Inverse of the translate and scale in fillPolygons: geometry x = (logical x -
			// (xScale - xShift*scaleX)) / scaleX.
			int x1 = (int) ((x / scaleX) - ((xScale[iCol] - xShift * scaleX) / scaleX));
			int y1 = (int) ((y / scaleY) - ((yScale[iCol] - yShift * scaleY) / scaleY));
			for (int iDist = 0; iDist < nPol; iDist++) {
				for (int iMove = 0; iMove < 2; iMove++) {
					int testPol;
					if (iMove == 0) {
						testPol = iPolOld + iDist;
					} else {
						testPol = iPolOld - iDist;
					}
					if ((testPol) < nPol && (testPol) > -1 && polygonsScaled[testPol] != null) {
						int curReg = getRegionFromPolygon(testPol);
						if (curReg != -1) {
							Shape s;
							if (polygonsScaled[testPol] instanceof Polygon) {
								s = (Polygon) polygonsScaled[testPol];
							} else {
								s = agpGeometry.getBounds(testPol);
							}
							if (s.contains(x1, y1)) {
								return (new Point(curReg, iCol));
							}
						}
					}
				}
			}

		}
		return (new Point(-1, 0));
	}

	private int curRegInfo = 0;
	private int lastRegInfo = -1;

	/**
	 * With the region window shown, sends the row under the mouse, or -1, to the window and moves
	 * the XOR highlight; right-button events are ignored.
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
		if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) == MouseEvent.BUTTON3_MASK) {
			return;
		}
		agpMapRegionWindow = this.ADVTparent.getAgpMapRegionWindow();
		if (agpMapRegionWindow != null && AMC.getBoolean("ShowRegionWindow")) {
			Point rowCol = getMouseRegion((Component) e.getSource(), new Point(e.getX(), e.getY()));
			if (rowCol.x != -1) {
				// The value is discarded; the call comes before newData for the same cell.
				this.dataModel.getFirstFloat(rowCol.x, rowCol.y);
				agpMapRegionWindow.newData(rowCol.x);
			} else {
				agpMapRegionWindow.newData(-1);
			}
			curRegInfo = rowCol.x;
			// highlight does nothing when the region did not change; lastRegInfo is updated only
			// after all columns are done.
			for (int iCol = 0; iCol < nCol; iCol++)
				highlight(iCol);
			lastRegInfo = curRegInfo;
		}
	}

	/**
	 * Outlines the previous and current regions with a 4 unit stroke in XOR mode. Drawing the same
	 * outline twice in XOR restores the pixels, so the previous highlight vanishes as the new one
	 * appears.
	 */
	private void highlight(int iCol) {
		if (curRegInfo == lastRegInfo)
			return;
		Graphics2D g = (Graphics2D) getGraphics();
		g.scale(sx, sy);
		g.setClip(null);
		g.setClip(mapRects[iCol]);
		g.translate(xScale[iCol] - xShift * scaleX, yScale[iCol] - yShift * scaleY);
		g.scale(scaleX, scaleY);
		g.setStroke(new BasicStroke(4f));
		int drawOutLine = AMC.getInt("DrawOutline");
		for (int iPol = 0; iPol < nPol; iPol++) {
			if (polygonsScaled[iPol] != null) {
				if (getRegionFromPolygon(iPol) == lastRegInfo || (getRegionFromPolygon(iPol)) == curRegInfo) {
					int curReg = getRegionFromPolygon(iPol);
					if (drawOutLine == 0) {
						g.setXORMode(Color.cyan);
					} else if (this.ADC.isSelectedWhileAllVisible(curReg) && !this.ADC.isOnlySelectionVisible() && drawOutLine == 1) {
						g.setXORMode(Color.black);
					} else {
						float curValue;
						if (useFirst) {
							curValue = this.dataModel.getFirstFloat(curReg, iCol);
						} else {
							curValue = this.dataModel.getSecondFloat(curReg, iCol);
						}
						if (!Float.isNaN(curValue) && !Float.isInfinite(curValue) && isMapLayout) {
							g.setXORMode(AMC.colorForValue(curValue));
						} else {
							g.setXORMode(Color.white);
						}
					}
					if (polygonsScaled[iPol] instanceof Polygon) {
						g.drawPolygon((Polygon) polygonsScaled[iPol]);
					} else {
						// Non-Polygon entries are drawn as their bounds shrunk by the square root
						// of the scaler around the same centre.
						Rectangle r = agpGeometry.getBounds(iPol);
						float curScale = (float) Math.sqrt(agpGeometry.getScaler(iPol));
						r.x += (r.width * (1.0 - curScale) / 2);
						r.y += (r.height * (1.0 - curScale) / 2);
						r.width = (int) (r.width * curScale);
						r.height = (int) (r.height * curScale);
						g.drawRect(r.x, r.y, r.width, r.height);
					}
				}
			}
		}
		g.dispose();
	}

	boolean isDraggingLegend = false;
	private Point startDragPoint = new Point();
	private Point endDragPoint = new Point();
	private Point start = null, end = null;

	/**
	 * In mode 1 starts a rubber band at the pixel point. In mode 4, or inside the legend, it
	 * records the start for panning or for dragging the legend outline.
	 */
	public void mousePressed(MouseEvent e) {
		if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) == MouseEvent.BUTTON3_MASK) {
			return;
		}
		Point p = SwingUtilities.convertPoint((Component) e.getSource(), new Point(e.getX(), e.getY()), this);
		int x = (int) (p.x / sx) - xr;
		int y = (int) (p.y / sy) - yr;
		if (zoomMode == 1) {
			x = p.x;
			y = p.y;
			currentRect = new Rectangle(x, y, 0, 0);
			rectToDraw = null;
			updateDrawableRect(getWidth(), getHeight());
		} else if (zoomMode == 4 || colorLegend.contains(x, y)) {
			start = SwingUtilities.convertPoint((Component) e.getSource(), new Point(e.getX(), e.getY()), this);
			// Converts pixels into geometry-sized units with *sx/scale, matching the conversion of
			// the end point in mouseReleased.
			startDragPoint.x = (int) ((start.x * sx) / scale);
			startDragPoint.y = (int) ((start.y * sy) / scale);
			isDraggingLegend = colorLegend.contains(x, y);
			if (isDraggingLegend) {
				currentRect = new Rectangle(colorLegend);
				currentRect.setSize((int) (colorLegend.width * sx), (int) (colorLegend.height * sy));
				rectToDraw = null;
				updateDrawableRect(getWidth(), getHeight());
			}
		}
	}

	public void mouseDragged(MouseEvent e) {
		if (zoomMode != 1 && zoomMode != 4 && !isDraggingLegend) {
			return;
		}
		if (zoomMode == 1) {
			updateSize(e);
		}
		end = SwingUtilities.convertPoint((Component) e.getSource(), new Point(e.getX(), e.getY()), this);
		if (zoomMode == 4) {
			Graphics2D ng2D = (Graphics2D) this.getGraphics();
			// While panning, only the cached image is redrawn at the drag offset; the map is not
			// rebuilt until release.
			ng2D.drawImage(getBi(), end.x - start.x, end.y - start.y, this);
		} else if (isDraggingLegend) {
			currentRect.setLocation(end);
			updateDrawableRect(getWidth(), getHeight());
			paintComponent(this.getGraphics());
		}
	}

	/**
	 * In mode 1, zooms to the rubber band: its centre picks the column and the new zoom centre,
	 * and its size relative to the column area sets the factor. In mode 4, moves the zoom centre
	 * by the drag distance. Then it forces a full redraw.
	 */
	public void mouseReleased(MouseEvent e) {
		if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) == MouseEvent.BUTTON3_MASK) {
			return;
		}
		if (zoomMode != 1 && zoomMode != 4 && !isDraggingLegend) {
			return;
		}
		// A press on the legend only opens the options (mouseClicked); it does not zoom.
		if (isDraggingLegend) {
			isDraggingLegend = false;
			currentRect = null;
			return;
		}
		endDragPoint = SwingUtilities.convertPoint((Component) e.getSource(), new Point(e.getX(), e.getY()), this);
		if (zoomMode != 4) {
			updateSize(e);
			int x, y;
			x = currentRect.x + currentRect.width / 2;
			y = currentRect.y + currentRect.height / 2;
			x = (int) (x / sx) - xr;
			y = (int) (y / sy) - yr;
			for (int iCol = 0; iCol < nCol; iCol++) {
				if (mapRects[iCol].contains(x, y)) {
					zoomX = (int) (((x - xScale[iCol]) * sx / scale) + xShift);
					zoomY = (int) (((y - yScale[iCol]) * sy / scale) + yShift);
				}
			}
			// A band under 2 pixels counts as a click and divides zoom by 1.25, enlarging the map
			// 1.25 times. Otherwise, with one column, a 325 by 380 band gives min(325/651,
			// 380/760) ≈ 0.5, which halves zoom and doubles the scale.
			if (currentRect.width < 2 || currentRect.height < 2) {
				zoom /= 1.25;
			} else {
				zoom = zoom * (Math.min((float) currentRect.width / ((xMaxp - xOffset - xOffset / 20) / nCol), (currentRect.height / (yMaxp - 240 * (yMaxp / 1000f)))));
			}
			defineZoomShift();
		} else {
			endDragPoint.x = (int) ((endDragPoint.x * sx) / scale);
			endDragPoint.y = (int) ((endDragPoint.y * sy) / scale);
			// Subtracting the drag distance moves the centre against the pointer, so the map
			// follows the mouse.
			zoomX = zoomX - (endDragPoint.x - startDragPoint.x);
			zoomY = zoomY - (endDragPoint.y - startDragPoint.y);
		}
		defineZoomShift();
		oldscale = -1;
		setBi(null);
		repaint();
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Inside the legend in map layout, opens the map options dialog. In mode 3, toggles the
	 * clicked row's selection unless only the selection is visible. Modes 1 and 4 are handled by
	 * press and release. Remaining non-zero modes zoom out 1.25 times around the clicked point in
	 * the column hit.
	 */
	public void mouseClicked(MouseEvent e) {
		if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) == MouseEvent.BUTTON3_MASK) {
			return;
		}
		Point p = SwingUtilities.convertPoint((Component) e.getSource(), new Point(e.getX(), e.getY()), this);
		int x = (int) (p.x / sx) - xr;
		int y = (int) (p.y / sy) - yr;
		if (nPol == 0) {
			return;
		}
		if (colorLegend.contains(x, y) && isMapLayout) {
			AgpMapDLG AMD = new AgpMapDLG(AMC, this.ADVTparent);
			AMD.setFont(this.ADVTparent.getFont());
			AMD.show(this);
		} else if (zoomMode == 3) {
			if (this.ADC.isOnlySelectionVisible()) {
				return;
			}
			p = getMouseRegion((Component) e.getSource(), new Point(e.getX(), e.getY()));
			if (p.x != -1) {
				this.ADC.switchSelection(1, p.x);
				this.ADC.computeViewDimLens();
				this.ADVTparent.verticalUpdate();
				return;
			}
			return;
		} else if (zoomMode == 1 || zoomMode == 4) {
			return;
		} else if (zoomMode != 0) {
			for (int iCol = 0; iCol < nCol; iCol++) {
				if (mapRects[iCol].contains(x, y)) {
					if (zoomMode == 1) {
						zoom /= 1.25;
					} else {
						zoom *= 1.25;
					}
					zoomX = (int) (((x - xScale[iCol]) * sx / scale) + xShift);
					zoomY = (int) (((y - yScale[iCol]) * sy / scale) + yShift);
					defineZoomShift();
					oldscale = -1;
					setBi(null);
					repaint();
				}
			}
		}
	}

	/**
	 * Rubber band in pixels, whose width and height turn negative when dragged up or left;
	 * rectToDraw is the normalised copy.
	 */
	private Rectangle currentRect = null;
	private Rectangle rectToDraw = null;
	private Rectangle previousRectDrawn = new Rectangle();
	/**
	 * Geometry-to-logical scale set in fillPolygons, reused by the mouse mapping and highlight.
	 */
	private double scaleX, scaleY;

	private void updateSize(MouseEvent e) {
		Point p = SwingUtilities.convertPoint((Component) e.getSource(), new Point(e.getX(), e.getY()), this);
		int x = p.x;
		int y = p.y;
		currentRect.setSize(x - currentRect.x, y - currentRect.y);
		updateDrawableRect(getWidth(), getHeight());
		paintComponent(this.getGraphics());
	}

	/**
	 * Draws only the XOR rubber band; the map itself is drawn in paint. Redrawing the previous
	 * rectangle in XOR erases it before the new one is drawn.
	 */
	protected void paintComponent(Graphics g) {
		if (currentRect != null) {
			g.setXORMode(Color.white);
			g.drawRect(previousRectDrawn.x, previousRectDrawn.y, previousRectDrawn.width - 1, previousRectDrawn.height - 1);
			g.setXORMode(Color.white);
			g.drawRect(rectToDraw.x, rectToDraw.y, rectToDraw.width - 1, rectToDraw.height - 1);
		}
	}

	/**
	 * Normalises negative sizes and clips to the component: x 100 with width -30 becomes x 71,
	 * width 30. The old rectangle goes into previousRectDrawn so paintComponent can erase it.
	 */
	private void updateDrawableRect(int compWidth, int compHeight) {
		int x = currentRect.x;
		int y = currentRect.y;
		int width = currentRect.width;
		int height = currentRect.height;
		if (width < 0) {
			width = 0 - width;
			x = x - width + 1;
			if (x < 0) {
				width += x;
				x = 0;
			}
		}
		if (height < 0) {
			height = 0 - height;
			y = y - height + 1;
			if (y < 0) {
				height += y;
				y = 0;
			}
		}
		if (x + width > compWidth) {
			width = compWidth - x;
		}
		if (y + height > compHeight) {
			height = compHeight - y;
		}
		if (rectToDraw != null) {
			previousRectDrawn.setBounds(rectToDraw.x, rectToDraw.y, rectToDraw.width, rectToDraw.height);
			rectToDraw.setBounds(x, y, width, height);
		} else {
			rectToDraw = new Rectangle(x, y, width, height);
		}
	}

	/**
	 * Area of the last fill, reused by the progress repaint in fillPolygons.
	 */
	private int y2 = 0, x2 = 0, w2 = 0, h2 = 0;

	/**
	 * Draws one column: fills each region's polygons in its class or layout colour, draws outlines
	 * by outline mode, paints holes white, then draws rivers, the layout overlay, region labels
	 * and point labels.
	 */
	private void fillPolygons(int iCol) {
		Graphics2D ng1;
		// On screen a copy is used, so one column's translation and scale do not carry over to the
		// next. When printing, the target Graphics is drawn on directly, and its transform, clip,
		// font and stroke are put back at the end.
		if (!isPrinting)
			ng1 = (Graphics2D) ng.create();
		else
			ng1 = ng;
		AffineTransform oldTransform = ng1.getTransform();
		Shape oldClip = ng1.getClip();
		Font oldFont = ng1.getFont();
		Stroke oldStroke = ng1.getStroke();
		if (!AMC.getBoolean("UseRenderQuality")) {
			ng1.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
			ng1.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			ng1.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
			ng1.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
			ng1.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
		}
		ng1.setClip(null);
		if (zoomMode != 0) {
			ng1.setClip(mapRects[iCol]);
		} else
			ng1.setClip(null);
		// ng already carries sx and sy, so dividing here makes the net pixel scale equal to scale.
		scaleX = scale / sx;
		scaleY = scale / sy;
		// A geometry point x lands at xScale + (x - xShift)*scaleX in logical units.
		ng1.translate(xScale[iCol] - xShift * scaleX, yScale[iCol] - yShift * scaleY);
		ng1.scale(scaleX, scaleY);
		float curValue = 0, curScale;
		int curReg = 0;
		boolean found = true;
		Rectangle r = null;
		int oldReg = -1;
		Color fillColor = null, outLineColor = null;
		long start = System.currentTimeMillis();
		long current;
		boolean usePolygonScale = AMC.getBoolean("UsePolygonScale");
		for (int iPol = 0; iPol < nPol; iPol++) {
			if (agpGeometry.isHole(iPol))
				continue;
			Object p = polygonsScaled[iPol];
			if (p == null) {
				continue;
			}
			curReg = getRegionFromPolygon(iPol);
			if (curReg == -1)
				continue;
			// Every 10000th polygon, if 500 ms have passed, the partly drawn image is shown; the
			// cached image already has this size, so the nested fill only copies it.
			if (paintMode == 1 && iPol % 10000 == 1) {
				current = System.currentTimeMillis();
				if (current - start > 500) {
					paintImmediately(x2, y2, w2, h2);
					start = current;
				}
			}
			// When zoomed, polygons whose bounds miss the column window are skipped.
			if (zoomMode != 0) {
				r = agpGeometry.getBounds(iPol);
				found = mapRectsScaled[iCol].contains(r);
				if (!found) {
					found = mapRectsScaled[iCol].intersects(r);
				}
				if (!found) {
					continue;
				}
			}
			if (!(p instanceof Polygon)) {
				if (zoomMode == 0) {
					r = agpGeometry.getBounds(iPol);
				}
				if (usePolygonScale) {
					curScale = (float) Math.sqrt(agpGeometry.getScaler(iPol));
					r.x += r.width * (1.0 - curScale) / 2;
					r.y += r.height * (1.0 - curScale) / 2;
					r.width = (int) (r.width * curScale);
					r.height = (int) (r.height * curScale);
				}
			}
		
			int drawOutLine = AMC.getInt("drawOutLine");
			

			// Colours are worked out only when the region changes, so consecutive polygons of one
			// region reuse them.
			if (oldReg != curReg) {
				fillColor = null;
				if (isMapLayout) {
					if (useFirst) {
						curValue = this.dataModel.getFirstFloat(curReg, iCol);
					} else {
						curValue = this.dataModel.getSecondFloat(curReg, iCol);
					}
				} else {
					curValue = Float.NaN;
				}
				// Under outline mode 4, unselected regions are grey while all rows show.
				if (drawOutLine == 4 && !this.ADC.isOnlySelectionVisible() && !this.ADC.isSelectedWhileAllVisible(curReg)) {
					fillColor = Color.gray;
				}
				if (fillColor == null) {
					// Flow maps colour by region, pie and bar maps use a grey shade by region, and
					// plain maps use the class colour or white for NaN and infinite values.
					if (isMapFlowLayout) {
						fillColor = AgpGUIColors.getColor(getRegionFromPolygon(iPol));
					} else if (isMapPieLayout || isMapBarLayout) {
						fillColor = AgpGUIColors.getColorGray(getRegionFromPolygon(iPol));
					} else {
						if (Float.isNaN(curValue) || Float.isInfinite(curValue)) {
							fillColor = Color.white;
						} else
							fillColor = AMC.colorForValue(curValue);
					}
				}
			}
			ng1.setColor(fillColor);
			if (p instanceof Polygon) {
				ng1.fillPolygon((Polygon) p);
				if (drawOutLine == 3) {
					ng1.drawPolygon((Polygon) p);
				}
			} else {
				ng1.fillRect(r.x, r.y, r.width, r.height);
				if (drawOutLine == 3) {
					ng1.drawRect(r.x, r.y, r.width, r.height);
				}
			}
			if (oldReg != curReg) {
				outLineColor = null;
				// Selected regions get a cyan outline in modes 0 and 1 of plain maps; otherwise
				// modes 0 and 4, and every non-map layout, get black; other cases draw no outline
				// here.
				if ((drawOutLine == 0 || drawOutLine == 1 || drawOutLine == 4) && (isMapLayout) && (!this.ADC.isOnlySelectionVisible()) && (drawOutLine == 1 || drawOutLine == 0)
						&& this.ADC.isSelectedWhileAllVisible(curReg)) {
					outLineColor = Color.cyan;
				}
				if (outLineColor == null && (drawOutLine == 0 || drawOutLine == 4 || !isMapLayout)) {
					outLineColor = Color.black;
				}
			}
			if (outLineColor != null) {
				ng1.setColor(outLineColor);
				if (p instanceof Polygon) {
					ng1.drawPolygon((Polygon) p);
				} else
					ng1.drawRect(r.x, r.y, r.width, r.height);
			}
			oldReg = curReg;
			r = null;

		}
		// Holes are painted white after all fills so they cut through the regions beneath.
		ng1.setColor(Color.white);
		for (int iPol = 0; iPol < nPol; iPol++) {
			if (!agpGeometry.isHole(iPol))
				continue;
			Object p = polygonsScaled[iPol];
			if (p == null || !(p instanceof Polygon)) {
				continue;
			}
			ng1.fillPolygon((Polygon) p);
			ng1.drawPolygon((Polygon) p);
		}

		if (AMC.getBoolean("ShowRivers")) {
			float oldScaler = 0;
			
			ng1.setColor(AgpGUIColors.LIGHT_BLUE);
			for (int iPol = 0; iPol < nPol; iPol++) {
				if (agpGeometry.isLineString(iPol)) {
					float scaler = agpGeometry.getScaler(iPol);
					if (scaler >= AMC.getInt("RiverMinWidth")) {
						if (oldScaler != scaler) {
							// Dividing by scale cancels the map transform, so a river is
							// scaler*0.25 pixels wide: a scaler of 8 gives 2 pixels.
							BasicStroke s = new BasicStroke((float)(scaler*0.25/scale));
							ng1.setStroke(s);
							oldScaler = scaler;
						}
						int nPoint = agpGeometry.getnPoints(iPol);
						int first = agpGeometry.getStartPoint(iPol);
						int lastX = agpGeometry.getxPoint(first);
						int lastY = agpGeometry.getyPoint(first);
						for (int iPnt = first + 1; iPnt < (first + nPoint); iPnt++) {
							int curX = agpGeometry.getxPoint(iPnt);
							int curY = agpGeometry.getyPoint(iPnt);
							ng1.drawLine(lastX, lastY, curX, curY);
							lastX = curX;
							lastY = curY;
						}
					}
				}
			}
		}

		// Overlays come after the fills; bar charts are drawn once, in column 0.
		if (isMapFlowLayout) {
			drawFlowMap(ng1, iCol);
		} else if (isMapPieLayout) {
			drawPieCharts(ng1, iCol);
		} else if (isMapBarLayout && iCol == 0) {
			drawBarCharts(ng1, mapRectsScaled[iCol]);
		}

		fillRegName(ng1, iCol);
		// Point features with one point and a scaler of at least MinCitySize are drawn as red
		// circles with their key, but only when they lie inside a drawn polygon. The font size is
		// in geometry units: scale 0.5 and a label size of 10 give ceil(200*10/100) = 20.
		if (AMC.getBoolean("ShowPointLabels")) {
			BasicStroke s = new BasicStroke(1f);
			ng1.setStroke(s);
			double scale = Math.max(scaleX, scaleY);
			int fontSize = (int) Math.ceil(100 / scale * AMC.getDouble("FontSizeForLabels") / 100.0);
			if (AMC.getBoolean("ShowRegionLabels")) {
				fontSize = Math.max(fontSize, regNameFontSize);
			}
			Font font = new Font("Arial", Font.BOLD, fontSize);
			ng1.setFont(font);
			ng1.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
			ng1.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			ng1.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
			ng1.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
			ng1.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
			float minScale = agpGeometry.getMinScale();
			float maxScale = agpGeometry.getMaxScale();
			for (int iPol = 0; iPol < nPol; iPol++) {
				if (agpGeometry.getnPoints(iPol) == 1) {
					curScale = agpGeometry.getScaler(iPol);
					if (curScale >= AMC.getDouble("MinCitySize")) {
						int x = agpGeometry.getCentroidX(iPol);
						int y = agpGeometry.getCentroidY(iPol);
						boolean drawPoint = false;
						Point pnt = new Point(x,y);
						for (int jPol = 0; jPol < nPol&&!drawPoint;jPol++){
							curReg = getRegionFromPolygon(jPol);
							if (curReg != -1){
								Object p = polygonsScaled[jPol];
								if (p != null){
									if (p instanceof Polygon){
										drawPoint = ((Polygon)p).contains(pnt);
									}else if (p instanceof Rectangle){
										drawPoint = ((Rectangle)p).contains(pnt);
									}
								}
							}
						}
						if (drawPoint){
							String label = agpGeometry.getRegIdToPol(iPol);
							// The radius grows with the fourth root of the normalised scaler:
							// 0.0625 gives 0.5, so 5/scale units, which is 5 pixels.
							int radius = (int) Math.ceil(10 / scale * Math.sqrt(Math.sqrt((curScale - minScale) / (maxScale - minScale))));
							ng1.setColor(Color.red);
							ng1.fillOval(x - radius, y - radius, 2 * radius, 2 * radius);
							ng1.setColor(Color.black);
							ng1.drawOval(x - radius, y - radius, 2 * radius, 2 * radius);
							ng1.drawString(label, x + radius / 2, y - radius / 2);
						}
					}
				}
			}
		}

		// Restoring matters when printing, where ng1 is the caller's Graphics itself.
		ng1.setTransform(oldTransform);
		ng1.setClip(oldClip);
		ng1.setFont(oldFont);
		ng1.setStroke(oldStroke);
	}

	/**
	 * Last region label font size; point labels use it as their minimum.
	 */
	int regNameFontSize = 0;

	/**
	 * Draws region labels at the position chosen for each region's polygon, with a font sized from
	 * the largest label area. Labels start centred on their anchor and may be moved by
	 * PositionMinimizer (positive distWeight) or AgpMapLabeller (negative). They are drawn with an
	 * optional shadow, word breaks and cell numbers.
	 */
	private void fillRegName(Graphics2D ng1, int iCol) {
		if (!AMC.getBoolean("ShowRegionLabels")) {
			return;
		}


		double Awidth = 100.0, Aheight = 100.0;
		Vector<Integer> VLPolygons = null;

		if (VLPolygons == null) {
			VLPolygons = AgpGeometryUtils.getVectorOfLargePolygonsPerRegion(ptrPolygonToRegion, polygonsScaled);

			Point2D MaxRecforLabeling = AgpGeometryUtils.getMaxRecforLabeling(polygonsScaled, VLPolygons);
			Awidth = MaxRecforLabeling.getX();
			Aheight = MaxRecforLabeling.getY();

			ng1.setColor(Color.black);
			// The font is a percentage of the label area width: 300 and 5 give 15; a result of 0
			// falls back to 10.
			regNameFontSize = (int) (Awidth * AMC.getDouble("FontSizeForLabels") / 100.0);
			if (regNameFontSize == 0) {
				regNameFontSize = 10;
			}
			Font font = new Font("Arial", Font.PLAIN, regNameFontSize);
			ng1.setFont(font);
			ng1.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
			ng1.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			ng1.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
			ng1.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
			ng1.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);

		}
		if (VLPolygons == null)
			return;
		Rectangle2D.Float[] bounds = new Rectangle2D.Float[nPol];
		Point2D.Double mass;
		Point p;

		for (int iPol=0; iPol<nPol; iPol++) {
			if (polygonsScaled[iPol] == null) {
				continue;
			}

			mass = null;
			if (VLPolygons.contains(iPol)) {
				if (polygonsScaled[iPol] instanceof Polygon) {
					mass = getLabelPositionForPolygon(iPol, VLPolygons);
				} else {
					p = agpGeometry.getCentroid(iPol);
					mass = new Point2D.Double(p.x, p.y);
				}
			}

			if (mass != null) {
				String label = getLabel(getRegionFromPolygon(iPol));
				bounds[iPol] = (Rectangle2D.Float) ng1.getFontMetrics().getStringBounds(label, ng1);
				bounds[iPol].x += mass.x;
				// center the label horizontally on the position
				bounds[iPol].x -= bounds[iPol].width / 2;
				bounds[iPol].y += mass.y;
			} else {
				bounds[iPol] = null;
			}
		}

		double distWeight = AMC.getDouble("distWeight");
		if (distWeight > 0) {
			// bounds is passed in and read again below; the minimizer object itself is not kept.
			new PositionMinimizer(bounds, distWeight, AMC.getDouble("fudge"));

		} else if (distWeight < 0) {
			// The labeller runs up to three times, repeating only while it returns true.
			if (AgpMapLabeller.setLabels(bounds, polygonsScaled)) {
				if (AgpMapLabeller.setLabels(bounds, polygonsScaled)) {
					AgpMapLabeller.setLabels(bounds, polygonsScaled);
				}
			}
		}

		for (int iPol=0; iPol<nPol; iPol++) {
			if (bounds[iPol] == null) {
				continue;
			}
			int curReg = getRegionFromPolygon(iPol);

			Rectangle2D polBounds = null;
			if (polygonsScaled[iPol] instanceof Polygon) {
				polBounds = ((Polygon) polygonsScaled[iPol]).getBounds2D();
			} else {
				polBounds = bounds[iPol];
			}
			String label = getLabel(curReg);
			Rectangle2D.Float f = (Rectangle2D.Float) ng1.getFontMetrics().getStringBounds(label, ng1);
			// XForLabels and YForLabels shift the anchor by a percentage of the label area.
			int x = (int) (bounds[iPol].getMinX() - Awidth * AMC.getInt("XForLabels") / 100.0);
			int y = (int) (bounds[iPol].getMaxY() - Aheight * AMC.getInt("YForLabels") / 100.0);
			if (AMC.getBoolean("LabelShadow")) {
				// 2/scale geometry units is a 2 pixel shadow offset.
				x += 2 / scale;
				y += 2 / scale;
				ng1.setColor(Color.DARK_GRAY);
				// A label wider than its polygon is split at spaces. y first moves up one line per
				// word, and each line is centred and moves y down before drawing, so "a b c" takes
				// three lines that end near the anchor.
				if (AMC.getBoolean("breakRegionLabels") && f.width > polBounds.getWidth()) {
					int count = label.length() - label.replace(" ", "").length();
					y -= (ng1.getFontMetrics().getHeight() * (count + 1));
					for (String line : label.split(" ")) {
						f = (Rectangle2D.Float) ng1.getFontMetrics().getStringBounds(line, ng1);
						int offset = (int) (f.width - bounds[iPol].width) / 2;
						ng1.drawString(line, x - offset, y += ng1.getFontMetrics().getHeight());
					}
				} else {
					ng1.drawString(label, x, y);
				}
				x -= 2 / scale;
				y -= 2 / scale;
			}
			ng1.setColor(Color.BLACK);
			if (AMC.getBoolean("breakRegionLabels") && f.width > polBounds.getWidth()) {
				int count = label.length() - label.replace(" ", "").length();
				y -= (ng1.getFontMetrics().getHeight() * (count + 1));
				for (String line : label.split(" ")) {
					f = (Rectangle2D.Float) ng1.getFontMetrics().getStringBounds(line, ng1);
					int offset = (int) (f.width - bounds[iPol].width) / 2;
					ng1.drawString(line, x - offset, y += ng1.getFontMetrics().getHeight());
				}
			} else {
				ng1.drawString(label, x, y);
			}
			// Cell values are drawn line by line under the label, centred the same way.
			if (AMC.getBoolean("ShowNumbers")) {
				Object curValue = this.dataModel.getValueAt(curReg, iCol);
				if (curValue instanceof float[]) {
					String num = this.dataModel.convertToString((float[]) curValue);
					for (String line : num.split("\n")) {
						f = (Rectangle2D.Float) ng1.getFontMetrics().getStringBounds(line, ng1);
						int offset = (int) (f.width - bounds[iPol].width) / 2;
						ng1.drawString(line, x - offset, y += ng1.getFontMetrics().getHeight());
					}
				}
			}
		}
	}

	/**
	 * Returns code and key, code only, or key only, as LabelMode says.
	 */
	private String getLabel(int curReg) {
		String label;

		if (AMC.getInt("LabelMode") == AgpMapClasses.CODES_LONGTEXTS) {
			label = this.ADC.getCodeSelRaw(1, curReg) + "(" + this.ADC.getKeySelRaw(1, curReg) + ")";
		} else if (AMC.getInt("LabelMode") == AgpMapClasses.LONGTEXTS) {
			label = this.ADC.getCodeSelRaw(1, curReg);
		} else {
			label = this.ADC.getKeySelRaw(1, curReg);
		}
		return label;
	}

	/**
	 * Uses the mass centre or the median point of the polygon, as the MassCenter option says.
	 */
	private Point2D.Double getLabelPositionForPolygon(int iPol, Vector<Integer> VLPolygons) {
		Point2D.Double mass = null;
		if (VLPolygons.contains(iPol)) {
			if (AMC.getBoolean("MassCenter")) {
				mass = AgpGeometryUtils.massCenter((Polygon) polygonsScaled[iPol]);
			} else {
				mass = AgpGeometryUtils.getMedianPoint((Polygon) polygonsScaled[iPol]);
			}
		}
		return mass;
	}

	/**
	 * Sets the number of maps by layout (dimension 2 when merged, else dimension 3 for plain maps;
	 * at least 1 of dimension 2 for pies; 1 otherwise) and resets the zoom, which forces a full
	 * redraw.
	 */
	public void redraw() {
		setBi(null);
		if (isMapLayout)
			if (this.ADC.getNMerged(2) != 0)
				nCol = this.ADC.getViewDimLen(2);
			else
				nCol = this.ADC.getViewDimLen(3);
		else if (isMapPieLayout) {
			nCol = Math.max(1, this.ADC.getViewDimLen(2));
		} else {
			nCol = 1;
		}
		zoom(0);
	}

	private UserOptions UO = new UserOptions();

	/**
	 * Draws flow lines for each column group: line widths are percentages of the smaller panel
	 * side turned into geometry units through the current transform scale. Group 0 is solid, later
	 * groups dashed and at 0.95 alpha. With a 600 pixel side, scale 0.5 and 2%, the widest line is
	 * 600/0.5*0.02 = 24.
	 */
	private void drawFlowMap(Graphics2D g, int iCol) {
		int nColGrp = this.ADC.getViewDimLen(2);
		if (nColGrp == 0) {
			nColGrp = 1;
		}
		agpQueryRecords = new Vector<QueryRecord>(nPol * nColGrp);

		double curScale = g.getTransform().getScaleX();
		Double maxWidth = Math.min(this.getSize().getWidth(), this.getSize().height) / curScale * UO.getDouble("Max. Display Width %") / 100;
		Double minWidth = Math.min(this.getSize().getWidth(), this.getSize().height) / curScale * UO.getDouble("Min. Display Width %") / 100;
		// Clears any dash pattern left from an earlier draw before the widths are stored.
		StrokeUtilities.setDashPattern((float[]) null);
		UO.putDouble("Max. Display Width", maxWidth);
		UO.putDouble("Min. Display Width", minWidth);
		for (int iColGrp = 0; iColGrp < nColGrp; iColGrp++) {
			this.ADC.setIndexSel(2, iColGrp);
			StrokeUtilities.setDashPattern(getDashPattern(iColGrp));
			updateDataForFlowLayout(iColGrp);
			for (QueryRecord queryRecord : agpQueryRecords) {
				if (queryRecord != null && ((AgpQueryRecord) queryRecord).iCol == iColGrp) {
					Graph graph = AgpFlowMap.createNodes(queryRecord, UO);

					Color curColor = AgpGUIColors.getColor(((AgpQueryRecord) queryRecord).iReg);
					if (iColGrp > 0) {
						float[] rgb = curColor.getColorComponents(null);
						curColor = new Color(rgb[0], rgb[1], rgb[2], 0.95f);
					}
					Globals.currentColor = curColor;
					AgpFlowMap.updateDisplay(graph, UO, queryRecord, agpQueryRecords, g);
				}
			}
		}
	}

	/**
	 * Group 0 is solid (null); group n gets a dash length of the smaller panel side / (scale*sx) *
	 * n * 0.01, so 600 pixels at a net scale of 1 gives 12 for group 2.
	 */
	private float[] getDashPattern(int order) {
		if (order > 0) {
			float[] dashPattern = new float[1];
			dashPattern[0] = (float) (Math.min(this.getSize().getWidth(), this.getSize().height) / (scale * sx) * order * 0.01f);
			return (dashPattern);
		} else
			return (null);
	}

	/**
	 * Main render: when the coordinates are read, rebuilds the image if it is missing, resized or
	 * printing, then copies it to the screen. The 1020 by 1020 logical canvas maps to w1 by h1,
	 * columns sit side by side xInterval wide, and each column gets its scale, translation and
	 * windows before shrinking and fillPolygons.
	 */
	private void fill(Graphics g, int xx, int yy, int w1, int h1) {
		if (!this.ADVTparent.isCooRead()) {
			return;
		}
		int x = xx;
		int y = yy;
		int w = w1;
		int h = h1;
		x2 = xx;
		y2 = yy;
		w2 = w;
		h2 = h;
		Cursor oldCursor = getCursor();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));

		// The rebuild happens only here, so setBi(null) is the way to force a redraw of the map
		// itself.
		if (getBi() == null || getBi().getWidth() != w1 || getBi().getHeight() != h1 || isPrinting) {
			mapRects = new Rectangle[nCol];
			mapRectsScaled = new Rectangle[nCol];
			if (isPrinting) {
				ng = (Graphics2D) g;
				ngText = ng;
			} else {
				setBi((BufferedImage) this.createImage(w1, h1));
				ng = getBi().createGraphics();
				ngText = getBi().createGraphics();
			}
			// increase font size
			ng.setFont(getFont());
			// The panel font is enlarged 1.5 times for map text.
			float newFontSize = ng.getFont().getSize() * 1.5f;
			Font newFont = ng.getFont().deriveFont(newFontSize);
			ng.setFont(newFont);
			ngText.setFont(newFont);
			// The parent's row height is taken from this enlarged font.
			this.ADVTparent.rowHeight = (int) (ng.getFontMetrics().getAscent() * 1.2);
			ng.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			ngText.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			ng.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
			ng.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			ng.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			ng.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			ng.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			ng.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);

			xr = xx;
			yr = yy;
			ng.translate(xx, yy);
			// A 1020 pixel width gives sx 1.0, and 510 gives 0.5.
			sx = w1 / (double) (xMaxp + 20);
			sy = h1 / (double) (yMaxp + 20);
			ng.scale(sx, sy);
			scaleTextX = sx;
			scaleTextY = sy;
			if (!isPrinting) {
				scaleTextX = Math.min(sx, sy);
				scaleTextY = Math.min(sx, sy);
				ngText.translate(xx, yy);
				ngText.scale(scaleTextX, scaleTextY);
			} else {
				// When printing, text goes through ng's uneven scale, so the font is shrunk by
				// min/max of the two scales.
				float newFontSize1 = (float) ng.getFont().getSize() * (float)(Math.min(sx, sy) / Math.max(sx, sy));
				Font newFont1 = ng.getFont().deriveFont(newFontSize1);
				ng.setFont(newFont1);
			}
			x = 0;
			y = 0;
			ng.setColor(getBackground());
			ng.setColor(Color.white);
			// The whole canvas is cleared to white before drawing.
			ng.fillRect(0, 0, xx + xMaxp + 20, yy + yMaxp + 20);
			// Integer division: 3 columns give 333 units each.
			xInterval = Math.round(xMaxp / Math.max(nCol, 1));
			yInterval = Math.round(yMaxp);
			xScale = new double[nCol];
			yScale = new double[nCol];
			String title = AMC.get("Title");
			if (title.equals("Standard map title") && isMapLayout) {
				ng.setColor(Color.black);
				String dimText = new String(this.ADC.getTextViewDim(3) + " : ");
				// Multiplying by sx/scaleTextX turns logical coordinates into ngText coordinates.
				ngText.drawString(dimText, (int) (((x + xInterval * nCol / 2) * sx / scaleTextX) - ngText.getFontMetrics().getStringBounds(dimText, ngText).getWidth() / 2.0), (int) (40
						* (yMaxp / 1000f) * sy / scaleTextY));
			}
			// The legend spans 80% of the width from 10%, 60 units high and 80 units above the
			// bottom (yMaxp/1000 is 1).
			colorLegend = new Rectangle((int) (xMaxp * 0.1), (int) (yMaxp - 80 * (yMaxp / 1000f)), (int) (xMaxp * 0.8), (int) (60 * (yMaxp / 1000f)));
			if (isMapLayout) {
				AMC.draw(ng, ngText, sx / scaleTextX, sy / scaleTextY, colorLegend);
			} else if (isMapFlowLayout) {
				int yPos = (int) (40 * (yMaxp / 1000f) * sy / scaleTextY);
				int nColGrp = this.ADC.getViewDimLen(2);
				if (nColGrp == 0) {
					nColGrp = 1;
				}
				int dist = (int) colorLegend.getWidth() / (nColGrp + 1);
				for (int iColGrp = 0; iColGrp < nColGrp; iColGrp++) {
					String label = this.ADC.getCodeSel(2, iColGrp).replace('\n', ' ');
					int length = (int) ngText.getFontMetrics().getStringBounds(label, ngText).getWidth();
					int xInt = (int) Math.round(xMaxp * 0.5 / Math.max(nColGrp, 1));
					int xStart = (int) (xMaxp * 0.25 + xInt * iColGrp + (xInt - length) / 2);
					ngText.setColor(Color.BLACK);
					ngText.drawString(label, (int) (xStart * sx / scaleTextX), yPos);
					int height = ngText.getFontMetrics().getHeight();
					Rectangle rL = new Rectangle((int) (xStart * sx / scaleTextX), (int) (yPos * sy / scaleTextY), length, height);
					ngText.draw(rL);
					ngText.setColor(Color.GRAY);
					if (getDashPattern(iColGrp) == null) {
						ngText.fill(rL);
					} else {
						// scale is set to 1 for the dash length here; the column loop below sets
						// it again before any map drawing.
						scale = 1;
						Stroke curStroke = ngText.getStroke();
						BasicStroke bs = new BasicStroke(height, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 0, getDashPattern(iColGrp), 0);
						ngText.setStroke(bs);
						ngText.drawLine(rL.x,rL.y+rL.height/2,rL.x+rL.width,rL.y+rL.height/2);
						ngText.drawLine(rL.x,rL.y+rL.height/2,rL.x+rL.width,rL.y+rL.height/2);
						ngText.setStroke(curStroke);
					}
					xStart = xStart + dist;
				}
			}
			for (int iCol = 0; iCol < nCol; iCol++) {
				if (!title.equals("No map title") && isMapLayout) {
					ng.setColor(Color.black);
					String label;
					if (title.equals("Standard map title")) {
						label = this.ADC.getCodeSel(3, iCol).replace('\n', ' ');
					} else {
						label = title;
					}
					ngText.drawString(label, (int) (((x + xInterval / 2) * sx / scaleTextX) - ngText.getFontMetrics().getStringBounds(label, ngText).getWidth() / 2.0), (int) (60
							* (yMaxp / 1000f) * sy / scaleTextY));
				}
				// Fits the zoomed bounding box into the column minus margins, times 0.94. A 500 by
				// 400 box at zoom 1 with sx = sy = 1 gives min(980/500, 760/400) = 1.9, so scale
				// is about 1.79.
				scale = Math.min((xInterval - 20 * (xMaxp / 1000f)) * sx / (wMap * zoom - xMap * zoom), (yInterval - 240 * (yMaxp / 1000f)) * sy / (hMap * zoom - yMap * zoom)) * 0.94;
				// Places the zoom centre in the middle of the column, 20 units narrower than the
				// interval.
				xScale[iCol] = xr + ((xInterval - 20) / 2 - (zoomX - xShift) * scale / sx) + x;
				yScale[iCol] = yr + ((yInterval / 2 - 120 * (yMaxp / 1000f) - (zoomY - yShift) * scale / sy)) + 120 * (yMaxp / 1000f);
				mapRects[iCol] = new Rectangle((int) (x + 10 * (xMaxp / 1000f)), (int) (y + 130 * yMaxp / 1000f), (int) (xInterval - 20 * (xMaxp / 1000f)), (int) (yInterval - 260 * (yMaxp / 1000f)));
				// The column window mapped through the inverse transform into geometry
				// coordinates, used to cull polygons.
				mapRectsScaled[iCol] = new Rectangle((int) (((x + 10 * (xMaxp / 1000f) - xScale[iCol]) * sx / scale) + xShift), (int) (((y + 120 * (yMaxp / 1000f) - yScale[iCol]) * sy / scale) + yShift),
						(int) ((xInterval - 20 * (xMaxp / 1000f)) * sx / scale), (int) ((yInterval - 240 * (yMaxp / 1000f)) * sy / scale));
				// Scalers are computed before polygonsScaled is rebuilt, since the shrink reads
				// them.
				determineShrink();
				setShrinkToPolygons();
				fillPolygons(iCol);               
				x += xInterval;
			}
			// Emboss is applied to the middle band from 13% to 87% of the image height.
			if (AMC.getDouble("Emboss") != 0.0) {
				int left = 0;
				int top = (int) (getBi().getHeight()*0.13);
				int width = getBi().getWidth();
				int height = (int)(getBi().getHeight()*0.74);
				bi = AgpGeometryUtils.emboss(getBi(),left,top,width,height,AMC.getFloat("Emboss"));
			}
		}
		if (!isPrinting) {
			Graphics ng2 = g.create();
			ng2.drawImage(getBi(), x2, y2, this);
			ng2.dispose();
		}

		setCursor(oldCursor);
	}

	/**
	 * Draws the map through fill; when printing, the size is multiplied by iResMul, matching
	 * print.
	 */
	public void paint(Graphics g) {
		super.paintComponent(g);
		Rectangle bounds = getBounds();
		if (!isPrinting)
			fill(g, bounds.x, bounds.y, bounds.width, bounds.height);
		else
			fill(g, bounds.x, bounds.y, bounds.width * AMC.getInt("iResMul"), bounds.height * AMC.getInt("iResMul"));
		
		super.paintChildren(g);
	}

	/**
	 * Redraws at once through getGraphics; fillPolygons calls it to show progress during long
	 * draws.
	 */
	public void paintImmediately(int x, int y, int w, int h) {
		Graphics g = getGraphics();
		super.paintComponent(g);
		fill(g, x, y, w, h);
		super.paintChildren(g);
	}

	protected AgpDataCube getADC() {
		return this.ADC;
	}

	/**
	 * Setting null makes the next fill rebuild the map image.
	 */
	public void setBi(BufferedImage bi) {
		this.bi = bi;
	}

	public BufferedImage getBi() {
		return bi;
	}

	protected UserOptions getUserOptions() {
		return this.UO;
	}

	public AgpMapClasses getAMC() {
		return (this.AMC);
	}

	public void setAMC(AgpMapClasses aMC) {
		this.AMC = aMC;
	}
}
