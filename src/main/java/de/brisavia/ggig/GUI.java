/*
 * Runs the main window of the tool. The constructor reads the ini, builds menus, buttons, console
 * and split panes, checks gamsExe, fills the task selector and restores the saved task. selectTask
 * stores curTask and curWorkstep in the ini and rebuilds the task panel from a new
 * ComponentParser; every component change is written back to the ini under its title and re-checks
 * the components that depend on it. The static helpers that write include files and build
 * GamsStarter or RStarter objects are shared by this window and BatchTaskHandler, so a single task
 * run and a batch run prepare a task the same way. A results view replaces the content pane until
 * reArrangeAfterClosing puts the saved one back.
 */
package de.brisavia.ggig;

import de.brisavia.GUIElements.AgpConsoleArea;
import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.builddoc.AgpBuilddocPanel;
import de.brisavia.coogeneration.ShapeFileReader;
import de.brisavia.csvtogdx.csvtogdx;
import de.brisavia.gamstrac.GamsTrac;
import de.brisavia.gdxio.GdxFile;
import de.brisavia.gdxio.GdxParam;
import de.brisavia.scen.AgpPolicyEditor;
import de.brisavia.snvkit.SvnUpdate;
import de.brisavia.tableView.AgpDataViewHelperFunctions;
import de.brisavia.tableView.AgpSpread;
import de.brisavia.utils.AgpCapriIniFile;
import de.brisavia.utils.AgpExtFilter;
import de.brisavia.utils.AgpMinMax;
import de.brisavia.xmlTables.AgpXMLItem;
import de.brisavia.xmlTables.AgpXMLTableDef;
import de.brisavia.xmlTables.AgpXMLTableEditor;
import de.brisavia.xmlTables.AgpXMLTablesDef;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.help.SwingHelpUtilities;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

/**
 * The main window: selects a task of the ini file's worksteps, shows the panel of its input
 * components, writes the task's include file, runs it through GAMS or R, runs batch files and
 * opens results, and hosts the settings, the editors and the tools. Data views opened from here
 * call back through AgpGUIInterface.
 */
public class GUI extends JFrame implements AgpGUIInterface {

	private static final long serialVersionUID = 1L;

	/**
	 * The live settings: component changes, the current task and the tool settings are all written
	 * here, and closeWindow offers to store them.
	 */
	private final AgpCapriIniFile ini;
	private final TaskParser taskParser;
	private final AgpConsoleArea console = new AgpConsoleArea();
	private final JPanel workstepPanel = new JPanel();
	private final JPanel taskPanel = new JPanel(new BorderLayout());
	private final JLabel statusLine = new JLabel(" ");
	private final JProgressBar progressBar = new JProgressBar();
	private final JButton includeButton = new JButton("Generate include file");
	private final JButton compileButton = new JButton("Compile GAMS");
	private final JButton runButton = new JButton("Run");
	private final JButton stopButton = new JButton("Stop");
	private final JMenu optionsMenu = new JMenu("Options");
	private final JMenuItem editTasksItem = new JMenuItem("Edit tasks");
	private final JMenuItem editComponentsItem = new JMenuItem("Edit components");
	private final JMenuItem batchItem = new JMenuItem("Run batch file ...");
	/**
	 * The content pane as the constructor built it, kept so that reArrangeAfterClosing can restore
	 * it after a results view has replaced it.
	 */
	private Container mainContent;
	/**
	 * The parser of the task panel now shown, or null when no task is shown; the include file is
	 * written from its components' values.
	 */
	private ComponentParser componentParser;
	/** the panel that shows each component, to hide it when its dependencies are not met */
	private final Map<ParsedComponent, JComponent> shown = new HashMap<ParsedComponent, JComponent>();
	/**
	 * The run started last; stopGams stops it, and setHasGAMS checks it to decide whether a run is
	 * still going.
	 */
	private GamsThread gamsThread;
	/**
	 * The open results view; while it is set, hasReload is true and reload forwards to it.
	 */
	private AgpSpread results;
	/**
	 * Whether the gamsExe check succeeded; the compile button is only enabled when it did.
	 */
	private boolean hasGAMS = false;
	/**
	 * When set, string status messages are shown in red.
	 */
	private boolean iniError = false;

