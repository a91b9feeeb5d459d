/*
 * Runs the GAMS-convert-to-TROLL converter end to end through its main method and checks the model
 * text it writes. Each test passes four arguments in order: the convert file, the dictionary, the
 * output path and the year 2020A. The output is then read back as one string.
 */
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
		// The AR variable is dated 2018A in this dictionary, two years before the 2020A argument.
		// It therefore appears lagged, as AR(-2), in the last assertion.
		GAMSConvertToFlatIndices.main(new String[] { "src/test/resources/gamstrac/convert.gms",
				"src/test/resources/gamstrac/dict.txt", out.getPath(), "2020A" });
		String troll = new String(Files.readAllBytes(out.toPath()));
		// current-year variables are endogenous, the lagged one is not
		assertTrue(troll, troll.contains(" ENDOGENOUS\nR.wheat..QP R.wheat..YI \n,"));
		assertTrue(troll, troll.contains(" QP:"));
		assertTrue(troll, troll.contains("-2*R.wheat..YI"));
		assertTrue(troll, troll.contains("-R.wheat..AR(-2)=0,"));
	}

	@Test
	public void constantRightHandSideStaysOnTheRightWhenEndogenousVariableMovesLeft() throws Exception {
		File gms = tmp.newFile("conv.gms"), dict = tmp.newFile("dict.txt"), out = new File(tmp.getRoot(), "model.inp");
		Files.write(gms.toPath(), ("Variables  x1,x2,x3;\n\nEquations  e1,e2,e3;\n\n" + "e1..  2*x1 - x2 =E= 5;\n\n"
				+ "e2..  x1 - 3*x2 =E= 4;\n\n" + "e3..  2*x3 - x1 =E= -6;\n\nModel m / all /;\n\nSolve m using CNS;\n").getBytes());
		Files.write(dict.toPath(), ("Equations 1\n   e1  EQ_QP(wheat,2020A)\n   e2  EQ_YI(wheat,2020A)\n   e3  EQ_AR(wheat,2020A)\n\n"
				+ "Variables 3\n   x1  v(QP)\n   x2  v(YI)\n   x3  v(AR)\n").getBytes());
		GAMSConvertToFlatIndices.main(new String[] { gms.getPath(), dict.getPath(), out.getPath(), "2020A" });
		// All whitespace is removed, so the assertions below hold whatever line breaks and spacing
		// the writer uses.
		String troll = new String(Files.readAllBytes(out.toPath())).replaceAll("\\s", "");
		// 2*QP - YI = 5, QP - 3*YI = 4 and 2*AR - QP = -6, each solved for its own variable
		assertTrue(troll, troll.contains("QP:2*QP=YI+5,"));
		// e2 belongs to EQ_YI, so x1 - 3*x2 = 4 is solved for YI. The 3*YI term stays on the left,
		// while QP and the constant 4 move right with their signs flipped, giving 3*YI=+QP-4.
		assertTrue(troll, troll.contains("YI:3*YI=+QP-4,"));
		assertTrue(troll, troll.contains("AR:2*AR=QP-6,"));
	}
}
