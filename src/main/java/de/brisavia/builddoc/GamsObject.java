package de.brisavia.builddoc;

import java.util.ArrayList;

/**
 * super class for reading, storing and rendering data for various objects in gams code
 *
 * e.g., files, sets, parameter, variables, equations, models
 */

public class GamsObject implements Comparable<GamsObject> {

	public GamsObject(String name, GamsType curType) {
		this.name = name;
		this.myGamsType = curType;

	}

	/**
	 * in which project(s) is this object used within the directory tree
	 */
	private ArrayList<String> projects = new ArrayList<String>(2);

	/**
	 * Keeps projects distinct, in first-seen order.
	 */
	protected void addProject(String project) {
		for (String cur : projects) {
			if (cur.equals(project)) {
				return;
			}
		}
		projects.add(project);
	}

	public ArrayList<String> getProjects() {
		return projects;
	}

	/**
	 * links to other objects that are used as domains
	 */
	private ArrayList<GamsObject> domainUse = new ArrayList<GamsObject>();

	public void addDomainUse(GamsObject o) {
		// A symbol is never its own domain. Duplicates are found by reference, since no equals is
		// defined here.
		if (o.getName().equals(this.name))
			return;
		if (!domainUse.contains(o))
			domainUse.add(o);
		return;
	}

	public ArrayList<GamsObject> getDomainUse() {
		return domainUse;
	}

	/**
	 * true if no domain is '*'; sets and models without domains count as checked
	 */
	public boolean isDomainChecked() {
		if (domains == null) {
			if (myGamsType.equals(GamsType.Set) || myGamsType.equals(GamsType.Model)) {
				return true;
			}
			return false;
		}
		for (String d : domains) {
			// Any domain containing '*' anywhere fails the check. A non-null empty array passes.
			if (d.contains("*")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * list of file and line numbers for definitions
	 */
	private CodeReferences gamsFileDefines = new CodeReferences();

	public void addDefine(GamsSourceFile newFile, int line, String project) {
		gamsFileDefines.add(newFile, project, line);
		addProject(project);
	}

	public CodeReferences getFileDefines() {
		return gamsFileDefines;
	}

	/**
	 * list of file and line numbers for declarations
	 */
	private CodeReferences gamsFileDeclares = new CodeReferences();

	public void addDeclare(GamsSourceFile newFile, int line, String project) {
		gamsFileDeclares.add(newFile, project, line);
		addProject(project);
	}

	public CodeReferences getFileDeclares() {
		return gamsFileDeclares;
	}
	/**
	 * list of file and line numbers
	 */
	private CodeReferences gamsFileRefs = new CodeReferences();

	public void addRef(GamsSourceFile newFile, int line, String project) {
		gamsFileRefs.addFirst(newFile, project, line);
		addProject(project);
	}

	public CodeReferences getFileRefs() {
		return gamsFileRefs;
	}

	private CodeReferences gamsFileAssigns = new CodeReferences();

	public void addAssign(GamsSourceFile newFile, int line, String project) {
		gamsFileAssigns.addFirst(newFile, project, line);
		addProject(project);
	}

	public CodeReferences getFileAssigns() {
		return gamsFileAssigns;
	}

	private String name;
	public String getName() {
		return name;
	}

	private GamsType myGamsType;

	public String getTypeString() {
		return (myGamsType.toString());
	}
	public int getType(){

		// The ordinal follows the declaration order in GamsType, and GamsModule compares against
		// it.
		return (myGamsType.ordinal());
	}
	public GamsType getGamsType(){
		return (myGamsType);
	}
	private String des = "";
	public String getDes() {
		// Functions ignore setDes and always report "function".
		if (myGamsType.equals(GamsType.Function))
			return "function";
		else
			return des;
	}
	public void setDes(String newDes){
		des = newDes;
		// Strips backslashes and single quotes, so "it's a\b" becomes "its ab".
		des = des.replace("\\", "");
		des = des.replace("'", "");
	}
	private int nDim = 0;
	public int getNDim(){
		return nDim;
	}
	public void setNDim(int dim){
		nDim = dim;
	}
	/**
	 * Null means no domain list was set. For isDomainChecked this differs from an empty array.
	 */
	private String[] domains = null;

	public String[] getDomains(){
		return domains;
	}
	public void setDomains(String[] domains){
		this.domains = domains;
	}

	/**
	 * Ordered by name, the same way as GamsModule.
	 */
	public int compareTo(GamsObject o) {
		return (this.name.compareTo(o.getName()));
	}

	/**
	 * number of domains that are not specifically identified
	 */
	private int nDimUnChecked = 0;

	public void setNDimUnChecked(int nDimUnChecked) {
		this.nDimUnChecked = nDimUnChecked;
	}

	protected int getNDimUnChecked() {
		return nDimUnChecked;
	}



}
