/*
 * Connects one AgpDataView to its XML table definitions, its selection widgets and its stored
 * settings. setXMLTable validates or applies a named table definition on the view's data cube,
 * rebuilds the selection boxes and measures header labels through getMaxWordLenAndMaxCodeLines. It
 * brackets the merge reset with storeSelection and resetSelection, so element selections carry
 * over from the old table to the new one by code rather than by index. The store and load methods
 * save view and table settings either as key=value lines through a Writer and BufferedReader, or
 * as properties in an AgpGUIInterface. The static fields ini, curTask and curTable are shared by
 * every instance and together form the property key prefix used by get and set.
 */
package de.brisavia.tableView;

import de.brisavia.GUIElements.AgpColors;
import de.brisavia.GUIElements.AgpComboBox;
import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.GUIElements.AgpJLabel;
import de.brisavia.ggig.HelpSystem;
import de.brisavia.graphics.AgpJFreeChart;
import de.brisavia.map.AgpMapClasses;
import de.brisavia.utils.AgpCapriIniFile;
import de.brisavia.xmlTables.AgpCheckXMLTables;
import de.brisavia.xmlTables.AgpXMLTableDef;
import de.brisavia.xmlTables.AgpXMLTablesDef;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * call functions which do not change/set  AgpDataView data deep
 */

public class AgpDataViewHelperFunctions {
  /**
   * The view whose cube, boxes and drawing state every method here reads and changes; the
   * constructor accepts null, but the other methods dereference it without checking.
   */
  AgpDataView agpDataView;

  /**
   * Widest measured token per viewport dimension, written by getMaxWordLenAndMaxCodeLines; it is
   * sized only when the constructor gets a non-null view, and otherwise stays null.
   */
  private int[] tokWidth;
  
  /**
   * Only setXMLTable reads this, to skip its vertical and horizontal view updates; it is separate
   * from the view's own stopUpdates flag.
   */
  private boolean stopUpdates = false; 
  
  
  public void setStopUpdate(boolean stop) {
	  stopUpdates = stop;
  }
  
  /**
   * The tokWidth length is taken from the cube's viewport dimension count at construction time.
   */
  public AgpDataViewHelperFunctions(AgpDataView agpDataView) {
    super();
    this.agpDataView = agpDataView;
    if (agpDataView != null)
      tokWidth = new int[agpDataView.getAgpDataCube().getNViewportDim()];
  }

  /**
   * Passes false for both aggregation-only flags and always pushes the table name onto the view's
   * table history.
   */
  public boolean setXMLTable(String tableP, boolean check, AgpCapriIniFile myIni) {
    return setXMLTable(tableP, check, false, false, myIni, true);
  }

  /**
   * Passing no ini file here means setXMLTable never turns on XML table debugging through this
   * overload.
   */
  public boolean setXMLTable(String tableP, boolean check) {
    return setXMLTable(tableP, check, false, false, null, true);
  }

  public boolean setXMLTable(String tableP, boolean check, boolean updateStack) {
    return setXMLTable(tableP, check, false, false, null, updateStack);
  }
  
  /**
   * Selected item string of each selection box, filled by storeSelection; indices match
   * agpDataView.getMyBoxes(), with null for empty slots and for boxes that are not combo boxes.
   */
  private String[] oldselItems = null;
  /**
   * Maps a data dimension to the viewport dimension where it was the only merged dimension when
   * storeSelection ran, or -1 when it had no such slot.
   */
  private int[] dataDimToSels;
  /**
   * Entries hold element codes, not positions, so resetSelection can find the same elements after
   * the merges and orderings change; a dimension whose selection covered all elements keeps null.
   */
  private HashSet<String>[] tableSels = null; // sels given by table definition for a certain dimension

  private static AgpGUIInterface ini = null;
  
