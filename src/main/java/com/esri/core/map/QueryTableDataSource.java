/*
 * Describes a query-table data source as a query, object-id fields, a geometry type, a spatial
 * reference and a workspace id. The constructor sets the inherited type to queryTable, and toJson
 * writes the type followed by these values as one flat JSON object.
 */
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

public class QueryTableDataSource extends DataSource {
  
  private String query;
  private String oidFields;
  private Geometry.Type geometryType;
  private SpatialReference spatialReference;

  private String workspaceId;
  
  public QueryTableDataSource() {
    super();
    // Setting the type here is what makes toJson write queryTable as the type of this source.
    setType(DataSourceType.queryTable);
  }

  public String getWorkspaceId() {
    return workspaceId;
  }

  public void setWorkspaceId(String workspaceId) {
    this.workspaceId = workspaceId;
  }

  
  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public String getOidFields() {
    return oidFields;
  }

  public void setOidFields(String oidFields) {
    this.oidFields = oidFields;
  }

  public Geometry.Type getGeometryType() {
    return geometryType;
  }

  public void setGeometryType(Geometry.Type geometryType) {
    this.geometryType = geometryType;
  }

  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  public void setSpatialReference(SpatialReference spatialReference) {
    this.spatialReference = spatialReference;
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
      
      // Every field is written on each call, in this order, whether or not its value has been set.
      jsonGenerator.writeStringField("workspaceId", getWorkspaceId());
      jsonGenerator.writeStringField("query", query);
      jsonGenerator.writeStringField("oidFields", oidFields);
      // geometryTypeName turns the Geometry.Type into the text written here.
      jsonGenerator.writeStringField("geometryType",JsonGeneratorUtil.geometryTypeName(geometryType));
      // The spatial reference goes through JsonGeneratorUtil.spatialReferenceToJson and is written
      // as a quoted string value, not as a nested object.
      jsonGenerator.writeStringField("spatialReference", JsonGeneratorUtil.spatialReferenceToJson(spatialReference));
      
      jsonGenerator.writeEndObject();
      
      // Closing the generator flushes its output into writer before the text is read back.
      jsonGenerator.close();
    
    return writer.toString();
  }
  
  @Override
  public String toString() {
    return "QueryTableDataSource [" + super.toString() + ",id="+ workspaceId + ", query="+ query + 
        ", oidFields=" + oidFields + ", geometryType=" + geometryType + ", spatialRef=" + spatialReference + "]";
  }
}
