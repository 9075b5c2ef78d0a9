/*
 * Turns a solver condition code, plus optional detail indices, into readable messages. A condition
 * is built from an int or a SolveCode and may be given an int array through setDetails.
 * getMessagesForCondition then picks message templates by code and resolves each detail index
 * against the RouteParameters of the solve: stop indices become stop names, attribute indices
 * become attribute or parameter names, and barrier indices are printed as numbers. The result is a
 * string array, or null when no code is set.
 */
package com.esri.core.tasks.na;

import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.List;

class SolveCondition
{
	/**
	 * Fixed messages for conditions that carry no detail indices; each is added once and is not
	 * formatted.
	 */
	private static final String insufficient_number_of_stops = "Insufficient number of stops";
	private static final String no_path_found_between_stops = "No path was found between the stops";
	private static final String network_has_no_hierarchy_attribute = "Network has no hierarchy attribute";
	private static final String undefined_input_spatial_reference = "Undefined input spatial reference";
	private static final String undefined_output_spatial_reference = "Undefined output spatial reference";
	private static final String invalid_directions_style = "Invalid directions style";
	private static final String invalid_directions_language = "Invalid directions language";
	private static final String directions_and_time_attribute_mismatch = "Directions and time attribute mismatch";
	private static final String invalid_directions_road_class_attribute = "Invalid directions road class attribute";
	private static final String route_local_start_time_before_unix_epoch = "Route local start time is before the Unix epoch";
	
	/**
	 * Templates filled once per detail index: %s takes a stop name or an attribute value resolved
	 * from the route parameters, and %d takes the raw barrier index.
	 */
	private static final String stop_unlocated = "%s was not located";
	private static final String stop_located_on_non_traversable_element = "%s is located on a non traversable element";
	private static final String stop_located_on_soft_restricted_element = "%s is located on a soft restricted element";
	private static final String point_barrier_unlocated = "Point barrier at index %d was not located";
	private static final String point_barrier_invalid_added_cost_attribute_name = "Point barrier at index %d has an invalid added cost attribute name";
	private static final String line_barrier_invalid_scaled_cost_attribute_name = "Line barrier at index %d has an invalid scaled cost attribute name";
	private static final String line_barrier_does_not_cover_any_network_elements = "Line barrier at index %d does not cover any network elements";
	private static final String polygon_barrier_invalid_scaled_cost_attribute_name = "Polygon barrier at index %d has an invalid scaled cost attribute name";
	private static final String polygon_barrier_does_not_cover_any_network_elements = "Polygon barrier at index %d does not cover any network elements";
	private static final String invalid_impedance_attribute = "%s is an invalid impedance attribute";
	private static final String invalid_restrictions_attribute = "%s is an invalid restriction attribute";
	private static final String invalid_accumulate_attrubte = "%s is an invalid accumulate attribute";
	private static final String invalid_directions_time_attribute = "%s is an invalid directions time attribute";
	private static final String invalid_directions_distance_attribute = "%s is an invalid directions distance attribute";
	private static final String invalid_attribute_parameters_attribute_name = "%s is an invalid attribute parameter value attribute name";
	private static final String invalid_attribute_parameters_parameter_value = "%s is an invalid attribute parameter value parameter value";
	private static final String invalid_attribute_parameters_value_type = "%s is an invalid attribute parameter value type";
	private static final String invalid_attribute_parameters_restrictions_usage_value = "%s is an invalid attribute parameter restrictions usage value";
	private static final String neutral_attribute_parameters_restrictions_usage_value = "%s is a neutral attribute parameter restrictions usage value";
	private static final String traversed_soft_restricted_elements = "Elements with soft restriction: %s were traversed";
	private static final String stop_utc_time_window_start_before_unix_epoch = "%s has a time window start before the Unix epoch";
	private static final String stop_local_time_window_start_before_unix_epoch = "%s has a local start time before the Unix epoch";
	private static final String route_utc_start_time_at_stop_before_unix_epoch = "%s has a UTC start time before the Unix epoch";
	private static final String stop_time_window_is_inverted = "%s has an inverted time window";

