/*
 * Runs ConvertGtapAgg.main on a GTAP aggregation file and reads back the GDX file it writes.
 * Section lines start with "!", and entry lines hold a code and a text between "&" marks.
 * Commodity codes come out with a -c suffix, so wht becomes wht-c.
 */
package de.brisavia.dataExport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.brisavia.gdxio.GdxFile;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertGtapAggTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesTheSetsOfAnAggregationFile() throws Exception {
		String agg = new File(getClass().getResource("/gdx/gtap.agg").toURI()).getPath();
		String out = new File(tmp.getRoot(), "agg.gdx").getPath();
		ConvertGtapAgg.main(new String[] {agg, out});

		GdxFile f = new GdxFile(out, null, null);
		// Twelve sets in fixed order; getSetTexts takes positions from this order, so i is 0 and f
		// is 4.
		assertArrayEquals(new String[] {"i", "ii", "r", "rr", "f", "ff", "a", "aa", "igi", "iga", "rAez", "rAez_r_aez"},
				f.getSetNames());
		assertEquals(Arrays.asList("wht-c", "gro-c"), f.getSetCodes("i"));
		assertEquals(Arrays.asList("Wheat", "Cereal grains"), f.getSetTexts(0));
		assertEquals(Arrays.asList("wht-a", "gro-a"), f.getSetCodes("a"));
		assertEquals(Arrays.asList("wht.wht-c", "gro.wht-c"), f.getSetCodes("ii"));
		assertEquals(Arrays.asList("wht-c.wht", "gro-c.gro"), f.getSetCodes("igi"));
		assertEquals(Arrays.asList("Land", "UnSkLab"), f.getSetCodes("f"));
		assertEquals(Arrays.asList("Land", "Unskilled labor"), f.getSetTexts(4));
		// 44 region and AEZ pairs; the last one joins eu_AEZ22 with eu and AEZ22.
		assertEquals(44, f.getSetCodes("rAez").size());
		assertEquals("eu_AEZ22.eu.AEZ22", f.getSetCodes("rAez_r_aez").get(43));
	}

	@Test
	public void blankLinesInsideASectionAreSkipped() throws Exception {
		File agg = tmp.newFile("blank.agg");
		// The empty line between wht and gro must not end section 1, so both commodities come
		// through.
		Files.write(agg.toPath(), Arrays.asList("! Section 1", "wht & Wheat &", "", "gro & Cereal grains &",
				"! Section 3", "usa & United States &"));
		String out = new File(tmp.getRoot(), "blank.gdx").getPath();
		ConvertGtapAgg.main(new String[] {agg.getPath(), out});

		GdxFile f = new GdxFile(out, null, null);
		assertEquals(Arrays.asList("wht-c", "gro-c"), f.getSetCodes("i"));
		assertEquals(Arrays.asList("usa"), f.getSetCodes("r"));
	}
}
