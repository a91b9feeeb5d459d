/*
 * Runs a modal, multi-step export dialog that asks for a file format, a target file, the export
 * dimensions or tables, and format-specific options, then starts the export. One OK button moves
 * through pages 0 to 4 held in CurrentTabState; each state method or pane setter swaps the single
 * visible tab in TABPane and sets the next state, and the Back button maps each state to the page
 * before it. The chosen format index, the data view, the property provider and the result code are
 * static, so they are shared with every other instance. Choices such as format, file, selected
 * tables and aggregate flags are saved through the property provider under "Export_to_file." keys
 * and read back when the dialog is built. The caller constructs the dialog, calls runAgpPrintDlg,
 * which blocks until the dialog is disposed, and then reads getRC, getFile, getFormat, getOpenFile
 * and getCloseSep.
 */
package de.brisavia.dataExport;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.tableView.AgpCodeSel;
import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpDataViewHelperFunctions;
import de.brisavia.xmlTables.AgpXMLTableDef;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Created modal by both constructors, so the setVisible(true) call in Start blocks the caller
 * until one of the dispose() calls closes the dialog.
 */
public class FrmExport extends JDialog
{
    private static final long serialVersionUID = 1L;
	private JPanel panel1;
    private JButton OKButton;
    private JButton backButton;
    private JLabel MaximalNumber;
    private JButton nextButton;
    private JPanel Pane1;
    private JPanel tabPaneFileSelection;
    private JPanel Pane3;
    private JTextField JTextArea_FileNameforExport;
    private JLabel JLabel_FileType;
    private JPanel CPanel;
    private JPanel Pane5;
    private JList<String> XMLTableList;
    private JPanel Pane4;
    private JTabbedPane TABPane;

    private JCheckBox openFileInEditorCheckBox;
    private JPanel PaneCSVSeperator;
    private JComboBox<String> seperatorComboBox;


    private JLabel infoexport;
    private JLabel infoexport_2;
    private JLabel JLabelMaxNumber;
    
    private JButton generateTablesXmlFromButton;
    
    private JComboBox<String> dbf_combo_column;
    private JLabel dbf_text;
    FrmExport inst;
    /**
     * Format codes used as indexes into the parallel arrays formats and exts, and compared against
     * iSel throughout the page flow; e.g. XLS = 8 selects formats[8] and exts[8].
     */
    public static int HTML      = 0;
    public static int DBF       = 1;
    public static int CSV       = 2;
    public static int GAMS      = 3;
    public static int TABF      = 4;
    public static int TXT       = 5;
    public static int BIN       = 6;
    public static int MSD = 7;
    public static int XLS       = 8;
    public static int XLSX      = 9;
    
    /**
     * Each label is both the text of one radio button and the key that formatListener matches to
     * find the format index, so the labels must stay unique. The matched label is also stored as
     * the "Export_to_file.format" property.
     */
    public  String[] formats = {
            "HTML (basic table format for internet browser))",
            "(DBASE data base file, e.g. for ArcGIS or EXCEL)",
            "(comma separated text file, for e.g. EXCEL)",
            "(as GAMS table)",
            "TABF (text format, tabulator separated)",
            "TXT  (text format, fixed field width)",
            "Bin (binary format, for exploitation with exploit applet)",
            "MSAccess MS Access Database",
            "XLS (MS Excel workbook, 2003 and before)",
            "XLSX (MS Excel workbook, 2010)"
    }; 
    /**
     * File extension per format, in the same order as formats; TABF and TXT both map to "TXT".
     */
    public String[] exts = {
            "HTM",
            "DBF",
            "CSV",
            "GMS",
            "TXT",
            "TXT",
            "BIN",
            "MDB",
            "XLS",
            "XLSX" 
    };

    /**
     * Index of the chosen format, or -1 before any choice. Being static, a choice made in one
     * dialog is still the default when the next one opens, and Start turns -1 into 0, the HTML
     * entry.
     */
    private  static int iSel = -1;
    private static AgpDataView myAgpDataView = null;
    /**
     * Result read by getRC: 0 when the target file could be written or the exploit export
     * finished, 1 otherwise. runAgpPrintDlg resets it to 1 before each run.
     */
    private static int RC = 1;
    private static Frame owner;
    /**
     * Current wizard page: 0 format choice, 1 file name, 2 dimensions or table choice, 3 tables or
     * CSV separator, 4 ready to start. The OK and Back listeners branch on this value together
     * with iSel.
     */
    private int CurrentTabState = 0;
    private boolean OpenafterExport;
    /**
     * Separator chosen on the CSV page and read by the caller through getCloseSep; it stays ","
     * unless the combo box changes it.
     */
    private String CloseSep = ",";
    private AgpExportExploit AEE;
    /**
     * Index picked in the DBF column combo box: 0 is list output, and k is data dimension k-1,
     * because the list entries are added in that order.
     */
    private int iColItem;
    
    /**
     * Each constructor fills only one of these two exporters, and state4 calls init on whichever
     * one is non-null.
     */
    private AgpDataViewExportToFile agpDataViewExportToFile;
    private AgpDataViewExportToFileNew agpDataViewExportToFileNew;


	/**
	 * Source and store for the persisted "Export_to_file." settings. It is static and is set again
	 * by the constructors, runAgpPrintDlg and setMyAgpDataView from the data view's spread.
	 */
	private static AgpGUIInterface propertyProvider;

    Frame myOwner;


    /**
     * Sets the shared data view and takes the property provider from that view's spread, so both
     * static fields refer to the same view.
     */
    public static void setMyAgpDataView(AgpDataView myAgpDataView)
    {
        FrmExport.myAgpDataView = myAgpDataView;
        FrmExport.propertyProvider = myAgpDataView.getMyAgpSpread().getAgpGUIInterface();
    }

    /**
     * Builds the dialog for the older exporter, creating one for the data view when none is
     * passed. setupUI runs after propertyProvider is set because it reads stored settings through
     * it.
     */
    public FrmExport(Frame owner, String FileName, int Format, AgpDataView myAgpDataView, AgpDataViewExportToFile agpDataViewExportToFile)
    {
        super(owner, "Please choose a file format for export", true);
        propertyProvider = myAgpDataView.getMyAgpSpread().getAgpGUIInterface();
        if(agpDataViewExportToFile == null)
        	this.agpDataViewExportToFile = new AgpDataViewExportToFile(myAgpDataView);
        else
        	this.agpDataViewExportToFile = agpDataViewExportToFile;
        setupUI();
    }

