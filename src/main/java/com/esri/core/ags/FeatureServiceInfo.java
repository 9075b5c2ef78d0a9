package com.esri.core.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.EditorTrackingInfo;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents the information of a feature service. Any metadata about the
 * feature service without running any query can be obtained by examening this
 * object.
 * 
 */
public class FeatureServiceInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String version;
	String serviceDescription;
	String description;
	String copyrightText;
	SpatialReference spatialReference;
	String units;
	String url;
	boolean hasVersionedData;
	int maxRecordCount;
	List<LayerServiceInfo> layerServiceInfos;
	List<Table> tables;
	FeatureServiceCapabilities capabilities;
	private boolean disconnectedEditingSupported;
	private boolean hasStaticData;
	private String supportedQueryFormats;
	private boolean allowGeometryUpdates;
	private boolean syncEnabled;
	private double defaultZ;
	private boolean zDefaultEnabled;
	private SyncCapabilities syncCapabilities;
	private EditorTrackingInfo editorTrackingInfo;

	Envelope initialExtent;
	MapGeometry fullExtent;
	SpatialReference initialExtentSpatialReference;

	/**
	 * Return an array of the ids of features as an integer array.
	 * 
	 * @return an array of ids of features.
	 */
	public int[] getLayerIds() {
		// A missing layers list yields an empty array, never null.
		if (layerServiceInfos == null) {
			return new int[0];
		}
		// Ids come out in the order the layers were read.
		int[] ids = new int[layerServiceInfos.size()];
		int count = 0;
		Iterator<LayerServiceInfo> itr = layerServiceInfos.iterator();
		while (itr.hasNext()) {
			ids[count++] = itr.next().getId();
		}
		return ids;
	}

	/**
	 * The description of the feature service.
	 * 
	 * @return the service description.
	 */
	public String getServiceDescription() {
		return this.serviceDescription;
	}

	/**
	 * The description of the feature service if specified. It could be null.
	 * 
	 * @return the description.
	 */
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * The copyright text of the feature service if specified. It could be null.
	 * 
	 * @return the copyright text.
	 */

	public String getCopyrightText() {
		return this.copyrightText;
	}

	/**
	 * Get list of LayerServiceInfo you can get this feature service.
	 * 
	 * @return the list of LayerServerInfo
	 */
	public List<LayerServiceInfo> getFeatureServiceLayerInfos() {
		return this.layerServiceInfos;
	}

	/**
	 * Gets a list of the tables
	 * 
	 * @return the list of Tables
	 */
	public List<Table> getTables() {
		return this.tables;
	}

	/**
	 * Return an array of the ids of tables as an integer array.
	 * 
	 * @return an array of ids of tables.
	 */
	public int[] getTableIds() {
		// A missing tables list yields an empty array, never null.
		if (this.tables == null) {
			return new int[0];
		}
		int[] ids = new int[this.tables.size()];
		int count = 0;
		Iterator<Table> itr = this.tables.iterator();
		while (itr.hasNext()) {
			ids[count++] = itr.next().getId();
		}
		return ids;
	}

	/**
	 * Get the spatial reference of the feature service.
	 * 
	 * @return the spatial reference of the feature service.
	 */
	public SpatialReference getSpatialReference() {
		return this.spatialReference;
	}

	/**
	 * Get the initial extent.
	 * 
	 * @return the initial extent.
	 */
	public Envelope getInitialExtent() {
		// If the stored extent is null or empty, it is returned as is. Otherwise it is reprojected
		// only when both spatial references are known and differ.
		Envelope ret = initialExtent;
		if (initialExtent != null && !initialExtent.isEmpty()) {

			// The service spatial reference takes precedence as the target whenever it is set.
			if (spatialReference != null) {
				if (initialExtentSpatialReference != null
						&& !JsonGeneratorUtil
								.isSameSpatialReference(spatialReference,
										initialExtentSpatialReference)) {
					// reproject the initialExtent envelope to the feature
					// service spatial reference
					ret = (Envelope) GeometryEngine.project(initialExtent,
							initialExtentSpatialReference, spatialReference);
				}
			} else {
				// With no service spatial reference, the full extent's reference becomes the
				// target. If that is also unknown, the extent is returned unprojected.
				if (fullExtent != null
						&& fullExtent.getSpatialReference() != null
						&& initialExtentSpatialReference != null
						&& !JsonGeneratorUtil
								.isSameSpatialReference(
										fullExtent.getSpatialReference(),
										initialExtentSpatialReference)) {
					// reproject to fullExtent spatial reference
					ret = (Envelope) GeometryEngine.project(initialExtent,
							initialExtentSpatialReference,
							fullExtent.getSpatialReference());
				}
			}
		}
		return ret;
	}

	/**
	 * Get the full extent.
	 * 
	 * @return the full extent.
	 */
	public Envelope getFullExtent() {
		// The cast assumes the full extent was read as an envelope.
		return fullExtent == null ? null : (Envelope) fullExtent.getGeometry();
	}

	public SpatialReference getInitialExtentSpatialReference() {
		// Falls back to the service spatial reference when the initial extent carried none of its
		// own.
		return (initialExtentSpatialReference == null) ? spatialReference
				: initialExtentSpatialReference;
	}

	/**
	 * The linear unit of the feature service.
	 * 
	 * @return the linear unit.
	 */
	public String getUnits() {
		return this.units;
	}

	/**
	 * Get the URL of the root feature service.
	 * 
	 * @return Url of the root feature service.
	 */
	public String getUrl() {
		return this.url;
	}

	/**
	 * If the service supports versioned data.
	 * 
	 * @return true if the service supports versioned data; false otherwise.
	 */
	public boolean hasVersionedData() {
		return this.hasVersionedData;
	}

	/**
	 * Get the capabilities of the feature service.
	 * 
	 * @return the capabilities of the feature service.
	 */
	public FeatureServiceCapabilities getCapabilities() {
		return this.capabilities;
	}

	/**
	 * ArcGIS Server version in which the layer was published.
	 * 
	 * @return the ArcGIS Server version.
	 */
	public String getVersion() {
		return this.version;
	}

	/**
	 * The maximum number of records returned with a query.
	 * 
	 * @return the maximum number records returned by the feature service.
	 */
	public int getMaxRecordCount() {
		return this.maxRecordCount;
	}

	/**
	 * If the feature service supports disconnected editing.
	 * 
	 * @return if the feature service supports disconnected editing; false
	 *         otherwise.
	 */
	public boolean isDisconnectedEditingSupported() {
		return this.disconnectedEditingSupported;
	}

	/**
	 * Get if the feature service has static data.
	 * 
	 * @return if the feature service hasStaticData; false otherwise.
	 */
	public boolean hasStaticData() {
		return this.hasStaticData;
	}

	/**
	 * A list of all the supported formats that the feature service can support.
	 * 
	 * @return list of supported query format
	 */
	public String getSupportedQueryFormats() {
		return this.supportedQueryFormats;
	}

	/**
	 * Get if the feature service is enabled for sync.
	 * 
	 * @return true if the feature service syncEnabled is enabled; false
	 *         otherwise.
	 */
	public boolean isSyncEnabled() {
		return this.syncEnabled;
	}

	/**
	 * Returns the default z value for that layer
	 * 
	 * @return the default z value for the layer
	 */
	public double getDefaultZ() {
		return this.defaultZ;
	}

	/**
	 * Returns if default z values are enabled or disabled.
	 * 
	 * @return true if default z values are enabled; false otherwise.
	 */
	public boolean isZDefaultEnabled() {
		return this.zDefaultEnabled;
	}

	/**
	 * Returns the sync capabilities of the feature service.
	 * 
	 * @return the sync data format capabilities
	 */
	public SyncCapabilities getSyncCapabilities() {
		return this.syncCapabilities;
	}

	/**
	 * See properties in EditTrackingInfo
	 * 
	 * @return The editor Tracking info
	 */
	public EditorTrackingInfo getEditorTrackingInfo() {
		return this.editorTrackingInfo;
	}

	/**
	 * Get the flag that specifies are the feature geoemtries updatable
	 * 
	 * @return true if the feature geometry is updatable otherwise false
	 */
	public boolean isAllowGeometryUpdates() {
		return this.allowGeometryUpdates;
	}

	public static FeatureServiceInfo fromJson(JsonParser jp, String url)
			throws IOException, ClassNotFoundException,
			IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException {
		// The parser must sit on the START_OBJECT of the service JSON. Otherwise null is returned
		// and no token is consumed.
		JsonToken jToken = jp.getCurrentToken();
		if (jToken != JsonToken.START_OBJECT) {
			return null;
		}

		FeatureServiceInfo fsinfo = new FeatureServiceInfo(url);

		// Each pass reads one field name, then its value, and the loop ends on this object's
		// END_OBJECT. Every branch must therefore leave the parser on the last token of its value.
		for (; jp.nextToken() != JsonToken.END_OBJECT;) {
			String curFieldName = jp.getCurrentName();
			// Moves to the value token. The nested readers below expect to start on it, for
			// example on a START_OBJECT or START_ARRAY.
			jp.nextToken();

			if ("currentVersion".equals(curFieldName)) {
				fsinfo.version = jp.getText();
			} else if ("serviceDescription".equals(curFieldName)) {
				fsinfo.serviceDescription = jp.getText();
			} else if ("description".equals(curFieldName)) {
				fsinfo.description = jp.getText();
			} else if ("copyrightText".equals(curFieldName)) {
				fsinfo.copyrightText = jp.getText();
			} else if ("spatialReference".equals(curFieldName)) {
				fsinfo.spatialReference = SpatialReference.fromJson(jp);
			} else if ("units".equals(curFieldName)) {
				fsinfo.units = jp.getText();
			} else if ("supportedQueryFormats".equals(curFieldName)) {
				fsinfo.supportedQueryFormats = jp.getText();
			} else if ("fullExtent".equals(curFieldName)) {
				fsinfo.fullExtent = JsonGeneratorUtil.readMapGeometry(jp);
			}else if ("initialExtent".equals(curFieldName)) {
				// If no map geometry is read, both the initial extent and its spatial reference
				// stay null.
				MapGeometry mg = JsonGeneratorUtil.readMapGeometry(jp);
				if (mg != null){
					fsinfo.initialExtent = (Envelope) mg.getGeometry();
					fsinfo.initialExtentSpatialReference = mg.getSpatialReference();					
				}
			} else if ("layers".equals(curFieldName)) {

				// The list stays null unless the value is an array, so getLayerIds then returns an
				// empty array.
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					// loop and read to every layer service infos
					fsinfo.layerServiceInfos = new ArrayList<LayerServiceInfo>();
					// Each element is handed to LayerServiceInfo.fromJson positioned on its first
					// token. The loop stops on the array's END_ARRAY.
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						LayerServiceInfo lsinfo = LayerServiceInfo
								.fromJson(jp);
						fsinfo.layerServiceInfos.add(lsinfo);

					}
				}
			} else if ("tables".equals(curFieldName)) {

				// As with layers, the tables list is created only for an array value.
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					// loop and read in tables
					fsinfo.tables = new ArrayList<Table>();
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						Table ti = Table.fromJson(jp);
						fsinfo.tables.add(ti);

					}
				}
			} else if ("capabilities".equals(curFieldName)) {
				// The comma-style capability text is kept whole and also scanned for keywords by
				// FeatureServiceCapabilities.
				String sCapabilities = jp.getText();
				fsinfo.capabilities = new FeatureServiceCapabilities(sCapabilities);
			} else if ("maxRecordCount".equals(curFieldName)) {
				fsinfo.maxRecordCount = jp.getIntValue();
			} else if ("supportsDisconnectedEditing".equals(curFieldName)) {
				fsinfo.disconnectedEditingSupported = jp.getBooleanValue();
			} else if ("hasVersionedData".equals(curFieldName)) {
				fsinfo.hasVersionedData = jp.getBooleanValue();
			} else if ("hasStaticData".equals(curFieldName)) {
				fsinfo.hasStaticData = jp.getBooleanValue();
			} else if ("allowGeometryUpdates".equals(curFieldName)) {
				fsinfo.allowGeometryUpdates = jp.getBooleanValue();
			} else if ("syncEnabled".equals(curFieldName)) {
				fsinfo.syncEnabled = jp.getBooleanValue();
			} else if ("zDefault".equals(curFieldName)) {
				fsinfo.defaultZ = jp.getDoubleValue();
			} else if ("enableZDefaults".equals(curFieldName)) {
				fsinfo.zDefaultEnabled = jp.getBooleanValue();
			} else if ("syncCapabilities".equals(curFieldName)) {
				fsinfo.syncCapabilities = SyncCapabilities.fromJson(jp);
			}else if("editorTrackingInfo".equals(curFieldName)){
				fsinfo.editorTrackingInfo=EditorTrackingInfo.fromJson(jp);
			}
			else {
				// Unknown fields are skipped along with any nested object or array, so the loop
				// stays at this object's depth.
				jp.skipChildren();
				continue;
			}

		}

		return fsinfo;
	}

	@Override
	public int hashCode() {
		// Covers the same fields as equals, so the two must be changed together. Booleans use 1231
		// and 1237, as Boolean.hashCode does.
		final int prime = 31;
		int result = 1;
		result = prime * result + (allowGeometryUpdates ? 1231 : 1237);
		result = prime * result
				+ ((capabilities == null) ? 0 : capabilities.hashCode());
		result = prime * result
				+ ((copyrightText == null) ? 0 : copyrightText.hashCode());
		long temp;
		// Folds the 64 bits of the double into an int by XOR of the high and low halves, as
		// Double.hashCode does.
		temp = Double.doubleToLongBits(defaultZ);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((description == null) ? 0 : description.hashCode());
		result = prime * result
				+ (disconnectedEditingSupported ? 1231 : 1237);
		result = prime
				* result
				+ ((editorTrackingInfo == null) ? 0 : editorTrackingInfo
						.hashCode());
		result = prime * result
				+ ((fullExtent == null) ? 0 : fullExtent.hashCode());
		result = prime * result + (hasStaticData ? 1231 : 1237);
		result = prime * result + (hasVersionedData ? 1231 : 1237);
		result = prime * result
				+ ((initialExtent == null) ? 0 : initialExtent.hashCode());
		result = prime
				* result
				+ ((initialExtentSpatialReference == null) ? 0
						: initialExtentSpatialReference.hashCode());
		result = prime * result + (zDefaultEnabled ? 1231 : 1237);
		result = prime * result
				+ ((layerServiceInfos == null) ? 0 : layerServiceInfos.hashCode());
		result = prime * result + maxRecordCount;
		result = prime * result
				+ ((serviceDescription == null) ? 0 : serviceDescription.hashCode());
		result = prime * result
				+ ((spatialReference == null) ? 0 : spatialReference.hashCode());
		result = prime
				* result
				+ ((supportedQueryFormats == null) ? 0 : supportedQueryFormats
						.hashCode());
		result = prime
				* result
				+ ((syncCapabilities == null) ? 0 : syncCapabilities.hashCode());
		result = prime * result + (syncEnabled ? 1231 : 1237);
		result = prime * result + ((tables == null) ? 0 : tables.hashCode());
		result = prime * result + ((units == null) ? 0 : units.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class match: an instance of a subclass never equals a FeatureServiceInfo.
		if (getClass() != obj.getClass()) {
			return false;
		}
		FeatureServiceInfo other = (FeatureServiceInfo) obj;
		if (allowGeometryUpdates != other.allowGeometryUpdates) {
			return false;
		}
		if (capabilities == null) {
			if (other.capabilities != null) {
				return false;
			}
		} else if (!capabilities.equals(other.capabilities)) {
			return false;
		}
		if (copyrightText == null) {
			if (other.copyrightText != null) {
				return false;
			}
		} else if (!copyrightText.equals(other.copyrightText)) {
			return false;
		}
		// Bit comparison makes NaN equal to NaN, while 0.0 and -0.0 count as different. This
		// matches hashCode.
		if (Double.doubleToLongBits(defaultZ) != Double
				.doubleToLongBits(other.defaultZ)) {
			return false;
		}
		if (description == null) {
			if (other.description != null) {
				return false;
			}
		} else if (!description.equals(other.description)) {
			return false;
		}
		if (disconnectedEditingSupported != other.disconnectedEditingSupported) {
			return false;
		}
		if (editorTrackingInfo == null) {
			if (other.editorTrackingInfo != null) {
				return false;
			}
		} else if (!editorTrackingInfo.equals(other.editorTrackingInfo)) {
			return false;
		}
		if (fullExtent == null) {
			if (other.fullExtent != null) {
				return false;
			}
		} else if (!fullExtent.equals(other.fullExtent)) {
			return false;
		}
		if (hasStaticData != other.hasStaticData) {
			return false;
		}
		if (hasVersionedData != other.hasVersionedData) {
			return false;
		}
		if (initialExtent == null) {
			if (other.initialExtent != null) {
				return false;
			}
		} else if (!initialExtent.equals(other.initialExtent)) {
			return false;
		}
		if (initialExtentSpatialReference == null) {
			if (other.initialExtentSpatialReference != null) {
				return false;
			}
		} else if (!initialExtentSpatialReference
				.equals(other.initialExtentSpatialReference)) {
			return false;
		}
		if (zDefaultEnabled != other.zDefaultEnabled) {
			return false;
		}
		if (layerServiceInfos == null) {
			if (other.layerServiceInfos != null) {
				return false;
			}
		} else if (!layerServiceInfos.equals(other.layerServiceInfos)) {
			return false;
		}
		if (maxRecordCount != other.maxRecordCount) {
			return false;
		}
		if (serviceDescription == null) {
			if (other.serviceDescription != null) {
				return false;
			}
		} else if (!serviceDescription.equals(other.serviceDescription)) {
			return false;
		}
		if (spatialReference == null) {
			if (other.spatialReference != null) {
				return false;
			}
		} else if (!spatialReference.equals(other.spatialReference)) {
			return false;
		}
		if (supportedQueryFormats == null) {
			if (other.supportedQueryFormats != null) {
				return false;
			}
		} else if (!supportedQueryFormats.equals(other.supportedQueryFormats)) {
			return false;
		}
		if (syncCapabilities == null) {
			if (other.syncCapabilities != null) {
				return false;
			}
		} else if (!syncCapabilities.equals(other.syncCapabilities)) {
			return false;
		}
		if (syncEnabled != other.syncEnabled) {
			return false;
		}
		if (tables == null) {
			if (other.tables != null) {
				return false;
			}
		} else if (!tables.equals(other.tables)) {
			return false;
		}
		if (units == null) {
			if (other.units != null) {
				return false;
			}
		} else if (!units.equals(other.units)) {
			return false;
		}
		if (url == null) {
			if (other.url != null) {
				return false;
			}
		} else if (!url.equals(other.url)) {
			return false;
		}
		if (version == null) {
			if (other.version != null) {
				return false;
			}
		} else if (!version.equals(other.version)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Extents, spatial references, layers and tables are left out of this text.
		return "FeatureServer [serviceDescription=" + serviceDescription
				+ ", description=" + description + ", copyrightText="
				+ copyrightText + ", units=" + units + ", url=" + url
				+ ", capabilities=" + capabilities + ", maxRecords="
				+ maxRecordCount + ", hasVersionedData=" + hasVersionedData
				+ ", version=" + version + ", disconnectedEditingSupported="
				+ disconnectedEditingSupported + ", hasStaticData="
				+ hasStaticData + ", supportedQueryFormats="
				+ supportedQueryFormats + ", allowGeometryUpdates="
				+ allowGeometryUpdates + ", syncEnabled=" + syncEnabled
				+ ", defaultZ=" + defaultZ + ", isZDefaultEnabled="
				+ zDefaultEnabled + ", syncCapabilities=" + syncCapabilities
				+ ", editorTrackingInfo=" + editorTrackingInfo + "]";
	}

	/**
	 * Constructor for the feature server info.
	 * 
	 * @param url
	 *            the url of this object.
	 */
	FeatureServiceInfo(String url) {
		// Package-private: instances are built by fromJson, which fills the remaining fields.
		super();
		this.url = url;
		hasVersionedData = false;
	}
}
