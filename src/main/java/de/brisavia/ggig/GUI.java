package de.brisavia.ggig;

import de.brisavia.GUIElements.AgpConsoleArea;
import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.builddoc.AgpBuilddocPanel;
import de.brisavia.coogeneration.ShapeFileReader;
import de.brisavia.csvtogdx.csvtogdx;
import de.brisavia.snvkit.SvnUpdate;
import de.brisavia.utils.AgpCapriIniFile;
import de.brisavia.utils.AgpMinMax;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.function.Consumer;

import javax.help.SwingHelpUtilities;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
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
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

/**
 * The main window: selects a task of the ini file's worksteps, shows its panel, runs it through
 * GAMS and hosts the settings, the task editor and the tools. Data views opened from here call back
 * through AgpGUIInterface.
 */
public class GUI extends JFrame implements AgpGUIInterface {

	private static final long serialVersionUID = 1L;

	private final AgpCapriIniFile ini;
	private final TaskParser taskParser;
	private final AgpConsoleArea console = new AgpConsoleArea();
	private final JPanel workstepPanel = new JPanel();
	private final JPanel taskPanel = new JPanel(new BorderLayout());
	private final JLabel statusLine = new JLabel(" ");
	private final JProgressBar progressBar = new JProgressBar();
	private final JButton runButton = new JButton("Run GAMS");
	private final JButton stopButton = new JButton("Stop");
	private final JMenu optionsMenu = new JMenu("Options");
	private final JMenuItem editTasksItem = new JMenuItem("Edit tasks");
	private Container mainContent;
	private GamsThread gamsThread;
	private boolean hasGAMS = false;
	private boolean iniError = false;

