package de.brisavia.builddoc;

import de.brisavia.GUIElements.AgpConsoleArea;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusType;

public class GamsSourceFile extends GamsObject {

	/**
	 * a GAMS source file, its lines and the symbols and includes it refers to
	 */

	private String fileName;
	private File file;

	private int nCodeChars;
	private int nCommentChars;

	/**
	 * Constructor transfers name and fileName and optionally parses the file if exists
	 */

	public GamsSourceFile(String name, String fileName, AgpConsoleArea agpConsoleArea, boolean parse) {

		super(name, GamsType.SourceFile);
		this.file = new File(fileName);
		this.fileName = fileName;
		// Any path containing "gdx", directory names included, is never parsed. Lines stay empty
		// and both counts stay 0.
		if (fileName.contains("gdx")) {
			return;
		}
		if (parse) {
			parse(fileName, agpConsoleArea);
		}
	}


	/**
	 * the lines of the file as read by parse()
	 */
	private ArrayList<String> lines = new ArrayList<String>(1000);
	public ArrayList<String>  getTags(int startLine){
		ArrayList<String>  tags = new ArrayList<String>();
		// startLine is 1-based and endLine is the index of the line above it. For startLine below
		// 2 it is negative and no tags are found.
		int endLine = Math.min(startLine-2, lines.size()-1);
		int firstLine;
		// Walks upward while lines are non-empty, start with '*' and hold no "@start".
		for (firstLine = endLine; firstLine >= 0; firstLine--){
			String s = lines.get(firstLine);
			if (s.length() == 0
					|| s.contains("@start")
					|| !s.substring(0, 1).equals("*")){
				break;
			}
		}
		firstLine++;
		String curTag = "";
		// Reads from the second line of the block up to but excluding endLine. For startLine 10
		// with comments at indices 5..8, indices 6..7 are read.
		for (int iLine = Math.max(0, firstLine+1); iLine < endLine; iLine ++){
			String curLine = lines.get(iLine);
			// A line with '@' starts a new tag at the '@'. Other lines are appended without a
			// separator after their first character is dropped.
			if (curLine.contains("@")){
				if (!curTag.isEmpty())
					tags.add(curTag.trim());
				int pos = curLine.indexOf("@");
				curTag = curLine.substring(pos).trim();
			} else {
				curTag += curLine.substring(1);
			}

		}

		if (!curTag.isEmpty())
			tags.add(curTag.trim());
		return (tags);
	}


	/**
	 * the comment lines at the head of the file, collected as taglets by parse()
	 */

	private Doclet headerDoclet = new Doclet();
	public Doclet getHeaderDoclet() {
		return headerDoclet;
	}

	private String removeAllStars(String in){

		return (in.replace("*", ""));
	}

