package de.brisavia.map;

import de.brisavia.tableView.AgpDataCube;
import de.brisavia.utils.AgpDecimalFormat;
import de.brisavia.utils.AgpHashTableBuilder;
import de.brisavia.utils.AgpPropertyHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import org.jfree.chart.renderer.PaintScale;
import org.jfree.data.statistics.BoxAndWhiskerCalculator;
import org.jfree.data.statistics.BoxAndWhiskerItem;

/**
 * Observations of one data view with their statistics, classification, colours and legend.
 * <p>
 * The observations come from the map (setData: one value, area and polygon scaler per region),
 * from an accumulation (ini(viewDim, capacity), addObs, doneAddingObs), or are read from the cube
 * along a view dimension at the cube's current position (getObsAsDoubles, generateItem,
 * calculateStats, calculateOutliers). Missing values (NaN, infinite, and zeros when
 * ZerosAsMissingValues is set) are left out. Class limits are kept 1-based: limit 0 is the
 * minimum, limit k the upper limit of class k; colours are 1-based, labels 0-based.
 */
public class AgpMapClasses extends AgpPropertyHandler implements PaintScale {

	/** Label modes of the region labels. */
	public static final int CODES = 0;
	public static final int LONGTEXTS = 1;
	public static final int CODES_LONGTEXTS = 2;

	public static final HashMap<String, String> defaults = AgpHashTableBuilder.build(
			"nOriClasses", "5",
			"nClasses", "5",
			"ClassMode", "0",
			"NMinExcludeRegions", "0",
			"NMaxExcludeRegions", "0",
			"ZerosAsMissingValues", "false",
			"UseAreaWeights", "false",
			"ColorMode", "0",
			"ChangeColoratValue", "false",
			"ColorChangeValue", "0",
			"LegendMode", "0",
			"DrawOutline", "0",
			"Title", "Standard map title",
			"UseRenderQuality", "true",
			"Emboss", "0",
			"iResMul", "1",
			"ShowRegionWindow", "false",
			"ColumnIndexForRegionWindow", "3",
			"RowIndexForRegionWindow", "4",
			"ShowDistCircles", "false",
			"ShowDistRects", "false",
			"ShowPointLabels", "false",
			"MinCitySize", "100000",
			"ShowRivers", "false",
			"RiverMinWidth", "1",
			"ShowRegionLabels", "false",
			"UsePolygonScale", "false",
			"UseShrinkByValue", "false",
			"ShrinkByValue", "false",
			"ShrinkEvaluator", "",
			"LabelMode", "0",
			"FontSizeForLabels", "5",
			"XForLabels", "0",
			"YForLabels", "0",
			"LabelShadow", "false",
			"breakRegionLabels", "false",
			"ShowNumbers", "false",
			"MassCenter", "true",
			"distWeight", "0",
			"fudge", "1",
			"FreeEvalStatement", "StdDev/Mean",
			"supplierName", "");

	private static final String[] classModes = { "Quantiles (equal number of observations)", "Equal intervals",
			"Standard deviations around the mean", "Natural breaks (Jenks)", "Equal intervals with rounded limits", "Manual" };
	private static final String[] colorModes = { "Green - yellow - red", "Red - yellow - green", "Blue - white - red",
			"Red - white - blue", "White - red", "White - blue", "White - green", "Yellow - brown", "Light gray - black",
			"Blue - green - red", "Light blue - dark blue", "Yellow - orange - dark red", "User colors (start, mid, end)",
			"Manual colors per class" };
	private static final Color[][] ramps = {
			{ new Color(0, 150, 0), new Color(255, 255, 0), new Color(220, 0, 0) },
			{ new Color(220, 0, 0), new Color(255, 255, 0), new Color(0, 150, 0) },
			{ new Color(0, 0, 200), Color.white, new Color(200, 0, 0) },
			{ new Color(200, 0, 0), Color.white, new Color(0, 0, 200) },
			{ Color.white, new Color(255, 128, 128), new Color(160, 0, 0) },
			{ Color.white, new Color(128, 160, 255), new Color(0, 0, 160) },
			{ Color.white, new Color(128, 220, 128), new Color(0, 110, 0) },
			{ new Color(255, 255, 180), new Color(220, 160, 60), new Color(110, 50, 0) },
			{ new Color(230, 230, 230), new Color(128, 128, 128), Color.black },
			{ new Color(0, 0, 255), new Color(0, 220, 0), new Color(255, 0, 0) },
			{ new Color(200, 230, 255), new Color(90, 150, 230), new Color(0, 30, 120) },
			{ new Color(255, 255, 150), new Color(255, 150, 0), new Color(140, 0, 0) } };
	private static final String[] legendModes = { "Legend with class limits", "Legend with class labels",
			"Legend with class widths by value", "No legend" };
	private static final String[] outlineModes = { "Outlines, selected regions in cyan", "Outlines of selected regions only (cyan)",
			"No outlines", "Outlines in fill color", "Unselected regions in gray" };

