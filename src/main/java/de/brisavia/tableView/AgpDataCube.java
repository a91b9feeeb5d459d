/*
 * Holds an n-dimensional table of values and maps it onto a pivot view in which each view
 * dimension (row groups, rows, column groups, columns and further slots) combines one or more data
 * dimensions. The values live either in a dense float array or in a sparse hash table. Callers
 * position the cube with setIndex or setIndexSel, which turn a view position into per-dimension
 * positions in the shared dataIndex array. getIndex folds those positions into one linear index,
 * which getValue, getCode and getKey then read. Row and column selections, hiding of empty rows
 * and columns, comparison against a reference item, per-item evaluators and appended statistics
 * rows all work by changing which positions are visited or how a value is transformed. Many read
 * methods move dataIndex as a side effect, so callers that need the current cell afterwards save
 * it in oldDataIndex and restore it.
 */
package de.brisavia.tableView;

import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.map.AgpMapClasses;
import de.brisavia.utils.AgpHashTable;
import de.brisavia.utils.AgpHashTableString;
import de.brisavia.utils.AgpMinMax;
import de.brisavia.xmlTables.AgpEvalExpression;
import de.brisavia.xmlTables.AgpXMLTableDef;
import de.brisavia.xmlTables.AgpXMLTablesDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.DefaultCellEditor;
import javax.swing.table.TableCellEditor;

public class AgpDataCube {
	private AgpGUIInterface agpGUIInterface;
	// Attention: the order matters, getStatsIndices maps the statistics names via valueOf(...).ordinal()
	public enum stats {Sum, Nobs, Mean, Median, StdDev, q1, q3, min, max, minOutlier, maxOutlier, freeEval};
	/**
	 * Count of the enum constants, which is 12. In sparse or mapped storage this many trailing
	 * slots are reserved in the statistics dimension, one per constant, however many statistics
	 * are actually chosen.
	 */
	public static final int MAXSTATS = stats.values().length;

	/**
	 * These are indices into the per-view-dimension arrays (selItems, viewDimLen, viewIndex,
	 * fullViewDimLen) and into the pivot's merge lists. View dimensions after BOXES, up to
	 * nViewportDim - 1, have no named constant.
	 */
	static final int VERTICAL_DIM_GROUP = 0;
	static final int VERTICAL_DIM = 1;
	static final int HORIZONTAL_DIM_GROUP = 2;
	static final int HORIZONTAL_DIM = 3;
	static final int ANIMATION = 4;
	static final int BOXES = 5;
	
	/**
	 * When true, displayed positions are translated through selItems, so only selected members
	 * appear. When false, the vertical dimension shows its full length.
	 */
	private boolean onlySelectionVisible = true;
	public boolean isOnlySelectionVisible() {
		return onlySelectionVisible;
	}
	public void setOnlySelectionVisible(boolean selectionVisible) {
		onlySelectionVisible = selectionVisible;
	}
	/**
	 * When set, computeViewDimLens and getSelectedItem route vertical positions through
	 * visibleRows. buildVisibleRows fills that list with the rows that have at least one non-empty
	 * cell.
	 */
	private boolean hideEmptyRows = false;
	public boolean isHideEmptyRows() {
		return hideEmptyRows;
	}

	public void setHideEmptyRows(boolean hideEmptyRows) {
		this.hideEmptyRows = hideEmptyRows;
	}

	private boolean hideEmptyCols = false;
	public boolean isHideEmptyCols() {
		return hideEmptyCols;
	}

	public void setHideEmptyCols(boolean hideEmptyCols) {
		this.hideEmptyCols = hideEmptyCols;
	}
	// everything between -realZero and +realZero will be considered empty
	private float realZero = 0f;
	private AgpMapClasses agpMapClasses;
	
	public float getRealZero() {
		return realZero;
	}

	public void setRealZero(float realZero) {
		this.realZero = realZero;
	}
	/**
	 * Inserted between the parts of merged data dimensions in getCode and getKey. getCodesLen
	 * counts it as a single character, and an empty separator joins the parts directly.
	 */
	private String dimSeparator = " ";
	/**
	 * The constructor sets this to nDim + 3. dataIndex and oldDataIndex are also sized by it,
	 * although getIndex reads only their first nDim entries.
	 */
	private int nViewportDim;
	/**
	 * dataIndex holds the current position in each data dimension. oldDataIndex is the scratch
	 * copy that many lookups use to save and restore it.
	 */
	private int[]  dataIndex, oldDataIndex;
	// visibleRows, in case hideEmptyRows is used, this will list the non-empty rows
	private ArrayList<Integer> visibleRows, visibleCols;
	// selItems is a list of lists [ViewDim,iSel] containing the 
	// members of the viewdimensions seen if any selection is active
	private ArrayList<Integer>[] selItems;
	/**
	 * A hash copy of a large vertical selection, so that isSelected and isSelectedWhileAllVisible
	 * avoid a linear scan of the list.
	 */
	private HashSet<Integer>[] selItemsTreeSet;
	public String getDimSeparator() {
		return dimSeparator;
	}

	public void setDimSeparator(String dimSeparator) {
		this.dimSeparator = dimSeparator;
	}

	public int getNViewportDim() {
		return nViewportDim;
	}

	/**
	 * Writes one data-dimension position directly, without updating viewIndex or the cached row
	 * and column.
	 */
	public void setDataIndex(int viewDim, int pos) {
		this.dataIndex[viewDim] = pos;
	}

	protected ArrayList<Integer> []getSelItems() {
		return selItems;
	}
	
	// return a list of selected members of dimension iDim
	public ArrayList<Integer>  getSelItems(int iDim) {
		return selItems[iDim];
	}
	
	/**
	 * The list is kept by reference, so switchSelection, addStats and later edits by the caller
	 * change the selection in place. A hash copy is built at this call, and only for the vertical
	 * dimension when it holds more than 100 items and is not the whole dimension. For example, 150
	 * of 400 rows selected gets a set, but 150 of 150 does not.
	 */
	public void setSelItems(ArrayList<Integer>  items , int iDim) {
		selItems[iDim] = items;
		if(items == null)
			return;
		
		if(selItems[iDim].size() > 100 && selItems[iDim].size() != getFullLengthOfViewDim(iDim) && iDim == VERTICAL_DIM)
			selItemsTreeSet[iDim] = new HashSet<Integer>(items);
		else
			selItemsTreeSet[iDim] = null;
	}
	/**
	 * Data dimensions whose positions are swapped for compareItems when getFloat and getFloatValue
	 * read the reference value. getCompareDim lazily creates a one-element array that holds
	 * dimension 0.
	 */
	private int[] compareDim = null;
	// if not null, this will give the "item" for which we compare above's dimension members
	private int[] compareItems;

	public static final int ONLY_VALUES = 0;
	public static final int VALUES_PERCENT = 1; // { = (sel[0] - selx[1]) / abs.(selx[1]) * 100 }
	public static final int VALUES_ABSOLUTE = 2; // selx[0] - selx[1]
	public static final int VALUES_NORMALIZE = 3;	// { = sel[0] / abs.(selx[1]) }
	public static final int ONLY_PERCENT = 4; // { = (sel[0] - selx[1]) / abs.(selx[1]) * 100 }
	public static final int ONLY_ABSOLUTE = 5; 
	public static final int NORMALISE = 6; // { = (sel[0] / selx[1])) 
	public static final int VALUES_GTAP = 7; // { = sign(sel[0] - selx[1]) * ( ln(abs.(sel[0]) + 1e-10) - ln(abs.(selx[1]) + 1e-10)) * abs.(sel[0] - sel[1]) }
	public static final int ONLY_GTAP = 8; // { = sign(sel[0] - selx[1]) * ( ln(abs.(sel[0]) + 1e-10) - ln(abs.(selx[1]) + 1e-10)) * abs.(sel[0] - sel[1]) }
	public static final int ABSOLUTE_PERCENT = 9; // + the percentage difference, which will be shown on the second line
	
	public int[] getCompareDim() {
		if(compareDim == null)
			compareDim = new int[1];
		return compareDim;
	}

	public void setCompareDim(int[] compareDim) {
		this.compareDim = compareDim;
	}
	
	/**
	 * Joins the compare-dimension texts, adding a comma after each one and turning commas inside a
	 * text into semicolons so the list can be split again. Texts "Region" and "Year" give
	 * "Region,Year,". Returns null when no compare dimension is set.
	 */
	public String getCompareDimTextsWithComma() {
		String output = "";
		String[] ss = getCompareDimTexts();
		if(ss == null)
			return null;
		for(String s:ss)
			output +=   (s.replaceAll(",", ";") + ",");
		return output;
	}
	
