/*
 * Converts dp to pixels using the display density.
 */
package com.esri.android.map.popup;

import android.content.Context;

public class PopupUtil {
	public static int convertDpInPixels(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds: 10 dp at density 1.33 gives 13.8, so 13.
		return (int) (dp * density + 0.5f);
	}

}
