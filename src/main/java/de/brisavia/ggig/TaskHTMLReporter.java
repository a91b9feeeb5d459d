package de.brisavia.ggig;

import de.brisavia.utils.AgpCapriIniFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Writes one HTML report per openHtml call. The header is written lazily on the first entry, and
 * the footer when the next report is opened.
 */
public class TaskHTMLReporter {
	private BufferedWriter htmlFileWriter;
	private String editorCall = "\\\\\\\\fileserver.example\\\\kedit\\\\keditw32.exe '+file+'(LINE '+line";
	private String gamsIDE = "gamside.exe";

	protected Date startDate;
	protected String batchFileName;
	protected String htmlFile = null;
	protected boolean isOpen = false;
	private boolean hideSettingsFromBatch = true;
	private boolean hideSettingsInUse = true;
	private Vector<String> settings = new Vector<String>();

	/** Prepares a new html report file and closes a previously opened one.
	 * The header is written when the first entry is added.
	 * If @copyDir is not empty, a subdirectory named after the current date and time
	 * is created there and the file batch.html is placed in it.
	 * @param copyDir Name of the directory that keeps/is used for the GDX-files.
	 * Empty to write batch.html to the working directory.
	 * @param batchFile Name of the batch file
	 * @return The directory where the report file is stored, null if none
	 * was created or an error occurred.
	 */
	protected File openHtml(String copyDir, String batchFile) {

		batchFileName = batchFile;
		File dest = null;

		try {
			// Close an open html file.
			if (htmlFileWriter != null && isOpen) {
				generateHTMLFooter();
				isOpen = false;
			}
			startDate = Calendar.getInstance().getTime();
			// copyDir must not be null. An empty string keeps batch.html in the working directory
			// and makes this method return null.
			if (!copyDir.equals("")) {
				// Spaces, colons and commas in the locale date string are replaced so the folder
				// name is a valid Windows path component.
				dest = new File(copyDir + File.separator
						+ startDate.toLocaleString().replace(" ", "_").replace(":", ".").replace(",", "_"));
				dest.mkdirs();
			}

			// Open a new one
			if (!copyDir.equals("")) {
				// dest is a File here, so the concatenation uses its path.
				htmlFile = dest + File.separator + "batch.html";
			} else {
				htmlFile = "batch.html";
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		return dest;
	}

	/**
	 * Opens the file lazily. Does nothing until openHtml has set htmlFile, and writes the header
	 * only once per opened file.
	 */
	private void openWriter() throws IOException {
		if (!isOpen) {
			if (htmlFile != null) {
				// FileWriter without the append flag, so an existing file of the same name is
				// overwritten.
				htmlFileWriter = new BufferedWriter(new FileWriter(htmlFile));
				generateHTMLHeader(batchFileName);
				isOpen = true;
			}
		}
	}

	/**
	 * Call at the beginning to generate the header of the file
	 * 
	 * @param filename
	 * @throws IOException
	 */
	private void generateHTMLHeader(String filename) throws IOException {
		htmlFileWriter.write("<HTML>\n");
		htmlFileWriter.write("<BODY link='#000066' alink='#0066cc' vlink='#000066'>\n");
		htmlFileWriter.write("<SCRIPT type=\"text/javascript\">\n");
		htmlFileWriter.write("function edit(file,line){\n");
		// editorCall is pasted into JavaScript source, which is why setEditorCall doubles its
		// backslashes.
		htmlFileWriter.write("cmd='\"" + editorCall + "\"' +file;\n");
		htmlFileWriter.write("WSH=new ActiveXObject(\"WScript.Shell\");");
		htmlFileWriter.write("WSH.run(cmd);\n");
		htmlFileWriter.write("}\n");
		htmlFileWriter.write("</SCRIPT>\n");
		htmlFileWriter.write("<SCRIPT type=\"text/javascript\">\n");
		htmlFileWriter.write("function openGdx(file,line){\n");
		htmlFileWriter.write("cmd='\"" + gamsIDE + "\"' +file;\n");
		htmlFileWriter.write("WSH=new ActiveXObject(\"WScript.Shell\");");
		htmlFileWriter.write("WSH.run(cmd);\n");
		htmlFileWriter.write("}\n");
		htmlFileWriter.write("</SCRIPT>\n");
		htmlFileWriter
				.write("<script type=\"text/javascript\">\nfunction toggle(control){\nvar elem = document.getElementById(control);\nif(elem.style.display == \"none\"){\nelem.style.display = \"block\";\n}else{\nelem.style.display = \"none\";\n}\n}</script>\n");
		htmlFileWriter.write("<div style=\"font-family:Arial \">\n");
		htmlFileWriter.write("<H2 style=\"color:blue\">GGIG batch execution report</H2>");
		htmlFileWriter.write("<TABLE BORDER='1' CELLPADDING='8' CELLSPACING='0' WIDTH='100%'>\n");
		htmlFileWriter.write("<TR><TD>Runs are generated from <TD><H2>" + filename + "\n");
		// df is an instance field and is already initialised here, even though it is declared
		// further down.
		htmlFileWriter.write("<TR><TD>at <TD><H3>" + df.format(startDate) + "\n");
		htmlFileWriter.write("</TABLE><BR>\n");
		// This column order must match the cells written in generateBatchEntryGR: workstep, task,
		// user, dirs, settings, options, times, rc, listing.
		htmlFileWriter.write("<TABLE BORDER='1' CELLPADDING='8' CELLSPACING='0' WIDTH='100%'>"
				+ "<TR style=\"font-style:italic;font-size:0.9em\">"
				+ "<TD>Workstep<TD>Task<TD>User<TD>Directories: work<BR>result<BR>dat<BR>restart"
				+ "<TD>Settings<TD>Gams options<TD>Started<Br>Ended<BR>Time used<TD>RC<TD>Listing<BR>GdxDiff\n");
		htmlFileWriter.flush();
	}

	SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yy HH:mm:ss");

	protected void addComments(String[] comments) throws IOException {
		openWriter();
		// colspan 20 exceeds the nine columns, so the row spans the full table width.
		htmlFileWriter.write("<TR style=\"font-size:1.0em;color:blue\"><TD colspan=20>");
		String s;
		int iComment = 0;
		for (String comment : comments) {
			s = comment;
			// the last comment gets no line break
			if (iComment++ != comments.length - 1) {
				htmlFileWriter.write(s + "<BR>\n");
			} else {
				htmlFileWriter.write(s + "\n");
			}
		}
		htmlFileWriter.flush();
	}

	/**
	 * These fields carry the current run from generateBatchEntry or generateBatchEntryR into
	 * generateBatchEntryGR. They keep the last run's values until overwritten.
	 */
	String WD = "";
	String Mode = "";
	String Options = "";
	long time = 0;
	Date date_ = null;
	int ID = 0;
	int s_id = 0;
	String OutputDir = "";

	protected void addError(String error) throws IOException {
		openWriter();
		htmlFileWriter.write("<TR style=\"font-size:1.0em;color:red\"><TD colspan=20>" + error + "\n");
		htmlFileWriter.flush();
	}

	protected void generateBatchEntryR(AgpCapriIniFile iniFile, RStarter r, String gdxDiffLines, int rc) throws IOException {

		WD = r.getWorkDir();
		Mode = r.getMode();
		// With OutputDir "no", ID 3 and s_id 7, the listing link becomes "no" + separator +
		// "3_7.lst".
		Options = "no";
		time = r.getDate().getTime();
		date_ = r.getDate();
		ID = r.getId();
		OutputDir = "no";
		// s_id is read from the class, not from the instance r.
		s_id = RStarter.s_id;

		generateBatchEntryGR(iniFile, gdxDiffLines, rc);
	}

	protected void generateBatchEntry(AgpCapriIniFile iniFile, GamsStarter g, String gdxDiffLines, int rc) throws IOException {

		WD = g.getWorkDir();
		Mode = g.getMode();
		Options = g.getGamsOptions();
		time = g.getDate().getTime();
		date_ = g.getDate();
		ID = g.getId();
		OutputDir = g.getOutputDir();
		s_id = GamsStarter.s_id;

		generateBatchEntryGR(iniFile, gdxDiffLines, rc);
	}

	private int iToggle = 0;
	private ComponentParser componentParser;

	/**
	 * Generates one entry of the batch process.
	 * 
	 * @param gdxDiffLines
	 * @param rc
	 * @throws IOException
	 */
	protected void generateBatchEntryGR(AgpCapriIniFile iniFile, String gdxDiffLines, int rc) throws IOException {

		openWriter();

		// Without a prior openHtml the writer stays null and nothing is written.
		if (htmlFileWriter == null)
			return;
		if (rc == 0) {
			htmlFileWriter.write("<TR style=\"font-size:0.8em\">");
		} else {
			htmlFileWriter.write("<TR style=\"font-size:0.8em;color:red\">");
		}
		htmlFileWriter.write("<TD>" + iniFile.getProperty("curWorkstep") + "\n");
		htmlFileWriter.write("<TD>" + iniFile.getProperty("curTask") + "\n");
		// userName must be set. The value "undefined" leaves the cell empty.
		if (iniFile.getProperty("userName").equals("undefined")) {
			htmlFileWriter.write("<TD>\n");
		} else {
			htmlFileWriter.write("<TD>" + iniFile.getProperty("userName") + "\n");
		}
		String resDir = iniFile.getProperty("resDir");
		if (resDir == null) {
			resDir = " - ";
		}
		String datDir = iniFile.getProperty("datDir");
		if (datDir == null) {
			datDir = " - ";
		}
		String restartDir = iniFile.getProperty("restartDir");
		if (restartDir == null) {
			restartDir = " - ";
		}

		htmlFileWriter.write("<TD>" + WD + "<BR>" + resDir + "<BR>" + datDir + "<BR>" + restartDir + "\n");

		htmlFileWriter.write("<TD>");

		String batchName = iniFile.getProperty("batchname");
		if (batchName != null && !batchName.isEmpty()) {
			htmlFileWriter.write(batchName+"<br/>\n");
		}

		if (!settings.isEmpty()) {
			String style = "block";
			if (hideSettingsFromBatch) {
				style = "none";
			}
			// The link and the div get the same id: iToggle is read before the post-increment. For
			// example 0 for both, then iToggle becomes 1. Ids stay unique across all entries in
			// the file.
			htmlFileWriter.write(
					"<b>Updated settings</b><a href=\"javascript:toggle('" + iToggle + "')\">(click to show/hide)</a>"
							+ "<br/><div id=\"" + iToggle++ + "\" style=\"display:" + style + "\">");
			// Settings from addSetting accumulate and appear in every entry until clearSettings is
			// called.
			for (String s : settings) {
				htmlFileWriter.write(s+"<br/>");
			}
			htmlFileWriter.write("</div>");
		}
		
		String style = "block";
		if (hideSettingsInUse) {
			style = "none";
		}
		htmlFileWriter.write(
				"<b>All settings in use</b><a href=\"javascript:toggle('" + iToggle + "')\">(click to show/hide)</a>"
						+ "<br/><div id=\"" + iToggle++ + "\" style=\"display:" + style + "\">");
		IncludeFileGenerator.generateMeta(htmlFileWriter,"","<br/>", iniFile, componentParser);
		htmlFileWriter.write("</div></TD>");
		

		// Puts each option on its own line. For example "--a=1 --b=2" becomes "</br>--a=1
		// </br>--b=2".
		String gamsOptions = Options.replaceAll("--", "</br>--");
		htmlFileWriter.write("<TD>" + Mode + "<br/>" + gamsOptions);

		Date curDate = Calendar.getInstance().getTime();
		// calculate timing:
		long diff = (curDate.getTime() - time) / 1000;
		int minutes = (int) diff / 60;
		int seconds = (int) (diff - minutes * 60);
		htmlFileWriter.write("<TD>" + df.format(date_) + "<BR>"
				+ df.format(Calendar.getInstance().getTime()) + "<BR>" + minutes + " min and " + seconds + " secs");

		htmlFileWriter.write("<TD>" + rc + "\n");

		String listingFile = OutputDir + File.separator + ID + "_" + s_id + ".lst";
		// Backslashes are doubled for the JavaScript string literal in onClick. For example C:\x
		// becomes C:\\x.
		String doubleSlashes = listingFile.replace("\\", "\\\\");

		htmlFileWriter.write("<TD><A href=\"#\" onClick=\"return edit('" + doubleSlashes + "',1);\">" + listingFile + "</A>");

		// gdxDiffLines must not be null. Empty means no diff link.
		if (!gdxDiffLines.isEmpty()) {
			// generate a link to load the gdx diff file

			String gdxdiffFile = OutputDir + File.separator + "diff_" + ID + ".gdx";
			doubleSlashes = gdxdiffFile.replace("\\", "\\\\");
			htmlFileWriter.write("<br/><A href=\"#\" onClick=\"return openGdx('" + doubleSlashes + "',1);\">" + gdxdiffFile
					+ "</A><BR>" + gdxDiffLines);
		}

		htmlFileWriter.flush();
	}

	/**
	 * Generates the footer of the HTML-Log file.
	 * 
	 * @throws IOException
	 */
	protected void generateHTMLFooter() throws IOException {
		htmlFileWriter.write("</TABLE>\n");
		// For example 3725 s gives 1 hour, 2 minutes and 5 seconds.
		long diff = (Calendar.getInstance().getTime().getTime() - startDate.getTime()) / 1000;
		int hours = (int) (diff / 3600);
		int minutes = ((int) (diff - hours * 3600)) / 60;
		int seconds = (int) (diff - hours * 3600 - minutes * 60);
		htmlFileWriter.write("<BR></TABLE>" + "<TR><TD>Total time needed <TD>" + hours + " hours, " + minutes
				+ " minutes and " + seconds + " seconds\n");
		htmlFileWriter.write("</div>\n");

		htmlFileWriter.write("</BODY></HTML>\n");
		// After this the writer cannot be written to. Only a new openHtml followed by openWriter
		// creates another.
		htmlFileWriter.close();
	}

	/**
	 * True as soon as a writer was ever created, even after the footer closed it.
	 */
	public boolean isOpen() {
		if (htmlFileWriter != null) {
			return true;
		}
		return false;
	}

	public void setEditorCall(String editorCall) {
		// Doubled because the value is embedded in a JavaScript string in the header.
		this.editorCall = editorCall.replace("\\", "\\\\");
	}

	public void setComponentParser(ComponentParser componentParser) {
		this.componentParser = componentParser;
	}

	/**
	 * Allows to set the way the used settings are shown in the report.
	 * Available settings: 
	 * "all"- sets 'all settings in use' and 'updated settings in batch file' to hideSettings=true
	 * "none"- sets 'all settings in use' and 'updated settings in batch file' to hideSettings=false
	 * "use"- sets 'all settings in use' to hideSettings=true
	 * "batch"- sets 'updated settings in batch file' to hideSettings=true
	 * @param setting
	 */
	public void setHideSettings(String setting) {
		// The checks run in order. "all" and "none" set both flags; "use" and "batch" can only
		// hide. For example "none,batch" shows the settings in use and hides the batch settings.
		// Matching is by substring.
		if (setting.toLowerCase().contains("all")) {
			hideSettingsFromBatch = true;
			hideSettingsInUse = true;
		}
		if (setting.toLowerCase().contains("none")) {
			hideSettingsFromBatch = false;
			hideSettingsInUse = false;
		}
		if (setting.toLowerCase().contains("use")) {
			hideSettingsInUse = true;
		}
		if (setting.toLowerCase().contains("batch")) {
			hideSettingsFromBatch = true;
		}
		
	}

	public void addSetting(String keyWord, String setting) {
		settings.add(keyWord + " = " + setting);
	}

	public void clearSettings() {
		settings.clear();
	}

	public void setGamsIDE(String gamsIDE) {
		this.gamsIDE = gamsIDE.replace("\\","\\\\");
	}
}
