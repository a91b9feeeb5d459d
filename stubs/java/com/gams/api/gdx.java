package com.gams.api;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * STAND-IN for the GAMS GDX API class com.gams.api.gdx, which no registry serves. Pure Java, no
 * native library: CreateD always succeeds. It holds only the members this project calls, written
 * from those callers.
 * <p>
 * It stores GDX data in a file format of its OWN: it can NOT read real GAMS .gdx files, and GAMS
 * can NOT read the files it writes. Layout (java.io.DataOutput): UTF magic, int header length,
 * header (producer, UEL table, set text table, acronym indices, symbol table), then the records of
 * each symbol sorted by their UEL numbers: dim ints and five doubles (level, marginal, lower,
 * upper, scale) stored exactly, so special values (NA 2e300, EPS 5e300, acronyms from 1e301 on)
 * survive.
 * <p>
 * UELs are numbered from 1 in order of first appearance in DataWriteStr; text 0 is the empty text.
 * Symbol numbers run from 1; FindSymbol ignores case. Close, DataReadDone and Free are harmless
 * when nothing is open.
 */
public class gdx {
	private static final String MAGIC = "brisavia gdx stand-in 1";
	private static final double ACRONYM = 1e301;

	private static class Symbol {
		String name, explTxt;
		int dim, typ, userInfo, nRecs;
		long offset;
		TreeMap<int[], double[]> records = new TreeMap<int[], double[]>(Arrays::compare);
	}

	private String producer = "";
	private ArrayList<String> uels = new ArrayList<String>();
	private HashMap<String, Integer> uelNr = new HashMap<String, Integer>();
	private ArrayList<String> texts = new ArrayList<String>();
	private HashMap<String, Integer> textNr = new HashMap<String, Integer>();
	private TreeSet<Integer> acronyms = new TreeSet<Integer>();
	private ArrayList<Symbol> symbols = new ArrayList<Symbol>();
	private String fileName;
	private FileOutputStream writeFile;
	private Symbol writing;
	private int errors;
	// read state
	private DataInputStream in;
	private Symbol reading;
	private int recsLeft;
	private int[] lastKeys;
	private HashMap<Integer, Integer> rawToUser = new HashMap<Integer, Integer>();
	private HashSet<Integer> userNrs = new HashSet<Integer>();
	private HashMap<Integer, HashSet<Integer>> filters = new HashMap<Integer, HashSet<Integer>>();
	private HashSet<Integer> curFilter;
	private int[] filterAction;

	public gdx() {
		reset();
	}

	public boolean CreateD(String dir, String[] msg) {
		if (msg != null && msg.length > 0) msg[0] = "";
		return true;
	}

	public boolean Free() {
		Close();
		return true;
	}

	public int GetDLLVersion(String[] v) {
		// "_64": this stand-in offers the filtered reads (DataReadFilteredStart / DataReadMap)
		v[0] = MAGIC + ", pure Java, own file format, java_64";
		return 1;
	}

	// ---------------------------------------------------------------- open / close
	private void reset() {
		uels.clear(); uelNr.clear(); texts.clear(); textNr.clear(); acronyms.clear(); symbols.clear();
		uels.add("");
		texts.add("");
		rawToUser.clear(); userNrs.clear(); filters.clear();
		writing = null; reading = null; errors = 0;
	}

	public int OpenWriteEx(String file, String producer, int compr, int[] errNr) {
		Close();
		try {
			writeFile = new FileOutputStream(file);
		} catch (IOException e) {
			errNr[0] = 2;
			return 0;
		}
		this.producer = producer;
		fileName = file;
		errNr[0] = 0;
		return 1;
	}

