/*
 * Modal Swing dialog that edits the map display settings held in an AgpMapClasses object
 * (string-keyed int, boolean, double and float entries) and redraws the map in the owner
 * container. show(owner) records the owner, builds every control from the current settings through
 * showMe, packs and displays the dialog. Almost every control listener writes one setting into
 * myAMC and then calls updateMe. updateMe recalculates the classes, pushes the classification to
 * the spread view, rebuilds the legend table and resynchronises the colour buttons and the
 * class-limit combo. A redraw is requested by clearing the chart's cached image with setBi(null)
 * and repainting the owner. The combo boxes, buttons and legend table are fields reused when
 * showMe runs again after a settings load, so showMe strips their old dialog listeners before
 * adding new ones.
 */
package de.brisavia.map;

import de.brisavia.GUIElements.AgpColorButton;
import de.brisavia.ggig.HelpSystem;
import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpDataViewHelperFunctions;
import de.brisavia.utils.AgpDecimalFormat;
import de.brisavia.utils.AgpExtFilter;

import edu.stanford.hci.flowmap.model.UserOptions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class AgpMapDLG extends JDialog
{
	private static final long serialVersionUID = 1L;
	/**
	 * Settings and classification object that every control reads from and writes to; it also
	 * gives access to the chart whose cached image is cleared before each repaint.
	 */
	private AgpMapClasses myAMC;
	private AgpDataView ADVT;
	private AgpDataCube ADC;
	/**
	 * Container repainted after each change. It is only set by show, so show must run before any
	 * listener or updateMe fires.
	 */
	private Container myOwner;

	/**
	 * List model over dimension 1 of the data cube's view. Rows are the codes of the selected
	 * elements, and getKeyAt gives the matching key that is stored in the map panel's set of
	 * selected sources.
	 */
	private class SourceModel extends AbstractListModel<String> {

		private static final long serialVersionUID = 7730915728220278527L;
		/**
		 * Retrieve the size of the list
		 *
		 * @return size of list
		 */
		public int getSize(){
	 	    // The row count is the length of view dimension 1, so the list follows whatever the
	 	    // cube currently has selected on that dimension.
	 	    return ADC.getViewDimLen(1);
		}  

		/**
		 * Retrieve the value of the requested row
		 *
		 * @param index row position
		 * @return a row
		 */
		public String getElementAt(int index)
	 	{
		    // Newlines inside a code are replaced by spaces so that each entry renders on a single
		    // list line.
		    return ADC.getCodeSel(1, index).replace('\n',' ');
		}  
		  
		/**
		 * The key rather than the displayed code is what gets stored, so the selection can be
		 * matched again even when the codes contain replaced line breaks.
		 */
		public String getKeyAt(int index)
 		{
		    return ADC.getKeySel(1, index);
		}  



		
	}
	
	/**
	 * Lists the formatted class limits; the chosen entry becomes the value at which the middle
	 * colour is applied. It is final and reused, so each rebuild repopulates it instead of
	 * creating a new one.
	 */
	private final JComboBox<String> colorChangeClassComboBox = new JComboBox<>();
	private final JComboBox<String> colorModesComboB = new JComboBox<>();
	private final JComboBox<String> classModesComboB = new JComboBox<>();
	/**
	 * Multi-selection list of flow sources, backed by sourceModel and shown only in the flow
	 * layout.
	 */
	private final JList<String> selectedSourcesJList = new JList<>();
	private JCheckBox JCheckSetmid=null;
	private JSpinner nClassSpinner=null;
	private JCheckBox zerosCheckB, areasCheckB, polygonScaleCheckB, renderQualityCheckB;
	private JCheckBox showDistCirclesCheckB, showDistRectsCheckB, showLabelsCheckB;
	/**
	 * The three colour buttons show their colour as background and are reused across rebuilds, so
	 * each gets its old dialog listener removed before a new one is attached.
	 */
	private final JButton colorStartButton = new AgpColorButton("Start color ..");
	private final JButton colorMidButton = new AgpColorButton("Mid color ..");
	private final JButton colorEndButton = new AgpColorButton("End color ..");

	private JPanel JColorPane=new JPanel();
	/**
	 * Button bar (ok, apply, store, load, reset); it is a field, so showMe empties it before
	 * filling it again.
	 */
	private JPanel JP=new JPanel();
	/**
	 * Shown only when updateMe skipped the automatic redraw because of a large polygon count;
	 * clicking it forces that redraw.
	 */
	private JButton applyB=new JButton("apply");
	/**
	 * Last classification and colour modes chosen other than the manual ones (ClassMode 5,
	 * ColorMode 12 or 13). The class-count spinner restores them when it leaves a manual mode.
	 */
	private int lastColorMode=0,lastClassification=0;
	public AgpMapClasses getAgpMapClasses() {return myAMC;}	
	
	/**
	 * Makes the per-view defaults table current ("defaults" followed by the view number, or plain
	 * "defaults" when there is none), stores the view options there, then drops the cached map
	 * image and repaints. The ok button calls this just before disposing the dialog.
	 */
	public void okPressed()
	{
		Integer iView=ADVT.getViewNumber();
		if(iView!=null)
			AgpDataViewHelperFunctions.setCurTable("defaults"+iView);
		else
			AgpDataViewHelperFunctions.setCurTable("defaults");
		ADVT.agpDataViewHelperFunctions.storeViewOptions(ADVT.getAgpDataCube().getAgpGUIInterface());
		
		myAMC.getChart().setBi(null);
		myOwner.repaint();		

	}

	SourceModel sourceModel = new SourceModel();

	/**
	 * Central refresh after a setting changes: recalculate classes, notify the spread and other
	 * views, then rebuild the legend, the class-limit combo and the colour buttons from the new
	 * state. It relies on showMe having created JCheckSetmid and on show having set myOwner.
	 */
	private void updateMe()
	{
		myAMC.calculate();
		ADVT.getMyAgpSpread().updateClassification(myAMC);
		ADVT.getMyAgpSpread().alertViewsAboutClasificationChange();

		// With fewer than 20000 visible polygons the map is redrawn at once and apply is hidden.
		// For larger maps the redraw is left to the apply button, so several settings can be
		// changed before one costly redraw.
		if(myAMC.getNVisiblePolygons()<20000)
		{
			myAMC.getChart().setBi(null);
			myOwner.repaint();
			applyB.setVisible(false);
		}
		else
			applyB.setVisible(true);
		JPPUpdate();
		// Keeps the same class position after recalculation, capped at the new class count. For
		// example, with the combo at index 3 (class 4) and nClasses now 3, class 3 is selected.
		int selClass=Math.min(colorChangeClassComboBox.getSelectedIndex()+1, myAMC.getInt("nClasses"));
		AgpDecimalFormat DF=myAMC.getDecimalFormat();

		// The combo's listener only acts when the combo is enabled, so disabling it during the
		// refill stops removeAllItems and addItem from writing a colour change value or
		// re-entering updateMe.
		colorChangeClassComboBox.setEnabled(false);
		colorChangeClassComboBox.removeAllItems();
		for(int iClass=1;iClass<myAMC.getInt("nClasses")+1;iClass++)
				colorChangeClassComboBox.addItem(DF.formatIt(myAMC.getClassLimit(iClass)));
		// Enabling follows the mid-colour checkbox. With the combo enabled, the selection below
		// passes through its listener, which calls updateMe again only if the value differs from
		// the stored colour change value.
		colorChangeClassComboBox.setEnabled(JCheckSetmid.isSelected());
		colorChangeClassComboBox.setSelectedItem(
				DF.formatIt(myAMC.getClassLimit(selClass)));
		
		
		
		colorStartButton.setBackground(myAMC.getStartColor());
		colorMidButton.setBackground(myAMC.getMidColor());
		colorEndButton.setBackground(myAMC.getEndColor());
		// The text of the mid button is painted in its own background colour, so only the swatch
		// stays visible.
		colorMidButton.setForeground(myAMC.getMidColor());
		JColorPane.repaint();
		// An open histogram window is shown again against the owner so it reflects the new
		// classes.
		if(ADVT.getAgpHistogramWindow()!=null)
			ADVT.getAgpHistogramWindow().show(myOwner);
		
	}
	
	/**
	 * Removes only the action listeners whose class is nested in this dialog, such as the
	 * anonymous handlers showMe adds. Listeners installed by the component itself or by other code
	 * stay. Without this, every rebuild would stack another handler on the reused field
	 * components.
	 */
	private static void removeDialogListeners(JComboBox<String> comboBox)
	{
		for(ActionListener l: comboBox.getActionListeners())
			if(l.getClass().getEnclosingClass()==AgpMapDLG.class)
				comboBox.removeActionListener(l);
	}

	/**
	 * Same removal as for combo boxes, applied to the reused buttons.
	 */
	private static void removeDialogListeners(JButton button)
	{
		for(ActionListener l: button.getActionListeners())
			if(l.getClass().getEnclosingClass()==AgpMapDLG.class)
				button.removeActionListener(l);
	}

	/**
	 * Legend table with one row per class; JPPUpdate gives it a fresh model on every refresh.
	 */
	private JTable LT= new JTable();
	
	
	/**
	 * Renders a Color cell as a filled swatch. When bordered, a matte border of 2 pixels top and
	 * bottom and 5 pixels left and right is drawn in the table's selection or background colour,
	 * so the swatch appears inset and the selection stays visible.
	 */
	private class ColorRenderer extends JLabel implements TableCellRenderer {
		private static final long serialVersionUID = 1L;
		Border unselectedBorder = null;
	    Border selectedBorder = null;
	    boolean isBordered = true;

	    public ColorRenderer(boolean isBordered) {
	        this.isBordered = isBordered;
	        setOpaque(true); //MUST do this for background to show up.
	    }

	    @Override
		public Component getTableCellRendererComponent(
	                            JTable table, Object color,
	                            boolean isSelected, boolean hasFocus,
	                            int row, int column) {
	        Color newColor = (Color)color;
	        setBackground(newColor);
	        if (isBordered) {
	            if (isSelected) {
	                // Each border is built on first use and cached, so it keeps the table colours
	                // seen at that first render.
	                if (selectedBorder == null) {
	                    selectedBorder = BorderFactory.createMatteBorder(2,5,2,5,
	                                              table.getSelectionBackground());
	                }
	                setBorder(selectedBorder);
	            } else {
	                if (unselectedBorder == null) {
	                    unselectedBorder = BorderFactory.createMatteBorder(2,5,2,5,
	                                              table.getBackground());
	                }
	                setBorder(unselectedBorder);
	            }
	        }
	        
	        // The tooltip spells out the swatch's red, green and blue components.
	        setToolTipText("RGB value: " +
	                        newColor.getRed() + ", " +
	                        newColor.getGreen() + ", " +
	                        newColor.getBlue());
	        return this;
	    }
	}
	/**
	 * Editor for Color cells: a borderless button that opens a modal colour chooser. The same
	 * listener handles the button's "edit" command and the chooser's OK button, which arrives with
	 * a different command.
	 */
	private class ColorEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
	{
		private static final long serialVersionUID = 1L;
		Color currentColor;
	    private JButton button = new JButton();
	    private JColorChooser colorChooser;
	    JDialog dialog;
	    protected static final String EDIT = "edit";
	 
	    public ColorEditor() {
	        button.setActionCommand(EDIT);
	        button.addActionListener(this);
	        button.setBorderPainted(false);
	 
	        //Set up the dialog that the button brings up.
	        colorChooser = new JColorChooser();
	        // The chooser dialog is created once per editor and reused; with no cancel handler,
	        // cancelling just leaves currentColor unchanged.
	        dialog = JColorChooser.createDialog(button,
	                                        "Pick a Color",
	                                        true,  //modal
	                                        colorChooser,
	                                        this,  //OK button handler
	                                        null); //no CANCEL button handler
	    }
	 
	    /**
	     * Handles events from the editor button and from
	     * the dialog's OK button.
	     */
	    @Override
		public void actionPerformed(ActionEvent e) {
	        if (EDIT.equals(e.getActionCommand())) {
	            //The user has clicked the cell, so
	            //bring up the dialog.
	            button.setBackground(currentColor);
	            colorChooser.setColor(currentColor);
	            // The dialog is modal, so this call blocks until it closes. By then an OK press
	            // has already stored the picked colour in currentColor, and fireEditingStopped
	            // makes the table fetch it through getCellEditorValue.
	            dialog.setVisible(true);
	 
	            fireEditingStopped(); //Make the renderer reappear.
	 
	        } else { //User pressed dialog's "OK" button.
	            currentColor = colorChooser.getColor();
	        }
	    }
	 
	    //Implement the one CellEditor method that AbstractCellEditor doesn't.
	    @Override
		public Object getCellEditorValue() {
	        return currentColor;
	    }
	 
	    //Implement the one method defined by TableCellEditor.
	    @Override
		public Component getTableCellEditorComponent(JTable table,
	                                                        Object value,
	                                                        boolean isSelected,
	                                                        int row,
	                                                        int column) {
	        currentColor = (Color)value;
	        // Writing the unchanged value back goes through the legend model's setValueAt. For the
	        // colour column this already switches ColorMode to 13, redefines colours and repaints
	        // before any colour is picked.
	        table.setValueAt(currentColor, row, column);
	        return button;
	    }
	    
	}
	/**
	 * Editor for class-limit cells: a formatted text field that uses the map's decimal format and
	 * accepts only numbers between the given minimum and maximum, which JPPUpdate sets to the
	 * data's Xmin and Xmax.
	 */
	private class FloatEditor extends DefaultCellEditor
	{
		private static final long serialVersionUID = 1L;
		JFormattedTextField ftf;
	    NumberFormat floatFormat;
	    private Float minimum;
	    private Float maximum;

	    private boolean DEBUG = false;

	    public FloatEditor(float min, float max) {
	        super(new JFormattedTextField());
	        ftf = (JFormattedTextField)getComponent();
	        minimum=new Float(min);
	        maximum=new Float(max);
  	        
	    	floatFormat = myAMC.getDecimalFormat();
	    	NumberFormatter floatFormatter = new NumberFormatter(myAMC.getDecimalFormat());
	    	floatFormatter.setFormat(floatFormat);
	    	// The formatter enforces the bounds, so a value outside [min, max] counts as invalid
	    	// input rather than being committed.
	    	floatFormatter.setMinimum(minimum);
	    	floatFormatter.setMaximum(maximum);
	    	ftf.setFormatterFactory(new DefaultFormatterFactory(floatFormatter));

	        //Set up the editor for the float cells.
	        ftf.setValue(minimum);
	        ftf.setHorizontalAlignment(SwingConstants.TRAILING);
	        // PERSIST keeps the typed text on focus loss without committing or reverting it, which
	        // leaves validation to stopCellEditing and the Enter action.
	        ftf.setFocusLostBehavior(JFormattedTextField.PERSIST);

	        //React when the user presses Enter while the editor is
	        //active.  (Tab is handled as specified by
	        //JFormattedTextField's focusLostBehavior property.)
	        ftf.getInputMap().put(KeyStroke.getKeyStroke(
	                                      KeyEvent.VK_ENTER, 0),
	                              "check");
	        // Enter with invalid text asks the user to edit or revert; a revert then posts an
	        // action event to finish editing. Enter with valid text commits it and posts the event
	        // that stops editing.
	        ftf.getActionMap().put("check", new AbstractAction()
	        	{
					private static final long serialVersionUID = 1L;

					@Override
					public void actionPerformed(ActionEvent e) {
	                if (!ftf.isEditValid()){ //The text is invalid.
	                        if (userSaysRevert()) { //reverted
	                                ftf.postActionEvent(); //inform the editor
	                        }
	                } else try {              //The text is valid,
	                        ftf.commitEdit();     //so use it.
	                        ftf.postActionEvent(); //stop editing
	                } catch (java.text.ParseException exc) { }
	                        }
	        });
	    }
	    
	    //Override to invoke setValue on the formatted text field.
	    @Override
		public Component getTableCellEditorComponent(JTable table,
	            Object value, boolean isSelected,
	            int row, int column) {
	                JFormattedTextField ftf =
	                                (JFormattedTextField)super.getTableCellEditorComponent(
	                                                table, value, isSelected,
	                                                row, column);
	                // The table's current value is loaded into the field so that editing starts
	                // from it rather than from the minimum set in the constructor.
	                ftf.setValue(value);
	                return ftf;
	    }
	 
	    //Override to ensure that the value remains a Float.
	    @Override
		public Object getCellEditorValue() {
	        JFormattedTextField ftf = (JFormattedTextField)getComponent();
	        Object o = ftf.getValue();
	        if (o instanceof Float) {
	            return o;
	        } else if (o instanceof Number) {
	            return new Float(((Number)o).floatValue());
	        } else {
	            if (DEBUG) {
	                System.out.println("getCellEditorValue: o isn't a Number");
	            }
	            try {
	                return floatFormat.parseObject(o.toString());
	            } catch (ParseException exc) {
	                System.err.println("getCellEditorValue: can't parse o: " + o);
	                return null;
	            }
	        }
	    }
	 
	    //Override to check whether the edit is valid,
	    //setting the value if it is and complaining if
	    //it isn't.  If it's OK for the editor to go
	    //away, we need to invoke the superclass's version 
	    //of this method so that everything gets cleaned up.
	    @Override
		public boolean stopCellEditing() {
	        JFormattedTextField ftf = (JFormattedTextField)getComponent();
	        if (ftf.isEditValid()) {
	            try {
	                ftf.commitEdit();
	            } catch (java.text.ParseException exc) { }

	        } else { //text is invalid
	            if (!userSaysRevert()) { //user wants to edit
	                    return false; //don't let the editor go away
	            }
	        }
	        return super.stopCellEditing();
	    }

	    /** 
	     * Lets the user know that the text they entered is 
	     * bad. Returns true if the user elects to revert to
	     * the last good value.  Otherwise, returns false, 
	     * indicating that the user wants to continue editing.
	     */
	    protected boolean userSaysRevert() {
	        Toolkit.getDefaultToolkit().beep();
	        ftf.selectAll();
	        Object[] options = {"Edit", "Revert"};
	        int answer = JOptionPane.showOptionDialog(
	            SwingUtilities.getWindowAncestor(ftf),
	            "The value must be an float between "
	            + minimum+ " and "
	            + maximum + ".\n"
	            + "You can either continue editing "
	            + "or revert to the last valid value.",
	            "Invalid Text Entered",
	            JOptionPane.YES_NO_OPTION,
	            JOptionPane.ERROR_MESSAGE,
	            null,
	            options,
	            options[1]);

	        if (answer == JOptionPane.NO_OPTION) {
	            // Setting the field to its own last committed value discards the typed text, which
	            // is the revert.
	            ftf.setValue(ftf.getValue());
	            return true;
	        }  
		            return false;
	        
	    }
	}	

	/**
	 * Rebuilds the legend table: a fresh model captures nClasses and the label, limit and colour
	 * vectors from myAMC, and the Color renderer, Color editor and bounded FloatEditor are
	 * registered. The vectors are read once when the model is built, so the next JPPUpdate is what
	 * reflects a recalculation.
	 */
	private void JPPUpdate()
	{
		AbstractTableModel legendTableModel = new AbstractTableModel()
		{
			private static final long serialVersionUID = 1L;
			int nClasses;
			Vector<Float> ClassLimits;
			Vector<String> ClassLabels;
			Vector<Color> ClassColors;
			{
				nClasses=myAMC.getInt("nClasses");
				ClassLimits=myAMC.getClassLimits();
				ClassLabels=myAMC.getClassLabels();
				ClassColors=myAMC.getClassColors();
			}
		    @Override
			public int getColumnCount()
		    {
		    	return 5;
		    }

		    @Override
			public int getRowCount() 
		    {
		    	// Row r shows class r+1. Labels are read at r, while limits, colours and class
		    	// sizes are read at r+1.
		    	return nClasses;
		    }
		    @Override
			public Object getValueAt(int row, int column) 
		    {
		    	if(column==0)
		    		return Integer.valueOf(row+1).toString();
		    	else if(column==1)
		    		return (String)ClassLabels.get(row);
		    	else if(column==2)
		    		return (Float)ClassLimits.get(row+1);
		    	else if(column==3)
		    		if(myAMC.getBoolean("UseAreaWeights"))
		    			return (myAMC.getClassSize(row+1)/myAMC.getXnw()*100);
		    		else 
		    			return (myAMC.getClassSize(row+1)/myAMC.getXn()*100);
		    	else
		    		return (Color)ClassColors.get(row+1);
		    }
		    @Override
			public String getColumnName(int column) 
		    {
		    	if(column==0)
		    		return "#";
		    	else if(column==1)
		    		return "label";
		    	else if(column==2)
		    		return "class limit";
		    	else if(column==3)
		    		if(myAMC.getBoolean("UseAreaWeights"))
		    			return "% of area";
		    		else
		    			return "% of obs";
		    	else
		    		return "color";
		    }
			@Override
			public Class<?> getColumnClass(int c) 
			{
		        // Column types are taken from the values in row 0, which is how the Color column
		        // gets ColorRenderer and ColorEditor from the class-based defaults.
		        return getValueAt(0, c).getClass();
		    }
			@Override
			public boolean isCellEditable(int row, int col)
			{
				// The number and percentage columns are derived values and cannot be edited;
				// labels, limits and colours can.
				if(col==0 || col==3)
					return false;
				else
					return true;
				}
			@Override
			public void setValueAt(Object aValue, int row, int col)
			{
				// An edited label is stored and redrawn, and the classification switches to manual
				// mode 5. Moving the combo to 5 only records that mode, so the edit is not
				// recalculated away.
				if(col==1)
				{
					ClassLabels.set(row, (String)aValue);
					myAMC.getChart().setBi(null);
					myOwner.repaint();
					myAMC.putInt("ClassMode", 5);
	 				classModesComboB.setSelectedIndex(5);

				}
				if(col==2)
				{
					// An edited limit replaces limit row+1; colours and labels are then redefined
					// from the new limits before the redraw, again in manual mode 5.
					ClassLimits.set(row+1, (Float)aValue);
					myAMC.defineColors();
					myAMC.defineLabels();

					myAMC.getChart().setBi(null);
					myOwner.repaint();
					myAMC.putInt("ClassMode", 5);
	 				classModesComboB.setSelectedIndex(5);
				}
				else if (col==4)
				{
					// ColorMode 13 is stored before the combo moves, so the combo's listener sees
					// no change and does not call updateMe; the colours are redefined here
					// instead.
					myAMC.putInt("ColorMode",13);
					ClassColors.set(row+1, (Color)aValue);
					colorModesComboB.setSelectedIndex(13);
					myAMC.defineColors();
					myAMC.getChart().setBi(null);
					myOwner.repaint();
				}
			}
		};
		LT.setDefaultRenderer(Color.class,
				new ColorRenderer(true));
		LT.setDefaultEditor(Color.class,
                new ColorEditor());
		LT.setModel(legendTableModel);
		// Only the limit column gets the bounded float editor, limited to the data range from Xmin
		// to Xmax.
		LT.getColumnModel().getColumn(2).setCellEditor(new FloatEditor(myAMC.getXmin(),myAMC.getXmax()));
		LT.getColumnModel().getColumn(0).setPreferredWidth(5);
		repaint();
	}
 
	
	/**
	 * Creates a modal dialog with no owner frame. The defaults table is chosen by view number in
	 * the same way okPressed does, and a user guide section is registered as help for the dialog.
	 * No controls exist until show is called.
	 */
	public AgpMapDLG(AgpMapClasses Parent, AgpDataView ADVT)
	{
	    super((Frame)null,"Map option dialogue",true);
		this.myAMC=Parent;
		this.ADVT=ADVT;
		this.ADC=ADVT.getAgpDataCube();
		Integer iView=ADVT.getViewNumber();
		if(iView!=null)
			AgpDataViewHelperFunctions.setCurTable("defaults"+iView);
		else
			AgpDataViewHelperFunctions.setCurTable("defaults");

		HelpSystem.registerHelp(getRootPane(), "jars//GGIG_user_guide.pdf#Working with maps");

	}
	
	/**
	 * Clears the given container and builds every control from the current settings, so it doubles
	 * as the refresh after loading a settings file. Rows are laid out by stepping c.gridy;
	 * gridwidth -1 is GridBagConstraints.RELATIVE, which makes a component the next-to-last in its
	 * row so the following REMAINDER component finishes that row.
	 */
	private void showMe(Container cPane)
	{
		cPane.removeAll();
		GridBagLayout GL=new GridBagLayout();;
		JPanel content=new JPanel(GL);
		GridBagConstraints c= new GridBagConstraints();


		JLabel JL;
		c.fill=GridBagConstraints.BOTH;
		c.weightx=1.;
		c.gridy=0;
		JPanel JClass=new JPanel();
		c.gridwidth=GridBagConstraints.REMAINDER;
		GL.setConstraints( JClass, c );
		content.add(JClass);
		// Classification controls apply only to the choropleth map layout and are hidden
		// otherwise.
		JClass.setVisible(myAMC.myChart.isMapLayout);
	
		JL = new JLabel("Classification method");
		JL.setFont(getFont());
		JClass.add(JL);
		String[] items=myAMC.getClassModes();

		
		removeDialogListeners(classModesComboB);
		classModesComboB.removeAllItems();
		for(int i=0; i<items.length;i++)
			classModesComboB.addItem(items[i]);
		// The stored mode is selected before the handler is attached, so building the dialog does
		// not fire it.
		classModesComboB.setSelectedIndex(myAMC.getInt("ClassMode"));
		classModesComboB.setFont(getFont());
		classModesComboB.setToolTipText("Define how the class limits are defined");
		classModesComboB.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// A non-manual mode is remembered before being overwritten. Choosing mode 5
					// only stores it and skips recalculation, which would otherwise replace
					// manually edited limits.
					if(myAMC.getInt("ClassMode")!=5)
						lastClassification=myAMC.getInt("ClassMode");
					myAMC.putInt("ClassMode", ((JComboBox<?>)e.getSource()).getSelectedIndex());
					if(myAMC.getInt("ClassMode")!=5)
						updateMe();
				}
			}
		);
		JClass.add(classModesComboB);
		HelpSystem.registerHelp(classModesComboB, "jars//GGIG_user_guide.pdf#Classification method");
		
		if(myAMC.myChart.isMapLayout)
		{

		JL = new JLabel("Number of classes");
		JL.setFont(getFont());
		JClass.add(JL);

		// The upper bound is the observation count but at least 3, and the stored count is clamped
		// to the range 1 to that bound. For example, with Xn = 2 the maximum is 3, so a stored 7
		// shows as 3 and a stored 0 shows as 1.
		int maxClasses=(int)Math.max(3, myAMC.getXn());
		int nOriClasses=Math.max(1, Math.min(maxClasses,myAMC.getInt("nOriClasses")));
		nClassSpinner = new JSpinner(new SpinnerNumberModel(
				nOriClasses,1,
				maxClasses,1));
		nClassSpinner.setFont(getFont());
		nClassSpinner.addChangeListener(new ChangeListener()
		{
			
			@Override
			public void stateChanged(ChangeEvent e)
			{
				int newSize = ((Integer)((JSpinner)e.getSource()).getValue());
				// Changing the class count leaves the manual modes: the remembered classification
				// and colour modes are restored in both the combo and the settings before
				// recalculating.
				if (myAMC.getInt("ClassMode")==5)
				{
					classModesComboB.setSelectedIndex(lastClassification);
					myAMC.putInt("ClassMode", lastClassification);
				}
				if(myAMC.getInt("ColorMode")==13)
				{
					colorModesComboB.setSelectedIndex(lastColorMode);
					myAMC.putInt("ColorMode", lastColorMode);
				}
				myAMC.putInt("nOriClasses", newSize);
				updateMe();
			}
		});
		JClass.add(nClassSpinner);
		}
		

		
		JPanel JLow=new JPanel();
		c.gridy++;
		c.gridwidth=GridBagConstraints.REMAINDER;
		GL.setConstraints( JLow, c );
		content.add(JLow);
		JL = new JLabel("Number of regions with small/large values excluded from classification");
		JL.setFont(getFont());
		JLow.add(JL);
		JLow.setVisible(myAMC.myChart.isMapLayout);

		// How many of the lowest-valued regions are left out of classification, between 0 and the
		// observation count.
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(
				myAMC.getInt("NMinExcludeRegions"),0,
				(int)myAMC.getXn(),1
				));
		spinner.setFont(getFont());
		spinner.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				int newSize = ((Integer)((JSpinner)e.getSource()).getValue());
				myAMC.putInt("NMinExcludeRegions", newSize);
				updateMe();
			}
		});
		JLow.add(spinner);


		// Same for the highest values; a negative stored count starts the spinner at 0.
		spinner = new JSpinner(new SpinnerNumberModel(
				Math.max(myAMC.getInt("NMaxExcludeRegions"),0),0,
				(int)myAMC.getXn(),1
				));
		spinner.setFont(getFont());
		spinner.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				int newSize = ((Integer)((JSpinner)e.getSource()).getValue());
				myAMC.putInt("NMaxExcludeRegions", newSize);
				updateMe();
			}
		});
		JLow.add(spinner);


		
	
		zerosCheckB = new JCheckBox ("Treat zeros as missing values",myAMC.getBoolean("ZerosAsMissingValues"));
		zerosCheckB.setFont(getFont());
		zerosCheckB.addItemListener (new ItemListener()
		{
			@Override
			public void itemStateChanged (ItemEvent e)
			{
				// The checkbox handlers flip the stored flag instead of reading the checkbox, so
				// the checkbox and the setting have to start out equal, which the constructor
				// argument ensures.
				myAMC.putBoolean("ZerosAsMissingValues", !myAMC.getBoolean("ZerosAsMissingValues")); 
				updateMe();
			}
		});
		c.gridy++;
		// RELATIVE width lets the area-weights checkbox, placed with REMAINDER, share this row.
		c.gridwidth=-1;
		GL.setConstraints( zerosCheckB, c );
		content.add(zerosCheckB);


		areasCheckB = new JCheckBox ("Use area weights for classification",myAMC.getBoolean("UseAreaWeights"));
		areasCheckB.setFont(getFont());
		areasCheckB.addItemListener (new ItemListener()
		{
			@Override
			public void itemStateChanged (ItemEvent e)
			{
				myAMC.putBoolean("UseAreaWeights", !myAMC.getBoolean("UseAreaWeights")); 
				updateMe();
			}
		});
		c.gridwidth=GridBagConstraints.REMAINDER;
		GL.setConstraints( areasCheckB, c );
		content.add(areasCheckB);


		renderQualityCheckB = new JCheckBox ("Draw in high quality",myAMC.getBoolean("UseRenderQuality"));
		renderQualityCheckB.setFont(getFont());
		c.gridy+=1;
		c.gridwidth=-1;
		renderQualityCheckB.addItemListener (new ItemListener()
		{
			@Override
			public void itemStateChanged (ItemEvent e)
			{
				myAMC.putBoolean("UseRenderQuality", !myAMC.getBoolean("UseRenderQuality")); 
				updateMe();
			}
		});
		GL.setConstraints( renderQualityCheckB, c );
		content.add(renderQualityCheckB);

		// Maps that shrink by value toggle UseShrinkByValue. Otherwise, maps with a polygon scale
		// toggle UsePolygonScale under the same label; with neither, no shrink checkbox is shown.
		if(myAMC.getBoolean("ShrinkByValue"))
		{
			polygonScaleCheckB = new JCheckBox ("Shrink polygons",myAMC.getBoolean("UseShrinkByValue"));
			polygonScaleCheckB.setFont(getFont());
			c.gridwidth=GridBagConstraints.REMAINDER;
			polygonScaleCheckB.addItemListener (new ItemListener()
			{
				@Override
				public void itemStateChanged (ItemEvent e)
				{
					myAMC.putBoolean("UseShrinkByValue", !myAMC.getBoolean("UseShrinkByValue")); 
					updateMe();
				}
			});
			c.gridwidth=GridBagConstraints.REMAINDER;

			GL.setConstraints( polygonScaleCheckB, c );
			content.add(polygonScaleCheckB);
		}
		else if(myAMC.getHasPolygonScale())
		{
			polygonScaleCheckB = new JCheckBox ("Shrink polygons",myAMC.getBoolean("UsePolygonScale"));
			polygonScaleCheckB.setFont(getFont());
			polygonScaleCheckB.addItemListener (new ItemListener()
			{
				@Override
				public void itemStateChanged (ItemEvent e)
				{
					myAMC.putBoolean("UsePolygonScale", !myAMC.getBoolean("UsePolygonScale")); 
					updateMe();
				}
			});
			c.gridwidth=GridBagConstraints.REMAINDER;

			GL.setConstraints( polygonScaleCheckB, c );
			content.add(polygonScaleCheckB);
		}

		JLabel embossLabel= new JLabel("Emboss map (>0 gray, 0=none, <0 colored embossing");
		embossLabel.setFont(getFont());
		c.gridy+=1;
		c.gridwidth=-1;
		GL.setConstraints( embossLabel, c);
		content.add(embossLabel);

		// Emboss strength runs from -2 to 2 in steps of 0.01, and the sign selects grey or
		// coloured embossing as the label states.
		JSpinner embossSpinner = new JSpinner(new SpinnerNumberModel(
				myAMC.getDouble("Emboss"),-2.,2.,.01
				));
		embossSpinner.setFont(getFont());
		embossSpinner.addChangeListener(new ChangeListener() 
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				myAMC.putDouble("Emboss", ((Double)((JSpinner)e.getSource()).getValue()));
				updateMe();
			}
		});
		GL.setConstraints( embossSpinner, c);
		content.add(embossSpinner);





		// Two-row colour panel: the first row holds the colour buttons and the colour mode combo,
		// the second the mid-colour checkbox and its value combo.
		JPanel JPPColorPane=new JPanel();
		JPPColorPane.setLayout(new GridLayout(2, 1));
		JPPColorPane.setBorder(BorderFactory.createMatteBorder(1,2,1,2, Color.WHITE));
		
		c.gridy++;
		c.gridwidth=GridBagConstraints.REMAINDER;
		GL.setConstraints( JPPColorPane, c );
		content.add(JPPColorPane);
		JPPColorPane.setVisible(myAMC.myChart.isMapLayout);
		
		
		JPanel JColorPane=new JPanel();
		JPPColorPane.add(JColorPane);
		JL = new JLabel("Color table");
		JL.setFont(getFont());
		JColorPane.add(JL);
		colorStartButton.setActionCommand("color");
		colorStartButton.setBorder(BorderFactory.createRaisedBevelBorder());
		colorStartButton.setFont(getFont());
		removeDialogListeners(colorStartButton);
		// The instance initializer builds one chooser dialog per listener, with this listener as
		// its OK handler. A "color" command opens it preloaded with the current start colour. Any
		// other command comes from OK and stores the picked colour, switching to ColorMode 12
		// before moving the combo so its handler does not recalculate a second time.
		colorStartButton.addActionListener(new ActionListener()
		{
		    JColorChooser colorChooser = new JColorChooser();
		    JDialog dialog;
		 	{
			        //Set up the dialog that the button brings up.
			        dialog = JColorChooser.createDialog(colorStartButton,
		                                        "Pick a Color",
		                                        true,
		                                        colorChooser,
		                                        this,  //OK button handler
		                                        null); //no CANCEL button handler
			}

			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (e.getActionCommand().equals("color"))
				{
					colorChooser.setColor(myAMC.getStartColor());
					dialog.setVisible(true);

				}
				else
				{
					myAMC.setStartColor(colorChooser.getColor());
					colorStartButton.setBackground(myAMC.getStartColor());
					myAMC.putInt("ColorMode",12);
					colorModesComboB.setSelectedIndex(12);
					updateMe();
				}
			}
		});
		colorStartButton.setBackground(myAMC.getStartColor());
		JColorPane.add(colorStartButton);
		

		colorMidButton.setActionCommand("color");
		colorMidButton.setFont(getFont());
		removeDialogListeners(colorMidButton);
		// Same scheme as the start button, applied to the middle colour.
		colorMidButton.addActionListener(new ActionListener()
		{
		    JColorChooser colorChooser = new JColorChooser();
		    JDialog dialog;
		 	{
			        //Set up the dialog that the button brings up.
			        dialog = JColorChooser.createDialog(colorMidButton,
		                                        "Pick a Color",
		                                        true,
		                                        colorChooser,
		                                        this,  //OK button handler
		                                        null); //no CANCEL button handler
			}

			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (e.getActionCommand().equals("color"))
				{
					colorChooser.setColor(myAMC.getMidColor());
					dialog.setVisible(true);

				}
				else
				{
					myAMC.setMidColor(colorChooser.getColor());
					colorMidButton.setBackground(myAMC.getMidColor());
					myAMC.putInt("ColorMode",12);
					colorModesComboB.setSelectedIndex(12);
					updateMe();
				}
			}
		});
		colorMidButton.setBackground(myAMC.getMidColor());
		JColorPane.add(colorMidButton);
		
		

		colorEndButton.setActionCommand("color");
		colorEndButton.setFont(getFont());
		removeDialogListeners(colorEndButton);
		// Same scheme again for the end colour.
		colorEndButton.addActionListener(new ActionListener()
		{
		    JColorChooser colorChooser = new JColorChooser();
		    JDialog dialog;
		 	{
			        //Set up the dialog that the button brings up.
			        dialog = JColorChooser.createDialog(colorEndButton,
		                                        "Pick a Color",
		                                        true,
		                                        colorChooser,
		                                        this,  //OK button handler
		                                        null); //no CANCEL button handler
			}

			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (e.getActionCommand().equals("color"))
				{
					colorChooser.setColor(myAMC.getEndColor());
					dialog.setVisible(true);

				}
				else
				{
					myAMC.setEndColor(colorChooser.getColor());
					colorEndButton.setBackground(myAMC.getEndColor());
					myAMC.putInt("ColorMode",12);
					colorModesComboB.setSelectedIndex(12);
					updateMe();
				}
			}
		});
		colorEndButton.setBackground(myAMC.getEndColor());
		JColorPane.add(colorEndButton);
		
		items=AgpMapClasses.getColorModes();
		removeDialogListeners(colorModesComboB);
		colorModesComboB.removeAllItems();
		for(int i=0; i<items.length;i++)
			colorModesComboB.addItem(items[i]);
		// A stored mode of -1 would leave the combo without a selection, so it is shown as the
		// first mode.
		int colorMode=myAMC.getInt("colorMode");
		if(colorMode==-1)
			colorMode=0;
		colorModesComboB.setSelectedIndex(colorMode);
		colorModesComboB.setFont(getFont());
		colorModesComboB.setToolTipText("Define which colors are used to draw from the minimal to the maximal value");
		colorModesComboB.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Modes 12 and 13, which the color buttons and color cells set, are never
				// remembered as lastColorMode. Those set the mode before moving the combo and
				// update the map themselves, so only a changed mode is applied here.
				int colorMode=myAMC.getInt("colorMode");
				if(colorMode!=13 && colorMode!=12)
					lastColorMode=colorMode;
				int newMode=((JComboBox<?>)e.getSource()).getSelectedIndex();
				myAMC.putInt("ColorMode", newMode);
				if(newMode!=colorMode)
					updateMe();
			}
		});
		JColorPane.add(colorModesComboB);
		JColorPane=new JPanel();
		JPPColorPane.add(JColorPane);
		 
		JCheckSetmid = new JCheckBox("Set value for middle color", myAMC.getBoolean("ChangeColoratValue"));
		c.gridwidth=GridBagConstraints.REMAINDER;
		JCheckSetmid.setFont(getFont());
		// Toggling stores ChangeColoratValue and enables or disables the value combo to match,
		// then recalculates.
		JCheckSetmid.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if(JCheckSetmid.isSelected())
				{
					myAMC.putBoolean("ChangeColoratValue",true);
					colorChangeClassComboBox.setEnabled(true);
				}
				else
				{
					myAMC.putBoolean("ChangeColoratValue",false);
					colorChangeClassComboBox.setEnabled(false);
				}	
				updateMe();
			}
		});
		JColorPane.add(JCheckSetmid);
	
		AgpDecimalFormat DF=myAMC.getDecimalFormat();
		if(myAMC.myChart.isMapLayout)
		{
		// The value combo is filled and wired only in the map layout; in other layouts it keeps
		// whatever items it had.
		removeDialogListeners(colorChangeClassComboBox);
		colorChangeClassComboBox.removeAllItems();
		for(int iClass=1;iClass<myAMC.getInt("nClasses")+1;iClass++)
				colorChangeClassComboBox.addItem(DF.formatIt(myAMC.getClassLimit(iClass)));
		// The stored colour change value is selected by its formatted text, so it is found only if
		// it formats exactly like one of the class limits.
		colorChangeClassComboBox.setSelectedItem(
				DF.formatIt(myAMC.getColorChangeValue()));
		colorChangeClassComboBox.setEnabled(JCheckSetmid.isSelected());
		colorChangeClassComboBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Float newValue=null;
				if(colorChangeClassComboBox.getSelectedItem()!=null)
					newValue=new Float((String)colorChangeClassComboBox.getSelectedItem());
				if(newValue!=null && colorChangeClassComboBox.isEnabled())
				{
					myAMC.putBoolean("ChangeColoratValue", true);
					if(newValue.floatValue()!=myAMC.getColorChangeValue())
					{
						myAMC.putFloat("ColorChangeValue", newValue);
						updateMe();
					}
				}
			}
		});
		JColorPane.add(colorChangeClassComboBox);
		}


		JPPUpdate();
		JScrollPane JSP= new JScrollPane(LT);
		// The legend viewport is 150 pixels wide and about fifteen text lines high at the dialog
		// font.
		JSP.setPreferredSize(new Dimension(150,getFontMetrics(getFont()).getAscent()*15));
		c.weighty=1;
		c.gridy++;
		c.gridwidth=GridBagConstraints.REMAINDER;
		GL.setConstraints(JSP, c);
		content.add(JSP);
		JSP.setVisible(myAMC.myChart.isMapLayout);


		// The flow scaling model, the source list and the flow width spinners are shown only in
		// the flow layout.
		ScaleChooserPanel scaleChooserPanel=new ScaleChooserPanel(myAMC.myChart.getUserOptions());
		GL.setConstraints(scaleChooserPanel, c);
		content.add(scaleChooserPanel);
		scaleChooserPanel.setVisible(myAMC.myChart.isMapFlowLayout);

		JPanel selSourcesPanel=new JPanel();
		selSourcesPanel.add(new JLabel("Select sources to show"));
		selSourcesPanel.add(new JScrollPane(selectedSourcesJList));
			selectedSourcesJList.setVisibleRowCount(20);
			selectedSourcesJList.setModel(sourceModel);
		// Old list selection handlers from this dialog are removed so that a rebuild does not
		// stack them.
		for(ListSelectionListener l: selectedSourcesJList.getListSelectionListeners())
			if(l.getClass().getEnclosingClass()==AgpMapDLG.class)
				selectedSourcesJList.removeListSelectionListener(l);
		// Stored source keys are turned into list indices. For example, selected keys {A, C} with
		// model keys [A, B, C] give indices [0, 2]. The selection is applied before the handler is
		// attached, so it does not rewrite the stored set.
		Vector<String> selected=ADVT.getMyAgpMapPanel().getSelectedSources();
		Vector<Integer> indices=new Vector<>();
		for(int i=0;i<sourceModel.getSize();i++)
			if(selected.contains(sourceModel.getKeyAt(i)))
				indices.add(i);
		int[] sels=new int[indices.size()];
		
		for(int selPos=0; selPos<indices.size(); selPos++)
			sels[selPos]=indices.get(selPos).intValue();
		selectedSourcesJList.setSelectedIndices(sels);
		selectedSourcesJList.setFont(getFont());
		selectedSourcesJList.addListSelectionListener(new ListSelectionListener(){
			@Override
			public void valueChanged(ListSelectionEvent e){
				// The stored source set is replaced with the keys of the currently selected rows,
				// and the map is redrawn directly without recalculating classes.
				int[] indices=selectedSourcesJList.getSelectedIndices();
				ADVT.getMyAgpMapPanel().getSelectedSources().removeAllElements();

				for(int sourceIndex: indices)
					ADVT.getMyAgpMapPanel().getSelectedSources().add(
							sourceModel.getKeyAt(sourceIndex));
				myAMC.getChart().setBi(null);
				myOwner.repaint();
			};
		});
		c.gridy+=1;
		c.gridwidth=-1;
		GL.setConstraints(selSourcesPanel, c);
		content.add(selSourcesPanel);
		selSourcesPanel.setVisible(myAMC.myChart.isMapFlowLayout);


		JLow=new JPanel();
		JL = new JLabel("Flows Min. Display Width %");
		JL.setFont(getFont());
		JLow.add(JL);

		// Minimum flow width ranges from 0 to 10 percent in steps of 0.1; the maximum ranges from
		// 0.1 to 20 percent.
		spinner = new JSpinner(new SpinnerNumberModel(
				myAMC.myChart.getUserOptions().getDouble("Min. Display Width %"),0.,
				10.,.1));
		spinner.setFont(getFont());
		spinner.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				myAMC.myChart.getUserOptions().putDouble("Min. Display Width %",
						((Double)((JSpinner)e.getSource()).getValue()));
				updateMe();
			}
		});
		JLow.add(spinner);
		c.gridy++;
		GL.setConstraints( JLow, c );
		content.add(JLow);
		JLow.setVisible(myAMC.myChart.isMapFlowLayout);



		JPanel JUp=new JPanel();
		JL = new JLabel("Flows Max. Display Width %");
		JL.setFont(getFont());
		JUp.add(JL);

		spinner = new JSpinner(new SpinnerNumberModel(
				myAMC.myChart.getUserOptions().getDouble("Max. Display Width %"),.1,
				20,.1));
		spinner.setFont(getFont());
		spinner.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				myAMC.myChart.getUserOptions().putDouble("Max. Display Width %",
						((Double)((JSpinner)e.getSource()).getValue()));
				updateMe();
			}
		});
		JUp.add(spinner);
		c.gridy++;
		GL.setConstraints( JUp, c );
		content.add(JUp);
		JUp.setVisible(myAMC.myChart.isMapFlowLayout);


		c.weighty=1;
		c.gridwidth=-1;
		JPanel LP=new JPanel();
		// Grid of five rows by two columns for the overlay checkboxes and the label panels.
		LP.setLayout(new GridLayout(5,2));
		c.gridy++;
		c.weighty=6;
		c.gridwidth=GridBagConstraints.REMAINDER;
		GL.setConstraints(LP, c);
		content.add(LP);


		final JCheckBox histogramCheckBox= new JCheckBox("Show histogram",ADVT.getShowHistogram());
		histogramCheckBox.setFont(getFont());
		c.gridwidth=GridBagConstraints.REMAINDER;
		histogramCheckBox.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				// The histogram flag is toggled and the histogram window is shown against the
				// view.
				ADVT.setShowHistogram(!ADVT.getShowHistogram());
				ADVT.getAgpHistogramWindow().show(ADVT);
				updateMe();
			}
		});
		LP.add(histogramCheckBox);
		HelpSystem.registerHelp(histogramCheckBox,"jars//GGIG_user_guide.pdf#Adding a histogram window to a map");


		showDistCirclesCheckB=new JCheckBox("Show distribution circles for observations",myAMC.getBoolean("ShowDistCircles"));
		showDistCirclesCheckB.setFont(getFont());
		c.gridwidth=GridBagConstraints.REMAINDER;
		showDistCirclesCheckB.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				myAMC.putBoolean("ShowDistCircles", !myAMC.getBoolean("ShowDistCircles"));
				updateMe();
			}
		});
		LP.add(showDistCirclesCheckB);
		HelpSystem.registerHelp(showDistCirclesCheckB,"jars//GGIG_user_guide.pdf#Integration distribution information in the map window");

		
		showDistRectsCheckB=new JCheckBox("Show distribution rectangles for classes",myAMC.getBoolean("ShowDistRects"));
		showDistRectsCheckB.setFont(getFont());
		c.gridwidth=GridBagConstraints.REMAINDER;
		showDistRectsCheckB.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				myAMC.putBoolean("ShowDistRects", !myAMC.getBoolean("ShowDistRects"));
				updateMe();
			}
		});
		LP.add(showDistRectsCheckB);
		
		final AgpGeometry agpGeometry=myAMC.myChart.getAgpGeometry();
		if(agpGeometry.isHasPointLabel())
		{		
			
			JPanel JPP=new JPanel();
			JPP.setLayout(new FlowLayout());
			
			
			showLabelsCheckB=new JCheckBox("City labels",myAMC.getBoolean("ShowPointLabels"));
			showLabelsCheckB.setFont(getFont());
			showLabelsCheckB.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					myAMC.putBoolean("ShowPointLabels", !myAMC.getBoolean("ShowPointLabels"));
					updateMe();
				}
			});
			JPP.add(showLabelsCheckB);

			final JLabel minCitySizeLabel=new JLabel("Min. city size ("+myAMC.getDouble("MinCitySize") +")");
			minCitySizeLabel.setFont(getFont());
			JPP.add(minCitySizeLabel);
			final float minScale=agpGeometry.getMinScale();
			final float maxScale=agpGeometry.getMaxScale();
			
			// The slider position is logarithmic between the geometry's min and max scale. For
			// example, with min 1000, max 1000000 and a stored size of 31623, the position is (ln
			// 31623 − ln 1000)/(ln 1000000 − ln 1000) × 100 = 50. Values outside the scale range
			// are clamped to 0 or 100.
			int curSize=(int)((Math.log(myAMC.getDouble("MinCitySize"))-Math.log(minScale))/
					(Math.log(maxScale)-Math.log(minScale)) * 100.);
			// keep the slider position within its range
			if(curSize<0)
				curSize=0;
			else if(curSize>100)
				curSize=100;
			JSlider citySizeSpinner = new JSlider(0,100,
					curSize
					);
			citySizeSpinner.setFont(getFont());
			citySizeSpinner.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e)
				{
					double newSize=((JSlider)e.getSource()).getValue();
					// Inverse of that mapping, rounded down to a multiple of 5000. With the same
					// scales, position 50 gives about 31623, which becomes 30000. Any result below
					// 5000 becomes 0.
					double minCitySize=Math.floor(
							Math.exp(newSize*(Math.log(maxScale)-Math.log(minScale))/100.
							+Math.log(minScale))/5000.)*5000.;
					myAMC.putDouble("MinCitySize",minCitySize);
					minCitySizeLabel.setText("Min. city size ("+minCitySize +")");
					updateMe();
				}
			});
			JPP.add(citySizeSpinner);
		
			LP.add(JPP);
		}
		if(agpGeometry.isHasLineStings())
		{
			JPanel JPP=new JPanel();
			JPP.setLayout(new FlowLayout());
			showLabelsCheckB=new JCheckBox("Rivers",myAMC.getBoolean("ShowRivers"));
			showLabelsCheckB.setFont(getFont());
			showLabelsCheckB.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					myAMC.putBoolean("ShowRivers", !myAMC.getBoolean("ShowRivers"));
					updateMe();
				}
			});
			JPP.add(showLabelsCheckB);
			HelpSystem.registerHelp(showLabelsCheckB,"jars//GGIG_user_guide.pdf#Showing river and cities");


			final String[] sizes={"Min width 1","Min width 2","Min width 3","Min width 4","Min width 5"};
			JComboBox<String> JCB=new JComboBox<>(sizes);
			JCB.setEditable(false);
			JCB.setFont(getFont());

			// A stored RiverMinWidth of 1 to 5 maps to combo index 0 to 4, and the handler maps
			// the index back by adding 1.
			JCB.setSelectedIndex(myAMC.getInt("RiverMinWidth")-1);
			JCB.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent arg0)
				{
					myAMC.putInt("RiverMinWidth", JCB.getSelectedIndex()+1);
					updateMe();
				}
			});
				

			
			JPP.add(JCB);
			LP.add(JPP);
		}

		JPanel JPP=new JPanel();
		JPP.setLayout(new FlowLayout());
		showLabelsCheckB = new JCheckBox ("Region labels",myAMC.getBoolean("ShowRegionLabels"));
		showLabelsCheckB.setFont(getFont());
		showLabelsCheckB.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				myAMC.putBoolean("ShowRegionLabels", !myAMC.getBoolean("ShowRegionLabels"));
				updateMe();
			}
		});
		HelpSystem.registerHelp(showLabelsCheckB,"jars//GGIG_user_guide.pdf#Adding region label to the map");
		
		JPP.add(showLabelsCheckB);
		
		JButton labelsOptionButton=new JButton("Label options ..");
		labelsOptionButton.setFont(getFont());
		c.gridwidth=GridBagConstraints.REMAINDER;
		labelsOptionButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Opens the label options dialog on the same owner, with this dialog as its
				// parent.
				AgpMapDLG.this.generateMapOptionDLG();
			}
		});
		JPP.add(labelsOptionButton);
		LP.add(JPP);

		// A second, two-by-two grid holds the legend, outline and title combos. Stepping gridy by
		// 3 leaves unused grid rows, which GridBagLayout gives no height.
		LP= new JPanel();
		LP.setLayout(new GridLayout(2,2));
		c.gridy+=3;
		c.weighty=2;
		GL.setConstraints(LP, c);
		

		JComboBox<String> compoB=new JComboBox<>(myAMC.getLegendModes());
		compoB.setSelectedIndex(myAMC.getInt("LegendMode"));
		compoB.setFont(getFont());
		compoB.setToolTipText("Define the graphical presentation of the legend below the map");
		compoB.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				myAMC.putInt("LegendMode", ((JComboBox<?>)e.getSource()).getSelectedIndex());
				updateMe();
			}
		});
		c.gridwidth=GridBagConstraints.REMAINDER;
		GL.setConstraints( compoB, c );
		LP.add(compoB);
		HelpSystem.registerHelp(compoB, "jars//GGIG_user_guide.pdf#Changing the way the legend is drawn");



		
		compoB=new JComboBox<>(myAMC.getOutlineModes());
		compoB.setSelectedIndex(myAMC.getInt("DrawOutline"));
		compoB.setFont(getFont());
		compoB.setToolTipText("Define for which polygons the outline is drawn");
		compoB.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				myAMC.putInt("DrawOutline", ((JComboBox<?>)e.getSource()).getSelectedIndex());
				// Outline mode 4 turns off showing only the selection; whenever only-selection is
				// off, the view is updated vertically before recalculation.
				if(myAMC.getInt("DrawOutline")==4)
					ADC.setOnlySelectionVisible(false);
				if(!ADC.isOnlySelectionVisible())
					ADVT.verticalUpdate();
				updateMe();
			}
		});
		GL.setConstraints( compoB, c );
		LP.add(compoB);

		compoB=new JComboBox<>();
		compoB.addItem("Standard map title");
		compoB.addItem("No map title");
		compoB.setFont(getFont());
		compoB.setEditable(true);
		// The title combo is editable, so typed text is stored as the title just like the two
		// preset entries.
		compoB.setSelectedItem(myAMC.get("Title"));
		compoB.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				myAMC.put("Title", (String)((JComboBox<?>)e.getSource()).getSelectedItem());
				updateMe();
			}
		});
		HelpSystem.registerHelp(compoB,"jars//GGIG_user_guide.pdf#Changing the title of the map");
		c.gridwidth=GridBagConstraints.REMAINDER;
		GL.setConstraints( compoB, c );
		LP.add(compoB);

		content.add(LP);

		JL = new JLabel("Dimension shown in columns of result window for current region");
		JL.setFont(getFont());
		c.gridwidth=-1;
		c.gridy++;
		GL.setConstraints(JL, c);
		content.add(JL);
		compoB=new JComboBox<>();
		compoB.setFont(getFont());
		// Only viewport dimensions with a non-zero length are offered. The handler finds the index
		// again by matching the displayed text, stores it and applies it to the region window.
		for(int iDim=0;iDim<ADC.getNViewportDim();iDim++)
			if(ADC.getViewDimLen(iDim) != 0)
				compoB.addItem(ADC.getTextViewDim(iDim));
		compoB.setSelectedItem(ADC.getTextViewDim(myAMC.getInt("ColumnIndexForRegionWindow")));
		compoB.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				String dim=(String)((JComboBox<?>)e.getSource()).getSelectedItem();
				for(int i=0; i<ADC.getNViewportDim();i++)
					if(ADC.getViewDimLen(i)!=0 && ADC.getTextViewDim(i).equals(dim))
					{
						myAMC.putInt("ColumnIndexForRegionWindow",i);
						ADVT.getAgpMapRegionWindow().setColDim(i);
						toFront();
					}				
			}
		});
		c.gridwidth=GridBagConstraints.REMAINDER;
		GL.setConstraints( compoB, c );
		content.add(compoB);
		JL = new JLabel("Dimension shown in rows of result window for current region");
		JL.setFont(getFont());
		c.gridwidth=-1;
		c.gridy++;
		GL.setConstraints(JL, c);
		content.add(JL);
		compoB=new JComboBox<>();
		compoB.setFont(getFont());
		for(int iDim=0;iDim<ADC.getNViewportDim();iDim++)
			if(ADC.getViewDimLen(iDim) != 0)
				compoB.addItem(ADC.getTextViewDim(iDim));
		compoB.setSelectedItem(ADC.getTextViewDim(myAMC.getInt("RowIndexForRegionWindow")));
		compoB.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				String dim=(String)((JComboBox<?>)e.getSource()).getSelectedItem();
				for(int i=0; i<ADC.getNViewportDim();i++)
					if(ADC.getViewDimLen(i)!=0 && ADC.getTextViewDim(i).equals(dim))
					{
						myAMC.putInt("RowIndexForRegionWindow",i);
						ADVT.getAgpMapRegionWindow().setRowDim(i);
						toFront();
					}				
			}
		});
		c.gridwidth=GridBagConstraints.REMAINDER;
		GL.setConstraints( compoB, c );
		content.add(compoB);


		JL = new JLabel("Resolution factor for printing/file output compared to screen");
		JL.setFont(getFont());
		c.gridwidth=-1;
		c.gridy++;
		GL.setConstraints(JL, c);
		content.add(JL);
		// The print resolution multiplier (1 to 10) is only stored; it does not change the screen
		// map, so no updateMe follows.
		JSpinner printResolutionSpinner = new JSpinner(new SpinnerNumberModel(
				myAMC.getInt("iResMul"),1,10,1));
		printResolutionSpinner.setFont(getFont());
		printResolutionSpinner.addChangeListener(new ChangeListener() 
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				int newSize = ((Integer)((JSpinner)e.getSource()).getValue()).intValue();
				myAMC.putInt("iResMul", newSize);
			}
		});
		c.gridwidth=GridBagConstraints.REMAINDER;
		GL.setConstraints( printResolutionSpinner, c);
		content.add(printResolutionSpinner);


		JP.removeAll();


		JButton okB = new JButton("ok");
		okB.setFont(getFont());
		okB.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// okPressed stores the view options and repaints before the dialog is disposed.
				AgpMapDLG.this.okPressed();
				AgpMapDLG.this.dispose();
			}
		});
		
		JP.add(okB);
		applyB.setFont(getFont());
		removeDialogListeners(applyB);
		applyB.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				myAMC.getChart().setBi(null);
				myOwner.repaint();		
			}
		});

		JP.add(applyB);

		JButton storeB = new JButton("store settings");
		storeB.setFont(getFont());
		storeB.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				 JFileChooser chooser = new JFileChooser(); 
			     // The chooser starts at the last used settings file. The writer is closed in a
			     // finally block, and the file name is remembered only after myAMC.store
			     // completes.
			     chooser.setSelectedFile(new File(myAMC.getLastOptionFileName()));
			     chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				AgpExtFilter myExtFilter = new AgpExtFilter("leg");
				myExtFilter.setDescription("Map options setting files");
			    chooser.addChoosableFileFilter(myExtFilter);
				
				chooser.setDialogTitle("Choose the file to store the current settings");
			    // An open dialog is used to pick the target file, and an existing file of that
			    // name is overwritten by the FileWriter.
			    int returnVal = chooser.showOpenDialog(null); 
			    if(returnVal == JFileChooser.APPROVE_OPTION)
			    {
			    	String fileName=new String(chooser.getSelectedFile().getAbsolutePath());
			    	try
			    	{
						BufferedWriter fw=new BufferedWriter(new FileWriter(fileName));
				    	try
				    	{
				    		myAMC.store(fw);
				    	}
				    	finally
				    	{
				    		fw.close();
				    	}
				    	myAMC.setLastOptionFileName(fileName);
					}
			    	catch(Exception exc)
			    	{
						exc.printStackTrace(); System.err.println(exc);
					}
				}			
			}
		});

		JP.add(storeB);

		JButton loadB = new JButton("load settings");
		loadB.setFont(getFont());
		loadB.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				 JFileChooser chooser = new JFileChooser(); 
			     chooser.setSelectedFile(new File(myAMC.getLastOptionFileName()));
			     chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				AgpExtFilter myExtFilter = new AgpExtFilter("leg");
				myExtFilter.setDescription("Map options setting files");
			    chooser.addChoosableFileFilter(myExtFilter);
				
				chooser.setDialogTitle("Choose the settings file to load");
			    int returnVal = chooser.showOpenDialog(null); 
			    if(returnVal == JFileChooser.APPROVE_OPTION)
			    {
			    	String fileName=new String(chooser.getSelectedFile().getAbsolutePath());
			    	// Only an existing file is read. After loading, the whole dialog is rebuilt
			    	// with showMe and repacked so every control shows the loaded values; the
			    	// reader is closed afterwards and the map is redrawn.
			    	if(chooser.getSelectedFile().exists())
			    		try
			    		{
				    		BufferedReader fr=
				    			new BufferedReader(new FileReader(fileName));
				    		try
				    		{
				    		myAMC.load(fr);
				    		myAMC.setLastOptionFileName(fileName);
				    		showMe(getContentPane());
				    		pack();
				    		}
				    		finally
				    		{
				    			fr.close();
				    		}
							myAMC.getChart().setBi(null);
							myOwner.repaint();		
			    		}
			    		catch(Exception exc)
			    		{ exc.printStackTrace(); System.err.println(exc);}
				}			
			}
		});

		JP.add(loadB);
		
		JButton resetCOO=new JButton("Reset coordinates");
		resetCOO.setFont(getFont());
		resetCOO.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Drops the coordinate file and its read flag, then reapplies the current draw
				// mode so the view rebuilds without that coordinate file.
				ADVT.setCooFile(null);
				ADVT.setCooRead(false);
				ADVT.setDrawmode(ADVT.getDrawmode());
			}
		});
		
		HelpSystem.registerHelp(resetCOO, "jars//GGIG_user_guide.pdf#Changing the coordinate set");

		JP.add(resetCOO);

		c.gridwidth=-1;
		c.gridy++;

		GL.setConstraints( JP, c);
		content.add(JP);
		
		content.setBorder(new EmptyBorder(10, 10, 10, 10));
		cPane.add(content);
	}

	   /**
	    * Radio buttons for the flow scaling model. Each click writes all three flags in the user
	    * options, so that the clicked button's flag equals its selected state and the other two
	    * get the opposite, then the outer dialog's updateMe runs.
	    */
	   private class ScaleChooserPanel extends JPanel implements ActionListener
	    {
			private static final long serialVersionUID = 1L;
			private JRadioButton linearButton;
		    private JRadioButton polyButton;
		    private JRadioButton logButton;
		    private ButtonGroup bg;
		    private UserOptions userOptions;		    
		    public final static String linear = "Linear";
		    public final static String log = "Log";
		    public final static String poly = "Poly";


		    public ScaleChooserPanel(UserOptions userOptions)
		    {
		    	
		    	add(new JLabel("Scaling model for flows"));

		        this.userOptions = userOptions;
		        
		        //Create the radio buttons.
		         linearButton = new JRadioButton(linear);
		         linearButton.setActionCommand(linear);
		         linearButton.setBackground(Color.white);
		         logButton = new JRadioButton(log);
		         logButton.setActionCommand(log);
		         logButton.setBackground(Color.white);
		         
				polyButton=new JRadioButton(poly);
				polyButton.setActionCommand(poly);
				polyButton.setBackground(Color.white);

				// Buttons are preselected from the stored flags before being grouped. When more
				// than one flag is true, ButtonGroup.add keeps the first selected button added
				// (linear, then log, then poly) and deselects the later ones.
				linearButton.setSelected(userOptions.getBoolean("Linear Scale"));
		        logButton.setSelected(userOptions.getBoolean("Log Scale"));
				polyButton.setSelected(userOptions.getBoolean("Polynomial Scale"));

		        //Group the radio buttons.
		        bg = new ButtonGroup();
		        bg.add(linearButton);
		        bg.add(logButton);
		        bg.add(polyButton);

		        //Add component
		        add(linearButton);
		        add(logButton);
		        add(polyButton);
		        

		        	
		        	
		            linearButton.addActionListener(this);
		    		logButton.addActionListener(this);
					polyButton.addActionListener(this);
		    }

		    @Override
			public void actionPerformed(ActionEvent arg0)
		    {
		    	 JRadioButton radioB=(JRadioButton)arg0.getSource();
		        if(radioB == linearButton)
		        {
		        	userOptions.putBoolean("Linear Scale", radioB.isSelected());
		        	userOptions.putBoolean("Log Scale", !radioB.isSelected());
		        	userOptions.putBoolean("Polynomial Scale", !radioB.isSelected());
		   		} 
		        else if(radioB==logButton)
		        {
		        	userOptions.putBoolean("Linear Scale", !radioB.isSelected());
		        	userOptions.putBoolean("Log Scale", radioB.isSelected());
		        	userOptions.putBoolean("Polynomial Scale", !radioB.isSelected());
			    } 
		        else if (radioB==polyButton)
		        {
		        	userOptions.putBoolean("Linear Scale", !radioB.isSelected());
		        	userOptions.putBoolean("Log Scale", !radioB.isSelected());
		        	userOptions.putBoolean("Polynomial Scale", radioB.isSelected());
		        }
		        
		        updateMe();
		    }
	}
	

 	public void generateMapOptionDLG()
	{
 		// The label options dialog gets this dialog as parent and is shown on the same owner
 		// container.
 		new AgpMapLabelsDLG(this).show(myOwner);
 	}
 	
	/**
	 * Stores the owner first, because showMe's listeners and updateMe repaint it. Then builds the
	 * content, places the dialog at (100, 100) and packs it. Since the dialog is modal, setVisible
	 * blocks until it is closed, so toFront only runs afterwards.
	 */
	public void show(Container owner)
	{
		myOwner=owner;
		Container cPane = getContentPane();
		showMe(cPane);
		this.setLocation(new Point(100,100));
		pack();
		this.setVisible(true);	
		toFront();
	}
}
