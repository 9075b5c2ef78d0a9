package com.esri.android.map.popup;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.esri.core.map.popup.PopupInfo;

import java.util.EnumSet;
import java.util.Set;

/**
 * An ArcGIS Android Adapter that shows the description of a popup in a
 * WebView.
 *
 * @deprecated ArcGISDescriptionAdapter is deprecated
 *
 */
@Deprecated
public class ArcGISDescriptionAdapter extends ArcGISAttributesAdapter implements
        ArcGISPopupStyle.IPopupStylable
{
    /**
     * Set on the UI thread by the constructor's runnable, so it may still be null on the first
     * getView call, which then returns null.
     */
    WebView webView;

    String description;

    /**
     * Creates the adapter for the given popup
     *
     * @param context
     *            The context the view is attached to
     * @param popup
     *            The popup to work with
     * @throws Exception
     *             Thrown when the context is not an Activity and the WebView
     *             cannot be created
     *
     */
    public ArcGISDescriptionAdapter(final Context context, Popup popup)
            throws Exception {
        // Set the context
        super(context, popup);

        // dispatch to main thread. WebView needs to be created in the UI
        // thread.

        if (!(context instanceof Activity)) {
            // This check runs after super(), so reset has already run when it throws.
            throw new Exception("The WebView cannot be created");
        }

        Activity thisActivity = (Activity) context;

        // runOnUiThread runs at once on the UI thread and posts otherwise, so webView and
        // description may not be ready when the constructor returns.
        thisActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                webView = new WebView(mContext);

                PopupInfo popupInfo = mPopup.popupInfo;

                if (popupInfo != null) {
                    // Substitute on construction so we don't have to in the
                    // getView method
                    description = mValueFormat.substituteAttributes(
                            mFeatureType, popupInfo.getDescription());
                }

                // Set Background style of the WebView to match the popup
                ArcGISPopupStyle previousStyle = (ArcGISPopupStyle) mPopup
                        .getLayout().getStyle();
                // Registered before the first applyStyle calls, so later style changes also reach
                // the WebView.
                previousStyle.registerStylable(ArcGISDescriptionAdapter.this);

                // Notify all the UI components to refresh their styles
                applyStyle(previousStyle,
                        ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND);
                applyStyle(previousStyle,
                        ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        // We have one and only one description per popup so we do not have to
        // depend on the parent class.
        return 1;
    }

    // Whether the touch listener has been set on the WebView
    private boolean touchListenerAttached = false;

    /**
     * {@inheritDoc}
     *
     * @see android.widget.Adapter#getView(int, View, ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // Create our first initial view
        View view = null;

        if (webView == null) {
            return null;
        }

        // The same WebView is returned for every position, so the listener is attached only once.
        if (!touchListenerAttached) {
            // Pass touches on to the parent as well; move events are not
            // handled by the WebView.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every touch is forwarded to the parent as a copy. Move events are then left
                    // unconsumed so the parent keeps them.
                    parent.onTouchEvent(MotionEvent.obtain(event));
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        return false;
                    }
                    return webView.onTouchEvent(event);
                }
            });
            touchListenerAttached = true;
        }

        // Return view
        view = webView;

        return view;
    }

    @Override
    public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
        return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND,
                ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE);
    }

    @Override
    public void applyStyle(ArcGISPopupStyle style, ArcGISPopupStyle.STYLE_ELEMENT element) {
        // Set the background of the WebView
        if (ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND.equals(element)) {
            this.webView.setBackgroundColor(style.getPopupBackgroundColor());
        }

        // Load the description in the field value color
        else if (ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE.equals(element)) {
            // A null or empty description loads nothing, and the WebView keeps whatever it showed
            // before.
            if (description != null && !"".equals(description)) {
                // Keeps the low 24 bits and drops alpha, so 0xFF336699 becomes "#336699".
                String colorString = String.format("#%06X",
                        (0xFFFFFF & style.getFieldValueColor()));
                String html = "<font color='" + colorString + "'>"
                        + description + "</font>";
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8",
                        null);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refresh() {
    }

    @Override
    protected ViewGroup createDefaultLayout(FIELD_TYPE fieldType) {
        return null;
    }
}
