/*
 * A GAMS object typed as Parameter, adding nothing to GamsObject.
 */
package de.brisavia.builddoc;

public class GamsParameter extends GamsObject {


	public GamsParameter(String name) {
		super(name, GamsType.Parameter);
	}

}