  /**
   * Returns true when the cube ends up non-empty. It returns false for a null name, a cube without
   * table definitions, a name that no definition matches, or a definition whose merges leave rows
   * or columns undefined. With check true, only the cube's per-dimension flags and indices are
   * reset and the definition is checked, while boxes and merges stay untouched. In AgoMode, it
   * returns true once the merges and the coordinate file have been set.
   */
  public boolean setXMLTable(String tableP, boolean check, boolean returnOnlyAggregs,
      boolean returnOnlyAggregsForRegions, AgpCapriIniFile myIni, boolean updateTableStack) {

    if (tableP == null)
      return false;

    boolean debug = false;
    // Debug output is enabled only when the debugXMLTables property is exactly "ON".
    if (myIni != null && myIni.getProperty("debugXMLTables") != null && myIni.getProperty("debugXMLTables").equals("ON"))
      debug = true;

    AgpCheckXMLTables myAgpCheckXMLTables = new AgpCheckXMLTables(debug);

    AgpXMLTablesDef tablesDef = agpDataView.getAgpDataCube().getAgpXMLTablesDef();
    if (tablesDef == null)
      return false;

    myAgpCheckXMLTables.setReturnOnlyAggregsForProductsAndActivities(returnOnlyAggregs);
    myAgpCheckXMLTables.setReturnOnlyAggregsForRegions(returnOnlyAggregsForRegions);

    // Saved here because the central view is cleared below when check is false, and both the
    // empty-table branch and the full-apply branch put it back afterwards.
    JComponent oldCentralView = agpDataView.centralView;

    AgpDataCube ADC = agpDataView.getAgpDataCube();

    ADC.setEmpty(false);

    // A real switch starts from an empty drag pane and from reset code lengths, so the boxes and
    // label widths rebuilt below are not added to the old ones.
    if (check == false) {
      agpDataView.dragPane.removeAll();
      agpDataView.centralView = null;
      agpDataView.getAgpDataCube().resetCodeLen();
    }

    AgpXMLTableDef[] tabl = tablesDef.getXMLTables();

    // The previous definition is kept only to compare its first dimension selection with the new
    // one, which decides whether the coordinate file must be read again.
    AgpXMLTableDef oldTabl = null;
    if (agpDataView.curTableName != null) {
      String oldTableName = agpDataView.curTableName;
      if (!oldTableName.equals(""))
        for (int j = 0; j < tabl.length; j++)
          if (tabl[j].getBlank("Name").equals(oldTableName)) {
            oldTabl = tabl[j];
            break;
          }
    }

    if (check == false) {
    	
      // Default view options are read under a per-view table key; for view number 2, the prefix
      // becomes "defaults2", and it is "defaults" when the view has no number.
      Integer iView = agpDataView.getViewNumber();
      if (iView != null) {
        AgpDataViewHelperFunctions.setCurTable("defaults" + iView);
      } else {
        AgpDataViewHelperFunctions.setCurTable("defaults");
      }
      
      // The view's updates are suspended so loading many options does not redraw after each one.
      agpDataView.setStopUpdates(true);
      loadViewOptions(ADC.getAgpGUIInterface());
      agpDataView.setStopUpdates(false);
      
      // Only non-empty names are pushed, and only when the caller asks, so clearing a table or
      // replaying history leaves the stack unchanged; the history position goes back to 0.
      if (!tableP.isEmpty() && updateTableStack) {
        agpDataView.lastXMLTable.push(tableP);
        agpDataView.setLastTablePos(0);
      }
      agpDataView.curTableName = tableP;
      agpDataView.storeOldUpperLeftCorner();
      // Must run while the old merges and selections still exist, because the loop below clears
      // the dimension indices and resetSelection later matches against what is captured here.
      storeSelection();
      ADC.setUsesTableDefs(false);
      ADC.setEmpty(false);
      // Hiding is turned off while the rows and columns are rebuilt, so the visible lists and
      // label widths take in every element; both flags are restored right after the loop.
      boolean oldHideEmptyRows = ADC.isHideEmptyRows();
      boolean oldHideEmptyCols = ADC.isHideEmptyCols();
      ADC.setHideEmptyRows(false);
      ADC.setHideEmptyCols(false);
      // For each data dimension, the table-related flags are cleared; if it still has an index and
      // sits in a viewport slot, that slot's box is rebuilt, and row (1) or column (3) slots also
      // get their visible list and label size recomputed before the index array is dropped.
      for (int iDim = 0; iDim < ADC.getNDim(); iDim++) {
        ADC.setHasLinks(iDim, false);
        ADC.setHasAggregs(iDim, false);
        ADC.setHasTooltips(iDim, false);
        ADC.setHasPdfs(iDim, false);
        if (ADC.getDimIndex(iDim) != null)
          for (int iViewDim = 0; iViewDim < ADC.getNViewportDim(); iViewDim++)
            for (int iMerge = 0; iMerge < ADC.getNMerged(iViewDim); iMerge++)
              if (ADC.getMerged(iViewDim, iMerge) == iDim) {

                agpDataView.agpDataViewHelperFunctions.createBox(iViewDim);
                if (iViewDim == 1) {
                  ADC.buildVisibleRows(false);
                  getMaxWordLenAndMaxCodeLines(iViewDim, 0);
                } else if (iViewDim == 3) {
                  ADC.buildVisibleCols(false);
                  // Columns start measuring from the view's maximum cell width, while rows start
                  // from 0 and grow to their longest token.
                  getMaxWordLenAndMaxCodeLines(iViewDim, agpDataView.getMaxCellWidth());
                }
              }
        ADC.setDimIndex(iDim, null);
        ADC.setDimIndexLen(iDim, 0); // delete index array
      }
      ADC.setHideEmptyRows(oldHideEmptyRows);
      ADC.setHideEmptyCols(oldHideEmptyCols);
      // Clearing the table restores each combo box's previous item, removes the evaluators and
      // brings back the old central view and draw mode.
      if (check == false && tableP.equals("")) {
    	  for (int iBox = 0; iBox < agpDataView.getMyBoxes().length; iBox++) {
              if (agpDataView.getMyBoxes()[iBox] != null && oldselItems[iBox] != null)
            	  ((JComboBox<String>) agpDataView.getMyBoxes()[iBox]).setSelectedItem(oldselItems[iBox]);
          }
        agpDataView.setCurXMLTable("");
        ADC.setHasEvaluators(false);
        ADC.setUpEvalDims();
        agpDataView.afterMergeDialog();
        agpDataView.centralView = oldCentralView;
        agpDataView.setDrawmode(agpDataView.drawmode); // restore old
                                                        // drawmode

      }
    } else // do not remove merges,
      // just reset the values
      for (int iDim = 0; iDim < ADC.getNDim(); iDim++) {
        // Check mode keeps the current merges and boxes, so only the per-dimension flags and the
        // index arrays are reset before the definition is checked.
        ADC.setHasLinks(iDim, false);
        ADC.setHasTooltips(iDim, false);
        ADC.setHasPdfs(iDim, false);
        ADC.setHasAggregs(iDim, false);
        ADC.setDimIndex(iDim, null);
        ADC.setDimIndexLen(iDim, 0); // delete index array
      }
    // With no table, only the title changes; the cube stays non-empty, so the method returns true.
    if (tableP.equals(""))
      agpDataView.setTitle("No table [" + agpDataView.getViewPos() + "] ");
    else {
      // The first definition whose Name matches exactly is used; when none matches, the method
      // returns false without restoring anything cleared above.
      AgpXMLTableDef curTableDef = null;
      // find XML
      for (int j = 0; j < tabl.length && curTableDef == null; j++)
        if (tabl[j].getBlank("Name").equals(tableP)) {
          curTableDef = tabl[j];
          break;
        }

      if (curTableDef == null)
        return false;

      if (check == false)
        agpDataView.setCurXMLTable(curTableDef.getBlank("Name"));
      // The check result decides emptiness: a failed check marks the cube empty, and the final
      // return becomes false.
      ADC.setEmpty(!myAgpCheckXMLTables.check(ADC, curTableDef, check, ADC.getTheme()));
      if (check == false) {
        ADC.setUsesTableDefs(true);
        // Data positions of all viewport dimensions restart at the first element of the new table.
        for (int iDim = 0; iDim < ADC.getNViewportDim(); iDim++) {
            ADC.setDataIndex(iDim, 0);
        }

        int nMerged[] = ADC.getNMerged();
        int merged[][] = ADC.getMerged();

        // Table-specific options are keyed by the table name followed by the view number, so two
        // views showing the same table keep separate settings.
        Integer iView = agpDataView.getViewNumber();
        if (iView != null) {
          AgpDataViewHelperFunctions.setCurTable(agpDataView.getCurXMLTable() + iView);
        } else {
          AgpDataViewHelperFunctions.setCurTable(agpDataView.getCurXMLTable());
        }

        ADC.calculateDimLens();

          // The table's own pivot string replaces the current merges only when the view is set to
          // use the default pivot.
          if (agpDataView.isUseDefPivot()) ADC.agpPivot.setMergeFromPivotString(tablesDef, curTableDef, ADC);

        // Rows (slot 1) and columns (slot 3) each need at least one merged dimension with a valid
        // first entry; slots 0 and 2 may be empty, but when they are used, they must not start
        // with -1.
        if (nMerged[3] == 0 || merged[3][0] == -1 || nMerged[1] == 0 || merged[1][0] == -1
            || (nMerged[2] != 0 && merged[2][0] == -1) || (nMerged[0] != 0 && merged[0][0] == -1)) {
          // table in this view had a wrong definition
          ADC.setEmpty(true);
          return false;
        }
        // The coordinate file comes from the table's COO entry, otherwise from the view's original
        // file; changing it, or changing the first dimension selection compared with the previous
        // table, forces it to be read again.
        String newCooFile;
        if (curTableDef.get("COO") != null)
          newCooFile = curTableDef.get("COO");
        else
          newCooFile = agpDataView.oriCooFile;
        if (newCooFile != null && !newCooFile.equals(agpDataView.cooFile)) {
          agpDataView.cooFile = newCooFile;
          agpDataView.setCooRead(false);
        }
        if (oldTabl != null)
          if (!curTableDef.getDimSel(0).equals(oldTabl.getDimSel(0)))
            agpDataView.setCooRead(false);
        // In AgoMode, display settings such as compare mode, digits, chart and map options and the
        // title are left untouched.
        if (agpDataView.AgoMode)
          return true;

        // A value of -1 from getIntProp is taken as "not given" for CodesAndKeys and CompareMode,
        // while FractionDigits uses -1000 for that, so 0 or -1 digits are applied.
        if (curTableDef.getIntProp("CodesAndKeys") != -1)
          ADC.setCodesAndKeys(curTableDef.getIntProp("CodesAndKeys"));
        if (curTableDef.get("CompareDim") != null) {
          String s[] = { curTableDef.get("CompareDim") };
          ADC.setCompareDimStrings(s);
        }
        if (curTableDef.getIntProp("CompareMode") != -1)
          ADC.setCompareMode(curTableDef.getIntProp("CompareMode"));
        if (curTableDef.get("CompareItem") != null) {
          String s[] = { curTableDef.get("CompareItem") };
          ADC.setCompareItemStrings(s);
        }
        // Minimum and maximum fraction digits are both set, so every number shows exactly that
        // many decimals; with 2, a value of 3.5 prints as 3.50.
        if (curTableDef.getIntProp("FractionDigits") != -1000) {
          agpDataView.setFractionDigits(curTableDef.getIntProp("FractionDigits"));
          agpDataView.getDF().setMinimumFractionDigits(agpDataView.getFractionDigits());
          agpDataView.getDF().setMaximumFractionDigits(agpDataView.getFractionDigits());
        }
        // Only chart keys that the table defines are overwritten; the other chart settings keep
        // their current values.
        for (String key : agpDataView.getMyAgpJFreeChart().getKeys()) {
          if (curTableDef.get(key) != null) {
            agpDataView.getMyAgpJFreeChart().put(key, curTableDef.get(key));
          }

        }
        for (String key : agpDataView.getAgpMapClasses().getKeys()) {
          if (curTableDef.get(key) != null) {
            agpDataView.getAgpMapClasses().put(key, curTableDef.get(key));
          }

        }
        // Unlike the loop above, ShrinkEvaluator is written even when the table has no such entry.
        agpDataView.getAgpMapClasses().put("ShrinkEvaluator", curTableDef.get("ShrinkEvaluator"));
        
        agpDataView.setTitle(curTableDef.getBlank("Name") + " [" + agpDataView.getViewPos() + "] ");
        agpDataView.setPdf(curTableDef.getBlank("Pdf"));
        // The map flag is cleared while widths, merges and updates are applied, and restored after
        // the updates, so this work runs as for a non-map view.
        boolean isMap = agpDataView.isMap;
        agpDataView.isMap = false;
        // rowWidth goes into the option store through set, where getMaxWordLenAndMaxCodeLines
        // reads it back with get under the current table key.
        if (curTableDef.getIntProp("rowWidth") != 0)
          set("rowWidth", curTableDef.get("rowWidth"));
        if (curTableDef.getIntProp("columnWidth") != 0) {
          agpDataView.setColumnWidth(curTableDef.getIntProp("columnWidth"));
        }
        // afterMergeDialog must come before resetSelection, because resetSelection maps the stored
        // codes onto the boxes and element lists built by the new merges.
        agpDataView.afterMergeDialog();
        resetSelection();
        if (curTableDef.get("stats") != null) {
          ADC.setStatistics(curTableDef.get("stats"));
          ADC.setOnlyShowOutliers(curTableDef.getBoolean("showOnlyStats"));
          ADC.computeViewDimLens();
        }

        // Each hide flag changes only when the table gives a value that differs from the current
        // one.
        if (curTableDef.get("hideEmptyRows") != null)
          if (ADC.isHideEmptyRows() !=  curTableDef.getBooleanProp("hideEmptyRows"))
            ADC.setHideEmptyRows(curTableDef.getBooleanProp("hideEmptyRows"));
        if (curTableDef.get("hideEmptyCols") != null)
          if (ADC.isHideEmptyCols() !=  curTableDef.getBooleanProp("hideEmptyCols"))
            ADC.setHideEmptyCols(curTableDef.getBooleanProp("hideEmptyCols"));

        // Callers that set stopUpdates skip both view updates; the layout is then refreshed only
        // through setDrawmode and the later calls.
        if (!stopUpdates) agpDataView.verticalUpdate();
        if (!stopUpdates) agpDataView.horizontalUpdate();
        agpDataView.isMap = isMap;
        agpDataView.centralView = oldCentralView;

        // An empty Defview falls back to "Table"; the combo box of draw modes is synced before
        // setDrawmode applies it.
        if (!"".equals(curTableDef.get("Defview")))
          agpDataView.drawmode = curTableDef.get("Defview");
        else
          agpDataView.drawmode = "Table";
        agpDataView.curTableName = tableP;
        if (agpDataView.viewComboB != null)
          agpDataView.viewComboB.setSelectedItem(agpDataView.drawmode);

        agpDataView.setDrawmode(agpDataView.drawmode); // restore old
                                                        // drawmode

        agpDataView.restoreOldUpperLeftCorner();
        
      }

    }
    
    // A check that marked the cube empty makes the result false, even after all the settings above
    // were applied.
    return !ADC.isEmpty();
  }
  
