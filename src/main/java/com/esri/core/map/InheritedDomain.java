package com.esri.core.map;

/**
 * The {@link Domain} object describes fields that inherit their domain values.
 * 
 **/
public class InheritedDomain extends Domain {
	/**
	 * getType returns this value for every instance, whatever the domain name.
	 */
	static final String INHERITED_TYPE="inherited";
	private static final long serialVersionUID = 1L;

    /**
     * Construct an inherited domain with the input name.
     * @param domainName The name of the inherited domain.
     */
	public InheritedDomain(String domainName) {
		// domainName is declared in Domain and is set directly here.
		this.domainName = domainName;
	}

	/**
	 * Default Constructor
	 */
	public InheritedDomain() {
	}

	public String getType() {
		return INHERITED_TYPE;
	}
	@Override
	public String toString()
	{
		return "InheritedDomain [domainName=" + domainName + "]";
	}
}