	/**
	 * Fallback stop label used when the stop at the index has no Name attribute, for example "Stop
	 * at index 2".
	 */
	private static final String unnamed_stop = "Stop at index %d";
	/**
	 * Message for any code that has no case of its own in the switch.
	 */
	private static final String default_message = "Network Analyst Error";

	/**
	 * Indices reported with the condition. Their meaning depends on mCode: a stop index, a barrier
	 * index, or a position in an attribute array. Stays null until setDetails is called.
	 */
	private int[] mDetails = null;
	private SolveCode mCode = null;

	/**
	 * Converts the native integer through SolveCode.fromInteger; mCode keeps whatever that
	 * returns, and getMessagesForCondition returns null when it is null.
	 */
	SolveCondition(int code)
	{
		mCode = SolveCode.fromInteger(code);
	}
	
	SolveCondition(SolveCode code)	{
		mCode = code;
	}

	/**
	 * Keeps the caller's array reference, so later changes to that array show up in the messages,
	 * and getDetails hands back the same array.
	 */
	void setDetails(int[] details){
		mDetails = details;
	}

	public int[] getDetails(){
		return mDetails;
	}

	public SolveCode getCode(){
		return mCode;
	}

	/**
	 * Looks up the stop at detailsIndex among the stops of params, which must be an
	 * NAFeaturesAsFeature. It fills the template with the stop's Name attribute, or with the
	 * unnamed_stop label when there is none. For index 1 and a stop named "Depot", stop_unlocated
	 * gives "Depot was not located"; without a name it gives "Stop at index 1 was not located". An
	 * index below 0 or past the last stop returns the template unchanged, with its %s still in it.
	 */
	private String getStopRelatedMessage(String msgTemplate, int detailsIndex, RouteParameters params) {
		String msg = msgTemplate;
		List<Graphic> ffeats = ((NAFeaturesAsFeature)params.getStops()).getFeatures();
		if (detailsIndex >= 0 && detailsIndex < ffeats.size()) {
			String stopName = (String)ffeats.get(detailsIndex).getAttributeValue("Name");
			msg = String.format(msgTemplate, 
					null != stopName ? stopName : String.format(unnamed_stop, detailsIndex));
		}
		return msg;
	}

