/*
 * Builds AssignPre's three input files in a temporary folder and runs the nested Run class in a
 * child JVM whose working directory is that folder. The child prints one line per cell that has a
 * land use, and its output and error streams both go to run.log. The test keeps only lines made of
 * a number and one word, and counts them by region and crop.
 */
package de.brisavia.map;

import static org.junit.Assert.assertEquals;

import com.gams.api.gdx;

import java.awt.Point;
import java.awt.Polygon;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AssignPre reads its inputs from the working directory, so it runs in a second JVM started in a
 * folder holding XOBS_AB_0202.gdx, AB.ZIP (two HSMU squares of 10 x 10 cells) and hsmu_n2.txt
 * (HSMU 101 in region AB11, HSMU 102 in AB12).
 */
public class AssignPreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Starts AssignPre, initializes and runs it as its menu does, and prints "x crop" per used cell. */
	public static class Run {
		/**
		 * Starts AssignPre, then does init, run and the printing in one task on the event thread;
		 * System.exit ends the child JVM, which the AWT event thread would otherwise keep alive
		 * while the frame exists.
		 */
		public static void main(String[] args) throws Exception {
			AssignPre.main(args);
			SwingUtilities.invokeAndWait(() -> {
				AssignPre.frame.init("XOBS_AB_0202.gdx", "AB.ZIP", "AB");
				AssignPre.frame.run();
				AgpRaster raster = AssignPre.frame.myAgpRaster;
				// Cells whose land use is −1 are skipped, and only the cell's x is printed, which
				// the test uses to tell the two squares apart.
				for (int i = 0; i < raster.nCellsTot; i++)
					if (raster.getLandUse(i) != -1) {
						Point p = raster.getPos(i);
						System.out.println(p.x + " " + AssignPre.frame.capriCrops[raster.getLandUse(i)]);
					}
			});
			System.exit(0);
		}
	}

	@Test
	public void runAssignsTheGdxLevels() throws Exception {
		File dir = tmp.getRoot();
		gdx g = new gdx();
		int[] err = new int[1];
		g.OpenWriteEx(new File(dir, "XOBS_AB_0202.gdx").getPath(), "test", 1, err);
		// Each record has three keys, HSMU, crop and LEVL; only the first of its five numbers is
		// set.
		g.DataWriteStrStart("XOBS", "levels", 3, 1, 0);
		Object[][] levels = { { "101", "SWHE", .03 }, { "101", "MAIZ", .02 }, { "102", "SWHE", .05 } };
		for (Object[] l : levels)
			g.DataWriteStr(new String[] { (String) l[0], (String) l[1], "LEVL" }, new double[] { (Double) l[2], 0, 0, 0, 0 });
		g.DataWriteDone();
		g.Close();
		// Links each HSMU number to the quoted code that holds its region, AB11 or AB12.
		try (PrintWriter w = new PrintWriter(new File(dir, "hsmu_n2.txt"))) {
			w.println("101,\"AB11H101\"");
			w.println("102,\"AB12H102\"");
		}
		AgpGeometry geo = new AgpGeometry(2, 2, 10, 0, true, false);
		for (int i = 0; i < 2; i++) {
			geo.addRegion("10" + (i + 1), "HSMU ");
			// Square i spans x from i·1000 to i·1000 + 1000, and its last point repeats the first.
			int x = i * 1000;
			geo.addPolygon(new AgpPolygon(new Polygon(new int[] { x, x + 1000, x + 1000, x, x }, new int[] { 0, 0, 1000, 1000, 0 }, 5), i, 1f, true, false));
		}
		try (ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(new File(dir, "AB.ZIP")))) {
			zo.putNextEntry(new ZipEntry("AB"));
			DataOutputStream out = new DataOutputStream(zo);
			geo.output(out);
			out.flush();
		}

		File log = new File(dir, "run.log");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), Run.class.getName()).directory(dir).redirectErrorStream(true)
				.redirectOutput(log).start();
		// After two minutes the child is killed, and whatever it logged up to then is still
		// counted.
		if (!p.waitFor(120, TimeUnit.SECONDS))
			p.destroyForcibly();
		Map<String, Integer> cells = new HashMap<String, Integer>();
		for (String line : Files.readAllLines(log.toPath())) {
			String[] f = line.split(" ");
			if (f.length == 2 && f[0].matches("\\d+"))
				cells.merge((Integer.parseInt(f[0]) < 1000 ? "AB11 " : "AB12 ") + f[1], 1, Integer::sum);
		}
		Map<String, Integer> expected = new HashMap<String, Integer>();
		// Each square has 100 cells, so HSMU 101's levels 0.03 and 0.02 give 30 SWHE and 20 MAIZ
		// cells with 50 OTHR, and HSMU 102's 0.05 gives 50 SWHE with 50 OTHR.
		expected.put("AB11 SWHE", 30);
		expected.put("AB11 MAIZ", 20);
		expected.put("AB11 OTHR", 50);
		expected.put("AB12 SWHE", 50);
		expected.put("AB12 OTHR", 50);
		assertEquals(expected, cells);
	}
}
