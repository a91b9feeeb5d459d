package de.brisavia.xmlTables;

import static org.junit.Assert.assertEquals;

import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;

import java.io.File;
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
			+ "</tables>\n";

	@After
	public void close() throws Exception {
		XmlExportFixture.closeAll();
	}

	/** Opens a view of DATA(region, activity) with the tables and chooses a table, as its menu does. */
	private AgpDataView viewWithTable(String table) throws Exception {
		File xml = XmlTablesDefTest.write(tmp.getRoot(), "tables.xml", XML);
		AgpGUIInterface gui = XmlExportFixture.gui(tmp.getRoot());
		gui.setProperty("tablesXmlFilePath", xml.getPath());
		AgpXMLTablesDef def = new AgpXMLTablesDef(gui.getAgpCapriIniFile());
		AgpDataView view = XmlExportFixture.view(
				XmlExportFixture.gdx(tmp.getRoot(), new String[] { "region", "activity" }, XmlExportFixture.RECORDS), def, gui);
		XmlExportFixture.onEdt(() -> view.agpDataViewHelperFunctions.setXMLTable(table, false, gui.getAgpCapriIniFile()));
		return view;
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
}
