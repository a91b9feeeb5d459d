/*
 * Builds a Swing panel that converts CSV files to GDX files. It lists the CSV files of a chosen
 * folder and reads column names from a code file. Those names fill thirteen combo boxes that map
 * columns to key columns, a third dimension and six cross sets, and each selected CSV file is then
 * handed to FADNtoGDX. Paths and combo selections are kept in an AgpCapriIniFile: they are read
 * while the panel is built and written back as paths and selections change. The column list
 * depends on both the code file and the delimiter DEL, so changing either goes through
 * updateComboBox, which refills all combo models. startProcessing reads the combo indices,
 * subtracts one for the leading blank entry, and configures one FADNtoGDX per file before calling
 * creategdxfile.
 */
package de.brisavia.csvtogdx;

import de.brisavia.GUIElements.AgpConsoleArea;
import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpGrayTitledBorder;
import de.brisavia.GUIElements.AgpJLabel;
import de.brisavia.GUIElements.AgpJList;
import de.brisavia.GUIElements.AgpPushButton;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class csvtogdx extends JPanel {
	/**
	 * Frame that gets the window title and receives this panel in its content pane.
	 */
	private JFrame parent;
	private static final long serialVersionUID = 1L;
	private AgpCapriIniFile agpCapriIniFile;
	public AgpJList CSVfileJList;
	private String folder = null;
	private String folderforgdx = null;

	private AgpPushButton loadPathButton;
	private AgpPushButton loadPathGDXButton ;
	private AgpPushButton loadCodeFileButton;
	private AgpPushButton loadCodeFileDescButton;

	private JTextField JTextFieldLoadedCodeFilePath;
	private JTextField JTextFieldLoadedCodeDescFilePath;
	private JTextField JTextFieldGDXOutputPath;

	private String CodeFile;
	private String CodeFileDesc;
	/**
	 * Number of column-mapping combo boxes: indices 0 to 5 are the Dim1 key columns, 6 is Dim3,
	 * and 7 to 12 are cross sets 1 to 6. buildIdPanel and startProcessing both rely on this
	 * numbering.
	 */
	private final int nFile = 13;
	
	@SuppressWarnings("unchecked")
	private JComboBox<String>[] comboBoxIds = new JComboBox[nFile];
    private JComboBox<String> JComboDel = new JComboBox<String>();
    
	/**
	 * Selection indices read from the ini keys CSVtoGDXSelIndex0 to CSVtoGDXSelIndex12 during
	 * init.
	 */
	private int[] IndexSelected =  new int[nFile];
    /**
     * Delimiter used both to split the code file into column names and to read the data files; it
     * starts as ";", matching the first entry of JComboDel.
     */
    public String DEL = ";" ;
	@SuppressWarnings("unchecked")
	private DefaultComboBoxModel<String>[] comboBoxModel = new DefaultComboBoxModel[nFile];
	/**
	 * Column names from the code file with a blank first entry, or the placeholder list when no
	 * code file path is set.
	 */
	private Vector<String> CodeFileVector;
	private AgpPushButton startButton = new AgpPushButton("Start");
	final JPanel panel = new JPanel();
	private JPanel topPanel = new JPanel();
	
	public static final int CSVmode = 1;
	public static final int FADNmode = 2;

	String[] ListofFiles={ "new csv files"};
	/**
	 * Backing model of CSVfileJList; parseForCsvFiles replaces its contents with the absolute
	 * paths of the CSV files found.
	 */
	DefaultListModel<String> listModel = new DefaultListModel<String>();

	private JCheckBox Apply_CAPRI_Specifics;
	private JCheckBox DIM3inFileNAme;

	/**
	 * Uses an ini object that is already open; the String constructor below opens one from a path
	 * instead.
	 */
	public csvtogdx(JFrame frame, AgpCapriIniFile ini) {
		agpCapriIniFile = ini;
		new AgpConsoleArea();
    	buildContentPanel(frame);
	}

	//------------------------------------------------------
     private void buildContentPanel(JFrame frame) {
       parent = frame;
       parent.setTitle("CsvtoGdx Converter");
       setPreferredSize(new Dimension(700, 850));
       init();
       parent.getContentPane().add(this);
       updateComboBox();
	}

    //------------------------------------------------------
	private void init() {
	
     setLayout(new BorderLayout());

		JPanel csvfilesPanel = new JPanel();
		csvfilesPanel.setBorder(new AgpGrayTitledBorder("List of csv files from choosen directory "));
		csvfilesPanel.setBackground(AgpGUIColors.creme);
		csvfilesPanel.setPreferredSize(new Dimension(700, 800));
		
		ButtonListener buttonListener = new ButtonListener();
		
		loadPathButton = new AgpPushButton("Select Path for CSV");
		loadPathButton.addActionListener(buttonListener);
		loadPathButton.setEnabled(true);
		csvfilesPanel.add(loadPathButton);

//Load the csv file list from folder at file system	

	listModel.addElement("loaded CSV");
	
	// When this key is absent, the chooser starts in the folder named by the datdir key.
	folder = agpCapriIniFile.getProperty("CSVtoGDXPathforCsvfiles");//read from ini file
	System.out.print("CSVtoGDXFolder: " + folder + "\n");
	
	if (folder == null) {
		folder = FileChooser(false,"Select CSV Folder",agpCapriIniFile.getProperty("datdir"));
		
			if (folder == null) {
			JOptionPane.showMessageDialog(panel,folder + " is not a valid folder ", "Error", JOptionPane.ERROR_MESSAGE);
			folder = "";
		} else {
			if (new File(folder).exists()) {
			agpCapriIniFile.put("CSVtoGDXPathforCsvfiles", folder);
			parseForCsvFiles(folder);
		} else {
			JOptionPane.showMessageDialog(panel,folder + " is not a valid folder ", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	} else {
		
		// A stored folder that no longer exists leads to a new chooser. If that chooser is
		// cancelled, folder becomes "", which fails the existence test, so the error is shown
		// instead of a file list.
		if (new File(folder).exists()) {
		agpCapriIniFile.put("CSVtoGDXPathforCsvfiles", folder);
		parseForCsvFiles(folder);
		} else {
			folder = FileChooser(false,"Select CSV Folder",agpCapriIniFile.getProperty("datdir"));
			if (folder == null) folder = "";
			if (new File(folder).exists()) {
				
			parseForCsvFiles(folder);
			} else {
			JOptionPane.showMessageDialog(panel,folder + " is not a valid folder ", "Error", JOptionPane.ERROR_MESSAGE);
						
			}
		}	
	}		
		
//-----------------------Part of CSV file listbox------------------
		
		CSVfileJList = new AgpJList(listModel);
		CSVfileJList.setVisibleRowCount(10);
		JScrollPane scrollpane = new JScrollPane(CSVfileJList);
		csvfilesPanel.add(scrollpane);

// Button for comuln code file
		
		CodeFile = agpCapriIniFile.getProperty("CSVtoGDXFilePathforColumnCodefile");
		loadCodeFileButton = new AgpPushButton("Set Columns Code (Dim2)");
		loadCodeFileButton.addActionListener(buttonListener);
		loadCodeFileButton.setEnabled(true);
		
		JTextFieldLoadedCodeFilePath = new JTextField(" .. ");
		JTextFieldLoadedCodeFilePath.setText(CodeFile);
		
		// Shared by the three path fields. On every key release it trims the text, and if that
		// names an existing file or folder it stores the text in the field picked by the
		// component's name, turns the background white and writes the ini. Otherwise the field
		// turns red and nothing is stored. The names given with setName below must match the
		// strings tested here, and a code file typed here is not read until updateComboBox runs.
		KeyListener keyListener = new KeyListener(){

			@Override
			public void keyPressed(KeyEvent keyEvent) {
				
				
			}

			@Override
			public void keyReleased(KeyEvent keyEvent) {
				String keyText = ((JTextField)keyEvent.getSource()).getText().trim();
				if(new File(keyText).exists()) {
					
					if (((JTextField)keyEvent.getSource()).getName().equals("CodeFile")) CodeFile = keyText;
					if (((JTextField)keyEvent.getSource()).getName().equals("CodeFileDesc")) CodeFileDesc = keyText;
					if (((JTextField)keyEvent.getSource()).getName().equals("folderforgdx")) folderforgdx = keyText;
					((JTextField)keyEvent.getSource()).setBackground(Color.white);
					SaveCsvToGDXIni();//Write ini file
					
				} else {
				((JTextField)keyEvent.getSource()).setBackground(Color.red);
				}
				
			}

			@Override
			public void keyTyped(KeyEvent keyEvent) {
				
				
			}
		
			
		};	

		JTextFieldLoadedCodeFilePath.addKeyListener(keyListener);
		JTextFieldLoadedCodeFilePath.setName("CodeFile");
		csvfilesPanel.add(JTextFieldLoadedCodeFilePath);
		csvfilesPanel.add(loadCodeFileButton);
		
		if (CodeFile == null) {

			CodeFile = "";
		}
		
		if (CodeFile == null) {
			CodeFile = FileChooser(true,"Select Column Code file",CodeFile);
			
				if (CodeFile == null) {
				JOptionPane.showMessageDialog(panel,CodeFile + " is not a valid folder ", "Error", JOptionPane.ERROR_MESSAGE);
				CodeFile = "";
			} else {
				if (new File(CodeFile).exists()) {
					JTextFieldLoadedCodeFilePath.setText(CodeFile);
			} else {
				JOptionPane.showMessageDialog(panel,JTextFieldLoadedCodeFilePath + " is not a valid file", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		} else {
			
			// An empty or stale path does not exist on disk, so a missing ini entry also ends up
			// at this chooser, which opens in the CSV folder.
			if (new File(CodeFile).exists()) {
			JTextFieldLoadedCodeFilePath.setText(CodeFile);
			} else {
				CodeFile = FileChooser(true,"Select Column Code file",folder);
				if (CodeFile != null) {
					if (new File(CodeFile).exists()) {
					JTextFieldLoadedCodeFilePath.setText(CodeFile);
				} else {
					JOptionPane.showMessageDialog(panel,CodeFile + " is not a valid file ", "Error", JOptionPane.ERROR_MESSAGE);
								
				}
			  }
			}	
		}	
		
// Description of comuln code file
		
				
		CodeFileDesc = agpCapriIniFile.getProperty("CSVtoGDXFilePathforColumnCodeDescfile");
		loadCodeFileDescButton = new AgpPushButton("Set Columns Code Description");
		loadCodeFileDescButton.addActionListener(buttonListener);
		loadCodeFileDescButton.setEnabled(true);
		
		JTextFieldLoadedCodeDescFilePath = new JTextField("..");
		JTextFieldLoadedCodeDescFilePath.setText(CodeFileDesc);
		JTextFieldLoadedCodeDescFilePath.addKeyListener(keyListener);
		JTextFieldLoadedCodeDescFilePath.setName("CodeFileDesc");
		csvfilesPanel.add(JTextFieldLoadedCodeDescFilePath);
		csvfilesPanel.add(loadCodeFileDescButton);
				
		// With no stored description file the chooser opens at once; cancelling it sets
		// CodeFileDesc to "" rather than leaving it null.
		if (CodeFileDesc == null) {
		CodeFileDesc = FileChooser(true,"Select Column Code Description file",folder);
		
			if (CodeFileDesc == null) {
			JOptionPane.showMessageDialog(panel,CodeFileDesc + " is not a valid folder ", "Error", JOptionPane.ERROR_MESSAGE);
			CodeFileDesc = "";
		} else {
			if (new File(CodeFileDesc).exists()) {
			JTextFieldLoadedCodeDescFilePath.setText(CodeFileDesc);
		} else {
			JOptionPane.showMessageDialog(panel,JTextFieldLoadedCodeDescFilePath + " is not a valid file", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	} else {
		
	// A stored description file that is gone leads to a new chooser, and a cancelled choice leaves
	// "" in CodeFileDesc.
	if (new File(CodeFileDesc).exists()) {
		JTextFieldLoadedCodeDescFilePath.setText(CodeFileDesc);
			} else {

				CodeFileDesc = FileChooser(true,"Select Column Code file",folder);
				if (CodeFileDesc == null) CodeFileDesc = "";
				if (new File(CodeFileDesc).exists()) {
					JTextFieldLoadedCodeDescFilePath.setText(CodeFileDesc);
				} else {
					JOptionPane.showMessageDialog(panel,CodeFile + " is not a valid file ", "Error", JOptionPane.ERROR_MESSAGE);
								
				}
			}	
		}	
		
//set Gdx path		
		folderforgdx = agpCapriIniFile.getProperty("CSVtoGDXPathforGDX");
		System.out.print("CSVtoGDXPathforGDX " + folderforgdx + "\n");

        
        
         
		loadPathGDXButton = new AgpPushButton("Select Path for GDX Output");
		loadPathGDXButton.addActionListener(buttonListener);
		loadPathGDXButton.setEnabled(true);

		JTextFieldGDXOutputPath = new JTextField("..");
		JTextFieldGDXOutputPath.setText(folderforgdx);
		JTextFieldGDXOutputPath.addKeyListener(keyListener);
		JTextFieldGDXOutputPath.setName("folderforgdx");
		csvfilesPanel.add(JTextFieldGDXOutputPath);
		csvfilesPanel.add(loadPathGDXButton);

		// With no stored GDX folder, the chooser starts in the stored CSV folder. A cancelled
		// choice or a path that does not exist ends as "", and the text field shows that.
		if (folderforgdx == null) {
			String iniPath = agpCapriIniFile.getProperty("CSVtoGDXPathforCsvfiles");
			folderforgdx = FileChooser(false,"Select Path for GDX Output",iniPath);
		
		if (folderforgdx == null || !new File(folderforgdx).exists()) {
			JOptionPane.showMessageDialog(panel,folderforgdx + " is not a valid folder ", "Error", JOptionPane.ERROR_MESSAGE);
			folderforgdx = "";
		}
		JTextFieldGDXOutputPath.setText( folderforgdx);	
		} else {
			if (new File(folderforgdx).exists()) {
				
				JTextFieldGDXOutputPath.setText(folderforgdx);
				} else {
			// A stored GDX folder that no longer exists is replaced through a chooser starting in
			// the CSV folder, with the same fallback to "".
			folderforgdx = FileChooser(false,"Select folder for GDX output",folder);
			if (folderforgdx == null || !new File(folderforgdx).exists()) {
				
				JOptionPane.showMessageDialog(panel,folderforgdx + " is not a valid folder ", "Error", JOptionPane.ERROR_MESSAGE);
				folderforgdx = "";
			}
			JTextFieldGDXOutputPath.setText( folderforgdx);
				
			}	
		}	
		
		// Writes the paths settled above back to the ini file before the column list is read.
		SaveCsvToGDXIni();
		
		try {
			// These are the names the combo boxes built below are filled with; the result is null
			// if the code file does not exist.
			CodeFileVector = getCodeFileColumnsasVector();
		} catch (IOException ex) { 
			ex.printStackTrace();
		}
		JPanel IdPanel = new JPanel();
		IdPanel.setLayout(new GridLayout(16, 1));
		
		
		for (int iFile = 0; iFile < nFile; iFile++) {
		String Index=agpCapriIniFile.getProperty( "CSVtoGDXSelIndex"+iFile);
		
		int Indexint;
		try {
		// Integer.parseInt throws NumberFormatException both for a missing key (null) and for text
		// that is not a number, so both fall back to index 1, the first entry after the blank one.
		Indexint= Integer.parseInt(Index);
		} catch (Exception  e) {
			Indexint= 1;
		}
		
		IndexSelected[iFile]=Indexint;
		
		}
	   
		// Rows are built in index order. Rows 6 and 7 also create the DIM3inFileNAme and
		// CrossSet1CheckBox boxes that startProcessing reads.
		for (int iFile = 0; iFile < nFile; iFile++) {
			try {
				IdPanel.add(buildIdPanel(iFile));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		for (int iFile = 0; iFile < nFile; iFile++) {
			// Two or fewer items is the "Code file"/"Missing" list shown without a code file, so
			// no stored index is applied. A stored index beyond the current number of columns is
			// not applied either.
			if (comboBoxIds[iFile].getItemCount() > 2 && IndexSelected[iFile] < comboBoxIds[iFile].getItemCount()) {
			comboBoxIds[iFile].setSelectedIndex(IndexSelected[iFile]);
			}
			
		}
		
		JPanel DelPanel = new JPanel();
		DelPanel.setLayout(new GridLayout(1, 1));
		Vector<String> vdel=new Vector<String>();
		vdel.add(";");
		vdel.add("|");
		vdel.add(",");
		vdel.add(" ");
		
		DelPanel.add(new AgpJLabel("Select the delimiter"));
		JComboDel = new JComboBox<String>(vdel);
		// Changing the delimiter re-splits the code file with the new DEL and refills every combo
		// box, so the offered columns follow the chosen delimiter.
		JComboDel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				 @SuppressWarnings("unchecked")
				 JComboBox<String> delCombo = (JComboBox<String>) e.getSource();
				 DEL =delCombo.getSelectedItem().toString();
				 updateComboBox();
				
			}  
		});
		
		DelPanel.add(JComboDel);
	
		csvfilesPanel.add(IdPanel, BorderLayout.SOUTH);// mapping of columns
		// Passed to each FADNtoGDX; together with a cross set 1 value of "BL" it also triggers the
		// Belgium and Luxembourg merge in startProcessing.
		Apply_CAPRI_Specifics = new JCheckBox("CAPRI Nuts declaration", false);
		IdPanel.add(Apply_CAPRI_Specifics);
		IdPanel.add(DelPanel, BorderLayout.SOUTH);// delimiter selection
		csvfilesPanel.add(IdPanel, BorderLayout.SOUTH);
		topPanel.add(csvfilesPanel, BorderLayout.NORTH);
		add(topPanel, BorderLayout.NORTH);

		JPanel bottonButtonpanel = new JPanel();
		// Runs the conversion for the files currently selected in the CSV list.
		startButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startProcessing();
			}  
		});
	
		bottonButtonpanel.add(startButton);
		add(bottonButtonpanel, BorderLayout.SOUTH);
		
	}
	
	/**
	 * 2 when the Dim3 combo shows the blank entry and 3 otherwise; set in startProcessing and
	 * passed to FADNtoGDX.
	 */
	private int GDXNumberDIM=3;
	private String Dim3Name = "";
	/**
	 * Dim3 column index (the selected combo index minus one), or -1 when no Dim3 is chosen.
	 */
	int Dim3Index=-1;
	/**
	 * Dim3 value read from the current data file; it becomes part of the GDX file name.
	 */
	String  Dim3ValueString="";
	private int CrossSet1Index;
	private int CrossSet3Index;
	private int CrossSet2Index;
	private int CrossSet4Index;
	private int CrossSet5Index;
	private int CrossSet6Index;
	private String CrossSet1Name;
	private String CrossSet2Name;
	private String CrossSet3Name;
	private String CrossSet4Name;
	private String CrossSet5Name;
	private String CrossSet6Name;
	/**
	 * True only when cross set 1 has a column and its checkbox is ticked; it decides whether
	 * CrossSet1Value goes into the file name.
	 */
	private boolean CrossSet1CompileinFileName;
	private String CrossSet1Value;
	/**
	 * True while updateComboBox refills the models, so ActionClass ignores any selection events
	 * fired during the refill.
	 */
	public boolean load;
	
	/**
	 * Reads the mapping from the combo boxes once, then converts each file selected in
	 * CSVfileJList in turn. Every index is the combo's selected index minus one, because entry 0
	 * of the column list is the blank added in getCodeFileColumnsasVector. With entries " ",
	 * "REGION", "YEAR", choosing "YEAR" (index 2) gives column 1, and choosing the blank gives -1,
	 * meaning not used. A file that fails with an I/O or number format error prints its stack
	 * trace, and the loop moves on to the next file.
	 */
	protected void startProcessing() {
		
		// The blank entry of the Dim3 combo means no third dimension, so the GDX gets two
		// dimensions.
		if (comboBoxIds[6].getSelectedItem().toString().equals(" ") ) {
		GDXNumberDIM=2;
		} else {
		GDXNumberDIM=3;	
		}
		
		if (GDXNumberDIM == 3) {
			Dim3Index = comboBoxIds[6].getSelectedIndex()-1;
			Dim3Name = comboBoxIds[6].getSelectedItem().toString();
		} else {
			Dim3Index = -1;
			Dim3Name = "";
		}
		
			CrossSet6Index = comboBoxIds[12].getSelectedIndex()-1;
			CrossSet6Name = comboBoxIds[12].getSelectedItem().toString();
			
			CrossSet5Index = comboBoxIds[11].getSelectedIndex()-1;
			CrossSet5Name = comboBoxIds[11].getSelectedItem().toString();
			
			CrossSet4Index = comboBoxIds[10].getSelectedIndex()-1;
			CrossSet4Name = comboBoxIds[10].getSelectedItem().toString();
			
			
			CrossSet3Index = comboBoxIds[9].getSelectedIndex()-1;
			CrossSet3Name = comboBoxIds[9].getSelectedItem().toString();
			
		
			
			CrossSet2Index = comboBoxIds[8].getSelectedIndex()-1;
			CrossSet2Name = comboBoxIds[8].getSelectedItem().toString();
			
			CrossSet1Index = comboBoxIds[7].getSelectedIndex()-1;
			CrossSet1Name = comboBoxIds[7].getSelectedItem().toString();
			
			if (CrossSet1CheckBox.isSelected() && CrossSet1Index != -1) {
				CrossSet1CompileinFileName = true;
			} else {
				CrossSet1CompileinFileName = false;
			}
			
			// DEL is read again from the delimiter combo, so the value used matches the one shown.
			DEL = JComboDel.getSelectedItem().toString();
			List<String> vl = CSVfileJList.getSelectedValuesList();

			FADNtoGDX fadntogdx ;
		
			String gdxfile ="";
			for (int i = 0; i < vl.size() ;i++) {
			String Datafile = vl.get(i);
					
			try {
				
				// A new converter per file, so settings made on the instance start fresh for each
				// file.
				fadntogdx= new FADNtoGDX();
				fadntogdx.setDelimiter(DEL);
				fadntogdx.setApply_CAPRI_Specifics(Apply_CAPRI_Specifics.isSelected());
				//get info for Dim3
				if (Dim3Index!=-1) {
					Dim3ValueString =fadntogdx.getfromLineXValueatPoistion(2,Dim3Index, Datafile, DEL);
				}
				fadntogdx.setDim3Index(Dim3Index);
				fadntogdx.setDim3Name(Dim3Name);
				
				// get for other info 
				
				if (CrossSet1Index != -1) {
					
					CrossSet1Value = fadntogdx.getfilterstring(vl.get(i), CrossSet1Index, DEL).trim();
					
				}
					
				// With folderforgdx "C:\out", a Dim3 value "2015" and a cross set 1 value "DEU",
				// both boxes checked give "C:\out\FADN2015DEU.gdx" (with the system's file separator).
				if ((DIM3inFileNAme.isSelected() && Dim3Index != -1) == true && CrossSet1CompileinFileName ==true) {
					gdxfile = folderforgdx + File.separator+"FADN"+ Dim3ValueString + CrossSet1Value+".gdx";				
				} else if ((DIM3inFileNAme.isSelected() && Dim3Index != -1) == true && CrossSet1CompileinFileName ==false) {
					gdxfile = folderforgdx + File.separator+"FADN"+ Dim3ValueString + ".gdx";
				} else if ((DIM3inFileNAme.isSelected() && Dim3Index != -1) == false && CrossSet1CompileinFileName ==true) {
					gdxfile = folderforgdx + File.separator+"FADN"+ CrossSet1Value + ".gdx";
				} else if ((DIM3inFileNAme.isSelected() && Dim3Index != -1) == false && CrossSet1CompileinFileName ==false) {
					// Without either part, the name is the CSV file's own name, lowercased with
					// every "csv" replaced by "gdx", so "Farms_csv.CSV" becomes "farms_gdx.gdx".
					gdxfile = folderforgdx +File.separator+ new File(Datafile).getName().toLowerCase().replace("csv", "gdx");
				}
				
				
				
				fadntogdx.setCrossSet1Index(CrossSet1Index);
				fadntogdx.setCrossSet2Index(CrossSet2Index);
				fadntogdx.setCrossSet3Index(CrossSet3Index);
				fadntogdx.setCrossSet4Index(CrossSet4Index);
				fadntogdx.setCrossSet5Index(CrossSet5Index);
				fadntogdx.setCrossSet6Index(CrossSet6Index);
				
				fadntogdx.setCrossSet1Name(CrossSet1Name);
				fadntogdx.setCrossSet2Name(CrossSet2Name);
				fadntogdx.setCrossSet3Name(CrossSet3Name);
				fadntogdx.setCrossSet4Name(CrossSet4Name);
				fadntogdx.setCrossSet5Name(CrossSet5Name);
				fadntogdx.setCrossSet6Name(CrossSet6Name);
				
				
				// These tables and keys are static on FADNtoGDX, so they are cleared and set again
				// for every file; without the clear, entries from the previous file would remain.
				FADNtoGDX.HTableOtherinfo.clear();
				FADNtoGDX.HTableReg.clear();
				
				// Key columns 1 to 6 come from combos 0 to 5, with -1 for the blank entry.
				FADNtoGDX.key1 = comboBoxIds[0].getSelectedIndex()-1;
				FADNtoGDX.key2 = comboBoxIds[1].getSelectedIndex()-1;
				FADNtoGDX.key3 = comboBoxIds[2].getSelectedIndex()-1;
				FADNtoGDX.key4 = comboBoxIds[3].getSelectedIndex()-1;
				FADNtoGDX.key5 = comboBoxIds[4].getSelectedIndex()-1;
				FADNtoGDX.key6 = comboBoxIds[5].getSelectedIndex()-1;
				
				fadntogdx.setCodeFileDesc(CodeFileDesc);
				fadntogdx.setGDXNumberDim(GDXNumberDIM);
				
				// The merge needs both the CAPRI box and cross set 1 value "BL". The constant
				// comes first, so a null CrossSet1Value gives false instead of an exception.
				if (Apply_CAPRI_Specifics.isSelected() && "BL".equals(CrossSet1Value) ) {
					System.out.print("\nMerge Belgium and Luxemburg");
					
					// The merge is started on the original file name, before Datafile is renamed
					// below.
					bel_lux_to_GDX bel_lux = new bel_lux_to_GDX(Datafile);
					bel_lux.start();
					// The file name is lowercased before "bel" is replaced by "bl". For example,
					// "D:\Data\FADN_BEL.csv" becomes "D:\Data\fadn_bl.csv", and that file is the
					// one converted.
					Datafile = new File(new File(Datafile).getParentFile(), new File(Datafile).getName().toLowerCase().replace("bel", "bl")).getPath();
					
				}
				//Start process generate GDX information 
								
				
				fadntogdx.creategdxfile(Datafile, CodeFile, gdxfile);
	
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		 }
			
			
			
	}
	
	/**
	 * Stores a combo's selected index under CSVtoGDXSelIndex followed by the combo's number and
	 * saves the ini file at once. The number is parsed from the name buildIdPanel gives each
	 * combo.
	 */
	class ActionClass implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			
			 @SuppressWarnings("unchecked")
			 JComboBox<String> cb = (JComboBox<String>)e.getSource();
			 String Index = String.valueOf(cb.getSelectedIndex());
			 
			 
			 int NumberofCOmbo= Integer.parseInt(cb.getName());
			 
			
			    // Events fired while updateComboBox refills the models are skipped, so the refill
			    // does not overwrite the stored indices.
			    if (load) {return;}
				
	
				switch (NumberofCOmbo) {
					case 0:
						
						agpCapriIniFile.setProperty("CSVtoGDXSelIndex0",  Index);
						agpCapriIniFile.saveIniFile();
						break;
		
					case 1:
						
							agpCapriIniFile.setProperty("CSVtoGDXSelIndex1",  Index);
							agpCapriIniFile.saveIniFile();
							break;
						
					case 2:
							
							agpCapriIniFile.setProperty("CSVtoGDXSelIndex2",  Index);
							agpCapriIniFile.saveIniFile();
							break;
				
					case 3:
						
							agpCapriIniFile.setProperty("CSVtoGDXSelIndex3",  Index);
							agpCapriIniFile.saveIniFile();
							break;
						
					case 4:
						
							agpCapriIniFile.setProperty("CSVtoGDXSelIndex4",  Index);
							agpCapriIniFile.saveIniFile();
							break;
						
					case 5:
							
							agpCapriIniFile.setProperty("CSVtoGDXSelIndex5",  Index);
							agpCapriIniFile.saveIniFile();
							break;
						
					case 6:
							
							agpCapriIniFile.setProperty("CSVtoGDXSelIndex6",  Index);
							agpCapriIniFile.saveIniFile();
							break;
						
					case 7:
							
							agpCapriIniFile.setProperty("CSVtoGDXSelIndex7",  Index);
							agpCapriIniFile.saveIniFile();
							break;
						
					case 8:
							
							agpCapriIniFile.setProperty("CSVtoGDXSelIndex8",  Index);
							agpCapriIniFile.saveIniFile();
							break;
						
					case 9:
							
							agpCapriIniFile.setProperty("CSVtoGDXSelIndex9",  Index);
							agpCapriIniFile.saveIniFile();
							break;
						
					case 10:
							
							agpCapriIniFile.setProperty("CSVtoGDXSelIndex10",  Index);
							agpCapriIniFile.saveIniFile();
						
						
						
						break;
	
					default:
						break;
					}

		}  
	}

	ActionClass actionEvent = new ActionClass();
	private JCheckBox CrossSet1CheckBox;

/**
 * Builds one labelled row of the mapping grid: the label, a "Compile in File Name" box for Dim3
 * and cross set 1, then the combo. Every combo gets the shared ActionClass listener and its index
 * as its name. With a non-empty CodeFileVector the model is built from that vector; without one, a
 * new empty model is used, which updateComboBox fills later.
 */
private JPanel buildIdPanel(int iFile) throws IOException {
		
		
		JPanel IdPanel = new JPanel();	
		
		if (iFile ==6) {	
			IdPanel.add(new AgpJLabel("Dim3 (blank = no Dim3) .. "));
			
			DIM3inFileNAme = new JCheckBox("Compile in File Name", true);
		
			IdPanel.add(DIM3inFileNAme);
		} else if (iFile ==7) {
			IdPanel.add(new AgpJLabel("cross set 1 to Dim1.."));
					
			CrossSet1CheckBox = new JCheckBox("Compile in File Name", true);
			IdPanel.add(CrossSet1CheckBox);
					
				} else if (iFile ==8) {
					IdPanel.add(new AgpJLabel("cross set 2 to Dim1.. "));

				} else if (iFile ==9) {
					IdPanel.add(new AgpJLabel("cross set 3 to Dim1.."));
					
				} else if (iFile ==10) {
					IdPanel.add(new AgpJLabel("cross set 4 to Dim1.."));
					
				} else if (iFile ==11) {
					IdPanel.add(new AgpJLabel("cross set 5 to Dim1.."));
					
				} else if (iFile ==12) {
					IdPanel.add(new AgpJLabel("cross set 6 to Dim1.."));
					
				}else {
			IdPanel.add(new AgpJLabel("Dim1 Key Columns " + iFile));
			
		}
		

		comboBoxIds[iFile] = new JComboBox<String>();
		
		comboBoxIds[iFile].setName(String.valueOf(iFile));
      
		   if (CodeFileVector != null) {
			   
			if (CodeFileVector.size() > 0) {
				comboBoxModel[iFile] = new DefaultComboBoxModel<String>(CodeFileVector);
				
			}   
			comboBoxIds[iFile].addActionListener(actionEvent);
			comboBoxIds[iFile].setModel(comboBoxModel[iFile]);
			
		} else {
			comboBoxModel[iFile] = new DefaultComboBoxModel<String>();
			comboBoxIds[iFile].addActionListener(actionEvent);
			comboBoxIds[iFile].setModel(comboBoxModel[iFile]);
			
			
		}
		
		IdPanel.add(comboBoxIds[iFile]);
		
		return IdPanel;
	}
    
	/**
	 * Returns the column names offered in the combo boxes. Without a code file path it returns the
	 * "Code file"/"Missing" placeholder, which is split by DEL and so has two items only when DEL
	 * is ";". A path that does not exist gives null. Otherwise the non-empty lines up to the first
	 * blank line are trimmed and joined with no separator: "REGION;YEAR" followed by "VALUE" gives
	 * " ;REGION;YEARVALUE", so a header spread over several lines needs DEL at each line end.
	 */
	private Vector<String> getCodeFileColumnsasVector() throws IOException {
		Vector<String> v = null;
		if (CodeFile == null) {
			String[] f = "Code file; Missing".split(Pattern.quote(DEL));
			v = new Vector<String>(Arrays.asList(f));
			return v;
		}
			
		if (new File(CodeFile).exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(CodeFile));

				String s = "";
				// The leading blank becomes entry 0, the "none" choice that startProcessing turns
				// into index -1.
				String ss = " "+DEL;
				// concatenate lines up to the first empty one
				while ((s = br.readLine()) != null ) {
					if ((s=s.trim()).length() > 0) {
						
						ss = ss + s;	
					} else {
					break;	
					}
				}
				br.close();

				// DEL is matched literally, and trailing empty names are dropped.
				String[] f = ss.split(Pattern.quote(DEL));
				v = new Vector<String>(Arrays.asList(f));
			} catch (FileNotFoundException ex1) {
			}
			return v;
		}
		return v;
	}
//--- Actionlistener for the button
  private class ButtonListener implements ActionListener {
    /**
     * Tells the four buttons apart by comparing the action command with the labels the buttons
     * were created with, so renaming a button means changing the matching string here. After any
     * button it writes the ini and shows each path that exists in its text field. When CodeFile is
     * null it stops right after the write.
     */
    public void actionPerformed(ActionEvent e) {
       
        if (e.getActionCommand().equals("Select Path for CSV"))  {
            String iniPath = agpCapriIniFile.getProperty("CSVtoGDXPathforCsvfiles");
			String folderNew = FileChooser(false,"Select Path for CSV",iniPath);
        
			// A cancelled chooser keeps the current folder and file list.
			if (folderNew == null) return;
			folder = folderNew;
			
			 if (new File(folder).exists()) {	
				 parseForCsvFiles(folder);
			 };
        }    
            
        if (e.getActionCommand().equals("Set Columns Code (Dim2)")) {// open file browser
        	  String CodeFileNew = FileChooser(true,"Set Column Codes",folder);
        		// Only an existing file replaces CodeFile, and only then are the combo boxes
        		// refilled from it.
        		if (CodeFileNew != null && new File(CodeFileNew).exists()) {	
					
        			CodeFile = CodeFileNew;
        			updateComboBox();
					
	        	} else {
	        		System.out.print("No File Selected");
	        	}
        }
        
//    Set Column Codes Description   
        if (e.getActionCommand().equals("Set Columns Code Description")) {// open file browser
                	
        	String CodeFileDescNew = FileChooser(true,"Select folder for GDX output", folder);
        	// A cancelled chooser keeps the current description file. The chosen path is not
        	// checked here, but it is shown in the field only if it exists.
        	if (CodeFileDescNew != null) CodeFileDesc = CodeFileDescNew;
        	
        }
        
        if (e.getActionCommand().equals("Select Path for GDX Output")) {// open file browse for folder
                            
            	String folderforgdxNew = FileChooser(false,"Select folder for GDX output", folder);
            	if (folderforgdxNew != null) folderforgdx = folderforgdxNew;
            		
        }
    //------------------------------------------------------------------------------------------------------------------    
     
      
		SaveCsvToGDXIni();
		if (CodeFile == null) return;
		if (new File(CodeFile).exists()) {
			JTextFieldLoadedCodeFilePath.setText(CodeFile);
			}
		if (CodeFileDesc != null && new File(CodeFileDesc).exists()) {
			JTextFieldLoadedCodeDescFilePath.setText(CodeFileDesc);
		}
			
	      if (folderforgdx != null && new File(folderforgdx).exists()) {
	      JTextFieldGDXOutputPath	.setText(folderforgdx);
	      }
    };	
      
  }
// Write the settings to the ini file
  private void SaveCsvToGDXIni() {
	  // Writes the four paths under the keys init reads and saves at once, so the key names here
	  // and in init must stay in step.
	  agpCapriIniFile.setProperty("CSVtoGDXFilePathforColumnCodefile", CodeFile);
      agpCapriIniFile.setProperty("CSVtoGDXPathforCsvfiles", folder);
      agpCapriIniFile.setProperty("CSVtoGDXPathforGDX", folderforgdx);
      agpCapriIniFile.setProperty("CSVtoGDXFilePathforColumnCodeDescfile", CodeFileDesc);
      agpCapriIniFile.saveIniFile();
      
  }
  
  /**
   * Rereads the code file with the current DEL and replaces the contents of all thirteen models
   * with the result. A code file path that does not exist gives null, which becomes an empty
   * vector, so the combo boxes end up empty. load is true during the refill so ActionClass does
   * not store the indices the refill produces.
   */
  public void updateComboBox() {
	  
  		try {
  			CodeFileVector = getCodeFileColumnsasVector();
  		} catch (IOException ex) { 
  			ex.printStackTrace();
  		}
  		
		 	if (CodeFileVector == null) CodeFileVector = new Vector<String>();
		 	load = true;
			for (int i = 0; i < nFile; i++) {
				comboBoxModel[i].removeAllElements();
				for (Iterator<String> iterator = CodeFileVector.iterator(); iterator.hasNext();) {
					comboBoxModel[i].addElement(iterator.next());
						
					}
				
			}
			 
		load =false;	

  }   
// Define the filechoser
private String FileChooser(boolean Type_File,String Title,String ini_Path) {
	
	if (ini_Path == null) ini_Path ="";
	JFileChooser chooser = new JFileChooser();
	
	  if (ini_Path != null) {
			if (new File(ini_Path).isDirectory()) {
				chooser.setCurrentDirectory(new File(ini_Path));
			} else {
				chooser.setCurrentDirectory(new File("."));
			}
		}
	  
	  chooser.setDialogTitle(Title);
	  String rf = null;
	  if (Type_File == false) {
		  chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	  }
	  if(chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) 
	  { 
	  
        // Get the Selected File 
		if (Type_File == false) {
        rf = chooser.getSelectedFile().toPath().toString(); 
		} else {
			rf = chooser.getSelectedFile().toString();
		}
	  }
     
	else { 
		System.out.println("No Selection "); 
      } 
 return rf;
}

/**
 * Replaces the list contents with the absolute paths of the entries directly in parentDirectory
 * whose text after the last dot is exactly "csv", and returns the same paths as an array. The
 * directory is listed twice, once to size the array and once to fill it. The test is
 * case-sensitive: "farm.csv" is listed, "farm.CSV" is not.
 */
public String[] parseForCsvFiles(String parentDirectory) {
	// This also removes the "loaded CSV" entry that init adds before the first scan.
	listModel.removeAllElements();
	int NoFileInPath=0;
	File[] directoryFiles = new File(parentDirectory).listFiles();
		 for (File f : directoryFiles) {
		      String filePath = f.getAbsolutePath();
		      String fileExtenstion = filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length());
		      if ("csv".equals(fileExtenstion)) {
		        NoFileInPath=NoFileInPath+1;
		      }
	}
	String[] ListofFiles = new String[NoFileInPath];
	int i=0;
	
	for (File f : new File(parentDirectory).listFiles()) {
 	      String filePath = f.getAbsolutePath();
 	      String fileExtenstion = filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length());
 	      if ("csv".equals(fileExtenstion)) {
 	    	ListofFiles[i] =   f.getAbsolutePath();
 	    	i=i+1;
 	    	listModel.addElement(filePath);
 	        
 	      }
 	}
	
	return ListofFiles;
		
}

/**
 * Opens the ini file from a path; main passes its first argument here, or null when there is none.
 */
public csvtogdx(JFrame frame, String iniFile) {
		agpCapriIniFile = new AgpCapriIniFile(iniFile);
		new AgpConsoleArea();
    	buildContentPanel(frame);
	
}
/**
 * Runs the converter as its own application: system look and feel, an optional ini path as the
 * first argument, and a frame that asks about unsaved settings before the program exits.
 */
public static void main(String args[]) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception exc) {
      exc.printStackTrace();
      System.err.println("Error loading L&F: " + exc);
    }
    String iniFile = null;
    if (args.length>0) iniFile = args[0];
    
    JFrame frame = new JFrame();
    Toolkit tk = Toolkit.getDefaultToolkit();
    Dimension screen = tk.getScreenSize();
    int fw = (int) screen.getWidth();
    int fh = (int) screen.getHeight();
    frame.setSize(fw, fh);
    final csvtogdx converter = new  csvtogdx(frame, iniFile);
  frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
    		 // Runs before System.exit, so changed settings can still be saved.
    		 converter.checkForSaveDlg();
    	  System.exit(0);
      }
    });
    frame.pack();
    
    frame.setVisible(true);
  
  }

	/**
	 * Asks only when the ini object reports new properties. The dialog offers Yes, No and Cancel,
	 * and OK_OPTION has the same value as YES_OPTION, so Yes saves.
	 */
	private void checkForSaveDlg() {
		if (agpCapriIniFile.hasNewProperties()) {
			int ok = JOptionPane.showConfirmDialog(null, "Some settings have changed.\nDo you want to store them to the ini file?");
			if (ok == JOptionPane.OK_OPTION) {
				agpCapriIniFile.saveIniFile();
			}
		}
	}

}
