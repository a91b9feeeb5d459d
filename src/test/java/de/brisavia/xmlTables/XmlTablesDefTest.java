/*
 * Checks that loading a tables XML resolves a cloned table and that export followed by import
 * keeps everything describe lists. The load and write helpers and the XML fixture are shared with
 * the editor test in this package, which reloads the saved file the same way.
 */
package de.brisavia.xmlTables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brisavia.utils.AgpCapriIniFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlTablesDefTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds themes, region, product and dim6 code lists, a table with a computed item and a link,
	 * and a second table that clones the first and drops its Yield item.
	 */
	static final String XML = "<tables>\n"
			+ " <themes>Income,Markets</themes>\n"
			+ " <region><key>DE</key><itemName>Germany</itemName><sel>MS,EU27</sel></region>\n"
			+ " <region><key>EU</key><itemName>European Union</itemName><aggreg>1</aggreg></region>\n"
			+ " <product><key>WHEA</key><itemName>Wheat</itemName></product>\n"
			+ " <dim6><key>A1</key><itemName>First</itemName></dim6>\n"
			+ " <table><name>Supply &amp; use</name><theme>Markets</theme><subTheme>Balances</subTheme>\n"
			+ "  <defPivot>rows=region;columns=item</defPivot><defView>Table</defView><COO>MS.zip</COO>\n"
			+ "  <regionSel>MS</regionSel><regionText>Member states</regionText><FractionDigits>1</FractionDigits>\n"
			+ "  <item><itemName>Production</itemName><key>PROD</key><unit>t</unit><link>Income</link></item>\n"
			+ "  <item><itemName>Yield</itemName><key>YILD</key><eval>PROD/LEVL</eval></item>\n"
			+ " </table>\n"
			+ " <table><name>Income</name><clone>Supply &amp; use</clone><drop>Yield</drop><stats>Mean</stats></table>\n"
			+ "</tables>\n";

	/** Loads a tables XML the way the program does, through the ini setting. */
	static AgpXMLTablesDef load(File xml) {
		// The ini file need not exist; the only setting that matters is tablesXmlFilePath, from
		// which AgpXMLTablesDef reads the XML.
		AgpCapriIniFile ini = new AgpCapriIniFile(new File(xml.getParentFile(), "none.ini").getPath());
		ini.setProperty("tablesXmlFilePath", xml.getPath());
		return new AgpXMLTablesDef(ini);
	}

	static File write(File dir, String name, String content) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Everything the definitions hold, as text. */
	static String describe(AgpXMLTablesDef def) {
		// Keys with blank values are skipped, so an absent key and an empty one describe alike.
		// The TreeMap sorts keys, so the order in which they were set does not matter.
		StringBuilder b = new StringBuilder("themes " + def.getThemes() + "\n");
		for (AgpXMLTableDef t : def.getXMLTables()) {
			TreeMap<String, String> props = new TreeMap<String, String>();
			for (String k : t.getKeys())
				if (!t.getBlank(k).isEmpty())
					props.put(k, t.get(k));
			b.append("table ").append(props);
			// Each dimension adds its selection group and text, for example "MS/Member states" for
			// the region of the first table.
			for (int a = 0; a < AgpXMLTableDef.dims.length; a++)
				b.append(" ").append(t.getDimSel(a)).append("/").append(t.getDimText(a));
			b.append(" items ").append(items(t.getItems())).append("\n");
		}
		b.append(items(def.getRegions())).append(items(def.getProducts())).append(items(def.getDim6s()));
		return b.toString();
	}

	static String items(List<AgpXMLItem> items) {
		List<String> s = new ArrayList<String>();
		for (AgpXMLItem item : items) {
			TreeMap<String, String> fields = new TreeMap<String, String>();
			// Only the allowed item keys are listed, each with a non-blank value.
			for (String k : AgpXMLItem.allowedKeys)
				if (!item.getBlank(k).isEmpty())
					fields.put(k, item.get(k));
			s.add(fields.toString());
		}
		return s.toString();
	}

	// a broken file makes the import show a dialog: the timeout ends the test then
	@Test(timeout = 60000)
	public void exportThenImportGivesTheSameTables() throws Exception {
		AgpXMLTablesDef def = load(write(tmp.getRoot(), "tables.xml", XML));
		assertEquals("Supply & use", def.getTableNames()[0]);
		// the clone took everything of the first table but its name, and dropped one item
		AgpXMLTableDef income = def.getTable("Income");
		// The clone has no theme of its own; it takes "Markets" from the table it clones.
		assertEquals("Markets", income.get("theme"));
		assertEquals("MS", income.getDimSel(0));
		// The clone drops Yield and keeps one item, while the cloned table still has both.
		assertEquals(1, income.getItems().size());
		assertEquals(2, def.getTable(0).getItems().size());

		File out = new File(tmp.newFolder(), "exported.xml");
		def.export(out.getPath());
		AgpXMLTablesDef again = load(out);
		assertEquals(describe(def), describe(again));
		// Guards that describe actually covers the computed item's formula, so the equality above
		// is not vacuous.
		assertTrue(describe(again).contains("eval=PROD/LEVL"));
	}
}
