/*
 * Wraps a name as a GamsObject created with type GamsType.Acronym.
 */
package de.brisavia.builddoc;

public class GamsAcronym extends GamsObject {
  
  public GamsAcronym (String name) {
    super(name, GamsType.Acronym);
  }

}
