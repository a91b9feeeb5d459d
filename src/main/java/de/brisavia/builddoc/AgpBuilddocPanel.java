package de.brisavia.builddoc;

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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

/**
 * Panel for generating HTML documentation of GAMS code. Directories are read from the ini file and
 * written back to it, and only .ref files with a matching .exp file can be selected.
 */
public class AgpBuilddocPanel extends JPanel {

	/**
   * version number
   */
  private static final long serialVersionUID = 1L;

	/**
	 * Runs the generation off the event thread. done() re-enables the controls that
	 * startBatchExecution disabled, whether or not the generation succeeded.
	 */
	private class BuildDocBatchExecute extends SwingWorker<Integer, Integer> {

		public BuildDocBatchExecute() {

		}

		private Builddoc builddoc = null;

		@Override
		public Integer doInBackground() {

			try {
				builddoc = new Builddoc(myAgpCapriIniFile);
				
				// the root source dir is the part of the reference dir before "gams"
				int pos = myAgpCapriIniFile.getProperty("builddoc.refDir").toLowerCase().indexOf("gams");
				// If the path has no "gams", the whole reference dir is the root. Example:
				// C:\capri\GAMS\ref gives index 9 and root C:\capri\. A missing builddoc.refDir
				// throws and ends in the catch below.
				if (pos == -1) {
					pos = myAgpCapriIniFile.getProperty("builddoc.refDir").length();
				}
				builddoc.setRootSourceDir(myAgpCapriIniFile.getProperty("builddoc.refDir").substring(0, pos));
				// A separator is always appended to the configured output dir.
				if (myAgpCapriIniFile.getProperty("builddoc.HtmlOutputDir") == null) {
					agpConsoleArea.newLineOnConsole("No directory for HTML documentation set\n");
					return 0;
				}
				builddoc.setHtmlOutputDir(myAgpCapriIniFile.getProperty("builddoc.HtmlOutputDir") + File.separator);
				builddoc.setShowSVNInfo(showSvnCheckBox.isSelected());
				if (myAgpCapriIniFile.getProperty("editor") != null) {
					builddoc.setEditorCall(myAgpCapriIniFile.getProperty("editor"));
				}

				builddoc.setAgpConsoleArea(agpConsoleArea);
				String[] excludedFiles = { "gams\\util\\title.gms", "gams\\util\\title1.gms",
						"gams\\util\\kill_model.gms", "gams\\util\\kill_model1.gms" };
				builddoc.setFilesIncludesFromIncludeTreeView(excludedFiles);
				/* read the list of selected *.ref files */
				List<String> selFiles = expFileList.getSelectedValuesList();
				// The dialog is shown from the worker thread. Returning 0 still leads to done(),
				// which re-enables the controls.
				if (selFiles.isEmpty()) {
					JOptionPane.showMessageDialog(null, "No EXP/REF files selected", "Illegal setting",
							JOptionPane.ERROR_MESSAGE);
					return 0;
				}
				builddoc.generateDocFromReferenceFiles(selFiles.toArray(new String[] {}));
			} catch (Exception e) {
				// The error goes to the console; done() then reports that no pages are generated.
				agpConsoleArea.newLineOnConsole(e.toString() + "\n");
				e.printStackTrace();
				return 0;
			}
			return 1;
		}

		@Override
		public void done() {
			// This runs on the event thread after doInBackground ends, also after an exception.
			boolean generated = false;
			try {
				generated = get() == 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
			agpConsoleArea.newLineOnConsole(generated ? "HTML pages are generated" : "No HTML pages generated");
			/** Enable the file list again */
			expFileList.setEnabled(true);
			/** Enable the set directory button again */
			docDirButton.setEnabled(true);
			/** Enable the Start button again */
			startButton.setEnabled(true);

		}

	}

	/** My property file */
	private AgpCapriIniFile myAgpCapriIniFile;

	/** my Console area */
	private AgpConsoleArea agpConsoleArea;

	/** GUI labels, buttons, and textVales */

	private AgpJLabel docDirLabel;
	private AgpJLabel docDirNameLabel;
	private AgpJLabel HTMLDirLabel;
	private AgpJLabel HTMLDirNameLabel;
	private JCheckBox showSvnCheckBox;
	private AgpPushButton startButton;
	private AgpPushButton docDirButton;
	private AgpPushButton HTMLDirButton;

	/** Jlist */
	private AgpJList expFileList = new AgpJList();

