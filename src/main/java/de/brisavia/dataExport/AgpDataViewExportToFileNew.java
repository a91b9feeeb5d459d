/*
 * Exports the current table view of an AgpDataView to a file in one of several forms: HTML,
 * tab-separated text, CSV, fixed-width text, a GAMS TABLE, or an .xls or .xlsx workbook, the two
 * workbooks written with jxl and Apache POI. The constructor runs the FrmExport dialog. init saves
 * the view's selection and hidden-column state, turns off hiding of empty columns, sets the
 * separators and field widths for the chosen format and then calls runIt. runIt writes the title,
 * calls the recursive printTable, which writes one block per selected combination of the outer
 * view dimensions, and adds a dated footer before saving the file. Text output builds each line in
 * the shared StringBuffer b, which newLine flushes to myFile, while workbook output places cells
 * by the shared iExcelRow and iExcelCol cursors; reset restores the saved view state when writing
 * fails.
 */
package de.brisavia.dataExport;

import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpTableModel;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import jxl.CellView;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Holds the whole state of one export run: the chosen format code, the separator strings, the
 * padding strings, the jxl and POI cell styles, and the row and column cursors that runIt and
 * printTable advance while writing.
 */
public class AgpDataViewExportToFileNew {

    /**
     * Target path taken from the dialog in init; when it is still null there, init returns 1
     * without writing anything.
     */
    private String fileName;
    private AgpDataView agpDataView;
    private AgpDataCube adc;
    /**
     * Writer used by every format except the two workbook forms; runIt opens it only for those
     * other formats, and newLine does nothing while it is null.
     */
    private FileWriter myFile;
    /**
     * Counts the lines flushed by newLine; only the first 19 are also echoed to standard output.
     */
    private int nLine;
    private AgpTableModel dataModel;
    private AbstractTableModel rowMergeModel;
    /**
     * Line buffer for the text formats. Each text line is assembled here, then newLine adds the
     * line break, writes the line and clears the buffer; whatever is left at the end of runIt is
     * written in one piece.
     */
    private StringBuffer b;
    private XSSFWorkbook xlsxWorkbook;
    private XSSFSheet xlsxSheet;
    /**
     * jxl workbook and sheet for the XLS format, assigned only in runIt's XLS branch; printTable
     * tests s for null before it sets column views.
     */
    private WritableWorkbook w;
    private WritableSheet s;
    /**
     * Markup placed around each cell, line and table. These stay empty for the tab, CSV and
     * fixed-width forms, so the same append sequence in runIt and printTable serves every text
     * format. init fills them for HTML, sets closeSep for tab and CSV, and sets the table pair to
     * the TABLE statement and ";" for GAMS.
     */
    private String openSep = "";
    private String closeSep = "";
    private String openLine = "";
    private String closeLine = "";
    private String openTable = "";
    private String closeTable = "";
    /**
     * Runs of spaces built in init for the GAMS and TXT forms: one full data field, one full
     * row-code field and the indent for the codes of outer dimensions. Padding is cut from them
     * with substring, so a value longer than its field gets no padding.
     */
    private String emtpyDataField = "";
    private String emptyRowCodesField = "";
    private String emptyPrefix = "";

    /**
     * Format code that is compared with the FrmExport constants; it selects the branches taken in
     * init, runIt and printTable.
     */
    private int iForm;
    /**
     * View dimension at which the output table was opened, or -1 before that. printTable reopens
     * the table only when it returns to this dimension, so each item of the outermost exported
     * dimension starts a new HTML or text table.
     */
    private int firstDim;
    /**
     * True for GAMS and TXT only. In those forms every field is padded to fieldWidth or
     * rowCodesFieldWidth instead of being wrapped in separators.
     */
    private boolean fixedFieldWidth;
    /**
     * Set to true by runIt. printTable clears it after the first header only in GAMS form, so
     * every other format repeats the header for each block.
     */
    private boolean firstHeader;
    private int fieldWidth;
    private int rowCodesFieldWidth;

    /**
     * Combo-box selections that init saves for each view dimension from 5 on and that reset puts
     * back; the entries below index 5 are not used.
     */
    private int[] oldSelection;
    /**
     * Hide-empty-columns setting as it was before init switched it off, kept so that reset can
     * turn it back on.
     */
    private boolean oldHideEmptyCols;

    private FrmExport myDlg;

    /**
     * POI styles for the XLSX format, built by generateXSLXFormats. The First, Last and plain data
     * styles differ in which side gets a medium border, so each column group appears framed; the
     * Second styles use the smaller italic font of the compare lines.
     */
    private XSSFCellStyle wcxData;
    private XSSFCellStyle wcxDataLast;
    private XSSFCellStyle wcxDataFirst;
    private XSSFCellStyle wcxDataSecond;
    private XSSFCellStyle wcxDataSecondLast;
    private XSSFCellStyle wcxDataSecondFirst;
    private XSSFCellStyle wcxRowHeader;
    private XSSFCellStyle wcxColumnHeader;
    private XSSFCellStyle wcxColumnHeaderLast;
    private XSSFCellStyle wcxColumnHeaderUnit;
    private XSSFCellStyle wcxColumnHeaderUnitLast;
    private XSSFCellStyle wcxColumnGroupHeader;
    private XSSFCellStyle wcxSource;
    private XSSFCellStyle wcxLowerLeft;
    /**
     * Makes printTable autosize the XLSX columns for the first block of an export only.
     */
    private boolean firstAutoSize;

    /**
     * jxl counterparts of the XLSX styles, built by generateFormats. Hair lines separate the
     * columns inside a group and medium lines frame the group.
     */
    private WritableCellFormat wcData;
    private WritableCellFormat wcDataLast;
    private WritableCellFormat wcDataFirst;
    private WritableCellFormat wcDataSecond;
    private WritableCellFormat wcDataSecondLast;
    private WritableCellFormat wcDataSecondFirst;
    private WritableCellFormat wcRowHeader;
    private WritableCellFormat wcColumnHeader;
    private WritableCellFormat wcColumnHeaderLast;
    private WritableCellFormat wcColumnHeaderUnit;
    private WritableCellFormat wcColumnHeaderUnitLast;
    private WritableCellFormat wcColumnGroupHeader;
    private WritableCellFormat wcSource;
    private WritableCellFormat wcLowerLeft;

    /**
     * Value of getCodesAndKeys saved in init; printTable writes it back when it skips a block that
     * has no values.
     */
    private int storecodeandkeys;

