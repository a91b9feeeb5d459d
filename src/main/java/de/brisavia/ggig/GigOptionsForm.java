/*
 * Edits the settings held in an AgpCapriIniFile through a modal, tabbed Swing form. setupUI builds
 * every panel and field. wireComponents then attaches the listeners and calls setOptions, which
 * copies the current ini values into the fields, marks paths that cannot be found in red and
 * disables the save button. Most listeners write a valid value into myIni as soon as it is picked
 * or typed and re-enable the save button; the save handler copies the remaining text fields into
 * myIni and calls saveIniFile. Changing the user type stores it and runs setupUI and
 * wireComponents again, so the rows and tabs shown follow the "userType", "svn" and "allowAdmin"
 * properties.
 */
package de.brisavia.ggig;

import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/**
 * Form to edit the properties from capri.ini
 */
public class GigOptionsForm extends JDialog {
	/**
	 * serial version ID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Replaced by a new tabbed pane on every setupUI call; chooseTabPanel and the user-type
	 * listener always reach the current one through this field.
	 */
	private JTabbedPane tabbedPane1;
	/**
	 * Created once and only emptied on later rebuilds, so the container returned by getRootPanel
	 * stays the same object across user-type changes.
	 */
	private JPanel panel1;
	private JButton button_capri_model_dir;
	private JTextArea JTextArea_Scratch_Directory;
	private JTextArea JTextArea_path_capri_model;
	private JTextArea JTextArea_Path_To_Editor;
	private JTextArea JTextArea_language;
	private JTextField JTextField_userName;
	private JComboBox<String> ComboBox_userType;
	private JButton Button_gamsexe;
	private JTextArea JTextArea_gamsexe;
	private JTextArea JTextArea_r_exe;
	private JTextArea JTextArea_troll_exe;
	private JTextArea JTextArea_gams_option;
	private JButton JButton_Editor;
	private JButton button_sratch_dir;
	/**
	 * Its enabled state marks unsaved edits: listeners enable it, while setOptions and the save
	 * handler disable it.
	 */
	private JButton saveButton;
	private JTextArea JTextArea_view_tablesxml_path;
	private JButton Button_select_tables_xml;
	private JSpinner  spinner1_processor;
	private JSpinner  spinner_procSpeed;
	private JButton Button_gamsprocessor;
	private JTextArea JTextArea_result_Directory;
	private JTextArea JTextArea_incgen_Directory;
	private JTextArea JTextArea_dat_Directory;
	private JButton button_result_dir;
	private JButton button_incgen_dir;
	private JButton button_dat_dir;
	private JButton button_r_exe;
	private JButton button_troll_exe;
	private JPasswordField JTextField_svnID;
	private JPasswordField JTextField_svnPwd;
	private JTextField JTextField_svnGamsURL;
	private JTextField JTextField_svnDatURL;
	private JTextField JTextField_svnResultURL;
	private JTextField JTextField_svnIncgenURL;
	private JCheckBox JCheckBox_svnInfoForMeta; // report svn info into include file

	private JPanel gamsOptionPanel;
	private JPanel SVNPanel;
	private JPanel capriSystemSettingsPanel;
	private JPanel userSettingsPanel;
	private JPanel otherSettingsPanel;

	// toolName to make the tool name changeable
	private String toolName;

	/**
	 * gui and agpGUIInterface hold the same object, as set in the constructor. gui is used for
	 * calls such as buildWorkstepPanel, setIniError, setHasGAMS and getAgpConsoleArea;
	 * agpGUIInterface is used for the title, the user rights and saving.
	 */
	private GUI gui;
	/**
	 * The single store that every listener reads and writes. Edits go into it at once, but
	 * saveIniFile is called only from the save handler.
	 */
	private AgpCapriIniFile myIni;

	private AgpGUIInterface agpGUIInterface;

	/**
	 * Thin wrappers used by the "ON"/"OFF" checkbox listeners that setupUI builds.
	 */
	private void setIniProperty(String key, String val) {
		myIni.setProperty(key, val);
	}

	private String getIniProperty(String key) {
		return myIni.getProperty(key);
	}

	/**
	 * 
	 * @param frame
	 * @param myIni1
	 * @param gui
	 */
	public GigOptionsForm(Frame frame, AgpCapriIniFile myIni1, GUI gui) {
	    // Modal dialog titled "GGIG options". setupUI must come before wireComponents, which wires the
	    // components it creates.
	    super(frame, "GGIG options", true);
	    myIni = myIni1;
		// Read once here. setupUI labels, tab titles and chooseTabPanel keep using this copy even
		// after a rebuild, and a missing property shows as "null" in those texts.
		toolName = myIni.getProperty("toolName");
		this.gui = gui;
		// The assignment compiles because GUI is an AgpGUIInterface, so both fields refer to one
		// object.
		agpGUIInterface = gui;
		setupUI();
		wireComponents();
	}