	AgpMapPanel myChart;
	private final AgpDataCube cube;
	private AgpDecimalFormat DF = new AgpDecimalFormat();
	private String lastOptionFileName;

	/** observations as given or read, before missing values are dropped */
	private float[] rawX = new float[0], rawW, rawS;
	private long[] rawIdx;
	private String[] rawCodes;
	private int rawN;
	/** accumulated observations (ini(viewDim, capacity) ... doneAddingObs) */
	private float[] accX = new float[0];
	private int accN;

	/** observations without missing values, sorted ascending, with their weights and scalers */
	private float[] xs = new float[0], ws = new float[0], ss = new float[0];
	private long[] idx = new long[0];
	private String[] codes = new String[0];
	private int n;
	private float xn, xnw, sum, xmin, xmax, xmean, xmedian, xstddev, q1, q3, lowFence, highFence;

	private int viewDim = 1;
	private float quantileTail = 0.25f;
	private boolean storeOutlierValues = false;
	private final HashSet<Long> outliers = new HashSet<Long>();

	private final Vector<Float> classLimits = new Vector<Float>();
	private final Vector<String> classLabels = new Vector<String>();
	private final Vector<Color> classColors = new Vector<Color>();
	private float[] classSizes = new float[1];
	private Color startColor = ramps[0][0], midColor = ramps[0][1], endColor = ramps[0][2];

	private boolean hasPolygonScale = false;
	private int nVisiblePolygons = 0;

	public AgpMapClasses(AgpDataCube cube) {
		this(cube, null);
	}

	/** modelDir (may be null) is where the map option files are looked for first. */
	public AgpMapClasses(AgpDataCube cube, String modelDir) {
		super();
		className = "AgpMapClasses";
		setDefaultProps(defaults);
		this.cube = cube;
		lastOptionFileName = modelDir == null ? "" : new File(modelDir, "map.leg").getPath();
		calculate();
	}

	// ------------------------------------------------------------------ observations

	/** Starts over: observations along viewDim of the cube; the outliers found so far are forgotten. */
	public void ini(int viewDim, boolean onlyOutliers) {
		this.viewDim = viewDim;
		outliers.clear();
		rawN = 0;
		accN = 0;
	}

	/** Starts an accumulation of about capacity observations along viewDim. */
	public void ini(int viewDim, int capacity) {
		ini(viewDim, false);
		accX = new float[Math.max(16, capacity)];
	}

	/** Adds the values of the cube's current column. */
	public void addObs() {
		readColumn();
		for (int i = 0; i < rawN; i++)
			addAcc(rawX[i]);
	}

	public void addObs(double[] values) {
		for (double v : values)
			addAcc((float) v);
	}

	private void addAcc(float v) {
		if (accN == accX.length)
			accX = Arrays.copyOf(accX, accX.length * 2 + 16);
		accX[accN++] = v;
	}

	/** Takes the accumulated values as the observations and classifies them. */
	public void doneAddingObs() {
		setRaw(Arrays.copyOf(accX, accN), null, null, null, accN);
		calculate();
	}

	/** One value, area and polygon scaler (null = none) per mapped region; classifies them. */
	public void setData(float[] values, float[] areas, float[] scalers, String[] codes, int n) {
		setRaw(values, areas, scalers, codes, n);
		calculate();
	}

	private void setRaw(float[] values, float[] areas, float[] scalers, String[] codes, int n) {
		rawX = values;
		rawW = areas;
		rawS = scalers;
		rawCodes = codes;
		rawIdx = null;
		rawN = n;
	}

	/**
	 * Reads the values along viewDim at the cube's current position; the statistics rows at the
	 * top of a view dimension are skipped. The cube's position is restored afterwards.
	 */
	private void readColumn() {
		int[] dataIndex = cube.getDataIndex();
		int[] saved = dataIndex.clone();
		int nRow = cube.getViewDimLen(viewDim);
		int first = cube.hasViewDimStats(viewDim) ? Math.min(nRow, cube.getNStats()) : 0;
		float[] x = new float[nRow - first];
		long[] index = new long[nRow - first];
		for (int iRow = first; iRow < nRow; iRow++) {
			cube.setIndexSel(viewDim, iRow);
			x[iRow - first] = cube.getFloatValue();
			index[iRow - first] = cube.getIndex();
		}
		System.arraycopy(saved, 0, dataIndex, 0, saved.length);
		cube.resetOldColRow();
		setRaw(x, null, null, null, x.length);
		rawIdx = index;
	}