  /**
   * Captures three things before the merges change: each combo box's selected string, the codes of
   * each partially selected view dimension 0 to 3, and the slot each data dimension held when it
   * was merged alone.
   */
  void storeSelection() {
      AgpDataCube ADC = agpDataView.getAgpDataCube();
      oldselItems = new String[agpDataView.getMyBoxes().length];
      
      for (int iBox = 0; iBox < agpDataView.getMyBoxes().length; iBox++) {
    	      
          if (agpDataView.getMyBoxes()[iBox] != null) {
              // Boxes that are not combo boxes record null, so resetSelection falls back to the
              // box's own old entry or leaves it as it is.
              if (agpDataView.getMyBoxes()[iBox] instanceof JComboBox<?>)
            	  oldselItems[iBox] = (String) ((JComboBox<String>) agpDataView.getMyBoxes()[iBox]).getSelectedItem();
              else
	          oldselItems[iBox] = null;
	  }
          else oldselItems[iBox] = null;
      }
      
      tableSels = new HashSet[4];
      for (int iDim=0; iDim<4; iDim++) {
          ArrayList<Integer> selItems = ADC.getSelItems(iDim);
          // Only partial selections are stored: with 10 elements and indices 2, 5 and 7 selected,
          // three codes are kept; with all 10 selected, the slot stays null and the new table
          // starts fully selected.
          if (selItems != null && selItems.size() != ADC.getFullLengthOfViewDim(iDim)) {
              tableSels[iDim] = new HashSet<String>();
              for (Integer iEle : selItems) {
                 tableSels[iDim].add(ADC.getCode(iDim, iEle));
              }
          }
      }
      
      int[] nMerged = ADC.getNMerged();
      int[][] merged = ADC.getMerged();
      // Every entry starts at -1, and only slots holding exactly one merged dimension are mapped,
      // since a slot that combines several dimensions has no single data dimension to follow.
      dataDimToSels = new int[ADC.getNViewportDim()];
      for (int iDim = 0; iDim < ADC.getNViewportDim(); iDim++) {
          dataDimToSels[iDim] = -1;
      }
      for (int iDim = 0; iDim < ADC.getNViewportDim(); iDim++) {
          if (nMerged[iDim] == 1) {
              dataDimToSels[merged[iDim][0]] = iDim;
          }
      }
  }
  
  /**
   * First gives each combo box an item, preferring the element codes selected before; then
   * rebuilds the index lists of view dimensions 0 to 3 from the stored codes, falling back to a
   * full selection.
   */
  void resetSelection() {
    AgpDataCube ADC = agpDataView.getAgpDataCube();
    int nMerged[] = ADC.getNMerged();
    int merged[][] = ADC.getMerged();
    for (int iBox = 0; iBox < agpDataView.getMyBoxes().length; iBox++) {
      if (agpDataView.getMyBoxes()[iBox] != null) {
        if (agpDataView.getMyBoxes()[iBox] instanceof JComboBox<?>) {
            String selectedItem = null;
            int dataDim = -1;
            // Box iBox shows viewport slot iBox+5, so this finds the data dimension now shown in
            // that box when it is merged alone.
            if (nMerged[iBox+5] == 1) dataDim = merged[iBox+5][0];
            int selDim = iBox;
            if (dataDim != -1) {
        	selDim = dataDimToSels[dataDim];
            }
            // The animation dim keeps no selection, so a data dim that sat there falls back too.
            if (selDim == -1 || selDim == AgpDataCube.ANIMATION) {
        	selDim = iBox;
            } else if (selDim < 5) { // data dim was shown in a row or column view dim before
        	// The box's elements are scanned in order, and the first code that was selected before
        	// in the old row or column slot becomes the box item.
        	int iDim = iBox+5;
        	int dimLen = ADC.getFullLengthOfViewDim(iDim);
        	if (tableSels[selDim] != null) {
	        	for (int i=0; i<dimLen && selectedItem == null; i++) {
	        	  if (tableSels[selDim].contains(ADC.getCode(iDim, i)))
	        	                      selectedItem = ADC.getCode(iDim, i); 
	        	}
        	}
        	// When none of the old table's selected codes exists here, the box uses its own
        	// previously selected item instead.
        	if (selectedItem == null) 
        	  selDim = iBox;
        	
            } else {
              // The data dimension was in another box before (box selDim-5); its old item is
              // reused, unless that box had none.
              if (oldselItems[selDim-5] == null) 
        	selDim = iBox;
              else
        	selDim = selDim -5;
            }
            
            // The code found in the old table selection wins over any stored box item; when
            // neither exists, the box keeps the item it was built with.
            if (selectedItem != null) {
                ((JComboBox<String>) agpDataView.getMyBoxes()[iBox]).setSelectedItem(selectedItem);
            }
            else if (oldselItems[selDim] != null) ((JComboBox<String>) agpDataView.getMyBoxes()[iBox]).setSelectedItem(oldselItems[selDim]);
            
            // The item is set again whenever the current selection is a different object from the
            // stored string, since the comparison is by reference and not by equals.
            Object newSelection = ((JComboBox<String>) agpDataView.getMyBoxes()[iBox]).getSelectedItem();
            if (newSelection != null) {
        	if (newSelection != oldselItems[selDim]) 
            		((JComboBox<String>) agpDataView.getMyBoxes()[iBox]).setSelectedItem(newSelection);
            }
        } else
          ADC.setIndexSel(iBox, 0);
      }
    }
    // Second pass over the row and column slots: indices are rebuilt from the codes stored for the
    // slot where the data dimension was before, otherwise from the slot's own stored codes.
    for (int iDim = 0; iDim < 4; iDim++) {
      int dimLen = ADC.getFullLengthOfViewDim(iDim);
      ArrayList<Integer> selItems = ADC.getSelItems(iDim);
      if (selItems != null) {
        selItems.clear();
        int dataDim = -1;
        if (nMerged[iDim] == 1) dataDim = merged[iDim][0];
        int selDim = iDim;
        if (nMerged[iDim] == 1) 
      	  selDim = dataDimToSels[dataDim];
        if (selDim == -1) {
      	  selDim = iDim;
        } else if (selDim >= AgpDataCube.ANIMATION) { // data dim was shown in the animation dim or a box before
      	  selDim = iDim;
        } else if (tableSels[selDim] == null) {
      	  selDim = iDim;
        }
        // Indices are collected in element order; if the old codes were A and C and the new order
        // is C, B, A, the list becomes [0, 2].
        if (tableSels[selDim] != null)
        for (int i = 0; i < dimLen; i++) {
          if (tableSels[selDim].contains(ADC.getCode(iDim, i))) selItems.add(i);
        }
      } else {
        // A slot without a selection list gets a new one, which the block below fills with every
        // index.
        selItems = new ArrayList<Integer>(dimLen);
      }
      int nSel = selItems.size();
      // For rows, the statistics rows are not counted, so a selection that holds only statistics
      // rows is treated as empty and reset to all rows.
      if (iDim == 1 && nSel != 0) nSel -= ADC.getNStats();
      // An empty selection means "everything": every index from 0 to dimLen-1 is added, so no slot
      // is left without visible elements.
      if (nSel == 0) {
        selItems.ensureCapacity(dimLen);
        for (int i = 0; i < dimLen; i++)
          selItems.add(i);
      }

      ADC.setSelItems(selItems, iDim);
      ADC.computeViewDimLens();
    }
  }

  /**
   * Measures with automatic width, so the longest token may widen maxLen.
   */
  public void getMaxWordLenAndMaxCodeLines(int viewDim, int maxLen) {
    getMaxWordLenAndMaxCodeLines(viewDim, maxLen, false);
  }

