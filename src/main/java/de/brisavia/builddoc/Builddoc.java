/*
 * Reads GAMS reference and expand files into one shared model of source files, symbols and
 * modules, then writes that model as linked HTML pages. The setters configure a run.
 * generateDocFromReferenceFiles then reads, for each reference file, its expand file before the
 * reference file itself. It puts every file into a module and records each symbol's declaring
 * modules before its using ones. It fetches SVN status if asked and finally writes the index,
 * file, module and symbol pages. The maps parents, ids, files, modules and moduleOf are filled
 * while reading and only read while writing.
 */
package de.brisavia.builddoc;

import de.brisavia.GUIElements.AgpConsoleArea;
import de.brisavia.snvkit.AgpSvnClient;
import de.brisavia.utils.AgpCapriIniFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusClient;

/**
 * Builds the documentation model of a GAMS model (source files, modules and symbols) from the
 * reference file (rf=) and expand file (ef=) of its runs and writes it as linked HTML pages:
 * index.html and one page per source file, module and symbol.
 * <p>
 * Reference file (.ref): a title line, then one line per reference, fields separated by blanks:
 * <pre>refNo symNo name TYPE kind globalLine line column level fileNo fileName</pre>
 * with TYPE one of SET PARAM VAR EQU MODEL ACRNM FILE FUNCT and kind one of declared defined
 * assigned impl-asn control ref; after them the symbol table, one line per symbol:
 * <pre>symNo name typeNo TYPE dim nElements domainSymNo_1 .. domainSymNo_dim explanatory text</pre>
 * where domain 0 stands for the universe *.
 * <p>
 * Expand file (.exp, same stem): the include file summary of the run, one line per file:
 * <pre>seq globalLine TYPE parentSeq localLine fileName</pre>
 * TYPE is INPUT for the main file (parent 0), else INCLUDE, BATINCLUDE, IF EXIST, GDXIN ...
 * <p>
 * File names that are not absolute are taken relative to the root source dir. The name of the
 * reference file without extension is the project of its references.
 */
public class Builddoc {

	/**
	 * Groups are 1 symbol number, 2 name, 3 type, 4 kind, 5 local line and 6 file name. The file
	 * name takes the rest of the line, so it may contain blanks. The match ignores case, so the
	 * kind is lowercased before dispatch.
	 */
	private static final Pattern REF = Pattern.compile("\\s*\\d+\\s+(\\d+)\\s+(\\S+)\\s+(\\S+)\\s+"
			+ "(declared|defined|assigned|impl-asn|control|ref)\\s+\\d+\\s+(\\d+)\\s+\\d+\\s+\\d+\\s+\\d+\\s+(.+)",
			Pattern.CASE_INSENSITIVE);
	/**
	 * Groups are 1 symbol number, 2 name, 3 type, 4 dimension and 5 the domain numbers followed by
	 * the explanatory text. Group 5 is split later, once the dimension is known.
	 */
	private static final Pattern SYM = Pattern.compile("\\s*(\\d+)\\s+(\\S+)\\s+\\d+\\s+([A-Za-z]+)\\s+(\\d+)\\s+\\d+(.*)");
	/**
	 * Groups are 1 sequence number, 2 type, 3 parent sequence, 4 line in the parent and 5 file
	 * name. The type is matched lazily up to the next blank-separated number, so a two-word type
	 * such as IF EXIST stays whole.
	 */
	private static final Pattern EXP = Pattern.compile("\\s*(\\d+)\\s+\\d+\\s+(\\D+?)\\s+(\\d+)\\s+(\\d+)\\s+(.+)");
	private static final String STYLE = "<style>body{font-family:sans-serif} table{border-collapse:collapse}"
			+ " th,td{border:1px solid #ccc;padding:2px 6px;text-align:left;vertical-align:top} th{background:#eee}</style>";

