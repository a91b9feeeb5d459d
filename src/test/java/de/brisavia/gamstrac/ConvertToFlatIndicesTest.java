package de.brisavia.gamstrac;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertToFlatIndicesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void convertOutputAndDictionaryGiveTrollModelWithLongNames() throws Exception {
		File out = new File(tmp.getRoot(), "model.inp");
		GAMSConvertToFlatIndices.main(new String[] { "src/test/resources/gamstrac/convert.gms",
				"src/test/resources/gamstrac/dict.txt", out.getPath(), "2020A" });
		String troll = new String(Files.readAllBytes(out.toPath()));
		// current-year variables are endogenous, the lagged one is not
		assertTrue(troll, troll.contains(" ENDOGENOUS\nR.wheat..QP R.wheat..YI \n,"));
		assertTrue(troll, troll.contains(" QP:"));
		assertTrue(troll, troll.contains("-2*R.wheat..YI"));
		assertTrue(troll, troll.contains("-R.wheat..AR(-2)=0,"));
	}
}