  /**
   * Sets the view's code line count and code width for viewDim, and tokWidth, from the selected
   * codes measured in the bold variant of the component font. With fixedWidth, the first pass is
   * skipped, so maxLen only changes through the options and the added space width.
   */
  public void getMaxWordLenAndMaxCodeLines(int viewDim, int maxLen, boolean fixedWidth) {
    // With the keep-row-height option, the stored row widths of slots 0 and 1 replace the passed
    // maxLen.
    if (viewDim == 1 && agpDataView.ViewOpt_KeepRowHight)
      maxLen = agpDataView.ViewOptions_Row_width[1];
    if (viewDim == 0 && agpDataView.ViewOpt_KeepRowHight)
      maxLen = agpDataView.ViewOptions_Row_width[0];

    try {
      // A stored rowWidth overrides rows; a missing or non-numeric value throws inside the try and
      // is ignored. A width of -25 in a view 800 pixels wide becomes 25 * 800 / 100 = 200 pixels.
      if (viewDim == 1 && Integer.parseInt(get("rowWidth")) != 0) {
        maxLen = Integer.parseInt(get("rowWidth"));
      }
      // negative widths are percentages of the view width
      if (maxLen < 0)
        maxLen = (-maxLen * agpDataView.getSize().width) / 100;
    } catch (Exception ex) {
    }

    // The component font is preferred over the view's font; with neither, the method returns
    // without changing any width or line count.
    Font myFont = agpDataView.compFont;
    if (myFont == null)
      myFont = agpDataView.getFont();
    if (myFont == null)
      return;
    FontMetrics fm = agpDataView.getFontMetrics(myFont.deriveFont(Font.BOLD));

    // The line count is cleared here and set back to at least 1 before the second pass, so callers
    // never see 0 after a normal run.
    agpDataView.getCodeLines()[viewDim] = 0;
    int tokLen, ipos, nLines = 0;
    int spaceWidth = fm.stringWidth(" ");
    int maxTokLen = 0;
    int maxCharWidth = 0;
    int meanCharWidth=0;
    
    // Reading the selected codes may move the cube's indices, so they are saved here and restored
    // after both passes.
    agpDataView.getAgpDataCube().storeIndices();

    String allChars = "AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYxZz0123456789";
    // The mean uses integer division before weighting: glyph widths that sum to 496 over the 62
    // sample characters give a mean of 8, and a widest glyph of 14 gives 8*0.65 + 14*0.35 = 10.1,
    // truncated to 10.
    for (int i=0; i<allChars.length(); i++) {
      int charWidth = fm.stringWidth(allChars.substring(i,i+1));
      meanCharWidth += charWidth;
      maxCharWidth = Math.max(maxCharWidth, charWidth);
    }
    // take into account mean and max character width
    maxCharWidth = (int) (meanCharWidth/allChars.length()*0.65 + 0.35 * maxCharWidth);
    
    // determine maximal token per line length
    tokLen = 0;
    ipos = 0;
    nLines = 0;
    maxTokLen = 0;
    // Counts only selected elements, so hidden or deselected codes do not widen the header.
    int nEle = agpDataView.getAgpDataCube().getViewDimLen(viewDim);
    // Row labels break only at newlines, at the end, or at spaces after the 50th character, so
    // short row codes are measured as one token and widen maxLen to fit them.
    boolean isRow = (viewDim == 1 || viewDim == 0);
    if (!fixedWidth) {
	    for (int iEle = 0; iEle < nEle; iEle++) {
	      ipos = 0;
	      int oldPos = 0;
	      String code = agpDataView.getAgpDataCube().getCodeSel(viewDim, iEle);
	      if (code != null) {
	        char[] codeChars = code.toCharArray();
		    int strLen = code.length();
	        tokLen = 0;
	
	        for (int i = 0; i < strLen; i++) {
	          // A token ends at a breaking space, at a newline or at the last character; the
	          // trailing space and the final character are included in the measured substring.
	          if ((codeChars[i] == ' ' && (!isRow  || i > 50)) || codeChars[i] == '\n' || i == strLen - 1) {
	            int j = i;
	            
	            if (i == strLen - 1)
	              j++;
	            else if (codeChars[i] == ' ')
	              j++;
	            
	            // for long lists the width is estimated from the character count
	            if (nEle > 500)
	            	tokLen = (i - oldPos +1) * maxCharWidth;
	            else
	            	tokLen = fm.stringWidth(code.substring(oldPos, j));
	            // add a margin of 4 percent to the token width
	            maxLen = Math.max(maxLen, (int) (tokLen * 1.04));
	
	            // Each token is widened by 4 percent: a 100 pixel token counts as 104, both for
	            // maxLen and for the widest token.
	            maxTokLen = Math.max(maxTokLen, (int)(tokLen * 1.04));
	            ipos += tokLen;
	
	            // ipos mimics wrapping during the first pass, but only maxLen and maxTokLen feed
	            // the result.
	            if (ipos > maxLen)
	              ipos = tokLen;
	
	            ipos += spaceWidth;
	            oldPos = i+1;
	          }
	        }
	      }
	    }
    }
    // One space width is added to maxLen; with a 4 pixel space, a 104 pixel limit becomes 108.
    maxLen += spaceWidth; // for max len, too, to be sure it is enough

    // determine number of lines per code
    agpDataView.getCodeLines()[viewDim] = 1;
    // Greedy wrap with the final maxLen. With maxLen 100, a space of 4 and tokens of 60 and 50,
    // ipos grows to 64 and then 114, which exceeds 100, so the code takes 2 lines; the largest
    // count over all codes is kept.
    for (int iEle = 0; iEle < nEle; iEle++) {
      nLines = 1;
      String code = agpDataView.getAgpDataCube().getCodeSel(viewDim, iEle);
      if (code == null)
        continue;
      char codeChars[] = code.toCharArray();
      ipos = 0;
      int oldPos = 0;
      int strLen = code.length();
      for (int i = 0; i < strLen; i++) {
	    if (codeChars[i] == ' ' || codeChars[i] == '\n' || i == strLen - 1) {
	      boolean newLine = (codeChars[i] == '\n');
	      // Moving i past the end makes the substring take in the last character and ends the loop
	      // after this token.
	      if (i == strLen - 1) i++;
	      if (nEle > 500)
	      	tokLen = (i - oldPos +1) * maxCharWidth;
	      else
	    	tokLen = fm.stringWidth(code.substring(oldPos, i));
          ipos += tokLen;
          if (ipos > maxLen || newLine) {
        	 // A newline always starts a new line; if the text before it also overflowed, one more
        	 // line is counted for that wrap.
        	 if (newLine && ipos > maxLen) {
        		 nLines++; // newLine encountered, so create an extra newLine only if last word was longer than maxLen
        	 }
        	 nLines++; 
	         // ipos - tokLen is the width of the line just closed, which can raise the
	         // widest-token value from the first pass.
	         maxTokLen = Math.max(maxTokLen, ipos - tokLen);
             ipos = tokLen;
	      }
	      ipos += spaceWidth;
	      oldPos = i+1;
	    }
      }
      codeChars = null;
      code = null;
      agpDataView.getCodeLines()[viewDim] = Math.max(agpDataView.getCodeLines()[viewDim], nLines);

    }

    agpDataView.getAgpDataCube().restoreIndices();
        
    // The stored width is the larger of the wrap limit and the widest line, so a token that never
    // wraps still fits.
    agpDataView.getCodeWidth()[viewDim] = Math.max(maxLen, maxTokLen);
    tokWidth[viewDim] = maxTokLen;

    // In these compare modes, row headers get at least two lines.
    if (viewDim == 1 && (agpDataView.getAgpDataCube().getCompareMode() == AgpDataCube.VALUES_PERCENT
        || agpDataView.getAgpDataCube().getCompareMode() == AgpDataCube.VALUES_NORMALIZE || agpDataView.getAgpDataCube().getCompareMode() == AgpDataCube.VALUES_ABSOLUTE || agpDataView
        .getAgpDataCube().getCompareMode() == AgpDataCube.VALUES_GTAP)) {
      agpDataView.getCodeLines()[1] = Math.max(agpDataView.getCodeLines()[1], 2);
    }
  }

  /**
   * Listens on a row or column filter button made by createBox for one viewport slot; clicks open
   * the selection dialog or rotate graphs, and hovering for 2.5 seconds opens the filter dialog.
   */
  private class myMouseListener implements MouseListener {
    int myDim;

    public myMouseListener(int myDim) {
      this.myDim = myDim;
    }

    /**
     * True from mouse entry until any click, press, release or exit; the timer task opens the
     * filter dialog only when it is still true.
     */
    private boolean showSelsDialog = false;

    @Override
    public void mouseClicked(MouseEvent e) {
      setshowSelsDialog(false);
      // A double click opens the selection dialog. In graph mode, a single left click steps the
      // first shown element back and any other button steps it forward, wrapping at both ends:
      // with 5 elements, a left click at 0 goes to 4.
      if (e.getClickCount() == 2) {
        agpDataView.invokeAgpCodeSelFromBox(myDim);
       }
      else if (agpDataView.isGraph) {
    	  if (e.getButton() == MouseEvent.BUTTON1) {
    		  agpDataView.getFirstTableIndex()[myDim]--;
    		  if(agpDataView.getFirstTableIndex()[myDim] == -1)
    			  agpDataView.getFirstTableIndex()[myDim] = agpDataView.getAgpDataCube().getViewDimLen(myDim)-1;
    	  } else {
    		  agpDataView.getFirstTableIndex()[myDim]++;
    		  if (agpDataView.getFirstTableIndex()[myDim] == agpDataView.getAgpDataCube().getViewDimLen(myDim))
    			  agpDataView.getFirstTableIndex()[myDim] = 0;
    	  }			  
    	  agpDataView.updateData();
      }

    }

    public boolean isShowSelsDialog() {
      return showSelsDialog;
    }

