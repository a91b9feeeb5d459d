/*
 * Stand-in for edu.stanford.hci.flowmap.layout.PositionLayout of the Stanford flow map layout
 * library (not served by any registry): only the members the project calls.
 */
package edu.stanford.hci.flowmap.layout;

import edu.stanford.hci.flowmap.db.RowSchema;

/** Tells which schema column plays which role when rows are placed. */
public abstract class PositionLayout {
	public static final int NAME = 1;
	public static final int X = 2;
	public static final int Y = 3;
	public static final int VALUE = 4;
	public static final int MAX_VALUE = 5;
	public static final int CIRCLE_SIZE = 6;

	/** column: 1 name, 2 x, 3 y, 4 value, 5 maximum value, 6 circle size. */
	public void setColumnMapping(int column, String name, RowSchema schema) {
		schema.setMapping(column, name);
	}

	/** True if source rows carry their own position. */
	public abstract boolean doesSrcHavePosition();
}