	/**
	 * Adds one message per detail index for the indexed cases and one fixed message otherwise.
	 * params must describe the same solve that produced the condition, because indices are
	 * resolved against its stops and attribute arrays.
	 */
	public String[] getMessagesForCondition(RouteParameters params) {
		// With no code there is nothing to describe, so callers get null rather than an empty
		// array.
		if (null == mCode)
			return null;
		String[] res = null;
		List<String> messages = new ArrayList<String>();

		switch(mCode){

		case INSUFFICIENT_NUMBER_OF_STOPS:
		{
			messages.add(insufficient_number_of_stops);
			break;
		}

		case STOP_UNLOCATED:
		{
			// Iterates mDetails with no null check, so setDetails must have been called for this
			// code. An empty array yields an empty result.
			for(int i : mDetails){
				messages.add(getStopRelatedMessage(stop_unlocated,i, params));
			}
			break;
		}

		case STOP_LOCATED_ON_NON_TRAVERSABLE_ELEMENT:
		{
			for(int i : mDetails){
				messages.add(getStopRelatedMessage(stop_located_on_non_traversable_element,i, params));
			}
			break;			
		}

		case STOP_LOCATED_ON_SOFT_RESTRICTED_ELEMENT:
		{
			for(int i : mDetails){
				messages.add(getStopRelatedMessage(stop_located_on_soft_restricted_element,i, params));
			}
			break;			
		}

		case POINT_BARRIER_UNLOCATED:
		{
			// Barrier messages use the index itself and never consult params; index 3 gives "Point
			// barrier at index 3 was not located".
			for(int i : mDetails){
				messages.add(String.format(point_barrier_unlocated, i));
			}
			break;
		}

		case POINT_BARRIER_INVALID_ADDED_COST_ATTRIBUTE_NAME:
		{
			for(int i : mDetails){
				messages.add(String.format(point_barrier_invalid_added_cost_attribute_name, i));
			}
			break;
		}

		case LINE_BARRIER_INVALID_SCALED_COST_ATTRIBUTE_NAME:
		{
			for(int i : mDetails){
				messages.add(String.format(line_barrier_invalid_scaled_cost_attribute_name, i));
			}
			break;
		}

		case LINE_BARRIER_DOES_NOT_COVER_ANY_NETWORK_ELEMENTS:
		{
			for(int i : mDetails){
				messages.add(String.format(line_barrier_does_not_cover_any_network_elements, i));
			}
			break;
		}

		case POLYGON_BARRIER_INVALID_SCALED_COST_ATTRIBUTE_NAME:
		{
			for(int i : mDetails){
				messages.add(String.format(polygon_barrier_invalid_scaled_cost_attribute_name, i));
			}
			break;
		}

		case POLYGON_BARRIER_DOES_NOT_COVER_ANY_NETWORK_ELEMENTS:
		{
			for(int i : mDetails){
				messages.add(String.format(polygon_barrier_does_not_cover_any_network_elements, i));
			}
			break;
		}

		case INVALID_IMPEDANCE_ATTRIBUTE:
		{
			// Names the impedance attribute taken from params; mDetails is not read here.
			messages.add(String.format(invalid_impedance_attribute, params.getImpedanceAttributeName()));
			break;
		}

		case INVALID_RESTRICTION_ATTRIBUTE:
		{
			// Each detail is a position in the restriction names array. Both arrays must be
			// non-null, otherwise this case adds nothing and the result is empty.
			String[] attribs = params.getRestrictionAttributeNames();
			if(null != attribs && null != mDetails){
				for(int i : mDetails){
					messages.add(String.format(invalid_restrictions_attribute, attribs[i]));
				}					
			}
			break;
		}

		case INVALID_ACCUMULATE_ATTRIBUTE:
		{
			String[] attribs = params.getAccumulateAttributeNames();
			if(null != attribs && null != mDetails){
				for(int i : mDetails){
					messages.add(String.format(invalid_accumulate_attrubte, attribs[i]));
				}					
			}
			break;
		}

		case INVALID_DIRECTIONS_TIME_ATTRIBUTE:
		{
			// Reports the impedance attribute name as the directions time attribute.
			messages.add(String.format(invalid_directions_time_attribute, params.getImpedanceAttributeName()));
			break;
		}

		case INVALID_DIRECTIONS_DISTANCE_ATTRIBUTE:
		{
			// Uses the name of the directions length unit enum constant as the reported value.
			messages.add(String.format(invalid_directions_distance_attribute, params.getDirectionsLengthUnit().name()));
			break;
		}

		case INVALID_ATTRIBUTE_PARAMETERS_ATTRIBUTE_NAME:
		{
			// Details index the attribute parameter values array. This case reports each entry's
			// attribute name; the following cases report its parameter name or its value.
			AttributeParameterValue[] values = params.getAttributeParameterValues();
			if(null != values && null != mDetails){
				for(int i : mDetails){
					messages.add(String.format(invalid_attribute_parameters_attribute_name, values[i].getAttributeName()));
				}					
			}
			break;
		}

		case INVALID_ATRRIBUTE_PARAMETERS_PARAMETER_NAME:
		{
			AttributeParameterValue[] values = params.getAttributeParameterValues();
			if(null != values && null != mDetails){
				for(int i : mDetails){
					messages.add(String.format(invalid_attribute_parameters_parameter_value, values[i].getParameterName()));
				}					
			}
			break;
		}

		case INVALID_ATTRIBUTE_PARAMETERS_VALUE_TYPE:
		{
			AttributeParameterValue[] values = params.getAttributeParameterValues();
			if(null != values && null != mDetails){
				for(int i : mDetails){
					// The value is formatted through %s, so its toString text appears in the
					// message.
					messages.add(String.format(invalid_attribute_parameters_value_type, values[i].getValue()));
				}					
			}
			break;
		}

		case INVALID_ATTRIBUTE_PARAMETERS_RESTRICTION_USAGE_VALUE:
		{
			AttributeParameterValue[] values = params.getAttributeParameterValues();
			if(null != values && null != mDetails){
				for(int i : mDetails){
					messages.add(String.format(invalid_attribute_parameters_restrictions_usage_value, values[i].getValue()));
				}					
			}
			break;
		}

		case NEUTRAL_ATTRIBUTE_PARAMETERS_RESTRICTION_USAGE_VALUE:
		{
			AttributeParameterValue[] values = params.getAttributeParameterValues();
			if(null != values && null != mDetails){
				for(int i : mDetails){
					messages.add(String.format(neutral_attribute_parameters_restrictions_usage_value, values[i].getValue()));
				}					
			}
			break;
		}

		case TRAVERSED_SOFT_RESTRICTED_ELEMENTS:
		{
			// Soft-restriction indices are read as positions in the restriction attribute names,
			// the same array the invalid restriction case uses.
			String[] attribs = params.getRestrictionAttributeNames();
			if(null != attribs && null != mDetails){
				for(int i : mDetails){
					messages.add(String.format(traversed_soft_restricted_elements, attribs[i]));
				}					
			}
			break;
		}

		// The cases from here through ROUTE_LOCAL_START_TIME_BEFORE_UNIX_EPOCH each add a single
		// fixed message and ignore mDetails.
		case NETWORK_HAS_NO_HIERARCHY_ATTRIBUTES:
		{
			messages.add(network_has_no_hierarchy_attribute);
			break;
		}

		case NO_PATH_FOUND_BETWEEN_STOPS:
		{
			messages.add(no_path_found_between_stops);
			break;
		}
		
		case UNDEFINED_INPUT_SPATIAL_REFERENCE:
		{
			messages.add(undefined_input_spatial_reference);
			break;
		}

		case UNDEFINED_OUTPUT_SPATIAL_REFERENCE:
		{
			messages.add(undefined_output_spatial_reference);
			break;
		}
		
		case INVALID_DIRECTIONS_STYLE:
		{
			messages.add(invalid_directions_style);
			break;
		}

		case INVALID_DIRECTIONS_LANGUAGE:
		{
			messages.add(invalid_directions_language);
			break;
		}
		
		case DIRECTIONS_TIME_AND_IMPEDANCE_ATTRIBUTE_MISMATCH:
		{
			messages.add(directions_and_time_attribute_mismatch);
			break;
		}
		
		case INVALID_DIRECTIONS_ROAD_CLASS_ATTRIBUTE:
		{
			messages.add(invalid_directions_road_class_attribute);
			break;
		}
		
		case ROUTE_LOCAL_START_TIME_BEFORE_UNIX_EPOCH:
		{
			messages.add(route_local_start_time_before_unix_epoch);
			break;
		}
		
		case ROUTE_UTC_START_TIME_AT_STOP_BEFORE_UNIX_EPOCH:
		{
			// The time-related stop conditions reuse the stop lookup, so each index is shown by
			// the stop's Name attribute or the unnamed label.
			for(int i : mDetails){
				messages.add(getStopRelatedMessage(route_utc_start_time_at_stop_before_unix_epoch,i, params));
			}
			break;
		}
		
		case STOP_LOCAL_TIME_WINDOW_STARTS_BEFORE_UNIX_EPOCH:
		{
			for(int i : mDetails){
				messages.add(getStopRelatedMessage(stop_local_time_window_start_before_unix_epoch,i, params));
			}
			break;
		}

		case STOP_UTC_TIME_WINDOW_STARTS_BEFORE_UNIX_EPOCH:
		{
			for(int i : mDetails){
				messages.add(getStopRelatedMessage(stop_utc_time_window_start_before_unix_epoch,i, params));
			}
			break;
		}
		
		case STOP_TIME_WINDOW_IS_INVERTED:
		{
			for(int i : mDetails){
				messages.add(getStopRelatedMessage(stop_time_window_is_inverted,i, params));
			}
			break;
		}
		
		// Any other code yields the single generic message, so the result is never empty for
		// unhandled codes.
		default:
		{
			messages.add(default_message);
			break;
		}
		}

		// convert the messages to an array and return
		res = messages.toArray(new String[messages.size()]);

		// The array length equals the number of messages added. It is zero when an indexed case
		// received an empty details array, or when the arrays in params or mDetails were null.
		return res;

	}
}
