package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.Graphic;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A PopupInfo provides information about a Popup object. Use it to define
 * display properties such as title, description and fields for a Popup object.
 */
public class PopupInfo {
	/**
	 * Keyed by field name and kept in insertion order, so toJson writes the field infos in the
	 * order they were added.
	 */
	protected LinkedHashMap<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
	protected String title;
	protected String description;
	protected double minScale;
	double maxScale;

	boolean showAttachments;
    private PopupMediaInfo[] mediaInfos;
    AttachmentInfo[] attachmentInfos;

    /**
	 * Default Constructor.
	 */
	public PopupInfo() 
	{
		super();
	}

	
	/**
	 * Constructs a PopupInfo with one field info for each attribute name of
	 * the graphic, using the attribute name as field name and label.
	 * @param graphic the graphic whose attribute names define the field infos.
	 */
	public PopupInfo(Graphic graphic) 
	{
		super();
		
		// A null graphic gives an empty field info map rather than an exception.
		if (graphic != null) 
		{
			LinkedHashMap<String, PopupFieldInfo> fieldInfoMap = new LinkedHashMap<String, PopupFieldInfo>();
			for (String field : graphic.getAttributeNames())
			{
				PopupFieldInfo fieldInfo = new PopupFieldInfo();
				fieldInfo.setFieldName(field);
				fieldInfo.setLabel(field);
				// Attribute names are unique keys, so each gets exactly one field info, labelled
				// with its own name.
				fieldInfoMap.put(field, fieldInfo);
			}
			
			this.setFieldInfos(fieldInfoMap);
		}
	}

    public  PopupInfo(PopupInfo popupInfo){
        super();
        this.title = popupInfo.title;
        this.description = popupInfo.description;
        // Copies the map entries; the PopupFieldInfo objects themselves are shared with the
        // source, as are the media and attachment arrays. maxScale is not copied and stays 0.
        this.fieldInfos.putAll((popupInfo.getFieldInfos()));
        this.minScale = popupInfo.minScale;
        this.showAttachments = popupInfo.showAttachments;
        this.mediaInfos = popupInfo.mediaInfos;
        this.attachmentInfos = popupInfo.attachmentInfos;
    }

    
	
	/**
	 * Gets showAttachments property. When true attachments, if available, are
	 * included for a feature.
	 * 
	 * @return Indicates if attachments should be displayed.
	 */
	public boolean isShowAttachments() {
		return showAttachments;
	}

	/**
	 * Sets showAttachments property.
	 * 
	 * @param showAttachments
	 *            whether to include attachments.
	 */
	public void setShowAttachments(boolean showAttachments) {
		this.showAttachments = showAttachments;
	}

	/**
	 * Gets the minimum scale for displaying this popup.
	 * 
	 * @return the minimum scale.
	 */
	public double getMinScale() {
		return minScale;
	}

	/**
	 * Sets minimum scale.
	 * 
	 * @param minScale
	 *            the minimumScale to set.
	 */
	public void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	/**
	 * Gets the maximum scale for displaying this popup.
	 * 
	 * @return the maximum scale.
	 */
	public double getMaxScale() {
		return maxScale;
	}

	/**
	 * Sets maximum scale.
	 * 
	 * @param maxScale
	 *            the maximumScale to set.
	 */
	public void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets title.
	 * 
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets description.
	 * 
	 * @param description
	 *            the description to set.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Gets a copy of the fieldInfos map.
	 * 
	 * @return fieldInfo.
	 */
	public Map<String, PopupFieldInfo> getFieldInfos() {
		// A new map is returned, so adding or removing entries in it does not change this
		// PopupInfo, though the PopupFieldInfo objects are shared.
		return new LinkedHashMap<String, PopupFieldInfo>(this.fieldInfos);
	}
	
	/**
	 * Returns the PopupFieldInfo for the given field name.
	 * @param fieldName the name of the field for which to get the accompanying PopupFieldInfo
	 * @return the PopupFieldInfo for the given field name.
	 */
	public PopupFieldInfo getFieldInfo(String fieldName)
	{
		return this.fieldInfos.get(fieldName);
	}

	/**
	 * Adds the given field infos, keyed by field name, to the field infos of
	 * this PopupInfo.
	 * 
	 * @param fieldInfos
	 *            the fieldInfos to add
	 */
	public void setFieldInfos(Map<String, PopupFieldInfo> fieldInfos) {

		// Merges rather than replaces: existing entries stay, and entries with the same field name
		// are overwritten. A null map throws NullPointerException.
		this.fieldInfos.putAll(fieldInfos);
	}

    /**
     *
     * @return mediaInfos
     */

