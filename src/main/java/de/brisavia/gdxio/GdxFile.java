package de.brisavia.gdxio;

import com.gams.api.gdx;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;

/**
 * Catalogue of one GDX file: the constructor opens the file once, caches the symbol table, the UEL
 * list, the elements and texts of every set and the acronyms, and closes it again. The gdx handle
 * is handed on (getgdxio) so that GdxParam can read the data records; it may be shared by several
 * GdxFiles (GamsTrac), so this class never frees it.
 */
public class GdxFile {
	private static final String[] TYPES = {"set", "parameter", "variable", "equation", "alias"};
	private String fileName;
	private Component owner;
	private gdx gdxio;
	private String[] symbolNames = new String[0];
	private HashMap<String, Integer> symbolIndex = new HashMap<String, Integer>();
	private int[] dims;
	private String[] types;
	private String[] longNames;
	/** Raw UEL k at index k; index 0 is a dummy, because UEL numbers start at 1. */
	private String[] setElements = {""};
	private String[] setNames;
	private ArrayList<ArrayList<String>> setCodes = new ArrayList<ArrayList<String>>();
	private ArrayList<ArrayList<String>> setTexts = new ArrayList<ArrayList<String>>();
	private HashMap<Long, String> acronyms = new HashMap<Long, String>();

	public GdxFile(String fileName, Component owner, gdx gdxio) {
		this.fileName = fileName;
		this.owner = owner;
		this.gdxio = gdxio == null ? generateGdxJava(null) : gdxio;
		gdx g = this.gdxio;
		g.Close();
		int[] err = new int[1];
		g.OpenRead(fileName, err);
		if (err[0] != 0) {
			System.err.println("GdxFile: cannot read " + fileName + " (error " + err[0] + ")");
			return;
		}
		int[] nSym = new int[1], nUel = new int[1], dim = new int[1], typ = new int[1], iArr = new int[1];
		String[] s = new String[1], t = new String[1];
		g.SystemInfo(nSym, nUel);
		setElements = new String[nUel[0] + 1];
		setElements[0] = "";
		for (int i = 1; i <= nUel[0]; i++) {
			g.UMUelGet(i, s, iArr);
			setElements[i] = s[0];
		}
		for (int i = 1; i <= g.AcronymCount(); i++) {
			g.AcronymGetInfo(i, s, t, iArr);
			acronyms.put((long) iArr[0], s[0]);
		}
		int n = nSym[0];
		symbolNames = new String[n];
		dims = new int[n];
		types = new String[n];
		longNames = new String[n];
		ArrayList<String> sets = new ArrayList<String>();
		int[] keys = new int[21];
		double[] values = new double[20];
		for (int iSym = 0; iSym < n; iSym++) {
			g.SymbolInfo(iSym + 1, s, dim, typ);
			symbolNames[iSym] = s[0];
			dims[iSym] = dim[0];
			types[iSym] = typ[0] >= 0 && typ[0] < TYPES.length ? TYPES[typ[0]] : "";
			symbolIndex.put(s[0].toLowerCase(), iSym);
			g.SymbolInfoX(iSym + 1, iArr, typ, t);
			longNames[iSym] = t[0] == null || t[0].isEmpty() ? null : t[0];
			if (!types[iSym].equals("set")) continue;
			sets.add(s[0]);
			ArrayList<String> codes = new ArrayList<String>(), texts = new ArrayList<String>();
			g.DataReadRawStart(iSym + 1, iArr);
			for (int iRec = iArr[0]; iRec > 0 && g.DataReadRaw(keys, values, dim) != 0; iRec--) {
				StringBuilder code = new StringBuilder();
				for (int d = 0; d < dims[iSym]; d++) code.append(d > 0 ? "." : "").append(setElements[keys[d]]);
				codes.add(code.toString());
				texts.add(g.GetElemText((int) values[0], t, typ) != 0 ? t[0] : "");
			}
			g.DataReadDone();
			setCodes.add(codes);
			setTexts.add(texts);
		}
		setNames = sets.isEmpty() ? null : sets.toArray(new String[0]);
		g.Close();
	}

	/** Makes a new handle when g is null. */
	public static gdx generateGdxJava(gdx g) {
		if (g == null) {
			g = new gdx();
			g.CreateD(".", new String[1]);
		}
		return g;
	}

	/**
	 * Nothing to release: the file is closed after the constructor, and the handle may be shared
	 * with other GdxFiles, so it is neither closed nor freed here.
	 */
	@Override
	public void finalize() {
	}

	public String getFileName() {
		return fileName;
	}

	public Component getOwner() {
		return owner;
	}

	public gdx getgdxio() {
		return gdxio;
	}

	/** No caller registers progress observers on a file. */
	public Observer[] getObservers() {
		return null;
	}

	public int getnSymbols() {
		return symbolNames.length;
	}

	public String[] getSymbolNames() {
		return symbolNames;
	}

	private int index(String symbolName) {
		Integer i = symbolName == null ? null : symbolIndex.get(symbolName.toLowerCase());
		return i == null ? -1 : i;
	}

	/** -1 if the symbol is not in the file. */
	public int getDimsForSymbolName(String symbolName) {
		int i = index(symbolName);
		return i == -1 ? -1 : dims[i];
	}

	/** "set", "parameter", "variable", "equation" or "alias"; "" if the symbol is not in the file. */
	public String getTypeForSymbolName(String symbolName) {
		int i = index(symbolName);
		return i == -1 ? "" : types[i];
	}

	public String getLongNameForSymbolName(String symbolName) {
		int i = index(symbolName);
		return i == -1 ? null : longNames[i];
	}

	/** Number of UELs plus one: getSetElement(k) is raw UEL k, slot 0 is empty. */
	public int getnSetElements() {
		return setElements.length;
	}

	public String getSetElement(int i) {
		return setElements[i];
	}

	public boolean isHasAcronyms() {
		return !acronyms.isEmpty();
	}

	/** GAMS stores acronym n as the value n*1e301. */
	public String getAcronymText(double value) {
		return value >= 1e301 ? acronyms.get(Math.round(value / 1e301)) : null;
	}

	/** Names of the sets in file order, or null if there are none. */
	public String[] getSetNames() {
		return setNames;
	}

	/** Element codes of set iSet of getSetNames(); the UELs of a multi-dimensional set are joined by ".". */
	public ArrayList<String> getSetCodes(int iSet) {
		return setCodes.get(iSet);
	}

	public ArrayList<String> getSetTexts(int iSet) {
		return setTexts.get(iSet);
	}

	/** Element codes of the named set, or null if the file has no such set. */
	public ArrayList<String> getSetCodes(String setName) {
		if (setNames != null)
			for (int i = 0; i < setNames.length; i++)
				if (setNames[i].equalsIgnoreCase(setName)) return setCodes.get(i);
		return null;
	}
}
