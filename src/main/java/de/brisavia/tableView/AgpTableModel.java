/*
 * Shows an AgpDataCube as a Swing table. Each table row and column is split into a group index,
 * which is written into the cube's selection, and an offset within that group. The value at that
 * offset is then fetched and turned into text according to the cube's compare mode. Numeric
 * lookups go through the shared two-slot array f: getValueAt fills it, and getFirstFloat,
 * getSecondFloat and convertToString read it. fireTableChanged refreshes the cube's evaluation
 * dimensions, notifies the sorter and works out again whether the scenario table is shown.
 */
package de.brisavia.tableView;

import de.brisavia.utils.AgpDecimalFormat;

import java.text.DecimalFormat;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public class AgpTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	int nCol;
	int nRow;
	private TableSorter sorter;
	private AgpDataView agpDataView;
	private AgpDataCube agpDataCube;
	private AgpDecimalFormat DF;
	float value;
	float compValue;

	/**
	 * Takes the sorter, cube, number format and zero-as-empty setting from the view when the model
	 * is built.
	 */
	public AgpTableModel(AgpDataView agpDataView) {
		this.sorter = agpDataView.getSorter();
		this.agpDataCube = agpDataView.getAgpDataCube();
		this.DF = agpDataView.getDF();
		this.agpDataView = agpDataView;
		zeroAsEmptyCell = agpDataView.getZeroAsEmptyCell();
	}
	/**
	 * Set only in fireTableChanged, so scenario formatting stays off until the first change event.
	 */
	boolean isScenarioTable =false;
	AgpDataView myAgpDataView;
	public void fireTableChanged(TableModelEvent e) {
		// Evaluation dimensions are set up before any listener is told, so the row and column
		// counts they read match the new view.
		agpDataCube.setUpEvalDims();
		super.fireTableChanged(e);
		if (sorter != null)
			sorter.fireTableChanged(e);
		
		isScenarioTable =  agpDataView.getCurXMLTable().equals("Scenario information");
		
	}

	public void setAgpDataView(AgpDataView myAgpDataView) {
		this.myAgpDataView = myAgpDataView;
	}

	/**
	 * Returns the view stored by setAgpDataView, not the one given to the constructor, and null
	 * until that setter is called.
	 */
	public AgpDataView getAgpDataView() {
		return myAgpDataView;
	}

	/**
	 * Slot 0 holds the cell value and slot 1 its comparison value; numeric cells return this
	 * array, so a later lookup may overwrite it.
	 */
	private float[] f = new float[2];

	public int getColumnCount() {
		int nCol = agpDataCube.getViewDimLen(3);
		// With dimension 2 merged, each of its entries gets its own block of columns, e.g. 5
		// columns times 3 groups gives 15.
		if (agpDataCube.getNMerged(2) != 0) {
			nCol *= agpDataCube.getViewDimLen(2);
		}
		return nCol;
	}

	/**
	 * Empty rows appended after the data; getValueAt returns null for them because they lie at or
	 * beyond nRow.
	 */
	int addRows = 100;

	public void setAddRows(int addRows) {
		this.addRows = addRows;
		getNRow();
	}

	public int getNRow() {
		getRowCount();
		return nRow;
	}

	public int getRowCount() {
		// Caches the data row count in nRow, the bound used by getValueAt; e.g. 4 rows merged over
		// 3 groups gives nRow 12 and a count of 112 with the default addRows.
		nRow = agpDataCube.getViewDimLen(1);
		if (agpDataCube.getNMerged(0) != 0) {
			nRow *= agpDataCube.getViewDimLen(0);
		}
		return nRow + addRows;
	}

	public Object getValueAt(int row, int col) {
		return getValueAt(row, col, true);
	}

	public Object getValueAt(int row, int col, boolean Mode) {
		if (row >= nRow)
			return null;
		// Column conversion runs before row conversion, and both set the cube's group selection
		// before getValue reads it.
		col = convertColumn(col);
		row = convertRow(row);
		if (row < agpDataCube.getViewDimLen(1)
				&& col < agpDataCube.getViewDimLen(3)) {

			if (row < 0 || col < 0)
				return null;

			Object o = agpDataCube.getValue(row, col, Mode);

			if (!Mode) {
				return null;
			}
			if (agpDataCube.getType() == AgpDataCube.STRING) {
				if (o instanceof String) {
					return o;
				} else
					return "";
			} else {
				// A string from a numeric cube is passed through, and f is set to NaN so later
				// float reads find no number.
				if (o instanceof String) {
					f[0] = Float.NaN;
					f[1] = Float.NaN;
					return o;
				} else
					f[0] = ((Float) o).floatValue();
				f = agpDataCube.getFloat(f);
				if (isScenarioTable) {
					String RowName = agpDataCube.getCodeSelRaw(1, row);
					// A grouping size of 30 inserts no separator into an eight-digit integer part,
					// so its digits are cut into groups of four, two and two and joined with
					// slashes.
					if (RowName.equals("Time and date")) {
						DecimalFormat DFF = new DecimalFormat();
						DFF.setGroupingSize(30);
						DFF.setMinimumFractionDigits(6);
						DFF.setMaximumFractionDigits(6);
						String test = DFF.format(f[0]);
						if (test.length() > 7) {
							String year = test.substring(0, 4);
							return year + "/" + test.substring(4, 6) + "/"
									+ test.substring(6, 8);
						}
					}

					// Flag rows show ON only for exactly 1; other scenario rows show the value
					// truncated to an int, e.g. 3.9 gives "3".
					if (RowName.equals("Recursive dynamic mode")
							|| RowName.equals("Expost simulation  mode")
							|| RowName.equals("Policy shift mode")
							|| RowName.equals("Baseline calibration mode")
							|| RowName.equals("Market model for agricultural outputs")
							|| RowName.equals("Market model for young animals")
							) {
						if (f[0] == 1.0f)
							return "ON";
						else
							return "OFF";
					} else {
						String rest = String.valueOf((int) f[0]);

						return rest;
					}
				} else {
					return f;
				}
			}
		} else
			return null;
	}

	public int convertColumn(int col) {
		// An empty dimension 3 returns 0, so no division by zero occurs; e.g. with 5 columns per
		// group, col 12 selects group 2 and returns offset 2.
		if (agpDataCube.getViewDimLen(3) == 0)
			return 0;
		if (agpDataCube.getNMerged(2) != 0) {
			int colGroup = col / agpDataCube.getViewDimLen(3);
			agpDataCube.setIndexSel(2, colGroup);
			return col % agpDataCube.getViewDimLen(3);
		}
		return col;
	}

	/**
	 * Returns -1 when dimension 0 is not merged, so rows map directly.
	 */
	public int getRowGroup(int row) {
		if (agpDataCube.getNMerged(0) != 0) {
			return (row / agpDataCube.getViewDimLen(1));
		} else
			return -1;
	}

	public int convertRow(int row) {

		if (agpDataCube.getViewDimLen(1) == 0)
			return 0;

		// E.g. with 4 rows per group, row 9 selects group 2 and returns 1.
		int rowGroup = getRowGroup(row);
		if (rowGroup != -1) {
			agpDataCube.setIndexSel(0, rowGroup);
			return (row % agpDataCube.getViewDimLen(1));
		}

		return row;
	}

	public String getStringValueAt(int row, int col) {
		Object o = getValueAt(row, col);
		if (o == null)
			return null;
		if (o instanceof String)
			return (String) o;

		return convertToString((float[]) o);
	}

	public float getFirstFloat(int row, int col) {
		// getValueAt is run again to refill f for this cell before the cube reads it; a null cell
		// gives NaN.
		if (getValueAt(row, col) == null)
			return Float.NaN;
		return agpDataCube.getFirstFloat(f);
	}

	public float getSecondFloat(int row, int col) {
		if (getValueAt(row, col) == null)
			return Float.NaN;
		return agpDataCube.getSecondFloat(f);
	}

	public String getFirstString(int row, int col) {
		String s = "";
		if (agpDataCube.getType() == AgpDataCube.STRING)
			return (String) getValueAt(row, col);

		if (getValueAt(row, col) == null)
			return s;
		float f = getFirstFloat(row, col);
		// Zero becomes empty when zeroAsEmptyCell is set. The four single-number modes also blank
		// NaN, and ONLY_PERCENT adds a percent sign; other modes print "NaN".
		if (f == 0 && zeroAsEmptyCell == true)
			return s = "";

		if (agpDataCube.getCompareMode() == AgpDataCube.ONLY_PERCENT
				|| agpDataCube.getCompareMode() == AgpDataCube.ONLY_ABSOLUTE
				|| agpDataCube.getCompareMode() == AgpDataCube.NORMALISE
				|| agpDataCube.getCompareMode() == AgpDataCube.ABSOLUTE_PERCENT) {
			if (Float.isNaN(f))
				return s = "";
			if (agpDataCube.getCompareMode() == AgpDataCube.ONLY_PERCENT)
				return s = DF.formatIt(f) + "%";
			else
				return s = DF.formatIt(f);

		}
		if (Float.isNaN(f))
			return s = "NaN";

		return s = DF.formatIt(f);
	}

	public String getSecondString(int row, int col) {
		String s = "";
		if (agpDataCube.getType() == AgpDataCube.STRING)
			return "";
		float f = getSecondFloat(row, col);
		if (Float.isNaN(f))
			return "";

		// Only modes that show a value plus a comparison give a second string; everything else,
		// and NaN, gives an empty string.
		if (agpDataCube.getCompareMode() == AgpDataCube.VALUES_PERCENT
				|| agpDataCube.getCompareMode() == AgpDataCube.ABSOLUTE_PERCENT) {
			s = DF.formatIt(f) + "%";
		} else if (agpDataCube.getCompareMode() == AgpDataCube.VALUES_ABSOLUTE
				|| agpDataCube.getCompareMode() == AgpDataCube.VALUES_GTAP
				|| agpDataCube.getCompareMode() == AgpDataCube.VALUES_NORMALIZE) {
			s = DF.formatIt(f);
		} else
			s = "";
		return s;
	}

	/**
	 * Replaced in the constructor by the view's setting.
	 */
	boolean zeroAsEmptyCell = true;

	public String convertToString(float[] f) {
		float value = f[0];
		float compValue = 0;
		String content = "";

		if (Float.isNaN(f[0]))
			return content = "Nan";

		// ONLY_VALUES ignores the comparison slot.
		if (agpDataCube.getCompareMode() != AgpDataCube.ONLY_VALUES)
			compValue = f[1];

		if (agpDataCube.getCompareMode() == AgpDataCube.ONLY_VALUES) {
			if (value == 0 && zeroAsEmptyCell) {
				content = "";
			} else {
				content = DF.formatIt(value);
			}
		} else if (agpDataCube.getCompareMode() == AgpDataCube.NORMALISE) {// ratio
			if (Float.isNaN(compValue)) {
				content = "";
			} else if (value == 0 && compValue == 0) {
				content = "";
			} else if (compValue == 0) {
				content = "inf.";
			} else {
				// Ratio to the comparison's magnitude, e.g. 50 against -25 gives -2; a zero
				// comparison with a nonzero value shows inf.
				float res = value / Math.abs(compValue);
				if (Math.abs(res) >= agpDataCube.getCompareThreshold())
					content = DF.formatIt(res);
				else
					content = "";
			}

		} else if (agpDataCube.getCompareMode() == AgpDataCube.ONLY_ABSOLUTE) {// difference
			if (Float.isNaN(compValue)) {
				content = "";
			} else if (Math.abs(compValue - value) <= agpDataCube
					.getCompareThreshold()) {
				content = "";
			} else {
				content = DF.formatIt(value - compValue);
			}
		} else if (agpDataCube.getCompareMode() == AgpDataCube.ONLY_PERCENT) {// percent
			if (Float.isNaN(compValue)) {
				content = "";
			} else if (value == 0 && compValue == 0) {
				content = "";
			} else if (compValue == 0) {
				content = "inf.";
			} else {
				// E.g. value 110 against comparison 100 gives 10%.
				float res = (((value - compValue) / Math.abs(compValue)) * 100);
				if (Math.abs(res) >= agpDataCube.getCompareThreshold()) {
					content = DF.formatIt(res) + "%";
				} else
					content = "";

			}
		} else if (agpDataCube.getCompareMode() == AgpDataCube.ABSOLUTE_PERCENT)// both percent and
														// difference
		{
			if (Float.isNaN(compValue)) {
				content = "";
			} else if (value == 0 && compValue == 0) {
				content = "";
			} else if (compValue == 0) {
				content = "\n" + "inf.";
			} else {
				// Shown when the difference reaches the threshold or the percent change exceeds
				// it, with both printed on two lines.
				if (Math.abs(value - compValue) >= agpDataCube
						.getCompareThreshold()
						|| Math.abs((value - compValue) / Math.abs(compValue)
								* 100) > agpDataCube.getCompareThreshold())

					content = DF.formatIt(value - compValue) + "\n"
							+ DF.formatIt((value - compValue) / Math.abs(compValue)
									* 100) + "%";
				else
					content = "";
			}
		} else if (agpDataCube.getCompareMode() == AgpDataCube.ONLY_GTAP) {// elasticity
			// Sign of the difference times the log difference times its size; 1e-10 keeps log
			// defined at zero. E.g. 200 against 100 gives about 0.693 times 100, near 69.3.
			float res = (float) (Math.signum(value - compValue)
					* (Math.log(Math.abs(value) + 1e-10) - Math
							.log(Math.abs(compValue) + 1e-10))
					* Math.abs(value - compValue));

			if (Math.abs(res) < agpDataCube.getCompareThreshold())
				content = " ";
			else
				content = DF.formatIt(res);
		} else if (agpDataCube.getCompareMode() == AgpDataCube.VALUES_GTAP) {// elasticity + absolute
			if (value != 0)
				content = DF.format(value);
			else
				content = "\n";
			if (!Float.isNaN(compValue)) {
				float res = (float) (Math.signum(value - compValue)
						* (Math.log(Math.abs(value) + 1e-10) - Math
								.log(Math.abs(compValue)
										+ 1e-10)) * Math
						.abs(value - compValue));
				// Below the threshold the whole cell, value included, becomes a blank.
				if (Math.abs(res) >= agpDataCube.getCompareThreshold())
					content += "\n" + DF.formatIt(res);
				else
					content = " ";
			} else {
				if (agpDataCube.getCompareThreshold() > 0) {
					content = " ";
				}
			}

		} else if (agpDataCube.getCompareMode() == AgpDataCube.VALUES_NORMALIZE) {// ratio + absolute
			if (value != 0)
				content = DF.format(value);
			else
				content = "\n";
			if (Float.isNaN(compValue) || Float.isNaN(compValue)) {

			} else if (value == 0 && compValue == 0) {

			} else if (compValue == 0) {
				content += "\n" + "inf.";
			} else {
				float res = value / Math.abs(compValue);

				// Unlike the other value-plus modes, a ratio under the threshold keeps the value
				// line.
				if (Math.abs(res) >= agpDataCube.getCompareThreshold())
					content += "\n" + DF.formatIt(res);

			}
		} else if (agpDataCube.getCompareMode() == AgpDataCube.VALUES_ABSOLUTE) {// differences +
														// absolute
			if (value == 0)
				content = " " + "\n";
			else
				content = DF.format(value) + " " + "\n";
			if (!Float.isNaN(compValue)) {

				if (Math.abs(value - compValue) >= agpDataCube
						.getCompareThreshold())
					content += DF.formatIt(value - compValue);
			} else {
				if (agpDataCube.getCompareThreshold() > 0) {
					content = " ";
				}
			}
		} else {
			if (value == 0 && compValue == 0) {
				String s = "\n";
			}
			// The remaining modes show the value and its percent change on a second line, and a
			// zero value shows only a line break.
			if (value == 0)
				content = "\n";
			else {
				content = DF.format(value) + " " + "\n";
				if (!Float.isNaN(compValue)) {
					if (compValue == 0) {
						content = DF.formatIt(value) + "\n" + "inf.";
					} else {
						float res = ((value - compValue) / Math
								.abs(compValue)) * 100;

						if (Math.abs(res) >= agpDataCube
								.getCompareThreshold())
							content = DF.formatIt(value) + "\n"
									+ DF.formatIt(res) + "%";
						else
							content = " ";
					}
				} else {
					if (agpDataCube.getCompareThreshold() > 0) {
						content = " ";
					}

				}

			}
		}
		return content;
	}

	public String getColumnName(int col) {
		// Each merged block repeats the same dimension-3 codes as headers.
		if (agpDataCube.getNMerged(2) != 0)
			col = col % agpDataCube.getViewDimLen(3);
		return agpDataCube.getCodeSelRaw(3, col);
	}

	public Class<?> getColumnClass(int c) {
		if (agpDataCube.getType() == AgpDataCube.STRING)
			return (new String()).getClass();
		// Float cells are declared as float[] because getValueAt returns the value and comparison
		// pair.
		return (new float[1]).getClass();
	}

	public boolean isCellEditable(int row, int col) {
		if (agpDataCube.isEditable())
			return true;
		return false;
	}

	public void setValueAt(Object value, int row, int col) {
		// Conversion sets the cube's group selection so the write goes to the right group.
		col = convertColumn(col);
		row = convertRow(row);

		if (value instanceof Float) {
			agpDataCube.setValue(row, col, ((Float) value).floatValue());
		} else if (value instanceof String) {
			try {
				float v = Float.parseFloat((String) value);
				agpDataCube.setValue(row, col, v);
			} catch (Exception e) {
				// Text that fails to parse is tried again with comma and dot swapped, e.g. "1,5"
				// becomes "1.5".
				String input = new String((String) value);
				String value1 = "";
				if (input.contains(","))
					value1 = input.replaceAll(",", "\\.");
				else if (input.contains("."))
					value1 = input.replaceAll("\\.", ",");
				float v = Float.parseFloat(value1);
				try {
					agpDataCube.setValue(row, col, v);
				} catch (Exception ec) {
					ec.printStackTrace();
				}
			}

		}
		// The change event sets up the cube's evaluation dimensions again and notifies the sorter.
		fireTableChanged(new TableModelEvent(this));
	}
}
