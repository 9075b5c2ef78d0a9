package com.esri.core.renderer;

import com.esri.core.internal.util.JsonGeneratorUtil;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Defines different properties of symbology used for rendering classes or
 * categories in a class breaks layer.
 */
public class ClassBreaksDefinition extends ClassificationDefinition {

	/**
	 * Defines the class or category values used to classify the field.
	 */
	public enum ClassificationMethod {
		/**
		 * Each constant carries the string used in JSON, and fromString maps back by exact,
		 * case-sensitive match.
		 */
		NaturalBreaks("esriClassifyNaturalBreaks"), 
		EqualInterval("esriClassifyEqualInterval"), 
		Quantile("esriClassifyQuantile"), 
		StdDeviation("esriClassifyStandardDeviation"), 
		GeoInterval("esriClassifyGeometricalInterval");
		
		/**
		 * The value of the enum's encoding. Used when this object is written to
		 * a JSON object.
		 */
		String value;

		/**
		 * Creates a new classification method.
		 * 
		 * @param value The value of enum's encoding.
		 */
		ClassificationMethod(String value) {
			this.value = value;
		}

		/**
		 * Returns the encoded value of the classification method.
		 */
		public final String getValue() {
			return value;
		}

		/**
		 * Returns the encoded value of the classification method.
		 */
		@Override
		public final String toString() {
			// Returns the encoded string rather than the constant name, so string concatenation
			// shows e.g. "esriClassifyQuantile".
			return value;
		}

		/**
		 * Returns the ClassificationMethod that is represented by a string.
		 * 
		 * @param value The string holding a classification method.
		 * @return The classification method included in the string, or null.
		 */
		public static ClassificationMethod fromString(String value) {
			ClassificationMethod ml = null;

			if ("esriClassifyNaturalBreaks".equals(value))
				ml = NaturalBreaks;

			else if ("esriClassifyEqualInterval".equals(value))
				ml = EqualInterval;

			else if ("esriClassifyQuantile".equals(value)) {
				ml = Quantile;

			} else if ("esriClassifyStandardDeviation".equals(value))
				ml = StdDeviation;

			else if ("esriClassifyGeometricalInterval".equals(value))
				ml = GeoInterval;

			// Unknown or null text gives null, and toJson then throws NullPointerException when it
			// writes the method.
			return ml;
		}
	}

	private static final String NORMALIZATION_FIELD_KEY = "normalizationField";

	private static final String NORMALIZATION_TYPE_KEY = "normalizationType";

	/**
	 * Interval sizes for the standard deviation method. ONE is used when none is given.
	 */
	public static final float HALF = 1f / 2f;

	public static final float THIRD = 0.33f;

	public static final float QUARTER = 1f / 4f;

	public static final float ONE = 1f;

	private static final String STD_DEV_INTERVAL_KEY = "standardDeviationInterval";

	private static final String BREAK_COUNT_KEY = "breakCount";

	private static final String CLASSIFICATION_METHOD_KEY = "classificationMethod";

	private static final String CLASSIFICATION_FIELD_KEY = "classificationField";
	
	private String classificationField;

	private ClassificationMethod classificationMethod;

	private int breakCount;

	private float stdDevInterval;

	private NormalizationType normalizationType;

	private String normalizationField;

	/**
	 * Constructor. Creates a `ClassBreaksDefinition` from all of its settings.
	 *
	 * @param classificationField	Specifies the name of class breaks renderer field.
	 * @param classificationMethod	Specifies the classification method for the class 
	 * breaks renderer.
	 * @param breakCount			Specifies the number of class breaks.
	 * @param stdDevInterval		Specifies the standard deviation interval.
	 * @param normalizationType		Specifies the normalization type.
	 * @param normalizationField	Specifies the normalization field.
	 */
	protected ClassBreaksDefinition(String classificationField,
			ClassificationMethod classificationMethod, int breakCount,
			float stdDevInterval, NormalizationType normalizationType,
			String normalizationField) {
		this.stdDevInterval = ONE;
		this.normalizationType = NormalizationType.None;
		this.classificationField = classificationField;
		this.classificationMethod = classificationMethod;
		this.breakCount = breakCount;
		this.stdDevInterval = stdDevInterval;
		this.normalizationType = normalizationType;
		this.normalizationField = normalizationField;
		_type = "classBreaksDef";
	}

