/*
 * Builds the application's menu bar. The Views menu brings one of GamsTrac's internal frames
 * forward for each item, and a Run submenu inside File starts a load. Each Run item first copies
 * the current file names from the labels of the file frame, then calls gamsTrac.initialize with
 * the convert, dictionary, GDX, GAMS and ref names its mode needs, passing null for the rest. The
 * GDX name array is passed in every mode.
 */
package de.brisavia.gamstrac;

import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpJMenu;
import de.brisavia.GUIElements.AgpJMenuItem;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;

import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.border.BevelBorder;

class Menubar extends JMenuBar {
	private static final long serialVersionUID = 1L;
	private GamsTrac gamsTrac;
	private String convertFileName;
	private String dictFileName;
	private String gamsFileName;
	/**
	 * Copies of the label texts, refreshed by getFileNames before every run.
	 */
	private String refFileName;

	public Menubar(final GamsTrac gamsTrac) {
		super();
		this.gamsTrac = gamsTrac;
		setBackground(new Color(225, 225, 255));
		setBorder(new BevelBorder(BevelBorder.LOWERED,
				AgpGUIColors.lightBlue, Color.gray));

		// Menu "File"
		AgpJMenu fileMenu = new AgpJMenu("File");
		AgpJMenuItem exitItem = new AgpJMenuItem("Exit");
		exitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		fileMenu.add(exitItem);
		this.add(fileMenu);

		// Menu "Views"
		AgpJMenu viewMenu = new AgpJMenu("Views");
		this.add(viewMenu);

		AgpJMenuItem fileView = new AgpJMenuItem("Files in use");
		fileView.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectFrame(gamsTrac.fileFrame);
			}
		});
		viewMenu.add(fileView);

		AgpJMenuItem optView = new AgpJMenuItem("Options");
		optView.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectFrame(gamsTrac.optFrame);
			}
		});
		viewMenu.add(optView);

		AgpJMenuItem selectView = new AgpJMenuItem("Selection");
		selectView.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectFrame(gamsTrac.selFrame);
			}
		});
		viewMenu.add(selectView);

		AgpJMenuItem gamsCodeView = new AgpJMenuItem("Gams code");
		gamsCodeView.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectFrame(gamsTrac.gamsFrame);
			}
		});
		viewMenu.add(gamsCodeView);

		AgpJMenuItem equView = new AgpJMenuItem("Equations");
		equView.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectFrame(gamsTrac.equFrame);
			}
		});
		viewMenu.add(equView);

		AgpJMenuItem varView = new AgpJMenuItem("Variables");
		varView.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectFrame(gamsTrac.varFrame);
			}
		});
		viewMenu.add(varView);

		AgpJMenuItem incView = new AgpJMenuItem("Gams includes");
		incView.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectFrame(gamsTrac.treeFrame);
			}
		});
		viewMenu.add(incView);

		AgpJMenuItem refView = new AgpJMenuItem("References");
		refView.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectFrame(gamsTrac.refFrame);
			}
		});
		viewMenu.add(refView);

		AgpJMenuItem gdxSymbolView = new AgpJMenuItem("GDX symbol table");
		gdxSymbolView.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectFrame(gamsTrac.gdxSymbolTableFrame);
			}
		});
		viewMenu.add(gdxSymbolView);

		AgpJMenuItem gdxView = new AgpJMenuItem("GDX symbol view");
		gdxView.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectFrame(gamsTrac.gdxFrame);
			}
		});
		viewMenu.add(gdxView);

		// Menu "Run"
		AgpJMenu runMenu = new AgpJMenu("Run");
		// Run is added to the File menu, so it appears as a submenu rather than on the bar.
		fileMenu.add(runMenu);

		AgpJMenuItem runItemGDX = new AgpJMenuItem(
				"Load only GDX files into viewer");
		runItemGDX.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runGamsTracGDX();
			}
		});
		runMenu.add(runItemGDX);

		AgpJMenuItem runItemGams = new AgpJMenuItem(
				"Load GAMS files (and if existing GDX files) into viewer");
		runItemGams.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runGamsTracGams();
			}
		});
		runMenu.add(runItemGams);

		AgpJMenuItem runItemRef = new AgpJMenuItem(
				"Use ref file to load GAMS file (and if existing GDX files) into viewer");
		runItemRef.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runGamsTracRef();
			}
		});
		runMenu.add(runItemRef);

		AgpJMenuItem runItemConvert = new AgpJMenuItem(
				"Load convert output into viewer");
		runItemConvert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runGamsTracConvert();
			}
		});
		runMenu.add(runItemConvert);

		AgpJMenuItem runItemConvertGams = new AgpJMenuItem(
				"Load convert output and GAMS file into viewer");
		runItemConvertGams.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runGamsTracConvertGams();
			}
		});
		runMenu.add(runItemConvertGams);

		AgpJMenuItem runItemConvertRefGams = new AgpJMenuItem(
				"Load convert output and GAMS file into viewer, using ref file");
		runItemConvertRefGams.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runGamsTracConvertRefGams();
			}
		});
		runMenu.add(runItemConvertRefGams);
	}

	/**
	 * One slot per GDX label; filled only when useGDX is true, so otherwise it keeps earlier
	 * values, all null at first, and is still passed on.
	 */
	private String[] gdxFileNames = new String[5];

	/**
	 * Must run before each initialize call so that label edits made since the last run are used.
	 */
	private void getFileNames() {
		convertFileName = gamsTrac.fileFrame.convertFileNameLabel.getText();
		dictFileName = gamsTrac.fileFrame.dictFileNameLabel.getText();
		gamsFileName = gamsTrac.fileFrame.gamsFileNameLabel.getText();
		refFileName = gamsTrac.fileFrame.refFileNameLabel.getText();
		if (gamsTrac.useGDX)
			for (int iFile = 0; iFile < 5; iFile++)
				gdxFileNames[iFile] = gamsTrac.fileFrame.gdxFileNameLabels[iFile]
						.getText();
	}

	private void runGamsTracGDX() {
		getFileNames();
		gamsTrac.initialize(null, null, gdxFileNames, null, null);
	}

	private void runGamsTracGams() {
		getFileNames();
		gamsTrac.initialize(null, null, gdxFileNames, gamsFileName, null);
	}

	/**
	 * Ref mode passes the ref file name but no GAMS file name.
	 */
	private void runGamsTracRef() {
		getFileNames();
		gamsTrac.initialize(null, null, gdxFileNames, null, refFileName);
	}

	private void runGamsTracConvert() {
		getFileNames();
		gamsTrac.initialize(convertFileName, dictFileName, gdxFileNames, null,
				null);
	}

	private void runGamsTracConvertGams() {
		getFileNames();
		gamsTrac.initialize(convertFileName, dictFileName, gdxFileNames,
				gamsFileName, null);
	}

	private void runGamsTracConvertRefGams() {
		getFileNames();
		gamsTrac.initialize(convertFileName, dictFileName, gdxFileNames,
				gamsFileName, refFileName);
	}

	/**
	 * Hidden or null frames are ignored. An iconified frame is restored first; if that is vetoed
	 * the trace is printed and the frame is still activated.
	 */
	private void selectFrame(JInternalFrame frame) {
		if (frame != null && frame.isVisible()) {
			try {
				frame.setIcon(false);
			} catch (PropertyVetoException e1) {
				e1.printStackTrace();
			}
			gamsTrac.myDesktopPane.getDesktopManager().activateFrame(frame);
		}
	}
}
