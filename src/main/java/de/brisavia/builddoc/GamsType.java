package de.brisavia.builddoc;

/**
 * Ordinals feed GamsObject.getType, so reordering constants changes those numbers.
 */
public enum GamsType {

	/**
	 * enumeration for managing objects
	 * these are the accepted gams data types (except model and file)
	 *
	 *
	 */

	Parameter,

	Set,

	File,

	Equation,

	Variable,

	/**
	 * element of a set
	 */
	Element,
	/**
	 * exceptional types for otherwise undefined objects
	 */
	Model,

	/**
	 * exceptional types for otherwise undefined objects
	 */
	Acronym,
	/**
	 * exceptional types for otherwise undefined objects
	 */
	Function,

	SourceFile,

	Module,
	TreeView
}
