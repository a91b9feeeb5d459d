/*
 * Checks that an ini file saved and read back keeps plain values, values holding '=', ';' and
 * backslashes, and encrypted values, and drops removed keys. It also checks that a leading comment
 * line survives while "key = value" is written back as "key=value", and that a missing file loads
 * as an empty set.
 */
package de.brisavia.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgpCapriIniFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void roundTripKeepsKeysValuesAndEncryptedValues() throws Exception {
		File f = tmp.newFile("capri.ini");
		String task = "name=base;resDir=C:\\res\\new;gamsFile=a.gms";
		// Written in ISO-8859-1, the same charset the saved file is read back with below.
		Files.write(f.toPath(), Arrays.asList("; settings", "First year = 2010", "task1=" + task, "gone=x"),
				StandardCharsets.ISO_8859_1);

		AgpCapriIniFile ini = new AgpCapriIniFile(f.getPath());
		assertEquals("2010", ini.getProperty("First year"));
		assertEquals(task, ini.getProperty("task1"));
		// Loading alone counts as no change; the setters and remove below do.
		assertFalse(ini.hasNewProperties());

		ini.setProperty("agpspread.t.tab rowwidth", "a=b;c\\d");
		ini.setPropertyEncrypte("SVNPwd", "p=w;\\x");
		ini.remove("gone");
		assertTrue(ini.hasNewProperties());
		// The stored value is the encrypted form, so only getPropertyDecrypte gives back the plain
		// text.
		assertNotEquals("p=w;\\x", ini.getProperty("SVNPwd"));
		ini.saveIniFile();
		assertFalse(ini.hasNewProperties());

		AgpCapriIniFile re = new AgpCapriIniFile(f.getPath());
		assertEquals(task, re.getProperty("task1"));
		assertEquals("a=b;c\\d", re.getProperty("agpspread.t.tab rowwidth"));
		assertEquals("p=w;\\x", re.getPropertyDecrypte("SVNPwd"));
		assertNull(re.getProperty("gone"));
		assertNull(re.getPropertyDecrypte("SVNUserID"));
		List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1);
		// Only the first three lines are fixed: the removed key is gone from them, and the order
		// of the added keys is left open.
		assertEquals(Arrays.asList("; settings", "First year=2010", "task1=" + task), lines.subList(0, 3));

		assertTrue(new AgpCapriIniFile(new File(tmp.getRoot(), "missing.ini").getPath()).isEmpty());
	}
}
