package de.brisavia.utils;

/**
 * AgpHashTable for the element texts of sets: an absent key gives "".
 */
public class AgpHashTableString extends AgpHashTable {
	private final String[] texts;

	public AgpHashTableString(int capacity, int keyType) {
		super(capacity, keyType);
		texts = new String[getLength()];
	}

	public String getString(long key) {
		int i = slot(key);
		return isUsed(i) ? texts[i] : "";
	}

	/** Returns the number of entries, or -1 when the table is full. */
	public int put(long key, String value) {
		int i = slot(key);
		if (i < 0)
			return -1;
		if (!isUsed(i))
			occupy(i, key);
		texts[i] = value;
		return getSize();
	}
}
