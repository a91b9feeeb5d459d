/*
 * Turns one component definition, a semicolon-separated list of key=value pairs, into fields and
 * then into a Swing widget for the declared type, such as a checkbox, combo box, list, spinner,
 * slider, text field, numeric table, grid of radio buttons or column of per-row combo boxes.
 * generateComponent first creates a placeholder whose class selects the generate method, then
 * wraps most results in a labelled panel that has a reset popup. Each user change passes through
 * setNewValue, which stores the text in the value field and notifies the registered
 * PropertyChangeListeners. generatePropertyValue writes the fields back out in the same key=value
 * form, and checkDependencies tests dependsOn rules against other components held by a
 * ComponentParser. The static font and background colour are shared by every instance; tables, row
 * grids and single lists read the background colour.
 */
package de.brisavia.ggig;

import com.gams.api.gdx;

import de.brisavia.GUIElements.AgpCheckBox;
import de.brisavia.GUIElements.AgpComboBox;
import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpJPopupMenu;
import de.brisavia.gdxio.GdxFile;
import de.brisavia.gdxio.GdxParam;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpPdfViewFrame;
import de.brisavia.tableView.AgpSpread;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class ParsedComponent {
	/**
	 * Shared by all instances; tables, per-row radio grids and single lists derive shades two
	 * steps lighter or darker from it.
	 */
	static Color backgroundColor;
	/**
	 * Shared by all instances; labels, controls and popups get it only when it is non-null.
	 */
	static Font font;

	public static void setBackgroundColor(Color backgroundColor) {
		ParsedComponent.backgroundColor = backgroundColor;
	}

	public static void setFont(Font font) {
		ParsedComponent.font = font;
	}

	/**
	 * Gets the contained Swing control
	 * @return
	 */
	public JComponent getControl() {
		return control;
	}

	private String title = "";
	private String type;
	/**
	 * value is the live state and is rewritten by every listener; the constructor fills oldValue
	 * and defaultValue from the Value key and then copies oldValue into value.
	 */
	private String value;
	private String oldValue;
	private String defaultValue = null;

	protected String getDefaultValue() {
		return defaultValue;
	}

	private String tooltipText = "";
	private String pdfLinkText = "";
	private String taskString = "all";
	private String userLevlsString = "";
	private String dependsOn = "";
	/**
	 * Names of the components this one depends on, taken from the part before each colon; null
	 * when no dependsOn key was read.
	 */
	private Vector<String> triggers = null;

	public Vector<String> getTriggers() {
		return triggers;
	}

	private boolean dependsOnAll = false;

	/**
	 * Any key starting with dependson is routed here, but only the exact key dependsonall switches
	 * to all-values matching. For example "crop:wheat,rye/mode" gives the triggers [crop, mode].
	 */
	private void setDependsOn(String key, String input) {
		dependsOnAll = key.equals("dependsonall");
		dependsOn = input;
		triggers = new Vector<String>();
		for (String trigger : dependsOn.split("/")) {
			triggers.add(trigger.split(":")[0]);
		}
	}

	/**
	 * An empty rule always passes. Each slash-separated entry is checked in order. A bare name
	 * with no colon rebuilds this table, list or combo box in its parent and returns true at once,
	 * so later entries are skipped. A name:values entry looks up the named component and matches
	 * each comma value as a substring of its current value. For example, with crop =
	 * "wheat,maize", the rule "crop:wheat,rye" passes, but under dependsOnAll it fails because
	 * "rye" is absent. A missing component or a null value fails the rule.
	 */
	public boolean checkDependencies(ComponentParser cp) {
		if (!dependsOn.isEmpty()) {
			for (String trigger : dependsOn.split("/")) {
				String[] keyValue = trigger.split(":");
				boolean found = false;
				if (keyValue.length == 1) {
					if (control instanceof JTable) {
						Container parent = control.getParent();
						if (parent != null) {
							// Finds the table's position among its siblings so the rebuilt control
							// can be inserted at the same index.
							int pos = 0, curPos = -1;
							for (Component c : parent.getComponents()) {
								if (c.equals(control))
									curPos = pos;
								pos++;
							}
							parent.remove(control);
							// Clearing values makes setTableValues size and fill the array again,
							// so new row or column sets from changed options are picked up.
							values = null;
							myComponent = control;
							generateComponent();
							parent.add(control, curPos);
						}
					} else if (control instanceof JList
							|| control instanceof AgpComboBox) {
						// Lists and combo boxes sit inside a wrapper held in myComponent, so the
						// wrapper is swapped, and its GridBag constraints are reused to keep its
						// place in the layout.
						Container parent = myComponent.getParent();
						if (parent != null) {
							GridBagConstraints gc = null;
							if ((parent.getLayout() instanceof GridBagLayout)) {
								GridBagLayout gridLayout = (GridBagLayout) (parent
										.getLayout());
								gc = gridLayout.getConstraints(myComponent);
							}
							parent.remove(myComponent);
							myComponent = generateComponent();
							if (gc != null)
								parent.add(myComponent, gc);
							else {
								parent.add(myComponent);
							}
						}
					}
					return true;
				} else {
					ParsedComponent pc1 = cp.getComponent(keyValue[0]);
					if (pc1 != null) {
						for (String val : keyValue[1].split(",")) {
							// Substring test: "wheat" also matches a value of "wheatgrass".
							String value = pc1.getValue();
							if (value == null)
								return false;
							if (this.dependsOnAll) {
								if (!value.contains(val))
									return false;
								found = true;
							} else {
								if (value.contains(val))
									found = true;
							}
						}
					}
					// Reached for an unknown component too, since found stays false when pc1 is
					// null.
					if (!found)
						return false;
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Returns "all" when no userLevls key was given; otherwise a new String copy of the raw text.
	 */
	public String getUserLevlsString() {
		if (userLevlsString.isEmpty())
			return "all";
		return new String(userLevlsString);
	}

	public void setUserLevelsString(String value) {
		userLevlsString = value;
	}

	/**
	 * The format is comma-separated level:properties pairs. Matching is case-insensitive and by
	 * substring, and the first matching entry with a colon wins. For example,
	 * "expert:hidden,basic:readonly" asked for "Basic" returns "readonly". An entry with no colon
	 * is skipped, and no match returns "".
	 */
	public String getPropertiesForUserLevl(String userLevl) {
		if (!userLevlsString.toLowerCase().contains(userLevl.toLowerCase())) {
			return "";
		}
		for (String pat : userLevlsString.split(",")) {
			if (pat.toLowerCase().contains(userLevl.toLowerCase())) {
				int index = pat.indexOf(":");
				if (index != -1) {
					return pat.substring(index + 1).toLowerCase();
				}
			}
		}
		return "";
	}

	public String getOptionString() {
		if (debug)
			System.out.println(" getOptionString " + optionString);
		// The field keeps the raw option text; each call returns it passed through
		// ComponentParser.replaceDirs.
		return ComponentParser.replaceDirs(optionString);
	}

	public String getColumnString() {
		return columnString;
	}

	public void setColumnString(String columnString) {
		this.columnString = columnString;
	}

	public String getRowString() {
		return rowString;
	}

	public void setRowString(String rowString) {
		this.rowString = rowString;
	}

	private String gamsName = null;
	private String propKey;

	/**
	 * optionString may be rewritten by generateOptionString into an expanded list, while
	 * optionStringOri keeps the text read from the ini so each regeneration starts from it.
	 */
	private String optionString;
	private String optionStringOri;
	private String rangeString;
	private String columnString;
	private String rowString;

	/**
	 * Slash-separated groups in the form name,option,option; they become submenus of the list
	 * popup and are resolved by selectGroup.
	 */
	private String selGroups;

	private JComponent control;
	/**
	 * Starts as the placeholder from newComponent, then holds the generated widget, and finally
	 * holds the wrapper panel returned by generateComponent.
	 */
	private JComponent myComponent;
	/**
	 * Taken from a propKey ending in c or C plus digits; -1 when the key has no such suffix.
	 */
	private int order = -1;
	private boolean useAgpComponents = false;
	private boolean useGradientPanel = true;
	private boolean debug = false;
	private boolean disable = false;

	public boolean isDisable() {
		return disable;
	}

	/**
	 * Built once per instance by generateComponent, and replaced by a new menu each time
	 * generateJList runs.
	 */
	private AgpJPopupMenu popup;

	/**
	 * For table types the value is rebuilt from the arrays. Each column writes its default
	 * followed by rows*dim3Len cell values, with a comma after every number. For example, with 2
	 * rows, no dim3 and 2 columns the stride is 3, giving "d0,v0,v1,d1,v2,v3,". setTableValues
	 * parses the same layout.
	 */
	public String getValue() {
		if (getType().toLowerCase().startsWith("table") && values != null) {
			this.value = "";
			int iCol = 0, j = 0;
			for (int i = 0; i < values.length + defaults.length; i++) {
				if (i % (rows.length * dim3Len + 1) == 0) {
					this.value += defaults[iCol++] + ",";
				} else {
					this.value += values[j++] + ",";
				}
			}
		}
		return this.value;
	}

	/**
	 * Set only by a style entry sameline:true; a caller reads it through isSameLine.
	 */
	private boolean isSameLine = false;

	public boolean isSameLine() {
		return isSameLine;
	}

	/**
	 * GridBag anchor taken from the style key valignment.
	 */
	private int vAlignment = GridBagConstraints.CENTER;

	public int getVAlignment() {
		return vAlignment;
	}

	private String styleString = null;
	private int width = 0;
	private int height = 0;

	@SuppressWarnings("boxing")
	public void setStyle(String val) {
		styleString = val;
		for (String style : val.split(",")) {
			int index = style.indexOf(":");
			if (index != -1) {
				String key = style.substring(0, index).toLowerCase();
				String value = style.substring(index + 1);
				if (key.toLowerCase().equals("valignment")) {
					setVAlignment(value);
				}
				if (key.toLowerCase().equals("width")) {
					width = Integer.parseInt(value);
				}
				if (key.toLowerCase().equals("height")) {
					height = Integer.parseInt(value);
				}
				if (key.toLowerCase().equals("sameline")) {
					if (value.toLowerCase().equals("true")) {
						isSameLine = true;
					}
				}
			}
		}
	}

	/**
	 * Program launched by F2 on a file-selection combo with the chosen file as its argument; F2
	 * does nothing while this is null.
	 */
	private static String editor = null;
	/**
	 * Cell values in column-major order: the value for column c and model row r is at
	 * c*(rows*dim3Len)+r, with dim3 blocks inside each column.
	 */
	private float[] values;
	/**
	 * Per-cell defaults in the same layout as values; getDefaultValue(row, col) reads them.
	 */
	private float[] defaultValues;
	/**
	 * One default per column; in the value string it sits in front of that column's block.
	 */
	private float[] defaults;
	private String columns[];
	private String rows[];
	private String dim3s[];
	/**
	 * Number of leading label columns in the table model: 1 for rows, or 2 when a dim3 axis adds
	 * its own label column.
	 */
	private int rowDims;

	public static void setEditor(String editor1) {
		editor = editor1;
	}

	/**
	 * Case-insensitive; any text other than LEFT or RIGHT gives CENTER.
	 */
	public void setVAlignment(String value) {
		if (value.toUpperCase().equals("LEFT")) {
			vAlignment = GridBagConstraints.WEST;
		} else if (value.toUpperCase().equals("RIGHT")) {
			vAlignment = GridBagConstraints.EAST;
		} else
			vAlignment = GridBagConstraints.CENTER;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Also turns off the gradient panel; a later setUseGradientPanel(true) can turn it back on.
	 */
	public void setUseAgpComponents(boolean useAgpComponents) {
		this.useAgpComponents = useAgpComponents;
		useGradientPanel = false;
	}

	public String getTooltip() {
		return tooltipText;
	}

	public String getPdfLink() {
		return pdfLinkText;
	}

	public String getSelGroups() {
		return selGroups;
	}

	protected String getTaskString() {
		return taskString;
	}

	protected void setTaskString(String s) {
		taskString = s;
	}

	/**
	 * Returns a list of tasks for this component (task names comma separated)
	 * @return
	 */
	public Vector<String> getTasks() {
		Vector<String> tasks = new Vector<String>();
		for (String s : taskString.split(",")) {
			tasks.add(s.trim());
		}
		return tasks;
	}

	public String getPropKey() {
		return propKey;
	}

	/**
	 * Falls back to the title with spaces replaced, e.g. "Crop share" becomes "Crop_share".
	 */
	public String getGamsName() {
		if (gamsName != null)
			return gamsName;
		return getTitle().replace(" ", "_");
	}

	/**
	 * An ini entry stored under the title takes precedence over the in-memory value.
	 */
	public String getState(AgpCapriIniFile myIni) {
		Object iniValue = myIni.get(getTitle());
		if (iniValue != null)
			return iniValue.toString();

		return value;
	}

	/**
	 * Generates a Component for a properties string of the format : Type=TTTTT;Title=TTTTTTT;
	 * 
	 * @param propKey
	 * @param iniString
	 */
	public ParsedComponent(String propKey, String iniString) {
		if (iniString == null)
			return;
		this.propKey = propKey;
		String patternStr = "[Cc][0-9]+$";
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(propKey);
		// For example, "myComp_c12" sets order 12.
		if (matcher.find()) {
			String group = matcher.group();
			setOrder(Integer.parseInt(group.substring(1)));

		}
		if (debug)
			System.out.println("iniString : '" + propKey + "' : '" + iniString
					+ "'");
		// Values therefore cannot contain ';', but may contain '=' because only the first '=' in a
		// token separates key and value.
		for (String tok : iniString.split(";")) {
			int index = tok.indexOf("=");
			if (index != -1) {
				String key = tok.substring(0, index).toLowerCase();
				String value = tok.substring(index + 1);
				if (debug)
					System.out.println(key + "=" + value);
				// Type is lowercased here, so the exact comparisons like equals("tab") in
				// generateComponent rely on it; setType does not lowercase.
				if (key.equals("type"))
					type = value.toLowerCase();
				else if (key.equals("title"))
					title = value;
				else if (key.equals("tooltip"))
					tooltipText = value;
				else if (key.equals("pdflink"))
					pdfLinkText = value;
				else if (key.equals("value")) {
					oldValue = value;
					defaultValue = value;
				} else if (key.equals("options")) {
					optionString = value;
					optionStringOri = value;
				} else if (key.equals("optionsori")) {
					optionStringOri = value;
				} else if (key.equals("range")) {
					rangeString = value;
				} else if (key.equals("columns")) {
					columnString = value;
				} else if (key.equals("rows")) {
					rowString = value;
				} else if (key.equals("dim3s")) {
					dim3String = value;
				} else if (key.equals("gamsname")) {
					gamsName = value;
				} else if (key.equals("tasks")) {
					taskString = value;
				} else if (key.equals("selgroups")) {
					selGroups = value;
				} else if (key.equals("disable")) {
					disable = true;
				} else if (key.equals("userlevls")) {
					setUserLevelsString(value);
				} else if (key.startsWith("dependson")) {
					setDependsOn(key, value);
				} else if (key.equals("style")) {
					setStyle(value);
				}
			}
		}
		// value, oldValue and defaultValue all start equal, or all null when there is no Value
		// key.
		this.value = oldValue;
	}

	public void report() {
		System.out.println("\n settings for current component : \n");
		System.out.println("title : " + title + " " + propKey);
		if (myComponent != null)
			System.out.println("type : " + myComponent.getClass());
		if (value != null)
			System.out.println("value : " + value);
		if (optionString != null)
			System.out.println("options : " + optionString);
	}

	public void setUseGradientPanel(boolean useGradientPanel) {
		this.useGradientPanel = useGradientPanel;
	}

	/**
	 * These four types are built as AgpComboBox; "singlelists" with a trailing s is handled
	 * separately as per-row lists.
	 */
	private boolean isComboBox(String value) {
		if (value.toLowerCase().equals("filesel"))
			return true;
		if (value.toLowerCase().equals("fileseldir"))
			return true;
		if (value.toLowerCase().equals("singlelist"))
			return true;
		if (value.toLowerCase().equals("dirseldir"))
			return true;
		return false;
	}

	/**
	 * Generates a newComponent of the desired type
	 * @param value
	 */
	private void newComponent(String value) {
		type = value;
		if (type == null)
			myComponent = null;
		else if (isComboBox(value))
			myComponent = new AgpComboBox();
		else if (value.toLowerCase().equals("checkbox"))
			myComponent = isUseAgpComponents() ? new AgpCheckBox()
					: new JCheckBox();
		else if (value.toLowerCase().equals("radiobuttons"))
			myComponent = new JButton();
		else if (value.toLowerCase().equals("singlelists"))
			myComponent = new JMenuBar();
		else if (value.toLowerCase().startsWith("multilist"))
			myComponent = new JList<String>();
		else if (value.toLowerCase().equals("spinner"))
			myComponent = new JSpinner();
		else if (value.toLowerCase().equals("text"))
			myComponent = new JTextField();
		else if (value.toLowerCase().equals("slider"))
			myComponent = new JSlider();
		else if (value.toLowerCase().equals("separator"))
			myComponent = new JSeparator();
		else if (value.toLowerCase().equals("panel"))
			myComponent = new JPanel();
		else if (value.toLowerCase().equals("tab"))
			myComponent = useGradientPanel ? new JGradientPanel() : new JPanel();
		else if (value.toLowerCase().startsWith("table"))
			myComponent = new JTable();
		control = myComponent;
	}

	/**
	 * Recursive walk over the child tree. Each JComponent child is made non-opaque, re-laid out
	 * and descended into, and when AGP components are used it is also turned dark blue and bold.
	 * Inside each iteration the container comp itself gets the shared font, bold for separators.
	 * Views inside scroll panes get the font as well and are processed too.
	 */
	public void setFontAndBackground(JComponent comp) {
		for (Component cc : comp.getComponents()) {
			if (cc instanceof JComponent) {
				((JComponent) cc).setOpaque(false);
				if (isUseAgpComponents()) {
					((JComponent) cc).setForeground(AgpGUIColors.darkBlue);
					((JComponent) cc).setFont(((JComponent) cc).getFont()
							.deriveFont(Font.BOLD));
				}
				if (getType().equals("separator")) {
					comp.setOpaque(true);
					if (font != null)
						comp.setFont(font.deriveFont(Font.BOLD));
				} else
					comp.setFont(font);
				if (cc instanceof JScrollPane) {
					Component view = ((JScrollPane) cc).getViewport().getView();
					view.setFont(font);
					// List selections are shown in a darker shade of the shared background.
					if (view instanceof JList) {
						((JList<String>) view)
								.setSelectionBackground(backgroundColor
										.darker());
					}
					((JScrollPane) cc).remove(view);
					((JScrollPane) cc).setViewportView(view);
					setFontAndBackground((JComponent) view);
				}
				cc.doLayout();
				((JComponent) cc).updateUI();

				setFontAndBackground((JComponent) cc);
			} else {
				cc.setFont(font);
			}
		}
	}

	/**
	 * Generates the Swing component of this ParsedComponent
	 * @return
	 */
	@SuppressWarnings("boxing")
	public JComponent generateComponent() {
		if (type == null)
			return null;
		if (debug)
			System.out.println(" in generateComponent " + type);
		newComponent(type);
		if (debug)
			System.out.println(" in generateComponent " + myComponent);
		JComponent newComponent = null;
		if (myComponent == null)
			newComponent = null;
		else if (myComponent instanceof JCheckBox) {
			newComponent = generateJCheckBox();
		} else if (myComponent instanceof JComboBox) {
			newComponent = generateJCombobox();
		} else if (myComponent instanceof JTextField) {
			newComponent = generateJTextField();
		} else if (myComponent instanceof JSpinner) {
			newComponent = generateJSpinner();
		} else if (myComponent instanceof JSlider) {
			newComponent = generateJSlider();
		} else if (myComponent instanceof JList) {
			newComponent = generateJList();
		} else if (myComponent instanceof JTable) {
			newComponent = generateJTable();
		} else if (myComponent instanceof JButton) {
			newComponent = generateRadioButtons();
		} else if (myComponent instanceof JMenuBar) {
			newComponent = generateSingleLists();
		} else {
			newComponent = myComponent;
		}
		if (newComponent == null) {
			return null;
		}

		// A disabled component is still built and stored; it only refuses input.
		if (disable && newComponent != null) {
			newComponent.setEnabled(false);
		}
		myComponent = newComponent;
		// For example, a default of "5" and gamsName "p_x" give
		// "<HTML><I>Default</I>=<B>'5'</B><BR><I>gamsName</I>=<B>'p_x</B>'</HTML>".
		String toolTip = "<HTML>";
		if (getDefaultValue() != null) {
			toolTip += "<I>Default</I>=<B>'" + getDefaultValue()
					+ "'</B><BR>";
		}
		toolTip += "<I>gamsName</I>=<B>'" + getGamsName() + "</B>'";
		if (!pdfLinkText.isEmpty()) {
			toolTip += "<BR><I>Press F1 to open PDF (bookmark)</I>=<B>'"
					+ pdfLinkText + "</B>'";
		}
		if (!tooltipText.isEmpty()) {
			toolTip += "<BR> " + tooltipText;
		}
		toolTip += "</HTML>";
		// Tabs, panels and separators get neither the HTML tooltip nor help registration.
		if (newComponent != null && !type.equals("tab")
				&& !type.equals("panel") && !type.equals("separator")) {
			newComponent.setToolTipText(toolTip);
			HelpSystem.registerHelp(newComponent, pdfLinkText);
		}
		if (type.equals("tab")) {
			newComponent.setName(title);
			return newComponent;
		}
		if (type.equals("panel")) {
			newComponent.setName(title);
			setFontAndBackground(newComponent);
			return newComponent;
		}
		// Only these two exact table types skip the label wrapper; other "table…" types go through
		// it.
		if (type.equals("table") || type.equals("tablesimple")) {
			newComponent.setName(title);
			newComponent.setOpaque(false);
			setFontAndBackground(newComponent);
			return newComponent;
		}
		// For a separator the panel shows the bold title inside a lowered bevel; for other types
		// it holds the label and then the control.
		JPanel p = useGradientPanel ? new JGradientPanel() : new JPanel();
		p.setOpaque(false);
		p.setName(title);
		p.setLayout(new FlowLayout());
		p.setBackground(AgpGUIColors.creme);
		if (newComponent instanceof JSeparator) {
			if (title != null) {
				JLabel label = new JLabel(title);
				if (font != null)
					label.setFont(font);
				java.awt.Font font = label.getFont().deriveFont(Font.BOLD);
				label.setFont(font);
				p.add(label);
			}
			p.setBorder(new BevelBorder(BevelBorder.LOWERED,
					AgpGUIColors.lightBlue, Color.gray));
			p.setBackground(AgpGUIColors.LIGHT_GREY);
		} else {
			newComponent.setSize(new Dimension(Math.max(50, newComponent
					.getPreferredSize().width), newComponent.getHeight()));
			JLabel label = new JLabel(title);
			// A title starting with "hide_" keeps the component but shows an empty label.
			if (title.startsWith("hide_")) {
				label.setText("");
			}
			label.setToolTipText(toolTip);
			HelpSystem.registerHelp(label, pdfLinkText);

			if (font != null)
				label.setFont(font);
			p.add(label);
			p.add(newComponent);
			p.doLayout();
			// Created on the first generation only, so regenerating reuses the same menu, whose
			// actions read this instance's current control and type.
			if (popup == null) {
				popup = new AgpJPopupMenu();
				popup.setFont(font);
				popup.add(new AbstractAction("Reset to defaults") {
					private static final long serialVersionUID = 1L;

					@Override
					public void actionPerformed(ActionEvent e) {
						setValue(defaultValue);
						if (control instanceof JCheckBox) {
							((JCheckBox) control).setSelected(Boolean
									.parseBoolean(defaultValue));
						} else if (isComboBox(type)) {
							// isComboBox tests the type string, because control for combo types is
							// the AgpComboBox itself; selectFromList then selects the just-reset
							// value.
							selectFromList((AgpComboBox) control);
						} else if (control instanceof JSlider) {
							((JSlider) control).setValue(Integer
									.parseInt(defaultValue));
						} else if (control instanceof JSpinner) {
							JSpinner spinner = (JSpinner) control;
							if (spinner.getValue() instanceof Integer)
								((JSpinner) control).setValue(Integer
										.parseInt(defaultValue));
							else
								((JSpinner) control).setValue(Float
										.parseFloat(defaultValue));
						} else if (control instanceof JTextField) {
							((JTextField) control).setText(defaultValue);
						}
						setNewValue(defaultValue);
					}
				});
			}
			// Checked on both press and release because Swing platforms differ in which of the two
			// events is the popup trigger.
			label.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (e.isPopupTrigger())
						popup.show(e.getComponent(), e.getX(), e.getY());
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					if (e.isPopupTrigger())
						popup.show(e.getComponent(), e.getX(), e.getY());
				}
			});
			// Preferred width is at least 50 pixels; the preferred height is kept.
			newComponent.setPreferredSize(new Dimension(Math.max(50,
					newComponent.getPreferredSize().width), newComponent
							.getPreferredSize().height));

		}

		// The panel gets the plain tooltip text, not the HTML version built for the control and
		// label.
		if (tooltipText != null){
			p.setToolTipText(tooltipText);
		}
		if (!pdfLinkText.isEmpty()){
			HelpSystem.registerHelp(p, pdfLinkText);
		}
		setFontAndBackground(p);
		myComponent = p;
		return p;
	}

	/**
	 * Count of dim3 codes, and 1 without a third axis, so rows.length*dim3Len is always the number
	 * of table model rows.
	 */
	private int dim3Len = 1;

	/**
	 * Cell editor that edits table numbers with a JSpinner whose bounds come from this component's
	 * range triple for one column. A key press starts editing with the typed character, a double
	 * click starts with the cell's value, and a single click does not edit. Failed parsing keeps
	 * the editor open.
	 */
	public class SpinnerEditor extends DefaultCellEditor {
		private static final long serialVersionUID = 1L;
		private JSpinner spinner;
		private JSpinner.DefaultEditor editor;
		private JTextField textField;
		private boolean valueSet;

		// Initializes the spinner.
		public SpinnerEditor() {
			super(new JTextField());
			spinner = (JSpinner) generateJSpinner(0);
			spinner.setBorder(null);
			prepareTextField();
		}

		/**
		 * Improve the editing behavior of the JTextField contained by the JSpinner
		 */
		private void prepareTextField() {
			if (spinner == null)
				return;
			editor = ((JSpinner.DefaultEditor) spinner.getEditor());
			if (editor == null)
				return;
			textField = editor.getTextField();
			textField.addFocusListener(new FocusListener() {
				public void focusGained(final FocusEvent fe) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							if (valueSet) {
								textField.setCaretPosition(1);
							}
						}
					});
				}

				public void focusLost(final FocusEvent fe) {
				}
			});
		}

		/**
		 * Falls back to column 0's range when column iCol has no triple; without any range string
		 * the spinner stays null.
		 */
		public SpinnerEditor(int iCol) {
			super(new JTextField());
			spinner = (JSpinner) generateJSpinner(iCol);
			if (spinner == null)
				spinner = (JSpinner) generateJSpinner(0);
			if (spinner != null)
				spinner.setBorder(null);
			prepareTextField();
		}

		/**
		 * Spinner that steps through a fixed list of strings instead of numbers.
		 */
		public SpinnerEditor(String[] items) {
			super(new JTextField());
			spinner = new JSpinner();
			spinner.setModel(new SpinnerListModel(Arrays.asList(items)));
			prepareTextField();
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, final int row, final int column) {
			// valueSet means editing was started by a key. The cell's value is then not pushed
			// into the spinner, so a typed first character is kept; a double click edits the
			// cell's value.
			if (!valueSet) {
				// A cell holding a float array is edited through its first element.
				if (value instanceof float[]) {
					float[] f = (float[]) value;
					value = f[0];
				}
				spinner.setValue(value);
			}
			// Focus is passed to the spinner's text field later, once the table has installed the
			// editor, so keystrokes go straight into it.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					textField.requestFocus();
				}
			});
			return spinner;
		}

		@Override
		public boolean isCellEditable(EventObject eo) {
			if (eo instanceof KeyEvent) {
				KeyEvent ke = (KeyEvent) eo;
				// The typed character replaces the field's text, becoming the start of the new
				// entry.
				textField.setText(String.valueOf(ke.getKeyChar()));
				valueSet = true;
				return true;
			} else if (eo instanceof MouseEvent) {
				MouseEvent me = (MouseEvent) eo;
				if (me.getClickCount() > 1) {
					valueSet = false;
					return true;
				} else {
					valueSet = false;
					return false;
				}
			} else {
				return false;
			}
		}

		@Override
		public Object getCellEditorValue() {
			return spinner.getValue();
		}

		/**
		 * commitEdit throws when the text cannot be parsed into the model's number type; returning
		 * false then keeps the cell in editing mode.
		 */
		@Override
		public boolean stopCellEditing() {
			try {
				editor.commitEdit();
				spinner.commitEdit();
				getCellEditorValue();
				return super.stopCellEditing();
			} catch (Exception ex) {
				return false;
			}
		}
	}

	private TableModel dataModel;
	private AgpDataView av;

	/**
	 * @return the dataModel
	 */
	public TableModel getTableModel() {
		return dataModel;
	}

	/**
	 * @return the av
	 */
	public AgpDataView getAgpDataView() {
		return av;
	}

	/**
	 * Without options the axes come from the Columns, Rows and Dim3s strings. With options, the
	 * option text names a GDX file. If defaultValue is set, it names a parameter whose codes give
	 * rows, columns and an optional dim3, and whose data fills defaultValues and, when empty,
	 * values. Otherwise rowString and columnString name sets in that file. Finally a
	 * comma-separated value string is parsed into defaults and values. Read errors are printed and
	 * leave the axes as they were.
	 */
	private void setTableValues() {
		boolean defaultsAreSet = false;
		// Reset on each call so a repeated call does not keep adding a dimension.
		rowDims = 1;
		if (optionString == null) {
			columns = columnString.split(",");
			rows = rowString.split(",");
			if (dim3String != null) {
				dim3s = dim3String.split(",");
				rowDims++;
				dim3Len = dim3s.length;
			}
		} else {
			String gdxFileName = ComponentParser
					.replaceInternalValues(getOptionString());
			dim3s = null;
			if (gdxFileName != null) {
				try {
					File gdxFile = new File(gdxFileName);
					if (gdxFile.canRead()) {
						String[] msg = new String[1];
						// A new GDX client is created on each load and stored in the shared static
						// field.
						myJavaclient = new gdx();
						myJavaclient.CreateD(".", msg);
						GdxFile gd = new GdxFile(gdxFileName, null, myJavaclient);
						if (defaultValue != null) {
							GdxParam gdxParam = new GdxParam(defaultValue, gd, false);
							defaultValues = gdxParam.getX();
							// Loaded cell values take precedence over the parameter's data; after
							// checkDependencies clears values, the data is read again.
							if (values == null)
								values = gdxParam.getX();
							// Marks the per-cell defaults as coming from the GDX parameter, so the
							// value-string loop below does not overwrite them from defaultValue,
							// which here is a parameter name.
							defaultsAreSet = true;
							rows = gdxParam.getCodes()[0];
							columns = gdxParam.getCodes()[1];
							if (gdxParam.getnDims() > 2) {
								dim3s = gdxParam.getCodes()[2];
								dim3Len = dim3s.length;
								rowDims++;
							}
						} else {
							ArrayList<String> rowList = gd.getSetCodes(rowString);
							ArrayList<String> columnList = gd
									.getSetCodes(columnString);
							// No column set gives one blank column, i.e. a single-column table.
							if (columnList == null) {
								columns = new String[1];
								columns[0] = " ";
							} else
								columns = columnList.toArray(new String[0]);
							rows = rowList.toArray(new String[0]);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// An unreadable file or a missing parameter or set leaves the axes unknown.
		if (rows == null || columns == null)
			return;
		// Missing arrays are zero-filled with columns*rows*dim3Len entries.
		if (values == null)
			values = new float[columns.length * rows.length * dim3Len];
		if (defaultValues == null)
			defaultValues = new float[columns.length * rows.length * dim3Len];
		// Per-column defaults are recreated as zeros on every call and only filled from a comma
		// value string.
		defaults = new float[columns.length];
		// A value without a comma is not parsed, so the table keeps its existing or zero cells.
		if (value != null && value.contains(",")) {
			String[] valuesS = value.split(",");
			// Without a declared default, the first value string loaded becomes the default.
			if (this.defaultValue == null)
				this.defaultValue = value;
			String[] defaultValuesS = this.defaultValue.split(",");
			int j = 0, iCol = 0;
			// With stride rows*dim3Len+1 every stride start is a column default. For example, with
			// 2 rows and the string "1,5,6,2,7,8": defaults[0]=1, values 5,6, then defaults[1]=2,
			// values 7,8. Extra entries beyond the arrays are ignored.
			for (int i = 0; i < Math.min(values.length + defaults.length,
					valuesS.length); i++) {
				if (i % (rows.length * dim3Len + 1) == 0) {
					defaults[iCol++] = Float.parseFloat(valuesS[i]);
				} else {
					values[j] = Float.parseFloat(valuesS[i]);
					if (!defaultsAreSet) {
						defaultValues[j] = Float.parseFloat(defaultValuesS[i]);
					}
					j++;
				}
			}
			return;
		}
	}

	/**
	 * col uses the table-model numbering including label columns; Float.MAX_VALUE signals that no
	 * default exists for that cell.
	 */
	public float getDefaultValue(int row, int col) {
		if (defaultValues == null)
			return Float.MAX_VALUE;
		int index = getIndex(row, col);
		if (index >= defaultValues.length)
			return Float.MAX_VALUE;
		return defaultValues[index];
	}

	/**
	 * Returns the 1D index based on row and column specifications
	 * @param row BY convention of the table model
	 * @param col BY convention of the table model
	 * @return
	 */
	private int getIndex(int row, int col) {
		return (col - rowDims) * (rows.length * dim3Len) + row;
	}

	/**
	 * Builds the spreadsheet view from the loaded axes and values, styles it, and returns the
	 * content component of its first view, detached from that view. Returns null when
	 * setTableValues could not determine rows or columns.
	 */
	private JComponent generateJTable() {
		setTableValues();
		if (rows == null || columns == null)
			return null;
		int nDim = 2;
		if (dim3s != null) {
			nDim++;
		}
		int dims[] = new int[nDim];
		dims[0] = rows.length;
		dims[1] = columns.length;
		// With a range string each column gets an editor from its own low,up,step triple;
		// otherwise every editor asks for the first triple.
		SpinnerEditor[] cellEditors = new SpinnerEditor[columns.length];
		for (int iCol = 0; iCol < columns.length; iCol++) {
			if (rangeString != null)
				cellEditors[iCol] = new SpinnerEditor(iCol);
			else {
				cellEditors[iCol] = new SpinnerEditor(0);
			}
		}
		if (dim3s != null)
			dims[2] = dim3s.length;
		String[][] codes = new String[nDim][];
		codes[0] = rows;
		codes[1] = columns;
		if (dim3s != null)
			codes[2] = dim3s;

		// Longest code length per dimension, passed along with the codes.
		int[] codesLen = new int[nDim];
		for (int i = 0; i < nDim; i++) {
			codesLen[i] = 0;
			for (String s : codes[i]) {
				codesLen[i] = Math.max(codesLen[i], s.length());
			}
		}
		// Model columns 0..rowDims-1 show labels and the rest show values. With a dim3 axis, model
		// row r shows dim3s[r / rows.length] and rows[r % rows.length]; for example, with 3 rows,
		// model row 4 shows dim3s[1] and rows[1].
		dataModel = new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public int getColumnCount() {
				return columns.length + rowDims;
			}

			@Override
			public int getRowCount() {
				return rows.length * dim3Len;
			}

			@Override
			public String getColumnName(int col) {
				if (col < rowDims) {
					// With a dim3 axis column 0 is labelled " dim3 " and column 1 " row ".
					if (rowDims == 1 || col == 1)
						return " row ";
					else
						return " dim3 ";
				}
				return columns[col - rowDims];
			}

			@Override
			public Object getValueAt(int row, int col) {
				if (col == 0) {
					if (rowDims == 1)
						return rows[row];
					return dim3s[row / rows.length];
				}
				if (col == 1 && rowDims > 1)
					return rows[row % rows.length];
				return values[getIndex(row, col)];
			}
		};

		String[] texts = new String[3];
		texts[0] = "rows";
		texts[1] = "columns";
		texts[2] = "dim3";
		JFrame frame = new JFrame();
		// Plain "table" starts at 800 pixels wide and other table types at 500; style width and
		// height override these, and the height starts at 250.
		int w;
		if (getType().toLowerCase().equals("table"))
			w = 800;
		else
			w = 500;
		if (width != 0)
			w = width;
		int h = 250;
		if (height != 0)
			h = height;
		// Without any style size the frame prefers 500 by 200.
		if (width == 0 && height == 0)
			frame.setPreferredSize(new Dimension(500, 200));
		else
			frame.setPreferredSize(new Dimension(w, h));
		AgpSpread agps = new AgpSpread(null, nDim, dims, codes, codesLen, texts,
				frame);
		if (getType().toLowerCase().equals("tablesimple"))
			agps.setHasToolBar(false);
		agps.setFont(font);
		agps.getAgpDataCube().setDefaultEditor(new SpinnerEditor(0));
		agps.getAgpDataCube().setDefaultEditors(cellEditors);
		agps.setX(values);
		agps.getAgpDataCube().setDefaults(defaultValues);
		agps.getAgpDataCube().calculateDimLens();
		agps.setCompFont(font);
		agps.init();
		av = agps.getView(0);
		// Header is two steps lighter per channel, capped at 255; the table body below is two
		// steps darker.
		Color color = new Color(
				Math.min(255, backgroundColor.getRed() + 2),
				Math.min(255, backgroundColor.getGreen() + 2),
				Math.min(255, backgroundColor.getBlue() + 2));
		av.getMyAgpColors().setTableHeaderBackground(color);

		color = new Color(
				backgroundColor.getRed() - 2,
				backgroundColor.getGreen() - 2,
				backgroundColor.getBlue() - 2);
		av.getMyAgpColors().setTableBackground(color);

		av.setFont(font);
		av.setFont();
		if (!getTitle().startsWith("hide_"))
			av.setTitle(getTitle());
		JComponent j = (JComponent) av.getContentPane().getComponent(0);
		// Smaller table types are shrunk to their content: width at most max(columns+1, 3)*150+50
		// and height at most 90+20 per row. For example, 2 columns and 4 rows give min(500, 500)
		// by min(250, 170).
		if (!getType().toLowerCase().equals("table")) {
			if (width == 0)
				w = Math.min(w, Math.max(columns.length + 1, 3) * 150 + 50);
			if (height == 0)
				h = Math.min(h, 50 + rows.length * 20 + 40);
		}
		j.setMaximumSize(new Dimension(w, h));
		j.setPreferredSize(new Dimension(w, h));
		j.setBackground(backgroundColor);
		j.updateUI();
		// control becomes this content component rather than a JTable.
		control=j;
		Container parent = j.getParent();
		// Detached from the view's content pane so the caller can add it to its own container.
		parent.remove(j);
		return j;
	}

	/**
	 * Text field at least 400 pixels wide that reports every edit, including programmatic setText
	 * calls, through setNewValue. When an option string exists, a "Select file" button is added
	 * beside it and the pair is returned in a panel.
	 */
	private JComponent generateJTextField() {
		final JTextField textField = new JTextField();
		if (font != null)
			textField.setFont(font);
		control = textField;

		if (value != null) {
			textField.setText(value);
		}
		final JPanel panel = new JPanel();
		Dimension d = textField.getPreferredSize();
		d.width = Math.max(d.width, 400);
		textField.setPreferredSize(d);
		textField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateValue(e);
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				updateValue(e);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				updateValue(e);
			}

			// All three document events resend the full text, so the value never holds a partial
			// edit.
			private void updateValue(DocumentEvent e) {
				Document doc = e.getDocument();
				int l = doc.getLength();
				try {
					setNewValue(doc.getText(0, l));
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}
			}

		});
		if (getOptionString() != null) {
			JButton button = new JButton("Select file");
			button.setFont(font);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JFileChooser fc = new JFileChooser();
					// The chooser starts on the current path only when that file exists.
					File oldFile = new File(textField.getText());
					if (oldFile.exists()) {
						fc.setSelectedFile(oldFile);
					}
					int returnVal = fc.showOpenDialog(panel);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File file = fc.getSelectedFile();
						textField.setText(file.getAbsolutePath());
					}
				}
			});
			panel.add(textField);
			panel.add(button);
			return panel;
		}
		return textField;
	}

	/**
	 * Range text is low,up,minor[,major] as integers, and at least three entries are needed. A
	 * stored value is rounded to the nearest int. For example, "0,100,5" gives major ticks every
	 * 20 and minor ticks every 5, and a fourth entry replaces the major spacing.
	 */
	private JComponent generateJSlider() {
		String[] range = rangeString.split(",");
		int low = Integer.parseInt(range[0]);
		int up = Integer.parseInt(range[1]);
		int cur = low;
		if (value != null) {
			cur = Math.round(Float.parseFloat(value));
		}
		JSlider slider = new JSlider(JSlider.HORIZONTAL, low, up, cur);
		if (font != null)
			slider.setFont(font);
		control = slider;
		// Integer division happens before Math.round, so (up-low)/5 is truncated: a span of 12
		// gives 2.
		int majTick = Math.round((up - low) / 5);
		slider.setMajorTickSpacing(majTick);
		if (range[2] != null) {
			slider.setMinorTickSpacing(Integer.parseInt(range[2]));
		}
		if (range.length > 3 && range[3] != null) {
			slider.setMajorTickSpacing(Integer.parseInt(range[3]));
		}

		slider.createStandardLabels(majTick);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		// Snapping makes the stored value land on a tick position.
		slider.setSnapToTicks(true);
		slider.setBackground(java.awt.Color.white);
		// The value is stored as integer text and also shown as the slider tooltip.
		slider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				JSlider mySlider = (JSlider) e.getSource();
				Integer val = mySlider.getValue();
				value = val.toString();
				setNewValue(value);
				mySlider.setToolTipText(value);
			}
		});
		return slider;
	}

	/**
	 * Always starts again from the ini option text and then applies the directory replacement of
	 * getOptionString. Text containing both "setname" and "gdx" has a file name before the first
	 * comma and a set name after the next '='; when the file is readable, the options become that
	 * set's codes. Text with no comma and a '*' is expanded as a numeric range. Anything else
	 * stays as it is.
	 */
	private void generateOptionString() {
		if (optionStringOri != null)
			optionString = optionStringOri;
		optionString = getOptionString();

		if (optionString.toLowerCase().contains("setname")
				&& optionString.toLowerCase().contains("gdx")) {
			String translatedName = ComponentParser
					.replaceInternalValues(getOptionString());
			int ipos = translatedName.indexOf(",");
			String gdxFileName = translatedName.substring(0, ipos).trim();
			if (gdxFileName != null) {
				try {
					File gdxFile = new File(gdxFileName);
					if (gdxFile.canRead()) {
						String[] msg = new String[1];
						myJavaclient = new gdx();
						myJavaclient.CreateD(".", msg);
						GdxFile gd = new GdxFile(gdxFileName, null, myJavaclient);
						translatedName = translatedName.substring(ipos);
						ipos = translatedName.indexOf("=");
						String setName = translatedName.substring(ipos + 1).trim();
						ArrayList<String> ss = gd.getSetCodes(setName);
						// Result ends with a trailing comma, e.g. "a,b,c,".
						optionString = "";
						for (String s : ss) {
							optionString += s + ",";
						}
						return;
					}
				} catch (Exception e) {
				}
			}
		} else if (!optionString.contains(",") && optionString.contains("*")) {
			//translate 1*10 to 1,2,3,...,10
			String[] ss = optionString.split("\\*");
			// The last digit group on each side gives the start and end numbers, and the start
			// group is the token replaced in the prefix text.
			String[] s0 = ss[0].split("[^0-9]");
			String[] s1 = ss[1].split("[^0-9]");
			int leadingZeros = -1;
			Integer start = 0;
			String token0 = null;
			for (String s : s0) {
				if (!s.isEmpty()) {
					start = Integer.valueOf(s);
					token0 = s;
					//check whether token has leading 0
					for (int pos = 0; pos < token0.length() - 1; pos++) {
						if (!token0.substring(pos, pos + 1).equals("0"))
							break;
						// Ends as the index of the last leading zero, so the padded width is the
						// count of leading zeros plus one: "007" gives leadingZeros 1 and format
						// %03d.
						leadingZeros = pos;
					}

				}
			}
			Integer end = 0;
			for (String s : s1) {
				if (!s.isEmpty()) {
					end = Integer.valueOf(s);
				}
			}

			// For example, "r01*r12" gives "r01,r02,…,r12,", and "y1*y3" gives "y1,y2,y3,".
			optionString = "";
			String format = "%0" + (leadingZeros + 2) + "d";
			for (Integer i = start; i <= end; i++) {
				if (s0.length == 0)
					optionString += (i) + ",";
				else {
					if (leadingZeros != -1)
						optionString += ss[0].replace(token0, String.format(format, i)) + ",";
					else {
						optionString += ss[0].replace(token0, i.toString()) + ",";
					}
				}
			}
			return;
		}
	}

	/**
	 * Option entries of the latest list, radio or combo generation; setValues and selectGroup map
	 * values to these indices.
	 */
	private String options[];

	/**
	 * Without a row string: one vertical group of buttons, with the button equal to the value
	 * selected and the first option used when the value is null. With a row string: a grid holding
	 * a label and one button group per row, and the value becomes "row.option," for every row.
	 */
	private JComponent generateRadioButtons() {
		JPanel p = new JPanel();
		generateOptionString();
		options = getOptionString().split(",");
		JRadioButton radioButtons[];
		radioButtons = new JRadioButton[options.length];
		p.setLayout(new GridLayout(options.length, 1));
		ButtonGroup buttonGroup = new ButtonGroup();
		if (value == null) {
			value = options[0];
		}

		if (getRowString() != null) {
			rows = rowString.split(",");
			final int mRows = rows.length;
			final String values[] = new String[mRows];
			// Action commands are "rowIndex.option", so the text is split at dots and only the
			// part after the first dot is kept; an option containing a dot is cut there in the
			// stored value.
			final ActionListener al1 = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					String[] vals = e.getActionCommand().split("\\.");
					int iRow = Integer.parseInt(vals[0]);
					values[iRow] = rows[iRow] + "." + vals[1];
					value = "";
					for (int jRow = 0; jRow < mRows; jRow++) {
						value += values[jRow] + ",";
					}
					setNewValue(value);
				}
			};

			p.setLayout(new GridLayout(mRows, options.length + 1));
			Color color = new Color(
					backgroundColor.getRed() - 2,
					backgroundColor.getGreen() - 2,
					backgroundColor.getBlue() - 2);

			p.setBackground(color);
			p.setForeground(color);
			String[] curValues = new String[0];
			if (value != null)
				curValues = value.split(",");
			for (int iRow = 0; iRow < mRows; iRow++) {
				buttonGroup = new ButtonGroup();
				radioButtons = new JRadioButton[options.length];
				// When the value has fewer entries than there are rows, this text is used instead,
				// so the row selects its first option unless an option occurs in it.
				String curValue = "_nonsense_";
				if (curValues.length > iRow)
					curValue = curValues[iRow];
				p.add(new JLabel(rows[iRow]));
				int iButton = 0;
				int iSel = 0;
				for (String s : options) {
					JRadioButton button = new JRadioButton(s);
					radioButtons[iButton] = button;
					button.setActionCommand(iRow + "." + s);
					if (font != null)
						button.setFont(font);

					button.addActionListener(al1);
					buttonGroup.add(button);
					// Substring match, and the last matching option wins: with options "a,ab" and
					// entry "row.ab", both match and "ab" is selected.
					if (curValue.contains(s)) {
						iSel = iButton;
					}
					p.add(button);
					iButton++;
				}
				radioButtons[iSel].setSelected(true);
				// setSelected does not fire action listeners, so a synthetic event records each
				// row's initial choice in values and in value.
				al1.actionPerformed(new ActionEvent(radioButtons[iSel], iSel,
						radioButtons[iSel].getActionCommand()));
			}

			// Scroll pane width is the content width plus 25, and its height is at most 200,
			// unless style sizes are given.
			JScrollPane p2 = new JScrollPane(p);
			int w = p.getPreferredSize().width + 25;
			int h = Math.min(200, p.getPreferredSize().height);
			if (width != 0)
				w = width;
			if (height != 0)
				h = height;
			p2.setMaximumSize(new Dimension(w, h));
			p2.setPreferredSize(new Dimension(w, h));

			return p2;
		}

		// The action command is the option text itself and becomes the value directly.
		final ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setNewValue(e.getActionCommand());
			}
		};

		int iButton = 0;
		for (String s : options) {
			JRadioButton button = new JRadioButton(s);
			radioButtons[iButton++] = button;
			button.setActionCommand(s);
			if (font != null)
				button.setFont(font);

			button.addActionListener(al);
			buttonGroup.add(button);
			if (s.equals(value)) {
				button.setSelected(true);
			}
			p.add(button);
		}

		return p;
	}

	/**
	 * One combo box per row, all offering the same options, and the value is "row.option," for
	 * every row. A null value starts every row on the first option and is reported to listeners
	 * right away.
	 */
	private JComponent generateSingleLists() {
		JPanel p = new JPanel();
		generateOptionString();
		options = getOptionString().split(",");
		// Splits only at commas outside parentheses, so "a,b(1,2),c" gives [a, b(1,2), c].
		options = getOptionString().split(",(?![^(]*\\))");
		rows = rowString.split(",");
		JComboBox<String> lists[];
		lists = new JComboBox[rows.length];
		final int mRows = rows.length;
		final String values[] = new String[mRows];
		Color color = new Color(
				backgroundColor.getRed() - 2,
				backgroundColor.getGreen() - 2,
				backgroundColor.getBlue() - 2);
		p.setBackground(color);
		p.setForeground(color);
		p.setLayout(new GridLayout(mRows, 1));
		if (value == null) {
			value = "";
			for (int jRow = 0; jRow < mRows; jRow++) {
				value += rows[jRow] + "." + options[0] + ",";
			}
			setNewValue(value);
		}
		String[] curValues = value.split(",");
		for (int iRow = 0; iRow < mRows; iRow++) {
			JPanel p1 = new JPanel();
			p1.setBackground(color);
			p1.setForeground(color);
			p1.setLayout(new BorderLayout());
			p1.add(new JLabel(rows[iRow]), BorderLayout.WEST);

			lists[iRow] = new JComboBox<String>(options);
			final int curRow = iRow;
			final JComboBox<String> curList = lists[iRow];
			if (font != null)
				curList.setFont(font);
			// Each change rebuilds the whole value from values, whose entries stay null until that
			// row's combo fires.
			curList.addActionListener(new ActionListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void actionPerformed(ActionEvent e) {
					values[curRow] = rows[curRow] + "."
							+ ((JComboBox<String>) e.getSource())
									.getSelectedItem();
					value = "";
					for (int jRow = 0; jRow < mRows; jRow++) {
						value += values[jRow] + ",";
					}
					setNewValue(value);
				}
			});
			if (curValues != null && iRow < curValues.length) {
				// A stored entry is split at dots and the part after the first dot is selected;
				// setSelectedItem fires the listener above, which records the row.
				String vals[] = curValues[iRow].split("\\.");
				if (vals.length > 1)
					curList.setSelectedItem(vals[1]);
			}
			p1.add(curList, BorderLayout.EAST);
			p.add(p1);
		}

		JScrollPane p2 = new JScrollPane(p);
		int w = p.getPreferredSize().width + 25;
		int h = Math.min(200, p.getPreferredSize().height);
		if (width != 0)
			w = width;
		if (height != 0)
			h = height;
		p2.setMaximumSize(new Dimension(w, h));
		p2.setPreferredSize(new Dimension(w, h));
		return p2;
	}

	/**
	 * Number format of the most recent non-integer spinner, adjusted below to a '.' decimal
	 * separator with no grouping.
	 */
	private DecimalFormat DF;

	private JComponent generateJSpinner() {
		return generateJSpinner(0);
	}

	@SuppressWarnings({ "boxing", "unused" })
	private JComponent generateJSpinner(int iCol) {
		if (rangeString == null)
			return null;
		String[] range = rangeString.split(",");
		int index = iCol * 3;
		if (range.length < index + 2)
			return null;
		Float low;
		Float up;
		Float tick = 0F;
		Float cur;

		Integer lowI = 0, upI = 0, tickI = 0, curI = 0;

		SpinnerNumberModel model;
		boolean isInt = getOptionString() != null &&
				getOptionString().contains("int");

		if (isInt) {
			try {
				lowI = Integer.parseInt(range[index + 0]);
				upI = Integer.parseInt(range[index + 1]);
				// Integer step defaults to 1 only when the whole range has fewer than three
				// entries.
				if (range.length < 3) {
					tickI = 1;
				} else {
					tickI = Integer.parseInt(range[index + 2]);
				}
			} catch (Exception e) {
				System.err.println("Definition of component '" + title + "'"
						+ ", rangeString: '" + rangeString + "'"
						+ " comprises floats, but option 'int' is used");
				// Rethrown after the message, so the caller sees the NumberFormatException.
				throw e;
			}
			// divided by two
			curI = lowI + (upI - lowI) / 2;
			model = new SpinnerNumberModel(curI, lowI, upI, tickI);
			tick = tickI.floatValue();
			cur = curI.floatValue();
			low = lowI.floatValue();
			up = upI.floatValue();
		} else {
			low = Float.parseFloat(range[index + 0]);
			up = Float.parseFloat(range[index + 1]);
			// A float step is read only when the range has exactly three entries; otherwise it
			// stays 0 and becomes 0.01.
			if (range.length == 3) {
				tick = Float.parseFloat(range[index + 2]);
			}
			if (tick == 0) {
				tick = 0.01f;
			}
			cur = low + (up - low) / 2; // divided by two
			// Reached when up minus low overflows the float range.
			if (cur == Float.POSITIVE_INFINITY) {
				cur = 1f;
			}
			model = new SpinnerNumberModel(cur, low, up, tick);
		}

		JSpinner spinner = new JSpinner(model);
		if (font != null)
			spinner.setFont(font);
		control=spinner;
		if (!isInt) {
			JSpinner.NumberEditor numberEditor = (JSpinner.NumberEditor) spinner.getEditor();
			DF = numberEditor.getFormat();
			DecimalFormatSymbols symbols = DF.getDecimalFormatSymbols();
			symbols.setGroupingSeparator('\0');
			symbols.setDecimalSeparator('.');
			// Fraction digits follow the step: 0.05 gives ceil(|log10(0.055)|) = 2, 0.001 gives 3,
			// and 1 gives 1.
			int digits = (int) Math.ceil(Math.abs(Math.log10(tick * 1.1)));

			DF.setGroupingUsed(false);
			DF.setDecimalFormatSymbols(symbols);
			DF.setMaximumFractionDigits(digits);
			DF.setMinimumFractionDigits(digits);
		}

		cur = low;

		// Only a top-level spinner, whose placeholder is a JSpinner, gets a listener and reads
		// value; table cell editors are built while myComponent is the table and leave value
		// alone.
		if (value != null && myComponent instanceof JSpinner) {
			cur = Float.parseFloat(value);

			spinner.addChangeListener(new ChangeListener() {
				@SuppressWarnings("boxing")
				@Override
				public void stateChanged(ChangeEvent e) {
					// Get new value
					if (!isInt) {
						Float val = (Float) ((JSpinner) e.getSource()).getValue();
						value = val.toString();
					} else {

						Integer val;
						// An integer model can hold a Float after spinner.setValue(cur) below, so
						// that case is rounded.
						if (((JSpinner) e.getSource()).getValue() instanceof Float) {
							Float valF = (Float) ((JSpinner) e.getSource()).getValue();
							val = Math.round(valF);
						} else {
							val = (Integer) ((JSpinner) e.getSource()).getValue();
						}
						value = val.toString();
					}
					setNewValue(value);
				}
			});
			// A value inside the bounds is written back in float form ("5" becomes "5.0"); a value
			// outside keeps the spinner at its midpoint and restores oldValue.
			if (cur >= low && cur <= up) {
				spinner.setValue(cur);
				value = cur.toString();
			} else {
				value = oldValue;
			}
		}
		if (isInt && value != null) {
			// Integer spinners store rounded integer text, e.g. "5.0" becomes "5".
			value = Integer.valueOf(Math.round(Float.parseFloat(value))).toString();
		}

		return spinner;
	}

	private File fullMask = null;
	private String optionsLocal[];

	/**
	 * A null value falls back to the first option. If the value is not in the list, the previous
	 * selection stays and its text becomes the value. Listeners are notified whenever an item is
	 * selected.
	 */
	private void selectFromList(JComboBox<String> list) {
		if (value == null && options != null && options.length > 0)
			this.value = options[0];
		if (value != null) {
			list.setSelectedItem(value);
		}
		int pos = list.getSelectedIndex();
		if (pos != -1) {
			this.value = list.getItemAt(pos).toString();
			setNewValue(value);
		}
		listLocal.updateUI();
	}

	/**
	 * Extension of the mask including the dot, e.g. ".gms"; F2 appends it when the listed name
	 * alone is not an existing file.
	 */
	private String ext = null;
	private JComboBox<String> listLocal = null;
	private FileMaskFilter fileMaskFilter;

	@SuppressWarnings("unchecked")
	private JComponent generateJCombobox() {

		if (getOptionString() == null)
			return null;

		JComboBox<String> dirChoser = null;
		if (type.contains("filesel") || type.contains("dirsel")) {
			fullMask = new File(getOptionString());
			fileMaskFilter = new FileMaskFilter(fullMask.getName(),
					!type.startsWith("file"));
			int pos = fullMask.getName().lastIndexOf(".");
			if (pos != -1)
				ext = fullMask.getName().substring(pos);
			File startDir = fullMask.getParentFile();
			if (startDir == null)
				startDir = new File(".");
			String[][] curFiles = fileMaskFilter.getFiles(startDir,
					type.endsWith("seldir"));
			// The files are scanned again, this time descending into subfolders only for
			// "fileseldir"; row 0 holds the display names.
			if (curFiles != null)
				optionsLocal = fileMaskFilter.getFiles(startDir,
						type.equals("fileseldir"))[0];
			FileMaskFilter fileMaskFilterDirs = new FileMaskFilter(
					startDir.getAbsolutePath(), false);
			if (type.endsWith("seldir")) {
				String parent = null;
				try {
					parent = startDir.getCanonicalPath();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				String allDirs[][] = fileMaskFilterDirs.getSubDirs(startDir);
				if (allDirs != null) {
					Vector<String> dirs = new Vector<String>();
					// Strips the start folder and its separator, so entries are relative subfolder
					// paths.
					int index = parent.length() + 1;
					for (String test : allDirs[1]) {
						dirs.add(test.substring(index));
					}
					String[] directories = dirs.toArray(new String[0]);
					dirChoser = new JComboBox<String>(directories);
					// Inserted at index 0 in turn, so the list reads "..", ".", then the
					// subfolders, with ".." selected.
					dirChoser.insertItemAt(".", 0);
					dirChoser.insertItemAt("..", 0);
					dirChoser.setSelectedIndex(0);
					dirChoser.addActionListener(new ActionListener() {
						@SuppressWarnings("unused")
						@Override
						public void actionPerformed(ActionEvent e) {
							String curSel = ((JComboBox<String>) e.getSource())
									.getSelectedItem().toString();
							String all[][];
							// ".." and a named folder both scan recursively; "." lists only the
							// start folder. ".." and "." keep every entry found, while a named
							// folder keeps entries whose canonical path contains that folder
							// between separators.
							if (curSel.equals("..")) {
								all = fileMaskFilter.getFiles(
										fullMask.getParentFile(), true);
							} else if (curSel.equals(".")) {
								all = fileMaskFilter.getFiles(
										fullMask.getParentFile(), false);
							} else {
								all = fileMaskFilter.getFiles(
										fullMask.getParentFile(), true);
							}

							listLocal.removeAllItems();
							int i = 0;
							// Row 1 holds canonical paths parallel to the display names in row 0,
							// so i indexes both.
							for (String test : all[1]) {
								if (test.contains(File.separator + curSel
										+ File.separator)
										|| curSel.equals(".")
										|| curSel.equals("..")) {
									listLocal.addItem(all[0][i]);
								}
								i++;
							}
							selectFromList(listLocal);
						}
					});
				}
			}
		} else {
			generateOptionString();
			optionsLocal = getOptionString().split(",(?![^(]*\\))");
		}
		if (optionsLocal == null)
			myComponent = new AgpComboBox();
		else
			myComponent = new AgpComboBox(optionsLocal);
		listLocal = (JComboBox<String>) myComponent;
		// Heavyweight popup so the dropdown is not hidden behind heavyweight components.
		listLocal.setLightWeightPopupEnabled(false);
		control=listLocal;
		if (font != null){
			listLocal.setFont(font);
			listLocal.getComponent(0).setFont(font);
			listLocal.updateUI();
		}
		listLocal.setEditable(false);
		listLocal.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Object o = ((JComboBox<String>) e.getSource()).getSelectedItem();
				if (o != null) {
					setNewValue(o.toString());
				}
			}
		});

		if (type.contains("filesel")) {
			// F2 on file selectors opens the selected entry with the configured editor program.
			listLocal.getInputMap().put(KeyStroke.getKeyStroke("F2"), "openFile");
			listLocal.getActionMap().put("openFile", new AbstractAction() {
				private static final long serialVersionUID = -8972685912871217404L;

				@Override
				public void actionPerformed(ActionEvent e) {
					String file = listLocal.getSelectedItem().toString();
					try {
						File toOpen = new File(fullMask.getParentFile()
								.getAbsolutePath()
								+ File.separator + file);
						if (!toOpen.exists()) {
							toOpen = new File(toOpen.getAbsolutePath()
									.toString()
									+ ext);
						}
						String[] cmd = new String[] { editor,
								toOpen.getAbsolutePath() };
						if (editor != null)
							Runtime.getRuntime().exec(cmd);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			});
		}

		// Makes the initial selection and reports it, so listeners know the value from the start.
		selectFromList(listLocal);

		if (dirChoser == null) {
			myComponent = new JPanel();
			myComponent.add(listLocal);
			return myComponent;
		} else {
			myComponent = new JPanel();
			myComponent.setLayout(new GridLayout(1, 2));
			myComponent.add(dirChoser);
			myComponent.add(listLocal);
			myComponent.updateUI();
			return myComponent;
		}
	}

	public JList<String> getList() {
		return list;
	}

	/**
	 * Index the list falls back to when an empty selection is refused.
	 */
	private int firstSelectedIndex = 0;

	/**
	 * Joins with commas without a trailing comma and also stores the result in value: [a, b] gives
	 * "a,b" and an empty list gives "".
	 */
	private String getValueFromList(List<String> vals) {
		value = "";
		for (Object o : vals) {
			value += o + ",";
		}
		if (value.endsWith(",")) {
			value = value.substring(0, value.lastIndexOf(","));
		}
		return this.value;
	}

	/**
	 * Cleared around programmatic selection changes so the selection listener skips them; the
	 * caller then notifies once with the final value.
	 */
	private boolean setValue = true;
	private JList<String> list;
	private String lowLimits[];
	private String uppLimits[];
	private String increments[];

	@SuppressWarnings("boxing")
	private JComponent generateJList() {
		if (debug)
			System.out.println("in generateJList " + getOptionString());
		if (getOptionString() == null)
			return null;
		generateOptionString();
		options = getOptionString().split(",(?![^(]*\\))");
		list = new JList<String>(options);
		if (font != null)
			list.setFont(font);
		if (getType().contains("singlelist")) {
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		final boolean emptyNotAllowed = getType().contains("singlelist") || getType().equals("multilistnotzero") || getType().equals("multilistnonzero");
		control = list;
		if (!pdfLinkText.isEmpty()) {
			list.getInputMap().put(KeyStroke.getKeyStroke("F1"), "openPdf");
			list.getActionMap().put("openPdf", new AbstractAction() {
				private static final long serialVersionUID = -8972685912871217404L;

				@Override
				public void actionPerformed(ActionEvent e) {
					AgpPdfViewFrame.showPdf(pdfLinkText);
				}
			});
		}
		// A positive range shows that many rows vertically, 0 gives a horizontal wrap in one row,
		// and a negative range gives a horizontal wrap with that many rows, e.g. "-3" shows 3
		// rows. Non-integer text throws.
		int range = -1;
		if (rangeString != null) {
			range = Integer.parseInt(rangeString);
		}
		list.setVisibleRowCount(1);
		if (range <= 0) {
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			if (range < 0)
				list.setVisibleRowCount(-range);
		} else {
			list.setVisibleRowCount(range);
		}
		list.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Adjusting events are skipped; an empty selection where it is not allowed shows a
				// message and restores firstSelectedIndex instead of being stored.
				if (!e.getValueIsAdjusting() && setValue) {
					@SuppressWarnings("unchecked")
					JList<String> l = (JList<String>) e.getSource();
					List<String> vals = l.getSelectedValuesList();
					if (l.getSelectionMode() == ListSelectionModel.SINGLE_SELECTION || emptyNotAllowed)
						if (vals.size() == 0) {
							JOptionPane.showMessageDialog(null, "Please select one value");
							l.setSelectedIndex(firstSelectedIndex);
							return;
						}
					value = getValueFromList(vals);
					setNewValue(value);
				}
			}
		});
		// A null value becomes "", and then either no selection or the first option, according to
		// the type.
		if (value == null) {
			value = "";
			if (!getType().contains("singlelist") && !emptyNotAllowed) {
				list.clearSelection();
			} else {
				firstSelectedIndex = 0;
				list.setSelectedIndex(firstSelectedIndex);
			}
		} else {
			setValues(value, true);
		}

		// A disabled list selects every option and reports that full list as its value.
		if (disable) {
			int[] indices = new int[options.length];
			for (int i = 0; i < indices.length; i++) {
				indices[i] = i;
			}
			setValue = false;
			list.setSelectedIndices(indices);
			setValue = true;
			setNewValue(getValueFromList(list.getSelectedValuesList()));
			list.setEnabled(false);
		}

		// The menu is rebuilt on every generation, replacing the one made by generateComponent.
		popup = new AgpJPopupMenu();
		popup.setFont(font);
		popup.add(new AbstractAction("Clear Selection") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				selectGroup("clear", list);
			}
		});
		popup.add(new AbstractAction("Select All") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				selectGroup("all", list);
			}
		});
		popup.add(new AbstractAction("Reset to defaults") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				setValues(defaultValue, false);
				setNewValue(defaultValue);
			}
		});
		popup.addSeparator();
		// For example, "cereals,wheat,rye" adds a "cereals" submenu whose three actions select,
		// add or remove wheat and rye.
		if (getSelGroups() != null) {
			for (String g : getSelGroups().split("/")) {
				if (!g.trim().isEmpty()) {
					final String[] groupParts = g.split(",");
					final String action = groupParts[0];
					JMenu m = new JMenu(action);
					m.setFont(font);
					popup.add(m);
					m.add(new AbstractAction("Select") {
						private static final long serialVersionUID = 1L;

						@Override
						public void actionPerformed(ActionEvent e) {
							selectGroup("Select " + action, list);
						}
					});
					m.add(new AbstractAction("Add to selection") {
						private static final long serialVersionUID = 1L;

						@Override
						public void actionPerformed(ActionEvent e) {
							selectGroup("Add to selection " + action, list);
						}
					});
					m.add(new AbstractAction("Remove from selection") {
						private static final long serialVersionUID = 1L;

						@Override
						public void actionPerformed(ActionEvent e) {
							selectGroup("Remove from selection " + action, list);
						}
					});
				}
			}

		}
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger())
					popup.show(e.getComponent(), e.getX(), e.getY());
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger())
					popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});

		JScrollPane p = new JScrollPane(list);
		if (list.getMinSelectionIndex() != -1
				&& list.getMaxSelectionIndex() != -1) {
			list.scrollRectToVisible(list.getCellBounds(
					list.getMinSelectionIndex(), list.getMaxSelectionIndex()));
		}
		// Style sizes replace the preferred size, with 20 pixels added to each dimension.
		if (width != 0 || height != 0) {
			Dimension d = p.getPreferredSize();
			int w = d.width;
			int h = d.height;
			if (width != 0)
				w = width;
			if (height != 0)
				h = height;
			p.setPreferredSize(new Dimension(w + 20, h + 20));
		}
		return p;
	}

	/**
	 * Splits the value at commas outside parentheses and selects the matching option indices;
	 * non-empty unknown entries are printed and skipped. For example, with options [a, b, c], the
	 * value "c,x,a" selects indices 2 and 0, prints x, and sets firstSelectedIndex to 2. With no
	 * match, types that allow empty clear the list and report "", and the others select the first
	 * option.
	 */
	private void setValues(String value, boolean update) {
		String[] values = value.split(",(?![^(]*\\))");
		Vector<String> allVals = new Vector<String>();
		for (String o : options) {
			allVals.add(o);
		}
		int pos = 0;
		int indices[] = new int[values.length];
		for (String curVal : values) {
			int index = allVals.indexOf(curVal);
			if (index != -1) {
				indices[pos++] = allVals.indexOf(curVal);
			} else if (!curVal.isEmpty()) {
				System.out.println(title + "(" + this.order + "), illegal setting found in ini " + curVal);
			}
		}
		if (pos != 0) {
			setValue = false;
			list.setSelectedIndices(Arrays.copyOf(indices, pos));
			setValue = true;
			if (update) {
				setNewValue(getValueFromList(list.getSelectedValuesList()));
			}
			firstSelectedIndex = indices[0];
		} else if (!getType().toLowerCase().contains("singlelist")
				&& !getType().toLowerCase().contains("notzero")
				&& !getType().toLowerCase().contains("nonzero")) {
			list.clearSelection();
			this.value = "";
			setNewValue(this.value);
		} else {
			firstSelectedIndex = 0;
			list.setSelectedIndex(firstSelectedIndex);
		}
	}

	/**
	 * "all" and "clear" are handled directly. Other actions arrive as "Select name", "Add to
	 * selection name" or "Remove from selection name". Select starts from an empty selection,
	 * while Add and Remove start from the current one. Group members match options by trimmed,
	 * case-insensitive equality, and the result is reported once.
	 */
	private void selectGroup(String action, final JList<String> list) {
		if (action.equals("all")) {
			int[] ssels = new int[list.getModel().getSize()];
			for (int j = 0; j < ssels.length; j++)
				ssels[j] = j;
			setValue = false;
			list.setSelectedIndices(ssels);
			setValue = true;
			setNewValue(getValueFromList(list.getSelectedValuesList()));
			if (ssels.length != 0)
				list.ensureIndexIsVisible(ssels[0]);
			return;
		}
		if (action.equals("clear")) {
			list.clearSelection();
			return;
		}

		String selGroup = null;

		if (action.startsWith("Select")) {
			// The group name starts after the action word and one space.
			selGroup = action.substring("Select".length() + 1);
			action = "Select";
		} else if (action.startsWith("Add to selection")) {
			selGroup = action.substring("Add to selection".length() + 1);
			action = "Add";
		} else if (action.startsWith("Remove from selection")) {
			selGroup = action.substring("Remove from selection".length() + 1);
			action = "Remove";
		}
		Vector<Integer> sels = new Vector<Integer>();
		if (!action.equals("Select")) {
			for (Integer sel : list.getSelectedIndices()) {
				sels.add(sel);
			}
		}
		if (selGroup != null) {
			for (String g : getSelGroups().split("/")) {
				String groupParts[] = g.split(",");
				if (selGroup.equals(groupParts[0])) {
					int k = 0;
					for (String s : groupParts) {
						if (k != 0) {
							int pos = 0;
							for (String o : options) {
								if (o.trim().toLowerCase()
										.equals(s.trim().toLowerCase())) {
									if (action.equals("Remove"))
										sels.removeElement(pos);
									else
										sels.add(pos);
								}
								pos++;
							}
						}
						k++;
					}
					int[] ssels = new int[sels.size()];
					k = 0;
					for (Integer sel : sels) {
						ssels[k++] = sel;
					}
					setValue = false;
					list.setSelectedIndices(ssels);
					setValue = true;
					setNewValue(getValueFromList(list.getSelectedValuesList()));
					if (ssels.length != 0)
						list.ensureIndexIsVisible(ssels[0]);
				}
			}
		}
	}

	/**
	 * A null value becomes "false"; any text other than "true", ignoring case, leaves the box
	 * unchecked. Each click records the previous value in oldValue and reports "true" or "false".
	 */
	private JComponent generateJCheckBox() {
		JCheckBox box = (JCheckBox) myComponent;
		if (this.value == null) {
			this.value = new String("false");
		}
		box.setSelected(Boolean.parseBoolean(value));
		if (font != null)
			box.setFont(font);
		box.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Boolean state = ((JCheckBox) e.getSource()).getModel()
						.isSelected();
				oldValue = value;
				value = state.toString();
				setNewValue(value);
			}

		});
		box.setSelected(Boolean.parseBoolean(this.value));
		box.setBackground(AgpGUIColors.creme);
		control=box;
		return box;
	}

	/**
	 * Generate a string with pairs of property=value separated by ';' that can be stored in the iniFile
	 * @return
	 */
	public String generatePropertyValue() {
		// Refreshes a table's value text from its arrays before serialising.
		generateValueString();
		String s = "Type=" + type;
		if (title != null)
			s += ";Title=" + title;
		if (defaultValue != null)
			s += ";Value=" + defaultValue;
		if (optionString != null)
			s += ";Options=" + optionString;
		if (optionStringOri != null)
			s += ";OptionsOri=" + optionStringOri;
		if (columnString != null)
			s += ";Columns=" + columnString;
		if (rowString != null)
			s += ";Rows=" + rowString;
		if (dim3String != null)
			s += ";Dim3s=" + dim3String;
		if (rangeString != null)
			s += ";range=" + rangeString;
		if (gamsName != null)
			s += ";gamsName=" + gamsName;
		if (taskString != null)
			s += ";tasks=" + taskString;
		if (!tooltipText.isEmpty())
			s += ";tooltip=" + tooltipText;
		if (styleString != null)
			s += ";style=" + styleString;
		if (!tooltipText.isEmpty())
			s += ";tooltip=" + tooltipText;
		if (!pdfLinkText.isEmpty())
			s += ";pdfLink=" + pdfLinkText;
		if (selGroups != null)
			s += ";selGroups=" + selGroups;
		if (disable)
			s += ";disable=true";
		if (!dependsOn.isEmpty()) {
			if (dependsOnAll)
				s += ";dependsOnAll=" + dependsOn;
			else
				s += ";dependsOn=" + dependsOn;
		}
		if (!userLevlsString.equals("all") && !userLevlsString.isEmpty()) {
			s += ";userLevls=" + userLevlsString + ";";
		}
		return s;
	}

	/**
	 * Unlike setNewValue it does not notify listeners; for table types it parses the text into the
	 * cell arrays.
	 */
	public void setValue(String s) {
		value = s;
		if (getType().contains("table"))
			setTableValues();
	}

	/**
	 * Called in registration order on the thread that changed the value.
	 */
	Vector<PropertyChangeListener> als = new Vector<PropertyChangeListener>();

	/**
	 * Every widget change ends here. The event's property name is the title, its old value is
	 * always "", and its new value is the text.
	 */
	private void setNewValue(String s) {
		value = s;
		PropertyChangeEvent e = new PropertyChangeEvent(this, getTitle(), "", value);
		for (PropertyChangeListener al : als) {
			al.propertyChange(e);
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener al) {
		als.add(al);
	}

	public float[] getValues() {
		return values;
	}

	/**
	 * Returns the per-column defaults, not the per-cell defaultValues read by getDefaultValue(row,
	 * col).
	 */
	public float[] getDefaultValues() {
		return defaults;
	}

	/**
	 * Only table types are written, using the same layout getValue produces: each column's default
	 * followed by its cells, formatted as floats with trailing commas. With no values array every
	 * entry is 0.0.
	 */
	private void generateValueString() {
		if (type.toLowerCase().startsWith("table")) {
			// each column's default is stored in front of its values
			this.value = "";
			// For example, 2 columns and 3 rows without dim3 give 2*(3+1) = 8 numbers.
			float valuesToStore[] = new float[columns.length * (rows.length * dim3Len + 1)];
			if (values != null) {
				int iCol = 0, j = 0;
				for (int i = 0; i < valuesToStore.length; i++) {
					if (i % (rows.length * dim3Len + 1) == 0) {
						valuesToStore[i] = defaults[iCol++];
					} else {
						valuesToStore[i] = values[j++];
					}
				}
			}
			float fs[] = valuesToStore;
			for (float f : fs) {
				this.value += f + ",";
			}
		}
	}

	public int getOrder() {
		return order;
	}

	protected String getDim3String() {
		return dim3String;
	}

	protected int getRowDims() {
		return rowDims;
	}

	@Override
	public String toString() {
		return this.title;
	}

	/**
	 * @param optionString the optionString to set
	 */
	protected void setOptionString(String optionString) {
		this.optionString = optionString;
	}

	/**
	 * Shared by all instances and replaced each time a GDX file is opened.
	 */
	private static gdx myJavaclient;

	/**
	 * Collects every third range entry from start: for "0,10,1,5,50,5", start 1 gives "10,50,".
	 * Null without a range.
	 */
	protected String getLimit(int start) {
		if (rangeString == null)
			return null;
		String[] range = rangeString.split(",");
		String s = "";
		for (int ipos = start; ipos < range.length; ipos += 3) {
			s += range[ipos] + ",";
		}
		return s;
	}

	protected String getLowLimit() {
		String s = getLimit(0);
		if (s != null)
			lowLimits = s.split(",");
		return s;
	}

	protected String getUppLimit() {
		String s = getLimit(1);
		if (s != null)
			uppLimits = s.split(",");
		return s;
	}

	protected String getIncrement() {
		String s = getLimit(2);
		if (s != null)
			increments = s.split(",");
		return s;
	}

	/**
	 * Runs only after lows, uppers and increments have all been set, and uses the shortest of the
	 * three. For example, lows [0,5], uppers [10,50] and increments [1] give "0,10,1,".
	 */
	private void buildRangeString() {
		if (lowLimits == null)
			return;
		int len = lowLimits.length;
		if (uppLimits == null)
			return;
		len = Math.min(len, uppLimits.length);
		if (increments == null)
			return;
		len = Math.min(len, increments.length);
		this.rangeString = "";
		for (int ipos = 0; ipos < len; ipos++) {
			this.rangeString += lowLimits[ipos] + "," + uppLimits[ipos] + ","
					+ increments[ipos] + ",";
		}
	}

	protected void setLowLimit(String value) {
		lowLimits = value.split(",");
		buildRangeString();
	}

	protected void setUppLimit(String value) {
		uppLimits = value.split(",");
		buildRangeString();
	}

	protected void setIncrement(String value) {
		increments = value.split(",");
		buildRangeString();
	}

	/**
	 * @param gamsName the gamsName to set
	 */
	protected void setGamsName(String gamsName) {
		this.gamsName = gamsName;
	}

	/**
	 * @param tooltip the tooltip to set
	 */
	protected void setTooltip(String tooltip) {
		tooltipText = tooltip;
	}

	/**
	 * @param propKey the propKey to set
	 */
	public void setPropKey(String propKey) {
		this.propKey = propKey;
	}

	private String dim3String;

	/**
	 * Converts a wildcard mask to an anchored regex: '*' becomes ".*", '?' becomes ".", and regex
	 * metacharacters are escaped, so "*.gms" becomes "^.*\.gms$".
	 */
	private StringBuffer fromDosToRegex(String s) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("^");
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '*') {
				buffer.append(".*");
			} else if (chars[i] == '?') {
				buffer.append(".");
			} else if ("+()^$.{}[]|\\".indexOf(chars[i]) != -1) {
				buffer.append('\\').append(chars[i]);
			} else {
				buffer.append(chars[i]);
			}
		}
		buffer.append("$");
		return buffer;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public boolean isUseAgpComponents() {
		return useAgpComponents;
	}

	@SuppressWarnings("boxing")
	private class FileMaskFilter implements FileFilter {
		protected String pattern;
		private boolean addSubDirs;
		private boolean getSubDirs;
		private boolean returnDirs;

		public FileMaskFilter(String str, boolean returnDirs) {
			this.returnDirs = returnDirs;
			this.pattern = fromDosToRegex(str).toString();
		}

		public boolean accept(File file) {
			// Matches against the bare name only and compiles the pattern on each call.
			return Pattern.compile(pattern).matcher(file.getName()).find();
		}

		/**
		 * Depth-first, collecting every folder regardless of the mask.
		 */
		private void addSubDirs(File dir, List<File> files) {
			File file[] = dir.listFiles();
			if (file == null)
				return;
			for (File f : file) {
				if (f.isDirectory()) {
					files.add(f);
					addSubDirs(f, files);
				}
			}
		}

		/**
		 * Keeps matching files, or matching folders when returnDirs is set. With addSubDirs it
		 * descends into every subfolder; without it, it descends only into subfolders whose names
		 * match the mask.
		 */
		private void addFiles(File dir, List<File> files) {
			File file[] = dir.listFiles(this);
			if (file != null) {
				for (File f : file) {
					if (f.isFile() & !returnDirs) {
						files.add(f);
					} else if (f.isDirectory() & returnDirs) {
						files.add(f);
					}

				}
			}
			if (addSubDirs)
				file = dir.listFiles();
			if (file != null) {
				for (File f : file) {
					if (f.isDirectory()) {
						addFiles(f, files);
					}
				}
			}
		}

		@SuppressWarnings("boxing")
		public String[][] getSubDirs(File dir) {
			getSubDirs = true;
			String[][] files = getFiles(dir, true);
			getSubDirs = false;
			return files;
		}

		@SuppressWarnings("boxing")
		public String[][] getFiles(File dir, boolean addSubDirs) {
			this.addSubDirs = addSubDirs;
			List<File> resultList = new ArrayList<File>();
			if (getSubDirs)
				addSubDirs(dir, resultList);
			else
				addFiles(dir, resultList);
			if (resultList.size() == 0)
				return null;
			String fileNames[][] = new String[2][resultList.size()];
			int i = 0;
			for (File file : resultList) {
				String curName = file.getName();
				int extIndex = curName.lastIndexOf(".");
				if (getSubDirs)
					fileNames[0][i] = curName;
				else {
					String parentPath = null;
					String subDirs = null;
					try {
						parentPath = new File(file.getParent()).getCanonicalPath();
						subDirs = parentPath.substring(dir.getCanonicalPath()
								.toString().length());
						// Files directly in the scanned folder get no prefix; deeper ones lose the
						// leading separator and gain a trailing one.
						if (!subDirs.isEmpty())
							subDirs = subDirs.substring(1) + File.separator;
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (extIndex > 0) {
						fileNames[0][i] = subDirs + curName.substring(0, extIndex);
					} else {
						fileNames[0][i] = subDirs + curName;
					}
				}
				try {
					fileNames[1][i] = file.getCanonicalPath();
				} catch (IOException e) {
					e.printStackTrace();
				}
				i++;
			}
			return fileNames;
		}

	}

	public void setPdfLink(String text) {
		pdfLinkText = text;
	}
}