	/**
	 * Used only to build the SVN status client.
	 */
	private AgpCapriIniFile ini;
	/**
	 * Empty means file names are used as they appear in the run files.
	 */
	private String rootSourceDir = "";
	private String htmlOutputDir;
	private boolean showSVNInfo;
	private boolean htmlOutput = true;
	/** the only caller that sets it switches it off; set element codes and texts are not read */
	private boolean useGdx;
	private String editorCall;
	private AgpConsoleArea agpConsoleArea;
	/**
	 * Path suffixes, matched ignoring case and separator style; the empty array excludes nothing.
	 */
	private String[] excludedFiles = new String[0];

	/** the main (INPUT) file of each project */
	private Vector<GamsSourceFile> parents = new Vector<GamsSourceFile>();
	/** symbols by lower-case name */
	private HashMap<String, GamsObject> ids = new HashMap<String, GamsObject>();
	/** source files by path */
	private Map<String, GamsSourceFile> files = new TreeMap<String, GamsSourceFile>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Sorted by module name, which orders the module table of the index.
	 */
	private Map<String, GamsModule> modules = new TreeMap<String, GamsModule>();
	/**
	 * Filled for every file before pages are written; the page writers look modules up here
	 * without a null check.
	 */
	private Map<GamsSourceFile, GamsModule> moduleOf = new HashMap<GamsSourceFile, GamsModule>();
	/** HTML page name of each file, module and symbol */
	private Map<Object, String> pages = new HashMap<Object, String>();
	/**
	 * Page names already handed out, so two objects whose names sanitise alike still get distinct
	 * pages.
	 */
	private Set<String> pageNames = new HashSet<String>();

	public Builddoc(AgpCapriIniFile agpCapriIniFile) {
		ini = agpCapriIniFile;
	}

	public void setRootSourceDir(String dir) {
		rootSourceDir = dir;
	}

	public void setHtmlOutputDir(String dir) {
		htmlOutputDir = dir;
	}

	public void setShowSVNInfo(boolean show) {
		showSVNInfo = show;
	}

	public void setEditorCall(String editor) {
		editorCall = editor;
	}

	public void setAgpConsoleArea(AgpConsoleArea console) {
		agpConsoleArea = console;
	}

	/** files whose path ends with one of these (relative to the root source dir) are left out */
	public void setFilesIncludesFromIncludeTreeView(String[] excluded) {
		excludedFiles = excluded;
	}

	public void setHtmlOutput(boolean html) {
		htmlOutput = html;
	}

	public void setUseGdx(boolean gdx) {
		useGdx = gdx;
	}

	/**
	 * Returns the live collection, not a copy, as do the two getters below.
	 */
	public Vector<GamsSourceFile> getParents() {
		return parents;
	}

	public HashMap<String, GamsObject> getIds() {
		return ids;
	}

	public Map<String, GamsSourceFile> getFiles() {
		return files;
	}

	/**
	 * Without a console, progress messages are dropped.
	 */
	private void report(String s) {
		if (agpConsoleArea != null)
			agpConsoleArea.newLineOnConsole(s + "\n");
	}