	/** load the *.ref and *.exp files from the selected doc directory */
	private void loadAvailableFiles() {
		// Lists a .ref file only if an .exp file with the same stem exists. Example: C:\d\m.ref is
		// listed only if C:\d\m.exp exists.
		Vector<String> expFiles = new Vector<String>();

		/** avoid to pass empty file string */
		String path = myAgpCapriIniFile.getProperty("builddoc.refDir");
		File dir = null;
		if (path != null) {
			dir = new File(myAgpCapriIniFile.getProperty("builddoc.refDir"));
		}
		// A missing, unset or non-directory path returns early and leaves the list as it was.
		if (dir == null || !dir.exists() || !dir.isDirectory()) {
			return;
		}
		for (File file : dir.listFiles()) {
			if (file.toString().toLowerCase().endsWith(".ref")) {
				/** check the existence of .exp files */
				int index = file.getAbsolutePath().toLowerCase().lastIndexOf(".ref");
				String stem = file.getAbsolutePath().substring(0, index);
				if ((new File(stem + ".exp")).exists()) {
					expFiles.add(file.getAbsolutePath());
				}
			}
		}
		// An empty result clears the previous list contents.
		if (expFiles.size() > 0) {
			expFileList.setListData(expFiles.toArray(new String[] {}));
		} else {
			expFileList.setListData(new String[] {});
		}

	}

	
	/** opens a dialog to set the documentation input directory */
  private void refDirDialog() {
    
    // With no stored reference dir, the chooser starts in the current directory.
    String dirName = myAgpCapriIniFile.getProperty("builddoc.refDir");
    if (dirName == null) {
      dirName = ".";
    }
    File dir = new File(dirName);
    
    JFileChooser chooser = new JFileChooser(dir);
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); 
    chooser.setDialogTitle("Choose the directory to load input files for HTML documentation of GAMS code");
    
    int returnVal = chooser.showOpenDialog(this);

    if(returnVal == JFileChooser.APPROVE_OPTION) {
      String fileName = new String (chooser.getSelectedFile().getAbsolutePath());
      // A directory that does not exist, such as a name typed into the chooser, is rejected.
      // Otherwise its absolute path is stored in the ini file and shown in the label.
      if(chooser.getSelectedFile().exists()) {
        myAgpCapriIniFile.setProperty("builddoc.refDir", (new File (fileName)).getAbsolutePath());
        docDirNameLabel.setText((new File (fileName)).getAbsolutePath());
      }
      else {
        JOptionPane.showMessageDialog(this,"Directory to load input files for HTML documentation of GAMS code must exist");
      }
    }
  }


  /** opens a dialog to set the HTML documentation output directory */
  private void HTMLDirDialog() {
    
    // Same flow as refDirDialog, applied to the output directory.
    String dirName = myAgpCapriIniFile.getProperty("builddoc.HtmlOutputDir");
    if (dirName == null) {
      dirName = ".";
    }
    File dir = new File(dirName);

    JFileChooser chooser = new JFileChooser(dir);
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); 
    chooser.setDialogTitle("Choose the directory to store HTML documentation of GAMS code");
    
    int returnVal = chooser.showOpenDialog(this);

