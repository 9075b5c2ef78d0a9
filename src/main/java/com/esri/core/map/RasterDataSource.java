/*
 * Describes a raster data source by its workspace id and data source name, with the type set to
 * raster in the constructor. toJson writes the type, workspaceId and dataSourceName, in that
 * order, into one JSON object.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

public class RasterDataSource extends DataSource {
  private String workspaceId;
  private String dataSourceName;
  
  public RasterDataSource() {
    super();
    setType(DataSourceType.raster);
  }

  public String getWorkspaceId() {
    return workspaceId;
  }

  public void setWorkspaceId(String workspaceId) {
    this.workspaceId = workspaceId;
  }

  public String getDataSourceName() {
    return dataSourceName;
  }

  public void setDataSourceName(String dataSourceName) {
    this.dataSourceName = dataSourceName;
  }
  
  @Override
  public String toJson()
  {
    JsonGenerator jsonGenerator;
    StringWriter writer=new StringWriter();

      jsonGenerator=JsonGeneratorUtil.createGenerator(writer);

      jsonGenerator.writeStartObject();
    
      jsonGenerator.writeFieldName("type");
      jsonGenerator.writeString(getType().toString());
      
      jsonGenerator.writeFieldName("workspaceId");
      // Both strings are written on every call, whether or not the setters have been called.
      jsonGenerator.writeString(getWorkspaceId());
      
      jsonGenerator.writeFieldName("dataSourceName");
      jsonGenerator.writeString(getDataSourceName());
      
      jsonGenerator.writeEndObject();
      
      // Closing the generator flushes its buffered output into writer, which must happen before
      // writer is read.
      jsonGenerator.close();
    
    return writer.toString();
  }
}
