package com.esri.core.map;

/**
 * Label placement types supported for a layer.
 * <ul>
 * <li>The labelPlacement property is used to specify the position relative to a geometry where the label text should
 * appear.
 * <li>POLYGON_ placements are used for polygon layers.
 * <li>LINE_ placements are used for line layers.
 * <li>POINT_ placements are used for point layers.
 * </ul>
 */
public enum LabelPlacement {

	/**
	 * Position the label above the point.
	 */
	POINT_ABOVE_CENTER("esriServerPointLabelPlacementAboveCenter"),
	/**
	 * Position the label to the above left of the point.
	 */
	POINT_ABOVE_LEFT("esriServerPointLabelPlacementAboveLeft"),
	/**
	 * Position the label to the above right of the point.
	 */
	POINT_ABOVE_RIGHT("esriServerPointLabelPlacementAboveRight"),
	/**
	 * Position the label below the point.
	 */
	POINT_BELOW_CENTER("esriServerPointLabelPlacementBelowCenter"),
	/**
	 * Position the label to the below left of the point.
	 */
	POINT_BELOW_LEFT("esriServerPointLabelPlacementBelowLeft"),
	/**
	 * Position the label to the below right of the point.
	 */
	POINT_BELOW_RIGHT("esriServerPointLabelPlacementBelowRight"),
	/**
	 * Position the label centered on the point.
	 */
	POINT_CENTER_CENTER("esriServerPointLabelPlacementCenterCenter"),
	/**
	 * Position the label to the centered left of the point.
	 */
	POINT_CENTER_LEFT("esriServerPointLabelPlacementCenterLeft"),
	/**
	 * Position the label to the centered right of the point.
	 */
	POINT_CENTER_RIGHT("esriServerPointLabelPlacementCenterRight"),

	/**
	 * Position the label above the line and after the segment based on the label direction.
	 */
	LINE_ABOVE_AFTER("esriServerLinePlacementAboveAfter"),
	/**
	 * Position the label above the line and in line with the segment.
	 */
	LINE_ABOVE_ALONG("esriServerLinePlacementAboveAlong"),
	/**
	 * Position the label above the line and before the segment based on the label direction.
	 */
	LINE_ABOVE_BEFORE("esriServerLinePlacementAboveBefore"),
	/**
	 * Position the label above the line at the start of the line.
	 */
	LINE_ABOVE_START("esriServerLinePlacementAboveStart"),
	/**
	 * Position the label above the line at the end of the line.
	 */
	LINE_ABOVE_END("esriServerLinePlacementAboveEnd"),
	/**
	 * Position the label below the line and after the segment based on the label direction.
	 */
	LINE_BELOW_AFTER("esriServerLinePlacementBelowAfter"),
	/**
	 * Position the label below the line and in line with the segment.
	 */
	LINE_BELOW_ALONG("esriServerLinePlacementBelowAlong"),
	/**
	 * Position the label below the line and before the segment based on the label direction.
	 */
	LINE_BELOW_BEFORE("esriServerLinePlacementBelowBefore"),
	/**
	 * Position the label below the line at the start of the line.
	 */
	LINE_BELOW_START("esriServerLinePlacementBelowStart"),
	/**
	 * Position the label below the line at the end of the line.
	 */
	LINE_BELOW_END("esriServerLinePlacementBelowEnd"),
	/**
	 * Position the label centered on the line after the segment based on the label direction.
	 */
	LINE_CENTER_AFTER("esriServerLinePlacementCenterAfter"),
	/**
	 * Position the label centered on the line in line with the segment.
	 */
	LINE_CENTER_ALONG("esriServerLinePlacementCenterAlong"),
	/**
	 * Position the label centered on the line before the segment based on the label direction.
	 */
	LINE_CENTER_BEFORE("esriServerLinePlacementCenterBefore"),
	/**
	 * Position the label centered on the line at the start of the line.
	 */
	LINE_CENTER_START("esriServerLinePlacementCenterStart"),
	/**
	 * Position the label centered on the line at the end of the line.
	 */
	LINE_CENTER_END("esriServerLinePlacementCenterEnd"),

	/**
	 * Its wire string does not follow the constant name's pattern, so look it up by getValue() and
	 * never by name().
	 */
	POLYGON_ABOVE_CENTER("esriServerPolygonPlacementAlwaysHorizontal");

	private String value;

	private LabelPlacement(String value) {
		this.value = value;
	}

	/**
	 * This string is what LabelingInfo writes and reads for "labelPlacement".
	 */
	public final String getValue() {
		return value;
	}

	/**
	 * Get the enum from the value string. If the value is not matched, it will return null.
	 * 
	 * @param value
	 * @return
	 */
	public static LabelPlacement getLabelPlacement(String value) {
		// Linear, case-sensitive match on the wire string, not the constant name. An unknown value
		// or null returns null, because no constant's value equals it.
		for (LabelPlacement p : values()) {
			if (p.getValue().equals(value)) {
				return p;
			}
		}
		return null;
	}
}
