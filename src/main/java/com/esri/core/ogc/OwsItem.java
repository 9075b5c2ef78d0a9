package com.esri.core.ogc;

import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * The base class for XML elements.
 * Provides recursive handling for sub-elements within the constructs contained in an XML model.
 */
public abstract class OwsItem {
	/**
	 * A watch list of currently-processing XML tags.
	 */
	protected Stack<String> mStack = new Stack<String>();
	
	/**
	 * A string buffer that collects a part of an XML construct prior to parsing.
	 */
	protected StringBuilder mData = null;

	/**
	 * Returns the name of the current tag.
	 * 
	 * @return The current XML tag name.
	 */
	protected String getCurrentTagName() {
		// Returns "" when no tag is open, so callers can call equals on the result without a null
		// check.
		return !mStack.empty() ? mStack.peek() : "";
	}

	/**
	 * Returns the tracking stack size.
	 * @return The stack size.
	 */
	protected int getStackSize() {
		return mStack.size();
	}
	
	/**
	 * Processes the start of an XML element, for example <Layer>.
	 * @param uri The tag text.
	 * @param attributes The tag attributes.
	 */
	public void startElement(String uri, Attributes attributes)
	{
		mStack.push(uri);
		// The text buffer is reset on every start tag, so it only holds text from the innermost
		// open element.
		mData = new StringBuilder();
	}

	/**
	 * Processes the end of an XML element, for example </Layer>.
	 * @param uri The tag text.
	 */
	public void endElement(String uri)
	{
		if (!mStack.isEmpty())
			mStack.pop();
		// mData is cleared after every end tag. Text that arrives after a child closes is dropped
		// until the next start tag.
		mData = null;
	}	

	/**
	 * Processes an XML fragment, parses it up to the next tag and collects it in the mData member.
	 * @param ch A character array.
	 * @param start Position in ch.
	 * @param length The number of characters.
	 */
	public void characters(char[] ch, int start, int length)
	{
		String s = new String(ch, start, length);
		if (!mStack.isEmpty() && mData != null) 
			mData.append(s);
	}
}
