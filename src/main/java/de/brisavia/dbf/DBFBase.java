/*
 * Holds XBase settings shared by subclasses: a changeable character set name, defaulting to ISO
 * 8859-1, and the END_OF_DATA value.
 */
package de.brisavia.dbf;

/**
*
* Abstract class: Basic values and settings.
*
*/
public abstract class DBFBase {
	protected String characterSetName = "8859_1";
	protected final int END_OF_DATA = 0x1A;

	public String getCharactersetName() {
		return characterSetName;
	}
	public void setCharactersetName(String characterSetName) {
		this.characterSetName = characterSetName;
	}

}
