package de.brisavia.utils;

import static org.junit.Assert.*;

import org.junit.Test;

public class AgpHashTableTest {

	@Test
	public void absentKeysAndFullTable() {
		AgpHashTable t = new AgpHashTable(2, AgpHashTable.TYPE_LONG);
		assertEquals(0f, t.get(0), 0);
		assertEquals(1, t.put(5_000_000_000L, 3f)); // put gives the count of entries (AgpMapPanel keeps it)
		assertEquals(2, t.put(0, Float.MIN_VALUE));
		assertEquals(2, t.put(0, 4f));
		assertEquals(-1, t.put(7, 1f));
		assertEquals(3f, t.get(5_000_000_000L), 0);
		assertEquals(4f, t.get(0), 0);
		assertEquals(0f, t.get(7), 0);

		// statistics go to a temporary store: they never fill the table and are dropped again
		t.storeTemp(1);
		assertNotEquals(-1, t.put(7, 9f));
		assertEquals(9f, t.get(7), 0);
		t.storeTemp(-1);
		assertEquals(0f, t.get(7), 0);
		assertEquals(2, t.getSize());

		AgpHashTableString s = new AgpHashTableString(1, AgpHashTable.TYPE_INT);
		assertEquals("", s.getString(3));
		assertEquals(1, s.put(3, "x"));
		assertEquals(-1, s.put(4, "y"));
		assertEquals("x", s.getString(3));

		AgpHashTableO o = new AgpHashTableO(1);
		assertEquals(-1, o.get("DE"));
		o.put("DE", 0);
		assertEquals(0, o.get("DE"));
		o.clear();
		assertEquals(-1, o.get("DE"));
	}
}