	private boolean isMissing(float x) {
		return Float.isNaN(x) || Float.isInfinite(x) || (x == 0 && getBoolean("ZerosAsMissingValues"));
	}

	/** Drops the missing values, sorts the rest and computes the statistics. */
	private void stats() {
		xs = new float[rawN];
		ws = new float[rawN];
		ss = new float[rawN];
		idx = new long[rawN];
		codes = new String[rawN];
		n = 0;
		for (int i = 0; i < rawN; i++) {
			if (isMissing(rawX[i]))
				continue;
			xs[n] = rawX[i];
			ws[n] = rawW == null ? 1 : Math.abs(rawW[i]);
			ss[n] = rawS == null || Float.isNaN(rawS[i]) ? 1 : Math.abs(rawS[i]);
			idx[n] = rawIdx == null ? -1 : rawIdx[i];
			codes[n] = rawCodes == null ? null : rawCodes[i];
			n++;
		}
		xs = Arrays.copyOf(xs, n);
		ws = Arrays.copyOf(ws, n);
		ss = Arrays.copyOf(ss, n);
		idx = Arrays.copyOf(idx, n);
		codes = Arrays.copyOf(codes, n);
		quicksort(xs, ws, ss, idx, codes, 0, n - 1);
		xn = n;
		sum = 0;
		xnw = 0;
		for (int i = 0; i < n; i++) {
			sum += xs[i];
			xnw += weight(i);
		}
		double sq = 0;
		xmean = n > 0 ? sum / n : Float.NaN;
		for (int i = 0; i < n; i++)
			sq += (xs[i] - xmean) * (double) (xs[i] - xmean);
		xstddev = n > 1 ? (float) Math.sqrt(sq / (n - 1)) : 0;
		xmin = n > 0 ? xs[0] : 0;
		xmax = n > 0 ? xs[n - 1] : 0;
		xmedian = quantile(0.5);
		q1 = quantile(0.25);
		q3 = quantile(0.75);
		lowFence = q1 - 1.5f * (q3 - q1);
		highFence = q3 + 1.5f * (q3 - q1);
	}

	/** Area weight of observation i, times its polygon scaler when polygons are shrunk. */
	private float weight(int i) {
		if (getBoolean("UsePolygonScale") && hasPolygonScale)
			return ws[i] * ss[i];
		return ws[i];
	}

	/** Quantile p of the sorted observations, interpolated between neighbours. */
	private float quantile(double p) {
		if (n == 0)
			return Float.NaN;
		double pos = p * (n - 1);
		int lo = (int) Math.floor(pos);
		if (lo >= n - 1)
			return xs[n - 1];
		return (float) (xs[lo] + (pos - lo) * (xs[lo + 1] - xs[lo]));
	}

	/** Reads the cube's current column and computes its statistics. */
	public void calculateStats() {
		readColumn();
		stats();
	}

	public double[] getObsAsDoubles() {
		calculateStats();
		double[] d = new double[n];
		for (int i = 0; i < n; i++)
			d[i] = xs[i];
		return d;
	}

	/** Box-and-whisker statistics of the cube's current column; outliers listed if stored. */
	public BoxAndWhiskerItem generateItem() {
		calculateStats();
		List<Double> values = new ArrayList<Double>();
		for (int i = 0; i < n; i++)
			values.add((double) xs[i]);
		BoxAndWhiskerItem item = BoxAndWhiskerCalculator.calculateBoxAndWhiskerStatistics(values);
		if (storeOutlierValues)
			return item;
		return new BoxAndWhiskerItem(item.getMean(), item.getMedian(), item.getQ1(), item.getQ3(), item.getMinRegularValue(),
				item.getMaxRegularValue(), item.getMinOutlier(), item.getMaxOutlier(), new ArrayList<Double>());
	}

	/** Marks the observations of the cube's current column beyond Q1/Q3 -/+ 1.5 IQR as outliers. */
	public void calculateOutliers() {
		calculateStats();
		for (int i = 0; i < n; i++)
			if (xs[i] < lowFence || xs[i] > highFence)
				outliers.add(idx[i]);
	}

	public boolean isOutlier(long index) {
		return outliers.contains(index);
	}

