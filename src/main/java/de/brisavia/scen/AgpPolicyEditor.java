/*
 * Builds a Swing editor that assembles a scenario definition from GAMS code snippets. The user
 * names and describes the scenario, picks one base scenario file, selects snippets in a category
 * tree built from the scenario folder, and can open and edit any snippet in a text area. Edits
 * stay in memory on the snippet (its edited flag, edited text and recorded document events). They
 * reach disk only when the whole scenario is stored through AgpScenFile into the user_scenarios
 * folder. The ignoreDocumentEvents flag keeps text loaded by the code apart from text typed by the
 * user, so only typed changes are recorded and highlighted.
 */
package de.brisavia.scen;

import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.GUIElements.AgpGrayTitledBorder;
import de.brisavia.GUIElements.AgpPushButton;
import de.brisavia.builddoc.GamsSourceFile;
import de.brisavia.ggig.HelpSystem;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * The Class AgpPolicyEditor.
 * 
 * Provides a GUI for selecting scenario elements, editing them and storing them
 * as a scenario definition file.
 * Can be called either from within GGIG or stand-alone via the public static void main method.
 */
public class AgpPolicyEditor extends JPanel implements AgpGUIInterface {

	private static final long serialVersionUID = 1L;
	/**
	 * Scenario name typed by the user; spaces become underscores and ".gms" is appended to form
	 * the output file name.
	 */
	private JTextField scenName;
	/**
	 * Free-text description; its first line becomes SCENDES and all of its lines go into the
	 * header of the output file.
	 */
	private JTextArea scenDes;
	/**
	 * Shared text area that shows whichever snippet was last loaded; user edits made here are
	 * recorded against curShownCodeSnippet.
	 */
	private JTextArea fileContent;
	private JFrame parent;
	private AgpCapriIniFile agpCapriIniFile;
	private JTree tree;
	private JList<File> baseScenarioList;
	private AgpPushButton saveChangesButton = new AgpPushButton("Save changes");
	private AgpPushButton resetChangesButton = new AgpPushButton("Reset changes");
	/**
	 * Snippet whose content is currently shown in fileContent; save, reset and recorded edits all
	 * act on it.
	 */
	private AgpCodeSnippet curShownCodeSnippet;
	/**
	 * Last scenario file written, kept so the result can be displayed after storing.
	 */
	private AgpScenFile scenFile;;
	/**
	 * True while the code itself fills fileContent, so those document events are not taken as user
	 * edits.
	 */
	private boolean ignoreDocumentEvents = false;
	private AgpGamsSyntaxHighlighter agpGamsSyntaxHighlighter;
	/**
	 * Resolved folder that holds the category subfolders, base_scenarios and user_scenarios.
	 */
	private String scenarioDir;
	/**
	 * Scroll pane around the tree, kept so that a rebuilt tree can be swapped into it after
	 * storing.
	 */
	private JScrollPane treeView;
	

	/**
	 * Instantiates a new policy editor.
	 */
	public AgpPolicyEditor(JFrame parent, AgpCapriIniFile agpCapriIniFile) {
		this.parent = parent;
		this.agpCapriIniFile = agpCapriIniFile;
		this.setPreferredSize(new Dimension(1200, 800));
		// Links this panel to the scenario editor section of the user guide.
		HelpSystem.registerHelp(this, "jars//GGIG_user_guide.pdf#Scenario editor");
		// The scenario folder must be resolved before init, which reads base_scenarios and the
		// categories from it.
		setScenarioDir();
		this.init();
	}

	/**
	 * Takes scenarioDir from the ini file and defaults to pol_input. If that is not an existing
	 * directory relative to the working directory, it is taken relative to modelDir instead, so
	 * pol_input becomes modelDir + separator + pol_input.
	 */
	private void setScenarioDir() {
		scenarioDir = agpCapriIniFile.getProperty("scenarioDir");
		if (scenarioDir == null)
			scenarioDir = "pol_input";
		if (!(new File(scenarioDir).isDirectory() && new File(scenarioDir).exists()))
			scenarioDir = agpCapriIniFile.getProperty("modelDir") + File.separator + scenarioDir;
	}
	