    /**
     * Builds the POI fonts and cell styles for the XLSX sheet from the view's number pattern and
     * the cube's compare mode. It must run after xlsxWorkbook exists and before printTable writes
     * cells, because every style belongs to that workbook.
     */
    private void generateXSLXFormats() {
        Font font = xlsxWorkbook.createFont();
        font.setFontHeightInPoints((short) 10);
        font.setFontName("Times Roman");
        DataFormat format = xlsxWorkbook.createDataFormat();

        firstAutoSize = true;
        wcxDataFirst = xlsxWorkbook.createCellStyle();
        wcxDataFirst.setFont(font);
        // getFormat returns the workbook's index for the pattern and adds the pattern when it is
        // new; the three first-line data styles share this index.
        short id = format.getFormat(agpDataView.getDF().toPattern());
        wcxDataFirst.setDataFormat(id);
        // With a single data column, the first column is also the last. The check for column 0
        // comes first in printTable, so this style must carry the medium right border that would
        // otherwise come from the Last style.
        if (adc.getViewDimLen(3) == 1) {
            wcxDataFirst.setBorderRight(XSSFCellStyle.BORDER_MEDIUM);
        } else {
            wcxDataFirst.setBorderRight(XSSFCellStyle.BORDER_THIN);
        }
        wcxDataFirst.setBorderLeft(XSSFCellStyle.BORDER_MEDIUM);

        wcxData = xlsxWorkbook.createCellStyle();
        wcxData.setFont(font);
        wcxData.setDataFormat(id);
        wcxData.setBorderRight(XSSFCellStyle.BORDER_THIN);
        wcxData.setBorderLeft(XSSFCellStyle.BORDER_THIN);

        wcxDataLast = xlsxWorkbook.createCellStyle();
        wcxDataLast.setFont(font);
        wcxDataLast.setDataFormat(id);
        wcxDataLast.setBorderRight(XSSFCellStyle.BORDER_MEDIUM);
        wcxDataLast.setBorderLeft(XSSFCellStyle.BORDER_THIN);

        Font fontDataSecond = xlsxWorkbook.createFont();
        fontDataSecond.setFontHeightInPoints((short) 8);
        fontDataSecond.setFontName("Times Roman");
        fontDataSecond.setItalic(true);

        wcxDataSecond = xlsxWorkbook.createCellStyle();
        wcxDataSecond.setFont(fontDataSecond);
        // In VALUES_PERCENT mode " %" is appended to the pattern for the second line, so a pattern
        // "#,##0.0" becomes "#,##0.0 %". Every other mode uses the plain pattern.
        if (agpDataView.getAgpDataCube().getCompareMode() == AgpDataCube.VALUES_PERCENT) {
            wcxDataSecond.setDataFormat(format.getFormat(agpDataView.getDF().toPattern() + " %"));
        } else {
            wcxDataSecond.setDataFormat(format.getFormat(agpDataView.getDF().toPattern()));
        }
        wcxDataSecond.setBorderRight(XSSFCellStyle.BORDER_THIN);
        wcxDataSecond.setBorderLeft(XSSFCellStyle.BORDER_THIN);
        wcxDataSecond.setFont(fontDataSecond);

        wcxDataSecondLast = xlsxWorkbook.createCellStyle();
        wcxDataSecondLast.setFont(fontDataSecond);
        wcxDataSecondLast.setBorderRight(XSSFCellStyle.BORDER_MEDIUM);
        wcxDataSecondLast.setBorderLeft(XSSFCellStyle.BORDER_THIN);
        wcxDataSecondLast.setFont(fontDataSecond);
        // Both edge styles of the second line reuse the format index chosen above, so they follow
        // the same compare-mode rule.
        wcxDataSecondLast.setDataFormat(wcxDataSecond.getDataFormat());

        wcxDataSecondFirst = xlsxWorkbook.createCellStyle();
        if (adc.getViewDimLen(3) == 1) {
            wcxDataSecondFirst.setBorderRight(XSSFCellStyle.BORDER_MEDIUM);
        } else {
            wcxDataSecondFirst.setBorderRight(XSSFCellStyle.BORDER_THIN);
        }
        wcxDataSecondFirst.setBorderLeft(XSSFCellStyle.BORDER_MEDIUM);
        wcxDataSecondFirst.setFont(fontDataSecond);
        wcxDataSecondFirst.setDataFormat(wcxDataSecond.getDataFormat());

        Font fontRowHeader = xlsxWorkbook.createFont();
        fontRowHeader.setFontHeightInPoints((short) 10);
        fontRowHeader.setFontName("Times Roman");
        fontRowHeader.setItalic(true);

        // Row-header cells wrap their text, because the row header built in printTable can hold
        // several dimension lines joined by line breaks.
        wcxRowHeader = xlsxWorkbook.createCellStyle();
        wcxRowHeader.setFont(fontRowHeader);
        wcxRowHeader.setBorderRight(XSSFCellStyle.BORDER_MEDIUM);
        wcxRowHeader.setBorderLeft(XSSFCellStyle.BORDER_MEDIUM);
        wcxRowHeader.setVerticalAlignment(XSSFCellStyle.VERTICAL_BOTTOM);
        wcxRowHeader.setWrapText(true);

        // Lower-left corner style. printTable uses it for the comparison text under the row header
        // and for the closing row under the row-header columns.
        wcxLowerLeft = xlsxWorkbook.createCellStyle();
        wcxLowerLeft.setFont(font);
        wcxLowerLeft.setBorderRight(XSSFCellStyle.BORDER_MEDIUM);
        wcxLowerLeft.setBorderLeft(XSSFCellStyle.BORDER_MEDIUM);
        wcxLowerLeft.setBorderBottom(XSSFCellStyle.BORDER_MEDIUM);
        wcxLowerLeft.setWrapText(true);

        Font fontColumnHeader = xlsxWorkbook.createFont();
        fontColumnHeader.setFontHeightInPoints((short) 11);
        fontColumnHeader.setFontName("Times Roman");
        fontColumnHeader.setBoldweight(Font.BOLDWEIGHT_BOLD);

        // Column-header styles come in a plain and a Last variant. Last adds the medium right
        // border that closes a column group, and the Unit variants add the medium bottom border
        // that ends the header block.
        wcxColumnHeader = xlsxWorkbook.createCellStyle();
        wcxColumnHeader.setFont(fontColumnHeader);
        wcxColumnHeader.setBorderLeft(XSSFCellStyle.BORDER_THIN);
        wcxColumnHeader.setVerticalAlignment(XSSFCellStyle.VERTICAL_BOTTOM);
        wcxColumnHeader.setAlignment(XSSFCellStyle.ALIGN_CENTER);

        wcxColumnHeaderLast = xlsxWorkbook.createCellStyle();
        wcxColumnHeaderLast.setFont(fontColumnHeader);
        wcxColumnHeaderLast.setBorderLeft(XSSFCellStyle.BORDER_THIN);
        wcxColumnHeaderLast.setBorderRight(XSSFCellStyle.BORDER_MEDIUM);
        wcxColumnHeaderLast.setVerticalAlignment(XSSFCellStyle.VERTICAL_BOTTOM);
        wcxColumnHeaderLast.setAlignment(XSSFCellStyle.ALIGN_CENTER);

        Font fontColumnHeaderUnit = xlsxWorkbook.createFont();
        fontColumnHeaderUnit.setFontHeightInPoints((short) 9);
        fontColumnHeaderUnit.setFontName("Times Roman");

        wcxColumnHeaderUnit = xlsxWorkbook.createCellStyle();
        wcxColumnHeaderUnit.setFont(fontColumnHeaderUnit);
        wcxColumnHeaderUnit.setBorderBottom(XSSFCellStyle.BORDER_MEDIUM);
        wcxColumnHeaderUnit.setBorderLeft(XSSFCellStyle.BORDER_THIN);
        wcxColumnHeaderUnit.setVerticalAlignment(XSSFCellStyle.VERTICAL_BOTTOM);
        wcxColumnHeaderUnit.setAlignment(XSSFCellStyle.ALIGN_CENTER);

        wcxColumnHeaderUnitLast = xlsxWorkbook.createCellStyle();
        wcxColumnHeaderUnitLast.setFont(fontColumnHeaderUnit);
        wcxColumnHeaderUnitLast.setBorderBottom(XSSFCellStyle.BORDER_MEDIUM);
        wcxColumnHeaderUnitLast.setBorderLeft(XSSFCellStyle.BORDER_THIN);
        wcxColumnHeaderUnitLast.setBorderRight(XSSFCellStyle.BORDER_MEDIUM);
        wcxColumnHeaderUnitLast.setVerticalAlignment(XSSFCellStyle.VERTICAL_BOTTOM);
        wcxColumnHeaderUnitLast.setAlignment(XSSFCellStyle.ALIGN_CENTER);

        wcxSource = xlsxWorkbook.createCellStyle();
        wcxSource.setFont(font);
        wcxSource.setVerticalAlignment(XSSFCellStyle.VERTICAL_BOTTOM);
        wcxSource.setAlignment(XSSFCellStyle.ALIGN_LEFT);

        // Group headers get medium top, left and right borders; printTable merges them across the
        // columns of a group.
        wcxColumnGroupHeader = xlsxWorkbook.createCellStyle();
        wcxColumnGroupHeader.setFont(fontColumnHeader);
        wcxColumnGroupHeader.setBorderTop(XSSFCellStyle.BORDER_MEDIUM);
        wcxColumnGroupHeader.setAlignment(XSSFCellStyle.ALIGN_CENTER);
        wcxColumnGroupHeader.setBorderLeft(XSSFCellStyle.BORDER_MEDIUM);
        wcxColumnGroupHeader.setBorderRight(XSSFCellStyle.BORDER_MEDIUM);
    }

    /**
     * Builds the jxl fonts and cell formats for the XLS sheet with the same roles as the XLSX
     * styles, using hair lines where those use thin ones. runIt calls it after the sheet exists.
     * The WriteException that setBorder and the alignment setters declare is passed on to runIt,
     * which then returns 1.
     */
    private void generateFormats() throws WriteException {
        WritableFont wfData = new WritableFont(WritableFont.TIMES, 10);
        // One NumberFormat built from the view's number pattern is shared by all first-line data
        // formats.
        NumberFormat firstNumberFormat = new NumberFormat(agpDataView.getDF().toPattern());

        wcDataFirst = new WritableCellFormat(firstNumberFormat);
        wcDataFirst.setFont(wfData);
        if (adc.getViewDimLen(3) == 1) {
            wcDataFirst.setBorder(Border.RIGHT, BorderLineStyle.MEDIUM);
        } else {
            wcDataFirst.setBorder(Border.RIGHT, BorderLineStyle.HAIR);
        }
        wcDataFirst.setBorder(Border.LEFT, BorderLineStyle.MEDIUM);

        wcData = new WritableCellFormat(firstNumberFormat);
        wcData.setFont(wfData);
        wcData.setBorder(Border.RIGHT, BorderLineStyle.HAIR);
        wcData.setBorder(Border.LEFT, BorderLineStyle.HAIR);

        wcDataLast = new WritableCellFormat(firstNumberFormat);
        wcDataLast.setFont(wfData);
        wcDataLast.setBorder(Border.RIGHT, BorderLineStyle.MEDIUM, Colour.DARK_BLUE);
        wcDataLast.setBorder(Border.LEFT, BorderLineStyle.HAIR);

        WritableFont wfDataSecond = new WritableFont(WritableFont.TIMES, 8);
        wfDataSecond.setItalic(true);
        NumberFormat secondNumberFormat;
        // Only VALUES_PERCENT gets its own pattern with " %"; every other compare mode reuses
        // firstNumberFormat for the second line.
        if (agpDataView.getAgpDataCube().getCompareMode() == AgpDataCube.VALUES_PERCENT) {
            secondNumberFormat = new NumberFormat(agpDataView.getDF().toPattern() + " %");
        } else {
            secondNumberFormat = firstNumberFormat;
        }
        wcDataSecond = new WritableCellFormat(secondNumberFormat);
        wcDataSecond.setBorder(Border.RIGHT, BorderLineStyle.HAIR);
        wcDataSecond.setBorder(Border.LEFT, BorderLineStyle.HAIR);
        wcDataSecond.setFont(wfDataSecond);

        wcDataSecondLast = new WritableCellFormat(secondNumberFormat);
        wcDataSecondLast.setBorder(Border.RIGHT, BorderLineStyle.MEDIUM);
        wcDataSecondLast.setBorder(Border.LEFT, BorderLineStyle.HAIR);
        wcDataSecondLast.setFont(wfDataSecond);

        wcDataSecondFirst = new WritableCellFormat(secondNumberFormat);
        if (adc.getViewDimLen(3) == 1) {
            wcDataSecondFirst.setBorder(Border.RIGHT, BorderLineStyle.MEDIUM);
        } else {
            wcDataSecondFirst.setBorder(Border.RIGHT, BorderLineStyle.HAIR);
        }
        wcDataSecondFirst.setBorder(Border.LEFT, BorderLineStyle.MEDIUM);
        wcDataSecondFirst.setFont(wfDataSecond);

        // wfRowHeader also serves the lower-left and source formats below.
        WritableFont wfRowHeader = new WritableFont(WritableFont.TIMES, 10);
        wfRowHeader.setItalic(true);
        wcRowHeader = new WritableCellFormat(wfRowHeader);
        wcRowHeader.setBorder(Border.RIGHT, BorderLineStyle.MEDIUM);
        wcRowHeader.setBorder(Border.LEFT, BorderLineStyle.MEDIUM);
        wcRowHeader.setVerticalAlignment(VerticalAlignment.CENTRE);
        wcRowHeader.setWrap(true);

        wcLowerLeft = new WritableCellFormat(wfRowHeader);
        wcLowerLeft.setBorder(Border.RIGHT, BorderLineStyle.MEDIUM);
        wcLowerLeft.setBorder(Border.LEFT, BorderLineStyle.MEDIUM);
        wcLowerLeft.setBorder(Border.BOTTOM, BorderLineStyle.MEDIUM);
        wcLowerLeft.setWrap(true);

        WritableFont wfColumnHeader = new WritableFont(WritableFont.TIMES, 11, WritableFont.BOLD);
        wcColumnHeader = new WritableCellFormat(wfColumnHeader);
        wcColumnHeader.setBorder(Border.LEFT, BorderLineStyle.HAIR);
        wcColumnHeader.setVerticalAlignment(VerticalAlignment.CENTRE);
        wcColumnHeader.setAlignment(Alignment.CENTRE);

        wcColumnHeaderLast = new WritableCellFormat(wfColumnHeader);
        wcColumnHeaderLast.setBorder(Border.LEFT, BorderLineStyle.HAIR);
        wcColumnHeaderLast.setBorder(Border.RIGHT, BorderLineStyle.MEDIUM);
        wcColumnHeaderLast.setVerticalAlignment(VerticalAlignment.CENTRE);
        wcColumnHeaderLast.setAlignment(Alignment.CENTRE);

        WritableFont wfColumnHeaderUnit = new WritableFont(WritableFont.TIMES, 9);
        wcColumnHeaderUnit = new WritableCellFormat(wfColumnHeaderUnit);
        wcColumnHeaderUnit.setBorder(Border.BOTTOM, BorderLineStyle.MEDIUM);
        wcColumnHeaderUnit.setBorder(Border.LEFT, BorderLineStyle.HAIR);
        wcColumnHeaderUnit.setVerticalAlignment(VerticalAlignment.CENTRE);
        wcColumnHeaderUnit.setAlignment(Alignment.CENTRE);

        wcColumnHeaderUnitLast = new WritableCellFormat(wfColumnHeaderUnit);
        wcColumnHeaderUnitLast.setBorder(Border.BOTTOM, BorderLineStyle.MEDIUM);
        wcColumnHeaderUnitLast.setBorder(Border.LEFT, BorderLineStyle.HAIR);
        wcColumnHeaderUnitLast.setBorder(Border.RIGHT, BorderLineStyle.MEDIUM);
        wcColumnHeaderUnitLast.setVerticalAlignment(VerticalAlignment.CENTRE);
        wcColumnHeaderUnitLast.setAlignment(Alignment.CENTRE);

        wcSource = new WritableCellFormat(wfRowHeader);
        wcSource.setVerticalAlignment(VerticalAlignment.CENTRE);
        wcSource.setAlignment(Alignment.LEFT);

        wcColumnGroupHeader = new WritableCellFormat(wfColumnHeader);
        wcColumnGroupHeader.setBorder(Border.TOP, BorderLineStyle.MEDIUM);
        wcColumnGroupHeader.setAlignment(Alignment.CENTRE);
        wcColumnGroupHeader.setBorder(Border.LEFT, BorderLineStyle.MEDIUM);
        wcColumnGroupHeader.setBorder(Border.RIGHT, BorderLineStyle.MEDIUM);
    }

