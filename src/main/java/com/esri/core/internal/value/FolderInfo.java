/*
 * Holds one KML folder as read from JSON: text fields, its own and parent ids, the feature infos
 * it contains, child folder ids, network link ids and a visibility flag. fromJson fills a fresh
 * instance key by key, handing each featureInfos element to KMLFeatureInfo.fromJson, and the
 * getters expose the result; setVisibility is the only setter.
 */
package com.esri.core.internal.value;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FolderInfo {
	private String description;
	private List<KMLFeatureInfo> featureInfos;
	private int id;
	private String name;
	private int parentFolderId;
	private String snippet;
	private int[] subFolderIds;
	private int[] networkLinkIds;
	private boolean visibility;
	
	FolderInfo(){
		
	}
	
	public String getDescription() {
		return description;
	}
	public List<KMLFeatureInfo> getFeatureInfos() {
		return featureInfos;
	}
	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	
	public int getParentFolderId() {
		return parentFolderId;
	}

	public String getSnippet() {
		return snippet;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller show in this object; it is
	 * null when the source had no ids or an empty list.
	 */
	public int[] getSubFolderIds() {
		return subFolderIds;
	}
	
	public boolean isVisibility() {
		return visibility;
	}

	public void setVisibility(boolean visibility) {
		this.visibility = visibility;
	}

	public static FolderInfo fromJson(JsonParser jsonParser) throws JsonParseException {

		if (!JsonGeneratorUtil.isObjectStart(jsonParser)) {
			return null;
		}
		FolderInfo folderInfo = new FolderInfo();

		// Each pass reads a key and then moves onto its value; unknown keys go through
		// skipChildren, so a nested object or array under them is passed over whole.
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String name = jsonParser.getCurrentName();
			jsonParser.nextToken();

			if ("description".equals(name)) {
				folderInfo.description = jsonParser.getText();
			} else if ("featureInfos".equals(name)) {
				// The list is created before the type check, so a featureInfos value that is not
				// an array still yields an empty list rather than null. Any null that
				// KMLFeatureInfo.fromJson returns is added as is.
				folderInfo.featureInfos = new ArrayList<KMLFeatureInfo>();
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						KMLFeatureInfo kmlFeatureInfo = KMLFeatureInfo.fromJson(jsonParser);
						folderInfo.featureInfos.add(kmlFeatureInfo);
					}
				} else {
					jsonParser.skipChildren();
				}
			} else if ("id".equals(name)) {
				folderInfo.id = jsonParser.getIntValue();
			} else if ("parentFolderId".equals(name)) {
				folderInfo.parentFolderId = jsonParser.getIntValue();
			} else if ("snippet".equals(name)) {
				folderInfo.snippet = jsonParser.getText();
			} else if ("subFolderIds".equals(name)) {
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					List<Integer> ids = new ArrayList<Integer>();
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						int value1 = jsonParser.getIntValue();
						ids.add(value1);
					}
					
					// An empty array leaves subFolderIds null instead of setting a zero-length
					// array.
					if (ids.size() > 0) {
						folderInfo.subFolderIds = new int[ids.size()];
						for (int cnt = 0; cnt < ids.size(); cnt++) {
							folderInfo.subFolderIds[cnt] = ids.get(cnt);
						}
					}
				} else {
					jsonParser.skipChildren();
				}
			}
			else if ("networklLinkIds".equals(name)) {
				// The key matched here is spelled "networklLinkIds"; its ids are gathered the same
				// way as subFolderIds, and an empty array leaves networkLinkIds null.
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					List<Integer> ids = new ArrayList<Integer>();
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						int value1 = jsonParser.getIntValue();
						ids.add(value1);
					}
					
					if (ids.size() > 0) {
						folderInfo.networkLinkIds = new int[ids.size()];
						for (int cnt = 0; cnt < ids.size(); cnt++) {
							folderInfo.networkLinkIds[cnt] = ids.get(cnt);
						}
					}
				} else {
					jsonParser.skipChildren();
				}
			}
			else if ("name".equals(name)) {
				folderInfo.name = jsonParser.getText();
			} else if ("visibility".equals(name)) {
				// Any positive number counts as visible, so 1 gives true while 0 or -1 give false.
				folderInfo.visibility = jsonParser.getIntValue() > 0 ? true : false;
			} else {
				jsonParser.skipChildren();
			}
		}
		return folderInfo;
	}
}
