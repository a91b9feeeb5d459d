/*
 * Checks that TaskParser keeps the numbered taskN entries of an AgpCapriIniFile in step as tasks
 * are added and removed. Each test writes a small ini to a temporary folder, changes it through a
 * parser and then reads the entries back, either directly from the ini or through a second parser
 * built on the same ini.
 */
package de.brisavia.ggig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.brisavia.utils.AgpCapriIniFile;

public class TaskParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void addingAndRemovingATaskRewritesTheIniEntries() throws Exception {
		File file = tmp.newFile("ggig.ini");
		Files.write(file.toPath(), "task1=name=b;resDir=res;gamsFile=b.gms;instances=3\n".getBytes());
		AgpCapriIniFile ini = new AgpCapriIniFile(file.getPath());
		TaskParser parser = new TaskParser(ini);

		// After the add, the new task a is task1 and b's whole entry, with its resDir and
		// instances, has moved to task2.
		parser.addTask(new ParsedTask("name=a;gamsFile=a.gms"));
		assertEquals("name=a;gamsFile=a.gms", ini.getProperty("task1"));
		assertEquals("name=b;resDir=res;gamsFile=b.gms;instances=3", ini.getProperty("task2"));
		// A parser built afresh reads b back from the rewritten entries.
		ParsedTask b = new TaskParser(ini).getTask("b");
		assertEquals("b.gms", b.getGamsFile());
		assertEquals("3", b.getInstancesString());

		// Removing a leaves task1 empty instead of moving b back to it.
		parser.removeTask("a");
		assertNull(ini.getProperty("task1"));
		assertNull(parser.getTask("a"));
		assertEquals("b", new TaskParser(ini).getMyTasks().get(0));
	}

	@Test
	public void removingATaskRemovesItsOwnIniEntry() throws Exception {
		File file = tmp.newFile("ggig.ini");
		Files.write(file.toPath(), "task1=name=b;gamsFile=b.gms\ntask2=name=a;gamsFile=a.gms\n".getBytes());
		AgpCapriIniFile ini = new AgpCapriIniFile(file.getPath());
		// Here a is the second entry, so this checks that the removal goes by the task's name and
		// not by its position.
		new TaskParser(ini).removeTask("a");
		assertEquals("name=b;gamsFile=b.gms", ini.getProperty("task1"));
		assertNull(ini.getProperty("task2"));
	}
}