    /**
     * Same as the other constructor, but for the newer exporter; agpDataViewExportToFile stays
     * null, which is how state4 tells the two apart.
     */
    public FrmExport(Frame owner, String FileName, int Format, AgpDataView myAgpDataView, AgpDataViewExportToFileNew agpDataViewExportToFile)
    {
        super(owner, "Please choose a file format for export", true);
        propertyProvider = myAgpDataView.getMyAgpSpread().getAgpGUIInterface();
        if(agpDataViewExportToFile == null)
        	this.agpDataViewExportToFileNew = new AgpDataViewExportToFileNew(myAgpDataView);
        else
        	this.agpDataViewExportToFileNew = agpDataViewExportToFile;
        setupUI();
    }


    /**
     * Handler for the "..." button: opens a file chooser titled with the chosen format label and,
     * on approval, writes the path into the file field, saves it as "Export_to_file.file" and
     * enables OK.
     */
    private void nextButtonPressed()
    {

        if (iSel == MSD)
        {
            //MS Access Database was chosen: the file has to exist already
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Select a " + formats[iSel] + "file");
            int retval = chooser.showOpenDialog(myOwner);
            if (retval == JFileChooser.APPROVE_OPTION)
            {
                File theFile = chooser.getSelectedFile();
                // For an Access database the export writes into an existing file, so a path that
                // does not exist yet is ignored and OK stays as it was.
                if ((theFile != null) && (theFile.exists()))
                {

                    JTextArea_FileNameforExport.setForeground(Color.black);
                    JTextArea_FileNameforExport.setText(chooser.getSelectedFile().getAbsolutePath());
                    propertyProvider.setProperty("Export_to_file.file",JTextArea_FileNameforExport.getText());
                    OKButton.setEnabled(true);
                }
            }

        } else
        {

            //If any File Format was choosen
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Select a " + formats[iSel] + "file");
            if (chooser.showOpenDialog(myOwner) == JFileChooser.APPROVE_OPTION)
            {
                File theFile = chooser.getSelectedFile();
                // Other formats accept any selected path, including one that does not exist yet.
                if (theFile != null)
                {
                    JTextArea_FileNameforExport.setForeground(Color.black);
                    JTextArea_FileNameforExport.setText(theFile.getAbsolutePath());
                    propertyProvider.setProperty("Export_to_file.file",JTextArea_FileNameforExport.getText());
                    OKButton.setEnabled(true);
                }
            }

        }

    }



    /**
     * Runs when OK is pressed on page 4. It checks the target file, then exports by format: XLS
     * and XLSX through the exporter once per selected table, MSD, BIN and DBF through
     * AgpExportExploit, and all others through the exporter's init. Most paths end by disposing
     * the dialog, which returns control to the caller of runAgpPrintDlg.
     */
    private void state4()
    {
        String fileName = JTextArea_FileNameforExport.getText();
        if (iSel != MSD)
        {

            try {

                // An existing file counts as usable only if it is writable. The Access format is
                // left out because its file is only opened.
                if (new File(fileName).exists()) {
                    // check whether it can be written
                    if (new File(fileName).canWrite())
                        RC = 0; // ok
                    else
                        RC = 1;
                } else {
                    // A missing file is probed by creating and deleting it, so RC is 0 only when
                    // the path can actually be created. Any exception from the probe sets RC to 1.
                    if (new File(fileName).createNewFile()) {
                        // ok remove this file again
                        if (new File(fileName).exists()) {
                            new File(fileName).delete();
                        }
                        RC = 0;
                    } else {
                        RC = 1;
                    }
                }
            } catch (Exception exc) {
                RC = 1;
            }
        }


        // The aggregate flags are read from the properties the two check boxes on the table page
        // write; a missing property means false.
        if (iSel == XLS || iSel == XLSX) {

            String val = propertyProvider.getProperty("Export_to_file.exportAggregatesForProductsAndActivitiesOnly");
            boolean returnOnlyAggregatesForProductsAndActivities = false;
            if(val != null)
            {
                returnOnlyAggregatesForProductsAndActivities = Boolean.parseBoolean(val);
            }

            boolean returnOnlyAggregatesForRegions = false;
            val = propertyProvider.getProperty("Export_to_file.exportAggregatesForRegionsOnly");
            if(val != null)
            {
                returnOnlyAggregatesForRegions = Boolean.parseBoolean(val);
            }


            // getSelectedTableNames also saves the current selection as a property, so the same
            // tables are preselected the next time.
            Object[] tableNames = getSelectedTableNames();
            if (tableNames.length != 0) {

                for (Object curTable : tableNames) {
                    System.out.println("curTable " + curTable);

                    String tableName = curTable.toString();
                    // List entries with a theme look like "Theme : Name"; the name starts two
                    // characters after the colon. E.g. "Prices : Table1" has the colon at 7, so
                    // substring(9) gives "Table1".
                    int iPos = tableName.indexOf(":");
                    if(iPos != -1)
                        tableName = tableName.substring(iPos + 2); //theme : name of table

                    //set table in the data view
                    if (new AgpDataViewHelperFunctions(myAgpDataView).setXMLTable(tableName, false, returnOnlyAggregatesForProductsAndActivities, returnOnlyAggregatesForRegions, null, false) == true)
                    {
                        //dann Exportieren
                        if (agpDataViewExportToFile != null)
                        {
                            // A non-zero result from init ends the whole export and closes the
                            // dialog without going on to the remaining tables.
                            if (agpDataViewExportToFile.init(iSel) != 0)
                            {
                                dispose();
                                return;
                            }
                        }
                        else
                        {
                            if (agpDataViewExportToFileNew.init(iSel) != 0)
                            {
                                dispose();
                                return;
                            }
                        }
                    }
                }
            }
            else
            {
                // With nothing selected, only the table currently shown in the data view is
                // exported, with the selections made on the dimension page.
                if (agpDataViewExportToFile != null)
                {
                    // export only the current table
                    if (agpDataViewExportToFile.init(iSel) != 0)
                    {
                        dispose();
                        return;
                    }
                }
                else
                {
                    // export only the current table
                    if (agpDataViewExportToFileNew.init(iSel) != 0)
                    {
                        dispose();
                        return;
                    }
                }
            }
            // Reached after all tables are exported; the dialog closes without running the MSD,
            // BIN or DBF branch below.
            dispose();
            return;
        }


        //init
        if (iSel == MSD || iSel == BIN || iSel == DBF)
        {
            // The exploit exporter takes the data view and handles the Access, binary and DBF
            // formats.
            AEE = new AgpExportExploit(myAgpDataView);

            try {
                OKButton.setEnabled(false);
                infoexport.setText("Start export to: " + fileName);

                // The outcome of the Access export is reported in the info label and the OK button
                // becomes "Close", but the dialog is still disposed after this block.
                if (iSel == MSD)
                {
                    //Umwandeln in MSD

                    if (AEE.exportMbd(fileName, XMLTableList.getSelectedValuesList().toArray(new String[0])))
                    {
                        //export was successful
                        infoexport.setText("Export finished successfully: " + fileName);
                        backButton.setEnabled(false);
                        OKButton.setText("Close");
                    } else
                    {
                        //Export with error
                        infoexport.setText("Export finished (with error): " + fileName);
                        backButton.setEnabled(false);
                        OKButton.setText("Close");
                    }

                } else if (iSel == BIN)
                {
                    // The selected tables are passed as a filter before the binary export writes
                    // to the path in the file field.
                    AEE.filterXMLTables(getSelectedTableNames());
                    AEE.export(getFile());
                } else if (iSel == DBF)
                {

                    // iColItem tells the DBF export which data dimension becomes the columns, with
                    // 0 for list output.
                    AEE.filterXMLTables(getSelectedTableNames());
                    AEE.exportDBF(getFile(), iColItem);

                    // A metadata file is written next to the DBF by inserting "_meta" before the
                    // extension, e.g. "out.dbf" gives "out_meta.dbf".
                    int index = fileName.lastIndexOf('.');
                    String fileNameMeta;
                    if (index == -1) {
                        fileNameMeta = fileName + " _meta";
                    } else {
                        fileNameMeta = fileName.substring(0, index) + "_meta" + fileName.substring(index);
                    }
                    AEE.exportDBFMeta(fileNameMeta);
                }

                // RC is set to 0 here for all three formats once the export calls return without
                // an InterruptedException.
                OKButton.setEnabled(true);
                this.RC = 0;
                dispose();
            } catch (InterruptedException e1) {
                // On interruption the dialog stays open with OK enabled and the error in the info
                // label.
                e1.printStackTrace();
                OKButton.setEnabled(true);
                infoexport.setText("Start export finished with error: " + e1 + " " + fileName);
            }
        }
        else
        {
            // The remaining formats (HTML, CSV, GAMS, TABF, TXT) go straight to the exporter; the
            // newer exporter is preferred when present.
            if (agpDataViewExportToFileNew != null)
            {
                agpDataViewExportToFileNew.init(iSel);
            }
            else
            {
                agpDataViewExportToFile.init(iSel);
            }
            dispose();
        }

    }

