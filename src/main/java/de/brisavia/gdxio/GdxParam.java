/*
 * Loads one or more GDX symbols through the gdx API into a sparse cube: each stored value sits in
 * myAgpHashTable under a single linear index built from per-dimension positions, and Codes holds
 * the label for every position. Every constructor funnels into iniGdxParam, which counts records,
 * reads each file once to mark which set elements each dimension uses, turns those elements into
 * code positions (optionally sorted, prefix/suffix filtered or renamed), rereads to count
 * surviving records when filtering removed elements, and finally stores the values. Loading state
 * lives partly in static fields (nFileDims, iSymbol, subkeyIndeces, iTotRec, afDim, setNamesList),
 * so it is shared by every instance. Observers receive status texts, a progress range and progress
 * counts while loading. linkGdxToSets later swaps codes for GAMS set element texts in place.
 */
package de.brisavia.gdxio;

import com.gams.api.gdx;

import de.brisavia.tableView.AgpDataCube;
import de.brisavia.utils.AgpHashTable;
import de.brisavia.utils.AgpHashTableO;
import de.brisavia.utils.AgpHashTableString;
import de.brisavia.utils.AgpMinMax;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Observable so that loading can report to the observers copied from the GdxFile objects: String
 * status texts, an AgpMinMax progress range, Integer progress counts, and a final Boolean false
 * followed by a blank status.
 */
public class GdxParam extends Observable {
	/**
	 * Filled by setsTextDialog with one combo box per dimension and read by linkGdxToSets after
	 * the modal dialog closes; linkGdxToSets allocates it before the dialog is built.
	 */
	private static JComboBox<String>[] setNamesList;
	private int nDims;
	/**
	 * One-element out-parameter of DataReadRaw and DataReadMap; the code treats its value as the
	 * 1-based number of the first dimension whose index differs from the previous record, and
	 * reuses the partial index of the dimensions before it.
	 */
	private static int[] afDim = new int[1];
	/**
	 * Maps an acronym value divided by 1e270 and narrowed to float to its text; stored values are
	 * scaled the same way, so a stored cell value can be looked up here.
	 */
	private HashMap<Float, String> acronyms;
	/**
	 * Codes[iDim][pos] is the label of position pos in dimension iDim; with addStats the last
	 * AgpDataCube.MAXSTATS entries carry the statistic names.
	 */
	private  String[][] Codes;
	/**
	 * Only allocated per dimension here; rows are filled by linkGdxToSets, which keeps the
	 * original codes as keys when it replaces them with set texts.
	 */
	private  String[][] Keys;
	private  String[] dimNames; //Codes[] being in the same data order
	private int[] codesLen; //maxlengths of codes will be stored here
	private int[] keysLen; // maxlengths of keys will be stored here
	/**
	 * Number of positions per dimension, including the MAXSTATS statistic slots when addStats is
	 * set; the products of these sizes give the strides of the linear cell index.
	 */
	private int[] dimSize;
	/**
	 * Starts at an extreme so the first stored value replaces it; values at or beyond plus or
	 * minus 1e20 never enter the range.
	 */
	private float xMin = 1e20f;
	private float xMax = -1e20f;
	private boolean isLoaded = false;
	private static boolean sortCodeLists = false;   // to be set to false to avoid sorting of the codes including hash table retrieval on the dimensions --> e.g. for time dimension
	/**
	 * Per-dimension filter strings, interpreted according to filterMode of the same dimension; a
	 * null entry means the dimension is not filtered.
	 */
	private ArrayList<String>[] filterCodes;
	/**
	 * Replacement codes parallel to filterCodes: the code at filterCodes[iDim].get(k) is shown as
	 * newCodes[iDim].get(k) in the replace modes.
	 */
	private ArrayList<String>[] newCodes;
	private int[] filterMode;
	static int REPLACE_OR_DELETE = 1;
	static int REPLACE_OR_KEEP = 2;
	public static int STARTS_WITH = 3;
	public static int ENDS_WITH = 4;
	public static int STARTS_AND_ENDS_WITH = 5;
	/**
	 * Filter numbers registered with the gdx library, one per file dimension; -2 marks a dimension
	 * without a registered filter. Rebuilt by every registerFilter call.
	 */
	private int[] FILT;     
	private boolean isVar = false;
	/**
	 * One of PARAMETER, SET, VARIABLE or EQUATION per loaded symbol; VARIABLE and EQUATION records
	 * contribute several value fields each.
	 */
	private int[] symbolType;
	public static int PARAMETER = 1;
	public static int SET = 2;
	public static int VARIABLE = 3;
	public static int EQUATION = 4;
	/**
	 * Labels of the extra dimension added for variables and equations; its length (six) fixes that
	 * dimension's data size, and value field k of a record goes to position k.
	 */
	private static String[] varPos = {"Levl","Marginal","Lower","Upper","scale","max"};
	private AgpHashTable myAgpHashTable;
	private String[] symbolNames;
	/**
	 * mynDims, symbolNames, gdxFiles and symbolCodes keep the arguments of the last iniGdxParam
	 * call so reload can repeat it.
	 */
	private int mynDims;
	private GdxFile[] gdxFiles;
	private String[] symbolCodes;

	public GdxParam() {
	}

