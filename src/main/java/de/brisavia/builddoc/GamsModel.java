/*
 * Wraps a name as a GamsObject created with type GamsType.Model.
 */
package de.brisavia.builddoc;

public class GamsModel extends GamsObject {
  
  public GamsModel (String name) {
    super(name, GamsType.Model);
  }

}
