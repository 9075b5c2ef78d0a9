package com.esri.core.map;

/**
 * An enumeration for describing the resampling interpolation methods.
 */
public enum ResamplingProcessType {
	RSP_UNKNOWN("RSP_Unknown", -1),
    RSP_BILINEAR_INTERPOLATION("RSP_BilinearInterpolation", 1),
    RSP_CUBIC_CONVOLUTION("RSP_CubicConvolution", 2),
    RSP_MAJORITY("RSP_Majority", 3),
    /**
     * The integer codes are not in declaration order; nearest neighbour is 0 and unknown is -1.
     */
    RSP_Nearest_Neighbor("RSP_NearestNeighbor", 0);

	private final String label;
	private final int value;

	private ResamplingProcessType(String label, int value) {
		this.label = label;
		this.value = value;
	}

	@Override
	final public String toString() {
		return label;
	}

	final public int toInt() {
		return value;
	}

	/**
	 * Get the enumeration value for an integer.
	 * 
	 * @param value
	 * @return ResamplingProcessType, or null if none matches
	 */
	public static ResamplingProcessType fromValue(int value) {
		// A linear scan of the five constants; an unmatched code returns null, not RSP_UNKNOWN.
		ResamplingProcessType result = null;
		for (ResamplingProcessType type : values()) {
			if (value == type.value) {
				result = type;
				break;
			}
		}
		return result;
	}

	/**
	 * Get the enumeration value for a string.
	 * 
	 * @param value
	 * 
	 * @return ResamplingProcessType, or null if none matches
	 */
	public static ResamplingProcessType fromString(String value) {
		if (value != null) {
			for (ResamplingProcessType lev : values()) {
				// Matching is exact and case-sensitive against the label, not the constant name.
				if (value.equals(lev.label)) {
					return lev;
				}
			}
		}
		return null;
	}
}
