package de.brisavia.GUIElements;

import java.awt.Component;

import javax.swing.JComponent;

import de.brisavia.utils.AgpCapriIniFile;

/**
 * What a tool window that hosts data views offers to them: the settings, help ids, status messages
 * and the swapping of a view panel in and out of the main window.
 */
public interface AgpGUIInterface {

	void reArrangeAfterClosing();

	void reArrangeBeforeOpening(JComponent newPanel);

	void setRightsAccordingToUserType();

	String getTitle();

	void setTitle(String title);

	boolean hasReload();

	void reload();

	String getProperty(String key);

	void setProperty(String key, String val);

	void enableAllButtons();

	void setHelpId(Component comp, String id);

	AgpCapriIniFile getAgpCapriIniFile();

	void notify(Object arg);
}
