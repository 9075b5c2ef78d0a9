package com.esri.android.map.popup;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;
import java.util.Set;

/**
 * Holds every popup style value and pushes changes to registered views. Each setter stores its
 * value first and then notifies the stylables whose registered set contains the setter's element,
 * so a stylable that reads the style inside applyStyle already sees the new value. Setters do not
 * check their arguments; a null typeface or color array is stored as given.
 */
public class ArcGISPopupStyle implements PopupStyle
{
    /**
     * Contract for views that follow this style. getRegisteredStyle is asked again on every
     * notification, so the set it returns may change over time and should be cheap to build.
     * applyStyle runs synchronously on the thread that called the setter. It must not register or
     * unregister stylables on the same style, because that changes the list while it is being
     * iterated and can throw ConcurrentModificationException or skip entries.
     */
    interface IPopupStylable
    {
        void applyStyle( ArcGISPopupStyle style, STYLE_ELEMENT styleElement );

        Set<STYLE_ELEMENT> getRegisteredStyle();
    }

    /**
     * Each element names a group of properties, not a single property. Several setters share one
     * element, so a stylable gets the same element for a size, typeface, style or color change and
     * has to re-read every value of that group.
     */
    public static enum STYLE_ELEMENT
    {
        POPUP_BACKGROUND,
        POPUP_TITLE,
        FIELD_LABEL,
        SEPARATOR,
        EDIT_FIELD,
        FIELD_VALUE,
        MEDIA_CAPTION,
        MEDIA_VALUES,
        MEDIA_FULLSCREEN_CAPTION,
        MEDIA_FULLSCREEN_TITLE,
        MEDIA_FULLSCREEN_VALUES;
    }

    /**
     * Thirty color strings read in pairs, giving fifteen ramps for getColorRamp: pair i is entries
     * 2i and 2i+1. The length must stay even. Each entry must be accepted by Color.parseColor,
     * which runs on every getColorRamp call rather than once. This same array is the initial value
     * of pieChartColors.
     */
    private static final String[] defaultColorRamp = { "#FFB9D6F7", "#FF284B70", "#FFFBB7B5", "#FF702828", "#FFB8C0AC", "#FF5F7143", "#FFFDE79C", "#FFF6BC0C", "#FFA9A3BD", "#FF382C6C", "#FFB1A1B1", "#FF50224F", "#FF9DC2B3", "#FF1D7554", "#FFB5B5B5", "#FF4C4C4C", "#FF98C1DC", "#FF0271AE", "#FFC1C0AE", "#FF706E41", "#FFADBDC0", "#FF446A73", "#FF2F8CE2", "#FF0C3E69", "#FFDCDCDC", "#FF757575", "#FFF4F4F4", "#FFB7B7B7", "#FFF4F4F4", "#FFA3A3A3" };

    /**
     * A plain list. Registering the same stylable twice keeps two entries, so it receives every
     * notification twice. Entries are held until unregistered, so each registered view stays
     * reachable as long as this style is. The list is not synchronized, so register, unregister
     * and the setters belong on one thread.
     */
    private ArrayList<IPopupStylable> stylables = new ArrayList<ArcGISPopupStyle.IPopupStylable>();

    private int popupBackgroundColor = Color.WHITE;

    private int popupTitleFontSize = 16;
    private Typeface popupTitleFontType = Typeface.SANS_SERIF;
    private int popupTitleFontStyle = Typeface.BOLD;
    private int popupTitleColor = Color.BLACK;

    private int fieldLabelFontSize = 14;
    private Typeface fieldLabelFontType = Typeface.SANS_SERIF;
    private int fieldLabelFontStyle = Typeface.BOLD;
    private int fieldLabelColor = Color.parseColor( "#FF0099CC" );
    private boolean showFieldSeparator = true;
    private int fieldSeparatorColor = Color.parseColor( "#FF0099CC" );
    private int fieldSeparatorWidth = 2;
    private View customFieldSeparator = null;

    /**
     * FieldValueView applies this size in dp units.
     */
    private int fieldValueFontSize = 14;
    private Typeface fieldValueFontType = Typeface.SANS_SERIF;
    private int fieldValueFontStyle = Typeface.NORMAL;
    private int fieldValueColor = Color.BLACK;

    private int editFieldColor = Color.BLACK;

