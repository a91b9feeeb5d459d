/*
 * A Swing table over a TableSorter that takes its cell editors, defaults and menu commands from
 * the AgpDataView passed to the constructor. The constructor builds a right-click popup menu whose
 * items call back into that view. Editable views get the clipboard adapter, cell selection and
 * default-value items; read-only views get statistics and a classify submenu routed through
 * actionPerformed. A column-model listener and a header mouse listener share isColumnWidthChanged
 * and tc: the first records a user resize, the second stores that width in the view on release
 * when Shift is held.
 */
package de.brisavia.tableView;

import de.brisavia.GUIElements.ExcelAdapter;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import weka.gui.explorer.AgpClassificationClasses;

public class AgpJTable extends JTable implements ActionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Set in the constructor and dereferenced by getCellEditor, applyDefaults and every menu
	 * action, so it must not be null once the table is shown.
	 */
	private AgpDataView myAgpDataView = null;
	
	/**
	 * Labels for the popup items only; listeners are attached per item, so actionPerformed never
	 * compares against these strings.
	 */
	private static String RELOAD_CMD = "Reload";
	private static String INSERT_CMD = "Copy to Clipboard";
	
	private static String Export_CMD = "Export Data ..";

	private static String Pivote_CMD = "Pivoting .. ";
	
	private static String DEFAULT = "Set default value for selected cell(s)";
	private static String DEFAULT_ALL = "Set default value for all cell(s)";
	
	private static String STATS_CMD = "Statistics ..";
	
	private static String MACHLEARN_CMD = "Classify ...";
	
	JPopupMenu popupMenu = new JPopupMenu();
	
	@Override
	public JToolTip createToolTip() {
		// Any exception during the hit test or renderer preparation makes this return null instead
		// of a tooltip.
		Point p = getMousePosition();
		try {
			int hitColumnIndex = columnAtPoint(p);
			int hitRowIndex = rowAtPoint(p);
			// A value of -1 from either lookup means the mouse is outside every cell, so the
			// renderer step is skipped and the default tooltip is still created.
			if (hitColumnIndex != -1 && hitRowIndex != -1){
				TableCellRenderer renderer = getCellRenderer(hitRowIndex, hitColumnIndex);
				Component component = prepareRenderer(renderer, hitRowIndex, hitColumnIndex);
				if (component instanceof AgpCellRenderer.MultilineHeader) {
					AgpCellRenderer.MultilineHeader mll = (AgpCellRenderer.MultilineHeader) component;
					mll.getPdfLink(); 
				}
			}
		return super.createToolTip();
		} catch (Exception e) {
			return null;
		}
	}

	
	private JTable getTable() {
		return this;
	}
	

	@Override
	public TableCellEditor getCellEditor(int row, int column) {
		// The editor depends only on the model column, through the data cube; the row is ignored.
		return myAgpDataView.getAgpDataCube().getDefaultEditor(convertColumnIndexToModel(column)); 
	}

	
	/**
	 * True from the first margin change of a header drag until the header mouse release; while it
	 * is set, later margin events of the same drag do not overwrite tc.
	 */
	private boolean isColumnWidthChanged;
	
	public boolean getColumnWidthChanged(){
		return isColumnWidthChanged;
	}
	
	public void setColumnWidthChanged(boolean widthChanged){
		isColumnWidthChanged = widthChanged;
	}
	
	@Override
	public void setTableHeader(JTableHeader tableHeader) {
		super.setTableHeader(tableHeader);
		// JTable also calls this while it is being constructed, so the default header gets the
		// listener as well as any header set later; each call adds a new listener to the new
		// header.
		getTableHeader().addMouseListener(new TableHeaderMouseListener());
	}
	
	public AgpJTable(TableSorter sorter,  AgpDataView agpDataView) {
		super(sorter);
		
		//Force that the actual cell is really saved:
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE); 
		// Typing into a cell hands focus to the editor, so keystrokes go straight into the edited
		// value.
		setSurrendersFocusOnKeystroke(true);
		
		getColumnModel().addColumnModelListener(new TableColumnWidthListener());
		
		myAgpDataView = agpDataView;
		
		// Editable views get the spreadsheet-style clipboard adapter and cell-level selection;
		// read-only views allow no row or column selection at all.
		if (myAgpDataView.isEditable() ){
			new ExcelAdapter(this);
			setCellSelectionEnabled(true);			
		} else {
			setRowSelectionAllowed(false);
			setColumnSelectionAllowed(false);
		}
		
		JMenuItem menuItem = new JMenuItem(RELOAD_CMD);
		menuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				myAgpDataView.getMyAgpSpread().reload();
			}
		});
		popupMenu.add(menuItem);

		
		menuItem = new JMenuItem(INSERT_CMD);
		menuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				myAgpDataView.copyToClipBoard();
			}
		});
		popupMenu.add(menuItem);
		
		menuItem = new JMenuItem(Export_CMD);
		menuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				myAgpDataView.getprintSpreadSheet();
			}
		});
		popupMenu.add(menuItem);
		
		menuItem = new JMenuItem(Pivote_CMD);
		menuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				myAgpDataView.pivot();
			}
		});
		popupMenu.add(menuItem);
		
		// Lets the view append its own items after the four common ones and before the
		// mode-specific ones below.
		agpDataView.addGeneralPopupMenuItem(popupMenu);

		
		if (!myAgpDataView.isEditable()){

			menuItem = new JMenuItem(STATS_CMD);
			menuItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					myAgpDataView.defStats();
				}
			});
			popupMenu.add(menuItem);
			popupMenu.addSeparator();
			// These texts double as action commands: actionPerformed picks the classification
			// option by searching them for substrings, so a text changed here must still match
			// there.
			String[] ClassifyOptions = {"Classify current view with machine learning",
					"Use current view to provide explanatory attributes for numeric classification",
					"Use current view to provide explanatory attributes for numeric classification with transformations",
					"Use current view to provide explanatory attributes for nominal classification",
			"Do not classify" };
			menuItem = new JMenu(MACHLEARN_CMD);
			popupMenu.add(menuItem);
			JMenuItem mm;
			for (int i =0; i < ClassifyOptions.length; i++){
				mm = new JMenuItem(ClassifyOptions[i]);
				mm.addActionListener(this);
				menuItem.add(mm);
			}
			popupMenu.add(menuItem);
			popupMenu.addSeparator();
		}
		else if (myAgpDataView.getAgpDataCube().hasDefaults()){
			menuItem = new JMenuItem(DEFAULT);
			menuItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					applyDefaults();
				}
			});
			popupMenu.add(menuItem);
			
			menuItem = new JMenuItem(DEFAULT_ALL);
			menuItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// Selecting every cell first lets the same per-selection routine cover the
					// whole table.
					getTable().selectAll();
					applyDefaults();
				}
			});
			popupMenu.add(menuItem);
		}
		
		String[] Format= {"Table View Fix", "Table View Unfix"};
		menuItem = new JMenu("Table View ");
		popupMenu.add(menuItem);
		
		JMenuItem m;
		for (int i =0; i < Format.length; i++){
			m = new JMenuItem(Format[i]);
			m.addActionListener(this);
			menuItem.add(m);
		}
		popupMenu.add(menuItem);
		
		//Add listener to components that can bring up popup menus.
		MouseListener popupListener = new PopupListener();
		addMouseListener(popupListener);
	}
	
	/**
	 * Writes the default value, where one exists, into each selected cell.
	 */
	private void applyDefaults(){
		// Defaults are looked up by model indices, since the rows may be sorted and the columns
		// moved; setValueAt takes the view's. Cells whose default is null are left unchanged, and
		// an empty selection writes nothing.
		int [] selectedColumns = getTable().getSelectedColumns();
		int [] selectedRows = getTable().getSelectedRows();
    	for (int column : selectedColumns){
        	for (int row : selectedRows){
        		Float v = myAgpDataView.getAgpDataCube().getDefaults(convertColumnIndexToModel(column),
        				((TableSorter) getModel()).modelIndex(row));
        		if (v != null )getTable().setValueAt(v, row, column);
        	}
    	}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Branch order matters: the transformations text also contains the plain numeric phrase,
		// so testing the plain phrase first would map that item to Numeric instead of
		// NumericWithTransformation.
		if (e.getActionCommand().indexOf("Classify current view") >=0){
			myAgpDataView.defMachLearn(AgpClassificationClasses.classifyOptions.Target);
		} else if(e.getActionCommand().indexOf("Use current view to provide explanatory attributes for numeric classification with transformations")  >=0){
			myAgpDataView.defMachLearn(AgpClassificationClasses.classifyOptions.NumericWithTransformation);
		} else if(e.getActionCommand().indexOf("Use current view to provide explanatory attributes for numeric classification")  >=0){
			myAgpDataView.defMachLearn(AgpClassificationClasses.classifyOptions.Numeric);
		}  else if(e.getActionCommand().indexOf("nominal classi")  >=0){
			myAgpDataView.defMachLearn(AgpClassificationClasses.classifyOptions.Nominal);
		}  else if(e.getActionCommand().indexOf("Do not classify")  >=0){
			myAgpDataView.defMachLearn(AgpClassificationClasses.classifyOptions.Not);
		} else if(e.getActionCommand().indexOf("Table View ") >= 0){
			if (e.getActionCommand().indexOf("Table View Fix") >= 0)  myAgpDataView.setViewOpt_KeepRowHight(true);
			if (e.getActionCommand().indexOf("Table View Unfix") >= 0)  myAgpDataView.setViewOpt_KeepRowHight(false);
		} else {
				String viewType  = ((JMenuItem) e.getSource()).getText();
				myAgpDataView.setDrawmode(viewType);
		}
	}
	/**
	 * Checks both press and release because platforms differ in which of the two events is the
	 * popup trigger.
	 */
	class PopupListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			showPopup(e);
		}
		@Override
		public void mouseReleased(MouseEvent e) {
			showPopup(e);
		}

		private void showPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
		    	popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	/**
	 * The column being resized, captured when isColumnWidthChanged turns true and read when the
	 * header mouse is released.
	 */
	private TableColumn tc = null;

	//  Implement table column width listener
	private class TableColumnWidthListener implements TableColumnModelListener {
		public void columnMarginChanged(ChangeEvent e) {
			// getResizingColumn is non-null only while the user drags a header border, so margin
			// changes from other causes are ignored; the flag check keeps the column found at the
			// start of the drag.
			if (!isColumnWidthChanged && getTableHeader().getResizingColumn() != null) {
				setColumnWidthChanged(true);
				tc = getTableHeader().getResizingColumn();
			}
		}
		public void columnMoved(TableColumnModelEvent e) {
		}

		public void columnAdded(TableColumnModelEvent e) {
		}

		public void columnRemoved(TableColumnModelEvent e) {
		}

		public void columnSelectionChanged(ListSelectionEvent e) {
		}
	}

    //  Implement table header mouse listener to get mouse release events
    private class TableHeaderMouseListener extends MouseAdapter {
        public void mouseReleased(MouseEvent e) {
          //  Check for column resizing to save column width

            if (getColumnWidthChanged()) {
            	// The width is stored in the view only if Shift is held at release; otherwise the
            	// resize stays local to this table. The flag is cleared either way, ready for the
            	// next drag.
            	if (e.isShiftDown() && myAgpDataView != null) myAgpDataView.setColumnWidth(tc.getWidth());
                setColumnWidthChanged(false);
            }
        }
    }
}