    //  the open file path
    private int state1()
    {


        //  Selection Table
        if (iSel == MSD)
        {
            // MS Access Database was selected
            //Check if the input file (only valid input for export to MS Access Database) exists
            if (new File(JTextArea_FileNameforExport.getText()).exists() == false)
            {
                // A missing Access file is shown in red in the file field itself and the method
                // returns 1 with the state set to 0.
                JTextArea_FileNameforExport.setText("File does not exist ...");
                JTextArea_FileNameforExport.setForeground(Color.red);
                //no file: go back to the format selection
                CurrentTabState = 0;
                return 1;
            }

            // With table definitions loaded the next step is table choice (state 2); without them
            // it skips to state 3.
            CurrentTabState = 3;

            // table definitions available: select tables first

            if (myAgpDataView != null)
                if (myAgpDataView.getAgpDataCube().getAgpXMLTablesDef() != null)
                    CurrentTabState = 2;

        } else
        { //if not MS Access Database

            // Guards against a format that was never chosen.
            if (iSel < 0)
                return 1;

            // setExportDimensionPane always sets the state to 2, so the following check depends
            // only on the format: DBF, BIN, XLS and XLSX stay at 2 when table definitions exist
            // and go to 3 when they do not.
            setExportDimensionPane();

            // Checken ob schon als State gesetzt wurde
            if ((CurrentTabState == 2) && (iSel == DBF || iSel == BIN || iSel==XLS || iSel==XLSX))
            {
                CurrentTabState = 3;

                //table definitions available: select tables first
                if (myAgpDataView != null)
                {
                    if (myAgpDataView.getAgpDataCube().getAgpXMLTablesDef() != null)
                    {
                        CurrentTabState = 2;
                    }
                }
            }


            // The button keeps "Next" because at least one more page follows before "Start".
            OKButton.setText("Next");

        }




        return 0;

    }


    /**
     * Moves from the format page to the file page; returns 1 and stays on the format page when no
     * format is set.
     */
    private int state0() {
        if (iSel < 0)
            return 1; // no format selected
        setFileSelectionPane();

        return 0;
    }