	/**
	 * called by the constructor only, some members are filled here
	 */
	private void parse(String name, AgpConsoleArea agpConsoleArea) {

		Boolean storeTags = true;
		Boolean isOntext = false;
		nCodeChars = 0;
		nCommentChars = 0;

		try {
			if (!file.exists()) {
				return;
			} else {
				if (agpConsoleArea != null)
					agpConsoleArea.newLineOnConsole("parsing " + name);
				BufferedReader br = new BufferedReader(new FileReader(name));
				String s;
				String curTag = "";
				int iLine = 0;
				try {
					while ((s = br.readLine()) != null) {
						lines.add(s); iLine++;
						// Only spaces are removed before counting, and the stars stay in: "* ab c"
						// adds 4 comment characters.
						if (s.startsWith("*"))
							nCommentChars += s.replaceAll(" ", "").length();
						else
							nCodeChars += s.replaceAll(" ", "").length();
						if (storeTags) {
							/**
							 * the header ends at the first code line, a line of stars or dashes,
							 * the end of an ONTEXT block or after 100 lines;
							 * outside ONTEXT blocks stars are removed and lines are trimmed
							 */
							if ((!s.startsWith("*") && !isOntext && !s.trim().isEmpty() && !s.toUpperCase().startsWith("$ONTEXT"))
									|| (s.contains("*********************") && iLine != 1)
									|| (s.contains("---------------------") && iLine != 1)
									|| (s.toUpperCase().startsWith("$OFFTEXT") && isOntext && !(curTag.isEmpty() && headerDoclet.isEmpty()))
									|| lines.size()>100) {
								// A code line ends the header, and star or dash
								// banners only after line 1. Line 101 always ends it. $OFFTEXT
								// ends it only once something was collected. The pending tag is
								// stored once here.
								storeTags = false;
								if (!curTag.isEmpty())
									headerDoclet.addTaglet(curTag);
							} else if (storeTags) {
								if (!isOntext) {
									// Removes every star, not just leading ones: "* a*b" becomes
									// "ab". Lines inside ONTEXT blocks keep stars and spacing.
									s = removeAllStars(s);
									s = s.trim();
								}
								/**
								 * Special treatment for ONTEXT .. OFFTEXT comment blocks
								 */
								if (s.toUpperCase().startsWith("$ONTEXT")) {
									// The $ONTEXT line itself adds nothing to the header.
									isOntext = true;
								} else {
									/*
									 * check for tags and such
									 */
									if (s.contains(":") || s.contains("@")) {
										// A "Status:" line becomes empty: it closes the previous
										// tag and starts an empty one, so the status text is
										// dropped.
										if (s.contains("Status:")) s = "";
										if (!curTag.isEmpty())
											headerDoclet.addTaglet(curTag);
										// "see also" lines become a taglet at once and are never
										// continued.
										if (s.toLowerCase().contains("see also")) {
											headerDoclet.addTaglet(s);
											curTag = "";
										} else {
											curTag = s;
										}
									} else if (!s.isEmpty()) {
										// Continuation lines are joined to the current tag with
										// "<BR>".
										if (!curTag.isEmpty())
											curTag += ("<BR>" + s);
										else
											curTag += s;
									}
								}
							}
						}

					}
					if (agpConsoleArea != null)
						agpConsoleArea.newLineOnConsole(" done\n");

				} catch (IOException e) {
					// On a read error the lines read so far are kept, so the counts cover only
					// those lines.
					System.err.println(name);
					e.printStackTrace();
				}
				lines.trimToSize();
				br.close();

			}
		} catch (Exception e) {
			System.err.println(name);
			e.printStackTrace();
		}
	}


	/**
	 * as there are multiple occurences of gamsobjects to be processed from within this file,
	 * some listings are added/appended to this file's gamsobject
	 */

	// symbols declared in this file
	private CodeReferences declarations = new CodeReferences();
	public void addDeclaration(GamsObject o, String project) {
		declarations.add(o, project);
		addProject(project);
	}

	// symbols defined in this file
	private CodeReferences defines = new CodeReferences();
	public void addDefine(GamsObject o, String project) {
		defines.add(o, project);
		addProject(project);
	}

	// symbols assigned in this file
	private CodeReferences assignments = new CodeReferences();
	public void addAssignment(GamsObject o, String project) {
		assignments.add(o, project);
		addProject(project);
	}

	// symbols referenced in this file
	private CodeReferences references = new CodeReferences();
	public void addReference(GamsObject o, String project){
		references.add(o, project);
		addProject(project);
	}

	private void addIncludeString(GamsSourceFile file, String project, String action, ArrayList<String> includes, int iLine) {
		// Entry format is "name action line project", for example "a.gms include 12 base".
		String include = file.getName() + " " + action + " " + iLine + " " + project;
		for (String s : includes) {
			if (s.equals(include)) {
				return;
			}
		}
		// an entry for the same file and action only gets the project appended
		for (int i = 0; i < includes.size(); i++) {
			String s = includes.get(i);
			if (s.startsWith(file.getName() + " " + action + " ")) {
				includes.set(i, s + " " + project);
				return;
			}
		}
		includes.add(include);
	}


