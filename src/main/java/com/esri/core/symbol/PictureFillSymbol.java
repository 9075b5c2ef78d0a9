package com.esri.core.symbol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.webkit.URLUtil;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A fill symbol used in a renderer to symbolize polygon features. A Picture
 * fill symbol is useful for displaying a seamless texture.
 * 
 */
public final class PictureFillSymbol extends FillSymbol {

	public static final String TYPE = "esriPFS";

	private static final long serialVersionUID = 1L;

    private static final String URL_KEY = "url";
    private static final String HEIGHT_KEY = "height";
    private static final String WIDTH_KEY = "width";
    private static final String XOFFSET_KEY = "xoffset";
    private static final String YOFFSET_KEY = "yoffset";
    private static final String CONTENT_TYPE_KEY = "contentType";
    private static final String IMAGE_DATA_KEY = "imageData";

	private String url;
	private Drawable drawable;
	private float height;
	private float width;
	private float offsetX;
	private float offsetY;

	private String contentType;

	/**
	 * Instantiates a new picture fill symbol using opaque color by default.
	 * 
	 * @param drawable
	 *            the image to fill with
	 */
	public PictureFillSymbol(Drawable drawable) {
		this.drawable = drawable;
		// A picture fill starts opaque white instead of FillSymbol's transparent default.
		this.color = Color.argb(255, 255, 255, 255);
	}

	public PictureFillSymbol(Drawable drawable, SimpleLineSymbol outLineSymbol) {
		this(drawable);
		// Stores the given outline object itself, not a copy.
		this.outline = outLineSymbol;
	}

	public PictureFillSymbol(JsonNode node) {
		super(node);

		// The int casts drop fractions. For example, a width of 12.7 becomes 12.
		this.setWidth((int) JsonGeneratorUtil.getFloat(node, WIDTH_KEY, 0f));
		this.setHeight((int) JsonGeneratorUtil.getFloat(node, HEIGHT_KEY, 0f));
		this.setOffsetX((int) JsonGeneratorUtil.getFloat(node, XOFFSET_KEY,
				0f));

		this.setOffsetY((int) JsonGeneratorUtil.getFloat(node, YOFFSET_KEY,
				0f));
        url = JsonGeneratorUtil.getString(node, URL_KEY);
        // only valid urls, such as web addresses, are kept
        url = URLUtil.isValidUrl(url) ? url : null;

        try {
			// Embedded imageData wins. The URL is loaded only when no image was decoded from it.
			drawable = null;
            byte[] imageBytes = JsonGeneratorUtil.getBytes(node, IMAGE_DATA_KEY);
			if (imageBytes != null) {
                byte[] decoded = Base64.decode(imageBytes, Base64.DEFAULT);

                // Without a URL, System.nanoTime gives the stream a distinct source name.
                String sourceName = (url == null) ? "PFS" + System.nanoTime() : url;

                ByteArrayInputStream bais = new ByteArrayInputStream(decoded);
				drawable = Drawable.createFromStream(bais, sourceName);
				bais.close();
			}

            if (url != null && drawable == null)
            {
                try {
                    loadFromUrl(url);
                } catch (MalformedURLException e) {
                    // loadFromUrl sets drawable only on success, so this check always rethrows.
                    // The outer catch then prints it, and drawable stays null.
                    if (drawable == null)
                    {
                        throw e;
                    }
                }
            }

            contentType = JsonGeneratorUtil.getString(node, CONTENT_TYPE_KEY);
		} catch (Exception e) {
			// A failure only prints a stack trace. Fields set before it stay set, and contentType
			// may stay null.
			e.printStackTrace();
		}
	}

	/**
	 * The drawable is shared with the source, while the outline goes through copy().
	 */
	public PictureFillSymbol(PictureFillSymbol symbol) {
		this.color = symbol.color;
		this.width = symbol.width;
		this.height = symbol.height;
		this.offsetX = symbol.offsetX;
		this.offsetY = symbol.offsetY;
		this.url = symbol.url;
		this.contentType = symbol.contentType;

		this.drawable = symbol.getDrawable();

		if (symbol.outline != null) {
			this.outline = (LineSymbol) symbol.getOutline().copy();
		} else {
			this.outline = null;
		}
	}

	/**
	 * Gets an image width.
	 * 
	 * @return image width
	 */
	public final float getWidth() {
		return this.width;
	}

	/**
	 * Sets an image width.
	 * 
	 * @param width
	 *            image width
	 */
	final void setWidth(float width) {
		this.width = width;
	}