    private int mediaCaptionFontSize = 14;
    private Typeface mediaCaptionFontType = Typeface.SANS_SERIF;
    private int mediaCaptionFontStyle = Typeface.NORMAL;
    private int mediaCaptionColor = Color.BLACK;

    private int mediaFullScreenCaptionFontSize = 14;
    private Typeface mediaFullScreenCaptionFontType = Typeface.SANS_SERIF;
    private int mediaFullScreenCaptionFontStyle = Typeface.ITALIC;
    private int mediaFullScreenCaptionColor = Color.BLACK;

    private int mediaFullScreenTitleFontSize = 14;
    private Typeface mediaFullScreenTitleFontType = Typeface.SANS_SERIF;
    private int mediaFullScreenTitleFontStyle = Typeface.BOLD;
    private int mediaFullScreenTitleColor = Color.BLACK;

    private int mediaChartValuesFontSize = 14;
    private Typeface mediaChartValuesFontType = Typeface.SANS_SERIF;
    private int mediaChartValuesFontStyle = Typeface.NORMAL;
    private int mediaChartValuesColor = Color.BLACK;

    /**
     * Starts as the shared static default array itself, not a copy. Any write into the array
     * returned by getPieChartColors also changes the default ramp that getColorRamp reads in every
     * instance.
     */
    private String[] pieChartColors = defaultColorRamp;

    /**
     * Null means getColorRamp always uses the default pairs.
     */
    private int[] chartColors = null;

    /**
     * No duplicate check; see the stylables field. Registering does not call applyStyle, so
     * callers apply the current style themselves, as the views in ArcGISReadOnlyAttributesAdapter
     * do.
     */
    public void registerStylable( IPopupStylable styleable )
    {
        stylables.add( styleable );
    }

    public void unregisterStylable( IPopupStylable styleable )
    {
        // remove drops only the first matching entry, so a stylable registered twice stays
        // registered once after one call. Unregistering something never registered does nothing.
        if ( stylables.contains( styleable ) )
        {
            stylables.remove( styleable );
        }
    }

    /**
     * Re-applies the style on every registered stylable that listens to the
     * given element.
     * 
     * @param styleElement
     */
    private void notifyStylables( STYLE_ELEMENT styleElement )
    {
        // Stylables are visited in registration order. If one throws, the loop stops; later
        // stylables keep the old look while the field already holds the new value.
        for ( IPopupStylable styleable : stylables )
        {
            if ( styleable.getRegisteredStyle().contains( styleElement ) )
            {
                styleable.applyStyle( this, styleElement );
            }
        }
    }

    /**
     * Get the popup background color
     * 
     * @return the background color of the popup
     */
    public int getPopupBackgroundColor()
    {
        return popupBackgroundColor;
    }

    /**
     * Set the popup background color where the format is
     * {@link Color#argb(int, int, int, int)}
     * 
     * @param popupBackgroundColor
     */
    public void setPopupBackgroundColor( int popupBackgroundColor )
    {
        this.popupBackgroundColor = popupBackgroundColor;
        notifyStylables( STYLE_ELEMENT.POPUP_BACKGROUND );
    }

    /**
     * Get the popup title font size
     * 
     * @return the popup title font size
     */
    public int getPopupTitleFontSize()
    {
        return popupTitleFontSize;
    }

    /**
     * Set the popup title font size. Default is 16.
     * 
     * @param popupTitleFontSize
     */
    public void setPopupTitleFontSize( int popupTitleFontSize )
    {
        this.popupTitleFontSize = popupTitleFontSize;
        notifyStylables( STYLE_ELEMENT.POPUP_TITLE );
    }

    /**
     * Get the popup title {@link Typeface}
     * 
     * @return the popup title {@link Typeface}
     */
    public Typeface getPopupTitleFontType()
    {
        return popupTitleFontType;
    }

    /**
     * Get the popup title font style
     * 
     * @return the popup title style where the return value is defined by
     *         {@link Typeface#BOLD}, {@link Typeface#NORMAL},
     *         {@link Typeface#ITALIC}, {@link Typeface#BOLD_ITALIC}
     */
    public int getPopupTitleFontStyle()
    {
        return popupTitleFontStyle;
    }

    /**
     * Set the popup title {@link Typeface}
     * 
     * @param popupTitleFontType  {@link Typeface} of the popup title
     */
    public void setPopupTitleFontType( Typeface popupTitleFontType )
    {
        this.popupTitleFontType = popupTitleFontType;
        notifyStylables( STYLE_ELEMENT.POPUP_TITLE );
    }