	/**
	 * Reads the given reference files with their expand files and, if HTML output is on, writes the
	 * pages into the HTML output dir.
	 */
	public void generateDocFromReferenceFiles(String[] refFiles) throws Exception {
		// Checked before any file is read, so a missing output dir stops the run at once.
		if (htmlOutput && (htmlOutputDir == null || !new File(htmlOutputDir).isDirectory()))
			throw new Exception("HTML output directory " + htmlOutputDir + " does not exist");
		for (String refFile : refFiles) {
			// Strips only an extension in the last path segment. C:\run\capmod.ref gives stem
			// C:\run\capmod and project capmod, while a name without an extension is kept whole.
			String stem = refFile.replaceFirst("\\.[^.\\\\/]*$", "");
			String project = new File(stem).getName();
			File exp = new File(stem + ".exp");
			// Snapshot of the main-file count; if the expand file adds none, the reference file
			// supplies the main file.
			int nParents = parents.size();
			if (exp.exists())
				readExpandFile(exp, project);
			// without a main file from the expand file, the file of the first reference is taken
			readReferenceFile(new File(refFile), project, parents.size() == nParents);
		}
		// Needs at least one main file; the directory of the first one is handed to every module.
		String modelDir = parents.get(0).getFile().getAbsoluteFile().getParent();
		for (GamsSourceFile f : files.values()) {
			Taglet t = f.getHeaderDoclet().getModuleTaglet();
			// The module name is the content of the header's module taglet if it is non-empty,
			// else the file's directory name, so feed/x.gms without that taglet joins module feed.
			String name = t != null && !t.getContent().isEmpty() ? t.getContent()
					: f.getFile().getAbsoluteFile().getParentFile().getName();
			GamsModule m = modules.get(name);
			if (m == null) {
				m = new GamsModule(name, modelDir, agpConsoleArea);
				modules.put(name, m);
			}
			// Each file joins exactly one module, and moduleOf mirrors that for the lookups below
			// and in the page writers.
			m.addFile(f);
			moduleOf.put(f, m);
		}
		// declarations first, as a module lists a used symbol only if it does not declare it
		for (GamsObject o : ids.values())
			for (CodeReference r : o.getFileDeclares())
				moduleOf.get(r.getGamsObject()).addIdDeclr(o);
		// Definitions, assignments and plain references all count as use; the file of each
		// reference decides which module uses the symbol.
		for (GamsObject o : ids.values())
			for (CodeReferences refs : List.of(o.getFileDefines(), o.getFileAssigns(), o.getFileRefs()))
				for (CodeReference r : refs)
					moduleOf.get(r.getGamsObject()).addIdUsed(o);
		report(files.size() + " files, " + modules.size() + " modules, " + ids.size() + " symbols");
		// Status is fetched before writing because file pages show it only when present.
		if (showSVNInfo)
			querySvnStatus();
		if (htmlOutput)
			writePages();
	}

	/** the source file of a path, created and parsed at its first use; null for excluded files */
	private GamsSourceFile sourceFile(String name) {
		// Relative names are joined to the root; absolute names, or any name when the root is
		// empty, stay as given.
		String path = rootSourceDir.isEmpty() || new File(name).isAbsolute() ? name : new File(rootSourceDir, name).getPath();
		// Exclusion compares lower-case paths with forward slashes, so an excluded
		// include\feed.gms matches C:/Model/Include/feed.gms.
		String norm = path.replace('\\', '/').toLowerCase();
		for (String ex : excludedFiles)
			if (norm.endsWith(ex.replace('\\', '/').toLowerCase()))
				return null;
		// The map ignores case, so two spellings differing only in case share one source file.
		GamsSourceFile f = files.get(path);
		if (f == null) {
			f = new GamsSourceFile(path, path, agpConsoleArea, true);
			files.put(path, f);
		}
		return f;
	}

	private void readExpandFile(File exp, String project) throws IOException {
		report("reading " + exp);
		// Sequence numbers are local to one expand file, so this map lives only for this call.
		Map<String, GamsSourceFile> bySeq = new HashMap<String, GamsSourceFile>();
		for (String line : Files.readAllLines(exp.toPath(), StandardCharsets.ISO_8859_1)) {
			Matcher m = EXP.matcher(line);
			if (!m.matches())
				continue;
			// include levels shown as leading dots in front of a drive letter
			GamsSourceFile file = sourceFile(m.group(5).trim().replaceFirst("^\\.+(?=[A-Za-z]:)", ""));
			// Looked up before the exclusion test. An excluded file is never registered, so files
			// it includes find no parent and are neither linked nor taken as main files.
			GamsSourceFile parent = bySeq.get(m.group(3));
			if (file == null)
				continue;
			bySeq.put(m.group(1), file);
			String action = m.group(2).trim();
			int line2 = Integer.parseInt(m.group(4));
			// The include is recorded on both sides, with the action and the line in the parent.
			if (parent != null) {
				parent.addInclude(file, project, action, line2);
				file.addIncludedBy(parent, project, action, line2);
			} else if (m.group(3).equals("0") && !parents.contains(file)) {
				parents.add(file);
			}
		}
	}