    /**
     * Undoes the view changes made by init. It switches quoting off and puts back the saved index
     * and combo selection for each extra view dimension. It then restores hidden empty columns
     * and, when empty rows are hidden, rebuilds the visible rows and refreshes both table models
     * and the view. runIt calls it when an export fails, and newLine calls it when a write fails.
     */
    protected void reset() {
        agpDataView.getAgpDataCube().setCodesWithQuotes(false);

        int iBox = 0;
        // Boxes are indexed from 0 while the dimensions start at 5, so box iBox belongs to
        // dimension iBox + 5, and the last viewport dimension has no box. Example: with 8 viewport
        // dimensions, dimensions 5 and 6 map to boxes 0 and 1.
        for (int viewDim = 5; viewDim < agpDataView.getAgpDataCube().getNViewportDim() - 1; viewDim++) {
            if (agpDataView.getMyBoxes()[iBox] != null) {
                agpDataView.getAgpDataCube().setIndex(viewDim, oldSelection[viewDim]);
                if (agpDataView.getMyBoxes()[iBox] instanceof JComboBox) {
                    // For a combo box, the cube's selection list is cleared, the box's model is
                    // set anew and the saved index is selected; a saved -1 becomes 0 through
                    // Math.max.
                    agpDataView.getAgpDataCube().setSelItems(null, viewDim);
                    JComboBox<String> myBox = (JComboBox) agpDataView.getMyBoxes()[iBox];
                    myBox.setModel(myBox.getModel());
                    myBox.setSelectedIndex(Math.max(0, oldSelection[viewDim]));
                }
            }
            iBox++;
        }
        if (oldHideEmptyCols) {
            agpDataView.getAgpDataCube().setHideEmptyCols(true);
            agpDataView.getAgpDataCube().buildVisibleCols(false);
        }
        // The row count handed to the row header is 1 unless dimension 0 is merged into the rows,
        // in which case it is the length of dimension 1. Both models are then refreshed and the
        // map panel's image set to null before the repaint.
        if (agpDataView.getAgpDataCube().isHideEmptyRows()) {
            agpDataView.getAgpDataCube().buildVisibleRows(true);
            int nRows = 1;
            if (agpDataView.getAgpDataCube().getNMerged(0) != 0) {
                nRows = agpDataView.getAgpDataCube().getViewDimLen(1);
            }
            agpDataView.getRowHeaderTable().setnRows(nRows);
            rowMergeModel.fireTableDataChanged();
            dataModel.fireTableDataChanged();
            agpDataView.getMyAgpMapPanel().setBi(null);
            agpDataView.repaint();
        }
    }

    /**
     * Prepares the cube and the separators for format iForm and runs the export. It returns
     * runIt's result, 0 on success and 1 on failure, or 1 when the dialog gave no file name. After
     * a successful run the file is opened as well when the dialog asks for it.
     */
    public int init(int iForm) {
        this.iForm = iForm;
        // Saved so that printTable can restore it after it skips an empty block.
        storecodeandkeys = adc.getCodesAndKeys();
        // Every format except XLS asks the cube for quoted codes; runIt and reset switch this off
        // again.
        if (iForm != FrmExport.XLS) {
            adc.setCodesWithQuotes(true);
        }

        oldSelection = new int[adc.getNViewportDim()];
        oldHideEmptyCols = adc.isHideEmptyCols();
        int iBox = 0;
        // Stores the index each combo box shows for the dimensions from 5 on, and 0 for any other
        // kind of box, so that reset can restore them. Dimensions without a box keep 0.
        for (int viewDim = 5; viewDim < adc.getNViewportDim() - 1; viewDim++) {
            if (agpDataView.getMyBoxes()[iBox] != null) {
                if (agpDataView.getMyBoxes()[iBox] instanceof JComboBox) {
                    oldSelection[viewDim] = ((JComboBox) agpDataView.getMyBoxes()[iBox]).getSelectedIndex();
                } else {
                    oldSelection[viewDim] = 0;
                }
            }
            iBox++;
        }
        // Empty columns are shown during the export so that every column of the cube is written;
        // reset turns hiding back on afterwards.
        if (adc.isHideEmptyCols()) {
            adc.setHideEmptyCols(false);
            adc.buildVisibleCols(false);
        }

        // The view dimension lengths are recomputed after the column change, before the code
        // lengths and dimension lengths are read below.
        adc.computeViewDimLens();

        fileName = myDlg.getFile();
        // HTML gets table-cell markup, while tab and CSV get only a closing separator. GAMS and
        // TXT keep empty separators and rely on padding instead.
        if (iForm == FrmExport.TABF) {
            closeSep = new String("\t");
        } else if (iForm == FrmExport.CSV) {
            closeSep = myDlg.getCloseSep();
        } else if (iForm == FrmExport.HTML) {
            openSep = new String("<TD>");
            closeSep = new String("</TD>");
            openLine = new String("<TR>");
            closeLine = new String("</TR>");
            openTable = new String("<TABLE class=\"table\" align=\"center\" width=\"100%\">");
            closeTable = new String("</TABLE>");
        }
        if (iForm == FrmExport.GAMS || iForm == FrmExport.TXT) {

            fixedFieldWidth = true;
            // Each data field is as wide as the longest number or the longest column or group
            // code, plus one space. Example: getNumberChars 9 with codes of 6 and 4 characters
            // gives fieldWidth 10.
            fieldWidth = Math.max(agpDataView.getNumberChars(), Math.max(adc.getCodesLen(3), adc.getCodesLen(2)))  + 1;
            emtpyDataField = new String();
            for (int ipos = 0; ipos < fieldWidth; ipos++) {
                emtpyDataField += ' ';
            }
            // The row-code field holds the codes of dimensions 1 and 0, each followed by one
            // space; code lengths 5 and 3 give a width of 10.
            rowCodesFieldWidth = adc.getCodesLen(1) + 1 + adc.getCodesLen(0) + 1;
            emptyRowCodesField = new String();
            for (int ipos = 0; ipos < rowCodesFieldWidth; ipos++) {
                emptyRowCodesField += ' ';
            }

            int len = 0;
            // The indent covers every outer dimension from the last one down to 4, one code plus
            // one space each. Example: dimensions 6, 5 and 4 with code lengths 3, 2 and 4 give 4 +
            // 3 + 5 = 12 spaces.
            for (int viewDim = adc.getNViewportDim() - 1; viewDim > 3; viewDim--) {
                len += adc.getCodesLen(viewDim) + 1;
            }
            emptyPrefix = new String();
            for (int ipos = 0; ipos < len; ipos++) {
                emptyPrefix += ' ';
            }

            // GAMS output opens with a TABLE statement that has one * per index. Without a
            // dimension separator, each view dimension of nonzero length counts; with one, each
            // data dimension counts. Example: four such dimensions give "TABLE output(*,*,*,*)",
            // and closeTable ends the statement with ";".
            if (iForm == FrmExport.GAMS) {
                openTable = "TABLE output(";
                if (adc.getDimSeparator().equals("")) {
                    for (int viewDim = 0; viewDim < adc.getNViewportDim(); viewDim++) {
                        if (adc.getViewDimLen(viewDim) > 0) {  // only if not hidden
                            if (openTable.equals("TABLE output(")) {
                                openTable += "*";
                            } else {
                                openTable += ",*";
                            }
                        }
                    }
                } else {
                    for (int dataDim = 0; dataDim < adc.getNDim(); dataDim++) {
                        if (openTable.equals("TABLE output(")) {
                            openTable += "*";
                        } else {
                            openTable += ",*";
                        }
                    }
                }
                openTable += ")";
                closeTable = ";";
            }
        }
        // runIt is reached only when there is a file name, and the file is opened only after a run
        // that returned 0.
        if (fileName != null) {
            int rc = runIt();
            if (rc == 0 && myDlg.getOpenFile()) {
                openInEditor();
            }
            return rc;
        }
        return 1;
    }

    /**
     * Opens the exported file in the editor of the ini setting "editor", else in the program the
     * desktop associates with it.
     */
    private void openInEditor() {
        // Any exception from starting the editor or from the desktop call is caught and shown in a
        // message dialog, so a failed open leaves the export result unchanged.
        try {
            String editor = agpDataView.getMyAgpSpread().getAgpGUIInterface() == null ? null
                    : agpDataView.getMyAgpSpread().getAgpGUIInterface().getProperty("editor");
            if (editor != null && !editor.isEmpty()) {
                new ProcessBuilder(editor, fileName).start();
            } else {
                java.awt.Desktop.getDesktop().open(new File(fileName));
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "File " + fileName + " could not be opened: " + e.getMessage());
        }
    }

