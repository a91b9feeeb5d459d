package de.brisavia.GUIElements;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * In this class we have helper functions to be used by the capri GUI
 */
public class GuiHelperFunctions {

  /**
   * Quotes crucial blanks in a given path string. 
   * That means: Every path element between file separators that contains a blank is quoted
   * 
   * @param in the path String which possibly needs to be quoted
   * @return the path string with all path elements containing blanks quoted
   */
  public static String blanksInDirQuoted(String in) {

    // Null gives an empty string instead of an exception.
    if (in == null)  {
      return "";
    }

    // Both slash kinds and the platform separator are delimiters and are returned as tokens, so
    // they are copied back unchanged. Example: C:\My Docs\a b.gms becomes C:\"My Docs"\"a b.gms".
    StringTokenizer st = new StringTokenizer (in, File.separator + "\\/", true); 
    String out = "";
    while (st.hasMoreTokens()) {

      String curTok = st.nextToken();

      // Leave separators untouched
      if ((File.separator + "\\/").contains(curTok)) {
        out = out + curTok;
      }
      // Leave elements without blanks untouched
      else if (curTok.indexOf(' ') == -1) {
        out = out + curTok;
      }
      // Here everything must be quoted
      else {
        out = out + "\"" + curTok + "\"";
      }
    }
    return out;
  }

  /**
   * Sets the desktop font rendering hints for the given component
   * @param comp the component for which the rendering hints should be set
   */
  public static void setRenderingHints(Component comp) {
    Toolkit tk = Toolkit.getDefaultToolkit();
    Map<?, ?> desktopHints = 
    (Map<?, ?>) tk.getDesktopProperty("awt.font.desktophints");
    // getGraphics returns null until the component is displayable, and then no hints are applied.
    if (desktopHints != null && comp.getGraphics() != null) {
      ((Graphics2D) comp.getGraphics()).addRenderingHints(desktopHints);
    }
  }

}