	public int OpenRead(String file, int[] errNr) {
		Close();
		errNr[0] = 0;
		try (DataInputStream d = new DataInputStream(new FileInputStream(file))) {
			if (!MAGIC.equals(d.readUTF())) throw new IOException(file + " is no file of the GDX stand-in");
			int len = d.readInt();
			if (len < 0 || len > new File(file).length()) throw new IOException(file + " is damaged");
			byte[] head = new byte[len];
			d.readFully(head);
			long offset = 2 + MAGIC.getBytes("UTF-8").length + 4 + len;
			DataInputStream h = new DataInputStream(new ByteArrayInputStream(head));
			producer = h.readUTF();
			for (int i = h.readInt(); i > 0; i--) addUel(h.readUTF());
			for (int i = h.readInt(); i > 0; i--) addText(h.readUTF());
			for (int i = h.readInt(); i > 0; i--) acronyms.add(h.readInt());
			for (int i = h.readInt(); i > 0; i--) {
				Symbol s = new Symbol();
				s.name = h.readUTF(); s.explTxt = h.readUTF();
				s.dim = h.readInt(); s.typ = h.readInt(); s.userInfo = h.readInt(); s.nRecs = h.readInt();
				s.offset = offset;
				offset += (long) s.nRecs * (4 * s.dim + 40);
				symbols.add(s);
			}
			fileName = file;
			return 1;
		} catch (Exception e) {
			reset();
			errNr[0] = e instanceof java.io.FileNotFoundException ? 2 : 1;
			return 0;
		}
	}

