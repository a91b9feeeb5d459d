package de.brisavia.gamstrac;

import com.gams.api.gdx;

import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.gdxio.GdxFile;
import de.brisavia.gdxio.GdxParam;
import de.brisavia.tableView.AgpSpread;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Shows GDX symbols for GamsTrac: the symbol table of each loaded file, and a symbol over all
 * loaded files that hold it (the files as an extra dimension) as an AgpSpread, handed to GamsTrac
 * as the property change "new agpspread". It is the settings host (AgpGUIInterface) of these data
 * views.
 */
public class AgpGDXViewer implements AgpGUIInterface {

	private final JFrame frame;
	private final GamsTrac gamsTrac;
	private final AgpCapriIniFile agpCapriIniFile;
	/** one handle for the files of this viewer; GdxParam opens and closes it per read */
	private final gdx gdxio = GdxFile.generateGdxJava(null);

	Vector<GdxFile> myGdxFiles = new Vector<GdxFile>();
	/** the symbol table of each file in myGdxFiles, same order */
	Vector<JTable> symbolTables = new Vector<JTable>();

	private final JPanel checkBoxPanel = new JPanel();
	private final JCheckBox filesAsDim = new JCheckBox("Compare symbol over all GDX files", true);
	private final JCheckBox sortCodes = new JCheckBox("Sort codes", false);
	private final JCheckBox zeroAsEmpty = new JCheckBox("Show zeros as empty cells", true);
	private final JCheckBox toolBar = new JCheckBox("Show tool bar in data view", true);
	private String curSymbol;

	public AgpGDXViewer(JFrame frame, GamsTrac gamsTrac, AgpCapriIniFile agpCapriIniFile) {
		this.frame = frame;
		this.gamsTrac = gamsTrac;
		this.agpCapriIniFile = agpCapriIniFile;
		checkBoxPanel.setBackground(AgpGUIColors.creme);
		for (JCheckBox box : Arrays.asList(filesAsDim, sortCodes, zeroAsEmpty, toolBar)) {
			box.setOpaque(false);
			// shows the current symbol again with the changed option
			box.addActionListener(e -> {
				if (curSymbol != null)
					gamsTrac.setSelectedGdxSymbol(curSymbol);
			});
			checkBoxPanel.add(box);
		}
	}

	/**
	 * Adds the file and its symbol table. A file without symbols is reported (interactive: in a
	 * dialog) and left out.
	 */
	void loadSymbols(String gdxFileName, boolean interactive) {
		GdxFile gdxFile = new GdxFile(gdxFileName, frame, gdxio);
		if (gdxFile.getnSymbols() == 0) {
			if (interactive)
				JOptionPane.showMessageDialog(frame, "No symbols found in " + gdxFileName);
			else
				System.err.println("No symbols found in " + gdxFileName);
			return;
		}
		DefaultTableModel model = new DefaultTableModel(new String[] { "Symbol", "Type", "Dim", "Text" }, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		for (String s : gdxFile.getSymbolNames())
			model.addRow(new Object[] { s, gdxFile.getTypeForSymbolName(s), gdxFile.getDimsForSymbolName(s),
					gdxFile.getLongNameForSymbolName(s) });
		JTable table = new JTable(model);
		table.setAutoCreateRowSorter(true);
		table.setToolTipText("Double click shows the symbol");
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				if (e.getClickCount() == 2 && row != -1)
					gamsTrac.setSelectedGdxSymbol((String) table.getValueAt(row, 0));
			}
		});
		myGdxFiles.add(gdxFile);
		symbolTables.add(table);
	}

	/** one tab per loaded file */
	Component getGdxSymbolArea() {
		JTabbedPane tabs = new JTabbedPane();
		for (int i = 0; i < symbolTables.size(); i++)
			tabs.addTab(new File(myGdxFiles.get(i).getFileName()).getName(), new JScrollPane(symbolTables.get(i)));
		return tabs;
	}

	JPanel getCheckBoxPanel() {
		return checkBoxPanel;
	}

	/**
	 * Loads the symbol from the files that hold it and hands the data view to GamsTrac. Returns
	 * the symbol's explanatory text ("" if it has none), or null if no file holds the symbol or
	 * it could not be loaded.
	 */
	String setSelectedSymbol(String symbolName) {
		curSymbol = symbolName;
		Vector<GdxFile> files = new Vector<GdxFile>();
		Vector<String> fileCodes = new Vector<String>();
		for (GdxFile gdxFile : myGdxFiles) {
			if (gdxFile.getDimsForSymbolName(symbolName) < 0)
				continue;
			files.add(gdxFile);
			fileCodes.add(new File(gdxFile.getFileName()).getName());
			if (!filesAsDim.isSelected())
				break;
		}
		if (files.isEmpty())
			return null;
		String[] symbolNames = new String[files.size()];
		Arrays.fill(symbolNames, symbolName);
		// codes that differ from the symbol name make the files a dimension of their own
		String[] codes = files.size() > 1 ? fileCodes.toArray(new String[0]) : symbolNames;
		GdxParam.setSortCodeLists(sortCodes.isSelected());
		GdxParam gdxParam = new GdxParam(symbolNames, files.get(0).getDimsForSymbolName(symbolName),
				files.toArray(new GdxFile[0]), codes);
		if (!gdxParam.getIsLoaded())
			return null;
		AgpSpread agpSpread = new AgpSpread(null, symbolName, gdxParam, this, frame);
		agpSpread.zeroAsEmptyCells = zeroAsEmpty.isSelected();
		agpSpread.setHasToolBar(toolBar.isSelected());
		agpSpread.init();
		gamsTrac.propertyChange(new PropertyChangeEvent(this, "new agpspread", null, agpSpread));
		String longName = files.get(0).getLongNameForSymbolName(symbolName);
		return longName == null ? "" : longName;
	}

	@Override
	public void reArrangeAfterClosing() {
	}

	@Override
	public void reArrangeBeforeOpening(JComponent newPanel) {
	}

	@Override
	public void setRightsAccordingToUserType() {
	}

	@Override
	public String getTitle() {
		return frame.getTitle();
	}

	@Override
	public void setTitle(String title) {
		frame.setTitle(title);
	}

	@Override
	public boolean hasReload() {
		return false;
	}

	@Override
	public void reload() {
	}

	@Override
	public String getProperty(String key) {
		return agpCapriIniFile == null ? null : agpCapriIniFile.getProperty(key);
	}

	@Override
	public void setProperty(String key, String val) {
		if (agpCapriIniFile != null)
			agpCapriIniFile.setProperty(key, val);
	}

	@Override
	public void enableAllButtons() {
	}

	@Override
	public void setHelpId(Component comp, String id) {
		if (agpCapriIniFile != null)
			agpCapriIniFile.addHelpKey(comp, id);
	}

	@Override
	public AgpCapriIniFile getAgpCapriIniFile() {
		return agpCapriIniFile;
	}

	@Override
	public void notify(Object arg) {
		System.out.println(arg);
	}
}