	/**
	 * Stand-alone constructor: it creates its own ini file object, titles the given frame and
	 * places itself in the frame's content pane.
	 */
	public AgpPolicyEditor(
		JFrame frame)
	{
		parent = frame;
		parent.setTitle("Policy editor");
		agpCapriIniFile = new AgpCapriIniFile(null);
		this.setPreferredSize(new Dimension(1200, 800));
		setScenarioDir();
		this.init();
		parent.getContentPane().add(this);
	}

	/**
	 * Builds the panels of the editor
	 */
	private void init() {
		
		// Lays out three areas: name and description on top; the base scenario list, snippet tree
		// and text area in the middle; and the store, save and reset buttons at the bottom.
		this.setLayout(new BorderLayout());
		JPanel scenarioDes = new JPanel();
		scenarioDes.setBorder(new AgpGrayTitledBorder("Scenario description"));
		scenarioDes.setBackground(AgpGUIColors.creme);
		scenarioDes.setLayout(new BorderLayout());
		JPanel JP = new JPanel();
		JP.setBackground(AgpGUIColors.creme);
		JP.add(new JLabel("Enter scenario name"), BorderLayout.WEST);
		scenName = new JTextField();
		scenName.setPreferredSize(new Dimension(100,scenName.getPreferredSize().height));
		JP.add(scenName, BorderLayout.EAST);
		scenarioDes.add(JP,BorderLayout.NORTH);
		JP = new JPanel();
		JP.setBackground(AgpGUIColors.creme);
		JP.add(new JLabel("Enter scenario description"));
		scenDes = new JTextArea(5,80);
		scenDes.setLineWrap(true);
		scenDes.setWrapStyleWord(true);
		JP.add(new JScrollPane(scenDes));
		scenarioDes.add(JP,BorderLayout.SOUTH);
		this.add(scenarioDes,BorderLayout.NORTH);
		
		JPanel scenarioDef = new JPanel();
		scenarioDef.setBorder(new AgpGrayTitledBorder("Scenario elements"));
		scenarioDef.setBackground(AgpGUIColors.creme);
		scenarioDef.setLayout(new BorderLayout());
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		
		JP = new JPanel();
		JP.add(new JLabel("Define basis scenario file"));
		JP.setBackground(AgpGUIColors.creme);
		// Without a base_scenarios folder the method returns here, so the tree, text area and
		// buttons are never created and only the description section is shown.
		if (! (new File(scenarioDir + File.separator + "base_scenarios").isDirectory())) {
			JOptionPane.showMessageDialog(null, "Scenario directory " + scenarioDir + File.separator + "base_scenarios" + " not found");
			return;
		}		
		// Lists the GAMS files in base_scenarios with the first one preselected; single selection
		// means at most one base file is included.
		baseScenarioList = new JList<>(new AgpBuildScenTree().getGamsFiles(new File(scenarioDir + File.separator + "base_scenarios")));
		baseScenarioList.setVisibleRowCount(3);
		baseScenarioList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		baseScenarioList.setSelectedIndex(0);
		JP.add(new JScrollPane(baseScenarioList));
		scenarioDef.add(JP,BorderLayout.NORTH);
		// buildTree must run before the scroll pane is created, because the pane wraps whatever
		// tree is set at this point.
		buildTree();
		// Make it scrollable
		treeView = new JScrollPane(tree);
		treeView.setPreferredSize(new Dimension(250,treeView.getPreferredSize().height));
		splitPane.setLeftComponent(treeView);
		splitPane.setDividerLocation(treeView.getPreferredSize().width);
		fileContent = new JTextArea(30, 120);
		fileContent.setLineWrap(false);
		fileContent.setWrapStyleWord(true);
		fileContent.setEditable(true);
		// Attached to the area here so that loadFileContent can rerun syntax highlighting after
		// each load.
		agpGamsSyntaxHighlighter = new AgpGamsSyntaxHighlighter(fileContent);
		// Typing and attribute changes are forwarded to reactToDocumentEvents, which ignores loads
		// done by the code.
		fileContent.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void changedUpdate(
				DocumentEvent e)
			{
				reactToDocumentEvents(e);
			}

			@Override
			public void insertUpdate(
				DocumentEvent e)
			{
				reactToDocumentEvents(e);
			}

			// Removals are not forwarded, so a pure deletion is neither recorded nor highlighted
			// and does not by itself reveal the save and reset buttons.
			@Override
			public void removeUpdate(
				DocumentEvent e)
			{
			}
			
		});
		JScrollPane fileContentView = new JScrollPane(fileContent);
		fileContentView.setPreferredSize(new Dimension(600,400));
		splitPane.setRightComponent(fileContentView);
		fileContentView.setPreferredSize(new Dimension(600,400));
		scenarioDef.add(splitPane, BorderLayout.CENTER);
		this.add(scenarioDef, BorderLayout.CENTER);
		// Add bottom panel with buttons
		JP = new JPanel();
		

		// Storing validates the inputs, writes the scenario file and then displays the written
		// file.
		AgpPushButton storeButton = new AgpPushButton("Store scenario");
		storeButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(
				ActionEvent e)
			{
				checkAndStoreDefinition();
				
			}
		});
		
		JP.add(storeButton);
		

		// Save and reset stay hidden until a user edit occurs. Saving hides the save button, and
		// resetting hides both, the reset button through loadFileContent.
		saveChangesButton.setVisible(false);
		saveChangesButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(
				ActionEvent e)
			{
				saveChanges();
				
			}
		});
		
		JP.add(saveChangesButton);
		
		resetChangesButton.setVisible(false);
		resetChangesButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(
				ActionEvent e)
			{
				resetChanges();
				
			}
		});
		
		JP.add(resetChangesButton);
		
		this.add(JP,BorderLayout.SOUTH );
	}

	/**
	 * Builds a fresh tree whose root holds the categories found under scenarioDir. If none is
	 * found it shows a message and returns, leaving tree as it was, which is null on the first
	 * call.
	 */
	private void buildTree() {
		DefaultMutableTreeNode top = new DefaultMutableTreeNode("Scenario categories");
		AgpBuildScenTree agpBuildScenTree = new AgpBuildScenTree();
		agpBuildScenTree.addSubDirectoriesToNode(new File(scenarioDir),top);
		if (top.getChildCount() == 0) {
			JOptionPane.showMessageDialog(parent.getContentPane(), "No categories found in " + scenarioDir);
			return;
		}
		tree = new JTree(top);
		ToolTipManager.sharedInstance().registerComponent(tree);
		AgpCodeSnippetTreeCellRenderer renderer = new AgpCodeSnippetTreeCellRenderer();
		tree.setCellRenderer(renderer);
		// A double click on a row opens that node in the text area; single clicks only change the
		// tree selection that is used when storing.
		MouseListener ml = new MouseAdapter() {
			public void mousePressed(
				MouseEvent e)
			{
				int selRow = tree.getRowForLocation(e.getX(), e.getY());
				TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
				// -1 means the click did not hit any row.
				if (selRow == -1)
					return;
				if (e.getClickCount() == 2)
					loadFile(selPath);
			}
		};
		tree.addMouseListener(ml);
	}
	
	/**
	 * Discards the snippet's in-memory edit: it clears the edited flag and reloads the text from
	 * the snippet's file, which also hides the reset button.
	 */
	private void resetChanges() {
		curShownCodeSnippet.edited = false;
		// Reports rootVisible as changed without changing it, so the tree refreshes its rows and
		// the row shows the new edited state.
		tree.firePropertyChange("rootVisible", !tree.isRootVisible(), tree.isRootVisible());
		saveChangesButton.setVisible(false);
		loadFileContent(curShownCodeSnippet);
	}
	
	/**
	 * Keeps the current text as the snippet's edited content and marks it edited, so it is written
	 * inline when storing. It hides only the save button, and it always returns true.
	 */
	private boolean saveChanges() {
		curShownCodeSnippet.edited = true;
		tree.firePropertyChange("rootVisible", !tree.isRootVisible(), tree.isRootVisible());
		curShownCodeSnippet.editedContent = fileContent.getText();
		saveChangesButton.setVisible(false);
		return true;
	}

	private void loadFile(
		TreePath selPath)
	{
		// A visible save button means the area holds unsaved edits. OK keeps them through
		// saveChanges and Cancel aborts the load. Closing the dialog returns CLOSED_OPTION, which
		// is not CANCEL_OPTION, so it also keeps the changes.
		if (saveChangesButton.isVisible()) {
			String[] message = new String[3];
			message[0] = "File was edited.";
			message[1] = " ";
			message[2] = "Do you want to keep your changes?";
			int result = JOptionPane.showConfirmDialog(null,message,"Confirmation required",JOptionPane.OK_CANCEL_OPTION);
			if (result == JOptionPane.CANCEL_OPTION)
				return;
			if (!saveChanges())
				return;
		}
		DefaultMutableTreeNode curNode = (DefaultMutableTreeNode)selPath.getLastPathComponent();
		if (curNode == null)
			return;
		// Event recording is suppressed while the area is cleared. For a category node the area
		// stays empty and curShownCodeSnippet is left unchanged.
		ignoreDocumentEvents = true;
		fileContent.setText("");
		if (curNode.getUserObject() instanceof AgpCodeSnippet) {
			AgpCodeSnippet s = (AgpCodeSnippet)curNode.getUserObject();
			loadFileContent(s);
			curShownCodeSnippet = s;
		}
		ignoreDocumentEvents = false;
	}

	/**
	 * Fills the area from the snippet. Unedited snippets are read line by line from their source
	 * file. Edited ones show their edited text with every recorded event highlighted again, and
	 * only then is the reset button shown.
	 */
	private void loadFileContent(
		AgpCodeSnippet s)
	{
		ignoreDocumentEvents = true;
		fileContent.setText("");
		if (!s.edited) {
			GamsSourceFile file = s.getMyFile();
			for (int i_line=0;i_line<file.getFileLines();i_line++) {
				// Each file line gets its own newline, so a file of three lines yields three
				// newline-terminated lines in the area.
				fileContent.append(file.getFileLine(i_line) + "\n");
			}
			resetChangesButton.setVisible(false);
		}
		else {
			fileContent.append(s.editedContent);
			Iterator<DocumentEvent> events = s.getEvents();
			if (events != null) {
				while (events.hasNext())
					highLight(events.next());
			}
			resetChangesButton.setVisible(true);
		}
		// Moves the view back to the top of the newly loaded text.
		fileContent.setCaretPosition(0);
		ignoreDocumentEvents = false;
		// Syntax colouring is applied to the whole text once it has been loaded.
		agpGamsSyntaxHighlighter.highLightSyntax();
	}

	/**
	 * Marks the range touched by an event with the default painter, so an insertion of 5
	 * characters at offset 10 highlights offsets 10 to 15. An event outside the text adds no
	 * highlight.
	 */
	private void highLight(
		DocumentEvent e)
	{	
		Highlighter h = fileContent.getHighlighter();
		try {
			h.addHighlight(e.getOffset(), e.getOffset() + e.getLength(), DefaultHighlighter.DefaultPainter);
		} catch (BadLocationException e1) {

		}
	}

	/**
	 * For user edits only, it stores the event on the shown snippet so its highlight can be
	 * restored on reload, marks the range, and shows save and reset.
	 */
	private void reactToDocumentEvents(
		DocumentEvent e)
	{
		if (!ignoreDocumentEvents) {
			curShownCodeSnippet.addEvent(e);
			highLight(e);
			saveChangesButton.setVisible(true);
			resetChangesButton.setVisible(true);
		}
	}

	/**
	 * On success it wraps the written file as a snippet named Result and shows it through the
	 * unedited path, so the text is read back from disk; that snippet then becomes the shown one.
	 */
	private void checkAndStoreDefinition() {
		if (!checkSettingsAndOutputScenFile()) {
			return;
		}
		// Finally show the stored file
		AgpCodeSnippet finalFile = new AgpCodeSnippet("Result",scenFile);
		loadFileContent(finalFile);
		curShownCodeSnippet = finalFile;
		
	}
	
	/**
	 * @return true if OK
	 */
	private boolean checkSettingsAndOutputScenFile() {
		// Check status. We actually only use this to check if something is selected
		TreePath[] selPaths = tree.getSelectionPaths();
		// A null selection means no row is selected; the output routine needs a non-null
		// selection.
		if (selPaths == null) {
			JOptionPane.showMessageDialog(parent, "Nothing selected. Please select at least one scenario element");
			return false;
		}
		String scen = scenName.getText();
		if (scen.isEmpty()) {
			JOptionPane.showMessageDialog(parent.getContentPane(), "Please enter a scenario name");
			return false;
		}
		// For example "High tariff" becomes High_tariff.gms in scenarioDir/user_scenarios; all
		// other characters are kept as typed.
		scen = scen.replace(' ','_'); // At least replace spaces
		scen = scen + ".gms";
		scenFile = new AgpScenFile(scenarioDir + File.separator + "user_scenarios" + File.separator + scen, scenDes, baseScenarioList);
		// An existing file is only overwritten after OK; Cancel returns false and nothing is
		// written.
		if (scenFile.exists()) {
			String[] message = new String[3];
			message[0] = "The scenario definition file '" + scenFile + "' does already exist";
			message[1] = " ";
			message[2] = "Do you want to overwrite it?";
			int result = JOptionPane.showConfirmDialog(parent,message,"Confirmation required", JOptionPane.OK_CANCEL_OPTION);
			if (result == JOptionPane.CANCEL_OPTION)
				return false;
		}
		String scenDescr = scenDes.getText();
		// An empty description is allowed after confirmation; it produces no description block and
		// an empty SCENDES.
		if (scenDescr.isEmpty()) {
			String[] message = new String[3];
			message[0] = "Scenario description is empty.";
			message[1] = " ";
			message[2] = "Do you want to continue nevertheless?";
			int result = JOptionPane.showConfirmDialog(parent,message,"Confirmation required", JOptionPane.OK_CANCEL_OPTION);
			if (result == JOptionPane.CANCEL_OPTION)
				return false;
		}
		// After writing, the tree is rebuilt from disk and swapped into the scroll pane, so the
		// previous tree and its selection are replaced unless no categories are found.
		scenFile.outputSnippets(tree,agpCapriIniFile);
		buildTree();
		treeView.setViewportView(tree);
		return true;
	}

	/**
	 * The main method for stand-alone operation.
	 */
	public static void main(
		String[] s)
	{		
		try {
			// A failure to set the system look and feel is only reported, and the editor continues
			// with the default one.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

		} catch (Exception exc) {
			exc.printStackTrace();
			System.err.println("Error loading L&F: " + exc);
		}
		final JFrame frame = new JFrame();
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(
				WindowEvent e)
			{
				// Closing the window ends the JVM.
				System.exit(0);
			}
		});

		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension screen = tk.getScreenSize();
		int fw = (int) screen.getWidth();
		int fh = (int) screen.getHeight();
		// pack below resizes the frame to the preferred sizes of its contents, replacing this
		// screen-sized setting.
		frame.setSize(fw, fh);
		// The constructor adds the editor to the frame's content pane, so no reference needs to be
		// kept.
		new AgpPolicyEditor(frame);
		frame.pack();
		frame.setVisible(true);
	}
	


	@Override
	public void reArrangeAfterClosing() {
		// Both hooks empty the panel, and nothing here builds it again.
		this.removeAll();
	}


	@Override
	public void reArrangeBeforeOpening(
		JComponent newPanel)
	{
		this.removeAll();
	}


	@Override
	public void setRightsAccordingToUserType() {
	}

	

	@Override
	public String getTitle() {
		// Not used
		return null;
	}


	@Override
	public void setTitle(
		String title)
	{
		// Titles are forwarded to the frame that hosts the editor.
		parent.setTitle(title);
		
	}

	
	@Override
	public boolean hasReload() {
		return false;
	}

	@Override
	public void reload() {
		// Not used
	}

	
	@Override
	public String getProperty(
		String key)
	{
		// Not used
		return null;
	}

	
	@Override
	public void setProperty(
		String key,
		String val)
	{
		// Not used
	}

	
	@Override
	public void enableAllButtons() {
		// Not used
	}

	@Override
	public void setHelpId(
		Component comp,
		String id)
	{
		// Help keys are stored in the ini file object rather than on the panel.
		agpCapriIniFile.addHelpKey(comp, id);
		
	}

	
	@Override
	public AgpCapriIniFile getAgpCapriIniFile() {
		// Not used
		return null;
	}

	
	@Override
	public void notify(
		Object arg)
	{
		// Not used
	}

}
