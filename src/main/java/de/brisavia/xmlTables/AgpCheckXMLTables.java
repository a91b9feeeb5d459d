package de.brisavia.xmlTables;

import de.brisavia.tableView.AgpDataCube;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Applies a table definition of the tables XML to a cube: for each abstract dimension that the
 * tables definition maps to a data dimension, the table items (for the item dimension) or the code
 * list items (filtered by the table's selection group and the "only aggregates" options) choose and
 * order the codes shown, and carry names, keys, selection groups, aggregation, style, links,
 * tooltips, pdfs, colour modes, evaluators and disaggregations to the cube.
 */
public class AgpCheckXMLTables {

	private final boolean debug;
	private boolean onlyAggregsForProductsAndActivities = false;
	private boolean onlyAggregsForRegions = false;

	public AgpCheckXMLTables(boolean debug) {
		this.debug = debug;
	}

	public void setReturnOnlyAggregsForProductsAndActivities(boolean b) {
		onlyAggregsForProductsAndActivities = b;
	}

	public void setReturnOnlyAggregsForRegions(boolean b) {
		onlyAggregsForRegions = b;
	}

	/** The code list of an abstract dimension; year and scenario have none. */
	private static List<AgpXMLItem> codeList(AgpXMLTablesDef def, int abstractDim) {
		switch (abstractDim) {
		case 0: return def.getRegions();
		case 1: return def.getActivities();
		case 2: return def.getProducts();
		case 5: return def.getDim5s();
		case 6: return def.getDim6s();
		case 7: return def.getDim7s();
		case 8: return def.getDim8s();
		case 9: return def.getDim9s();
		default: return null;
		}
	}

	private static boolean isAggreg(AgpXMLItem item) {
		String s = item.getBlank("aggreg").trim();
		return !s.isEmpty() && !s.equals("0");
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Returns true when a cell of the table has data. With checkOnly the cube is left unchanged.
	 * The theme is not used: every table is offered whatever the cube's theme.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean check(AgpDataCube cube, AgpXMLTableDef table, boolean checkOnly, String theme) {
		AgpXMLTablesDef def = cube.getAgpXMLTablesDef();
		int nDim = cube.getNDim();
		boolean isHash = cube.getAgpHashTable() != null;
		int stats = AgpDataCube.MAXSTATS;
		List<AgpXMLItem>[] chosen = new List[nDim];
		int[] abstractOf = new int[nDim];
		int[][] positions = new int[nDim][];

		// the item dimension first, so it wins over a code list mapped to the same data dimension
		int itemDim = table.getItemDim();
		int[] order = new int[AgpXMLTableDef.dims.length + 1];
		order[0] = itemDim;
		for (int a = 0; a < AgpXMLTableDef.dims.length; a++)
			order[a + 1] = a;
		for (int a : order) {
			if (a < 0)
				continue;
			int d = def.getDim(a);
			if (d < 0 || d >= nDim || chosen[d] != null)
				continue;
			List<AgpXMLItem> items = new ArrayList<AgpXMLItem>();
			if (a == itemDim)
				items.addAll(table.getItems());
			else {
				List<AgpXMLItem> list = codeList(def, a);
				if (list == null || list.isEmpty())
					continue;
				String sel = table.getDimSel(a);
				boolean onlyAggregs = a == 0 ? onlyAggregsForRegions
						: (a == 1 || a == 2) && onlyAggregsForProductsAndActivities;
				for (AgpXMLItem item : list)
					if ((sel.isEmpty() || item.getSel().contains(sel)) && (!onlyAggregs || isAggreg(item)))
						items.add(item);
			}
			// codes of the data dimension, without the statistic slots at the end of a hash cube
			String[] codes = cube.getCodes(d);
			int nReal = cube.getDataDimLen(d) - (isHash ? stats : 0);
			HashMap<String, Integer> codePos = new HashMap<String, Integer>();
			for (int i = nReal - 1; i >= 0; i--)
				codePos.put(codes[i].toLowerCase(), i);
			List<AgpXMLItem> kept = new ArrayList<AgpXMLItem>();
			List<Integer> pos = new ArrayList<Integer>();
			for (AgpXMLItem item : items) {
				String key = item.get("key") != null ? item.get("key") : item.getBlank("name");
				Integer p = codePos.get(key.toLowerCase());
				if (p == null && (a != itemDim || item.getBlank("eval").isEmpty())) {
					if (debug)
						System.out.println("Table '" + table.getBlank("name") + "': code '" + key + "' not in "
								+ cube.getTextDataDim(d));
					continue;
				}
				kept.add(item);
				pos.add(p == null ? -1 : p);
			}
			chosen[d] = kept;
			abstractOf[d] = a;
			positions[d] = new int[pos.size()];
			for (int i = 0; i < pos.size(); i++)
				positions[d][i] = pos.get(i);
		}

		boolean hasData = hasData(cube, positions, isHash);
		if (checkOnly)
			return hasData;

		AgpEvalExpression[] evaluators = null;
		int evalDim = -1;
		for (int d = 0; d < nDim; d++) {
			if (chosen[d] == null)
				continue;
			List<AgpXMLItem> items = chosen[d];
			int n = items.size();
			int len = n + stats;
			int nReal = cube.getDataDimLen(d) - (isHash ? stats : 0);
			int[] index = new int[len];
			String[] names = new String[len];
			String[] keys = new String[len];
			Vector<String>[] sels = new Vector[len];
			Vector<String>[] disAggs = new Vector[len];
			int[] aggregs = new int[len], styles = new int[len], colorModes = new int[len];
			String[] links = new String[len], tooltips = new String[len], pdfs = new String[len];
			AgpEvalExpression[] evals = new AgpEvalExpression[len];
			boolean hasAggregs = false, hasLinks = false, hasTooltips = false, hasPdfs = false, hasColorModes = false,
					hasDisAggs = false, hasEvals = false;
			int maxLen = 0;
			int scratch = 0;
			for (int i = 0; i < n; i++) {
				AgpXMLItem item = items.get(i);
				index[i] = Math.max(0, positions[d][i]);
				names[i] = item.getName() != null ? item.getName() : "";
				keys[i] = item.get("key") != null ? item.get("key") : names[i];
				maxLen = Math.max(maxLen, names[i].length());
				sels[i] = new Vector<String>(item.getSel());
				aggregs[i] = toInt(item.getBlank("aggreg"));
				styles[i] = toInt(item.getBlank("style"));
				colorModes[i] = item.get("colorMode") != null ? toInt(item.get("colorMode")) : -1;
				links[i] = item.getBlank("link");
				tooltips[i] = item.getBlank("tooltip");
				pdfs[i] = item.getBlank("pdf");
				if (!item.getBlank("disagg").isEmpty()) {
					disAggs[i] = new Vector<String>(Arrays.asList(item.get("disagg").split("\\s*,\\s*")));
					hasDisAggs = true;
				}
				if (!item.getBlank("eval").isEmpty()) {
					try {
						evals[i] = new AgpEvalExpression(cube, item.get("eval"), d, i, positions[d][i]);
						// An item without data of its own gets a statistic slot from the end as
						// its cells, so its statistics do not overwrite those of the code it reads.
						index[i] = positions[d][i] < 0 && isHash ? nReal + stats - 1 - scratch++ % stats
								: evals[i].getIndex();
						hasEvals = true;
					} catch (IllegalArgumentException e) {
						System.err.println("Table '" + table.getBlank("name") + "': " + e.getMessage());
						// Without data of its own the item gets an empty statistic slot, not the
						// first code's cells.
						if (positions[d][i] < 0 && isHash)
							index[i] = nReal + stats - 1 - scratch++ % stats;
					}
				}
				hasAggregs |= aggregs[i] != 0;
				hasColorModes |= colorModes[i] != -1;
				hasLinks |= !links[i].isEmpty();
				hasTooltips |= !tooltips[i].isEmpty();
				hasPdfs |= !pdfs[i].isEmpty();
			}
			// the trailing slots hold the statistics rows
			for (int j = 0; j < stats; j++) {
				index[n + j] = isHash ? nReal + j : 0;
				names[n + j] = keys[n + j] = AgpDataCube.stats.values()[j].name();
				colorModes[n + j] = -1;
				links[n + j] = tooltips[n + j] = pdfs[n + j] = "";
			}
			cube.getItemNames()[d] = names;
			cube.getItemKeys()[d] = keys;
			cube.getItemSels()[d] = sels;
			cube.getDisAggs()[d] = hasDisAggs ? disAggs : null;
			cube.getItemsLen()[d] = maxLen;
			cube.setCodeLen(d, maxLen);
			cube.setDimIndex(d, index);
			cube.setDimIndexLen(d, len);
			cube.setStyles(d, styles);
			cube.setTableText(d, table.getDimText(abstractOf[d]));
			if (hasAggregs)
				cube.setAggregs(d, aggregs);
			if (hasLinks)
				cube.setLinks(d, links);
			if (hasTooltips)
				cube.setTooltips(d, tooltips);
			if (hasPdfs)
				cube.setPdfs(d, pdfs);
			if (hasColorModes)
				cube.setColorModes(d, colorModes);
			else
				cube.setHasColorMode(d, false);
			if (hasEvals) {
				evaluators = evals;
				evalDim = d;
			}
		}
		cube.setItemEvaluators(Math.max(0, evalDim), evaluators);
		return hasData;
	}

	/**
	 * Whether any cell over the chosen positions (all codes of the unmapped data dimensions) is
	 * non-empty.
	 */
	private boolean hasData(AgpDataCube cube, int[][] positions, boolean isHash) {
		int nDim = cube.getNDim();
		int[] lens = new int[nDim];
		long[] strides = new long[nDim];
		long stride = 1;
		for (int d = 0; d < nDim; d++) {
			strides[d] = stride;
			stride *= cube.getDataDimLen(d);
			lens[d] = positions[d] != null ? positions[d].length
					: cube.getDataDimLen(d) - (isHash ? AgpDataCube.MAXSTATS : 0);
			if (lens[d] <= 0)
				return false;
		}
		int[] counter = new int[nDim];
		while (true) {
			long index = 0;
			boolean valid = true;
			for (int d = 0; d < nDim; d++) {
				int p = positions[d] != null ? positions[d][counter[d]] : counter[d];
				valid &= p >= 0;
				index += p * strides[d];
			}
			if (valid) {
				Object o = cube.getValue(index);
				if (o instanceof Float ? Math.abs((Float) o) > cube.getRealZero() : o != null && !o.toString().isEmpty())
					return true;
			}
			int d = 0;
			while (d < nDim && ++counter[d] == lens[d])
				counter[d++] = 0;
			if (d == nDim)
				return false;
		}
	}
}