    /**
     * Changes both values with a single notification, so stylables never see the new typeface
     * paired with the old style. There is no separate title style setter, so this is the only way
     * to change the title style.
     */
    public void setPopupTitleFontTypeAndStyle( Typeface popupTitleFontType, int popupTitleFontStyle )
    {
        this.popupTitleFontType = popupTitleFontType;
        this.popupTitleFontStyle = popupTitleFontStyle;
        notifyStylables( STYLE_ELEMENT.POPUP_TITLE );
    }

    /**
     * Get the popup title font color
     * 
     * @return the popup title font color
     */
    public int getPopupTitleColor()
    {
        return popupTitleColor;
    }

    /**
     * Set the popup title font color where the format is
     * {@link Color#argb(int, int, int, int)}
     * 
     * @param popupTitleColor
     */
    public void setPopupTitleColor( int popupTitleColor )
    {
        this.popupTitleColor = popupTitleColor;
        notifyStylables( STYLE_ELEMENT.POPUP_TITLE );
    }

    /**
     * Get the field label font size
     * 
     * @return a field label font size
     */
    public int getFieldLabelFontSize()
    {
        return fieldLabelFontSize;
    }

    /**
     * Set the field label font size. Default is 14.
     * 
     * @param fieldLabelFontSize
     */
    public void setFieldLabelFontSize( int fieldLabelFontSize )
    {
        this.fieldLabelFontSize = fieldLabelFontSize;
        notifyStylables( STYLE_ELEMENT.FIELD_LABEL );
    }

    /**
     * Get the field label {@link Typeface}
     * 
     * @return the field label {@link Typeface}
     */
    public Typeface getFieldLabelFontType()
    {
        return fieldLabelFontType;
    }

    /**
     * Get the field label font style
     * 
     * @return the field label font style where the return value is defined by
     *         {@link Typeface#BOLD}, {@link Typeface#NORMAL},
     *         {@link Typeface#ITALIC}, {@link Typeface#BOLD_ITALIC}}
     */
    public int getFieldLabelFontStyle()
    {
        return fieldLabelFontStyle;
    }

    /**
     * Set the field label {@link Typeface}
     * 
     * @param fieldLabelFontType {@link Typeface} of field labels
     */
    public void setFieldLabelFontType( Typeface fieldLabelFontType )
    {
        this.fieldLabelFontType = fieldLabelFontType;
        notifyStylables( STYLE_ELEMENT.FIELD_LABEL );
    }

    /**
     * The only way to change the label style. Both values change under one notification.
     */
    public void setFieldLabelFontTypeAndStyle( Typeface fieldLabelFontType, int fieldLabelFontStyle )
    {
        this.fieldLabelFontType = fieldLabelFontType;
        this.fieldLabelFontStyle = fieldLabelFontStyle;
        notifyStylables( STYLE_ELEMENT.FIELD_LABEL );
    }

    /**
     * Get the field label font color
     * 
     * @return a field label font color
     */
    public int getFieldLabelColor()
    {
        return fieldLabelColor;
    }

    /**
     * Set the field label font color where the format is
     * {@link Color#argb(int, int, int, int)}
     * 
     * @param fieldLabelColor
     */
    public void setFieldLabelColor( int fieldLabelColor )
    {
        this.fieldLabelColor = fieldLabelColor;
        notifyStylables( STYLE_ELEMENT.FIELD_LABEL );
    }

    /**
     * Return whether field separator is shown
     * 
     * @return {@code true} if field separator is shown
     */
    public boolean isShowFieldSeparator()
    {
        return showFieldSeparator;
    }

    /**
     * Set whether show field separator. Default is {@code true}.
     * 
     * @param showFieldSeparator
     */
    public void setShowFieldSeparator( boolean showFieldSeparator )
    {
        this.showFieldSeparator = showFieldSeparator;
        notifyStylables( STYLE_ELEMENT.SEPARATOR );
    }

    /**
     * Return field separator color
     * 
     * @return a color of the separator field
     */
    public int getFieldSeparatorColor()
    {
        return fieldSeparatorColor;
    }

