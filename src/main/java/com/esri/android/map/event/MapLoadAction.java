package com.esri.android.map.event;

/**
 * Immutable pairing of an action and an optional parameter; the parameter only matters when the
 * action is CONTINUE_OPEN_WITH_THE_PARAMETER and may be null otherwise.
 */
public class MapLoadAction<V> {
	
	public enum Action {
		
		/**
		 * Use this action to instruct MapView to stop opening the map.
		 * */
		CANCEL_OPEN,
		
		/**
		 * Use this action to instruct MapView to skip the layer only, and keep opening the map.
		 * */
		CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER, 
		
		/**
		 * Use this action to instruct MapView to continue opening the layer using the 
		 * returned {@link MapLoadAction#getParameter()}  V parameter}
		 * @see {@link MapLoadAction#MapLoadAction(Action, Object) MapLoadAction(Action, V)}, 
		 *      {@link MapLoadAction#getParameter() MapLoadAction#getParameter()}
		 * */
		CONTINUE_OPEN_WITH_THE_PARAMETER	
	}
		
	private final Action action;
	private final V parameter;

	/**
	 * @param action
	 *            {@link MapLoadAction.Action Action} The action for web map to
	 *            continue. <br />
	 * 
	 * @param parameter
	 *            <code>V</code> the value to CONTINUE_OPEN_WITH_THE_PARAMETER
	 * 
	 * @see MapLoadAction#getAction()
	 * @see MapLoadAction#getParameter()
	 */
	public MapLoadAction(Action action, V parameter) {
		// Neither argument is checked, so a null action reaches callers as is.
		this.action = action;
		this.parameter = parameter;
	}

	public Action getAction() {
		return action;
	}

	public V getParameter() {
		return parameter;
	}
}
