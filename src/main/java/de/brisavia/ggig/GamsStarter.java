/*
 * Collects the settings for one GAMS run through setters, then runAgpTask turns them into a single
 * command-line string and hands it to a GamsThread, which it starts and returns. Before starting,
 * runAgpTask points the console at the listing, include and source files it finds on disk and
 * enables the matching menu items. setGamsFile and setAgpConsoleArea must be called before
 * runAgpTask, because both are dereferenced there. The static counter s_id is shared by all
 * instances and becomes part of the output file names.
 */
package de.brisavia.ggig;

import de.brisavia.GUIElements.AgpConsoleArea;
import de.brisavia.utils.AgpCopyDirectory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class GamsStarter {

	/**
	 * Set by setGamsEngine; its canonical path starts the command, and when it is null the command
	 * begins with a space and the model file name.
	 */
	private File gamsEngine = null;
	/**
	 * Appended at the very end of the command; each addGamsOption call adds the option plus a
	 * trailing space, so "a=1" then "b=2" gives "a=1 b=2 ".
	 */
	private String gamsOptions = "";
	private String workDir = null;
	private String outputDir = null;
	private String refExpDir = null;

	private String msgString = "";
	private int numberOfProcessors = 10;
	private int processorSpeedRelative = 100;
	private String scrDir;

	String gamsFile = null;
	private boolean generateRefFile = true;
	private boolean generateExpFile = true;
	private BufferedWriter logFile;

	private BatchTaskHandler batchTaskHandler = null; 

	public void cleanOptions() {
		gamsOptions = "";
	}

	public void addGamsOption( String gamsOption ) {
		gamsOptions +=  gamsOption + " ";
	}
	
	public String getGamsOptions() {
		return gamsOptions;
	}

	private AgpConsoleArea agpConsoleArea = null;
	private String mode = "compile";

	/**
	 * Lower-cased and trimmed so that runAgpTask's equals("compile") also matches " Compile "; a
	 * null argument throws NullPointerException.
	 */
	public void setMode(String mode) {
		this.mode = mode.toLowerCase().trim();
	}
	
	public String getMode() {
		return mode;
	}
	

	Date date = null;

	public Date getDate() { return date; }
	
	/**
	 * Incremented by every runAgpTask on any instance and reset to 0 by setId, so with id 7 the
	 * first run after setId uses the suffix 7_1.
	 */
	public static int s_id = 0;
	private int id = -1;

	public int getId() {
		return id;
	}

	public void setId( int id) {
		s_id = 0;
		this.id = id;
	}


	private String task = null;

	public void setTask( String task ) {
		this.task = task;
	}
	
	public GamsThread runAgpTask( boolean isMute ) throws Exception {
	
		// Incremented before any name is built, so the first run after a reset uses 1, not 0.
		s_id ++;

		String cmd = new String();
		
		if (gamsEngine != null) cmd = gamsEngine.getCanonicalPath();

		date = Calendar.getInstance().getTime();

		// Ref and exp files fall back to the working directory when no separate directory was set.
		if (refExpDir == null && workDir != null) refExpDir=workDir; 
		
		// Case-insensitive and matches anywhere in the name: "model" becomes "model.gms", while
		// "MODEL.GMS" is kept.
		if ( !gamsFile.toUpperCase().contains( ".GMS"))
			gamsFile += ".gms";

		if ( workDir != null )
			cmd += " " + gamsFile + " -workdir=" + 
					workDir + " -curDir=" + workDir;
		else 
			cmd += " " + gamsFile;

		// The listing file goes to outputDir only when an id was set; for outputDir "/out", id 7
		// and s_id 2 it is "/out/7_2.lst". The include file is copied beside it, its name with
		// separators turned into underscores plus ".7_2". includeFileName must be set on this
		// path.
		if ( outputDir != null && getId() != -1 ) {
			cmd += " -o=" + outputDir + File.separator + 
					id + "_" + s_id + ".lst"; 

			String includeFileNameCopy = includeFileName.replace( File.separator, "_");

			AgpCopyDirectory.copyFiles(includeFile, 
					outputDir + File.separator + includeFileNameCopy +
					"." + id + "_" + s_id);

		}

		// The GAMS action option a=c limits the run to compilation.
		if ( mode.equals("compile")) {
			cmd += " -a=c";
		}

		// A scratch directory is added only when the user options do not already name one; that
		// check ignores case.
		if ( !gamsOptions.toLowerCase().contains("scrdir=") && scrDir != null) {
			cmd += " -scrdir=" + scrDir;
		}

		// Base name for the .exp and .ref files: the task with spaces turned into underscores
		// ("Run A" gives "Run_A"), or else the model file name lower-cased without ".gms".
		String runTask;
		if ( task == null ) runTask = gamsFile.toLowerCase().replace(".gms", "" );
		else runTask = task.replaceAll( " ", "_");
		
		if ( generateExpFile ) {
			File expFile = new File( refExpDir + File.separator + runTask + ".exp"); 
			// Removed first so that no file from an earlier run is left in place when GAMS writes
			// the new one.
			if ( expFile.exists() ) expFile.delete(); 
			cmd += " -ef=" + expFile.getCanonicalPath();
		}

		if ( generateRefFile ) {
			File refFile = new File( refExpDir + File.separator + runTask + ".ref");
			if ( refFile.exists() ) refFile.delete(); 
			cmd += " -rf=" + refFile.getAbsolutePath();	
		}

		// Log option 3 sends the GAMS log to standard output, which GamsThread reads and shows.
		cmd += " -lo=3";

		if ( gamsOptions != null )
			cmd += " " + gamsOptions;

		SecurityManager sm = System.getSecurityManager();

		if (sm != null) {
			// With a security manager installed, a refused command throws SecurityException here,
			// before any process is started.
			sm.checkExec( cmd );
		}

		//  try to find the path of gams' lst-file
		//
		String listFile = null;

		// check if given in cmd -o=...
		int start = cmd.toLowerCase().indexOf("-o=");
		// The listing path is read back out of the command, from after "-o=" through ".lst"; with
		// no -o it is the model name with ".gms" replaced, "model.gms" giving "model.lst".
		int end = cmd.toLowerCase().indexOf(".lst");
		if ( start > 0 && end > 0 ) {	
			listFile = cmd.substring( start + 3, end +4 );
		} else {
			end = gamsFile.toLowerCase().indexOf(".gms");
			listFile = gamsFile.substring( 0, end ) + ".lst";
		}

		// All menu items are disabled first; the steps below re-enable only those whose files are
		// found.
		agpConsoleArea.setDisableAllMenuItems();

		if ( listFile != null )  {

			// The listing path is tried as given, then relative to workDir; if neither is readable
			// the menu item stays disabled.
			if ( new File(listFile ).canRead() ) {
				agpConsoleArea.setMyListFile( listFile );
				agpConsoleArea.setMenuOpenGamsLstEnabled(true);
			} else if ( new File( workDir + File.separator + listFile ).canRead() ) {
				agpConsoleArea.setMyListFile( workDir + File.separator + listFile );
				agpConsoleArea.setMenuOpenGamsLstEnabled(true);
			}

		}

		if ( includeFile != null ) {
			agpConsoleArea.setMyIncgenFile( includeFile );
			agpConsoleArea.setMenuOpenIncgenEnabled(true);
		}
		
		if ( gamsFile != null ) {

			// Same lookup for the model source: as given, then under workDir.
			if ( ( new File(gamsFile )).exists() )  {
				agpConsoleArea.setMySourceFilegams( gamsFile );
				agpConsoleArea.setMenuOpenModellingFileEnabled(true);
				agpConsoleArea.setmyModellingFileType( "GMS" );
			} else if ( ( new File(workDir + File.separator + gamsFile )).exists() )  {
				agpConsoleArea.setMySourceFilegams( workDir + File.separator + gamsFile );
				agpConsoleArea.setMenuOpenModellingFileEnabled(true);
			} 

		}

		agpConsoleArea.setMenuOpenStopTextFlow(true);
		agpConsoleArea.setNoCentextMenu( false );
		agpConsoleArea.myModellingFileType( "GMS" );
		agpConsoleArea.ini();

		// execute() runs the command on a worker thread, so this returns at once; the caller keeps
		// the thread to stop it or to read its return code.
		GamsThread gamsThread = new GamsThread( cmd, 
				agpConsoleArea,
				logFile);

		gamsThread.execute();

		return gamsThread;		  

	}

	/**
	 * Returns 1 for a null path or a file that cannot be executed (msgString is set only in the
	 * second case) and 0 otherwise; gamsEngine is assigned even when it is not executable.
	 */
	public int setGamsEngine( String gamsEngineString ) {

		if ( gamsEngineString == null  ) return 1;

		gamsEngine = new File( gamsEngineString );

		if ( !gamsEngine.canExecute() ) {
			msgString = "Cannot execute "+ gamsEngineString;
			return 1;
		}
		return 0;
	}

	public String getMsgString() { return msgString; }

	public void setLogFile( String logFileString ) throws IOException {
		// FileWriter truncates an existing file; the writer is passed to each GamsThread
		// constructor.
		logFile = new BufferedWriter( new FileWriter( logFileString));
	}

	public void setWorkDir(String workDir) {
		try {
			// On IOException the trace is printed and the previous workDir is kept.
			this.workDir = new File(workDir).getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getWorkDir() { return workDir; } 

	public String getOutputDir() { return outputDir; } 

	public void setOutputDir( String copyDir) {
		this.outputDir = copyDir;
	}
	
	public void setExpRefDir(String expRefDir) {
		
		// A null argument leaves refExpDir unchanged, so runAgpTask can still default it to
		// workDir.
		if ( expRefDir == null ) return;
		
		File expRefDirFile = new File( expRefDir );
		
		try {
			refExpDir = expRefDirFile.getCanonicalPath();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	public int getProcessorSpeedRelative() {
		return this.processorSpeedRelative;
	}

	public void setProcessorSpeedRelative(int setting) {
		this.processorSpeedRelative = setting;
	}

	public int getNumberOfProcessors() {
		return this.numberOfProcessors;
	}

	public void setNumberOfProcessors(int noProc) {
		this.numberOfProcessors = noProc;
	}

	public File getGamsEngine() {
		return this.gamsEngine;
	} 


	public String getScrDir() {
		// Falls back to workDir, which can itself be null.
		if ( scrDir == null ) return workDir;
		return scrDir; 
	}

	public String getDocDir() { 
		if ( refExpDir == null ) return workDir;
		return refExpDir;
	} 

	public void setScrDir(String v) { 
		if ( v == null ) return;
		File dest = new File(v);
		// Creates the directory and any missing parents; the result of mkdirs is not checked.
		dest.mkdirs();
		scrDir = v;
	}

	/**
	 * Same effect as cleanOptions.
	 */
	public void killGamsOptions() {
		gamsOptions = "";
	}

	public boolean hasAgpConsoleArea() {
		if ( agpConsoleArea != null  )  return true;
		return false;
	}
	
	public void setAgpConsoleArea(AgpConsoleArea agpConsoleArea) {
		this.agpConsoleArea = agpConsoleArea;
	}

	public void setGenerateRefFile(boolean generateRefFile) {
		this.generateRefFile = generateRefFile;
	}
	
	public void setGenerateExpFile(boolean generateExpFile) {
		this.generateExpFile = generateExpFile;
	}

	public String getGamsFile() { return gamsFile;  }
	public void setGamsFile( String gamsFile ) {
		this.gamsFile = gamsFile;
	 }

	/**
	 * Full path of the include file, shown in the console and used as the copy source;
	 * includeFileName supplies the copy's name.
	 */
	private String includeFile = null;

	public void setIncludeFile(String includeFile) {
		this.includeFile = includeFile;
	} 

	private String includeFileName = null;

	public void setIncludeFileName(String includeFileName) {
		this.includeFileName = includeFileName;
	}

	public void setBatchTaskHandler(
			BatchTaskHandler batchTaskHandler) {
		this.batchTaskHandler = batchTaskHandler;
	}

	public BatchTaskHandler getBatchTaskHandler() {
		return batchTaskHandler;
			
	}
}
