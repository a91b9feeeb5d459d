/*
 * Shows one pivoted view of an AgpDataCube in a Swing internal frame, as a table, a chart, a map
 * or a Markov graph, and keeps its toolbar, selection boxes and helper windows in step with the
 * cube. The public constructor runs setXMLTablesDefUnchecked and then constructor(), which builds
 * the models and calls init (and through it afterMergeDialog), generateTable, setTableFont and
 * finish, in that order. Viewport dimensions 0 to 3 are the table axes, 4 is animation and 5
 * upwards are boxes. The cube holds the shared state: merge lists, data index and visible rows and
 * columns. verticalUpdate, horizontalUpdate and updateData rebuild that state and then the central
 * view that setDrawmode chose through the isTable, isMap and isGraph flags.
 */
package de.brisavia.tableView;

import de.brisavia.GUIElements.AgpColors;
import de.brisavia.GUIElements.AgpDesktopManager;
import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpJLabel;
import de.brisavia.GUIElements.AgpToolBar;
import de.brisavia.GUIElements.AgpTranspoSliders;
import de.brisavia.dataExport.AgpCopySelectedCellsToClipboard;
import de.brisavia.dataExport.AgpDataViewExportToFileNew;
import de.brisavia.ggig.HelpSystem;
import de.brisavia.graphics.AgpJFreeChart;
import de.brisavia.graphics.AgpJFreeChartDLG;
import de.brisavia.map.AgpMapClasses;
import de.brisavia.map.AgpMapDLG;
import de.brisavia.map.AgpMapPanel;
import de.brisavia.map.AgpMapRegionWindow;
import de.brisavia.map.AgpMarkovGraph;
import de.brisavia.stats.AgpDataViewStatsDLG;
import de.brisavia.stats.AgpHistoGramWindow;
import de.brisavia.utils.AgpCapriIniFile;
import de.brisavia.utils.AgpDecimalFormat;
import de.brisavia.xmlTables.AgpXMLTableDef;
import de.brisavia.xmlTables.AgpXMLTablesDef;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.print.PrinterJob;
import java.beans.PropertyVetoException;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Stack;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.basic.BasicInternalFrameTitlePane;
import javax.swing.plaf.basic.BasicInternalFrameUI;
import javax.swing.plaf.basic.BasicToolBarUI;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import weka.gui.explorer.AgpClassificationClasses.classifyOptions;
import weka.gui.explorer.AgpMachLearn;

/**
 * The frame is its own listener for several sources: toolbar buttons reach actionPerformed, which
 * dispatches on the accessible name of the source; the animation slider reaches stateChanged;
 * mouse events on the frame are passed on to the map panel; and internalFrameClosed unregisters
 * the view from its AgpSpread.
 */
