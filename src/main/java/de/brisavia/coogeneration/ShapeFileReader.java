/*
 * Builds a Swing panel that turns up to six shapefiles into one coordinate geometry, stored in a
 * zip file, plus a GAMS test file written beside it. The field button reads only the first feature
 * of each file. That fills the id and name choices and counts the numeric attributes. The start
 * button then reads every feature, turns multipolygons, line strings and points into integer
 * AgpPolygon rings in scaled, y-negated coordinates, and groups them into regions by id. Files run
 * in slot order 0 to 5, and points and lines are kept only when they fall inside a ring already
 * stored, so polygon files must come first. Settings go through AgpCapriIniFile, and the region
 * tables, polygon list and point counter are instance state shared by every step.
 */
package de.brisavia.coogeneration;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.simplify.TopologyPreservingSimplifier;

import de.brisavia.GUIElements.AgpConsoleArea;
import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpGrayTitledBorder;
import de.brisavia.GUIElements.AgpJLabel;
import de.brisavia.GUIElements.AgpPushButton;
import de.brisavia.map.AgpGeometry;
import de.brisavia.map.AgpPolygon;
import de.brisavia.utils.AgpCapriIniFile;
import de.brisavia.utils.AgpExtFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Polygon;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.geotools.data.FeatureSource;
import org.geotools.data.FileDataStore;
import org.geotools.data.FileDataStoreFinder;
import org.geotools.feature.FeatureCollection;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class ShapeFileReader extends javax.swing.JPanel { 

	/**
	 * Number of valid entries in the coordinate arrays being built; storeLineString and the point
	 * branch set it, and storePolygon may add a closing point before resetting it to 0.
	 */
	private int countOfPnts = 0;
	/**
	 * Per-file coordinate multiplier parsed from the scale fields at start; nFile is static, so it
	 * already holds 6 when these instance arrays are created.
	 */
	private double[] scale = new double[nFile];
	/**
	 * Per-file fill-up mask used to pad short region ids; an empty mask leaves ids as read.
	 */
	private String[] mask = new String[nFile];
	private static final long serialVersionUID = 1L;
	private AgpCapriIniFile agpCapriIniFile;
	private AgpConsoleArea agpConsoleArea;

	/**
	 * Number of shapefile slots; every per-file array and the GUI rows are sized by it.
	 */
	private static int nFile = 6;
	private JTextArea[] shapeFileTxtLabel = new JTextArea[nFile];
	private AgpJLabel cooFileTxtLabel;
	private AgpJLabel cooFileNameLabel;
	private AgpPushButton cooFileButton;
	/**
	 * Per-file choice of the string field that supplies region ids, filled from the first
	 * feature's string properties.
	 */
	@SuppressWarnings("unchecked")
	private JComboBox<String>[] comboBoxIds = new JComboBox[nFile];
	/**
	 * Per-file choice of the string field that supplies region names, holding the same items as
	 * the id box.
	 */
	@SuppressWarnings("unchecked")
	private JComboBox<String>[] comboBoxNames =new JComboBox[nFile];
	/**
	 * Per-file count of numeric attributes in the first feature; -1 marks a file with none, which
	 * makes output write the region index instead of values.
	 */
	private int[] nNumberedFields = new int[nFile];

	private AgpPushButton testButton = new AgpPushButton("Get fields from cooFile");
	private AgpPushButton startButton = new AgpPushButton("Start coordinate generation");

	private JTextField[] scaleField = new JTextField[nFile];
	private JTextField[] maskField = new JTextField[nFile];
	/**
	 * False while getIDs reads field names only and true while startProcessing reads all records;
	 * processMyFile branches on it.
	 */
	private boolean getAllRecords;

	/**
	 * Lets the user pick a .shp for slot iFile, starting in the folder of the last stored path or
	 * else the working directory. An accepted existing file is written to the ini file and shown,
	 * and the slot's field list is dropped until getIDs rebuilds it.
	 */
	private void shapeFileDialog(int iFile) 
	{
		File dir = new File(".");
		if (agpCapriIniFile.getProperty("ShapeFileReader.shapefile" + iFile) != null)
			dir = new File(agpCapriIniFile.getProperty("ShapeFileReader.shapefile" + iFile)).getParentFile();

		JFileChooser chooser = new JFileChooser(dir);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		AgpExtFilter myExtFilter = new AgpExtFilter("shp");
		myExtFilter.setDescription("shp files");

		chooser.addChoosableFileFilter(myExtFilter);
		chooser.setDialogTitle("Choose the shape file to load");
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) 
		{
			String fileName = new String(chooser.getSelectedFile().getAbsolutePath());

			if (chooser.getSelectedFile().exists())
			{
				agpCapriIniFile.setProperty("ShapeFileReader.shapefile" + iFile, new File(fileName).getAbsolutePath());
				shapeFileTxtLabel[iFile].setText(new File(fileName).getAbsolutePath());
				fields[iFile] = null;
			}
			else
				JOptionPane.showMessageDialog(this,"Shape file must exist");
		}
	}

	/**
	 * Picks the output zip without requiring it to exist, since output creates it; a null start
	 * folder makes JFileChooser open in the user's default directory.
	 */
	private void cooFileDialog() 
	{
		File dir = null;
		if (agpCapriIniFile.getProperty("ShapeFileReader.coofile") != null)
			dir = new File(agpCapriIniFile.getProperty("ShapeFileReader.coofile")).getParentFile();

		JFileChooser chooser = new JFileChooser(dir);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		AgpExtFilter myExtFilter = new AgpExtFilter("zip");
		myExtFilter.setDescription("zip files comprising coordinates");

		chooser.addChoosableFileFilter(myExtFilter);
		chooser.setDialogTitle("Choose the zp file for the coordinates to generate");
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) 
		{
			String fileName = new String(chooser.getSelectedFile().getAbsolutePath());

			{
				agpCapriIniFile.setProperty("ShapeFileReader.coofile", new File(fileName).getAbsolutePath());
				cooFileTxtLabel.setText(new File(fileName).getAbsolutePath());
			}
		}
	}

	/**
	 * Each constructor builds the whole panel and adds it to the frame; this one loads settings
	 * from the given ini path and writes to the caller's console.
	 */
	public ShapeFileReader( JFrame frame, String iniFile, AgpConsoleArea agpConsoleArea)
	{
		this.agpCapriIniFile = new AgpCapriIniFile(iniFile);
		this.agpConsoleArea = agpConsoleArea;
		buildContentPanel(frame);
	}

	public ShapeFileReader( JFrame frame, AgpCapriIniFile ini)
	{
		this.agpCapriIniFile = ini;
		this.agpConsoleArea = new AgpConsoleArea();
		buildContentPanel(frame);
	}


	public ShapeFileReader( JFrame frame, String iniFile)
	{
		this.agpCapriIniFile = new AgpCapriIniFile(iniFile);
		this.agpConsoleArea = new AgpConsoleArea();
		buildContentPanel(frame);
	}

	/**
	 * Called when the window closes: offers to write the ini file only when the ini object reports
	 * new properties.
	 */
	private void checkForSaveDlg() {
		if (this.agpCapriIniFile.hasNewProperties()) {
			int ok = JOptionPane.showConfirmDialog(null, "Some settings have changed.\nDo you want to store them to the ini file?");
			if (ok == JOptionPane.YES_OPTION) {
				this.agpCapriIniFile.saveIniFile();
			}
		}
	}

	private void newLineOnConsole(String s)
	{
		agpConsoleArea.newLineOnConsole(s + "\n");
	}

	/**
	 * Builds one input row; the text area stays editable and processMyFile reads its text when
	 * created, so a typed path is used just like a chosen one.
	 */
	private JPanel buildShapeFilePanel(int iFile) {


		JPanel shapeFilePanel = new JPanel();

		AgpJLabel shapeFileNameLabel = new AgpJLabel("ShapeFile (input)");
		String fileName = agpCapriIniFile.getProperty("ShapeFileReader.shapefile" + iFile);
		if (fileName == null)
			fileName = " .. ";
		else if (fileName.isEmpty()) 
			fileName = " .. ";
		
		// Copy of the index for the anonymous listeners below.
		final int myFile = iFile;
		shapeFileTxtLabel[iFile] = new JTextArea(fileName);

		shapeFileTxtLabel[iFile].setBorder(BorderFactory.createLineBorder(Color.black));
		shapeFileTxtLabel[iFile].setPreferredSize(new Dimension(400, shapeFileTxtLabel[iFile].getPreferredSize().height));
		// Colors the path red while it does not name an existing regular file, checked on every
		// key release.
		shapeFileTxtLabel[iFile].addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent keyEvent) {
				super.keyReleased(keyEvent);
				if (new File(shapeFileTxtLabel[myFile].getText()).exists() && new File(shapeFileTxtLabel[myFile].getText()).isFile())
				{
					shapeFileTxtLabel[myFile].setForeground(Color.black);
				}
				else
				{
					shapeFileTxtLabel[myFile].setForeground(Color.red);
				}
			}
		});
		shapeFileTxtLabel[iFile].setBackground(Color.white);

		AgpPushButton shapeFileButton = new AgpPushButton("Set file");
		shapeFileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				shapeFileDialog(myFile);
			}
		});
		shapeFilePanel.add(shapeFileNameLabel);
		shapeFilePanel.add(shapeFileTxtLabel[iFile]);
		shapeFilePanel.add(shapeFileButton);

		return shapeFilePanel;
	}

	/**
	 * Builds one settings row: id and name choices (empty until getIDs), the coordinate scale
	 * defaulting to 1 and the id mask defaulting to empty, both prefilled from the ini file when
	 * present.
	 */
	private JPanel buildIdPanel(int iFile) 
	{
		JPanel IdPanel = new JPanel();

		IdPanel.add(new AgpJLabel("Id string"));
		comboBoxIds[iFile] = new JComboBox<String>();
		IdPanel.add(comboBoxIds[iFile]);

		IdPanel.add(new AgpJLabel("Name string"));
		comboBoxNames[iFile] = new JComboBox<String>();
		IdPanel.add(comboBoxNames[iFile]);
		
		AgpJLabel scaleLabel = new AgpJLabel("Scaling for coordinates");
		IdPanel.add(scaleLabel);
		scaleField[iFile] = new JTextField("1.");
		String v = agpCapriIniFile.getProperty("ShapeFileReader.scale"+iFile);
		if (v != null)
			scaleField[iFile].setText(v);
		scaleField[iFile].setPreferredSize(new Dimension(50, scaleField[iFile].getPreferredSize().height));
		IdPanel.add(scaleField[iFile]);

		AgpJLabel maskLabel = new AgpJLabel("Fill up mask for ids");
		IdPanel.add(maskLabel);
		mask[iFile] = new String("");

		v = agpCapriIniFile.getProperty("ShapeFileReader.mask"+iFile);
		if (v != null)
			mask[iFile] = v;
		maskField[iFile] = new JTextField(mask[iFile]);
		maskField[iFile].setPreferredSize(new Dimension(100, scaleField[iFile].getPreferredSize().height));
		IdPanel.add(maskField[iFile]);

		return IdPanel;
	}

	private JPanel topPanel = new JPanel();

	private JCheckBox simplifyBox = new JCheckBox("Simplify");
	private JCheckBox storeHoles = new JCheckBox("Store holes");
	private JCheckBox storeAreaAsScaler = new JCheckBox("Store area as scaler");
	private JTextField minimumSizeField;
	private double minimumSize;

	private HashMap<String, Integer> regIdsHT;
	private Vector<String> regIds;
	private Vector<String> regNames;
	/**
	 * Lays out the six input rows, the output row, the six settings rows plus one options row, the
	 * console and the two buttons, then adds the panel to the frame.
	 */
	private void buildContentPanel(JFrame frame) {

		setLayout(new BorderLayout());
		setBorder(new AgpGrayTitledBorder("Coo file generation from shape file"));
		setBackground(AgpGUIColors.creme);

		setPreferredSize(new Dimension(1000, 600));

		topPanel.setLayout(new BorderLayout());
		
		JPanel fileSelectionPanel = new JPanel();

		fileSelectionPanel.setLayout(new GridLayout(nFile, 1));

		for (int iFile = 0; iFile < nFile; iFile++) {

			fileSelectionPanel.add(buildShapeFilePanel(iFile));
		}
		topPanel.add(fileSelectionPanel, BorderLayout.NORTH);

		JPanel cooFilePanel = new JPanel();
		cooFileNameLabel = new AgpJLabel("Coordinate file (output)");
		String fileName = agpCapriIniFile.getProperty("ShapeFileReader.coofile");
		if (fileName == null)
			fileName = " .. ";
		else if (fileName.isEmpty()) 
			fileName = " .. ";
		cooFileTxtLabel = new AgpJLabel(fileName);

		cooFileTxtLabel.setBorder(BorderFactory.createLineBorder(Color.black));
		cooFileTxtLabel.setPreferredSize(new Dimension(400, cooFileTxtLabel.getPreferredSize().height));
		cooFileTxtLabel.setBackground(Color.white);

		cooFileButton = new AgpPushButton("Set file");
		cooFileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cooFileDialog( );
			}
		});
		cooFilePanel.add(cooFileNameLabel);
		cooFilePanel.add(cooFileTxtLabel);
		cooFilePanel.add(cooFileButton);

		topPanel.setBackground(AgpGUIColors.creme);

		topPanel.add(cooFilePanel, BorderLayout.CENTER) ;

		JPanel IdPanel = new JPanel();
		// One row per file plus the options row added below.
		IdPanel.setLayout(new GridLayout(nFile+1,1));
		for (int iFile = 0; iFile < nFile; iFile++) {
			IdPanel.add( buildIdPanel(iFile));	
		}

		JPanel JP = new JPanel();

		JP.add(simplifyBox);
		String s = agpCapriIniFile.getProperty("ShapeFileReader.simplify");
		if (s == null)
			s = "false";
		// Only the exact text true checks a box; a missing key counts as false.
		simplifyBox.setSelected(s.equals("true"));
		
		JP.add(storeHoles);
		s = agpCapriIniFile.getProperty("ShapeFileReader.storeholes");
		if (s == null)
			s = "false";
		storeHoles.setSelected(s.equals("true"));
		
		JP.add(storeAreaAsScaler);
		s = agpCapriIniFile.getProperty("ShapeFileReader.storeAreaAscaler");
		if (s == null)
			s = "false";
		storeAreaAsScaler.setSelected(s.equals("true"));
		
		
		JP.add(new AgpJLabel("Minimum size for polygon"));
		
		// Minimum polygon size compared against area / 1e6 times scale squared in processMyFile;
		// default 50.
		s = agpCapriIniFile.getProperty("ShapeFileReader.minimumPolygonSize");
		if (s == null)
			s = "50";
		minimumSizeField = new JTextField(s);
		JP.add(minimumSizeField);
		
		IdPanel.add(JP);

		topPanel.add(IdPanel, BorderLayout.SOUTH) ;

		add(topPanel,BorderLayout.NORTH);
		add(agpConsoleArea.getConsoleAreaScrollPane(), BorderLayout.CENTER); 
		agpConsoleArea.setVisible(true);

		JPanel buttonPanel = new JPanel();
		testButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				getIDs( );
			}
		});
		buttonPanel.add(testButton);
		startButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			{
				startProcessing( );
			}
		});

		buttonPanel.add(startButton);
		// Stays disabled until getIDs has run, because processing relies on the field lists and
		// numeric counts that getIDs sets up.
		startButton.setEnabled(false);
		add(buttonPanel, BorderLayout.SOUTH); 
		frame.add(this);

	}
	

	/**
	 * Runs the full conversion on the calling thread. It resets region and polygon state, parses
	 * the inputs and stores them in the ini file. It then reads each slot with a chosen id field
	 * in slot order, and finally sizes and fills an AgpGeometry and writes it. Any parse or read
	 * failure re-enables both buttons and stops before output.
	 */
	private void startProcessing( )
	{
		
		startButton.setEnabled(false);
		testButton.setEnabled(false);
		regIds = new Vector<String>();
		regNames = new Vector<String>();
		regIdsHT = new HashMap<String, Integer>();
		// Rings from all files collect here in reading order; later points and lines are tested
		// against those already present.
		myPolygons = new Vector<AgpPolygon>();
		this.nReg = 0;
		try {
			minimumSize = Double.parseDouble( minimumSizeField.getText());
		} catch (NumberFormatException e) {
			newLineOnConsole("Minimum size for polygon must be a number: " + minimumSizeField.getText());
			startButton.setEnabled(true);
			testButton.setEnabled(true);
			return;
		}
		agpCapriIniFile.setProperty("ShapeFileReader.minimumPolygonSize", minimumSizeField.getText() );
		
		agpCapriIniFile.setProperty("ShapeFileReader.simplify", new Boolean(simplifyBox.isSelected()).toString());
		agpCapriIniFile.setProperty("ShapeFileReader.storeholes", new Boolean(storeHoles.isSelected()).toString());
		agpCapriIniFile.setProperty("ShapeFileReader.storeAreaAscaler", new Boolean(storeAreaAsScaler.isSelected()).toString());
		for (int iFile = 0; iFile < nFile; iFile++) 
		{
			// Fresh numeric values per file, keyed by region index and filled by loadNumbers.
			numberedValues[iFile] = new HashMap<Integer, Double[]>( );
			try {
				scale[iFile]= Double.valueOf(scaleField[iFile].getText());
			} catch (NumberFormatException e) {
				newLineOnConsole("Scaling for coordinates must be a number: " + scaleField[iFile].getText());
				startButton.setEnabled(true);
				testButton.setEnabled(true);
				return;
			}
			agpCapriIniFile.setProperty("ShapeFileReader.scale" + iFile, scaleField[iFile].getText());

			if (comboBoxIds[iFile].getSelectedItem() != null)
				agpCapriIniFile.setProperty("ShapeFileReader.Id" + iFile, comboBoxIds[iFile].getSelectedItem().toString());

			if (comboBoxNames[iFile].getSelectedItem() != null)
				agpCapriIniFile.setProperty("ShapeFileReader.Name" + iFile, comboBoxNames[iFile].getSelectedItem().toString());
			mask[iFile]= maskField[iFile].getText();
			agpCapriIniFile.setProperty("ShapeFileReader.mask"+iFile, maskField[iFile].getText());
			agpCapriIniFile.setProperty("ShapeFileReader.shapefile" + iFile, shapeFileTxtLabel[iFile].getText());

			// Slots whose id box holds nothing, for instance because no fields were read for them,
			// are skipped.
			if (comboBoxIds[iFile].getSelectedItem() != null)
			{
				this.getAllRecords = true;

				processMyFile proc = new processMyFile(iFile, comboBoxIds[iFile].getSelectedItem().toString(), 
						comboBoxNames[iFile].getSelectedItem().toString());
				// doInBackground is called directly, so the file is read synchronously here rather
				// than on a worker thread; any result other than 0 aborts the whole run.
				if (proc.doInBackground() != 0) {
					newLineOnConsole("No coordinate file generated: " + shapeFileTxtLabel[iFile].getText() + " could not be processed");
					startButton.setEnabled(true);
					testButton.setEnabled(true);
					return;
				}
			}
		} 

		// Counts the points the geometry must hold: lines keep all their points, a single point
		// counts 1, a 5-point ring counts 2, and any other ring gets one extra, e.g. a 10-point
		// ring counts 11.
		int nPol = this.myPolygons.size();
		int nPnt = 0;
		for (int iPol = 0; iPol < nPol; iPol++) {
			int nPoints = this.myPolygons.get(iPol).getP().npoints;
			if ( this.myPolygons.get(iPol).isLineString() ) {
				nPnt += nPoints;
			}
			else {
				if (nPoints == 1)		// points
					nPnt += 1;
				else if (nPoints == 5)		// rectangle
					nPnt += 2;
				else
					nPnt += (nPoints+1);	// polygon
			}
		}

		// Sized from the region count, polygon count and point total computed above, before any
		// region or polygon is added.
		agpGeometry = new AgpGeometry(nReg, nPol, nPnt, 0, true, false);		
		for (int iReg = 0; iReg <nReg; iReg++) {
			agpGeometry.addRegion(regIds.get(iReg), regNames.get(iReg));
		}

		for (int iPol = 0; iPol < nPol; iPol++) {
			agpGeometry.addPolygon(this.myPolygons.get(iPol));
		}

		output(this.agpGeometry);
		startButton.setEnabled(true);
		testButton.setEnabled(true);

	}

	private int nReg = 0;

	/**
	 * Reads only the first feature of every slot to list its fields, then reselects the id and
	 * name fields stored in the ini file. A slot whose data store cannot be found keeps its boxes
	 * unchanged. The start button is enabled afterwards.
	 */
	private void getIDs( )
	{

		startButton.setEnabled(false);
		testButton.setEnabled(false);

		getAllRecords = false;
		for (int iFile = 0; iFile < nFile; iFile++) {
			// Reset so the field pass counts numeric attributes afresh.
			nNumberedFields[iFile] = 0;
			numberIds[iFile] = new Vector<String>();
			fields[iFile] = new Vector<String>();
			processMyFile proc = new processMyFile(iFile, null, null);
			proc.doInBackground();

			String v = agpCapriIniFile.getProperty("ShapeFileReader.Id"+iFile);
			if (v != null) {
				// A stored name that is not among the new items is ignored by the non-editable
				// combo box.
				comboBoxIds[iFile].setSelectedItem(v);
			}

			v = agpCapriIniFile.getProperty("ShapeFileReader.Name"+iFile);
			if (v != null) {
				comboBoxNames[iFile].setSelectedItem(v);
			}

		}
		startButton.setEnabled(true);
		testButton.setEnabled(true);
	}

	/**
	 * Wraps the first countOfPnts entries of the arrays into an AgpPolygon for region iReg and
	 * appends it to myPolygons. When a ring's last point differs from its first, the first point
	 * is appended in the spare slot the callers allocate, e.g. 4 open points become 5.
	 */
	private void storePolygon(int iReg, String regId, String regName, int[] xPoints, int[] yPoints, float scale, boolean isPolygon) {
		

		// Diagnostic console line for region ids starting with LSO.
		if (regId.startsWith("LSO"))
			newLineOnConsole("store polygon " + regId + " " + iReg + " " + " " + countOfPnts+ " " + xPoints[0] + " " + yPoints[0] + " " + scale);
		if (countOfPnts > 1  && isPolygon && (xPoints[0] != xPoints[countOfPnts-1] || yPoints[0] != yPoints[countOfPnts-1]) ) {
			xPoints[countOfPnts] = xPoints[0];
			yPoints[countOfPnts] = yPoints[0];
			countOfPnts++;
		}
		Polygon p = new Polygon( xPoints, yPoints, countOfPnts);
		// a scaler of 127 marks a hole
		boolean isHole = (scale == 127f);
		// The hole marker becomes NaN, so holes carry no scaler value.
		if (scale == 127f)
			scale = Float.NaN;
		AgpPolygon p1 = new AgpPolygon(p, iReg, scale, isPolygon, isHole );
		
		myPolygons.add(p1);
		// Leaves the shared counter at 0 for the next shape.
		countOfPnts = 0;

	}

	private AgpGeometry agpGeometry = null;

	/**
	 * Writes g into a single zip entry named test and reloads the file through g.load to check it.
	 * It then writes a GAMS file beside it listing regions, numeric attributes and per-polygon
	 * centroids and areas. Without an output path it returns before writing; IO errors are printed
	 * and Done is still reported.
	 */
	private void output(AgpGeometry g)
	{

		g.setHasScalers(true);
		String fileName = agpCapriIniFile.getProperty("ShapeFileReader.coofile");
		if (fileName == null) {
			newLineOnConsole("No coordinate file chosen\n");
			return;
		}

		newLineOnConsole("Generate CAPRI geometry " + fileName +"\n");
		try {
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(fileName));
			zip.setLevel(Deflater.BEST_COMPRESSION);
			ZipEntry ze = new ZipEntry("test");
			zip.putNextEntry(ze);
			DataOutputStream bw = new DataOutputStream(new BufferedOutputStream(zip)) ;
			g.output(bw);
			// Closing the data stream also closes the zip stream, which finishes the archive
			// before it is reloaded.
			bw.close( );
			newLineOnConsole("CAPRI geometry generated\n" );
			if (g.load( fileName, null) != 0)
			{
				newLineOnConsole("Error loading CAPRI geometry\n" );
				return;
			}

			newLineOnConsole("CAPRI geometry loaded\n" );

			// A '.' in the coo file name is replaced along with everything after it by ".gms";
			// a name without one gets ".gms" appended.
			int indexExt = fileName.lastIndexOf('.');
			if (indexExt < 0)
				indexExt = fileName.length();
			String gmsFileName = fileName.substring(0, indexExt)+".gms";
			newLineOnConsole("Generate gams file for test purposes " + gmsFileName +"\n");

			BufferedWriter fw = new BufferedWriter( new FileWriter(gmsFileName));
			// Set r lists each region id once; rr pairs each id with its name.
			fw.write("SET r / \n");
			for (int iReg = 0; iReg < g.getnReg(); iReg++) {
				fw.write(" \"" + g.getRegId(iReg) + "\"\n");
			}
			fw.write(" / \n");
			fw.write("SET rr / \n");
			for (int iReg = 0; iReg < g.getnReg(); iReg++) {
				fw.write(" \"" + g.getRegId(iReg) + "\" \"" + g.getRegName(iReg) + "\"\n");
			}
			fw.write(" / \n");

			// For files marked -1, TEST holds the region index; for files with numeric fields it
			// holds each value recorded by loadNumbers. Files with a count of 0 add nothing, and
			// regions without values are skipped.
			fw.write("PARAMETER TEST / \n");
			for (int iFile = 0; iFile < nFile; iFile++) {
				for (int iReg = 0; iReg < g.getnReg(); iReg++) {
					if (nNumberedFields[iFile] == -1) 
						fw.write(" \"" + g.getRegId(iReg) +  "\".\"" + iFile + "\" " + iReg+ " \n");
					else if (nNumberedFields[iFile] > 0) 
					{
						for (int iField = 0; iField < nNumberedFields[iFile]; iField++) {
							Double[] curValues = numberedValues[iFile].get(iReg);
							if (curValues != null) 						
								fw.write(" \"" + g.getRegId(iReg) +  "\".\"" + numberIds[iFile].get(iField) + "\" " + curValues[iField].doubleValue()+ " \n");
						}
					} 
				}
			}
			fw.write(" /;\n");
			// Polygon labels run from Pol0 to Pol(n-1), e.g. Pol0*Pol9 for 10 polygons.
			fw.write("SET pol /Pol0*Pol" + (g.getnPol()-1) + "/\n");
			fw.write("Set pol_r(pol,*) / \n");

			for (int iPol = 0; iPol < g.getnPol(); iPol++) {
				int iReg = g.getRegion( iPol);
				String regId = g.getRegId(iReg) ;
				fw.write(" Pol" + iPol+ ".\"" + regId + "\"\n");
			}
			fw.write(" /;\n");

			// Centroids for every polygon; the area only for rings, not for line strings.
			fw.write("PARAMETER geom(Pol,*,*) / \n");
			for (int iPol = 0; iPol < g.getnPol(); iPol++) {
				int iReg = g.getRegion( iPol);
				String regId = g.getRegId(iReg) ;
				float centerX = g.getCentroidX(iPol);
				float centerY = g.getCentroidY(iPol);
				float area = g.getArea( iPol);
				fw.write(" Pol" + iPol + ".\"" + regId + "\"" + ".centerX " + centerX  + " \n");
				fw.write(" Pol" + iPol + ".\"" + regId + "\"" + ".centerY " + centerY  + " \n");
				if (!g.isLineString(iPol))
					fw.write(" Pol" + iPol+ ".\"" + regId + "\"" + ".area " + area + " \n");

			}
			fw.write(" /;\n");
			// The appended GAMS code adds tiny random noise to areas, marks the largest polygon of
			// each region, computes distances between regions from those polygons' centroids, and
			// unloads TEST to test.gdx.
			fw.write("  geom(pol,r,\"area\") $ geom(pol,r,\"area\") = geom(pol,r,\"area\") + uniform(0,0.0001);\n");
			fw.write("  set polMax_r(pol,r);\n");
			fw.write("  alias(pol,pol1);\n");
			fw.write("  polMax_r(pol,r) $ (( geom(pol,r,\"area\") eq smax( pol_r(pol1,r), geom(pol1,r,\"area\"))) $ geom(pol,r,\"area\")  $ pol_r(pol,r)) = YES;\n");
			fw.write("  parameter p_dist(r,r);\n");
			fw.write("  alias(r,r1);\n");
			fw.write("  p_dist(r,r1) $ ( sum(polMax_r(pol,r1),1) $ sum(polMax_r(pol,r),1))\n ");
			fw.write("       =  sqrt(  sqr( sum(polMax_r(pol,r), geom(pol,r,\"centerX\")) - sum(polMax_r(pol,r1), geom(pol,r1,\"centerX\")) )\n");
			fw.write("               + sqr( sum(polMax_r(pol,r), geom(pol,r,\"centerY\")) - sum(polMax_r(pol,r1), geom(pol,r1,\"centerY\")) ) );\n");
			fw.write("  display p_dist;\n");
			fw.write(" execute_unload 'test.gdx' TEST;\n");
			fw.flush();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		newLineOnConsole("Done\n");
	}

	/**
	 * Per-file numeric attribute values keyed by region index; created in startProcessing.
	 */
	private HashMap<Integer, Double[]>[] numberedValues = new HashMap[nFile];
	/**
	 * Per-file names of string attributes from the first feature, offered as id and name choices.
	 */
	private Vector<String>[] fields = new Vector[nFile];
	/**
	 * Per-file names of numeric attributes in property order; positions match the value arrays
	 * built by loadNumbers.
	 */
	private Vector<String>[] numberIds = new Vector[nFile];

	private Vector<AgpPolygon> myPolygons;

	/**
	 * Reads one shapefile slot: with getAllRecords false it inspects only the first feature, and
	 * with it true it turns every feature into rings. The path text is captured at construction.
	 */
	protected class processMyFile extends SwingWorker<Integer, Integer> {

		private String fileName;
		private String idKey;
		private String nameKey;
		private int iFile;

		public processMyFile(int iFile, String idKey, String nameKey) {
			this.iFile = iFile;
			this.fileName = shapeFileTxtLabel[iFile].getText( );
			this.idKey = idKey;
			this.nameKey = nameKey;
		}

		/**
		 * Returns 0 on success and -1 when no data store is found or reading fails. Each type name
		 * of the store is read in turn with its own iterator, which is closed afterwards. The
		 * store is disposed in every case.
		 */
		public Integer doInBackground() {
			File file = new File(fileName);
			FileDataStore dataStore = null;
			int nElem = 0;
			int nOriPol;
			int nUsedPol;
			try {
				dataStore = FileDataStoreFinder.getDataStore(file);

				if (dataStore == null) {
					return -1;
				}

				String[] typeNames = dataStore.getTypeNames();
				for (String typeName : typeNames) {
					FeatureSource<SimpleFeatureType, SimpleFeature> source = dataStore.getFeatureSource(typeName);
					FeatureCollection<SimpleFeatureType, SimpleFeature> collection = source.getFeatures();

					Iterator<SimpleFeature> iterator = collection.iterator();

					nElem = 0;
					nOriPol = 0;
					nUsedPol = 0;

					try {
						// In the field pass only the first feature is taken, and the return inside
						// the branch below ends the method there.
						while (iterator.hasNext() && (getAllRecords || nElem == 0)) {
							SimpleFeature feature = iterator.next();

							// first pass only collects the field names
							if (nElem == 0 && !getAllRecords ) {
								for (Property o : feature.getProperties()) {
									if (o.getValue() instanceof String)
										fields[iFile].add(o.getName().toString());
									else if (o.getValue() instanceof Number) {
										nNumberedFields[iFile]++;
										numberIds[iFile].add(o.getName().toString());
									}
									newLineOnConsole(o.getName().toString()+" "+o.getValue()+" "+nNumberedFields[iFile] +"\n");
								}
								if (nNumberedFields[iFile]== 0)
									nNumberedFields[iFile] = -1;
								// Both boxes are refilled with the same string fields.
								comboBoxIds[iFile].removeAllItems( );
								comboBoxNames[iFile].removeAllItems( );
								Enumeration<String> ids = fields[iFile].elements();
								while (ids.hasMoreElements( )) 
								{
									String cur = ids.nextElement();
									comboBoxIds[iFile].addItem(cur);
									comboBoxNames[iFile].addItem(cur);
								}
								
								return 0;
							}

							nElem++;

							Object geom = feature.getDefaultGeometry();

							if  ( (geom instanceof  MultiPolygon || geom instanceof Point || geom instanceof MultiLineString)
									&& getAllRecords) 
							{

								// The region id comes from the chosen id field, and a null or
								// empty value becomes a blank. Line and point features get a
								// suffix, so their regions get keys distinct from polygon regions
								// with the same id.
								Object val = feature.getProperty(idKey).getValue();
								String regId;
								if (val == null)
									regId = " ";
								else
									regId = val.toString( );
								if (regId.isEmpty())
									regId = " ";
								if (geom instanceof MultiLineString)
									regId = regId + "_";
								else if (geom instanceof Point)
									regId = regId + " ";

								String regName = feature.getProperty(nameKey).getValue().toString();

								// The mask pads shorter ids with its remaining characters, e.g. id
								// AT1 with mask AT000 becomes AT100; ids at least as long as the
								// mask are unchanged.
								if (!mask[iFile].isEmpty()) {
									int len = regId.length();
									if (len < mask[iFile].length())
										regId = regId + mask[iFile].substring(len);
								}

								// All ids starting with DEE are merged into one region.
								if (regId.startsWith("DEE"))
									regId = "DEE00000";
								// The first sight of an id creates a region with the next index
								// and that feature's name; later features with the same id reuse
								// it, and their names are ignored.
								Integer iReg = regIdsHT.get(regId);
								if (iReg == null) {
									iReg = nReg;
									regIdsHT.put(regId, iReg);
									regIds.add(regId);
									regNames.add(regName);
									nReg++;
								}

								if (geom instanceof MultiPolygon) 
								{
									// nOriPol counts multipolygon features, while nUsedPol counts
									// their parts that pass the size test.
									nOriPol++;

									MultiPolygon m1 = (MultiPolygon) geom;
									for (int iG = 0; iG < m1.getNumGeometries(); iG++) 
									{
										com.vividsolutions.jts.geom.Polygon m = (com.vividsolutions.jts.geom.Polygon) m1.getGeometryN(iG);
										// A part is kept when area / 1e6 times scale squared
										// exceeds minimumSize, e.g. an area of 60,000,000 at scale
										// 1 gives 60, which is kept against 50.
										if  (  ( m.getArea()/1e6 * scale[iFile] * scale[iFile]  >  minimumSize   ))
										{
											nUsedPol ++;
											if (simplifyBox.isSelected() )
												m = (  com.vividsolutions.jts.geom.Polygon) TopologyPreservingSimplifier.simplify(m, 2500./scale[iFile]);
											LineString LS = m.getExteriorRing();  
											if (storeAreaAsScaler.isSelected()  )
											{
												// With the area option the exterior ring carries its
												// scaled area as scaler; otherwise it carries NaN.
												float area = new Float( m.getArea() * scale[iFile] * scale[iFile]);
												storeLineString(LS, iReg, regId, regName, iFile, feature, true, area);
											}
											else 
												storeLineString(LS, iReg, regId, regName, iFile, feature, true, Float.NaN);
											if ( storeHoles.isSelected() )
											{
												for (int iHole = 0; iHole < m.getNumInteriorRing(); iHole++)
												{
													LS = m.getInteriorRingN(iHole);
													// Holes are stored as rings with the 127 marker,
													// which storePolygon turns into a hole flag.
													storeLineString(LS, iReg, regId, regName, iFile, feature, true, 127F);
												}
												
											}
										}

									}

								}
								else if (geom instanceof MultiLineString)
								{
									MultiLineString MS = (MultiLineString) geom;
									for (int iG = 0; iG < MS.getNumGeometries(); iG++) 
									{
										LineString LS = (LineString) MS.getGeometryN(iG);
										 // Lines are always simplified with tolerance 2500,
										 // regardless of the simplify box and the scale.
										 LS = (  LineString) TopologyPreservingSimplifier.simplify(LS, 2500.);
										 // scale line by the MAINDRAIN_ value
										 float scaler = (float) Math.max(1.0, Float.valueOf(feature.getProperty("MAINDRAIN_").getValue().toString()).floatValue( ) );  
										 // The scaler becomes max(1, MAINDRAIN_) / 1000, e.g. 5
										 // gives 0.005 and 0.3 gives 0.001.
										 scaler = scaler*0.001f;
										storeLineString(LS, iReg, regId, regName, iFile, feature, false, scaler);
									}
								}
								else if (geom instanceof Point) {
									Point p = (Point) geom;

									// A point becomes a one-entry ring; a count of 1 keeps
									// storePolygon from adding a closing point.
									countOfPnts = 1;
									int xPoints[] = new int[1];
									int yPoints[] = new int[1];
									// Uses the same scaled, y-negated integer space as the rings,
									// e.g. x 3.7 at scale 1 becomes 3 and y 52.5 becomes -52.
									xPoints[0] = (int) ( p.getCoordinate().x * scale[iFile]);
									yPoints[0] = (int) (-p.getCoordinate().y * scale[iFile]);

									boolean found = false;
									// The point is kept only if it falls inside a ring already
									// stored, tested in integer coordinates.
									for (AgpPolygon a : myPolygons) {
										if (!a.isLineString() && a.getP().contains(xPoints[0], yPoints[0])) {
											found = true;
											break;
										}
									}

									if (found) {

										// The POPULATION attribute becomes the point's scaler.
										Float size = Float.valueOf(feature.getProperty("POPULATION").getValue().toString());

										storePolygon(iReg, regId, regName, xPoints, yPoints, size, true);

									}

								}

							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						newLineOnConsole("Error reading " + fileName + " (id field " + idKey + ", name field " + nameKey + "): " + e);
						return -1;
					} finally {
						// The iterator is closed and counts are reported after success, failure
						// and the early return of the field pass alike.
						collection.close(iterator);
						if (nOriPol > 0 )
						{
							newLineOnConsole(nOriPol +" polygons read from " + fileName + " " + nUsedPol +" used, " + (nOriPol-nUsedPol) +" skipped for beeing too small.");
							
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			} finally {
				if (dataStore != null)
					dataStore.dispose();
			}

			return 0;
		}

	}

	/**
	 * Converts a JTS line string to scaled, y-negated integer arrays with one spare slot for a
	 * closing point, then stores it. Rings need more than 2 points and also record the feature's
	 * numeric values. Open lines need at least one point inside an existing ring.
	 */
	private void storeLineString(LineString LS, int iReg, String regId, String regName, int iFile, SimpleFeature feature, boolean isPolygon, float scaler) 
	{
		Coordinate[] cs = LS.getCoordinates();
		int nPoints = cs.length;
		int xPoints[] = new int[nPoints+1];
		int yPoints[] = new int[nPoints+1];
		// The shared counter is reset because storePolygon reads it as the array length.
		countOfPnts = 0;
		boolean found = false;
		if (isPolygon)
			found = true;
		for (int iPnt = 0; iPnt < nPoints; iPnt++) {
			xPoints[countOfPnts] = (int) ( cs[iPnt].x * scale[iFile]);
			yPoints[countOfPnts] = (int) (-cs[iPnt].y * scale[iFile]);

			// line strings are only kept if a point lies inside a stored polygon
			if (!found)
			{
				for (final AgpPolygon a : myPolygons) {
					if (!a.isLineString()  && a.getP().contains(xPoints[countOfPnts], yPoints[countOfPnts])) {
						found = true;
						break;
					}
				}
			}
			countOfPnts++;
		}
		if (isPolygon)
		{
			if (countOfPnts > 2 ) {
				storePolygon(iReg, regId, regName, xPoints, yPoints, scaler, true);
				loadNumbers(feature, iReg, iFile);
			}					
		}
		else {
			if (found) {
				storePolygon(iReg, regId, regName, xPoints, yPoints, scaler, false);
			}
		}


	}

	/**
	 * Copies the feature's numeric values in property order into an array sized by the
	 * first-feature count and files it under the region, replacing any earlier entry for that
	 * region. If the feature has no numeric values, the region index is stored at position 0
	 * instead.
	 */
	private void loadNumbers(SimpleFeature feature, int iReg, int iFile) {
		int iField = 0;
		if (nNumberedFields[iFile] <= 0)
			return;	
		Double[] curValues = new Double[nNumberedFields[iFile]];
		for (Property o : feature.getProperties()) {
			if (o.getValue() instanceof Number)
				curValues[iField++] = new Double(o.getValue().toString()) ;
		}
		if (iField == 0) 
			curValues[iField++] = new Double(iReg);

		this.numberedValues[iFile].put(iReg,curValues );
	}

	/**
	 * Starts the panel standalone, with an optional first argument giving the ini file path;
	 * closing the window offers to save changed settings and then exits.
	 */
	public static void main(String[] args) throws Exception {

		{
			try {

				UIManager.setLookAndFeel(
						UIManager.getSystemLookAndFeelClassName());
			} catch (Exception exc) {
				exc.printStackTrace();
				System.err.println("Error loading L&F: " + exc);
			}

			String iniFile = null;
			if (args.length> 0)
				iniFile = args[0];
			JFrame frame = new JFrame();
			Toolkit tk = Toolkit.getDefaultToolkit();
			Dimension screen = tk.getScreenSize();
			int fw = (int) screen.getWidth();
			int fh = (int) screen.getHeight();
			frame.setSize(fw,fh);

			final ShapeFileReader SFR = new ShapeFileReader(frame, iniFile );
			frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					SFR.checkForSaveDlg();
					System.exit(0);
				}
			});

			frame.pack();

			frame.setVisible(true);
		}
	}



}
