/*
 * Shows an internal frame of editable path fields for a convert output, a dictionary file, a gams
 * file, a ref file and, when gamsTrac.useGDX is set, five GDX files. Each field starts from a
 * property of the shared GamsTrac.agpCapriIniFile, and a missing or empty property shows as " ..
 * ". On each key release a field turns red if its text is not an existing regular file; otherwise
 * it turns black and the text is written back to the same property. Each "Set file" button opens a
 * JFileChooser, and an approved, existing choice updates both the property and the field. The
 * constructor must store the parent before building the panels, because the layout depends on its
 * useGDX flag.
 */
package de.brisavia.gamstrac;

import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpPushButton;
import de.brisavia.utils.AgpExtFilter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * This class displays file names used by GamsTrac
 */
public class FileFrame extends JInternalFrame {
	private static final long serialVersionUID = 1L;
	/**
	 * Read only for its useGDX flag inside showMe, so it must be assigned before showMe runs.
	 */
	private GamsTrac gamsTrac;
	/**
	 * This field and the three below are created in showMe and later rewritten by the matching
	 * dialog method.
	 */
	JTextArea gamsFileNameLabel;
	JTextArea convertFileNameLabel;
	JTextArea dictFileNameLabel;
	JTextArea refFileNameLabel;
	/**
	 * Stays null unless useGDX is true; otherwise it holds five fields, where index N pairs with
	 * the property "Convert.gdxFileN" for N from 0 to 4.
	 */
	JTextArea[] gdxFileNameLabels;

	/**
	 * set up the file frame
	 */
	protected FileFrame(Frame frame, GamsTrac Parent) {
		// The frame is not closable, so it cannot be closed from its title bar; it can still be
		// resized, maximized or iconified.
		super("Files in use", true, // resizable
				false, // closable
				true, // maximizable
				true);// iconifiable
		// Must come before showMe, which reads gamsTrac.useGDX; in the other order that read would
		// throw a NullPointerException.
		gamsTrac = Parent;
		Container cPane = this.getContentPane();
		showMe(cPane);
	}

