/*
 * Groups GAMS source files and the symbols they declare or use under one module name. addFile adds
 * each new non-empty file's code characters, comment characters and lines to running totals.
 * addIdDeclr and addIdUsed keep the declared and used maps apart by symbol name. The symbol
 * counters are recomputed by scanning these maps each time their getter is called. Modules sort by
 * name.
 */
package de.brisavia.builddoc;

import de.brisavia.GUIElements.AgpConsoleArea;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class GamsModule implements Comparable<GamsModule> {

	/**
	 * Name of this module
	 */
	private String name;

	/**
	 * some counting members, always up-to-date
	 */
	private int nCodeChars;
	private int nCommentChars;
	private int nFileLines;

	/**
	 * counters for declared and used symbols, refreshed by their getters
	 */
	private int nIdsDeclrWithDes;
	private int nIdsDeclrWithDomains;
	private int nIdsDeclrDomainChecked;
	private int nIdsUsedWithDes;
	private int nIdsUsedWithDomains;
	private int nIdsUsedDomainChecked;

	/**
	 * description file of this module (modules\<name>.txt), if present
	 */
	private GamsSourceFile moduleFile;
	public GamsModule(String name, String modelDir, AgpConsoleArea agpConsoleArea) {
		this.name = name;
		// The description file sits in a modules directory beside modelDir, joined with
		// backslashes; e.g. modelDir "C:\m\model" and name "core" give
		// "C:\m\model\..\modules\core.txt". If it is absent, moduleFile stays null.
		String fileName = modelDir+"\\..\\modules\\"+name + ".txt";
		File f = new File(fileName);
		if (f.exists()){
			this.moduleFile = new GamsSourceFile(name, fileName, agpConsoleArea, true);
		}
	}

	/**
	 * list of all files that are grouped in this module
	 */

	private HashMap<String, GamsSourceFile> files = new HashMap<String, GamsSourceFile>();

	public Iterable<GamsSourceFile> getFiles() {
		return files.values();
	}

	public ArrayList<String>  getIncludedFiles(){

		ArrayList<String> includedFiles = new ArrayList<String>();
		// Includes keep the order first met while iterating the file map; a repeated include
		// string is dropped by a linear contains check.
		for (GamsSourceFile curFile : files.values()) {
			for (String curInclude : curFile.getIncludes()) {
				if (!includedFiles.contains(curInclude)) {
					includedFiles.add(curInclude);
				}
			}
		}

		return includedFiles;
	}
	/**
	 * lists of all symbols that are defined in this module and symbols
	 * used but not defined in this module
	 */
	private HashMap<String, GamsObject> idsDeclr = new HashMap<String, GamsObject>();
	private HashMap<String, GamsObject> idsUsed = new HashMap<String, GamsObject>();

	public Iterable<GamsObject> getSymbolsDeclr() {
		return idsDeclr.values();
	}
	public Iterable<GamsObject> getSymbolsUsed() {
		return idsUsed.values();
	}

	public int getNFiles(){
		return files.values().size();
	}
	public int getNIdsDeclr(){
		return idsDeclr.values().size();
	}
	public int getNIdsUsed(){
		return idsUsed.values().size();
	}

	public void addFile(GamsSourceFile file) {
		// Files with no code characters are skipped entirely, so they neither appear in the module
		// nor change its totals.
		if (file.getNCodeChars() == 0) {
			return;
		}
		// Keyed by file name, so a second file with the same name changes nothing and the totals
		// count each file once.
		if (!files.containsKey(file.getFileName())) {
			files.put(file.getFileName(), file);
			this.nCodeChars += file.getNCodeChars();
			this.nCommentChars += file.getNCommentChars();
			this.nFileLines += file.getFileLines();
		}
	}

	public void addIdDeclr(GamsObject o) {
		if (!idsDeclr.containsKey(o.getName())) {
			idsDeclr.put(o.getName(), o);
			// Declaring a symbol drops it from the used map, so a symbol is never listed as both
			// declared and used.
			idsUsed.remove(o.getName());
		}
	}

	public void addIdUsed(GamsObject o) {
		// A symbol that is already declared here is never stored as used. A symbol stored as used
		// before it is declared is removed from the used map when declared.
		if (!idsDeclr.containsKey(o.getName()) && !idsUsed.containsKey(o.getName())) {
			idsUsed.put(o.getName(), o);
		}
	}
	public String getName() {
		return name;
	}

	protected int getNCodeChars() {
		return nCodeChars;
	}
	protected int getNCommentChars() {
		return nCommentChars;
	}

	protected int getNFileLines() {
		return nFileLines;
	}

	protected int getNIdsDeclrWithDes() {
		nIdsDeclrWithDes = 0;
		// A Function counts as described whatever its description text is.
		for (GamsObject o : idsDeclr.values())
			if (!o.getDes().isEmpty() || o.getType() == GamsType.Function.ordinal())
				nIdsDeclrWithDes++;
		return nIdsDeclrWithDes;
	}
	protected int getNIdsUsedWithDes() {
		nIdsUsedWithDes = 0;
		for (GamsObject o : idsUsed.values())
			if (!o.getDes().isEmpty())
				nIdsUsedWithDes++;
		return nIdsUsedWithDes;
	}
	protected int getNIdsDeclrWithDomains() {
		nIdsDeclrWithDomains = 0;
		nIdsDeclrDomainChecked = 0;

		for (GamsObject o : idsDeclr.values()){
			if (o.getDomains() != null){
				// Counts dimensions, not symbols: a declared symbol with 3 domains adds 3, and
				// also adds 3 to the checked count if no domain contains "*". Symbols with null
				// domains add nothing.
				nIdsDeclrWithDomains += o.getNDim();
				if (o.isDomainChecked()) {
					nIdsDeclrDomainChecked += o.getNDim();
				}
			}
		}
		return nIdsDeclrWithDomains;
	}

	protected int getNIdsUsedWithDomains() {
		nIdsUsedWithDomains = 0;
		nIdsUsedDomainChecked = 0;

		for (GamsObject o : idsUsed.values()){
			if (o.getDomains() != null){
				nIdsUsedWithDomains += o.getNDim();
				// For used symbols the checked part is nDim minus the unchecked dimensions; e.g. 3
				// dimensions with 1 unchecked add 2.
				nIdsUsedDomainChecked += o.getNDim() - o.getNDimUnChecked();
			}
		}
		return nIdsUsedWithDomains;
	}

	protected int getNIdsDeclrDomainChecked() {
		// The checked count is only refreshed as a side effect of the full scan, so that scan runs
		// first.
		getNIdsDeclrWithDomains();
		return nIdsDeclrDomainChecked;
	}

	protected int getNIdsUsedDomainChecked() {
		getNIdsUsedWithDomains();
		return nIdsUsedDomainChecked;
	}
	protected GamsSourceFile getModuleFile() {
		return moduleFile;
	}
	public int compareTo(GamsModule o) {
		return (this.name.compareTo(o.getName()));
	}

}
