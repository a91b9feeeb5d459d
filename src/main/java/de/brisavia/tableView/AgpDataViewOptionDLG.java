/*
 * Builds and runs the modal "Customize view" dialog for an AgpDataView. show loads the stored
 * options for the view's defaults table, and showMe rebuilds the content pane with controls for
 * fonts, number format, separators, widths, empty-cell hiding, selection, labelling and
 * comparisons. Most controls write straight into the parent view or its data cube and trigger an
 * update at once, so changes take effect before ok is pressed. okPressed, which window closing
 * also reaches, stores the options back. The comparison controls share the static compareItemBoxes
 * and compareItemLabels arrays with buildComboBoxes, and settings can also be written to or read
 * from an .opt file.
 */
package de.brisavia.tableView;

import de.brisavia.GUIElements.AgpColorsDLG;
import de.brisavia.GUIElements.AgpFontDLG;
import de.brisavia.ggig.HelpSystem;
import de.brisavia.stats.AgpDataViewStatsDLG;
import de.brisavia.utils.AgpExtFilter;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;

// this class is responsible for all view and general options via the customize view button
public class AgpDataViewOptionDLG extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * View being customised; every control reads from and writes to it or its data cube.
	 */
	private AgpDataView myParent;
	/**
	 * Owner passed on to the colour and statistics dialogs.
	 */
	private JFrame frame;

	/**
	 * Selects the per-view defaults table before storing, e.g. view 2 gives "defaults2" and no
	 * view number gives "defaults", so each view keeps its own options. It then hides the dialog
	 * without disposing it, which lets the window-close path reuse it.
	 */
	public void okPressed(){
		Integer iView = myParent.getViewNumber();
		if (iView != null){
			AgpDataViewHelperFunctions.setCurTable("defaults"+iView);
		} else {
			AgpDataViewHelperFunctions.setCurTable("defaults");
		}
		myParent.agpDataViewHelperFunctions.storeViewOptions(myParent.getAgpDataCube().getAgpGUIInterface());
		myParent.repaint();
		setVisible(false);
	}
	
	//creating a bar for selection for a given dimension
	protected class AgpComboBoxModel extends DefaultComboBoxModel<String>{
		private static final long serialVersionUID = 1L;
		
		//our dimension
		private int myDim=0;
		/**
		 * Refreshed only by getSize and read by getElementAt, so getElementAt depends on getSize
		 * having been called before it.
		 */
		private int size=0;
		public void setDim(int iDim){
			myDim=iDim;
		}

		//return the code of our dimension at position index, statistics are mapped via their indices
		public String getElementAt(int index){
			// The last getNStats slots of the statistics dimension are ordered by getStatsIndices.
			// With size 10, 3 statistics and indices {2,0,1}, slot 9 gives pos 2 and reads cube
			// position 7+1=8. Every other slot reads the cube position equal to its index.
			if (myParent.getAgpDataCube().getNStats()>0){
				if (index>=(size-myParent.getAgpDataCube().getNStats()) && myDim==myParent.getAgpDataCube().getStatDim()){
					int pos = index-(size-myParent.getAgpDataCube().getNStats());
					return myParent.getAgpDataCube().getCodeDataDim(myDim, (size-myParent.getAgpDataCube().getNStats())+myParent.getAgpDataCube().getStatsIndices()[pos]);
				} else {
					return myParent.getAgpDataCube().getCodeDataDim(myDim, index);
				}
			} else {
				return myParent.getAgpDataCube().getCodeDataDim(myDim, index);
			}
		}
		
		//return the length of our dimension
		public int getSize() {
			// Recomputed on every call so the list follows changes in dimension length, and cached
			// for getElementAt.
			size = myParent.getAgpDataCube().calculateDimLen(myDim);
			return size;
		}		
	}
	/**
	 * fontSize and fontStyle are indices into fontSizes and fontStyles, not points or AWT style
	 * flags, so the default 7 means fontSizes[7] = 11 points.
	 */
	private String fontFamily = "Arial";
	private int fontStyle = Font.PLAIN;
	private int fontSize = 7;
	private int[] fontSizes = {4,5,6,7,8,9,10,11,12,13,14,16,18,24,36};
	/**
	 * The String arrays mirror the int arrays entry for entry, so a combo box index can be stored
	 * directly as fontSize or fontStyle.
	 */
	private String [] fontSizesS = {"4","5","6","7","8","9", "10", "11", "12", "13","14","16","18", "24", "36"};
	private int [] fontStyles = {Font.PLAIN,Font.BOLD,Font.ITALIC};
	private String [] fontStylesS={"plain","bold","italic"};
	
	/**
	 * Selects the same per-view defaults table as okPressed and stores the dialog position there
	 * before anything is shown.
	 */
	public AgpDataViewOptionDLG(JFrame frame, AgpDataView Parent){
		super(frame,"Customize view", true);
		this.frame=frame;		
		myParent = Parent;
		
		Integer iView = myParent.getViewNumber();
		if (iView != null){
			AgpDataViewHelperFunctions.setCurTable("defaults"+iView);
		} else {
			AgpDataViewHelperFunctions.setCurTable("defaults");
		}
		myParent.agpDataViewHelperFunctions.storePosition(myParent.getAgpDataCube().getAgpGUIInterface());

		// Closing the window runs okPressed instead of discarding the changes, so the close button
		// stores like ok but only hides the dialog.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				okPressed();
			}
		});
		// register the on-line help topic for this dialog
		HelpSystem.registerHelp(this.getRootPane(), "jars//GGIG_user_guide.pdf#"+
		"Changing view options: fonts, number formatting and rounding, hiding empty cells, comparisons");
	}
	
	/**
	 * Overrides Component.setFont, so it only records family, size and style for getFont and does
	 * not change the dialog's own AWT font; null is ignored. The point size and style pass through
	 * an AgpFontDLG, and the values read back are what getFont later uses as indices.
	 */
	public void setFont(Font font){
		if (font==null){ return;};
		AgpFontDLG dlg = new AgpFontDLG(null);
		dlg.setFontSize(font.getSize());
		dlg.setFontStyle(font.getStyle());
		setFontFamily(font.getFamily());
		setFontSize(dlg.getFontSize());
		setFontStyle(dlg.getFontStyle());
	}

	public Font getFont(){
		// Builds the font from the stored indices, e.g. style 1 and size 12 give a bold 18-point
		// font in the current family. Because this overrides Component.getFont, queries on the
		// dialog's font get this value too.
		return new Font(getFontFamily(), fontStyles[getFontStyle()], fontSizes[getFontSize()]);
	}
	
	public void setFontFamily(String family){
		fontFamily=family;
	}
	public void setFontSize(int size){
		fontSize=size;
	}
	public void setFontStyle(int style){
		fontStyle=style;
	}
	
	/**
	 * Static, so shared by all instances; showMe reallocates both with one slot per cube dimension
	 * and buildComboBoxes fills them.
	 */
	static JComponent[] compareItemBoxes;
	static JComponent[] compareItemLabels;

	/**
	 * Clears the pane and rebuilds every control from the current view and cube state, one GridBag
	 * row per panel, with c.gridy incremented before each setConstraints. Listeners push their
	 * value into the view at once and call setFont, setTableFont, verticalUpdate or
	 * horizontalUpdate so the table redraws immediately.
	 */
	private void showMe(Container cPane){
		cPane.removeAll();
		compareItemBoxes= new JComponent[myParent.getAgpDataCube().getNDim()];
		compareItemLabels= new JLabel[myParent.getAgpDataCube().getNDim()];
				
		GridBagLayout GL = new GridBagLayout();
		JPanel content = new JPanel(GL);
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.gridy=0;

		JPanel buttonPanel;
		JComboBox<String> compoB;
		
		buttonPanel = new JPanel(new FlowLayout());
		GL.setConstraints(buttonPanel, c);
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String[] fontNames = ge.getAvailableFontFamilyNames();
		// Kept final so the monospaced checkbox can repopulate this same box.
		final JComboBox<String> compoBFontFamily = (compoB=new JComboBox<String>(fontNames));
		compoB.setSelectedItem(fontFamily);
		compoB.setToolTipText("Font family");
		compoB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setFontFamily((String)((JComboBox<String>)e.getSource()).getSelectedItem());
				myParent.setFont();
				myParent.setTableFont();
			}
		});
		buttonPanel.add(compoB);
		final JCheckBox fontCheck;
		buttonPanel.add(fontCheck=new JCheckBox("Only monospaced"));
		// Swaps the family list between all system families and AgpFontDLG's monospaced set, then
		// reselects the family chosen before the swap.
		fontCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean onlyMonoFont = ((JCheckBox)e.getSource()).isSelected();
				String curFont = (String)compoBFontFamily.getSelectedItem();
				compoBFontFamily.removeAllItems();
				if (onlyMonoFont){
					for (String font : AgpFontDLG.getMonoSpacedFonts()){
						compoBFontFamily.addItem(font);
					}
				} else {
					for (String font : ge.getAvailableFontFamilyNames()){
						compoBFontFamily.addItem(font);
					}
				}
				compoBFontFamily.setSelectedItem(curFont);
			}
		});

		compoB = new JComboBox<String>(fontSizesS);
		// The selected index, not the point value, is stored; getFont maps it through fontSizes.
		compoB.setSelectedIndex(getFontSize());
		compoB.setToolTipText("Font size in points");
		compoB.setFont(getFont());
		compoB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setFontSize(((JComboBox<String>)e.getSource()).getSelectedIndex());
				myParent.setFont();
				myParent.setTableFont();
			}
		});
		buttonPanel.add(compoB);

		compoB = new JComboBox<String>(fontStylesS);
		compoB.setSelectedIndex(getFontStyle());
		compoB.setToolTipText("Font style");
		compoB.setFont(getFont());
		compoB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setFontStyle(((JComboBox<String>)e.getSource()).getSelectedIndex());
				myParent.setFont();
				myParent.setTableFont();
			}
		});
		buttonPanel.add(compoB);
		
		content.add(buttonPanel);

		// Indexed by the view's separator number in the same order as DecSeparatorS, so 0 is '.'
		// and 1 is ','. It is used when loaded settings are applied.
		final char [] DecSeparator= {'.',','};

		if (myParent.getAgpDataCube().getType()==AgpDataCube.FLOAT){
			buttonPanel= new JPanel (new FlowLayout());
			c.gridy++;
			GL.setConstraints(buttonPanel, c);
			JLabel jl=new JLabel("Fraction digits and decimal separator");
			jl.setFont(getFont());
			buttonPanel.add(jl);
			
			String [] digits ={"-3","-2","-1","0","1","2","3","4","5","6","7"};
			compoB=new JComboBox<String>(digits);
			compoB.setFont(getFont());
			// The combo index is the fraction digits plus 3, so -3 sits at index 0 and 2 digits at
			// index 5; the listener subtracts 3 again.
			compoB.setSelectedIndex(myParent.getFractionDigits()+3);
			compoB.setToolTipText("Fraction digits, negative number can be used to round number to next tens/hundreths/tousands");
			compoB.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					myParent.setFractionDigits(((JComboBox<String>)e.getSource()).getSelectedIndex()-3);
					myParent.setFont();
					myParent.setTableFont();
				}
			});
			buttonPanel.add(compoB);
			
			String[] DecSeparatorS={".",","};
			compoB=new JComboBox<String>(DecSeparatorS);
			compoB.setSelectedIndex(myParent.getISep());
			compoB.setToolTipText("Decimal separator");
			compoB.setFont(getFont());
			compoB.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Stores both the separator index and its text.
					myParent.setISep(((JComboBox<String>)e.getSource()).getSelectedIndex());
					myParent.setISepSymbol((String)((JComboBox<String>)e.getSource()).getSelectedItem());
					myParent.setTableFont();
				}
			});
			
			buttonPanel.add(compoB);
			content.add(buttonPanel);

			// For FLOAT cubes a new row starts here for the merged-dimension separator. Otherwise
			// buttonPanel still refers to the font row, and the separator controls below join that
			// row.
			buttonPanel= new JPanel (new FlowLayout());
			c.gridy++;
			GL.setConstraints(buttonPanel, c);
			jl=new JLabel("Separator between merged data dimensions");
			jl.setFont(getFont());
			buttonPanel.add(jl);
			
		}
		
		JPanel helpPanel = new JPanel(new FlowLayout());
		String[] dimSeparatorS={" ",".","-",",",";"};
		compoB=new JComboBox<String>(dimSeparatorS);
		// A separator not contained in dimSeparatorS leaves the box on its default selection,
		// since a non-editable JComboBox ignores unknown items.
		compoB.setSelectedItem(myParent.getAgpDataCube().getDimSeparator());
		compoB.setToolTipText("Separator between dimensions in codes");
		compoB.setFont(getFont());
		compoB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				myParent.getAgpDataCube().setDimSeparator((String)((JComboBox<String>)e.getSource()).getSelectedItem());
				myParent.setTableFont();
				myParent.repaint();
			}
		});
		helpPanel.add(compoB);
		
		JCheckBox JCheckB = new JCheckBox("Fill up merged Dims",myParent.getAgpDataCube().isFillUpMergedDims());
		JCheckB.setFont(getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Toggles the cube's flag on each item event instead of reading the checkbox. The
				// box starts from that flag, so the two agree; the other checkboxes below follow
				// the same pattern.
				myParent.getAgpDataCube().setFillUpMergedDims(!myParent.getAgpDataCube().isFillUpMergedDims());
				myParent.verticalUpdate();
			}
		});
		helpPanel.add(JCheckB);
		
		buttonPanel.add(helpPanel);
		
		content.add(buttonPanel);

		
		buttonPanel= new JPanel (new FlowLayout());
		c.gridy++;
		GL.setConstraints(buttonPanel, c);
		content.add(buttonPanel);

		// Only the first four view dimensions are offered, and only those with more than one
		// element in the full view get a selection button.
		for (int iDim=0;iDim<4;iDim++){
			if (myParent.getAgpDataCube().calculateFullViewDimLen(iDim)>1){
				JButton jb= new JButton("Selection for : " + myParent.getAgpDataCube().getTextViewDim(iDim));
			
				jb.setFont(getFont());
				// Copied into a final local so each button's listener opens the selector for its
				// own dimension.
				final int myDim=iDim;
				jb.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						myParent.invokeAgpCodeSelFromBox(myDim);
					}
				});
				buttonPanel.add(jb);
			}
		}
		
		buttonPanel= new JPanel (new FlowLayout());
		c.gridy++;
		GL.setConstraints(buttonPanel, c);
		content.add(buttonPanel);
		
		JPanel JP;
		JLabel jl;
		
		JP = new JPanel();
		jl=new JLabel("Column width");
		jl.setFont(getFont());
		JP.add(jl);
		// Clamped to the spinner maximum first because SpinnerNumberModel rejects an initial value
		// outside its bounds; a stored width of 900 becomes 750. Index 3 holds the column width
		// and index 1 the row width below.
		myParent.getCodeWidth()[3]=Math.min(750, myParent.getCodeWidth()[3]);
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(myParent.getCodeWidth()[3],1, 750, 2));
		spinner.setToolTipText("Set column width");
		spinner.setFont(getFont());
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				// The model holds Integer values, and Integer.hashCode returns the int itself, so
				// this yields the spinner value.
				int newSize = ((JSpinner)e.getSource()).getValue().hashCode();
				myParent.setColumnWidth(newSize);
			}
		});
		JP.add(spinner);
		buttonPanel.add(JP);

		JP = new JPanel();
		jl=new JLabel("Row width");
		jl.setFont(getFont());
		JP.add(jl);
		myParent.getCodeWidth()[1]=Math.min(750, myParent.getCodeWidth()[1]);
		spinner = new JSpinner(new SpinnerNumberModel(myParent.getCodeWidth()[1],1, 750, 2));
		spinner.setToolTipText("Set row width");
		spinner.setFont(getFont());
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				int newSize = ((JSpinner)e.getSource()).getValue().hashCode();
				myParent.setRowWidth(newSize);
			}
		});
		JP.add(spinner);
		buttonPanel.add(JP);

		JP = new JPanel(new FlowLayout());
		c.gridy++;
		GL.setConstraints(JP, c);
		content.add(JP);
		
		JCheckB = new JCheckBox("Hide empty rows",myParent.getAgpDataCube().isHideEmptyRows());
		JCheckB.setFont(getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myParent.getAgpDataCube().setHideEmptyRows(!myParent.getAgpDataCube().isHideEmptyRows());
				myParent.verticalUpdate();
			}
		});
		JP.add(JCheckB);

		JCheckB = new JCheckBox("Hide empty columns",myParent.getAgpDataCube().isHideEmptyCols());
		JCheckB.setFont(getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myParent.getAgpDataCube().setHideEmptyCols(!myParent.getAgpDataCube().isHideEmptyCols());
				myParent.horizontalUpdate();
			}
		});
		JP.add(JCheckB);
		
		JP = new JPanel(new FlowLayout());
		c.gridy++;
		GL.setConstraints(JP, c);
		content.add(JP);

		jl=new JLabel("Cut off limit to determine empty cells");
		jl.setFont(getFont());
		JP.add(jl);

		// The exponential model steps the empty-cell cutoff by factors of ten, and the editor
		// pattern shows it in scientific notation, e.g. 0.00001 as 1E-5.
		spinner = new JSpinner(new SpinnerExponentialModel(myParent.getRealZero()));
		DecimalFormat DF = ((JSpinner.NumberEditor)spinner.getEditor()).getFormat();
		DF.applyPattern("0.##E0");
		spinner.setFont(getFont());
		spinner.setPreferredSize(new Dimension(100,spinner.getPreferredSize().height));
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				float v = ((Double)((JSpinner)e.getSource()).getValue()).floatValue();
				DecimalFormat DF = ((JSpinner.NumberEditor)((JSpinner)e.getSource()).getEditor()).getFormat();
				DF.applyPattern("0.##E0");
				
				myParent.setRealZero(v);
				myParent.verticalUpdate();
			}
		});
		JP.add(spinner);
		
		JP = new JPanel(new FlowLayout());
		c.gridy++;
		GL.setConstraints(JP, c);
		content.add(JP);

		JCheckB = new JCheckBox("Use default pivoting for tables", myParent.isUseDefPivot());
		JCheckB.setFont(getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myParent.setUseDefPivot(!myParent.isUseDefPivot());
			}
		});
		JP.add(JCheckB);

		final JCheckBox JC = new JCheckBox("Show histogram", myParent.getShowHistogram());
		JC.setFont(getFont());
		// From here on, every later setConstraints call uses gridwidth REMAINDER, so each
		// following row spans the full width.
		c.gridwidth=GridBagConstraints.REMAINDER;
		JC.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myParent.setShowHistogram(!myParent.getShowHistogram());
			}
		});
		JP.add(JC);
		
		JCheckB = new JCheckBox("Use classification colors for tables", myParent.isUseClassificationColors());
		JCheckB.setFont(getFont());
		JCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				myParent.setUseClassificationColors(!myParent.isUseClassificationColors());
			}
		});
		JP.add(JCheckB);
		
		buttonPanel= new JPanel (new FlowLayout());
		c.gridy++;
		GL.setConstraints(buttonPanel, c);
		content.add(buttonPanel);

		String[] selection={"Show only selected items","Show all items, highlight selected"};
		compoB=new JComboBox<String>(selection);
		compoB.setFont(getFont());
		// Index 0 means only selected items are visible and index 1 shows all items with
		// highlighting; the listener maps back the same way.
		if (myParent.getAgpDataCube().isOnlySelectionVisible()){
			compoB.setSelectedIndex(0);
		} else {
			compoB.setSelectedIndex(1);
		}
		compoB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (((JComboBox<String>)e.getSource()).getSelectedIndex()==0){
					myParent.getAgpDataCube().setOnlySelectionVisible(true);
				} else {
					myParent.getAgpDataCube().setOnlySelectionVisible(false);					
				}
				myParent.verticalUpdate();
			}
		});
		buttonPanel.add(compoB);

		String[] whatToShow = {"Long texts only", "Long texts and keys","Keys only"};
		compoB=new JComboBox<String>(whatToShow);
		// The list position is the cube's codes-and-keys value, so the order of whatToShow must
		// match it.
		compoB.setSelectedIndex(myParent.getAgpDataCube().getCodesAndKeys());
		compoB.setFont(getFont());
		compoB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				myParent.getAgpDataCube().setCodesAndKeys(((JComboBox<String>)e.getSource()).getSelectedIndex());
				myParent.verticalUpdate();
				myParent.setTableFont();
				myParent.setFont();
				myParent.repaint();
				
			}
		});
		buttonPanel.add(compoB);
		
		if (myParent.getAgpDataCube().getType()==AgpDataCube.FLOAT){

			JPanel smallPanel = new JPanel(new GridLayout(1,2));
			jl=new JLabel("Comparison output");
			jl.setFont(getFont());
			smallPanel.add(jl);
			String[] compModes={"Only values","Values and percentage difference", "Values and absolute difference","Values and normalisation","Only percentage difference","Only absolute difference","Normalisation", "Values and GTAP difference","Only GTAP difference","Absolute and percentage difference"};
			compoB=new JComboBox<String>(compModes);
			compoB.setToolTipText("Define what will be shown in table cells");
			// The list position is the compare mode number itself, so reordering compModes would
			// change which mode each entry sets.
			compoB.setSelectedIndex(myParent.getAgpDataCube().getCompareMode());
			compoB.setFont(getFont());
			compoB.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					myParent.getAgpDataCube().setCompareMode(((JComboBox<String>)e.getSource()).getSelectedIndex());
					myParent.updateCompTextField();
					myParent.verticalUpdate();
				}
			});
			smallPanel.add(compoB);
						JPanel test = new JPanel();
			test.add(smallPanel);
			c.gridy++;
			GL.setConstraints(test, c);
			content.add(test);

			smallPanel = new JPanel(new GridLayout(1,2));
			jl=new JLabel("Comparison threshold to hide values");
			jl.setFont(getFont());
			smallPanel.add(jl);

			// All four arguments widen to double, so the model holds Double values, which the
			// listener casts to. The editor reuses the table's number pattern.
			SpinnerNumberModel SPM = new SpinnerNumberModel(myParent.getAgpDataCube().getCompareThreshold(),(-0.1),Float.MAX_VALUE,0.1f);
			spinner = new JSpinner(SPM);
			DF = ((JSpinner.NumberEditor)spinner.getEditor()).getFormat();
			DF.applyPattern(myParent.getDF().toPattern());
			spinner.setFont(getFont());
			spinner.setPreferredSize(new Dimension(100,spinner.getPreferredSize().height));
			spinner.addChangeListener(new ChangeListener() {
				public void stateChanged(javax.swing.event.ChangeEvent e) {
					float v = ((Double)((JSpinner)e.getSource()).getValue()).floatValue();
					myParent.getAgpDataCube().setCompareThreshold(v);
					myParent.updateCompTextField();
					myParent.verticalUpdate();
				}
			});
			smallPanel.add(spinner);
			test = new JPanel();
			test.add(smallPanel);
			c.gridy++;
			GL.setConstraints(test, c);
			content.add(test);

			// The body runs once and leaves at the break; it only scopes the list-building locals.
			for (;;){
				smallPanel = new JPanel(new GridLayout(1,2));
				jl=new JLabel("Data dimensions used for comparisons ");
				jl.setFont(getFont());
				smallPanel.add(jl);

				// Collects every cube text except "hide", with commas replaced by semicolons. The
				// preselection below looks up each comparison dimension's text in this list.
				final Vector<String> selComps = new Vector<String>();
				for (String s : myParent.getAgpDataCube().getTexts()){
					if (!s.equals("hide")){
						selComps.add(s.replaceAll(",", ";"));
					}
				}
				// Holds the per-dimension element boxes, which buildComboBoxes fills and the list
				// listener rebuilds.
				final JPanel selPanel = new JPanel(new GridLayout(selComps.size(),2));
				final JList<String> list = new JList<String>(selComps);
				list.setVisibleRowCount(5);
				list.setFont(getFont());
				int [] sels = new int[myParent.getAgpDataCube().getCompareDim().length];
				for (int selPos = 0;selPos<myParent.getAgpDataCube().getCompareDim().length;selPos++){
					int dim = myParent.getAgpDataCube().getCompareDim()[selPos];
					String s= myParent.getAgpDataCube().getTexts()[dim];
					sels[selPos]=selComps.indexOf(s);
				}
				list.setSelectedIndices(sels);
				list.setToolTipText("Data dimensions used to calculate the values if percentage or absolute differences are shown or normalisation is used");
				list.addListSelectionListener(new ListSelectionListener() {
					public void valueChanged(javax.swing.event.ListSelectionEvent e) {
						List<String> selected = ((JList<String>)e.getSource()).getSelectedValuesList();
						// An empty selection is ignored, so at least one comparison dimension
						// stays set. Otherwise the cube takes the chosen names, the element boxes
						// are rebuilt and the dialog is repacked to fit them.
						if (selected.size()>0){
							myParent.getAgpDataCube().setCompareDimStrings(selected.toArray(new String[0]));
							buildComboBoxes(selPanel);
							pack();
							myParent.updateCompTextField();
							myParent.horizontalUpdate();
							myParent.repaint();
						}
					}; 
				}
				);
				
				buildComboBoxes(selPanel);
				
				JScrollPane p=new JScrollPane(list);
				test = new JPanel();
				test.add(p);
				smallPanel.add(test);
				
				test = new JPanel();
				test.add(smallPanel);
				c.gridy++;
				GL.setConstraints(test, c);
				content.add(test);
				
				
				c.gridy++;
				GL.setConstraints(selPanel, c);
				content.add(selPanel);
				
				break;
			}

		}

		buttonPanel= new JPanel (new FlowLayout());
		JButton okB=new JButton("ok");
		okB.setFont(getFont());
		okB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// okPressed stores and hides, and dispose then releases the dialog, unlike the
				// window-close path.
				okPressed();
				dispose();
			}
		});

		buttonPanel.add(okB);
		okB=new JButton("define colors");
		okB.setFont(getFont());
		okB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AgpColorsDLG ACD = new AgpColorsDLG(frame, myParent);
				ACD.show(myParent);
			}
		});
		
		buttonPanel.add(okB);
		JButton storeB;
		okB=new JButton("define statistics");
		okB.setFont(getFont());
		okB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AgpDataViewStatsDLG ACD = new AgpDataViewStatsDLG(frame, myParent);
				ACD.show(myParent);
			}
		});
		// register the on-line help topic for this button
		HelpSystem.registerHelp(okB, "jars//GGIG_user_guide.pdf#"+
				"Adding statistics");

		buttonPanel.add(okB);
		storeB=new JButton("store settings");
		storeB.setFont(getFont());
		storeB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				// current activated file in the activated folder
				chooser.setSelectedFile(new File(myParent.getLastOptionFileName()));
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

				AgpExtFilter myExtFilter = new AgpExtFilter("opt");
				myExtFilter.setDescription("General options setting files");
				chooser.addChoosableFileFilter(myExtFilter);

				chooser.setDialogTitle("Choose the file to store the current settings");
				// Overwrites the chosen file with the view options. The file name is remembered
				// only if writing succeeds, and errors go to stderr only.
				int returnVal = chooser.showOpenDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					String fileName = new String (chooser.getSelectedFile().getAbsolutePath());
					try {
						BufferedWriter fw = new BufferedWriter(new FileWriter(fileName));
						try {
							myParent.agpDataViewHelperFunctions.storeViewOptions(fw);
						} finally {
							fw.close();
						}
						myParent.setLastOptionFileName(fileName);
					} catch (Exception exc) {
						exc.printStackTrace();
						System.err.println(exc);
					}
				}			
			}
		});
		buttonPanel.add(storeB);

		JButton loadB=new JButton("load settings");
		loadB.setFont(getFont());
		loadB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				// current activated file in the activated folder
				chooser.setSelectedFile(new File(myParent.getLastOptionFileName()));
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

				AgpExtFilter myExtFilter = new AgpExtFilter("opt");
				myExtFilter.setDescription("General options setting files");
				chooser.addChoosableFileFilter(myExtFilter);

				chooser.setDialogTitle("Choose the settings file to load");
				int returnVal = chooser.showOpenDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					String fileName=new String(chooser.getSelectedFile().getAbsolutePath());
					// A chosen file that does not exist is ignored without a message.
					if (chooser.getSelectedFile().exists()){							
						try {							
							BufferedReader fr = new BufferedReader(new FileReader(fileName));
							try {
							// The file is read twice: first for view options, whose number
							// settings are then pushed into the shared DecimalFormat and the
							// layout, and again from the start for the table options.
							myParent.agpDataViewHelperFunctions.loadViewOptions(fr);
							myParent.setLastOptionFileName(fileName);
							// Minimum and maximum fraction digits are both set to the loaded
							// value, so every number shows exactly that many digits, e.g. 2 turns
							// 1.5 into 1.50.
							myParent.getDF().setMinimumFractionDigits(myParent.getFractionDigits());
							myParent.getDF().setMaximumFractionDigits(myParent.getFractionDigits());
							
							// getDecimalFormatSymbols returns a copy, so the changed symbols must
							// be set back on the format to take effect.
							DecimalFormatSymbols FDS= myParent.getDF().getDecimalFormatSymbols();
							FDS.setDecimalSeparator(DecSeparator[myParent.getISep()]);
							myParent.getDF().setDecimalFormatSymbols(FDS);
							myParent.verticalUpdate();
							myParent.horizontalUpdate();
							// In the value-and-difference modes, code line count 1 is raised to at
							// least 2 (1 becomes 2, 3 stays 3). The other modes have it recomputed
							// by getMaxWordLenAndMaxCodeLines.
							if (myParent.getAgpDataCube().getCompareMode()==AgpDataCube.VALUES_PERCENT || 
							myParent.getAgpDataCube().getCompareMode()==AgpDataCube.VALUES_ABSOLUTE){
								myParent.getCodeLines()[1]=Math.max(2,myParent.getCodeLines()[1]);
							} else {
								myParent.agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(1,0);
							}
							fr.close();
							fr = new BufferedReader(new FileReader(fileName));
							myParent.agpDataViewHelperFunctions.loadTableOptions(fr);
							fr.close();
							} finally {
								fr.close();
							}
						} catch (Exception exc) {
							exc.printStackTrace();
							System.err.println(exc);
						}
					}
				}
		
			}
			});
		buttonPanel.add(loadB);

		c.gridy++;
		GL.setConstraints(buttonPanel, c);
		content.add(buttonPanel);

		content.setBorder(new EmptyBorder(10, 10, 10, 10));
		// The whole grid goes to the south side of the content pane.
		cPane.add(BorderLayout.SOUTH, content);
	}
	
	/**
	 * Removes the previous boxes and labels recorded in the static arrays, then adds one labelled
	 * combo box per comparison dimension. Empty labels pad the remaining slots up to the number of
	 * non-hidden dimensions, so selPanel's two-column grid, with one row per such dimension, stays
	 * filled.
	 */
	public void buildComboBoxes(JPanel buttonPanel) {
		JComponent c;
		// removing the comobox bar for a given cube.
		for (JComponent c2 : compareItemBoxes){
			c=c2;
			if (c!=null)
				buttonPanel.remove(c);
		}
		for (JComponent c2: compareItemLabels){
			c=c2;
			if (c!=null)
				buttonPanel.remove(c);
		}
		
		for (int compareDim = 0;compareDim<myParent.getAgpDataCube().getCompareDim().length;compareDim++){
			final int dimPos=compareDim;
			final JComboBox<String> compoB = new JComboBox<String>(new AgpComboBoxModel());
			// build the combobox.
			compareItemBoxes[compareDim]=compoB;
			compareItemLabels[compareDim]=new JLabel("Element used for comparisons " + myParent.getAgpDataCube().getCompareDimTexts()[compareDim]); 
			compareItemLabels[compareDim].setFont(getFont());
			buttonPanel.add(compareItemLabels[compareDim]);
			int myDim = myParent.getAgpDataCube().getCompareDim()[compareDim];
			((AgpComboBoxModel)compoB.getModel()).setDim(myDim);
			int index = myParent.getAgpDataCube().getCompareItems()[compareDim];
			// The stored item is a cube position; statistics slots are mapped back to the combo index.
			int size = compoB.getModel().getSize();
			int nStats = myParent.getAgpDataCube().getNStats();
			// E.g. size 10 and 3 statistics with indices {2,0,1}: stored position 8 is offset 1
			// among the statistics, found at pos 2, so combo index 9 is selected. Other positions
			// are used unchanged.
			if (index>=(size-nStats) && myDim==myParent.getAgpDataCube().getStatDim()){
				for (int pos=0;pos<nStats;pos++){
					if (myParent.getAgpDataCube().getStatsIndices()[pos]==index-(size-nStats)){
						index=(size-nStats)+pos;
						break;
					}
				}
			}
			// A stored position beyond the list leaves the box on its default selection.
			if (index < compoB.getModel().getSize()){
				compoB.setSelectedIndex(index);
			}
			compoB.setFont(getFont());
			compoB.setToolTipText("Element used to calculate values if percentage or absolute differences are shown or normalisation is used");
			// if new element is selected then update the cube accordingly 
			compoB.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					int [] compareItems = myParent.getAgpDataCube().getCompareItems();
					int myDim = myParent.getAgpDataCube().getCompareDim()[dimPos];
					int size = myParent.getAgpDataCube().calculateDimLen(myDim);
					int selItem = ((JComboBox<?>)e.getSource()).getSelectedIndex();
					// Inverse of the mapping above: with the same numbers, combo index 9 gives pos
					// 2 and stores 7+1=8. pos only matters when the statistics branch applies.
					int pos = selItem-(size-myParent.getAgpDataCube().getNStats());
					if (selItem>=(size-myParent.getAgpDataCube().getNStats()) && myDim==myParent.getAgpDataCube().getStatDim()){
						selItem=(size-myParent.getAgpDataCube().getNStats())+myParent.getAgpDataCube().getStatsIndices()[pos];
					}
					compareItems[dimPos]=selItem;
					// The array is written back with setCompareItems, so the cube gets the change
					// whether or not getCompareItems returns a copy.
					myParent.getAgpDataCube().setCompareItems(compareItems);
					myParent.updateCompTextField();
					myParent.horizontalUpdate();
					myParent.repaint();
				}
			});
			
			Dimension d = compoB.getPreferredSize();
			compoB.setPreferredSize(new Dimension(Math.max(d.width,200),d.height));
			buttonPanel.add(compoB);
		}
		int nDims=0;
				
		for (String s : myParent.getAgpDataCube().getTexts()){
			if (!s.equals("hide")){
				nDims++;
			}
		}
		
		for (int iDim=myParent.getAgpDataCube().getCompareDim().length;iDim<nDims;iDim++){
			compareItemBoxes[iDim]=new JLabel("");
			compareItemBoxes[iDim].setFont(getFont());
			buttonPanel.add(compareItemBoxes[iDim]);
			compareItemLabels[iDim]=new JLabel("");
			buttonPanel.add(compareItemLabels[iDim]);
		}
}

	/**
	 * Reloads the stored options for this view's defaults table while the view's stop-updates flag
	 * is set, then rebuilds all controls from those values.
	 */
	public void show(Container owner) {
		Container cPane = getContentPane();
		Integer iView = myParent.getViewNumber();
		if (iView != null){
			AgpDataViewHelperFunctions.setCurTable("defaults"+iView);
		} else {
			AgpDataViewHelperFunctions.setCurTable("defaults");
		}
		myParent.setStopUpdates(true);
		myParent.agpDataViewHelperFunctions.loadViewOptions(myParent.getAgpDataCube().getAgpGUIInterface());
		myParent.setStopUpdates(false);
		showMe(cPane);
		this.pack();
		this.setLocationRelativeTo(myParent);
		// This fixed location replaces the position set by setLocationRelativeTo.
		this.setLocation(new Point(500,200));
		// The dialog is modal, so setVisible blocks until it is hidden and toFront runs only after
		// that.
		this.setVisible(true);
		this.toFront();
	}
	
	// spinner model stepping by factors of ten, with 1E-10 as the smallest value above zero
	protected class SpinnerExponentialModel extends SpinnerNumberModel{
		private static final long serialVersionUID = 1L;

		public SpinnerExponentialModel(double curValue){
			super.setMinimum(0.0);
			super.setValue(curValue);
		}
		
		/**
		 * Sets the model's own value as well as returning it: 0 steps to 1E-10 and any other value
		 * is multiplied by ten, e.g. 1E-4 becomes 1E-3. A minimum of 0 is set, but no maximum.
		 */
		public Object getNextValue(){
			if (((Double)super.getValue()).doubleValue() == 0){
				super.setValue(1E-10);
			} else {
				super.setValue(((Double)super.getValue())*10);
			}
			return super.getValue();
		}
		
		public Object getPreviousValue(){
			// Values at or below 1E-10 drop to 0 and others are divided by ten, so stepping down
			// from 1E-3 gives 1E-4 and from 1E-10 gives 0.
			if (((Double)super.getValue()) <= 1E-10){
				super.setValue(0.0);
			} else {
				super.setValue(((Double)super.getValue())/10);
			}
			return super.getValue();
		}
		
		public Number getStepSize(){
			// Reports the distance to the next value, which is nine times the current one
			// (v*10-v), or 1E-10 at zero; e.g. 0.01 gives 0.09.
			double v = ((Double)super.getValue()).doubleValue();
			if (v == 0){
				return 1E-10;
			}
			return v*10-v;
		}
	}

	public String getFontFamily() {
		return fontFamily;
	}

	/**
	 * Returns an index into fontSizes, not a point size; getFontStyle likewise returns an index
	 * into fontStyles.
	 */
	public int getFontSize() {
		return fontSize;
	}

	public int getFontStyle() {
		return fontStyle;
	}

}