    /**
     * Collects the view's models and cube, then runs the export dialog with HTML as the preset
     * format. A nonzero dialog result switches quoting off, shows an error and returns. Otherwise
     * the format chosen in the dialog is stored.
     */
    public AgpDataViewExportToFileNew(AgpDataView mySelf) {
        agpDataView = mySelf;
        dataModel = agpDataView.getDataModel();
        rowMergeModel = agpDataView.getRowMergeModel();
        adc = agpDataView.getAgpDataCube();
        fileName = null;
        firstDim = -1;
        iForm = FrmExport.HTML;
        myFile = null;

        // Saved before the dialog runs, so that it can be set again for the formats listed below.
        String curTable = agpDataView.getCurXMLTable();

        myDlg = new FrmExport(null, fileName, iForm, mySelf, this);

        myDlg.runAgpPrintDlg(null, fileName, iForm, mySelf);
        if (myDlg.getRC() != 0) {
            adc.setCodesWithQuotes(false);
            JOptionPane.showMessageDialog(null, "Filename " + myDlg.getFile() + " failed. Check if directory exist is or if file is open in another applcaition.");
            return;
        }

        iForm = myDlg.getFormat();
        // The dialog has exported already (state4). These formats loaded other tables, so the
        // current table is set again.
        if (iForm == FrmExport.MSD || iForm == FrmExport.BIN || iForm == FrmExport.DBF || iForm == FrmExport.XLS || iForm == FrmExport.XLSX) {
            agpDataView.agpDataViewHelperFunctions.setXMLTable(curTable, false);
        } else {
            myDlg.dispose();
        }
    }
    /**
     * Sheet cursors shared by runIt and printTable: the next row to write and the current column.
     * runIt sets both to 0 for each export, and printTable advances them across its nested calls.
     */
    int iExcelRow = 0;
    int iExcelCol = 0;
    private Date myDate;
    private DateFormat dff;
    /**
     * Cache of XLSX rows by index. printTable writes into the rows below the current one as well,
     * so it looks each row up here first and creates it only on the first request. runIt creates
     * the map anew for each XLSX export.
     */
    private HashMap<Integer, Row> rows;

    /**
     * Writes the whole export for the current format: the title, the table name, all blocks from
     * printTable and a date footer, then saves the file. It returns 0 on success, or 1 when an
     * existing workbook cannot be opened or any exception occurs. The cursors and header flags are
     * reset first, so the same object can run again.
     */
    public int runIt() {
        firstHeader = true;
        firstDim = -1;
        iExcelRow = 0;
        iExcelCol = 0;
        nLine = 0;
        try {
            String curTable = agpDataView.getCurXMLTable();
            // An empty table name would give the XLS or XLSX sheet an empty name, so a single
            // space is used instead.
            if (curTable.isEmpty()) {
                curTable = " ";
            }

            // The date is taken once, so the footer and the source line of a workbook show the
            // same date, in the default locale's long format.
            myDate = Calendar.getInstance().getTime();
            dff = DateFormat.getDateInstance(DateFormat.LONG);

            // The workbook formats write through their workbook objects, so the writer is opened
            // only for the other formats; an existing file is overwritten.
            if (iForm != FrmExport.XLS && iForm != FrmExport.XLSX) {
                myFile = new FileWriter(fileName);
            }
            b = new StringBuffer(64000);

            if (iForm == FrmExport.HTML) {
                b.append("<HTML>");
                b.append("<HEAD>");
                // The style sheet is read from table_styles.xsl relative to the working directory
                // and copied line by line into the HTML head. A missing file raises an exception
                // that makes runIt return 1.
                BufferedReader br = new BufferedReader(new FileReader("table_styles.xsl"), 512);

                try {
                    String nextLine;
                    while ((nextLine = br.readLine()) != null) {
                        b.append(nextLine);
                        this.newLine();
                    }
                } finally {
                    br.close();
                }
                b.append("</HEAD>");
            }

            // For an existing XLS file, a writable copy of its workbook is made, which keeps its
            // other sheets, and the new sheet is inserted at index 0. If the file cannot be read
            // as a workbook, a message is shown and 1 is returned.
            if (iForm == FrmExport.XLS) {
                File test = new File(fileName);
                if (test.exists()) {
                    try {
                        FileInputStream fs = new FileInputStream(test);
                        Workbook old = Workbook.getWorkbook(fs);
                        fs.close();
                        w = Workbook.createWorkbook(new File(fileName), old);
                        old.close();
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, "File " + fileName + " does exist,\n but could not be openend as an EXCEL workbook.\n\n" + "Probably open in EXCEL or not an EXCEL spreadsheet.", "File open error", JOptionPane.ERROR_MESSAGE);
                        return 1;
                    }
                } else {
                    w = Workbook.createWorkbook(new File(fileName));
                }
                s = w.createSheet(curTable, 0);
                s.addCell(new Label(iExcelCol, iExcelRow, curTable));

                // Any other sheet with the same name as the new one is removed, so exporting a
                // table again replaces its old sheet.
                String curName = s.getName();
                WritableSheet[] ss = w.getSheets();
                for (int ipos = 0; ipos < ss.length; ipos++) {
                    if (!ss[ipos].equals(s)) {
                        if (ss[ipos].getName().equals(curName)) {
                            w.removeSheet(ipos);
                        }
                    }
                }

                // Row 0 holds the table name, so the blocks start at row 1. The formats are built
                // here because they read the cube's compare mode and view lengths.
                iExcelRow++;
                generateFormats();
            } else if (iForm == FrmExport.XLSX) {
                File file = new File(fileName);
                File file_new = new File(fileName);
                if (file.exists() && !file.renameTo(file_new)) {
                    JOptionPane.showMessageDialog(null, "File " + fileName + " does exist,\n but could not be openend as an EXCEL workbook.\n\n" + "Probably open in EXCEL or not an EXCEL spreadsheet.", "File open error", JOptionPane.ERROR_MESSAGE);
                    return 1;
                }
                // For an existing XLSX file, the workbook is loaded and any sheet with this table
                // name is removed. A new sheet is created and moved back to the old sheet's
                // position, and other sheets stay as they were.
                if (file.exists()) {
                    try {
                        xlsxWorkbook = new XSSFWorkbook(new FileInputStream(fileName));
                        int pos = xlsxWorkbook.getSheetIndex(curTable);
                        if (pos != -1) {
                            xlsxWorkbook.setActiveSheet(pos);
                            xlsxWorkbook.removeSheetAt(pos);
                        }
                        xlsxSheet = xlsxWorkbook.createSheet(curTable);
                        if (pos != -1) {
                            xlsxWorkbook.setSheetOrder(curTable, pos);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return 1;
                    }
                } else {
                    xlsxWorkbook = new XSSFWorkbook();
                    xlsxSheet = xlsxWorkbook.createSheet(curTable);
                }
                rows = new HashMap<Integer, Row>();
                Row row = xlsxSheet.createRow((short) iExcelRow);
                rows.put(iExcelRow, row);
                row.createCell(iExcelCol).setCellValue(curTable);
                iExcelRow++;
                generateXSLXFormats();
            } else {
                // In the text formats the view title is written as a one-line table of its own.
                // GAMS skips the table markup, because its openTable is the TABLE statement, and
                // starts the line with "* ".
                if (iForm != FrmExport.GAMS) {
                    b.append(openTable);
                }
                b.append(openLine);
                b.append(openSep);
                if (iForm == FrmExport.GAMS) {
                    b.append("* ");
                }
                b.append(agpDataView.getTitle());
                b.append(closeSep);
                b.append(closeLine);

                if (iForm != FrmExport.GAMS) {
                    b.append(closeTable);
                }
                this.newLine();
            }

            // The table name follows as a second line in the same way, unless it is empty.
            if (!agpDataView.getCurXMLTable().equals("")) {

                if (iForm != FrmExport.GAMS) {
                    b.append(openTable);
                }
                b.append(openLine);
                b.append(openSep);
                if (iForm == FrmExport.GAMS) {
                    b.append("* ");
                }
                b.append(agpDataView.getCurXMLTable());
                b.append(closeSep);
                b.append(closeLine);

                if (iForm != FrmExport.GAMS) {
                    b.append(closeTable);
                }

                this.newLine();
            }

            // The recursion starts at the outermost viewport dimension with an empty code prefix
            // and works down to dimension 3.
            printTable(adc.getNViewportDim() - 1, "");

            // The footer writes a date label and the date on two lines; GAMS starts both with "*
            // ", as it does the title lines.
            b.append(closeTable);
            this.newLine();

            b.append(openLine);
            b.append(openSep);
            if (iForm == FrmExport.GAMS) {
                b.append("* ");
            }
            b.append("Date and Time : ");
            b.append(closeSep);
            b.append(closeLine);
            this.newLine();

            b.append(openLine);
            b.append(openSep);
            if (iForm == FrmExport.GAMS) {
                b.append("* ");
            }
            b.append(dff.format(myDate));
            b.append(closeSep);
            b.append(closeLine);

            b.append(closeTable);

            // Only the HTML form closes the document element.
            if (iForm == FrmExport.HTML) {
                b.append("</HTML>");
            }
            // XLSX: the workbook is written through a buffer of 128000 bytes. Text formats:
            // whatever is left in b is written and the writer closed. XLS: the workbook is
            // written, then its column widths are set in a second pass.
            if (iForm == FrmExport.XLSX) {
                BufferedOutputStream fileOut = new BufferedOutputStream(new FileOutputStream(fileName), 16 * 8000);
                xlsxWorkbook.write(fileOut);
                fileOut.flush();
                fileOut.close();
            } else if (iForm != FrmExport.XLS) {
                myFile.write(b.toString());
                myFile.flush();
                myFile.close();
            } else {
                if (w != null) {
                    w.write();
                    // startCol is the last row-header column: 1, or 2 when dimension 0 adds a
                    // second row-code column.
                    int startCol = 1;
                    if (adc.getViewDimLen(0) != 0) {
                        startCol++;
                    }
                    int nExcelCol = adc.getViewDimLen(3) * Math.max(1, adc.getViewDimLen(2)) + startCol + 1;

                    // maxLen[3] is used even for a table of a single column.
                    int[] maxLen = new int[Math.max(4, nExcelCol)];

                    // Reads widths back from the sheet just written. maxLen[1] and maxLen[2] hold
                    // the row-header columns, and maxLen[3] collects the widest data column.
                    // Example: viewDimLen(0) nonzero, viewDimLen(3) = 4 and no column groups give
                    // startCol 2 and nExcelCol 7, so columns 1 to 6 are read.
                    for (int iColGroup = 0; iColGroup < Math.max(1, adc.getViewDimLen(2)); iColGroup++) {
                        for (int iCol = 1; iCol < nExcelCol; iCol++) {
                            if (iCol == 1) {
                                maxLen[1] = s.getColumnView(iCol).getSize();
                            } else if (startCol == 2 && iCol == 2) {
                                maxLen[2] = s.getColumnView(iCol).getSize();
                            } else {
                                maxLen[3] = Math.max(maxLen[3], s.getColumnView(iCol).getSize());
                            }
                        }
                    }
                    // Every data column gets the width of the widest one, so all data columns come
                    // out equally wide.
                    for (int iCol = startCol + 1; iCol < nExcelCol; iCol++) {
                        maxLen[iCol] = maxLen[3];
                    }

                    // The workbook is closed and copied again from the written file. The copy's
                    // column views get the collected widths with autosize off, and the result is
                    // written over the same file.
                    w.close();

                    // reopen the written workbook to fix the column widths
                    File test = new File(fileName);
                    FileInputStream fs = new FileInputStream(test);
                    Workbook old = Workbook.getWorkbook(fs);
                    fs.close();
                    w = Workbook.createWorkbook(new File(fileName), old);
                    s = w.getSheet(0);

                    // Columns 1 to nExcelCol - 1 receive the widths collected above.
                    for (int iCol = 1; iCol < nExcelCol; iCol++) {
                        CellView cview = s.getColumnView(iCol);
                        cview.setSize(maxLen[iCol]);
                        cview.setAutosize(false);
                        s.setColumnView(iCol, cview);
                    }

                    w.write();
                    w.close();
                    old.close();
                }
            }
            // On success only quoting is switched off here. The selection and hidden-column state
            // changed in init is restored by reset, which this method calls in the failure path
            // below.
            adc.setCodesWithQuotes(false);
            return 0;

        } catch (Exception exc) {
            // Any failure, including those raised in printTable and the workbook libraries, is
            // printed; the writer is closed if it was opened, the view state restored and 1
            // returned.
            exc.printStackTrace();
            System.out.println("Error printing: " + exc);
            if (myFile != null) {
                try {
                    myFile.close();
                } catch (Exception e) {
                    System.out.println("Error closing: " + e);
                }
            }
            this.reset();
            return 1;
        }

    }

