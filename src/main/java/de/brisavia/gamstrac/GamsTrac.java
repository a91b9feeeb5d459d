/*
 * A Swing panel for browsing a converted GAMS model: it loads a converter listing with its
 * dictionary, up to maxGdxFiles GDX files, and a GAMS source or reference file, then lays out
 * internal frames for equations, variables, includes and GDX symbols on a desktop pane. initialize
 * is the entry point. It resets the lists, parses the input through ConvertParser, builds
 * short-to-long name maps, opens the GDX files, creates the frames and fills the selection lists.
 * mouseClicked turns a caret offset in a rendered text into a symbol name through position maps
 * built while rendering, then selects that symbol and links the lists to it. actionPerformed
 * narrows the lists from the combo boxes, and the processEquUpdates/processVarUpdates flags stop
 * these programmatic selections from feeding back into updates.
 */
package de.brisavia.gamstrac;

import com.gams.api.gdx;

import de.brisavia.GUIElements.AgpDesktopManager;
import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.GUIElements.AgpGrayTitledBorder;
import de.brisavia.builddoc.Builddoc;
import de.brisavia.builddoc.GamsObject;
import de.brisavia.builddoc.GamsSourceFile;
import de.brisavia.gdxio.GdxFile;
import de.brisavia.ggig.HelpSystem;
import de.brisavia.scen.AgpCodeSnippetTreeCellRenderer;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpDataViewHelperFunctions;
import de.brisavia.tableView.AgpSpread;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicInternalFrameTitlePane;
import javax.swing.plaf.basic.BasicInternalFrameUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Handles three kinds of event: mouse clicks on the rendered texts, combo box actions from the
 * selection frame (processSelection only acts on JComboBox sources), and "new agpspread" property
 * changes carrying a fresh spreadsheet view.
 */
public class GamsTrac extends JPanel implements MouseListener, ActionListener, PropertyChangeListener {     

	private static final long serialVersionUID = -6797128129568281903L;
	
	/**
	 * Long variable names, index-aligned with variableShortNames; initialize replaces this with
	 * the parser's vector, so the two always come from the same parse.
	 */
	private Vector<String> variableNames=new Vector<String>();
    /**
     * Model-side equation names filled by loadEquations; initialize sets it to null when no
     * convert file is given, and that null is what skips every equation view.
     */
    private Vector<String> equationNames;
	Vector<String> variableShortNames=new Vector<String>();
	
	/**
	 * Grows by one name each time parseEquation renders an equation, and is reset only in
	 * initialize.
	 */
	private Vector<String> parsedEquations; 
	
	/**
	 * Upper-cased base names (text before any "(") of equations and variables, collected in
	 * loadEquations and initialize.
	 */
	HashSet<String> equationNamesDef=new HashSet<String>();
	HashSet<String> variableNamesDef=new HashSet<String>();

    
    /**
     * Parallel to dimNames: entry 0 holds variable base names, entry 1 equation base names, and
     * each later entry holds the index elements found at one index position; every set starts with
     * "*".
     */
    Vector<Vector<String>> dimSets=new Vector<Vector<String>>();
    Vector<String> dimNames=new Vector<String>();
    
    /**
     * Lower-cased symbol id to GamsObject from the reference file; read only when hasRefFile is
     * true.
     */
    private HashMap<String,GamsObject> builddocIds;
	
	/**
	 * Static, so one gdx handle is created on first use and shared by all instances and every
	 * GdxFile opened.
	 */
	private static gdx gdxJava;
	static final int maxGdxFiles=5;
	/**
	 * Filled from index 0 without gaps by iniGdxFile; gdxFiles[0] is the only file consulted for
	 * long symbol names.
	 */
	GdxFile[] gdxFiles=new GdxFile[maxGdxFiles];
	ConvertParser convertParser=new ConvertParser();
	
	/**
	 * Caret offset in the equation text to the long variable name shown there, built by
	 * parseEquation and cleared at the start of each updateEquView.
	 */
	private HashMap<Integer,String> caretToVarNamesHashMap=new HashMap<Integer,String>();
	/**
	 * Read in mouseClicked for clicks in the variable frame's text; the value found is used as a
	 * variable name and looked up in varsToEqu.
	 */
	HashMap<Integer,String> caretToEquNamesHashMap=new HashMap<Integer,String>();
	/**
	 * These maps are keyed by file name (the name of the tab component) and map a caret offset in
	 * that file's tab to a variable, equation, GDX symbol or include name.
	 */
	HashMap<String,HashMap>fileToVarHash=new HashMap<String,HashMap>();
	HashMap<String,HashMap>fileToEquHash=new HashMap<String,HashMap>();
	HashMap<String,HashMap>fileToSymbolHash=new HashMap<String, HashMap>();
	HashMap<String,HashMap>fileToIncludeHash=new HashMap<String, HashMap>();
	/**
	 * File name to a map of line number to caret offset, used to scroll to and highlight a
	 * referenced line.
	 */
	HashMap<String,HashMap>lineToCaretHash=new HashMap<String,HashMap>();
	/**
	 * Lower-cased file name, including any "IF EXIST " or GDX action prefix, to its node in the
	 * include tree.
	 */
	HashMap<String,DefaultMutableTreeNode>fileToNode=new HashMap<String,DefaultMutableTreeNode>();
	
	/**
	 * Converter short name (tokens starting with "x") to its index in variableNames; parseEquation
	 * and parseAllEquations use it to turn tokens into long names.
	 */
	private HashMap<String,Integer>shortVarPosHashMap;
	HashMap<String,Integer>longVarPosHashMap;
	
	
	/**
	 * Upper-cased variable name to its index in the sorted varNameList; those indices are passed
	 * to varNameJList as selection indices.
	 */
	private HashMap<String,Integer>sortedVarPosHashMap;
	
	/**
	 * Upper-cased equation name to its index in the sorted equNameList, used the same way for
	 * equNameJList.
	 */
	private HashMap<String,Integer>sortedEquPosHashMap;
	
	/**
	 * Long variable name to the equations whose bodies mention it; an equation appears once per
	 * occurrence, so repeats are possible.
	 */
	private HashMap<String, Vector<String>>varsToEqu;
	private GamsFileParser gamsFileParser=new GamsFileParser();
	JFrame frame;

	JDesktopPane myDesktopPane;
	JInternalFrame gamsFrame;
	JInternalFrame treeFrame;
	JInternalFrame gdxFrame;
	VarFrame varFrame;
	SelectionFrame selFrame;
	OptionsFrame optFrame;
	RefFrame refFrame;
	JInternalFrame equFrame;
	
	FileFrame fileFrame;
	JInternalFrame gdxSymbolTableFrame;

	private DefaultMutableTreeNode top;
	
	AgpGDXViewer agpGDXViewer;
	boolean useGDX=true;
	static AgpCapriIniFile agpCapriIniFile;
	
	/**
	 * Runs without an ini file and with GDX handling off.
	 */
	public GamsTrac(JFrame frame){
		constructor(frame,null,false);
	}
	
