package com.esri.core.symbol.advanced;

import com.esri.android.map.GroupLayer;
import com.esri.core.symbol.advanced.SymbolDictionary.DictionaryType;

/**
 * A MessageGroupLayer in the MS Symbology namespace is a specialized MS Symbol Graphics Layer that contains the Graphics created from Messages.
 * 
 * One one MessageProcessor can be assigned to each MessageGroupLayer. 
 * 
 */
public class MessageGroupLayer extends GroupLayer {

	/**
	 * Fixed path used by the single-argument and scale-only constructors. It does not follow
	 * MessageProcessor.defaultDictionaryFolder, which uses the mounted external storage directory.
	 */
	private static final String DEFAULT_FOLDER =  "/sdcard/ArcGIS/SymbolDictionary/";

	/**
	 * Stays null when the no-argument constructor is used.
	 */
	private MessageProcessor messageProcessor;

	/**
	 * Default constructor for MessageGroupLayer.
	 * <p>
	 * No MessageProcessor is created for this layer.
	 */
	public MessageGroupLayer() {
	}

	/**
	 * Default constructor for MessageGroupLayer that specifies the dictionary type.
	 * <p>
	 * Creates a default MessageProcessor associated with this layer and loads the default dictionary of the type specified.
	 */
	public MessageGroupLayer(DictionaryType type) {
		this (type, 1.0d, DEFAULT_FOLDER);
	}

	/**
	 * Constructor for a MessageGroupLayer that specified the symbol scaling and loads the default dictionary
	 * <p>
	 * Creates a default MessageProcessor associated with this layer and loads the default dictionary of the type specified.
	 */
	public MessageGroupLayer(DictionaryType type, double symbolScale) {
		this (type, symbolScale, DEFAULT_FOLDER);
	}

	/**
	 * Constructor for a MessageGroupLayer that specified the folder to load from.
	 * <p>
	 * Creates a default MessageProcessor associated with this layer and loads a a dictionary of the specified type from the folder provided.
	 */
	public MessageGroupLayer(DictionaryType type, String dictionaryLoadFolder) { 
		this (type, 1.0, dictionaryLoadFolder);
	}

	/**
	 * Creates a MessageGroupLayer and loads the dictionary of the type specified.
	 * 
	 * @param type The type of dictionary to load
	 * @param symbolScale The scale to apply to all symbols created by this MessageProcessor.
	 * @param dicitonaryLoadFolder The file name to load the dictionary from
	 */
	public MessageGroupLayer(DictionaryType type, double symbolScale, String dictionaryLoadFolder) {
		// The processor's constructor rejects a layer that already has a processor. This field is
		// still null at that point, so the check passes during construction.
		messageProcessor = new MessageProcessor(type, this, dictionaryLoadFolder, symbolScale);	
	}

	/**
	 * Returns the MessageProcessor associated with this layer
	 * 
	 * @return the MessageProcessor associated with this layer
	 */
	public MessageProcessor getMessageProcessor() {

		return messageProcessor;
	}

}
