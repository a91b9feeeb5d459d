/*
 * Exercises GdxFile against a small GDX written with the GAMS Java API. The file holds a set REG
 * with element texts and a two-dimensional parameter DATA, written unsorted and with a duplicate
 * record. One test checks the catalogue queries. The other reads the raw records back, mapping UEL
 * numbers to names through getSetElement, after a second GdxFile on the same gdx handle has been
 * finalized.
 */
package de.brisavia.gdxio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.gams.api.gdx;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GdxFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Reads the records of a symbol the way GdxParam does: raw UEL numbers mapped through getSetElement. */
	public static Map<String, Double> records(GdxFile file, String symbol) {
		// Opens the file on GdxFile's own handle and closes it again before returning. Only
		// values[0] of each record is kept, which for a parameter is its value.
		gdx g = file.getgdxio();
		int[] err = new int[1], syNr = new int[1], nRecs = new int[1], keys = new int[21], dimFrst = new int[1];
		double[] values = new double[20];
		g.OpenRead(file.getFileName(), err);
		assertEquals(0, err[0]);
		assertEquals(1, g.FindSymbol(symbol, syNr));
		g.DataReadRawStart(syNr[0], nRecs);
		Map<String, Double> result = new LinkedHashMap<String, Double>();
		for (int i = 0; i < nRecs[0]; i++) {
			assertEquals(1, g.DataReadRaw(keys, values, dimFrst));
			String key = "";
			// Joins the element names of each dimension with dots; for example, UELs 1 and 3 give
			// DE.X1. The dimension count comes from GdxFile's catalogue.
			for (int d = 0; d < file.getDimsForSymbolName(symbol); d++) key += (d > 0 ? "." : "") + file.getSetElement(keys[d]);
			result.put(key, values[0]);
		}
		g.DataReadDone();
		g.Close();
		return result;
	}

	private GdxFile writeSample(gdx g) throws Exception {
		String name = new File(tmp.getRoot(), "sample.gdx").getPath();
		int[] err = new int[1], txt = new int[1];
		double[] v = new double[10];
		g.OpenWriteEx(name, "test", 1, err);
		g.DataWriteStrStart("REG", "Regions", 1, 0, 0);
		for (String[] e : new String[][] {{"DE", "Germany"}, {"FR", "France"}}) {
			// AddSetText returns the text's number in txt. Writing that number as the record's
			// value attaches Germany or France to the element.
			g.AddSetText(e[1], txt);
			v[0] = txt[0];
			g.DataWriteStr(new String[] {e[0]}, v);
		}
		g.DataWriteDone();
		g.DataWriteStrStart("DATA", "Values", 2, 1, 0);
		// unsorted, with a duplicate: the last one counts
		Object[][] recs = {{"FR", "X1", 9.0}, {"DE", "X2", 5e300}, {"DE", "X1", 2e300}, {"FR", "X1", 1.5}};
		for (Object[] r : recs) {
			v[0] = (Double) r[2];
			g.DataWriteStr(new String[] {(String) r[0], (String) r[1]}, v);
		}
		g.DataWriteDone();
		g.Close();
		return new GdxFile(name, null, g);
	}

	@Test
	public void catalogueOfAFile() throws Exception {
		GdxFile f = writeSample(GdxFile.generateGdxJava(null));
		assertEquals(2, f.getnSymbols());
		// Lookups by symbol name ignore case, so data, DATA and reg all match. An unknown name
		// gives -1 dimensions and an empty type.
		assertEquals(2, f.getDimsForSymbolName("data"));
		assertEquals(-1, f.getDimsForSymbolName("ABSENT"));
		assertEquals("", f.getTypeForSymbolName("ABSENT"));
		assertEquals("parameter", f.getTypeForSymbolName("DATA"));
		assertEquals("set", f.getTypeForSymbolName("reg"));
		assertEquals("Values", f.getLongNameForSymbolName("DATA"));
		assertArrayEquals(new String[] {"REG"}, f.getSetNames());
		assertEquals(Arrays.asList("DE", "FR"), f.getSetCodes(0));
		assertEquals(Arrays.asList("Germany", "France"), f.getSetTexts(0));
		assertEquals(Arrays.asList("DE", "FR"), f.getSetCodes("reg"));
		// DATA is a parameter, so asking for its set codes gives null.
		assertNull(f.getSetCodes("DATA"));
	}

	@Test
	public void recordsReadBackSortedWithSpecialValuesThroughASharedHandle() throws Exception {
		gdx shared = new gdx(); // as in AssignPre: no CreateD
		GdxFile f = writeSample(shared);
		new GdxFile(f.getFileName(), null, shared).finalize(); // GamsTrac: another file on the same handle, finalized
		// UELs in order of first appearance: DE FR X1 X2, slot 0 unused
		assertEquals(5, f.getnSetElements());
		assertEquals("X2", f.getSetElement(4));
		Map<String, Double> data = records(f, "DATA");
		// Records come back in UEL order even though they were written unsorted. Of the two FR.X1
		// records, only the later value 1.5 is kept, and the 2e300 and 5e300 values come back
		// unchanged.
		assertEquals(Arrays.asList("DE.X1", "DE.X2", "FR.X1"), Arrays.asList(data.keySet().toArray()));
		assertEquals(Arrays.asList(2e300, 5e300, 1.5), Arrays.asList(data.values().toArray()));
	}
}