    /**
     * Ends the current text line: appends a line break, writes b to myFile and empties b. It
     * returns at once while myFile is null, as in the workbook formats, so there b keeps the text
     * that the shared code appends. A failed write is printed and reset called, but the export
     * goes on.
     */
    private void newLine() {
        if (myFile == null) {
            return;
        }
        b.append('\n');
        nLine++;
        // Only the first 19 lines are also echoed to standard output.
        if (nLine < 20) {
            System.out.print(b);
        }
        try {
            myFile.write(b.toString());
        } catch (Exception exc) {
            System.out.println("Error printing: " + exc);
            this.reset();
        }
        b.setLength(0);
    }

    /**
     * Writes the blocks for view dimension viewDim and all inner ones. Above dimension 3 it loops
     * over the selected items of the dimension, sets the cube to each one and recurses one level
     * inward, extending the code prefix for GAMS. At 3 or below it writes one block: headers, one
     * or two lines per data row and, for workbooks, a closing row and source line. prefix carries
     * the outer codes for fixed-width row lines.
     */
    private void printTable(int viewDim, String prefix) throws Exception {
        // Once more than 64000 rows are written in XLS form, further blocks are dropped, which
        // keeps the sheet below the 65536 rows an .xls sheet allows.
        if (iExcelRow > 64000 && iForm == FrmExport.XLS) {
            return;
        }
        // The first three sheet columns are set to autosize on each call; s is assigned only in
        // runIt's XLS branch.
        CellView cv = new CellView();
        cv.setAutosize(true);
        if (s != null) {
            s.setColumnView(0, cv);
            s.setColumnView(1, cv);
            s.setColumnView(2, cv);
        }

        boolean isString = (dataModel.getValueAt(0, 0) instanceof String);
        String nextPrefix = prefix;
        if (viewDim > 3) {
            ArrayList<Integer> curSel = adc.getSelItems(viewDim);
            // Without a selection list, only item 0 of the dimension is exported.
            if (curSel == null) {
                curSel = new ArrayList<Integer>(1);
                curSel.add(0);
            }
            for (int iTable : curSel) {
                // The first item reached opens the output table and fixes firstDim. Each later
                // item of that same dimension closes the table and opens a new one, except in GAMS
                // and XLS form.
                if (firstDim == -1) {
                    firstDim = viewDim;
                    b.append(openTable);
                    this.newLine();
                } else {
                    if (firstDim == viewDim) {
                        if (iForm != FrmExport.GAMS) {
                            if (iForm != FrmExport.XLS) {
                                b.append(closeTable);
                                b.append(openTable);
                                this.newLine();
                            }
                        }
                    }
                }
                // Dimensions of length 0 get no index and no label, but the recursion still passes
                // through them.
                if (adc.getViewDimLen(viewDim) > 0) {
                    adc.setIndexSel(viewDim, iTable);
                    if (iForm != FrmExport.XLS) {
                        if (iForm == FrmExport.GAMS) {
                            // GAMS writes no label line; the item's code is added to the prefix
                            // used for the row lines instead. A code with a line break contributes
                            // its part before the break, followed by "'.". Example: prefix "A."
                            // and code "B" give "A.B.".
                            String code = adc.getCodeAndOrKey(viewDim);
                            if (code == null) {
                                code = adc.getCode(viewDim);
                            }
                            int pos = code.indexOf("\n");
                            if (pos > -1) {
                                nextPrefix = prefix + code.substring(0, pos) + "'.";
                            } else {
                                nextPrefix = prefix + code + ".";
                            }
                        } else {
                            // The other text formats, HTML included, write a line with the
                            // dimension's text and its code, each in a cell of its own.
                            b.append(openSep);
                            b.append(adc.getTextViewDim(viewDim));
                            b.append(closeSep);
                            b.append(openSep);
                            b.append(adc.getCodeAndOrKey(viewDim));
                            b.append(closeSep);
                            this.newLine();
                        }
                    }
                }
                printTable(viewDim - 1, nextPrefix);
                // Each finished item leaves one empty sheet row before the next.
                iExcelRow++;
            }
        } else {
            // With empty rows hidden, the visible rows are rebuilt for the current outer selection
            // and both models refreshed. If the test below finds no data cell whose string differs
            // from "", the block is skipped and the saved codes-and-keys setting put back.
            if (adc.isHideEmptyRows()) {
                adc.buildVisibleRows(true);
                int nRows = 1;
                if (adc.getNMerged(0) != 0) {
                    nRows = adc.getViewDimLen(1);
                }
                agpDataView.getRowHeaderTable().setnRows(nRows);
                rowMergeModel.fireTableDataChanged();
                dataModel.fireTableDataChanged();
                Boolean outRows = false;
                // check if there are values in the selected table on the current screen
                for (int iCol = 0; iCol < dataModel.getColumnCount(); iCol++) {
                    for (int iRow = 0; iRow < rowMergeModel.getRowCount(); iRow++) {
                        if (dataModel.getStringValueAt(iRow, iCol) != "")
                        {outRows = true; break;}
                    }
                }
                if (outRows == false) {adc.setCodesAndKeys(storecodeandkeys);return;}
            }

            // Without outer dimensions, the table is opened here, at the first block.
            if (firstDim == -1) {
                firstDim = viewDim;
                b.append(openTable);
            }
            // The header part writes a line with the comparison text, then the column-group line;
            // in GAMS form it is written for the first block only.
            if (firstHeader) {
                if (iForm == FrmExport.GAMS) {
                    firstHeader = false;
                }
                this.newLine();
                b.append(openLine);
                b.append(openSep);
                if (iForm == FrmExport.GAMS) {
                    b.append('*');
                }
                b.append(agpDataView.getCompText());
                b.append(closeSep);
                b.append(closeLine);
                b.append(closeLine);
                this.newLine();

                // The group line starts with empty cells in place of the row codes, one more when
                // dimension 0 is shown, plus the indent for outer codes, so the group codes line
                // up above their data columns.
                b.append(openLine);
                b.append(openSep);
                b.append(emptyRowCodesField);
                b.append(closeSep);

                if (adc.getViewDimLen(0) > 0) {
                    b.append(openSep);
                    b.append(closeSep);
                }

                b.append(emptyPrefix);
                Row row = null;
                // XLS: the next row gets a group-header cell naming the table above the row-header
                // columns. Without column groups, a blank group header is merged over all data
                // columns and the row advances. Example: iExcelCol 3 with 4 data columns merges
                // columns 3 to 6.
                if (iForm == FrmExport.XLS) {
                    iExcelRow++;
                    iExcelCol = 1;

                    s.addCell(new Label(iExcelCol, iExcelRow, "Table x: " + agpDataView.getCurXMLTable(), wcColumnGroupHeader));
                    if (adc.getViewDimLen(0) != 0) {
                        s.addCell(new Label(iExcelCol + 1, iExcelRow, "", wcColumnGroupHeader));
                        iExcelCol++;
                    }
                    iExcelCol++;

                    if (adc.getViewDimLen(2) == 0) {
                        int firstCol = iExcelCol;
                        for (int iCol = 0; iCol < adc.getViewDimLen(3); iCol++) {
                            s.addCell(new Label(iExcelCol, iExcelRow, "", wcColumnGroupHeader));
                            iExcelCol++;
                        }
                        s.mergeCells(firstCol, iExcelRow, iExcelCol - 1, iExcelRow);
                        iExcelRow++;
                    }
                } else if (iForm == FrmExport.XLSX) {
                    iExcelRow++;
                    iExcelCol = 1;

                    row = rows.get(iExcelRow);
                    if (row == null) {
                        row = xlsxSheet.createRow(iExcelRow);
                        rows.put(iExcelRow, row);
                    }
                    Cell c = row.createCell(iExcelCol);
                    c.setCellValue("Table x: " + agpDataView.getCurXMLTable());
                    c.setCellStyle(wcxColumnGroupHeader);
                    if (adc.getViewDimLen(0) != 0) {
                        c = row.createCell(iExcelCol + 1);
                        c.setCellValue("");
                        c.setCellStyle(wcxColumnGroupHeader);
                        iExcelCol++;
                    }
                    iExcelCol++;

                    if (adc.getViewDimLen(2) == 0) {
                        int firstCol = iExcelCol;
                        for (int iCol = 0; iCol < adc.getViewDimLen(3); iCol++) {
                            c = row.createCell(iExcelCol);
                            c.setCellValue("");
                            c.setCellStyle(wcxColumnGroupHeader);
                            iExcelCol++;
                        }
                        xlsxSheet.addMergedRegion(new CellRangeAddress(iExcelRow, iExcelRow, firstCol, iExcelCol - 1));
                        iExcelRow++;
                    }
                }
                // One header per column group. XLS and XLSX merge it over the group's
                // getViewDimLen(3) columns and leave iExcelCol at the next group; with 4 columns
                // starting at column 3, cells 3 to 6 are merged and the next group starts at 7.
                // The text forms replace line breaks in the code with " - ".
                for (int iColGroup = 0; iColGroup < adc.getViewDimLen(2); iColGroup++) {
                    String curCode = adc.getCodeSel(2, iColGroup).replace("\n", " - ");
                    if (iForm == FrmExport.XLS) {
                        int firstCol = iExcelCol;
                        curCode = adc.getCodeSel(2, iColGroup);
                        s.addCell(new Label(iExcelCol, iExcelRow, curCode, wcColumnGroupHeader));
                        for (int iCol = 0; iCol < adc.getViewDimLen(3); iCol++) {
                            iExcelCol++;
                        }
                        s.mergeCells(firstCol, iExcelRow, iExcelCol - 1, iExcelRow);
                    } else if (iForm == FrmExport.XLSX) {
                        row = rows.get(iExcelRow);
                        if (row == null) {
                            row = xlsxSheet.createRow(iExcelRow);
                            rows.put(iExcelRow, row);
                        }
                        curCode = adc.getCodeSel(2, iColGroup);
                        Cell c = row.createCell(iExcelCol);
                        c.setCellValue(curCode);
                        c.setCellStyle(wcxColumnGroupHeader);
                        int firstCol = iExcelCol;
                        for (int iCol = 1; iCol < adc.getViewDimLen(3); iCol++) {
                            iExcelCol++;
                            c = row.createCell(iExcelCol);
                            c.setCellValue("");
                            c.setCellStyle(wcxColumnGroupHeader);
                        }
                        // XLSX first creates empty styled cells for the rest of the group, so the
                        // merged region carries the group-header style across its width; it then
                        // moves past the region.
                        xlsxSheet.addMergedRegion(new CellRangeAddress(iExcelRow, iExcelRow, firstCol, iExcelCol));
                        iExcelCol++;
                    } else if (fixedFieldWidth) {
                        // Fixed width pads the code to fieldWidth, and a longer code is written
                        // unpadded. GAMS ends the line after each group code.
                        b.append(curCode);
                        if (fieldWidth > curCode.length()) {
                            b.append(emtpyDataField.substring(0, fieldWidth - curCode.length()));
                        }
                        if (iForm == FrmExport.GAMS) {
                            this.newLine();
                        }
                    } else if (iForm == FrmExport.HTML) {
                        // HTML spans the group cell over the group's data columns with colspan.
                        b.append("<TD class=\"columnname\" colspan=\"" + adc.getViewDimLen(3) + "\">");
                        b.append(curCode);
                        b.append(closeSep);
                    } else {
                        // Tab and CSV write the code, then getViewDimLen(3) - 1 further cells
                        // (emtpyDataField is empty in these forms), so the next group's code lands
                        // above its first column.
                        b.append(openSep);
                        b.append(curCode);
                        b.append(closeSep);
                        for (int iCol = 0; iCol < adc.getViewDimLen(3) - 1; iCol++) {
                            b.append(openSep);
                            b.append(emtpyDataField);
                            b.append(closeSep);
                        }
                    }
                }
                // With groups, the group line is ended and the column line starts with the same
                // leading empty cells; the sheet cursor moves to the next row.
                if (adc.getViewDimLen(2) > 0) {
                    b.append(closeLine);
                    this.newLine();

                    iExcelRow++;
                    b.append(openLine);
                    b.append(openSep);
                    b.append(emptyRowCodesField);
                    b.append(closeSep);
                    if (adc.getViewDimLen(0) > 0) {
                        b.append(openSep);
                        b.append(closeSep);
                    }
                    b.append(emptyPrefix);
                }

                // XLS: the row-header cell lists, as "text : code" lines, each outer dimension
                // whose text is not "hide" and whose code is not empty, and a trailing line break
                // is trimmed. Example: two such dimensions give the lines " Year : Y1" and "
                // Region : R1". The comparison text goes in the cell below.
                if (iForm == FrmExport.XLS) {
                    iExcelCol = 1;
                    String viewDimText = " ";
                    for (int myViewDim = 4; myViewDim < adc.getNViewportDim(); myViewDim++) {
                        if (!adc.getTextViewDim(myViewDim).equals("hide") && !adc.getCode(myViewDim).isEmpty()) {
                            viewDimText += adc.getTextViewDim(myViewDim) + " : " + adc.getCodeAndOrKey(myViewDim);
                            if (myViewDim != adc.getNViewportDim() - 2) {
                                viewDimText += "\n ";
                            }
                        }
                    }
                    if (viewDimText.endsWith("\n ")) {
                        viewDimText = viewDimText.substring(0, viewDimText.length() - 2);
                    }

                    s.addCell(new Label(iExcelCol, iExcelRow, viewDimText, wcRowHeader));
                    s.addCell(new Label(iExcelCol, iExcelRow + 1, agpDataView.getCompText(), wcLowerLeft));

                    // With dimension 0 shown, the second row-header column gets empty cells in the
                    // same two styles.
                    if (adc.getViewDimLen(0) != 0) {
                        s.addCell(new Label(iExcelCol + 1, iExcelRow, "", wcRowHeader));
                        s.addCell(new Label(iExcelCol + 1, iExcelRow + 1, "", wcLowerLeft));
                        iExcelCol++;
                    }
                    iExcelCol++;
                } else if (iForm == FrmExport.XLSX) {
                    iExcelCol = 1;
                    String viewDimText = " ";
                    for (int myViewDim = 4; myViewDim < adc.getNViewportDim(); myViewDim++) {
                        if (!adc.getTextViewDim(myViewDim).equals("hide") && !adc.getCode(myViewDim).isEmpty()) {
                            viewDimText += adc.getTextViewDim(myViewDim) + " : " + adc.getCodeAndOrKey(myViewDim);
                            if (myViewDim != adc.getNViewportDim() - 2) {
                                viewDimText += "\n ";
                            }
                        }
                    }
                    if (viewDimText.endsWith("\n ")) {
                        viewDimText = viewDimText.substring(0, viewDimText.length() - 2);
                    }

                    row = rows.get(iExcelRow);
                    if (row == null) {
                        row = xlsxSheet.createRow(iExcelRow);
                        rows.put(iExcelRow, row);
                    }
                    Cell c = row.createCell(iExcelCol);
                    c.setCellValue(viewDimText);
                    c.setCellStyle(wcxRowHeader);

                    row = rows.get(iExcelRow + 1);
                    if (row == null) {
                        row = xlsxSheet.createRow(iExcelRow + 1);
                        rows.put(iExcelRow + 1, row);
                    }
                    c = row.createCell(iExcelCol);
                    c.setCellValue(agpDataView.getCompText());
                    c.setCellStyle(wcxLowerLeft);
                    if (adc.getViewDimLen(0) != 0) {
                        row = rows.get(iExcelRow);
                        if (row == null) {
                            row = xlsxSheet.createRow(iExcelRow);
                            rows.put(iExcelRow, row);
                        }
                        c = row.createCell(iExcelCol + 1);
                        c.setCellValue("");
                        c.setCellStyle(wcxRowHeader);

                        row = rows.get(iExcelRow + 1);
                        if (row == null) {
                            row = xlsxSheet.createRow(iExcelRow + 1);
                            rows.put(iExcelRow + 1, row);
                        }
                        c = row.createCell(iExcelCol + 1);
                        c.setCellValue("");
                        c.setCellStyle(wcxLowerLeft);
                        iExcelCol++;
                    }
                    iExcelCol++;
                }

                // Writes the column headers for each group, or once when there are no groups. XLS
                // and XLSX split each code at its line breaks: the first part is the header and
                // the second a unit written in the row below. A code without a break gets an empty
                // unit, and the last column of a group gets the Last style with the closing right
                // border.
                for (int iColGroup = 0; iColGroup < Math.max(1, adc.getViewDimLen(2)); iColGroup++) {
                    for (int iCol = 0; iCol < adc.getViewDimLen(3); iCol++) {
                        if (iForm == FrmExport.XLS) {
                            String[] tokens = adc.getCodeSel(3, iCol).split("\n");
                            String content = tokens[0];
                            String unit = "";
                            if (tokens.length > 1) {
                                unit = tokens[1];
                            }
                            // Autosize is set for each data column as its header is written.
                            s.setColumnView(iExcelCol, cv);
                            if (iCol == adc.getViewDimLen(3) - 1) {
                                s.addCell(new Label(iExcelCol, iExcelRow, content, wcColumnHeaderLast));
                                s.addCell(new Label(iExcelCol, iExcelRow + 1, unit, wcColumnHeaderUnitLast));
                            } else {
                                s.addCell(new Label(iExcelCol, iExcelRow, content, wcColumnHeader));
                                s.addCell(new Label(iExcelCol, iExcelRow + 1, unit, wcColumnHeaderUnit));
                            }
                            iExcelCol++;
                        } else if (iForm == FrmExport.XLSX) {
                            String[] tokens = adc.getCodeSel(3, iCol).split("\n");
                            String content = tokens[0];
                            String unit = "";
                            if (tokens.length > 1) {
                                unit = tokens[1];
                            }
                            Cell c;
                            if (iCol == adc.getViewDimLen(3) - 1) {
                                row = rows.get(iExcelRow);
                                if (row == null) {
                                    row = xlsxSheet.createRow(iExcelRow);
                                    rows.put(iExcelRow, row);
                                }
                                c = row.createCell(iExcelCol);
                                c.setCellValue(content);
                                c.setCellStyle(wcxColumnHeaderLast);

                                row = rows.get(iExcelRow + 1);
                                if (row == null) {
                                    row = xlsxSheet.createRow(iExcelRow + 1);
                                    rows.put(iExcelRow + 1, row);
                                }
                                c = row.createCell(iExcelCol);
                                c.setCellValue(unit);
                                c.setCellStyle(wcxColumnHeaderUnitLast);
                            } else {
                                row = rows.get(iExcelRow);
                                if (row == null) {
                                    row = xlsxSheet.createRow(iExcelRow);
                                    rows.put(iExcelRow, row);
                                }
                                c = row.createCell(iExcelCol);
                                c.setCellValue(content);
                                c.setCellStyle(wcxColumnHeader);

                                row = rows.get(iExcelRow + 1);
                                if (row == null) {
                                    row = xlsxSheet.createRow(iExcelRow + 1);
                                    rows.put(iExcelRow + 1, row);
                                }
                                c = row.createCell(iExcelCol);
                                c.setCellValue(unit);
                                c.setCellStyle(wcxColumnHeaderUnit);
                            }
                            iExcelCol++;
                            // After each XLSX header, an empty cell is created in the next column
                            // of the unit row.
                            c = row.createCell(iExcelCol);
                            c.setCellValue("");
                        } else if (fixedFieldWidth) {
                            String curCode = adc.getCodeSel(3, iCol).replace("\n", " - ");
                            b.append(curCode);
                            if (fieldWidth > curCode.length()) {
                                b.append(emtpyDataField.substring(0, fieldWidth - curCode.length()));
                            }
                        } else if (iForm == FrmExport.HTML) {
                            if (adc.getNMerged(2) > 0) {
                                b.append("<TD class=\"innercolumnname\">");
                            } else {
                                b.append("<TD class=\"columnname\">");
                            }
                            b.append(adc.getCodeSel(3, iCol).replace("\n", " - "));
                            b.append(closeSep);
                        } else {
                            b.append(openSep);
                            b.append(adc.getCodeSel(3, iCol).replace("\n", " - "));
                            b.append(closeSep);
                        }
                    }
                    // The text formats end the header line after each group, so with several
                    // groups each group's column codes get a line of their own.
                    b.append(closeLine);
                    this.newLine();
                    // XLS: the row two below the header gets empty cells in header style, once for
                    // the row-header columns and once for the group's data columns, reached by
                    // stepping iExcelCol back getViewDimLen(3) places. Example: a group in columns
                    // 3 to 6 leaves iExcelCol at 7; stepping back 4 rewrites columns 3 to 6 and
                    // ends at 7 again.
                    if (iForm == FrmExport.XLS) {
                        if (iColGroup == 0) {
                            s.addCell(new Label(1, iExcelRow + 2, "", wcRowHeader));
                            if (adc.getViewDimLen(0) != 0) {
                                s.addCell(new Label(2, iExcelRow + 2, "", wcRowHeader));
                            }
                        }

                        iExcelCol -= adc.getViewDimLen(3);
                        for (int iCol = 0; iCol < adc.getViewDimLen(3); iCol++) {
                            if (iCol == adc.getViewDimLen(3) - 1) {
                                s.addCell(new Label(iExcelCol, iExcelRow + 2, "", wcColumnHeaderLast));
                            } else {
                                s.addCell(new Label(iExcelCol, iExcelRow + 2, "", wcColumnHeader));
                            }
                            iExcelCol++;
                        }
                    } else if (iForm == FrmExport.XLSX) {
                        // XLSX fills the same blank row two below the header, with POI cells in
                        // the matching styles.
                        if (iColGroup == 0) {
                            row = rows.get(iExcelRow + 2);
                            if (row == null) {
                                row = xlsxSheet.createRow(iExcelRow + 2);
                                rows.put(iExcelRow + 2, row);
                            }
                            Cell c = row.createCell(1);
                            c.setCellValue("");
                            c.setCellStyle(wcxRowHeader);

                            if (adc.getViewDimLen(0) != 0) {
                                c = row.createCell(2);
                                c.setCellValue("");
                                c.setCellStyle(wcxRowHeader);
                            }
                        }

                        iExcelCol -= adc.getViewDimLen(3);
                        row = rows.get(iExcelRow + 2);
                        if (row == null) {
                            row = xlsxSheet.createRow(iExcelRow + 2);
                            rows.put(iExcelRow + 2, row);
                        }
                        for (int iCol = 0; iCol < adc.getViewDimLen(3); iCol++) {
                            Cell c = row.createCell(iExcelCol);
                            c.setCellValue("");
                            if (iCol == adc.getViewDimLen(3) - 1) {
                                c.setCellStyle(wcxColumnHeaderLast);
                            } else {
                                c.setCellStyle(wcxColumnHeader);
                            }
                            iExcelCol++;
                        }
                    }
                }
                // Moves past the header, unit and blank rows.
                iExcelRow += 3;
            }
            int iCol;

            // The XLSX columns are autosized once, for as many columns as sheet row 4 has cells,
            // which in the first block is its unit row. This runs before any data row is written,
            // so only header content is measured.
            if (firstAutoSize && iForm == FrmExport.XLSX) {
                for (int x = 0; x < xlsxSheet.getRow(4).getPhysicalNumberOfCells(); x++) {
                    xlsxSheet.autoSizeColumn(x);
                }
                firstAutoSize = false;
            }

            // Holds the GAMS line starts written in this block, so a second row with the same
            // prefix and row codes is left out.
            HashSet<String> prefixes = new HashSet<>();
            // First data row of the block, used at the end to merge the row-code column.
            int startExcelRow = iExcelRow;
            // For each row, the inner loop looks for the first column whose string is not null,
            // passing over "" values when empty rows are hidden. When such a column is found, the
            // whole row is written and the loop breaks; rows without one produce nothing.
            for (int iRow = 0; iRow < rowMergeModel.getRowCount(); iRow++) {
                Row row = null;
                if (iForm == FrmExport.XLSX) {
                    row = rows.get(iExcelRow);
                    if (row == null) {
                        row = xlsxSheet.createRow(iExcelRow);
                        rows.put(iExcelRow, row);
                    }
                }
                for (iCol = 0; iCol < dataModel.getColumnCount(); iCol++) {
                    String curString = dataModel.getStringValueAt(iRow, iCol);
                    if (curString != null && !(dataModel.getStringValueAt(iRow, iCol) == "" && adc.isHideEmptyRows())) {
                        b.append(openLine);
                        iExcelCol = 1;
                        // Fixed width: the outer prefix is padded to the indent width, then the
                        // row codes, joined by the cube's dimension separator, are padded to
                        // rowCodesFieldWidth.
                        if (fixedFieldWidth) {
                            b.append(prefix);
                            if (emptyPrefix.length() > prefix.length()) {
                                b.append(emptyPrefix.substring(0, emptyPrefix.length() - prefix.length()));
                            }
                            String curCode = "";
                            for (int iCol2 = 0; iCol2 < rowMergeModel.getColumnCount(); iCol2++) {
                                if (iCol2 != 0) {
                                    curCode += adc.getDimSeparator();
                                }
                                curCode += (String) rowMergeModel.getValueAt(iRow, iCol2);
                            }
                            b.append(curCode.replaceAll("\n"," - "));

                            if (rowCodesFieldWidth > curCode.length()) {
                                b.append(emptyRowCodesField.substring(0, rowCodesFieldWidth - curCode.length()));
                            }
                        } else {
                            if (iForm == FrmExport.XLSX) {
                                row = rows.get(iExcelRow);
                                if (row == null) {
                                    row = xlsxSheet.createRow(iExcelRow);
                                    rows.put(iExcelRow, row);
                                }
                            }
                            // The other formats write one cell per row-code column; XLS puts a
                            // space before each label.
                            for (int iCol2 = 0; iCol2 < rowMergeModel.getColumnCount(); iCol2++) {
                                if (iForm == FrmExport.XLS) {
                                    s.addCell(new Label(iExcelCol, iExcelRow, " " + (String) rowMergeModel.getValueAt(iRow, iCol2), wcRowHeader));
                                    iExcelCol++;
                                } else if (iForm == FrmExport.XLSX) {
                                    Cell c = row.createCell(iExcelCol);
                                    c.setCellValue((String) rowMergeModel.getValueAt(iRow, iCol2));
                                    c.setCellStyle(wcxRowHeader);
                                    iExcelCol++;
                                } else if (iForm == FrmExport.HTML) {
                                    // HTML with dimension 0 merged writes the first code column
                                    // only on rows that start a run of getViewDimLen(1) rows, and
                                    // spans it over them with rowspan. Example: a length of 3
                                    // gives such cells on rows 0, 3, 6 and so on, each spanning
                                    // three rows.
                                    if (adc.getNMerged(0) > 0) {
                                        if (iCol2 == 0) {
                                            if (iRow % adc.getViewDimLen(1) == 0) {
                                                b.append("<TD class=\"rowname\" rowspan=\"" + adc.getViewDimLen(1) + "\">");
                                                b.append(((String) rowMergeModel.getValueAt(iRow, iCol2)).replace("\n", " - "));
                                                b.append(closeSep);
                                            }
                                        } else {
                                            b.append("<TD class=\"innerrowname\">");
                                            b.append(((String) rowMergeModel.getValueAt(iRow, iCol2)).replace("\n", " - "));
                                            b.append(closeSep);
                                        }
                                    } else {
                                        b.append("<TD class=\"rowname\">");
                                        b.append(((String) rowMergeModel.getValueAt(iRow, iCol2)).replace("\n", " - "));
                                        b.append(closeSep);
                                    }
                                } else {
                                    b.append(openSep);
                                    b.append(((String) rowMergeModel.getValueAt(iRow, iCol2)).replace("\n", " - "));
                                    b.append(closeSep);
                                }
                            }
                        }
                        boolean output = true;
                        // In GAMS form the line so far holds only the prefix and the row codes; a
                        // repeated line start is cleared from b and its values are skipped.
                        if (iForm == FrmExport.GAMS) {
                            String code = b.toString();
                            if (prefixes.contains(code)) {
                                output = false;
                                b.setLength(0);
                            } else {
                                prefixes.add(code);
                            }
                        }
                        if (output) {

                            // In compare modes the row-header cells are merged over this row and
                            // the next one, which takes the compare values.
                            if ((adc.getCompareMode() == AgpDataCube.VALUES_PERCENT || adc.getCompareMode() == AgpDataCube.VALUES_ABSOLUTE || adc.getCompareMode() == AgpDataCube.VALUES_NORMALIZE) && iForm == FrmExport.XLS) {
                                s.mergeCells(1, iExcelRow, iExcelCol - 1, iExcelRow + 1);
                            }

                            // Column where the data cells start; the compare line starts there
                            // too.
                            int firstExcelCol = iExcelCol;
                            WritableCellFormat wcDataF = null;
                            XSSFCellStyle wcxDataF = null;
                            for (iCol = 0; iCol < dataModel.getColumnCount(); iCol++) {
                                isString = dataModel.getValueAt(iRow, iCol) instanceof String;
                                // The value from convertColumn picks the edge style: 0 gets First,
                                // getViewDimLen(3) - 1 gets Last, and any other value the plain
                                // style. Example: 3 columns per group give First, plain, Last.
                                int jjCol = dataModel.convertColumn(iCol);
                                if (iForm == FrmExport.XLSX) {
                                    if (jjCol == 0) {
                                        wcxDataF = wcxDataFirst;
                                    } else if (jjCol == adc.getViewDimLen(3) - 1) {
                                        wcxDataF = wcxDataLast;
                                    } else {
                                        wcxDataF = wcxData;
                                    }
                                } else if (iForm == FrmExport.XLS) {
                                    if (jjCol == 0) {
                                        wcDataF = wcDataFirst;
                                    } else if (jjCol == adc.getViewDimLen(3) - 1) {
                                        wcDataF = wcDataLast;
                                    } else {
                                        wcDataF = wcData;
                                    }
                                }
                                String curValue = dataModel.getFirstString(iRow, iCol);
                                // Fixed width pads the first string to fieldWidth; a longer value
                                // is written unpadded and reported on standard output.
                                if (fixedFieldWidth) {
                                    b.append(curValue);
                                    if (curValue.length() > emtpyDataField.length()) {
                                        System.out.println("TOO LONG2 " + curValue);
                                    } else {
                                        b.append(emtpyDataField.substring(0, fieldWidth - curValue.length()));
                                    }
                                } else if (iForm == FrmExport.XLS) {
                                    // The workbooks take the model's cell object itself: a String
                                    // is written as text, anything else as the first element of
                                    // its float array, as a number.
                                    if (isString) {
                                        s.addCell(new Label(iExcelCol, iExcelRow, (String) dataModel.getValueAt(iRow, iCol), wcDataF));
                                    } else {
                                        s.addCell(new jxl.write.Number(iExcelCol, iExcelRow, ((float[]) dataModel.getValueAt(iRow, iCol))[0], wcDataF));
                                    }
                                    iExcelCol++;
                                } else if (iForm == FrmExport.XLSX) {
                                    row = rows.get(iExcelRow);
                                    if (row == null) {
                                        row = xlsxSheet.createRow(iExcelRow);
                                        rows.put(iExcelRow, row);
                                    }
                                    Cell c = row.createCell(iExcelCol);
                                    c.setCellStyle(wcxDataF);

                                    if (isString) {
                                        c.setCellValue((String) dataModel.getValueAt(iRow, iCol));
                                    } else {
                                        c.setCellValue(((float[]) dataModel.getValueAt(iRow, iCol))[0]);
                                    }
                                    iExcelCol++;
                                } else {
                                    // HTML splits a value whose text has a line break after its
                                    // first character, and puts the part after the break in a
                                    // percent span below the first part. Example: "12.0\n5 %"
                                    // gives 12.0, a line break and a span holding 5 %.
                                    if (iForm == FrmExport.HTML) {
                                        b.append("<TD class=\"cell\">");
                                        String content;
                                        if (isString) {
                                            content = (String) dataModel.getValueAt(iRow, iCol);
                                        } else {
                                            content = dataModel.convertToString(((float[]) dataModel.getValueAt(iRow, iCol)));
                                        }
                                        int posLineBreak = content.indexOf("\n");
                                        if (posLineBreak > 0) {
                                            b.append(content.substring(0, posLineBreak));
                                            b.append("<BR/><span class='percent'>");
                                            b.append(content.substring(posLineBreak + 1));
                                            b.append("</span>");
                                        } else {
                                            b.append(content);
                                        }
                                    } else {
                                        // Tab and CSV write the first string of the cell.
                                        b.append(openSep);
                                        b.append(curValue);
                                    }
                                    b.append(closeSep);
                                }
                            }
                            b.append(closeLine);
                            this.newLine();

                            iExcelRow++;

                            if (iForm == FrmExport.XLSX) {
                                row = rows.get(iExcelRow);
                                if (row == null) {
                                    row = xlsxSheet.createRow(iExcelRow);
                                    rows.put(iExcelRow, row);
                                }
                            }

                            // This local iExcelCol shadows the field, so the compare line's cells
                            // start again at firstExcelCol while the field keeps the data line's
                            // end column.
                            int iExcelCol = firstExcelCol;
                            // In the three compare modes every format except HTML gets a second
                            // line with the compare values under the data line; HTML already shows
                            // both values in one cell. The row-code cells of this line are left
                            // empty.
                            if ((adc.getCompareMode() == AgpDataCube.VALUES_PERCENT || adc.getCompareMode() == AgpDataCube.VALUES_ABSOLUTE || adc.getCompareMode() == AgpDataCube.VALUES_NORMALIZE) && iForm != FrmExport.HTML) {
                                b.append(openLine);
                                b.append(emptyPrefix);

                                // GAMS starts this line with an asterisk, like its other lines
                                // outside the table.
                                if (iForm == FrmExport.GAMS) {
                                    b.append('*');
                                }
                                for (int iCol2 = 0; iCol2 < rowMergeModel.getColumnCount(); iCol2++) {
                                    b.append(openSep);
                                    b.append("");
                                    if (fixedFieldWidth) {
                                        b.append(emptyRowCodesField);
                                    }
                                    b.append(closeSep);
                                }

                                for (iCol = 0; iCol < dataModel.getColumnCount(); iCol++) {
                                    if (fixedFieldWidth) {
                                        // Fixed width pads the second string in the same way as
                                        // the first line, with the same report for a value that is
                                        // too long.
                                        String curCode = dataModel.getSecondString(iRow, iCol);
                                        b.append(curCode);
                                        if (curCode.length() > emtpyDataField.length()) {
                                            System.out.println("TOO LONG " + curCode);
                                        } else {
                                            b.append(emtpyDataField.substring(0, fieldWidth - curCode.length()));
                                        }
                                    } else if (iForm == FrmExport.XLS) {
                                        int jjCol = dataModel.convertColumn(iCol);
                                        if (jjCol == 0) {
                                            wcDataF = wcDataSecondFirst;
                                        } else if (jjCol == adc.getViewDimLen(3) - 1) {
                                            wcDataF = wcDataSecondLast;
                                        } else {
                                            wcDataF = wcDataSecond;
                                        }
                                        // Infinite or NaN compare values become empty cells
                                        // instead of numbers.
                                        double d = dataModel.getSecondFloat(iRow, iCol);
                                        if (Double.isInfinite(d) || Double.isNaN(d)) {
                                            s.addCell(new Label(iExcelCol, iExcelRow, "", wcDataF));
                                        } else {
                                            s.addCell(new jxl.write.Number(iExcelCol, iExcelRow, d, wcDataF));
                                        }
                                        iExcelCol++;
                                    } else if (iForm == FrmExport.XLSX) {
                                        int jjCol = dataModel.convertColumn(iCol);
                                        if (jjCol == 0) {
                                            wcxDataF = wcxDataSecondFirst;
                                        } else if (jjCol == adc.getViewDimLen(3) - 1) {
                                            wcxDataF = wcxDataSecondLast;
                                        } else {
                                            wcxDataF = wcxDataSecond;
                                        }
                                        row = rows.get(iExcelRow);
                                        if (row == null) {
                                            row = xlsxSheet.createRow(iExcelRow);
                                            rows.put(iExcelRow, row);
                                        }
                                        Cell c = row.createCell(iExcelCol);
                                        c.setCellStyle(wcxDataF);
                                        double d = dataModel.getSecondFloat(iRow, iCol);
                                        if (!(Double.isInfinite(d) || Double.isNaN(d))) {
                                            c.setCellValue(d);
                                        } else {
                                            c.setCellValue("");
                                        }
                                        iExcelCol++;
                                    } else {
                                        b.append(openSep);
                                        b.append(dataModel.getSecondString(iRow, iCol));
                                        b.append(closeSep);
                                    }
                                }

                                b.append(closeLine);
                                this.newLine();
                                iExcelRow++;
                            }
                        }
                        // Only the first column that passes the test starts output; the row is
                        // then finished.
                        break;
                    }
                }
            }

            // XLS closing row: medium bottom borders under the row-header columns and unit-style
            // cells under all data columns. With dimension 0 shown, column 1 is merged over all
            // data rows of the block. A source line with the export date follows.
            if (iForm == FrmExport.XLS) {
                iExcelCol = 1;
                s.addCell(new Label(iExcelCol, iExcelRow, "", wcLowerLeft));
                if (adc.getViewDimLen(0) != 0) {
                    s.addCell(new Label(iExcelCol + 1, iExcelRow, "", wcLowerLeft));
                    iExcelCol++;
                    // Example: data in rows 6 to 11 leaves iExcelRow at 12 here, so column 1 is
                    // merged from row 6 to row 11.
                    s.mergeCells(1, startExcelRow, 1, iExcelRow - 1);
                }
                iExcelCol++;

                for (int iColGroup = 0; iColGroup < Math.max(1, adc.getViewDimLen(2)); iColGroup++) {
                    for (iCol = 0; iCol < adc.getViewDimLen(3); iCol++) {
                        if (iCol == adc.getViewDimLen(3) - 1) {
                            s.addCell(new Label(iExcelCol, iExcelRow, "", wcColumnHeaderUnitLast));
                        } else {
                            s.addCell(new Label(iExcelCol, iExcelRow, "", wcColumnHeaderUnit));
                        }
                        iExcelCol++;
                    }
                }
                iExcelRow++;

                s.addCell(new Label(1, iExcelRow, "Source : Example Institute, " + dff.format(myDate), wcSource));
                iExcelRow++;
            } else if (iForm == FrmExport.XLSX) {
                iExcelCol = 1;
                Row row = rows.get(iExcelRow);
                if (row == null) {
                    row = xlsxSheet.createRow(iExcelRow);
                    rows.put(iExcelRow, row);
                }
                Cell c = row.createCell(iExcelCol);
                c.setCellStyle(wcxLowerLeft);
                c.setCellValue("");

                if (adc.getViewDimLen(0) != 0) {
                    c = row.createCell(iExcelCol + 1);
                    c.setCellStyle(wcxLowerLeft);
                    c.setCellValue("");
                    iExcelCol++;

                    xlsxSheet.addMergedRegion(new CellRangeAddress(startExcelRow, iExcelRow - 1, 1, 1));
                }
                iExcelCol++;

                row = rows.get(iExcelRow);
                if (row == null) {
                    row = xlsxSheet.createRow(iExcelRow);
                    rows.put(iExcelRow, row);
                }
                for (int iColGroup = 0; iColGroup < Math.max(1, adc.getViewDimLen(2)); iColGroup++) {
                    for (iCol = 0; iCol < adc.getViewDimLen(3); iCol++) {
                        c = row.createCell(iExcelCol);
                        c.setCellStyle(wcxLowerLeft);
                        c.setCellValue("");

                        if (iCol == adc.getViewDimLen(3) - 1) {
                            c.setCellStyle(wcxColumnHeaderUnitLast);
                        } else {
                            c.setCellStyle(wcxColumnHeaderUnit);
                        }
                        iExcelCol++;
                    }
                }
                iExcelRow++;

                row = rows.get(iExcelRow);
                if (row == null) {
                    row = xlsxSheet.createRow(iExcelRow);
                    rows.put(iExcelRow, row);
                }
                c = row.createCell(1);
                c.setCellStyle(wcxSource);
                c.setCellValue("Source : Example Institute, " + dff.format(myDate));
                iExcelRow++;
            }
            // One empty row separates this block from the next.
            iExcelRow++;
        }
    }

}