	/**
	 * Writes the statistics of the last column read into the statistics items of statDim, from
	 * firstStat on in the order of AgpDataCube.stats, and adds the cells written to written.
	 */
	public void addStatsToCube(int firstStat, int statDim, TreeSet<Long> written) {
		int[] dataIndex = cube.getDataIndex();
		int old = dataIndex[statDim];
		float[] values = { sum, xn, xmean, xmedian, xstddev, q1, q3, xmin, xmax, lowFence, highFence, freeEval() };
		for (int j = 0; j < values.length; j++) {
			if (n == 0 && j > 1)
				break;
			dataIndex[statDim] = firstStat + j;
			cube.setValue(Float.valueOf(values[j]));
			written.add(cube.getIndex());
		}
		dataIndex[statDim] = old;
	}

	public String getFreeEvalStatement() {
		return get("FreeEvalStatement");
	}

	public void setFreeEvalStatement(String statement) {
		put("FreeEvalStatement", statement);
	}

	/**
	 * Evaluates the free statement: + - * / and brackets over numbers and the names of the
	 * statistics (Sum, Nobs, Mean, Median, StdDev, q1, q3, min, max, minOutlier, maxOutlier),
	 * case ignored. NaN if the statement cannot be read.
	 */
	private float freeEval() {
		String s = getFreeEvalStatement();
		if (s == null || s.trim().isEmpty())
			return Float.NaN;
		try {
			int[] pos = { 0 };
			double v = evalSum(s.replace(" ", ""), pos);
			return pos[0] == s.replace(" ", "").length() ? (float) v : Float.NaN;
		} catch (RuntimeException e) {
			return Float.NaN;
		}
	}

	private double evalSum(String s, int[] pos) {
		double v = evalProduct(s, pos);
		while (pos[0] < s.length() && (s.charAt(pos[0]) == '+' || s.charAt(pos[0]) == '-'))
			v = s.charAt(pos[0]++) == '+' ? v + evalProduct(s, pos) : v - evalProduct(s, pos);
		return v;
	}

	private double evalProduct(String s, int[] pos) {
		double v = evalFactor(s, pos);
		while (pos[0] < s.length() && (s.charAt(pos[0]) == '*' || s.charAt(pos[0]) == '/'))
			v = s.charAt(pos[0]++) == '*' ? v * evalFactor(s, pos) : v / evalFactor(s, pos);
		return v;
	}

	private double evalFactor(String s, int[] pos) {
		char c = s.charAt(pos[0]);
		if (c == '-') {
			pos[0]++;
			return -evalFactor(s, pos);
		}
		if (c == '(') {
			pos[0]++;
			double v = evalSum(s, pos);
			if (s.charAt(pos[0]++) != ')')
				throw new IllegalArgumentException(s);
			return v;
		}
		int start = pos[0];
		while (pos[0] < s.length() && (Character.isLetterOrDigit(s.charAt(pos[0])) || s.charAt(pos[0]) == '.'))
			pos[0]++;
		String token = s.substring(start, pos[0]);
		if (Character.isDigit(c) || c == '.')
			return Double.parseDouble(token);
		float[] values = { sum, xn, xmean, xmedian, xstddev, q1, q3, xmin, xmax, lowFence, highFence };
		for (AgpDataCube.stats st : AgpDataCube.stats.values())
			if (st.ordinal() < values.length && st.name().equalsIgnoreCase(token))
				return values[st.ordinal()];
		throw new IllegalArgumentException(token);
	}

	public void setStoreOutlierValues(boolean storeOutlierValues) {
		this.storeOutlierValues = storeOutlierValues;
	}

	/** tail: share below the lower and above the upper quantile, e.g. 0.25 for Q1 and Q3. */
	public void setQuantile(float tail) {
		quantileTail = tail;
	}

	/** The lower and upper quantile of the tail share, then the nine deciles. */
	public float[] getQuantiles() {
		float[] q = new float[11];
		q[0] = quantile(quantileTail);
		q[1] = quantile(1 - quantileTail);
		for (int i = 1; i < 10; i++)
			q[i + 1] = quantile(i / 10.0);
		return q;
	}

	/**
	 * Sorts xs ascending (NaN last) between lo and hi, both included, and moves the entries of
	 * the other arrays along; null arrays are skipped.
	 */
	public void quicksort(float[] xs, float[] ws, float[] ss, long[] index, String[] codes, int lo, int hi) {
		while (lo < hi) {
			float pivot = xs[(lo + hi) >>> 1];
			int i = lo, j = hi;
			while (i <= j) {
				while (Float.compare(xs[i], pivot) < 0)
					i++;
				while (Float.compare(xs[j], pivot) > 0)
					j--;
				if (i <= j) {
					swap(xs, ws, ss, index, codes, i++, j--);
				}
			}
			// recurse into the smaller part, loop on the larger
			if (j - lo < hi - i) {
				quicksort(xs, ws, ss, index, codes, lo, j);
				lo = i;
			} else {
				quicksort(xs, ws, ss, index, codes, i, hi);
				hi = j;
			}
		}
	}