	public GUI(String iniFile) {
		ini = new AgpCapriIniFile(iniFile);
		taskParser = new TaskParser(ini);
		// Closing goes through closeWindow, which can cancel the close when the user declines the
		// save dialog.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeWindow();
			}
		});
		console.setEditor(ini.getProperty("editor"));
		// These static ParsedComponent settings must be in place before buildWorkstepPanel and
		// selectTask below generate any component.
		ParsedComponent.setBackgroundColor(AgpGUIColors.creme);
		ParsedComponent.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
		ParsedComponent.setEditor(ini.getProperty("editor"));
		// Hands this window, as AgpGUIInterface, to the data view helper functions, so their views
		// reach this window's settings.
		AgpDataViewHelperFunctions.setIni(this);

		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		addItem(fileMenu, "Open results ...", () -> openResults());
		// batchItem, editTasksItem and editComponentsItem are fields because setRunning and
		// setRightsAccordingToUserType switch them on and off.
		fileMenu.add(batchItem);
		batchItem.addActionListener(e -> runBatch());
		addItem(fileMenu, "Exit", () -> closeWindow());
		menuBar.add(fileMenu);
		addItem(optionsMenu, "Edit settings", () -> openSettings("User Settings"));
		optionsMenu.add(editTasksItem);
		editTasksItem.addActionListener(e -> openTasksEditor());
		optionsMenu.add(editComponentsItem);
		editComponentsItem.addActionListener(e -> showInFrame("Edit components", frame -> new ComponentEditor(frame, this, ini)));
		addItem(optionsMenu, "SVN update", () -> showInFrame("SVN update", frame -> new SvnUpdate(frame, ini)));
		menuBar.add(optionsMenu);
		JMenu utilitiesMenu = new JMenu("Utilities");
		addItem(utilitiesMenu, "Table definitions", () -> showInFrame("Table definitions",
				frame -> new AgpXMLTableEditor(frame, new AgpXMLTablesDef(ini))));
		addItem(utilitiesMenu, "Equation and variable viewer", () -> {
			JFrame frame = new JFrame("Equation and variable viewer");
			// GamsTrac receives an empty frame plus this window and fills the frame itself; the
			// frame is shown only after construction.
			new GamsTrac(frame, ini, this);
			frame.setVisible(true);
		});
		addItem(utilitiesMenu, "Scenario editor", () -> showInFrame("Scenario editor",
				frame -> frame.getContentPane().add(new AgpPolicyEditor(frame, ini))));
		addItem(utilitiesMenu, "CSV to GDX", () -> showInFrame("CSV to GDX", frame -> new csvtogdx(frame, ini)));
		addItem(utilitiesMenu, "Coordinate generation", () -> showInFrame("Coordinate generation",
				frame -> new ShapeFileReader(frame, ini)));
		// The setSize call acts on the frame returned by showInFrame, after its pack, so the
		// documentation frame opens at 1000 by 700 regardless of its packed size.
		addItem(utilitiesMenu, "GAMS documentation", () -> showInFrame("GAMS documentation",
				frame -> frame.add(new AgpBuilddocPanel(ini, new AgpConsoleArea()))).setSize(1000, 700));
		menuBar.add(utilitiesMenu);
		setJMenuBar(menuBar);

		includeButton.addActionListener(e -> generateIncludeFile());
		compileButton.addActionListener(e -> runGams("compile"));
		runButton.addActionListener(e -> runGams("run"));
		stopButton.addActionListener(e -> stopGams());
		stopButton.setEnabled(false);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(includeButton);
		buttons.add(compileButton);
		buttons.add(runButton);
		buttons.add(stopButton);

		workstepPanel.setLayout(new BoxLayout(workstepPanel, BoxLayout.PAGE_AXIS));
		JScrollPane consoleScroll = console.getConsoleAreaScrollPane();
		consoleScroll.setPreferredSize(new Dimension(900, 250));
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(buttons, BorderLayout.NORTH);
		bottom.add(consoleScroll, BorderLayout.CENTER);
		JPanel status = new JPanel(new BorderLayout());
		status.add(statusLine, BorderLayout.CENTER);
		status.add(progressBar, BorderLayout.EAST);
		progressBar.setVisible(false);
		bottom.add(status, BorderLayout.SOUTH);
		JScrollPane taskScroll = new JScrollPane(taskPanel);
		taskScroll.setPreferredSize(new Dimension(800, 450));
		JSplitPane top = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(workstepPanel), taskScroll);
		JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, bottom);
		getContentPane().add(main, BorderLayout.CENTER);
		mainContent = getContentPane();

		setTitle(ini.getProperty("toolName") + "GGIG-GUI [" + ini.getProperty("modelDir") + "]");
		// A throwaway starter only tests gamsExe: setGamsEngine returns 0 when it can be used,
		// which decides whether Compile is available.
		GamsStarter check = new GamsStarter();
		setHasGAMS(check.setGamsEngine(ini.getProperty("gamsExe")) == 0);
		buildWorkstepPanel();
		setRightsAccordingToUserType();
		// The task saved in the ini is restored only if the task parser still knows it; otherwise
		// the task panel stays empty.
		String curTask = ini.getProperty("curTask");
		if (curTask != null && taskParser.getTask(curTask) != null)
			selectTask(curTask);
		// pack runs after the task panel is filled, so the window's size includes it.
		pack();
	}

	/**
	 * Wraps a Runnable as a menu item's action, so the menu code can pass method calls as lambdas.
	 */
	private static JMenuItem addItem(JMenu menu, String text, Runnable action) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(e -> action.run());
		menu.add(item);
		return item;
	}

	public TaskParser getTaskParser() {
		return taskParser;
	}

	public AgpConsoleArea getAgpConsoleArea() {
		return console;
	}

	/**
	 * Rebuilds the selector: one group per workstep with its tasks, or all tasks when the ini
	 * holds no workstep.
	 */
	public void buildWorkstepPanel() {
		// The selector is rebuilt from scratch, since it runs again each time the tasks editor
		// closes.
		workstepPanel.removeAll();
		// One ButtonGroup spans all worksteps, so selecting a task in one group deselects the task
		// in every other group.
		ButtonGroup group = new ButtonGroup();
		String curTask = ini.getProperty("curTask");
		Iterator<String> worksteps = taskParser.getWorkstepNames();
		// A null iterator means the ini defines no worksteps; addWorkstep with a null workstep
		// then lists every task under "Tasks".
		if (worksteps == null) {
			addWorkstep("Tasks", null, group, curTask);
		} else {
			while (worksteps.hasNext()) {
				String name = worksteps.next();
				addWorkstep(name, taskParser.getWorkstep(name), group, curTask);
			}
		}
		workstepPanel.revalidate();
		workstepPanel.repaint();
	}

	private void addWorkstep(String title, ParsedWorkstep workstep, ButtonGroup group, String curTask) {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
		p.setBorder(BorderFactory.createTitledBorder(title));
		p.setAlignmentX(Component.LEFT_ALIGNMENT);
		Iterator<String> tasks = taskParser.getTaskNames(workstep);
		while (tasks.hasNext()) {
			final String task = tasks.next();
			// The button of the saved current task starts selected, without firing its action.
			JRadioButton b = new JRadioButton(task, task.equals(curTask));
			b.addActionListener(e -> selectTask(task));
			group.add(b);
			p.add(b);
		}
		// Caps the group's height at its preferred height so the vertical BoxLayout does not
		// stretch it, while the width may grow.
		p.setMaximumSize(new Dimension(Integer.MAX_VALUE, p.getPreferredSize().height));
		workstepPanel.add(p);
	}

	/**
	 * Makes the task the current one: the ini keys curTask and curWorkstep, read by the include
	 * file generator, the report and the component editor, and its panel.
	 */
	public void selectTask(String task) {
		ini.setProperty("curTask", task);
		ParsedWorkstep workstep = taskParser.getWorkstepForTask(task);
		if (workstep != null)
			ini.setProperty("curWorkstep", workstep.getName());
		else
			ini.remove("curWorkstep");
		// With specificSettingsPerTask ON, the data view helpers are told the task, so view
		// settings can be kept per task.
		if ("ON".equals(ini.getProperty("specificSettingsPerTask")))
			AgpDataViewHelperFunctions.setCurTask(task);
		setTaskPanel(task, false);
		notify("Task " + task);
	}

	/**
	 * Shows the input components of the task: a "tab" component starts a tab, a "panel" a framed
	 * group, the others follow in rows (style sameline puts one beside the one before). The
	 * user's level hides a component or makes it read-only. A change is written to the ini under
	 * the component's title, and the components depending on it are checked again.
	 * The flag (false from every caller) has no effect: the panel is always built anew.
	 */
	public void setTaskPanel(String taskName, boolean flag) {
		// The old components, their entries in shown and the old parser are dropped first, so
		// checkDependencies and generateIncludeFile see only the new task.
		taskPanel.removeAll();
		shown.clear();
		componentParser = null;
		if (taskName == null || taskParser.getTask(taskName) == null) {
			taskPanel.revalidate();
			taskPanel.repaint();
			return;
		}
		componentParser = new ComponentParser(ini, taskName);
		// A missing userType counts as "runner", matching setRightsAccordingToUserType.
		String userType = ini.getProperty("userType", "runner");
		// Components that come before any tab land on this first page, north of the panel.
		JPanel page = newPage(new JPanel());
		taskPanel.add(page, BorderLayout.NORTH);
		JPanel group = page;
		JTabbedPane tabs = null;
		int row = 0, col = 0;
		for (final ParsedComponent pc : componentParser.getMyComponents()) {
			String rights = pc.getPropertiesForUserLevl(userType);
			if (rights.contains("hide"))
				continue;
			JComponent c = pc.generateComponent();
			if (c == null)
				continue;
			if (rights.contains("readonly"))
				setEnabledAll(c, false);
			if (pc.getType().equals("tab")) {
				// The first tab creates the tab pane in the centre and removes the first page if
				// nothing was put on it; later tabs reuse the pane.
				if (tabs == null) {
					tabs = new JTabbedPane();
					if (page.getComponentCount() == 0)
						taskPanel.remove(page);
					taskPanel.add(tabs, BorderLayout.CENTER);
				}
				// The tab's own component becomes the page if it is a JPanel; otherwise a fresh
				// panel is used. row restarts at 0, so the next component begins row 1 whether or
				// not it is sameline.
				page = newPage(c);
				tabs.addTab(pc.getTitle(), new JScrollPane(page));
				group = page;
				row = 0;
				continue;
			}
			if (pc.getType().equals("panel")) {
				// A panel spans its page's full width in a row of its own, and the components that
				// follow go into it until a separator, tab or panel. It is not entered in shown,
				// so it is never hidden by dependencies and has no change listener.
				c.setBorder(BorderFactory.createTitledBorder(pc.getTitle()));
				newPage(c);
				page.add(c, constraints(0, row++, pc));
				group = c instanceof JPanel ? (JPanel) c : page;
				col = 0;
				continue;
			}
			if (pc.getType().equals("separator")) {
				// A separator leaves any open panel: it and the components after it go on the page
				// again.
				group = page;
				col = 0;
			}
			// Worked example: components A, B with style sameline, then C give A at col 0 of row
			// 1, B at col 1 of row 1 and C at col 0 of row 2. A sameline component at row 0 still
			// starts a new row.
			if (pc.isSameLine() && row > 0)
				col++;
			else {
				col = 0;
				row++;
			}
			group.add(c, constraints(col, row, pc));
			shown.put(pc, c);
			// Each change stores the component's value in the ini under its title, then re-checks
			// only the components triggered by that title.
			pc.addPropertyChangeListener(e -> {
				ini.setProperty(pc.getTitle(), pc.getValue());
				checkDependencies(pc.getTitle());
			});
		}
		// The first check, with null, sets the visibility of every component that has triggers.
		checkDependencies(null);
		taskPanel.revalidate();
		taskPanel.repaint();
	}

	private static JPanel newPage(JComponent c) {
		JPanel p = c instanceof JPanel ? (JPanel) c : new JPanel();
		p.setLayout(new GridBagLayout());
		p.setBackground(AgpGUIColors.creme);
		return p;
	}

	private static GridBagConstraints constraints(int col, int row, ParsedComponent pc) {
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = col;
		gc.gridy = row;
		gc.insets = new Insets(2, 4, 2, 4);
		// A centre alignment is turned into WEST, so components are left-aligned unless they ask
		// for another anchor.
		gc.anchor = pc.getVAlignment() == GridBagConstraints.CENTER ? GridBagConstraints.WEST : pc.getVAlignment();
		// Panels and separators take the rest of the row and fill it horizontally.
		if (pc.getType().equals("panel") || pc.getType().equals("separator")) {
			gc.gridwidth = GridBagConstraints.REMAINDER;
			gc.fill = GridBagConstraints.HORIZONTAL;
		}
		return gc;
	}

	/**
	 * Disables nested children too, so a read-only panel also locks the fields inside it.
	 */
	private static void setEnabledAll(Component c, boolean enabled) {
		c.setEnabled(enabled);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				setEnabledAll(child, enabled);
	}

	/** Shows the components whose dependencies on the title (or on any, for null) are met. */
	private void checkDependencies(String title) {
		for (Map.Entry<ParsedComponent, JComponent> e : shown.entrySet()) {
			ParsedComponent pc = e.getKey();
			// Components without triggers are never hidden here; each triggered one is shown or
			// hidden according to its own check against the current parser.
			if (pc.getTriggers() != null && (title == null || pc.getTriggers().contains(title)))
				e.getValue().setVisible(pc.checkDependencies(componentParser));
		}
		// Revalidation lets the layout close the gaps left by hidden components.
		taskPanel.revalidate();
	}

	/**
	 * The include file of a task, in the include-file folder (restartDir, else the model
	 * directory): the task's model file name with "_inc" and the model's extension, e.g.
	 * baseline_inc.gms for baseline.gms. The model $includes it.
	 */
	static String includeFile(AgpCapriIniFile ini, ParsedTask task) {
		// Only the name of the task's model file is used, not its folder, so the include file is
		// always written to restartDir, or to modelDir when restartDir is unset.
		String dir = ini.getProperty("restartDir", ini.getProperty("modelDir"));
		String file = new File(task.getGamsFile()).getName();
		int dot = file.lastIndexOf('.');
		// Worked example: for model/baseline.gms the name gives baseline_inc.gms, for a.b.gms it
		// gives a.b_inc.gms, and a name with no dot, such as run, gets run_inc.gms.
		String ext = dot < 0 ? ".gms" : file.substring(dot);
		return new File(dir, (dot < 0 ? file : file.substring(0, dot)) + "_inc" + ext).getPath();
	}

	static boolean isR(ParsedTask task) {
		// The test ignores case, so scripts ending in .r or .R both run through R.
		return task.getGamsFile().toLowerCase().endsWith(".r");
	}

	/** Writes the include file of the task with the components' values; returns its path. */
	static String generateIncludeFile(AgpGUIInterface gui, AgpCapriIniFile ini, ParsedTask task, ComponentParser cp) {
		// Shared by generateIncludeFile and BatchTaskHandler; the model file's extension alone
		// picks the R or the GAMS generator.
		String includeFile = includeFile(ini, task);
		if (isR(task))
			IncludeFileGenerator.generateRIncludeFile(gui, "", includeFile, ini, task, cp);
		else
			IncludeFileGenerator.generateGAMSIncludeFile(gui, "", includeFile, ini, task, cp);
		return includeFile;
	}

	/** A GamsStarter for the task with the ini's settings; null when gamsExe can't be executed. */
	static GamsStarter newGamsStarter(AgpCapriIniFile ini, ParsedTask task, String mode, String includeFile,
			AgpConsoleArea console) {
		GamsStarter starter = new GamsStarter();
		// When gamsExe can't be used, the starter's message goes to the console and null tells the
		// caller to report or give up.
		if (starter.setGamsEngine(ini.getProperty("gamsExe")) != 0) {
			console.newLineOnConsole(starter.getMsgString() + "\n");
			return null;
		}
		starter.setWorkDir(ini.getProperty("modelDir"));
		starter.setScrDir(ini.getProperty("scratchDir"));
		starter.setExpRefDir(ini.getProperty("builddoc.refDir"));
		// One ini switch turns both the reference file and the expansion file on.
		boolean refAndExp = "ON".equals(ini.getProperty("generateRefAndExpFile"));
		starter.setGenerateRefFile(refAndExp);
		starter.setGenerateExpFile(refAndExp);
		starter.setGamsFile(task.getGamsFile());
		starter.setTask(task.getName());
		starter.setMode(mode);
		starter.cleanOptions();
		if (ini.getProperty("gamsOptions") != null)
			starter.addGamsOption(ini.getProperty("gamsOptions"));
		// Without an include file, neither of these two include settings is made.
		if (includeFile != null) {
			starter.setIncludeFile(includeFile);
			starter.setIncludeFileName(includeFile);
		}
		starter.setAgpConsoleArea(console);
		return starter;
	}

	/** An RStarter for the task's R script with the ini's rExe; null when it can't be executed. */
	static RStarter newRStarter(AgpCapriIniFile ini, ParsedTask task, String includeFile, AgpConsoleArea console)
			throws IOException {
		RStarter starter = new RStarter();
		// As for GAMS, an unusable rExe is reported on the console and yields null.
		if (starter.setREngine(ini.getProperty("rExe")) != 0) {
			console.newLineOnConsole(starter.getMsgString() + "\n");
			return null;
		}
		starter.setWorkDir(ini.getProperty("modelDir"));
		starter.setRFile(task.getGamsFile());
		starter.setIncludeFile(includeFile);
		starter.setAgpConsoleArea(console);
		return starter;
	}

	private ParsedTask currentTask() {
		ParsedTask task = taskParser.getTask(ini.getProperty("curTask"));
		// Without a known current task the status line asks for one, and each caller returns null.
		if (task == null)
			notify("Select a task first");
		return task;
	}

	/** Writes the include file of the current task; returns it, or null without a task. */
	public String generateIncludeFile() {
		ParsedTask task = currentTask();
		if (task == null)
			return null;
		// Uses the parser of the panel on screen, so the values the user sees are the ones
		// written.
		String includeFile = generateIncludeFile(this, ini, task, componentParser);
		console.newLineOnConsole("Include file " + includeFile + " generated\n");
		notify("Include file " + includeFile + " generated");
		return includeFile;
	}

	/**
	 * Writes the include file of the current task and runs the task: its GAMS file with the ini's
	 * gamsExe in the model directory (mode "run" or "compile"), or its R script with rExe.
	 */
	public GamsThread runGams(String mode) {
		ParsedTask task = currentTask();
		if (task == null)
			return null;
		// With cleanWindowWithNewGamsStart ON, each run begins with an empty console.
		if ("ON".equals(ini.getProperty("cleanWindowWithNewGamsStart")))
			console.clear();
		// The include file is written again before each run, so the run always uses the current
		// component values.
		String includeFile = generateIncludeFile();
		try {
			if (isR(task)) {
				RStarter starter = newRStarter(ini, task, includeFile, console);
				gamsThread = starter == null ? null : starter.runAgpTask();
			} else {
				GamsStarter starter = newGamsStarter(ini, task, mode, includeFile, console);
				// A failed gamsExe check also disables Compile through setHasGAMS.
				if (starter == null)
					setHasGAMS(false);
				gamsThread = starter == null ? null : starter.runAgpTask(false);
			}
		} catch (Exception e) {
			// A failure to start is reported on the console and treated like a missing starter:
			// null, with the buttons left as they were.
			console.newLineOnConsole("error:" + e + "\n");
			gamsThread = null;
		}
		if (gamsThread == null)
			return null;
		// The buttons are locked only once a thread exists; each return path above leaves them
		// enabled.
		setRunning(true);
		final GamsThread thread = gamsThread;
		// The listener checks the thread it was added to, not the field, and on DONE re-enables
		// the buttons and shows the return code.
		thread.addPropertyChangeListener(e -> {
			if (thread.getState() == SwingWorker.StateValue.DONE) {
				enableAllButtons();
				notify("RC " + thread.getGamsRC());
			}
		});
		return gamsThread;
	}

	private void setRunning(boolean running) {
		includeButton.setEnabled(!running);
		// Compile also needs a usable GAMS, and Stop is only enabled while a run is going.
		compileButton.setEnabled(!running && hasGAMS);
		runButton.setEnabled(!running);
		batchItem.setEnabled(!running);
		stopButton.setEnabled(running);
	}

	private void stopGams() {
		if (gamsThread != null)
			gamsThread.stopGams(stopButton, 5);
	}

	/** Runs a batch file in the background; the report's path ends in the console. */
	private void runBatch() {
		// The chooser starts in the model directory; cancelling leaves everything unchanged.
		JFileChooser fc = new JFileChooser(ini.getProperty("modelDir"));
		fc.setDialogTitle("Batch file");
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		runBatch(fc.getSelectedFile().getPath());
	}

	public SwingWorker<File, Void> runBatch(final String batchFile) {
		// The buttons are locked before the worker starts and unlocked in done, so no single run
		// can overlap the batch.
		setRunning(true);
		SwingWorker<File, Void> worker = new SwingWorker<File, Void>() {
			@Override
			protected File doInBackground() throws Exception {
				// The batch runs off the event thread; BatchTaskHandler works on a copy of the
				// ini, so the batch's settings don't reach this window.
				return new BatchTaskHandler(GUI.this, ini).run(batchFile);
			}

			@Override
			protected void done() {
				enableAllButtons();
				try {
					// get returns null when the batch opened no report, and rethrows a failure of
					// the batch, which lands in the catch below.
					File report = get();
					console.newLineOnConsole("Batch " + batchFile + " done, report: " + report + "\n");
					// Qualified because, inside the SwingWorker, a plain notify would resolve to
					// Object's notify and not to this window's notify(Object).
					GUI.this.notify("Batch report " + report);
				} catch (Exception e) {
					console.newLineOnConsole("error: batch " + batchFile + ": " + e + "\n");
				}
			}
		};
		worker.execute();
		return worker;
	}

	/**
	 * Opens a symbol of a GDX file (by default in the current task's result directory) in a data
	 * view that replaces the task panel until it is closed.
	 */
	private void openResults() {
		ParsedTask task = taskParser.getTask(ini.getProperty("curTask"));
		String dir = ini.getProperty("resDir", "");
		// The task's result subfolder, if it has one, is appended to resDir.
		if (task != null && !task.getResDir().isEmpty())
			dir = new File(dir, task.getResDir()).getPath();
		JFileChooser fc = new JFileChooser(dir);
		AgpExtFilter filter = new AgpExtFilter("gdx");
		filter.setDescription("GDX files");
		fc.setFileFilter(filter);
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		// A null handle makes GdxFile create its own.
		GdxFile gdxFile = new GdxFile(fc.getSelectedFile().getPath(), this, null);
		// The symbol list comes from the file's cached symbol table; cancelling the dialog yields
		// null, and nothing opens.
		Object symbol = JOptionPane.showInputDialog(this, "Symbol", fc.getSelectedFile().getName(),
				JOptionPane.QUESTION_MESSAGE, null, gdxFile.getSymbolNames(), null);
		if (symbol != null)
			openResults(gdxFile, symbol.toString());
	}

	public AgpSpread openResults(GdxFile gdxFile, String symbol) {
		GdxParam gdxParam = new GdxParam(symbol, gdxFile);
		AgpXMLTablesDef tables = new AgpXMLTablesDef(ini);
		// The dimensions are named before the view is built, so the table definitions can find
		// their data.
		nameDims(gdxParam, tables);
		// This window is passed as both the settings host and the owner frame.
		results = new AgpSpread(null, symbol, gdxParam, this, this);
		results.setAgpXMLTablesDef(tables);
		results.init();
		JPanel panel = new JPanel(new BorderLayout());
		JButton close = new JButton("Close results");
		close.addActionListener(e -> reArrangeAfterClosing());
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(close);
		panel.add(top, BorderLayout.NORTH);
		panel.add(results, BorderLayout.CENTER);
		// The view with its close button replaces the content pane; results stays set until
		// reArrangeAfterClosing clears it.
		reArrangeBeforeOpening(panel);
		return results;
	}

	/**
	 * Names each dimension of the symbol after the dimension of the tables XML (region, activity,
	 * product, dim5 ... dim9) whose code list holds most of its codes, the table items counting
	 * for their item dimension, so that the tables find their data.
	 */
	private static void nameDims(GdxParam gdxParam, AgpXMLTablesDef tables) {
		List<Set<String>> codeLists = new ArrayList<Set<String>>();
		// One code set per dimension name of the table definitions; slots 0 to 2 get regions,
		// activities and products, slots 5 to 9 get dim5 to dim9, and the others start empty.
		for (int a = 0; a < AgpXMLTableDef.dims.length; a++)
			codeLists.add(new HashSet<String>());
		codeLists.get(0).addAll(tables.getRegionsHash().keySet());
		codeLists.get(1).addAll(tables.getActivitiesHash().keySet());
		codeLists.get(2).addAll(tables.getProductsHash().keySet());
		List<Hashtable<String, Integer>> dims = Arrays.asList(tables.getDim5sHash(), tables.getDim6sHash(),
				tables.getDim7sHash(), tables.getDim8sHash(), tables.getDim9sHash());
		for (int a = 5; a < 10 && a < codeLists.size(); a++)
			codeLists.get(a).addAll(dims.get(a - 5).keySet());
		// Each table's item keys are added to the set of its item dimension.
		for (AgpXMLTableDef table : tables.getXMLTables())
			if (table.getItemDim() >= 0)
				for (AgpXMLItem item : table.getItems())
					codeLists.get(table.getItemDim()).add(item.getBlank("key"));
		// Worked example: for a dimension with codes DE, FR and WHEA, where slot 0 holds DE and FR
		// and slot 2 holds WHEA, slot 0 gets 2 hits and slot 2 gets 1, so the dimension takes the
		// name of slot 0. On a tie the lower slot wins, since only a strictly larger count
		// replaces the best.
		for (int d = 0; d < gdxParam.getnDims(); d++) {
			int best = -1, most = 0;
			for (int a = 0; a < codeLists.size(); a++) {
				int n = 0;
				for (String code : gdxParam.getCodes()[d])
					if (codeLists.get(a).contains(code))
						n++;
				if (n > most) {
					most = n;
					best = a;
				}
			}
			// A dimension that matches no set keeps its name.
			if (best >= 0)
				gdxParam.setDimName(AgpXMLTableDef.dims[best], d);
		}
	}

	private void openSettings(String tab) {
		GigOptionsForm form = new GigOptionsForm(this, ini, this);
		form.getContentPane().add(form.getRootPanel());
		// Opens the settings form on the tab with that title.
		form.chooseTabPanel(tab);
		form.pack();
		form.setLocationRelativeTo(this);
		form.setVisible(true);
	}

	private void openTasksEditor() {
		JFrame frame = showInFrame("Edit tasks", f -> new TasksEditor(f, taskParser, ini));
		// The frame is disposed on close, so windowClosed fires and the selector is rebuilt with
		// the edited tasks.
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				buildWorkstepPanel();
			}
		});
	}

	/** Opens a tool in a frame of its own; the tool adds itself to the frame. */
	private JFrame showInFrame(String title, Consumer<JFrame> tool) {
		JFrame frame = new JFrame(title);
		// The tool fills the frame before pack, so the packed size fits its content.
		tool.accept(frame);
		frame.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setLocationRelativeTo(this);
		frame.setVisible(true);
		return frame;
	}

	private void closeWindow() {
		if (ini.hasNewProperties()) {
			int answer = JOptionPane.showConfirmDialog(this,
					"Some settings have changed.\nDo you want to store them to " + ini.getIniFile() + "?");
			// Cancel or closing the dialog keeps the window open; No closes it without saving.
			if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION)
				return;
			if (answer == JOptionPane.YES_OPTION)
				ini.saveIniFile(this);
		}
		// dispose fires windowClosed, which main turns into System.exit.
		dispose();
	}

	public void setIniError(boolean iniError) {
		this.iniError = iniError;
		if (iniError)
			notify("The result directory " + ini.getProperty("resDir") + " is not valid: see Options, Edit settings");
	}

	public void setHasGAMS(boolean hasGAMS) {
		this.hasGAMS = hasGAMS;
		// Compile is enabled only when GAMS is usable and no run is going.
		compileButton.setEnabled(hasGAMS && (gamsThread == null || gamsThread.isDone()));
	}

	// AgpGUIInterface

	@Override
	public void reArrangeBeforeOpening(JComponent newPanel) {
		// The data view is wrapped in a new content pane; the old one stays in mainContent.
		JPanel p = new JPanel(new BorderLayout());
		p.add(newPanel, BorderLayout.CENTER);
		setContentPane(p);
		revalidate();
		repaint();
	}

	@Override
	public void reArrangeAfterClosing() {
		// Clearing results makes hasReload false again.
		results = null;
		setContentPane(mainContent);
		revalidate();
		repaint();
	}

	/**
	 * Exploiters only look at results; runners also run tasks; administrators, developers and
	 * debuggers also edit tasks and components.
	 */
	@Override
	public void setRightsAccordingToUserType() {
		String userType = ini.getProperty("userType", "runner");
		// Every user type but exploiter may run tasks; the run buttons are hidden, while the menu
		// items are only disabled.
		boolean runs = !userType.equals("exploiter");
		boolean edits = userType.equals("administrator") || userType.equals("developper") || userType.equals("debugger");
		includeButton.setVisible(runs);
		compileButton.setVisible(runs);
		runButton.setVisible(runs);
		stopButton.setVisible(runs);
		batchItem.setEnabled(runs);
		editTasksItem.setEnabled(edits);
		editComponentsItem.setEnabled(edits);
	}

	/** true while results are open: their data views may read them again */
	@Override
	public boolean hasReload() {
		return results != null;
	}

	@Override
	public void reload() {
		if (results != null)
			results.reload();
	}

	@Override
	public String getProperty(String key) {
		return ini.getProperty(key);
	}

	@Override
	public void setProperty(String key, String val) {
		ini.setProperty(key, val);
	}

	@Override
	public void enableAllButtons() {
		setRunning(false);
		// Clears any background colour set on the stop button.
		stopButton.setBackground(null);
	}

	@Override
	public void setHelpId(Component comp, String id) {
		ini.addHelpKey(comp, id);
	}

	@Override
	public AgpCapriIniFile getAgpCapriIniFile() {
		return ini;
	}

	/**
	 * A String is a status message; an AgpMinMax starts a progress bar, an Integer advances it and
	 * false ends it.
	 */
	@Override
	public void notify(Object arg) {
		// The update runs on the event dispatch thread, so run threads and the batch worker can
		// call notify; values of any other type are ignored.
		SwingUtilities.invokeLater(() -> {
			if (arg instanceof String) {
				statusLine.setForeground(iniError ? Color.red : Color.black);
				statusLine.setText((String) arg);
			} else if (arg instanceof AgpMinMax) {
				// The AgpMinMax bounds are cut to int, and the bar starts at its minimum.
				progressBar.setMinimum((int) ((AgpMinMax) arg).getMin());
				progressBar.setMaximum((int) ((AgpMinMax) arg).getMax());
				progressBar.setValue(progressBar.getMinimum());
				progressBar.setVisible(true);
			} else if (arg instanceof Integer) {
				progressBar.setValue((Integer) arg);
			} else if (Boolean.FALSE.equals(arg)) {
				progressBar.setVisible(false);
			}
		});
	}

	public static void main(String[] args) {
		try {
			// A look-and-feel failure is only logged; the default look is kept.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception exc) {
			System.err.println("Error loading L&F: " + exc);
		}
		SwingHelpUtilities.setContentViewerUI("de.brisavia.GUIElements.ExternalLinkContentViewerUI");
		// The ini path is the first argument, or null when none is given.
		final String iniFile = args.length > 0 ? args[0] : null;
		SwingUtilities.invokeLater(() -> {
			GUI gui = new GUI(iniFile);
			gui.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					// Closing the main window ends the process, including any windows opened from
					// the menus.
					System.exit(0);
				}
			});
			gui.setVisible(true);
		});
	}
}