    /**
     * Shows the table list, rebuilt from the current table definitions and the stored selection,
     * together with two check boxes for the aggregate-only options, and sets the page to 3.
     */
    private void setTableSelectionPane()
    {
        backButton.setVisible(true);
        // The tab pane holds one page at a time, so it is cleared before the page is added and
        // titled at index 0.
        TABPane.removeAll();
        CreateTableList();
        TABPane.add(Pane5);
        TABPane.setTitleAt(0, "Set Tables to Export");

        // aggregate options
        JPanel p = new JPanel();

        JCheckBox jc = new JCheckBox("Only export aggregates for products and activities");

        p.add(jc);

        // Each check box starts from its stored property, which is false when the property is
        // missing, and writes its new state back at once; state4 later reads the same keys.
        String val = propertyProvider.getProperty("Export_to_file.exportAggregatesForProductsAndActivitiesOnly");
        boolean state = false;
        if(val != null)
        {
            state = Boolean.parseBoolean(val);
        }

        jc.setSelected(state);


        jc.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Boolean state = ((JCheckBox)e.getSource()).isSelected();

                propertyProvider.setProperty("Export_to_file.exportAggregatesForProductsAndActivitiesOnly", state.toString());
            }
        });

        jc = new JCheckBox("Only export aggregates for regions");

        p.add(jc);

        val = propertyProvider.getProperty("Export_to_file.exportAggregatesForRegionsOnly");
        state = false;
        if(val != null)
        {
            state = Boolean.parseBoolean(val);
        }

        jc.setSelected(state);

        jc.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Boolean state = ((JCheckBox)e.getSource()).isSelected();

                propertyProvider.setProperty("Export_to_file.exportAggregatesForRegionsOnly", state.toString());
            }
        });


        // Pane5 keeps its list in the center, while hint and options go north and south.
        Pane5.add(new JLabel("Leave selection empty to only export current table and to use selections"), "North");


        Pane5.add(p, "South");


        // State 3 makes the next OK lead to the export page for table-based formats.
        CurrentTabState = 3;
        OKButton.setText("Next");
    }

    /**
     * Shows one selection row per merged extra dimension (from CreateSelectBox) and sets the page
     * to 2.
     */
    private void setExportDimensionPane()
    {
        TABPane.removeAll();
        //show back button
        backButton.setVisible(true);
        JPanel j = new JPanel();
         j.add(CreateSelectBox());
        j.add(new JLabel("Selection will only work if only current table is exported"));
        TABPane.add(j);
        TABPane.setTitleAt(0, "Set Export Dimensions");
        CurrentTabState = 2;
        OKButton.setText("Next");
    }

    /**
     * Shows the file name page with the label of the chosen format and sets the page to 1; it
     * needs iSel to be a valid index into formats.
     */
    private void setFileSelectionPane()
    {
        TABPane.removeAll();
        backButton.setVisible(true);
        TABPane.add(tabPaneFileSelection);
        TABPane.setTitleAt(0, "Set file Name");
        CurrentTabState = 1;
        JLabel_FileType.setText(formats[iSel]);
        OKButton.setText("Next");
    }



    /**
     * Entry point after construction: wires the listeners to the controls built by setupUI, stores
     * the data view and owner, and then calls Start, which shows the modal dialog and blocks until
     * it is disposed.
     */
    public void runAgpPrintDlg(Frame owner, String FileName, int Format, AgpDataView myAgpDataView)
    {
    	this.propertyProvider = myAgpDataView.getMyAgpSpread().getAgpGUIInterface();

        //Set owner so you can call from other Classes
        this.myOwner = owner;
        // A dialog closed before the export reports failure, not the result of an earlier one.
        RC = 1;

        // Keeps a reference to this dialog in inst.
        inst = this;

        // The DBF column controls stay hidden until the export page is opened for the DBF format.
        dbf_text.setVisible(false);
        dbf_combo_column.setVisible(false);
        dbf_combo_column.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e) {
                iColItem = dbf_combo_column.getSelectedIndex();
            }
        });

        // Choosing at least one table enables OK; clearing the selection does not disable it
        // again.
        XMLTableList.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (XMLTableList.getSelectedValuesList().size() > 0)
                    OKButton.setEnabled(true);

            }
        });

        generateTablesXmlFromButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });

        // The "..." button opens the file chooser in nextButtonPressed.
        nextButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e) {
                nextButtonPressed();
            }
        });


        //OKButton-Listener: things you have to do when OKButton is pressed

        OKButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {

                // After an Access export the OK button reads "Close", and pressing it only closes
                // the dialog.
                if (OKButton.getText().equals("Close"))
                {
                    //if user pressed Button "close" after Export
                    dispose();
                } else
                {

                    //OKButton has 5 states (0-4) to controll TABPane

                    //state 0
                    if (CurrentTabState == 0)
                    {
                        //User selected a Type of Export and Tells programm to choose a file

                        state0();

                    //state 1
                    } else if (CurrentTabState == 1)
                    {
                        //User choose file

                        state1();
                    //state two
                    } else if (CurrentTabState == 2 && (iSel == CSV || iSel == DBF || iSel == MSD || iSel == BIN || iSel == XLS || iSel == XLSX))
                    {
                        // Only CSV, DBF, MSD, BIN, XLS and XLSX reach this branch; CSV goes to the
                        // separator page and the rest to the table list.
                        if (iSel < 0)
                            return;

                        if (iSel == CSV) {
                            //   User selected a Type of Export (CSV)  and  wants to choose a file
                            //  User choose a way how the file should be displayed
                            backButton.setVisible(true);
                            // The separator page replaces the table list for CSV, and state 3 then
                            // leads to the export page.
                            TABPane.removeAll();
                            TABPane.add(PaneCSVSeperator);
                            TABPane.setTitleAt(0, "Set Export Options for CSV Format");

                            //state 2 finished -> swich to state 3
                            CurrentTabState = 3;
                            OKButton.setText("Next");
                        }
                else {
                            //   User selected a Type of Export (DBF)  and  wants to choose a file

                            setTableSelectionPane();
                        }
                        //state three
                    }

                    else if ((CurrentTabState == 2) && (iSel == HTML || iSel == GAMS || iSel == TABF || iSel == TXT)
                            || (CurrentTabState == 3) && (iSel == DBF || iSel == XLS || iSel == XLSX
                            || iSel == BIN || iSel == MSD || iSel == CSV ))

                    {
                        //  User choose a way how the file should be displayed

                        if (iSel == MSD) {
                            // An Access file is not opened in an editor afterwards, so the check
                            // box is hidden for that format.
                            openFileInEditorCheckBox.setVisible(false);
                        }
                else
                        {
                            openFileInEditorCheckBox.setVisible(true);
                        }
                        backButton.setVisible(true);
                        TABPane.removeAll();
                        TABPane.add(Pane3);

                        // For DBF the column combo box is refilled each time with list output at
                        // index 0 and then one entry per data dimension, matching the meaning of
                        // iColItem.
                        if (iSel == DBF)
                        {
                            dbf_text.setVisible(true);
                            dbf_combo_column.setVisible(true);
                            dbf_combo_column.removeAllItems();
                            dbf_combo_column.addItem("List output - no data dimension in columns");
                            for (int iDim = 0; iDim < myAgpDataView.getAgpDataCube().getNDim(); iDim++)
                            {
                                dbf_combo_column.addItem(myAgpDataView.getAgpDataCube().getTextDataDim(iDim));
                            }
                        }
                        TABPane.setTitleAt(0, "Start Export");
                        // The OK button now reads "Start" and the next press runs state4.
                        OKButton.setText("Start");


                        //switch to state 4

                        CurrentTabState = 4;
                        OKButton.setMnemonic('S');

                    //state four
                    } else if (CurrentTabState == 4)
                    {
                        //User selected a Type of Export and a way how files should be displayed
                        //  Exporting selection to choosen file

                        state4();

                    }

                }
            }

        });

        // Steps back one page: from state 1 to the format page, from 2 to the file page, from 3 to
        // the file page for Access or the dimension page otherwise, and from 4 to the page named
        // below.
        backButton.addActionListener(new ActionListener() {
                                         public void actionPerformed(ActionEvent e) {

                                             // Without a chosen format there is no page to return
                                             // to.
                                             if (iSel < 0)
                                                 return;
                                             TABPane.removeAll();
                                             if (CurrentTabState == 1) {
                                                 backButton.setVisible(false);
                                                 TABPane.add(Pane1);
                                                 TABPane.setTitleAt(0, "Select Type of Export");
                                                CurrentTabState = 0;
                                                 OKButton.setText("Next");
                                             } else if (CurrentTabState == 2) {
                                                 setFileSelectionPane();
                                             } else if (CurrentTabState == 3) {
                                                 if (iSel == MSD) {
                                                     setFileSelectionPane();
                                                 }
                            else
                                {
                                                     setExportDimensionPane();
                                                 }
                                             } else if (CurrentTabState == 4) {
                                                 // HTML, GAMS, TABF, TXT and BIN go back to the
                                                 // dimension page; the other formats reaching
                                                 // state 4 return to table selection.
                                                 if (iSel == HTML || iSel == GAMS || iSel == TABF || iSel == TXT || iSel == BIN) {
                                                     setExportDimensionPane();
                                                 }
                                                else
                                                {
                                                     setTableSelectionPane();
                                                 }
                                             }

                                         }
                                     }

        );

        // The flag is read by the caller through getOpenFile after the dialog closes.
        openFileInEditorCheckBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Wenn ausgewaehlt -> open file
                if (openFileInEditorCheckBox.isSelected()) {
                    OpenafterExport = true;
                } else {
                    OpenafterExport = false;
                }
            }
        });


        // Every change in the separator combo box is copied to CloseSep at once.
        seperatorComboBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                setCloseSep((String) seperatorComboBox.getSelectedItem());
            }
        });


        //Set MyAgpDataView and MyOwner
        FrmExport.myAgpDataView = myAgpDataView;
        // Stored in the static fields that CreateSelectBox and computeItemsToExports read.
        FrmExport.owner = owner;
        Start(1);


    }


    /**
     * With state 1 it shows the format page as state 0 with OK enabled and defaults iSel to the
     * first format. In every case it computes the item count, lays out the dialog and shows it,
     * which blocks because the dialog is modal.
     */
    void Start(int state)
    {
    	
    	if (state == 1)
        {
        	backButton.setVisible(false);
            TABPane.removeAll();
            TABPane.add(Pane1); //add Pane1 to TABPane
            TABPane.setTitleAt(0, "Select Type of Export");
            CurrentTabState = 0;
            OKButton.setText("Next");
            OKButton.setEnabled(true);
            if(iSel == -1)
            	iSel = 0;
        }
    	
    	// Needs myAgpDataView to be set, since it reads the data cube directly.
    	computeItemsToExports();
        this.add(panel1);
        this.setMinimumSize(new Dimension (680, 500));
        this.setPreferredSize(new Dimension (680, 500));
        // The fixed location set next replaces the position centered on the owner.
        this.setLocationRelativeTo(owner);
        this.setLocation(new Point(200, 200));

        pack();
        setVisible(true);
    }

    //Allows you to choose between different tables you can export at once
    private void CreateTableList() {
        // Fills the table list from the table definitions of the data cube, keeping only tables
        // whose XMLTableState is 1, and restores the stored selection; without definitions the
        // list holds only "no table".
        AgpXMLTableDef[] xmlTables = null;

        if (myAgpDataView != null)
            if (myAgpDataView.getAgpDataCube().getAgpXMLTablesDef() != null) {
                xmlTables = myAgpDataView.getAgpDataCube().getAgpXMLTablesDef().getXMLTables();
            }

        if (xmlTables != null) {
            Vector<String> availableTables = new Vector<String>();
            // The "no table" placeholder is sorted together with the table names below.
            availableTables.add("no table"); // 0

            for (int iTable = 0; iTable < xmlTables.length; iTable++) {
                // The state array is indexed in the same order as the table definitions.
                if (myAgpDataView.XMLTableState[iTable] == 1) {
                    //"Theme : tablename"
                    if (!xmlTables[iTable].getBlank("Theme").isEmpty()) {
                        availableTables.add(xmlTables[iTable].get("Theme")+" : "+xmlTables[iTable].get("Name"));
                    }
                    else
                        availableTables.add(xmlTables[iTable].get("Name"));
                }
            }

            Collections.sort(availableTables);
            XMLTableList.setListData(availableTables.toArray(new String[0]));
            
            // The stored selection is the semicolon-joined list written by getSelectedTableNames,
            // e.g. "Prices : Table1;Costs;".
            String selectedTables = propertyProvider.getProperty("Export_to_file.selectedTables");
            
            if(selectedTables != null)
            {
            

            // One slot per list entry, so no more indices can be restored than the list has
            // entries; unused slots keep -1.
            int[] sels = new int[availableTables.size()];
            
            for(int iPos = 0; iPos < sels.length; iPos++)
            {
            	sels[iPos] = -1; // not selected
            }
            
            // parse the stored selection
            String[] tokens = selectedTables.split(";");
            int ipos = 0;
            // Each stored name is looked up by exact text; a name no longer in the list yields -1
            // from indexOf. A trailing ";" adds no extra token because split drops trailing empty
            // strings.
            for(String tok: tokens)
            {
            	if (ipos >= sels.length)
            		break;
            	// find index of tablename ...
            	sels[ipos++] = availableTables.indexOf(tok); // note that every table name must be unique ...
            }
            
            // The list is scrolled so the first selected entry is visible.
            XMLTableList.setSelectedIndices(sels);
            XMLTableList.ensureIndexIsVisible(XMLTableList.getSelectedIndex());
            
            if (XMLTableList.getSelectedValuesList().size() > 0)
                OKButton.setEnabled(true);
            }
        }
        else {
            String Items[] = new String[1];
            Items[0] = "no table";
            XMLTableList.setListData(Items);
        }
    }


    /**
     * Builds one row for each viewport dimension from index 5 up whose merged count is positive,
     * each with a label and a "Select" button. Returns null when no data view is set.
     */
    @SuppressWarnings("serial")
	protected Panel CreateSelectBox()
    {
        Frame myOwner = owner;
        if (myAgpDataView != null) {
            AgpDataCube ADC = myAgpDataView.getAgpDataCube();

            int nBox = 0;
            // The first pass only counts the rows so the grid can be sized to one column of nBox
            // rows.
            for (int viewDim = 5; viewDim < ADC.getNViewportDim(); viewDim++) {
                if (ADC.getNMerged(viewDim) > 0) {
                    nBox++;
                }
            }
            Panel pp = new Panel(new GridLayout(nBox, 1));


            for (int viewDim = 5; viewDim < ADC.getNViewportDim(); viewDim++)
            {

                if (ADC.getNMerged(viewDim) > 0) {
                    JPanel JP = new JPanel();
                    JLabel JL = new JLabel("Export selection for " + ADC.getTextViewDim(viewDim));
                    JL.setPreferredSize(new Dimension(260, 30));
                    JL.setMaximumSize(new Dimension(260, 30));
                    JL.setMinimumSize(new Dimension(260, 30));
                    JP.add(JL);


                    // add a button
                    JButton selButton = new JButton("Select");
                    // Copies of the loop variable and the view, so each button's listener works on
                    // its own dimension.
                    final int myDim = viewDim;
                    final AgpDataView myAgpDataView1 = myAgpDataView;

                    selButton.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            // The selection is first reset to every index of the dimension, 0 to
                            // full length minus 1, and that list is passed to the selection
                            // dialog.
                            AgpDataCube ADC = myAgpDataView1.getAgpDataCube();
                            //reset selection
                            ADC.setSelItems(new ArrayList<Integer>(ADC.getFullLengthOfViewDim(myDim)), myDim);

                            //add numbers
                            for (int ipos = 0; ipos < ADC.getFullLengthOfViewDim(myDim); ipos++)
                                ADC.getSelItems(myDim).add(ipos);

                            AgpCodeSel codeSel =  new AgpCodeSel(myOwner, "Selection dialog",myAgpDataView1 , myDim, ADC.getSelItems(myDim));

                            codeSel.getSelectedIndices();

                            // The item count on the export page is updated after each selection
                            // change.
                            computeItemsToExports();
                        }

                    });
                    JP.add(selButton);

                    pp.add(JP);

                }
            }

            return pp;
        } else
            return null;
    }

    /**
     * Shows the item count on the export page as the product of dimension lengths. Dimensions 0 to
     * 4 use their lengths without hidden items and skip zero lengths; dimensions 5 and up use the
     * selected length when a selection exists, otherwise the full length when it is non-zero. E.g.
     * lengths 3, 0, 4 in the first dimensions, a selection of 2 in dimension 5 and a full length
     * of 10 in dimension 6 give 3*4*2*10 = 240.
     */
    void computeItemsToExports()
    {
        //Compute number of items which can be exported
        AgpDataCube ADC = myAgpDataView.getAgpDataCube();

        // The lengths are computed without hidden items for the count and recomputed in the normal
        // way afterwards, so the cube ends in its usual state.
        ADC.computeViewDimLensWithoutHide();
        Integer nItems = 1;
        for (int viewDim = 0; viewDim < 5; viewDim++) {
            if (ADC.getViewDimLen(viewDim) != 0) {
                nItems = nItems * ADC.getViewDimLen(viewDim);
            }
        }
        for (int viewDim = 5; viewDim < ADC.getNViewportDim(); viewDim++) {
            if (ADC.getSelItems(viewDim) != null) {
                nItems = nItems * ADC.getViewDimLen(viewDim);
            } else if (ADC.getFullLengthOfViewDim(viewDim) != 0) {
                nItems = nItems * ADC.getFullLengthOfViewDim(viewDim);
            }
        }
        ADC.computeViewDimLens();

        MaximalNumber.setText(nItems.toString());
    }

    /**
     * Read by the caller after the dialog closes; 1 also covers a dialog closed before any export.
     */
    public int getRC() {
        return RC;
    }

    /**
     * Returns the selected list entries as shown, including a "Theme : " prefix, and saves them
     * joined with ";" (each followed by one) as "Export_to_file.selectedTables"; with no selection
     * the stored string is empty.
     */
    public String[] getSelectedTableNames()
    {
    	List<String> sels = XMLTableList.getSelectedValuesList();
    	
    	String selString = "";
    	for(Object o : sels)
    	{
    		selString += o + ";";
    	}
    	
    	propertyProvider.setProperty("Export_to_file.selectedTables", selString);
    	
        return XMLTableList.getSelectedValuesList().toArray(new String[0]);
    }

    public String getFile() {
        return JTextArea_FileNameforExport.getText();
    }

    public int getFormat() {
        return iSel;
    }

    public boolean getOpenFile() {
        return OpenafterExport;
    }

    public void setOpenFile(boolean va) {
        OpenafterExport = va;
    }

    private void createUIComponents()
    {

    }

    public String getCloseSep() {
        return CloseSep;
    }

    public void setCloseSep(String s) {
        CloseSep = s;
    }

    /**
     * Shared by all format radio buttons: finds the index of the clicked button's label in
     * formats, stores the label as a property, enables OK and sets the static iSel to that index.
     */
    ActionListener formatListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            String des = ((JRadioButton) e.getSource()).getText();
            int iPos = 0;
            for (String format : formats)
            {
                if (des.equals(format))
                {
                	propertyProvider.setProperty("Export_to_file.format", format);
                    OKButton.setEnabled(true);
                    FrmExport.iSel = iPos;
                    break;
                }
                iPos++;
            }
        }
    };

    /**
     * Builds every panel and control of the dialog. It needs propertyProvider to be set because it
     * preselects the stored format and checks the stored file. The tabs added here are later
     * replaced one at a time by the state methods.
     */
    private void setupUI() {
        panel1 = new JPanel();
        panel1.setLayout(new FormLayout("left:10px:noGrow,fill:531px:grow,right:10px:noGrow", "top:6px:noGrow,center:p:grow,top:4dlu:noGrow,top:4dlu:noGrow,center:max(d;50px):noGrow,center:12px:noGrow"));
        panel1.setMaximumSize(new Dimension(560, 400));
        panel1.setMinimumSize(new Dimension(560, 400));
        panel1.setPreferredSize(new Dimension(560, 400));
        panel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-13395457)), "Export Data "));
        final CellConstraints cc = new CellConstraints();
        TABPane = new JTabbedPane();
        panel1.add(TABPane, cc.xy(2, 2, CellConstraints.DEFAULT, CellConstraints.FILL));
        Pane1 = new JPanel();
        Pane1.setLayout(new FormLayout("fill:4px:noGrow,left:10dlu:noGrow,fill:400px:noGrow,left:4dlu:noGrow,fill:d:grow", "center:4px:noGrow,top:4dlu:noGrow,center:17px:noGrow,top:10dlu:noGrow,center:max(m;190px):noGrow,top:4dlu:noGrow,center:max(d;4px):noGrow"));
        TABPane.addTab("Select type of export format", Pane1);
        Pane1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(UIManager.getColor("Button.rolloverIndicator")), null));
        final JLabel label1 = new JLabel("Select the format of the file to export");
        Pane1.add(label1, cc.xy(3, 3));
        JPanel formatChoserPanel = new JPanel();
        formatChoserPanel.setLayout(new BorderLayout());
        Pane1.add(formatChoserPanel, cc.xy(3, 5));

        // Created before the format panel because it is added there first; adding it to panel2
        // further down moves it, since a Swing component has only one parent.
        OKButton = new JButton();

        final JRadioButton[] formatButtons = new JRadioButton[formats.length];
        ButtonGroup buttonGroup = new ButtonGroup();
        
        JPanel p = new JPanel();
        
        p.setLayout(new GridLayout(formats.length, 1));
        
        int iPos = 0;
        for(JRadioButton curButton : formatButtons)
        {
        	curButton = new JRadioButton(formats[iPos]);
        	curButton.addActionListener(formatListener);
        	
        	// The button whose label equals the stored format is selected and its index becomes
        	// iSel, so the last format is offered again.
        	if(propertyProvider.getProperty("Export_to_file.format") != null
        			&& propertyProvider.getProperty("Export_to_file.format").equals(curButton.getText()))
        	{
        		curButton.setSelected(true);
        		iSel = iPos;        		
        	}
        	
        	buttonGroup.add(curButton);
        	
        	p.add(curButton);
        	
        	iPos++;
        }
        
        formatChoserPanel.add(p, BorderLayout.CENTER);

        
        formatChoserPanel.add(OKButton, BorderLayout.SOUTH);

        generateTablesXmlFromButton = new JButton();
        generateTablesXmlFromButton.setText("generate Tables.xml from Scenario");
        generateTablesXmlFromButton.setMnemonic('F');
        generateTablesXmlFromButton.setDisplayedMnemonicIndex(20);
        generateTablesXmlFromButton.setVisible(false);

        Pane1.add(generateTablesXmlFromButton, cc.xy(3, 7));
        tabPaneFileSelection = new JPanel();
        tabPaneFileSelection.setLayout(new FormLayout("fill:max(d;4px):noGrow,left:4dlu:noGrow,fill:d:grow,left:4dlu:noGrow,fill:max(d;4px):noGrow", "center:max(d;10px):noGrow,top:4dlu:noGrow,center:max(d;4px):noGrow,top:4dlu:noGrow,center:max(d;4px):noGrow,top:4dlu:noGrow,center:d:noGrow,top:4dlu:noGrow,center:max(d;4px):noGrow,top:4dlu:noGrow,center:max(d;4px):noGrow,top:5dlu:noGrow,center:150px:noGrow"));
        TABPane.addTab("Set Options", tabPaneFileSelection);
        final JLabel label2 = new JLabel();
        label2.setMaximumSize(new Dimension(204, 14));
        label2.setMinimumSize(new Dimension(204, 14));
        label2.setPreferredSize(new Dimension(204, 14));
        label2.setText("Select the file to which you want to export");
        tabPaneFileSelection.add(label2, cc.xy(3, 7));
        JTextArea_FileNameforExport = new JTextField();
        JTextArea_FileNameforExport.setColumns(30);
        JTextArea_FileNameforExport.setHorizontalAlignment(SwingConstants.LEFT);
        JTextArea_FileNameforExport.setPreferredSize(new Dimension(246, 20));
        JTextArea_FileNameforExport.setText("");
        // After each key the text is checked with File.canWrite; only a writable path turns black
        // and is stored, while a path that does not exist yet shows red.
        JTextArea_FileNameforExport.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent keyEvent) {
                super.keyReleased(keyEvent);
                if (new File(JTextArea_FileNameforExport.getText()).canWrite()) {
                    JTextArea_FileNameforExport.setForeground(Color.black);
                    propertyProvider.setProperty("Export_to_file.file", JTextArea_FileNameforExport.getText());
                } else {
                    JTextArea_FileNameforExport.setForeground(Color.red);
                }
            }
        });
        tabPaneFileSelection.add(JTextArea_FileNameforExport, cc.xy(3, 9, CellConstraints.FILL, CellConstraints.FILL));
        nextButton = new JButton();
        nextButton.setText("...");
        tabPaneFileSelection.add(nextButton, cc.xy(3, 11, CellConstraints.RIGHT, CellConstraints.DEFAULT));
        final JLabel label3 = new JLabel();
        label3.setText("Type of file to export: ");
        tabPaneFileSelection.add(label3, cc.xy(3, 3));
        JLabel_FileType = new JLabel();
        JLabel_FileType.setText("Label");
        tabPaneFileSelection.add(JLabel_FileType, cc.xy(3, 5));
        CPanel = new JPanel();
        CPanel.setLayout(new FormLayout("fill:d:grow", "center:d:grow"));
        tabPaneFileSelection.add(CPanel, cc.xy(3, 13, CellConstraints.DEFAULT, CellConstraints.FILL));
        // These panels are added as tabs here so they exist; Start and the pane setters clear the
        // tab pane and show one of them at a time.
        Pane4 = new JPanel();
        Pane4.setLayout(new FormLayout("fill:d:grow", "center:d:grow"));
        TABPane.addTab("Untitled", Pane4);
        Pane5 = new JPanel();
        Pane5.setLayout(new BorderLayout());
        TABPane.addTab("Untitled", Pane5);
        final JScrollPane scrollPane1 = new JScrollPane();
        Pane5.add(scrollPane1, BorderLayout.CENTER);
        XMLTableList = new JList<String>();
        DefaultListModel<String> defaultListModel1 = new DefaultListModel<String>();
        XMLTableList.setModel(defaultListModel1);
        scrollPane1.setViewportView(XMLTableList);
        Pane3 = new JPanel();
        Pane3.setLayout(new FormLayout("fill:max(d;10px):noGrow,left:4dlu:noGrow,fill:max(d;4px):noGrow,left:21dlu:noGrow,fill:281px:grow,left:13dlu:noGrow,fill:max(d;4px):noGrow,left:4dlu:noGrow,fill:128px:noGrow,left:4dlu:noGrow,fill:max(d;10px):noGrow", "center:max(d;10px):noGrow,top:4dlu:noGrow,center:max(d;4px):noGrow,top:4dlu:noGrow,center:26px:noGrow,top:34dlu:noGrow,top:4dlu:noGrow,top:4dlu:noGrow,center:max(d;4px):noGrow,top:4dlu:noGrow,center:max(d;4px):noGrow,top:4dlu:noGrow,top:4dlu:noGrow,top:4dlu:noGrow,top:4dlu:noGrow"));
        TABPane.addTab("Export", Pane3);
        JLabelMaxNumber = new JLabel();
        JLabelMaxNumber.setMaximumSize(new Dimension(225, 14));
        JLabelMaxNumber.setMinimumSize(new Dimension(225, 14));
        JLabelMaxNumber.setPreferredSize(new Dimension(225, 14));
        JLabelMaxNumber.setText("Maximum number of non-zero items to export :");
        Pane3.add(JLabelMaxNumber, cc.xyw(4, 3, 2));
        openFileInEditorCheckBox = new JCheckBox();
        openFileInEditorCheckBox.setText("Open File in Editor after file was created");
        openFileInEditorCheckBox.setMnemonic('O');
        openFileInEditorCheckBox.setDisplayedMnemonicIndex(0);
        Pane3.add(openFileInEditorCheckBox, cc.xyw(4, 5, 2));
        infoexport = new JLabel();
        infoexport.setHorizontalAlignment(SwingConstants.LEFT);
        infoexport.setMaximumSize(new Dimension(100, 40));
        infoexport.setMinimumSize(new Dimension(100, 40));
        infoexport.setPreferredSize(new Dimension(100, 40));
        infoexport.setText("");
        infoexport.setVerticalAlignment(SwingConstants.TOP);
        infoexport.setVerticalTextPosition(SwingConstants.TOP);
        Pane3.add(infoexport, cc.xy(5, 6, CellConstraints.DEFAULT, CellConstraints.FILL));
        infoexport_2 = new JLabel();
        infoexport_2.setHorizontalAlignment(SwingConstants.LEFT);
        infoexport_2.setHorizontalTextPosition(SwingConstants.LEADING);
        infoexport_2.setMaximumSize(new Dimension(25, 16));
        infoexport_2.setMinimumSize(new Dimension(25, 16));
        infoexport_2.setPreferredSize(new Dimension(25, 16));
        infoexport_2.setText("");
        infoexport_2.setVerticalAlignment(SwingConstants.TOP);
        infoexport_2.setVerticalTextPosition(SwingConstants.TOP);
        Pane3.add(infoexport_2, cc.xy(9, 6, CellConstraints.FILL, CellConstraints.FILL));
        MaximalNumber = new JLabel();
        MaximalNumber.setMaximumSize(new Dimension(42, 14));
        MaximalNumber.setMinimumSize(new Dimension(42, 14));
        MaximalNumber.setPreferredSize(new Dimension(42, 14));
        // Placeholder text, replaced when Start calls computeItemsToExports.
        MaximalNumber.setText("2201100");
        Pane3.add(MaximalNumber, cc.xy(9, 3));
        dbf_text = new JLabel();
        dbf_text.setMaximumSize(new Dimension(225, 14));
        dbf_text.setMinimumSize(new Dimension(225, 14));
        dbf_text.setPreferredSize(new Dimension(225, 14));
        dbf_text.setText("Define column ");
        Pane3.add(dbf_text, cc.xyw(4, 9, 2));
        // Made visible here but hidden again in runAgpPrintDlg until the DBF export page.
        dbf_combo_column = new JComboBox<String>();
        dbf_combo_column.setVisible(true);
        Pane3.add(dbf_combo_column, cc.xyw(4, 11, 2));
        PaneCSVSeperator = new JPanel();
        PaneCSVSeperator.setLayout(new FormLayout("fill:max(d;10px):noGrow,left:4dlu:noGrow,fill:max(d;4px):noGrow,left:4dlu:noGrow,fill:max(d;4px):noGrow", "center:max(d;10px):noGrow,top:4dlu:noGrow,center:d:noGrow"));
        TABPane.addTab("Untitled", PaneCSVSeperator);
        final JLabel label4 = new JLabel();
        label4.setText("Seperator:");
        PaneCSVSeperator.add(label4, cc.xy(3, 3));
        seperatorComboBox = new JComboBox<String>();
        final DefaultComboBoxModel<String> defaultComboBoxModel1 = new DefaultComboBoxModel<String>();
        // Separator choices for CSV; the default CloseSep "," matches the first entry.
        defaultComboBoxModel1.addElement(",");
        defaultComboBoxModel1.addElement(";");
        defaultComboBoxModel1.addElement("<>");
        defaultComboBoxModel1.addElement("|");
        seperatorComboBox.setModel(defaultComboBoxModel1);
        seperatorComboBox.setToolTipText("Select the Seperator");
        PaneCSVSeperator.add(seperatorComboBox, cc.xy(5, 3));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new FormLayout("fill:max(d;4px):noGrow,left:4dlu:noGrow,fill:d:grow,left:4dlu:noGrow,fill:d:noGrow,left:4dlu:noGrow,fill:m:noGrow", "center:d:grow"));
        panel1.add(panel2, cc.xy(2, 5, CellConstraints.DEFAULT, CellConstraints.FILL));

        OKButton.setText("Next");
        OKButton.setMnemonic('N');
        OKButton.setDisplayedMnemonicIndex(0);
        // Column 7 is the right end of the button row, with Back in column 5 before it.
        panel2.add(OKButton, cc.xy(7, 1));
        backButton = new JButton();
        backButton.setText("Back");
        backButton.setMnemonic('B');
        backButton.setDisplayedMnemonicIndex(0);
        panel2.add(backButton, cc.xy(5, 1));
        dbf_text.setLabelFor(dbf_combo_column);
        label4.setLabelFor(seperatorComboBox);
        
        // A stored file decides whether OK starts enabled: an existing file must be writable, and
        // a missing one must be creatable, tested by creating and deleting it. Any IOException
        // disables OK.
        String fileName = propertyProvider.getProperty("Export_to_file.file");
        if (fileName != null) {
            JTextArea_FileNameforExport.setText(fileName);
            if (new File(fileName).exists()) {
                if (new File(fileName).canWrite()) {
                    OKButton.setEnabled(true);
                } else {
                    OKButton.setEnabled(false);
                }
            } else {
                try {
                    if (new File(fileName).createNewFile()) {
                        new File(fileName).delete();
                        OKButton.setEnabled(true);
                    } else {
                        OKButton.setEnabled(false);
                    }
                } catch (IOException e1) {
                    OKButton.setEnabled(false);
                }
            }
        }
        
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        // Returns the outer panel that Start adds to the dialog.
        return panel1;
    }
}
