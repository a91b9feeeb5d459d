package de.brisavia.utils;

import java.util.HashMap;

/**
 * Sparse storage of a cube's float values under their index (>= 0), by open addressing with a
 * fixed number of slots. Keys of TYPE_INT tables must be below Integer.MAX_VALUE and take half the
 * memory. An absent key gives 0; put gives -1 when the table is full.
 * <p>
 * storeTemp(n) starts a temporary phase (statistics written into the cube): keys put from then on
 * that the table does not hold go to a separate store that a later storeTemp call drops, so they
 * never fill the table. storeTemp(-1) ends that phase.
 */
public class AgpHashTable {
	public static final int TYPE_INT = 0;
	public static final int TYPE_LONG = 1;

	/** key + 1 per slot, 0 for a free slot */
	private final int[] intKeys;
	private final long[] longKeys;
	private final float[] values;
	private int size;
	private HashMap<Long, Float> temp;

	public AgpHashTable(int capacity, int keyType) {
		int n = Math.max(1, capacity);
		intKeys = keyType == TYPE_INT ? new int[n] : null;
		longKeys = keyType == TYPE_INT ? null : new long[n];
		values = new float[n];
	}

	/** The slot that holds key, else the free slot for it, or -1 when no slot is free. */
	protected int slot(long key) {
		int n = values.length;
		long h = key * 0x9E3779B97F4A7C15L;
		int i = (int) Long.remainderUnsigned(h ^ (h >>> 29), n);
		for (int k = 0; k < n; k++) {
			long stored = intKeys != null ? intKeys[i] : longKeys[i];
			if (stored == 0 || stored == key + 1)
				return i;
			if (++i == n)
				i = 0;
		}
		return -1;
	}

	protected boolean isUsed(int slot) {
		return slot >= 0 && (intKeys != null ? intKeys[slot] : longKeys[slot]) != 0;
	}

	/** Takes the free slot found by slot(key) for key. */
	protected void occupy(int slot, long key) {
		if (intKeys != null)
			intKeys[slot] = (int) (key + 1);
		else
			longKeys[slot] = key + 1;
		size++;
	}

	public float get(long key) {
		int i = slot(key);
		if (isUsed(i))
			return values[i];
		Float f = temp == null ? null : temp.get(key);
		return f == null ? 0 : f;
	}

	/** Returns the number of entries, or -1 when the table is full. */
	public int put(long key, float value) {
		int i = slot(key);
		if (!isUsed(i)) {
			if (temp != null) {
				temp.put(key, value);
				return size + temp.size();
			}
			if (i < 0)
				return -1;
			occupy(i, key);
		}
		values[i] = value;
		return size;
	}

	/** n >= 0 drops the earlier temporary entries and starts a temporary phase for about n entries; -1 ends it. */
	public void storeTemp(int n) {
		temp = n < 0 ? null : new HashMap<Long, Float>(Math.max(16, n));
	}

	/** number of entries */
	public int getSize() {
		return size;
	}

	/** number of slots */
	public int getLength() {
		return values.length;
	}
}