    public void setshowSelsDialog(boolean setshowSelsDialog) {
      this.showSelsDialog = setshowSelsDialog;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
      setshowSelsDialog(true);
      // A new Timer is started on each entry; the task is stored on the view, so mouseExited can
      // cancel it before the 2500 ms run.
      Timer timer = new Timer();
      agpDataView.task = new TimerTask() {
        @Override
		public void run() {
          if (isShowSelsDialog()) agpDataView.invokeAgpFilterSelsDiagFromBox(myDim);
        }
      };
      timer.schedule(agpDataView.task, 2500);
    }

    @Override
    public void mouseExited(MouseEvent e) {
      if (agpDataView.task != null) agpDataView.task.cancel();
      setshowSelsDialog(false);
    }

    @Override
    public void mousePressed(MouseEvent e) {
      setshowSelsDialog(false);
      // A press opens the selection dialog at once, but only when the view is both a table and a
      // map.
      if (agpDataView.isTable && agpDataView.isMap)
        agpDataView.invokeAgpCodeSelFromBox(myDim);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      setshowSelsDialog(false);
    }

  }

  /**
   * Builds the widget for one viewport slot. Slots below 5 get a filter button and a full element
   * selection; a slot above with a single element gets a static label; the others get a combo box
   * of elements. Each branch resets the slot's selection and index to the first element.
   */
  protected JComponent createBox(int viewDim) {

	    // Row and column slots start fully selected (every index from 0 to len-1); resetSelection
	    // narrows them later when the table switch stored old codes.
	    if (viewDim < 5) {
	      // for data dims in rows or columns
	      int len = agpDataView.getAgpDataCube().getFullLengthOfViewDim(viewDim);
	      ArrayList<Integer> selItems =  new ArrayList<Integer>(len);
	      for (int i = 0; i < len; i++)
	        selItems.add(i);

	      agpDataView.getAgpDataCube().setSelItems(selItems, viewDim);
	      agpDataView.getAgpDataCube().computeViewDimLens();

	      JButton Button = new JButton();
          
	      if (viewDim == 3 || viewDim == 2) {
	        Button.setIcon(agpDataView.myToolBar.loadImageIcon("filter_right"));
	      } else if (viewDim == 1 || viewDim == 0) {
	    	Button.setIcon(agpDataView.myToolBar.loadImageIcon("filter_down"));
	      } else
	    	  Button.setText("<HTML>" + agpDataView.ViewportTexts[viewDim] + " :<br>"
	            + agpDataView.getAgpDataCube().getTextViewDim(viewDim) + "</HTML>");
	      Button.setToolTipText("Double click to open selection dialog for " + agpDataView.ViewportTexts[viewDim] + 
	    		  ", single click left will scroll down, right scroll up in list in graphics");

	      Button.setAlignmentX((float) 0.5);
	      Button.setAlignmentY((float) 0.5);
	      Button.setMargin(new Insets(2, 2, 2, 2));
	      Button.setPreferredSize(new Dimension(16,16));
	      Button.setFont(agpDataView.compFont);
	      Button.updateUI();
	      HelpSystem.registerHelp(Button, "jars//GGIG_user_guide.pdf#Column and row selection");

	      Button.addMouseListener(new myMouseListener(viewDim));
	      agpDataView.getAgpDataCube().setIndex(viewDim, 0);

	      // Slot 4 returns the bare button; the other button slots are wrapped in a left-aligned
	      // panel with the table header background.
	      if (viewDim != 4) {
	        JPanel JP = new JPanel();
	        JP.setBackground(agpDataView.getMyAgpColors().getTableHeaderBackground());
	        JP.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
	        JP.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	        JP.add(Button);
	        HelpSystem.registerHelp(JP, "jars//GGIG_user_guide.pdf#Column and row selection");
	        return JP;
	      }
	      return Button;
	    }
	    // A slot with exactly one element gets a label with its code, where newlines become spaces
	    // and a null code becomes an empty label.
	    if (agpDataView.getAgpDataCube().getFullLengthOfViewDim(viewDim) == 1) {
	      JPanel JP = new JPanel();
	      JP.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
	      JP.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	      agpDataView.getAgpDataCube().setSelItems(null, viewDim);
	      agpDataView.getAgpDataCube().computeViewDimLens();
	      // get code of the single element from agpDataCube
	      String code = agpDataView.getAgpDataCube().getCodeSel(viewDim, 0);
	      if (code == null)
	        code = "";

	      AgpJLabel label = new AgpJLabel(code.replace('\n', ' '));
	      label.setBackground(new Color(0xDCEBFA));
	      JP.setBackground(new Color(0xDCEBFA));
	      JP.add(label);
	      JP.setFont(agpDataView.compFont);
          JP.getComponent(0).setFont(agpDataView.compFont);
	      JP.updateUI();

	      agpDataView.getAgpDataCube().setIndex(viewDim, 0);
	      return JP;
	    } else {
	      // Slots shown as boxes keep no index list; the combo box model on the cube decides what
	      // is shown, and the view listens to its changes.
	      agpDataView.getAgpDataCube().setSelItems(null, viewDim);
	      agpDataView.getAgpDataCube().computeViewDimLens();

	      JComboBox<String> Box = new AgpComboBox(viewDim, agpDataView.getAgpDataCube());
	      Box.setFont(agpDataView.getFont());
	      Box.setLightWeightPopupEnabled(false);
	      Box.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

	      AgpDimComboBoxModel myListModel = new AgpDimComboBoxModel(agpDataView, Box, viewDim);

	      Box.setModel(myListModel);

	      myListModel.addListDataListener(agpDataView);

	      // The first element is chosen whenever the model has any, matching the data index set to
	      // 0 below.
	      if (myListModel.getSize() >= 1) {
	        Box.setSelectedIndex(0);
	        boolean oldStopUpdates = stopUpdates;
	        stopUpdates = true;
	        stopUpdates = oldStopUpdates;
	      }
	      agpDataView.getAgpDataCube().setIndex(viewDim, 0);
	      // The tooltip numbers the box as viewDim-1, so slot 5 shows as 4.
	      Box.setToolTipText("Selection of element for predefined tables(" + (viewDim-1) + ")");
	      Box.setFont(agpDataView.compFont);
          Box.getComponent(0).setFont(agpDataView.compFont);
	      Box.updateUI();
	      return Box;
	    }
  }


  /**
   * Writes one key=value line per view option and then the colour block from AgpColors.store;
   * loadViewOptions(BufferedReader) reads the same keys in any order. Only the first compare
   * dimension and the first compare item are saved, as text and code.
   */
  public boolean storeViewOptions(Writer w) throws IOException {
    w.write("isMaximum=" + agpDataView.isMaximum() + "\n");
    w.write("separator=" + agpDataView.getISep() + "\n");
    w.write("fractionDigits=" + agpDataView.getFractionDigits() + "\n");
    w.write("dimSeparator=" + agpDataView.getAgpDataCube().getDimSeparator() + "\n");
    w.write("hideEmptyRows=" + agpDataView.getAgpDataCube().isHideEmptyRows() + "\n");
    w.write("hideEmptyCols=" + agpDataView.getAgpDataCube().isHideEmptyCols() + "\n");
    w.write("useDefaultPivot=" + agpDataView.isUseDefPivot() + "\n");
    w.write("useClassificationColors=" + agpDataView.isUseClassificationColors() + "\n");
    w.write("showHistogram=" + agpDataView.getShowHistogram() + "\n");
    w.write("realZero=" + agpDataView.getRealZero() + "\n");
    w.write("codesAndKeys=" + agpDataView.getAgpDataCube().getCodesAndKeys() + "\n");
    w.write("compareMode=" + agpDataView.getAgpDataCube().getCompareMode() + "\n");
    w.write("compareDim=" + agpDataView.getAgpDataCube().getTexts()[agpDataView.getAgpDataCube().getCompareDim()[0]] + "\n");
    w.write("compareItem="
        + agpDataView.getAgpDataCube().getCodeDataDim(agpDataView.getAgpDataCube().getCompareDim()[0],
          agpDataView.getAgpDataCube().getCompareItems()[0]) + "\n");

    w.write("fontFamily=" + agpDataView.getMyOptionDLG().getFontFamily() + "\n");
    w.write("fontSize=" + agpDataView.getMyOptionDLG().getFontSize() + "\n");
    w.write("fontStyle=" + agpDataView.getMyOptionDLG().getFontStyle() + "\n");
    w.write("isSelectionVisible=" + agpDataView.getAgpDataCube().isOnlySelectionVisible() + "\n");
    agpDataView.getMyAgpColors().store(w);
    return true;
  }