    /**
     * Set field separator color where the format is
     * {@link Color#argb(int, int, int, int)}
     * 
     * @param fieldSeparatorColor
     */
    public void setFieldSeparatorColor( int fieldSeparatorColor )
    {
        this.fieldSeparatorColor = fieldSeparatorColor;
        notifyStylables( STYLE_ELEMENT.SEPARATOR );
    }

    /**
     * Return field separator width
     * 
     * @return separator width
     */
    public int getFieldSeparatorWidth()
    {
        return fieldSeparatorWidth;
    }

    /**
     * Set field separator width. Default is 2.
     * 
     * @param fieldSeparatorWidth
     */
    public void setFieldSeparatorWidth( int fieldSeparatorWidth )
    {
        this.fieldSeparatorWidth = fieldSeparatorWidth;
        notifyStylables( STYLE_ELEMENT.SEPARATOR );
    }

    /**
     * Return custom field after setting with
     * {@link ArcGISPopupStyle#setCustomFieldSeparator(View)}
     * 
     * @return the custom field separator view
     */
    public View getCustomFieldSeparator()
    {
        return customFieldSeparator;
    }

    /**
     * Set custom field separator view
     * 
     * @param customFieldSeparator
     */
    public void setCustomFieldSeparator( View customFieldSeparator )
    {
        // Kept as a single View instance. ArcGISReadOnlyAttributesAdapter reads it only when it
        // builds a row layout, so a change reaches only layouts built afterwards.
        this.customFieldSeparator = customFieldSeparator;
        notifyStylables( STYLE_ELEMENT.FIELD_VALUE );
    }

    /**
     * Get field value font size
     * 
     * @return the field value font size
     */
    public int getFieldValueFontSize()
    {
        return fieldValueFontSize;
    }

    /**
     * Set the field value font size in dp. Default is 14dp.
     * 
     * @param fieldValueFontSize
     */
    public void setFieldValueFontSize( int fieldValueFontSize )
    {
        this.fieldValueFontSize = fieldValueFontSize;
        notifyStylables( STYLE_ELEMENT.FIELD_VALUE );
    }

    /**
     * Get the field value font {@link Typeface}
     * 
     * @return the field value font {@link Typeface}
     */
    public Typeface getFieldValueFontType()
    {
        return fieldValueFontType;
    }

    /**
     * Set the field value {@link Typeface}
     * 
     * @param fieldValueFontType
     */
    public void setFieldValueFontType( Typeface fieldValueFontType )
    {
        this.fieldValueFontType = fieldValueFontType;
        notifyStylables( STYLE_ELEMENT.FIELD_VALUE );
    }

    /**
     * Sets both with one notification. Calling setFieldValueFontType and then
     * setFieldValueFontStyle would notify FIELD_VALUE stylables twice, the first time with a mixed
     * pair.
     */
    public void setFieldValueFontTypeAndStyle( Typeface fieldValueFontType, int fieldValueFontStyle )
    {
        this.fieldValueFontType = fieldValueFontType;
        this.fieldValueFontStyle = fieldValueFontStyle;
        notifyStylables( STYLE_ELEMENT.FIELD_VALUE );
    }

    /**
     * Get the field value font style
     * 
     * @return the field value font style where the return value is defined by
     *         {@link Typeface#BOLD}, {@link Typeface#NORMAL},
     *         {@link Typeface#ITALIC}, {@link Typeface#BOLD_ITALIC}}
     */
    public int getFieldValueFontStyle()
    {
        return fieldValueFontStyle;
    }

    /**
     * Set the field value font style where the value is defined by
     * {@link Typeface#BOLD}, {@link Typeface#NORMAL}, {@link Typeface#ITALIC},
     * {@link Typeface#BOLD_ITALIC}
     * 
     * @param fieldValueFontStyle
     */
    public void setFieldValueFontStyle( int fieldValueFontStyle )
    {
        this.fieldValueFontStyle = fieldValueFontStyle;
        notifyStylables( STYLE_ELEMENT.FIELD_VALUE );
    }

    /**
     * Get the field value font color
     * 
     * @return the field value font color
     */
    public int getFieldValueColor()
    {
        return fieldValueColor;
    }

    /**
     * Set the field value font color where the format is
     * {@link Color#argb(int, int, int, int)}
     * 
     * @param fieldValueColor
     */
    public void setFieldValueColor( int fieldValueColor )
    {
        this.fieldValueColor = fieldValueColor;
        notifyStylables( STYLE_ELEMENT.FIELD_VALUE );
    }