	/**
	 * Uses the same layout as getCompareDimTextsWithComma, but with the code of the chosen compare
	 * item in each compare dimension. Lookup errors are printed, and the text built so far is
	 * returned.
	 */
	public String getCompareItemsWithComma() {
		String output = "";
		String[] ss = getCompareDimTexts();
		if(ss == null)
			return null;
		try {
			for(int i=0;i<compareDim.length;i++) 
				if(getCompareDim() != null && getCompareItems() != null)
					output +=   (getCodeDataDim(getCompareDim()[i], getCompareItems()[i]).replaceAll(",", ";")+ ",");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return output;
	}
	
	/**
	 * Returns the current text of each compare dimension in compareDim order, using table-specific
	 * texts while table definitions are active.
	 */
	public String[] getCompareDimTexts() {
		if(compareDim == null)
			return null;
		String[] s = new String[compareDim.length];
		int j = 0;
		for(int dim:compareDim)
			s[j++] = getTexts()[dim]; 
		return s;
	}

	/**
	 * Each entry is compared with getTexts after commas become semicolons, which matches the form
	 * written by getCompareDimTextsWithComma. When an entry starts with "dim" in any case, its
	 * first four characters are dropped, and the same four are dropped from each text before
	 * comparing. A text that already matched is not added twice. compareDim gets one slot per
	 * entry, so unmatched entries leave trailing zeros; entries {"Year"} against texts
	 * {"Region","Year"} give {1}.
	 */
	public void setCompareDimStrings(String[] compareDims) {
		if(compareDims.length == 0)
			return;
		String[] texts = getTexts();
		Vector<String> oldTexts = new Vector<String>();
		compareDim = new int[compareDims.length];
		int j=0;
		for(String c: compareDims) {
			String stripped = c;
			if(c.toLowerCase().startsWith("dim"))
				stripped = c.substring(4);
			for(int iText=0;iText<texts.length;iText++) {
				String toCompare = texts[iText].replaceAll(",", ";");
				if(c.toLowerCase().startsWith("dim"))
					toCompare = toCompare.substring(4);
				if(toCompare.equals(stripped))
					if(!oldTexts.contains(toCompare)) {
						oldTexts.add( toCompare );
						compareDim[j++] = iText;
					}
			}
		}
	}
	
	/**
	 * Created on first use with one zero per data dimension, so each compare dimension defaults to
	 * its first member.
	 */
	public int[] getCompareItems() {
		if(compareItems == null)
			compareItems = new int[nDim];
		return compareItems;
	}

	/**
	 * Copies element by element into the existing array, so getCompareItems must already have
	 * created it. The input may be shorter than nDim.
	 */
	public void setCompareItems(int[] compareItem) {
		for(int iDim=0;iDim<compareItem.length;iDim++)
			compareItems[iDim] = compareItem[iDim];
	}

	/**
	 * For each compare dimension, scans its members for a code (commas turned into semicolons)
	 * equal to the given string. With duplicate codes the last match wins, and a dimension with no
	 * match keeps its previous item. Only as many dimensions as both arrays cover are processed.
	 */
	public void setCompareItemStrings(String[] comp) {
		if(comp == null)
			return;
		if(comp.length == 0)
			return;
		// initialize
		getCompareItems();
		for(int compDims=0;compDims<Math.min(comp.length, getCompareDim().length);compDims++) 
			for(int i=0;i<getDimLen(getCompareDim()[compDims]);i++)
				if(getCodeDataDim(getCompareDim()[compDims], i).replaceAll(",", ";").equals(comp[compDims]))
					compareItems[compDims] = i;
			setCompareItems(compareItems);
	}

	private int compareMode = ONLY_VALUES;
	public static final int CODES_ONLY = 0;
	public static final int CODES_AND_KEYS = 1;
	public static final int KEYS_ONLY = 2;
	
	public int getCompareMode() {
		return compareMode;
	}
	
	public void setCompareMode(int compareMode) {
		this.compareMode = compareMode;
	}
	// do we want to permit the selection iSel in dimension iDim and pos iEle
	public boolean isValidSel(String curSel,int iDim, int iEle) {
		// A dimension with no permanent selections, or a member with no list, accepts any
		// selection. Otherwise curSel must be one of the listed entries.
		if(itemSels[iDim] == null)
			return true;
		if(itemSels[iDim][iEle] == null)
			return true;
		return itemSels[iDim][iEle].contains(curSel);
	}
	private boolean codesWithQuotes = false;
	public void setCodesWithQuotes(boolean state) {
		this.codesWithQuotes  = state;
	}
	public boolean isCodesWithQuotes() {
		return codesWithQuotes;
	}
	private int codesAndKeys = CODES_ONLY;
	private int nDim;
	AgpPivot agpPivot;
	private int [] viewIndex;
	private int [] viewDimLen;
	public static final int FLOAT = 0;
	public static final int STRING = 1;
	public int getCodesAndKeys() {
		return codesAndKeys;
	}
	public void setCodesAndKeys(int codesAndKeys) {
		this.codesAndKeys = codesAndKeys;
	}
	public int getNDim() {
		return nDim;
	}
	// set which data dimensions are merged into each view dimension
	public void setMerged(int [][] merged) {
		// After the pivot takes the mapping, each view dimension's full length is recomputed as
		// the product of its merged data dimensions' visible lengths.
		agpPivot.setMerged(merged);
		fullViewDimLen = new int[merged.length];
		for(int viewDim=0;viewDim<viewDimLen.length;viewDim++) {
			fullViewDimLen[viewDim] = calculateFullViewDimLen(viewDim);
		}
	}
	public void setViewDimLen(int iDim, int len) {
		this.viewDimLen[iDim] = len;
	}
	public int getViewDimLen(int iDim) {
		return viewDimLen[iDim];
	}
	public void setViewDimIndex(int iDim, int i) {
		getViewIndex()[iDim] = i;
	}
	private int type = FLOAT;
	// the data dims
	private int[] dims;
	public int getType() {
		return type;
	}
	public void setType(int value) {
		if(value == STRING)
			type = STRING;
		else
			type = FLOAT;
	}

	/**
	 * Returns the raw allocated size, including any reserved statistics slots. getDimLen returns
	 * the visible length.
	 */
	public int getDataDimLen(int iDim) {
		return dims[iDim];
	}
	// length of codes and titles
	private int totLength = 0;
	/**
	 * The product of all raw dimension sizes, which is the number of linear indices getIndex can
	 * produce. It is held as a long so that products beyond the int range still fit.
	 */
	private long maxIndex;
	private boolean[] hasKeys, hasAggregs;
	// aggregation of viewdimensions
	private int[][] aggregs = null;
	private boolean[] hasStyles;
	public void setAggregs(int iDim, int []aggregs) {
		this.hasAggregs[iDim] = true;
		this.aggregs[iDim] = aggregs;
	}
	
	/**
	 * Returns the stored aggregation mode of member i, or -1 when i lies outside the array set for
	 * that dimension.
	 */
	public int getAggregMode(int iDim, int i) {
		if(i >= 0 && i < aggregs[iDim].length)
			return aggregs[iDim][i];
		else
			return -1;
	}
	// style (e.g. bold) of viewdimensions
	private int[][] styles = null;
	public void setStyles(int iDim, int []styles) {
		this.hasStyles[iDim] = true;
		this.styles[iDim] = styles;
	}
	
	public int getStyleMode(int iDim, int i) {
		if(i >= 0 && i < styles[iDim].length)
			return styles[iDim][i];
		else
			return -1;
	}
	// links
	private boolean [] hasLinks;
	public boolean getHasLinks(int iDim) {
		return hasLinks[iDim];
	}

	private String[] links = null;	
	/**
	 * Links, tooltips, pdfs and color modes each live in one array shared by all dimensions, so
	 * setting them for a second dimension replaces the first. Only the per-dimension has-flag is
	 * kept separately.
	 */
	public void setLinks(int iDim,  String []links) {
		this.hasLinks[iDim] = true;
		this.links = links;
	}
	
	/**
	 * Indexed by member position. An out-of-range position gives an empty string rather than an
	 * exception.
	 */
	public String getLink(int i) {
		if(i >= 0 && i < links.length)
			return links[i];
		else
			return "";
	}
	// pdfs
	private String[] pdfs = null;
	private boolean[] hasPdfs;
	public boolean getHasPdfs(int iDim) {
		return hasPdfs[iDim];
	}
	// tooltips
	private String[] tooltips = null;
	private boolean[] hasTooltips;
	public boolean getHasTooltips(int iDim) {
		return hasTooltips[iDim];
	}
	// item evaluators
	private boolean hasEvaluators = false;
	private boolean [] hasItemEvaluators;
	private AgpEvalExpression[] itemEvaluators = null;
	private Vector<String> xmlTableNames = new Vector<String>();

	public boolean hasEvaluators(int iDim) {
		return this.hasItemEvaluators[iDim];
	}
	

	/**
	 * All per-dimension flags are cleared first, so only one dimension holds evaluators at a time.
	 * The array is kept only if it contains at least one non-null evaluator; otherwise the global
	 * flag is reset and the array dropped, and a null array clears everything. setUpEvalDims must
	 * run afterwards for evaluate to visit the new dimension.
	 */
	public void setItemEvaluators(int dim, AgpEvalExpression[] itemEvaluators) {
		setHasEvaluators(false);
		for(int iDim=0;iDim<this.hasItemEvaluators.length;iDim++)
			this.hasItemEvaluators[iDim] = false;
		
		if(itemEvaluators == null)
			return;
		this.itemEvaluators = itemEvaluators;
		setHasEvaluators(true);	
		this.hasItemEvaluators[dim] = false;
		for(AgpEvalExpression cur:itemEvaluators)
			if(cur != null)
				this.hasItemEvaluators[dim] = true;
		if (!this.hasItemEvaluators[dim]) {
			setHasEvaluators(false);
			this.itemEvaluators = null;
		}
	}

	/**
	 * iPos is a member position in the evaluator dimension. An out-of-range position prints the
	 * dimensions that have evaluators and returns null instead of throwing.
	 */
	public AgpEvalExpression getItemEvaluator(int iPos) {
		if(!hasEvaluators)
			return null;
		try {
			return itemEvaluators[iPos];
		} catch(Exception e) {
			for(int iDim=0;iDim<nDim;iDim++) {
				if(this.hasItemEvaluators[iDim])
					System.out.println("Error with getItem evaluator " + iDim + " " + this.hasItemEvaluators[iDim] + " " + iPos + " " + viewDimLen[iDim]);
			}
			return null;
		}
	}
	// a list of all merged data dimensions whose items have evaluators
	private Vector<Integer> evalDims = null;
	public Vector<Integer> getEvalDims() {
		return evalDims;
	}
	
	/**
	 * Collects, in view-dimension order, every data dimension that is merged into a view dimension
	 * and has item evaluators. evaluate visits only these, so a dimension outside the view is
	 * never evaluated.
	 */
	public void setUpEvalDims() {
		evalDims = null;
		if(this.isHasEvaluators()) {
			evalDims = new Vector<Integer>();
			for(int iDim = 0; iDim<nViewportDim; iDim++) {
				for(int i = 0; i < agpPivot.getNMerged(iDim); i++) {
					int jDim = getMerged(iDim, i);
					if(this.hasEvaluators(jDim))
						evalDims.add(jDim);
				}
			}
		}
	}
	
	/**
	 * Returns f unchanged unless both table definitions and evaluators are active. Otherwise it
	 * evaluates at the linear index of the current position.
	 */
	public float evaluate(float f) {
		if(!usesTableDefs)
			return f;
		if(!hasEvaluators)
			return f;
		long index = getIndex(getDataIndex());
		return evaluate(f, index);
	}
	
	// indices of the cells holding computed statistics, these are not evaluated
	private TreeSet<Long> indicesForStats;
	/**
	 * Cells written by calculateStats are listed in indicesForStats, so they report true here and
	 * evaluate skips them. Before the first statistics run, every index counts as ordinary data.
	 */
	public boolean isStatistics(long index) {
		if(indicesForStats == null)
			return false;
		return indicesForStats.contains(index);
	}
	
	/**
	 * For each evaluation dimension, the current member's evaluator temporarily points that
	 * member's dimIndex slot at the evaluator's own index. The value there is read through
	 * getValue and transformed by the evaluator, and the slot is then restored. f is replaced by
	 * each such read. The dimension's dataIndex is left at the evaluator's item, so callers such
	 * as checkIfEmpty save and restore dataIndex around this call.
	 */
	protected float evaluate(float f, long index) {
		AgpEvalExpression evaluator = null;
		if(isStatistics(index))
			return f;
		if(usesTableDefs && isHasEvaluators() && evalDims != null) {
			for(int iDim:evalDims) {
				evaluator = getItemEvaluator(dataIndex[iDim]);
				 if(evaluator != null) {
					 int iItem = evaluator.getiItem();
					 int old = dimIndex[iDim][iItem];
					 dimIndex[iDim][iItem] = evaluator.getIndex();
					 dataIndex[iDim] = iItem;
					 f = (Float) getValue();
					 f = evaluator.evaluate(f);
					 dimIndex[iDim][iItem] = old;
					 dataIndex[iDim] = iItem;
				 }
			}
			return f;
		} else 
			return f;
	}
	
	public void setTooltips(int iDim,  String []tooltips) {
		this.hasTooltips[iDim] = true;
		this.tooltips = tooltips;
	}
	
	/**
	 * Returns an empty string when no tooltips are set or the position is out of range.
	 */
	public String getTooltip(int i) {
		if(this.tooltips == null)
			return "";
		else if(i >= 0 && i < tooltips.length)
			return tooltips[i];
		else
			return "";
	}

	public void setPdfs(int iDim,  String []pdfs) {
		this.hasPdfs[iDim] = true;
		this.pdfs = pdfs;
	}
	public String getPdf(int i) {
		if(this.pdfs == null)
			return "";
		else if(i >= 0 && i < pdfs.length)
			return pdfs[i];
		else
			return "";
	}
	// in case the cells are colorized
	private int [] colorModes = null;
	private boolean [] hasColorModes;
	public boolean hasColorMode(int iDim) {
		return hasColorModes[iDim];
	}

	public void setHasColorMode(int iDim, boolean value) {
		this.hasColorModes[iDim] = value;
	}
	public void setColorModes(int iDim, int [] colorModes) {
		this.hasColorModes[iDim] = true;
		this.colorModes = colorModes;
	}
	/**
	 * Returns -1, meaning no color mode, for a position outside the array.
	 */
	public int  getColorMode(int i) {
		if(i >= 0 && i < colorModes.length)
			return colorModes[i];
		else
			return -1;
	}
	// a "global" theme which should be applied
	private String theme = null;
	public void setTheme(String theme) {
		this.theme = theme;
	}
	public String getTheme() {
		return theme;
	}
	// the actual data
	private float [] x;
	/**
	 * Dense storage, indexed directly by getIndex. It is read only when no hash table is set, and
	 * setValue(int, int, float) writes into it.
	 */
	public void setX(float  []x) {
		this.x = x;
	}
	// a hashtable for sparse data
	private boolean hasAgpHashTable = false;
	private AgpHashTable myAgpHashTable = null;
	// transformation matrix for values -> string acronyms
	private HashMap<Float, String> acronyms;
	public void setAcronyms(HashMap<Float, String> acronyms) {
		this.acronyms = acronyms;
	}
	public HashMap<Float, String> getAcronyms() {
		return acronyms;
	}
	public long getMaxIndex() {
		return maxIndex;
	}
	/**
	 * A hash table switches storage to sparse mode, which reserves the trailing statistics slots,
	 * so lengths are recalculated in both branches. A string table also switches the cube to
	 * STRING type, and any other table to FLOAT.
	 */
	public void setAgpHashTable(AgpHashTable agpHashTable) {
		if(agpHashTable == null) {
			hasAgpHashTable = false;
			this.myAgpHashTable = null;
			calculateDimLens();
		} else {
			hasAgpHashTable = true;
			this.myAgpHashTable = agpHashTable;
			calculateDimLens();
			if(this.myAgpHashTable instanceof AgpHashTableString)
				setType(AgpDataCube.STRING);
			else
				setType(AgpDataCube.FLOAT);
		}
	}
	public AgpHashTable getAgpHashTable() {
		return this.myAgpHashTable;
	}
	// n-dim table
	private AgpXMLTablesDef xmlTables = null;
	public AgpXMLTablesDef getAgpXMLTablesDef() {
		return xmlTables;
	}
	public Vector<String> getxmlTablesNames() {
		return xmlTableNames;
	}
	
	/**
	 * Refreshes the name list from each table's "Name" entry. A null argument clears only the
	 * reference and keeps the old names.
	 */
	public void setAgpXMLTablesDef(AgpXMLTablesDef xmlTables) {
		this.xmlTables = xmlTables;
		if(xmlTables == null)
			return;
		xmlTableNames.removeAllElements();
		AgpXMLTableDef[]tables = xmlTables.getXMLTables();
		if(tables != null) {
			for(int i=0;i<tables.length;i++) {
				xmlTableNames.add(tables[i].getBlank("Name"));
			}
		}
	}
	// if set, this will tell, that the permanent tables are set to a n-dim table
	private boolean usesTableDefs = false;
	// each Dim can have items ("Members") with names and keys (titles)
	private String [][]itemNames, itemKeys;
	// permanent selection for a member
	private Vector<String> [][] itemSels;
	// permanent disaggregation of a member
	private Vector<String> [][] disAggs;
	public String[][] getItemNames() {
		return itemNames;
	}
	public Vector<String>[][] getItemSels() {
		return itemSels;
	}
	public Vector<String>[][] getDisAggs() {
		return disAggs;
	}
	public String[][] getItemKeys() {
		return itemKeys;
	}
	private boolean fillUpMergedDims = false;
	private int [] codesLen, oriCodesLen, itemsLen;
	public int[] getItemsLen() {
		return itemsLen;
	}
	private int [] keysLen;
	// the index in the table where x points, this is SAME as "dataIndex" in case usesTabledef=false
	private int [][] dimIndex;
	/**
	 * The number of slots in a mapped dimension, including the reserved statistics slots.
	 * calculateDimLen uses it in place of dims while table definitions are active.
	 */
	private int []dimIndexLen;
	public String[][] codes = null;
	private String[][] keys = null;
	private String[] texts, tableTexts;
	private int [] dimLen;
	protected String[][] getKeys() {
		return keys;
	}

	/**
	 * Installs each non-null row through setKeys(int, String[]), creating keys and keysLen on
	 * first use. Key widths are measured from the strings themselves.
	 */
	public void setKeys(String [][]Keys, int [] keysLen) {
		if(keys == null)
			keys = new String[nDim][];
		if(getKeysLen() == null)
			setKeysLen(new int[nDim]);
		
		for(int iDim=0;iDim<Keys.length;iDim++)
			if(Keys[iDim] != null)
				setKeys(iDim, Keys[iDim]);
	}
	/**
	 * keysLen only grows, so it holds the widest key seen for the dimension across calls. Null
	 * keys are skipped.
	 */
	public void setKeys(int iDim, String []newKeys) {
		this.hasKeys[iDim] = true;
		if(keys == null)
			keys = new String[nDim][];
		if(getKeysLen() == null)
			setKeysLen(new int[nDim]);
		this.keys[iDim] = newKeys;
		for(int i=0;i<newKeys.length;i++)
			if(newKeys[i] != null)
				getKeysLen()[iDim] = Math.max(getKeysLen()[iDim],newKeys[i].length());
	}
	
	/**
	 * The outer array is taken by reference, so the caller's array becomes the cube's codes.
	 */
	public void setCodes(String [][]Codes, int []codesLen) {
		codes = Codes;
		for(int iDim=0;iDim<Codes.length;iDim++)
			if(Codes[iDim] != null)
				setCodes(iDim, Codes[iDim]);
	}
	
	public boolean hasCodes(int iDim) {
		if (codes == null)
			return false;
		if (codes[iDim] == null)
			return false;
		return true;
	}
	
	public void setCodes(int iDim, String []codes) {
		if(this.codes == null)
			this.codes = new String[nDim][];
		this.codes[iDim] = codes;
	}
	
	/**
	 * A table-specific text overrides the plain text only while table definitions are active and
	 * the dimension has a dimIndex mapping.
	 */
	public String getTextDataDim(int iDim) {
		if(this.usesTableDefs && dimIndex[iDim] != null && tableTexts[iDim] != null)
			return this.tableTexts[iDim];
		else
			return texts[iDim];
	}
	
	public void setTableText(int iDim, String newText) {
		if(!newText.isEmpty())
			tableTexts[iDim] = newText;
		else
			tableTexts[iDim] = null;
	}

	/**
	 * Without table definitions the internal array itself is returned. With them, a fresh array is
	 * built on each call.
	 */
	public String[] getTexts() {
		if(!usesTableDefs)
			return texts;
		else {
			String curTexts[] = new String[nDim];
			for(int iDim=0;iDim<nDim;iDim++) {
				if(this.usesTableDefs && dimIndex[iDim] != null && tableTexts[iDim] != null)
					curTexts[iDim] = this.tableTexts[iDim];
				else
					curTexts[iDim] = texts[iDim];
			}
			return curTexts;
		}
	}

	/**
	 * Sizes the per-data-dimension arrays from nDim and the per-view arrays from nDim + 3, then
	 * copies dims, texts and code widths and multiplies dims into maxIndex. The first
	 * calculateDimLens call runs before dims is copied, so lengths become valid only at the second
	 * call after the loop. Codes are taken by reference, and values becomes the dense storage. The
	 * row and column code caches are built at the end so the find methods work immediately.
	 */
	public AgpDataCube(float[] values, int nDim, int[] dims, String[][] codes, int[] codesLen, String[] texts) {
		// number of data dimensions
		this.nDim = nDim;
		// array of that number of indices
		this.dims = new int[nDim];
		dimLen = new int[nDim];
		calculateDimLens();
		
		this.codesLen = new int[nDim];
		oriCodesLen = new int[nDim];
		itemsLen = new int[nDim];
		
		hasKeys = new boolean[nDim];
		hasLinks  = new boolean[nDim];
		hasTooltips = new boolean[nDim];
		hasPdfs = new boolean[nDim];
		hasItemEvaluators = new boolean[nDim];
		hasColorModes = new boolean[nDim];
		hasAggregs = new boolean[nDim];
		hasStyles = new boolean[nDim];
		
		showStatistics = new boolean[nDim];
		dataSet = new AgpMapClasses(this);
		// For nDim = 3 this gives 6, enough for the named view dimensions 0 through BOXES.
		nViewportDim = nDim + 5 - 2;
		selItems = new ArrayList[nViewportDim];
		selItemsTreeSet = new HashSet[nViewportDim];
		agpPivot = new AgpPivot(nViewportDim, nDim);
		aggregs = new int[nViewportDim][];
		styles = new int[nViewportDim][];
		x = values;
		this.texts = new String[nDim];
		tableTexts = new String[nDim];
		
		dimIndex = new int[nDim][];
		
		setDataIndex(new int[nViewportDim]);
		setOldDataIndex(new int[nViewportDim]);
		setViewIndex(new int[nViewportDim]);
		
		viewDimLen = new int[nViewportDim];
		agpPivot.storeMergedLst();
		dimIndexLen = new int[nDim];
		itemNames = new String[nDim][];
		itemKeys = new String[nDim][];
		itemSels = new Vector[nDim][];
		disAggs = new Vector[nDim][];
		
		maxIndex = 1L;
		
		for(int iDim = 0; iDim<nDim;iDim++) {
			this.dims[iDim] = dims[iDim];
			this.texts[iDim] = texts[iDim];
			this.codesLen[iDim] = codesLen[iDim];
			this.oriCodesLen[iDim] = codesLen[iDim];
			maxIndex *= this.dims[iDim];
			hasKeys[iDim] = false;
			hasLinks[iDim] = false;
			hasColorModes[iDim] = false;
			hasTooltips[iDim] = false;
			hasPdfs[iDim] = false;
			hasAggregs[iDim] = false;
		}
		this.codes = codes;
		calculateDimLens();

		fullViewDimLen = new int[nViewportDim];
		for(int iDim=0;iDim<nViewportDim;iDim++)
			fullViewDimLen[iDim] = calculateFullViewDimLen(iDim);
		updateRows();
		updateCols();
	}
	
	/**
	 * Drops references to the per-dimension arrays. The itemNames check turns a second run into a
	 * no-op.
	 */
	@Override
	protected void finalize() {
		if(itemNames == null)
			return;
		for(int iDim = 0; iDim<nDim;iDim++) {
			this.texts[iDim] = null;
			this.itemNames[iDim] = null;
			this.itemKeys[iDim] = null;
			this.itemSels[iDim] = null;
			this.disAggs[iDim] = null;
			selItemsTreeSet[iDim] = null;
		}
		itemNames = null;
		itemKeys = null;
		itemSels = null;
		selItems = null;
		selItemsTreeSet = null;
	}

    // calculates the linear index of the data dimension indices
	public long getIndex() {
		return getIndex(dataIndex);
	}

	/**
	 * Folds the per-dimension positions into one linear index, with the first data dimension
	 * varying fastest. For dims {3,4,5} and positions {2,1,3}: 2 + 1*3 + 3*12 = 41. For a mapped
	 * dimension under table definitions, the mapped slot replaces the position before multiplying.
	 */
	public long getIndex(int []dataIndex) {
		long len = 1;
		long index = 0;
		for(int iDim=0; iDim<nDim; iDim++) {
			if(this.usesTableDefs && dimIndex[iDim] != null) {
				index += dimIndex[iDim][dataIndex[iDim]]*len;
			} else
				index += dataIndex[iDim]*len;
			len *= dims[iDim];
		}
		return index;
	}
	
	/**
	 * Inverse of getIndex for unmapped dimensions: remainders are peeled off starting from the
	 * fastest dimension, so 41 with dims {3,4,5} gives {2,1,3}. Only the first nDim entries are
	 * written.
	 */
	public void getIndices(long index, int []dataIndex) {
		for(int iDim = 0;iDim<nDim;iDim++) {
			dataIndex[iDim] = (int) (index % dims[iDim]);
			index = (int) ((index - dataIndex[iDim]) / dims[iDim]);
		}
	}

	/**
	 * Index -1 reads as 0. In sparse mode with outlier display on, non-outlier cells read as 0. A
	 * float that has an acronym is replaced by that string, and the acronym "empty" becomes an
	 * empty string, so callers must handle String as well as Float results.
	 */
	public Object getValue(long index) {
		if (index == -1) {
			return 0f;
		}
		if(hasAgpHashTable) {
			if(onlyShowOutliers && dataSet != null && !dataSet.isOutlier(index))
				return 0f;
			if(myAgpHashTable instanceof AgpHashTableString)
				return ((AgpHashTableString) myAgpHashTable).getString(index);
			else {
				float f = Float.valueOf(myAgpHashTable.get(index));
				if(acronyms != null) {
					String s = acronyms.get(f);
					if(s == null)
						return f;
					if(s.equals("empty"))
						return "";
					return s;
				} else
			 return f;
			}
		} else {
			return x[(int) index];
		}
	}
	// the length of the data in data dimension iDim
	public int getDimLen(int iDim) {
		return this.dimLen[iDim];
	}
	
	public void calculateDimLens() {
		for(int iDim = 0;iDim<nDim;iDim++) {
			this.dimLen[iDim] = calculateDimLen(iDim);
		}
	}
	// the length of the data in data dimension iDim
	public int calculateDimLen(int iDim) {
		// first check, if TableDef is used AND if there is a 1-1 mapping of the index in ndim table
		if(usesTableDefs && dimIndex[iDim] != null) {
			// For a mapped dimension, the last MAXSTATS slots are hidden, except that nStats of
			// them stay visible when statistics are shown for it. dimIndexLen 32 with two
			// statistics gives 32 - (12 - 2) = 22; without statistics it gives 20.
			int stats = MAXSTATS;
			if(showStatistics[iDim])
				stats -= getNStats(); 
			return dimIndexLen[iDim] - stats;
		} else {
			// permanent table definition is not used, simply consider if there is a hashtable or not
			if(myAgpHashTable == null)
				return dims[iDim];
			else {
				// The same rule applied to the raw size in sparse mode. Without a hash table the
				// raw size is returned unchanged.
				int stats =MAXSTATS;
				if(showStatistics[iDim])
					stats -= getNStats(); 
				return dims[iDim] - stats;
			}
		}
	}
	// return an array of all data dims
	public  int[] getDims() {
		// Returns a fresh array of visible lengths by the rules of calculateDimLen. The one
		// difference is that with table definitions but no hash table, raw sizes are returned even
		// for mapped dimensions.
		if(!usesTableDefs) {
			int[] curDims = new int[nDim];
			for(int iDim = 0; iDim<nDim;iDim++) {
				if(myAgpHashTable == null)
					curDims[iDim] = dims[iDim];
				else {
					int stats =MAXSTATS;
					if(showStatistics[iDim])
						stats -= getNStats(); 
					curDims[iDim] = dims[iDim] - stats;
				}
			}
			return curDims;
		} else {
			int[] curDims = new int[nDim];
			for(int iDim = 0; iDim<nDim;iDim++) {
				if(myAgpHashTable == null)
					curDims[iDim] = dims[iDim];
				else {
					if(this.usesTableDefs && dimIndex[iDim] != null) {
						int stats = MAXSTATS;
						if(showStatistics[iDim])
							stats -= getNStats(); 
						curDims[iDim] = dimIndexLen[iDim] - stats;
					} else {
						int stats = MAXSTATS;
						if(showStatistics[iDim])
							stats -= getNStats(); 
						curDims[iDim] = dims[iDim] - stats;
					}
				}
			}
			return curDims;
		}
	}
	
	/**
	 * For a mapped dimension, the member name is shown. When keys exist and the name equals the
	 * key at the same position (case ignored), the code at that position is returned instead.
	 * Positions past the name list fall back to 0. Unmapped dimensions clamp the position to the
	 * last code.
	 */
	public String getCodeDataDim(int iDim, int iPos)  {
		if(debug)
			System.out.println(usesTableDefs + " " + dimIndex[iDim] + " " +
					(hasKeys[iDim]));
		if(this.usesTableDefs && dimIndex[iDim] != null) {
			if(iPos > itemNames[iDim].length - 1)
				iPos = 0;
			if(hasKeys[iDim]) {
				int jPos = iPos;
				if(jPos > keys[iDim].length - 1)
					jPos = 0;
				if(debug)
					System.out.println(jPos + " " + itemNames[iDim][iPos] + " " +keys[iDim][jPos] + " " + codes[iDim][jPos]);
				try {
					if(itemNames[iDim][iPos].equalsIgnoreCase(keys[iDim][jPos]))
						return codes[iDim][jPos];
					else 
						return itemNames[iDim][iPos];
				} catch(Exception e) {
					e.printStackTrace();
					System.out.println("iDim " + iDim + " " + jPos + " " + iPos + " (" + itemNames[iDim].length + ") " +  " " + codes[iDim][jPos] + " " + keys[iDim][jPos] + " " + itemNames[iDim][iPos]);
					System.out.flush();
					return itemNames[iDim][iPos];
				}
			} else
				return itemNames[iDim][iPos];
		} else {
			if(printIt)
				System.out.println(usesTableDefs  + "iDim " + iDim + " iPos " + iPos + " " + codes[iDim]+ " " + texts[iDim]);
			iPos = Math.min(iPos,  codes[iDim].length-1);    
			return codes[iDim][iPos];
		}
	}
    public boolean printIt = false;
    
	/**
	 * Mapped dimensions read itemKeys. Otherwise the key is used, falling back to the code when
	 * the dimension has no keys or the key is null. Positions past the end are clamped to the last
	 * entry.
	 */
	public String getKeyDataDim(int iDim, int iPos) {
		if(printIt)
			System.out.println(" usesTableDefs " +  usesTableDefs + " hasKeys " +  hasKeys[iDim]);
		if(usesTableDefs && dimIndex[iDim] != null) {
			iPos = Math.min(iPos,  itemKeys[iDim].length-1);
			return itemKeys[iDim][iPos];
		}
		if(hasKeys[iDim]) {
			iPos = Math.min(iPos,  keys[iDim].length-1);
			if(keys[iDim][iPos] != null) {
				return keys[iDim][iPos];
			}
			else
				return getCodeDataDim(iDim, iPos);
		}
		else 
			return getCodeDataDim(iDim, iPos);
	}

	/**
	 * Gives the display width: the item-name width for mapped dimensions, otherwise codesLen as
	 * possibly changed by setCodeLen.
	 */
	public int getCodesLenDataDim(int iDim) {
		if(this.usesTableDefs && dimIndex[iDim] != null)
			return itemsLen[iDim];
		else
			return codesLen[iDim];
	}
	
	public String[] getCodes(int iDim) {
		return codes[iDim];
	}
	
	public String[] getKeys(int iDim) {
		return keys[iDim];
	}

	public int getKeysLen(int iDim) {
		if(hasKeys[iDim])
			return keysLen[iDim];
		else
			// in case there is no key
			return  getCodesLenDataDim(iDim);
	}
	
	private boolean oldResult = true;
	public static final int NO_AGGREG = 0;
	public static final int AGGREG_TOP = 1;
	public static final int AGGREG_BOTTOM = 2;
	public static final int BOLD = 1;
	public static final int NOT_BOLD = 0;
	/**
	 * Length of each view dimension before selection or hiding: the product of its merged data
	 * dimensions' visible lengths, or 0 when nothing is merged.
	 */
	private int[] fullViewDimLen;
	
	/**
	 * Positions the vertical dimension as a side effect. setIndexSel resets oldRow, which is why
	 * oldRow is assigned after the call; repeated calls for the same row then return oldResult.
	 * The first test is a shortcut for selections that list items in ascending order from 0, where
	 * entry p holds item p. Otherwise the hash copy or the list is searched, and then the
	 * row-group selection.
	 */
	public boolean isSelectedWhileAllVisible(int row) {
		if(row != oldRow) {
			setIndexSel(VERTICAL_DIM, row);
			oldRow = row;
			oldResult = true;
			if(viewIndex[VERTICAL_DIM] < selItems[VERTICAL_DIM].size() && selItems[VERTICAL_DIM].get(viewIndex[VERTICAL_DIM]) == viewIndex[VERTICAL_DIM])
				return true;
			else if(selItemsTreeSet[VERTICAL_DIM] != null) {
				if(selItemsTreeSet[VERTICAL_DIM].contains(getViewIndex()[VERTICAL_DIM]))
					return true;
			} else if(selItems[VERTICAL_DIM].contains(viewIndex[VERTICAL_DIM]))
				return true;
			if(agpPivot.getNMerged(VERTICAL_DIM_GROUP) != 0) {
				if(selItems[VERTICAL_DIM_GROUP].contains(viewIndex[VERTICAL_DIM_GROUP]))
					return true;
			}
			oldResult = false;
			return false;
		} else
			return oldResult;
	}
	
	/**
	 * Tests the vertical position left by the last positioning call. The row argument is not used
	 * to reposition.
	 */
	public boolean isSelected(int row) {
		if(!onlySelectionVisible)
			return true;
		if(selItemsTreeSet[VERTICAL_DIM] != null) {
			if(selItemsTreeSet[VERTICAL_DIM].contains(getViewIndex()[VERTICAL_DIM]))
				return true;
		} else if(selItems[VERTICAL_DIM].contains(getViewIndex()[VERTICAL_DIM]))
			return true;
		if(agpPivot.getNMerged(VERTICAL_DIM_GROUP) != 0) {
			if(selItems[VERTICAL_DIM_GROUP].contains(getViewIndex()[VERTICAL_DIM_GROUP]))
				return true;
		}
		return false;
	}

	/**
	 * Returns the mode of the first data dimension with aggregation info among those merged into
	 * view dimensions firstDim to lastDim, read at its current data position. Returns NO_AGGREG
	 * when none has any.
	 */
	public int getAggregDim(int firstDim, int lastDim) {
		for(int iDim=firstDim;iDim<lastDim+1;iDim++) {
			for(int i=0;i<agpPivot.getNMerged(iDim);i++) {
				int jDim = agpPivot.getMerged(iDim, i);
				if(hasAggregs[jDim]) {
					return  getAggregMode(jDim,getDataIndex()[jDim]);
				}
			}
		}
		return NO_AGGREG;
	}
	
	/**
	 * Same search as getAggregDim, but over styles, returning -1 when no dimension has any.
	 */
	public int getStyleDim(int firstDim, int lastDim) {
		for(int iDim=firstDim;iDim<lastDim+1;iDim++) {
			for(int i=0;i<agpPivot.getNMerged(iDim);i++) {
				int jDim = agpPivot.getMerged(iDim, i);
				if(hasStyles[jDim])
					return  getStyleMode(jDim,getDataIndex()[jDim]);
			}
		}
		return -1;
	}
	
	public boolean hasAggregDim(int firstDim, int lastDim) {
		for(int iDim=firstDim;iDim<lastDim+1;iDim++) {
			for(int i=0;i<agpPivot.getNMerged(iDim);i++) {
				int jDim = agpPivot.getMerged(iDim, i);
				if(hasAggregs[jDim])
					return  true;
			}
		}
		return false;
	}

	public boolean hasStyleDim(int firstDim, int lastDim) {
		for(int iDim=firstDim;iDim<lastDim+1;iDim++) {
			for(int i=0;i<agpPivot.getNMerged(iDim);i++) {
				int jDim = agpPivot.getMerged(iDim, i);
				if(hasStyles[jDim])
					return  true;
			}
		}
		return false;
	}

	/**
	 * The rows' own aggregation takes precedence. Otherwise view dimensions 0 through ANIMATION
	 * are searched in order, so the cell must already be positioned.
	 */
	public int getAggreg(int row, int col) {
		if(hasAggregDim(VERTICAL_DIM, VERTICAL_DIM))
			return getAggregDim(VERTICAL_DIM, VERTICAL_DIM);
		return getAggregDim(0, ANIMATION);
	}
	
	public int getStyle(int row, int col) {
		if(hasStyleDim(VERTICAL_DIM, VERTICAL_DIM))
			return getStyleDim(VERTICAL_DIM, VERTICAL_DIM);
		return getStyleDim(0, ANIMATION);
	}

	/**
	 * Merged lengths 3 and 4 give 12.
	 */
	int calculateFullViewDimLen(int viewDim) {
		if(agpPivot.getNMerged(viewDim) == 0)
			return 0; 
		int len = 1;
		for(int iMerg = 0; iMerg < agpPivot.getNMerged(viewDim); iMerg++) {
			int dataDim = agpPivot.getMerged(viewDim, iMerg);
			len *=  getDimLen(dataDim); 
		}
		return len;
    }
	
	public int getFullLengthOfViewDim(int viewDim) {
		return fullViewDimLen[viewDim];
	}

	/**
	 * First recomputes full lengths, then re-applies the statistics setting, which reinserts the
	 * statistics items into the row selection. Then each visible length is set: rows under hiding
	 * use the visibleRows count capped by the full length, and columns under hiding use
	 * visibleCols. Every other case uses the selection size capped by the full length, or the full
	 * length when there is no selection. The vertical dimension also ignores its selection when
	 * onlySelectionVisible is off.
	 */
	public void computeViewDimLens() {
		for(int viewDim=0; viewDim<nViewportDim;viewDim++) {
			fullViewDimLen[viewDim] = calculateFullViewDimLen(viewDim);
		}
        setShowStatistics(showStats);
		for(int viewDim=0; viewDim<nViewportDim;viewDim++) {
			if(viewDim == VERTICAL_DIM && (hideEmptyRows || onlyShowOutliers)) {
				if(this.visibleRows != null)
					// we could have e.g. selected only a few cities (only a few rows selected), 
					// but all of them could be empty
					viewDimLen[viewDim] = Math.min(getFullLengthOfViewDim(VERTICAL_DIM), visibleRows.size());
				else
					viewDimLen[viewDim] = getFullLengthOfViewDim(VERTICAL_DIM);
			} else if(viewDim == HORIZONTAL_DIM && hideEmptyCols) {
				if(this.visibleCols != null)
					viewDimLen[viewDim] = visibleCols.size();
				else
					viewDimLen[viewDim] = getFullLengthOfViewDim(HORIZONTAL_DIM);
			}else if(viewDim == VERTICAL_DIM) {
				if(agpPivot.getNMerged(viewDim) == 0)
					viewDimLen[viewDim] = 0;
				else if (selItems[viewDim] == null || !onlySelectionVisible)
					viewDimLen[viewDim] = getFullLengthOfViewDim(viewDim);
				else {
					viewDimLen[viewDim] = Math.min(getFullLengthOfViewDim(viewDim), selItems[viewDim].size());
				}
			} else {
				if (selItems[viewDim] == null)
					viewDimLen[viewDim] = getFullLengthOfViewDim(viewDim);
				else {
					viewDimLen[viewDim] = Math.min(getFullLengthOfViewDim(viewDim), selItems[viewDim].size());
				}
			}
		}
    }
	// compute the size of each viewdim from the selection only, without taking hidden empty rows or cols into account
	public void computeViewDimLensWithoutHide() {
		// Unlike computeViewDimLens, this neither caps the selection size by the full length nor
		// re-applies statistics.
		for(int viewDim=0; viewDim<nViewportDim;viewDim++) {
			if (selItems[viewDim] == null || !onlySelectionVisible)
				viewDimLen[viewDim] = getFullLengthOfViewDim(viewDim);
			else {
				if(agpPivot.getNMerged(viewDim) == 0)
					viewDimLen[viewDim] = 0;
				else
					viewDimLen[viewDim] = selItems[viewDim].size();
			}
		}
	}
	// set the index of a data dimension (viewPortDim) i, we need to split "i" depending on the
    // dimensions which are merged together in the viewport
	public void setIndex(int viewDim, int i) { 
		if(i < 0)
			return;
		if(agpPivot.getNMerged(viewDim) == 0)
			return;
		// viewIndex keeps the full-list position, which isSelected and isSelectedWhileAllVisible
		// test against the selection.
		getViewIndex()[viewDim] = i;
    	int len = getFullLengthOfViewDim(viewDim);
    	if(len == 0)
    		return;
		// The first merged dimension is the most significant digit. With merged lengths 3 and 4
		// (full length 12) and i = 7, stride 4 gives position 1 with remainder 3, then stride 1
		// gives position 3. A dimension of length 0, or one longer than the remaining stride, is
		// reported and skipped, and its position is left unchanged.
		for(int iMerg = 0; iMerg < agpPivot.getNMerged(viewDim); iMerg++) {
			int dataDim = agpPivot.getMerged(viewDim, iMerg);
			int dimLen = getDimLen(dataDim);
			if(dimLen <= 0) {
				System.out.println(" empty dimension , in " + "setIndex " + viewDim + " " + dataDim);
			} else if(len < dimLen) {
				System.out.println(" len < dimLen , in " + "setIndex " + viewDim + " " + dataDim + " " + len + " " + dimLen);
			} else {
				len /= dimLen;
				getDataIndex()[dataDim] = i / len;
				i = i % len;
			}
		}
	}

	// form a selected item list, switch the item selection value in an interactive matter
	public void switchSelection(int viewDim, int i) {
		// Toggles the full-list item under display position i. Integer.valueOf makes remove drop
		// the element with that value, not the element at index i.
		i = getSelectedItem(viewDim, i);
		if(selItems[viewDim].contains(i))
			selItems[viewDim].remove(Integer.valueOf(i));
		else
			selItems[viewDim].add(i);
	}
	
	// get the actual item (or pos in cur list in viewdim viewDim pointed to by "iSel") and return the pos in the full list
	public int getSelectedItem(int viewDim, int i) {
		// Turns a displayed position into a position in the full view dimension. For rows under
		// hiding, visibleRows holds positions within the selection, and these are then looked up
		// in selItems. With selItems [5, 9, 14] and visibleRows [0, 2], row 1 maps to 2 and then
		// to item 14. Positions beyond the visible list or the selection pass through unchanged.
		if(i < 0)
			return -1;
		if(viewDim == VERTICAL_DIM) { 
			if (!hideEmptyRows && !onlyShowOutliers) 
				if(selItems[VERTICAL_DIM] == null)
					return i;
				else if(onlySelectionVisible && selItems[VERTICAL_DIM].size() > i)
					return selItems[VERTICAL_DIM].get(i);
				else
					return i;
			else {
				if(visibleRows == null || visibleRows.size() == 0)
					return selItems[VERTICAL_DIM].get(i);
				else if(i >= visibleRows.size())
					return i;
				else {
					i = this.visibleRows.get(i);
					if(onlySelectionVisible && selItems[VERTICAL_DIM].size() > 0) {
						i = Math.min(selItems[VERTICAL_DIM].size()-1, i);
						return selItems[VERTICAL_DIM].get(i);
					}
					return i;
				}
			}
		}
		else if(viewDim == HORIZONTAL_DIM && hideEmptyCols) { 
			// visibleCols holds positions within the selection when onlySelectionVisible is on,
			// and full positions when it is off. An empty visible list maps every column to 0.
			if(visibleCols == null) 
				return selItems[HORIZONTAL_DIM].get(i);
			else if(onlySelectionVisible) {
				if(visibleCols.size() == 0)
					return 0;
				else
					return selItems[HORIZONTAL_DIM].get(this.visibleCols.get(i));
			}
			else
				return this.visibleCols.get(i);
		}
		else 
			if(selItems[viewDim] == null)
				return i;
			else if(selItems[viewDim].size() > i)
				return selItems[viewDim].get(i);
			else
				return i;
	}

	private int oldRow = -1;
	private int oldCol = -1;
	/**
	 * Maps the code of each displayed row to its position, rebuilt by updateRows; with duplicate
	 * codes the later row overwrites the earlier one. vectorSelRowCodes keeps the codes in display
	 * order for prefix and wildcard searches.
	 */
	private Hashtable<String, Integer> hashTableSelRowCodes;
	private Vector<String> vectorSelRowCodes;
	private Hashtable<String, Integer> hashTableSelColCodes;
	private Vector<String> vectorSelColCodes;
	
	public void resetOldColRow() {
		oldRow = -1;
		oldCol = -1;
	}
	/**
	 * Resolves a displayed position through getSelectedItem and positions the cube there. It
	 * returns the full-list position, or -1 when nothing is merged. It also resets the cached row
	 * and column, so getValue(row, col, mode) repositions on its next call.
	 */
	public int setIndexSel(int viewDim, int iSel) {
		if(agpPivot.getNMerged(viewDim) == 0)
			return -1;
		int i = getSelectedItem(viewDim, iSel);
		setIndex(viewDim, i);
		if(viewDim != VERTICAL_DIM || viewDim != HORIZONTAL_DIM) {
			oldRow = oldCol = -1;
		}
		return i;
	}

	/**
	 * The hiding flags are switched off first, so computeViewDimLens yields every selected row,
	 * and statistics are recalculated with the outlier flag restored. Each row is then probed
	 * across row groups, column groups and columns until checkIfEmpty finds content. The first
	 * nStats rows are the statistics items that addStats puts at the front of the selection, and
	 * they are always kept. Afterwards the flags are restored, and the column count is put back
	 * because the intermediate computation ran without column hiding. Progress is reported every
	 * 1000 cells.
	 */
	public void buildVisibleRows(boolean start) {
		oldRow = oldCol = -1;
		boolean oldHideEmptyCols = hideEmptyCols;
		int oldnCols = viewDimLen[HORIZONTAL_DIM];
		if(hideEmptyRows || onlyShowOutliers) {
			hideEmptyCols = false;
			boolean oldOnlyShowOutliers = onlyShowOutliers;
			boolean oldHideEmptyRows = hideEmptyRows;
			hideEmptyRows = false; onlyShowOutliers = false;
			computeViewDimLens();
			int nRows = getViewDimLen(VERTICAL_DIM); 
			int nCols = getViewDimLen(HORIZONTAL_DIM); 
			int nColGroups = Math.max(1, getViewDimLen(HORIZONTAL_DIM_GROUP));
			int nRowGroups = Math.max(1, getViewDimLen(VERTICAL_DIM_GROUP));
			onlyShowOutliers = oldOnlyShowOutliers;
			calculateStats();
			onlyShowOutliers = false;
			visibleRows = new ArrayList<Integer>(1 + nRows/10);
			int totRec = Math.max(1, getViewDimLen(VERTICAL_DIM_GROUP)) * Math.max(1, getViewDimLen(HORIZONTAL_DIM_GROUP)) * nRows * nCols; 
	 		if(agpGUIInterface != null) {
	 			agpGUIInterface.notify("Determine empty rows ..");
				agpGUIInterface.notify(new AgpMinMax(0L,totRec));
			}
			int iRec = 0;
			for (int iRow=0; iRow<nRows; iRow++) {
				 boolean found = false;
				 setIndexSel(VERTICAL_DIM, iRow);
				 if(iRow < nStats) {
					 visibleRows.add(new Integer(iRow)); 
				 } else {
					 for(int iRowGroup = 0; !found && iRowGroup < nRowGroups; iRowGroup ++) {
						 setIndexSel(VERTICAL_DIM_GROUP, iRowGroup);
						 if(!found) {
							 for(int iColGroup = 0; !found && iColGroup < nColGroups;  iColGroup++) {
								 setIndexSel(HORIZONTAL_DIM_GROUP, iColGroup);
								 if(!found) {
										for (int iCol=0; !found && iCol<nCols; iCol++) {
											setIndexSel(HORIZONTAL_DIM, iCol);
											if(iRec++%1000 == 0 && agpGUIInterface != null) {
												agpGUIInterface.notify(iRec);
											}
											found = checkIfEmpty(oldOnlyShowOutliers);
											if(found) {
												visibleRows.add(new Integer(iRow));
											}		
										}
								 }
							 }
						 }
					 }
				 }
			}
			viewDimLen[VERTICAL_DIM] = visibleRows.size();
			hideEmptyRows = oldHideEmptyRows;
			onlyShowOutliers = oldOnlyShowOutliers;
	 		if(agpGUIInterface != null) {
	 			agpGUIInterface.notify("");
				agpGUIInterface.notify(false);
			}

		} else {
			visibleRows = null;
			computeViewDimLens();
			calculateStats();
		}
		if(oldHideEmptyCols) {
			hideEmptyCols = true;
			viewDimLen[HORIZONTAL_DIM] = oldnCols;
		}
		updateRows();
	}
	
	/**
	 * The find methods read only these cached codes, so they reflect the rows as of the last
	 * rebuild.
	 */
	public void updateRows() {
		hashTableSelRowCodes = new Hashtable<String, Integer>(viewDimLen[VERTICAL_DIM]);
		vectorSelRowCodes  = new Vector<String>(viewDimLen[VERTICAL_DIM]);
		for(int iRow=0;iRow<viewDimLen[VERTICAL_DIM];iRow++) {
			String code = getCodeSel(VERTICAL_DIM, iRow);
			hashTableSelRowCodes.put(code,  iRow);
			vectorSelRowCodes.add(code);
		}
	}

	public void updateCols() {
		hashTableSelColCodes = new Hashtable<String, Integer>(viewDimLen[HORIZONTAL_DIM]);
		vectorSelColCodes  = new Vector<String>(viewDimLen[HORIZONTAL_DIM]);
		for(int iCol=0;iCol<viewDimLen[HORIZONTAL_DIM];iCol++) {
			String code = getCodeSel(HORIZONTAL_DIM, iCol);
			hashTableSelColCodes.put(code,  iCol);
			vectorSelColCodes.add(code);
		}
	}

	/**
	 * Tries an exact match, then the first row whose code starts with the text. If the text
	 * contains ? or *, it then tries a pattern from AgpCodeSel.wildCardsToPattern matched against
	 * whole codes. Because the prefix test runs first, "DE*" is also tried literally as a prefix.
	 * Null input, empty input or no match gives -1.
	 */
	public int findFirstPosOfRowCode(String rowCode) {
		if(rowCode == null)
			return -1;
		if(rowCode.isEmpty())
			return -1;
		Integer i = hashTableSelRowCodes.get(rowCode);
		if(i == null) {
			for(int iRow=0;iRow<vectorSelRowCodes.size();iRow++) {
				if(vectorSelRowCodes.get(iRow).startsWith(rowCode))
					return hashTableSelRowCodes.get(vectorSelRowCodes.get(iRow));
			}
			if(rowCode.contains("?") || rowCode.contains("*")) {
				String regex = AgpCodeSel.wildCardsToPattern(rowCode);
				if(!regex.equals(rowCode)) {
					Pattern p = Pattern.compile(regex);
					for(int iRow=0;iRow<vectorSelRowCodes.size();iRow++) {
						if(p.matcher(vectorSelRowCodes.get(iRow)).matches())
							return hashTableSelRowCodes.get(vectorSelRowCodes.get(iRow));
					}
					return -1;
				}
			} 
			return -1;
		} else
			return i;
	}

	/**
	 * Column counterpart of findFirstPosOfRowCode, reading the caches built by updateCols.
	 */
	public int findFirstPosOfColumnCode(String colCode) {
		if(colCode == null)
			return -1;
		if(colCode.isEmpty())
			return -1;
		Integer i = hashTableSelColCodes.get(colCode);
		if(i == null) {
			for(int iCol=0;iCol<vectorSelColCodes.size();iCol++) {
				if(vectorSelColCodes.get(iCol).startsWith(colCode))
					return hashTableSelColCodes.get(vectorSelColCodes.get(iCol));
			}
			if(colCode.contains("?") || colCode.contains("*")) {
				String regex = AgpCodeSel.wildCardsToPattern(colCode);
				if(!regex.equals(colCode)) {
					Pattern p = Pattern.compile(regex);
					for(int iCol=0;iCol<vectorSelColCodes.size();iCol++) {
						if(p.matcher(vectorSelColCodes.get(iCol)).matches())
							return hashTableSelColCodes.get(vectorSelColCodes.get(iCol));
					}
					return -1;
				}
			} 
			return -1;
		} else
			return i;
	}

	/**
	 * Returns true when the current cell has content. In outlier mode that means the cell is an
	 * outlier. Otherwise it means the value is not a Float (a string or acronym), or its magnitude
	 * after evaluation and the compare transform exceeds realZero. dataIndex is saved and restored
	 * around evaluate because evaluate moves it.
	 */
	private boolean checkIfEmpty(boolean oldOnlyShowOutliers) {
		Object o;
		float f;
		Long index = getIndex(getDataIndex());
		if(oldOnlyShowOutliers && dataSet != null) {
			if(dataSet.isOutlier(index)) {	
				return true;
			}
		} else {
			o = getValue(index);
			if(!(o instanceof Float))
				return true;
			f = (Float) o;
			if(this.usesTableDefs && this.isHasEvaluators()) { 
				for(int i=0;i<getDataIndex().length;i++)
					getOldDataIndex()[i] = getDataIndex()[i];
				f = this.evaluate(f, index);
				for(int i=0;i<getDataIndex().length;i++)
					getDataIndex()[i] = getOldDataIndex()[i];
			}
			f = getFloatValue((Float) f, index);
			if(Math.abs(f) > realZero) {	
				return true;
			}
		}
		return false;
	}

	/**
	 * Mirrors buildVisibleRows for columns: hiding is off while counting, and each column is
	 * probed across row groups, column groups and rows until content is found. Unlike rows, no
	 * positions are kept unconditionally and statistics are not recalculated.
	 */
	public void buildVisibleCols(boolean start) {
		oldRow = oldCol = -1;
		if(hideEmptyCols) {
			hideEmptyCols = false;
			computeViewDimLens();
			int nRows = getViewDimLen(VERTICAL_DIM);
			int nColGroups = Math.max(1, getViewDimLen(HORIZONTAL_DIM_GROUP));
			int nRowGroups = Math.max(1, getViewDimLen(VERTICAL_DIM_GROUP));
			int nCols = getViewDimLen(HORIZONTAL_DIM); 
			visibleCols = new ArrayList<Integer>(1 + nCols/10);
			int totRec = Math.max(1, getViewDimLen(VERTICAL_DIM_GROUP)) * Math.max(1, getViewDimLen(HORIZONTAL_DIM_GROUP)) * nCols * nRows;
			int iRec = 0;
	 		if(agpGUIInterface != null) {
	 			agpGUIInterface.notify("Determine empty cols ..");
				agpGUIInterface.notify(new AgpMinMax(0L,totRec));
			}
			for (int iCol=0; iCol<nCols; iCol++) {
				boolean found = false;
				setIndexSel(HORIZONTAL_DIM, iCol);
				for(int iRowGroup = 0; !found && iRowGroup < nRowGroups; iRowGroup ++) {
					setIndexSel(VERTICAL_DIM_GROUP, iRowGroup);
					if(!found) {
						for(int iColGroup = 0; !found && iColGroup < nColGroups;  iColGroup++) {
							setIndexSel(HORIZONTAL_DIM_GROUP, iColGroup);
							if(!found) {
								for (int iRow=0; !found && iRow<nRows; iRow++) {
									 setIndexSel(VERTICAL_DIM, iRow);
										if(iRec++%1000 == 0 && agpGUIInterface != null) {
											agpGUIInterface.notify(iRec);
										}
										found = checkIfEmpty(onlyShowOutliers);
										if(found) {
											visibleCols.add(new Integer(iCol));
										}
								}
							}
						}
					}
				}
			}
	 		if(agpGUIInterface != null) {
	 			agpGUIInterface.notify("");
				agpGUIInterface.notify(false);
			}
			viewDimLen[HORIZONTAL_DIM] = visibleCols.size();
			hideEmptyCols = true;
		} else {
			visibleCols = null;
			computeViewDimLens();
			getViewDimLen(VERTICAL_DIM);
			getViewDimLen(HORIZONTAL_DIM);
		}
		updateCols();
	}
	// return only the text of a viewport dim
	public String getTextViewDim(int viewDim) {
		// Texts of merged dimensions are concatenated without dimSeparator.
		String cur = new String();
		for(int iMerg = 0; iMerg < agpPivot.getNMerged(viewDim); iMerg++) {
			int dataDim = agpPivot.getMerged(viewDim, iMerg);
			cur +=  getTextDataDim(dataDim);
		}
		return cur;
	}
    // return the keys of the current data indices of a view dimension
	public String getKey(int viewDim) {
		// A single merged dimension returns its key directly. Several keys are joined with
		// dimSeparator at the current data positions.
		if(agpPivot.getNMerged(viewDim) == 1) {
			int dataDim = agpPivot.getMerged(viewDim, 0);
			return getKeyDataDim(dataDim, getDataIndex()[dataDim]);
		}
		StringBuilder cur = new StringBuilder(totLength);
		for(int iMerg = 0; iMerg < agpPivot.getNMerged(viewDim); iMerg++) {
			int dataDim = agpPivot.getMerged(viewDim, iMerg);
			cur.append(getKeyDataDim(dataDim, getDataIndex()[dataDim]));
			if(iMerg < agpPivot.getNMerged(viewDim) - 1)
				cur.append(dimSeparator);
		}
		return cur.toString();
	}
	
	// for a normal index, return the key
	public String getKey(int viewDim, int i) {
		// -1 is the marker that setIndexSel returns when nothing is merged, and it yields an empty
		// key.
		if(i == -1)
			return "";
		setIndex(viewDim, i);
		return getKey(viewDim);
	}
	
	// for a normal index, return the key, if a selection exists, return then the item
	public String getKeySelRaw(int viewDim, int iSel) {
		return getKey(viewDim, setIndexSel(viewDim, iSel));
	}
	
	/**
	 * Saves every data position first, so a label for another row or column leaves the current
	 * cell unchanged.
	 */
	public String getKeySel(int viewDim, int iSel) {
		for(int iDim=0;iDim<nViewportDim;iDim++)
			getOldDataIndex()[iDim] = getDataIndex()[iDim];
		String code = getKeySelRaw(viewDim, iSel);
		for(int iDim=0;iDim<nViewportDim;iDim++)
			getDataIndex()[iDim] = getOldDataIndex()[iDim];
		return code;
	}

	private boolean isEmpty = false;
	public boolean isEmpty() {
		return this.isEmpty;
	}
	public void setEmpty(boolean isEmpty) {
		this.isEmpty = isEmpty;
	}
	int nError = 0;

	/**
	 * Writes to the hash table at the current position. The object must match the table type:
	 * String for a string table, Float otherwise. Dense mode writes nothing, and a -1 from the
	 * table is reported as a full table.
	 */
	public void setValue(Object o) {
		long index = getIndex(dataIndex);
		int rc = 0;
		if (hasAgpHashTable) {
			if(this.myAgpHashTable instanceof AgpHashTableString) {
				rc = ((AgpHashTableString)myAgpHashTable).put(index, (String) o);
			} else
				rc = (myAgpHashTable).put(index, (Float) o);
		}
		if(rc == -1)
			System.out.println(" Unexpected error, hash table full " + (++this.nError));

	}

	/**
	 * After setEmpty(true), every read returns 0.
	 */
	public Object getValue() {
		if (isEmpty)
			return 0f;
		long index = getIndex(dataIndex);
		if (index == -1)
			return 0f;
		return getValue(index);
	}
	// getting value based on selected rows and columns
	public Object getValue(int row, int col, boolean mode) {
		// Repositions only when the row or column differs from the cached one, which keeps
		// cell-by-cell reads along a row cheap. With mode false the cube is positioned and null is
		// returned without reading.
		if (isEmpty)
			return 0f;
		if(row != oldRow) {
			setIndexSel(VERTICAL_DIM, row);
			oldRow = row;
		}
		if(col != oldCol) {
			setIndexSel(HORIZONTAL_DIM, col);
			oldCol = col;
		}
		long index = getIndex(getDataIndex());
		if (mode == false) {
			return null;
		}
		if (index == -1) 
			return 0f;
		return getValue(index);
	}

	/**
	 * Positions the row group and row, and the column group when one is merged. It returns a
	 * String for string cubes and the compare-aware float from getFloatValue otherwise.
	 */
	public Object getValue(int innerRow, int row, int innerCol, int col) {
		setIndexSel(VERTICAL_DIM_GROUP, row);
		setIndexSel(VERTICAL_DIM, innerRow);
		if(agpPivot.getNMerged(HORIZONTAL_DIM_GROUP) != 0) {
			setIndexSel(HORIZONTAL_DIM_GROUP, col);
			setIndexSel(HORIZONTAL_DIM, innerCol);
		} else {
			setIndexSel(HORIZONTAL_DIM, innerCol);
		}
		if(getType() == AgpDataCube.STRING) {
			long index = getIndex(getDataIndex());
			if (index == -1) 
				return "";
			return (String) getValue(index);
		} else {
			return getFloatValue();
		}
	}
	
	/**
	 * f[0] is the caller's value, evaluated in place. f[1] receives the reference value, read
	 * after swapping each compare dimension to its compare item. f[1] stays NaN when no comparison
	 * is active, when the reference is the same cell, or when the reference is not a Float. On the
	 * reading path, the swapped positions are put back afterwards.
	 */
	public float[] getFloat(float[] f) {
		long index;
		Object o;
		int dim, j;
		f[0] = this.evaluate(f[0]);
		f[1] = Float.NaN;
		if(getCompareMode() != ONLY_VALUES) {
			long oldIndex = getIndex();
			j = 0;
			for(int dim1:getCompareDim()) {
				dim = dim1;
				getOldDataIndex()[dim] = getDataIndex()[dim];
				getDataIndex()[dim] = getCompareItems()[j++]; 
			}
			index = getIndex(getDataIndex());
			if (index == oldIndex)
				return f;
			o = getValue(index);
			if(o instanceof Float) {
				if(index != oldIndex)
					f[1] = (float) (Float) o;
				else
					f[1] = Float.NaN;
				if(!Float.isNaN(f[1]))
					f[1] = this.evaluate(f[1], index);
			}
			for(int dim2:getCompareDim()) {
				dim = dim2;
				getDataIndex()[dim] = getOldDataIndex()[dim];
			}
			return f;
		} else
			return f;
	}

	/**
	 * Value modes show the raw value on the first line, while the ONLY_ modes, ABSOLUTE_PERCENT
	 * and NORMALISE show a derived one. With value 150 and reference 120, ONLY_PERCENT gives 25,
	 * ONLY_ABSOLUTE and ABSOLUTE_PERCENT give 30, and NORMALISE gives 1.25. A NaN reference is
	 * passed through, and results below the compare threshold in magnitude become 0.
	 */
	public float getFirstFloat(float[] f) {
		float compValue, value, toReturn;
		if(getCompareMode() == ONLY_VALUES || getCompareMode() == VALUES_PERCENT
				|| getCompareMode() == VALUES_ABSOLUTE || getCompareMode() == VALUES_NORMALIZE
				|| getCompareMode() == VALUES_GTAP) 
			return f[0];
		else {
			value = f[0];
			compValue = f[1];
			if(Float.isNaN(compValue))
				return compValue;
			if(getCompareMode() == ONLY_PERCENT)
				toReturn = (value - compValue) / Math.abs(compValue) * 100;
			else if(getCompareMode() == ONLY_ABSOLUTE || getCompareMode() == ABSOLUTE_PERCENT)
				toReturn = value  - compValue;
			else if(getCompareMode() == NORMALISE)
				toReturn =   value / Math.abs(compValue);
			else if(getCompareMode() == ONLY_GTAP)
				toReturn = (float) (Math.signum(value - compValue) *  (Math.log(Math.abs(value) + 1e-10) - Math.log(Math.abs(compValue) + 1e-10) )   *   Math.abs(value - compValue));
			else
				return 0f;
		}
		if(Math.abs(toReturn) <  getCompareThreshold())
			return 0f;
		else
			return toReturn;
	
	}
	
	/**
	 * Gives the second-line value for the VALUES_ modes and ABSOLUTE_PERCENT; other modes get NaN.
	 * For ABSOLUTE_PERCENT, 150 against 120 shows 30 on the first line and 25 here. VALUES_GTAP
	 * with 2 against 1 gives 1 * (ln 2 - ln 1) * 1, about 0.69.
	 */
	public float getSecondFloat(float[] f) {
		float compValue, value, toReturn;
		if(getCompareMode() != VALUES_PERCENT && getCompareMode() != VALUES_ABSOLUTE
				&& getCompareMode() != VALUES_NORMALIZE && getCompareMode() != ABSOLUTE_PERCENT &&
				getCompareMode() != VALUES_GTAP) 
			return Float.NaN;
		else {
			value = f[0];
			compValue = f[1];
			if(Float.isNaN(compValue))
				return compValue;
			if(getCompareMode() == VALUES_PERCENT || getCompareMode() == ABSOLUTE_PERCENT)
				toReturn = (value - compValue) / Math.abs(compValue) * 100;
			else if(getCompareMode() == VALUES_NORMALIZE)
				toReturn =   value / Math.abs(compValue);
			else if(getCompareMode() == VALUES_ABSOLUTE)
				toReturn = value  - compValue;
			else if(getCompareMode() == VALUES_GTAP)
				toReturn = (float) (Math.signum(value - compValue) *  (Math.log(Math.abs(value) + 1e-10) - Math.log(Math.abs(compValue) + 1e-10) )   *   Math.abs(value - compValue));
			else
				return 0f;
		}
		if(Math.abs(toReturn) <  getCompareThreshold())
			return 0f;
		else
			return toReturn;
	}
	
	/**
	 * Reads the current cell, then applies evaluation and the compare mode.
	 */
	public float getFloatValue() {
		return getFloatValue(null, 0);
	}


	/**
	 * With o1 null, the current cell is read and evaluated; otherwise o1 and index1 are taken as
	 * already read. The reference is read after swapping the compare dimensions. If that is the
	 * same cell, a supplied value yields 0 and a read value is compared with itself. NORMALISE
	 * returns value / reference (NaN for a zero value) without the threshold test. The ONLY_ modes
	 * return the derived number, or 0 below the threshold. Other modes leave toReturn at 0, so
	 * they return the value only when the threshold is 0.
	 */
	public float getFloatValue(Float o1, long index1) {
		long index;
		int dim, j;
		Object o;
		float value, compValue, toReturn;
		if(o1 == null) {
			index = getIndex(getDataIndex());
			if (index == -1)
				return Float.POSITIVE_INFINITY;
			o = getValue(index);
			if(o instanceof String)
				return Float.NaN;
			value = (float) (Float) o;
			value = this.evaluate(value, index);
			if(compareMode == ONLY_VALUES)
				return value;
		} else {
			if(compareMode == ONLY_VALUES)
				return (float) o1;
			value = (float) o1;
			index = index1;
		}
		compValue = Float.NaN;
		j = 0;
		for(int dim1:getCompareDim()) {
			dim = dim1;
			getOldDataIndex()[dim] = getDataIndex()[dim];
			getDataIndex()[dim] = getCompareItems()[j++]; 
		}
		long indexnew = getIndex(getDataIndex());
		if(index != indexnew) {
			compValue = (Float) getValue(indexnew);
			compValue = this.evaluate(compValue, indexnew);
			for(int dim2:getCompareDim()) {
				dim = dim2;
				getDataIndex()[dim] = getOldDataIndex()[dim];
			}
		} else if(o1 != null) {
			return 0f;
		} else
			compValue = value;
		toReturn = 0f;

		if(Float.isNaN(compValue))
			toReturn = compValue;
		else {
			if(compareMode == NORMALISE) {
				if(value != 0) {
					toReturn = (value /   compValue);
					return toReturn;
				}
				else
					return Float.NaN;
			} else if(compareMode == ONLY_PERCENT) {
				if(value != 0)
					toReturn = ((value - compValue) / Math.abs(compValue) * 100);
				else
					toReturn = 0;
			} else if(compareMode == ONLY_GTAP) {
					toReturn = (float) (Math.signum(value - compValue) *  (Math.log(Math.abs(value) + 1e-10) - Math.log(Math.abs(compValue) + 1e-10) )   *   Math.abs(value - compValue));
			} else if(compareMode == ONLY_ABSOLUTE) {
				toReturn = value  - compValue;
			}
		}
		if(Math.abs(toReturn) <  compareThreshold)
			return 0f;
		if((compareMode == ONLY_PERCENT) || (compareMode == ONLY_GTAP) || (compareMode == ONLY_ABSOLUTE))
			return toReturn;
		else
			return value;
	}
	private boolean debug = false;
	private boolean[] showStatistics;

	/**
	 * CODES_AND_KEYS joins the code and the key with a single space.
	 */
	public String getCodeAndOrKey(int viewDim) {
		if(codesAndKeys == CODES_ONLY)
			return getCode(viewDim);
		else if(codesAndKeys == CODES_AND_KEYS)
			return getCode(viewDim) + " " + getKey(viewDim);
		else
			return getKey(viewDim);
	}

	// for a given selection, return a code
	public String getCode(int viewDim) {	
		// Builds the label at the current data positions. With quotes on, the whole label and each
		// separator are wrapped, so "DE" and "2020" with separator " " give 'DE' '2020'.
		// fillUpMergedDims pads each part with spaces to its codesLen so merged parts line up.
		String next;
		int iMerg;
		StringBuilder cur = new StringBuilder(totLength);
		if(codesWithQuotes)
			cur.append("'");
		if(agpPivot.getNMerged(viewDim) != 1) {
			for(iMerg = 0; iMerg < agpPivot.getNMerged(viewDim); iMerg++) {
				int dataDim = agpPivot.getMerged(viewDim, iMerg);
				next = getCodeDataDim(dataDim, getDataIndex()[dataDim]);
				cur.append(next);
				if(this.fillUpMergedDims) {
					int addSpaces = codesLen[dataDim] - next.length();
					for(int i=0;i<addSpaces;i++)
						cur.append(" ");
				}
				if(iMerg < agpPivot.getNMerged(viewDim) - 1 && !dimSeparator.equals(""))
					if(codesWithQuotes) {
						cur.append("'");
						cur.append(dimSeparator);
						cur.append("'");
					} else
					cur.append(dimSeparator);
			}
		} else {
			int dataDim = agpPivot.getMerged(viewDim, 0);
			if(debug)
				System.out.println(viewDim + " " + dataDim + " " + getDataIndex()[dataDim]);
			cur.append(getCodeDataDim(dataDim, getDataIndex()[dataDim]));
		}
		if(codesWithQuotes)
			cur.append("'");
		return cur.toString();
	}

	// for an actual index of dim viewDim and index i, return code
	public String getCode(int viewDim, int i) {
		if(i == -1)
			return "";
		setIndex(viewDim, i);
		return getCode(viewDim);
	}
	
	public String getCodeAndOrKey(int viewDim, int i) {
		if(i == -1)
			return "";
		setIndex(viewDim, i);
		return getCodeAndOrKey(viewDim);
	}

 	/**
 	 * Matches getCode: with widths 2 and 4 and quotes on, the total is 2 + 3 + 4 + 2 = 11. The 3
 	 * is the one-character separator plus its two quotes, and the final 2 is the outer pair.
 	 */
 	public int getCodesLen(int viewDim) {    
 		int dataDim, totlen = 0;
		if(agpPivot.getNMerged(viewDim) != 1) {
			for(int iMerg = 0; iMerg < agpPivot.getNMerged(viewDim); iMerg++) {
				dataDim = agpPivot.getMerged(viewDim, iMerg);
				totlen += getCodesLenDataDim(dataDim);
				if(iMerg < agpPivot.getNMerged(viewDim) - 1 && !dimSeparator.equals(""))
					if(codesWithQuotes)
						totlen += 3;
					else
						totlen++;
			}
		} else {
			dataDim = agpPivot.getMerged(viewDim, 0);
			totlen = getCodesLenDataDim(dataDim);
		}
		// add quotes
		if(agpPivot.getNMerged(viewDim) > 0 && codesWithQuotes)
			totlen+=2;
		return totlen;
	}

	/**
	 * Moves dataIndex. getCodeSel is the variant that restores it.
	 */
	public String getCodeSelRaw(int viewDim, int iSel) {
		if(codesAndKeys == CODES_ONLY)
			return getCode(viewDim, setIndexSel(viewDim, iSel));
		else if(codesAndKeys == CODES_AND_KEYS)
			return getCode(viewDim, setIndexSel(viewDim, iSel)) + " " + getKey(viewDim, setIndexSel(viewDim, iSel));
		else 
			return getKey(viewDim, setIndexSel(viewDim, iSel));
	}

	/**
	 * Saves and restores every data position, so building labels, for example in updateRows,
	 * leaves the current cell unchanged. A null label becomes an empty string.
	 */
	public String getCodeSel(int viewDim, int iSel) {
		for(int iDim=0;iDim<nViewportDim;iDim++)
			getOldDataIndex()[iDim] = getDataIndex()[iDim];
		String code = getCodeSelRaw(viewDim, iSel);
		for(int iDim=0;iDim<nViewportDim;iDim++)
			getDataIndex()[iDim] = getOldDataIndex()[iDim];
		if(code != null)
			return code;
		else
			return  new String("");
	}

	/**
	 * A linear scan over displayed positions that compares whole labels with toFind, with
	 * positions saved before and restored after the scan. Returns -1 when toFind is absent.
	 */
	public int findCodeSelPos(int viewDim, String toFind) {
		if(toFind == null)
			return -1;
		else if (toFind.equals(""))
			return -1;
		else {
			for(int iDim=0;iDim<nViewportDim;iDim++)
				getOldDataIndex()[iDim] = getDataIndex()[iDim];
			int ipos = -1;
			for(int i=0;i<getViewDimLen(viewDim);i++) {
				if(toFind.equals(getCodeSelRaw(viewDim, i))) {
					ipos = i;
					break;
				}
			}
			for(int iDim=0;iDim<nViewportDim;iDim++)
				getDataIndex()[iDim] = getOldDataIndex()[iDim];
			return ipos;
		}
	}
	
	/**
	 * The same scan, but through getCodeSel, which also restores positions after each label.
	 */
	public int findCodePos(int viewDim, String toFind) {
		if(toFind == null)
			return -1;
		else if (toFind.equals(""))
			return -1;
		else {
			for(int iDim=0;iDim<nViewportDim;iDim++)
				getOldDataIndex()[iDim] = getDataIndex()[iDim];
			int ipos = -1;
			for(int i=0;i<getViewDimLen(viewDim);i++) {
				if(toFind.equals(getCodeSel(viewDim, i))) {
					ipos = i;
					break;
				}
			}
			for(int iDim=0;iDim<nViewportDim;iDim++)
				getDataIndex()[iDim] = getOldDataIndex()[iDim];
			return ipos;
		}
	}
	
	/**
	 * restoreIndices copies these back. getCodeSel, getKeySel, the find methods and getFloat share
	 * this buffer, so calling any of them between the two replaces the saved copy.
	 */
	public void storeIndices() {
		for(int iDim=0;iDim<nViewportDim;iDim++)
			getOldDataIndex()[iDim] = getDataIndex()[iDim];
	}

	public void restoreIndices() {
		for(int iDim=0;iDim<nViewportDim;iDim++)
			getDataIndex()[iDim] = getOldDataIndex()[iDim];
	}
	

	public int getMerged(int dim, int i) {
		return agpPivot.getMerged(dim, i);
	}
	
	public int[][] getMerged() {
		return agpPivot.getMerged();
	}
	
	public int getNMerged(int iDim) {
		return agpPivot.getNMerged(iDim);
	}
	
	public void setDataIndex(int[] dataIndex) {
		this.dataIndex = dataIndex;
	}

	public int[] getDataIndex() {
		return dataIndex;
	}
	public int getDataIndex(int iDim) {
		return dataIndex[iDim];
	}

	/**
	 * A new mapping changes the visible length, so all lengths are recalculated. The single-slot
	 * overload below does not recalculate.
	 */
	public void setDimIndex(int iDim, int [] dimIndex) {
		this.dimIndex[iDim] = dimIndex;
		calculateDimLens();
	}

	public void setDimIndex(int iDim, int iEle, int v) {
		this.dimIndex[iDim][iEle]  = v;
	}

	public int[] getDimIndex(int iDim) {
		return dimIndex[iDim];
	}
	
	public int getDimIndex(int iDim, int iEle) {
		return dimIndex[iDim][iEle];
	}
	
	public void setHasLinks(int iDim, boolean hasLinks) {
		this.hasLinks[iDim] = hasLinks;
	}
	public void setHasTooltips(int iDim, boolean hasTooltips) {
		this.hasTooltips[iDim] = hasTooltips;
	}
	public void setHasPdfs(int iDim, boolean hasPdfs) {
		this.hasPdfs[iDim] = hasPdfs;
	}

	/**
	 * Only this dimension's visible length is recomputed.
	 */
	public void setDimIndexLen(int iDim, int dimIndexLen) {
		this.dimIndexLen[iDim] = dimIndexLen;
		this.dimLen[iDim] = calculateDimLen(iDim);
	}

	public int getDimIndexLen(int iDim) {
		return this.dimIndexLen[iDim];
	}

	public void setViewIndex(int[] viewIndex) {
		this.viewIndex = viewIndex;
	}

	public int[] getViewIndex() {
		return viewIndex;
	}
	
    // select all items of the view dimension except those aggregated at the bottom
	public void deselectBottomAggregates(int viewDim) {
		boolean isAggreg = false;
		int jDim;
		int i;
		// Clearing first means that a view dimension without aggregation info ends up with no
		// selection, so the whole dimension is shown.
		selItems[viewDim] = null;
		for(i=0; i<agpPivot.getNMerged(viewDim)  && !isAggreg; i++) {
			jDim = agpPivot.getMerged(viewDim, i);
			isAggreg = hasAggregs[jDim];
		}
		if(!isAggreg)
			return; 
		// Each position is kept unless its aggregation mode is AGGREG_BOTTOM. The loop runs over
		// the view length as it stood before this call, and lengths are recomputed at the end.
		selItems[viewDim] = new ArrayList<Integer>();
		for(int i1=0;i1 < getViewDimLen(viewDim); i1++) {
			setIndex(viewDim, i1);
			if(getAggregDim(viewDim, viewDim) != 2)
				selItems[viewDim].add(i1);
		}
		computeViewDimLens();
	}
	
	public void setHasAggregs(int iDim, boolean hasAggregs) {
		this.hasAggregs[iDim] = hasAggregs;
	}

	public boolean getHasAggregs(int iDim) {
		return hasAggregs[iDim];
	}

	/**
	 * Switching changes whether dimIndexLen or dims applies, so lengths are recalculated.
	 */
	public void setUsesTableDefs(boolean usesTableDefs) {
		this.usesTableDefs = usesTableDefs;
		calculateDimLens();
	}

	public boolean isUsesTableDefs() {
		return usesTableDefs;
	}

	public void setKeys(String[][] keys) {
		this.keys = keys;
	}

	public void setHasKeys(boolean hasKeys, int iDim) {
		this.hasKeys[iDim] = hasKeys;
	}
	public boolean getHasKeys(int iDim) {
		return hasKeys[iDim];
	}

	public void setOldDataIndex(int[] oldDataIndex) {
		this.oldDataIndex = oldDataIndex;
	}

	public int[] getOldDataIndex() {
		return oldDataIndex;
	}

	public void setKeysLen(int[] keysLen) {
		this.keysLen = keysLen;
	}

	public int[] getKeysLen() {
		return keysLen;
	}	
	private boolean showStats = false;
	// names of the statistics to show (e.g. average across all values in hierarchy)
	private ArrayList<String> statistics = new ArrayList<String>();
	// number of selected statistics
	private int nStats = 0;

	// show, if this stats can be really added
	public boolean hasViewDimStats(int viewDim) {
		// True when any data dimension merged into viewDim has statistics shown. setShowStatistics
		// marks only the last dimension merged into the rows.
		for(int iDim=0;iDim<agpPivot.getNMerged(viewDim);iDim++) 
			if(this.showStatistics[agpPivot.getMerged(viewDim, iDim)])
				return true;
		return false;
	}
	
	  /**
	   * Converts statistic names to enum positions in list order. Names must match the constant
	   * names exactly, case included: "Mean" gives 2 and "q1" gives 5.
	   */
	  public int[] getStatsIndices()
	  {
		int []ii = new int[statistics.size()];
	    int ipos, nStat = 0;
	    for(String s: statistics) {
	    	ipos = stats.valueOf(s).ordinal();
	    	if(ipos != -1)
	    		ii[nStat++] = ipos;
	    }
	    return ii;
	  }

	/**
	 * Passed to the data set as "ZerosAsMissingValues" before statistics are computed.
	 */
	private boolean zeroAsMissingValue = true;
	
	public boolean isZeroAsMissingValue() {
		return zeroAsMissingValue;
	}

	public void setZeroAsMissingValue(boolean v) {
		this.zeroAsMissingValue = v;
	}

	boolean onlyShowOutliers = false;
	private AgpMapClasses dataSet;
	private int statDim;

	public boolean isOnlyShowOutliers() {
		return onlyShowOutliers;
	}

	public void setOnlyShowOutliers(boolean v) {
		this.onlyShowOutliers = v;
	}

	/**
	 * Splits on any non-word character and drops empty parts, so "Mean, Median" and "Mean;Median"
	 * both give Mean and Median.
	 */
	public boolean setStatistics(String newStatistics) {
		if(newStatistics == null)
			return false;
		Vector<String> statNames = new Vector<String>();
		for(String s:newStatistics.split("\\W")) {
			if(!s.isEmpty())
				statNames.add(s);
		}
		return setStatistics(statNames.toArray());
	}

	/**
	 * A null array keeps the current names but turns statistics off. An empty array clears the
	 * names and also turns them off. Statistics are shown only when at least one name was given,
	 * and the return value is always true.
	 */
	public boolean setStatistics(Object[] newStatistics) {
		boolean test = (newStatistics != null) ? (newStatistics.length != 0) : false;
		if(newStatistics != null) {
			statistics.clear();
			for(Object o:newStatistics)
				statistics.add(o.toString());
		}
		nStats = statistics.size();
		this.setShowStatistics(test);
		return true;
	}

	protected ArrayList<String> getStatistics() {
		return statistics;
	}

	/**
	 * Statistics attach only to the last data dimension merged into the rows. addStats then
	 * rebuilds their place in the row selection.
	 */
	public void setShowStatistics(boolean v) {
		for(int iDim=0;iDim<nDim;iDim++)
			showStatistics[iDim] = false;
		this.showStats = v;
		if(v)  {
			int nLastPos = agpPivot.getNMerged(VERTICAL_DIM)-1;
			showStatistics[agpPivot.getMerged(VERTICAL_DIM, nLastPos)] = true;
		}
		addStats(VERTICAL_DIM);
	}

	public boolean isShowStatics(int iDim) {
		return showStatistics[iDim];
	}	

	// the number of selected statistics
	public  int getNStats() {
		return nStats;
	}

	/**
	 * Without a row selection, only the previous statistics dimension's length is refreshed.
	 * Otherwise the reserved items are the MAXSTATS positions right after the regular ones,
	 * computed while nStats is 0. All of them are removed from the selection, then each chosen
	 * statistic is inserted at the front in list order. With the statistics dimension alone in the
	 * rows, 20 regular items, Mean and Median, positions 20 to 31 are removed and 22 and 23
	 * inserted at 0 and 1. The freeEval item is named after the data set's statement.
	 */
	public void addStats(int viewDim) {
		dimLen[statDim] = calculateDimLen(statDim);
		if(selItems[viewDim] == null)
			return;
		int nLastPos =agpPivot.getNMerged(VERTICAL_DIM)-1;
		int iDim = agpPivot.getMerged(VERTICAL_DIM, nLastPos);
		statDim = iDim;
		int j;
		nStats = 0;
		dimLen[iDim] = calculateDimLen(iDim);
		int start = fullViewDimLen[viewDim] = calculateFullViewDimLen(viewDim);
		for(j=0;j<MAXSTATS;j++) {
			selItems[viewDim].remove(Integer.valueOf(start + j));
		}
		int pos = 0;
		for(int ii:getStatsIndices()) {
			j = ii;
			if(j == stats.freeEval.ordinal()) {
				if(usesTableDefs && dimIndex[statDim] != null) 
					itemNames[statDim][dimIndexLen[iDim] - MAXSTATS + j] = dataSet.getFreeEvalStatement();
				else
					codes[statDim][dims[statDim] - MAXSTATS + j] = dataSet.getFreeEvalStatement();
			}
			selItems[viewDim].add(pos++, start + j);
		}
		nStats = statistics.size();
		dimLen[iDim] = calculateDimLen(iDim);
		fullViewDimLen[viewDim] = calculateFullViewDimLen(viewDim);
	}

	/**
	 * The first factor is cast to long, so the whole product is computed in long arithmetic.
	 */
	public long getCells() {
		return  	(long) Math.max(1, getViewDimLen(VERTICAL_DIM_GROUP)) * Math.max(1, getViewDimLen(HORIZONTAL_DIM_GROUP)) * getViewDimLen(HORIZONTAL_DIM) * getViewDimLen(VERTICAL_DIM);
	}
	public int getStatDim() {
		return statDim;
	}
	
    /**
     * Always reinitialises the data set, and only float cubes continue. With statistics or outlier
     * display on and a hash table present, the outlier flag is off during the run so getValue
     * returns real values rather than 0. Results go into the reserved slots of the last dimension
     * merged into the rows, starting at its size minus MAXSTATS. For each column position,
     * outliers and statistics are computed and the written cells are recorded for evaluate to
     * skip. setAgpMapClasses must have supplied the object that collects one observation per
     * column.
     */
    public void calculateStats() {
    	dataSet.ini(1, isOnlyShowOutliers());
    	if(type != FLOAT)
    		return;
    	if((showStats || onlyShowOutliers) && myAgpHashTable != null) {
	    	boolean isOnlyshowOutliersOld = isOnlyShowOutliers();
	    	setOnlyShowOutliers(false);
    		dataSet.putBoolean("ZerosAsMissingValues", zeroAsMissingValue);
    		int nLastPos = agpPivot.getNMerged(VERTICAL_DIM)-1;
    		statDim = agpPivot.getMerged(VERTICAL_DIM, nLastPos);
    		int firstStat;
    		if(usesTableDefs && dimIndex[statDim] != null)
    			firstStat = dimIndexLen[statDim] - MAXSTATS;
    		else
    			firstStat = dims[statDim] - MAXSTATS;
       		int totRec = Math.max(1, getViewDimLen(VERTICAL_DIM_GROUP)) * Math.max(1, getViewDimLen(HORIZONTAL_DIM_GROUP))* getViewDimLen(HORIZONTAL_DIM); 
       		myAgpHashTable.storeTemp(totRec);
    		agpMapClasses.ini(1 , totRec * getViewDimLen(VERTICAL_DIM)); 

    		if(agpGUIInterface != null) {
    			agpGUIInterface.notify("Outlier detection ..");
				agpGUIInterface.notify(new AgpMinMax(0L,totRec));
			}
    		int iRec = 0;
    		indicesForStats = new TreeSet<Long>();
    		for(int iRowGroup=0; iRowGroup<Math.max(1, getViewDimLen(VERTICAL_DIM_GROUP));iRowGroup++) {
    			setIndexSel(VERTICAL_DIM_GROUP, iRowGroup);
    			for(int iCCol=0; iCCol < Math.max(1, getViewDimLen(HORIZONTAL_DIM_GROUP)); iCCol++) {
    				setIndexSel(HORIZONTAL_DIM_GROUP, iCCol);
    				for(int iCol=0;iCol<getViewDimLen(HORIZONTAL_DIM);iCol++) {
    					if(iRec++%100 == 0 && agpGUIInterface != null) {
    						agpGUIInterface.notify(iRec);
    					}
    					setIndexSel(HORIZONTAL_DIM, iCol);
    					dataSet.calculateOutliers();
    					dataSet.addStatsToCube(firstStat, statDim, indicesForStats);
    					agpMapClasses.addObs();
    				}
    			}
       		}
       		agpMapClasses.doneAddingObs();
	       	setOnlyShowOutliers(isOnlyshowOutliersOld);
    	} else {
    		if(myAgpHashTable != null)
    			myAgpHashTable.storeTemp(-1);
    	}
 		if(agpGUIInterface != null) {
			agpGUIInterface.notify(false);
		}
	}

	public void setAgpGUIInterface(AgpGUIInterface agpGUIInterface) {
		this.agpGUIInterface = agpGUIInterface;
	}


	public AgpMapClasses getDataSet() {
		return dataSet;
	}

	protected AgpMapClasses getAgpMapClasses() {
		return agpMapClasses;
	}

	protected void setAgpMapClasses(AgpMapClasses agpMapClasses) {
		this.agpMapClasses = agpMapClasses;
	}

	public AgpGUIInterface getAgpGUIInterface() {
		return agpGUIInterface;
	}

	/**
	 * Returns "English" when no GUI is attached, or when the "language" property is missing or
	 * empty.
	 */
	public String getLanguage() {
		if(agpGUIInterface !=null) {
			String language = agpGUIInterface.getProperty("language");
			if(language == null)
				return ("English");
			else if (language.isEmpty())
				return ("English");
			else
				return language;
		} else
			return ("English");
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setHasEvaluators(boolean hasEvaluators) {
		this.hasEvaluators = hasEvaluators;
	}

	public boolean isHasEvaluators() {
		return hasEvaluators;
	}

	// we can add an editor and editors to this class
	private boolean editable = false;
	public void setEditable(boolean b) {
		this.editable = b;
	}
	public boolean isEditable() {
		return this.editable;
	}
	
	// a default Editor
	private DefaultCellEditor tableCellEditor = null;
	// an array of editors (each column may have its own editor
	private DefaultCellEditor[] tableCellEditors = null;
	// return the first or default editor
	public TableCellEditor getDefaultEditor() {
		return this.tableCellEditor;
	}
	
	// return the editor for a given Column iCol
	public DefaultCellEditor getDefaultEditor(int iCol) {
		// Positions the column, then picks the editor by the current position of data dimension
		// VERTICAL_DIM (index 1). The default editor is used when no array is set or that position
		// is past its end.
		setIndex(HORIZONTAL_DIM, iCol);
		int column = getDataIndex()[VERTICAL_DIM];
		if(this.tableCellEditors == null) {
			return this.tableCellEditor;
		} else {
			if(column >= tableCellEditors.length)
				return this.tableCellEditor;
			else
				return this.tableCellEditors[column];
		}
	}

	public void setDefaultEditor(DefaultCellEditor newTableCellEditor) {
		this.tableCellEditor = newTableCellEditor;
	}

	public void setDefaultEditors(DefaultCellEditor[] newTableCellEditors) {
		this.tableCellEditors = newTableCellEditors;
	}
	
	// default values for this
	float[]defaults = null;
	// set the same length as x
	public void setDefaults(float[] defaults) {
		this.defaults = defaults;
	}
	public boolean hasDefaults() {
		if(this.defaults != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Uses unselected positions (setIndex, not setIndexSel) and the linear index as an offset into
	 * defaults, which is laid out like x. Returns null when there are no defaults or the index is
	 * out of range.
	 */
	public Float getDefaults(int iCol, int iRow) {
		setIndex(HORIZONTAL_DIM, iCol);
		setIndex(VERTICAL_DIM, iRow);
		int index = (int) getIndex();
		if(defaults == null)
			return null;
		if(index >= defaults.length)
			return null;
		return defaults[index];
	}

	/**
	 * A dense-mode write at the displayed row and column, reusing the row and column cache as
	 * getValue(row, col, mode) does.
	 */
	public void setValue(int row, int col, float o) {
		long index;
		if(row != oldRow) {
			setIndexSel(VERTICAL_DIM, row);
			oldRow = row;
		}
		if(col != oldCol) {
			setIndexSel(HORIZONTAL_DIM, col);
			oldCol = col;
		}
		index = getIndex(getDataIndex());
		if (index != -1) {
			x[(int) index] = o;
		}
	}

	/**
	 * Derived comparison results whose magnitude falls below this become 0. The default of 0
	 * disables the cut.
	 */
	private float compareThreshold = 0f;
	public float getCompareThreshold() {
		return compareThreshold;
	}

	public void setCompareThreshold(float f) {
		compareThreshold = f;
	}
	
	/**
	 * Restores the widths from oriCodesLen, which holds the values passed to the constructor.
	 */
	public void resetCodeLen() {
		for(int iDim=0;iDim<nDim;iDim++)
			codesLen[iDim] = oriCodesLen[iDim];
	}

	public void setCodeLen(int iDim, int codeLen) {
		codesLen[iDim] = codeLen;
	}

	public void setFillUpMergedDims(boolean b) {
		fillUpMergedDims  = b;
	}

	public boolean isFillUpMergedDims() {
		return fillUpMergedDims;
	}

	public int[] getNMerged() {
		return agpPivot.getNMerged();
	}
}
