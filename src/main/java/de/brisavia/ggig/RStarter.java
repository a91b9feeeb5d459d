/*
 * Runs an R script as a background job and sets up a console for it. Callers configure the engine,
 * working directory, script and optional include file through the setters, then call runAgpTask.
 * That call builds an "Rscript script include" command line, prepares the console's menus, and
 * starts a GamsThread that owns the running process. setREngine must have been called with a
 * non-null path first; otherwise rEngine is still null when runAgpTask uses it.
 */
package de.brisavia.ggig;

import de.brisavia.GUIElements.AgpConsoleArea;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * The R counterpart of GamsStarter: runs the task's R script with the ini's rExe (Rscript) in a
 * GamsThread, handing it the generated include file as its argument.
 */
public class RStarter {

	/**
	 * Shared by every instance: runAgpTask adds one per run, and setId puts it back to 0.
	 */
	public static int s_id = 0;

	private File rEngine = null;
	private String workDir = null;
	private String rFile = null;
	private String includeFile = null;
	private String mode = "run";
	private String msgString = "";
	private Date date = null;
	private int id = -1;
	private AgpConsoleArea agpConsoleArea = null;

	/** Returns 0 if the file is executable and 1 otherwise. */
	public int setREngine(String rEngineString) {
		if (rEngineString == null)
			return 1;
		// The field is set before the executable check, so a failed check still leaves rEngine
		// non-null.
		rEngine = new File(rEngineString);
		if (!rEngine.canExecute()) {
			msgString = "Cannot execute " + rEngineString;
			return 1;
		}
		return 0;
	}

	public String getMsgString() {
		return msgString;
	}

	public void setWorkDir(String workDir) throws IOException {
		// Stored as a canonical path, so relative input and ".." parts are resolved against the
		// process's current directory right away.
		this.workDir = new File(workDir).getCanonicalPath();
	}

	public String getWorkDir() {
		return workDir;
	}

	public void setRFile(String rFile) {
		this.rFile = rFile;
	}

	public void setIncludeFile(String includeFile) {
		this.includeFile = includeFile;
	}

	public String getMode() {
		return mode;
	}

	public Date getDate() {
		return date;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		s_id = 0;
		this.id = id;
	}

	public void setAgpConsoleArea(AgpConsoleArea agpConsoleArea) {
		this.agpConsoleArea = agpConsoleArea;
	}

	public GamsThread runAgpTask() throws IOException {
		s_id++;
		date = Calendar.getInstance().getTime();
		File script = new File(rFile);
		// A relative script name is read against workDir, so "analysis.R" with workDir "/data/run"
		// becomes "/data/run/analysis.R". With no workDir, the current directory is used.
		if (!script.isAbsolute() && workDir != null)
			script = new File(workDir, rFile);
		String cmd = rEngine.getCanonicalPath() + " " + script.getCanonicalPath();
		if (includeFile != null)
			cmd += " " + new File(includeFile).getCanonicalPath();
		// The console is set up before the thread starts, so its menus already point to this
		// script and include file when output begins.
		if (agpConsoleArea != null) {
			agpConsoleArea.setDisableAllMenuItems();
			agpConsoleArea.setMySourceFilegams(script.getPath());
			// Opening the script from the menu is offered only if the resolved file exists.
			agpConsoleArea.setMenuOpenModellingFileEnabled(script.exists());
			agpConsoleArea.myModellingFileType("R");
			if (includeFile != null) {
				agpConsoleArea.setMyIncgenFile(includeFile);
				agpConsoleArea.setMenuOpenIncgenEnabled(true);
			}
			agpConsoleArea.setMenuOpenStopTextFlow(true);
			agpConsoleArea.setNoCentextMenu(false);
			agpConsoleArea.ini();
		}
		GamsThread thread = new GamsThread(cmd, agpConsoleArea, null);
		thread.execute();
		return thread;
	}
}