	private GamsObject symbol(String name, String type) {
		// Lookup ignores case, so the first spelling seen names the symbol. A later line with
		// another type returns the existing object unchanged.
		GamsObject o = ids.get(name.toLowerCase());
		if (o != null)
			return o;
		switch (type.toUpperCase()) {
		case "SET": o = new GamsSet(name); break;
		case "PARAM": o = new GamsParameter(name); break;
		case "VAR": o = new GamsVariable(name); break;
		case "EQU": o = new GamsEquation(name); break;
		case "MODEL": o = new GamsModel(name); break;
		case "ACRNM": o = new GamsAcronym(name); break;
		case "FILE": o = new GamsFile(name); break;
		case "FUNCT": o = new GamsFunction(name); break;
		// Types outside this list give null, and callers skip such lines.
		default: return null;
		}
		ids.put(name.toLowerCase(), o);
		return o;
	}

	private void readReferenceFile(File ref, String project, boolean firstFileIsMain) throws Exception {
		report("reading " + ref);
		// Maps this file's symbol numbers to objects; symbol-table domains are given as numbers
		// and are resolved through this map.
		Map<String, GamsObject> bySymNo = new HashMap<String, GamsObject>();
		// Symbol lines are kept and resolved only after the whole file is read, so a domain listed
		// after the symbol that uses it still resolves.
		List<Matcher> symbolLines = new ArrayList<Matcher>();
		int nRefs = 0;
		for (String line : Files.readAllLines(ref.toPath(), StandardCharsets.ISO_8859_1)) {
			Matcher m = REF.matcher(line);
			if (m.matches()) {
				GamsObject o = symbol(m.group(2), m.group(3));
				GamsSourceFile f = sourceFile(m.group(6).trim());
				if (o == null || f == null)
					continue;
				bySymNo.put(m.group(1), o);
				// Only the first accepted reference can make its file the main one.
				if (firstFileIsMain && nRefs == 0 && !parents.contains(f))
					parents.add(f);
				int l = Integer.parseInt(m.group(5));
				// impl-asn counts as an assignment; control and ref both become plain references.
				switch (m.group(4).toLowerCase()) {
				case "declared": o.addDeclare(f, l, project); f.addDeclaration(o, project); break;
				case "defined": o.addDefine(f, l, project); f.addDefine(o, project); break;
				case "assigned":
				case "impl-asn": o.addAssign(f, l, project); f.addAssignment(o, project); break;
				default: o.addRef(f, l, project); f.addReference(o, project);
				}
				nRefs++;
			} else if ((m = SYM.matcher(line)).matches() && symbol(m.group(2), m.group(3)) != null) {
				bySymNo.put(m.group(1), symbol(m.group(2), m.group(3)));
				symbolLines.add(m);
			}
		}
		// A reference file without matching references aborts the whole run, before any module is
		// built.
		if (nRefs == 0)
			throw new Exception("No references found in " + ref + " (run GAMS with rf=)");
		for (Matcher m : symbolLines) {
			GamsObject o = bySymNo.get(m.group(1));
			int dim = Integer.parseInt(m.group(4));
			// The limit dim + 1 keeps the explanatory text, blanks included, as one last element.
			// With dim 2, the text 3 0 Crop yield per ha splits into 3, 0 and Crop yield per ha.
			String[] rest = m.group(5).trim().split("\\s+", dim + 1);
			// With too few numbers for the dimension, the line is skipped and the symbol gets no
			// domains from it.
			if (rest.length < dim)
				continue;
			String[] domains = new String[dim];
			int unChecked = 0;
			for (int d = 0; d < dim; d++) {
				// A number with no symbol in this file, such as 0 for the universe, becomes * and
				// counts as not domain checked. Domains 3 0, with 3 the set r, give (r,*) and one
				// unchecked dimension.
				GamsObject dom = bySymNo.get(rest[d]);
				if (dom == null) {
					domains[d] = "*";
					unChecked++;
				} else {
					domains[d] = dom.getName();
					o.addDomainUse(dom);
					// A set declared over another set is recorded as that set's subset.
					if (o instanceof GamsSet && dom instanceof GamsSet)
						((GamsSet) dom).addSubSet((GamsSet) o);
				}
			}
			o.setNDim(dim);
			o.setDomains(domains);
			o.setNDimUnChecked(unChecked);
			// Without text, the description is left as it was.
			if (rest.length > dim)
				o.setDes(rest[dim]);
		}
	}