	private static void swap(float[] xs, float[] ws, float[] ss, long[] index, String[] codes, int i, int j) {
		float f = xs[i];
		xs[i] = xs[j];
		xs[j] = f;
		if (ws != null) {
			f = ws[i];
			ws[i] = ws[j];
			ws[j] = f;
		}
		if (ss != null) {
			f = ss[i];
			ss[i] = ss[j];
			ss[j] = f;
		}
		if (index != null) {
			long l = index[i];
			index[i] = index[j];
			index[j] = l;
		}
		if (codes != null) {
			String s = codes[i];
			codes[i] = codes[j];
			codes[j] = s;
		}
	}

	// ------------------------------------------------------------------ classification

	public void classify() {
		calculate();
	}

	/**
	 * Statistics, class limits (kept in manual ClassMode 5), class sizes, colours (kept in
	 * manual ColorMode 13) and labels (kept in ClassMode 5) of the current observations.
	 */
	public void calculate() {
		stats();
		boolean manual = getInt("ClassMode") == 5 && classLimits.size() > 1;
		if (!manual)
			defineLimits(Math.max(1, getInt("nOriClasses")));
		putInt("nClasses", classLimits.size() - 1);
		calculateClassSizes();
		defineColors();
		if (!manual || classLabels.size() != classLimits.size() - 1)
			defineLabels();
	}

	private void defineLimits(int nOri) {
		int lo = getInt("NMinExcludeRegions"), hi = n - Math.max(0, getInt("NMaxExcludeRegions"));
		if (lo < 0 || hi - lo < 1) {
			lo = 0;
			hi = n;
		}
		ArrayList<Double> inner = new ArrayList<Double>();
		if (hi - lo > 0) {
			double vmin = xs[lo], vmax = xs[hi - 1];
			switch (getInt("ClassMode")) {
			case 1:
				for (int k = 1; k < nOri; k++)
					inner.add(vmin + k * (vmax - vmin) / nOri);
				break;
			case 2: {
				double mean = 0, sq = 0;
				for (int i = lo; i < hi; i++)
					mean += xs[i];
				mean /= hi - lo;
				for (int i = lo; i < hi; i++)
					sq += (xs[i] - mean) * (xs[i] - mean);
				double sd = hi - lo > 1 ? Math.sqrt(sq / (hi - lo - 1)) : 0;
				for (int k = 1; k < nOri; k++)
					inner.add(mean + (k - nOri / 2.0) * sd);
				break;
			}
			case 3:
				inner.addAll(jenks(lo, hi, nOri));
				break;
			case 4: {
				double step = niceStep((vmax - vmin) / nOri);
				if (step > 0)
					for (double v = Math.floor(vmin / step) * step + step; v < vmax; v += step)
						inner.add(v);
				break;
			}
			default:
				for (int k = 1; k < nOri; k++)
					inner.add(weightedQuantile(lo, hi, (double) k / nOri));
			}
		}
		classLimits.clear();
		classLimits.add(xmin);
		// a first limit at the minimum keeps a class of the values equal to the minimum
		for (double v : inner)
			if ((v > classLimits.lastElement() || (classLimits.size() == 1 && v >= xmin)) && v < xmax)
				classLimits.add((float) v);
		classLimits.add(xmax);
	}

	/** Quantile p of xs[lo..hi), by cumulated (area) weight when UseAreaWeights is set. */
	private double weightedQuantile(int lo, int hi, double p) {
		if (!getBoolean("UseAreaWeights")) {
			int i = lo + (int) Math.ceil(p * (hi - lo) - 1e-9) - 1;
			return xs[Math.max(lo, Math.min(i, hi - 1))];
		}
		double total = 0;
		for (int i = lo; i < hi; i++)
			total += weight(i);
		double cum = 0;
		for (int i = lo; i < hi; i++) {
			cum += weight(i);
			if (cum >= p * total - 1e-9 * total)
				return xs[i];
		}
		return xs[hi - 1];
	}

	private static double niceStep(double raw) {
		if (!(raw > 0))
			return 0;
		double mag = Math.pow(10, Math.floor(Math.log10(raw)));
		for (double f : new double[] { 1, 2, 2.5, 5, 10 })
			if (f * mag >= raw)
				return f * mag;
		return 10 * mag;
	}

