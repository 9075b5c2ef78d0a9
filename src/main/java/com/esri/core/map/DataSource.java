package com.esri.core.map;

/**
 * Base class for the data source of a layer.
 */
public abstract class DataSource {

	public enum DataSourceType {
		table,
		queryTable,
		raster,
		joinTable
	}
	
  private DataSourceType type;
  
	/**
	 * Gets the data source type.
	 * @return the type
	 */
	public DataSourceType getType() {
		return type;
	}

	protected void setType(DataSourceType type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "type=" + type;
	}
	
	/**
	 * Each subclass writes its own JSON; the type stays null until a subclass calls setType.
	 */
	public abstract String toJson();
}
