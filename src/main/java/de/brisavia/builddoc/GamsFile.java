/*
 * Wraps a name as a GamsObject created with type GamsType.File.
 */
package de.brisavia.builddoc;

public class GamsFile extends GamsObject {
  
  public GamsFile (String name) {
    super(name, GamsType.File);
  }

}