	private void querySvnStatus() {
		SVNStatusClient client = new AgpSvnClient().getStatusClient(ini);
		for (GamsSourceFile f : files.values()) {
			if (!f.getFile().exists())
				continue;
			try {
				// The second argument true also asks the repository, giving the remote status
				// shown on file pages.
				f.setSVNStatus(client.doStatus(f.getFile(), true));
			} catch (SVNException e) {
				report("No SVN status: " + e.getMessage());
				// The first failure stops all queries; files not reached keep no status, and their
				// pages omit the SVN row.
				return;
			}
		}
	}

	// ------------------------------------------------------------------ HTML

	private static String esc(String s) {
		// & is replaced first so the entities added next are not escaped again; null gives an
		// empty string.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** taglet content: escaped, with the line breaks that GamsSourceFile put in */
	private static String html(String s) {
		// Only upper-case BR becomes a break: a<BR>b is escaped to a&lt;BR&gt;b and then turned
		// into a<br>b.
		return esc(s).replace("&lt;BR&gt;", "<br>");
	}

	private static String row(String head, String cell) {
		// The head is escaped but the cell is inserted as given, so callers pass text they have
		// already escaped or built as HTML.
		return "<tr><th>" + esc(head) + "</th><td>" + cell + "</td></tr>\n";
	}

	private String rel(GamsSourceFile f) {
		String name = f.getFileName();
		// The root prefix is compared ignoring case and removed with one leading separator. Root
		// C:\capri\gams and file C:\capri\gams\feed\x.gms give feed\x.gms; files outside the root
		// keep their full name.
		if (rootSourceDir.isEmpty() || !name.toLowerCase().startsWith(rootSourceDir.toLowerCase()))
			return name;
		return name.substring(rootSourceDir.length()).replaceFirst("^[\\\\/]", "");
	}

	private String page(Object o) {
		String p = pages.get(o);
		if (p == null) {
			// A name is made once per object, on first request, so every later link and the page
			// itself agree.
			String base = o instanceof GamsModule ? "module_" + ((GamsModule) o).getName()
					: o instanceof GamsSourceFile ? "file_" + rel((GamsSourceFile) o) : "symbol_" + ((GamsObject) o).getName();
			// feed\x.gms becomes file_feed_x_gms.html. A name already taken gets _2, _3 and so on,
			// the suffix going to whichever object is asked for later.
			base = base.toLowerCase().replaceAll("[^a-z0-9_]", "_");
			p = base + ".html";
			for (int i = 2; !pageNames.add(p); i++)
				p = base + "_" + i + ".html";
			pages.put(o, p);
		}
		return p;
	}

	private String link(Object o, String anchor, String text) {
		return "<a href=\"" + page(o) + (anchor == null ? "" : "#" + anchor) + "\">" + esc(text) + "</a>";
	}

	private String link(GamsObject o) {
		// A source file is shown by its root-relative path, any other symbol by its name.
		return link(o, null, o instanceof GamsSourceFile ? rel((GamsSourceFile) o) : o.getName());
	}

	/** links to the file lines of references, "file:line" */
	private String links(CodeReferences refs) {
		StringBuilder sb = new StringBuilder();
		for (CodeReference r : refs) {
			GamsSourceFile f = (GamsSourceFile) r.getGamsObject();
			// Only the first line of each file's reference is linked; the anchor L plus line
			// matches the ids of the source listing on file pages.
			int line = r.getLines().get(0);
			sb.append(sb.length() > 0 ? "<br>" : "").append(link(f, "L" + line, rel(f) + ":" + line));
		}
		return sb.toString();
	}

	private String domains(GamsObject o) {
		if (o.getDomains() == null || o.getDomains().length == 0)
			return "";
		StringBuilder sb = new StringBuilder();
		for (String d : o.getDomains())
			sb.append(sb.length() > 0 ? "," : "(").append(d.equals("*") ? "*" : link(ids.get(d.toLowerCase())));
		return sb.append(")").toString();
	}

	private String taglet(Taglet t) {
		return t == null ? "" : html(t.getContent());
	}

	/** an include entry "file action line projects" with a link to the file, at the line if anchored */
	private String include(String entry, boolean anchored) {
		// The entry starts with a known file's name and a blank, and the first number standing
		// alone in the rest is taken as the line. x.gms INCLUDE 12 capmod links to L12 when
		// anchored.
		for (GamsSourceFile f : files.values())
			if (entry.startsWith(f.getName() + " ")) {
				String rest = entry.substring(f.getName().length() + 1);
				Matcher m = Pattern.compile(" (\\d+)( |$)").matcher(rest);
				return link(f, anchored && m.find() ? "L" + m.group(1) : null, rel(f)) + " " + esc(rest);
			}
		return esc(entry);
	}

	private void write(String name, String title, CharSequence body) throws IOException {
		// Every page except the index links back to it; the title is escaped, the body inserted as
		// built.
		String html = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title>" + STYLE
				+ "</head><body>\n" + (name.equals("index.html") ? "" : "<p><a href=\"index.html\">Index</a></p>\n")
				+ "<h1>" + esc(title) + "</h1>\n" + body + "</body></html>\n";
		// Pages are written as UTF-8, matching the meta charset, whereas the run files are read as
		// ISO-8859-1.
		Files.write(new File(htmlOutputDir, name).toPath(), html.getBytes(StandardCharsets.UTF_8));
	}

	private void writePages() throws IOException {
		report("writing HTML pages into " + htmlOutputDir);
		// Copy sorted by lower-case name, used both for the index table and for the order of
		// symbol pages.
		TreeMap<String, GamsObject> symbols = new TreeMap<String, GamsObject>(ids);
		StringBuilder sb = new StringBuilder("<h2>Projects</h2>\n<table>\n");
		for (GamsSourceFile f : parents)
			sb.append(row(String.join(", ", f.getProjects()), link(f)));
		sb.append("</table>\n<h2>Modules</h2>\n<table>\n<tr><th>Module</th><th>Files</th><th>Lines</th><th>Symbols declared</th><th>Description</th></tr>\n");
		for (GamsModule m : modules.values())
			sb.append("<tr><td>" + link(m, null, m.getName()) + "</td><td>" + m.getNFiles() + "</td><td>" + m.getNFileLines()
					+ "</td><td>" + m.getNIdsDeclr() + "</td><td>"
					+ (m.getModuleFile() == null ? "" : taglet(m.getModuleFile().getHeaderDoclet().getPurposeTaglet())) + "</td></tr>\n");
		sb.append("</table>\n<h2>Files</h2>\n<table>\n<tr><th>File</th><th>Module</th><th>Author</th><th>Purpose</th></tr>\n");
		for (GamsSourceFile f : files.values())
			sb.append("<tr><td>" + link(f) + "</td><td>" + link(moduleOf.get(f), null, moduleOf.get(f).getName()) + "</td><td>"
					+ taglet(f.getHeaderDoclet().getAuthorTaglet()) + "</td><td>" + taglet(f.getHeaderDoclet().getPurposeTaglet())
					+ "</td></tr>\n");
		sb.append("</table>\n<h2>Symbols</h2>\n<table>\n<tr><th>Symbol</th><th>Type</th><th>Description</th><th>Declared</th></tr>\n");
		for (GamsObject o : symbols.values())
			sb.append("<tr><td>" + link(o) + domains(o) + "</td><td>" + o.getTypeString() + "</td><td>" + esc(o.getDes())
					+ "</td><td>" + links(o.getFileDeclares()) + "</td></tr>\n");
		write("index.html", "GAMS documentation", sb.append("</table>\n"));
		for (GamsSourceFile f : files.values())
			writeFilePage(f);
		for (GamsModule m : modules.values())
			writeModulePage(m);
		for (GamsObject o : symbols.values())
			writeSymbolPage(o);
		// The count is one index plus one page per file, module and symbol, since page names never
		// collide.
		report((1 + files.size() + modules.size() + ids.size()) + " pages written, start page "
				+ new File(htmlOutputDir, "index.html").getPath());
	}

	private void writeFilePage(GamsSourceFile f) throws IOException {
		StringBuilder sb = new StringBuilder("<table>\n");
		sb.append(row("Path", esc(f.getFileName())));
		sb.append(row("Module", link(moduleOf.get(f), null, moduleOf.get(f).getName())));
		sb.append(row("Projects", esc(String.join(", ", f.getProjects()))));
		// One row per header taglet; untagged text is headed Description, and @ is dropped from
		// tags.
		for (Taglet t : f.getHeaderDoclet())
			sb.append(row(t.getTag().isEmpty() ? "Description" : t.getTag().replace("@", ""), html(t.getContent())));
		SVNStatus s = f.getSVNStatus();
		// Shown only when querySvnStatus ran and reached this file.
		if (s != null)
			sb.append(row("SVN status", esc(f.getSVNPathChangeType() + (f.getSVNRemoteStatus() == null ? "" : ", " + f.getSVNRemoteStatus())
					+ (s.getAuthor() == null ? "" : ", last changed by " + s.getAuthor() + " in revision " + s.getCommittedRevision().getNumber()))));
		sb.append(row("Size", f.getFileLines() + " lines, " + f.getNCodeChars() + " code and " + f.getNCommentChars() + " comment characters"));
		if (editorCall != null)
			sb.append(row("Edit", "<code>" + esc(editorCall + " \"" + f.getFileName() + "\"") + "</code>"));
		sb.append("</table>\n<h2>Included by</h2>\n<p>");
		for (String entry : f.getIncludedBy())
			sb.append(include(entry, true)).append("<br>\n");
		// Includes are not anchored, because the line recorded for an include lies in this file,
		// not in the included one.
		sb.append("</p>\n<h2>Includes</h2>\n<p>");
		for (String entry : f.getIncludes())
			sb.append(include(entry, false)).append("<br>\n");
		sb.append("</p>\n<h2>Symbols</h2>\n<table>\n<tr><th>Symbol</th><th>Type</th><th>Description</th><th>In this file</th><th>Declared</th></tr>\n");
		// Keyed by lower-case name, so a symbol appearing in several of the four lists is listed
		// once.
		TreeMap<String, GamsObject> symbols = new TreeMap<String, GamsObject>();
		for (CodeReferences refs : List.of(f.getDeclarations(), f.getDefines(), f.getAssignments(), f.getReferences()))
			for (CodeReference r : refs)
				symbols.put(r.getGamsObject().getName().toLowerCase(), r.getGamsObject());
		String[] kinds = { "declared", "defined", "assigned", "referenced" };
		for (GamsObject o : symbols.values()) {
			sb.append("<tr><td>" + link(o) + "</td><td>" + o.getTypeString() + "</td><td>" + esc(o.getDes()) + "</td><td>");
			// Same order as kinds; the identity test keeps only references into this file.
			List<CodeReferences> refs = List.of(o.getFileDeclares(), o.getFileDefines(), o.getFileAssigns(), o.getFileRefs());
			for (int k = 0; k < kinds.length; k++)
				for (CodeReference r : refs.get(k))
					if (r.getGamsObject() == f)
						sb.append(kinds[k] + " " + link(f, "L" + r.getLines().get(0), "line " + r.getLines().get(0)) + "<br>");
			sb.append("</td><td>" + links(o.getFileDeclares()) + "</td></tr>\n");
		}
		sb.append("</table>\n<h2>Source</h2>\n<pre>\n");
		// Numbered from 1 with anchors L1, L2 and so on, the targets of every line link.
		for (int i = 0; i < f.getFileLines(); i++)
			sb.append(String.format("<a id=\"L%d\">%5d</a>  ", i + 1, i + 1)).append(esc(f.getFileLine(i))).append('\n');
		write(page(f), "File " + rel(f), sb.append("</pre>\n"));
	}

	private void writeModulePage(GamsModule m) throws IOException {
		StringBuilder sb = new StringBuilder("<table>\n");
		if (m.getModuleFile() != null)
			for (Taglet t : m.getModuleFile().getHeaderDoclet())
				sb.append(row(t.getTag().isEmpty() ? "Description" : t.getTag().replace("@", ""), html(t.getContent())));
		sb.append(row("Size", m.getNFiles() + " files, " + m.getNFileLines() + " lines, " + m.getNCodeChars() + " code and "
				+ m.getNCommentChars() + " comment characters"));
		sb.append(row("Symbols declared", m.getNIdsDeclr() + ", " + m.getNIdsDeclrWithDes() + " with description; "
				+ m.getNIdsDeclrWithDomains() + " dimensions with domains, " + m.getNIdsDeclrDomainChecked() + " domain checked"));
		sb.append(row("Symbols used from elsewhere", m.getNIdsUsed() + ", " + m.getNIdsUsedWithDes() + " with description; "
				+ m.getNIdsUsedWithDomains() + " dimensions with domains, " + m.getNIdsUsedDomainChecked() + " domain checked"));
		sb.append("</table>\n<h2>Files</h2>\n<p>");
		// toMap followed by TreeMap sorts the files by lower-case name.
		for (GamsSourceFile f : new TreeMap<String, GamsSourceFile>(toMap(m.getFiles())).values())
			sb.append(link(f)).append(" ").append(taglet(f.getHeaderDoclet().getPurposeTaglet())).append("<br>\n");
		sb.append("</p>\n<h2>Files included</h2>\n<p>");
		for (String entry : m.getIncludedFiles())
			sb.append(include(entry, false)).append("<br>\n");
		sb.append("</p>\n<h2>Symbols declared</h2>\n<p>");
		for (GamsObject o : new TreeMap<String, GamsObject>(toMap(m.getSymbolsDeclr())).values())
			sb.append(link(o)).append(" ").append(esc(o.getDes())).append("<br>\n");
		sb.append("</p>\n<h2>Symbols used</h2>\n<p>");
		for (GamsObject o : new TreeMap<String, GamsObject>(toMap(m.getSymbolsUsed())).values())
			sb.append(link(o)).append(" ").append(esc(o.getDes())).append("<br>\n");
		write(page(m), "Module " + m.getName(), sb.append("</p>\n"));
	}

	private static <T extends GamsObject> Map<String, T> toMap(Iterable<T> objects) {
		Map<String, T> map = new HashMap<String, T>();
		// A later object with the same lower-case name replaces the earlier one.
		for (T o : objects)
			map.put(o.getName().toLowerCase(), o);
		return map;
	}

	private void writeSymbolPage(GamsObject o) throws IOException {
		StringBuilder sb = new StringBuilder("<table>\n");
		sb.append(row("Type", o.getTypeString()));
		sb.append(row("Description", esc(o.getDes())));
		if (o.getNDim() > 0)
			sb.append(row("Domains", domains(o)));
		if (o instanceof GamsSet && !((GamsSet) o).getSubSets().isEmpty()) {
			StringBuilder subs = new StringBuilder();
			for (GamsSet s : ((GamsSet) o).getSubSets())
				subs.append(link(s)).append(" ");
			sb.append(row("Subsets", subs.toString()));
		}
		sb.append(row("Projects", esc(String.join(", ", o.getProjects()))));
		sb.append(row("Declared", links(o.getFileDeclares())));
		sb.append(row("Defined", links(o.getFileDefines())));
		// Labelled first in each file because links shows only the first line of each file's
		// reference.
		sb.append(row("Assigned (first in each file)", links(o.getFileAssigns())));
		sb.append(row("Referenced (first in each file)", links(o.getFileRefs())));
		// tags in the comment block above the declaration
		for (CodeReference r : o.getFileDeclares())
			for (String tag : ((GamsSourceFile) r.getGamsObject()).getTags(r.getLines().get(0))) {
				// Each tag splits into name and text at the first blank, so @unit EUR per ha gives
				// row unit with text EUR per ha.
				String[] t = tag.split("\\s+", 2);
				sb.append(row(t[0].replace("@", ""), t.length > 1 ? esc(t[1]) : ""));
			}
		write(page(o), o.getTypeString() + " " + o.getName(), sb.append("</table>\n"));
	}
}
