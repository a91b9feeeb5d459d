/*
 * A GAMS object typed as Variable, adding nothing to GamsObject.
 */
package de.brisavia.builddoc;

public class GamsVariable  extends GamsObject {

	public GamsVariable(String name) {
		super(name, GamsType.Variable);
	}

}
