/*
 * Builds a Swing form for editing the component definitions held as key/value entries in an ini
 * file. The constructor parses every entry into a ParsedComponent and lists them in an editable
 * selector. Each selection runs updateToNewComponent, which first offers to save edits to the
 * previous component, then fills and enables only the fields that apply to the new type.
 * oldComponent is the component the fields currently show; checkForSaveDlg compares against it,
 * and store writes enabled fields back into it and then into the ini file.
 */
package de.brisavia.ggig;

import de.brisavia.GUIElements.AgpPushButton;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 
 * Panel for editing the component definitions stored in the ini file.
 * 
 */
public class ComponentEditor extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Component chosen in the selector; updateToNewComponent copies it into oldComponent before
	 * filling the fields.
	 */
	private ParsedComponent curComponent;
	/**
	 * Component whose values the fields currently display. It is null until the first update, so
	 * no save prompt appears while the form is being built.
	 */
	private ParsedComponent oldComponent;

	private AgpCapriIniFile iniFile;

	/**
	 * All available component types
	 */

	private String[] types = { "checkbox", "singleList", "singleListasMultiList", "filesel",
			"multiList", "multiListNotEmpty", "spinner", "table", "tab", "separator", "panel",
			"text" };

	private JComboBox<String> typeList;
	private JTextField optionsField;
	private JTextField lowLimitField;
	private JTextField uppLimitField;
	private JTextField incrementField;
	private JList<String> tasksField;
	private JTextField propKeyField;
	private JTextField gamsNameField;
	private JTextField tooltipField;
	private JTextField pdfLinkField;
	private JTextField columnsField;
	private JTextField rowsField;

	/**
	 * Model of tasksField: the task names plus "all". Selection indices are mapped to names
	 * through this vector, and names back to indices.
	 */
	private Vector<String> allTasks;

	/**
	 * Selector contents: one entry for each ini property that parses to a non-null type.
	 */
	private Vector<ParsedComponent> myComponents;

	private GUI gui;

	public ComponentEditor(Frame frame, GUI gui, AgpCapriIniFile iniFile) {
		this.gui = gui;

		frame.addWindowListener(new WindowAdapter() {

			/**
			 * Check whether to save before close
			 */

			public void windowClosing(WindowEvent e) {
				checkForSaveDlg();
			}

		});
		this.iniFile = iniFile;
		myComponents = new Vector<ParsedComponent>();

		// Every key is tried as a component. Entries that yield no type are dropped below.
		for (String key : iniFile.stringPropertyNames()) {
			String s = iniFile.getProperty(key);
			ParsedComponent pc = new ParsedComponent(key, s);
			// A second lookup, under the component's title, supplies its current value when that
			// key exists.
			String value = iniFile.getProperty(pc.getTitle());
			if (value != null)
				pc.setValue(value);
			pc.generateComponent();
			if (pc != null && pc.getType() != null) {
				myComponents.add(pc);
			}
		}

		BorderLayout BL = new BorderLayout();
		BL.setHgap(20);
		BL.setVgap(20);

		setLayout(BL);

		// This BoxLayout is the one in effect: each labelled row is stacked top to bottom in the
		// order it is added below.
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		JPanel p;

		p = new JPanel();
		p.add(new JLabel("Select component or add a new one"));

		JComboBox<ParsedComponent> itemsList = new JComboBox<ParsedComponent>(myComponents);
		itemsList.setEditable(true);
		p.add(itemsList);
		itemsList.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				@SuppressWarnings("unchecked")
				JComboBox<ParsedComponent> cb = (JComboBox<ParsedComponent>) e.getSource();
				Object sel = cb.getSelectedItem();
				// A picked entry is a ParsedComponent. Text typed into the editable box arrives as
				// a String instead.
				if (sel instanceof ParsedComponent) {
					curComponent = (ParsedComponent) sel;
				} else {
					// A typed name makes a new component that copies the current component's
					// settings. It is in neither the selector nor the ini until Save writes it.
					curComponent = new ParsedComponent(sel.toString(), curComponent.generatePropertyValue());
					curComponent.generateComponent();
				}
				updateToNewComponent();
			}
		});

		// Needs at least one parsed component. elementAt(0) throws ArrayIndexOutOfBoundsException
		// on an empty vector.
		curComponent = myComponents.elementAt(0);

		add(p);

		p = new JPanel();
		p.add(new JLabel("Define type"));

		typeList = new JComboBox<String>(types);
		p.add(typeList);
		add(p);

		/*
		 * Tasks
		 */
		p = new JPanel();
		p.add(new JLabel("Tasks"));

		allTasks = gui.getTaskParser().getMyTasks();
		// a component for every task is stored with tasks=all
		allTasks.add("all");

		tasksField = new JList<String>(allTasks);
		p.add(tasksField);

		add(p);

		p = new JPanel();
		p.add(new JLabel("Tooltip"));
		tooltipField = new JTextField(50);
		p.add(tooltipField);
		add(p);
		
		p = new JPanel();
		p.add(new JLabel("PDF link"));
		pdfLinkField = new JTextField(50);
		p.add(pdfLinkField);
		add(p);

		p = new JPanel();
		p.add(new JLabel("Order field"));
		propKeyField = new JTextField(50);
		p.add(propKeyField);
		add(p);

		p = new JPanel();
		p.add(new JLabel("Gams name"));
		gamsNameField = new JTextField(50);
		p.add(gamsNameField);
		add(p);

		p = new JPanel();
		p.add(new JLabel("Define options"));

		optionsField = new JTextField(50);
		p.add(optionsField);

		add(p);

		p = new JPanel();
		p.add(new JLabel("Lower limit(s)"));

		lowLimitField = new JTextField(50);
		p.add(lowLimitField);

		add(p);

		p = new JPanel();
		p.add(new JLabel("Upper limit(s)"));

		uppLimitField = new JTextField(50);
		p.add(uppLimitField);

		add(p);

		p = new JPanel();
		p.add(new JLabel("Increment(s)"));

		incrementField = new JTextField(50);
		p.add(incrementField);

		add(p);

		p = new JPanel();
		p.add(new JLabel("Rows"));

		rowsField = new JTextField(50);
		p.add(rowsField);

		add(p);

		p = new JPanel();
		p.add(new JLabel("Columns"));

		columnsField = new JTextField(50);
		p.add(columnsField);

		add(p);

		p = new JPanel();

		AgpPushButton saveButton = new AgpPushButton("Save");

		saveButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				store();
			}

		});

		AgpPushButton delButton = new AgpPushButton("Delete");

		delButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				delete();
			}

		});

		BorderLayout bl = new BorderLayout();

		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(bl);

		bottomPanel.add(p, BorderLayout.CENTER);

		JPanel JP = new JPanel();
		JP.add(saveButton);
		JP.add(delButton);

		bottomPanel.add(JP, BorderLayout.SOUTH);

		add(bottomPanel, BorderLayout.SOUTH);

		// Initial fill. oldComponent is still null here, so no save dialog appears.
		updateToNewComponent();

		frame.add(this);
	}

	/**
	 * Updates the gui elements to the currently selected component
	 */
	private void updateToNewComponent() {

		// Must run before any field is overwritten. The fields still hold the previous component's
		// possibly edited values, and they are compared against oldComponent, which has not yet
		// been replaced.
		if (oldComponent != null) {
			checkForSaveDlg();
		}
		oldComponent = curComponent;

		String type = curComponent.getType();

		// The match ignores case. If no type matches, the combo shows none and Save keeps the type.
		typeList.setSelectedIndex(-1);
		for (int i = 0; i < types.length; i++) {
			if (types[i].equalsIgnoreCase(type))
				typeList.setSelectedIndex(i);
		}

		propKeyField.setText(curComponent.getPropKey());

		if (curComponent.getOptionString() != null) {
			optionsField.setText(curComponent.getOptionString());
			optionsField.setEnabled(true);
		} else {
			optionsField.setText("");
			optionsField.setEnabled(false);
		}

		// These names are compared case-sensitively, unlike the combo match above. Any other type
		// disables and blanks the three limit fields.
		if (type.equals("spinner") || type.equals("slider") || type.equals("table")) {
			lowLimitField.setText(curComponent.getLowLimit());
			uppLimitField.setText(curComponent.getUppLimit());
			incrementField.setText(curComponent.getIncrement());
			lowLimitField.setEnabled(true);
			uppLimitField.setEnabled(true);
			incrementField.setEnabled(true);
		} else {
			lowLimitField.setText("");
			uppLimitField.setText("");
			incrementField.setText("");
			lowLimitField.setEnabled(false);
			uppLimitField.setEnabled(false);
			incrementField.setEnabled(false);
		}

		// Tab and separator get no GAMS name, tooltip or PDF link. Disabled fields are skipped by
		// both checkForSaveDlg and store.
		if (!type.equals("tab") && !type.equals("separator")) {
			String gamsName = curComponent.getGamsName();
			if (gamsName != null)
				gamsNameField.setText(gamsName);
			else
				gamsNameField.setText("");
			gamsNameField.setEnabled(true);
			String tooltip = curComponent.getTooltip();
			tooltipField.setText(tooltip);
			tooltipField.setEnabled(true);
			String pdfLink = curComponent.getPdfLink();
			pdfLinkField.setText(pdfLink);
			pdfLinkField.setEnabled(true);
		} else {
			gamsNameField.setText("");
			gamsNameField.setEnabled(false);
			tooltipField.setText("");
			tooltipField.setEnabled(false);
			pdfLinkField.setText("");
			pdfLinkField.setEnabled(false);
		}

		// Maps stored task names to list indices. For example, "a,all" with allTasks [a, b, all]
		// gives [0, 2]. An unknown name gives -1, which JList.setSelectedIndices ignores.
		String[] tasks = curComponent.getTaskString().split(",");

		tasksField.clearSelection();

		int[] selected = new int[tasks.length];

		int pos = 0;

		for (String curTask : tasks) {
			selected[pos++] = allTasks.indexOf(curTask);
		}
		tasksField.setSelectedIndices(selected);

		if (type.equals("table")) {
			rowsField.setText(curComponent.getRowString());
			columnsField.setText(curComponent.getColumnString());
			rowsField.setEnabled(true);
			columnsField.setEnabled(true);
		} else {
			// The rows and columns text is left as it was, not cleared. It is disabled, so it is
			// neither compared nor stored.
			rowsField.setEnabled(false);
			columnsField.setEnabled(false);
		}

		updateUI();
	}

	/**
	 * Check on current data to see whether a save is necessary
	 */
	private void checkForSaveDlg() {
		boolean hasChanged = false;

		// A null name is treated as "" because updateToNewComponent shows null as an empty field.
		String oldGamsName = oldComponent.getGamsName() != null ? oldComponent.getGamsName() : "";
		if (gamsNameField.isEnabled() && !oldGamsName.equals(gamsNameField.getText()))
			hasChanged = true;
		// The order key is compared regardless of type, because its field is never disabled.
		if (!oldComponent.getPropKey().equals(propKeyField.getText()))
			hasChanged = true;
		// When the type combo shows no entry (an unrecognised type), the type counts as unchanged.
		if (typeList.getSelectedItem() != null
				&& !typeList.getSelectedItem().toString().equalsIgnoreCase(oldComponent.getType()))
			hasChanged = true;
		// The limits count as changed only when the old component had a value for them.
		if (lowLimitField.isEnabled() && oldComponent.getLowLimit() != null
				&& !oldComponent.getLowLimit().equals(lowLimitField.getText()))
			hasChanged = true;
		if (uppLimitField.isEnabled() && oldComponent.getUppLimit() != null
				&& !oldComponent.getUppLimit().equals(uppLimitField.getText()))
			hasChanged = true;
		if (incrementField.isEnabled() && oldComponent.getIncrement() != null
				&& !oldComponent.getIncrement().equals(incrementField.getText()))
			hasChanged = true;
		if (optionsField.isEnabled()
				&& !oldComponent.getOptionString().equals(optionsField.getText()))
			hasChanged = true;
		if (tooltipField.isEnabled()
				&& !oldComponent.getTooltip().equals(tooltipField.getText()))
			hasChanged = true;
		if (pdfLinkField.isEnabled()
				&& !oldComponent.getPdfLink().equals(pdfLinkField.getText()))
			hasChanged = true;
		if (rowsField.isEnabled()
				&& !oldComponent.getRowString().equals(rowsField.getText()))
			hasChanged = true;
		if (columnsField.isEnabled()
				&& !oldComponent.getColumnString().equals(columnsField.getText()))
			hasChanged = true;

		// Joins the selected names with commas in list order. [a, all] becomes "a,all," and then
		// "a,all". A stored string with the same tasks in another order, such as "all,a", still
		// compares as changed.
		String taskString = "";
		for (String sel : tasksField.getSelectedValuesList()) {
			taskString += sel + ",";
		}
		if (!taskString.isEmpty())
			taskString = taskString.substring(0, taskString.length() - 1);

		if (!oldComponent.getTaskString().equals(taskString))
			hasChanged = true;

		// Only Yes stores. No, Cancel or closing the dialog leaves the ini untouched, and the
		// switch or window close goes ahead.
		if (hasChanged) {
			int ok = JOptionPane.showConfirmDialog(null,
					"Some settings have changed.\nDo you want to store them to the XML definition file?");
			if (ok == JOptionPane.YES_OPTION)
				store();
		}
	}

	/**
	 * Removes the currently selected item
	 */
	private void delete() {
		// Removes whatever key is currently typed in the Order field, which may differ from the
		// selected component's key if it was edited. The selector list is not changed.
		iniFile.remove(propKeyField.getText());
	}

	/**
	 * Stores any data to the ini file
	 */
	private void store() {
		// Writes into oldComponent, not curComponent. When called from the save dialog during a
		// switch, the values therefore go to the component the fields still display.
		if (gamsNameField.isEnabled())
			oldComponent.setGamsName(gamsNameField.getText());
		oldComponent.setPropKey(propKeyField.getText());
		// Types are kept in lower case, as the ini reader stores them.
		if (typeList.getSelectedItem() != null)
			oldComponent.setType(typeList.getSelectedItem().toString().toLowerCase());
		if (lowLimitField.isEnabled())
			oldComponent.setLowLimit(lowLimitField.getText());
		if (uppLimitField.isEnabled())
			oldComponent.setUppLimit(uppLimitField.getText());
		if (incrementField.isEnabled())
			oldComponent.setIncrement(incrementField.getText());
		if (tooltipField.isEnabled())
			oldComponent.setTooltip(tooltipField.getText());
		if (pdfLinkField.isEnabled())
			oldComponent.setPdfLink(pdfLinkField.getText());
		if (optionsField.isEnabled())
			oldComponent.setOptionString(optionsField.getText());
		if (columnsField.isEnabled())
			oldComponent.setColumnString(columnsField.getText());
		if (rowsField.isEnabled())
			oldComponent.setRowString(rowsField.getText());

		// The same comma join as in checkForSaveDlg, so a saved value matches what the next
		// comparison builds.
		String taskString = "";
		for (String sel : tasksField.getSelectedValuesList()) {
			taskString += sel + ",";
		}
		if (!taskString.isEmpty())
			taskString = taskString.substring(0, taskString.length() - 1);
		oldComponent.setTaskString(taskString);

		// The entry is keyed by the Order field value, and its value is the component's
		// regenerated property string.
		iniFile.setProperty(oldComponent.getPropKey(), oldComponent.generatePropertyValue());

		// Refreshes the GUI's task panel for the task stored under the "curTask" key.
		gui.setTaskPanel(iniFile.getProperty("curTask"), false);
	}
}