	/** Upper limits of the first nClass-1 classes by Jenks' natural breaks (at most 1000 values sampled). */
	private List<Double> jenks(int lo, int hi, int nClass) {
		int m = Math.min(hi - lo, 1000);
		double[] d = new double[m];
		for (int i = 0; i < m; i++)
			d[i] = xs[lo + (m == 1 ? 0 : (int) ((long) i * (hi - lo - 1) / (m - 1)))];
		int k = Math.min(nClass, m);
		int[][] lower = new int[m + 1][k + 1];
		double[][] var = new double[m + 1][k + 1];
		for (int j = 1; j <= k; j++) {
			lower[1][j] = 1;
			for (int i = 2; i <= m; i++)
				var[i][j] = Double.MAX_VALUE;
		}
		for (int l = 2; l <= m; l++) {
			double s1 = 0, s2 = 0, w = 0, v = 0;
			for (int mm = 1; mm <= l; mm++) {
				int i3 = l - mm + 1;
				double val = d[i3 - 1];
				s2 += val * val;
				s1 += val;
				w++;
				v = s2 - s1 * s1 / w;
				int i4 = i3 - 1;
				if (i4 != 0)
					for (int j = 2; j <= k; j++)
						if (var[l][j] >= v + var[i4][j - 1]) {
							lower[l][j] = i3;
							var[l][j] = v + var[i4][j - 1];
						}
			}
			lower[l][1] = 1;
			var[l][1] = v;
		}
		ArrayList<Double> breaks = new ArrayList<Double>();
		int kk = m;
		for (int j = k; j >= 2; j--) {
			int id = lower[kk][j] - 2;
			breaks.add(0, d[Math.max(0, id)]);
			kk = lower[kk][j] - 1;
		}
		return breaks;
	}

	private void calculateClassSizes() {
		int nc = getInt("nClasses");
		classSizes = new float[nc + 1];
		for (int i = 0; i < n; i++)
			classSizes[classOf(xs[i])] += getBoolean("UseAreaWeights") ? weight(i) : 1;
	}

	/** The class (1..nClasses) of value v; 0 without classes. */
	private int classOf(float v) {
		int nc = classLimits.size() - 1;
		for (int k = 1; k < nc; k++)
			if (v <= classLimits.get(k))
				return k;
		return Math.max(0, nc);
	}

	/**
	 * Class colours from the colour mode: a ramp from the start over the mid to the end colour.
	 * With ChangeColoratValue the mid colour goes to the class of ColorChangeValue. Manual colours
	 * (mode 13) are kept while their number fits.
	 */
	public void defineColors() {
		int nc = classLimits.size() - 1;
		int mode = getInt("ColorMode");
		if (mode == 13 && classColors.size() == nc + 1)
			return;
		if (mode >= 0 && mode < ramps.length) {
			startColor = ramps[mode][0];
			midColor = ramps[mode][1];
			endColor = ramps[mode][2];
		}
		classColors.clear();
		classColors.add(startColor);
		int mid = getBoolean("ChangeColoratValue") ? classOf(getColorChangeValue()) : 0;
		for (int k = 1; k <= nc; k++) {
			if (mid > 0) {
				if (k <= mid)
					classColors.add(blend(startColor, midColor, mid == 1 ? 1 : (k - 1) / (double) (mid - 1)));
				else
					classColors.add(blend(midColor, endColor, (k - mid) / (double) (nc - mid)));
			} else {
				double t = nc == 1 ? 0 : (k - 1) / (double) (nc - 1);
				classColors.add(t <= 0.5 ? blend(startColor, midColor, 2 * t) : blend(midColor, endColor, 2 * t - 1));
			}
		}
	}

	private static Color blend(Color a, Color b, double t) {
		return new Color((int) Math.round(a.getRed() + t * (b.getRed() - a.getRed())), (int) Math.round(a.getGreen() + t * (b.getGreen() - a.getGreen())),
				(int) Math.round(a.getBlue() + t * (b.getBlue() - a.getBlue())));
	}

	/** Labels "lower - upper" of each class in the current number format. */
	public void defineLabels() {
		classLabels.clear();
		for (int k = 1; k < classLimits.size(); k++)
			classLabels.add(DF.formatIt(classLimits.get(k - 1)) + " - " + DF.formatIt(classLimits.get(k)));
	}

	public Color colorForValue(float v) {
		int k = classOf(v);
		if (Float.isNaN(v) || k < 1 || k >= classColors.size())
			return Color.white;
		return classColors.get(k);
	}

	public double getLowerBound() {
		return xmin;
	}

