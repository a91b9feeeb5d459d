/*
 * Wraps a name as a GamsObject created with type GamsType.Equation.
 */
package de.brisavia.builddoc;

public class GamsEquation extends GamsObject {
  
  public GamsEquation (String name) {
    super(name, GamsType.Equation);
  }

}
