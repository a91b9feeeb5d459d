package de.brisavia.builddoc;

import java.util.ArrayList;

/**
 * List of taglets from one documentation block. add(String, String) keeps at most one author
 * taglet.
 */
public class Doclet extends ArrayList<Taglet> {

  /**
   * the version number
   */
  private static final long serialVersionUID = 1L;
  
  public Doclet() {
		super();
	}
  
  /**
   * Creates a new Taglet, sets the tag, adds the content and adds the whole to this doclet. If the tag is the authors-tag,
   * we check, if there is already one. If yes, we set it's content new. 
   * 
   * @param tag the tag of the taglet-to-be
   * @param content the content to set
   */
  public void add(String tag, String content) {

    // allow alternative author tags
    if (tag.toLowerCase().equals("by") || tag.toLowerCase().equals("responsible")) {
      // "by" and "responsible" are matched ignoring case; "see also" below is matched exactly.
      tag = "author";
    }

    // allow alternative see also tags
    if (tag.equals("see also")) {
      tag = "@seealso";
    }

    if (tag.contains("author")) {
      /* is there some author-information ? If yes, then replace its content and exit */
      Taglet t = getAuthorTaglet();
      if (t != null) {
        // A later author tag overwrites the earlier content instead of adding a second taglet.
        t.setContent(content);
      }
      else{
        add (new Taglet (tag, content));
      }
    }
    else {
      add (new Taglet (tag, content));
    }
  }

  public Taglet getAuthorTaglet() {

    // The first taglet whose tag contains the word wins.
    for (Taglet t : this) {
      if (t.getTag().contains("author"))
        return t;
    }
    return null;
  }

  public Taglet getPurposeTaglet() {

    for (Taglet t : this) {
      if (t.getTag().contains("purpose"))
        return t;
    }
    return null;
  }

  public Taglet getModuleTaglet() {

    for (Taglet t : this) {
      if (t.getTag().contains("module"))
        return t;
    }
    return null;
  }

  /** extract tag and content from a given String{@link #add(String tag, String content)} */
  public void addTaglet(String curTag) {

    // Example: "Purpose: load data" gives tag purpose and content load data. Without a colon the
    // tag is empty and the whole trimmed string becomes the content.
    int pos = curTag.indexOf(":");
    if (pos == -1) {
      curTag.indexOf(" ");
    }
    String tag = "";
    if (pos != -1)
      tag = curTag.substring(0, pos).toLowerCase().trim();

    String content = curTag.substring(pos + 1).trim();
    add(tag, content);
  }

}