public class AgpDataView extends JInternalFrame implements ActionListener, ChangeListener, MouseListener, MouseMotionListener, InternalFrameListener, ListDataListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Root panel of the frame: afterMergeDialog puts framePane (holding the toolbar) at NORTH,
	 * finish puts dragPane at CENTER, and init adds this panel to the frame.
	 */
	private JPanel myOwnPanel = new JPanel(new BorderLayout());

	private String name;
	private AgpJTable myTable = null;
	private AgpDataCube agpDataCube;
	private TableSorter sorter;
	private GroupableTableHeader GTH;

	/**
	 * Codes of the upper-left visible cell, one per table axis and indexed by the
	 * VERTICAL_DIM_GROUP to HORIZONTAL_DIM constants. storeOldUpperLeftCorner writes them and
	 * restoreOldUpperLeftCorner looks them up again after a rebuild to scroll back to the same
	 * cell.
	 */
	private String oldCode[] = new String[4];

	private String title;

	protected String cooFile;// filename of coordinate-file
	protected String oriCooFile;// original name of coordinate-file

	/**
	 * Tells whether map coordinates are loaded. generateTable, verticalUpdate and horizontalUpdate
	 * (when empty rows are hidden) clear it, and updateData clears it when rows are lost;
	 * setDrawmode and updateData then call openCoord again.
	 */
	private boolean isCooRead = false;

	/**
	 * When true, verticalUpdate and horizontalUpdate return at once and afterMergeDialog skips
	 * rebuilding the visible rows and columns. Callers can batch several changes this way.
	 */
	private boolean stopUpdates = false;

	private AgpMapRegionWindow agpMapRegionWindow = null;

	/**
	 * Preferred size in pixels given to a map panel or Markov graph when it is first created.
	 */
	private int xMaxp = 1200;
	private int yMaxp = 800;

	public AgpDataViewHelperFunctions agpDataViewHelperFunctions;
	private JScrollPane tablePane;
	private AgpTableModel dataModel;
	/**
	 * Row-header model built in constructor(); it reads codes from the cube through the sorter, so
	 * header rows follow sorting.
	 */
	private AbstractTableModel rowMergeModel;
	private AgpMultiSpanCellTable rowHeaderTable;
	private AgpMapClasses AMC;

	public AbstractTableModel getRowMergeModel() {
		return rowMergeModel;
	}

	public AgpMultiSpanCellTable getRowHeaderTable() {
		return rowHeaderTable;
	}

	/**
	 * -1 until setRegionalLevel is called; this class only stores and returns it.
	 */
	private int RegionalLevel = -1;

	public void setRegionalLevel(int regionalLevel) {
		RegionalLevel = regionalLevel;
	}

	public int getRegionalLevel() {
		return RegionalLevel;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Builds a new view over the same cube object, applet, owner, font and toolbar flag as the
	 * given view. Pivot, draw mode and options come fresh from the main constructor, not from the
	 * copy.
	 */
	public AgpDataView(AgpDataView copy) {
		this(copy.agpDataCube, copy.myApplet, copy.myAgpSpread, copy.compFont, copy.hasToolBar);
	}

	public void setName(String myName) {
		this.name = myName;
	}

	/**
	 * Reads the number inside the trailing brackets of the title: "Model [3]" splits on '[' or ']'
	 * into "Model " and "3" and gives 3. Returns null for a null title, a title not ending in "]",
	 * or text in the brackets that does not parse.
	 */
	public Integer getViewNumber() {
		if (getTitle() == null)
			return null;
		if (getTitle().trim().endsWith("]")) {
			String[] number = getTitle().trim().split("\\[|\\]");
			if (number.length > 1) {
				Integer iRes = null;
				try {
					iRes = Integer.parseInt(number[1]);
					return iRes;
				} catch (Exception e) {
					return null;
				}
			}
		} else
			return null;
		return null;
	}

	/**
	 * Rebuilds the whole table stack on each call: a new TableSorter over dataModel, a new
	 * AgpJTable, a groupable column header, the row-header table, the scroll pane and its corner.
	 * constructor(), verticalUpdate and setDrawmode("Table") call it. It clears isCooRead, so a
	 * later map view reloads coordinates.
	 */
	private void generateTable() {
		setCooRead(false);

		dataModel.fireTableDataChanged();

		sorter = new TableSorter(dataModel);
		sorter.setAgpDataView(this);

		myTable = new AgpJTable(sorter, this);

		TableColumnModel columnModel;
		GTH = null;

		columnModel = myTable.getColumnModel();
		GTH = new GroupableTableHeader(columnModel);
		// if group Horizontal > 0 then link GTH to AgpDataCube
		if (agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) != 0) {
			// Index 3 is HORIZONTAL_DIM, so each group header spans as many columns as one group
			// holds; with 4 columns per group, every header cell covers 4 columns.
			GTH.setColumnsPerHeader(agpDataCube.getViewDimLen(3));
			GTH.setAgpDataView(this);
		} else
			GTH.setColumnsPerHeader(0);

		// Users may drag columns to reorder them only while at most one dimension is merged into
		// the column groups.
		if (agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) < 2) {
			GTH.setReorderingAllowed(true);
		}
		myTable.setTableHeader(GTH);

		// On a double click, the link found for the clicked cell is opened as the XML table of
		// this view; an empty link does nothing.
		myTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() >= 2) {
					int row = myTable.rowAtPoint(new Point(e.getX(), e.getY()));
					int col = myTable.columnAtPoint(new Point(e.getX(), e.getY()));
					String link = getLink(row, col);
					if (!link.equals("")) {
						agpDataViewHelperFunctions.setXMLTable(getLink(row, col), false);
					}
				}
			}
		});
		myTable.setTableHeader(GTH);

		myTable.setGridColor(myAgpColors.getTableGridColor());
		myTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		myTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		setBackground(myAgpColors.getTableBackground());
		myTable.setBackground(myAgpColors.getTableBackground());

		// Number of header rows that one row-group cell spans: the rows per group when row groups
		// exist, otherwise 1.
		int nRows = 1;
		if (agpDataCube.getNMerged(VERTICAL_DIM_GROUP) != 0) {
			nRows = agpDataCube.getViewDimLen(VERTICAL_DIM);
		}
		rowHeaderTable = new AgpMultiSpanCellTable(rowMergeModel, nRows);
		rowHeaderTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// A single click on a row-header cell whose aggregation flag is 1 or 2 scrolls to the
		// matching row through jumpToAggreg; other flags are ignored.
		rowHeaderTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 1) {

					int row = rowHeaderTable.rowAtPoint(new Point(e.getX(), e.getY()));
					int col = rowHeaderTable.columnAtPoint(new Point(e.getX(), e.getY()));
					if (agpDataCube.getAggreg(row, col) == 1) {
						jumpToAggreg(row, col, 1);
					} else if (agpDataCube.getAggreg(row, col) == 2) {
						jumpToAggreg(row, col, 2);
					}
				}
			}
		});
		// The sorter needs the row header and the number format so that sorting keeps header rows
		// aligned and formats values the same way as this view.
		sorter.setRowHeaderTable(rowHeaderTable);
		sorter.setDF(getDF());

		// UIManager.put changes the look-and-feel default, so scroll bars created after this
		// anywhere in the application get the narrower width, not only this one.
		UIManager.put("ScrollBar.width", new Integer(12));

		tablePane = new JScrollPane(myTable);
		tablePane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		tablePane.setViewportBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		// Both helpers are given the tables and the view and are enabled here; no reference to
		// them is kept in this class.
		new AgpRowHeigth(rowHeaderTable, myTable, this).setEnabled(true);
		new AgpRowHeaderResizer(tablePane, this).setEnabled(true);
		// Container.add returns the component it added, so cornerPane itself, not the new wrapper
		// panel, becomes the upper-left corner of the scroll pane.
		tablePane.setCorner(JScrollPane.UPPER_LEFT_CORNER, new JPanel(new BorderLayout()).add("West", cornerPane));
		tablePane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

		// Rows passed to the model as an extra count: the visible height divided by half a row
		// height, e.g. a 400 px viewport with 20 px rows gives 400 / 10 = 40.
		int addRows = myTable.getPreferredScrollableViewportSize().height / (myTable.getRowHeight() / 2);
		dataModel.setAddRows(addRows);

		// calculateCluster returns early unless this view has a machine-learning option other than
		// Not or Target and the spread has classification data.
		calculateCluster();
	}

	/**
	 * The value read through the model is discarded; the lookup below then reads
	 * agpDataCube.getDataIndex(), so its result depends on the index the cube holds after that
	 * call. Dimensions 0 to 3 and their merged data dimensions are scanned in order, and the first
	 * one with links decides the answer; row and col play no further part. Returns "" when no
	 * dimension has links.
	 */
	public String getLink(int row, int col) {
		int realCol = myTable.convertColumnIndexToModel(col);
		myTable.getModel().getValueAt(row, realCol);

		for (int iDim = 0; iDim < 4; iDim++) {
			for (int i = 0; i < agpDataCube.getNMerged(iDim); i++) {
				int jDim = agpDataCube.getMerged(iDim, i);
				if (agpDataCube.getHasLinks(jDim)) {
					return checkLink(agpDataCube.getLink(agpDataCube.getDataIndex()[jDim]));
				}
			}
		}
		return "";
	}

	/**
	 * First non-zero aggregation flag among the row-header columns of the row, scanning left to
	 * right; 0 when all are 0.
	 */
	public int getAggregCell(int row) {
		for (int iCol = 0; iCol < rowMergeModel.getColumnCount(); iCol++) {
			int mode = agpDataCube.getAggreg(row, iCol);
			if (mode != 0)
				return mode;
		}
		return 0;
	}

	/**
	 * Same scan as getAggregCell but for the style code, where -1 means none; returns -1 when no
	 * column has a style.
	 */
	public int getStyleCell(int row) {
		for (int iCol = 0; iCol < rowMergeModel.getColumnCount(); iCol++) {
			int mode = agpDataCube.getStyle(row, iCol);
			if (mode != -1)
				return mode;
		}
		return -1;
	}

	/**
	 * Mode 1 searches the rows after row, mode 2 the rows before it, for the first header cell in
	 * the same column with equal text, and scrolls there. The rectangle is 1 px wide and as tall
	 * as the vertical scroll bar, and the horizontal scroll value is put back afterwards, so only
	 * the vertical position changes. A null header cell or no match leaves the view as it is.
	 */
	private void jumpToAggreg(int row, int col, int mode) {
		String curRowContent = ((String) rowMergeModel.getValueAt(row, col));
		if (curRowContent == null)
			return;
		if (mode == 1) // above jump
		{
			for (int iRow = row + 1; iRow < rowMergeModel.getRowCount(); iRow++) {
				String curContent = ((String) rowMergeModel.getValueAt(iRow, col));
				if (curContent != null && curContent.equals(curRowContent)) {

					int value = tablePane.getHorizontalScrollBar().getValue();

					Rectangle r = rowHeaderTable.getCellRect(iRow, col, true);
					r.setSize(1, (int) tablePane.getVerticalScrollBar().getSize().getHeight());

					myTable.scrollRectToVisible(r);
					tablePane.getHorizontalScrollBar().setValue(value);

					return;
				}
			}
		} else if (mode == 2) // below jump
		{
			for (int iRow = row - 1; iRow >= 0; iRow--) {
				String curContent = ((String) rowMergeModel.getValueAt(iRow, col));
				if (curContent != null && curContent.equals(curRowContent)) {

					int value = tablePane.getHorizontalScrollBar().getValue();

					Rectangle r = rowHeaderTable.getCellRect(iRow, col, true);
					r.setSize(1, (int) tablePane.getVerticalScrollBar().getSize().getHeight());

					myTable.scrollRectToVisible(r);
					tablePane.getHorizontalScrollBar().setValue(value);

					return;
				}
			}
		}

	}

	/**
	 * Returns the link only when it names a known XML table whose state is TABLE_NOT_EMPTY;
	 * unknown names and tables that are empty or not yet checked give "".
	 */
	public String checkLink(String link) {
		if (link != "") {
			int iTable = agpDataCube.getxmlTablesNames().indexOf(link);
			if (iTable == -1)
				return "";
			// XMLTableState is indexed in the same order as the cube's table-name list and must
			// have been filled by setXMLTablesDefUnchecked.
			if (XMLTableState[iTable] == AgpDataView.TABLE_NOT_EMPTY)
				return link;
			else
				return "";
		} else
			return "";
	}

	/**
	 * Reads one cell in the first row (column axes) or first column (row axes) at iPos, then
	 * returns the tooltip of the first data dimension merged into iDim that has tooltips, taken at
	 * the cube's data index; "" when none has tooltips.
	 */
	protected String getTooltip(int iDim, int iPos) {
		if (iDim == HORIZONTAL_DIM || iDim == HORIZONTAL_DIM_GROUP) {
			dataModel.getValueAt(0, iPos, false);
		} else if (iDim == VERTICAL_DIM || iDim == VERTICAL_DIM_GROUP) {
			dataModel.getValueAt(iPos, 0, false);
		}
		for (int i = 0; i < agpDataCube.getNMerged(iDim); i++) {
			int jDim = agpDataCube.getMerged(iDim, i);
			if (agpDataCube.getHasTooltips(jDim)) {
				return agpDataCube.getTooltip(agpDataCube.getDataIndex()[jDim]);
			}
		}
		return "";
	}

	/**
	 * Same pattern as getTooltip, but returns the PDF entry of the first merged data dimension
	 * that has PDFs, or "".
	 */
	protected String getPdf(int iDim, int iPos) {
		if (iDim == HORIZONTAL_DIM || iDim == HORIZONTAL_DIM_GROUP) {
			dataModel.getValueAt(0, iPos, false);
		} else if (iDim == VERTICAL_DIM || iDim == VERTICAL_DIM_GROUP) {
			dataModel.getValueAt(iPos, 0, false);
		}
		for (int i = 0; i < agpDataCube.getNMerged(iDim); i++) {
			int jDim = agpDataCube.getMerged(iDim, i);
			if (agpDataCube.getHasPdfs(jDim)) {
				return agpDataCube.getPdf(agpDataCube.getDataIndex()[jDim]);
			}
		}
		return "";
	}

	@Override
	public void finalize() {
		if (myAgpMapPanel != null)
			myAgpMapPanel.finalize();
	}
	
	/**
	 * Position of this view among the spread's views, shown in brackets at the end of the title.
	 */
	private int viewPos = 0;

	/**
	 * Replaces everything from the first '[' of the title with "[n]": "Model [0]" with viewPos 2
	 * becomes "Model [2]". The title must already hold a '['; the constructor guarantees this by
	 * setting "... [0]" first.
	 */
	public void setViewPos(int viewPos) {
		this.viewPos = viewPos;
		int index = title.indexOf("[");
		title = title.substring(0, index) + "[" + viewPos + "]";
		setTitle(title);
	}

	/**
	 * Second construction stage; the order matters. The map classes, histogram window and chart
	 * exist before init builds the toolbar, and the two table models exist before generateTable
	 * wraps them.
	 */
	private void constructor(AgpSpread owner, Font font, Boolean hasToolbar) {
		compFont = font;
		hasToolBar = hasToolbar;
		if (owner.getAgpGUIInterface() != null) {
			owner.getAgpGUIInterface().setHelpId(this, "Exploitation.tableView");
		}

		// The map classes get the modelDir property when a GUI interface is present, otherwise
		// null.
		if (agpDataCube.getAgpGUIInterface() != null)
			AMC = new AgpMapClasses(agpDataCube, agpDataCube.getAgpGUIInterface().getProperty("modelDir"));
		else
			AMC = new AgpMapClasses(agpDataCube, null);

		// The cube keeps the same AgpMapClasses object, so classes set here are seen through the
		// cube as well.
		agpDataCube.setAgpMapClasses(AMC);

		agpHistogramWindow = new AgpHistoGramWindow(AMC, this);

		myAgpJFreeChart = new AgpJFreeChart();

		// Copied from the owner before the table model is created.
		setZeroAsEmptyCell(owner.zeroAsEmptyCells);
		dataModel = new AgpTableModel(this);

		dataModel.setAgpDataView(this);

		// Row-header model: one column, or two when row groups exist (column 0 holds the group
		// code, column 1 the row code). Its row count follows the data model, and header cells
		// can't be changed.
		rowMergeModel = new AbstractTableModel() {

			private static final long serialVersionUID = 1L;

			public int getColumnCount() {
				if (agpDataCube.getNMerged(VERTICAL_DIM_GROUP) != 0) {
					return 2;
				} else {
					return 1;
				}
			}

			public int getRowCount() {
				return getDataModel().getRowCount();
			}

			public Object getValueAt(int index, int col) {

				if (index >= getDataModel().getNRow()) { // we get this situation if there are some
															// updates of the corpus-view
					return null;
				}

				// Maps the displayed row to the model row so the header follows sorting. With row
				// groups the model row splits into group and row: with 3 rows per group, model row
				// 7 gives group 7 / 3 = 2 and row 7 % 3 = 1.
				int row = sorter.modelIndex(index);

				int rowGroup = 0;
				if (agpDataCube.getNMerged(VERTICAL_DIM_GROUP) != 0) {
					rowGroup = row / agpDataCube.getViewDimLen(VERTICAL_DIM);
					row = row % agpDataCube.getViewDimLen(VERTICAL_DIM);
					if (col == 1) {
						return agpDataCube.getCodeSelRaw(VERTICAL_DIM, row);
					} else {
						return agpDataCube.getCodeSelRaw(VERTICAL_DIM_GROUP, rowGroup);
					}
				} else {
					return agpDataCube.getCodeSelRaw(VERTICAL_DIM, row);
				}
			}

			public String getColumnName(int col) {
				return " ";
			}

			public Class<?> getColumnClass(int c) {
				// Every header cell is a String, so setTableFont's String renderer draws all of
				// them.
				return (new String()).getClass();
			}

			public boolean isCellEditable(int row, int col) {
				return agpDataCube.isEditable();
			}

			public void setValueAt(Object aValue, int row, int col) {
			}
		};

		// Every viewport dimension starts at its first element before the first table is built.
		for (int iDim = 0; iDim < agpDataCube.getNViewportDim(); iDim++) {
			agpDataCube.getDataIndex()[iDim] = 0;
		}
		// Kept null during init so that setFont, called from afterMergeDialog, skips setTableFont
		// before any table exists.
		centralView = null;
		init();

		generateTable();

		setTableFont();

		// A name set with setName before this stage shows as a label on the toolbar.
		if (name != null) {
			myToolBar.add(new JLabel(name));
		}

		centralView = tablePane;
		calculateCluster();
		finish();
	}

	/**
	 * Rebuilds the view after the row set changed: recomputes visible rows (and columns when empty
	 * columns are hidden), measures row codes, rebuilds the central view for the current mode and
	 * restores the frame's size and maximized state. The size falls back from the current size to
	 * the preferred size and then to 90% of the parent's preferred size, e.g. 1000 x 600 gives 900
	 * x 540.
	 */
	public void verticalUpdate() {
		if (stopUpdates)
			return;
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		agpDataCube.resetOldColRow();

		agpDataCube.buildVisibleRows(true);
		if (agpDataCube.isHideEmptyCols()) {
			agpDataCube.buildVisibleCols(true);
		}
		Dimension oldSize = super.getSize();
		if (oldSize.width == 0) {
			oldSize = super.getPreferredSize();
		}
		if (oldSize.width == 0) {
			oldSize = this.getParent().getPreferredSize();
			oldSize.width = (int) Math.ceil(oldSize.width * .9);
			oldSize.height = (int) Math.ceil(oldSize.height * .9);
		}
		// Read before the frame is hidden and packed, because those steps can change the maximized
		// state that is restored at the end.
		Boolean isMaximum = this.isMaximum;
		setCooRead(false);
		// With no columns the central view is dropped and only the toolbar area stays.
		if (agpDataCube.getViewDimLen(HORIZONTAL_DIM) > 0) {
			agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(VERTICAL_DIM, 0);
			if (agpDataCube.getNMerged(VERTICAL_DIM_GROUP) > 0) {
				agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(VERTICAL_DIM_GROUP, 0);
			}
			super.setVisible(false);
			if (isTable) {
				dragPane.removeAll();
				this.generateTable();
				centralView = tablePane;
				dragPane.add(tablePane);
				// A classification-target view pushes new classes to the spread after its table
				// changed, so the other views can recolor.
				if (isClassificationTarget()) {
					updateSupplierName();
					agpDataCube.calculateStats();
					AgpMapClasses amc = agpDataCube.getAgpMapClasses();
					this.myAgpSpread.updateClassification(amc);
					this.myAgpSpread.alertViewsAboutClasificationChange();
				}

				this.getAgpHistogramWindow().setAgpMapClasses(AMC);
				this.calculateCluster();
				if (getAgpHistogramWindow() != null) // can happen if we have no MyAgpMapPanel
				{
					getAgpHistogramWindow().show(this);
				}
			} else if (isMap) {
				getAgpHistogramWindow().setAgpMapClasses(AMC);
				setDrawmode(drawmode);
			} else if (isGraph) {
				if (centralView != null) {
					myAgpJFreeChart.getChartPanel().setPreferredSize(centralView.getSize());
				}
				myAgpJFreeChart.init(this);
				dragPane.removeAll();
				centralView = myAgpJFreeChart.getChartPanel();

				this.getAgpHistogramWindow().setAgpMapClasses(AMC);
				if (getAgpHistogramWindow() != null) // can happen if we have no MyAgpMapPanel
				{
					getAgpHistogramWindow().show(this);
				}

				dragPane.add(centralView);
			}
			setTableFont();
			setPreferredSize(oldSize);
			setSize(oldSize);
			pack();
			setVisible(true);

		} else {
			dragPane.removeAll();
			setPreferredSize(oldSize);
			pack();
			setVisible(true);
		}
		// Restores a maximized frame; a vetoed or failing setMaximum is ignored.
		if ((isMaximum != null) && isMaximum) {
			try {
				super.setMaximum(isMaximum);
			} catch (Exception e) {
			}
		}
		updateRowFindFieldSize();

		this.setCursor(java.awt.Cursor.getDefaultCursor());
	}

	/**
	 * Feeds the shown table to the spread's AgpMachLearn. Each distinct column becomes an
	 * attribute, named by its group code plus "." and its header text without bracketed parts or
	 * newlines. NumericWithTransformation adds SQR_, SQRT_, INV_ and LOG_ attributes after each
	 * column, and a class attribute comes last. Two columns A and B with transformations give A,
	 * SQR_A, SQRT_A, INV_A, LOG_A, then the same five for B, then Class-numeric: 11 attributes
	 * with the class at index 10. Each displayed row then becomes one instance.
	 */
	public void calculateCluster() {
		if (classifyOption == classifyOptions.Not)
			return;
		if (classifyOption == classifyOptions.Target)
			return;

		if (!myAgpSpread.hasClassificationData())
			return;

		int nCol = myTable.getColumnCount();
		boolean hasColGroup = agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) > 0;
		int nColsInGroup = agpDataCube.getViewDimLen(HORIZONTAL_DIM);

		Vector<Integer> colIndicesToSkip;
		Vector<String> cols = new Vector<String>();
		colIndicesToSkip = new Vector<Integer>();
		String[] colNames = new String[nCol];

		for (int iCol = 0; iCol < nCol; iCol++)// iterate over all columns in table
		{
			String colGroupName = "";
			if (hasColGroup) {
				colGroupName = GTH.getColumnGroupValue(iCol / nColsInGroup) + ".";
			}
			colNames[iCol] = colGroupName + myTable.getColumnName(iCol);
			// The pattern is greedy and removes everything from the first '[' to the last ']':
			// "Wheat [t]" becomes "Wheat ".
			colNames[iCol] = colNames[iCol].replaceAll("\\[.+\\]", "");
			colNames[iCol] = colNames[iCol].replace("\n", "");
			// A column whose cleaned name repeats an earlier one is remembered and skipped in the
			// row loop too, so the values stay aligned with the attribute names.
			if (cols.contains(colNames[iCol]))
				colIndicesToSkip.add(iCol);// we reject columns with identical names
			else {
				cols.add(colNames[iCol]);
				if (classifyOption == classifyOptions.NumericWithTransformation) {
					String curColName = "SQR_" + colNames[iCol];
					cols.add(curColName);
					curColName = "SQRT_" + colNames[iCol];
					cols.add(curColName);
					curColName = "INV_" + colNames[iCol];
					cols.add(curColName);
					curColName = "LOG_" + colNames[iCol];
					cols.add(curColName);
				}
			}
		}

		if ((classifyOption == classifyOptions.Numeric) || (classifyOption == classifyOptions.NumericWithTransformation))
			cols.add("Class-numeric");
		else
			cols.add("Class-nominal");

		int nRow = dataModel.getNRow();

		String rowName, classValue;
		agpMachLearn = myAgpSpread.getAgpMachLearn();

		// Only the nominal modes pass class names; numeric modes leave the class attribute without
		// a value list.
		if ((classifyOption == classifyOptions.Numeric) || (classifyOption == classifyOptions.NumericWithTransformation))
			agpMachLearn.setAttributes(cols, null);
		else
			agpMachLearn.setAttributes(cols, myAgpSpread.getClassNames());

		agpMachLearn.iniInstances(nRow, myAgpSpread.getClassificationName());

		int posClassAttr = cols.size() - 1;
		for (int iRow = 0; iRow < nRow; iRow++)// iterate over all rows
		{
			// jRow is the model row because the sorter may reorder rows; the instance is named by
			// the code in the last row-header column, i.e. the row code, not the group.
			int jRow = sorter.modelIndex(iRow);
			rowName = rowHeaderTable.getValueAt(iRow, rowHeaderTable.getColumnCount() - 1).toString();
			classValue = null;
			double[] atts = new double[cols.size()];
			int jCol = 0;
			for (int iCol = 0; iCol < nCol; iCol++) {
				if (!colIndicesToSkip.contains(iCol)) {
					Float f = dataModel.getSecondFloat(jRow, myTable.convertColumnIndexToModel(iCol));
					// The second value of a cell is used when it is a number, otherwise the first
					// value.
					if (Float.isNaN(f))
						f = dataModel.getFirstFloat(jRow, myTable.convertColumnIndexToModel(iCol));
					atts[jCol++] = f;
					if (classifyOption == classifyOptions.NumericWithTransformation) {
						atts[jCol++] = f * f;
						// The square root and the log are NaN for f <= 0 and the inverse is NaN
						// for f == 0; f = 4 gives 16, 2, 0.25 and about 1.386.
						atts[jCol++] = f <= 0 ? Double.NaN : Math.sqrt(f);
						atts[jCol++] = f == 0 ? Double.NaN : 1 / f;
						atts[jCol++] = f <= 0 ? Double.NaN : Math.log(f);
					}
				}
			}
			// The numeric class value is looked up by row name for every mode and is NaN when the
			// spread has none; only the Nominal mode also passes a class label.
			if (myAgpSpread.getNumericValue(rowName) != null)
				atts[posClassAttr] = myAgpSpread.getNumericValue(rowName).floatValue();
			else
				atts[posClassAttr] = Double.NaN;

			if (classifyOption == classifyOptions.Nominal)
				classValue = myAgpSpread.getClass(rowName);
			else
				classValue = null;

			agpMachLearn.addInstance(atts, classValue, rowName);
		}
		agpMachLearn.visualizeCluster();
	}

	/**
	 * Refreshes the view after a data-index or selection change without rebuilding the table:
	 * recomputes visible rows and columns, statistics and clusters, then redraws a graph or
	 * refreshes a map. A table is refreshed only through the cube and the model.
	 */
	public void updateData() {
		int nReg = agpDataCube.getViewDimLen(VERTICAL_DIM);// used for map-update;

		agpDataCube.resetOldColRow();

		agpDataCube.buildVisibleRows(true);
		if (agpDataCube.isHideEmptyCols()) {
			agpDataCube.buildVisibleCols(true);
		}

		agpDataCube.calculateStats();
		calculateCluster();

		// If the number of rows went down, isCooRead is cleared so the map reopens its coordinates
		// and zooms to full extent.
		if (nReg > agpDataCube.getViewDimLen(VERTICAL_DIM)) {
			isCooRead = false;
		}

		boolean maximized = isMaximum;

		if (isGraph) {
			Dimension oldSize = super.getSize();

			if (centralView != null)
				myAgpJFreeChart.getChartPanel().setPreferredSize(centralView.getSize());
			else
				myAgpJFreeChart.getChartPanel().setPreferredSize(super.getSize());
			myAgpJFreeChart.init(this);
			centralView = myAgpJFreeChart.getChartPanel();

			dragPane.removeAll();
			dragPane.add(centralView);

			super.setPreferredSize(oldSize);
			super.pack();
			super.setVisible(true);

			try {
				super.setMaximum(maximized);
			} catch (PropertyVetoException e) {
			}
		} else if (isMap && (myAgpMapPanel != null)) {
			// Each box whose first merged data dimension has a color mode passes that mode, taken
			// at the current data index, to the map classes; -1 means no mode.
			for (int iDim = BOXES; iDim < agpDataCube.getNViewportDim(); iDim++) {
				if (agpDataCube.getNMerged(iDim) != 0) {
					int jDim = agpDataCube.getMerged(iDim, 0);
					if (agpDataCube.hasColorMode(jDim)) {
						int index = agpDataCube.getDataIndex()[jDim];
						int mode = agpDataCube.getColorMode(index);
						if (mode != -1)
							getAgpMapClasses().putInt("ColorMode", mode);
					}
				}
			}
			// The zoom is reset to full extent only after coordinates were freshly loaded, so a
			// plain refresh keeps the user's zoom.
			boolean loadedCoords = false;
			if (!isCooRead()) {
				myAgpMapPanel.openCoord();
				loadedCoords = true;
			}
			myAgpMapPanel.setBi(null);
			if (isCooRead())
			{
				myAgpMapPanel.updateData();
			}
			if (loadedCoords) {
				myAgpMapPanel.zoom(FULL_EXTENT);
			}
		}
		if (getAgpHistogramWindow() != null) { // can happen if we have no MyAgpMapPanel
			getAgpHistogramWindow().show(this);
		}
	}

	/**
	 * Rebuilds the view after the column set changed. Rows are recomputed only when outliers-only
	 * or hide-empty-rows can filter them, while columns and statistics always are. With column
	 * groups the work goes to verticalUpdate, because the grouped header is built by
	 * generateTable; otherwise the sorter's structure is reset and cell sizes are applied again.
	 */
	protected void horizontalUpdate() {
		if (stopUpdates)
			return;
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		agpDataCube.resetOldColRow();
		// Same color-mode pass as in updateData, before the map redraws.
		for (int iDim = BOXES; iDim < agpDataCube.getNViewportDim(); iDim++) {
			if ((agpDataCube.getNMerged(iDim) != 0) && (agpDataCube.hasColorMode(agpDataCube.getMerged(iDim, 0)))) {
				int mode = agpDataCube.getColorMode(agpDataCube.getDataIndex()[agpDataCube.getMerged(iDim, 0)]);
				if (mode != -1)
					getAgpMapClasses().putInt("ColorMode", mode);
			}
		}
		if (agpDataCube.isOnlyShowOutliers() || agpDataCube.isHideEmptyRows()) {
			agpDataCube.buildVisibleRows(true);
		}
		agpDataCube.buildVisibleCols(true);
		agpDataCube.calculateStats();

		if ((myAgpMapPanel != null) && (isMap)) {
			myAgpMapPanel.redraw();
			// With empty rows hidden the region set may have changed, so coordinates are marked
			// for reloading instead of refreshing the map data.
			if (agpDataCube.isHideEmptyRows()) {
				setCooRead(false);
			} else if (myAgpMapPanel != null) {
				myAgpMapPanel.updateData();
			}
		} else if (isGraph) {
			myAgpJFreeChart.getChartPanel().setPreferredSize(centralView.getSize());
			myAgpJFreeChart.init(this);

			dragPane.removeAll();
			centralView = myAgpJFreeChart.getChartPanel();
			dragPane.add(centralView);
		}

		if (agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) != 0) {
			verticalUpdate();
		} else if (agpDataCube.getViewDimLen(HORIZONTAL_DIM) > 0) {
			// The frame keeps its previous size after pack.
			Dimension oldSize = super.getSize();
			sorter.fireTableStructureChanged();
			setCellSize();
			if (isTable) {
				dragPane.add(tablePane);
			} else if (myAgpMapPanel != null) {
				myAgpMapPanel.setBi(null);
				myAgpMapPanel.repaint();
			}
			setPreferredSize(oldSize);
			pack();
			setVisible(true);
		} else { // no data
			dragPane.removeAll();
			pack();
			setVisible(true);
		}
		calculateCluster();
		if (getAgpHistogramWindow() != null) { // can happen if we have no MyAgpMapPanel
			getAgpHistogramWindow().show(this);
		}
		this.setCursor(java.awt.Cursor.getDefaultCursor());
	}

	/**
	 * Scrolls the table back to the cell whose codes storeOldUpperLeftCorner saved. A code not
	 * found in its own axis is looked up in the other dimension of the same axis, which covers a
	 * pivot that swapped group and inner dimensions. A missing inner position counts as 0: with 5
	 * rows per group, group 2 and row 3 give row 13, and group 2 with no row gives row 10. When
	 * nothing is found the view goes to 0,0.
	 */
	protected void restoreOldUpperLeftCorner() {
		if (!isTable)
			return;

		double x = 0;
		double y = 0;

		int[] pos = new int[4];
		for (int iViewDim = 0; iViewDim < 4; iViewDim++) {
			pos[iViewDim] = agpDataCube.findCodeSelPos(iViewDim, oldCode[iViewDim]);
		}
		if ((pos[VERTICAL_DIM] == -1) && (pos[VERTICAL_DIM_GROUP] == -1)) {
			pos[VERTICAL_DIM] = agpDataCube.findCodeSelPos(VERTICAL_DIM, oldCode[VERTICAL_DIM_GROUP]);
		}
		if ((pos[VERTICAL_DIM] == -1) && (pos[VERTICAL_DIM_GROUP] == -1)) {
			pos[VERTICAL_DIM_GROUP] = agpDataCube.findCodeSelPos(VERTICAL_DIM_GROUP, oldCode[VERTICAL_DIM]);
		}
		if ((pos[HORIZONTAL_DIM] == -1) && (pos[HORIZONTAL_DIM_GROUP] == -1)) {
			pos[HORIZONTAL_DIM] = agpDataCube.findCodeSelPos(HORIZONTAL_DIM, oldCode[HORIZONTAL_DIM_GROUP]);
		}
		if ((pos[HORIZONTAL_DIM] == -1) && (pos[HORIZONTAL_DIM_GROUP] == -1)) {
			pos[HORIZONTAL_DIM_GROUP] = agpDataCube.findCodeSelPos(HORIZONTAL_DIM_GROUP,
					oldCode[HORIZONTAL_DIM]);
		}

		if ((agpDataCube.getNMerged(VERTICAL_DIM_GROUP) != 0)
				&& (pos[VERTICAL_DIM_GROUP] != -1)) {
			int iRow = pos[VERTICAL_DIM_GROUP]
					* agpDataCube.getViewDimLen(VERTICAL_DIM)
					+ Math.max(0, pos[VERTICAL_DIM]);
			y = rowHeaderTable.getCellRect(iRow, 0, true).getY();
		} else if ((agpDataCube.getNMerged(VERTICAL_DIM_GROUP) == 0)
				&& (pos[VERTICAL_DIM] != -1)) {
			y = rowHeaderTable.getCellRect(pos[VERTICAL_DIM], 0, true).getY();
		}

		if ((agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) != 0)
				&& (pos[HORIZONTAL_DIM_GROUP] != -1)) {
			int iCol = pos[HORIZONTAL_DIM_GROUP] * agpDataCube.getViewDimLen(HORIZONTAL_DIM)
					+ Math.max(0, pos[HORIZONTAL_DIM]);
			x = myTable.getCellRect(0, iCol, true).getX();
		} else if ((agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) == 0)
				&& (pos[HORIZONTAL_DIM] != -1)) {
			x = myTable.getCellRect(0, pos[HORIZONTAL_DIM], true).getX();
		}
		Point p = new Point(0, 0);
		p.setLocation(x, y);
		tablePane.getViewport().setViewPosition(p);
	}

	/**
	 * Records the first fully visible cell at the viewport's upper-left as indices and codes. It
	 * needs a table with at least one column; without columns it returns and keeps the old values.
	 */
	protected void storeOldUpperLeftCorner() {
		if (!isTable)
			return;

		if (agpDataCube.getViewDimLen(HORIZONTAL_DIM) == 0) {
			return;
		}
		Point p = tablePane.getViewport().getViewPosition();

		// A column cut off at the left edge is replaced by the next one, unless the hit position
		// equals the column count.
		int col = myTable.columnAtPoint(p);
		if ((col != myTable.getColumnCount()) && (myTable.getCellRect(0, col, true).getX() != p.getX()))
			col++;

		Rectangle r = myTable.getCellRect(0, col, true);

		double cellWidth = r.getWidth();
		// With column groups the width of a whole group counts, i.e. the cell width times the
		// columns per group.
		if (agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) != 0)
			cellWidth *= agpDataCube.getViewDimLen(HORIZONTAL_DIM);

		// If that width reaches past the right edge of the viewport, one column back is taken
		// instead, never going below 0.
		if ((r.getX() + cellWidth > p.getX() + tablePane.getHorizontalScrollBar().getSize().getWidth()) &&
				(r.getX() + cellWidth > p.getX() + tablePane.getHorizontalScrollBar().getSize().getWidth())

				&&
				(col != 0))
			col--;

		getFirstTableIndex()[HORIZONTAL_DIM] = col;

		int row = Math.max(0, myTable.rowAtPoint(p));

		getFirstTableIndex()[VERTICAL_DIM] = row;

		// A grouped column index splits into group and column: with 4 columns per group, column 9
		// gives group 2 and column 1.
		if (agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) != 0) {
			int colGroup = col / agpDataCube.getViewDimLen(HORIZONTAL_DIM);

			oldCode[HORIZONTAL_DIM_GROUP] = agpDataCube.getCodeSel(HORIZONTAL_DIM_GROUP,
					colGroup);
			firstTableIndex[HORIZONTAL_DIM_GROUP] = colGroup;
			col = col % agpDataCube.getViewDimLen(HORIZONTAL_DIM);
			firstTableIndex[HORIZONTAL_DIM] = col;
			oldCode[HORIZONTAL_DIM] = agpDataCube
					.getCodeSel(HORIZONTAL_DIM, col);
		} else {
			firstTableIndex[HORIZONTAL_DIM_GROUP] = 0;
			oldCode[HORIZONTAL_DIM_GROUP] = null;
			// Without column groups the header text serves as the code.
			oldCode[HORIZONTAL_DIM] = myTable.getColumnName(col);
		}

		// With row groups the row-header table holds the group code in column 0 and the row code
		// in column 1; with no rows per group nothing is stored.
		if (agpDataCube.getNMerged(VERTICAL_DIM_GROUP) != 0) {
			if (agpDataCube.getViewDimLen(VERTICAL_DIM) > 0) {
				firstTableIndex[VERTICAL_DIM_GROUP] = row
						/ agpDataCube.getViewDimLen(VERTICAL_DIM);

				oldCode[VERTICAL_DIM_GROUP] = (String) rowHeaderTable
						.getValueAt(row, 0);
				firstTableIndex[VERTICAL_DIM] = row
						% agpDataCube.getViewDimLen(VERTICAL_DIM);
				oldCode[VERTICAL_DIM] = (String) rowHeaderTable.getValueAt(
						row, 1);
			}
		} else {
			firstTableIndex[VERTICAL_DIM_GROUP] = 0;
			oldCode[VERTICAL_DIM_GROUP] = null;
			oldCode[VERTICAL_DIM] = (String) rowHeaderTable.getValueAt(row, 0);
		}
	}

	/**
	 * Copying can move the cube's data index, so the index is saved first, put back afterwards,
	 * and the view is refreshed with it.
	 */
	public void copyToClipBoard()

	{// takes all view dimensions into account

		int[] dataIndex = agpDataCube.getDataIndex();
		int[] curIndex = new int[dataIndex.length];
		for (int iDim = 0; iDim < dataIndex.length; iDim++)
			curIndex[iDim] = dataIndex[iDim];

		new AgpCopySelectedCellsToClipboard(this).copyToClipBoard();
		for (int iDim = 0; iDim < dataIndex.length; iDim++)
			dataIndex[iDim] = curIndex[iDim];
		updateData();
	}

	protected AgpDataViewExportToFileNew getprintSpreadSheet() {
		return new AgpDataViewExportToFileNew(this);
	}

	/**
	 * Sets every column to the same width: the larger of the column code width + 6 and the group
	 * code width + 6 divided by the columns per group. Column code width 60, group width 300 and 4
	 * columns give max(66, 306 / 4 = 76) = 76 in integer division. A table without columns is left
	 * as it is.
	 */
	private void setCellSize() {
		if (myTable.getColumnCount() <= 0)
			return;

		int columnWidth = Math.max(codeWidth[HORIZONTAL_DIM] + 6, (int) Math.ceil(codeWidth[HORIZONTAL_DIM_GROUP] + 6)
				/ Math.max(1, agpDataCube.getViewDimLen(HORIZONTAL_DIM)));

		TableColumnModel tM = myTable.getColumnModel();

		for (int iCol = 0; iCol < tM.getColumnCount(); iCol++) {
			tM.getColumn(iCol).setPreferredWidth(columnWidth);
		}

		AgpCellRenderer GTHRenderer = new AgpCellRenderer(this);
		// The header is at least 40 px high: rowHeight 15, 2 code lines and a 12 pt font give 15 *
		// 1.1 * 2 + 2 + 6 + 12 = 53.
		Dimension d = new Dimension(
				columnWidth
						- 6,
				Math.max(
						40,

						(int) (rowHeight * 1.1 * Math.max(1, codeLines[HORIZONTAL_DIM]) + 2 + rowHeight * .4 + compFont
								.getSize())));

		GTHRenderer.setDimension(HORIZONTAL_DIM);
		GTHRenderer.setPreferredSize(d);
		GTH.setColumnModel(tM);
		GTH.setDefaultRenderer(GTHRenderer);

		myTable.getTableHeader().setDefaultRenderer(GTHRenderer);

		sorter.setTableHeader(myTable.getTableHeader());
		// Cells use the same formula with 0.8 instead of 0.4 rows of padding and a minimum of 50
		// px.
		sorter.cellsSetPreferredSize(new Dimension(
				columnWidth,

				(int) Math.max(50, rowHeight * 1.1
						* Math.max(1, codeLines[HORIZONTAL_DIM]) + 2 + rowHeight
						* .8 + compFont.getSize())));

		Dimension d1 = d;
		// Group header size: width is the larger of group code width + 2 and column width times
		// columns per group; lines are max(2, ceil(group width * group lines * 1.2 / width) + 1).
		// Group width 300, 1 line, column width 60 and 4 columns give w = 302, ceil(1.19) + 1 = 3
		// lines.
		if (agpDataCube.getViewDimLen(HORIZONTAL_DIM_GROUP) > 0) {
			int w = Math.max(codeWidth[HORIZONTAL_DIM_GROUP] + 2, codeWidth[HORIZONTAL_DIM]
					* agpDataCube.getViewDimLen(HORIZONTAL_DIM));

			int nLines = (int) Math.max(2,

					Math.ceil(getCodeWidth()[HORIZONTAL_DIM_GROUP]

							* codeLines[HORIZONTAL_DIM_GROUP] * 1.2 / w) + 1);

			d1 = new Dimension(w, (int) (rowHeight * 1.1 * nLines + 2));
		}
		GTHRenderer.setPreferredGroupSize(d1);
		((GroupableTableHeaderUI) GTH.getUI()).setGroupedPreferredSize(d1);
	}

	public AgpJTable getMyTable() {
		return myTable;
	}

	
	public TableSorter getSorter() {
		return sorter;
	}

	private String pdf = "";
	private JPopupMenu popupMenu;

	/**
	 * Newlines become spaces and the text is trimmed before the toolbar gets the link.
	 */
	public void setPdf(String content) {
		pdf = content.replace('\n', ' ').trim();
		myToolBar.setPdfLink(pdf);
	}

	/**
	 * Also retitles the histogram and region windows and renames the toolbar, then rebuilds the
	 * spread's window menu. The null checks matter because the constructor calls this before the
	 * font, toolbar and windows exist.
	 */
	@Override
	public void setTitle(String title) {
		this.title = title;
		BasicInternalFrameTitlePane titlePane = (BasicInternalFrameTitlePane) ((BasicInternalFrameUI) this
				.getUI()).getNorthPane();
		if (compFont != null)
			titlePane.setFont(compFont.deriveFont(Font.BOLD));
		else
			titlePane.setFont(titlePane.getFont().deriveFont(Font.BOLD));
		if (agpHistogramWindow != null) // window might not be constructed yet.
		{
			agpHistogramWindow.setTitle("Histogram for : " + title);
		}
		if (agpMapRegionWindow != null) {
			agpMapRegionWindow.setTitle("Info window : " + title);
		}
		if (myToolBar != null) {
			myToolBar.setName(title);
		}

		// For an editable cube the title is also put at the front of the toolbar as a bold label,
		// followed by a separator.
		if (isEditable() && myToolBar != null) {
			JLabel jl = new JLabel(title);
			jl.setFont(compFont.deriveFont(Font.BOLD));
			myToolBar.add(jl, 0);
			myToolBar.add(new JSeparator(), 1);
		}

		myAgpSpread.rebuildWindowsMenu();
	}

	boolean AgoMode = false;

	
	
	/**
	 * Rebuilt by every afterMergeDialog call; the references to its buttons below change with it.
	 */
	protected AgpToolBar myToolBar;
	private boolean hasToolBar = true;
	protected AgpSpread myAgpSpread;
	public Applet myApplet;
	private AgpDataViewOptionDLG myOptionDLG;// Optionen und Eigenschaften der AgpDataView
	private AgpDataViewStatsDLG myStatsDLG;
	private AgpMachLearn agpMachLearn;
	private AgpColors myAgpColors = new AgpColors();// Liste der vorkommenden Farben

	JPanel dragPane; // Panel in das JInternalFrame

	private JPanel framePane;
	private JPanel compTextField = new JPanel();

	private JPopupMenu tableMenu;
	private JPopupMenu viewMenu;
	private JButton tableButton = null;
	private JButton tableLeftButton = null;
	private JButton tableRightButton = null;
	private JButton viewTypeButton = new JButton();
	/**
	 * Created in afterMergeDialog only when a dimension is merged into the animation axis; its
	 * delay is the slider value in seconds times 1000.
	 */
	private Timer AnimationTimer;
	private JComponent AnimationStartButton;
	private JComponent AnimationStopButton;
	private JTextField AnimationText;
	private JSlider AnimationSlider;

	Font compFont;

	private JComponent FullExtentButton;
	private JComponent ClassifyButton;
	private JComponent ZoomInButton;
	private JComponent pivotButton;
	private JComponent printButton;
	private JComponent ZoomOutButton;
	private JComponent InfoButton;
	private JComponent GraphicsButton;
	private JComponent DragButton;

	private JComponent backButton = null;
	private JComponent forwardButton = null;

	private JPanel viewSelectionPanel = null;

	public Cursor zoomInCursor, zoomOutCursor, infoCursor;
	/**
	 * One slot per box dimension (viewport dimension 5 upwards), left null when nothing is merged
	 * into that box.
	 */
	private JComponent[] myBoxes = null;
	/**
	 * Index of the next animation element to show; AnimationListener wraps it to 0 at the end.
	 */
	private int AnimationPosition = 0;

	/**
	 * The component inside dragPane: tablePane, a chart panel, a panel holding the map, or the
	 * Markov graph.
	 */
	protected JComponent centralView;
	/**
	 * Viewport dimension indices: 0 to 3 are the table axes, used as indices into oldCode and
	 * firstTableIndex; 4 is animation and 5 upwards are boxes, used with the cube's merge arrays.
	 */
	public static final int VERTICAL_DIM_GROUP = 0;
	public static final int VERTICAL_DIM = 1;
	public static final int HORIZONTAL_DIM_GROUP = 2;
	public static final int HORIZONTAL_DIM = 3;
	public static final int ANIMATION = 4;
	public static final int BOXES = 5;

	/**
	 * Labels of the view-type menus, passed as draw modes to setDrawmode: "Table" gives the table,
	 * the four map names a map, "Markov chart" the Markov graph, and every other label a chart.
	 */
	public static final String viewTypes[] = new String[] { "Table", "Line chart", "Bar chart", "Area chart", "Waterfall chart", "Spider chart", "Pie chart", "Box & Whisker", "Histogram", "Scatter plots", "Map", "Flowmap", "Piemap", "Barchartmap", "Markov chart", "HeatMap", "Deviation" };

	/**
	 * Modes passed to the map panel's zoom method by the toolbar buttons.
	 */
	public static final int FULL_EXTENT = 0;
	public static final int ZOOM_IN = 1;
	public static final int ZOOM_OUT = 2;
	public static final int INFO = 3;
	public static final int DRAG = 4;

	protected String drawmode = "Table";
	protected String curTableName = "";//storage of table name for still animate views
	private boolean useDefPivot = true;// nach dem Einlesen eines Modells, wird dieser standardmäßig auf den Default-Pivot gesetzt
	protected String ViewportTexts[];
	private int fractionDigits = 2;
	private int iSep = 0;
	private AgpDecimalFormat DF = new AgpDecimalFormat();

	private int codeWidth[];// Float number of words in longest word by dimension (max number of words in
							// code)
	private int codeLines[];// number of lines of longest code by dimension
	public int numberWidth;// width of string representing highest absolute value in table (e.g.
							// -230456)
	
	private int numberChars;// number of characters in string representing highest absolute value in table (e.g.
							// -230456 has 7 characters)
	public int rowHeight;
	/**
	 * Digits of the integer part in the fallback number width of setFont.
	 */
	private int nDigits = 9;
	private int nBoxes = 0;
	private AgpMapPanel myAgpMapPanel = null;
	private AgpJFreeChart myAgpJFreeChart = null;

	protected JPanel cornerPane = null;
	private String curXMLTable = "";//for attaching editable cells and selections to curent view
	/**
	 * History of XML tables; the back and forward buttons read it through lastTablePos with
	 * Stack.get, which counts from the bottom.
	 */
	protected Stack<String> lastXMLTable = new Stack<String>();

	/**
	 * States kept per XML table in XMLTableState: not yet probed, probed and empty, or probed with
	 * data.
	 */
	static final int TABLE_NOT_CHECKED = -1;
	static final int TABLE_EMPTY = 0;
	public static final int TABLE_NOT_EMPTY = 1;

	/**
	 * One entry per XML table definition, filled by setXMLTablesDefUnchecked; stays null when the
	 * cube has no table definitions.
	 */
	public int[] XMLTableState = null;

	protected Boolean ViewOpt_KeepRowHight = false;// If enabled, Viewbox Option "keep row hight" in last Tool-bar
													// checked
	protected int[] ViewOptions_Row_width = new int[9];// Detail option for keeping view
														// options
														// status (last settings on table-view)
	protected int[] ViewOptions_Row_Hight = new int[2];// Detail option for keeping view options status (last settings on
														// table-view)
	protected TimerTask task = null;

	/**
	 * Replaced in the constructor by modelDir + "/persSettings/default.opt" when a GUI interface
	 * exists.
	 */
	private String lastOptionFileName = "Default.opt";

	public void setLastOptionFileName(String optionFileName) {
		this.lastOptionFileName = optionFileName;
	}

	public String getLastOptionFileName() {
		return lastOptionFileName;
	}

	protected void setViewOpt_KeepRowHight(Boolean viewOpt_KeepRowHight) {
		ViewOpt_KeepRowHight = viewOpt_KeepRowHight;
	}

	protected void setViewOptions_Row_width(int dim, int value) {
		ViewOptions_Row_width[dim] = value;
	}

	protected void setViewOptions_Row_Hight(int i, int newHeight) {
		ViewOptions_Row_Hight[i] = newHeight;
	}

	/**
	 * Marks every XML table as not yet checked, so the next navigation or menu build probes each
	 * one again. Without definitions the array is left untouched.
	 */
	public void setXMLTablesDefUnchecked() {
		AgpXMLTablesDef xmlTablesDef = agpDataCube.getAgpXMLTablesDef();
		if (xmlTablesDef != null) {
			AgpXMLTableDef[] xmlTables = xmlTablesDef.getXMLTables();
			if (xmlTables != null) {
				XMLTableState = new int[xmlTables.length];
				for (int i = 0; i < xmlTables.length; i++)
					XMLTableState[i] = AgpDataView.TABLE_NOT_CHECKED;
			}
		}
	}

	/**
	 * Main constructor; the order matters. The title must hold "[" before setViewPos, the cube
	 * must be set before ViewportTexts is sized, the option dialog must exist before setFont reads
	 * its font, and XMLTableState must exist before constructor() builds the table menu that reads
	 * it.
	 */
	public AgpDataView(AgpDataCube cube, Applet anApplet, AgpSpread owner, Font font, boolean hasToolbar) {
		compFont = font;
		agpDataCube = cube;
		ViewOptions_Row_width[0] = 200;
		ViewOptions_Row_width[1] = 100;
		ViewOptions_Row_Hight[0] = 0;
		ViewOptions_Row_Hight[1] = 20;

		myAgpSpread = owner;
		this.setTitle(owner.getTitle() + " [" + viewPos + "]"); // done here to create unique view names
		// The new view's number is the count of views the spread already holds.
		setViewPos(myAgpSpread.getMyViews().size());
		
		setBackground(AgpGUIColors.creme);

		this.addInternalFrameListener(this);
		setAgpDataCube(cube);
		myApplet = anApplet;
		// At least BOXES (5) entries, so the five fixed labels fit even when the cube has fewer
		// viewport dimensions; box dimensions get "Box (1)", "Box (2)" and so on, counted from
		// dimension 5.
		ViewportTexts = new String[Math.max(BOXES,
				agpDataCube.getNViewportDim())];
		agpDataViewHelperFunctions = new AgpDataViewHelperFunctions(this);

		ViewportTexts[VERTICAL_DIM_GROUP] = new String("Table row groups");
		ViewportTexts[VERTICAL_DIM] = new String("Table rows");
		ViewportTexts[HORIZONTAL_DIM_GROUP] = new String("Table column groups");
		ViewportTexts[HORIZONTAL_DIM] = new String("Table columns");
		ViewportTexts[ANIMATION] = new String("Animation");
		for (int iDim = BOXES; iDim < agpDataCube
				.getNViewportDim(); iDim++) {
			ViewportTexts[iDim] = new String("Box (" + (iDim - BOXES + 1) + ")");
		}
		// Code widths and code lines start at 0 for every viewport dimension until setFont
		// measures the codes.
		int[] codeWidth = new int[agpDataCube.getNViewportDim()];
		for (int i = 0; i < codeWidth.length; i++)
			codeWidth[i] = 0;
		this.setCodeWidth(codeWidth);
		this.setCodeLines(new int[agpDataCube.getNViewportDim()]);

		myOptionDLG = new AgpDataViewOptionDLG(myAgpSpread.getFrame(), this);
		myOptionDLG.setFont(compFont);
		myStatsDLG = new AgpDataViewStatsDLG(myAgpSpread.getFrame(), this);
		// default properties
		DecimalFormatSymbols FDS = getDF().getDecimalFormatSymbols();
		FDS.setDecimalSeparator('.');
		getDF().setDecimalFormatSymbols(FDS);
		getDF().setGroupingSize(30);
		if (agpDataCube.getAgpGUIInterface() != null) {
			lastOptionFileName = agpDataCube.getAgpGUIInterface().getProperty("modelDir") +
					"/persSettings/default.opt";
		}

		popupMenu = new JPopupMenu();

		// The popup holds the general view entries first, then the classification, clipboard and
		// zoom entries.
		MouseListener popupListener = new PopupListener();
		addMouseListener(popupListener);
		addGeneralPopupMenuItem(popupMenu);

		JMenuItem mitem = new JMenuItem("Classify");
		mitem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				classify();
			}
		});
		popupMenu.add(mitem);

		mitem = new JMenuItem("Classify current view by machine learning");
		mitem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setAsClassificationTarget();
			}
		});
		popupMenu.add(mitem); 
		
		
		
		mitem = new JMenuItem("Copy region info to clipboard");

		mitem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				copyRegionWindowToClipboard();
			}
		});
		popupMenu.add(mitem);
		
		// Copies this map's zoom window to every other view in map mode; it does nothing when this
		// view is not a map.
		mitem = new JMenuItem("Apply zom to all windows");

		mitem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(isMap)
				{
				for(AgpDataView curView : myAgpSpread.getMyViews())
				{
					if(curView instanceof AgpDataView )
					{
						AgpDataView AT = curView;
						if(AT.isMap)
						{
							AT.myAgpMapPanel.setZoomWindow(myAgpMapPanel);
						}
					}
				}
				}				
			}
		});
		popupMenu.add(mitem);		
		
		setXMLTablesDefUnchecked();

		constructor(owner, font, hasToolbar);

	}

	/**
	 * Both press and release are checked because Swing reports the popup trigger on either event
	 * depending on the platform.
	 */
	class PopupListener extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			showPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			showPopup(e);
		}

		private void showPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	
	public void setAgoMode(boolean ago) {
		AgoMode = ago;
	}

	/**
	 * Removes and disposes the histogram and region windows, docks a floating toolbar so its
	 * floating window goes too, and unregisters the view from the spread before disposing the
	 * frame.
	 */
	public void dispose() {

		if (agpHistogramWindow != null) {
			myAgpSpread.remove(agpHistogramWindow);
			agpHistogramWindow.dispose();
		}
		if (agpMapRegionWindow != null) {
			myAgpSpread.remove(agpMapRegionWindow);
			agpMapRegionWindow.dispose();
		}

		if (myToolBar != null) {
			BasicToolBarUI UI = (BasicToolBarUI) myToolBar.getUI();
			Boolean isFloating = UI.isFloating();
			if (isFloating)
				UI.setFloating(false, null);
		}
		myAgpSpread.remove(this);
		myAgpSpread.repaint();
		super.dispose();
	}

	/**
	 * The frame area of the toolbar is hidden while the toolbar floats, so no empty strip stays in
	 * the frame.
	 */
	@Override
	public void repaint() {

		super.repaint();
		if (framePane != null) {
			BasicToolBarUI UI = (BasicToolBarUI) myToolBar.getUI();
			framePane.setVisible(!UI.isFloating());
		}
	}

	/**
	 * Indices of the upper-left visible cell per table axis, written by storeOldUpperLeftCorner.
	 */
	private int[] firstTableIndex = new int[4];
	private JTextField rowFindField;
	private JTextField colFindField;

 
	/**
	 * Multi-line text describing the comparison: a heading for the compare mode, the names of the
	 * compared dimensions, then one code per compared dimension on its own line. ONLY_VALUES gives
	 * "", and modes not listed fall back to the "GTAP diff." heading.
	 */
	public String getCompText() {
		if (agpDataCube.getCompareMode() == AgpDataCube.ONLY_VALUES) {
			return "";
		} else {

			String content;
			if ((agpDataCube.getCompareMode() == AgpDataCube.ONLY_PERCENT) || (agpDataCube.getCompareMode() == AgpDataCube.VALUES_PERCENT)) {
				content = "Percentage diff. to \n";
			} else if ((agpDataCube.getCompareMode() == AgpDataCube.NORMALISE) || (agpDataCube.getCompareMode() == AgpDataCube.VALUES_NORMALIZE)) {
				content = "In relation to \n";
			} else if ((agpDataCube.getCompareMode() == AgpDataCube.VALUES_ABSOLUTE) || (agpDataCube.getCompareMode() == AgpDataCube.ONLY_ABSOLUTE)) {
				content = "Absolute diff. to \n";
			} else if (agpDataCube.getCompareMode() == AgpDataCube.ABSOLUTE_PERCENT) {
				content = "Absolute and percent. diff. to \n";

			} else {
				content = "GTAP diff. to \n";
			}

			for (int dimIndex : agpDataCube.getCompareDim()) {
				content += agpDataCube.getTextDataDim(dimIndex) + " ";
			}
			for (int i = 0; i < agpDataCube.getCompareDim().length; i++) {
				content += agpDataCube.getCodeDataDim(agpDataCube
						.getCompareDim()[i], agpDataCube
						.getCompareItems()[i]);
				content += "\n";
			}
			return content;
		}
	}

	/**
	 * Refills the three-row comparison panel: the mode heading (prefixed by "Hide <= threshold, "
	 * when the threshold is above 0), the compared dimension names and their codes. Under
	 * ONLY_VALUES the panel is left empty.
	 */
	protected void updateCompTextField() {
		JPanel JP = compTextField;
		JP.setBackground(new Color(14478330));
		JP.setLayout(new GridLayout(3, 1, 0, 0));
		JP.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		JP.removeAll();
		if (agpDataCube.getCompareMode() != AgpDataCube.ONLY_VALUES) {
			String content = "";
			if (agpDataCube.getCompareThreshold() > 0) {
				content = "Hide <= " + agpDataCube.getCompareThreshold() + ", ";
			}
			if ((agpDataCube.getCompareMode() == AgpDataCube.ONLY_PERCENT) || (agpDataCube.getCompareMode() == AgpDataCube.VALUES_PERCENT)) {
				content += "Percentage diff. to";
			} else if ((agpDataCube.getCompareMode() == AgpDataCube.NORMALISE) || (agpDataCube.getCompareMode() == AgpDataCube.VALUES_NORMALIZE)) {
				content += "In relation to";
			} else if ((agpDataCube.getCompareMode() == AgpDataCube.VALUES_ABSOLUTE) || (agpDataCube.getCompareMode() == AgpDataCube.ONLY_ABSOLUTE)) {
				content += "Absolute diff. to";
			} else if (agpDataCube.getCompareMode() == AgpDataCube.ABSOLUTE_PERCENT) {
				content += "Absolute and percent. diff. to";

			} else {
				content += "GTAP diff. to";
			}
			JLabel label = new JLabel(content);
			content = "";
			for (int dimIndex : agpDataCube.getCompareDim()) {
				content += agpDataCube.getTextDataDim(dimIndex) + " ";
			}
			AgpJLabel label2 = new AgpJLabel(content);
			content = "";
			for (int i = 0; i < agpDataCube.getCompareDim().length; i++) {
				content += agpDataCube.getCodeDataDim(agpDataCube
						.getCompareDim()[i], agpDataCube
						.getCompareItems()[i])
						+ " ";
			}
			AgpJLabel label3 = new AgpJLabel(content);
			JP.add(label);
			JP.add(label2);
			JP.add(label3);
			if (compTextField != null) {
				compTextField.setPreferredSize(compTextField.getMinimumSize());
			}
		}
	}

	/**
	 * Steps through the tables from the current one, wrapping at both ends, until it finds one
	 * with data, and loads it. With 5 tables, current 4 and up true, the next tried is 0.
	 * Unchecked tables are probed with the check flag set and the result is cached in
	 * XMLTableState. The loop ends only when at least one table holds data.
	 */
	public void setNextTable(boolean up) {
		boolean found = false;
		String[] tableNames = agpDataCube.getAgpXMLTablesDef().getTableNames();

		int iTable = agpDataCube.getAgpXMLTablesDef().getTablePos(
				getCurXMLTable());
		while (!found) {
			if (up) {
				iTable++;
				if (iTable >= tableNames.length)
					iTable = 0;
			} else {
				iTable--;
				if (iTable < 0)
					iTable = tableNames.length - 1;
			}
			if (XMLTableState[iTable] == AgpDataView.TABLE_NOT_CHECKED) {
				if (agpDataViewHelperFunctions.setXMLTable(//
						tableNames[iTable], true)) {
					XMLTableState[iTable] = AgpDataView.TABLE_NOT_EMPTY;
				} else
					XMLTableState[iTable] = AgpDataView.TABLE_EMPTY;
			}
			if (XMLTableState[iTable] == AgpDataView.TABLE_NOT_EMPTY) {
				found = true;
				agpDataViewHelperFunctions//
						.setXMLTable(//
								agpDataCube.getAgpXMLTablesDef().getTableName(//
										iTable), false);
			}
		}
	}

	
	/**
	 * Rebuilds the toolbar area after a pivot: a new framePane and toolbar, table navigation,
	 * boxes, animation controls, comparison text, action buttons, recomputed visible rows and
	 * columns, and the corner pane with the axis boxes and find fields. A floating toolbar is
	 * docked before it is replaced and floated again above the frame afterwards.
	 */
	public void afterMergeDialog() {
		// kompletten Dialog nach Mergung neu erstellen

		agpDataCube.resetOldColRow();

		if (framePane != null)
			myOwnPanel.remove(framePane);

		framePane = new JPanel();

		framePane.setLayout(new BorderLayout());
		framePane.setForeground(new Color(102));
		framePane.setBackground(AgpGUIColors.creme);

		boolean isFloating = false;
		if (myToolBar != null) {

			BasicToolBarUI UI = (BasicToolBarUI) myToolBar.getUI();
			isFloating = UI.isFloating();
			if (isFloating)
				UI.setFloating(false, null);
		}
		myToolBar = new AgpToolBar(myApplet, this, "Toolbar " + getTitle());
		myToolBar.setBackground(new Color(14478330));
		myToolBar.setForeground(new Color(102));
		myToolBar.setAlignmentY(Component.TOP_ALIGNMENT);
		myToolBar.setToolTipText("Toolbar " + getTitle());
		myToolBar.setFont(this.compFont);
		myToolBar.setFloatable(true);
		myToolBar.setPdfLink(this.pdf);
		if (isEditable()) {
			myToolBar.setFloatable(false);
		}
		if ((agpDataCube.getAgpXMLTablesDef() != null) && hasToolBar) {
			buildTableSelectionButton(myToolBar);
			myToolBar.add(new JToolBar.Separator());
		}
		agpDataCube.setUpEvalDims();

		createBoxes();// Dimensionen welche nicht vertikal oder horizontal gemergt (= Boxen)

		if (agpDataCube.getNMerged(VERTICAL_DIM_GROUP) != 0) {
			agpDataViewHelperFunctions.createBox(VERTICAL_DIM_GROUP);
		}
		if (agpDataCube.getNMerged(VERTICAL_DIM) != 0) {
			agpDataViewHelperFunctions.createBox(VERTICAL_DIM);
		}
		if (agpDataCube.getNMerged(ANIMATION) != 0) {
			AnimationStartButton = myToolBar.addButton("start", true);
			AnimationStopButton = myToolBar.addButton("stop", false);
			AnimationText = new JTextField(agpDataCube.getCode(ANIMATION, 0));
			AnimationText.setBackground(Color.white);
			AnimationText.setDisabledTextColor(Color.BLUE);

			AnimationText.setFont(this.getFont().deriveFont(Font.BOLD));

			// The animation axis takes the full length of its dimension; the widest code in pixels
			// then sizes the text field.
			agpDataCube.setViewDimLen(ANIMATION, agpDataCube.getFullLengthOfViewDim(ANIMATION));
			int ww = getMaxCodeLen(ANIMATION);
			AnimationText.setPreferredSize(new Dimension(ww, AnimationText
					.getPreferredSize().height));
			AnimationText.setMinimumSize(new Dimension(ww, AnimationText
					.getMinimumSize().height));

			AnimationText.setEnabled(false);

			JComponent SelectButton = agpDataViewHelperFunctions.createBox(ANIMATION);
			((JButton) SelectButton).setIcon(myToolBar.loadImageIcon("select"));
			myToolBar.add(SelectButton);
			// The slider runs from 0 to 4 seconds and starts at 1, so the timer starts with a 1000
			// ms delay.
			AnimationSlider = new JSlider(JSlider.HORIZONTAL, 0, 4, 1);
			AnimationSlider.setMajorTickSpacing(1);
			AnimationSlider.setPaintTicks(true);
			AnimationSlider.setPaintLabels(true);
			AnimationSlider.setPreferredSize(new Dimension(80, 50));

			AnimationSlider
					.setToolTipText("Sets update speed of animation in seconds");
			AnimationSlider.setOrientation(SwingConstants.HORIZONTAL);

			AnimationSlider.addChangeListener(this);
			myToolBar.add(AnimationSlider);
			myToolBar.add(AnimationText);
			AnimationTimer = new Timer(AnimationSlider.getValue() * 1000,
					new AnimationListener());
			// The animation starts at its first element.
			agpDataCube.setIndex(ANIMATION, 0);// Sets the data
												// index
		}// if

		updateCompTextField();
		myToolBar.add(compTextField);

		myToolBar.add(new JToolBar.Separator());
		if (hasToolBar) {
			// Copy and export buttons exist only when there is no applet.
			if (myApplet == null) {
				JComponent copyButton = myToolBar.addButton("copy", true);

				HelpSystem.registerHelp(copyButton,
						"jars//GGIG_user_guide.pdf#Clipboard export");
				JComponent exportButton = myToolBar.addButton("export", true);
				HelpSystem.registerHelp(exportButton,
						"jars//GGIG_user_guide.pdf#Export to file");

			}
			printButton = myToolBar.addButton("print", true);

			JComponent customizeButton = myToolBar.addButton("customize", true);
			HelpSystem
					.registerHelp(
							customizeButton,
							"jars//GGIG_user_guide.pdf#Changing view options: fonts, number formatting and rounding, hiding empty cells, comparisons");

			pivotButton = myToolBar.addButton("pivot", true, this);
			pivotButton.setVisible(true);
			HelpSystem.registerHelp(pivotButton, "jars//GGIG_user_guide.pdf#Manually changing the pivot");

			// The map and graphics buttons start hidden; setDrawmode shows the ones that fit the
			// chosen mode.
			ClassifyButton = myToolBar.addButton("Classify", true);
			ClassifyButton.setVisible(false);
			HelpSystem.registerHelp(ClassifyButton, "jars//GGIG_user_guide.pdf#Working with maps");

			FullExtentButton = myToolBar.addButton("Full extent", true);
			FullExtentButton.setVisible(false);
			HelpSystem.registerHelp(FullExtentButton, "jars//GGIG_user_guide.pdf#Zooming in and out and navigating in the map");

			ZoomInButton = myToolBar.addButton("Zoom in", true);
			ZoomInButton.setVisible(false);
			HelpSystem.registerHelp(ZoomInButton, "jars//GGIG_user_guide.pdf#Zooming in and out and navigating in the map");

			ZoomOutButton = myToolBar.addButton("Zoom out", true);
			ZoomOutButton.setVisible(false);
			HelpSystem.registerHelp(ZoomOutButton, "jars//GGIG_user_guide.pdf#Zooming in and out and navigating in the map");

			DragButton = myToolBar.addButton("Drag", true);
			DragButton.setVisible(false);
			HelpSystem.registerHelp(DragButton, "jars//GGIG_user_guide.pdf#Zooming in and out and navigating in the map");

			InfoButton = myToolBar.addButton("Info", true);
			InfoButton.setVisible(false);
			HelpSystem.registerHelp(InfoButton, "jars//GGIG_user_guide.pdf#Getting data for specific polygons");

			GraphicsButton = myToolBar.addButton("Graphics", true);
			GraphicsButton.setVisible(false);
			HelpSystem.registerHelp(GraphicsButton, "jars//GGIG_user_guide.pdf#Working with graphics");

			// Custom cursors for the map tools; a failure is printed and leaves those cursors
			// null.
			try {
				infoCursor = this.getToolkit().createCustomCursor(myToolBar.loadImage("info"), new Point(18, 7), "info");
				zoomInCursor = this.getToolkit().createCustomCursor(myToolBar.loadImage("Zoom in"), new Point(16, 12), "zoom in cursor");
				zoomOutCursor = this.getToolkit().createCustomCursor(myToolBar.loadImage("Zoom out"), new Point(16, 12), "zoom out cursor");
			} catch (Exception exc) {
				exc.printStackTrace();
				System.out.println("exception from createCustomCursor = " + exc);
			}

			myToolBar.add(new JToolBar.Separator());

			// The view-type selector is offered only for FLOAT cubes.
			if (agpDataCube.getType() == AgpDataCube.FLOAT) {
				myToolBar.add(buildViewSelectionPanel());
			}
		}

		if (agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) != 0) {
			agpDataViewHelperFunctions.createBox(HORIZONTAL_DIM_GROUP);
		}
		if (agpDataCube.getNMerged(HORIZONTAL_DIM) != 0) {
			agpDataViewHelperFunctions.createBox(HORIZONTAL_DIM);
		}

		agpDataCube.calculateDimLens();

		// Hidden empty rows, outliers-only and hidden empty columns are applied here unless
		// updates are stopped.
		if ((agpDataCube.isHideEmptyRows() || agpDataCube.isOnlyShowOutliers()) && (!stopUpdates)) {

			agpDataCube.buildVisibleRows(false);
		}
		if (agpDataCube.isHideEmptyCols() && (!stopUpdates))
			agpDataCube.buildVisibleCols(false);
		agpDataCube.computeViewDimLens();
		// the find fields look codes up in the tables of the shown rows and columns
		agpDataCube.updateRows();
		agpDataCube.updateCols();
		setFont();

		// 2 x 2 grid shown in the table's upper-left corner (or on the toolbar in map and graph
		// modes). It holds the column box at the top right and the row boxes below, with a find
		// field next to each axis that has no group.
		cornerPane = new JPanel();
		cornerPane.setBackground(this.myAgpColors.getTableHeaderBackground());

		cornerPane.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		cornerPane.setLayout(new GridLayout(2, 2, 0, 0));
		// The find fields are resized whenever the corner changes size.
		cornerPane.addComponentListener(new ComponentListener() {

			@Override
			public void componentResized(ComponentEvent e) {
				updateRowFindFieldSize();
			}

			@Override
			public void componentMoved(ComponentEvent e) {
			}

			@Override
			public void componentShown(ComponentEvent e) {
			}

			@Override
			public void componentHidden(ComponentEvent e) {
			}
		});

		HelpSystem.registerHelp(cornerPane, "jars//GGIG_user_guide.pdf#Working with tables");

		JPanel JP = new JPanel();
		JP.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		JP.setBackground(this.myAgpColors.getTableHeaderBackground());
		JP.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		JPanel jp = new JPanel();
		jp.setBackground(this.myAgpColors.getTableHeaderBackground());

		cornerPane.add(jp);
		JP.add(new JPanel());
		JP = new JPanel();
		JP.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		JP.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));

		JP.setBackground(this.myAgpColors.getTableHeaderBackground());

		if (agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) != 0) {
			JP.add(agpDataViewHelperFunctions.createBox(HORIZONTAL_DIM_GROUP));
		} else {
			addColFindField(JP);
			JP.add(agpDataViewHelperFunctions.createBox(HORIZONTAL_DIM));
		}

		cornerPane.add(JP);
		if (agpDataCube.getNMerged(VERTICAL_DIM_GROUP) != 0) {
			cornerPane.add(agpDataViewHelperFunctions.createBox(VERTICAL_DIM_GROUP));
			JP = new JPanel();
			JP.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			JP.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			JP.setBackground(this.myAgpColors.getTableHeaderBackground());
			JP.add(agpDataViewHelperFunctions.createBox(VERTICAL_DIM), BorderLayout.SOUTH);
			addRowFindField(JP);
			cornerPane.add(JP);
			if (agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) != 0) {
				JP = new JPanel();
				JP.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
				JP.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
				JP.setBackground(this.myAgpColors.getTableHeaderBackground());
				addColFindField(JP);
				JP.add(agpDataViewHelperFunctions.createBox(HORIZONTAL_DIM));
				cornerPane.add(JP);
			}
		} else {
			JP = new JPanel();
			JP.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			JP.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			JP.setBackground(this.myAgpColors.getTableHeaderBackground());
			JP.add(agpDataViewHelperFunctions.createBox(VERTICAL_DIM), BorderLayout.SOUTH);
			addRowFindField(JP);
			cornerPane.add(JP);
			if (agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) != 0) {
				JP = new JPanel();
				JP.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
				JP.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
				JP.setBackground(this.myAgpColors.getTableHeaderBackground());
				addColFindField(JP);
				JP.add(agpDataViewHelperFunctions.createBox(HORIZONTAL_DIM));
				cornerPane.add(JP);
			}
		}

		JP = new JPanel();
		JP.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		JP.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		JP.setBackground(this.myAgpColors.getTableHeaderBackground());
		// The filler is added only when neither axis has groups, which fills the fourth grid cell
		// in that case.
		if ((this.agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) == 0) && //
				(this.agpDataCube.getNMerged(VERTICAL_DIM_GROUP) == 0)) {
			cornerPane.add(JP);
		}
		framePane.add(myToolBar, BorderLayout.PAGE_START);
		myOwnPanel.add(framePane, BorderLayout.NORTH);

		updateRowFindFieldSize();

		BasicToolBarUI UI = (BasicToolBarUI) myToolBar.getUI();
		// The new toolbar floats again at the frame's screen position, moved up by the toolbar's
		// height.
		if (isFloating) {
			Point p = getLocationOnScreen();
			p.y -= myToolBar.getPreferredSize().height;
			UI.setFloatingLocation(p.x, p.y);
			UI.setFloating(true, p);
		}

	}

	/**
	 * Built only when there are no column groups. On each key release the first column whose code
	 * matches the text is scrolled into view and the vertical scroll value is put back, so only
	 * the horizontal position changes. With no match an empty rectangle at 0,0 scrolls to the left
	 * edge. The model index is converted to a view index because columns can be reordered.
	 */
	private void addColFindField(JPanel jp) {
		if ((this.agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) == 0)) {
			colFindField = new JTextField(3);
			colFindField.setHorizontalAlignment(SwingConstants.RIGHT);
			colFindField.addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent keyEvent) {
					super.keyReleased(keyEvent);
					String toSearch = colFindField.getText().trim();

					int value = tablePane.getVerticalScrollBar().getValue();
					int pos = agpDataCube.findFirstPosOfColumnCode(toSearch);

					Rectangle r;
					if (pos != -1) {
						r = myTable.getCellRect(0, myTable.convertColumnIndexToView(pos), true);
					} else
						r = new Rectangle();
					myTable.scrollRectToVisible(r);
					tablePane.getVerticalScrollBar().setValue(value);
				}

			});
			jp.add(colFindField);
		}

	}

	/**
	 * Built only when there are no row groups. The model row is mapped to the displayed row
	 * through the sorter, and the rectangle is as tall as the vertical scroll bar so the row moves
	 * to the top. The horizontal scroll value is put back afterwards; with no match the view
	 * scrolls to the top.
	 */
	private void addRowFindField(JPanel jp) {
		if ((this.agpDataCube.getNMerged(VERTICAL_DIM_GROUP) == 0)) {
			rowFindField = new JTextField(3);
			rowFindField.setHorizontalAlignment(SwingConstants.RIGHT);
			rowFindField.addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent keyEvent) {
					super.keyReleased(keyEvent);
					String toSearch = rowFindField.getText().trim();
					int pos = agpDataCube.findFirstPosOfRowCode(toSearch);

					int value = tablePane.getHorizontalScrollBar().getValue();

					Rectangle r;
					if (pos != -1) {
						pos = sorter.getModelToView(pos);
						r = rowHeaderTable.getCellRect(pos, 0, true);
					} else
						r = new Rectangle();
					r.setSize(1, (int) tablePane.getVerticalScrollBar()
							.getSize().getHeight());
					myTable.scrollRectToVisible(r);
					tablePane.getHorizontalScrollBar().setValue(value);
				}
			});
			jp.add(rowFindField);
		}

	}

	/**
	 * Gives each find field as many columns as fit in half the corner width minus 36 px, at 1.1
	 * times the width of 'm', but at least 1. A 300 px corner with 10 px per 'm' gives floor((150
	 * - 36) / 11) = 10. The preferred size is used before the corner has been laid out.
	 */
	private void updateRowFindFieldSize() {
		if (this.cornerPane == null)
			return;
		Dimension d = cornerPane.getSize();
		if (d.height == 0)
			d = cornerPane.getPreferredSize();
		FontMetrics fm = getFontMetrics(getFont());
		int nCols = (int) Math.max(1, Math.floor((d.width / 2 - 18 * 2)
				/ (fm.charWidth('m') * 1.1)));
		if (rowFindField != null)
			rowFindField.setColumns(nCols);
		if (colFindField != null)
			colFindField.setColumns(nCols);

	}

	/**
	 * Builds the table menu and navigation buttons once and adds them to the given toolbar on
	 * every call. Tables are grouped by theme and sub-theme; unchecked tables are probed and
	 * cached. A theme or sub-theme menu appears only once it holds a table with data, and tables
	 * with an empty sub-theme go straight into the theme menu.
	 */
	private Component buildTableSelectionButton(AgpToolBar myToolBar) {
		if (tableButton == null) {
			ActionListener tableActionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String newTable = e.getActionCommand();
					// "No table" loads the empty table name; that entry is offered only when there
					// is no applet.
					if (newTable.equals("No table"))
						newTable = "";
					AgpCapriIniFile agpIniFile = agpDataCube
							.getAgpGUIInterface().getAgpCapriIniFile();
					agpDataViewHelperFunctions.setXMLTable(newTable, false,
							agpIniFile);
				}
			};

			String[] tableNames = agpDataCube.getAgpXMLTablesDef()
					.getTableNames();
			ArrayList<String> allThemes = agpDataCube.getAgpXMLTablesDef()
					.getThemes();
			AgpCapriIniFile agpIniFile = agpDataCube.getAgpGUIInterface()
					.getAgpCapriIniFile();

			tableMenu = new JPopupMenu();
			tableMenu.setBorderPainted(true);
			tableMenu.setFont(this.compFont);
			for (int iTheme = 0; iTheme < allThemes.size(); iTheme++) {
				String curTheme = allThemes.get(iTheme);
				JMenu themeMenu = new JMenu(curTheme);
				themeMenu.setFont(this.compFont);
				boolean firstOfTheme = true;

				ArrayList<String> subThemes = agpDataCube
						.getAgpXMLTablesDef().getSubThemes(curTheme);

				if (subThemes != null)
					for (int iSubTheme = 0; iSubTheme < subThemes.size(); iSubTheme++) {
						String curSubTheme = subThemes.get(iSubTheme);
						JMenu subThemeMenu = new JMenu(curSubTheme);
						subThemeMenu.setFont(this.compFont);
						boolean firstOfSubTheme = true;

						for (int iTable = 0; iTable < tableNames.length; iTable++)
							if (agpDataCube.getAgpXMLTablesDef().get(iTable,
									"theme").equals(curTheme))
								if (agpDataCube.getAgpXMLTablesDef().get(
										iTable, "subTheme").equals(
										curSubTheme)) {
									if (XMLTableState[iTable] == AgpDataView.TABLE_NOT_CHECKED) {
										if (agpDataViewHelperFunctions.setXMLTable(tableNames[iTable], true, agpIniFile))
											XMLTableState[iTable] = AgpDataView.TABLE_NOT_EMPTY;
										else
											XMLTableState[iTable] = AgpDataView.TABLE_EMPTY;
									}
									if (XMLTableState[iTable] == AgpDataView.TABLE_NOT_EMPTY) {
										if (firstOfTheme) {
											tableMenu.add(themeMenu);
											firstOfTheme = false;
										}
										if (firstOfSubTheme && !curSubTheme.isEmpty()) {
											themeMenu.add(subThemeMenu);
											firstOfSubTheme = false;
										}
										JMenuItem JI = new JMenuItem(tableNames[iTable]);
										JI.setFont(this.compFont);
										JI.addActionListener(tableActionListener);
										if (curSubTheme.isEmpty())
											themeMenu.add(JI);
										else
											subThemeMenu.add(JI);
									}
								}
					}
			}
			if (this.myApplet == null) {
				JMenuItem JI = new JMenuItem("No table");
				JI.setFont(this.compFont);
				tableMenu.add(JI);
				JI.addActionListener(tableActionListener);
			}

			agpDataCube.setEmpty(false);
			tableLeftButton = new JButton();
			tableLeftButton.setIcon(myToolBar.loadImageIcon("left"));
			tableLeftButton.setFont(this.compFont);
			tableLeftButton.setAlignmentX(0.5f);
			tableLeftButton.setAlignmentY(0.5f);
			tableLeftButton.setToolTipText("Load next table from views");
			tableLeftButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0,
					0));
			tableLeftButton.setMargin(new Insets(0, 0, 0, 0));
			tableLeftButton.setPreferredSize(new Dimension(13, 32));
			tableLeftButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setNextTable(false);
				}
			});
			HelpSystem.registerHelp(tableLeftButton,
					"jars//GGIG_user_guide.pdf#Navigating through views");

			tableButton = new JButton();
			tableButton
					.setIcon(myToolBar.loadImageIcon("view"));
			tableButton.setFont(this.compFont);
			tableButton.setAlignmentX(0.5f);
			tableButton.setAlignmentY(0.5f);
			tableButton.setToolTipText("Open menu of available views");
			tableButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			tableButton.setMargin(new Insets(0, 0, 0, 0));
			tableButton.setPreferredSize(new Dimension(32, 32));
			HelpSystem.registerHelp(tableButton,
					"jars//GGIG_user_guide.pdf#View selection");

			tableButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					tableMenu.show(tableButton, 2, 2);
				}
			});

			tableRightButton = new JButton();
			tableRightButton.setIcon(myToolBar
					.loadImageIcon("right"));
			tableRightButton.setFont(this.compFont);
			tableRightButton.setAlignmentX(0.5f);
			tableRightButton.setAlignmentY(0.5f);
			tableRightButton.setToolTipText("Load next table from views");
			tableRightButton.setBorder(BorderFactory
					.createEmptyBorder(0, 0, 0, 0));
			tableRightButton.setMargin(new Insets(0, 0, 0, 0));
			tableRightButton.setPreferredSize(new Dimension(13, 32));
			tableRightButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setNextTable(true);
				}
			});
			HelpSystem.registerHelp(tableRightButton,
					"jars//GGIG_user_guide.pdf#Navigating through views");
		}

		// The same back, left, menu, right and forward buttons are added again to each new
		// toolbar.
		myToolBar.add(buildBackButton(), true);
		myToolBar.add(tableLeftButton, true);
		myToolBar.add(tableButton, true);
		myToolBar.add(tableRightButton, true);
		myToolBar.add(buildForwardButton(), true);
		return tableButton;
	}

	private int lastTablePos = 0;

	/**
	 * Built once. Each press moves lastTablePos one step up the history and loads that table, as
	 * long as lastTablePos + 1 <= size - 2; with 5 entries it stops at 3. A null or empty entry is
	 * skipped.
	 */
	private Component buildBackButton() {
		if (backButton == null) {
			JButton Button = new JButton();
			Button.setIcon(myToolBar.loadImageIcon("left_gray"));
			Button.setAlignmentX(0.5f);
			Button.setAlignmentY(0.5f);
			HelpSystem.registerHelp(Button,
					"jars//GGIG_user_guide.pdf#Navigating through views");

			Button.setMargin(new Insets(0, 0, 0, 0));
			Button.setPreferredSize(new Dimension(13, 32));
			Button.setBorder(null);
			Button.setToolTipText("jump to last selected table");
			Button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String lastTable = null;
					if (lastTablePos + 1 > (lastXMLTable.size() - 2))
						return;
					lastTablePos = lastTablePos + 1;
					lastTable = lastXMLTable.get(lastTablePos);
					if ((lastTable != null) && (!lastTable.isEmpty()))
					{
						agpDataViewHelperFunctions.setXMLTable(lastTable,
								false, false);
					}
				}
			});// ActionListener

			backButton = Button;
		}
		return backButton;
	}

	/**
	 * Built once. Each press moves lastTablePos one step down towards 0 and loads that table; at 0
	 * it does nothing.
	 */
	private Component buildForwardButton() {
		if (forwardButton == null) {
			JButton Button = new JButton();
			Button.setIcon(myToolBar.loadImageIcon("right_gray"));
			Button.setAlignmentX(0.5f);
			Button.setAlignmentY(0.5f);
			Button.setMargin(new Insets(0, 0, 0, 0));
			Button.setPreferredSize(new Dimension(13, 32));
			Button.setBorder(null);
			HelpSystem.registerHelp(Button,
					"jars//GGIG_user_guide.pdf#Navigating through views");

			Button.setToolTipText("jump foward in list of selected tables");
			Button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String lastTable = null;
					if (lastTablePos <= 0)
						return;
					lastTablePos = lastTablePos - 1;
					lastTable = lastXMLTable.get(lastTablePos);
					if ((lastTable != null) && (!lastTable.isEmpty()))
					{
						agpDataViewHelperFunctions.setXMLTable(lastTable,
								false, false);
					}
				}
			});

			forwardButton = Button;
		}
		return forwardButton;
	}

	/**
	 * Built once. A label plus a button that opens the view-type menu; picking an entry sets the
	 * button text and the draw mode. The panel's maximum width is 60 px.
	 */
	private JPanel buildViewSelectionPanel() {
		if (viewSelectionPanel == null) {
			JPanel curPanel = new JPanel(new GridLayout(2, 1, 0, 0));
			curPanel.setBackground(new Color(14478330));
			curPanel.setForeground(new Color(102));
			curPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			JLabel curLabel = new JLabel("View type");
			curLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
			curLabel.setBackground(Color.white);
			curLabel.setForeground(Color.black);
			curLabel.setFont(this.compFont);
			curPanel.add(curLabel);
			viewTypeButton.setMargin(new Insets(0, 5, 0, 5));
			HelpSystem
					.registerHelp(viewTypeButton,
							"jars//GGIG_user_guide.pdf#Selection of the view type");
			curPanel.add(viewTypeButton);
			viewTypeButton.setBackground(Color.white);
			viewTypeButton.setText(drawmode);
			viewTypeButton.setFont(this.compFont);

			ActionListener viewActionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String drawMode = e.getActionCommand();
					viewTypeButton.setText(drawMode);
					setDrawmode(drawMode);
				}
			};

			viewMenu = new JPopupMenu();
			viewMenu.setBorderPainted(true);
			viewMenu.setFont(this.compFont);

			for (String curView : viewTypes) {
				JMenuItem JI = new JMenuItem(curView);
				JI.addActionListener(viewActionListener);
				JI.setFont(this.compFont);
				viewMenu.add(JI);
			}

			viewTypeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					viewMenu.show(viewTypeButton, 2, 2);
				}
			});
			Dimension d = curPanel.getPreferredSize();
			d.width = Math.min(d.width, 60);
			curPanel.setMaximumSize(d);
			viewSelectionPanel = curPanel;
		}
		return viewSelectionPanel;
	}

	public void setFilterSels(Object[] Sels, int myDim) {
		new AgpFilterSels(this, Sels, myDim);
	}

	/**
	 * Resets the view to table mode and a new dragPane, applies the fixed fraction digits, builds
	 * the toolbar area, then adds the root panel to the frame.
	 */
	public void init() {

		drawmode = "Table";
		isTable = true;
		dragPane = new JPanel(new BorderLayout());
		dragPane.setOpaque(false);

		getDF().setMinimumFractionDigits(getFractionDigits());
		getDF().setMaximumFractionDigits(getFractionDigits());

		afterMergeDialog();

		add(myOwnPanel, BorderLayout.CENTER);
	}

	public void copyRegionWindowToClipboard() {
	}

	public void setCooFile(String s) {
		cooFile = s;
		oriCooFile = s;

	}
	
	public String getCooFile() {
		return cooFile;
	}
	

	/**
	 * Loads curTableName when table navigation exists and the spread does not prevent it, then
	 * shows the frame sized like the spread's owner; an owner narrower than 50 px gives its
	 * preferred size instead.
	 */
	public void finish() {
		if ((tableButton != null) && (!myAgpSpread.isPreventZeroTable())) {
			AgpCapriIniFile agpIniFile = agpDataCube.getAgpGUIInterface()
					.getAgpCapriIniFile();
			agpDataViewHelperFunctions.setXMLTable(curTableName, false,
					agpIniFile);

		}
		if (centralView != null)
			dragPane.add(BorderLayout.CENTER, centralView);
		myOwnPanel.add(dragPane, BorderLayout.CENTER);
		this.setResizable(true);
		this.setIconifiable(true);
		this.setMaximizable(true);
		this.setClosable(true);
		addMouseListener(this);
		addMouseMotionListener(this);
		Dimension mySize;
		if (myAgpSpread.getOwner().getSize().width < 50)
			mySize = myAgpSpread.getOwner().getPreferredSize();
		else
			mySize = myAgpSpread.getOwner().getSize();
		this.setPreferredSize(mySize);
		this.pack();
		this.setVisible(true);
		this.toFront();
		this.requestFocusInWindow();
	}

	/**
	 * Saves the merge list before the pivot dialog edits the cube's merge arrays.
	 */
	protected void mergeDialog() {
		agpDataCube.agpPivot.storeMergedLst();
		new AgpTranspoSliders(myAgpSpread.getFrame(), agpDataCube.getNViewportDim(), agpDataCube
				.getNDim(), agpDataCube.getDims(), agpDataCube.getNMerged(),
				agpDataCube.getMerged(), agpDataCube.getTexts(),
				this.ViewportTexts);

		this.repaint();
	}

	public String getPropertyString() {
		String s = new String();

		return s;
	}

	/**
	 * Takes the font from the option dialog and returns if there is none. rowHeight is ascent plus
	 * descent of the bold font. The number width comes from the spread's xMax and xMin times 100,
	 * formatted; when both are 0 it is the width of a string of nines plus 5 px. With 9 digits and
	 * 2 fraction digits that is 9 + 1 + 2 = 12 nines. Codes of every merged dimension are then
	 * measured, the columns limited to the maximum cell width.
	 */
	public void setFont() {
		this.compFont = this.myOptionDLG.getFont();
		if (compFont == null)
			return;
		this.setFont(compFont);
		if (centralView != null)
			centralView.setFont(compFont);
		FontMetrics fm = this.getFontMetrics(compFont.deriveFont(Font.BOLD));
		rowHeight = fm.getAscent() + fm.getDescent();
		numberWidth = 0;
		if (myAgpSpread.getxMax() != 0.0f) {
			String xMax = getDF().formatIt(myAgpSpread.getxMax() * 100);
			numberChars = xMax.length();
			numberWidth = fm.stringWidth(getDF().format(myAgpSpread.getxMax() * 100));
		}
		if (myAgpSpread.getxMin() != 0.0f) {
			String xMin = getDF().formatIt(myAgpSpread.getxMin() * 100);
			numberChars = Math.max(numberChars,xMin.length());			
			numberWidth = Math.max(fm.stringWidth(getDF()
					.format(myAgpSpread.getxMin() * 100)), numberWidth);
		}
		if (numberWidth == 0) {
			StringBuilder b = new StringBuilder(this.nDigits + 1 + getFractionDigits());
			for (int i = 0; i < nDigits + 1 + getFractionDigits(); i++) {
				b.append('9');
			}
			numberWidth = fm.stringWidth(b.toString()) + 5;
			numberChars = b.toString().length();
		}

		int maxCellWidth = getMaxCellWidth();
		for (int iDim = 0; iDim < agpDataCube.getNViewportDim(); iDim++) {
			if (this.agpDataCube.getNMerged(iDim) != 0)
				if (iDim == HORIZONTAL_DIM) {
					this.agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(iDim, maxCellWidth);
				} else if (iDim == VERTICAL_DIM) {
					this.agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(iDim, 0);
				} else {
					this.agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(iDim, 0);
				}
		}

		if (this.centralView != null)
			setTableFont();
	}

	/**
	 * Width allowed for a column before codes wrap, minus 4. With a laid-out table it shares the
	 * frame width minus the scroll bar width and 20 px among row-header columns and data columns.
	 * Otherwise it measures row codes and shares the frame width minus 80 px and the row code
	 * widths among data columns: 1000 px, 120 px row codes and 8 columns give (1000 - 80 - 120) /
	 * 8 = 100, so 96. Either way it is at least numberWidth + 1.1. With no columns the second
	 * division yields Infinity, which the int cast makes Integer.MAX_VALUE.
	 */
	public int getMaxCellWidth() {

		int rowColumns = 1;
		if (agpDataCube.getViewDimLen(VERTICAL_DIM_GROUP) > 0)
			rowColumns++;
		int maxCellWidth = 0;
		if ((tablePane != null)//
				&& (tablePane.getHorizontalScrollBar().getSize().getWidth() > 0)//
				&& (tablePane.getHorizontalScrollBar().getSize().getWidth() - 20 < getSize()
						.getWidth() * 0.5))//
			maxCellWidth = (int) Math.max(numberWidth + 1.1,(//
					getSize().width - tablePane.getHorizontalScrollBar().getSize().getWidth() - 20)//
					/ (rowColumns + agpDataCube.getViewDimLen(HORIZONTAL_DIM) *//
							Math.max(1, agpDataCube.getViewDimLen(HORIZONTAL_DIM_GROUP))//
					)//
			);
		if (maxCellWidth == 0) {
			this.agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(
					VERTICAL_DIM, 0);
			this.agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(
					VERTICAL_DIM_GROUP, 0);

			maxCellWidth = (int) Math.max(numberWidth + 1.1,//
					(getSize().width - 80.0 - codeWidth[VERTICAL_DIM] - codeWidth[VERTICAL_DIM_GROUP])//
							/ (
									agpDataCube.getViewDimLen(HORIZONTAL_DIM)//
											* Math.max(1, agpDataCube.getViewDimLen(HORIZONTAL_DIM_GROUP)))//

			);
		}
		return maxCellWidth - 4;
	}

	/**
	 * Applies font and sizes to the current central view. Maps redraw labels, Markov and chart
	 * views are rebuilt, and tables get renderers, an editor, row heights, cell sizes and
	 * row-header widths. Table mode returns before a table exists.
	 */
	public void setTableFont() {
		if (isMap) {
			myAgpMapPanel.setFont(compFont);
			getAgpMapClasses().defineLabels();

			myAgpMapPanel.setBi(null);
			myAgpMapPanel.repaint();
			this.repaint();

		} else if (drawmode.equals("Markov chart")) {
			agpMarkovGraph.setPreferredSize(centralView.getSize());
			agpMarkovGraph.init(this);
			dragPane.removeAll();
			centralView = agpMarkovGraph;
			dragPane.add(centralView);
			this.repaint();

		} else if (isGraph) {
			if (myAgpJFreeChart.getChartPanel() != null) {

				if (centralView != null) {
					myAgpJFreeChart.getChartPanel().setPreferredSize(centralView.getSize());
				}
				myAgpJFreeChart.init(this);
			}
			dragPane.removeAll();
			centralView = myAgpJFreeChart.getChartPanel();

			if (centralView != null) {
				dragPane.add(centralView);
			}
			this.repaint();

		} else if (isTable) {
			if (myTable == null)
				return;
			myTable.setFont(compFont);
			updateRowFindFieldSize();

			AgpLinkCellRenderer tableRenderer = new AgpLinkCellRenderer(this);
			tableRenderer.setFont();
			myTable.setDefaultRenderer(new float[0].getClass(), tableRenderer);
			if (agpDataCube.getDefaultEditor() != null) {
				myTable.setDefaultEditor(new float[0].getClass(),
						agpDataCube.getDefaultEditor());
			}
			rowHeaderTable.setFont(compFont.deriveFont(Font.BOLD));
			// Rows are tall enough for the most code lines of a row or of a group spread over its
			// rows; rowHeight 15 with 2 lines gives (int)(16.5 * 2 + 3) + 1 = 37.
			int nRowsNeeded = Math.max(Math.max(1,
					codeLines[VERTICAL_DIM]),

					codeLines[VERTICAL_DIM_GROUP] / Math.max(1, agpDataCube.getViewDimLen(VERTICAL_DIM))
			);
			myTable.setRowHeight((int) ((rowHeight * 1.1) * (double) (nRowsNeeded) + //

					rowHeight * .2) + 1);

			rowHeaderTable.setRowHeight(myTable.getRowHeight());

			// Test if changed rows higth option not keep for new MReg
			if (ViewOpt_KeepRowHight == true) {
				myTable.setRowHeight(ViewOptions_Row_Hight[1]);
				rowHeaderTable.setRowHeight(ViewOptions_Row_Hight[1]);
			}

			setCellSize();// achtung es müssen vorher alle merges bekannt sein
			if (sorter.getTableHeader() != null) {
				sorter.getTableHeader().setFont(compFont.deriveFont(Font.BOLD));
				sorter.getTableHeader().setForeground(myAgpColors.getTableHeaderForeground());
				sorter.getTableHeader().setBackground(myAgpColors.getTableHeaderBackground());

			}
			TableColumnModel TCM = rowHeaderTable.getColumnModel();
			rowHeaderTable.setColumnModel(TCM);

			// Row-header columns get code width + 3; a missing second column is ignored.
			if (agpDataCube.getNMerged()[VERTICAL_DIM_GROUP] != 0) {
				TCM.getColumn(0).setPreferredWidth(
						codeWidth[VERTICAL_DIM_GROUP] + 3);
				try {
					TCM.getColumn(1).setPreferredWidth(codeWidth[VERTICAL_DIM] + 3);
				} catch (Exception e) {
				}
			} else {
				TCM.getColumn(0).setPreferredWidth(codeWidth[VERTICAL_DIM] + 3);
			}
			rowHeaderTable.setColumnModel(TCM);
			rowHeaderTable.setRowMargin(myTable.getRowMargin());

			rowHeaderTable.getTableHeader().setForeground(myAgpColors.getTableHeaderForeground());
			rowHeaderTable.getTableHeader().setBackground(myAgpColors.getTableHeaderBackground());

			AgpCellRenderer rowRenderer = new AgpCellRenderer(this);
			rowRenderer.setDimension(VERTICAL_DIM);
			rowHeaderTable.setDefaultRenderer(new String().getClass(), rowRenderer);
			Dimension d = rowHeaderTable.getPreferredSize();
			d.width += rowHeaderTable.getColumnModel().getColumnMargin();
			// The row-header viewport takes the header table's full preferred size.
			tablePane.setRowHeaderView(rowHeaderTable);
			tablePane.getRowHeader().setPreferredSize(
					new Dimension(rowHeaderTable.getPreferredSize().width,
							rowHeaderTable.getPreferredSize().height));
			myTable.repaint();
		}
	}

	/**
	 * Saves the selection, runs the pivot dialog, rebuilds the toolbar with centralView null so no
	 * view is redrawn halfway, restores the selection and view, then rebuilds the content through
	 * setDrawmode.
	 */
	public void pivot() {

		agpDataViewHelperFunctions.storeSelection();
		mergeDialog();// rebuildMerge
		JComponent oldCentralView = centralView;
		centralView = null;
		afterMergeDialog();
		agpDataViewHelperFunctions.resetSelection();
		centralView = oldCentralView;
		setDrawmode(drawmode);
	}

	public void customize() {
		this.myOptionDLG.setFont(compFont);
		myOptionDLG.show(this);
	}

	public void defStats() {
		myStatsDLG.show(this);
	}

	private boolean isClassificationTarget = false;
	public boolean isMap;

	protected boolean isGraph;

	protected boolean isTable;

	
	
	public boolean isClassificationTarget()

	{
		return isClassificationTarget;
	}

	private void setClassificationTarget(boolean isClassificationTarget)

	{
		this.isClassificationTarget = isClassificationTarget;
	}

	/**
	 * Target makes this view the only classification target among the spread's views, turns on
	 * classification colors (which runs verticalUpdate), refreshes the map or data and tells the
	 * other views. Any option except Not is stored and the spread is asked to update its
	 * classification data.
	 */
	public void defMachLearn(classifyOptions mlSets)

	{
		if (mlSets == classifyOptions.Target) {
			this.setUseClassificationColors(true);
			for (AgpDataView curView : myAgpSpread.getMyViews()) {
				curView.setClassificationTarget(false);
			}
			this.setClassificationTarget(true);
			if (isMap)
				myAgpMapPanel.updateData();
			else
				updateData();
			this.myAgpSpread.alertViewsAboutClasificationChange();
		}
		if (!mlSets.equals(classifyOptions.Not))
			setClusterData(mlSets);
	}

	/**
	 * Dispatches on the accessible name of the source component. Copy and export act on the table,
	 * the map (only once it has an image) or the chart, depending on the mode. Print always prints
	 * the map panel.
	 */
	@Override
	public void actionPerformed(ActionEvent A) {
		JComponent Comp = (JComponent) A.getSource();
		String command = Comp.getAccessibleContext().getAccessibleName();

		if (command.equals("copy")) {
			if (isTable)
				copyToClipBoard();
			else if (isMap) {
				if ((myAgpMapPanel != null) && (myAgpMapPanel.getBi() != null))
					this.myAgpMapPanel.copyToClipboard();
			} else if (myAgpJFreeChart != null) {
				this.myAgpJFreeChart.copyToClipboard();
			}
		} else if (command.equals("export")) {
			if (isTable) {
				new AgpDataViewExportToFileNew(this);
			} else if (isMap) {
				if ((myAgpMapPanel != null) && (myAgpMapPanel.getBi() != null))
					this.myAgpMapPanel.export();
			} else if (myAgpJFreeChart != null)
				this.myAgpJFreeChart.export();
		} else if (command.equals("print")) {
			try {
				PrinterJob pjob = PrinterJob.getPrinterJob();
				if (pjob.printDialog()) {
					pjob.setPrintable(this.myAgpMapPanel);
					pjob.print();
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		} else if (command.equals("pivot")) {
			pivot();
		} else if (command.equals("customize")) {
			customize();
		} else if (command.equals("Full extent")) {
			if ((myAgpMapPanel != null) && (isMap))
				this.myAgpMapPanel.zoom(FULL_EXTENT);
		} else if (command.equals("Zoom in")) {
			if ((myAgpMapPanel != null) && (isMap))
				this.myAgpMapPanel.zoom(ZOOM_IN);
		} else if (command.equals("Zoom out")) {
			if ((myAgpMapPanel != null) && (isMap))
				this.myAgpMapPanel.zoom(ZOOM_OUT);
		} else if (command.equals("Info")) {
			if ((myAgpMapPanel != null) && (isMap))
				this.myAgpMapPanel.zoom(INFO);
		} else if (command.equals("Drag")) {
			if ((myAgpMapPanel != null) && (isMap))
				this.myAgpMapPanel.zoom(DRAG);
		} else if (command.equals("Classify")) {
			classify();
		} else if (command.indexOf("Classify current view") >= 0) {
			this.defMachLearn(classifyOptions.Target);
		} else if (command
				.equals(""))
		{

		} else if (command.equals("Graphics")) {

			if ((myAgpJFreeChart != null) && (isGraph ||//
					drawmode.equals("Piemap") ||//
					drawmode.equals("Barchartmap"))) {
				AgpJFreeChartDLG chartDlg = new AgpJFreeChartDLG(null, this,
						myAgpJFreeChart);
				chartDlg.setFont(this.compFont);
				chartDlg.show(this);
			}

		} else if (command.equals("select")) {
			// Opens the code selection for the animation axis and recomputes the axis lengths
			// afterwards.
			AgpCodeSel codeSel = new AgpCodeSel(new Frame(), "Selection dialog", this, ANIMATION, agpDataCube.getSelItems(ANIMATION));
			codeSel.getSelectedIndices(); // Gets the selected indices

			agpDataCube.computeViewDimLens();
		} else if (command.equals("start")) {
			startTimer();
		} else if (command.equals("stop")) {
			AnimationTimer.stop();
			AnimationStartButton.setEnabled(true);
			AnimationStopButton.setEnabled(false);
		}

	}

	/**
	 * The map class dialog opens only in map mode with a map panel.
	 */
	private void classify() {
		if ((myAgpMapPanel != null) && (isMap)) {
			AgpMapDLG AMD = new AgpMapDLG(this.getAgpMapClasses(), this);
			AMD.setFont(this.getFont());
			AMD.show(this);
		}
	}

	private void setAsClassificationTarget() {
		this.defMachLearn(classifyOptions.Target);
	}

	/**
	 * Switches the central view. It sets the mode flags, shows the buttons for the mode, disposes
	 * the region window, hides the frame, clears dragPane and builds the new view. The size the
	 * frame had before is restored at the end. Every label other than the table and the four map
	 * names counts as a chart.
	 */
	public void setDrawmode(String draMod)

	{

		viewTypeButton.setText(draMod);
		isMap = draMod.equalsIgnoreCase("Map")
				|| draMod.equalsIgnoreCase("Flowmap")
				|| draMod.equalsIgnoreCase("Piemap")
				|| draMod.equalsIgnoreCase("Barchartmap");
		isTable = draMod.equalsIgnoreCase("Table");
		isGraph = (!isMap) && (!isTable);
		// the find fields only exist when the matching dimension has no group
		if (colFindField != null)
			colFindField.setVisible(isTable);
		if (rowFindField != null)
			rowFindField.setVisible(isTable);
		if (hasToolBar) {
			pivotButton.setVisible(!isMap);
			FullExtentButton.setVisible(isMap);
			ZoomInButton.setVisible(isMap);
			ZoomOutButton.setVisible(isMap);
			InfoButton.setVisible(isMap);
			DragButton.setVisible(isMap);
			ClassifyButton.setVisible(isMap);
			GraphicsButton.setVisible(isGraph || draMod.equalsIgnoreCase("Piemap") ||
					draMod.equalsIgnoreCase("Barchartmap"));
			printButton.setVisible(isMap);
			// Outside table mode cornerPane is taken off the toolbar; the map and chart branches
			// put it back there, and table mode shows it as the scroll-pane corner.
			if (!isTable)
				myToolBar.remove(this.cornerPane);

		}
		myToolBar.repaint();
		framePane.repaint();

		Dimension d = super.getSize();
		if (d.width == 0) {
			d = super.getPreferredSize();
		}
		if (agpMapRegionWindow != null) {
			agpMapRegionWindow.dispose();
			agpMapRegionWindow = null;
		}

		super.setVisible(false);

		dragPane.removeAll();
		this.drawmode = draMod;

		if (isMap) {
			// The map panel is created once and marks coordinates as not loaded, so the first map
			// view opens them.
			if (myAgpMapPanel == null) {
				this.setCooRead(false);
				myAgpMapPanel = new AgpMapPanel(this);
				myAgpMapPanel.setPreferredSize(new Dimension(xMaxp, yMaxp));
			}
			myAgpMapPanel.redraw();
			if (myAgpSpread.getAgpGUIInterface() != null) {
				myAgpSpread.getAgpGUIInterface().setHelpId(this, "Exploitation.mapView");
			}

			dataModel.fireTableDataChanged();

			Dimension d1 = cornerPane.getPreferredSize();
			cornerPane.setMaximumSize(d1);
			updateRowFindFieldSize();
			myToolBar.add(cornerPane);
			this.repaint();
			for (int iDim = BOXES; iDim < agpDataCube.getNViewportDim(); iDim++) {
				if ((agpDataCube.getNMerged(iDim) != 0) && (agpDataCube.hasColorMode(agpDataCube.getMerged(iDim, 0)))) {
					int mode = agpDataCube.getColorMode(agpDataCube.getDataIndex()[agpDataCube.getMerged(iDim, 0)]);
					if (mode != -1)
						getAgpMapClasses().putInt("colorMode", mode);
				}
			}
			// The first time coordinates are loaded, color modes are applied again and the region
			// window indices are set: columns from HORIZONTAL_DIM, rows from the first dimension
			// from ANIMATION upwards with a non-zero length.
			if (!this.isCooRead()) {
				myAgpMapPanel.openCoord();
				for (int iDim = BOXES; iDim < agpDataCube.getNViewportDim(); iDim++) {
					if (agpDataCube.getNMerged(iDim) != 0) {
						int jDim = agpDataCube.getMerged(iDim, 0);
						if (agpDataCube.hasColorMode(jDim)) {
							int mode = agpDataCube.getColorMode(agpDataCube.getDataIndex()[jDim]);
							if (mode != -1)
								getAgpMapClasses().putInt("colorMode", mode);
						}
					}
				}

				getAgpMapClasses().putInt("ColumnIndexForRegionWindow", HORIZONTAL_DIM);
				for (int iDim = ANIMATION; iDim < agpDataCube.getNViewportDim(); iDim++) {
					if (agpDataCube.getViewDimLen(iDim) != 0) {
						getAgpMapClasses().putInt("RowIndexForRegionWindow", iDim);
						break;
					}
				}

			} else {
				myAgpMapPanel.updateData();
			}

			JPanel pane = new JPanel();
			pane.setLayout(new BorderLayout());
			pane.add(myAgpMapPanel, BorderLayout.CENTER);
			myAgpMapPanel.redraw();
			myAgpMapPanel.repaint();
			centralView = pane;

			// A new region window is made on each switch to map mode, and the desktop manager is
			// replaced by one built with it.
			agpMapRegionWindow = new AgpMapRegionWindow(this,
					getAgpMapClasses()
							.getInt("ColumnIndexForRegionWindow"),
					getAgpMapClasses()
							.getInt("RowIndexForRegionWindow"));

			myAgpSpread.getMyDesktopPane().setDesktopManager(new AgpDesktopManager(agpMapRegionWindow));
			myAgpSpread.getMyDesktopPane().add(agpMapRegionWindow);
			agpMapRegionWindow.setVisible(getAgpMapClasses().getBoolean("ShowRegionWindow"));
			agpHistogramWindow.setVisible(getShowHistogram());
			 

			myAgpSpread.rebuildWindowsMenu();

		} else if (isTable) {
			if (myAgpSpread.getAgpGUIInterface() != null) {
				myAgpSpread.getAgpGUIInterface().setHelpId(this, "Exploitation.tableView");
			}
			generateTable();
			setTableFont();

			centralView = tablePane;
		} else if (drawmode.equalsIgnoreCase("Markov chart")) {
			if (agpMarkovGraph == null) {
				agpMarkovGraph = new AgpMarkovGraph(this);
				agpMarkovGraph.setPreferredSize(new Dimension(xMaxp, yMaxp));
			}
			agpMarkovGraph.redraw();
			centralView = agpMarkovGraph;

		} else if (isGraph) {
			myToolBar.add(this.cornerPane);
			myAgpJFreeChart.getChartPanel().setPreferredSize(centralView.getSize());
			if (myAgpSpread.getAgpGUIInterface() != null) {
				myAgpSpread.getAgpGUIInterface().setHelpId(this, "Exploitation.graphView");
			}

			myAgpJFreeChart.init(this);
			centralView = myAgpJFreeChart.getChartPanel();
		}

		dragPane.add(centralView);
		dragPane.doLayout();
		
		super.pack();
		super.setSize(d);
		super.setVisible(true);

	}

	public void internalFrameClosed(InternalFrameEvent e) {
		if (myAgpSpread != null) {
			myAgpSpread.remove(this);
		}
	}

	public void internalFrameClosing(InternalFrameEvent e) {
	}

	public void internalFrameOpened(InternalFrameEvent e) {
	}

	public void internalFrameIconified(InternalFrameEvent e) {
	}

	public void internalFrameDeiconified(InternalFrameEvent e) {
	}

	public void internalFrameActivated(InternalFrameEvent e) {
	}

	public void internalFrameDeactivated(InternalFrameEvent e) {
	}

	/**
	 * The constructor limits the position to the animation length. Each tick shows the code at the
	 * current position, selects it, advances by one and refreshes; with 3 elements the positions
	 * run 0, 1, 2, 0.
	 */
	private class AnimationListener implements ActionListener {

		public AnimationListener() {
			AnimationPosition = Math.min(AnimationPosition, //
					agpDataCube.getViewDimLen(ANIMATION));
		}

		public void actionPerformed(ActionEvent a) {
			if (AnimationPosition == agpDataCube.getViewDimLen(ANIMATION))
				AnimationPosition = 0;
			AnimationText.setText(agpDataCube.getCodeSel(ANIMATION, AnimationPosition));
			agpDataCube.setIndexSel(ANIMATION, AnimationPosition++);
			agpDataCube.calculateStats();
			updateData();
			repaint();
		}
	}

	/**
	 * The slider value in seconds becomes the timer delay: 3 gives 3000 ms.
	 */
	public void stateChanged(ChangeEvent e) {
		if (e.getSource() == AnimationSlider) {
			AnimationTimer.setDelay(AnimationSlider.getValue() * 1000);
		}
	}

	/**
	 * Swaps the merge lists and counts of two viewport dimensions, resets every data index to 0
	 * and rebuilds the toolbar and the view in the current mode. transpose(HORIZONTAL_DIM,
	 * VERTICAL_DIM) swaps rows and columns.
	 */
	private void transpose(int from, int to) {
		agpDataCube.agpPivot.storeMergedLst();
		int[][] merged = agpDataCube.getMerged();
		int[] nMerged = agpDataCube.getNMerged();

		int[] curFromDim = merged[from];
		int[] curToDim = merged[to];
		int nFrom = nMerged[from];
		int nTo = nMerged[to];

		merged[to] = curFromDim;
		nMerged[to] = nFrom;

		merged[from] = curToDim;
		nMerged[from] = nTo;

		for (int iDim = 0; iDim < agpDataCube.getNViewportDim(); iDim++) {
			agpDataCube.setDataIndex(iDim, 0);
		}

		JComponent oldCentralView = centralView;
		centralView = null;

		afterMergeDialog();

		centralView = oldCentralView;
		setDrawmode(drawmode);
		pivotButton.setVisible(true);
	}

	/**
	 * On the pivot button a left click swaps rows and columns and any other button opens the pivot
	 * dialog. Other clicks go to the map panel once it exists, even outside map mode; otherwise a
	 * right click opens the options.
	 */
	public void mouseClicked(MouseEvent e) {// KLICK

		if (e.getComponent() == pivotButton) {// Transpose
			if (e.getButton() == MouseEvent.BUTTON1) {
				transpose(HORIZONTAL_DIM, VERTICAL_DIM);
				pivotButton.setVisible(true);
			} else {// RIGHT Button
				pivot();
			}
			return;
		}
		if (myAgpMapPanel != null) {
			myAgpMapPanel.mouseClicked(e);
		} else if (SwingUtilities.isRightMouseButton(e)) {
			customize();
			this.centralView.repaint();
		}

	}

	public void mouseMoved(MouseEvent e) {
		if (myAgpMapPanel != null) {
			myAgpMapPanel.mouseMoved(e);
		}
	}

	public void mouseClickedAt(int x, int y) {
		// nothing
	}

	public void mousePressed(MouseEvent event) {
		if (myAgpMapPanel != null) {
			myAgpMapPanel.mousePressed(event);
		}
	}

	public void mouseReleased(MouseEvent event) {
		if (myAgpMapPanel != null) {
			myAgpMapPanel.mouseReleased(event);
		}
	}

	public void mouseDragged(MouseEvent event) {

		if (myAgpMapPanel != null) {
			myAgpMapPanel.mouseDragged(event);
		}
	}

	public void mouseEntered(MouseEvent E) {
	}

	public void mouseExited(MouseEvent E) {
	}

	public void itemStateChanged(ItemEvent Ev) {
		if (!(Ev.getStateChange() == ItemEvent.SELECTED))
			return;
	}

	private void startTimer() {
		AnimationStartButton.setEnabled(false);
		AnimationStopButton.setEnabled(true);
		AnimationTimer.start();
	}

	

	/**
	 * Width in pixels of the widest selected code of the dimension, used for the animation text
	 * field; the loop runs between storeIndices and restoreIndices.
	 */
	private int getMaxCodeLen(int viewDim) {
		FontMetrics fm = this.getFontMetrics(this.compFont);
		agpDataCube.storeIndices();
		int maxLen = 0;
		for (int iEle = 0; iEle < agpDataCube.getViewDimLen(viewDim); iEle++) {
			maxLen = Math.max(maxLen, fm.stringWidth(agpDataCube.getCodeSel(viewDim, iEle)));
		}
		agpDataCube.restoreIndices();
		return maxLen;
	}

	/**
	 * A click on a box label moves that box's dimensions: a left single click swaps with rows (1),
	 * a left double click with row groups (0), another button's single click with columns (3) and
	 * its double click with column groups (2).
	 */
	private class transposeMouseListener implements MouseListener {
		private int transposeDimension = 5;

		public transposeMouseListener(int viewDim) {
			this.transposeDimension = viewDim;

		}

		public void mouseClicked(MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON1) {
				if (e.getClickCount() == 1) {
					transpose(1, transposeDimension);
				} else {
					transpose(0, transposeDimension);
				}
			} else {
				if (e.getClickCount() == 1) {
					transpose(3, transposeDimension);
				} else {
					transpose(2, transposeDimension);
				}
			}
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}

	}

	private int x_pressed = 0;
	private int y_pressed = 0;
	protected AgpHistoGramWindow agpHistogramWindow;

	/**
	 * Counts the box dimensions, resets every data index to 0, and adds a panel to the toolbar for
	 * each box holding merged dimensions. Each panel has a label that transposes on click and the
	 * selection component of that box. A box titled "hide" with at most one element stays
	 * invisible.
	 */
	private JComponent[] createBoxes() {

		nBoxes = 0;
		for (int viewDim = BOXES; viewDim < agpDataCube.getNViewportDim(); viewDim++) {
			nBoxes++;
		}
		myBoxes = new JComponent[nBoxes];

		for (int viewDim = 0; viewDim < agpDataCube.getNViewportDim(); viewDim++) {
			agpDataCube.setDataIndex(viewDim, 0);
		}

		agpDataCube.computeViewDimLens();

		// build all Boxes of the view after a completely new mergish is
		// estabished (reset by afterMergeDialog!)
		int iBox = 0;
		for (int viewDim = BOXES; viewDim < agpDataCube.getNViewportDim(); viewDim++) {
			if (this.agpDataCube.getNMerged(viewDim) > 0) {
				JPanel curPanel = new JPanel(new GridLayout(2, 1, 0, 0));
				curPanel.setBackground(new Color(14478330));
				curPanel.setForeground(new Color(102));
				curPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
				JLabel curLabel = new JLabel(agpDataCube.getTextViewDim(viewDim));
				curLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
				curLabel.addMouseListener(new transposeMouseListener(viewDim));
				curLabel.setBackground(Color.white);
				curLabel.setForeground(Color.black);
				curLabel.setFont(this.compFont);
				curPanel.add(curLabel);
				curPanel.addMouseListener(new MouseAdapter() {
					public void mousePressed(MouseEvent e) {
						x_pressed = e.getX();
						y_pressed = e.getY();
					}
				});
				curPanel.addMouseMotionListener(new MouseMotionAdapter() {
					public void mouseDragged(MouseEvent e) {
						// setLocation and getParent belong to this frame, so dragging a box panel
						// moves the whole frame.
						setLocation(e.getXOnScreen() - x_pressed, e.getYOnScreen() - y_pressed);
						getParent().repaint();
					}
				});

				curLabel.setToolTipText("Name of data dimension(s) merged into box (" + (iBox + 1) + ")");
				curPanel.add(myBoxes[iBox] = agpDataViewHelperFunctions.createBox(viewDim));
				if (myBoxes[iBox] instanceof JComboBox) {
					((JComboBox<?>) myBoxes[iBox]).setName(agpDataCube.getTextViewDim(viewDim));
					HelpSystem
							.registerHelp(
									myBoxes[iBox],
									"jars//GGIG_user_guide.pdf#Navigating in the outer dimensions of the viewport");
				}
				agpDataCube.setIndex(viewDim, 0);
				if (agpDataCube.getTextViewDim(viewDim).equals("hide")
						&& (agpDataCube.getViewDimLen(viewDim) <= 1))// invisible hidden empty boxes
					curPanel.setVisible(false);
				myToolBar.add(curPanel);
			}
			// Boxes without merged dimensions leave a null slot and are skipped here.
			if ((compFont != null) && (myBoxes[iBox] != null)) {
				myBoxes[iBox].setFont(compFont);
			}

			iBox++;
		}
		if (nBoxes > 0)
			myToolBar.add(new JToolBar.Separator());
		return this.getMyBoxes();
	}

	/**
	 * Runs after a selection changed in one viewport dimension. It rebuilds the visible rows or
	 * columns and the lengths, measures codes again, then runs verticalUpdate or horizontalUpdate
	 * for table axes. For animation it restarts at the first element; a box dimension gets only
	 * the re-measuring.
	 */
	protected void updateDim(int myDim)

	{
		if (myDim == VERTICAL_DIM) {
			agpDataCube.buildVisibleRows(true);
		}
		if (myDim == HORIZONTAL_DIM) {
			agpDataCube.buildVisibleCols(true);
		}

		agpDataCube.computeViewDimLens();
		if (myDim == HORIZONTAL_DIM) {
			agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(myDim, getMaxCellWidth());
		} else if (myDim == VERTICAL_DIM) {
			agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(myDim, 0);
		} else {
			agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(myDim, 0);
		}

		if ((myDim == VERTICAL_DIM) || (myDim == VERTICAL_DIM_GROUP)) {
			verticalUpdate();
		} else if ((myDim == HORIZONTAL_DIM) || (myDim == HORIZONTAL_DIM_GROUP)) {
			horizontalUpdate();
		} else if (myDim == ANIMATION) {
			AnimationPosition = 0; // reset Animation Position
			AnimationText.setText(agpDataCube.getCodeSel(ANIMATION, 0));
		}
	}

	/**
	 * updateDim runs right after the dialog object is created and getSelectedIndices returns.
	 */
	protected void invokeAgpCodeSel(int myDim, AgpDataView parent, ArrayList<Integer> selItems) {

		AgpCodeSel codeSel = new AgpCodeSel(new Frame()//
				, "Selection dialog for " + ViewportTexts[myDim], parent, myDim, selItems);
		codeSel.getSelectedIndices(); // Gets the selected indices
		updateDim(myDim);

	}

	void invokeAgpCodeSelFromBox(int viewDim) {

		ArrayList<Integer> selItems = agpDataCube.getSelItems(viewDim);
		invokeAgpCodeSel(viewDim, this, selItems);
	}

	void invokeAgpFilterSelsDiagFromBox(int viewDim) {

		ArrayList<Integer> selItems = agpDataCube.getSelItems(viewDim);
		new AgpFilterSelsDiag(viewDim, this, selItems);
	}

	public AgpColors getMyAgpColors() {
		return myAgpColors;
	}

	public void setAgpDataCube(AgpDataCube agpDataCube) {
		this.agpDataCube = agpDataCube;
	}

	public AgpDataCube getAgpDataCube() {
		return agpDataCube;
	}

	public String getDrawmode() {
		return drawmode;
	}

	public AgpSpread getMyAgpSpread() {
		return myAgpSpread;
	}

	public AgpMapClasses getAgpMapClasses() {
		return AMC;
	}

	public AgpMapRegionWindow getAgpMapRegionWindow() {
		return agpMapRegionWindow;
	}

	public AgpHistoGramWindow getAgpHistogramWindow() {
		return agpHistogramWindow;
	}

	public AgpTableModel getDataModel() {
		return dataModel;
	}

	/**
	 * Minimum and maximum fraction digits are equal, so values always show that many decimals:
	 * with 2, 3.5 shows as 3.50.
	 */
	public void setFractionDigits(int fractionDigits) {
		this.fractionDigits = fractionDigits;
		getDF().setMinimumFractionDigits(getFractionDigits());
		getDF().setMaximumFractionDigits(getFractionDigits());
	}

	public int getFractionDigits() {
		return fractionDigits;
	}

	/**
	 * Only the first character counts; an empty string throws StringIndexOutOfBoundsException.
	 */
	public void setISepSymbol(String Sep) {
		DecimalFormatSymbols FDS = getDF().getDecimalFormatSymbols();
		FDS.setDecimalSeparator(Sep.charAt(0));
		getDF().setDecimalFormatSymbols(FDS);
	}

	public char getISepSymbol(String Sep) {
		DecimalFormatSymbols FDS = getDF().getDecimalFormatSymbols();
		return FDS.getDecimalSeparator();
	}

	public void setISep(int iSep) {
		this.iSep = iSep;
	}

	public boolean isEditable() {
		return agpDataCube.isEditable();
	}

	public int getISep() {
		return iSep;
	}

	public void setCodeWidth(int[] codeWidth) {
		this.codeWidth = codeWidth;
	}

	protected int[] getCodeWidth() {
		return codeWidth;
	}

	protected void setUseDefPivot(boolean useDefPivot) {
		this.useDefPivot = useDefPivot;
	}

	protected boolean isUseDefPivot() {
		return useDefPivot;
	}

	protected void setCodeLines(int[] codeLines) {
		this.codeLines = codeLines;
	}

	protected int[] getCodeLines() {
		return codeLines;
	}

	private boolean useClassificationColors = false;

	public boolean isUseClassificationColors() {
		return useClassificationColors;
	}

	public float getRealZero() {
		return this.agpDataCube.getRealZero();

	}

	/**
	 * Only the axes whose empty cells are hidden are rebuilt after the threshold changed.
	 */
	public void setRealZero(float realZero)

	{
		this.agpDataCube.setRealZero(realZero);
		if (this.agpDataCube.isHideEmptyCols())
			horizontalUpdate();
		if (this.agpDataCube.isHideEmptyRows())
			verticalUpdate();
	}

	/**
	 * Statistics are on while classification colors, the histogram or any defined statistic needs
	 * them; the view is then rebuilt.
	 */
	public void setUseClassificationColors(boolean v) {
		this.useClassificationColors = v;
		this.agpDataCube.setShowStatistics(this.useClassificationColors || this.showHistogram || this.agpDataCube.getNStats() > 0);
		verticalUpdate();
	}

	private boolean showHistogram = false;
	private AgpMarkovGraph agpMarkovGraph;

	
	

	public boolean getShowHistogram() {
		return this.showHistogram;
	}

	/**
	 * Same statistics rule as setUseClassificationColors, then the window menu is rebuilt.
	 */
	public void setShowHistogram(boolean v) {
		this.showHistogram = v;
		this.agpDataCube.setShowStatistics(this.useClassificationColors || this.showHistogram || this.agpDataCube.getNStats() > 0);
		verticalUpdate();
		myAgpSpread.rebuildWindowsMenu();
	}

	public void setCooRead(boolean isCooRead) {
		this.isCooRead = isCooRead;
	}

	public boolean isCooRead() {
		return isCooRead;
	}

	public AgpMapPanel getMyAgpMapPanel() {
		return myAgpMapPanel;
	}

	public AgpJFreeChart getMyAgpJFreeChart() {
		return myAgpJFreeChart;
	}

	public int[] getFirstTableIndex() {
		return firstTableIndex;
	}

	public void setDF(AgpDecimalFormat dF) {
		DF = dF;
	}

	public AgpDecimalFormat getDF() {
		return DF;
	}

	protected int getViewPos() {
		return viewPos;
	}

	public void setCurXMLTable(String curXMLTable) {
		this.curXMLTable = curXMLTable;
	}

	public String getCurXMLTable() {
		return this.curXMLTable;
	}

	public JComponent[] getMyBoxes() {
		return myBoxes;
	}

	public int getNumberChars() {
		return numberChars;
	}

	public AgpDataViewOptionDLG getMyOptionDLG() {
		return myOptionDLG;
	}

	private classifyOptions classifyOption = classifyOptions.Not;
	protected JComboBox<String> viewComboB;

	protected classifyOptions getClassifyOption() {
		return classifyOption;
	}

	/**
	 * Any option except Not asks the spread to update its classification data; the stored option
	 * is returned.
	 */
	private classifyOptions setClusterData(classifyOptions val) {
		classifyOption = val;
		if (!val.equals(classifyOptions.Not)) {
			this.myAgpSpread.askForUpdateOfClassificationData();

		}
		return classifyOption;
	}

	/**
	 * Builds "title: " followed by the code of each dimension from ANIMATION up with a non-zero
	 * length, brackets removed and each followed by a comma, then the first column code, and
	 * stores it as "supplierName" in the map classes.
	 */
	public void updateSupplierName() {
		String s = this.getTitle() + ": ";

		String buf;
		for (int iViewDim = ANIMATION; iViewDim < agpDataCube.getNViewportDim(); iViewDim++) {
			if (agpDataCube.getViewDimLen(iViewDim) > 0) {
				buf = agpDataCube.getCode(iViewDim).replaceAll("\\[.+\\]", "");
				s += buf + ",";
			}
		}
		s += //
				agpDataCube.getCode(HORIZONTAL_DIM, 0);
		AMC.put("supplierName", s);

	}

	public void intervalAdded(ListDataEvent e) {
	}

	public void intervalRemoved(ListDataEvent e) {
	}

	public void contentsChanged(ListDataEvent e) {
	}

	public void setLastTablePos(int i) {
		this.lastTablePos = i;

	}

	/**
	 * Measures the column codes against the new width, then forces that width and resizes the
	 * table.
	 */
	public void setColumnWidth(int newSize)

	{
		agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(HORIZONTAL_DIM, newSize, true);
		this.getCodeWidth()[HORIZONTAL_DIM] = newSize;
		setTableFont();
		this.repaint();
	}

	/**
	 * Same as setColumnWidth for the row codes.
	 */
	public void setRowWidth(int newSize)

	{
		agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(VERTICAL_DIM, newSize, true);
		this.getCodeWidth()[VERTICAL_DIM] = newSize;
		setTableFont();
		this.repaint();
	}

	boolean zeroAsEmptyCell = true;

	public boolean getZeroAsEmptyCell() {
		return this.zeroAsEmptyCell;
	}

	/**
	 * Returns the new state.
	 */
	public boolean setZeroAsEmptyCell(boolean state) {
		this.zeroAsEmptyCell = state;
		return this.zeroAsEmptyCell;
	}
	
	
	/**
	 * Adds the entries every view popup shares: table view, options, selection dialogs per axis
	 * and the view types. The group entries appear only if that axis has groups when the menu is
	 * built.
	 */
	public void addGeneralPopupMenuItem (JPopupMenu popup) {
		JMenuItem mitem;
		popup.addSeparator();
		mitem = new JMenuItem("Back to Table View");

		mitem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setDrawmode("Table");
			}
		});
		popup.add(mitem);

		mitem = new JMenuItem("Customize ..");
		mitem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				customize();
			}
		});
		popup.add(mitem);

		JMenu subMenu = new JMenu("Selection ..");
		popup.add(subMenu);

		mitem = new JMenuItem("Columns ..");
		mitem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				invokeAgpCodeSelFromBox(HORIZONTAL_DIM);
			}
		});
		subMenu.add(mitem);

		if (this.getAgpDataCube().getViewDimLen(
				HORIZONTAL_DIM_GROUP) > 0) {
			mitem = new JMenuItem("Column groups ..");
			mitem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					invokeAgpCodeSelFromBox(HORIZONTAL_DIM_GROUP);
				}
			});
			subMenu.add(mitem);
		}
		mitem = new JMenuItem("Rows ..");
		mitem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				invokeAgpCodeSelFromBox(VERTICAL_DIM);
			}
		});
		subMenu.add(mitem);

		if (this.getAgpDataCube().getViewDimLen(VERTICAL_DIM_GROUP) > 0) {
			mitem = new JMenuItem("Row groups ..");
			mitem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					invokeAgpCodeSelFromBox(VERTICAL_DIM_GROUP);
				}
			});
			subMenu.add(mitem);
		}

		String[] viewTypes = AgpDataView.viewTypes;

		subMenu = new JMenu("View ...");
		popup.add(subMenu);
		for (int i = 0; i < viewTypes.length; i++) {
			mitem = new JMenuItem(viewTypes[i]);
			mitem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setDrawmode(e.getActionCommand());
				}
			});
			subMenu.add(mitem);
		}
		popup.addSeparator();
	}

	/**
	 * See stopUpdates.
	 */
	public void setStopUpdates(boolean b) {
		stopUpdates = b;
	}
	
	public boolean isStopUpdates()
	{
		return stopUpdates;
	}
	
	
	

}
