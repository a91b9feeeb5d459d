package de.brisavia.xmlTables;

import static org.junit.Assert.assertEquals;

import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlTableViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String XML = "<tables>\n"
			+ " <region><key>DE</key><itemName>Germany</itemName><sel>MS</sel></region>\n"
			+ " <region><key>EU</key><itemName>EU</itemName><aggreg>1</aggreg></region>\n"
			+ " <region><key>FR</key><itemName>France</itemName><sel>MS</sel></region>\n"
			+ " <region><key>PL</key><itemName>Poland</itemName></region>\n"
			+ " <table><name>Production</name><defPivot>rows=region;columns=item</defPivot><regionSel>MS</regionSel>\n"
			+ "  <item><itemName>Production</itemName><key>PROD</key></item>\n"
			+ "  <item><itemName>Level</itemName><key>LEVL</key></item>\n"
			+ " </table>\n"
			+ " <table><name>Yields</name><defPivot>rows=item;columns=region</defPivot>\n"
			+ "  <item><itemName>Yield</itemName><key>YILD</key><eval>PROD / LEVL</eval></item>\n"
			+ "  <item><itemName>Level</itemName><key>LEVL</key></item>\n"
			+ " </table>\n"
			+ " <table><name>Sums</name><defPivot>rows=region;columns=item</defPivot><stats>Sum</stats>\n"
			+ "  <item><itemName>Production</itemName><key>PROD</key></item>\n"
			+ "  <item><itemName>Yield</itemName><eval>PROD / LEVL</eval></item>\n"
			+ " </table>\n"
			+ " <table><name>Broken</name><defPivot>rows=region;columns=item</defPivot>\n"
			+ "  <item><itemName>Production</itemName><key>PROD</key></item>\n"
			+ "  <item><itemName>Ratio</itemName><eval>PROD /</eval></item>\n"
			+ " </table>\n"
			+ " <table><name>ByYear</name><defPivot>rows=year;columns=item</defPivot>\n"
			+ "  <item><itemName>Level</itemName><key>LEVL</key></item>\n"
			+ " </table>\n"
			+ "</tables>\n";

	/** DATA(region, activity, year) with the values of RECORDS, DE in 2010 and the others in 2020. */
	static final Object[][] RECORDS_BY_YEAR = { { "DE", "LEVL", "2010", 10.0 }, { "DE", "PROD", "2010", 50.0 },
			{ "FR", "LEVL", "2020", 4.0 }, { "FR", "PROD", "2020", 12.0 }, { "PL", "LEVL", "2020", 2.0 },
			{ "PL", "PROD", "2020", 4.0 } };

	@After
	public void close() throws Exception {
		XmlExportFixture.closeAll();
	}

	/** Opens a view of DATA(region, activity) with the tables and chooses a table, as its menu does. */
	private AgpDataView viewWithTable(String table) throws Exception {
		return viewWithTable(table, new String[] { "region", "activity" }, XmlExportFixture.RECORDS);
	}

	private AgpDataView viewWithTable(String table, String[] dimNames, Object[][] records) throws Exception {
		File xml = XmlTablesDefTest.write(tmp.getRoot(), "tables.xml", XML);
		AgpGUIInterface gui = XmlExportFixture.gui(tmp.getRoot());
		gui.setProperty("tablesXmlFilePath", xml.getPath());
		AgpXMLTablesDef def = new AgpXMLTablesDef(gui.getAgpCapriIniFile());
		AgpDataView view = XmlExportFixture.view(XmlExportFixture.gdx(tmp.getRoot(), dimNames, records), def, gui);
		XmlExportFixture.onEdt(() -> view.agpDataViewHelperFunctions.setXMLTable(table, false, gui.getAgpCapriIniFile()));
		return view;
	}

	/** Reads table options as the view's "load settings" does, and chooses a table as its menu does. */
	private static void load(AgpDataView view, String options, String table) throws Exception {
		XmlExportFixture.onEdt(() -> view.agpDataViewHelperFunctions.loadTableOptions(new BufferedReader(new StringReader(options))));
		if (table != null)
			XmlExportFixture.onEdt(() -> view.agpDataViewHelperFunctions.setXMLTable(table, false));
	}

	/** The shown table: a header line of column codes, then per row its code and cells. */
	private static List<String> shown(AgpDataView view) throws Exception {
		return XmlExportFixture.onEdt(() -> {
			AgpDataCube cube = view.getAgpDataCube();
			List<String> lines = new ArrayList<String>();
			String header = "";
			for (int col = 0; col < cube.getViewDimLen(3); col++)
				header += "|" + cube.getCodeSel(3, col);
			lines.add(header);
			for (int row = 0; row < cube.getViewDimLen(1); row++) {
				String line = cube.getCodeSel(1, row);
				for (int col = 0; col < cube.getViewDimLen(3); col++)
					line += "|" + view.getDataModel().getFirstString(row, col);
				lines.add(line);
			}
			return lines;
		});
	}

	@Test(timeout = 60000)
	public void tableGivesItsRowsColumnsAndPivot() throws Exception {
		AgpDataView view = viewWithTable("Production");
		// regions of the selection group MS in code list order, the table items as columns
		assertEquals("[|Production|Level, Germany|50.00|10.00, France|12.00|4.00]", shown(view).toString());
		assertEquals(0, view.getAgpDataCube().getMerged(1, 0));
		assertEquals(1, view.getAgpDataCube().getMerged(3, 0));
		assertEquals("Production", view.getCurXMLTable());
	}

	@Test(timeout = 60000)
	public void evaluatedRowComputedFromTwoOthers() throws Exception {
		AgpDataView view = viewWithTable("Yields");
		// PL has no selection group but is in the code list: all data regions are shown
		assertEquals("[|Germany|France|Poland, Yield|5.00|3.00|2.00, Level|10.00|4.00|2.00]", shown(view).toString());
	}

	@Test(timeout = 60000)
	public void statisticsOfAnEvaluatedColumnStayInItsColumn() throws Exception {
		AgpDataView view = viewWithTable("Sums");
		// the yield has no data of its own: its sum must not land in the cells of PROD
		assertEquals("[|Production|Yield, Sum|66.00|10.00, Germany|50.00|5.00, France|12.00|3.00, Poland|4.00|2.00]",
				shown(view).toString());
	}

	@Test(timeout = 60000)
	public void itemWithABrokenFormulaShowsNoOtherCodesData() throws Exception {
		AgpDataView view = viewWithTable("Broken");
		// the ratio has no code of its own and its formula does not parse: its cells stay empty
		assertEquals("[|Production|Ratio, Germany|50.00|, France|12.00|, Poland|4.00|]", shown(view).toString());
	}

	@Test(timeout = 60000)
	public void tableSwitchWithAYearInTheAnimationDim() throws Exception {
		AgpDataView view = viewWithTable("Production", new String[] { "region", "activity", "year" }, RECORDS_BY_YEAR);
		String yearAnimated = "nMerged_1=1\nmerged_0=0\nnMerged_3=1\nmerged_0=1\nnMerged_4=1\nmerged_0=2\nmergedDone\n";
		// the next table puts the year into a box
		load(view, yearAnimated, "Yields");
		assertEquals("[|Germany|France|Poland, Yield|5.00|NaN|NaN, Level|10.00||]", shown(view).toString());
		// and this one into the rows, with Germany in the region box
		load(view, yearAnimated, "ByYear");
		assertEquals("[|Level, 2010|10.00, 2020|]", shown(view).toString());
	}

	@Test(timeout = 60000)
	public void storedRowSelectionLoadsBack() throws Exception {
		AgpDataView from = viewWithTable("Yields");
		String stored = XmlExportFixture.onEdt(() -> {
			from.getAgpDataCube().setSelItems(new ArrayList<Integer>(List.of(1)), 1);
			from.getAgpDataCube().computeViewDimLens();
			StringWriter w = new StringWriter();
			from.agpDataViewHelperFunctions.storeTableOptions(w);
			return w.toString();
		});
		XmlExportFixture.closeAll();
		AgpDataView to = viewWithTable("Yields");
		load(to, stored, null);
		assertEquals("[|Germany|France|Poland, Level|10.00|4.00|2.00]", shown(to).toString());
	}
}