    /**
     * Get the edit field color
     * 
     * @return the edit field color
     */
    public int getEditFieldColor()
    {
        return editFieldColor;
    }

    /**
     * Set the edit field color where the format is
     * {@link Color#argb(int, int, int, int)}
     * 
     * @param editFieldColor
     */
    public void setEditFieldColor( int editFieldColor )
    {
        this.editFieldColor = editFieldColor;
        notifyStylables( STYLE_ELEMENT.EDIT_FIELD );
    }

    /**
     * Get the caption font size of media field
     * 
     * @return the media field caption font size
     */
    public int getMediaCaptionFontSize()
    {
        return mediaCaptionFontSize;
    }

    /**
     * Set the caption font size of media field. Default value is 14.
     *
     * @param mediaCaptionFontSize
     */
    public void setMediaCaptionFontSize( int mediaCaptionFontSize )
    {
        this.mediaCaptionFontSize = mediaCaptionFontSize;
        notifyStylables( STYLE_ELEMENT.MEDIA_CAPTION );
    }

    /**
     * Get the media caption {@link Typeface}
     * 
     * @return the media caption {@link Typeface}
     */
    public Typeface getMediaCaptionFontType()
    {
        return mediaCaptionFontType;
    }

    /**
     * Set the media caption {@link Typeface}
     * 
     * @param mediaCaptionFontType {@link Typeface} of media caption
     */
    public void setMediaCaptionFontType( Typeface mediaCaptionFontType )
    {
        this.mediaCaptionFontType = mediaCaptionFontType;
        notifyStylables( STYLE_ELEMENT.MEDIA_CAPTION );
    }

    public void setMediaCaptionFontTypeAndStyle( Typeface mediaCaptionFontType, int mediaCaptionFontStyle )
    {
        this.mediaCaptionFontType = mediaCaptionFontType;
        this.mediaCaptionFontStyle = mediaCaptionFontStyle;
        notifyStylables( STYLE_ELEMENT.MEDIA_CAPTION );
    }

    /**
     * Get the media caption font style
     * 
     * @return the media caption font style where the return value is defined by
     *         {@link Typeface#BOLD}, {@link Typeface#NORMAL},
     *         {@link Typeface#ITALIC}, {@link Typeface#BOLD_ITALIC}}
     */
    public int getMediaCaptionFontStyle()
    {
        return mediaCaptionFontStyle;
    }

    /**
     * Set the media caption font style where the value is defined by
     * {@link Typeface#BOLD}, {@link Typeface#NORMAL}, {@link Typeface#ITALIC},
     * {@link Typeface#BOLD_ITALIC}
     * 
     * @param mediaCaptionFontStyle
     */
    public void setMediaCaptionFontStyle( int mediaCaptionFontStyle )
    {
        this.mediaCaptionFontStyle = mediaCaptionFontStyle;
        notifyStylables( STYLE_ELEMENT.MEDIA_CAPTION );
    }

    /**
     * Get the media caption font color
     * 
     * @return the media caption font color
     */
    public int getMediaCaptionColor()
    {
        return mediaCaptionColor;
    }

    /**
     * Set the media caption font color where the format is
     * {@link Color#argb(int, int, int, int)}
     * 
     * @param mediaCaptionColor
     */
    public void setMediaCaptionColor( int mediaCaptionColor )
    {
        this.mediaCaptionColor = mediaCaptionColor;
        notifyStylables( STYLE_ELEMENT.MEDIA_CAPTION );
    }

    /**
     * Get the media caption font size of the media field in full screen mode
     * 
     * @return the media caption font size of the media field in full screen mode
     */
    public int getMediaFullScreenCaptionFontSize()
    {
        return mediaFullScreenCaptionFontSize;
    }

    /**
     * Set the media caption font size of the media field in full screen mode
     * 
     * @param mediaFullScreenCaptionFontSize
     */
    public void setMediaFullScreenCaptionFontSize( int mediaFullScreenCaptionFontSize )
    {
        this.mediaFullScreenCaptionFontSize = mediaFullScreenCaptionFontSize;
        notifyStylables( STYLE_ELEMENT.MEDIA_FULLSCREEN_CAPTION );
    }

    /**
     * Get the media caption {@link Typeface} in full screen mode
     * 
     * @return a media caption {@link Typeface} in full screen mode
     */
    public Typeface getMediaFullScreenCaptionFontType()
    {
        return mediaFullScreenCaptionFontType;
    }