	public double getUpperBound() {
		return xmax;
	}

	public Paint getPaint(double value) {
		return colorForValue((float) value);
	}

	// ------------------------------------------------------------------ legend

	/**
	 * Draws the legend inside legend (map units): a row of class boxes, their limits or labels
	 * below (text through ngText, whose coordinates are map units times sxText/syText), and above
	 * them the class sizes as bars (ShowDistRects) and the observations as circles
	 * (ShowDistCircles).
	 */
	public void draw(Graphics2D ng, Graphics2D ngText, double sxText, double syText, Rectangle legend) {
		int mode = getInt("LegendMode");
		int nc = classLimits.size() - 1;
		if (mode == 3 || nc < 1)
			return;
		double[] bx = new double[nc + 1];
		for (int k = 0; k <= nc; k++)
			bx[k] = legend.x + legend.width * (mode == 2 && xmax > xmin ? (classLimits.get(k) - xmin) / (xmax - xmin) : (double) k / nc);
		double boxH = legend.height / 2.0;
		ng.setStroke(new BasicStroke(1f));
		for (int k = 1; k <= nc; k++) {
			Rectangle2D.Double box = new Rectangle2D.Double(bx[k - 1], legend.y, bx[k] - bx[k - 1], boxH);
			ng.setColor(classColors.get(k));
			ng.fill(box);
			ng.setColor(Color.black);
			ng.draw(box);
		}
		if (getBoolean("ShowDistRects")) {
			float maxSize = 0;
			for (float s : classSizes)
				maxSize = Math.max(maxSize, s);
			for (int k = 1; k <= nc && maxSize > 0; k++) {
				double w = bx[k] - bx[k - 1], h = 40 * classSizes[k] / maxSize;
				Rectangle2D.Double bar = new Rectangle2D.Double(bx[k - 1] + w * 0.2, legend.y - h, w * 0.6, h);
				ng.setColor(classColors.get(k));
				ng.fill(bar);
				ng.setColor(Color.black);
				ng.draw(bar);
			}
		}
		if (getBoolean("ShowDistCircles")) {
			for (int i = 0; i < n; i++) {
				int k = classOf(xs[i]);
				float lo = classLimits.get(k - 1), hi = classLimits.get(k);
				double x = bx[k - 1] + (hi > lo ? (xs[i] - lo) / (hi - lo) : 0.5) * (bx[k] - bx[k - 1]);
				Ellipse2D.Double c = new Ellipse2D.Double(x - 3, legend.y - 8, 6, 6);
				ng.setColor(classColors.get(k));
				ng.fill(c);
				ng.setColor(Color.black);
				ng.draw(c);
			}
		}
		ngText.setColor(Color.black);
		int y = (int) ((legend.y + boxH) * syText) + ngText.getFontMetrics().getAscent() + 2;
		if (mode == 1) {
			for (int k = 1; k <= nc; k++) {
				String s = classLabels.size() >= k ? classLabels.get(k - 1) : "";
				int w = ngText.getFontMetrics().stringWidth(s);
				ngText.drawString(s, (int) ((bx[k - 1] + bx[k]) / 2 * sxText) - w / 2, y);
			}
		} else {
			int lastEnd = Integer.MIN_VALUE;
			for (int k = 0; k <= nc; k++) {
				String s = DF.formatIt(classLimits.get(k));
				int w = ngText.getFontMetrics().stringWidth(s);
				int x = (int) (bx[k] * sxText) - w / 2;
				// limits too close to the previous one are left out, the last one always shows
				if (x > lastEnd + 4 || k == nc) {
					ngText.drawString(s, x, y);
					lastEnd = x + w;
				}
			}
		}
	}

	// ------------------------------------------------------------------ option files

	/** Writes all options, the start/mid/end colours and the classes as key=value lines. */
	public void store(BufferedWriter w) throws IOException {
		for (String key : getKeys())
			writeLine(w, key, get(key));
		writeLine(w, "startColor", Integer.toString(startColor.getRGB()));
		writeLine(w, "midColor", Integer.toString(midColor.getRGB()));
		writeLine(w, "endColor", Integer.toString(endColor.getRGB()));
		for (int k = 0; k < classLimits.size(); k++)
			writeLine(w, "classLimit" + k, Float.toString(classLimits.get(k)));
		for (int k = 0; k < classLabels.size(); k++)
			writeLine(w, "classLabel" + k, classLabels.get(k));
		for (int k = 1; k < classColors.size(); k++)
			writeLine(w, "classColor" + k, Integer.toString(classColors.get(k).getRGB()));
	}