	/**
	 * shows the file frame
	 * 
	 * @param cPane
	 */
	protected void showMe(Container cPane) {
		JPanel topPanel = new JPanel();
		// The preferred size is 1200 by 250; the setSize call at the end adds 50 and 10 to it,
		// which gives a 1250 by 260 frame.
		topPanel.setPreferredSize(new Dimension(1200, 250));
		cPane.setSize(topPanel.getPreferredSize());
		topPanel.setBackground(AgpGUIColors.creme);
		// UIManager defaults are global, so this width applies to scroll bars created afterwards
		// anywhere in the application, not only in this frame.
		UIManager.put("ScrollBar.width", new Integer(12));

		JPanel fileSelectionPanel = new JPanel();
		fileSelectionPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		// One row: the GDX column comes first when useGDX is set, and the four-row column for the
		// other files is added after it.
		fileSelectionPanel.setLayout(new GridLayout(1, 3));
		fileSelectionPanel.setOpaque(false);

		if (gamsTrac.useGDX) {
			JPanel jp = new JPanel(); // every row in own panel
			// One grid row per GDX field; the 5 here, the array size and the loop bound must stay
			// equal.
			jp.setLayout(new GridLayout(5, 1));
			JPanel gdxPanel = new JPanel();
			gdxPanel.setOpaque(false);
			gdxPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			gdxPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
			gdxPanel.add(new JLabel("GDX files"));
			gdxFileNameLabels = new JTextArea[5];
			for (int iFile = 0; iFile < 5; iFile++) {
				// A copy of the loop index for the anonymous listeners, which need a value that
				// does not change; iFile itself changes on every pass.
				int j = iFile;
				JPanel jp1 = new JPanel();
				String fileName = null;
				// With no ini file loaded, fileName stays null and falls through to the
				// placeholder below.
				if (GamsTrac.agpCapriIniFile != null)
					fileName = GamsTrac.agpCapriIniFile.getProperty("Convert.gdxFile" + j);
				// Null and empty both become " .. ", which is not an existing file, so such a
				// field starts out red.
				if (fileName == null)
					fileName = " .. ";
				else if (fileName.isEmpty())
					fileName = " .. ";

				gdxFileNameLabels[iFile] = new JTextArea(fileName);
				gdxFileNameLabels[iFile].setBorder(BorderFactory.createLineBorder(Color.black));
				// Fixes the width at 400 pixels and keeps the height the text area computes for
				// its text.
				gdxFileNameLabels[iFile].setPreferredSize(new Dimension(400, gdxFileNameLabels[iFile].getPreferredSize().height));
				gdxFileNameLabels[iFile].addKeyListener(new KeyAdapter() {
					@Override
					public void keyReleased(KeyEvent keyEvent) { // render name in red if it does not exist
						super.keyReleased(keyEvent);
						// The path counts as valid only if it exists and is a regular file, so a
						// directory also shows red. While a name is only partly typed, nothing is
						// saved, and the property keeps the last valid path.
						if (!new File(gdxFileNameLabels[j].getText()).exists() || !new File(gdxFileNameLabels[j].getText()).isFile()) {
							gdxFileNameLabels[j].setForeground(Color.red);
						}
						else {
							gdxFileNameLabels[j].setForeground(Color.black);
							// store gdx file name in ini file
							if (GamsTrac.agpCapriIniFile != null)
								GamsTrac.agpCapriIniFile.setProperty("Convert.gdxFile" + j, gdxFileNameLabels[j].getText());
						}
					}
				});

				gdxFileNameLabels[iFile].setBackground(Color.white);
				// Sets the starting colour, so a stored path whose file has since vanished shows
				// red at once, before any key is pressed.
				if (!new File(gdxFileNameLabels[iFile].getText()).exists()
						|| !new File(gdxFileNameLabels[iFile].getText()).isFile())
					gdxFileNameLabels[j].setForeground(Color.red);
				jp1.add(gdxFileNameLabels[iFile]);
				AgpPushButton gdxFileButton = new AgpPushButton("Set file");
				gdxFileButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Passes the row index so the dialog reads and writes the right property
						// and field.
						gdxFileDialog(j);
					}
				});
				jp1.add(gdxFileButton);
				jp.add(jp1);
			}

			gdxPanel.add(jp);
			fileSelectionPanel.add(gdxPanel);
		}

		// Four rows, filled in this order: convert output, dictionary, gams file, ref file. This
		// jp is a separate variable from the one inside the GDX block, which has gone out of scope
		// by here.
		JPanel jp = new JPanel(); // every row in own panel
		jp.setLayout(new GridLayout(4, 1));
		JPanel convertPanel = new JPanel();
		convertPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		convertPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
		convertPanel.add(new JLabel("Convert gams output"));
		convertPanel.setOpaque(false);
		String fileName = null;
		if (GamsTrac.agpCapriIniFile != null)
			fileName = GamsTrac.agpCapriIniFile.getProperty("Convert.convertfile");
		if (fileName == null)
			fileName = " .. ";
		else if (fileName.isEmpty())
			fileName = " .. ";

		convertFileNameLabel = new JTextArea(fileName);
		convertFileNameLabel.setBorder(BorderFactory.createLineBorder(Color.black));
		convertFileNameLabel.setPreferredSize(new Dimension(400, convertFileNameLabel.getPreferredSize().height));
		convertFileNameLabel.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent keyEvent) { // render name in red if it
				// does not exist
				super.keyReleased(keyEvent);
				// Same check as for the GDX fields: only an existing regular file turns the text
				// black and updates "Convert.convertfile".
				if (!new File(convertFileNameLabel.getText()).exists() || !new File(convertFileNameLabel.getText()).isFile()) {
					convertFileNameLabel.setForeground(Color.red);
				}
				else {
					convertFileNameLabel.setForeground(Color.black);
					// store file name in ini file
					if (GamsTrac.agpCapriIniFile != null)
						GamsTrac.agpCapriIniFile.setProperty("Convert.convertfile", convertFileNameLabel.getText());
				}
			}
		});

		convertFileNameLabel.setBackground(Color.white);
		// The starting colour is checked against the text actually shown, so the " .. "
		// placeholder always starts red.
		if (!new File(convertFileNameLabel.getText()).exists() || !new File(convertFileNameLabel.getText()).isFile())
			convertFileNameLabel.setForeground(Color.red);
		convertPanel.add(convertFileNameLabel);
		AgpPushButton convertFileButton = new AgpPushButton("Set file");
		convertFileButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				convertFileDialog();
			}
		});
		convertPanel.add(convertFileButton);
		jp.add(convertPanel);

		JPanel dictPanel = new JPanel();
		dictPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		dictPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
		dictPanel.setOpaque(false);
		fileName = null;
		if (GamsTrac.agpCapriIniFile != null)
			fileName = GamsTrac.agpCapriIniFile.getProperty("Convert.dictfile");
		if (fileName == null)
			fileName = " .. ";
		else if (fileName.isEmpty())
			fileName = " .. ";

		dictFileNameLabel = new JTextArea(fileName);
		dictFileNameLabel.setBorder(BorderFactory.createLineBorder(Color.black));
		dictFileNameLabel.setPreferredSize(new Dimension(400, dictFileNameLabel.getPreferredSize().height));
		dictFileNameLabel.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent keyEvent) { // render name in red if it
				// does not exist
				super.keyReleased(keyEvent);
				if (!new File(dictFileNameLabel.getText()).exists() || !new File(dictFileNameLabel.getText()).isFile()) {
					dictFileNameLabel.setForeground(Color.red);
				}
				else {
					dictFileNameLabel.setForeground(Color.black);
					// store file name in ini file
					if (GamsTrac.agpCapriIniFile != null)
						GamsTrac.agpCapriIniFile.setProperty("Convert.dictfile", dictFileNameLabel.getText());
				}
			}
		});

		dictFileNameLabel.setBackground(Color.white);
		if (!new File(dictFileNameLabel.getText()).exists() || !new File(dictFileNameLabel.getText()).isFile())
			dictFileNameLabel.setForeground(Color.red);
		// Components go into the FlowLayout from left to right in the order they are added, so the
		// label appears before the field even though the field was built first.
		dictPanel.add(new JLabel("Dictionary file"));
		dictPanel.add(dictFileNameLabel);
		AgpPushButton dictFileButton = new AgpPushButton("Set file");
		dictFileButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dictFileDialog();
			}
		});
		dictPanel.add(dictFileButton);
		jp.add(dictPanel);

		fileName = null;
		if (GamsTrac.agpCapriIniFile != null)
			fileName = GamsTrac.agpCapriIniFile.getProperty("Convert.gamsfile");
		if (fileName == null)
			fileName = " .. ";
		else if (fileName.isEmpty())
			fileName = " .. ";

		gamsFileNameLabel = new JTextArea(fileName);
		gamsFileNameLabel.setBorder(BorderFactory.createLineBorder(Color.black));
		gamsFileNameLabel.setPreferredSize(new Dimension(400, gamsFileNameLabel.getPreferredSize().height));
		gamsFileNameLabel.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent keyEvent) { // render name in red if it
				// does not exist
				super.keyReleased(keyEvent);
				if (!new File(gamsFileNameLabel.getText()).exists() || !new File(gamsFileNameLabel.getText()).isFile()) {
					gamsFileNameLabel.setForeground(Color.red);
				}
				else {
					gamsFileNameLabel.setForeground(Color.black);
					// store file name in ini file
					if (GamsTrac.agpCapriIniFile != null)
						GamsTrac.agpCapriIniFile.setProperty("Convert.gamsfile", gamsFileNameLabel.getText());
				}
			}
		});

		gamsFileNameLabel.setBackground(Color.white);
		if (!new File(gamsFileNameLabel.getText()).exists() || !new File(gamsFileNameLabel.getText()).isFile())
			gamsFileNameLabel.setForeground(Color.red);
		JPanel gamsPanel = new JPanel();
		gamsPanel.setOpaque(false);
		gamsPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		gamsPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
		gamsPanel.add(new JLabel("Gams file"));
		gamsPanel.add(gamsFileNameLabel);
		AgpPushButton gamsFileButton = new AgpPushButton("Set file");
		gamsFileButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				gamsFileDialog();
			}
		});
		gamsPanel.add(gamsFileButton);
		jp.add(gamsPanel);

		fileName = null;
		if (GamsTrac.agpCapriIniFile != null)
			fileName = GamsTrac.agpCapriIniFile.getProperty("Convert.reffile");
		if (fileName == null)
			fileName = " .. ";
		else if (fileName.isEmpty())
			fileName = " .. ";

		refFileNameLabel = new JTextArea(fileName);
		refFileNameLabel.setBorder(BorderFactory.createLineBorder(Color.black));
		refFileNameLabel.setPreferredSize(new Dimension(400, refFileNameLabel.getPreferredSize().height));
		refFileNameLabel.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent keyEvent) { // render name in red if it
				// does not exist
				super.keyReleased(keyEvent);
				if (!new File(refFileNameLabel.getText()).exists() || !new File(refFileNameLabel.getText()).isFile()) {
					refFileNameLabel.setForeground(Color.red);
				}
				else {
					refFileNameLabel.setForeground(Color.black);
					// store file name in ini file
					if (GamsTrac.agpCapriIniFile != null)
						GamsTrac.agpCapriIniFile.setProperty("Convert.reffile", refFileNameLabel.getText());
				}
			}
		});

		refFileNameLabel.setBackground(Color.white);
		if (!new File(refFileNameLabel.getText()).exists() || !new File(refFileNameLabel.getText()).isFile())
			refFileNameLabel.setForeground(Color.red);
		JPanel refPanel = new JPanel();
		refPanel.setOpaque(false);
		refPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		refPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
		refPanel.add(new JLabel("Ref file"));
		refPanel.add(refFileNameLabel);
		AgpPushButton refFileButton = new AgpPushButton("Set file");
		refFileButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refFileDialog();
			}
		});
		refPanel.add(refFileButton);
		jp.add(refPanel);

		// The four-row column fills the next grid cell: the second cell when the GDX column
		// exists, the first cell otherwise.
		fileSelectionPanel.add(jp);
		topPanel.add(fileSelectionPanel);
		this.getContentPane().add(topPanel);
		// The frame is sized from the top panel's preferred size plus a margin of 50 by 10 pixels,
		// not from the layout's computed size.
		setSize(new Dimension(topPanel.getPreferredSize().width + 50, topPanel.getPreferredSize().height + 10));
	}

	/**
	 * Opens a chooser for the dictionary file. When an ini file holds "Convert.dictfile", the
	 * chooser starts in that file's parent folder with the file preselected. Otherwise dir and
	 * file stay null and the chooser opens in its default directory. Cancelling changes nothing.
	 */
	private void dictFileDialog() {
		File dir = null;
		File file = null;
		if (GamsTrac.agpCapriIniFile != null && GamsTrac.agpCapriIniFile.getProperty("Convert.dictfile") != null) {
			file = new File(GamsTrac.agpCapriIniFile.getProperty("Convert.dictfile"));
			// getParentFile returns null for a bare name with no folder part; the chooser then
			// uses its default directory.
			dir = file.getParentFile();
		}

		JFileChooser chooser = new JFileChooser(dir);
		chooser.setSelectedFile(file);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Use a filter to ensure we only see files of interest
		AgpExtFilter myExtFilter = new AgpExtFilter("txt");
		myExtFilter.setDescription("dictionary file generated by convert");
		chooser.addChoosableFileFilter(myExtFilter);
		chooser.setDialogTitle("Choose the dictionary file to load");
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String fileName = new String(chooser.getSelectedFile().getAbsolutePath());
			// A name typed into the chooser can point to a file that does not exist; in that case
			// only a message is shown, and neither the property nor the field changes.
			if (chooser.getSelectedFile().exists()) {
				if (GamsTrac.agpCapriIniFile != null)
					GamsTrac.agpCapriIniFile.setProperty("Convert.dictfile", (new File(fileName)).getAbsolutePath());
				// setText fires no key event, so the colour is set to black here.
				dictFileNameLabel.setText((new File(fileName)).getAbsolutePath());
				// Even when the ini file is null, the field still shows the new path; it just is
				// not stored anywhere.
				dictFileNameLabel.setForeground(Color.black);
			}
			else
				JOptionPane.showMessageDialog(this, "Dictionary output must exist");
		}
	}

	/**
	 * Works like dictFileDialog, with the row index choosing both the property suffix and the
	 * array slot. It is called only from buttons built in the useGDX branch, so gdxFileNameLabels
	 * is already filled when it runs.
	 */
	private void gdxFileDialog(int iFile) {
		File dir = null;
		File file = null;
		if (GamsTrac.agpCapriIniFile != null && GamsTrac.agpCapriIniFile.getProperty("Convert.gdxFile" + iFile) != null) {
			file = new File(GamsTrac.agpCapriIniFile.getProperty("Convert.gdxFile" + iFile));
			dir = file.getParentFile();
		}
		JFileChooser chooser = new JFileChooser(dir);
		chooser.setSelectedFile(file);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Use a filter to ensure we only see files of interest
		AgpExtFilter myExtFilter = new AgpExtFilter("gdx");
		myExtFilter.setDescription("gdx file with all symbols");
		chooser.addChoosableFileFilter(myExtFilter);
		chooser.setDialogTitle("Choose the GDX file to load");
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String fileName = new String(chooser.getSelectedFile().getAbsolutePath());
			if (chooser.getSelectedFile().exists()) {
				if (GamsTrac.agpCapriIniFile != null)
					GamsTrac.agpCapriIniFile.setProperty("Convert.gdxFile" + iFile, (new File(fileName)).getAbsolutePath());
				// setText fires no key event, so the colour must be reset to black on the next
				// line.
				gdxFileNameLabels[iFile].setText((new File(fileName)).getAbsolutePath());
				gdxFileNameLabels[iFile].setForeground(Color.black);
			}
			else
				JOptionPane.showMessageDialog(this, "gdx file must exist");
		}
	}

	/**
	 * Works like dictFileDialog for "Convert.gamsfile", with a "gms" extension filter.
	 */
	private void gamsFileDialog() {
		File dir = null;
		File file = null;
		if (GamsTrac.agpCapriIniFile != null && GamsTrac.agpCapriIniFile.getProperty("Convert.gamsfile") != null) {
			file = new File(GamsTrac.agpCapriIniFile.getProperty("Convert.gamsfile"));
			dir = file.getParentFile();
		}
		JFileChooser chooser = new JFileChooser(dir);
		chooser.setSelectedFile(file);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Use a filter to ensure we only see files of interest
		AgpExtFilter myExtFilter = new AgpExtFilter("gms");
		myExtFilter.setDescription("gms file");
		chooser.addChoosableFileFilter(myExtFilter);
		chooser.setDialogTitle("Choose the gams file to load");
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String fileName = new String(chooser.getSelectedFile().getAbsolutePath());
			if (chooser.getSelectedFile().exists()) {
				if (GamsTrac.agpCapriIniFile != null)
					GamsTrac.agpCapriIniFile.setProperty("Convert.gamsfile", (new File(fileName)).getAbsolutePath());
				// The stored property and the shown text are the same absolute path, so the two
				// stay in step.
				gamsFileNameLabel.setText((new File(fileName)).getAbsolutePath());
				gamsFileNameLabel.setForeground(Color.black);
			}
			else
				JOptionPane.showMessageDialog(this, "gams file must exist");
		}
	}

	/**
	 * Works like dictFileDialog for "Convert.reffile"; it uses the same "gms" filter as the gams
	 * file dialog.
	 */
	private void refFileDialog() {
		File dir = null;
		File file = null;
		if (GamsTrac.agpCapriIniFile != null && GamsTrac.agpCapriIniFile.getProperty("Convert.reffile") != null) {
			file = new File(GamsTrac.agpCapriIniFile.getProperty("Convert.reffile"));
			dir = file.getParentFile();
		}
		JFileChooser chooser = new JFileChooser(dir);
		chooser.setSelectedFile(file);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Use a filter to ensure we only see files of interest
		AgpExtFilter myExtFilter = new AgpExtFilter("gms");
		myExtFilter.setDescription("gms file");
		chooser.addChoosableFileFilter(myExtFilter);
		chooser.setDialogTitle("Choose the ref file to load");
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String fileName = new String(chooser.getSelectedFile().getAbsolutePath());
			if (chooser.getSelectedFile().exists()) {
				if (GamsTrac.agpCapriIniFile != null)
					GamsTrac.agpCapriIniFile.setProperty("Convert.reffile", (new File(fileName)).getAbsolutePath());
				// As in the other dialogs, the explicit black on the next line replaces the colour
				// update that typing would have made.
				refFileNameLabel.setText((new File(fileName)).getAbsolutePath());
				refFileNameLabel.setForeground(Color.black);
			}
			else
				JOptionPane.showMessageDialog(this, "ref file must exist");
		}
	}

	/**
	 * Works like dictFileDialog for "Convert.convertfile", with a "gms" extension filter.
	 */
	private void convertFileDialog() {
		File dir = null;
		File file = null;
		if (GamsTrac.agpCapriIniFile != null && GamsTrac.agpCapriIniFile.getProperty("Convert.convertfile") != null) {
			file = new File(GamsTrac.agpCapriIniFile.getProperty("Convert.convertfile"));
			dir = file.getParentFile();
		}

		JFileChooser chooser = new JFileChooser(dir);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setSelectedFile(file);
		// Use a filter to ensure we only see files of interest
		AgpExtFilter myExtFilter = new AgpExtFilter("gms");
		myExtFilter.setDescription("gams file generated by convert");
		chooser.addChoosableFileFilter(myExtFilter);
		chooser.setDialogTitle("Choose the convert output to load");
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String fileName = new String(chooser.getSelectedFile().getAbsolutePath());
			// A non-existent choice leaves the previous property and field text in place and shows
			// a message.
			if (chooser.getSelectedFile().exists()) {
				if (GamsTrac.agpCapriIniFile != null)
					GamsTrac.agpCapriIniFile.setProperty("Convert.convertfile", (new File(fileName)).getAbsolutePath());
				convertFileNameLabel.setText((new File(fileName)).getAbsolutePath());
				convertFileNameLabel.setForeground(Color.black);
			}
			else
				JOptionPane.showMessageDialog(this, "Convert output must exist");
		}
	}
}