	/**
	 * Loads one symbol from one file, taking the dimension count from the file; if the file
	 * reports -1 the object is returned unloaded. The symbol name doubles as its own code, so no
	 * extra symbol dimension is created.
	 */
	public GdxParam(String symbolName, GdxFile gdxFile) {
        String[] symbolNames = new String[1]; symbolNames[0] = symbolName; 
        GdxFile[] gdxFiles = new GdxFile[1]; gdxFiles[0] = gdxFile;
        mynDims = gdxFile.getDimsForSymbolName(symbolName);
        if (mynDims ==-1) return;
        filterCodes = new ArrayList[mynDims];
		try {
			iniGdxParam(symbolNames,mynDims,gdxFiles,symbolNames);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Defaults to true for every constructor that does not set it; when true each dimension gets
	 * AgpDataCube.MAXSTATS extra positions at its end, named after the AgpDataCube.stats values.
	 */
	private boolean addStats = true;
	/**
	 * Same as the single-symbol constructor, but lets the caller switch off the statistic slots.
	 */
	public GdxParam(String symbolName, GdxFile gdxFile,boolean addStats) {
		this.addStats = addStats;
        String[] symbolNames = new String[1]; symbolNames[0] = symbolName; 
        GdxFile[] gdxFiles = new GdxFile[1]; gdxFiles[0] = gdxFile;
        mynDims = gdxFile.getDimsForSymbolName(symbolName);
        if (mynDims ==-1) return;
        filterCodes = new ArrayList[mynDims];
		try {
			iniGdxParam(symbolNames,mynDims,gdxFiles,symbolNames);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Single-symbol load with a caller-given dimension count; one more than the file's count adds
	 * a symbol dimension with the single code " " (see iniGdxParam).
	 */
	public GdxParam(String symbolName, int mynDims, GdxFile gdxFile){
        String[] symbolNames = new String[1]; symbolNames[0] = symbolName; 
        GdxFile[] gdxFiles = new GdxFile[1]; gdxFiles[0] = gdxFile;
        filterCodes = new ArrayList[mynDims];
		try {
			iniGdxParam(symbolNames,mynDims,gdxFiles,symbolNames);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Single-symbol load with per-dimension filters and replacement codes; filterCodes and
	 * filterMode need one entry per file dimension.
	 */
	public GdxParam(String symbolName, int mynDims, GdxFile gdxFile,ArrayList<String>[] filterCodes, ArrayList<String>[]  newCodes,int[] filterMode) {
        String[] symbolNames = new String[1]; symbolNames[0] = symbolName; 
        GdxFile[] gdxFiles = new GdxFile[1]; gdxFiles[0] = gdxFile;
        this.filterCodes = filterCodes;
        this.newCodes = newCodes;
        this.filterMode = filterMode;
		try {
			iniGdxParam(symbolNames,mynDims,gdxFiles,symbolNames);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Single-symbol load with filters but no replacement codes, so newCodes stays null.
	 */
	public GdxParam(String symbolName, int mynDims, GdxFile gdxFile,ArrayList<String>[] filterCodes,int[] filterMode) {
        String[] symbolNames = new String[1]; symbolNames[0] = symbolName; 
        GdxFile[] gdxFiles = new GdxFile[1]; gdxFiles[0] = gdxFile;
        this.filterCodes = filterCodes;
        this.filterMode = filterMode;
		try {
			iniGdxParam(symbolNames,mynDims,gdxFiles,symbolNames);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	

	/**
	 * Loads several symbols, possibly from different files, into one cube; symbolCodes label the
	 * symbols, and differing codes add a last dimension with one position per distinct code.
	 * Math.max keeps filterCodes non-empty for scalars.
	 */
	public GdxParam(String[] symbolNames, int mynDims, GdxFile[] gdxFiles,String[] symbolCodes){
		filterCodes = new ArrayList[java.lang.Math.max(1,mynDims)];
		try {
			iniGdxParam(symbolNames,mynDims,gdxFiles,symbolCodes);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Multi-symbol load with filters and replacement codes taken over by reference.
	 */
	@SuppressWarnings("unchecked")
	public GdxParam(String[] symbolNames, int mynDims, GdxFile[] gdxFiles,String[] symbolCodes,ArrayList<String>[] filterCodes,ArrayList<String>[]  newCodes, int[] myfilterMode){
		this.filterCodes = filterCodes;
		this.newCodes = newCodes;
		this.filterMode = myfilterMode;
		try {
			iniGdxParam(symbolNames,mynDims,gdxFiles,symbolCodes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Multi-symbol load with filters; a dimension count of zero or less is replaced by the first
	 * symbol's count in its file.
	 */
	public GdxParam(String[] symbolNames, int mynDims, GdxFile[] gdxFiles,String[] symbolCodes,ArrayList<String>[] filterCodes,int[] myfilterMode){
		this.filterCodes = filterCodes;
		this.filterMode = myfilterMode;
		if (mynDims<=0) mynDims= gdxFiles[0].getDimsForSymbolName(symbolNames[0]);
		try {
			iniGdxParam(symbolNames,mynDims,gdxFiles,symbolCodes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}


	/**
	 * Modal dialog with one row per dimension, each pairing the dimension name with a combo box of
	 * all set names; the boxes are stored in the static setNamesList, which must already hold at
	 * least columnNames.length slots.
	 */
	private class setsTextDialog extends JDialog {
		private static final long serialVersionUID = 1L;

		public setsTextDialog(String[] columnNames, String[] setNames) {
			super((Frame)null,"Link GAMS sets to parameters",true);
			Container contentPane = getContentPane();
			contentPane.setLayout(new BorderLayout());
			//---------------------------------------------------- make JComboBoxes
			int nDim = columnNames.length;
			JPanel listPanel = new JPanel();
			// One extra grid row for the header labels above the dimension rows.
			listPanel.setLayout(new GridLayout(nDim+1, 2));
			listPanel.add(new JLabel("Choose a selection table"));
			listPanel.add(new JLabel(""));
			for (int iDim = 0;iDim<nDim;iDim++) {
				JLabel dimLabel = new JLabel(columnNames[iDim]);
				listPanel.add(dimLabel);
				setNamesList[iDim] = new JComboBox<String>(setNames);
				listPanel.add(setNamesList[iDim]);
			}
			contentPane.add(listPanel, BorderLayout.CENTER);
			pack();
		}
	}


	/**
	 * Relabels the dimensions of myGdxParam with GAMS set texts: for each dimension a set is
	 * chosen (by dialog when selSets is null), and every code found among that set's element codes
	 * moves into keys while its code becomes the element text. The arrays come straight from the
	 * getters, so myGdxParam is changed in place.
	 */
	public void linkGdxToSets(GdxFile[] myGdxFiles,GdxParam myGdxParam,String[]selSets) {
		// Preparation
		int nDims = myGdxParam.getnDims();
		int[] codesLen = myGdxParam.getCodesLen();
		int[] keysLen = myGdxParam.getKeysLen();
		String[][] codes = myGdxParam.getCodes();
		String[][] keys = myGdxParam.getKeys();
		String[] dimNames = myGdxParam.getDimNames();
		// More than one GDX file may currently be open, collect the sets of all of them
		int nSets=0;
		// First pass only counts the sets of all files so the name and file arrays can be sized.
		for (int iFile=0;iFile<myGdxFiles.length;iFile++) {
		 	if (myGdxFiles[iFile].getSetNames()!=null) nSets+=myGdxFiles[iFile].getSetNames().length;  
		}
		int[] setToFile =new int[nSets];
		String[] setNames = new String[nSets];
		nSets = 0;
		int curSet= 0;
		// Second pass lays the sets of all files end to end; with three sets in file 0 and two in
		// file 1, global indices 0 to 2 point to file 0 and 3 to 4 to file 1.
		for (int iFile=0;iFile<myGdxFiles.length;iFile++) {
		 	if (myGdxFiles[iFile].getSetNames()!=null) {
		 		nSets+=myGdxFiles[iFile].getSetNames().length;  
		 		String[] curSetNames =  myGdxFiles[iFile].getSetNames();
		 		for (int iSet=curSet;iSet<nSets;iSet++) {
		 			setNames[iSet] = curSetNames[iSet-curSet];
		 			setToFile[iSet] = iFile;
		 		}
		 		curSet = nSets;
		 	}
		}
		if (nSets > 0) {
			// setVisible blocks because the dialog is modal, so the combo selections are read only
			// after the user closes it.
			if (selSets==null) {
				setNamesList = new JComboBox[nDims];
				setsTextDialog mySetsTextDialog = new setsTextDialog(dimNames,setNames);
				mySetsTextDialog.setVisible(true);			
			}

			//............ linking procedure ........................
			// Go through all codes of the current parameter, see whether any of them
			// agree with elements of the selected GAMS set. If there is a match, the code is kept
			// as key and replaced with the text of the GAMS set element
			for (int i=0;i<nDims;i++){
				// " " stands for no set chosen; a null entry in selSets keeps it and leaves the
				// dimension unchanged.
				String selectedSet =" ";
				if (selSets==null) {
					selectedSet = (String) setNamesList[i].getSelectedItem();
				} else {
					if (selSets[i]!=null) selectedSet = selSets[i];
				}
				if (!selectedSet.equals(" ")&&selectedSet!=null)  {
					for (int iSet=0;iSet<setNames.length;iSet++) {
						// The first set with the selected name wins; the break below stops the
						// search after relabelling.
						if (setNames[iSet].equals(selectedSet)) {
							dimNames[i] = selectedSet;
						    GdxFile myGdxFile = myGdxFiles[setToFile[iSet]];
							// A fresh keys row per linked dimension; codes that do not occur in
							// the set keep their label and leave a null key.
							keys[i] = new String[codes[i].length];

							// Set index within that file, needed because getSetCodes and
							// getSetTexts are addressed per file.
							int iFileSet = java.util.Arrays.asList(myGdxFile.getSetNames()).indexOf(setNames[iSet]);
							ArrayList<String> curCodes = myGdxFile.getSetCodes(iFileSet);
							ArrayList<String> curTexts = myGdxFile.getSetTexts(iFileSet);
							
							for (int iEle=0;iEle<codes[i].length;iEle++){
								// Linear search per code, so the cost grows with codes times set
								// elements.
								int index = curCodes.indexOf(codes[i][iEle]);
								if (index!=-1){
									keys[i][iEle] =   codes[i][iEle];  
									// Maximum lengths only grow here, even though the replaced
									// codes are no longer shown.
									keysLen[i] = java.lang.Math.max(keysLen[i],keys[i][iEle].length());
									codes[i][iEle] =  curTexts.get(index);      
									codesLen[i] = java.lang.Math.max(codesLen[i],codes[i][iEle].length());         
								}
							}
							break;
						}
					}
				}
			}
		}
	}


	/**
	 * Set by registerFilter; true only when at least one dimension got a registered gdx filter and
	 * the library version string contains "_64".
	 */
	private boolean useGdxFilter = false;

	/**
	 * Number of dimensions as stored in the file, which can be one less than nDims or fewer when a
	 * variable or symbol dimension is added.
	 */
	private static int nFileDims;
	/**
	 * Copy of nFileDims taken at the end of a complete load; getX uses it.
	 */
	private int loadedFileDims;
    /**
     * Index of the symbol being read by the loops in iniGdxParam that run over GdxParam.iSymbol;
     * registerFilter and storeSubKeyIndices read it to pick the current symbol.
     */
    static int iSymbol;
	@SuppressWarnings("unchecked")
	private static HashMap[][] subkeyIndeces;
	private static int iTotRec;

	
	/**
	 * Marks every index of one record as used for the current static iSymbol and counts the
	 * record; the maps of subkeyIndeces must be allocated first.
	 */
	protected static void storeSubKeyIndices(int[] ind,double val[]) {
		iTotRec++;
		for (int iDim=0;iDim<nFileDims;iDim++){
			subkeyIndeces[iSymbol][iDim].put(ind[iDim],-1);    // store the index for later use in hash table filling
		}		
	}


	/**
	 * Recreates each GdxFile from its file name, owner and gdx object so new file content is read,
	 * then repeats iniGdxParam with the stored arguments; needs a previous iniGdxParam call.
	 */
	@SuppressWarnings("unchecked")
	public void reload() {

		for (int i = 0; i < gdxFiles.length; i++) {
			GdxFile gdxFile = gdxFiles[i];
			gdxFiles[i] = new GdxFile(gdxFile.getFileName(),gdxFile.getOwner(),gdxFile.getgdxio());
		}
		try {
			iniGdxParam(symbolNames,mynDims,gdxFiles,symbolCodes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	/**
	 * Builds the cube in stages: checks types and dimension counts, counts records, reads every
	 * symbol to mark used elements per dimension, assigns code positions (with sorting, filtering
	 * or renaming), compacts dimensions and rereads when filtering removed elements, computes
	 * strides, sizes the hash table and stores all values. Any failure shows a message and returns
	 * with isLoaded still false.
	 */
	private void iniGdxParam(String[] symbolNames, int mynDims, GdxFile[] gdxFiles,String[] symbolCodes) throws Exception {
		this.symbolNames = symbolNames;
		this.mynDims= mynDims;
		this.gdxFiles = gdxFiles;
		this.symbolCodes = symbolCodes;
		acronyms = new HashMap<Float, String>();
		int nSymbol = symbolNames.length;
		// Observers of every file are copied so whoever watches a file also sees this load's
		// progress.
		for (int iSymbol=0;iSymbol<nSymbol;iSymbol++) {
			GdxFile gdxFile = gdxFiles[iSymbol];
			Observer[] observers = gdxFile.getObservers();
			if (observers!=null) 
				for (Observer o : observers) 	
					addObserver(o);
		}

		nDims = mynDims;
		nFileDims = mynDims;
		boolean additionalDim = false;  
		Vector<String> addDimCodes = new Vector<String>();
		int iSymbol;
		int mSymbol = Math.min(nSymbol,symbolCodes.length);
		// Collects every code that differs from at least one other code, in first-seen order;
		// codes {a, a, b} give [a, b]. Identical codes for all symbols add nothing here.
		for (iSymbol=0;iSymbol<mSymbol;iSymbol++) {
			for (int jSymbol=0;jSymbol<mSymbol;jSymbol++){
				if (!symbolCodes[iSymbol].equals(symbolCodes[jSymbol])){
					if (!addDimCodes.contains(symbolCodes[iSymbol])) {
						addDimCodes.add(symbolCodes[iSymbol]);
						additionalDim = true;
					}

				}
			}
		}
	
		// A symbol whose code differs from its name also gets a position in the extra symbol
		// dimension, even when it is the only symbol.
		for (iSymbol=0;iSymbol<mSymbol;iSymbol++) {
			if (!symbolCodes[iSymbol].equals(symbolNames[iSymbol])&& !addDimCodes.contains(symbolCodes[iSymbol])){
				addDimCodes.add(symbolCodes[iSymbol]);
				additionalDim = true;
			}
		}


		symbolType = new int[nSymbol];
		for (iSymbol=0;iSymbol<nSymbol;iSymbol++) {
			String type = gdxFiles[iSymbol].getTypeForSymbolName(symbolNames[iSymbol]);
			if (type.toLowerCase().equals("variable")) {symbolType[iSymbol] = VARIABLE;}
			else if (type.toLowerCase().equals("equation")) {symbolType[iSymbol] = EQUATION;}
			else if (type.toLowerCase().equals("parameter")) {symbolType[iSymbol] = PARAMETER;}
			else if (type.toLowerCase().equals("set")) {symbolType[iSymbol] = SET;}
			
			// Any variable or equation among the symbols makes the whole cube a variable cube with
			// the varPos dimension.
			if (type.toLowerCase().equals("variable")) isVar = true;
			if (type.toLowerCase().equals("equation")) isVar = true;
		}
		
		int mFileDims=0;
		// All symbols must have the same number of file dimensions; otherwise a message is shown
		// and the load stops.
		for (iSymbol=0;iSymbol<nSymbol;iSymbol++) {
			int curDims = gdxFiles[iSymbol].getDimsForSymbolName(symbolNames[iSymbol]);
			if (mFileDims==0) {
				mFileDims=curDims;
			} else {
				if (mFileDims!=curDims) {
					JOptionPane.showMessageDialog(gdxFiles[iSymbol].getOwner(),
							" GDX symbols differ in number of dimensions"); 
					return;
					
				}
			}
		}
		// A caller count one above the file's count reserves the last dimension for symbols; for a
		// 2-dimensional file and mynDims 3, nDims stays 3 and nFileDims becomes 2, with " " as the
		// only symbol code if no codes differ.
		if (mFileDims==nFileDims-1) {
			if (!additionalDim) addDimCodes.add(" "); additionalDim=true;
			nFileDims = mFileDims;
		} else if (additionalDim) nDims++;
		// A scalar symbol still gets one dimension.
		if (nDims==0) nDims=1;
		// A one-dimensional cube gains a second dimension: the single code " " for plain
		// parameters and sets, or the symbol dimension when that is still missing from the count.
		if (nDims==1&&!isVar&&!additionalDim) {
				nDims++; addDimCodes.add(" "); additionalDim = true;
		} else if (nDims==1&&additionalDim) {
			nDims++;
		}
		// The varPos dimension sits at index nFileDims, just after the file dimensions and before
		// any symbol dimension.
		if (isVar) nDims++;  // get additional dim for the points of the var equ.
		dimNames = new String[nDims];
		dimSize = new int[nDims];
		codesLen=new int[nDims]; 
		Codes = new String[nDims][];
		keysLen= new int[nDims]; 
		Keys = new String[nDims][];

		int  iRec,proceed;	
		int[] symbolNumber = new int[1];
		String fileName;
		int[] rcc = new int[1];
		// Holds the value fields of one record; variables and equations use the first six.
		double[] doubleData=new double[20];
		// Large enough for all file indices plus one, and at least two entries for scalars.
		int[] indeces = new int[Math.max(nFileDims,1)+1];

		// Variables need one more map row for the varPos dimension; at least two rows exist so the
		// scalar case has slot 0.
		if (isVar) {
			subkeyIndeces = new HashMap[nSymbol][Math.max(2, nFileDims+1)];
		} else {
			subkeyIndeces = new HashMap[nSymbol][Math.max(2, nFileDims)];
		}

		String symbolName;
		int[] nrrecs = new int[2];
		GdxFile gdxFile;
		String loadText,newLoadText;
		gdx gdxio;

		int nCodes;
		nCodes = 0;
		// The largest set-element count plus one for the " " code sizes the table of unique codes;
		// variables need at least the six varPos labels.
		for (iSymbol=0;iSymbol<nSymbol;iSymbol++) {
			nCodes = java.lang.Math.max(nCodes,gdxFiles[iSymbol].getnSetElements()+1);  //+1 for " " wh. may be added in 1.dim
		}
		if (isVar)  {
		   nCodes = java.lang.Math.max(nCodes,GdxParam.varPos.length);
		}
		
		
		boolean isSet=false;
		long mytotrecs=0;
		long totrecs=0;
		
		// get the total number of records to display progress
		for (GdxParam.iSymbol=0;GdxParam.iSymbol<nSymbol;GdxParam.iSymbol++) {
			gdxFile = gdxFiles[GdxParam.iSymbol];
			fileName = gdxFile.getFileName();
			gdx gdxio1 = null; 
			gdxio1 = GdxFile.generateGdxJava(gdxio1);

			rcc = new int[1];
			gdxio1.OpenRead(fileName,rcc);
			if (rcc[0]!=0){
				JOptionPane.showMessageDialog(gdxFile.getOwner(),
						" gdxio,OpenRead failed "+fileName); 
				return;
			}
			symbolName =symbolNames[GdxParam.iSymbol];
			if (GdxParam.iSymbol==0) {
				isSet = gdxFile.getTypeForSymbolName(symbolName).toLowerCase().equals("set");
			}
			if (gdxFile.getTypeForSymbolName(symbolName).toLowerCase().equals("set")!=isSet) {
				gdxio1.Close();
				JOptionPane.showMessageDialog(gdxFile.getOwner(),
						" mixed of sets and parameters loaded, not possible "); 
				return;
			}


			symbolNumber= new int[1]; symbolNumber[0]=0;
			if (gdxio1.FindSymbol(symbolName,symbolNumber)!=1) {
				gdxio1.Close();
				JOptionPane.showMessageDialog(gdxFile.getOwner(),"gdxfindsymbol '"+symbolName+"' not found in '"+fileName+"'"); 
				return;
			}

			nrrecs = new int[2];
			if (gdxio1.DataReadRawStart(symbolNumber[0],nrrecs)==0) {
				gdxio1.Close();
				JOptionPane.showMessageDialog(gdxFile.getOwner(), 
				"DataReadRawStart for "+symbolName+" from "+fileName+ "failed.");
				return;
			}

			mytotrecs+=nrrecs[0];
			gdxio1.DataReadDone();
			gdxio1.Close();
		}
	
		
		
		// Status text in thousands or millions; 12,300 records give "13.0 tsd", 2,345,678 records
		// give ceil(23.45678)/10 = "2.4 mio".
		if (mytotrecs<1e6) {
			loadText = "Loading "+Math.ceil(mytotrecs/1000f)+" tsd non zero data ..";
		} else {
			loadText = "Loading "+(Math.ceil(mytotrecs/1e5f)/10d)+" mio non zero data ..";
		}
		setChanged();notifyObservers(loadText);
		// The progress range of three times the records covers the reading pass, the reread or its
		// skipped equivalent, and the storing pass.
		setChanged();notifyObservers(new AgpMinMax(0L,mytotrecs*3L));

		iTotRec=0;
		for (GdxParam.iSymbol=0;GdxParam.iSymbol<nSymbol;GdxParam.iSymbol++) {
			gdxFile = gdxFiles[GdxParam.iSymbol];
			fileName = gdxFile.getFileName();
			gdxio = gdxFile.getgdxio();
			// Closing first lets the shared gdx handle be reopened whatever state an earlier use
			// left it in.
			gdxio.Close();
			rcc = new int[1];
			gdxio.OpenRead(fileName,rcc);
			if (rcc[0]!=0){
				JOptionPane.showMessageDialog(gdxFile.getOwner(),
				" gdxio,OpenRead failed "+fileName); 
				return;
			}
			symbolName =symbolNames[GdxParam.iSymbol];
			// One map per file dimension for this symbol, with at least two so the scalar case has
			// a slot.
			for (int iDim=0; iDim<Math.max(2,nFileDims);iDim++) {
				// one hash map per dimension, so each dimension is hashed on its own
				subkeyIndeces[GdxParam.iSymbol][iDim] = new HashMap<Float, Object>(1000,.8f);

			}

			symbolNumber= new int[1]; symbolNumber[0]=0;
			if (gdxio.FindSymbol(symbolName,symbolNumber)!=1) {
				gdxio.Close();
				JOptionPane.showMessageDialog(gdxFile.getOwner(),"gdxfindsymbol '"+symbolName+"' not found in '"+fileName+"'"); 
				return;
			}

			// Decides, per symbol, whether records are read through registered gdx filters or raw.
			registerFilter(gdxio);

			nrrecs = new int[2];
			if (useGdxFilter) {
				if (gdxio.DataReadFilteredStart(symbolNumber[0],FILT,nrrecs)==0) {
					gdxio.Close();
					JOptionPane.showMessageDialog(gdxFile.getOwner(), 
					"DataReadRawStart for "+symbolName+" from "+fileName+ "failed.");
					return;
				}
			} else {

				if (gdxio.DataReadRawStart(symbolNumber[0],nrrecs)==0) {
					gdxio.Close();
					JOptionPane.showMessageDialog(gdxFile.getOwner(), 
					"DataReadRawStart for "+symbolName+" from "+fileName+ "failed.");
					return;
				}
			}


			proceed=1;
			
			// A scalar has no indices, so element 0 is mapped to position 0 in dimension 0 here.
			if (nFileDims==0) {
				subkeyIndeces[GdxParam.iSymbol][0].put(0,0);
			}
			File test = new File(fileName);
			if (nrrecs[0]<1e6) {
				newLoadText = ", read "+Math.ceil(nrrecs[0]/1000f)+" tsd data";
			} else {
				newLoadText = " read "+(Math.ceil(nrrecs[0]/1e5f)/10d)+" mio data";
			}
			newLoadText = loadText + newLoadText + " from "+ test.getName()+" ...";
			setChanged();notifyObservers(newLoadText);
			// proceed stays 1 for raw reads; with filtered reads DataReadMap returning something
			// other than 1 ends the loop, and a negative value aborts the load.
			for (iRec=0;iRec<nrrecs[0]&&proceed==1;iRec++) {
				iTotRec++;
				if (iTotRec%100000==0) updateProgressBar(iTotRec);
				if (useGdxFilter) {
					proceed = gdxio.DataReadMap(iRec,indeces,doubleData,afDim);
					if (proceed<0){
						gdxio.Close();
						JOptionPane.showMessageDialog(gdxFile.getOwner(),"gdxio.DataReadMap for "+		symbolName+" from "+fileName+ "failed, record #"+iRec);
						return;
					}
				} else {
					if (gdxio.DataReadRaw(indeces,doubleData,afDim)==0) {
						gdxio.Close();
						JOptionPane.showMessageDialog(gdxFile.getOwner(),"gdxio.DataReadRaw for "+		symbolName+" from "+fileName+ "failed, record #"+iRec);
						return;
					}
				}
				// Acronym values are recorded under their value divided by 1e270, matching the
				// scaling applied when values are stored.
				if (gdxFile.isHasAcronyms()) {
					String acronymText = gdxFile.getAcronymText(doubleData[0]);
					if(acronymText!=null) {
						float f=(new Double(doubleData[0]/1e270)).floatValue();
						acronyms.put(f, acronymText);
					}
				}
				if (proceed==1) {
					// Only dimensions from the first changed one onwards are checked, because the
					// earlier indices equal those of the previous record and are already marked.
					for (int iDim=afDim[0]-1;iDim<nFileDims;iDim++) {
						if (!subkeyIndeces[GdxParam.iSymbol][iDim].containsKey(indeces[iDim])) 	{
							subkeyIndeces[GdxParam.iSymbol][iDim].put(indeces[iDim],-1);
						}
					}
				}
			}
			// Resynchronises the progress counter with the records of all completed symbols.
			totrecs+=nrrecs[0];
			iTotRec=(int)totrecs;
			updateProgressBar(iTotRec);
			
			gdxio.DataReadDone();
			gdxio.Close();
		}

		 // Peeking certain set dimensions for exceptional dimensions		
		boolean dimSizeChanged = false;

		System.gc();
		// Maps a code string to its position in the current dimension; the code relies on get
		// returning -1 for an unknown code. It is cleared after each dimension.
		AgpHashTableO uniqueCodes = new AgpHashTableO((int)((nCodes)*1.2));
		int iEle;
		Vector<String> fastCodes = null;                     // If sorting of codes is set on in GdxParam, then works with uniqueCodes

		for (int iDim=0;iDim<nDims;iDim++){
			boolean needsFilter=true;
		    if (nFileDims==0&&iDim==0) {
		    	String curCode=" ";
		    	uniqueCodes.put(curCode,0);

				fastCodes = new Vector<String>(10);
				fastCodes.add(curCode);
				codesLen[0] =curCode.length();
			}


			// The symbol dimension has one position per distinct symbol code and the varPos
			// dimension one per label; all other dimensions are built from the set elements in
			// use.
			if (additionalDim&&iDim==nDims-1) {     // one code per distinct symbol code
				dimSize[iDim] = addDimCodes.size();
			} else if  (isVar&&iDim==nFileDims) {
				dimSize[iDim] = GdxParam.varPos.length;
			} else {
				// Hash Table with key just the code
				needsFilter = false;
				if (nFileDims>0) {
					// needsFilter chooses the slow path: a registered gdx filter on this
					// dimension, sorted code lists or several symbols. Otherwise positions are
					// final after this first scan and fastCodes holds the labels in position
					// order.
					needsFilter = (filterCodes[iDim]!=null&&FILT[iDim]!=-2)||sortCodeLists||nSymbol!=1;
					if (!needsFilter) fastCodes = new Vector<String>(1000);
				}
				
				// iEle counts positions across all symbols, so a code used by several files gets a
				// single position.
				iEle=0;
				keysLen[iDim]=0;
				TreeSet<String> sortedCodes = null;
				if (sortCodeLists) sortedCodes = new TreeSet<String>();
				for (iSymbol=0;iSymbol<nSymbol;iSymbol++) {
					gdxFile = gdxFiles[iSymbol];
					gdxio = gdxFile.getgdxio();
					fileName = gdxFile.getFileName();
					File test = new File(fileName);
					if (nrrecs[0]<1e6) {
						newLoadText  = ", map "+Math.ceil(gdxFile.getnSetElements()/1000f)+" tsd codes";
					} else {
						newLoadText  = " map "+(Math.ceil(gdxFile.getnSetElements()/1e5f)/10d)+" mio codes";
					}
					newLoadText = loadText + newLoadText + " from "+ test.getName()+" ...";
					setChanged();notifyObservers(newLoadText);


					rcc = new int[1];
					gdxio.OpenRead(fileName,rcc);
					if (rcc[0]!=0){
						JOptionPane.showMessageDialog(gdxFile.getOwner(),
								" gdxio,OpenRead failed "+fileName); 
						return;
					}

					// Dimension 0 of a scalar was already given its single " " code, so its count
					// is just set to one.
					if (nFileDims!=0||iDim!=0){
						for (int iSetEle=0;iSetEle<gdxFile.getnSetElements();iSetEle++) {
							if (subkeyIndeces[iSymbol][iDim].containsKey(iSetEle)) {
								String curCode =gdxFile.getSetElement(iSetEle);

							      if (!sortCodeLists) {
						    	         // The first occurrence of a code takes the next position:
						    	         // if file 0 uses a and b and file 1 uses b and c, a, b
						    	         // and c get 0, 1 and 2 and the dimension size is 3.
						    	         if (uniqueCodes.get(curCode)==-1){
						    	         	uniqueCodes.put(curCode,iEle);
						    	         	if (!needsFilter) {
						    	         	  subkeyIndeces[iSymbol][iDim].put(iSetEle,iEle);
						    	         	  fastCodes.add(curCode);
						    	         	}
						    	            iEle++;
						                }
							       } else  {
								         if ((!sortedCodes.contains(curCode)))
								        	 sortedCodes.add(curCode);
							       
							      } 
							      codesLen[iDim] =java.lang.Math.max(codesLen[iDim],curCode.length());

							}								
						}
					} else {
						iEle=1;
					}


					gdxio.DataReadDone();
					gdxio.Close();
				}
				// In sorted mode positions follow the alphabetical order of all used codes and are
				// assigned only after every symbol was scanned.
				if (sortCodeLists) {
				for (Iterator<String> iterator = sortedCodes.iterator(); iterator.hasNext();) {
					String s = iterator.next().toString();
					if (uniqueCodes.get(s)==-1){
						uniqueCodes.put(s,iEle++);
		       	     }
				}				    
	             }
				dimSize[iDim] = iEle ;  

			}
			// Statistic slots are appended after the data positions.
			if (addStats) dimSize[iDim] = dimSize[iDim]+AgpDataCube.MAXSTATS;
			Codes[iDim] = new String[dimSize[iDim]];
			if (additionalDim&&iDim==nDims-1) {  
				codesLen[iDim]=0;
				for (iSymbol=0;iSymbol<addDimCodes.size();iSymbol++){
					Codes[iDim][iSymbol] = addDimCodes.get(iSymbol);
					codesLen[iDim]=java.lang.Math.max(codesLen[iDim],Codes[iDim][iSymbol].length());
				}
				
			} else {
				// Fast path: labels are copied from fastCodes by position, skipping elements whose
				// position is still -1.
				if ((!needsFilter||nFileDims==0)&&iDim<java.lang.Math.max(1,nFileDims)){ // then we dont have to care for codes
					for (iSymbol=0;iSymbol<nSymbol;iSymbol++) {
						gdxFile = gdxFiles[iSymbol];
						GdxFile myGdxFile = gdxFile;
						for (int i=0;i<myGdxFile.getnSetElements();i++) {
							Integer pos = (Integer) subkeyIndeces[iSymbol][iDim].get(i);
							if (pos!=null&&pos!=-1)	 Codes[iDim][pos]= fastCodes.get(pos);
						}
					}
					fastCodes = null;
				} else {
				// The codes which are really used somehow according to the filters
					if (iDim<java.lang.Math.max(1,nFileDims)) {
					codesLen[iDim]  = 0; 
					int nEle = 0;
					for (iSymbol=0;iSymbol<nSymbol;iSymbol++) {
						gdxFile = gdxFiles[iSymbol];
						gdxio = gdxFile.getgdxio();
						fileName = gdxFile.getFileName();
						boolean empty=true;
						rcc = new int[1];
						gdxio.OpenRead(fileName,rcc);
						if (rcc[0]!=0){
							JOptionPane.showMessageDialog(gdxFile.getOwner(),
							" gdxio,OpenRead failed "+fileName); 
							return;
						}	

						for (int iSetEle=0;iSetEle<gdxFiles[iSymbol].getnSetElements();iSetEle++) {
							if (subkeyIndeces[iSymbol][iDim].containsKey(iSetEle)) {
								String curCode = gdxFiles[iSymbol].getSetElement(iSetEle);
								iEle = uniqueCodes.get(curCode);
								if (iEle!=-1) { 
                                     // Codes get their uniqueCodes position directly when the
                                     // dimension has no filter strings or a gdx filter already did
                                     // the selection; otherwise the string filters below are
                                     // applied here.
                                     if (!(filterCodes[iDim]!=null && (FILT[iDim]==-2||!useGdxFilter))) {

										    if (Codes[iDim][iEle]==null) {
										        Codes[iDim][iEle]=curCode;			    	
			 								    codesLen[iDim] =java.lang.Math.max(codesLen[iDim],curCode.length());
										    }
											empty=false;
										    subkeyIndeces[iSymbol][iDim].put(iSetEle,iEle);
									 } else {
										 // Matching codes are packed into positions 0 to nEle-1 in
										 // first-seen order, with a linear search so a code seen
										 // in another file reuses its position; non-matching
										 // elements are removed, which triggers the compaction and
										 // reread later.
										 if (filterMode[iDim]==STARTS_WITH||filterMode[iDim]==ENDS_WITH||filterMode[iDim]==STARTS_AND_ENDS_WITH) {
											 boolean found=false;
											 for (String curFilter : filterCodes[iDim]) {
												if (!found) {
												 if (filterMode[iDim]==STARTS_WITH&&curCode.startsWith(curFilter)) found = true;
												 if (filterMode[iDim]==ENDS_WITH  &&curCode.endsWith(curFilter))   found = true;
												 if (curCode.startsWith(curFilter)&&curCode.endsWith(curFilter))   found = true;
												}
										     }
											 if (found) {
												 empty=false;
												 found = false;
												 for (int jEle=0;jEle<nEle&&!found;jEle++) {
												    found = Codes[iDim][jEle].equals(curCode);
											    	if (found) subkeyIndeces[iSymbol][iDim].put(iSetEle,jEle);  
												 }
												 if (!found) {
													 Codes[iDim][nEle] = curCode;
													 codesLen[iDim] =Math.max(codesLen[iDim],curCode.length());
													 // The dimension shrinks to the packed count plus the
													 // statistic slots.
													 dimSize[iDim] = nEle+1+(addStats?AgpDataCube.MAXSTATS:0); 
													 subkeyIndeces[iSymbol][iDim].put(iSetEle,nEle++);  
												 }
											 } else {
												 subkeyIndeces[iSymbol][iDim].remove(iSetEle);
												 dimSizeChanged=true;
										     }
										 } else if (filterMode[iDim]==REPLACE_OR_DELETE||filterMode[iDim]==REPLACE_OR_KEEP) {
											 
												// A code listed at index k takes the label
												// newCodes[k]; several codes sharing one new label
												// share its position, so filter codes [de, fr] with
												// new codes [EU, EU] both land on EU. Unlisted codes
												// keep their own label under REPLACE_OR_KEEP and are
												// removed under REPLACE_OR_DELETE.
												int index = filterCodes[iDim].indexOf(curCode);
												if (index!=-1) {
													boolean found=false;
													for (int jEle=0;jEle<nEle&&!found;jEle++) {
												    	found = Codes[iDim][jEle].equals(newCodes[iDim].get(index));
												    	if (found) subkeyIndeces[iSymbol][iDim].put(iSetEle,jEle);
													}
													if (!found) {
												    	Codes[iDim][nEle]=newCodes[iDim].get(index);	 
									 					codesLen[iDim] =java.lang.Math.max(codesLen[iDim],Codes[iDim][nEle].length());
									 					dimSize[iDim] = nEle+1+(addStats?AgpDataCube.MAXSTATS:0); 
														subkeyIndeces[iSymbol][iDim].put(iSetEle,nEle++);
													} 
													empty=false;
												}  else 
													if (filterMode[iDim]== REPLACE_OR_KEEP) {
														 Codes[iDim][nEle]=curCode;
														 codesLen[iDim] =java.lang.Math.max(codesLen[iDim],curCode.length());
														 dimSize[iDim] = nEle+1+(addStats?AgpDataCube.MAXSTATS:0); 
													   	subkeyIndeces[iSymbol][iDim].put(iSetEle,nEle++);
													   	empty=false;
												    }// this would drop unselected sectors  
												  else {
													  subkeyIndeces[iSymbol][iDim].remove(iSetEle);
												      dimSizeChanged=true;
												  }
									     }
									}
								}
								curCode = null;
							} else {
								subkeyIndeces[iSymbol][iDim].remove(iSetEle);
							}
						}
						gdxio.DataReadDone();
						gdxio.Close();
						// A file with no element passing the filters in this dimension stops the
						// whole load.
						if (empty){
							JOptionPane.showMessageDialog(null,"The file "+fileName+ " does not comprise any data for your filters");
							return;
						}

					}
				}
				}
			}
			uniqueCodes.clear();
		}
		// The varPos dimension maps positions 0 to 5 to themselves for every symbol and uses the
		// varPos labels as codes.
		if (isVar) {
			dimSize[nFileDims] = GdxParam.varPos.length;
			if (addStats) dimSize[nFileDims] = dimSize[nFileDims]+AgpDataCube.MAXSTATS;
			Codes[nFileDims] = new String[dimSize[nFileDims]];
			for (iSymbol=0;iSymbol<nSymbol;iSymbol++) {
			   subkeyIndeces[iSymbol][nFileDims] = new HashMap<Float,Long> ();
			}						
			iEle=0;
			for (String s: varPos) {
				for (iSymbol=0;iSymbol<nSymbol;iSymbol++)
					subkeyIndeces[iSymbol][nFileDims].put(iEle,iEle);
				Codes[nFileDims][iEle++] = s;
				codesLen[nFileDims] =java.lang.Math.max(codesLen[nFileDims],s.length());
			}
		}

		// reducing dimSize if symbols are linked and linked
		// dimensions are filtered by the user
		if (dimSizeChanged) {
			// After filters removed elements, each dimension is recounted as the number of
			// distinct positions still in use across all symbols; the code relies on
			// AgpHashTable.get returning 0 for an absent key.
			for (int iDim=0;iDim<nFileDims;iDim++) {
			   for (iSymbol=0;iSymbol<nSymbol;iSymbol++) {
				   dimSize[iDim] = Math.max(dimSize[iDim],subkeyIndeces[iSymbol][iDim].size());
			   }
			   AgpHashTable uniqueIndices = new AgpHashTable((int)((dimSize[iDim])*1.2),AgpHashTable.TYPE_INT);
			   // up to here dimSize corresponded to #records, to maximal non-zero entries
			   // there might be less records than #sectors!
			   dimSize[iDim] = 0;
			   for (iSymbol=0;iSymbol<nSymbol;iSymbol++) {
			      for (Iterator iterator=subkeyIndeces[iSymbol][iDim].values().iterator();iterator.hasNext();) {			   
			    	  Integer curIndex = (Integer)iterator.next();
			    	  if (curIndex!=null&&uniqueIndices.get(curIndex)==0f) {
				    	  uniqueIndices.put(curIndex,1f);
				          dimSize[iDim]++;
				        }
			      }
			   }
			   if (dimSize[iDim]==0) {
					JOptionPane.showMessageDialog(null,"Your filters led to a empty data selection,e.g. your selected regions are not comprised in the results");
					return;
				}
			   if (addStats)  dimSize[iDim] = dimSize[iDim]+AgpDataCube.MAXSTATS;
			   // Compaction may only shrink a dimension, because Codes was allocated with the
			   // earlier size.
			   if (dimSize[iDim]>Codes[iDim].length)
				   throw new Exception("Internal error, dimSize increased where it should decrease, iDim "+iDim+" "+dimSize[iDim]+" "+Codes[iDim].length);
			}
		}

		
		// Statistic names fill the last MAXSTATS positions of every dimension, including the
		// varPos and symbol dimensions.
		if (addStats) {
			for (int iDim=0;iDim<nDims;iDim++) {
				int iStat=0;
				for (AgpDataCube.stats s: AgpDataCube.stats.values()) {
					Codes[iDim][dimSize[iDim]-AgpDataCube.MAXSTATS+iStat++] = s.name();
				}
			}
		} else {
			// Without statistics every dimension keeps at least one position, so no stride becomes
			// zero.
			for (int iDim=0;iDim<nDims;iDim++) {
			   dimSize[iDim] = Math.max(1, dimSize[iDim]);
  		   } 
		}


		// Default names show the first two codes, e.g. "Dim0 (a,b,.. )".
		for (int iDim=0;iDim<nDims;iDim++){
			dimNames[iDim] = "Dim"+iDim+" (";
			for (int iCode=0;iCode<Math.min(2, dimSize[iDim]);iCode++) {
				dimNames[iDim] += Codes[iDim][iCode]+",";
			}   
			dimNames[iDim] +=".. )";
		}
		
		uniqueCodes = null;
		System.gc();

		
		// The symbol dimension is left out of the stride conversion below; its offset is added per
		// symbol as jSymbol times its stride.
		int mDims = nDims;
		if (additionalDim) mDims--;

		// In case we have filter modes or dimensions dependent on each other,
		// subkeyIndeces may have changed. Then, reread file and get hash table for storing
		// single indeces of permitted tuples, with counting the indeces based on the
		// new dimensioned tables
		if (dimSizeChanged) {
			// Reread only counts the records whose indices all survived filtering, so the hash
			// table can be sized to them.
			totrecs =0;
			for (iSymbol=0;iSymbol<nSymbol;iSymbol++) {
				gdxFile = gdxFiles[iSymbol];
				gdxio = gdxFile.getgdxio();
				fileName = gdxFile.getFileName();

				rcc = new int[1];
				gdxio.OpenRead(fileName,rcc);
				if (rcc[0]!=0){
					JOptionPane.showMessageDialog(gdxFile.getOwner(),"gdxio.OpenRead failed '"+fileName+"'");
					return;
				}
				symbolName =symbolNames[iSymbol];
				symbolNumber[0] = 0; gdxio.FindSymbol(symbolName,symbolNumber);


				if (gdxio.DataReadRawStart(symbolNumber[0],nrrecs)==0) {
					gdxio.Close();
					JOptionPane.showMessageDialog(gdxFile.getOwner(), 
					"DataReadRawStart for "+symbolName+" from "+fileName+ "failed.");
					return;
				}
				File test = new File(fileName);
				if (nrrecs[0]<1e6) {
					newLoadText = ", reread "+Math.ceil(nrrecs[0]/1000f)+" tsd data";
				} else {
					newLoadText = " reread "+(Math.ceil(nrrecs[0]/1e5f)/10d)+" mio data";
				}
				newLoadText = loadText + newLoadText + " from "+ test.getName()+" ...";
				setChanged();notifyObservers(newLoadText);

				boolean store;
				for (iRec=0;iRec<nrrecs[0];iRec++) {
					if (iTotRec++%100000==0) updateProgressBar(iTotRec);
					store = true;

					// store is true if all dim selections by user are true
					// Read one line
					if (gdxio.DataReadRaw(indeces,doubleData,afDim)==0) {
						gdxio.Close();
						JOptionPane.showMessageDialog(gdxFile.getOwner(), 
						"gdxdatareadraw for "+symbolName+" from "+fileName+ "failed, record #"+iRec);
						return;
					}
					if (nFileDims>0) { 
					   for (int iDim=afDim[0]-1;iDim<nFileDims;iDim++) {
						if (subkeyIndeces[iSymbol][iDim].get(indeces[iDim])==null) {
							store = false;
							break;
						} else {
							store = true;
						}
					   }
					}
					if (store) totrecs++;
				}
				gdxio.DataReadDone();
				gdxio.Close();

			}
		} else iTotRec*=2;

		// Strides are products of the earlier dimension sizes: sizes [3, 4, 2] give mult [1, 3,
		// 12] and last 24, so cell (2, 1, 1) gets index 2 + 3 + 12 = 17.
		long last=1;
		long[] mult = new long[nDims];
		long newTotRecs = 0; 
		for (int iDim=0;iDim<nDims;iDim++) {
		   mult[iDim]=last;
		   last= last*((long)dimSize[iDim]);
		   // With statistics the capacity grows by the largest per-dimension element count times
		   // MAXSTATS to leave room for statistic cells.
		   if (addStats&&iDim<nFileDims) {
			   for (iSymbol=0;iSymbol<nSymbol;iSymbol++) {
				   newTotRecs = java.lang.Math.max(newTotRecs,subkeyIndeces[iSymbol][iDim].size()*AgpDataCube.MAXSTATS) ;
			   }
		   }
		}
	

		
		// Capacity is records times values per record times 1.2; variables store up to six values
		// per record.
		double loadFactor = 1.2;
		
        // totrecs is the number of non zero  records in the dataset, but with removed records 		
	    totrecs += newTotRecs;
	    int recMult = 1;
	    if (isVar) recMult =   GdxParam.varPos.length;
	    
	    // Sets store element texts instead of numbers; int keys suffice while the cube size stays
	    // below Integer.MAX_VALUE, larger cubes use long keys.
	    if (isSet) {
	    	if (last<Integer.MAX_VALUE) 
				myAgpHashTable = new AgpHashTableString((int)(totrecs*recMult*loadFactor),AgpHashTable.TYPE_INT); 
		       
	        else
	    		myAgpHashTable = new AgpHashTableString((int)(totrecs*recMult*loadFactor),AgpHashTable.TYPE_LONG); 
		     
	    } else {
    	   if (last<Integer.MAX_VALUE) 
			   myAgpHashTable = new AgpHashTable((int)(totrecs*recMult*loadFactor),AgpHashTable.TYPE_INT); 
		       
	       else
	    	   myAgpHashTable = new AgpHashTable((int)(totrecs*recMult*loadFactor),AgpHashTable.TYPE_LONG); 
	     
	    }
	    
		totrecs =0;

		// Storing pass: each symbol's positions become stride offsets, then its records are read
		// again and written to the hash table.
		for (GdxParam.iSymbol=0;GdxParam.iSymbol<nSymbol;GdxParam.iSymbol++) {
			int jSymbol=0;
			// Position of this symbol in the symbol dimension; an unknown code falls back to
			// position 0.
			if (additionalDim) jSymbol = addDimCodes.indexOf(symbolCodes[GdxParam.iSymbol]);
			if (jSymbol==-1) jSymbol = 0;
			gdxFile = gdxFiles[GdxParam.iSymbol];
			fileName = gdxFile.getFileName();
            gdxio = gdxFile.getgdxio();
			// Positions are replaced in place by position times stride, turning the Integer values
			// into Long; each symbol has its own maps, so each is scaled only once.
			for (int iDim=0;iDim<mDims;iDim++){   // all dim but the last if add. dim
				for (Iterator iterator=subkeyIndeces[GdxParam.iSymbol][iDim].keySet().iterator();iterator.hasNext();) {
					Integer setEle = (Integer)iterator.next();
					Integer curIndex = (Integer)subkeyIndeces[GdxParam.iSymbol][iDim].get(setEle);
					if (curIndex!=null) 
						subkeyIndeces[GdxParam.iSymbol][iDim].put(setEle,curIndex*mult[iDim]);
				}
			}

			rcc = new int[1];
			gdxio.OpenRead(fileName,rcc);
			if (rcc[0]!=0){
				gdxio.Close();
				JOptionPane.showMessageDialog(gdxFile.getOwner(),
				"gdxOpenRead failed '"+fileName+"'");return;
			}
			symbolName =symbolNames[GdxParam.iSymbol];

			symbolNumber= new int[1]; symbolNumber[0]=0;
			gdxio.FindSymbol(symbolName,symbolNumber);
			// The file was reopened, so the filters are registered again before a filtered read.
			if (useGdxFilter) {
				registerFilter(gdxio);
				if (gdxio.DataReadFilteredStart(symbolNumber[0],FILT,nrrecs)==0) {
					JOptionPane.showMessageDialog(gdxFile.getOwner(), 
					"DataReadFilteredStart for "+symbolName+" from "+fileName+ "failed.");
					gdxio.Close();
					return;
				}
			} else {
				if (gdxio.DataReadRawStart(symbolNumber[0],nrrecs)==0) {
					gdxio.Close();
					JOptionPane.showMessageDialog(gdxFile.getOwner(), 
					"DataReadRawStart for "+symbolName+" from "+fileName+ "failed.");
					return;
				}
			}
			File test = new File(fileName);
			if (nrrecs[0]<1e6) {
				newLoadText = ", store "+Math.ceil(nrrecs[0]/1000f)+" tsd data";
			} else {
				newLoadText = " store "+(Math.ceil(nrrecs[0]/1e5f)/10d)+" mio data";
			}
			newLoadText = loadText + newLoadText + " from "+ test.getName()+" ...";
			setChanged();notifyObservers(newLoadText);
			boolean store = true;
			String[] elemTexts = new String[1]; int[] elemTypes =new int[1];
			long[] lstIndex = new long[nDims];
		    proceed=1;
			long index=0,jIndex=0;
			for (iRec=0;iRec<nrrecs[0]&&proceed==1;iRec++) {
				if (useGdxFilter) {
					proceed = gdxio.DataReadMap(iRec,indeces,doubleData,afDim);
					if (proceed<0){
						gdxio.Close();
						JOptionPane.showMessageDialog(gdxFile.getOwner(),"gdxio.DataReadMap for "+		symbolName+" from "+fileName+ "failed, record #"+iRec);
						return;
					}
				} else {
					if (gdxio.DataReadRaw(indeces,doubleData,afDim)==0) {
						gdxio.Close();
						JOptionPane.showMessageDialog(gdxFile.getOwner(), 
						"gdxdatareadraw for "+symbolName+" from "+fileName+ "failed, record #"+iRec);
						return;
					}
				}
				if (iTotRec++%100000==0) updateProgressBar(iTotRec);

				// After compaction the full index is recomputed for every record, and a record
				// with any removed index is skipped.
				if (dimSizeChanged&&proceed==1) {
					index=0;
					store=true;
					for (int iDim=0;iDim<nFileDims&&store;iDim++) {
						Long subIndex = (Long)subkeyIndeces[GdxParam.iSymbol][iDim].get(indeces[iDim]);
						if (subIndex==null) {
							store = false;
							break;
						}
												
						index += subIndex;
					}
				} else {
//			Create index for hash			
					if (proceed==1)
					if (nFileDims!=0){
						// lstIndex[k] keeps the running sum up to dimension k of the previous
						// record; when only the third index changes, the sum restarts from
						// lstIndex[1].
						if (afDim[0]>1) index = lstIndex[afDim[0]-2]; else index = 0;
						for (int iDim=afDim[0]-1;iDim<nFileDims;iDim++) {
							index += (Long)subkeyIndeces[GdxParam.iSymbol][iDim].get(indeces[iDim]);
							lstIndex[iDim] = index;
						}
					} else { index = 0;}
				}

			    // Index without the symbol offset, the base for the varPos offsets below.
			    jIndex = index;		    
				if (additionalDim)
					index = index +(jSymbol*mult[nDims-1]);

				//	 put in hash only if sensible / or allowed by filter
				if (store&&proceed==1) { 

					totrecs++;

					// For sets the value field holds an element text number; without a text,
					// records of sets with more than one dimension are stored as "x" and
					// one-dimensional ones are not stored.
					if (isSet) {
						int elemIndex = (int) doubleData[0];
						String s = null;
						if (gdxio.GetElemText(elemIndex,elemTexts,elemTypes)!=0) {							
							s = elemTexts[0];
						} else if (nFileDims>1)  {
							s="x";

						}
						           
						if (s!=null&&((AgpHashTableString)myAgpHashTable).put(index,s)==-1) {
							hashTableFullErr(symbolName, fileName, iRec, totrecs,gdxFile.getOwner());
							return;
						}
					} else {

						if (gdxFile.isHasAcronyms()) {
							String acronymText = gdxFile.getAcronymText(doubleData[0]);
							if(acronymText!=null) doubleData[0]=doubleData[0]/1e270;
						}
						float value;
						// A direct cast would overflow to infinity, so this value is stored as the
						// smallest positive float instead.
						if (doubleData[0]==5e300) // GAMS special value
							value = Float.MIN_VALUE;               // stored as Float.MIN_VALUE
						else value = (float) doubleData[0];
                        if ((value< 1e20)) xMax =java.lang.Math.max(xMax,value);
                        if ((value> -1e20)) xMin =java.lang.Math.min(xMin,value);

						// put returns -1 when the table is full; the load then stops after
						// reporting sizes.
						if (myAgpHashTable.put(index,value)==-1) {
							hashTableFullErr(symbolName, fileName, iRec, totrecs, gdxFile.getOwner());
							return;
						}

						// The remaining value fields go to the varPos positions of the same cell;
						// zero fields are not stored.
						if (symbolType[GdxParam.iSymbol]==VARIABLE||symbolType[GdxParam.iSymbol]==EQUATION)
							for (int pos=1;pos<dimSize[nFileDims];pos++) {
								value=(float) doubleData[pos];
								if (value!=0.0) {
			                        if ((value<1e20)) xMax =java.lang.Math.max(xMax,value);
			                        if ((value> -1e20)) xMin =java.lang.Math.min(xMin,value);
									long varIndex = jIndex+(Long)subkeyIndeces[GdxParam.iSymbol][nFileDims].get(pos);
									if (additionalDim) varIndex = varIndex +(jSymbol*mult[nDims-1]);
									if (myAgpHashTable.put(varIndex,value)==-1) {
										hashTableFullErr(symbolName, fileName, iRec, totrecs, gdxFile.getOwner());
										return;
									}
								}
							}
						
				     }
				}

			}
			gdxio.DataReadDone();
			gdxio.Close();
		}

		// Releases the element maps once values are stored; nothing after this reads them.
		for (iSymbol=0;iSymbol<nSymbol;iSymbol++) {
		    for (int iDim=0; iDim<nFileDims;iDim++) {
			    subkeyIndeces[iSymbol][iDim] = null;
		    }
		    subkeyIndeces[iSymbol] = null;
		}
		subkeyIndeces = null;
		gdxFile = null;
		gdxio = null;


		// false signals the end of the load to observers, and the blank text clears the status.
		setChanged();notifyObservers(false);
		setChanged();notifyObservers(" ");
		loadedFileDims = nFileDims;
		isLoaded = true;

	}
	/**
	 * Reports a full hash table on the error stream and in a dialog, with the table's size and
	 * length and the number of records stored so far.
	 */
	private void hashTableFullErr(String symbolName, String fileName, int iRec, long totrecs,Component owner) {
		System.err.println("gdxdatareadraw for "+symbolName+" from "+fileName+ "failed, hash table full record #"+iRec+
				"size = "+myAgpHashTable.getSize()+" ("+myAgpHashTable.getLength()+") "+totrecs);
		JOptionPane.showMessageDialog(owner, 
				"gdxdatareadraw for "+symbolName+" from "+fileName+ "failed, hash table full record #"+iRec+
				"size = "+myAgpHashTable.getSize()+" ("+myAgpHashTable.getLength()+") "+totrecs);
	}


	/**
	 * Sends the current record count as an Integer to observers of the progress bar.
	 */
	protected void updateProgressBar(int newValue) {
		setChanged();notifyObservers(newValue);
	}



	/**
	 * Returns the internal arrays, so changes by callers such as linkGdxToSets show up here.
	 */
	public int[] getCodesLen() {
		return codesLen;
	}

	public int[] getKeysLen() {
		return keysLen;
	}
	/**
	 * Dense copy over the file dimensions only: dimension sizes [3, 4] give 12 values, value i
	 * being the cell with linear index i and position 0 in every later dimension.
	 */
	public float[] getX() {
		int size = 1;
		
		for (int iDim = 0; iDim < loadedFileDims; iDim++) size *= dimSize[iDim];
		
		
		float[] values = new float[size];
		for (int i = 0; i < size; i++)  values[i] = myAgpHashTable.get(i);
		return values;
	}

	public AgpHashTable getAgpHashTable() {
		return myAgpHashTable;
	}


	public String[][] getCodes() {
		return Codes;
	}
	

	public String[][] getKeys() {
		return Keys;
	}
		
	public String[] getDimNames() {
		return dimNames;
	}

	/**
	 * Out-of-range dimensions are ignored.
	 */
	public void setDimName(String myName, int iDim) {
		if (iDim>=0&&iDim<nDims) dimNames[iDim] = myName;
		return;
	}

	public int[] getDimSize() {
		return dimSize;
	}

	public int getnDims() {
		return nDims;
	}

	public float getxMax() {
		return xMax;
	}

	public float getxMin() {
		return xMin;
	}

    
	public boolean getIsLoaded () {
		return isLoaded;
	}

	public boolean isSortCodeLists() {
		return sortCodeLists;
	}

	/**
	 * Static, so it applies to every load started afterwards.
	 */
	public static void setSortCodeLists(boolean sortCodeLists) {
		GdxParam.sortCodeLists = sortCodeLists;
	}
	
	/**
	 * For each file dimension with a prefix or suffix mode, collects the matching element numbers
	 * of the current symbol's file (chosen by the static iSymbol), registers them as a UEL map and
	 * as filter number 123 plus the dimension. Replace modes and dimensions without matches keep
	 * -2.
	 */
	private void registerFilter (gdx gdxio) {
		
		useGdxFilter = false;
		
		// One entry longer than the file dimensions, and at least two.
		FILT = new int[Math.max(1, nFileDims)+1];       // one more than dims
		int Filternumber=123;
		for (int iDim = 0;iDim<nFileDims;iDim++) {
			FILT[iDim] = -2;
			if (filterMode==null) continue;
			if (filterMode[iDim]==STARTS_WITH||filterMode[iDim]==ENDS_WITH||filterMode[iDim]==STARTS_AND_ENDS_WITH) {
				Vector<Integer> uels = new Vector<Integer>();
				Vector<String> codes = new Vector<String>();   
				
				for (int i=0;i<gdxFiles[iSymbol].getnSetElements() ;i++) {
					String curCode =gdxFiles[iSymbol].getSetElement(i);
					boolean found = false;
					for (String curFilter : filterCodes[iDim]) {
						if (!found) {
						 if (filterMode[iDim]==STARTS_WITH&&curCode.startsWith(curFilter)) found = true;
						 if (filterMode[iDim]==ENDS_WITH  &&curCode.endsWith(curFilter))   found = true;
						 if (curCode.startsWith(curFilter)&&curCode.endsWith(curFilter))   found = true;
						}
						
				     }
					if (found) {
						uels.add(i);
						codes.add(curCode);
					}
				}
				// No matching element leaves the dimension without a gdx filter.
				if (uels.size()==0) continue;

				if (gdxio.UELRegisterMapStart()!=1) {
					System.err.println("UELRegisterMapStart failed");
					return;
				}
				int pos=0;
				for (Integer uel : uels) {
					if (gdxio.UELRegisterMap(uel,codes.get(pos++))!=1) 
						System.out.println("Error register");
				}
				if (gdxio.UELRegisterDone()!=1) System.out.println("Error register done");
								
				FILT[iDim] = Filternumber+iDim;
				if (gdxio.FilterRegisterStart(FILT[iDim])==1) {
			        for (Integer uel : uels) {
			        	if (gdxio.FilterRegister(uel)!=1) System.err.print("Error register filter ");
					}
				    gdxio.FilterRegisterDone();
					useGdxFilter=true;
				}
			} else {
				FILT[iDim]=-2;
			}
		}
		// GDX filtering is only used with the 64 bit library
		String[] msg = new String[1];
		// Filters are registered first, but they are used only when the library version string
		// contains "_64".
		gdxio.GetDLLVersion(msg);
		if (!msg[0].contains("_64")) useGdxFilter = false;

	}


	

	/**
	 * Keys are acronym values divided by 1e270 and narrowed to float, matching the stored cell
	 * values.
	 */
	public HashMap<Float, String> getAcronyms() {
		return acronyms;
	}
}