  /**
   * Saves the view options, window geometry and all chart and map class keys under the current ini
   * prefix; stats and showOnlyOutliers are written twice with the same values.
   */
  public boolean storeViewOptions(AgpGUIInterface gui) {
	  ini = gui;
	  set("isMaximum", new Boolean(agpDataView.isMaximum()).toString());
	  set("x", new Integer(agpDataView.getX()).toString());
	  set("y", new Integer(agpDataView.getY()).toString());
	  set("w", new Integer(agpDataView.getSize().width).toString());
	  set("h", new Integer(agpDataView.getSize().height).toString());
	  set("separator", new Integer(agpDataView.getISep()).toString());
	  set("fractionDigits", new Integer(agpDataView.getFractionDigits()).toString());
	  set("dimSeparator", agpDataView.getAgpDataCube().getDimSeparator());
	  set("fillUpMergedDims", new Boolean(agpDataView.getAgpDataCube().isFillUpMergedDims()).toString());
	  set("hideEmptyRows", new Boolean(agpDataView.getAgpDataCube().isHideEmptyRows()).toString());
	  set("hideEmptyCols", new Boolean(agpDataView.getAgpDataCube().isHideEmptyCols()).toString());
	  set("useDefaultPivot", new Boolean(agpDataView.isUseDefPivot()).toString());
	  set("useClassificationColors", new Boolean(agpDataView.isUseClassificationColors()).toString());
	  set("showHistogram", new Boolean(agpDataView.getShowHistogram()).toString());
	  set("realZero", new Float(agpDataView.getRealZero()).toString());
	  set("codesAndKeys", new Integer(agpDataView.getAgpDataCube().getCodesAndKeys()).toString());
	  set("compareMode", new Integer(agpDataView.getAgpDataCube().getCompareMode()).toString());
	  set("compareThreshold", new Float(agpDataView.getAgpDataCube().getCompareThreshold()).toString());
	  set("stats", agpDataView.getAgpDataCube().getStatistics().toString());
	  set("showOnlyOutliers", new Boolean(agpDataView.getAgpDataCube().isOnlyShowOutliers()).toString());
	  set("compareDims", agpDataView.getAgpDataCube().getCompareDimTextsWithComma());
	  set("compareItems", agpDataView.getAgpDataCube().getCompareItemsWithComma());
	  set("fontFamily", agpDataView.getMyOptionDLG().getFontFamily());
	  set("fontSize", new Integer(agpDataView.getMyOptionDLG().getFontSize()).toString());
	  set("fontStyle", new Integer(agpDataView.getMyOptionDLG().getFontStyle()).toString());
	  set("isSelectionVisible", new Boolean(agpDataView.getAgpDataCube().isOnlySelectionVisible()).toString());
	  set("stats", agpDataView.getAgpDataCube().getStatistics().toString());
	  set("showOnlyOutliers", new Boolean(agpDataView.getAgpDataCube().isOnlyShowOutliers()).toString());
	  if (agpDataView != null) {
	      AgpJFreeChart chart = agpDataView.getMyAgpJFreeChart();
	      for (String key : chart.getKeys()) {
	          set(key, chart.get(key));
	      }
	      AgpMapClasses AMC = agpDataView.getAgpMapClasses();
	      for (String key : AMC.getKeys()) {
	          set(key, AMC.get(key));
	      }
	      // Colours are saved as the packed int of getRGB, which includes alpha; opaque black
	      // becomes "-16777216", and loading uses new Color(int), which ignores the alpha byte.
	      if (AMC.getStartColor() != null) set("startColor", new Integer(AMC.getStartColor().getRGB()).toString());
	      if (AMC.getMidColor()   != null) set("midColor",   new Integer(AMC.getMidColor().getRGB()).toString());
	      if (AMC.getEndColor()   != null) set("endColor",   new Integer(AMC.getEndColor().getRGB()).toString());
	      return true;
	  }
	  return true;
  }

  /**
   * Saves only the maximised state and the window bounds, under the current prefix.
   */
  public boolean storePosition(AgpGUIInterface gui) {
	  ini = gui;
	  set("isMaximum", new Boolean(agpDataView.isMaximum()).toString());
	  set("x", new Integer(agpDataView.getX()).toString());
	  set("y", new Integer(agpDataView.getY()).toString());
	  set("w", new Integer(agpDataView.getSize().width).toString());
	  set("h", new Integer(agpDataView.getSize().height).toString());
	  return true;
  }

  /**
   * Applies the options saved by storeViewOptions(AgpGUIInterface) from the current prefix, and
   * returns false when no separator is stored. get lowercases keys, so "Separator" and
   * "separator", or "CompareItems" and "compareItems", reach the same property.
   */
  public boolean loadViewOptions(AgpGUIInterface gui) {
	  ini = gui;
	  AgpDataCube ADC = agpDataView.getAgpDataCube();
      // Once the separator exists, the numeric keys read below must exist as well, because
      // Integer.parseInt and Float.parseFloat throw on null; missing booleans just parse as false.
      if (get("Separator") == null) return false; 
	  // Updates stay off while options are applied, then the old state is restored, and a single
	  // vertical update and repaint follow.
	  boolean oldStopUpdate = agpDataView.isStopUpdates();
	  agpDataView.setStopUpdates(true);
	  // Separator index 0 uses "." as its symbol, and any other index uses ",".
	  agpDataView.setISep(Integer.parseInt(get("Separator")));
	  if (agpDataView.getISep() == 0)
        agpDataView.setISepSymbol(".");
      else
        agpDataView.setISepSymbol(",");

	  agpDataView.setFractionDigits(Integer.parseInt(get("FractionDigits")));
	  ADC.setDimSeparator(get("dimSeparator"));
	  ADC.setHideEmptyCols(Boolean.parseBoolean(get("hideEmptyCols")));
	  ADC.setHideEmptyRows(Boolean.parseBoolean(get("hideEmptyRows")));
      agpDataView.setUseDefPivot(Boolean.parseBoolean(get("useDefaultPivot")));
      agpDataView.setUseClassificationColors(Boolean.parseBoolean(get("useClassificationColors")));
      agpDataView.setShowHistogram(Boolean.parseBoolean(get("showHistogram")));
      ADC.setFillUpMergedDims(Boolean.parseBoolean(get("fillUpMergedDims")));
      agpDataView.setRealZero(Float.parseFloat(get("realZero")));
      ADC.setCodesAndKeys(Integer.parseInt(get("codesAndKeys")));
      ADC.setCompareThreshold(Float.parseFloat(get("compareThreshold")));
      ADC.setCompareMode(Integer.parseInt(get("compareMode")));
      if (get("compareDims") != null) {
          String s[] = get("compareDims").split(",");
          ADC.setCompareDimStrings(s);
      }
      if (get("CompareItems") != null) {
          String s[] = get("compareItems").split(",");
          ADC.setCompareItemStrings(s);
      }
      agpDataView.getAgpDataCube().setStatistics(get("stats"));
      if (get("showOnlyOutliers") != null) {
          agpDataView.getAgpDataCube().setOnlyShowOutliers(Boolean.parseBoolean(get("showOnlyOutliers")));
      }
      agpDataView.getMyOptionDLG().setFontFamily(get("fontFamily"));
      agpDataView.getMyOptionDLG().setFontSize(Integer.parseInt(get("fontSize")));
      agpDataView.getMyOptionDLG().setFontStyle(Integer.parseInt(get("fontStyle")));
      ADC.setOnlySelectionVisible(Boolean.parseBoolean(get("isSelectionVisible")));
      AgpJFreeChart chart = agpDataView.getMyAgpJFreeChart();
      Integer val;
      for (String key : chart.getKeys()) {
          if (get(key) != null) {
              chart.put(key, get(key));
          }
      }
      AgpMapClasses AMC = agpDataView.getAgpMapClasses();
      // Map class values are first tried as integers, and are stored as strings when they do not
      // parse.
      for (String key : AMC.getKeys()) {
          if (get(key) != null) {
              try {
                  val = Integer.parseInt(get(key));
                  AMC.putInt(key, val);
              } catch (NumberFormatException e) {
                  AMC.put(key, get(key));
              }
          }
      }
      if (get("startColor") != null) AMC.setStartColor(new Color(Integer.parseInt(get("startColor"))));
      if (get("midColor")   != null) AMC.setMidColor(new Color(Integer.parseInt(get("midColor"))));
      if (get("endColor")   != null) AMC.setEndColor(new Color(Integer.parseInt(get("endColor"))));
	  agpDataView.updateCompTextField();
	  agpDataView.setFont();
	  agpDataView.setTableFont();
	  agpDataView.setStopUpdates(oldStopUpdate);
	  agpDataView.verticalUpdate();
	  agpDataView.repaint();
	  // Window geometry is applied only when the stored x is positive; a veto on maximising is
	  // printed, and the location and size set after it are skipped.
	  if (Integer.parseInt(get("x")) > 0){
		  try{
			  agpDataView.setMaximum(Boolean.parseBoolean(get("isMaximum")));
			  int x = Integer.parseInt(get("x"));
			  int y = Integer.parseInt(get("y"));
			  int w = Integer.parseInt(get("w"));
			  int h = Integer.parseInt(get("h"));
			  agpDataView.setLocation(x, y);
			  agpDataView.setSize(w,h);
		  }catch (PropertyVetoException e){
			  e.printStackTrace();
		  }
	  }
	  return true;
  }