	public GUI(String iniFile) {
		ini = new AgpCapriIniFile(iniFile);
		taskParser = new TaskParser(ini);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeWindow();
			}
		});
		console.setEditor(ini.getProperty("editor"));

		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		addItem(fileMenu, "Exit", () -> closeWindow());
		menuBar.add(fileMenu);
		addItem(optionsMenu, "Edit settings", () -> openSettings("User Settings"));
		optionsMenu.add(editTasksItem);
		editTasksItem.addActionListener(e -> openTasksEditor());
		addItem(optionsMenu, "SVN update", () -> showInFrame("SVN update", frame -> new SvnUpdate(frame, ini)));
		menuBar.add(optionsMenu);
		JMenu utilitiesMenu = new JMenu("Utilities");
		addItem(utilitiesMenu, "CSV to GDX", () -> showInFrame("CSV to GDX", frame -> new csvtogdx(frame, ini)));
		addItem(utilitiesMenu, "Coordinate generation", () -> showInFrame("Coordinate generation",
				frame -> new ShapeFileReader(frame, ini)));
		addItem(utilitiesMenu, "GAMS documentation", () -> showInFrame("GAMS documentation",
				frame -> frame.add(new AgpBuilddocPanel(ini, new AgpConsoleArea()))).setSize(1000, 700));
		menuBar.add(utilitiesMenu);
		setJMenuBar(menuBar);

		runButton.addActionListener(e -> runGams("run"));
		stopButton.addActionListener(e -> stopGams());
		stopButton.setEnabled(false);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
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
		taskScroll.setPreferredSize(new Dimension(700, 450));
		JSplitPane top = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(workstepPanel), taskScroll);
		JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, bottom);
		getContentPane().add(main, BorderLayout.CENTER);
		mainContent = getContentPane();

		setTitle(ini.getProperty("toolName") + "GGIG-GUI [" + ini.getProperty("modelDir") + "]");
		GamsStarter check = new GamsStarter();
		setHasGAMS(check.setGamsEngine(ini.getProperty("gamsExe")) == 0);
		buildWorkstepPanel();
		setRightsAccordingToUserType();
		String curTask = ini.getProperty("curTask");
		if (curTask != null && taskParser.getTask(curTask) != null)
			selectTask(curTask);
		pack();
	}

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
		workstepPanel.removeAll();
		ButtonGroup group = new ButtonGroup();
		String curTask = ini.getProperty("curTask");
		Iterator<String> worksteps = taskParser.getWorkstepNames();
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
			JRadioButton b = new JRadioButton(task, task.equals(curTask));
			b.addActionListener(e -> selectTask(task));
			group.add(b);
			p.add(b);
		}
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
		setTaskPanel(task, false);
		notify("Task " + task);
	}

	/**
	 * Shows the panel of the task.
	 */
	public void setTaskPanel(String taskName, boolean flag) {
		taskPanel.removeAll();
		ParsedTask task = taskName == null ? null : taskParser.getTask(taskName);
		if (task != null) {
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
			p.add(new JLabel("Task: " + task.getName()));
			p.add(new JLabel("GAMS file: " + task.getGamsFile()));
			p.add(new JLabel("Result directory: " + task.getResDir()));
			taskPanel.add(p, BorderLayout.NORTH);
		}
		taskPanel.revalidate();
		taskPanel.repaint();
	}

	/**
	 * Runs the current task's GAMS file with the ini's gamsExe, in the model directory.
	 * mode is "run" or "compile".
	 */
	public GamsThread runGams(String mode) {
		ParsedTask task = taskParser.getTask(ini.getProperty("curTask"));
		if (task == null) {
			notify("Select a task first");
			return null;
		}
		GamsStarter starter = new GamsStarter();
		if (starter.setGamsEngine(ini.getProperty("gamsExe")) != 0) {
			setHasGAMS(false);
			console.newLineOnConsole(starter.getMsgString());
			return null;
		}
		if ("ON".equals(ini.getProperty("cleanWindowWithNewGamsStart")))
			console.clear();
		starter.setWorkDir(ini.getProperty("modelDir"));
		starter.setScrDir(ini.getProperty("scratchDir"));
		starter.setExpRefDir(ini.getProperty("builddoc.refDir"));
		boolean refAndExp = "ON".equals(ini.getProperty("generateRefAndExpFile"));
		starter.setGenerateRefFile(refAndExp);
		starter.setGenerateExpFile(refAndExp);
		starter.setGamsFile(task.getGamsFile());
		starter.setTask(task.getName());
		starter.setMode(mode);
		starter.cleanOptions();
		if (ini.getProperty("gamsOptions") != null)
			starter.addGamsOption(ini.getProperty("gamsOptions"));
		starter.setAgpConsoleArea(console);
		try {
			gamsThread = starter.runAgpTask(false);
		} catch (Exception e) {
			console.newLineOnConsole("error:" + e);
			return null;
		}
		runButton.setEnabled(false);
		stopButton.setEnabled(true);
		final GamsThread thread = gamsThread;
		thread.addPropertyChangeListener(e -> {
			if (thread.getState() == SwingWorker.StateValue.DONE) {
				enableAllButtons();
				notify("GAMS RC " + thread.getGamsRC());
			}
		});
		return gamsThread;
	}

	private void stopGams() {
		if (gamsThread != null)
			gamsThread.stopGams(stopButton, 5);
	}

	private void openSettings(String tab) {
		GigOptionsForm form = new GigOptionsForm(this, ini, this);
		form.getContentPane().add(form.getRootPanel());
		form.chooseTabPanel(tab);
		form.pack();
		form.setLocationRelativeTo(this);
		form.setVisible(true);
	}

	private void openTasksEditor() {
		JFrame frame = showInFrame("Edit tasks", f -> new TasksEditor(f, taskParser, ini));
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
			if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION)
				return;
			if (answer == JOptionPane.YES_OPTION)
				ini.saveIniFile(this);
		}
		dispose();
	}

	public void setIniError(boolean iniError) {
		this.iniError = iniError;
		if (iniError)
			notify("The result directory " + ini.getProperty("resDir") + " is not valid: see Options, Edit settings");
	}

	public void setHasGAMS(boolean hasGAMS) {
		this.hasGAMS = hasGAMS;
		runButton.setEnabled(hasGAMS && (gamsThread == null || gamsThread.isDone()));
	}

	// AgpGUIInterface

	@Override
	public void reArrangeBeforeOpening(JComponent newPanel) {
		mainContent = getContentPane();
		JPanel p = new JPanel(new BorderLayout());
		p.add(newPanel, BorderLayout.CENTER);
		setContentPane(p);
		revalidate();
		repaint();
	}

	@Override
	public void reArrangeAfterClosing() {
		setContentPane(mainContent);
		revalidate();
		repaint();
	}

	/**
	 * Exploiters only look at results; runners run tasks; administrators, developers and
	 * debuggers also edit the tasks.
	 */
	@Override
	public void setRightsAccordingToUserType() {
		String userType = ini.getProperty("userType", "runner");
		boolean runs = !userType.equals("exploiter");
		boolean edits = userType.equals("administrator") || userType.equals("developper") || userType.equals("debugger");
		runButton.setVisible(runs);
		stopButton.setVisible(runs);
		editTasksItem.setEnabled(edits);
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
		return ini.getProperty(key);
	}

	@Override
	public void setProperty(String key, String val) {
		ini.setProperty(key, val);
	}

	@Override
	public void enableAllButtons() {
		runButton.setEnabled(hasGAMS);
		stopButton.setEnabled(false);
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
		SwingUtilities.invokeLater(() -> {
			if (arg instanceof String) {
				statusLine.setForeground(iniError ? Color.red : Color.black);
				statusLine.setText((String) arg);
			} else if (arg instanceof AgpMinMax) {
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
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception exc) {
			System.err.println("Error loading L&F: " + exc);
		}
		SwingHelpUtilities.setContentViewerUI("de.brisavia.GUIElements.ExternalLinkContentViewerUI");
		final String iniFile = args.length > 0 ? args[0] : null;
		SwingUtilities.invokeLater(() -> {
			GUI gui = new GUI(iniFile);
			gui.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					System.exit(0);
				}
			});
			gui.setVisible(true);
		});
	}
}
