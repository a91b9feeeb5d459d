/*
 * Reads table definitions and code lists (regions, products, activities, selection groups and
 * dimensions 5 to 9) from an XML file into in-memory lists, offers lookups over them, and writes
 * them back as XML. A constructor picks the file and calls importXML, which runs a SAX parse
 * through the inner handler, and then setUpHashTable, which maps each item's key to its position.
 * The handler tracks element depth in the shared field nLevel: depth 2 starts tables or code-list
 * items, and depth 3 and 4 fill their attributes. While importXML runs, everything printed to
 * System.err is collected and shown in one dialog. export writes the themes, the tables and every
 * code list in a fixed order.
 */
package de.brisavia.xmlTables;

import de.brisavia.utils.AgpCapriIniFile;

import java.applet.Applet;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/**
 * XML table definitions
 */
public class AgpXMLTablesDef {
	/**
	 * Handed to every AgpXMLItem created during parsing; importXML clears it before each parse.
	 */
	private HashMap<String, String> properties = new HashMap<String, String>();
	/**
	 * Label key to position. getXString and getXPos search it by substring, and export writes it
	 * out; nothing in this class adds entries.
	 */
	private HashMap<String, Integer> xLabels = new HashMap<String, Integer>();
	private HashMap<String, Integer> yLabels = new HashMap<String, Integer>();
	/**
	 * Filled from depth-2 selgroup elements; unlike the other code lists, no key lookup is built
	 * for it.
	 */
	private ArrayList<AgpXMLItem> selgroup = new ArrayList<AgpXMLItem>();
	/**
	 * Index 0 holds the placeholder theme " " added by importXML; export skips that entry when
	 * writing the themes element.
	 */
	private ArrayList<String> themes = new ArrayList<String>();
	/**
	 * Maps a theme to its distinct subTheme values in first-seen order; storeSubTheme fills it.
	 */
	private HashMap<String, ArrayList<String>> subThemes = new HashMap<String, ArrayList<String>>();

	/**
	 * Built by setUpHashTable. The positions are counted in parse order and skip items without a
	 * key.
	 */
	private Hashtable<String, Integer> regionsHash;
	public Hashtable<String, Integer> getRegionsHash() {
		return regionsHash;
	}

	private ArrayList<AgpXMLItem> regions = new ArrayList<AgpXMLItem>();
	
