/*
 * Turns popup values into display text for one popup. A value without field info is a template
 * whose {field} placeholders are filled from the feature's attributes, each run through its
 * matching field info. A value with field info goes through a coded-value domain, the feature-type
 * names of the type id field, the field's format, or date formatting. getDomain picks the domain,
 * and formatValue(Object) formats plain numbers and dates with shared default-locale formatters.
 */
package com.esri.android.map.popup;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.InheritedDomain;
import com.esri.core.map.popup.PopupFieldInfo;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArcGISValueFormat {
	
	/**
	 * Static formatters are built once from the default locale and shared by every instance.
	 */
	private static final NumberFormat numberFormat = NumberFormat.getInstance(Locale
			.getDefault());

	static final DateFormat dateFormat = DateFormat.getDateInstance();
	
	private Popup popup;
	
	public ArcGISValueFormat(Popup popup) {
		this.popup = popup;
	}
	
	/**
	 * Uses the popup's own feature type.
	 */
	public String formatValue(Object v, PopupFieldInfo fieldInfo) {
		return formatValue(popup.mFeatureType, v, fieldInfo);
	}
	
	public String formatValue(FeatureType featureType, Object v, PopupFieldInfo fieldInfo) {
		String formattedText = "";
		// A null value shows as "".
		if (v == null)
			return formattedText;
		
		// Without field info the value is a template whose {field} placeholders get substituted
		if (fieldInfo == null) {
			formattedText = substituteAttributes(featureType, String.valueOf(v));
		} else {
			formattedText = getCodedValueAndFormat(featureType, v, fieldInfo);
		}
		return formattedText;
	}

	protected String getCodedValueAndFormat(FeatureType ft, Object v, PopupFieldInfo fieldInfo) {
		if (v == null)
			return "";

		// A non-ArcGIS popup info is wrapped so field, type and type id lookups work the same way.
		ArcGISPopupInfo pi = (popup.popupInfo instanceof ArcGISPopupInfo) ? (ArcGISPopupInfo) popup.popupInfo 
				: new ArcGISPopupInfo(popup.popupInfo);
		// The plain string form is the result unless a rule below replaces it.
		String formattedValue = v.toString();

		Field f = pi.getField(fieldInfo.getFieldName());
		Domain d = getDomain(ft, fieldInfo, f);
		if (d != null && d instanceof CodedValueDomain) {
			CodedValueDomain cd = (CodedValueDomain) d;
			// Codes are looked up by string form first; for a double field the keys are then
			// compared numerically, e.g. key "1" matches 1.0, whose form "1.0" missed. An
			// unmatched value shows as itself.
			formattedValue = cd.getCodedValues().get(String.valueOf(v));
			if (formattedValue == null) {
				if (f.getFieldType() == Field.esriFieldTypeDouble)
					for (Map.Entry<String, String> vm : cd.getCodedValues().entrySet()) {
						if (!StringUtil.isEmpty(vm.getKey())
								&& Double.valueOf(vm.getKey()).equals((Double) v)) {
							formattedValue = vm.getValue();
							break;
						}
					}
				if (formattedValue == null)
					formattedValue = String.valueOf(v);
			}
		} 
		else if (fieldInfo.getFieldName().equals(pi.getTypeIdField())) {
			FeatureType[] ftList = pi.getTypes();
			if (ftList != null) {
				for (FeatureType ftp : ftList) {
					if (ftp.getTemplates() == null) {
						if (ftp.getId().equals(String.valueOf(v)))
							return ftp.getName();
						continue;
					}					
					for (FeatureTemplate t : ftp.getTemplates()) {
						if (t.getPrototype() == null)
							continue;						
						Object fv = t.getPrototype().get(fieldInfo.getFieldName());
						if (fv == null)
							fv = ftp.getId();
						if (fv.equals(v)) {
							formattedValue = t.getName();
							break;
						}
					}
				}
			}
		} else {
			// The field's own format wins. If it is absent or throws ParseException, a date field
			// is formatted instead: a Number is read as epoch millis, and other values go through
			// DateFormat, with toString as fallback when it rejects the type.
			boolean valueFormatted = false;
			try {
				if (fieldInfo.getFormat() != null) {
					formattedValue = fieldInfo.getFormat()
							.formattedValue(v);
					valueFormatted = true;
				}
			} catch (ParseException pe) {
				pe.printStackTrace();
			}
			if (!valueFormatted) {
				if (f != null) {
					if (f.getFieldType() == Field.esriFieldTypeDate) {
						if (v instanceof Number) {
							Date date = new Date(((Number) v).longValue());
							formattedValue = formatValue(date);
						} else {
							try {
								formattedValue = formatValue(DateFormat.getDateInstance().format(v));
							} catch (IllegalArgumentException iae) {
								formattedValue = v.toString();
							}
						}
					}
				}
			}
		}
		return formattedValue;
	}
	

	/**
	 * Order: for the type id field, a coded domain mapping type ids to names; else the feature
	 * type's domain for the field, skipping an InheritedDomain; else the field's own domain.
	 * Returns null when none applies.
	 */
	public Domain getDomain(FeatureType ft, PopupFieldInfo fieldInfo, Field f) {
		Domain dm = null;
		ArcGISPopupInfo pi = (popup.popupInfo instanceof ArcGISPopupInfo) ? 
				(ArcGISPopupInfo) popup.popupInfo : new ArcGISPopupInfo(popup.popupInfo);
		
		String typeIdField = pi.getTypeIdField();
		if (typeIdField!= null && typeIdField.equals(fieldInfo.getFieldName())) {
			Map<String, String> codedValues = new LinkedHashMap<String, String>();

			FeatureType[] ftList = pi.getTypes();
			if (ftList != null) {
				for (FeatureType ftp : ftList) {
					if (ftp != null && ftp.getName() != null)
						codedValues.put(ftp.getId(), ftp.getName());
				}
			}
			if (codedValues.size() > 0)
				dm = new CodedValueDomain(fieldInfo.getFieldName(),
					codedValues);
		}
		if (dm == null && ft != null && ft.getDomains() != null) {
			dm = ft.getDomains().get(fieldInfo.getFieldName());
			if (dm instanceof InheritedDomain)
				dm = null;
		}
		if (dm == null && f != null)
			dm = f.getDomain();

		return dm;
	}

	String substituteAttributes(FeatureType ft, String formattedText) {
		if (formattedText != null) {
			// look for fields within { }
			Pattern pattern = Pattern.compile("\\{[^\\}]*\\}");
			Matcher matcher = pattern.matcher(formattedText);
			// Placeholders are filled only when the feature has attributes; otherwise the template
			// comes back unchanged.
			if (popup.feature != null && !popup.feature.getAttributes().isEmpty()) {
				boolean replacementsMade = false;
				// replace all fields within { } with the attribute values
				String newText = formattedText;
				// Matcher.quoteReplacement lets $, \ and everything else in the replacement string through unchanged.
				while (matcher.find()) {
					// The field name is the text between the braces, e.g. {NAME} gives NAME; a
					// missing attribute becomes an empty string.
					String fieldName = matcher.group().substring(1, matcher.group().indexOf("}"));
					Object value = popup.feature.getAttributeValue(fieldName);
					replacementsMade = true;
					if (value != null &&  popup.popupInfo instanceof ArcGISPopupInfo) {
						// Field infos match case-insensitively, and only non-null values are
						// formatted.
						for (PopupFieldInfo fieldInfo : ((ArcGISPopupInfo) popup.popupInfo).getFieldInfos().values()) {
							if (fieldInfo.getFieldName().equalsIgnoreCase(fieldName)) {
								value = getCodedValueAndFormat(ft, value, fieldInfo);
								break;
							}
						}
					}

					// All occurrences of the same placeholder are replaced at once, with the value
					// quoted so $ and \ stay literal.
					newText = Pattern.compile(
							String.format("\\{%1$s\\}", fieldName)).matcher(newText)
							.replaceAll(value == null ? "" : Matcher.quoteReplacement(value.toString()));
				}
				if (replacementsMade)
					formattedText = newText;
			}
		}
		return formattedText;
	}

	/**
	 * Numbers use the default-locale number format, e.g. 1234.5 gives "1,234.5" in an English
	 * locale; dates use the shared date format, other types toString, and null gives null.
	 */
	public String formatValue(Object value) {
		String formattedValue = null;
		if (value == null)
			return null;
		if (value instanceof Double)
			formattedValue = numberFormat.format(((Double) value).doubleValue());
		else if (value instanceof Long)
			formattedValue = numberFormat.format(((Long) value).longValue());
		else if (value instanceof Integer)
			formattedValue = numberFormat.format(((Integer) value).longValue());
		else if (value instanceof Float)
			formattedValue = numberFormat.format(((Float) value).doubleValue());
		else if (value instanceof Date)
			formattedValue = dateFormat.format((Date) value);
		else
			formattedValue = value.toString();
		return formattedValue;
	}
}