    /**
     * Set the media caption {@link Typeface} in full screen mode
     * 
     * @param mediaFullScreenCaptionFontType {@link Typeface} of the media
     *                                       caption in full screen mode
     */
    public void setMediaFullScreenCaptionFontType( Typeface mediaFullScreenCaptionFontType )
    {
        this.mediaFullScreenCaptionFontType = mediaFullScreenCaptionFontType;
        notifyStylables( STYLE_ELEMENT.MEDIA_FULLSCREEN_CAPTION );
    }

    public void setMediaFullScreenCaptionFontTypeAndStyle( Typeface mediaFullScreenCaptionFontType, int mediaFullScreenCaptionFontStyle )
    {
        this.mediaFullScreenCaptionFontType = mediaFullScreenCaptionFontType;
        this.mediaFullScreenCaptionFontStyle = mediaFullScreenCaptionFontStyle;
        notifyStylables( STYLE_ELEMENT.MEDIA_FULLSCREEN_CAPTION );
    }

    /**
     * Get the media caption font style in full screen mode
     * 
     * @return the media caption font style in full screen mode showing.
     *         Possible values are defined by {@link Typeface#BOLD},
     *         {@link Typeface#NORMAL}, {@link Typeface#ITALIC},
     *         {@link Typeface#BOLD_ITALIC}}
     */
    public int getMediaFullScreenCaptionFontStyle()
    {
        return mediaFullScreenCaptionFontStyle;
    }

    /**
     * Set the media caption font style in full screen mode. Possible values are
     * defined by {@link Typeface#BOLD}, {@link Typeface#NORMAL},
     * {@link Typeface#ITALIC}, {@link Typeface#BOLD_ITALIC}
     * 
     * @param mediaFullScreenCaptionFontStyle
     */
    public void setMediaFullScreenCaptionFontStyle( int mediaFullScreenCaptionFontStyle )
    {
        this.mediaFullScreenCaptionFontStyle = mediaFullScreenCaptionFontStyle;
        notifyStylables( STYLE_ELEMENT.MEDIA_FULLSCREEN_CAPTION );
    }

    /**
     * Get the media caption color in full screen mode. The return value is
     * based on {@link Color#argb(int, int, int, int)}
     * 
     * @return media caption color in full screen mode
     */
    public int getMediaFullScreenCaptionColor()
    {
        return mediaFullScreenCaptionColor;
    }

    /**
     * Set the media caption color in full screen mode. The value is based on
     * {@link Color#argb(int, int, int, int)}.
     * 
     * @param mediaFullScreenCaptionColor
     */
    public void setMediaFullScreenCaptionColor( int mediaFullScreenCaptionColor )
    {
        this.mediaFullScreenCaptionColor = mediaFullScreenCaptionColor;
        notifyStylables( STYLE_ELEMENT.MEDIA_FULLSCREEN_CAPTION );
    }

    /**
     * Get the media title font size in full screen mode
     * 
     * @return the media title font size in full screen mode
     */
    public int getMediaFullScreenTitleFontSize()
    {
        return mediaFullScreenTitleFontSize;
    }

    /**
     * Set the media title font size in full screen mode
     * 
     * @param mediaFullScreenTitleFontSize
     */
    public void setMediaFullScreenTitleFontSize( int mediaFullScreenTitleFontSize )
    {
        this.mediaFullScreenTitleFontSize = mediaFullScreenTitleFontSize;
        notifyStylables( STYLE_ELEMENT.MEDIA_FULLSCREEN_TITLE );
    }

    /**
     * Get the media title {@link Typeface} in full screen mode
     * 
     * @return the media title {@link Typeface} in full screen mode
     */
    public Typeface getMediaFullScreenTitleFontType()
    {
        return mediaFullScreenTitleFontType;
    }

    /**
     * Set the media title {@link Typeface} in full screen mode
     * 
     * @param mediaFullScreenTitleFontType {@link Typeface} of title in full
     *                                     screen mode
     */
    public void setMediaFullScreenTitleFontType( Typeface mediaFullScreenTitleFontType )
    {
        this.mediaFullScreenTitleFontType = mediaFullScreenTitleFontType;
        notifyStylables( STYLE_ELEMENT.MEDIA_FULLSCREEN_TITLE );
    }

