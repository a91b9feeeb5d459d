package de.brisavia.ggig;

import de.brisavia.utils.AgpCapriIniFile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The input components of one task: every ini entry with a Type whose tasks name the task (or
 * "all"), with the value stored in the ini under its title, in the order of their keys' C<n>.
 */
public class ComponentParser {

	/** the settings the directory placeholders are taken from */
	private static AgpCapriIniFile ini;
	/** the parser of the task shown last, for the %gamsName% placeholders */
	private static ComponentParser current;

	private final String task;
	private final List<ParsedComponent> myComponents = new ArrayList<ParsedComponent>();

	public ComponentParser(AgpCapriIniFile iniFile, String task) {
		ini = iniFile;
		current = this;
		this.task = task;
		for (String key : iniFile.stringPropertyNames()) {
			ParsedComponent pc = new ParsedComponent(key, iniFile.getProperty(key));
			if (pc.getType() == null)
				continue;
			if (!pc.getTasks().contains(task) && !pc.getTasks().contains("all"))
				continue;
			// the value stored under the title, else the entry's own; tables fill their cells from it
			pc.setValue(pc.getState(iniFile));
			myComponents.add(pc);
		}
		myComponents.sort(Comparator.comparingInt(ParsedComponent::getOrder));
	}

	public String getTask() {
		return task;
	}

	public List<ParsedComponent> getMyComponents() {
		return myComponents;
	}

	public ParsedComponent getComponent(String title) {
		for (ParsedComponent pc : myComponents)
			if (pc.getTitle().equals(title))
				return pc;
		return null;
	}

	/** the value of the component with that title, null when the task has none */
	public String getValue(String title) {
		ParsedComponent pc = getComponent(title);
		return pc == null ? null : pc.getValue();
	}

	/** true: checkbox values reach the include file as ON/OFF instead of true/false (ini "useOnOff") */
	public boolean isUseOnOff() {
		String useOnOff = ini.getProperty("useOnOff");
		return useOnOff != null && (useOnOff.equalsIgnoreCase("ON") || useOnOff.equalsIgnoreCase("true"));
	}

	private static String replace(String s, String placeholder, String value) {
		if (value == null)
			return s;
		return Pattern.compile(Pattern.quote("%" + placeholder + "%"), Pattern.CASE_INSENSITIVE).matcher(s)
				.replaceAll(Matcher.quoteReplacement(value));
	}

	/**
	 * Replaces the directory placeholders of the include file's $SETGLOBALs (%curdir%, %resdir%,
	 * %datdir%, %restartdir%, %scrdir%) by the directories of the ini; null stays null.
	 */
	public static String replaceDirs(String s) {
		if (s == null || ini == null)
			return s;
		s = replace(s, "curdir", ini.getProperty("modelDir"));
		s = replace(s, "resdir", ini.getProperty("resDir"));
		s = replace(s, "datdir", ini.getProperty("datDir"));
		s = replace(s, "restartdir", ini.getProperty("restartDir"));
		return replace(s, "scrdir", ini.getProperty("scratchDir"));
	}

	/** Replaces %gamsName% by the value of the component of the current task with that GAMS name. */
	public static String replaceInternalValues(String s) {
		if (s == null || current == null)
			return s;
		for (ParsedComponent pc : current.myComponents)
			if (s.contains("%"))
				s = replace(s, pc.getGamsName(), pc.getValue());
		return s;
	}
}