  /**
   * Writes the table name, nMerged_/merged_ lines for each used slot, the mergedDone line, the
   * draw mode, the box items and the partial selections of slots 0 to 3, in the order
   * loadTableOptions(BufferedReader) needs.
   */
  public boolean storeTableOptions(Writer w) throws IOException {
    w.write("tableName=" + agpDataView.curTableName + "\n");

    for (int iDim = 0; iDim < agpDataView.getAgpDataCube().getNViewportDim(); iDim++)
      if (agpDataView.getAgpDataCube().getNMerged(iDim) != 0) {
        // Each nMerged_ line must come before its merged_ lines, because the loader writes merged_
        // values into the slot named by the last nMerged_ line.
        w.write("nMerged_" + iDim + "=" + agpDataView.getAgpDataCube().getNMerged(iDim) + "\n");
        for (int j = 0; j < agpDataView.getAgpDataCube().getNMerged(iDim); j++)
          w.write("merged_" + j + "=" + agpDataView.getAgpDataCube().getMerged()[iDim][j] + "\n");
      }
    // The loader applies the merges when it reads this line, so the box and selection lines after
    // it target the new layout.
    w.write("mergedDone\n");
    w.write("drawMode=" + agpDataView.drawmode + "\n");
    
    for (int iBox = 0; iBox < agpDataView.getMyBoxes().length; iBox++)
	      if ((agpDataView.getMyBoxes()[iBox] != null) && (agpDataView.getMyBoxes()[iBox] instanceof JComboBox<?>))
	        w.write("box_" + iBox + "=" + ((JComboBox<?>)agpDataView.getMyBoxes()[iBox]).getSelectedItem() + "\n");

    // Slots selected in full write nothing, so a reload keeps the full selection that was built
    // after the merge.
    for (int iViewDim = 0; iViewDim <= 3; iViewDim++) {
      ArrayList<Integer> selItems = agpDataView.getAgpDataCube().getSelItems(iViewDim);
      if (selItems != null) {
        int nSel = selItems.size();
        String sels = "";

        if (nSel != agpDataView.getAgpDataCube().getFullLengthOfViewDim(iViewDim))
            {
          // One line per selected index, as loadTableOptions(BufferedReader) reads them.
          for (int iEle = 0; iEle < agpDataView.getAgpDataCube().getViewDimLen(iViewDim); iEle++)
            sels += "ViewDim_" + iViewDim + "=" + selItems.get(iEle) + "\n";
          
          w.write(sels);
        }
      }
    }
    return true;
  }
  
  /**
   * Table part of the property key; setCurTable lowercases it, while the methods below assign it
   * directly.
   */
  private static String curTable = null;
  public static void setCurTable(String table) {
	  curTable = table;
	  if (curTable != null) curTable = curTable.toLowerCase();
  }
  
  private static String curTask = null;
  public static void setCurTask(String task) {
	curTask = task;
	if (curTask != null) curTask = curTask.toLowerCase();
  }

  /**
   * Builds the key from the prefix, the task, the optional table and the lowercased key: task "t",
   * table "tab1" and key "rowWidth" give "agpspread.t.tab1 rowwidth", and with no table
   * "agpspread.t.rowwidth". Returns null when no ini is set.
   */
  static String get(String key) {
      if (curTask == null) curTask = "";
      if (ini != null) 
	      if (curTable == null)
	    	  return ini.getProperty("agpspread." +curTask + "." + key.toLowerCase());
	      else
	    	  return ini.getProperty("agpspread." + curTask + "." + curTable + " " + key.toLowerCase());
	  else
	      return null;
  }

  /**
   * Uses the same key scheme as get; without an ini, the value is dropped without notice.
   */
  static void set(String key, String val) {
      if (curTask == null) curTask = "";
      if (ini != null) 
	      if (curTable == null)
	    	  ini.setProperty("agpspread." + curTask + "." + key.toLowerCase(), val);
	      else
	    	  ini.setProperty("agpspread." + curTask + "." + curTable + " " + key.toLowerCase(), val);
  }

  /**
   * The table name is stored under "tableName" plus iTable without a table part, and the layout
   * under the table key table+iTable, which stays set in curTable after the method returns.
   */
  public boolean storeTableOptions(AgpGUIInterface gui, String table, int iTable) {
	  ini = gui;
	  curTable = null;
	  set("tableName" + iTable, agpDataView.curTableName);
	  
	  curTable = table + iTable;
	  
	  for (int iDim = 0; iDim < agpDataView.getAgpDataCube().getNViewportDim(); iDim++){
		  set("nMerged" + iDim, Integer.valueOf(agpDataView.getAgpDataCube().getNMerged(iDim)).toString());
          for (int j = 0; j < agpDataView.getAgpDataCube().getNMerged(iDim); j++)
              set("nMerged" + iDim + "_" + j, new Integer(agpDataView.getAgpDataCube().getMerged()[iDim][j]).toString());
      }
	  set("drawMode", agpDataView.drawmode);
	  set("cooFile", agpDataView.cooFile);
	  for (int iBox = 0; iBox < agpDataView.getMyBoxes().length; iBox++){
		  if ((agpDataView.getMyBoxes()[iBox] != null) && (agpDataView.getMyBoxes()[iBox] instanceof JComboBox<?>))
              if (((JComboBox<?>)agpDataView.getMyBoxes()[iBox]).getSelectedItem() != null)
                  set("box_" + iBox, ((JComboBox<?>)agpDataView.getMyBoxes()[iBox]).getSelectedItem().toString());
	  }
    for (int iViewDim = 0; iViewDim <= 3; iViewDim++) {
      ArrayList<Integer> selItems = agpDataView.getAgpDataCube().getSelItems(iViewDim);
      // A missing list counts as empty and, unless the slot has no elements, is stored as an empty
      // string; a full selection stores null.
      if (selItems == null) selItems = new ArrayList<Integer>();
   
        int nSel = selItems.size();
        if (nSel != agpDataView.getAgpDataCube().getFullLengthOfViewDim(iViewDim)){
    	        String sels = "";
            for (int iEle = 0; iEle < selItems.size(); iEle++)
              sels += selItems.get(iEle) + ",";
            set("ViewDim_" + iViewDim, sels);                               
        }else
    	        set("ViewDim_" + iViewDim, null);
      }
    return true;
  }

  /**
   * Sets curTable to table plus iTable without lowercasing, for later get and set calls.
   */
  public void setTable(String table, int iTable) {
	  curTable = table + iTable;
  }
  
  /**
   * Restores what storeTableOptions(AgpGUIInterface, String, int) saved, and returns false when
   * the key table+iTable has no nMerged0. A slot whose merge values fail to parse stays partly
   * filled, and the merges are applied only when checkMerge accepts them.
   */
  public boolean loadTableOptions(AgpGUIInterface gui, String table, int iTable) {
	ini = gui;  
	curTable = table + iTable; 
	if(get("nMerged0") == null) return false;
    int myNMerged[] = new int[agpDataView.getAgpDataCube().getNViewportDim()];

    for (int i = 0; i < agpDataView.getAgpDataCube().getNViewportDim(); i++)
      myNMerged[i] = 0;

    int[][] myMerged;
    myMerged = new int[agpDataView.getAgpDataCube().getNViewportDim()][agpDataView.getAgpDataCube().getNDim()];
    for (int iDim = 0; iDim < agpDataView.getAgpDataCube().getNViewportDim(); iDim++){
    	try{
          myNMerged[iDim] = Integer.parseInt(get("nMerged" + iDim));
          for (int j = 0; j < myNMerged[iDim]; j++)
              myMerged[iDim][j] = Integer.parseInt(get("nMerged" + iDim +"_" +j));
    	}catch(Exception e){
    		
    	}
    }
    AgpPivot agpPivot = agpDataView.getAgpDataCube().agpPivot;
    if (agpPivot.checkMerge(myMerged, myNMerged)) {
      agpPivot.setNMerged(myNMerged);
      agpPivot.setMerged(myMerged);
    }

    for (int iDim = 0; iDim < agpDataView.getAgpDataCube().getNViewportDim(); iDim++)
      agpDataView.getAgpDataCube().setDataIndex(iDim, 0);

    agpDataView.afterMergeDialog();

    for (int iBox = 0; iBox < agpDataView.getMyBoxes().length; iBox++)
        if (agpDataView.getMyBoxes()[iBox] instanceof JComboBox<?>) {
            String selItem = get("box_" + iBox);
            if (selItem != null)
                ((JComboBox<String>) agpDataView.getMyBoxes()[iBox]).setSelectedItem(selItem);
        }

    for (int iViewDim = 0; iViewDim <= 3; iViewDim++) {
        String sels = get("ViewDim_" + iViewDim);
        if (sels != null) {
            String ss[] = sels.split(",");
            ArrayList<Integer> selItems = agpDataView.getAgpDataCube().getSelItems(iViewDim);
            if (selItems != null) {
                selItems.clear();
                for (String s : ss) {
                    if (!s.isEmpty()) {
                        int pos = Integer.parseInt(s);
                        // Stored positions are kept only when they fall inside the slot's current
                        // length, so a shorter table drops the extra indices.
                        if (pos < agpDataView.getAgpDataCube().getViewDimLen(iViewDim) && pos>=0) selItems.add(pos);
                    }
                }
                agpDataView.getAgpDataCube().setSelItems(selItems, iViewDim);
            }
        }
    }

    agpDataView.setDrawmode(get("drawMode"));
    JComponent oldCentralView = agpDataView.centralView;
    agpDataView.centralView = null;
    agpDataView.centralView = oldCentralView;
    return true;
  }