	/**
	 * Gets an image height.
	 * 
	 * @return image height
	 */
	public final float getHeight() {
		return this.height;
	}

	/**
	 * Sets an image height.
	 * 
	 * @param height
	 *            image height
	 */
	final void setHeight(float height) {
		this.height = height;
	}

	/**
	 * Sets an image size.
	 * 
	 * @param width
	 *            image width
	 * @param height
	 *            image height
	 */
	public final PictureFillSymbol setSize(int width, int height) {
		this.setWidth(width);
		this.setHeight(height);
		return this;
	}

	/**
	 * Gets an image X offset.
	 * 
	 * @return the image X offset
	 */
	public final float getOffsetX() {
		return this.offsetX;
	}

	/**
	 * Sets an image X offset.
	 * 
	 * @param offset
	 *            image X offset
	 */
	public final PictureFillSymbol setOffsetX(float offset) {
		this.offsetX = offset;
		return this;
	}

	/**
	 * Gets an image Y offset.
	 * 
	 * @return the image Y offset
	 */
	public final float getOffsetY() {
		return offsetY;
	}

	/**
	 * Sets an image Y offset.
	 * 
	 * @param offset
	 *            image Y offset
	 */
	public final PictureFillSymbol setOffsetY(float offset) {
		this.offsetY = offset;
		return this;
	}

	/**
	 * Gets the image as a drawable or null.
	 * 
	 * @return an instance of drawable
	 */
	public final Drawable getDrawable() {
		return drawable;
	}

	@Override
	public final String toJson() {

		StringWriter writer = new StringWriter();
		JsonGenerator g = JsonGeneratorUtil.createGenerator(writer);

		g.writeStartObject();

		g.writeStringField("type", TYPE);

        // A URL takes precedence over the drawable, and the stored contentType is written with it
        // even when null.
        if (url != null && url.length() != 0) {
            g.writeStringField(CONTENT_TYPE_KEY, contentType);
            g.writeStringField(URL_KEY, url);
        } else if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                writeBitmapImage(g, (BitmapDrawable) drawable);
            } else {
                // other drawables are rendered to a bitmap first and written as PNG
                writeBitmapImage(g, this.toBitmapDrawable());
            }
        }
		JsonGeneratorUtil.writeFloatField(g, WIDTH_KEY, this.width);
		JsonGeneratorUtil.writeFloatField(g, HEIGHT_KEY, this.height);

		JsonGeneratorUtil.writeFloatField(g, XOFFSET_KEY, this.offsetX);
		JsonGeneratorUtil.writeFloatField(g, YOFFSET_KEY, this.offsetY);

		super.writeJsonFields(g);

        g.writeEndObject();
		g.close();

		return writer.toString();
	}

	private final BitmapDrawable toBitmapDrawable() {
		BitmapDrawable bitmapDrawble = null;
		if (drawable != null) {
			// Bitmap.createBitmap rejects a width or height below 1, so the size must be set
			// before serialising a non-bitmap drawable.
			Bitmap bitmap = Bitmap.createBitmap((int) this.getWidth(),
					(int) this.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			drawable.draw(c);
			bitmapDrawble = new BitmapDrawable(bitmap);
		}

		return bitmapDrawble;
	}

	static void writeBitmapImage(JsonGenerator g, BitmapDrawable bitmapDraw) {
		try {
			if (bitmapDraw != null) {
				Bitmap bitmap = bitmapDraw.getBitmap();
				if (bitmap != null) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// PNG is lossless, so Android ignores the quality argument of 70.
					bitmap.compress(Bitmap.CompressFormat.PNG, 70, bos);
					bos.flush();

					JsonGeneratorUtil.writeBinaryField(g, IMAGE_DATA_KEY,
							bos.toByteArray());

					JsonGeneratorUtil.writeStringIfNotEmpty(g, CONTENT_TYPE_KEY,
							"image/png");
					bos.close();
				}
			}
		} catch (Throwable t) {
			// The throw keyword only satisfies the compiler, because rethrow never returns.
			throw rethrow(t);
		}
	}

    private void loadFromUrl(String url) throws IOException {
        if (url != null) {
            URL fileUrl = new URL(url);
            // The file part of the URL becomes the drawable's source name.
            drawable = Drawable.createFromStream(fileUrl.openStream(), fileUrl.getFile());
        }
    }

	@Override
	public final Symbol copy() {
		return new PictureFillSymbol(this);
	}

	// rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so no throws clause is needed, and
		// the original throwable is thrown unchanged.
		throw (T) thrown;
	}

}
