/*
 * Builds a flow-map query record from one source row and any number of destination rows, using a
 * six-column schema of name, X, Y, value, max value and circle size placed by a direct position
 * layout. Coordinates are translated and then scaled by the values from the setters, so those must
 * be set before addSource or addDest to affect the rows. done finishes the record once all rows
 * are added.
 */
package de.brisavia.map;

import edu.stanford.hci.flowmap.db.QueryRecord;
import edu.stanford.hci.flowmap.db.QueryRow;
import edu.stanford.hci.flowmap.db.RowSchema;
import edu.stanford.hci.flowmap.layout.DirectPositionLayout;
import edu.stanford.hci.flowmap.layout.PositionLayout;
import edu.stanford.hci.flowmap.model.Globals;

import java.awt.Dimension;
import java.awt.Point;

public class AgpQueryRecord extends QueryRecord {
	private static final long serialVersionUID = 1L;
	public RowSchema agpRowSchema;
	
	PositionLayout posLayout;
	
	QueryRow srcRow, destRow;
	
	int iReg, iCol;
	
	
	
	
	AgpQueryRecord(int iPos, int iCol) {
		iReg = iPos;
		this.iCol = iCol;
		posLayout = new DirectPositionLayout(new Dimension(1200, 1200));
		// These are static flags, so constructing a record changes them for all flow-map code.
		Globals.runNodeEdgeRouting = true;
		Globals.useLayoutAdjustment = false;

		//		Setup the data schema using default attribute names
		agpRowSchema = new RowSchema();
		
		String schema[] = { "Name", "X", "Y",
				"Value", "MaxValue", "CircleSize" };
		// One type code per schema column, in the same order.
		int[] cTypes = { 1, 0, 0, 0, 0, 0 };
		
		
		
		for (int i = 0; i < schema.length; i++) {
			agpRowSchema.addSchema(schema[i], cTypes[i]);
			// Layout columns are numbered from 1 while the schema array starts at 0.
			posLayout.setColumnMapping(i + 1, schema[i], agpRowSchema);
		}		
		setRowSchema(agpRowSchema);
		agpRowSchema.setPositionLayout(posLayout);
		

	}
	
	
	private double scaleX = 1d;
	private double scaleY = 1d;
	private double translateX = 0d;
	private double translateY = 0d;
	
	
	public void setScaleX(double v) {
		scaleX = v;
	}
	
	public void setScaleY(double v) {
		scaleY = v;
	}
	
	public void setTranslateX(double v) {
		translateX = v;
	}
	
	public void setTranslateY(double v) {
		translateY = v;
	}
	
	/**
	 * Add the source row with its name, position and circle size.
	 * 
	 * @param source
	 * @param sourcePoint
	 * @param groupSize
	 * @return
	 */
	public boolean addSource(String source, Point sourcePoint, Double groupSize) {
		// Setup the source row
		srcRow = new QueryRow(agpRowSchema, getId());
		srcRow.setInfo(agpRowSchema.getDefaultNameId(), source);
		// The source gets coordinates only when the layout says it has a position, whereas
		// destinations always get them.
		if (posLayout.doesSrcHavePosition()) {
			addPoint(srcRow, sourcePoint);
		}
		// The source carries no flow value of its own; its circle size comes from groupSize.
		srcRow.setInfo("Value", 0.0);
		srcRow.setInfo("MaxValue", 0.0);
		srcRow.setInfo("CircleSize", groupSize);
		setSourceRow(srcRow);
		return true;
	}
	
	public boolean addDest(String dest, Point destPoint, float
			value, float maxValue) {
		
		destRow = new QueryRow(agpRowSchema, getId());
		// The row is registered as a flow before its fields are filled.
		addFlowRow(destRow);
		addPoint(destRow, destPoint);
		destRow.setInfo(agpRowSchema.getDefaultNameId(), dest);
		destRow.setInfo(agpRowSchema.getDefaultValueId(), (double) value);
		destRow.setInfo(agpRowSchema.getDefaultMaxValueId(), (double) maxValue);
		return true;
	}
	
	
	/**
	 * Add the given point to the destination row.
	 * 
	 * @param destRow
	 * @param p
	 */
	private void addPoint(QueryRow destRow, Point p) {
		// Example: translateX 10, p.x 90 and scaleX 2 store X = 200.
		destRow.setInfo(agpRowSchema.getDefaultX(), (translateX + p.x) * scaleX);
		destRow.setInfo(agpRowSchema.getDefaultY(), (translateY + p.y) * scaleY);	
	}
	
	public void done() {
		rowsDone();		
	}
}
