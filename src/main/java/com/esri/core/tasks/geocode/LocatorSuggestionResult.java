package com.esri.core.tasks.geocode;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a single suggestion returned by a find-suggestions request.
 */
public class LocatorSuggestionResult {

  private static final String SUGGESTIONS_KEY = "suggestions";
  private static final String TEXT_KEY = "text";
  private static final String COLLECTION_KEY = "isCollection";
  private static final String MAGIC_KEY_KEY = "magicKey";
  private static final String JSON_ERROR = "Invalid Json.";
  private String mText;
  private boolean mIsCollection;
  private String mMagicKey;

  /**
   * Package-private: suggestions are only made by fromJson.
   */
  LocatorSuggestionResult() {
    mIsCollection = false;
  }

  /**
   * Gets the text of the suggestion.
   * 
   * @return The value of the text.
   */
  public String getText() {
    return mText;
  }

  /**
   * Indicates whether it's a collection.
   * 
   * @return Value as a Boolean.
   */
  public boolean isCollection() {
    return mIsCollection;
  }

  /**
   * Gets the magic key returned with the suggestion.
   * 
   * @return Value as a String.
   */
  String getMagicKey() {
    // Package-visible, for this package to pair a later request with this suggestion.
    return mMagicKey;
  }
  
  /**
   * Parses a JSON response into a list of suggestions.
   * Fields other than text, magic key and collection flag are skipped.
   * @param parser
   * @return The list of LocatorSuggestionResult
   */
  public static List<LocatorSuggestionResult> fromJson(JsonParser parser) {
    List<LocatorSuggestionResult> suggestions = new ArrayList<LocatorSuggestionResult>();
    // Every error, including a missing opening object, is caught below, so the caller gets a list
    // and never an exception.
    try {
      if (!JsonGeneratorUtil.isObjectStart(parser)) {
        throw new IllegalArgumentException(JSON_ERROR);
      }
      
      while (parser.nextToken() != JsonToken.END_OBJECT) {
        String fieldName = parser.getCurrentName();
        parser.nextToken();
        if (SUGGESTIONS_KEY.equals(fieldName)) {
          // Each element is taken to be an object; the nextToken in the loop condition moves onto
          // its START_OBJECT.
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            LocatorSuggestionResult suggestion = new LocatorSuggestionResult();
            while (parser.nextToken() != JsonToken.END_OBJECT) {
              String subField = parser.getCurrentName();
              parser.nextToken();
              if (TEXT_KEY.equals(subField)) {
                suggestion.mText = parser.getText();
              } else if (MAGIC_KEY_KEY.equals(subField)) {
                suggestion.mMagicKey = parser.getText();
              } else if (COLLECTION_KEY.equals(subField)) {
                // A non-boolean value throws, which ends parsing and drops this suggestion, since
                // it has not been added yet.
                Boolean isCollection = parser.getBooleanValue();
                suggestion.mIsCollection = isCollection == null ? false : isCollection;
              } else {
                parser.skipChildren();
              }              
            }
            suggestions.add(suggestion);
          }
        } else {
          parser.skipChildren();
        }
      }
    } catch (Exception e) {
      // On a parse error, the suggestions read so far are returned
    }
    // May be empty or partial after an error; never null.
    return suggestions;
  }   

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Null when the suggestion had no "text" field.
    return mText;
  }
}
