package de.brisavia.utils;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;

import de.brisavia.GUIElements.AgpGUIInterface;

/**
 * The settings of the tools: an ini file of "key=value" lines. Keys may hold blanks and are cut
 * at the first '='; the rest of the line is the value as written ('=', ';' and backslashes stay).
 * Saving keeps the order of the keys and, as they are, lines without '=' and lines starting with
 * '#' or ';'; new keys follow in sorted order. A missing file gives empty settings.
 */
public class AgpCapriIniFile extends Properties {
	private static final long serialVersionUID = 1L;
	private static final String DEFAULT_INI_FILE = "capri.ini";
	/** the JavaHelp helpset, looked up on the class path */
	private static final String HELPSET = "help/help.hs";
	private static HelpBroker helpBroker;
	private static boolean helpLookedUp;

	private final String iniFile;
	/** the lines of the file as read, to keep comments and key order when saving */
	private final List<String> lines = new ArrayList<String>();
	private boolean changed;

	public AgpCapriIniFile(String iniFile) {
		this(iniFile, null);
	}

	/** defaults: settings that getProperty falls back to (may be null). */
	public AgpCapriIniFile(String iniFile, Properties defaults) {
		super(defaults);
		this.iniFile = iniFile == null ? DEFAULT_INI_FILE : iniFile;
		File f = new File(this.iniFile);
		if (!f.isFile()) {
			System.err.println("ini file " + f.getAbsolutePath() + " not found, starting with empty settings");
			return;
		}
		try (BufferedReader r = Files.newBufferedReader(f.toPath(), StandardCharsets.ISO_8859_1)) {
			for (String line; (line = r.readLine()) != null;) {
				lines.add(line);
				String key = keyOf(line);
				if (key != null)
					super.put(key, line.substring(line.indexOf('=') + 1).replaceFirst("^\\s+", ""));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String keyOf(String line) {
		String t = line.trim();
		int eq = t.indexOf('=');
		return eq <= 0 || t.startsWith("#") || t.startsWith(";") ? null : t.substring(0, eq).trim();
	}

	public String getIniFile() {
		return iniFile;
	}

	/** A null value (a setting that has none, such as the comparison of a data view without one) removes the key. */
	@Override
	public synchronized Object put(Object key, Object value) {
		if (value == null)
			return remove(key);
		Object old = super.put(key, value);
		changed |= !Objects.equals(old, value);
		return old;
	}

	@Override
	public synchronized Object remove(Object key) {
		Object old = super.remove(key);
		changed |= old != null;
		return old;
	}

	/** True after any change since the file was read or saved. */
	public boolean hasNewProperties() {
		return changed;
	}

	/** Writes the settings to getIniFile(); returns null or the error. */
	private String save() {
		Set<String> written = new HashSet<String>();
		// an OutputStreamWriter writes '?' for characters beyond ISO-8859-1 instead of failing
		try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(iniFile), StandardCharsets.ISO_8859_1))) {
			for (String line : lines) {
				String key = keyOf(line);
				if (key == null)
					w.write(line);
				else if (containsKey(key) && written.add(key))
					w.write(key + "=" + get(key));
				else
					continue;
				w.newLine();
			}
			for (Object key : new TreeSet<Object>(keySet()))
				if (written.add((String) key)) {
					w.write(key + "=" + get(key));
					w.newLine();
				}
		} catch (IOException e) {
			e.printStackTrace();
			return e.toString();
		}
		changed = false;
		return null;
	}

	public void saveIniFile() {
		save();
	}

	public void saveIniFile(AgpGUIInterface gui) {
		String err = save();
		gui.notify(err == null ? "Settings saved in " + iniFile : "Settings not saved in " + iniFile + ": " + err);
	}

	/**
	 * Sets the JavaHelp context id of comp. With the helpset help/help.hs on the class path, F1
	 * in the window of comp opens it at the id of the focused component.
	 */
	public void addHelpKey(Component comp, String helpId) {
		CSH.setHelpIDString(comp, helpId);
		HelpBroker hb = getHelpBroker();
		if (hb != null)
			hb.enableHelpKey(comp, helpId, null);
	}

	private static synchronized HelpBroker getHelpBroker() {
		if (!helpLookedUp) {
			helpLookedUp = true;
			try {
				URL url = HelpSet.findHelpSet(AgpCapriIniFile.class.getClassLoader(), HELPSET);
				if (url != null)
					helpBroker = new HelpSet(AgpCapriIniFile.class.getClassLoader(), url).createHelpBroker();
			} catch (Exception e) {
				System.err.println("help set " + HELPSET + " not loaded: " + e);
			}
		}
		return helpBroker;
	}

	private static Cipher cipher(int mode, byte[] iv) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(AgpCapriIniFile.class.getName().getBytes(StandardCharsets.UTF_8));
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(128, iv));
		return c;
	}

	/** Stores value AES-encrypted (Base64 of IV and cipher text). */
	public void setPropertyEncrypte(String key, String value) {
		try {
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			byte[] enc = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
			setProperty(key, Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + enc.length).put(iv).put(enc).array()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The value stored by setPropertyEncrypte; null when absent, a value not encrypted as it is. */
	public String getPropertyDecrypte(String key) {
		String s = getProperty(key);
		if (s == null)
			return null;
		try {
			byte[] b = Base64.getDecoder().decode(s);
			return new String(cipher(Cipher.DECRYPT_MODE, java.util.Arrays.copyOf(b, 12)).doFinal(b, 12, b.length - 12),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			return s;
		}
	}
}
