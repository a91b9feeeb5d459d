package de.brisavia.tableView;

import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.gdxio.GdxParam;
import de.brisavia.map.AgpMapClasses;
import de.brisavia.xmlTables.AgpXMLTableDef;
import de.brisavia.xmlTables.AgpXMLTablesDef;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.beans.PropertyVetoException;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import weka.gui.explorer.AgpMachLearn;

/**
 * Owner of one AgpDataCube and of the AgpDataView windows that show it. The views, their histogram
 * and region windows live on this panel's desktop; the "Windows" menu lists them and opens new
 * views. The cube comes from arrays (input tables of the GUI, editable), from a loaded GDX symbol,
 * or ready-made.
 */
public class AgpSpread extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Passed to each new view: zero cells are shown empty.
	 */
	public boolean zeroAsEmptyCells = true;

	private Applet applet;
	private AgpDataCube cube;
	private GdxParam gdxParam;
	private AgpGUIInterface gui;
	private JFrame frame;
	private String title;
	private float xMax, xMin;
	private boolean hasToolBar = true;
	private Font compFont;
	private boolean preventZeroTable = false;
	private boolean usePredefinedListOfCooFiles = false;

	private final Vector<AgpDataView> myViews = new Vector<AgpDataView>();
	private final JDesktopPane myDesktopPane = new JDesktopPane();
	private final JMenu windowsMenu = new JMenu("Windows");

	private AgpMachLearn agpMachLearn;
	private AgpMapClasses classification;
	private final HashMap<String, Float> classValues = new HashMap<String, Float>();

	/**
	 * An editable cube over the arrays; its values come with setX.
	 */
	public AgpSpread(Applet applet, int nDim, int[] dims, String[][] codes, int[] codesLen, String[] texts, JFrame frame) {
		this(applet, "", new AgpDataCube(null, nDim, dims, codes, codesLen, texts), null, frame);
		cube.setEditable(true);
	}

	/**
	 * A cube over the loaded symbol of gdxParam, which reload reads again.
	 */
	public AgpSpread(Applet applet, String title, GdxParam gdxParam, AgpGUIInterface gui, JFrame frame) {
		this(applet, title, cubeOf(gdxParam), gui, frame);
		this.gdxParam = gdxParam;
		xMax = gdxParam.getxMax();
		xMin = gdxParam.getxMin();
	}

	public AgpSpread(Applet applet, String title, AgpDataCube cube, AgpGUIInterface gui, JFrame frame) {
		super(new BorderLayout());
		this.applet = applet;
		this.title = title;
		this.cube = cube;
		this.gui = gui;
		this.frame = frame;
		cube.setAgpGUIInterface(gui);
		cube.calculateDimLens();
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(windowsMenu);
		add(menuBar, BorderLayout.NORTH);
		add(myDesktopPane, BorderLayout.CENTER);
		if (frame != null)
			myDesktopPane.setPreferredSize(frame.getPreferredSize());
		rebuildWindowsMenu();
	}

	private static AgpDataCube cubeOf(GdxParam p) {
		AgpDataCube c = new AgpDataCube(null, p.getnDims(), p.getDimSize(), p.getCodes(), p.getCodesLen(), p.getDimNames());
		fill(c, p);
		return c;
	}

	private static void fill(AgpDataCube c, GdxParam p) {
		c.setAgpHashTable(p.getAgpHashTable());
		c.setKeys(p.getKeys(), p.getKeysLen());
		c.setAcronyms(p.getAcronyms());
	}

	/**
	 * Lets the views choose the tables of def. Each abstract dimension of the tables (region,
	 * activity, product, ...) goes to the data dimension of the same name, else to none. Call it
	 * before init.
	 */
	public void setAgpXMLTablesDef(AgpXMLTablesDef def) {
		String[] texts = cube.getTexts();
		for (int a = 0; a < AgpXMLTableDef.dims.length; a++) {
			def.setDim(a, -1);
			for (int d = 0; d < texts.length; d++)
				if (AgpXMLTableDef.dims[a].equalsIgnoreCase(texts[d].trim()))
					def.setDim(a, d);
		}
		cube.setAgpXMLTablesDef(def);
	}

	/**
	 * Opens the first view.
	 */
	public void init() {
		if (compFont == null)
			compFont = getFont();
		addView(new AgpDataView(cube, applet, this, compFont, hasToolBar));
	}

	private void addView(AgpDataView view) {
		myViews.add(view);
		int n = myDesktopPane.getAllFrames().length;
		myDesktopPane.add(view);
		view.setLocation(20 * n, 20 * n);
		view.setVisible(true);
		try {
			view.setSelected(true);
		} catch (PropertyVetoException e) {
		}
		rebuildWindowsMenu();
	}

	public AgpDataView getView(int i) {
		return myViews.get(i);
	}

	public Vector<AgpDataView> getMyViews() {
		return myViews;
	}

	/**
	 * Views, histograms and region windows leave the desktop; views also leave the list. Safe to
	 * call twice.
	 */
	@Override
	public void remove(Component c) {
		myViews.remove(c);
		if (c.getParent() == myDesktopPane)
			myDesktopPane.remove(c);
		else if (c.getParent() == this)
			super.remove(c);
		rebuildWindowsMenu();
		myDesktopPane.repaint();
	}

	/**
	 * "New view" copies the selected view (or the first), then one entry per window on the
	 * desktop brings it to the front.
	 */
	public void rebuildWindowsMenu() {
		windowsMenu.removeAll();
		JMenuItem item = new JMenuItem("New view");
		item.addActionListener(e -> {
			AgpDataView from = myDesktopPane.getSelectedFrame() instanceof AgpDataView
					? (AgpDataView) myDesktopPane.getSelectedFrame() : myViews.isEmpty() ? null : myViews.get(0);
			if (from != null)
				addView(new AgpDataView(from));
		});
		windowsMenu.add(item);
		windowsMenu.addSeparator();
		for (JInternalFrame f : myDesktopPane.getAllFrames()) {
			item = new JMenuItem(f.getTitle());
			item.addActionListener(e -> {
				try {
					f.setVisible(true);
					f.setIcon(false);
					f.toFront();
					f.setSelected(true);
				} catch (PropertyVetoException ex) {
				}
			});
			windowsMenu.add(item);
		}
	}

	/**
	 * Reads the GDX symbol again. With unchanged dimension sizes the views keep their layout;
	 * otherwise they are replaced by a fresh one. A spread built from arrays asks the GUI.
	 */
	public void reload() {
		if (gdxParam == null) {
			if (gui != null && gui.hasReload())
				gui.reload();
			return;
		}
		gdxParam.reload();
		if (!gdxParam.getIsLoaded())
			return;
		xMax = gdxParam.getxMax();
		xMin = gdxParam.getxMin();
		boolean same = gdxParam.getnDims() == cube.getNDim();
		for (int d = 0; same && d < cube.getNDim(); d++)
			same = gdxParam.getDimSize()[d] == cube.getDataDimLen(d);
		if (same) {
			cube.setCodes(gdxParam.getCodes(), gdxParam.getCodesLen());
			fill(cube, gdxParam);
			for (AgpDataView v : myViews)
				v.verticalUpdate();
		} else {
			AgpXMLTablesDef def = cube.getAgpXMLTablesDef();
			cube = cubeOf(gdxParam);
			cube.setAgpGUIInterface(gui);
			cube.calculateDimLens();
			if (def != null)
				setAgpXMLTablesDef(def);
			for (AgpDataView v : new Vector<AgpDataView>(myViews))
				v.dispose();
			init();
		}
	}

	public AgpDataCube getAgpDataCube() {
		return cube;
	}

	/**
	 * The values of an array cube; they also set the data range.
	 */
	public void setX(float[] values) {
		cube.setX(values);
		xMax = 0;
		xMin = 0;
		for (float f : values) {
			xMax = Math.max(xMax, f);
			xMin = Math.min(xMin, f);
		}
	}

	public void setHasToolBar(boolean hasToolBar) {
		this.hasToolBar = hasToolBar;
	}

	public void setCompFont(Font font) {
		compFont = font;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public JFrame getFrame() {
		return frame;
	}

	/**
	 * The window whose size new views take.
	 */
	public Container getOwner() {
		return frame != null ? frame : this;
	}

	public JDesktopPane getMyDesktopPane() {
		return myDesktopPane;
	}

	/**
	 * Null for input tables of the GUI forms.
	 */
	public AgpGUIInterface getAgpGUIInterface() {
		return gui;
	}

	public float getxMax() {
		return xMax;
	}

	public float getxMin() {
		return xMin;
	}

	/**
	 * When set, new views do not load the current table of the tables XML.
	 */
	public void setPreventZeroTable(boolean b) {
		preventZeroTable = b;
	}

	public boolean isPreventZeroTable() {
		return preventZeroTable;
	}

	/**
	 * When set, maps take their coordinate file from the table definitions rather than asking.
	 */
	public void setUsePredefinedListOfCooFiles(boolean b) {
		usePredefinedListOfCooFiles = b;
	}

	public boolean isUsePredefinedListOfCooFiles() {
		return usePredefinedListOfCooFiles;
	}

	// ------------------------------------------------------------------ classification

	/**
	 * One Weka window for all views.
	 */
	public AgpMachLearn getAgpMachLearn() {
		if (agpMachLearn == null)
			agpMachLearn = new AgpMachLearn();
		return agpMachLearn;
	}

	public boolean hasClassificationData() {
		return classification != null;
	}

	private AgpDataView getTarget() {
		for (AgpDataView v : myViews)
			if (v.isClassificationTarget())
				return v;
		return null;
	}

	/**
	 * Takes over the classes of the target view and the value of its first column per row code.
	 */
	public void updateClassification(AgpMapClasses amc) {
		classification = amc;
		classValues.clear();
		AgpDataView target = getTarget();
		if (target == null || target.getMyTable() == null)
			return;
		AgpTableModel model = target.getDataModel();
		int nRow = target.getAgpDataCube().getViewDimLen(AgpDataView.VERTICAL_DIM)
				* Math.max(1, target.getAgpDataCube().getViewDimLen(AgpDataView.VERTICAL_DIM_GROUP));
		for (int iRow = 0; iRow < nRow; iRow++) {
			Object name = target.getRowHeaderTable().getValueAt(iRow, target.getRowHeaderTable().getColumnCount() - 1);
			if (name != null && model.getColumnCount() > 0)
				classValues.put(name.toString(), model.getFirstFloat(target.getSorter().modelIndex(iRow), 0));
		}
	}

	/**
	 * Views that take their class from the target recompute their instances.
	 */
	public void alertViewsAboutClasificationChange() {
		for (AgpDataView v : myViews)
			if (!v.isClassificationTarget() && v.getMyTable() != null)
				v.calculateCluster();
	}

	public void askForUpdateOfClassificationData() {
		AgpDataView target = getTarget();
		if (target != null)
			target.verticalUpdate();
	}

	/**
	 * The labels of the target's classes.
	 */
	public Vector<String> getClassNames() {
		return classification == null ? new Vector<String>() : new Vector<String>(classification.getClassLabels());
	}

	/**
	 * The supplier name of the target view ("title: codes"), else "Class".
	 */
	public String getClassificationName() {
		AgpDataView target = getTarget();
		String s = target == null ? null : target.getAgpMapClasses().get("supplierName");
		return s == null || s.isEmpty() ? "Class" : s;
	}

	public Float getNumericValue(String rowName) {
		return classValues.get(rowName);
	}

	/**
	 * The label of the class that holds the target's value of the row, or null.
	 */
	public String getClass(String rowName) {
		Float f = classValues.get(rowName);
		if (f == null || classification == null || f.isNaN())
			return null;
		Vector<Float> limits = classification.getClassLimits();
		Vector<String> labels = classification.getClassLabels();
		for (int i = 1; i < limits.size() && i <= labels.size(); i++)
			if (f <= limits.get(i))
				return labels.get(i - 1);
		return labels.isEmpty() ? null : labels.lastElement();
	}
}