    public PopupMediaInfo[] getMediaInfos() {
        return mediaInfos;
    }
    /**
     * Specify media sources to populate the information window.
     *
     * @param mediaInfos
     *            media information
     */
    public void setMediaInfos(PopupMediaInfo[] mediaInfos) {
        this.mediaInfos = mediaInfos;
    }

    @Override
    public String toString() {
        // Only the first three field infos, media infos and attachment infos are shown, keeping
        // the text short for large popups.
        return "PopupInfo [title=" + title + ", description=" + description
                + ", fieldInfos="
                + (fieldInfos != null ? toLimitedString(fieldInfos.entrySet(), 3) : null)
                +", minScale=" + minScale + ", showAttachments=" + showAttachments
                + ", mediaInfos=" + (mediaInfos != null ? Arrays.asList(mediaInfos).subList(0, Math.min(mediaInfos.length, 3)) : null)
                + ", attachmentInfos=" + (attachmentInfos != null ? Arrays.asList(attachmentInfos).subList(0, Math.min(attachmentInfos.length, 3)) : null)
                + ", maxScale=" + maxScale + "]";
    }


    public static PopupInfo fromJson(JsonParser jp)
            throws JsonParseException {

        if (JsonGeneratorUtil.isObjectStart(jp) == false) {
            throw new EsriServiceException("This response cannot be parsed.");
        }
        PopupInfo popupInfo = new PopupInfo();
        // Expects the parser on the START_OBJECT of the popup info and leaves it on the matching
        // END_OBJECT.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String key = jp.getCurrentName();
            JsonToken t = jp.nextToken();
            if ("title".equals(key)) {
                    popupInfo.setTitle(jp.getText());
                }
                else if ("description".equals(key)) {
                    popupInfo.setDescription(jp.getText());
                }
                else if ("fieldInfos".equals(key)) {

                    if(!t.equals(JsonToken.VALUE_NULL)) {
                        // Each step moves to the START_OBJECT of the next field info;
                        // PopupFieldInfo.fromJson then consumes that object.
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            PopupFieldInfo info = PopupFieldInfo.fromJson(jp);
                            // A later field info with the same name replaces the earlier one but
                            // keeps its original position.
                            popupInfo.fieldInfos.put(info.getFieldName(), info);

                        }
                    }
                }
                else if ("showAttachments".equals(key)) {

                    popupInfo.showAttachments = jp.getBooleanValue();
                }
                else if ("mediaInfos".equals(key)) {

                    // A non-null array is expected here; any media info already set is replaced by
                    // the parsed list.
                    List<PopupMediaInfo> infos = new ArrayList<PopupMediaInfo>();
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        infos.add(PopupMediaInfo.fromJson(jp));
                    }
                    popupInfo.setMediaInfos(infos.toArray(new PopupMediaInfo[0]));
                }
                else {

                    // Keys such as minScale and maxScale fall here, so those values are not read
                    // from JSON.
                    jp.skipChildren();
                }

        }

        return popupInfo;
    }

    public String toJson() {
        StringWriter writer = new StringWriter();
        JsonGenerator jg = JsonGeneratorUtil.createGenerator(writer);
        jg.writeStartObject();

        if (title != null) {
            jg.writeStringField("title", title);
        }
        if (description != null) {
            jg.writeStringField("description", description);
        }
        if(fieldInfos != null)
        {
            jg.writeArrayFieldStart("fieldInfos");
            Iterator<PopupFieldInfo> iter = fieldInfos.values().iterator();
            while(iter.hasNext()){
                PopupFieldInfo info =  iter.next();
                // Each field info's JSON is written raw because toJson already produces a complete
                // object.
                jg.writeRawValue(info.toJson());
            }
            jg.writeEndArray();
        }
        // Only these keys are written; the scales and attachment infos do not appear in the JSON.
        jg.writeBooleanField("showAttachments", showAttachments);

        if(mediaInfos != null)
        {
            jg.writeArrayFieldStart("mediaInfos");

            for (PopupMediaInfo mediaInfo: mediaInfos) {
                jg.writeRawValue(mediaInfo.toJson());
            }

            jg.writeEndArray();
        }

        jg.writeEndObject();
        jg.close();

        return writer.toString();
    }

    // Prints just the first (maxCount) elements
    private String toLimitedString(Collection<?> collection, int maxCount) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        int i = 0;
        // Stops at maxCount items, e.g. five entries with a limit of 3 print the first three; an
        // empty collection prints "[]".
        for (Iterator<?> iter = collection.iterator(); iter.hasNext() && i < maxCount; i++) {
            if (i > 0) builder.append(", ");
            builder.append(iter.next());
        }
        builder.append("]");
        return builder.toString();
    }
}
