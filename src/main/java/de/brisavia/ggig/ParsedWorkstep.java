package de.brisavia.ggig;

import java.util.ArrayList;
import java.util.List;

/**
 * One workstep of the settings file, a named group of tasks, parsed from its value, for example
 * "name=Scenario;tasks=Baseline run,Zeta". Keys compare case-insensitively.
 */
public class ParsedWorkstep {

	private String name = null;
	private List<String> tasks = new ArrayList<String>();

	public ParsedWorkstep(String iniString) {
		for (String tok : iniString.split(";")) {
			int index = tok.indexOf("=");
			if (index == -1)
				continue;
			String key = tok.substring(0, index).trim().toLowerCase();
			String value = tok.substring(index + 1);
			if (key.equals("name"))
				name = value.trim();
			else if (key.equals("tasks"))
				for (String task : value.split(","))
					if (!task.trim().isEmpty())
						tasks.add(task.trim());
		}
	}

	/** null when the entry names no workstep */
	public String getName() {
		return name;
	}

	public boolean containsTask(String taskName) {
		return tasks.contains(taskName);
	}

	public List<String> getTasks() {
		return tasks;
	}
}
