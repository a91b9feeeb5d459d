package de.brisavia.dbf;

import java.io.IOException;

/**
*
* The only exception used in this package. All Excpetions that
* occur during reading/writing of a XBase file are converted to
* this Excpetion and have to be caught by the using class.
*
*/
public class DBFException extends IOException {

	/**
	 * Extends IOException, so callers already handling IOException also catch this.
	 */
	private static final long serialVersionUID = 1L;

	public DBFException() {
		super();
	}
	
	public DBFException(String msg) {
		super(msg);
	}

}
