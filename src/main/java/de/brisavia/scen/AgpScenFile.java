/*
 * Writes a scenario definition GAMS file at its own path. It starts with a header giving author,
 * calling file and timestamp, then the user description wrapped into comment lines and a SCENDES
 * global from the description's first line. An $include for the chosen base scenario follows, then
 * one block per selected snippet. The description area and the base list are read when the file is
 * written, not when it is constructed.
 */
package de.brisavia.scen;

import de.brisavia.utils.AgpCapriIniFile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.text.BadLocationException;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class AgpScenFile extends File {
	
	private static final long serialVersionUID = 1L;
	private JTextArea scenDes;
	private JList<File> baseScenarioList;

	public AgpScenFile(
		String name,
		JTextArea scenDes,
		JList<File> baseScenarioList)
	{
		super(name);
		this.scenDes = scenDes;
		this.baseScenarioList = baseScenarioList;
	}

	/**
	 * Requires a non-null tree selection, which the caller checks. Write errors are only printed,
	 * so a partly written file may remain.
	 */
	public void outputSnippets(
		JTree tree,
		AgpCapriIniFile agpCapriIniFile)
	{
		String scenDescr = scenDes.getText();
		
		// The calling-file header line defaults to CAPMOD.GMS unless the ini file names another
		// one.
		String callingFile = "CAPMOD.GMS";
		if (agpCapriIniFile.getProperty("callingFileForScenarioEditor") != null)
			callingFile = agpCapriIniFile.getProperty("callingFileForScenarioEditor");
		
		try {
			// Creates missing parent folders such as user_scenarios before opening the writer;
			// FileWriter replaces any existing content and uses the platform default encoding.
			getAbsoluteFile().getParentFile().mkdirs();
			try (FileWriter fw = new FileWriter(this)) {
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			fw.write("**************************************************************************\n");
			fw.write("*\n");
			fw.write("*   Author:      " + agpCapriIniFile.getProperty("userName") + "\n");
			fw.write("*   Called by:   " + callingFile + "\n");
			fw.write("*   Created:     " + df.format(Calendar.getInstance().getTime()) + "\n");
			fw.write("*   Purpose:     Scenario definition file\n");
			fw.write("*\n");
			fw.write("**************************************************************************\n");
			fw.write("*\n");
			if (!scenDescr.isEmpty()) {
				// These are the text area's newline-separated lines, not its visually wrapped
				// rows.
				int nLine = scenDes.getLineCount();
				fw.write("* User supplied description : \n*\n");
				for (int iLine=0;iLine<nLine;iLine++) {

					// Break lines at the first space after more than 80 characters
					String curLine;
					try {
						curLine = scenDescr.substring(scenDes.getLineStartOffset(iLine),scenDes.getLineEndOffset(iLine));
						if (curLine.endsWith("\n"))
							curLine = curLine.substring(0, curLine.length() - 1);
						int start = 0;
						int count = 0;
						// count grows on every character that does not cause a break, so a segment
						// ends at the first space after 81 characters. With spaces at indices 79
						// and 85, indices 0 to 84 are written and the next segment starts at 86.
						// The breaking space itself is dropped.
						for (int index=0; index<curLine.length(); index++) {
							if (count > 80 && curLine.charAt(index) == ' ') {
								fw.write("* " + curLine.substring(start, index) + "\n");
								start = index + 1;
								count = 0;
							}
							else
								count++;
						}
						// Writes the remainder, which for a short line is the whole line; an empty
						// line yields just "* ".
						fw.write("* " + curLine.substring(start, curLine.length()) + "\n");
					} catch (BadLocationException e) {
						e.printStackTrace();
					}
				}
				fw.write("**************************************************************************\n");
			}
			// Set SCENDES from first line 
			int firstLineEnd = scenDescr.indexOf('\n');
			String firstLine = firstLineEnd < 0 ? scenDescr : scenDescr.substring(0, firstLineEnd);
			fw.write("$setglobal SCENDES " + firstLine + "\n");

			File baseScenario = baseScenarioList.getSelectedValue();
			if (baseScenario != null) {
				fw.write("*\n");
				fw.write("*  Baseline scenario\n");
				fw.write("*\n");
				fw.write("$include " + baseScenario.getPath() + "\n");
			}

			// Now write out the selected elements
			TreePath[] selPaths = tree.getSelectionPaths();
			// Every node on each selected path is checked, ancestors included, so a snippet that
			// lies on two selected paths is written once per path.
			for (TreePath selPath : selPaths) {
				Object[] pathNodes = selPath.getPath();
				for (Object node : pathNodes) {
					if (! (node instanceof DefaultMutableTreeNode))
						continue;
					DefaultMutableTreeNode curNode = (DefaultMutableTreeNode)node;
					if (!(curNode.getUserObject() instanceof AgpCodeSnippet))
						continue;
					AgpCodeSnippet curSnippet = (AgpCodeSnippet)curNode.getUserObject();
					fw.write("*\n");
					fw.write("*  Category : " + curSnippet.getMyCategory() + "\n");
					fw.write("*\n");
					// Unedited snippets are referenced by $include. Edited ones are written inline
					// as their edited text, with no newline appended.
					if (!curSnippet.edited) {
						File selFile = curSnippet.getMyFile().getFile();
						String curName = selFile.getPath();
						fw.write("$include " + curName + "\n");
					}
					else
						fw.write(curSnippet.editedContent);
				}
			}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
