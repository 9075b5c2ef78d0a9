package com.esri.core.map;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * A map service layer source representing a table that joins a layer with another table using predetermined keys.
 */
public class JoinTableDataSource extends DataSource {

	/**
	 * The type of join operation to be used in joining two tables.
	 */
	public static enum JoinType {
		/**
		 * These strings, not the constant names, are what toJson writes as "joinType".
		 */
		LeftOuter("esriLeftOuterJoin"), LeftInner("esriLeftInnerJoin");
		private String value;

		JoinType(String value) {
			this.value = value;
		}

		public final String getValue() {
			return value;
		}
	}

	private JoinType joinType;
	private LayerSource leftTableSource;
	private LayerSource rightTableSource;
	private String leftTableKey;
	private String rightTableKey;

	public JoinTableDataSource() {
		setType(DataSourceType.joinTable);
	}

	/**
	 * The left (source) table or layer participating in the join operation.
	 * 
	 * @return
	 */
	public LayerSource getLeftTableSource() {
		return leftTableSource;
	}

	public void setLeftTableSource(LayerSource leftTableSource) {
		this.leftTableSource = leftTableSource;
	}

	/**
	 * The right (target) table or layer participating in the join operation.
	 * 
	 * @return
	 */
	public LayerSource getRightTableSource() {
		return rightTableSource;
	}

	public void setRightTableSource(LayerSource rightTableSource) {
		this.rightTableSource = rightTableSource;
	}

	/**
	 * The field in the left table that will be used for table join.
	 * 
	 * @return
	 */
	public String getLeftTableKey() {
		return leftTableKey;
	}

	public void setLeftTableKey(String leftTableKey) {
		this.leftTableKey = leftTableKey;
	}

	/**
	 * The field in the right table that will be used for table join.
	 * 
	 * @return
	 */
	public String getRightTableKey() {
		return rightTableKey;
	}

	public void setRightTableKey(String rightTableKey) {
		this.rightTableKey = rightTableKey;
	}

	/**
	 * The join type.
	 * 
	 * @return
	 */
	public JoinType getJoinType() {
		return joinType;
	}

	public void setJoinType(JoinType joinType) {
		this.joinType = joinType;
	}

	/* (non-Javadoc)
	 * @see com.esri.core.map.DataSource#toJson()
	 */
	@Override
	public String toJson() {
		// Both table sources, both keys and the join type must be set first: the sources and join
		// type are dereferenced here.
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = JsonGeneratorUtil.createGenerator(writer);
		jsonGen.writeStartObject();
		jsonGen.writeFieldName("type");
		jsonGen.writeString(getType().toString());
		jsonGen.writeFieldName("leftTableSource");
		// The nested source JSON is inserted verbatim, so each source's toJson must return one
		// complete JSON value.
		jsonGen.writeRawValue(leftTableSource.toJson());
		jsonGen.writeFieldName("rightTableSource");
		jsonGen.writeRawValue(rightTableSource.toJson());
		jsonGen.writeStringField("leftTableKey", leftTableKey);
		jsonGen.writeStringField("rightTableKey", rightTableKey);
		jsonGen.writeStringField("joinType", joinType.getValue());
		jsonGen.writeEndObject(); // end of object
		// Closing flushes the generator into the writer; reading the writer before this can return
		// partial text.
		jsonGen.close();
		return writer.toString();
	}

	/* (non-Javadoc)
	 * @see com.esri.core.map.DataSource#toString()
	 */
	@Override
	public String toString() {
		return "JoinTableDataSource [" + super.toString() + ",leftTableSource=" + leftTableSource
				+ ", rightTableSource=" + rightTableSource + ", leftTableKey=" + leftTableKey + ", rightTableKey="
				+ rightTableKey + ", joinType=" + joinType + "]";
	}

}