	/**
	 * Constructor. Creates a `ClassBreaksDefinition` from a JSON node. Missing
	 * values default to:
	 * 
	 * * Standard deviation of 1 
	 * * null classification field 
	 * * null normalization field 
	 * * Break count of 1
	 * 
	 * @param node	JSON node describing the `ClassBreaksDefinition` definition.
	 */
	public ClassBreaksDefinition(JsonNode node) {
		super(node);

		stdDevInterval = ONE;
		normalizationType = NormalizationType.None;

		classificationField = JsonGeneratorUtil.getString(node,
				CLASSIFICATION_FIELD_KEY);
		classificationMethod = ClassificationMethod.fromString(
				JsonGeneratorUtil.getString(node, CLASSIFICATION_METHOD_KEY));
		// A missing breakCount defaults to 1 and a missing standardDeviationInterval to 1.0f. A
		// missing or unknown method leaves classificationMethod null.
		breakCount = JsonGeneratorUtil.getInt(node, BREAK_COUNT_KEY, 1);
		stdDevInterval = JsonGeneratorUtil.getFloat(node, STD_DEV_INTERVAL_KEY,
				1.0f);
		normalizationType = NormalizationType.fromString(
				JsonGeneratorUtil.getString(node, NORMALIZATION_TYPE_KEY));
		normalizationField = JsonGeneratorUtil.getString(node,
				NORMALIZATION_FIELD_KEY);
	}

	/**
	 * Creates a `ClassBreaksDefinition` by its classification method.
	 * 
	 * @param classificationField	Specifies the name of field used to define the classes.
	 * @param classificationMethod	Specifies the method used to define the classes.
	 * @param breakCount			Specifies the number of classes.
	 * 
	 * @return a `ClassBreaksDefinition` object.
	 * 
	 * @see ClassificationMethod
	 */
	public static ClassBreaksDefinition createByClassificationMethod(
			String classificationField,
			ClassificationMethod classificationMethod, int breakCount) {
		// The ONE interval is stored but only reaches the JSON if classificationMethod is
		// StdDeviation.
		return new ClassBreaksDefinition(classificationField,
				classificationMethod, breakCount, ONE,
				NormalizationType.None,
				null);
	}

	/**
	 * Creates a `ClassBreaksDefinition` by its standard deviation.
	 * 
	 * @see ClassificationMethod
	 * @see NormalizationType
	 * 
	 * @param classificationField	Specifies the name of field used to define the classes.
	 * @param stdDevInterval		Specifies the interval size for standard 
	 * deviation option.
	 * 
	 * @return a `ClassBreaksDefinition` object.
	 */
	public static ClassBreaksDefinition createByStdDeviation(
			String classificationField, float stdDevInterval) {
		// breakCount is passed as 0 and is still written as "breakCount" with value 0. The
		// interval is written because the method is StdDeviation.
		return new ClassBreaksDefinition(classificationField,
				ClassificationMethod.StdDeviation,
				0, stdDevInterval,
				NormalizationType.None,
				null);
	}

	/**
	 * Creates a `ClassBreaksDefinition` by a normalization method.
	 * 
	 * @see ClassificationMethod
	 * @see NormalizationType
	 * 
	 * @param classificationField	Specifies the name of field used to define the classes.
	 * @param classificationMethod	Specifies the method used to define the classes.
	 * @param breakCount			Specifies the number of classes.
	 * @param normalizationType		Specifies the normalization type.
	 * 
	 * @return a `ClassBreaksDefinition` object.
	 */
	public static ClassBreaksDefinition createByNormalizationMethod(
			String classificationField,
			ClassificationMethod classificationMethod, int breakCount,
			NormalizationType normalizationType) {
		// The HALF interval only reaches the JSON if the caller passes StdDeviation as the method.
		return new ClassBreaksDefinition(classificationField,
				classificationMethod, breakCount, HALF, normalizationType,
				null);
	}

	/**
	 * Creates a `ClassBreaksDefinition` by a normalization field.
	 * 
	 * @see ClassificationMethod
	 * @see NormalizationType
	 * 
	 * @param classificationField	Specifies the name of field used to define the classes.
	 * @param classificationMethod	Specifies the method used to define the classes.
	 * @param breakCount			Specifies the number of classes.
	 * @param normalizationField	Specifies the field used to normalize the values 
	 * before the classes are defined.
	 * 
	 * @return a `ClassBreaksDefinition` object.
	 */
	public static ClassBreaksDefinition createWithNormalizeByField(
			String classificationField,
			ClassificationMethod classificationMethod, int breakCount,
			String normalizationField) {
		// The field is written because the type is ByField. A null normalizationField is then
		// written as a JSON null.
		return new ClassBreaksDefinition(classificationField,
				classificationMethod, breakCount, HALF,
				NormalizationType.ByField, normalizationField);
	}

	/**
	 * Specifies the name of the field used to define the classes.
	 *
	 * @param classificationField
	 * 
	 * @see #getClassificationField()
	 */
	public void setClassificationField(String classificationField) {
		this.classificationField = classificationField;
	}

	/**
	 * Gets the name of the field used to define the classes.
	 * 
	 * @return	The name of the field used to define the classes.
	 * 
	 * @see #setClassificationField(String)
	 */
	public String getClassificationField() {
		return classificationField;
	}