	/**
	 * Registers the help page on the root pane, then builds with GDX handling on.
	 */
	public GamsTrac(JFrame frame, AgpCapriIniFile agpCapriIniFile,final AgpGUIInterface agpCapriGuiFrame){
		HelpSystem.registerHelp(frame.getRootPane(),
		"jars//GGIG_user_guide.pdf#Utilities: Equation and variable viewer");
		constructor(frame,agpCapriIniFile,true);
	}
	
	public GamsTrac(JFrame frame, AgpCapriIniFile agpCapriIniFile, boolean useGdx){
		constructor(frame,agpCapriIniFile,useGdx);
	}
	
	/**
	 * Shared body of the constructors. The GDX viewer and menu bar are created first, then the
	 * frame is sized to 90 % of the screen and the desktop pane is built. The ini file goes into a
	 * static field, so all instances see the one passed last. Of the internal frames only
	 * fileFrame is made visible here; the selection, options and reference frames are added for
	 * later use.
	 */
	private void constructor(JFrame frame, AgpCapriIniFile agpCapriIniFile, boolean useGDX){
		this.useGDX=useGDX;
		this.frame=frame;
		GamsTrac.agpCapriIniFile=agpCapriIniFile;
		agpGDXViewer=new AgpGDXViewer(this.frame,this,agpCapriIniFile);
			
		Menubar menubar = new Menubar(this);
		frame.setJMenuBar(menubar);
				
		//get the size of the screen
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension screen = tk.getScreenSize();

		//make the JFrame use 90 % of the screen
		int fw = (int) (screen.getWidth() * .9);
		int fh = (int) (screen.getHeight() * .9);

		frame.setPreferredSize(new Dimension(fw, fh));
		frame.setSize(fw, fh);

		//create a MDI desktopmanager
		myDesktopPane = new JDesktopPane();

		myDesktopPane.setBackground(AgpGUIColors.creme);
		myDesktopPane.setPreferredSize(new Dimension(2000,2000));
		myDesktopPane.updateUI();
		myDesktopPane.setVisible(true);

		
		fileFrame=new FileFrame(frame,this);
		
		myDesktopPane.add(fileFrame);
		fileFrame.setVisible(true);
		
		

		//add the desktoppane to the frame

		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(myDesktopPane);
		frame.add(contentPanel);

		// Packing lays out the desktop pane so it has a real size, which buildInternalFrames reads
		// to place every frame.
		frame.pack();
		
		selFrame=new SelectionFrame(this);
		myDesktopPane.add(selFrame);
		
			
		optFrame=new OptionsFrame(this);
		myDesktopPane.add(optFrame);
		
		refFrame=new RefFrame(this);
		myDesktopPane.add(refFrame);
		
		
	}
		
	/**
	 * Sorted names backing the two JLists; their indices are the ones used with
	 * setSelectedIndices.
	 */
	List<String> varNameList=new ArrayList<String>();
	List<String> equNameList=new ArrayList<String>();
	
	/**
	 * Equation name to its full body text, header and ".." included.
	 */
	private HashMap<String,String> equations;
	JList<String>  equNameJList, varNameJList;
	private JEditorPane equTextArea;
	JTabbedPane tabbedGamsFilePane;

	boolean useEquationIndents=false;
	boolean useSmallFont=false;

	
	
	/**
	 * Caps how many selected equations updateEquView renders in one pass.
	 */
	private int maxEquationsOutputted=100;
	int maxVariablesOutputted=1000;
	
	/**
	 * Cleared while the equation list selection is set in code, so updateEquView and
	 * setSelectedGdxSymbol return at once during that change.
	 */
	private boolean processEquUpdates=true;
	boolean processVarUpdates=true;
	
	/**
	 * Variable to show in bold in the equation view; null means none, and then no term is dimmed.
	 */
	String curSelectedVar=null;
	
	/** Takes the equation and variable frames off the desktop and sets both fields to null. */
	private void dropEquationFrames(){
		if (varFrame!=null) {
			myDesktopPane.remove(varFrame);
		}
		if (equFrame!=null){
			myDesktopPane.remove(equFrame);
		}
		varFrame=null;
		equFrame=null;
	}
	