	private static void writeLine(BufferedWriter w, String key, String value) throws IOException {
		w.write(key + "=" + (value == null ? "" : value));
		w.newLine();
	}

	/** Reads a file written by store and classifies the observations with it. */
	public void load(BufferedReader r) throws IOException {
		TreeSet<Integer> limits = new TreeSet<Integer>();
		HashMap<String, String> classes = new HashMap<String, String>();
		String line;
		while ((line = r.readLine()) != null) {
			int eq = line.indexOf('=');
			if (eq < 1)
				continue;
			String key = line.substring(0, eq), value = line.substring(eq + 1);
			if (key.equals("startColor"))
				startColor = new Color(Integer.parseInt(value));
			else if (key.equals("midColor"))
				midColor = new Color(Integer.parseInt(value));
			else if (key.equals("endColor"))
				endColor = new Color(Integer.parseInt(value));
			else if (key.matches("class(Limit|Label|Color)\\d+")) {
				classes.put(key, value);
				if (key.startsWith("classLimit"))
					limits.add(Integer.valueOf(key.substring(10)));
			} else
				put(key, value);
		}
		if (!limits.isEmpty()) {
			classLimits.clear();
			classLabels.clear();
			classColors.clear();
			classColors.add(startColor);
			for (int k = 0; k <= limits.last(); k++) {
				classLimits.add(Float.valueOf(classes.get("classLimit" + k)));
				if (k > 0) {
					classLabels.add(classes.containsKey("classLabel" + (k - 1)) ? classes.get("classLabel" + (k - 1)) : "");
					String c = classes.get("classColor" + k);
					classColors.add(c == null ? Color.white : new Color(Integer.parseInt(c)));
				}
			}
		}
		calculate();
	}

	// ------------------------------------------------------------------ accessors

	public void setChart(AgpMapPanel chart) {
		myChart = chart;
	}

	public AgpMapPanel getChart() {
		return myChart;
	}

	public AgpDecimalFormat getDecimalFormat() {
		return DF;
	}

	public void setDecimalFormat(AgpDecimalFormat DF) {
		this.DF = DF;
	}

	public void setHasPolygonScale(boolean v) {
		hasPolygonScale = v;
	}

	public boolean getHasPolygonScale() {
		return hasPolygonScale;
	}

	public void setNVisiblePolygons(int v) {
		nVisiblePolygons = v;
	}

	public int getNVisiblePolygons() {
		return nVisiblePolygons;
	}

	public String getLastOptionFileName() {
		return lastOptionFileName;
	}

	public void setLastOptionFileName(String fileName) {
		lastOptionFileName = fileName;
	}

	public String[] getClassModes() {
		return classModes;
	}

	public static String[] getColorModes() {
		return colorModes;
	}

	public String[] getLegendModes() {
		return legendModes;
	}

	public String[] getOutlineModes() {
		return outlineModes;
	}

	public Vector<Float> getClassLimits() {
		return classLimits;
	}

	public Vector<String> getClassLabels() {
		return classLabels;
	}

	public Vector<Color> getClassColors() {
		return classColors;
	}

	/** Upper limit of class iClass (1..nClasses). */
	public float getClassLimit(int iClass) {
		return classLimits.get(Math.max(0, Math.min(iClass, classLimits.size() - 1)));
	}

	/** Number of observations, or their area when UseAreaWeights, in class iClass (1..nClasses). */
	public float getClassSize(int iClass) {
		return iClass < classSizes.length ? classSizes[iClass] : 0;
	}

	public float getColorChangeValue() {
		return getFloat("ColorChangeValue");
	}

	public Color getStartColor() {
		return startColor;
	}

	public void setStartColor(Color c) {
		startColor = c;
	}

	public Color getMidColor() {
		return midColor;
	}

	public void setMidColor(Color c) {
		midColor = c;
	}

	public Color getEndColor() {
		return endColor;
	}

	public void setEndColor(Color c) {
		endColor = c;
	}

	public int getNObs() {
		return n;
	}

	public float getXn() {
		return xn;
	}

	public float getXnw() {
		return xnw;
	}

	public float getXmin() {
		return xmin;
	}

	public float getXmax() {
		return xmax;
	}

	public float getXmean() {
		return xmean;
	}

	public float getXmedian() {
		return xmedian;
	}

	public float getXstddev() {
		return xstddev;
	}

	public float getQ1() {
		return q1;
	}

	public float getQ3() {
		return q3;
	}

	public float[] getXs() {
		return xs;
	}

	public float[] getWs() {
		return ws;
	}

	public float[] getSs() {
		return ss;
	}
}