	/**
	 * Specifies the method used to define the classes.
	 * 
	 * @param classificationMethod
	 * 
	 * @see #getClassificationMethod()
	 * 
	 * @see ClassificationMethod
	 */
	public void setClassificationMethod(
			ClassificationMethod classificationMethod) {
		this.classificationMethod = classificationMethod;
	}

	/**
	 * Gets the method used to define the classes.
	 * 
	 * @return 	The method used to define the classes.
	 * 
	 * @see #setClassificationMethod(ClassificationMethod)
	 * @see ClassificationMethod
	 */
	public ClassificationMethod getClassificationMethod() {
		return classificationMethod;
	}

	/**
	 * Specifies the number of classes.
	 * 
	 * @param breakCount
	 * 
	 * @see #getBreakCount()
	 */
	public void setBreakCount(int breakCount) {
		this.breakCount = breakCount;
	}

	/**
	 * Gets the number of classes.
	 * 
	 * @return The number of classes.
	 * 
	 * @see #setBreakCount(int)
	 */
	public int getBreakCount() {
		return breakCount;
	}

	/**
	 * Specifies the interval size for the standard deviation option. It is
	 * only written to JSON for the standard deviation method.
	 * 
	 * @param stdDevInterval
	 * 
	 * @see #getStdDevInterval()
	 */
	public void setStdDevInterval(float stdDevInterval) {
		this.stdDevInterval = stdDevInterval;
	}

	/**
	 * Gets the interval size for the standard deviation option.
	 * 
	 * @return The interval size for the standard deviation option. Default is 1.
	 * 
	 * @see #setStdDevInterval(float)
	 */
	public float getStdDevInterval() {
		return stdDevInterval;
	}

	/**
	 * Specifies the field used to normalize the values before the classes
	 * are defined. It is only written to JSON if the normalization type is by
	 * field.
	 * 
	 * @param normalizationField
	 * 
	 * @see #getNormalizationField()
	 */
	public void setNormalizationField(String normalizationField) {
		this.normalizationField = normalizationField;
	}

	/**
	 * Gets the field used to normalize the values before the classes are
	 * defined.
	 * 
	 * @return The field used for normalization. Default is null.
	 * 
	 * @see #setNormalizationField(String)
	 */
	public String getNormalizationField() {
		return normalizationField;
	}

	/**
	 * Specifies the normalization type. Default is `NormalizationType.None`.
	 *
	 * @param normalizationType
	 * 
	 * @see #getNormalizationType()
	 * @see NormalizationType
	 */
	public void setNormalizationType(NormalizationType normalizationType) {
		this.normalizationType = normalizationType;
	}

	/**
	 * Gets the normalization type.
	 *
	 * @return The normalization type. Default is `NormalizationType.None`.
	 * 
	 * @see #setNormalizationType(NormalizationType)
	 */
	public NormalizationType getNormalizationType() {
		return normalizationType;
	}

	/**
	 * Adds JSON information related to: 
	 * * class breaks fields 
	 * * classification methods 
	 * * break counts 
	 * * standard deviation interval, for the standard deviation method 
	 * * normalization type, unless it is None 
	 * * normalization field, if normalizing by field 
	 * 
	 * @param generator	the JSON generator.
	 */
	@Override
	protected void toJson(JsonGenerator generator) {
		// Base fields come first. classificationField is always written, null or not, and a null
		// classificationMethod throws NullPointerException here.
		super.toJson(generator);
		generator.writeStringField(CLASSIFICATION_FIELD_KEY,
				classificationField);
		generator.writeStringField(CLASSIFICATION_METHOD_KEY,
				classificationMethod.getValue());
		generator.writeNumberField(BREAK_COUNT_KEY, breakCount);

		// The interval is written only for StdDeviation, so setStdDevInterval has no effect on the
		// JSON under any other method.
		if (classificationMethod == ClassificationMethod.StdDeviation)
			generator.writeNumberField(STD_DEV_INTERVAL_KEY, stdDevInterval);

		// None is omitted. A null normalizationType passes this check and throws
		// NullPointerException on getValue.
		if (normalizationType != NormalizationType.None) {
			generator.writeStringField(NORMALIZATION_TYPE_KEY,
					normalizationType.getValue());
		}

		// A normalization field set under any type other than ByField is dropped from the JSON.
		if (normalizationType == NormalizationType.ByField) {
			generator.writeStringField(NORMALIZATION_FIELD_KEY,
					normalizationField);
		}
	}

	@Override
	public String toString() {
		return "ClassBreaksDefinition [classificationField="
				+ classificationField + ", classificationMethod="
				+ classificationMethod + ", breakCount=" + breakCount
				+ ", stdDevInterval=" + stdDevInterval
				+ ", normalizationField=" + normalizationField
				+ ", normalizationType=" + normalizationType + ","
				+ super.toString() + "]";
	}

}
