/*
 * Wraps a name as a GamsObject created with type GamsType.Function.
 */
package de.brisavia.builddoc;

public class GamsFunction extends GamsObject {
  
  public GamsFunction (String name) {
    super(name, GamsType.Function);
  }

}
