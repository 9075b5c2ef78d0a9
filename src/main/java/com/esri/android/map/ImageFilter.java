package com.esri.android.map;

import android.graphics.Bitmap;

/**
 * Define the interface for the class which can convert an input image into
 * another one.
 * <p>
 * If the new returned image is different from the input one, it is user's
 * responsibility to take care the input one.
 * </p>
 * The sample uses the default onscreen and cached tiles to remove some tile
 * border to avoid seeing seams between them. The updated code looks like
 * <code>
 * <pre>
 * public class CustomFilter implements ImageFilter {
 *   &#064;Override
 *   public Bitmap applyFilter(Bitmap src) {
 *     int tileSize = 256;
 *     int x = 0;
 *     int y = 0;
 *     int width = 256;
 *     int height = 256;
 *     x = 1;
 *     y = 1;
 *     width = 254;
 *     height = 254;
 *     Bitmap dst = Bitmap.createBitmap(src, x, y, width, height);
 *     return dst;
 *   }
 * }
 * </pre>
 * 
 * </code>
 * 
 * 
 */
public interface ImageFilter {

	/**
	 * Apply the customer's algorithm to the image if needed, represented by the
	 * input one, and then return the object of new image.
	 * 
	 * @param inputImg
	 *          the original image
	 * @return the new image object. If it is different with the input one, it is
	 *         user's job to manage the inputImg.
	 */
	Bitmap applyFilter(Bitmap inputImg);
}