    if(returnVal == JFileChooser.APPROVE_OPTION) {
      String fileName = new String (chooser.getSelectedFile().getAbsolutePath());
      if(chooser.getSelectedFile().exists()) {
        myAgpCapriIniFile.setProperty("builddoc.HtmlOutputDir", (new File (fileName)).getAbsolutePath());
        HTMLDirNameLabel.setText((new File (fileName)).getAbsolutePath());
      }
      else {
        JOptionPane.showMessageDialog(this,"Directory for HTML documentation must exist");
      }
    }
  }

	/**
	 * instantiate an object of the SwingWorker class that executes the command
	 * buildDocBatchExecute
	 */

	private BuildDocBatchExecute buildDocBatchExecute = null;

	/**
	 * start execution of buildDocBatchExecute
	 */
	private void startBatchExecution() {
		/** clear the agpConsole area */
		agpConsoleArea.clear();
		/** Disable the Set directory button */
		docDirButton.setEnabled(false);
		/** Disable the Start button */
		startButton.setEnabled(false);
		/** Disable the expfile list */
		expFileList.setEnabled(false);
		// A new worker is created for each run, since a SwingWorker can be executed only once.
		buildDocBatchExecute = new BuildDocBatchExecute();
		buildDocBatchExecute.execute();
	}

	/**
	 * Creates the documentation generation panel
	 */
	public AgpBuilddocPanel(AgpCapriIniFile agpCapriIniFile, AgpConsoleArea agpConsoleArea) {
		super();

		/** My property file */
		myAgpCapriIniFile = agpCapriIniFile;
		System.out.println("myAgpCapriIniFile " + agpCapriIniFile);
		/** my agpConsole Area */
		this.agpConsoleArea = agpConsoleArea;

		this.setLayout(new BorderLayout());
		this.setBorder(new AgpGrayTitledBorder("GAMS documentation generation"));
		this.setBackground(AgpGUIColors.creme);
		this.setPreferredSize(new Dimension(600, 600));
		
		/** Settings section */
		JPanel topPanel = new JPanel();
		topPanel.setBackground(AgpGUIColors.creme);

		
		/* docDir Panel start */
		JPanel docDirPanel = new JPanel();
		docDirPanel.setBackground(AgpGUIColors.creme);

		docDirLabel = new AgpJLabel("Directory with input files");
		

		/** avoid lack of gui component if without the proper doc dir setting */
		String docDirName = myAgpCapriIniFile.getProperty("builddoc.refDir");
		if (docDirName == null) {
			docDirName = " .. ";
		} else if (docDirName.isEmpty()) {
			docDirName = " .. ";
		}

		docDirNameLabel = new AgpJLabel(docDirName);
		docDirNameLabel.setBorder(BorderFactory.createLineBorder(Color.black));
		
		// The width is fixed at 400 pixels and the height is taken from the caption label, so the
		// row lines up.
		docDirNameLabel.setPreferredSize(new Dimension(400, docDirLabel.getPreferredSize().height));
		docDirNameLabel.setBackground(Color.white);

		docDirButton = new AgpPushButton("Set directory");

		// After a new input directory is chosen, the file list is reloaded at once.
		docDirButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refDirDialog();
				loadAvailableFiles();
			}
		});

		docDirPanel.add(docDirLabel);
		docDirPanel.add(docDirNameLabel);
		docDirPanel.add(docDirButton);
		/* docDir Panel end */

		/* HTMLDir Panel start */
		JPanel HTMLDirPanel = new JPanel();
		HTMLDirPanel.setBackground(AgpGUIColors.creme);

		String HTMLDirName = myAgpCapriIniFile.getProperty("builddoc.HtmlOutputDir");
		if (HTMLDirName == null) {
			HTMLDirName = " .. ";
		} else if (HTMLDirName.isEmpty()) {
			HTMLDirName = " .. ";
		}

		HTMLDirLabel = new AgpJLabel("Directory for HTML documentation files");
		HTMLDirNameLabel = new AgpJLabel(HTMLDirName);
		HTMLDirNameLabel.setBorder(BorderFactory.createLineBorder(Color.black));
		
		HTMLDirNameLabel.setPreferredSize(new Dimension(400, HTMLDirLabel.getPreferredSize().height));
		HTMLDirNameLabel.setBackground(Color.white);

		
		HTMLDirButton = new AgpPushButton("Set directory");

		HTMLDirButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				HTMLDirDialog();
			}
		});

		HTMLDirPanel.add(HTMLDirLabel);
		HTMLDirPanel.add(HTMLDirNameLabel);
		HTMLDirPanel.add(HTMLDirButton);

		/** Add query SVN status to the setting panel */
		showSvnCheckBox = new JCheckBox("Query SVN status", false);
		HTMLDirPanel.add(showSvnCheckBox);
		/* HTMLDir Panel end */
		/* layout top panel */
		topPanel.setLayout(new BorderLayout());
		
		topPanel.add(docDirPanel, BorderLayout.NORTH);
		topPanel.add(HTMLDirPanel, BorderLayout.CENTER);
		
		/* Jlist */
		JPanel listPanel = new JPanel();
		listPanel.setBackground(AgpGUIColors.creme);
		AgpJLabel listLabel = new AgpJLabel("List of available EXP and REF files");
		listPanel.add(listLabel);
		/** scroll pane for the file list */
		expFileList = new AgpJList();
		JScrollPane expFileListJScrollPane = new JScrollPane(expFileList);
		listPanel.add(expFileListJScrollPane);
		// This must come after the list is created, because it fills that list.
		loadAvailableFiles();

		topPanel.add(listPanel, BorderLayout.SOUTH);

		this.add(topPanel, BorderLayout.NORTH);

		/** console display section */

		this.add(agpConsoleArea.getConsoleAreaScrollPane(), BorderLayout.CENTER);

		/** Button section */
		JPanel buttonPanel = new JPanel();

		startButton = new AgpPushButton("Generate HTML documentation");
		// The button is disabled here and again in startBatchExecution; only done() enables it
		// again.
		startButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				/** Disable the Start button */
				startButton.setEnabled(false);
				/* start execution of buildDocBatchExecute thread */
				startBatchExecution();
			}
		});

		buttonPanel.add(startButton);

		this.add(buttonPanel, BorderLayout.SOUTH);
	}
}