    public void setMediaFullScreenTitleFontTypeAndStyle( Typeface mediaFullScreenTitleFontType, int mediaFullScreenTitleFontStyle )
    {
        this.mediaFullScreenTitleFontType = mediaFullScreenTitleFontType;
        this.mediaFullScreenTitleFontStyle = mediaFullScreenTitleFontStyle;
        notifyStylables( STYLE_ELEMENT.MEDIA_FULLSCREEN_TITLE );
    }

    /**
     * Get media title font style in full screen mode
     * 
     * @return the media title font style in full screen mode.
     *         <ul>
     *         <li>{@link Typeface#BOLD}</li>
     *         <li>{@link Typeface#NORMAL}</li>
     *         <li>{@link Typeface#ITALIC}</li>
     *         <li>{@link Typeface#BOLD_ITALIC}</li>
     *         </ul>
     */
    public int getMediaFullScreenTitleFontStyle()
    {
        return mediaFullScreenTitleFontStyle;
    }

    /**
     * Set media title font style in full screen mode
     * <ul>
     * <li>{@link Typeface#BOLD}</li>
     * <li>{@link Typeface#NORMAL}</li>
     * <li>{@link Typeface#ITALIC}</li>
     * <li>{@link Typeface#BOLD_ITALIC}</li>
     * </ul>
     * 
     * @param mediaFullScreenTitleFontStyle
     */
    public void setMediaFullScreenTitleFontStyle( int mediaFullScreenTitleFontStyle )
    {
        this.mediaFullScreenTitleFontStyle = mediaFullScreenTitleFontStyle;
        notifyStylables( STYLE_ELEMENT.MEDIA_FULLSCREEN_TITLE );
    }

    /**
     * Get media title font color in full screen mode
     * 
     * @return the media title font color in full screen mode
     */
    public int getMediaFullScreenTitleColor()
    {
        return mediaFullScreenTitleColor;
    }

    /**
     * Set media title font color in full screen mode
     * 
     * @param mediaFullScreenTitleColor
     */
    public void setMediaFullScreenTitleColor( int mediaFullScreenTitleColor )
    {
        this.mediaFullScreenTitleColor = mediaFullScreenTitleColor;
        notifyStylables( STYLE_ELEMENT.MEDIA_FULLSCREEN_TITLE );
    }

    /**
     * Get the font size of media charts' values
     * 
     * @return the size of media charts' values font
     */
    public int getMediaChartValuesFontSize()
    {
        return mediaChartValuesFontSize;
    }

    /**
     * Set the size of media charts' values font. The default value is 14.
     * 
     * @param mediaChartValuesFontSize
     */
    public void setMediaChartValuesFontSize( int mediaChartValuesFontSize )
    {
        this.mediaChartValuesFontSize = mediaChartValuesFontSize;
        notifyStylables( STYLE_ELEMENT.MEDIA_VALUES );
    }

    /**
     * Get media charts' values font {@link Typeface}
     * 
     * @return media charts' values font {@link Typeface}
     */
    public Typeface getMediaChartValuesFontType()
    {
        return mediaChartValuesFontType;
    }

    /**
     * Set media charts' values font {@link Typeface}
     * 
     * @param mediaChartValuesFontType
     */
    public void setMediaChartValuesFontType( Typeface mediaChartValuesFontType )
    {
        this.mediaChartValuesFontType = mediaChartValuesFontType;
        notifyStylables( STYLE_ELEMENT.MEDIA_VALUES );
    }

    public void setMediaChartValuesFontTypeAndStyle( Typeface mediaChartValuesFontType, int mediaChartValuesFontStyle )
    {
        this.mediaChartValuesFontType = mediaChartValuesFontType;
        this.mediaChartValuesFontStyle = mediaChartValuesFontStyle;
        notifyStylables( STYLE_ELEMENT.MEDIA_VALUES );
    }

    /**
     * Get media charts' values font style
     * 
     * @return font style of charts' values.
     *         <ul>
     *         <li>{@link Typeface#BOLD}</li>
     *         <li>{@link Typeface#NORMAL}</li>
     *         <li>{@link Typeface#ITALIC}</li>
     *         <li>{@link Typeface#BOLD_ITALIC}</li>
     *         </ul>
     */
    public int getMediaChartValuesFontStyle()
    {
        return mediaChartValuesFontStyle;
    }

