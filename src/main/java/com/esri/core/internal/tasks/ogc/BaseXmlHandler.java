package com.esri.core.internal.tasks.ogc;

import java.io.Serializable;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the OGC capabilities handlers. It keeps the names of the open elements, innermost on
 * top, so subclasses can ask where they are in the document.
 */
public class BaseXmlHandler extends DefaultHandler implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Names of the open elements, without namespace prefix. startElement pushes and endElement
	 * pops, so while a subclass handles an end tag before calling super the top is still that
	 * element.
	 */
	protected Stack<String> elementStack = new Stack<String>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		elementStack.push(getElementName(uri, localName, qName));
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// An end tag with no pushed name, as when a subclass skips super.startElement, leaves the
		// stack as is instead of throwing EmptyStackException.
		if (!elementStack.isEmpty())
			elementStack.pop();
	}

	/**
	 * The local name of an element. A parser that is not namespace aware gives only the qualified
	 * name, so "wms:Layer" gives "Layer".
	 */
	protected String getElementName(String uri, String localName, String qName) {
		if (localName != null && localName.length() > 0)
			return localName;
		int colon = qName.indexOf(':');
		// Only the part after the first colon is kept: "a:b:c" gives "b:c", and a name without a
		// colon is returned whole.
		return colon >= 0 ? qName.substring(colon + 1) : qName;
	}

	/**
	 * The value of the named attribute, looked up by qualified name ("xlink:href") and then by local
	 * name ("href"); null when there is none.
	 */
	protected String getAttributeValue(Attributes attributes, String name) {
		String value = attributes.getValue(name);
		if (value == null) {
			// The local-name fallback returns the first match, so of two attributes sharing a
			// local name the earlier one wins.
			for (int i = 0; i < attributes.getLength(); i++) {
				if (name.equals(attributes.getLocalName(i))) {
					return attributes.getValue(i);
				}
			}
		}
		return value;
	}

	/**
	 * The values of the named attributes, in the order of the names; missing ones are null.
	 */
	protected String[] getAttributeValues(Attributes attributes, String... names) {
		String[] values = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			values[i] = getAttributeValue(attributes, names[i]);
		}
		return values;
	}
}
