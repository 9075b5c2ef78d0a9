package com.esri.core.map;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * Data source for layers retrieved from tables.
 */
public class TableDataSource extends DataSource {

	private String workspaceId;
	private String dataSourceName;
	private String version;

	public TableDataSource() {
		setType(DataSourceType.table);
	}

	/**
	 * @return the workspaceId
	 */
	public String getWorkspaceId() {
		return workspaceId;
	}

	/**
	 * @param workspaceId
	 *            the workspaceId to set
	 */
	public void setWorkspaceId(String workspaceId) {
		this.workspaceId = workspaceId;
	}

	/**
	 * @return the dataSourceName
	 */
	public String getDataSourceName() {
		return dataSourceName;
	}

	/**
	 * @param dataSourceName
	 *            the dataSourceName to set
	 */
	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.esri.core.map.DataSource#toJson()
	 */
	@Override
	public String toJson() {
		StringWriter w = new StringWriter();
		JsonGenerator j = JsonGeneratorUtil.createGenerator(w);
		// All four fields are always written, in this order, including when a value is null.
		j.writeStartObject();
		{
			j.writeFieldName("type");
			// The type is set to table by the constructor, but a later setType can change what is
			// written here.
			j.writeString(getType().toString());

			j.writeFieldName("workspaceId");
			// A null workspaceId is written through writeString as it stands rather than being
			// left out.
			j.writeString(getWorkspaceId());

			j.writeFieldName("dataSourceName");
			j.writeString(getDataSourceName());

			j.writeFieldName("version");
			j.writeString(getVersion());
		}
		j.writeEndObject();
		j.close();
		return w.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The workspace id is labelled "id" here, unlike the "workspaceId" key used in toJson.
		return "TableDataSource [" + super.toString() + ", id=" + workspaceId
				+ ", dataSourceName=" + dataSourceName + ", version=" + version
				+ "]";
	}

}