  /**
   * Reads the lines written by storeTableOptions(Writer), choosing the handler by the first
   * matching substring in the order below. Selection lines of one slot must be consecutive, since
   * a new slot number starts a fresh list, and merged_ lines must follow the nMerged_ line of
   * their slot.
   */
  public boolean loadTableOptions(BufferedReader br) throws IOException {
    String ss;
    int myNMerged[] = new int[agpDataView.getAgpDataCube().getNViewportDim()];

    for (int i = 0; i < agpDataView.getAgpDataCube().getNViewportDim(); i++)
      myNMerged[i] = 0;

    int[][] myMerged;
    myMerged = new int[agpDataView.getAgpDataCube().getNViewportDim()][agpDataView.getAgpDataCube().getNDim()];
    int start, end;
    int iBox;
    int oldDim = -1;
    int mergeDim = -1;

    while ((ss = br.readLine()) != null) {
      if (ss.indexOf("tableName=") > -1) {
        String tableName = ss.substring(ss.indexOf("=") + 1);
        // A different table name first loads that table in full, so the merges and selections read
        // afterwards override its defaults.
        if (!tableName.equals(agpDataView.curTableName))
          setXMLTable(tableName, false);
      } else if (ss.indexOf("drawMode=") > -1) {
        String curDrawMode = ss.substring(ss.indexOf("=") + 1);
        if (!curDrawMode.equals(agpDataView.drawmode))
          agpDataView.setDrawmode(curDrawMode);
      } else if (ss.indexOf("box_") > -1) {
        start = ss.indexOf("_");
    	end = ss.indexOf("=");
        iBox = Integer.valueOf(ss.substring(start + 1, end));
        String selItem = ss.substring(end+1);
        if (iBox < agpDataView.getMyBoxes().length)
           if (agpDataView.getMyBoxes()[iBox] instanceof JComboBox<?>)
        	((JComboBox<String>) agpDataView.getMyBoxes()[iBox]).setSelectedItem(selItem);
      } else if (ss.indexOf("ViewDim_") > -1) {
        start = ss.indexOf("_");
        end = ss.indexOf("=");
        int iViewDim = Integer.valueOf(ss.substring(start + 1, end));
        ArrayList<Integer> selItems = agpDataView.getAgpDataCube().getSelItems(iViewDim);
        // Moving to another slot refreshes the slot just finished and starts the new one with an
        // empty list; a slot seen again later loses the indices read for it before.
        if (iViewDim != oldDim) {
          if (oldDim != -1)
            agpDataView.updateDim(oldDim);
          int len = agpDataView.getAgpDataCube().getFullLengthOfViewDim(iViewDim);
          selItems = new ArrayList<Integer>(len);
          agpDataView.getAgpDataCube().setSelItems(selItems, iViewDim);
          oldDim = iViewDim;
        }
        Integer i = Integer.valueOf(ss.substring(ss.indexOf("=") + 1));
        selItems.add(i);
      } else if (ss.indexOf("nMerged_") > -1) {
        start = ss.indexOf("_");
        end = ss.indexOf("=");
        mergeDim = Integer.valueOf(ss.substring(start + 1, end));

        // Slot numbers beyond the cube's viewport count are skipped, but mergeDim still changes,
        // so the following merged_ lines are skipped as well.
        if (mergeDim < agpDataView.getAgpDataCube().getNViewportDim())
          myNMerged[mergeDim] = Integer.valueOf(ss.substring(end + 1));
      } else if (ss.indexOf("merged_") > -1) {
        start = ss.indexOf("_");
        end = ss.indexOf("=");
        int iPos = Integer.valueOf(ss.substring(start + 1, end));

        if (mergeDim < agpDataView.getAgpDataCube().getNViewportDim())
          myMerged[mergeDim][iPos] = Integer.valueOf(ss.substring(end + 1));
      } else if (ss.indexOf("mergedDone") > -1) {
        // The collected merges replace the pivot only when checkMerge accepts them; the layout is
        // rebuilt either way, with all data positions back at 0.
        if (agpDataView.getAgpDataCube().agpPivot.checkMerge(myMerged, myNMerged)) {
          agpDataView.getAgpDataCube().agpPivot.setNMerged(myNMerged);
          agpDataView.getAgpDataCube().agpPivot.setMerged(myMerged);
        }
        for (int iDim = 0; iDim < agpDataView.getAgpDataCube().getNViewportDim(); iDim++)
          agpDataView.getAgpDataCube().setDataIndex(iDim, 0);
        JComponent oldCentralView = agpDataView.centralView;
        agpDataView.centralView = null;
        agpDataView.afterMergeDialog();
        agpDataView.centralView = oldCentralView;
      }
    }
    
    // The last slot read gets its refresh here, because the loop refreshes a slot only when the
    // next slot starts.
    if (oldDim != -1)
    	agpDataView.updateDim(oldDim);

    return true;
  }

  /**
   * Keys may come in any order. Unknown lines are ignored. The colour lines after AgpColors.MARKER go to
   * the view's colours.
   */
  public boolean loadViewOptions(BufferedReader br) throws IOException {
    String ss;

    while ((ss = br.readLine()) != null) {
      if (ss.equals(AgpColors.MARKER))
        break;
      // Only the separator index is set here; unlike loadViewOptions(AgpGUIInterface), its symbol
      // is not changed.
      if (ss.indexOf("separator=") > -1)
        agpDataView.setISep(Integer.valueOf(ss.substring(ss.indexOf("=") + 1)));
      else if (ss.indexOf("fractionDigits=") > -1)
        agpDataView.setFractionDigits(Integer.valueOf(ss.substring(ss.indexOf("=") + 1)));
      else if (ss.indexOf("dimSeparator=") > -1)
        agpDataView.getAgpDataCube().setDimSeparator(ss.substring(ss.indexOf("=") + 1));
      else if (ss.indexOf("hideEmptyRows=") > -1)
        agpDataView.getAgpDataCube().setHideEmptyRows(Boolean.valueOf(ss.substring(ss.indexOf("=") + 1)).booleanValue());
      else if (ss.indexOf("hideEmptyCols=") > -1)
        agpDataView.getAgpDataCube().setHideEmptyCols(Boolean.valueOf(ss.substring(ss.indexOf("=") + 1)).booleanValue());
      else if (ss.indexOf("useDefaultPivot=") > -1)
        agpDataView.setUseDefPivot(Boolean.valueOf(ss.substring(ss.indexOf("=") + 1)));
      else if (ss.indexOf("useClassificationColors=") > -1)
        agpDataView.setUseClassificationColors(Boolean.valueOf(ss.substring(ss.indexOf("=") + 1)));
      else if (ss.indexOf("showHistogram=") > -1)
        agpDataView.setShowHistogram(Boolean.valueOf(ss.substring(ss.indexOf("=") + 1)));
      else if (ss.indexOf("realZero=") > -1)
        agpDataView.setRealZero(Float.valueOf(ss.substring(ss.indexOf("=") + 1)));
      else if (ss.indexOf("isSelectionVisible=") > -1)
          agpDataView.getAgpDataCube().setOnlySelectionVisible(Boolean.valueOf(ss.substring(ss.indexOf("=") + 1)));
      else if (ss.indexOf("codesAndKeys=") > -1)
        agpDataView.getAgpDataCube().setCodesAndKeys(Integer.valueOf(ss.substring(ss.indexOf("=") + 1)));
      else if (ss.indexOf("compareMode=") > -1)
        agpDataView.getAgpDataCube().setCompareMode(Integer.valueOf(ss.substring(ss.indexOf("=") + 1)));
      else if (ss.indexOf("fontFamily=") > -1)
          agpDataView.getMyOptionDLG().setFontFamily(ss.substring(ss.indexOf("=") + 1));
      else if (ss.indexOf("fontSize=") > -1)
          agpDataView.getMyOptionDLG().setFontSize(Integer.valueOf(ss.substring(ss.indexOf("=") + 1)));
      else if (ss.indexOf("fontStyle=") > -1)
          agpDataView.getMyOptionDLG().setFontStyle(Integer.valueOf(ss.substring(ss.indexOf("=") + 1)));
      else if (ss.indexOf("compareDim=") > -1) {
        String s[] = {ss.substring(ss.indexOf("=") + 1)};
        agpDataView.getAgpDataCube().setCompareDimStrings(s);
      } else if(ss.indexOf("compareItem=") > -1) {
        String s[] = {ss.substring(ss.indexOf("=") + 1)};
        agpDataView.getAgpDataCube().setCompareItemStrings(s);
      }
    }

    // The reader is handed over at the line after the marker, so the colour block must come last.
    agpDataView.getMyAgpColors().load(br);

    agpDataView.updateCompTextField();
    agpDataView.setFont();
    agpDataView.setTableFont();
    // A full data update follows, where the property-based loader only runs a vertical update.
    agpDataView.updateData();
    agpDataView.repaint();
    return true;
  }
  
  /**
   * Lets callers set the shared store without running a store or load method, so later get and set
   * calls use it.
   */
  public static void setIni(AgpGUIInterface agpGUIInterface) {
	ini = agpGUIInterface;
  }

  public static String getCurTask() {
	return curTask;
  }

  public static String getCurTable() {
	return curTable;
  }
}