	/**
	 * Wires the dialog (Swing calls Container.doLayout on every validate, so this must not override it). It attaches listeners to the
	 * components from the latest setupUI and loads their values from myIni. Because setupUI makes
	 * new components each time, listeners from an earlier round stay on the discarded components.
	 */
	private void wireComponents() {
		saveButton.setText("Save in " + myIni.getIniFile());
		// Help keys are registered on the panels that setupUI has just built, so each rebuild
		// registers them again for the new panel objects.
		myIni.addHelpKey(gamsOptionPanel, "Settings.GamsOption");
		myIni.addHelpKey(userSettingsPanel, "Settings.user");
		myIni.addHelpKey(capriSystemSettingsPanel,
				"Settings.capriSystem");
		// Model directory chooser. It accepts only a real directory, stores "modelDir", updates
		// the main window title and rebuilds the work step panel. For example, toolName "T" and a
		// chosen "/m" give the title "TGGIG-GUI [/m]", because no space is inserted after
		// toolName.
		button_capri_model_dir.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				String filepath = "";
                filepath = ChoosFile("Select " + toolName + " Model Gams Path",
                        JTextArea_path_capri_model.getText(), true);
				if (filepath != null) {
					File File1 = new File(filepath);
					if (File1.isDirectory()) {
						JTextArea_path_capri_model.setText(filepath);
						JTextArea_path_capri_model.setForeground(Color.black);
						saveButton.setEnabled(true);
						setIniProperty("modelDir", filepath);
								
						// This local variable shadows the field and is read again from myIni, so
						// the title follows the current property rather than the copy taken in the
						// constructor.
						String toolName = myIni.getProperty("toolName");
                        agpGUIInterface
                                .setTitle(toolName + "GGIG-GUI [" + myIni.getProperty("modelDir") + "]");
						gui.buildWorkstepPanel();
					}
				}
			}
		});
		// This handler stores only "gamsExe" and accepts any existing path. "gamsDir" and
		// setHasGAMS are set only by the key listener on the same text area.
		Button_gamsexe.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				String filepath = "";
                filepath = ChoosFile("Select gams.exe file on your Computer", JTextArea_gamsexe
                        .getText(), false);
				if (filepath == null) {
					return;
				}
				File File1 = new File(filepath);
				if (File1.exists()) {
					JTextArea_gamsexe.setText(filepath);
					JTextArea_gamsexe.setForeground(Color.black);
					setIniProperty("gamsExe", filepath);
					saveButton.setEnabled(true);
				}
			}
		});
		// Same pattern as the gamsExe button, for key "rExe": the chosen path must exist, then the
		// field turns black and save is enabled.
		button_r_exe.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String filepath = "";

				filepath = ChoosFile("Select R script.exe on your computer", JTextArea_r_exe
						.getText(), false);
				if (filepath == null) {
					return;
				}
				File File1 = new File(filepath);
				if (File1.exists()) {
					JTextArea_r_exe.setText(filepath);
					JTextArea_r_exe.setForeground(Color.black);
					setIniProperty("rExe", filepath);
					saveButton.setEnabled(true);
				}

			}
		});
		// Same pattern again, for key "trollExe".
		button_troll_exe.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String filepath = "";
				filepath = ChoosFile("Select Troll.exe on your computer",
						JTextArea_troll_exe.getText(), false);
				if (filepath == null) {
					return;
				}
				File File1 = new File(filepath);
				if (File1.exists()) {
					JTextArea_troll_exe.setText(filepath);
					JTextArea_troll_exe.setForeground(Color.black);
					setIniProperty("trollExe", filepath);
					saveButton.setEnabled(true);
				}
			}
		});
		// setOptions runs here, before the combo box, spinner and checkbox listeners below are
		// attached, so filling those components fires none of them. Adding the first item to the
		// empty combo box selects it and fires an action event, which would otherwise start
		// another setupUI and wireComponents round.
		setOptions();
		// The chooser opens in directories-only mode here, so the exists() check accepts the
		// chosen directory and stores it as "scratchDir".
		button_sratch_dir.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				String filepath = "";
				filepath = ChoosFile("Select scratch directory",
						JTextArea_Scratch_Directory.getText(), true);
				if (filepath == null) {
					return;
				}
				File File1 = new File(filepath);
				if (File1.exists()) {
					JTextArea_Scratch_Directory.setText(filepath);
					JTextArea_Scratch_Directory.setForeground(Color.black);
					setIniProperty("scratchDir", filepath);
					saveButton.setEnabled(true);
				}
			}
		});

		// Besides storing "resDir", this clears the ini error flag that setOptions raises for a
		// missing result directory, and then rebuilds the work step panel.
		button_result_dir.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String filepath = "";
				filepath = ChoosFile("Select result directory",
						JTextArea_result_Directory.getText(), true);
				if (filepath == null) {
					return;
				}
				File File1 = new File(filepath);
				if (File1.exists()) {
					JTextArea_result_Directory.setText(filepath);
					JTextArea_result_Directory.setForeground(Color.black);
					setIniProperty("resDir", filepath);
					gui.setIniError(false);
					gui.buildWorkstepPanel();
					saveButton.setEnabled(true);
				}
			}
		});
		// The restart field is stored under "restartDir", not under a key named after the field.
		button_incgen_dir.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String filepath = "";
				filepath = ChoosFile("Select directory where include files will be generated",
						JTextArea_incgen_Directory.getText(), true);
				if (filepath == null) {
					return;
				}
				File File1 = new File(filepath);
				if (File1.exists()) {
					JTextArea_incgen_Directory.setText(filepath);
					JTextArea_incgen_Directory.setForeground(Color.black);
					setIniProperty("restartDir", filepath);
					saveButton.setEnabled(true);
				}
			}
		});
		// Stores "datDir" and rebuilds the work step panel, as the result directory handler does.
		button_dat_dir.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String filepath = "";
				filepath = ChoosFile("Select dat directory", JTextArea_dat_Directory
						.getText(), true);
				if (filepath == null) {
					return;
				}
				File File1 = new File(filepath);
				if (File1.exists()) {
					JTextArea_dat_Directory.setText(filepath);
					JTextArea_dat_Directory.setForeground(Color.black);
					setIniProperty("datDir", filepath);
					gui.buildWorkstepPanel();
					saveButton.setEnabled(true);
				}
			}
		});

		// Copies the free-text fields, the user type and the SVN fields into myIni, then saves.
		// The result, restart, data and rExe fields are written as typed here, even when shown in
		// red. Keys such as "gamsExe", "modelDir", "scratchDir", "trollExe", "tablesXmlFilePath"
		// and the processor settings are not read here; they reach myIni only through their own
		// listeners, which accept only valid entries.
		saveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				myIni.setProperty("gamsOptions", JTextArea_gams_option
						.getText());
				myIni.setProperty("userName", JTextField_userName
						.getText());
				// A selection is present, because setOptions always adds two or five items and
				// adding to an empty combo box selects the first.
				myIni.setProperty("userType", ComboBox_userType.getSelectedItem()
						.toString());
				myIni.setProperty("editor", JTextArea_Path_To_Editor
						.getText());
				myIni.setProperty("language", JTextArea_language
						.getText());
				myIni.setProperty("resDir", JTextArea_result_Directory
						.getText());
				myIni.setProperty("restartDir", JTextArea_incgen_Directory
						.getText());
				myIni.setProperty("datDir", JTextArea_dat_Directory
						.getText());
				myIni.setProperty("rExe", JTextArea_r_exe.getText());
				// The credentials are stored through setPropertyEncrypte and read back in
				// setOptions with getPropertyDecrypte. new String copies the characters returned
				// by getPassword.
				myIni.setPropertyEncrypte("SVNUserID", new String(
						JTextField_svnID.getPassword()));
				myIni.setPropertyEncrypte("SVNPwd", new String(
						JTextField_svnPwd.getPassword()));
				myIni.setProperty("SvnURLforGams", JTextField_svnGamsURL
						.getText());
				myIni.setProperty("SvnURLforResult", JTextField_svnResultURL
						.getText());
				myIni.setProperty("SvnURLforDat", JTextField_svnDatURL
						.getText());
				myIni.setProperty("SvnURLforRestart", JTextField_svnIncgenURL
						.getText());
				myIni.saveIniFile(agpGUIInterface);

				// Disabling after saveIniFile marks the form as saved until the next edit.
				saveButton.setEnabled(false);
			}
		});
		// Free text for "gamsOptions": typing only enables save, and the save handler stores the
		// text.
		JTextArea_gams_option.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent keyEvent) {
				super.keyPressed(keyEvent);
				saveButton.setEnabled(true);

			}
		});

		// The user name works the same way: typing enables save, and the save handler writes
		// "userName".
		JTextField_userName.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent keyEvent) {
				super.keyPressed(keyEvent);
				saveButton.setEnabled(true);

			}
		});
		// Picking a user type stores it at once, updates the rights in the main window and
		// rebuilds the whole form, because setupUI decides from "userType" which rows and tabs
		// exist. For example, switching from "exploiter" to "runner" brings back the "GAMS and R"
		// tab and the model, restart and data directory rows.
		ComboBox_userType.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				myIni.setProperty("userType", ComboBox_userType
						.getSelectedItem().toString());
				agpGUIInterface.setRightsAccordingToUserType();
				// setupUI replaces ComboBox_userType itself, so after this call the handler
				// belongs to a combo box that is no longer shown.
				setupUI();
				wireComponents();
				// The new tabbed pane sits inside the reused panel1, so both are laid out again.
				// The new pane starts on its first tab, "User Settings".
				tabbedPane1.doLayout();
				panel1.revalidate();
				// wireComponents ends with setOptions disabling save, so save is enabled again
				// here because the new user type is not yet saved.
				saveButton.setEnabled(true);
			}
		});
		// A typed gamsExe path is accepted only when it names an existing file. gamsDir is derived
		// by removing every "gams.exe" from the path: "/opt/g/gams.exe" gives "/opt/g/", while
		// "/opt/g/GAMS.EXE" stays unchanged because replace is case-sensitive.
		JTextArea_gamsexe.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent keyEvent) {
				super.keyReleased(keyEvent);
				// keyReleased runs after the typed character has reached the document, so getText
				// sees the complete new text.
				File file1 = new File(JTextArea_gamsexe.getText());
				if (file1.exists() && new File(JTextArea_gamsexe.getText()).isFile()) {
					JTextArea_gamsexe.setForeground(Color.black);
					myIni.setProperty("gamsExe", JTextArea_gamsexe
							.getText());
					myIni.setProperty("gamsDir", myIni.getProperty("gamsExe").replace("gams.exe", ""));
					gui.setHasGAMS(true);
					gui.buildWorkstepPanel();
					saveButton.setEnabled(true);
				} else {

					JTextArea_gamsexe.setForeground(Color.red);
				}
			}
		});
		// A typed model path must be an existing directory. It then updates "modelDir", the window
		// title and the work step panel, as the chooser button does; otherwise the field turns red
		// and the ini value keeps its last accepted value.
		JTextArea_path_capri_model.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent keyEvent) {
				super.keyReleased(keyEvent);
				File file1 = new File(JTextArea_path_capri_model.getText());
				if (file1.isDirectory()) {
					JTextArea_path_capri_model.setForeground(Color.black);
					myIni.setProperty("modelDir",
							JTextArea_path_capri_model.getText());
							
					String toolName = myIni.getProperty("toolName");
					agpGUIInterface.setTitle(toolName + "GGIG-GUI ["
							+ myIni.getProperty("modelDir") + "]");
                    gui.buildWorkstepPanel();
					saveButton.setEnabled(true);
				} else {

					JTextArea_path_capri_model.setForeground(Color.red);
				}
			}
		});
		// Same checks as the result directory button. Invalid text turns red and leaves "resDir"
		// at its last accepted value until the save handler writes the field as typed.
		JTextArea_result_Directory.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent keyEvent) {
				super.keyReleased(keyEvent);
				File file1 = new File(JTextArea_result_Directory.getText());
				if (file1.isDirectory()) {
					JTextArea_result_Directory.setForeground(Color.black);
					myIni.setProperty("resDir", JTextArea_result_Directory
							.getText());
					gui.setIniError(false);
					gui.buildWorkstepPanel();
					saveButton.setEnabled(true);
				} else {

					JTextArea_result_Directory.setForeground(Color.red);
				}
			}
		});

		// Accepts only an existing directory for "restartDir"; anything else turns the field red.
		JTextArea_incgen_Directory.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent keyEvent) {
				super.keyReleased(keyEvent);
				File file1 = new File(JTextArea_incgen_Directory.getText());
				if (file1.isDirectory()) {
					JTextArea_incgen_Directory.setForeground(Color.black);
					myIni.setProperty("restartDir", JTextArea_incgen_Directory
							.getText());
					saveButton.setEnabled(true);
				} else {

					JTextArea_incgen_Directory.setForeground(Color.red);
				}
			}
		});
		// Accepts only an existing directory for "datDir" and then rebuilds the work step panel.
		JTextArea_dat_Directory.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent keyEvent) {
				super.keyReleased(keyEvent);
				File file1 = new File(JTextArea_dat_Directory.getText());
				if (file1.isDirectory()) {
					JTextArea_dat_Directory.setForeground(Color.black);
					myIni.setProperty("datDir", JTextArea_dat_Directory
							.getText());
					gui.buildWorkstepPanel();
					saveButton.setEnabled(true);
				} else {

					JTextArea_dat_Directory.setForeground(Color.red);
				}
			}
		});
		// Requires an existing file, so a directory path stays red and "rExe" is not changed.
		JTextArea_r_exe.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent keyEvent) {
				super.keyReleased(keyEvent);
				File file1 = new File(JTextArea_r_exe.getText());
				if (file1.exists() && new File(JTextArea_r_exe.getText()).isFile()) {
					JTextArea_r_exe.setForeground(Color.black);
					myIni.setProperty("rExe", JTextArea_r_exe.getText());
					saveButton.setEnabled(true);
				} else {

					JTextArea_r_exe.setForeground(Color.red);
				}
			}
		});
		// Requires an existing file for "trollExe", as the rExe field does.
		JTextArea_troll_exe.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent keyEvent) {
				super.keyReleased(keyEvent);
				File file1 = new File(JTextArea_troll_exe.getText());
				if (file1.exists() && new File(JTextArea_troll_exe.getText()).isFile()) {
					JTextArea_troll_exe.setForeground(Color.black);
					myIni.setProperty("trollExe", JTextArea_troll_exe.getText());
					saveButton.setEnabled(true);
				} else {

					JTextArea_troll_exe.setForeground(Color.red);
				}
			}
		});
		// Of the directory fields, only this one may be cleared: empty text stores "" and enables
		// save but keeps the current colour. Text made only of spaces is not empty and turns red.
		JTextArea_Scratch_Directory.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent keyEvent) {
				super.keyReleased(keyEvent);
				File file1 = new File(JTextArea_Scratch_Directory.getText());
				if (file1.isDirectory()) {
					JTextArea_Scratch_Directory.setForeground(Color.black);
					myIni.setProperty("scratchDir", JTextArea_Scratch_Directory
							.getText());
					saveButton.setEnabled(true);
				} else if (JTextArea_Scratch_Directory.getText().isEmpty()) {
					myIni.setProperty("scratchDir", "");
					saveButton.setEnabled(true);
				} else {
					JTextArea_Scratch_Directory.setForeground(Color.red);
				}
			}
		});
		// The text is trimmed before the empty check, so "  " clears "tablesXmlFilePath", unlike
		// the scratch directory field.
		JTextArea_view_tablesxml_path.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				super.keyReleased(e);
				File file1 = new File(JTextArea_view_tablesxml_path.getText());
				if (file1.isFile()) {
					JTextArea_view_tablesxml_path.setForeground(Color.black);
					myIni.setProperty("tablesXmlFilePath",
								JTextArea_view_tablesxml_path.getText());
					saveButton.setEnabled(true);
				} else if (JTextArea_view_tablesxml_path.getText().trim()
						.equals("")) {
					myIni.setProperty("tablesXmlFilePath", "");
					saveButton.setEnabled(true);
				} else {
					JTextArea_view_tablesxml_path.setForeground(Color.red);
				}
			}
		});
		// The editor chooser also passes the path to the console area at once. The button checks
		// only exists(), while the key listener below requires isFile().
		JButton_Editor.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String filepath = "";
				filepath = ChoosFile("Select editor executable file",
						JTextArea_Path_To_Editor.getText(), false);
				if (filepath == null) {
					return;
				}
				File File1 = new File(filepath);
				if (File1.exists()) {
					JTextArea_Path_To_Editor.setText(filepath);
					JTextArea_Path_To_Editor.setForeground(Color.black);
					myIni.setProperty("editor", JTextArea_Path_To_Editor
							.getText());
					gui.getAgpConsoleArea().setEditor(filepath);
					saveButton.setEnabled(true);
				} else {
					JTextArea_Path_To_Editor.setForeground(Color.red);
				}
			}
		});

		// The tables XML chooser checks only exists() before storing "tablesXmlFilePath".
		Button_select_tables_xml.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String filepath = "";
				filepath = ChoosFile(
						"Select XML file wtih table definitions on your Computer",
						JTextArea_view_tablesxml_path.getText(), false);

				if (filepath != null) {
					File File1 = new File(filepath);
					if (File1.exists()) {
						JTextArea_view_tablesxml_path.setText(filepath);
						JTextArea_view_tablesxml_path
								.setForeground(Color.black);
						myIni.setProperty("tablesXmlFilePath", filepath);
						saveButton.setEnabled(true);
					} else {
						JTextArea_view_tablesxml_path.setForeground(Color.red);
					}
				}
			}
		});

		// KeyAdapter's own methods are empty, so calling super after the body instead of before
		// changes nothing.
		JTextArea_Path_To_Editor.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				File file1 = new File(JTextArea_Path_To_Editor.getText());
				if (file1.isFile()) {
					JTextArea_Path_To_Editor.setForeground(Color.black);
					myIni.setProperty("editor", JTextArea_Path_To_Editor
							.getText());
					gui.getAgpConsoleArea().setEditor(
							JTextArea_Path_To_Editor.getText());
					saveButton.setEnabled(true);
				} else {
					JTextArea_Path_To_Editor.setForeground(Color.red);
				}
				super.keyReleased(e);
			}

		});
		// The language text is stored only by the save handler; typing just enables save.
		JTextArea_language.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				saveButton.setEnabled(true);
				super.keyReleased(e);
			}
		});
		// Sets the spinner to the processor count the JVM reports. The change listener below then
		// stores it; eight processors give "8".
		Button_gamsprocessor.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
                spinner1_processor.setValue(Runtime.getRuntime().availableProcessors());
			}
		});
		// Stores the spinner value as text when a key is released on the spinner, as the change
		// listener does.
		spinner1_processor.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				super.keyReleased(e);
                myIni.setProperty("numberOfProcessors", spinner1_processor.getValue().toString());
                saveButton.setEnabled(true);
			}
		});
		
        // Every value change, whether from arrows, typing or the button above, stores
        // "numberOfProcessors" as a decimal string. This spinner uses the default model, which has
        // no bounds, so zero or negative counts are stored as given.
        spinner1_processor.addChangeListener(new javax.swing.event.ChangeListener() {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent e) {
                myIni.setProperty("numberOfProcessors", spinner1_processor.getValue().toString());
                saveButton.setEnabled(true);
            }
        });
		
        // Stores "processorSpeedRelative" as text when a key is released on the spinner.
        spinner_procSpeed.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent e) {
                super.keyReleased(e);
                myIni.setProperty("processorSpeedRelative", spinner_procSpeed.getValue().toString());
                saveButton.setEnabled(true);
            }
        });
		    
        // Each arrow step moves the speed by 10 within 10 to 200, and each new value is stored as
        // text.
        spinner_procSpeed.addChangeListener(new javax.swing.event.ChangeListener() {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent e) {
                myIni.setProperty("processorSpeedRelative", spinner_procSpeed.getValue().toString());
                saveButton.setEnabled(true);
            }
        });

		// keyPressed fires before the typed character enters the field, so the value stored here
		// does not yet include the key just pressed. The save handler reads the full field again.
		JTextField_svnID.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent keyEvent) {
				super.keyPressed(keyEvent);
				myIni.setPropertyEncrypte("SVNUserID", new String(
						JTextField_svnID.getPassword()));
				saveButton.setEnabled(true);
			}
		});
		// The SVN password listener has the same one-key lag as the user id listener, and the save
		// handler writes it out in full.
		JTextField_svnPwd.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent keyEvent) {
				super.keyPressed(keyEvent);
				myIni.setPropertyEncrypte("SVNPwd", new String(
						JTextField_svnPwd.getPassword()));
				saveButton.setEnabled(true);
			}
		});
		// The URL fields keep the same keyPressed pattern with plain setProperty.
		JTextField_svnGamsURL.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent keyEvent) {
				super.keyPressed(keyEvent);
				myIni.setProperty("SvnURLforGams",
						JTextField_svnGamsURL.getText());
				saveButton.setEnabled(true);
			}
		});
		// Stores "SvnURLforResult" on each key press.
		JTextField_svnResultURL.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent keyEvent) {
				super.keyPressed(keyEvent);
				myIni.setProperty("SvnURLforResult",
						JTextField_svnResultURL.getText());
				saveButton.setEnabled(true);
			}
		});
		// Stores "SvnURLforDat" on each key press.
		JTextField_svnDatURL.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent keyEvent) {
				super.keyPressed(keyEvent);
				myIni
						.setProperty("SvnURLforDat", JTextField_svnDatURL
								.getText());
				saveButton.setEnabled(true);
			}
		});
		// The restart URL is stored under "SvnURLforRestart".
		JTextField_svnIncgenURL.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent keyEvent) {
				super.keyPressed(keyEvent);
				myIni.setProperty("SvnURLforRestart",
						JTextField_svnIncgenURL.getText());
				saveButton.setEnabled(true);
			}
		});

		// Stores "true" or "false" from Boolean.toString under "snvInfoInIncludeFile", unlike the
		// checkboxes in setupUI, which store "ON" or "OFF".
		JCheckBox_svnInfoForMeta.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JCheckBox jb = (JCheckBox) e.getSource();
				Boolean status = jb.isSelected();
				myIni.setProperty("snvInfoInIncludeFile", status.toString());
				saveButton.setEnabled(true);
			}
		});

		/**
		 * set state of CheckBox "Report SVN URLs and local modifications to
		 * include file" to the state store in capri.ini
		 */
		String svnIncludeInfo = myIni.getProperty("snvInfoInIncludeFile");
		// Only exactly "true" selects the box; "TRUE" or any other value clears it. setSelected
		// fires no action event, so this does not mark the form as changed.
		if (svnIncludeInfo != null) {
			JCheckBox_svnInfoForMeta.setSelected(svnIncludeInfo.equals("true"));
		}
	}

	/**
	 * Copies myIni into the fields. Each path field turns red only when its property is present
	 * and does not point to an existing path of the right kind; an absent property leaves the
	 * field empty and black, since setText(null) clears it.
	 */
	private void setOptions() {
		JTextArea_gamsexe.setText(myIni.getProperty("gamsExe"));
		if (myIni.getProperty("gamsExe") != null
				&& !new File(myIni.getProperty("gamsExe")).exists()) {
			JTextArea_gamsexe.setForeground(Color.red);
		}
		JTextArea_r_exe.setText(myIni.getProperty("rExe"));
		if (myIni.getProperty("rExe") != null
				&& !new File(myIni.getProperty("rExe")).exists()) {
			JTextArea_r_exe.setForeground(Color.red);
		}
		JTextArea_troll_exe.setText(myIni.getProperty("trollExe"));
		if (myIni.getProperty("trollExe") != null
				&& !new File(myIni.getProperty("trollExe")).exists()) {
			JTextArea_troll_exe.setForeground(Color.red);
		}
		JTextArea_gams_option.setText(myIni.getProperty("gamsOptions"));
		JTextArea_path_capri_model.setText(myIni.getProperty("modelDir"));
		if (myIni.getProperty("modelDir") != null
				&& !new File(myIni.getProperty("modelDir")).isDirectory()) {
			JTextArea_path_capri_model.setForeground(Color.red);
		}
		JTextArea_Scratch_Directory.setText(myIni.getProperty("scratchDir"));
		if (myIni.getProperty("scratchDir") != null
				&& !new File(myIni.getProperty("scratchDir")).isDirectory()) {
			JTextArea_Scratch_Directory.setForeground(Color.red);
		}
		JTextField_userName.setText(myIni.getProperty("userName"));
		
        // Integer.valueOf throws NumberFormatException for text that is not a plain integer, such
        // as "4 " with a trailing space. When the key is absent, the spinner keeps its model's
        // initial 0.
        if (myIni.getProperty("numberOfProcessors") != null) {
            spinner1_processor.setValue(Integer.valueOf(myIni.getProperty("numberOfProcessors")).intValue());
        }
		
        // The speed default of 100 matches the value that setupUI builds the spinner model with.
        if (myIni.getProperty("processorSpeedRelative") != null) {
            spinner_procSpeed.setValue(Integer.valueOf(myIni.getProperty("processorSpeedRelative")).intValue());
		} else {
			spinner_procSpeed.setValue(100); // default
		}

		String[] possibilities = null;
		// Two role lists: the short one is always offered, and the long one only when admin use is
		// allowed.
		String[] expRunAdm = { "exploiter", "runner", "administrator",
				"developper", "debugger" };
		String[] expRun = { "exploiter", "runner" };
		String allowAdmin = "No";
		if (myIni.getProperty("allowAdmin") != null) {
			allowAdmin = myIni.getProperty("allowAdmin");
		}
		// The comparison ignores case, so "Yes" and "YES" both unlock the long list; a missing key
		// counts as "No".
		if (allowAdmin.toLowerCase().equals("yes")) {
			possibilities = expRunAdm;
		} else {
			possibilities = expRun;
		}
		if (possibilities != null) {
			for (int i = 0; i < possibilities.length; i++) {
				ComboBox_userType.addItem(possibilities[i]);
			}
		}
		// A non-editable combo box ignores an item it does not contain. For example, a stored
		// "administrator" with "allowAdmin" set to "No" leaves "exploiter" selected. setupUI has
		// still built the full form for "administrator", and the next save writes "exploiter".
		ComboBox_userType.setSelectedItem((myIni
				.getProperty("userType")));
		JTextArea_Path_To_Editor.setText(myIni.getProperty("editor"));
		if (myIni.getProperty("editor") != null
				&& !new File(myIni.getProperty("editor")).isFile()) {
			JTextArea_Path_To_Editor.setForeground(Color.red);
		}
		// "English" is only shown as a default; it reaches myIni when the save handler runs.
		String language = myIni.getProperty("language");
		if (language == null) {
			language = "English";
		}
		JTextArea_language.setText(language);
		JTextArea_view_tablesxml_path.setText(myIni
				.getProperty("tablesXmlFilePath"));
		if (myIni.getProperty("tablesXmlFilePath") != null
				&& !new File(myIni.getProperty("tablesXmlFilePath")).isFile()) {
			JTextArea_view_tablesxml_path.setForeground(Color.red);
		}
		JTextArea_result_Directory.setText(myIni.getProperty("resDir"));
		// A missing result directory also raises the main window's ini error flag, which the
		// result directory listeners clear once a valid directory is chosen.
		if (myIni.getProperty("resDir") != null
				&& !new File(myIni.getProperty("resDir")).isDirectory()) {
			JTextArea_result_Directory.setForeground(Color.red);
			gui.setIniError(true);
		}
		JTextArea_incgen_Directory.setText(myIni.getProperty("restartDir"));
		if (myIni.getProperty("restartDir") != null
				&& !new File(myIni.getProperty("restartDir")).isDirectory()) {
			JTextArea_incgen_Directory.setForeground(Color.red);
		}
		JTextArea_dat_Directory.setText(myIni.getProperty("datDir"));
		if (myIni.getProperty("datDir") != null
				&& !new File(myIni.getProperty("datDir")).isDirectory()) {
			JTextArea_dat_Directory.setForeground(Color.red);
		}
		// The credentials are decrypted for display in the password fields.
		JTextField_svnID.setText(myIni
				.getPropertyDecrypte("SVNUserID"));
		JTextField_svnPwd.setText(myIni
				.getPropertyDecrypte("SVNPwd"));
		JTextField_svnGamsURL
				.setText(myIni.getProperty("SvnURLforGams"));
		JTextField_svnResultURL.setText(myIni
				.getProperty("SvnURLforResult"));
		JTextField_svnDatURL.setText(myIni.getProperty("SvnURLforDat"));
		JTextField_svnIncgenURL
				.setText(myIni.getProperty("SvnURLforRestart"));
		String svnIncludeInfo = myIni.getProperty("snvInfoInIncludeFile");
		if (svnIncludeInfo != null) {
			JCheckBox_svnInfoForMeta.setSelected(svnIncludeInfo.equals("true"));
		}
		// Runs last so that nothing set above leaves the form marked as changed.
		saveButton.setEnabled(false);
	}

	/**
	 * Shows a file chooser that starts at Inipath, switches to directories only when Dir is true,
	 * and returns the absolute path of the approved choice. Callers pass a text area's current
	 * text, so an empty field gives an empty starting path.
	 */
	private String ChoosFile(String titel, String Inipath, boolean Dir) {
		String File1 = "";
		JFileChooser fc = new JFileChooser(Inipath);
		fc.setDialogTitle(titel);
		fc.setDialogType(JFileChooser.SAVE_DIALOG);
		fc.setCurrentDirectory(new File(Inipath));
		if (Dir) {
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}
		// A temporary invisible frame owns the chooser, and the finally block disposes of it even
		// when showing the chooser throws.
		JFrame owner = new JFrame();
		int returnVal;
		try {
			returnVal = fc.showOpenDialog(owner);
		} finally {
			owner.dispose();
		}
		// Cancel or an error returns null, and every caller then leaves its field unchanged.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File1 = fc.getSelectedFile().getAbsolutePath();
			return File1;

		}
		return null;
	}

	/**
	 * Builds every tab from scratch and must run before wireComponents, which adds listeners to the
	 * components made here. The "userType" property must be present, because many steps call
	 * equals on it and a null value throws a NullPointerException. Fields left out for an
	 * "exploiter" are still created, so wireComponents and setOptions can use them without checks.
	 */
	private void setupUI() {

		// New tab panels are built on every call; only panel1 is reused so that its holders keep a
		// valid reference.
		gamsOptionPanel = new JPanel();
		SVNPanel = new JPanel();
		capriSystemSettingsPanel = new JPanel();
		userSettingsPanel = new JPanel();
		otherSettingsPanel = new JPanel();
		if (this.panel1 == null) {
			this.panel1 = new JPanel();
		} else {
			this.panel1.removeAll();
		}
		this.panel1.setLayout(new BorderLayout());
		panel1.setBorder(BorderFactory.createTitledBorder("Option"));
		this.tabbedPane1 = new JTabbedPane();
		tabbedPane1.setAutoscrolls(true);
		tabbedPane1.setToolTipText("Options " + toolName);
		tabbedPane1.setVisible(true);
		panel1.add(tabbedPane1, BorderLayout.CENTER);

		// Tab GAMS and R
		GridBagLayout GL = new GridBagLayout();
		// One constraints object is reused and changed for every row. GridBagLayout.setConstraints
		// stores a copy, so later changes do not move components already placed. gridy stays
		// RELATIVE, so each component goes to the next free row in its column: a label in column
		// 0, a field in column 1 and a button in column 2 form one row.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 0.0;
		c.weighty = 0.0;
		// 2 pixels above and below each cell, 20 to the left and right.
		c.insets = new Insets(2, 20, 2, 20);
		c.anchor = GridBagConstraints.FIRST_LINE_START;

		gamsOptionPanel.setLayout(GL);
		// füllt mit Panels
		JLabel JL = new JLabel("Path to GAMS.exe");
		c.gridx = 0;
		c.weightx = 0.0;
		GL.setConstraints(JL, c);
		gamsOptionPanel.add(JL);
		JTextArea_gamsexe = new JTextArea();
		JTextArea_gamsexe.setPreferredSize(new Dimension(350, 40));
		JTextArea_gamsexe.setText("");
		c.gridx = 1;
		c.weightx = 1.0;
		GL.setConstraints(JTextArea_gamsexe, c);
		gamsOptionPanel.add(JTextArea_gamsexe);
		Button_gamsexe = new JButton("..");
		c.gridx = 2;
		c.weightx = 0.0;
		// The button is wrapped in a FlowLayout panel so that fill BOTH stretches the panel while
		// the button keeps its preferred size.
		JPanel JP = new JPanel();
		GL.setConstraints(JP, c);
		JP.add(Button_gamsexe);
		gamsOptionPanel.add(JP);

		JL = new JLabel("GAMS scratch Directory");
		c.gridx = 0;
		c.weightx = 0.0;
		GL.setConstraints(JL, c);
		gamsOptionPanel.add(JL);
		JTextArea_Scratch_Directory = new JTextArea();
		JTextArea_Scratch_Directory.setText("");
		JTextArea_Scratch_Directory.setPreferredSize(new Dimension(350, 40));
		c.gridx = 1;
		c.weightx = 1.0;
		GL.setConstraints(JTextArea_Scratch_Directory, c);
		gamsOptionPanel.add(JTextArea_Scratch_Directory);
		button_sratch_dir = new JButton("..");
		c.gridx = 2;
		c.weightx = 0.0;
		JP = new JPanel();
		GL.setConstraints(JP, c);
		JP.add(button_sratch_dir);
		gamsOptionPanel.add(JP);

		JL = new JLabel("Path to R.exe");
		c.gridx = 0;
		c.weightx = 0.0;
		GL.setConstraints(JL, c);
		gamsOptionPanel.add(JL);
		JTextArea_r_exe = new JTextArea();
		JTextArea_r_exe.setText("");
		JTextArea_r_exe.setPreferredSize(new Dimension(350, 40));
		c.weightx = 1.0;
		c.gridx = 1;
		GL.setConstraints(JTextArea_r_exe, c);
		gamsOptionPanel.add(JTextArea_r_exe);
		button_r_exe = new JButton("..");
		c.weightx = 0.0;
		c.gridx = 2;
		JP = new JPanel();
		GL.setConstraints(JP, c);
		JP.add(button_r_exe);
		gamsOptionPanel.add(JP);

		JL = new JLabel("Path to Troll.exe");
		c.gridx = 0;
		c.weightx = 0.0;
		GL.setConstraints(JL, c);
		gamsOptionPanel.add(JL);
		JTextArea_troll_exe = new JTextArea();
		JTextArea_troll_exe.setText("");
		JTextArea_troll_exe.setPreferredSize(new Dimension(350, 40));
		c.weightx = 1.0;
		c.gridx = 1;
		GL.setConstraints(JTextArea_troll_exe, c);
		gamsOptionPanel.add(JTextArea_troll_exe);
		button_troll_exe = new JButton("..");
		c.weightx = 0.0;
		c.gridx = 2;
		JP = new JPanel();
		GL.setConstraints(JP, c);
		JP.add(button_troll_exe);
		gamsOptionPanel.add(JP);

		JL = new JLabel("GAMS Options");
		c.gridx = 0;
		c.weightx = 0.0;
		GL.setConstraints(JL, c);
		gamsOptionPanel.add(JL);
		JTextArea_gams_option = new JTextArea();
		JTextArea_gams_option.setPreferredSize(new Dimension(350, 40));
		JTextArea_gams_option.setText("");
		c.gridx = 1;
		// The options field spans columns 1 and 2 because it has no chooser button; the next row
		// sets gridwidth back to 1.
		c.gridwidth = 2;
		c.weightx = 1.0;
		GL.setConstraints(JTextArea_gams_option, c);
		gamsOptionPanel.add(JTextArea_gams_option);

        // Zahl der processoren
        JL = new JLabel("Number of processors used in GAMS");
        c.gridx = 0;
        c.gridwidth = 1;
        c.weightx = 0.0;
        GL.setConstraints(JL, c);
        gamsOptionPanel.add(JL);
        Button_gamsprocessor = new JButton();
        Button_gamsprocessor.setText("Get the number of processors ...");
        c.gridx = 1;
        c.weightx = 1.0;
        JP = new JPanel();
        GL.setConstraints(JP, c);
        JP.add(Button_gamsprocessor);
        gamsOptionPanel.add(JP);
        spinner1_processor = new JSpinner();
        spinner1_processor.setPreferredSize(new Dimension(50, 30));
        c.gridx = 2;
        c.weightx = 0.0;
        GL.setConstraints(spinner1_processor, c);
        gamsOptionPanel.add(spinner1_processor);

        // line for processor speed
        // processorSpeedRelative
        JL = new JLabel("Processor speed relative (100% ~ 2.4 GH Intel core 2");
        // This row has nothing in column 1. The spinner therefore takes the next free row of
        // column 2, just below the processor spinner, which keeps it level with its label.
        c.gridx = 0;
        c.gridwidth = 1;
        c.weightx = 0.0;
        GL.setConstraints(JL, c);
        gamsOptionPanel.add(JL);
        int curSpeed = 100;
        if (myIni.getProperty("processorSpeedRelative") != null) {
            curSpeed = Integer.valueOf(myIni.getProperty("processorSpeedRelative")).intValue();
        }
        // SpinnerNumberModel throws IllegalArgumentException when curSpeed lies outside 10 to 200,
        // so a stored "250" stops the form from being built. A stored "150" shows 150, and the
        // arrows step to 140 and 160.
        SpinnerModel spinnerModel = new SpinnerNumberModel(curSpeed, 10, 200, 10); // startvalue,
        // min,
        // maxvalue,
        // step
        spinner_procSpeed = new JSpinner(spinnerModel);
        spinner_procSpeed.setPreferredSize(new Dimension(50, 30));
        c.gridx = 2;
        c.weightx = 0.0;
        GL.setConstraints(spinner_procSpeed, c);
        gamsOptionPanel.add(spinner_procSpeed);

		// Tab SVN
		SVNPanel.setVisible(false);
		SVNPanel.setFocusable(true);
		// SVNPanel shares the GridBagLayout object with gamsOptionPanel. The layout keeps its
		// constraints per component, so each panel arranges only its own children. c still has
		// gridwidth 1 from the speed row.
		SVNPanel.setLayout(GL);
		JL = new JLabel("SVN user id");
		c.gridx = 0;
		c.weightx = 0.0;
		GL.setConstraints(JL, c);
		SVNPanel.add(JL);
		JTextField_svnID = new JPasswordField();
		JTextField_svnID.setPreferredSize(new Dimension(250, 40));
		JTextField_svnID.setText("");
		c.gridx = 1;
		c.weightx = 1.0;
		GL.setConstraints(JTextField_svnID, c);
		SVNPanel.add(JTextField_svnID);

		JL = new JLabel("SVN password");
		c.gridx = 0;
		c.weightx = 0.0;
		GL.setConstraints(JL, c);
		SVNPanel.add(JL);
		JTextField_svnPwd = new JPasswordField();
		JTextField_svnPwd.setPreferredSize(new Dimension(250, 40));
		JTextField_svnPwd.setText("");
		c.gridx = 1;
		c.weightx = 1.0;
		GL.setConstraints(JTextField_svnPwd, c);
		SVNPanel.add(JTextField_svnPwd);

		JL = new JLabel("SVN URL for Gams");
		c.gridx = 0;
		c.weightx = 0.0;
		GL.setConstraints(JL, c);
		// For an "exploiter" the label and its field are both left out, so the remaining labels
		// and fields stay paired in their rows.
		if (!myIni.getProperty("userType").equals("exploiter")) {
			SVNPanel.add(JL);
		}
		JTextField_svnGamsURL = new JTextField();
		JTextField_svnGamsURL.setPreferredSize(new Dimension(250, 40));
		JTextField_svnGamsURL.setText("");
		c.gridx = 1;
		c.weightx = 1.0;
		GL.setConstraints(JTextField_svnGamsURL, c);
		if (!myIni.getProperty("userType").equals("exploiter")) {
			SVNPanel.add(JTextField_svnGamsURL);
		}

		JL = new JLabel("SVN URL for results");
		c.gridx = 0;
		c.weightx = 0.0;
		GL.setConstraints(JL, c);
		SVNPanel.add(JL);
		JTextField_svnResultURL = new JTextField();
		JTextField_svnResultURL.setPreferredSize(new Dimension(250, 40));
		JTextField_svnResultURL.setText("");
		c.gridx = 1;
		c.weightx = 1.0;
		GL.setConstraints(JTextField_svnResultURL, c);
		SVNPanel.add(JTextField_svnResultURL);

		JL = new JLabel("SVN URL for restart");
		c.gridx = 0;
		c.weightx = 0.0;
		GL.setConstraints(JL, c);
		if (!myIni.getProperty("userType").equals("exploiter")) {
			SVNPanel.add(JL);
		}
		JTextField_svnIncgenURL = new JTextField();
		JTextField_svnIncgenURL.setPreferredSize(new Dimension(250, 40));
		JTextField_svnIncgenURL.setText("");
		c.gridx = 1;
		c.weightx = 1.0;
		GL.setConstraints(JTextField_svnIncgenURL, c);
		if (!myIni.getProperty("userType").equals("exploiter")) {
			SVNPanel.add(JTextField_svnIncgenURL);
		}

		JL = new JLabel("SVN URL for data");
		c.gridx = 0;
		c.weightx = 0.0;
		GL.setConstraints(JL, c);
		if (!myIni.getProperty("userType").equals("exploiter")) {
			SVNPanel.add(JL);
		}
		JTextField_svnDatURL = new JTextField();
		JTextField_svnDatURL.setPreferredSize(new Dimension(250, 40));
		JTextField_svnDatURL.setText("");
		c.gridx = 1;
		c.weightx = 1.0;
		GL.setConstraints(JTextField_svnDatURL, c);
		if (!myIni.getProperty("userType").equals("exploiter")) {
			SVNPanel.add(JTextField_svnDatURL);
		}

		JCheckBox_svnInfoForMeta = new JCheckBox(
				"Report SVN URLs and local modifications to include file");
		// c still holds column 1 from the data URL field, so the checkbox goes below the fields
		// with no label beside it.
		GL.setConstraints(JCheckBox_svnInfoForMeta, c);
		if (!myIni.getProperty("userType").equals("exploiter")) {
			SVNPanel.add(JCheckBox_svnInfoForMeta);
		}

		// Tab system settings
		GL = new GridBagLayout();
		capriSystemSettingsPanel.setLayout(GL);
		JL = new JLabel(toolName + " model files directory");
		c.gridx = 0;
		c.weightx = 0.0;
		GL.setConstraints(JL, c);
		if (!myIni.getProperty("userType").equals("exploiter")) {
			capriSystemSettingsPanel.add(JL);
		}
		JTextArea_path_capri_model = new JTextArea();
		JTextArea_path_capri_model.setText(""); 
		JTextArea_path_capri_model.setPreferredSize(new Dimension(350, 40));
		c.gridx = 1;
		c.weightx = 1.0;
		GL.setConstraints(JTextArea_path_capri_model, c);
		if (!myIni.getProperty("userType").equals("exploiter")) {
			capriSystemSettingsPanel.add(JTextArea_path_capri_model);
		}
		button_capri_model_dir = new JButton("..");
		c.weightx = 0.0;
		c.gridx = 2;
		JP = new JPanel();
		GL.setConstraints(JP, c);
		JP.add(button_capri_model_dir);
		if (!myIni.getProperty("userType").equals("exploiter")) {
			capriSystemSettingsPanel.add(JP);
		}

		JL = new JLabel("Result Directory");
		c.gridx = 0;
		c.weightx = 0.0;
		GL.setConstraints(JL, c);
		capriSystemSettingsPanel.add(JL);
		JTextArea_result_Directory = new JTextArea();
		JTextArea_result_Directory.setText(""); 
		JTextArea_result_Directory.setPreferredSize(new Dimension(350, 40));
		c.weightx = 1.0;
		c.gridx = 1;
		GL.setConstraints(JTextArea_result_Directory, c);
		capriSystemSettingsPanel.add(JTextArea_result_Directory);
		button_result_dir = new JButton("..");
		c.weightx = 0.0;
		c.gridx = 2;
		JP = new JPanel();
		GL.setConstraints(JP, c);
		JP.add(button_result_dir);
		capriSystemSettingsPanel.add(JP);

		JL = new JLabel("Restart Directory");
		c.gridx = 0;
		c.weightx = 0.0;
		GL.setConstraints(JL, c);
		if (!myIni.getProperty("userType").equals("exploiter")) {
			capriSystemSettingsPanel.add(JL);
		}
		JTextArea_incgen_Directory = new JTextArea();
		JTextArea_incgen_Directory.setText(""); 
		JTextArea_incgen_Directory.setPreferredSize(new Dimension(350, 40));
		c.weightx = 1.0;
		c.gridx = 1;
		GL.setConstraints(JTextArea_incgen_Directory, c);
		if (!myIni.getProperty("userType").equals("exploiter")) {
			capriSystemSettingsPanel.add(JTextArea_incgen_Directory);
		}
		button_incgen_dir = new JButton("..");
		c.weightx = 0.0;
		c.gridx = 2;
		JP = new JPanel();
		GL.setConstraints(JP, c);
		JP.add(button_incgen_dir);
		if (!myIni.getProperty("userType").equals("exploiter")) {
			capriSystemSettingsPanel.add(JP);
		}

		JL = new JLabel("Data Files Directory");
		c.gridx = 0;
		c.weightx = 0.0;
		GL.setConstraints(JL, c);
		if (!myIni.getProperty("userType").equals("exploiter")) {
			capriSystemSettingsPanel.add(JL);
		}
		JTextArea_dat_Directory = new JTextArea();
		JTextArea_dat_Directory.setText(""); 
		JTextArea_dat_Directory.setPreferredSize(new Dimension(350, 40));
		c.weightx = 1.0;
		c.gridx = 1;
		GL.setConstraints(JTextArea_dat_Directory, c);
		if (!myIni.getProperty("userType").equals("exploiter")) {
			capriSystemSettingsPanel.add(JTextArea_dat_Directory);
		}
		button_dat_dir = new JButton("..");
		c.weightx = 0.0;
		c.gridx = 2;
		JP = new JPanel();
		GL.setConstraints(JP, c);
		JP.add(button_dat_dir);
		if (!myIni.getProperty("userType").equals("exploiter")) {
			capriSystemSettingsPanel.add(JP);
		}
		
		// This checkbox and the next one sit in column 1 with no label, taking the next free rows
		// below the data directory field.
		JCheckBox useScenNameForListingNameCheckBox = new JCheckBox("Rename 'gamsName.lst' etc. by 'task.lst'");
        String val = getIniProperty("useTaskNameForListingName");
		if (val != null) {
		    useScenNameForListingNameCheckBox.setSelected(val.equals("ON"));
		}
		useScenNameForListingNameCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                // These checkboxes store "ON" or "OFF". On load only "ON" selects the box, and a
                // missing key leaves it unselected. Their listeners are added here, not in
                // wireComponents, so each rebuilt checkbox gets its own.
                setIniProperty("useTaskNameForListingName", useScenNameForListingNameCheckBox.isSelected() ? "ON" : "OFF");
				saveButton.setEnabled(true);
			}
		});
		useScenNameForListingNameCheckBox.setPreferredSize(new Dimension(350, 40));
		c.gridx = 1;
		c.weightx = 1.0;
		GL.setConstraints(useScenNameForListingNameCheckBox, c);
		if (!myIni.getProperty("userType").equals("exploiter")) {
			capriSystemSettingsPanel.add(useScenNameForListingNameCheckBox);
		}
		JCheckBox genRefExpFileCheckBox = new JCheckBox("Generate REF and EXP file");
        val = getIniProperty("generateRefAndExpFile");
		if (val != null) {
		    genRefExpFileCheckBox.setSelected(val.equals("ON"));
		}
		genRefExpFileCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
	            setIniProperty("generateRefAndExpFile", genRefExpFileCheckBox.isSelected() ? "ON" : "OFF");
				saveButton.setEnabled(true);
			}
		});
		genRefExpFileCheckBox.setPreferredSize(new Dimension(350, 40));
		c.gridx = 1;
		c.weightx = 1.0;
		GL.setConstraints(genRefExpFileCheckBox, c);
		if (!myIni.getProperty("userType").equals("exploiter")) {
			capriSystemSettingsPanel.add(genRefExpFileCheckBox);
		}
		
		userSettingsPanel.setFocusable(true);
		userSettingsPanel.setVisible(false);
		// userSettingsPanel reuses the system settings layout object; its rows are counted
		// separately because only this panel's children are laid out in it.
		userSettingsPanel.setLayout(GL);

		JL = new JLabel("User name");
		c.gridx = 0;
		c.weightx = 0.0;
		GL.setConstraints(JL, c);
		userSettingsPanel.add(JL);
		JTextField_userName = new JTextField();
		JTextField_userName.setPreferredSize(new Dimension(350, 40));
		c.gridx = 1;
		c.weightx = 1.0;
		GL.setConstraints(JTextField_userName, c);
		userSettingsPanel.add(JTextField_userName);

		JL = new JLabel("User Type");
		c.gridx = 0;
		c.weightx = 0.0;
		GL.setConstraints(JL, c);
		userSettingsPanel.add(JL);
		// Created empty; setOptions adds the role names and selects the stored one.
		ComboBox_userType = new JComboBox<String>();
		ComboBox_userType.setPreferredSize(new Dimension(350, 40));
		c.gridx = 1;
		c.weightx = 1.0;
		GL.setConstraints(ComboBox_userType, c);
		userSettingsPanel.add(ComboBox_userType);
		
		
		// Tab other options
		GL = new GridBagLayout();
		otherSettingsPanel.setLayout(GL);
		JL = new JLabel("Path to view definition file (tables.xml)");
		c.gridx = 0;
		c.weightx = 0.0;
		GL.setConstraints(JL, c);
		otherSettingsPanel.add(JL);
		JTextArea_view_tablesxml_path = new JTextArea();
		JTextArea_view_tablesxml_path.setPreferredSize(new Dimension(250, 40));
		JTextArea_view_tablesxml_path.setText("");
		c.gridx = 1;
		c.weightx = 1.0;
		GL.setConstraints(JTextArea_view_tablesxml_path, c);
		otherSettingsPanel.add(JTextArea_view_tablesxml_path);
		Button_select_tables_xml = new JButton();
		Button_select_tables_xml.setText("..");
		c.gridx = 2;
		c.weightx = 0.0;
		JP = new JPanel();
		GL.setConstraints(JP, c);
		JP.add(Button_select_tables_xml);
		otherSettingsPanel.add(JP);

		JL = new JLabel("Path to Editor");
		c.gridx = 0;
		c.weightx = 0.0;
		GL.setConstraints(JL, c);
		if (!myIni.getProperty("userType").equals("exploiter")) {
			otherSettingsPanel.add(JL);
		}
		JTextArea_Path_To_Editor = new JTextArea();
		JTextArea_Path_To_Editor.setText(""); 
		JTextArea_Path_To_Editor.setPreferredSize(new Dimension(350, 40));
		c.gridx = 1;
		c.weightx = 1.0;
		GL.setConstraints(JTextArea_Path_To_Editor, c);
		if (!myIni.getProperty("userType").equals("exploiter")) {
			otherSettingsPanel.add(JTextArea_Path_To_Editor);
		}
		JButton_Editor = new JButton("..");
		c.gridx = 2;
		c.weightx = 0.0;
		JP = new JPanel();
		GL.setConstraints(JP, c);
		JP.add(JButton_Editor);
		if (!myIni.getProperty("userType").equals("exploiter")) {
			otherSettingsPanel.add(JP);
		}

		JL = new JLabel("Language to load from tables.xml");
		c.gridx = 0;
		c.weightx = 0.0;
		GL.setConstraints(JL, c);
		otherSettingsPanel.add(JL);
		JTextArea_language = new JTextArea();
		JTextArea_language.setText("");
		JTextArea_language.setPreferredSize(new Dimension(350, 40));
		c.gridx = 1;
		c.weightx = 1.0;
		GL.setConstraints(JTextArea_language, c);
		otherSettingsPanel.add(JTextArea_language);

		JCheckBox JC = new JCheckBox("Sort code lists in predefined tables");
		val = getIniProperty("useSortedCodeListForXMLTables");
		if (val != null) {
			JC.setSelected(val.equals("ON"));
		}
		JC.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
			    setIniProperty("useSortedCodeListForXMLTables",
                        JC.isSelected() ? "ON" : "OFF");
				saveButton.setEnabled(true);
			}
		});
		// Columns 3 to 5 are empty, so this checkbox takes row 0 beside the tables.xml row. JC2 to
		// JC5 start at column 4 with width 3, which overlaps column 4, so each one lands one row
		// lower: rows 1, 2, 3 and 4.
		c.gridx = 3;
		c.gridwidth = 3;
		c.weightx = 1.0;
		JP = new JPanel();
		GL.setConstraints(JP, c);
		JP.add(JC);
		otherSettingsPanel.add(JP);
		
		JCheckBox JC2 = new JCheckBox("Sort code lists if showing all elements");
		val = getIniProperty("useSortedCodeLists");
        if (val != null) {
            JC2.setSelected(val.equals("ON"));
        }
		JC2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                setIniProperty("useSortedCodeLists", JC2.isSelected() ? "ON" : "OFF");
                saveButton.setEnabled(true);
            }
        });
        c.gridx = 4;
        c.gridwidth = 3;
        c.weightx = 1.0;
        JP = new JPanel();
        GL.setConstraints(JP, c);
        JP.add(JC2);
        otherSettingsPanel.add(JP);

		/* checkbox to clean window */
		JCheckBox JC3 = new JCheckBox("Clean window with GAMS output with each new GAMS compile/start");
        val = getIniProperty("cleanWindowWithNewGamsStart");
		if (val != null) {
		    JC3.setSelected(val.equals("ON"));
		}
		JC3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                setIniProperty("cleanWindowWithNewGamsStart", JC3.isSelected() ? "ON" : "OFF");
                saveButton.setEnabled(true);
            }
        });
        c.gridx = 4;
        c.gridwidth = 3;
        c.weightx = 1.0;
        JP = new JPanel();
        GL.setConstraints(JP, c);
        JP.add(JC3);
        otherSettingsPanel.add(JP);
        
        
        /* checkbox to switch specific settings per task */
        JCheckBox JC4 = new JCheckBox("Use task specific settings in interface");
        val = getIniProperty("specificSettingsPerTask");
        if (val != null) {
            JC4.setSelected(val.equals("ON"));
        }
        JC4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                setIniProperty("specificSettingsPerTask", JC4.isSelected() ? "ON" : "OFF");
                saveButton.setEnabled(true);
            }
        });
        c.gridx = 4;
        c.gridwidth = 3;
        c.weightx = 1.0;
        JP = new JPanel();
        GL.setConstraints(JP, c);
        JP.add(JC4);
        otherSettingsPanel.add(JP);
        
        
        JCheckBox JC5 = new JCheckBox("Debug XML table definition (output to OS prompt");
        val = getIniProperty("debugXMLTables");
        if (val != null) {
            JC5.setSelected(val.equals("ON"));
        }
        JC5.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                setIniProperty("debugXMLTables", JC5.isSelected() ? "ON" : "OFF");
                saveButton.setEnabled(true);
            }
        });
        c.gridx = 4;
        c.gridwidth = 3;
        c.weightx = 1.0;
        JP = new JPanel();
        GL.setConstraints(JP, c);
        JP.add(JC5);
        otherSettingsPanel.add(JP);
        
        
		// The save button sits in its own panel at the bottom of panel1, below the tabbed pane.
		JPanel panel8 = new JPanel();
		this.panel1.add(panel8, BorderLayout.SOUTH);
		saveButton = new JButton();
		saveButton.setHorizontalAlignment(SwingConstants.CENTER);
		saveButton.setHorizontalTextPosition(SwingConstants.CENTER);
		saveButton.setText("");
		// Placeholder text. wireComponents replaces it with the actual ini file name.
		saveButton.setText("Save in " + "capri.ini");
		// With index 0, the underline is drawn under the "S" of "Save", and the mnemonic key
		// presses the button.
		saveButton.setMnemonic('S');
		saveButton.setDisplayedMnemonicIndex(0);
		panel8.add(saveButton);
		this.tabbedPane1.removeAll();

		// Tab order: "User Settings" and the system settings tab always appear; "GAMS and R"
		// appears only for types other than "exploiter"; "SVN" appears only when "svn" is exactly
		// "yes", case-sensitive unlike "allowAdmin"; "Other options" comes last.
		this.tabbedPane1.addTab("User Settings", userSettingsPanel);
		this.tabbedPane1.addTab(toolName + " System Settings",
                capriSystemSettingsPanel);
		if (!myIni.getProperty("userType").equals("exploiter")) {
			this.tabbedPane1.addTab("GAMS and R", gamsOptionPanel);
		}
		String svn = "no";
		if (myIni.getProperty("svn") != null) {
			svn = myIni.getProperty("svn");
		}
		if (svn.equals("yes")) {
			this.tabbedPane1.addTab("SVN", SVNPanel);
		}
		this.tabbedPane1.addTab("Other options", otherSettingsPanel);

	}

	/**
	 * Selects a tab by its name. "GAMS" selects gamsOptionPanel, whose tab title is "GAMS and R".
	 * A panel that is not currently a tab, such as "SVN" when "svn" is not "yes", makes
	 * setSelectedComponent throw IllegalArgumentException. Unknown names change nothing, and a
	 * null name throws NullPointerException.
	 */
	public void chooseTabPanel(String compo) {

        if (compo.equals(toolName + " System Settings")) {
        tabbedPane1.setSelectedComponent(capriSystemSettingsPanel);
		} else if (compo.equals("GAMS")) {
			tabbedPane1.setSelectedComponent(gamsOptionPanel);
		} else if (compo.equals("User Settings")) {
			tabbedPane1.setSelectedComponent(userSettingsPanel);
		} else if (compo.equals("SVN")) {
			tabbedPane1.setSelectedComponent(SVNPanel);
		} else if (compo.equals("Other options")) {
			tabbedPane1.setSelectedComponent(otherSettingsPanel);
		}
	}

	/**
	 * Returns the same panel1 before and after user-type rebuilds, since setupUI only empties and
	 * refills it.
	 */
	public Container getRootPanel() {
		return panel1;
	}

}
