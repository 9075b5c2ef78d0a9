package com.esri.core.ogc;

/**
 * Extends OWS base and adds handlers for <Title> and <Abstract> tags.
 */
public class OwsDescription extends OwsItem {
	private String title = "";
	private String abstractText = "";

	/**
	 * Returns the title of this item.
	 * @return The title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Returns the abstract of this item.
	 * @return The abstract.
	 */
	public String getAbstract() {
		return abstractText;
	}


	@Override
	public void endElement(String uri) {
		String name = getCurrentTagName();
		// getCurrentTagName is read before super.endElement pops the stack, so it names the
		// element that is closing.
		if (name.equals("Title")) {
			setTitle(mData.toString());
		}
		else if (name.equals("Abstract")) {
			setAbstractText(mData.toString());
		}
		super.endElement(uri);
	}


	private void setTitle(String title) {
		// A size of 1 means the element is a direct child of this item. A nested Title or Abstract
		// is ignored, and an empty value keeps the previous text.
		if (mStack.size() == 1) {
			if (title != null && title.length() > 0) {
				this.title = title;
			}
		}
	}

	private void setAbstractText(String text) {
		if (mStack.size() == 1) {
			if (text != null && text.length() > 0) {
				this.abstractText = text;
			}
		}
	}
}