	/**
	 * Writes one "key,name" line per region to longtexts.txt in the working directory. It goes
	 * through getRegions, so the regions come out sorted when sortCodes is set. A failure is
	 * printed and shown in a dialog.
	 */
	public void generateLongTextsTxt() {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter("longtexts.txt"))) {
			for (AgpXMLItem curReg : getRegions()) {
				bw.write(curReg.get("key") + "," + curReg.getName() + "\n");
			}
			bw.close();
		} catch (Exception e) {
			System.out.println(e);
			JOptionPane.showMessageDialog(null, "Could not write longtexts.txt: " + e);
		}
	}
	
	/**
	 * Sorts the shared list in place when sortCodes is set, so export and any caller holding the
	 * list see the sorted order afterwards. The product, activity and dim list getters below work
	 * the same way.
	 */
	public ArrayList<AgpXMLItem> getRegions() {
		if (sortCodes) {
			Collections.sort(regions);
		}
		return regions;
	}

	private Hashtable<String, Integer> productsHash;
	public Hashtable<String, Integer> getProductsHash() {
		return productsHash;
	}

	private ArrayList<AgpXMLItem> products = new ArrayList<AgpXMLItem>();
	public ArrayList<AgpXMLItem> getProducts() {
		if (sortCodes) {
			Collections.sort(products);
		}
		return products;
	}

	private ArrayList<AgpXMLItem> activities = new ArrayList<AgpXMLItem>();

	private Hashtable<String, Integer> activitiesHash;
	public Hashtable<String, Integer> getActivitiesHash() {
		return activitiesHash;
	}


	public ArrayList<AgpXMLItem> getActivities() {
		if (sortCodes) {
			Collections.sort(activities);
		}
		return activities;
	}

	/**
	 * Collects the distinct selection names of all activities in first-seen order, after a leading
	 * empty entry. For example, items with sels [A, B] and [B, C] give ["", A, B, C]. The region,
	 * product and dim getters below do the same over their own lists.
	 */
	public Vector<String> getActivitySels() {
		Vector<String> sels = new Vector<String>();
		sels.add("");
		for (AgpXMLItem item : getActivities()) {
			for (String sel : item.getSel()) {
				if (!sels.contains(sel)) {
					sels.add(sel);
				}
			}
		}
		return sels;
	}
	
	public Vector<String> getRegionSels() {
		Vector<String> sels = new Vector<String>();
		sels.add("");
		for (AgpXMLItem item : getRegions()) {
			for (String sel : item.getSel()) {
				if (!sels.contains(sel)) {
					sels.add(sel);
				}
			}
		}
		return sels;
	}
	
	public Vector<String> getProductSels() {
		Vector<String> sels = new Vector<String>();
		sels.add("");
		for (AgpXMLItem item : getProducts()) {
			for (String sel : item.getSel()) {
				if (!sels.contains(sel)) {
					sels.add(sel);
				}
			}
		}
		return sels;
	}
	
	public Vector<String> getDim5Sels() {
		Vector<String> sels = new Vector<String>();
		sels.add("");
		for (AgpXMLItem item : getDim5s()) {
			for (String sel : item.getSel()) {
				if (!sels.contains(sel)) {
					sels.add(sel);
				}
			}
		}
		return sels;
	}

	public Vector<String> getDim6Sels() {
		Vector<String> sels = new Vector<String>();
		sels.add("");
		for (AgpXMLItem item : getDim6s()) {
			for (String sel : item.getSel()) {
				if (!sels.contains(sel)) {
					sels.add(sel);
				}
			}
		}
		return sels;
	}
	
	public Vector<String> getDim7Sels() {
		Vector<String> sels = new Vector<String>();
		sels.add("");
		for (AgpXMLItem item : getDim7s()) {
			for (String sel : item.getSel()) {
				if (!sels.contains(sel)) {
					sels.add(sel);
				}
			}
		}
		return sels;
	}

	public Vector<String> getDim8Sels() {
		Vector<String> sels = new Vector<String>();
		sels.add("");
		for (AgpXMLItem item : getDim8s()) {
			for (String sel : item.getSel()) {
				if (!sels.contains(sel)) {
					sels.add(sel);
				}
			}
		}
		return sels;
	}
	
	public Vector<String> getDim9Sels() {
		Vector<String> sels = new Vector<String>();
		sels.add("");
		for (AgpXMLItem item : getDim9s()) {
			for (String sel : item.getSel()) {
				if (!sels.contains(sel)) {
					sels.add(sel);
				}
			}
		}
		return sels;
	}

	/**
	 * Items from depth-2 dim5 elements in document order; the dim6 to dim9 lists below are filled
	 * the same way from their own element names.
	 */
	private ArrayList<AgpXMLItem> dim5s = new ArrayList<AgpXMLItem>();

	private Hashtable<String, Integer> dim5sHash;
	public Hashtable<String, Integer> getDim5sHash() {
		return dim5sHash;
	}

	public ArrayList<AgpXMLItem> getDim5s() {
		if (sortCodes) {
			Collections.sort(dim5s);
		}
		return dim5s;
	}

	private ArrayList<AgpXMLItem> dim6s = new ArrayList<AgpXMLItem>();

	private Hashtable<String, Integer> dim6sHash;
	public Hashtable<String, Integer> getDim6sHash() {
		return dim6sHash;
	}

	public ArrayList<AgpXMLItem> getDim6s() {
		if (sortCodes) {
			Collections.sort(dim6s);
		}
		return dim6s;
	}

	private ArrayList<AgpXMLItem> dim7s = new ArrayList<AgpXMLItem>();
	
	private Hashtable<String, Integer> dim7sHash;
	public Hashtable<String, Integer> getDim7sHash() {
		return dim7sHash;
	}

	public ArrayList<AgpXMLItem> getDim7s() {
		if (sortCodes) {
			Collections.sort(dim7s);
		}
		return dim7s;
	}

	private ArrayList<AgpXMLItem> dim8s = new ArrayList<AgpXMLItem>();

	private Hashtable<String, Integer> dim8sHash;
	public Hashtable<String, Integer> getDim8sHash() {
		return dim8sHash;
	}

	public ArrayList<AgpXMLItem> getDim8s() {
		if (sortCodes) {
			Collections.sort(dim8s);
		}
		return dim8s;
	}

	private ArrayList<AgpXMLItem> dim9s = new ArrayList<AgpXMLItem>();
	
	private Hashtable<String, Integer> dim9sHash;
	public Hashtable<String, Integer> getDim9sHash() {
		return dim9sHash;
	}

	public ArrayList<AgpXMLItem> getDim9s() {
		if (sortCodes) {
			Collections.sort(dim9s);
		}
		return dim9s;
	}

	/**
	 * Table definitions in document order; importXML replaces the whole list with the handler's
	 * list.
	 */
	private ArrayList<AgpXMLTableDef> XMLTables = new ArrayList<AgpXMLTableDef>();

	/**
	 * Runs parallel to XMLTables; addTable and deleteTable change both lists together.
	 */
	private ArrayList<String> tableNames = new ArrayList<String>();

	/**
	 *  Gets the tableNames attribute of the AgpXMLTablesDef object
	 *
	 *@return    The tableNames value
	 */
	public String[] getTableNames() {
		if (tableNames != null) {
			return tableNames.toArray(new String[0]);
		} else {
			return null;
		}
	}

	public ArrayList<String> getThemes() {
		return themes;
	}
	
	public ArrayList<String> getSubThemes(String tableName) {
		return subThemes.get(tableName);
	}

	/**
	 * Ten slots. The ini-file constructor sets each slot to -1, while the other constructors leave
	 * them at 0.
	 */
	private int[] dims = new int[10];

	/**
	 *  Gets the dim attribute of the AgpXMLTablesDef object
	 *
	 *@param  abstractDim  The abstract dimension
	 *@return              The dim value
	 */
	public int getDim(int abstractDim) {
		// -2 is passed through without indexing. Any other value outside 0 to 9 throws
		// ArrayIndexOutOfBoundsException.
		if (abstractDim == -2)
			return -2;
		return dims[abstractDim];
	}

	/**
	 *  Sets the dim attribute of the AgpXMLTablesDef object
	 *
	 *@param  abstractDim  The abstract dimension
	 *@param  dim          The new dim value
	 */
	public void setDim(int abstractDim, int dim) {
		dims[abstractDim] = dim;
	}

	/**
	 *  Gets an attribute of a table, blank if not set
	 *
	 *@param  iTable  The table index
	 *@param  key     The attribute key
	 *@return         The attribute value
	 */
	public String get(int iTable, String key) {
		return XMLTables.get(iTable).getBlank(key);
	}
	
	public String getTheme(int iTable) {
		return XMLTables.get(iTable).getBlank("Theme");
	}
	
	public String getTheme(String curTable) {
		// Linear search by "Name". It returns null when no table matches, which is distinct from
		// the result for a matching table that has no theme.
		for (int iTable = 0; iTable < XMLTables.size(); iTable++) {
			if (XMLTables.get(iTable).getBlank("Name").equals(curTable)) {
				return XMLTables.get(iTable).getBlank("Theme");
			}
		}
		return null;
	}

	/**
	 *  Gets the XMLTables attribute of the AgpXMLTablesDef object
	 *
	 *@return    The XMLTables value
	 */
	public AgpXMLTableDef[] getXMLTables() {
		if (XMLTables != null) {
			return XMLTables.toArray(new AgpXMLTableDef[0]);
		} else {
			return null;
		}
	}

	/**
	 *  Gets the tablePos attribute of the AgpXMLTablesDef object
	 *
	 *@param  table  The table name
	 *@return        The tablePos value
	 */
	public int getTablePos(String table) {
		// Uses get rather than getBlank, so a table without a name never matches; the result is -1
		// when nothing matches.
		for (int i = 0; i < XMLTables.size(); i++) {
			if (table.equals(XMLTables.get(i).get("name"))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 *  Gets the tableName attribute of the AgpXMLTablesDef object
	 *
	 *@param  i  The table index
	 *@return    The tableName value
	 */
	public String getTableName(int i) {
		return XMLTables.get(i).get("Name");
	}

	/**
	 *  Constructor for the AgpXMLTablesDef object
	 *
	 *@param  myApplet  The applet
	 *@param  fileName  The XML file to import
	 */
	public AgpXMLTablesDef(Applet myApplet, String fileName) {
		// Unlike the ini-file constructor, this one leaves every dims slot at 0.
		importXML(fileName);
		setUpHashTable();
	}
	
	/**
	 * For each of the eight code lists, maps the item's "key" to a running position. Items without
	 * a key are skipped and use no position: for the items [a, (none), b], a gets 0 and b gets 1.
	 * A duplicate key keeps the position of its last occurrence, because put overwrites.
	 */
	private void setUpHashTable() {
		this.productsHash = new Hashtable<String, Integer>(this.products.size());
		int pos = 0;
		for (AgpXMLItem item : this.products) {
			if (item.get("key") == null)
				continue;
			this.productsHash.put(item.get("key"), pos++);
		}
		this.activitiesHash = new Hashtable<String, Integer>(this.activities.size());
		pos = 0;
		for (AgpXMLItem item : this.activities) {
			if (item.get("key") == null)
				continue;
			this.activitiesHash.put(item.get("key"), pos++);
		}
		this.regionsHash = new Hashtable<String, Integer>(this.regions.size());
		pos = 0;
		for (AgpXMLItem item : this.regions) {
			if (item.get("key") == null)
				continue;
			this.regionsHash.put(item.get("key"), pos++);
		}
		this.dim5sHash = new Hashtable<String, Integer>(this.dim5s.size());
		pos = 0;
		for (AgpXMLItem item : this.dim5s) {
			if (item.get("key") == null)
				continue;
			this.dim5sHash.put(item.get("key"), pos++);
		}
		this.dim6sHash = new Hashtable<String, Integer>(this.dim6s.size());
		pos = 0;
		for (AgpXMLItem item : this.dim6s) {
			if (item.get("key") == null)
				continue;
			this.dim6sHash.put(item.get("key"), pos++);
		}
		this.dim7sHash = new Hashtable<String, Integer>(this.dim7s.size());
		pos = 0;
		for (AgpXMLItem item : this.dim7s) {
			if (item.get("key") == null)
				continue;
			this.dim7sHash.put(item.get("key"), pos++);
		}
		this.dim8sHash = new Hashtable<String, Integer>(this.dim8s.size());
		pos = 0;
		for (AgpXMLItem item : this.dim8s) {
			if (item.get("key") == null)
				continue;
			this.dim8sHash.put(item.get("key"), pos++);
		}
		this.dim9sHash = new Hashtable<String, Integer>(this.dim9s.size());
		pos = 0;
		for (AgpXMLItem item : this.dim9s) {
			if (item.get("key") == null)
				continue;
			this.dim9sHash.put(item.get("key"), pos++);
		}
	}

	/*
	 *  Constructor for the AgpXMLTablesDef object
	 *
	 *@param  agpCapriIniFile  The ini file
	 *@param  fileName         The XML file to import
	 */
	public AgpXMLTablesDef(AgpCapriIniFile agpCapriIniFile, String fileName) {
		// A file found directly is imported; otherwise a matching file in modelDir, or else in
		// user.dir.
		if (fileName != null) {
			if (new File(fileName).exists() && new File(fileName).isFile()) {
				importXML(fileName);
			} else if (new File(agpCapriIniFile.getProperty("modelDir") + File.separator + fileName).exists() &&
					new File(agpCapriIniFile.getProperty("modelDir") + File.separator + fileName).isFile()) {
				importXML(agpCapriIniFile.getProperty("modelDir") + File.separator + fileName);
			} else if (new File(System.getProperty("user.dir") + File.separator + fileName).exists() &&
					new File(System.getProperty("user.dir") + File.separator + fileName).isFile()) {
				importXML(System.getProperty("user.dir") + File.separator + fileName);
			}
			// Runs even when none of the three paths exists, which leaves every lookup empty. A
			// null fileName leaves the lookups null and imports nothing.
			setUpHashTable();
		}
	}

	/**
	 *  Imports the table definitions from an XML file
	 *
	 *@param  xmlFile  The XML file
	 */
	void importXML(String xmlFile) {
		// System.err is swapped for a buffer for the whole parse. Messages from the error handler,
		// the content handler and caught exceptions all land in one dialog, and the old stream is
		// restored at the end.
		XMLTableDefHandler iniHandler = new XMLTableDefHandler();
		final PrintStream oldErr = System.err;
		final StringBuilder line = new StringBuilder();
		// collect error output to show it in a dialog afterwards
		System.setErr(new PrintStream(new OutputStream() {
		    public void write(int b) throws IOException {
		    	line.append((char)b);
		    }
		}));
		try {
		  
		    // -- Attaches SAX XML handler
		    SAXParserFactory factory = SAXParserFactory.newInstance();
		    // External general entities, external parameter entities and external DTD loading are
		    // switched off; XInclude processing stays on.
		    factory.setNamespaceAware (true);
		    factory.setXIncludeAware(true);
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    XMLReader xmlReader = factory.newSAXParser().getXMLReader();
		    InputStream inputStream= new FileInputStream(xmlFile);
		    InputSource inputSource= new InputSource(inputStream);

		    iniHandler.setFileName(xmlFile);
		    // Recorded so that export() without an argument writes back to the last imported file.
		    xmlFilePath = xmlFile;

		    // Only properties and themes are reset here. The code lists are not cleared, so a
		    // second import appends to them.
		    properties.clear();
		    themes.clear();
		    themes.add(" ");

		    final String fileName = xmlFile;

		    xmlReader.setContentHandler(iniHandler);
		    xmlReader.setDTDHandler(iniHandler);
		    // Registering as lexical handler makes the parser call comment(), which is empty, so
		    // XML comments are dropped.
		    xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", iniHandler);
		    // This anonymous handler, not the inner class's own error methods, is the one the
		    // reader reports to. fatalError adds the line and column from the handler's locator.
		    xmlReader.setErrorHandler(new ErrorHandler() {
	
				@Override
				public void error(SAXParseException e) throws SAXException {
					System.err.println(e.getMessage());
				}
	
				@Override
				public void fatalError(SAXParseException e) throws SAXException {
					Locator locator = iniHandler.getLocator();
					System.err.println("Fatal error '" + e.getMessage() + "' in line : " + locator.getLineNumber() + " and colum : " + locator.getColumnNumber() + " in "+ fileName + ", further content of the file will be neglected and the program might not be able to show the views correctly or even stop working. Please correct the error.");
				}
	
				@Override
				public void warning(SAXParseException e) throws SAXException {
					System.err.println(e.getMessage());
				}

		    });
		    // A fatal error stops the parse with a SAXParseException. Only its message reaches the
		    // dialog, and whatever was parsed before it is kept below.
		    xmlReader.parse(inputSource);
	
		} catch (Exception e) {
			// Other failures, such as a missing file or an unsupported feature, print a stack
			// trace; it also goes into the captured buffer.
			if (!(e instanceof SAXParseException)) {
				e.printStackTrace();
			} else {
				System.err.println(e.getMessage());
			}
		}

		if (iniHandler != null) {

			// Takes the handler's lists even after a failed parse, so a partial document yields
			// the tables read up to the error.
			XMLTables = iniHandler.tables;

			// Gives the placeholder theme " " its own " " subtheme.
			storeSubTheme(" ", " ");
			
			tableNames = iniHandler.names;

		}
		if (line.length() > 0) {
			JOptionPane.showMessageDialog(null, line.toString());
		}
		System.setErr(oldErr);
	}
	
	/**
	 * Element depth shared with the handler: 1 for the root, 2 for its children and so on. It
	 * depends on every start tag being matched by an end tag.
	 */
	private int nLevel = 0;
	
	/**
	 * Lowercase names of the depth-2 elements that become code-list items; they are compared with
	 * lowercased qNames, so case does not matter.
	 */
	private static final HashSet<String> itemKeys = new HashSet<String>(Arrays.asList("region", "activity", "product", "dim5", "dim6", "dim7", "dim8", "dim9", "selgroup"));

    /**
     * Handles the SAX events for the table XML. startElement raises nLevel and creates the table
     * or item that the current element opens; endElement stores the collected text into the
     * current item or table according to depth, then lowers nLevel. The handler's state is current
     * only between these two calls.
     */
    private class XMLTableDefHandler extends DefaultHandler2 implements ErrorHandler {
    	private Locator locator;
    	public Locator getLocator() { return locator; }
    	public void setDocumentLocator(Locator locator) {
        	this.locator = locator;
        	super.setDocumentLocator(locator);
        }
    	private String fileName = null;
    	public void setFileName(String xmlFile) {
    		fileName = xmlFile;
    	}
		
		/**
		 * Finished tables and their names, in the order their end tags were seen.
		 */
		ArrayList<AgpXMLTableDef> tables = new ArrayList<AgpXMLTableDef>();
		ArrayList<String> names = new ArrayList<String>();
		/**
		 * Name and text of the element being read. The text is reset at every start tag, so at an
		 * end tag it holds only the text that came after the last start tag.
		 */
		String key = "";
		String value = "";
		/**
		 * Running count shared by all items, in every list, created during this parse.
		 */
		int nItem = 0;
		/**
		 * Targets for incoming values. item stays set after its element closes, until the next
		 * table starts, so any table-level element placed after an item is stored into that item;
		 * table fields must come before the first item.
		 */
		AgpXMLTableDef curTable = null;
		AgpXMLItem item = null;
		
		@Override
		public void comment(char[] ch, int start, int length) {
		}

		@Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
			nLevel++;
			key="";
			value="";
			
			// The qualified name is used everywhere, so prefixes are not stripped.
			key = qName;
      
        	// A "generated" element does not count as a level, so its children are read as
        	// children of its parent. endElement adds the level back before its own decrement,
        	// which nets to zero.
        	if (qName.equals("generated")) {
        		nLevel--;
        	}
        	
        	// Depth-2 children of the root: "table" starts a new definition, and the item names
        	// create an item appended to the matching list. Any other name leaves curTable and
        	// item unchanged.
        	if (nLevel == 2) {
        		if (key.toLowerCase().equals("table")) {
        			curTable = new AgpXMLTableDef();
        			item = null;
        		} else if (itemKeys.contains(qName.toLowerCase())) {
        			item = new AgpXMLItem(properties, nItem++);
        			if (qName.toLowerCase().equals("region")) { 
        				regions.add(item);
        			} else if (qName.toLowerCase().equals("selgroup")) { 
        				selgroup.add(item);
        			} else if (qName.toLowerCase().equals("product")) {
        				products.add(item);
        			} else  if (qName.toLowerCase().equals("activity")) {
        				activities.add(item);
        			} else if (qName.toLowerCase().equals("dim5")) {
        				dim5s.add(item);
        			} else if (qName.toLowerCase().equals("dim6")) {
        				dim6s.add(item);
        			} else if (qName.toLowerCase().equals("dim7")) {
        				dim7s.add(item);
        			} else if (qName.toLowerCase().equals("dim8")) {
        				dim8s.add(item);
        			} else if (qName.toLowerCase().equals("dim9")) {
        				dim9s.add(item);
        			}
        		}
  
        	} else if (nLevel == 3) {
        		if (qName.toLowerCase().equals("item")) {
        			item = new AgpXMLItem(properties, nItem++);
        			curTable.addItem(item);
        		}
        	}
        }

		@Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        	if (qName.equals("generated")) {
        		nLevel++;
        	}
        	try {
	        	// The checks use the depth of the element being closed; the decrement at the end
	        	// of the method follows them.
	        	if (nLevel == 2) {
	        		// When a table ends, it is appended together with its "Name", and its
	        		// theme/subTheme pair is recorded. A table without theme goes under the
	        		// placeholder theme " ", so that the table menu lists it.
	        		if (curTable != null) {
	        			// The lowercase key "theme" is tested here. An empty theme becomes " ", so
	        			// the table files under the placeholder theme.
	        			if (curTable.getBlank("theme").isEmpty()) {
	        				curTable.put("theme", " ");
	        			}
	        			tables.add(curTable);
	        			names.add(curTable.get("Name"));
	        			storeSubTheme(curTable.getBlank("theme"), curTable.getBlank("subTheme"));
	        			curTable = null;
	        		} else if (qName.toLowerCase().equals("themes")) {
	        			if (themes == null) {
	        				themes = new ArrayList<String>();
	        			}
	        			String[] themeNames = value.split(",");
	        			for (String themeName : themeNames) {
	        				themes.add(themeName);
	        			}
	 	 	        } else if (item != null) {
	        			curTable = null;
	        		}
	
	        	} else if (nLevel == 3) {
	        		// At depth 3, elements with empty text are ignored. At depth 4 they are stored
	        		// even when empty.
	        		if (!value.isEmpty()) {
	        			if (item != null) {
	        				if (qName.toLowerCase().equals("itemname")) {
	        					// itemName in the file is stored under the key "name"; export
	        					// writes it back as itemName.
	        					qName = "name";
	        				}
	        				if (!qName.toLowerCase().equals("item")) {
	        					item.put(qName, value);
	        				}
	        			} else if (curTable != null) {
	        				// Copies the finished table with this name (the last match wins) and
	        				// gives the copy the current table's Name. Fields set earlier on the
	        				// current table are lost, so name must come before clone, or the copy
	        				// gets "" as its name.
	        				if (qName.toLowerCase().equals("clone")) {
	        					String cloneName = value;
	        					AgpXMLTableDef clone = null;
	        					for (AgpXMLTableDef cur : tables) {
	        						if (cur.getBlank("Name").equals(cloneName)) {
	        							clone = cur.clone();
	        						}
	        					}
	        					if (clone != null) {
	        						clone.put("name", curTable.getBlank("Name"));
	        						curTable = clone;
	        					}
	        				} else if (qName.toLowerCase().equals("drop")) {
	        					// Removes only the first item whose name equals the text; breaking
	        					// right after the removal keeps the iteration from continuing over
	        					// the changed list.
	        					for (AgpXMLItem curItem : curTable.getItems()) {
	        						if (curItem.get("name").equals(value)) {
	        							curTable.getItems().remove(curItem);
	        							break;
	        						}
	        					}
	        				} else {
	        					curTable.put(qName, value);
	        				}
	        				// New themes are added in first-seen order after those from the themes
	        				// element.
	        				if (qName.toLowerCase().equals("theme") && !themes.contains(value)) {
	        					themes.add(value);
	        				}
	        			}
	        		}
	        	} else if (nLevel == 4) {
	        		if (item != null) {
	        			if (qName.toLowerCase().equals("itemname")) {
	        				qName = "name";
	        			}
	        			item.put(qName, value);
	        		}
	        	}
        	} catch (IllegalArgumentException e) {
        		System.err.println("Warning '" + e.getMessage() + "' in line : " + locator.getLineNumber() + " and colum : " + locator.getColumnNumber() + " in "+ fileName + ", content will be neglected");
        	}
        	nLevel--;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
          // The parser may deliver one text node in several calls, so the pieces are appended.
          value = value + new String(ch, start, length);
        }
        
		@Override
		public void error(SAXParseException e) throws SAXException {
	    	saxMsg("Error", e);
		}

		@Override
		public void warning(SAXParseException e) throws SAXException {
	    	saxMsg("Warning", e);
		}

		@Override
		public void fatalError(SAXParseException e) throws SAXException {
	    	saxMsg("Fatal error", e);
		}
        
		/**
		 * Formats the message with the current locator line and column and the file name, then
		 * prints it to System.err.
		 */
		private void saxMsg(String prefix, SAXParseException e) {
	    	String warn = prefix + " '" + e.getMessage() + "' in line : " + locator.getLineNumber() + " and colum : " + locator.getColumnNumber() + " in "+ fileName + ", content will be neglected";
	    	System.err.println(warn);
	}

    }
    
    /**
     * Adds value to the theme's list once, creating the list on first use. For example, ("A","x")
     * twice and then ("A","y") gives A: [x, y].
     */
    private void storeSubTheme(String theme, String value) {
		ArrayList<String> subTheme =  subThemes.get(theme);
		if (subTheme == null) {
			subTheme = new ArrayList<String>();
		}
		subThemes.put(theme, subTheme);
		if (!subTheme.contains(value)){
			subTheme.add(value);
		}
    }
    
	/**
	 * The last file imported, or the path taken from the ini file; export() writes here.
	 */
	private String xmlFilePath;

	/**
	 *  Constructor for the AgpXMLTablesDef object
	 *
	 *@param  myIni  The ini file
	 */
	public AgpXMLTablesDef(AgpCapriIniFile myIni) {
		// tableDefForTask wins when it is set and non-empty; otherwise tablesXmlFilePath is used.
		xmlFilePath = myIni.getProperty("tableDefForTask");
		if (xmlFilePath == null) {
			xmlFilePath = myIni.getProperty("tablesXmlFilePath");
		} else if (xmlFilePath.isEmpty()) {
			xmlFilePath = myIni.getProperty("tablesXmlFilePath");
		}
		for (int i = 0; i < dims.length; i++) {
			dims[i] = -1;
		}
		if (xmlFilePath != null && new File(xmlFilePath).exists() && new File(xmlFilePath).isFile()) {
			importXML(xmlFilePath);
		} else if (new File(System.getProperty("user.dir") + File.separator + "tables.xml").exists()) {
			xmlFilePath = System.getProperty("user.dir") + File.separator + "tables.xml";
			importXML(System.getProperty("user.dir") + File.separator + "tables.xml");
		}
		setUpHashTable();
	}

	/**
	 *  Exports the table definitions to an XML file
	 *
	 *@param  fileName  The file to write
	 */
	public void export(String fileName) {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(fileName, java.nio.charset.StandardCharsets.UTF_8))) {
			bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tables>\n");
			// The themes come first, so that they keep their order on import.
			if (themes.size() > 1) {
				// Skips the placeholder at index 0. For themes [" ", "A", "B"] this writes "A,B",
				// and importXML rebuilds the same list by re-adding " " first.
				bw.write("  <themes>" + escape(String.join(",", themes.subList(1, themes.size()))) + "</themes>\n");
			}
			for (int i = 0; i < XMLTables.size(); i++) {
				AgpXMLTableDef curTable = XMLTables.get(i);
				bw.write("<table>\n");
				if (curTable.get("Theme") != null) {
					bw.write("  <theme>" + escape(curTable.get("Theme")) + "</theme>\n");
				}
				bw.write("  <name>" + escape(curTable.getBlank("Name")) + "</name>\n");
				
				for (String key : curTable.getKeys()) {
					// Name and theme were already written above, so they are not repeated.
					if (key.equals("name") || key.equals("theme")) {
						continue;
					}
					if (curTable.get(key) == null || curTable.get(key).isEmpty()) {
						continue;
					}
					bw.write("   <" + key + ">" + escape(curTable.get(key)) + "</" + key + ">\n");
				}
				// dimensions selections
				int iDim = 0;
				// iDim follows the position of each name in AgpXMLTableDef.dims, and a tag is
				// written only for a non-empty selection or text.
				for (String dim : AgpXMLTableDef.dims) {
					if (!curTable.getDimSel(iDim).isEmpty()) {
						bw.write("   <" + dim + "Sel>" + escape(curTable.getDimSel(iDim)) + "</" + dim + "Sel>\n");
					}
					iDim++;
				}
				
				// dimensions texts
				iDim = 0;
				for (String dim : AgpXMLTableDef.dims) {
					if (!curTable.getDimText(iDim).isEmpty()) {
						bw.write("   <" + dim + "Text>" + escape(curTable.getDimText(iDim)) + "</" + dim + "Text>\n");
					}
					iDim++;
				}
				
				// Items are written as "item" elements, which the import attaches to this table at
				// depth 3.
				for (AgpXMLItem curItem : curTable.getItems()) {
					outputItem(curItem, bw, "item");
				}
				bw.write("</table>\n");
			}

			for (int i = 0; i < products.size(); i++) {
				outputItem(products.get(i), bw, "product");
			}

			for (int i = 0; i < regions.size(); i++) {
				outputItem(regions.get(i), bw, "region");
			}

			for (int i = 0; i < selgroup.size(); i++) {
				outputItem(selgroup.get(i), bw, "selgroup");
			}
			
			for (int i = 0; i < dim5s.size(); i++) {
				outputItem(dim5s.get(i), bw, "dim5");
			}
	
			for (int i = 0; i < activities.size(); i++) {
				outputItem(activities.get(i), bw, "activity");
			}

			String[] dimTags = { "dim6", "dim7", "dim8", "dim9" };
			// The wildcard list type requires the cast back to AgpXMLItem when writing.
			ArrayList<?>[] dimLists = { dim6s, dim7s, dim8s, dim9s };
			for (int iList = 0; iList < dimTags.length; iList++) {
				for (Object item : dimLists[iList]) {
					outputItem((AgpXMLItem) item, bw, dimTags[iList]);
				}
			}

			for (String xLabel : xLabels.keySet()) {
				bw.write("  <xLabel><key>" + xLabel + "</key><pos>" + xLabels.get(xLabel) + "</pos></xLabel>\n");
			}

			for (String yLabel : yLabels.keySet()) {
				bw.write("  <yLabel><key>" + yLabel + "</key><pos>" + yLabels.get(yLabel) + "</pos></yLabel>\n");
			}

			bw.write("</tables>\n");
			bw.close();
		}
		catch (Exception ioe) {
			ioe.printStackTrace();
			JOptionPane.showMessageDialog(null, "Could not write " + fileName + ": " + ioe);
		}
	}

	/*
	 *  Writes one item as XML element
	 *
	 *@param  item  The item to write
	 *@param  bw    The writer
	 *@param  tag   The element name
	 */
	private void outputItem(AgpXMLItem item, BufferedWriter bw, String tag) throws IOException {
		bw.write("   <" + tag + ">\n");
		bw.write("      <itemName>" + escape(item.getName()) + "</itemName>\n");
		for (String key : AgpXMLItem.allowedKeys) {
			if (key.equals("name")) {
				continue;
			}
		
			if (item.get(key) == null) {
				continue;
			}
		
			if (item.get(key).isEmpty()) {
				continue;
			}
			bw.write("      <" + key  + ">" + escape(item.get(key)) + "</" + key + ">\n");
		}
		bw.write("   </" + tag + ">\n");
	}

	private static String escape(String text) {
		// Null becomes "". The ampersand is replaced first, so the entities added by the later
		// replacements are not escaped again: "a<b&c" becomes "a&lt;b&amp;c".
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 *  Gets the selgroup attribute of the AgpXMLTablesDef object
	 *
	 *@return    The selgroup value
	 */
	public ArrayList<AgpXMLItem> getSelgroup() {
		return selgroup;
	}

	/**
	 *  Sets the selgroup attribute of the AgpXMLTablesDef object
	 *
	 *@param  selgroup  The new selgroup value
	 */
	public void setSelgroup(ArrayList<AgpXMLItem> selgroup) {
		this.selgroup = selgroup;
	}

	/**
	 *  Gets the xString attribute of the AgpXMLTablesDef object
	 *
	 *@param  label  The label to search in
	 *@return        The xString value
	 */
	public String getXString(String label) {
		// Returns the first label key found anywhere inside label. The order follows HashMap
		// iteration, so when several keys match, which one is returned is not fixed.
		for (String xLabel : xLabels.keySet()) {
			if (label.indexOf(xLabel) != -1) {
				return xLabel;
			}
		}
		return null;
	}

	/**
	 *  Gets the yString attribute of the AgpXMLTablesDef object
	 *
	 *@param  label  The label to search in
	 *@return        The yString value
	 */
	public String getYString(String label) {
		for (String yLabel : yLabels.keySet()) {
			if (label.indexOf(yLabel) != -1) {
				return yLabel;
			}
		}
		return null;
	}

	/**
	 *  Gets the xPos attribute of the AgpXMLTablesDef object
	 *
	 *@param  label  The label to search in
	 *@return        The xPos value
	 */
	public Integer getXPos(String label) {
		// Same substring search as getXString, but returns the stored position, or -1 when no key
		// occurs in the label.
		for (String xLabel : xLabels.keySet()) {
			if (label.indexOf(xLabel) != -1) {
				return xLabels.get(xLabel);
			}
		}
		return -1;
	}

	/**
	 *  Gets the yPos attribute of the AgpXMLTablesDef object
	 *
	 *@param  label  The label to search in
	 *@return        The yPos value
	 */
	public Integer getYPos(String label) {
		for (String yLabel : yLabels.keySet()) {
			if (label.indexOf(yLabel) != -1) {
				return yLabels.get(yLabel);
			}
		}
		return -1;
	}
	
	/**
	 * When set, each code-list getter re-sorts its list in place on every call.
	 */
	private boolean sortCodes = false;
	public void setUseSortedCodeList(boolean useSortedCodeListsForXMLTables) {
		sortCodes = useSortedCodeListsForXMLTables;
	}
	public boolean getUseSortedCodeList() {
		return sortCodes;
	}

	/**
	 * Inserts at the same index in both the table and name lists. A theme not seen before is added
	 * at the end of themes.
	 */
	public void addTable(AgpXMLTableDef newTable, int index) {
		XMLTables.add(index, newTable);
		tableNames.add(index, newTable.getBlank("Name"));
		if (!themes.contains(newTable.getBlank("Theme"))) {
			themes.add(newTable.getBlank("Theme"));
		}
	}

	public AgpXMLTableDef getTable(int index) {
		return XMLTables.get(index);
	}

	public void deleteTable(String name) {
		// Returns right after the removal, so the loop never continues over the changed list. With
		// duplicate names, the first entry is removed from both lists.
		for (AgpXMLTableDef cur : XMLTables) {
			if (cur.getBlank("Name").equals(name)) {
				XMLTables.remove(cur);
				tableNames.remove(cur.getBlank("Name"));
				return;
			}
		}
	}


	public AgpXMLTableDef getTable(String name) {
		// First table whose name matches, or null.
		for (AgpXMLTableDef cur : XMLTables) {
			if (cur.getBlank("name").equals(name)) {
				return cur;
			}
		}
		return null;
	}
	
	/**
	 * Only setChanged sets this, and nothing in this class clears it.
	 */
	private boolean hasChanged = false;
	
	public void setChanged() {
		hasChanged = true;
	}
	
	public boolean getHasChanged() {
		return hasChanged;
	}
	
	public String getXmlFilePath() {
		return xmlFilePath;
	}

	/**
	 * A null path makes the FileWriter fail, which ends in the error dialog in export.
	 */
	public void export() {
		export(xmlFilePath);
	}


}
