/*
 * Holds an image's source URL, an optional link URL and a flag for scaling the image, and reports
 * the IMAGE value type. Equality and hashing cover all three members, so two separately built
 * values with the same URLs and flag are equal and hash alike. scaleImage starts as true.
 */
package com.esri.core.map.popup;

/**
 * The value for an image media.
 * 
 */
public class PopupImageMediaValue extends PopupMediaValue {
	String sourceURL;
	String linkURL;
	/**
	 * Defaults to true until setScaleImage is called.
	 */
	boolean scaleImage = true;

    public PopupImageMediaValue()
    {
        super();
    }
    
    /**
	 * @return the imageURL
	 */
	public String getSourceURL() {
		return sourceURL;
	}

	/**
	 * @param sourceURL
	 *            the imageURL to set
	 */
	public void setSourceURL(String sourceURL) {
		this.sourceURL = sourceURL;
	}

	/**
	 * @return the imageClickURL
	 */
	public String getLinkURL() {
		return linkURL;
	}

	/**
	 * @param linkURL
	 *            the imageClickURL to set
	 */
	public void setLinkURL(String linkURL) {
		this.linkURL = linkURL;
	}

    
    @Override
    public PopupMediaValue.VALUE_TYPE getType()
    {
        return VALUE_TYPE.IMAGE;
    }

	/**
	 * @return the should scale image
	 */
	public boolean isScaleImage() {
		return scaleImage;
	}

	/**
	 * @param scaleImage
	 *            if you should scale the image
	 */
	public void setScaleImage(boolean scaleImage) {
		this.scaleImage = scaleImage;
	}

	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		result = prime * result + ((linkURL == null) ? 0 : linkURL.hashCode());
		// 1231 and 1237 are the hash codes Boolean uses for true and false, so the flag
		// contributes the same value Boolean.hashCode would.
		result = prime * result + (scaleImage ? 1231 : 1237);
		result = prime * result
				+ ((sourceURL == null) ? 0 : sourceURL.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means an instance of a subclass never equals a
		// PopupImageMediaValue, even with identical URLs and flag.
		if (getClass() != obj.getClass())
			return false;
		PopupImageMediaValue other = (PopupImageMediaValue) obj;
		if (linkURL == null) {
			if (other.linkURL != null)
				return false;
		} else if (!linkURL.equals(other.linkURL))
			return false;
		if (scaleImage != other.scaleImage)
			return false;
		// Null-safe comparison: two null URLs match, while a null and a non-null URL do not.
		if (sourceURL == null) {
			if (other.sourceURL != null)
				return false;
		} else if (!sourceURL.equals(other.sourceURL))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "PopupImageMediaValue [Source URL=" + sourceURL + ", Link URL=" + linkURL
				+ "]";
	}
	
	

}