	// files included by this file
	private ArrayList<String> includes = new ArrayList<String>();
	public void addInclude(GamsSourceFile file, String project, String action, int iLine) {
		addIncludeString(file, project, action, includes, iLine);
	}

	// list of parent files that include this file
	private ArrayList<String> includedBy = new ArrayList<String>();
	public void addIncludedBy(GamsSourceFile file, String project, String action, int iLine) {
		addIncludeString(file, project, action, includedBy, iLine);
	}

	public CodeReferences getDeclarations() {
		return declarations;
	}
	public CodeReferences getAssignments(){
		return assignments;
	}
	public CodeReferences getReferences() {
		return references;
	}
	public CodeReferences getDefines() {
		return defines;
	}

	public String getFileName() {
		return fileName;
	}

	/*
	 * the current SVN status of this file
	 */
	private SVNStatus mySVNStatus = null;
	public SVNStatus getSVNStatus(){
		return mySVNStatus;
	}
	public void setSVNStatus(SVNStatus status){
		mySVNStatus = status;
	}
	public String getSVNPathChangeType(){
		String pathChangeType = "";
		// Needs setSVNStatus first. Contents statuses not listed here give an empty string.
		SVNStatusType contentsStatus = mySVNStatus.getContentsStatus();
		if (contentsStatus == SVNStatusType.STATUS_MODIFIED){
			pathChangeType = "Modified";
		} else if (contentsStatus == SVNStatusType.STATUS_CONFLICTED){
			pathChangeType = "Conflicting";
		} else if (contentsStatus == SVNStatusType.STATUS_DELETED){
			pathChangeType = "Deleted";
		} else if (contentsStatus == SVNStatusType.STATUS_ADDED){
			pathChangeType = "Added";
		} else if (contentsStatus == SVNStatusType.STATUS_UNVERSIONED){
			pathChangeType = "not under version control";
		} else if (contentsStatus == SVNStatusType.STATUS_EXTERNAL){
			pathChangeType = "eXternal definitio use";
		} else if (contentsStatus == SVNStatusType.STATUS_IGNORED){
			pathChangeType = "Ignored";
		} else if (contentsStatus == SVNStatusType.STATUS_MISSING || contentsStatus == SVNStatusType.STATUS_INCOMPLETE){
			pathChangeType = "Under version control, but missing or somehow incomplete";
		} else if (contentsStatus == SVNStatusType.STATUS_OBSTRUCTED){
			pathChangeType = "Conflicting kind of object";
		} else if (contentsStatus == SVNStatusType.STATUS_REPLACED){
			pathChangeType = "Replaced";
		} else if (contentsStatus == SVNStatusType.STATUS_NONE || contentsStatus == SVNStatusType.STATUS_NORMAL){
			pathChangeType = "Normal";
		}
		return pathChangeType;
	}

	public String getSVNRemoteStatus(){
		String remoteStatus = null;
		// Returns null when both remote statuses are NONE; any other remote status gives "out of
		// date".
		if (mySVNStatus.getRemotePropertiesStatus() == SVNStatusType.STATUS_NONE && mySVNStatus.getRemoteContentsStatus() == SVNStatusType.STATUS_NONE){
			return remoteStatus;
		}
		remoteStatus = "out of date";
		return remoteStatus;
	}
	/**
	 * This is 0 when the file was not parsed.
	 */
	public int getFileLines(){
		return (lines.size());
	}
	public String getFileLine(int iLine) {
		// iLine is a 0-based index; past the end this returns null.
		if (iLine<lines.size()) {
			return (lines.get(iLine));
		} else {
			return null;
		}
	}

	public ArrayList<String> getIncludedBy(){
		return (includedBy);
	}
	public ArrayList<String> getIncludes(){
		return (includes);
	}

	public File getFile(){
		return (this.file);
	}

	public int getNCodeChars(){
		return (nCodeChars);
	}
	public int getNCommentChars(){
		return (nCommentChars);
	}


}
