package de.brisavia.builddoc;

/**
 * One "tag: content" pair of a documentation comment, for example tag "@author" and content "A. Modeller".
 * The tag is empty for text that stands without a tag.
 */
public class Taglet {

	private String tag;
	private String content;

	public Taglet(String tag, String content) {
		this.tag = tag;
		this.content = content;
	}

	public String getTag() {
		return tag;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