	/**
	 * Places all frames below a 150 px top strip. h1 is 60 % of the remaining height when a
	 * convert file is given, else all of it. Example on a 2000 x 1150 desktop with GAMS and GDX:
	 * h1 = round(1000 * 0.6) = 600, the tree gets w1 = 300, and the GAMS and GDX frames each get
	 * round(1700 / 2) = 850, with GDX at x = 1150. The equation frames then take the 400 px below.
	 * Each old frame is removed before its replacement, so repeated loads do not stack frames.
	 */
	private void buildInternalFrames(String convertFile, String gamsFile, String refFile){
		
		
		String fileName=null;
		if (gamsFile !=null){
			fileName=fileIsValid(gamsFile);
		}
		boolean hasGams=fileName !=null;
		
		int w1=0;
		int w2=0;
		int h1=Math.round((myDesktopPane.getHeight()-150)*0.6f);
		if (convertFile==null){
			h1=myDesktopPane.getHeight()-150;
		}
		
		
		
		int w3;
		if (hasGams){
			
			w1=Math.round(myDesktopPane.getWidth()*0.15f);

			// After a reference file, loadRefFile has already set top to the include tree root;
			// otherwise the tree is a single node named by gamsFile.
			if  (refFile==null) {
				top= new DefaultMutableTreeNode(gamsFile);
			}
			JTree tree=new JTree(top);
			ToolTipManager.sharedInstance().registerComponent(tree);
			AgpCodeSnippetTreeCellRenderer renderer=new AgpCodeSnippetTreeCellRenderer();
			tree.setCellRenderer(renderer);
			// Pressing on a row passes the node's text and the click count to loadTreeNode.
			MouseListener ml = new MouseAdapter() {
			     public void mousePressed(MouseEvent e) {
			         int selRow = tree.getRowForLocation(e.getX(), e.getY());
			         TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
			         if(selRow != -1) {
			             loadTreeNode(selPath.getLastPathComponent().toString(),e.getClickCount());
			         }
			     }
			 };
			 tree.addMouseListener(ml);
			
			JScrollPane sp=new JScrollPane (tree,
					  			  JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                  JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			
			if (treeFrame !=null){
				myDesktopPane.remove(treeFrame);
			}
			treeFrame= new JInternalFrame("Gams includes", true, false, true, true);
			treeFrame.setSize(w1,h1);
			treeFrame.setLocation(0, 150);
	
		    treeFrame.getContentPane().add(sp);

			treeFrame.setVisible(true);
			myDesktopPane.add(treeFrame);
					

			
			w2=Math.round(myDesktopPane.getWidth()*0.85f/2);
			w3=w2; 
			if (gamsFrame !=null){
				myDesktopPane.remove(gamsFrame);
			}
			gamsFrame = new JInternalFrame("Gams", true, false, true, true);
			gamsFrame.setSize(w2,h1);
			gamsFrame.setLocation(w1, 150);
			
			tabbedGamsFilePane=new JTabbedPane();
			gamsFrame.getContentPane().add(tabbedGamsFilePane);
		
			
			gamsFrame.setVisible(true);
			myDesktopPane.add(gamsFrame);
			
		} else {
			// Without a GAMS file the GDX frame gets the whole width; it is halved below because
			// w1 + w2 is 0, and the symbol table frame goes beside it.
			w3= Math.round(myDesktopPane.getWidth());
			
			if (gamsFrame!=null){
				gamsFrame.setVisible(false);
			}
			if (treeFrame !=null){
				treeFrame.setVisible(false);
			}
			
			
		}

		
		if (useGDX) {
			if (gdxFrame !=null){
				myDesktopPane.remove(gdxFrame);
			}
			gdxFrame = new JInternalFrame("Symbol from GDX", true, false, true, true);
			if ((w1 + w2) == 0){
				w3=w3/2;
			}
			gdxFrame.setSize(w3,h1);
			gdxFrame.setLocation(w1 + w2, 150);
			myDesktopPane.setDesktopManager(new AgpDesktopManager(gdxFrame));
			myDesktopPane.add(gdxFrame);
			
			if (gdxSymbolTableFrame!=null){
				myDesktopPane.remove(gdxSymbolTableFrame);
			}
			// With a GAMS file the symbol table frame takes the GDX frame's place and size and is
			// sent back, so both frames overlap.
			gdxSymbolTableFrame=new GdxTableFrame(this.frame,gdxFiles,agpGDXViewer);
			if ((w1 + w2) == 0){
				gdxSymbolTableFrame.setLocation(w3, 150);
			} else {
				gdxSymbolTableFrame.setLocation(gdxFrame.getLocation());
			}
			gdxSymbolTableFrame.setSize(gdxFrame.getSize());
			gdxSymbolTableFrame.toBack();
			myDesktopPane.add(gdxSymbolTableFrame);
			
		}
		if (convertFile !=null){
			int w=myDesktopPane.getWidth()/2;
			int h=myDesktopPane.getHeight()-150;
			// The equation frames share the space below the top row; with neither GAMS nor GDX
			// frames they take the full height below the strip.
			if (((hasGams)) || (useGDX)){
				h=h-h1;
			}
			equTextArea=new JEditorPane("text/html","");
						
			equTextArea.setPreferredSize(new Dimension(w,h));
			equTextArea.addMouseListener(this);
			        
			equTextArea.setEditable(false);
			
			JScrollPane sp=new JScrollPane (equTextArea,
					  JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
					  JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			
			// Old equation frames are dropped before new ones are made. equFrame stays hidden
			// until initialize shows it after loading.
			dropEquationFrames();
			equFrame = new JInternalFrame("Equations", true, false, true, true);
			equFrame.getContentPane().add(sp);
			
			
			equFrame.setVisible(false);
			equFrame.setSize(w,h);
			equFrame.setLocation(0,h1+150);
			myDesktopPane.add(equFrame);
			varFrame=new VarFrame(this,h,w,h1+150);
						
		} else {
			dropEquationFrames();
		}
		
			
		
		
	}
	

	/**
	 * Builds varsToEqu by scanning each equation body after its "..". The tokenizer returns
	 * operators and brackets as tokens, so in "e1.. x1 + 2*x2 =E= 0" the tokens x1 and x2 are
	 * found and mapped through shortVarPosHashMap to long names. If a body has no "..", indexOf
	 * gives -1 and the scan starts at the body's second character. The method needs equationNames,
	 * equations and the short name map, so it runs after initialize has built them.
	 */
	private void parseAllEquations(){
		
		varsToEqu=new HashMap<String,Vector<String>>();
		for (String equationName:equationNames){
			String curEqu= equations.get(equationName);
			int posDoublePoint=curEqu.indexOf("..");
			
			StringTokenizer st=new StringTokenizer(curEqu.substring(posDoublePoint+2)," -+*/(),",true);
			while (st.hasMoreTokens()){
				String tok=st.nextToken().trim();
				if (tok.startsWith("x")){
					Integer iVar=shortVarPosHashMap.get(tok);
					if (iVar != null){
						String variableName=variableNames.get(iVar);
						Vector<String> myEquations=varsToEqu.get(variableName);
						if (myEquations==null){
							myEquations=new  Vector<String>();
							varsToEqu.put(variableName,myEquations);
						}
						myEquations.add(equationName);
					}
				}
			}
		}
	}

	/**
	 * Opens a tree node's file in a tab. Action nodes prefixed "IF EXIST" or "GDX" are ignored, as
	 * are names not in fileToNode. If fileToSymbolHash already holds the name, the tab with that
	 * title is selected; otherwise the file is parsed into a new tab, assumed to be the last one,
	 * which is selected.
	 */
	private void loadTreeNode(String node, int nClicks) {
					
			if (!node.startsWith("IF EXIST")){
			if (!node.startsWith("GDX")){
				if (fileToNode.get(node.toLowerCase())!=null){
					if (fileToSymbolHash.get(node)!=null){
						for (int i=0; i < tabbedGamsFilePane.getTabCount();i++){
							if (tabbedGamsFilePane.getTitleAt(i).equals(node)){
								tabbedGamsFilePane.setSelectedIndex(i);
							}
						}
						return;
					}
				try {
					gamsFileParser.parseFile(this,node,fileToNode.get(node.toLowerCase()));
					
					tabbedGamsFilePane.setSelectedIndex(tabbedGamsFilePane.getTabCount()-1);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			}
			}
	}

	HashSet<String> gdxSymbols=new HashSet<String>();
	private int nGdxFiles;
	boolean hasRefFile;
	private String curSymbolName;
	private String longSymbolName;
	
	/**
	 * Opens each given GDX file that exists as a regular file, packing the opened ones into
	 * gdxFiles from index 0 and counting them in nGdxFiles. Files from an earlier load are
	 * finalized first. gdxSymbols gets the upper-cased names of symbols with at least one
	 * dimension, so scalars are left out.
	 */
	private void iniGdxFile(String[] gdxFileNames){
		
		if (gdxJava==null){
			gdxJava=new gdx();
			String[] msg=new String[1];

			gdxJava.CreateD(".", msg);
		}
		
		for (GdxFile gdxFile: gdxFiles){
			if (gdxFile != null) {
				gdxFile.finalize();
			}
		}
		gdxFiles=new GdxFile[maxGdxFiles];
		gdxSymbols=new HashSet<String>();
		nGdxFiles=0;
		for (String gdxFileName:gdxFileNames){
			if (gdxFileName != null){
				File test=new File(gdxFileName);
				if (test.exists() && test.isFile()){
					gdxFiles[nGdxFiles]=new GdxFile(gdxFileName,frame,gdxJava);
			
					if (gdxFiles[nGdxFiles] != null){
						for (String s:gdxFiles[nGdxFiles].getSymbolNames()){
							if (gdxFiles[nGdxFiles].getDimsForSymbolName(s) > 0 ){
								gdxSymbols.add(s.toUpperCase());
							}
						}
						nGdxFiles++;
					}
				}
			}
		}
	}


	/**
	 * Renders one equation as HTML and records, for every variable shown, the caret offsets it
	 * covers in the rendered plain text. The header is red and, with GDX, carries the long name
	 * from the first GDX file. A "+" or "-" starts a new term paragraph unless the previous token
	 * ends in "E", so in "1.5E-3" the tokens "1.5E", "-", "3" stay together. Each term is buffered
	 * with its caret map and flushed at the next sign or at the end, which lets a term without
	 * curSelectedVar be wrapped in a small font.
	 */
	private String parseEquation(String equName, String  curEqu){
		
		if (curEqu == null){
			return null;
		}
		int posDoublePoint=curEqu.indexOf("..");
		
		String curEquGamsName=equName;
		int posBracket=equName.indexOf("(");
		if (posBracket != -1){
			curEquGamsName=curEquGamsName.substring(0,posBracket);
		}
		String equLongName=null;
		if (useGDX && nGdxFiles>0){
			equLongName=gdxFiles[0].getLongNameForSymbolName(curEquGamsName);
		}		
		String equFullName=curEqu.substring(0,posDoublePoint);
		if (equLongName!=null){
			equFullName=equFullName+" \""+equLongName+" \"";
		}
		StringBuffer newEquation=new StringBuffer("<span style=font-family:Monospace><span color=red>"+equFullName+
				"</span> ..<p style=margin-left:15px;>");
	    // caretPos tracks the position in the rendered plain text, used to map clicks to variable names
	    caretPos+=equFullName.length()+3+1;
		 
		 // Space delimiters come back as tokens and trim to empty strings, so they add nothing to
		 // caretPos, matching HTML's collapsed spacing.
		 StringTokenizer st=new StringTokenizer(curEqu.substring(posDoublePoint+2)," -+*/(),",true);
		 StringBuffer curEquPart=new StringBuffer();
		 HashMap<Integer,String> caretPosHT=new HashMap<Integer,String>();
		 boolean found=(curSelectedVar==null);
		 String lastTok="";
		 int nBracket=0;
		 while (st.hasMoreTokens()){
			String tok=st.nextToken().trim();
			// a sign that is not part of an exponent or a bracket start begins a new line
			if (((tok.equals("-"))||(tok.equals("+"))) && (!lastTok.endsWith("E")) 
					&& (!lastTok.equals("log")) && (!(lastTok.equals("(")))){
				int indent=15;
				if (useEquationIndents){
					indent=(nBracket+1)*15;
				}
				curEquPart.append("<p style=margin-left:"+indent+"px;>");
				// Each opened paragraph counts as one character of rendered text, which keeps
				// caretPos aligned with the editor's offsets.
				caretPos++;
				if ((!found) && (useSmallFont)){
					newEquation.append("<span style=font-size:10;font-family:monospace>");
				}
				newEquation.append(curEquPart);
				caretToVarNamesHashMap.putAll(caretPosHT);
				if ((!found) && (useSmallFont)){
					newEquation.append("</span>");
				}
				found=(curSelectedVar==null);
				
				curEquPart=new StringBuffer();
				
			    caretPosHT=new HashMap<Integer,String>();
			
			}
				if (tok.startsWith("x")){
					Integer iVar=shortVarPosHashMap.get(tok);
					if (iVar != null){
						tok=variableNames.get(iVar);
						// Every variable shown is added to selectedVarIndices, so updateEquView
						// can select all variables of the rendered equations.
						selectedVarIndices.add(sortedVarPosHashMap.get(tok.toUpperCase()));
						boolean isSelected=(tok.equals(curSelectedVar));
						if ((curSelectedVar!=null) && (!found)){
							found=isSelected;
						}
						if (isSelected){
							curEquPart.append("<span style=font-family:monospace;font-weight:bold;color:blue>");
						} else {
							if ((useSmallFont)){
								curEquPart.append("<span style=font-family:monospace;color:blue;font-size:10;>");
							} else {
								curEquPart.append("<span style=font-family:monospace;color:blue;>");
							}
						}
						// A variable covers offsets caretPos+1 through caretPos+length. Example:
						// with caretPos 20 and a name of length 3, offsets 21, 22 and 23 map to it
						// and caretPos becomes 23.
						for (Integer pos=caretPos+1;pos<caretPos+tok.length()+1;pos++){
							caretPosHT.put(pos, tok);
						}
						caretPos+=tok.length();
						tok=tok+"</span>";
					} else {
						caretPos+=tok.length();
					}
				} else {
					caretPos+=tok.length();
				}
			if (tok.equals(")")){
				curEquPart.append(tok);
				nBracket--;
				// With indents, each bracket opens a paragraph indented by (depth + 1) * 15 px; at
				// depth 2 that is 45 px.
				if (useEquationIndents){
					curEquPart.append("<p style=margin-left:"+(nBracket+1)*15+";>");
					caretPos++;
				}
			} else if (tok.equals("(")){
				curEquPart.append(tok);
				nBracket++;
				if  (useEquationIndents){
					String s="<p style=margin-left:"+(1+nBracket)*15+"px;>";
					curEquPart.append(s);
					caretPos++;
				}
			} else {
				curEquPart.append(tok);			
			}
			lastTok=tok.toUpperCase();
		}
		if ((!found) && (useSmallFont)){
			newEquation.append("<span style=font-size:10>");
		}
		newEquation.append(curEquPart);
		caretToVarNamesHashMap.putAll(caretPosHT);
		if ((!found) && (useSmallFont)){
			newEquation.append("</span>");
		}
		newEquation.append("</span><p><br>");
		
		// Counts the closing paragraph so the next equation's offsets start in the right place.
		caretPos++;
		String s=newEquation.toString();
		parsedEquations.add(equName);
		return s;
	}
	
	private int caretPos;
	
	/**
	 * Re-renders the selected equations. The caret state and position map are reset first because
	 * parseEquation adds to them. nEquation counts every selected index, including those past the
	 * cap. The variables appearing in the output are selected in varNameJList with
	 * processVarUpdates cleared. The HTML is set later on the event thread, and the editor is
	 * hidden while the text is swapped.
	 */
	void updateEquView(){
		if (equTextArea==null) return;

		
		if (!processEquUpdates) {
			return;
		}
		caretPos=0;
		caretToVarNamesHashMap.clear();
		selectedVarIndices=new Vector<Integer>();
		equTextArea.setText("");
	
		
		StringBuffer s=new StringBuffer(64000);

   	    s.append("<html><head><style type='text/css'>p { padding: 0px; margin:0px}</style></head><body>");

		int nEquation=0;
		
		for (Integer i:equNameJList.getSelectedIndices()){
			if (nEquation++ < maxEquationsOutputted){
				String curEquName=equNameList.get(i);
				String curEquBody=equations.get(curEquName);
				s.append(parseEquation(curEquName,curEquBody));
			}
		}
		if (nEquation >= maxEquationsOutputted) {
			s.append("<p>Maximum number of equations ("+maxEquationsOutputted+") reached.</p>");
		}
		s.append("</body></html>");
		
		int[] ii=new int[selectedVarIndices.size()];
		int ipos=0;
		for (Integer i: selectedVarIndices){
			ii[ipos++]=i;
		}
		processVarUpdates=false;
		varNameJList.setSelectedIndices(ii);
		processVarUpdates=true;
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				equTextArea.setVisible(false);
				equTextArea.setText(s.toString());
				equTextArea.setCaretPosition(0);
				equTextArea.setVisible(true);
			}
		});
		equTextArea.setCaretPosition(0);
		varFrame.updateVarView();
	}

	private Vector<Integer> selectedVarIndices;
	
	/**
	 * Loads a new model and rebuilds the views, in this order: clear lists, store readable paths
	 * in the ini file (GDX mode only), parse converter and dictionary, build the name maps and
	 * equations, open GDX files, resolve the GAMS file (from the reference file if given), build
	 * frames, parse the GAMS file into the tree and fill the lists and dimension sets. Exceptions
	 * are printed and loading stops at that point; the cursor is still reset at the end.
	 */
	public void initialize(String convertFile, String dictFile, String[] gdxFileNames, String gamsFile, String refFile) {
		
		frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		
		dimSets.clear();
		dimNames.clear();
		varNameList.clear();
		equNameList.clear();
		convertParser=new ConvertParser();
		
		try {
			fileFrame.setIcon(true);
		} catch (PropertyVetoException e1) {
			e1.printStackTrace();
		}
		// True from the start when no convert file is wanted; otherwise it becomes true only once
		// loadEquations has returned.
		boolean convertLoaded=(convertFile==null);
		try {
			if (useGDX) {
				if (convertFile !=null){
					File fTest=new File(convertFile);
					if (fTest.exists() && fTest.canRead() && fTest.isFile()){
						agpCapriIniFile.setProperty("Convert.convertfile",convertFile);
					} 
				}
				if (dictFile !=null){
					File fTest=new File(dictFile);
					if (fTest.exists() && fTest.canRead() && fTest.isFile()){
						agpCapriIniFile.setProperty("Convert.dictfile",dictFile);
					}
				}
				
				for (int iFile=0; iFile<gdxFileNames.length; iFile++){
					if (gdxFileNames[iFile]!=null){
						File fTest=new File(gdxFileNames[iFile]);
						if (fTest.exists() && fTest.canRead() && fTest.isFile()){
							agpCapriIniFile.setProperty("Convert.gdxFile"+iFile,gdxFileNames[iFile]);
						}
					}
				}
				if (gamsFile !=null){
					File fTest=new File(gamsFile);
					if (fTest.exists() && fTest.canRead() && fTest.isFile()){
						agpCapriIniFile.setProperty("Convert.gamsfile",gamsFile);
					}
				}
			}
			
			if (convertFile !=null){
				convertParser.parseGAMS(convertFile);
			}
			if (dictFile !=null){
				convertParser.parseDict(dictFile);
			}
			
			parsedEquations=new Vector<String>();
			equationNames=new Vector<String>();
			
			variableNames=convertParser.variableNames;
			variableShortNames=convertParser.variableShortNames;
			shortVarPosHashMap=new HashMap<String,Integer>();
			int pos=0;
			
			for ( String s:variableShortNames){
				shortVarPosHashMap.put(s,pos++);
			}
			longVarPosHashMap=new HashMap<String,Integer>();
			pos=0;
			for ( String s:variableNames){
				longVarPosHashMap.put(s,pos++);
				int index=s.indexOf("(");
				if (index!=-1){
					s=s.substring(0, index);
				}
				variableNamesDef.add(s.toUpperCase());
			}
			System.out.println("load equations");
			loadEquations();
			convertLoaded=true;
	
			if (useGDX) {
				iniGdxFile(gdxFileNames);
				// Without converter variables, names come from the first GDX file, split by symbol
				// type, and go straight into the sorted lists.
				if (variableNames.size()==0 && nGdxFiles>0){
					for (String s: gdxFiles[0].getSymbolNames()){
						String type=gdxFiles[0].getTypeForSymbolName(s);
						if (type.equals("variable")){
							variableNames.add(s);
						} else if (type.equals("equation")){
							equationNames.add(s);
						}
					}
					TreeSet<String> sortedVariableNames=new TreeSet<String>(variableNames);
					varNameList.addAll(sortedVariableNames);
					TreeSet<String> sortedEquationNames=new TreeSet<String>(equationNames);
					equNameList.addAll(sortedEquationNames);
				}
			}
			
			if (convertFile==null) {
				equationNames=null;
			}
			hasRefFile=(refFile !=null);
			if (hasRefFile){
				// With a reference file the GAMS file is the reference's start file, which
				// replaces any gamsFile passed in.
				gamsFile = loadRefFile(refFile); 
			}
			if (gamsFile !=null){
				// Strips quotes and may prepend modelDir; a file that cannot be found becomes
				// null, and then no GAMS frames are built.
				gamsFile=fileIsValid(gamsFile);
			}
			buildInternalFrames(convertFile, gamsFile, refFile);
			
			
			if (gamsFile !=null){
				gamsFileParser.parseFile(this,gamsFile,top);
			}
			

			if (equationNames != null){
			
				      
				updateVarAndEquBodies();
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} 

		
			
		// Equation views of an earlier run do not match the cleared lists, so they are dropped
		// when the convert file could not be loaded.
		if (!convertLoaded) {
			dropEquationFrames();
			equTextArea=null;
			myDesktopPane.repaint();
		}
		// equFrame is non-null only when a convert file was given and loaded. parseAllEquations
		// needs the maps built above.
		if  (equFrame !=null) {
			equFrame.setVisible(true);
			
			
			varFrame.setVisible(true);
			
					
			parseAllEquations();
		
			selFrame.buildList();
		} else {
			selFrame.setSelBoxes(null);
			varNameJList.updateUI();
			equNameJList.updateUI();
		}
		frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
		
		
	/**
	 * Builds the include tree from a reference file through Builddoc, with HTML output and GDX off
	 * and modelDir as root source dir. The first parent is the start file; its name is returned
	 * and its node becomes top. On an exception the trace is printed and null is returned, leaving
	 * top as it was.
	 */
	String loadRefFile(String refFile){
		String gamsFile=null;
		// the include tree is built anew for each load
		fileToNode.clear();
		Builddoc builddoc=new Builddoc(agpCapriIniFile);
		builddoc.setHtmlOutput(false);
		builddoc.setUseGdx(false);
		builddoc.setFilesIncludesFromIncludeTreeView(new String[0]);
		builddoc.setRootSourceDir(agpCapriIniFile.get("modelDir").toString());
		String[] refFiles=new String[1];
		refFiles[0]=refFile;
		try {
			builddoc.generateDocFromReferenceFiles(refFiles);
			GamsSourceFile startFile=builddoc.getParents().elementAt(0);
			gamsFile=startFile.getFileName();
			builddocIds=builddoc.getIds();
			addNodes(startFile,builddoc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (gamsFile != null) {
			top=fileToNode.get(gamsFile.toLowerCase());
		}
		return gamsFile;
	}
	
	
	/**
	 * Adds a child node for each include line of parent, then recurses into includes that Builddoc
	 * knows by the same name. The first word of a line is the file name. Lines containing " IF "
	 * or " GDX" get their second word as a prefix, with any IF form turned into "IF EXIST ", and
	 * are not resolved against modelDir. A plain include that does not exist as given gets
	 * modelDir prepended. Every node is registered in fileToNode under its lower-cased name.
	 */
	private void addNodes(GamsSourceFile parent,Builddoc builddoc){
				
		
		String parentName=parent.getFileName();
		DefaultMutableTreeNode curNode=fileToNode.get(parentName.toLowerCase());
		if (curNode==null){
			curNode=new DefaultMutableTreeNode(parentName);
			fileToNode.put(parentName.toLowerCase(), curNode);
		}
		for (String inputLine:parent.getIncludes()){
			int spaceIndex=inputLine.indexOf(" ");
			String longName=new String(inputLine);
			if (spaceIndex!=-1){
				longName=inputLine.substring(0,spaceIndex);
			}
			String action="";
			if ((inputLine.contains(" IF ")) || (inputLine.contains(" GDX"))){
				int actionEnd=inputLine.indexOf(" ", spaceIndex+1);
				action=inputLine.substring(spaceIndex+1,actionEnd)+" ";
				if (action.contains("IF")){
					action="IF EXIST ";
				}
				
			} else {
				File test=new File(longName);
				if (!test.exists()){
					// modelDir is prepended as it is, with no separator added.
					longName=agpCapriIniFile.get("modelDir").toString()+longName;
				}
			}
			longName=action+longName;
			DefaultMutableTreeNode nextNode=new DefaultMutableTreeNode(longName);
			curNode.add(nextNode);
			fileToNode.put(longName.toLowerCase(), nextNode);
			GamsSourceFile next=builddoc.getFiles().get(longName);
			if (next !=null){
				addNodes(next,builddoc);
			}
		}
	}

/**
 * Fills the sorted lists and their position maps, then the dimension sets for the selection boxes.
 * Names are split at their index part, for example "e_bal(r1,c2)" gives the tokens "", "r1" and
 * "c2". The empty first token from the leading "(" is skipped, so r1 goes into position 1 and c2
 * into position 2, and e_bal becomes a body name. subDims is shared by equations and variables, so
 * each position merges the elements of both.
 */
private void updateVarAndEquBodies(){
		
		if (equationNames!=null){
			
			TreeSet<String> sortedEquationNames=new TreeSet<String>(equationNames);
			equNameList.addAll(sortedEquationNames);
			
			
			TreeSet<String> sortedVariableNames=new TreeSet<String>(convertParser.variableNames);
			varNameList.addAll(sortedVariableNames);
			
			sortedVarPosHashMap=new HashMap<String,Integer>();
			int pos=0;
			for ( String s:varNameList){
				sortedVarPosHashMap.put(s.toUpperCase(),pos++);
			}
			sortedEquPosHashMap=new HashMap<String,Integer>();
			pos=0;
			for ( String s:equNameList){
				sortedEquPosHashMap.put(s.toUpperCase(),pos++);
			}
			
			TreeSet<String> equBodies=new TreeSet<String>();
		
			String delims="[(,)\\s]+";
			Vector<TreeSet<String>> subDims=new Vector<TreeSet<String>>();
			equBodies.add("*"); //first element is the *
			for (String s: sortedEquationNames){
				int ipos=s.indexOf("(");
			
				if (ipos != -1){
					String s1=s.substring(0, ipos);
					String tokens[] = s.substring(ipos).trim().split(delims);
					int iDim=1;
					for (String tok:tokens){
						if (tok.isEmpty()) {
							continue;
						}
						TreeSet<String> t;
						if (subDims.size() <  iDim ){
							t=new TreeSet<String>();
							subDims.add(t);
						} else {
							t=subDims.get(iDim-1);
						}
						t.add(tok);
						iDim++;
					}
					equBodies.add(s1);
				} else {
					equBodies.add(s);
				}
			}
			
			TreeSet<String> varBodies=new TreeSet<String>();
			varBodies.add("*");//first element is the *
			for (String s: sortedVariableNames){
				int ipos=s.indexOf("(");
				if (ipos != -1){
					String s1=s.substring(0, ipos);
					String tokens[] = s.substring(ipos).trim().split(delims);
					int iDim=1;
					for (String tok:tokens){
						if (tok.isEmpty()) {
							continue;
						}
						
						TreeSet<String> t;
						if (subDims.size() <  iDim ){
							t=new TreeSet<String>();
							subDims.add(t);
						} else {
							t=subDims.get(iDim-1);
						}
						t.add(tok);
						iDim++;
					}
					varBodies.add(s1);
				} else {
					varBodies.add(s);
				}
			}
			dimSets.add(new Vector<String>(varBodies));
			dimNames.add("Variables");
			
			dimSets.add(new Vector<String>(equBodies));
			dimNames.add("Equations");
			
			Integer iDim=1;
			for (TreeSet<String> t:subDims){
				dimNames.add(iDim.toString());
				Vector<String> v=new Vector<String>(t);
				// Every index position set also gets "*" at its head, meaning no restriction.
				v.insertElementAt("*", 0);
				dimSets.add(v);
				iDim++;
			}
		}
	}
		

	

	/**
	 * Each converter equation line is split on whitespace: the first word is the converter's
	 * equation name and the second the model name. Every occurrence of the first in the body is
	 * replaced by the second, and the body is stored under the model name. Line and body vectors
	 * are matched by index, and each line needs at least two words.
	 */
	private void loadEquations(){

		equations=new HashMap<String,String>();
		if (equationNames!=null) {
			for (int iEqu=0; iEqu<convertParser.equationNames.size(); iEqu++){		
				String delims="\\s+";
				String fullLine=convertParser.equationNames.elementAt(iEqu);
				
				String parts[] = fullLine.trim().split(delims);
				String body=convertParser.equations.elementAt(iEqu);
				body=body.replace(parts[0], parts[1]);
				equationNames.add(parts[1]);
				equations.put(parts[1],body);
				int index=parts[1].indexOf("(");
				if (index!=-1) {
					parts[1]=parts[1].substring(0,index);
				}
				equationNamesDef.add(parts[1].toUpperCase());
		}
		}
		
	}
	

	 /**
	  * Strips one pair of surrounding quotes by dropping the first and last character, so
	  * "'model.gms'" becomes model.gms. The name is tried as given, then under modelDir.
	  */
	 String fileIsValid(String fileName) {
		
		if (fileName.startsWith("\'") || fileName.startsWith("\"")){
			fileName=fileName.substring(1,fileName.length()-1);
		}
		File file=new File(fileName);
		if (file.exists() && file.isFile()) {
			return fileName;
		} else {
			String modelDir=agpCapriIniFile.get("modelDir").toString();
			// The fallback joins modelDir and the name with the file separator. The method returns
			// the usable path or null.
			fileName=modelDir+File.separator+fileName;
			file=new File(fileName);
			if (file.exists() && file.isFile()) {
				return fileName;
			}
			
		}
		
		
		return null;
	}

	
	
	/**
	 * Narrows the lists to names containing every non-"*" combo choice as a substring. A change in
	 * any box except "Equations" recomputes the variable selection from all boxes but "Equations";
	 * a change in any box except "Variables" does the same for equations. Index-position boxes
	 * therefore affect both lists. When no box in the first step has a choice, the method returns
	 * before the second step.
	 */
	private void processSelection(ActionEvent e) {
		curSelectedVar=null;
		
		if (e.getSource() instanceof JComboBox){
			if (! (((JComboBox<String>)e.getSource()).getName().equals("Equations"))) {
				Vector<String> curSels=new Vector<String>();
				if (selFrame != null) {
					for (JComboBox<String> jc:selFrame.getSelBoxes()){
						if (! jc.getName().equals("Equations")) {
							String cur=((String)jc.getSelectedItem());
							if (! cur.equals("*")){
								curSels.add(cur);
							}
						}
					}
				}
				if (curSels.size() == 0) {
					return;
				}
				
				varNameJList.clearSelection();
				Vector<Integer> selIndices=new Vector<Integer>();
				int index=0;
				for (String s:varNameList) {
					boolean found=true;
					for (String cur:curSels){
						if (! s.contains(cur)) {
							found=false;
							break;
						}
					}
					if (found){
						selIndices.add(index);
					}
					index++;
				}
				int[] ii=new int[selIndices.size()];
				int i=0;
				for (Integer iSel:selIndices){
					ii[i++]=iSel;
				}
				processVarUpdates=false;
				varNameJList.setSelectedIndices(ii);
				processVarUpdates=true;
				varFrame.updateVarView();
			}

			if ( ! (((JComboBox<String>)e.getSource()).getName().equals("Variables"))) {
			
				equNameJList.clearSelection();
				Vector<Integer> selIndices=new Vector<Integer>();
				
				Vector<String> curSels=new Vector<String>();
				if (selFrame !=null){
					for (JComboBox<String> jc:selFrame.getSelBoxes()){
						if (  ! jc.getName().equals("Variables")) {
							String cur=((String)jc.getSelectedItem());
							if (! cur.equals("*")){
								curSels.add(cur);
							}
						}
					}
				}
				if (curSels.size() == 0) {
					return;
				}
				int index=0;
				for (String s:equNameList){
					boolean found=true;
					for (String cur:curSels){
						if (! s.contains(cur)) {
							found=false;
							break;
						}
					}
					if (found){
						selIndices.add(index);
					}
					index++;
				}
				int[] ii=new int[selIndices.size()];
				int i=0;
				for (Integer iSel:selIndices){
					ii[i++]=iSel;
				}
				processEquUpdates=false;
				equNameJList.setSelectedIndices(ii);
				processEquUpdates=true;
				updateEquView();	
			}
		}
	}
	
	
	
	
	/**
	 * Shows a symbol picked in any view. With a reference file its GamsObject goes to refFrame
	 * first. With GDX, the index part is removed, the GDX frame size is written to the ini file
	 * before the viewer is asked for the symbol, and an "Empty symbol" panel is shown when the
	 * viewer returns no long name. Only that empty case changes gdxFrame here.
	 */
	void setSelectedGdxSymbol(String symbolName){
		if (!processEquUpdates) {
			return;
		}
		if (hasRefFile){
			GamsObject o=builddocIds.get(symbolName.toLowerCase());
			if (o != null){
				refFrame.setId(o);
				refFrame.setVisible(true);
			}
		}
		
		if (!useGDX) {
			return;
		}
		if (symbolName==null) return;
		
		curSymbolName=symbolName;
		int posBracket=symbolName.indexOf("(");
		if (posBracket != -1){
			curSymbolName=curSymbolName.substring(0,posBracket);
		}
		
		agpCapriIniFile.setProperty("agpspread..0 w",(new Integer(gdxFrame.getWidth())).toString());
		agpCapriIniFile.setProperty("agpspread..0 h",(new Integer(gdxFrame.getHeight())).toString());
		AgpDataViewHelperFunctions.setCurTask("GamsTrac");
		AgpDataViewHelperFunctions.setCurTable(null);
		
		String	longName=agpGDXViewer.setSelectedSymbol(curSymbolName);
		
		
		if (longName == null){
			JPanel jp=new JPanel();
			jp.setBorder(new  AgpGrayTitledBorder(longName));
			jp.setLayout(new BorderLayout());
			jp.add(new JLabel("Empty symbol"),BorderLayout.CENTER);
			jp.doLayout();
			gdxFrame.getContentPane().removeAll();
			gdxFrame.getContentPane().add(jp);
			
			updateGdxFrame();
			
		}
	}
	
	/**
	 * Re-lays out the GDX frame and activates it through the desktop manager, which raises it
	 * above the symbol table frame it overlaps.
	 */
	private void updateGdxFrame(){
		gdxFrame.getContentPane().doLayout();
		gdxFrame.doLayout();
		gdxFrame.updateUI();
		gdxFrame.setVisible(true);
		myDesktopPane.getDesktopManager().activateFrame(gdxFrame);
	}
	
	
	
	/**
	 * Embeds the spreadsheet's first view in the GDX frame. Frame controls are turned off and the
	 * title pane is removed, so the view fills the content pane like a plain panel with a titled
	 * border.
	 */
	private void setAdv(AgpSpread agpSpread){
		AgpDataView adv=agpSpread.getView(0);
		adv.setClosable(false);
		adv.setMaximizable(false);
		adv.setResizable(false);
		adv.setIconifiable(false);
		if (longSymbolName != null) {
			adv.setBorder(new  AgpGrayTitledBorder(curSymbolName+" "+longSymbolName));
		} else {
			adv.setBorder(new AgpGrayTitledBorder(curSymbolName));
		}
		
		BasicInternalFrameTitlePane titlePane = ((BasicInternalFrameTitlePane) ((BasicInternalFrameUI) adv
			    .getUI()).getNorthPane());
		
		adv.remove(titlePane);
		gdxFrame.getContentPane().removeAll();
		gdxFrame.getContentPane().add(adv);
		adv.setSize(gdxFrame.getContentPane().getSize());
		adv.setFont();
		updateGdxFrame();
	}


	/**
	 * A new spreadsheet view replaces the GDX frame's content; its title without the index part
	 * gives the symbol name, whose long name comes from the first GDX file.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("new agpspread")) {
			gdxFrame.getContentPane().removeAll();
			curSymbolName=((AgpSpread)(evt.getNewValue())).getTitle();
			int posBracket=curSymbolName.indexOf("(");
			if (posBracket != -1){
				curSymbolName=curSymbolName.substring(0,posBracket);
			}
			longSymbolName=gdxFiles[0].getLongNameForSymbolName(curSymbolName);
			
			setAdv((AgpSpread)(evt.getNewValue()));
		}	
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		curSelectedVar=null;
		frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		if (e.getSource().equals(equTextArea)){
			Integer caretPos=equTextArea.getCaretPosition();
			String varName=caretToVarNamesHashMap.get(caretPos);
			if (varName != null) {
				int index=sortedVarPosHashMap.get(varName.toUpperCase());
				curSelectedVar=varName;
				setSelectedGdxSymbol(varName);
				varNameJList.setSelectedIndex(index);
				varFrame.updateVarView();
				
			}
		}
		if (varFrame!=null){
			if (e.getSource().equals(varFrame.getVarTextArea())){
				Integer caretPos=varFrame.getVarTextArea().getCaretPosition();
				
				String varName=caretToEquNamesHashMap.get(caretPos);
				if (varName != null) {
					processVarUpdates=false;
					curSelectedVar=varName;
					setSelectedGdxSymbol(varName);
					varNameJList.setSelectedValue(varName,true);
					processVarUpdates=true;
					// Clicking a variable in the variable text selects all equations that use it
					// and re-renders them.
					Vector<String> equs=varsToEqu.get(varName);    
					if (equs != null) {
						processEquUpdates=false;
						int [] ii=new int[equs.size()];
						int i=0;
						for (String equ:equs){
							int index=sortedEquPosHashMap.get(equ.toUpperCase());
							ii[i++]=index;
			
						}
						equNameJList.setSelectedIndices(ii);
						processEquUpdates=true;
						updateEquView();
					}
				}
			}
		}
		if (refFrame !=null){
			if (e.getSource().equals(refFrame.getIdTextArea())){
				Integer caretPos=refFrame.getIdTextArea().getCaretPosition();
				String fileName=refFrame.caretToRefHashMap.get(caretPos);
				if (fileName!=null) {
					loadTreeNode(fileName, 2);
					Component comp=tabbedGamsFilePane.getSelectedComponent();
					if (comp instanceof JScrollPane) {
						
						final JScrollPane sp=(JScrollPane) comp;
						try {
							SwingUtilities.invokeLater(new Runnable(){
								public void run() {
									JEditorPane jep=(JEditorPane)sp.getViewport().getComponent(0);
									jep.setCaretPosition(0);
									jep.doLayout();
									int line=refFrame.caretToLineHashMap.get(caretPos);
									HashMap<Integer,Integer> ht=lineToCaretHash.get(fileName);
									jep.setCaretPosition(ht.get(line));
									int start=Math.max(0,(ht.get(line-1)));
									int end=Math.max(start,(ht.get(line)));
									try {
										jep.getHighlighter().removeAllHighlights();
										jep.getHighlighter().addHighlight ( start, end,
										new DefaultHighlighter.DefaultHighlightPainter(Color.LIGHT_GRAY));
									} catch (BadLocationException e) {
										e.printStackTrace();
									}
								}
							});
						}    catch (Exception exc) {
							System.out.println(exc);
						}
							
						
					}
					
				}
			}
		}
			if (e.getSource() instanceof JEditorPane) {
					// An editor inside a tab sits in a viewport inside a scroll pane, so its third
					// parent is the tabbed pane; this tells source tabs apart from the other
					// editors.
					if (((JComponent)e.getSource()).getParent().getParent().getParent().equals(tabbedGamsFilePane)){
						
						String fileName=tabbedGamsFilePane.getSelectedComponent().getName();
						HashMap<Integer,String> varNamesByCaret=fileToVarHash.get(fileName);
						HashMap<Integer,String> equNamesByCaret=fileToEquHash.get(fileName);
						HashMap<Integer,String> symbolNamesByCaret=fileToSymbolHash.get(fileName);
						HashMap<Integer,String> includesByCaret=fileToIncludeHash.get(fileName);
						
						Integer caretPos=((JEditorPane)e.getSource()).getCaretPosition();
						
						// Names are tried in order (variable, equation, GDX symbol, include), and
						// the first hit wins; the cursor is reset before each early return.
						String varName=varNamesByCaret.get(caretPos);
						if (varName != null) {
							if (selFrame != null) {
								if ((selFrame.getSelBoxes()!=null)){
									for (JComboBox<String> box:selFrame.getSelBoxes()){
										if (box.getName().equals("Variables")) {
											for (int i=0;i<box.getItemCount();i++){
												if (box.getItemAt(i).toUpperCase().equals(varName.toUpperCase())){
													box.setSelectedIndex(i);
												}
											}
										}
									}
								}
							}
							
							setSelectedGdxSymbol(varName);
							frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
							return;
						}
						String equName=equNamesByCaret.get(caretPos);
						if (equName != null) {
							for (JComboBox<String> box:selFrame.getSelBoxes()){
								if (box.getName().equals("Equations")) {
									for (int i=0;i<box.getItemCount();i++){
										if (box.getItemAt(i).toUpperCase().equals(equName.toUpperCase())){
											box.setSelectedIndex(i);
										}
									}
								}
							}
							setSelectedGdxSymbol(equName);
							frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
							return;
						}
						String gdxSymbol=symbolNamesByCaret.get(caretPos);	
						if (gdxSymbol !=null) {
							setSelectedGdxSymbol(gdxSymbol);
							frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
							return;
						}
						
						String incFile=includesByCaret.get(caretPos);
						if (incFile != null) {
							loadTreeNode(incFile, 1);
						}
				}
			}
			frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		
	}

	@Override
	public void mouseEntered(MouseEvent arg0) {
		
	}
	

	@Override
	public void mouseExited(MouseEvent arg0) {
		
	}
		

	

	@Override
	public void mousePressed(MouseEvent arg0) {
		
	}

	

	@Override
	public void mouseReleased(MouseEvent arg0) {
		
	}

	/**
	 * Shows a wait cursor while the combo box selection is applied.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		processSelection(e);
		frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
	


	

	/**
	 * Standalone launcher using the system look and feel and an ini file at a fixed path, with GDX
	 * on.
	 */
	public static void main(String[] args) {

		try { 
	      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); 
	    } catch  (Exception exc) { 
	      exc.printStackTrace(); 
	      System.err.println("Error loading L&F: " + exc); 
	   } 
	   
		
    JFrame frame = new JFrame(); 
	
	
	frame.addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
			// makes sure we are closing nicely
			System.exit(0);
		}
	});

	


	//get the size of the screen
	Toolkit tk = Toolkit.getDefaultToolkit();
	Dimension screen = tk.getScreenSize();

	//make the JFrame use 90 % of the screen width and 80 % of its height
	int fw = (int) (screen.getWidth() * .9);
	// The constructor sizes the frame to 90 % of both screen dimensions again, so this 80 % height
	// is replaced.
	int fh = (int) (screen.getHeight() * .8);

	frame.setPreferredSize(new Dimension(fw, fh));
	frame.setSize(fw, fh);



	AgpCapriIniFile agpCapriIniFile=new AgpCapriIniFile("t:\\someuser\\capri\\gui\\caprinew.ini", null);
	new GamsTrac(frame,agpCapriIniFile,true);
	frame.pack();
	

	frame.setVisible(true);
	}
}
