package com.esri.core.symbol.advanced;

import android.os.Environment;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.RuntimeHelper;
import com.esri.core.internal.symbol.advanced.MessageProcessorInternal;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.advanced.SymbolDictionary.DictionaryType;

import java.io.FileNotFoundException;

/**
 * This class is responsible for processing Messages into {@link Graphic} instances that can be displayed on a {@link MapView}</p>
 * 
 * A MessageProcessor processes Messages into new or existing {@link Graphic} instances, added to an associated {@link MessageGroupLayer} for rendering on a {@link MapView}
 * 
 * The MessageProcessor also provides methods that will convert the currently processed Graphics stored within the MessageProcessor into Messages. These messages can be used to
 * recreate the set of Graphics if needed.
 */
public class MessageProcessor  {

	/**
	 * Appended to the external storage root when storage is mounted; otherwise "/sdcard" is used
	 * as the root.
	 */
	private static String DICTIONARY_SUBPATH = "/ArcGIS/SymbolDictionary";
	/**
	 * The default File Manager path to use when loading a dictionary into a MesageProcessor.  If a path is used with MessageProcessor constructors,
	 * this path is ignored.
	 */
	protected static String defaultDictionaryFolder = "/sdcard" + DICTIONARY_SUBPATH;

	static {
		// Runs before any native-backed processor is created, once per class load.
		RuntimeHelper.initialize();
		
		// Resolved once at class load, so mounting storage later does not change the default.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			defaultDictionaryFolder = Environment.getExternalStorageDirectory().getPath() + DICTIONARY_SUBPATH;
		}
	}

	private MessageProcessorInternal internal;

	private SymbolDictionary symbolDictionary;

	private DictionaryType dictionaryType;

	private String dictionaryFolder;

	/**
	 * Creates a MessageProcessor class that will load the symbol dictionary of the type specified from the default
	 * dictionary folder.
	 * 
	 * @param dictionarytype The type of dictionary to load
	 * @param associatedMessageGroupLayer The messageGroupLayer that this processor will be associated with.
	 * 
	 * @throws IllegalArgumentException if associatedMessageGroupLayer is null or already has a MessageProcessor bound to it
	 */
	public MessageProcessor(DictionaryType dictionaryType, MessageGroupLayer associatedMessageGroupLayer) {
		this (dictionaryType, associatedMessageGroupLayer, defaultDictionaryFolder);
	}

	/**
	 * Creates a MessageProcessor class that will load the symbol dictionary of the type specified.  
	 * 
	 * @param dictionarytype The type of dictionary to load
	 * @param associatedMessageGroupLayer The messageGroupLayer that this processor will be associated with.
	 * @param fqFileName The file name to load the dictionary from
	 * 
	 * @throws IllegalArgumentException if associatedMessageGroupLayer is null or already has a MessageProcessor bound to it
	 */
	public MessageProcessor(DictionaryType dictionaryType, MessageGroupLayer associatedMessageGroupLayer, String fqFileName) {
		this (dictionaryType, associatedMessageGroupLayer, fqFileName, 1.0);
	}

	/**
	 * Creates a MessageProcessor class that will load the symbol dictionary of the type specified.  
	 * 
	 * @param dictionarytype The type of dictionary to load
	 * @param associatedMessageGroupLayer The messageGroupLayer that this processor will be associated with.
	 * @param fqFileName The file name to load the dictionary from
	 * @param symbolScale The scale to apply to all symbols created by this MessageProcessor.
	 * 
	 * @throws IllegalArgumentException if associatedMessageGroupLayer is null or already has a MessageProcessor bound to it
	 */	
	public MessageProcessor(DictionaryType dictionaryType, MessageGroupLayer associatedMessageGroupLayer, String fqFileName, double symbolScale) {
		if (associatedMessageGroupLayer == null) {
			throw new IllegalArgumentException ("MessageGroupLayer cannot be null");
		}

		// One processor per layer. The check reads the layer's field, so it only sees processors
		// the layer itself created.
		if (associatedMessageGroupLayer.getMessageProcessor() != null) {
			throw new IllegalArgumentException ("MessageGroupLayer already has the MessageProccesor bound to it");
		}

		// dictionaryType must be non-null here, or toString throws NullPointerException.
		internal = new MessageProcessorInternal(dictionaryType.toString(), associatedMessageGroupLayer.getID(), 
				associatedMessageGroupLayer.getAddGraphicsLayerRequestCallbackHandle(), 
				fqFileName, symbolScale);
		
		dictionaryFolder = fqFileName;
		this.dictionaryType = dictionaryType;

	}

	/**
	 * Returns a symbol dictionary that was loaded by this message processor.
	 * 
	 * The dictionary is created on the first call to this method; if this method is not called, the dictionary
	 * file is not loaded.
	 * 
	 * @return The symbol dictionary loaded by this MessageProcessor.
	 */
	public SymbolDictionary getSymbolDictionary() {
		// Loaded lazily from the same folder given to the native processor. On
		// FileNotFoundException the field stays null, so each call retries and returns null.
		if (symbolDictionary == null) {
			try {
				symbolDictionary = new SymbolDictionary(dictionaryType, dictionaryFolder);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return symbolDictionary;
	}

	/**
	 * Processes the message and creates a new or modifies an existing {@link Graphic} represented by the message. A new or
	 * modified graphic the represented by the Message is added to the {@link MessageGroupLayer} associated with this processer to
	 * cause it to be rendered on a {@link MapView}
	 * 
	 * @param message The {@link Message} that defines a new or system changes to an existing {@link Graphic}
	 * @return true if a new {@link Graphic} was created.  False means that an existing {@link Graphic} was modified
	 */
	public boolean processMessage(Message message) {
		return internal.processMessage(message); 
	}

	/**
	 * Creates a Message from a Graphic created by a MessageProcessor.  The Message can be passed into the processMessage method
	 * and used to recreate the Graphic.
	 * 
	 * @param graphic The Graphic to convert to a Message
	 * @return A Message containing all the information to recreate the Graphic
	 */
	public Message createMessageFrom (Graphic graphic) {
		return internal.createMessageFromGraphic(graphic); 
	}

	public Message createMessageFrom (String id) {
		return internal.createMessageFrom(id); 
	}

	public SpatialReference getDefaultMessageSpatialReference() {
		return internal.getDefaultSpatialReference();
	}

	public void setDefaultMessageSpatialReference(SpatialReference spatialReference) {
		internal.setDefaultSpatialReference(spatialReference);
	}

	/**
	 * The type of symbol dictionary that the message process was created with.  This type or dictionary
	 * loaded by this message processor is set in the constructor and cannot be changed.
	 * 
	 * @return The {@link SymbolDictionary.DictionaryType} of symbol dictionary that the message process was created with.  This
	 * type or dictionary loaded by this message processor is set in the constructor and cannot be changed.
	 */
	public DictionaryType getDictionaryType() {
		return dictionaryType;
	}

	public String[] getMessageTypesSupported() {
		return internal.getMessageTypes();
	}

	/**
	 * Returns an existing graphic if it exists.  Otherwise, null is returned.
	 * 
	 * @return an existing graphic if it exists.  Otherwise, null is returned.
	 */
	public Graphic getGraphic(String id) {
		return internal.getGraphic(id);
	}
}
