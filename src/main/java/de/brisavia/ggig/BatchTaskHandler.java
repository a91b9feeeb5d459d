package de.brisavia.ggig;

import de.brisavia.GUIElements.AgpConsoleArea;
import de.brisavia.utils.AgpCapriIniFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a batch file in the syntax of the batch block that IncludeFileGenerator writes: general
 * settings ("gamsexe = ..", "output dir = ..", "work dir = ..", "res dir = ..", "dat dir = ..",
 * "scratch dir = .."), "task = <name>", "<component title> = <value>" and "execute=Gamsrun" or
 * "execute=Rrun"; lines starting with '*' are comments, $ONTEXT and $OFFTEXT are ignored. Each run
 * gets an entry in the HTML report of TaskHTMLReporter, next to the copies of its listing and
 * include file. The settings are changed on a copy of the ini only.
 */
public class BatchTaskHandler {

	private final GUI gui;
	private final AgpCapriIniFile ini;
	private final TaskHTMLReporter reporter = new TaskHTMLReporter();
	private final AgpConsoleArea console;
	private final List<String> comments = new ArrayList<String>();
	private String batchFile;
	private String reportDir = null;
	private int nRuns = 0;

	public BatchTaskHandler(GUI gui, AgpCapriIniFile ini) {
		this.gui = gui;
		this.ini = (AgpCapriIniFile) ini.clone();
		this.console = gui.getAgpConsoleArea();
	}

	/**
	 * Runs the tasks of the batch file one after another and waits for each; returns the HTML
	 * report.
	 */
	public File run(String batchFile) throws Exception {
		this.batchFile = batchFile;
		ini.setProperty("batchname", new File(batchFile).getName());
		try (BufferedReader r = new BufferedReader(new FileReader(batchFile))) {
			for (String line; (line = r.readLine()) != null;) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.startsWith("*"))
					comments.add(line.substring(1).trim());
				else if (eq > 0 && !line.startsWith("$"))
					setting(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		if (reporter.htmlFile != null) {
			addComments();
			reporter.generateHTMLFooter();
		}
		return reporter.htmlFile == null ? null : new File(reporter.htmlFile);
	}

	/** Opens the report in a dated folder below outputDir, or batch.html in the working directory. */
	private void openReport(String outputDir) {
		if (reporter.htmlFile == null || !outputDir.isEmpty()) {
			File dir = reporter.openHtml(outputDir, batchFile);
			reportDir = dir == null ? null : dir.getAbsolutePath();
		}
	}

	/** The comments read since the last entry go into the report before the next one. */
	private void addComments() throws IOException {
		if (!comments.isEmpty())
			reporter.addComments(comments.toArray(new String[0]));
		comments.clear();
	}

	private void setting(String key, String value) throws Exception {
		switch (key.toLowerCase()) {
		case "gamsexe":
			ini.setProperty("gamsExe", value);
			break;
		case "output dir":
			openReport(value);
			break;
		case "work dir":
			ini.setProperty("modelDir", value);
			break;
		case "res dir":
			ini.setProperty("resDir", value);
			break;
		case "dat dir":
			ini.setProperty("datDir", value);
			break;
		case "scratch dir":
			ini.setProperty("scratchDir", value);
			break;
		case "task":
			ini.setProperty("curTask", value);
			ParsedWorkstep workstep = gui.getTaskParser().getWorkstepForTask(value);
			if (workstep != null)
				ini.setProperty("curWorkstep", workstep.getName());
			else
				ini.remove("curWorkstep");
			reporter.clearSettings();
			break;
		case "execute":
			execute(value.toLowerCase().startsWith("r"));
			break;
		default:
			ini.setProperty(key, value);
			reporter.addSetting(key, value);
		}
	}

	/** Runs the current task and adds its entry to the report. */
	private void execute(boolean isR) throws Exception {
		openReport("");
		addComments();
		String taskName = ini.getProperty("curTask");
		ParsedTask task = taskName == null ? null : gui.getTaskParser().getTask(taskName);
		if (task == null) {
			reporter.addError("Unknown task '" + taskName + "'");
			return;
		}
		ComponentParser componentParser = new ComponentParser(ini, taskName);
		// the include file reads tables through their views
		for (ParsedComponent pc : componentParser.getMyComponents())
			if (pc.getType().contains("table"))
				pc.generateComponent();
		reporter.setComponentParser(componentParser);
		String includeFile = GUI.generateIncludeFile(gui, ini, task, componentParser);
		console.newLineOnConsole("\nBatch run " + (nRuns + 1) + ": task " + taskName + "\n");
		if (isR) {
			RStarter rStarter = GUI.newRStarter(ini, task, includeFile, console);
			if (rStarter == null) {
				reporter.addError("Cannot execute R '" + ini.getProperty("rExe") + "' for task " + taskName);
				return;
			}
			rStarter.setId(++nRuns);
			GamsThread thread = rStarter.runAgpTask();
			thread.get();
			reporter.generateBatchEntryR(ini, rStarter, "", thread.getGamsRC());
		} else {
			GamsStarter gamsStarter = GUI.newGamsStarter(ini, task, "run", includeFile, console);
			if (gamsStarter == null) {
				reporter.addError("Cannot execute GAMS '" + ini.getProperty("gamsExe") + "' for task " + taskName);
				return;
			}
			gamsStarter.setBatchTaskHandler(this);
			gamsStarter.setId(++nRuns);
			gamsStarter.setOutputDir(reportDir);
			GamsThread thread = gamsStarter.runAgpTask(false);
			thread.get();
			reporter.generateBatchEntry(ini, gamsStarter, "", thread.getGamsRC());
		}
	}
}