    /**
     * Set charts' values font style.
     * <ul>
     * <li>{@link Typeface#BOLD}</li>
     * <li>{@link Typeface#NORMAL}</li>
     * <li>{@link Typeface#ITALIC}</li>
     * <li>{@link Typeface#BOLD_ITALIC}</li>
     * </ul>
     * 
     * @param mediaChartValuesFontStyle
     */
    public void setMediaChartValuesFontStyle( int mediaChartValuesFontStyle )
    {
        this.mediaChartValuesFontStyle = mediaChartValuesFontStyle;
        notifyStylables( STYLE_ELEMENT.MEDIA_VALUES );
    }

    /**
     * Get font color of media charts' values.
     * 
     * @return font color of charts' values
     */
    public int getMediaChartValuesColor()
    {
        return mediaChartValuesColor;
    }

    /**
     * Set font color of media charts' values. Default value is {@link Color#BLACK}.
     * 
     * @param mediaChartValuesColor
     */
    public void setMediaChartValuesColor( int mediaChartValuesColor )
    {
        this.mediaChartValuesColor = mediaChartValuesColor;
        notifyStylables( STYLE_ELEMENT.MEDIA_VALUES );
    }

    /**
     * Get a color array to set color of pie chart slices.
     * 
     * @return color array to set color of pie chart slice.
     */
    public String[] getPieChartColors()
    {
        return pieChartColors;
    }

    /**
     * Set a color array to set color of pie chart slices. The color format
     * should match format such as Color.parseColor( "#FFB9D6F7" )
     * 
     * @param pieChartColors
     */
    public void setPieChartColors( String[] pieChartColors )
    {
        // The caller's array is kept without copying. Later writes into it take effect without any
        // notification.
        this.pieChartColors = pieChartColors;
        notifyStylables( STYLE_ELEMENT.MEDIA_VALUES );
    }

    /**
     * Get a color int array to set color of chart series.
     * Must have (2*n) number of int colors in an array. Each pair of colors forms one ramp,
     * see {@link ArcGISPopupStyle#getColorRamp(int)}.
     * 
     * @return color array to set color of charts' values.
     */
    public int[] getChartColors()
    {
        return chartColors;
    }

    /**
     * Set a color int array to set color of chart series.
     * Must have (2*n) number of int colors in an array. Each pair of colors forms one ramp,
     * see {@link ArcGISPopupStyle#getColorRamp(int)}.
     * You can use the method parseColor() to get int color from color hex string. ex. Color.parseColor("#FF990000")
     * 
     * @param chartColors
     */
    public void setChartColors( int[] chartColors )
    {
        // Kept without copying and read in pairs by getColorRamp. With an odd length, the last
        // color is never read. Null switches back to the default pairs.
        this.chartColors = chartColors;
        notifyStylables( STYLE_ELEMENT.MEDIA_VALUES );
    }

    /**
     * Returns the pair of colors at the given index, wrapped around the number
     * of default pairs; custom chart colors are used when they cover the index.
     */
    public int[] getColorRamp( int index )
    {
        // Wraps against the default pair count, 15, even when chartColors holds more pairs, so
        // custom pairs past the fifteenth are never returned. Example: index 17 becomes 17 % 15 =
        // 2, giving entries 4 and 5. A negative index is not wrapped and ends in
        // ArrayIndexOutOfBoundsException on either branch.
        if ( index >= defaultColorRamp.length / 2 )
        {
            index = index % ( defaultColorRamp.length / 2 );
        }

        // A fresh array on each call, so callers may modify it.
        int[] result = new int[ 2 ];
        // Custom colors are used for an index only when they cover it; otherwise that index falls
        // back to the default pair. Example: chartColors with 5 entries has 5 / 2 = 2 pairs. Index
        // 1 reads entries 2 and 3, index 2 uses default entries 4 and 5, and the fifth custom
        // color is never read.
        if ( chartColors != null && index < chartColors.length / 2 )
        {
            result[ 0 ] = chartColors[ 2 * index ];
            result[ 1 ] = chartColors[ 2 * index + 1 ];
        }
        else
        {
            // Parsed again on every call. An entry that Color.parseColor rejects throws
            // IllegalArgumentException here.
            result[ 0 ] = Color.parseColor( defaultColorRamp[ 2 * index ] );
            result[ 1 ] = Color.parseColor( defaultColorRamp[ 2 * index + 1 ] );
        }

        return result;
    }

}
