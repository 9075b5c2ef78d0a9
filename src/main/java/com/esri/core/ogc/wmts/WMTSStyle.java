package com.esri.core.ogc.wmts;

import com.esri.core.ogc.OwsDescription;

/**
 * One Style of a layer. Its identifier comes from the Identifier child element.
 */
public class WMTSStyle extends OwsDescription
{
	private String identifier;
	private boolean isDefault;

	/**
	 * Parses OWS <Style> tags and stores the values.
	 */
	WMTSStyle(boolean isDefault)
	{
		this.isDefault = isDefault;
	}

	/**
	 * Parses OWS <Style> tags and stores the values.
	 */
	public WMTSStyle()
	{
		// A style created with no arguments is the default and has the identifier "default".
		this(true);
		identifier = "default";
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public boolean isDefault()
	{
		return isDefault;
	}

	/**
	 * Processes the end of an XML element within the style.
	 * 
	 * @param uri
	 *            The tag name.
	 */
	@Override
	public void endElement(String uri)
	{
		String name = getCurrentTagName();

		if ("Identifier".equals(name))
		{
			setTitle(mData.toString());
		}

		super.endElement(uri);
	}

	private void setTitle(String title)
	{
		// An empty Identifier keeps the current value.
		if (title != null && title.length() > 0)
		{
			identifier = title;
		}
	}
}
