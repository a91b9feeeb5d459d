package de.brisavia.ggig;

/**
 * One task of the settings file, parsed from its value, for example
 * "name=Baseline run;resDir=results;gamsFile=capmod.gms;useMeta=true".
 * Tokens are separated by ';', keys compare case-insensitively, tokens without '=' are ignored.
 */
public class ParsedTask {

	private String name = "";
	private String resDir = "";
	private String gamsFile = "";
	private String instances = "";
	private boolean useSettings = false;
	private boolean useMeta = false;

	public ParsedTask(String iniString) {
		for (String tok : iniString.split(";")) {
			int index = tok.indexOf("=");
			if (index == -1)
				continue;
			String key = tok.substring(0, index).trim().toLowerCase();
			String value = tok.substring(index + 1).trim();
			if (key.equals("name"))
				name = value;
			else if (key.equals("resdir"))
				resDir = value;
			else if (key.equals("gamsfile"))
				gamsFile = value;
			else if (key.equals("instances"))
				instances = value;
			else if (key.equals("usesettings"))
				useSettings = isOn(value);
			else if (key.equals("usemeta"))
				useMeta = isOn(value);
		}
	}

	private static boolean isOn(String value) {
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on");
	}

	public String getName() {
		return name;
	}

	public String getResDir() {
		return resDir;
	}

	public void setResDir(String resDir) {
		this.resDir = resDir;
	}

	public String getGamsFile() {
		return gamsFile;
	}

	public void setGamsFile(String gamsFile) {
		this.gamsFile = gamsFile;
	}

	public String getInstancesString() {
		return instances;
	}

	/** true: the include file gets the SET SETTINGS of the task's settings */
	public boolean isUseSettings() {
		return useSettings;
	}

	/** true: the include file gets META, META_STEP and countriesMeta instead of s_META */
	public boolean isUseMeta() {
		return useMeta;
	}
}
