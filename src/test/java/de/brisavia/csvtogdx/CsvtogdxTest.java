/*
 * Drives the csvtogdx panel. Tests write an ini naming a CSV folder, a column code file, a column
 * description file and a GDX output folder. convertAll sets the delimiter and the numbered column
 * combos by index, selects every listed CSV file and presses Start. The GDX files are then read
 * back with GdxFile and GdxFileTest.records. The numbered combos are found by their names "0" to
 * "12", and the delimiter combo is whichever combo has no name. The last test runs bel_lux_to_GDX
 * directly on two CSV files.
 */
package de.brisavia.csvtogdx;

import static org.junit.Assert.assertEquals;

import de.brisavia.GuiFinder;
import de.brisavia.gdxio.GdxFile;
import de.brisavia.gdxio.GdxFileTest;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CsvtogdxTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Depth-first search for the first component whose name equals the string, or a button whose
	 * label does, so both numbered combos and the Start button are found with one call; null when
	 * absent.
	 */
	private static Component find(Container c, String nameOrText) {
		for (Component child : c.getComponents()) {
			if (nameOrText.equals(child.getName()) || child instanceof AbstractButton && nameOrText.equals(((AbstractButton) child).getText()))
				return child;
			Component found = child instanceof Container ? find((Container) child, nameOrText) : null;
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void startConvertsEachSelectedCsvFileToAGdxFile() throws Exception {
		File gdxDir = tmp.newFolder("gdx");
		File ini = farmsIni(gdxDir);
		// combo items: " ", FARM, YEAR, REG, X1, X2; keys 0-5 = FARM, Dim3 (6) = YEAR, cross set 1 (7) = REG
		convertAll(ini, ";", new int[] {1, 1, 1, 1, 1, 1, 2, 3, 0, 0, 0, 0, 0});

		// With a Dim3 and a cross set column chosen, the output is named from those values, 2015
		// and DE here, and not from the CSV name; the next test shows the other case.
		GdxFile de = new GdxFile(new File(gdxDir, "FADN2015DE.gdx").getPath(), null, null);
		Map<String, Double> expected = new HashMap<String, Double>();
		// Record keys are key, column and Dim3 value joined by dots.
		expected.put("101.FARM.2015", 101.0);
		expected.put("101.YEAR.2015", 2015.0);
		expected.put("101.X1.2015", 10.5);
		expected.put("101.X2.2015", 2e300); // "." = NA
		expected.put("102.FARM.2015", 102.0);
		expected.put("102.YEAR.2015", 2015.0);
		expected.put("102.X2.2015", 3.0); // 0 and text cells are left out
		assertEquals(expected, new HashMap<String, Double>(GdxFileTest.records(de, "DATA")));
		assertEquals(Arrays.asList("101", "102"), de.getSetCodes("KEY"));
		assertEquals(Arrays.asList("101.DE", "102.DE"), de.getSetCodes("KEY_TO_REG"));
		assertEquals(Arrays.asList("DE"), de.getSetCodes("REG"));
		// The COLUMN set is looked up by position because getSetTexts takes an index. The cross
		// set column REG comes last, and columns without a description keep their code as text, as
		// YEAR and X2 show.
		int column = Arrays.asList(de.getSetNames()).indexOf("COLUMN");
		assertEquals(Arrays.asList("FARM", "YEAR", "X1", "X2", "REG"), de.getSetCodes(column));
		assertEquals(Arrays.asList("Farm", "YEAR", "Area", "X2", "REG"), de.getSetTexts(column));

		GdxFile fr = new GdxFile(new File(gdxDir, "FADN2016FR.gdx").getPath(), null, null);
		Map<String, Double> data = GdxFileTest.records(fr, "DATA");
		assertEquals(Double.valueOf(8), data.get("201.X1.2016")); // the last line of a key wins
		// Each key maps to its own cross set value, so farm 201 goes with FR.
		assertEquals(Arrays.asList("201.FR"), fr.getSetCodes("KEY_TO_REG"));
	}

	/** Writes the ini naming the CSV folder, the column code file, the test column descriptions and the GDX folder. */
	private File ini(File csvDir, File columns, File gdxDir) throws Exception {
		File ini = tmp.newFile("csvtogdx.ini");
		Files.write(ini.toPath(), Arrays.asList("CSVtoGDXPathforCsvfiles=" + csvDir,
				"CSVtoGDXFilePathforColumnCodefile=" + columns,
				"CSVtoGDXFilePathforColumnCodeDescfile=" + new File(resources(), "columns_desc.txt"),
				"CSVtoGDXPathforGDX=" + gdxDir));
		return ini;
	}

	/** The ini of a CSV folder holding farms_de.csv and farms_fr.csv with the test column codes. */
	private File farmsIni(File gdxDir) throws Exception {
		File csvDir = tmp.newFolder("csv"), res = resources();
		for (String f : new String[] {"farms_de.csv", "farms_fr.csv"})
			Files.copy(new File(res, f).toPath(), new File(csvDir, f).toPath());
		return ini(csvDir, new File(res, "columns.txt"), gdxDir);
	}

	private File resources() throws Exception {
		// The resource folder is found through columns.txt on the class path, so columns.txt,
		// columns_desc.txt and the farms CSV files must sit together under /gdx.
		return new File(getClass().getResource("/gdx/columns.txt").toURI()).getParentFile();
	}

	/** Builds the panel from the ini, picks the delimiter and the combo indices, then converts every listed file. */
	private static void convertAll(File ini, String del, int[] choice) {
		JFrame frame = new JFrame();
		try {
			csvtogdx panel = new csvtogdx(frame, ini.getPath());
			// Every combo without a name gets the delimiter item.
			for (JComboBox<?> c : GuiFinder.find(panel, JComboBox.class))
				if (c.getName() == null) c.setSelectedItem(del);
			// choice[i] goes to the combo named i; index 0 is the blank item, so a 0 leaves that
			// slot unused.
			for (int i = 0; i < choice.length; i++)
				((JComboBox<?>) find(panel, String.valueOf(i))).setSelectedIndex(choice[i]);
			// Selects every file in the panel's list, so Start converts each one.
			panel.CSVfileJList.setSelectionInterval(0, panel.CSVfileJList.getModel().getSize() - 1);
			((AbstractButton) find(panel, "Start")).doClick();
		} finally {
			// Disposing in finally removes the window even when a step fails.
			frame.dispose();
		}
	}

	@Test
	public void filesWithoutDim3OrCrossSetColumnEachGetTheirOwnGdxFile() throws Exception {
		File gdxDir = tmp.newFolder("gdx");
		File ini = farmsIni(gdxDir);
		// both "Compile in File Name" boxes stay checked, but no Dim3 and no cross set 1 column is chosen
		convertAll(ini, ";", new int[] {1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0});

		// Without those columns, each GDX file is named after its CSV file, and its record keys
		// have no year part: 201.X1 and not 201.X1.2016.
		String[] written = gdxDir.list();
		Arrays.sort(written);
		assertEquals(Arrays.asList("farms_de.gdx", "farms_fr.gdx"), Arrays.asList(written));
		GdxFile fr = new GdxFile(new File(gdxDir, "farms_fr.gdx").getPath(), null, null);
		assertEquals(Double.valueOf(8), GdxFileTest.records(fr, "DATA").get("201.X1"));
	}

	@Test
	public void pipeDelimitedFilesAreSplitAtThePipe() throws Exception {
		File csvDir = tmp.newFolder("csv"), gdxDir = tmp.newFolder("gdx");
		File columns = tmp.newFile("columns.txt");
		// The column code header uses the same pipe delimiter as the data lines.
		Files.write(columns.toPath(), Arrays.asList("FARM|YEAR|X1"));
		Files.write(new File(csvDir, "farms.csv").toPath(), Arrays.asList("101|2015|10.5", "102|2015|4"));
		File ini = ini(csvDir, columns, gdxDir);
		// combo items: " ", FARM, YEAR, X1; keys 0-5 = FARM
		convertAll(ini, "|", new int[] {1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0});

		// No Dim3 is set, so the keys have only a key part and a column part.
		GdxFile f = new GdxFile(new File(gdxDir, "farms.gdx").getPath(), null, null);
		Map<String, Double> expected = new HashMap<String, Double>();
		expected.put("101.FARM", 101.0);
		expected.put("101.YEAR", 2015.0);
		expected.put("101.X1", 10.5);
		expected.put("102.FARM", 102.0);
		expected.put("102.YEAR", 2015.0);
		expected.put("102.X1", 4.0);
		assertEquals(expected, new HashMap<String, Double>(GdxFileTest.records(f, "DATA")));
	}

	@Test
	public void belgiumAndLuxembourgAreMergedIntoAFileBesideTheData() throws Exception {
		File dir = tmp.newFolder("FADN");
		Files.write(new File(dir, "FADN_BEL.csv").toPath(), Arrays.asList("1;BE"));
		Files.write(new File(dir, "FADN_LUX.csv").toPath(), Arrays.asList("2;LU"));
		// The Belgian file's path is given; the merged fadn_bl.csv goes into the same folder,
		// holding the BEL lines followed by the LUX lines.
		new bel_lux_to_GDX(new File(dir, "FADN_BEL.csv").getPath()).start();
		assertEquals(Arrays.asList("1;BE", "2;LU"), Files.readAllLines(new File(dir, "fadn_bl.csv").toPath()));
	}
}
