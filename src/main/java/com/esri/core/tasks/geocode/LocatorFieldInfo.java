/*
 * Holds the description of one address field (name, alias, whether it is required, type) read from
 * a locator service JSON response. The package-private fromJson fills an instance directly from a
 * Jackson parser. The package-private setters let other classes in this package fill one in
 * instead. Outside callers see only getters.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The information about field in address
 */
public class LocatorFieldInfo
{
	private String alias;
	private String name;
	private boolean required;
	private String type;

  public String getName()
  {
    return name;
  }

  public String getAlias()
  {
    return alias;
  }

  public boolean isRequired()
  {
    return required;
  }

  public String getType()
  {
    return type;
  }

  /**
   * The parser must be positioned on the field's START_OBJECT; otherwise an EsriServiceException
   * is thrown. It returns with the parser on the matching END_OBJECT.
   */
  static LocatorFieldInfo fromJson(JsonParser jsonParser) throws JsonParseException
	{
		if (!JsonGeneratorUtil.isObjectStart(jsonParser)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}
		LocatorFieldInfo info = new LocatorFieldInfo();

		// Each pass reads a key, advances to its value and stores it. Keys missing from the JSON
		// leave their fields null, or false for required.
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {

			String currentName = jsonParser.getCurrentName();
			jsonParser.nextToken();

			if ("name".equals(currentName)) {
				info.name = jsonParser.getText();
			} else if ("alias".equals(currentName)) {
				info.alias = jsonParser.getText();
			} else if ("required".equals(currentName)) {
				info.required = jsonParser.getBooleanValue();
			} else if ("type".equals(currentName)) {
				info.type = jsonParser.getText();
			} else {
				// Unknown keys are skipped with skipChildren, so a nested object or array value is
				// consumed whole and the loop stays on this object's keys.
				jsonParser.skipChildren();
			}
		}
		return info;
	}

	@Override
	public String toString()
	{
		return "LocatorFieldInfo [alias=" + alias + ", name=" + name
				+ ", required=" + required + ", type=" + type + "]";
	}

	void setName(String name)
	{
		this.name = name;
	}

	void setAlias(String alias)
	{
		this.alias = alias;
	}

	void setRequired(boolean required)
	{
		this.required = required;
	}

	void setType(String type)
	{
		this.type = type;
	}

}