	/** Finishes a written file; ends a read. Returns the number of errors (duplicate records). */
	public int Close() {
		DataReadDone();
		int err = errors;
		if (writeFile != null) {
			DataWriteDone();
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(writeFile, 1 << 16))) {
				ByteArrayOutputStream head = new ByteArrayOutputStream();
				DataOutputStream h = new DataOutputStream(head);
				h.writeUTF(producer);
				h.writeInt(uels.size() - 1);
				for (String s : uels.subList(1, uels.size())) h.writeUTF(s);
				h.writeInt(texts.size() - 1);
				for (String s : texts.subList(1, texts.size())) h.writeUTF(s);
				h.writeInt(acronyms.size());
				for (int a : acronyms) h.writeInt(a);
				h.writeInt(symbols.size());
				for (Symbol s : symbols) {
					h.writeUTF(s.name); h.writeUTF(s.explTxt);
					h.writeInt(s.dim); h.writeInt(s.typ); h.writeInt(s.userInfo); h.writeInt(s.records.size());
				}
				out.writeUTF(MAGIC);
				out.writeInt(head.size());
				head.writeTo(out);
				for (Symbol s : symbols)
					for (Map.Entry<int[], double[]> r : s.records.entrySet()) {
						for (int k : r.getKey()) out.writeInt(k);
						for (double v : r.getValue()) out.writeDouble(v);
					}
			} catch (IOException e) {
				System.err.println("gdx stand-in: writing " + fileName + " failed: " + e);
				err++;
			}
			writeFile = null;
		}
		reset();
		fileName = null;
		return err;
	}

	// ---------------------------------------------------------------- write
	private int addUel(String s) {
		Integer n = uelNr.get(s);
		if (n == null) {
			n = uels.size();
			uels.add(s);
			uelNr.put(s, n);
		}
		return n;
	}

	private int addText(String s) {
		Integer n = textNr.get(s);
		if (n == null) {
			n = texts.size();
			texts.add(s);
			textNr.put(s, n);
		}
		return n;
	}

	/** typ: 0 set, 1 parameter, 2 variable, 3 equation. An open symbol is finished first. */
	public int DataWriteStrStart(String name, String explTxt, int dim, int typ, int userInfo) {
		if (writeFile == null || name == null || dim < 0) return 0;
		DataWriteDone();
		if (symbolNr(name) != 0) return 0;
		writing = new Symbol();
		writing.name = name; writing.explTxt = explTxt == null ? "" : explTxt;
		writing.dim = dim; writing.typ = typ; writing.userInfo = userInfo;
		return 1;
	}

	public int AddSetText(String txt, int[] txtNr) {
		txtNr[0] = txt == null || txt.isEmpty() ? 0 : addText(txt);
		return 1;
	}

	/** Keeps keys[0..dim-1] and values[0..4]; a duplicate key replaces the record and counts as an error. */
	public int DataWriteStr(String[] keys, double[] values) {
		if (writing == null) return 0;
		int[] k = new int[writing.dim];
		for (int i = 0; i < k.length; i++) {
			if (keys[i] == null) return 0;
			k[i] = addUel(keys[i]);
		}
		double[] v = Arrays.copyOf(values, 5);
		if (writing.typ != 0 && v[0] >= ACRONYM) acronyms.add((int) Math.round(v[0] / ACRONYM));
		if (writing.records.put(k, v) != null) errors++;
		return 1;
	}

	public int DataWriteDone() {
		if (writing == null) return 0;
		symbols.add(writing);
		writing = null;
		return 1;
	}

	// ---------------------------------------------------------------- symbol table
	public int SystemInfo(int[] syCnt, int[] uelCnt) {
		syCnt[0] = symbols.size();
		uelCnt[0] = uels.size() - 1;
		return 1;
	}

	private int symbolNr(String name) {
		for (int i = 0; i < symbols.size(); i++)
			if (symbols.get(i).name.equalsIgnoreCase(name)) return i + 1;
		return 0;
	}

	private Symbol symbol(int syNr) {
		return syNr >= 1 && syNr <= symbols.size() ? symbols.get(syNr - 1) : null;
	}

	/** 1 = found. */
	public int FindSymbol(String name, int[] syNr) {
		syNr[0] = symbolNr(name);
		return syNr[0] > 0 ? 1 : 0;
	}

	public int SymbolInfo(int syNr, String[] name, int[] dim, int[] typ) {
		Symbol s = symbol(syNr);
		if (s == null) return 0;
		name[0] = s.name; dim[0] = s.dim; typ[0] = s.typ;
		return 1;
	}

	public int SymbolInfoX(int syNr, int[] recCnt, int[] userInfo, String[] explTxt) {
		Symbol s = symbol(syNr);
		if (s == null) return 0;
		recCnt[0] = s.nRecs; userInfo[0] = s.userInfo; explTxt[0] = s.explTxt;
		return 1;
	}

	/** map[0] is the user map number registered for the UEL, or -1. */
	public int UMUelGet(int uelNr, String[] uel, int[] map) {
		if (uelNr < 1 || uelNr >= uels.size()) return 0;
		uel[0] = uels.get(uelNr);
		Integer m = rawToUser.get(uelNr);
		map[0] = m == null ? -1 : m;
		return 1;
	}

	public int AcronymCount() {
		return acronyms.size();
	}

	/** n runs from 1; the own format keeps no acronym names, so the name is made from the index. */
	public int AcronymGetInfo(int n, String[] name, String[] text, int[] indx) {
		if (n < 1 || n > acronyms.size()) return 0;
		indx[0] = acronyms.toArray(new Integer[0])[n - 1];
		name[0] = "acronym" + indx[0];
		text[0] = "";
		return 1;
	}

	public int GetElemText(int txtNr, String[] txt, int[] node) {
		node[0] = 0;
		if (txtNr < 1 || txtNr >= texts.size()) {
			txt[0] = "";
			return 0;
		}
		txt[0] = texts.get(txtNr);
		return 1;
	}

	// ---------------------------------------------------------------- read
	public int DataReadRawStart(int syNr, int[] nrRecs) {
		return readStart(syNr, null, nrRecs);
	}

	private int readStart(int syNr, int[] action, int[] nrRecs) {
		DataReadDone();
		Symbol s = symbol(syNr);
		if (s == null || fileName == null) return 0;
		try {
			InputStream f = new FileInputStream(fileName);
			f.skip(s.offset);
			in = new DataInputStream(new BufferedInputStream(f, 1 << 16));
		} catch (IOException e) {
			return 0;
		}
		reading = s;
		recsLeft = s.nRecs;
		lastKeys = null;
		filterAction = action;
		nrRecs[0] = s.nRecs;
		return 1;
	}

	/** keyInt gets raw UEL numbers; dimFrst[0] the first dimension (1-based) that changed. */
	public int DataReadRaw(int[] keyInt, double[] values, int[] dimFrst) {
		if (reading == null || recsLeft <= 0) return 0;
		try {
			recsLeft--;
			for (int i = 0; i < reading.dim; i++) keyInt[i] = in.readInt();
			for (int i = 0; i < 5; i++) values[i] = in.readDouble();
		} catch (IOException e) {
			return 0;
		}
		int first = 0;
		while (lastKeys != null && first < reading.dim && lastKeys[first] == keyInt[first]) first++;
		if (first == reading.dim) first = 0;
		dimFrst[0] = first + 1;
		lastKeys = Arrays.copyOf(keyInt, reading.dim);
		return 1;
	}

	public int DataReadDone() {
		reading = null;
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
			in = null;
		}
		return 1;
	}

	// ---------------------------------------------------------------- user UEL map and filters
	public int UELRegisterMapStart() {
		return fileName != null && writeFile == null ? 1 : 0;
	}

	/** uMap becomes the user number of the UEL uel of the open file. */
	public int UELRegisterMap(int uMap, String uel) {
		Integer raw = uelNr.get(uel);
		if (raw == null) return 0;
		rawToUser.put(raw, uMap);
		userNrs.add(uMap);
		return 1;
	}

	public int UELRegisterDone() {
		return 1;
	}

	public int FilterRegisterStart(int filterNr) {
		curFilter = new HashSet<Integer>();
		filters.put(filterNr, curFilter);
		return 1;
	}

	/** uelMap is a user map number registered before. */
	public int FilterRegister(int uelMap) {
		if (curFilter == null || !userNrs.contains(uelMap)) return 0;
		curFilter.add(uelMap);
		return 1;
	}

	public int FilterRegisterDone() {
		curFilter = null;
		return 1;
	}

	/** filterAction[d]: -2 reads dimension d unmapped (raw UEL numbers), else the number of a filter. */
	public int DataReadFilteredStart(int syNr, int[] filterAction, int[] nrRecs) {
		Symbol s = symbol(syNr);
		if (s == null) return 0;
		for (int d = 0; d < s.dim; d++)
			if (filterAction[d] != -2 && !filters.containsKey(filterAction[d])) return 0;
		return readStart(syNr, Arrays.copyOf(filterAction, s.dim), nrRecs);
	}

	/**
	 * Next record that passes the filters: 1, or 0 at the end. Filtered dimensions return the user
	 * map number, the others the raw UEL number.
	 */
	public int DataReadMap(int recNr, int[] keyInt, double[] values, int[] dimFrst) {
		if (reading == null || filterAction == null) return -1;
		int[] raw = new int[Math.max(1, reading.dim)];
		while (true) {
			int[] last = lastKeys;
			if (DataReadRaw(raw, values, dimFrst) == 0) return 0;
			boolean pass = true;
			for (int d = 0; d < reading.dim && pass; d++) {
				if (filterAction[d] == -2) {
					keyInt[d] = raw[d];
				} else {
					Integer m = rawToUser.get(raw[d]);
					pass = m != null && filters.get(filterAction[d]).contains(m);
					if (pass) keyInt[d] = m;
				}
			}
			if (!pass) {
				lastKeys = last;
				continue;
			}
			int first = 0;
			while (last != null && first < reading.dim && last[first] == keyInt[first]) first++;
			dimFrst[0] = first == reading.dim ? 1 : first + 1;
			lastKeys = Arrays.copyOf(keyInt, reading.dim);
			return 1;
		}
	}
}
