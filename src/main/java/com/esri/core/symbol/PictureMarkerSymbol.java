package com.esri.core.symbol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.CallbackListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * The PictureMarkerSymbol is used to draw points on the map.
 */
public class PictureMarkerSymbol extends MarkerSymbol {

  /**
   * Drawable is transient, so after Java deserialization the drawable is null while url and the
   * half sizes survive.
   */
  private static final long serialVersionUID = 1L;
  public final static String TYPE = "esriPMS";

  String url = null;

  /**
   * Zero means "not sized yet". initSize only derives a half size from the drawable while it is
   * still zero.
   */
  float halfWidth = 0f;
  float halfHeight = 0f;

  transient Drawable drawable = null;

  public PictureMarkerSymbol() {
  }
  
  public PictureMarkerSymbol(PictureMarkerSymbol other) {
    super(other);
    this.url = other.getUrl();
    // The copy shares the same Drawable object, so bounds set on it affect both symbols.
    this.drawable = other.getDrawable();
    
    // Half sizes are copied, so initSize only derives any that are still zero from the shared
    // drawable at density 1.
    this.halfWidth = other.halfWidth;
    this.halfHeight = other.halfHeight;
    initSize(null);
  }

  public PictureMarkerSymbol(JsonNode node) throws IOException {
    super(node);
    // Half sizes come from the width and height read by the parent constructor. This constructor
    // never calls initSize, so the drawable's bounds are left as decoded.
    halfWidth = width / 2f;
    halfHeight = height / 2f;
    url = JsonGeneratorUtil.getString(node, "url");
    byte[] imgData = JsonGeneratorUtil.getBytes(node, "imageData");
    if (imgData != null) {
      imgData = Base64.decode(imgData, Base64.DEFAULT);
      // Drawable.createFromStream needs a source name. Without a url, a nanoTime-based name keeps
      // it distinct.
      String sourceName = url == null ? "PMS" + System.nanoTime() : url;
      ByteArrayInputStream is = new ByteArrayInputStream(imgData);
      drawable = Drawable.createFromStream(is, sourceName);
      is.close();
    }
  }

  public PictureMarkerSymbol(Drawable d) {
    drawable = d;
    initSize(null);
  }

  /**
   * A constructor to enable capturing Activity Context to allow Density DPI use
   * for sizing image based on device properties.
   */
  public PictureMarkerSymbol(Context ctx, Drawable image) {
    drawable = image;
    initSize(ctx);
  }

  /**
   * Constructor to create PictureMarkerSymbol with Web URL
   * 
   * @deprecated Load URL images using {@link #fetchDrawable(CallbackListener)}
   * 
   * @param webURL
   *          URL of the image container
   */
  @Deprecated
  public PictureMarkerSymbol(String webURL) throws IOException {
    this.url = webURL;
    // This blocks the calling thread on a network read. Any failure surfaces as IOException.
    loadDrawable(webURL);
  }

  /**
   * 
   * Set a URL to load drawable.
   * 
   * @param uri
   *          URI of a resource.
   */
  public void setUrl(String uri) {
    this.url = uri;
  }

  /**
   * 
   * @return A URI from which the symbol's drawable is fetched.
   */
  public String getUrl() {
    return this.url;
  }

  /**
   * 
   * Fetch drawable from the URL specified via {@link #setUrl(String)}.
   * 
   * @return A Drawable instance fetched from the Uri set.
   */
  public Drawable fetchDrawable() throws IOException {

    // Blocking fetch. It replaces this symbol's drawable and resizes only the half sizes and
    // dimensions still at zero.
    if (this.url == null) {
      throw new IllegalStateException("URL must be set before calling PictureMarkerSymbol.fetchDrawable()");
    }

    loadDrawable(this.url);

    return this.drawable;

  }

  /**
   * 
   * Fetch Drawable from the URI specified via {@link #setUrl(String)}
   * asynchronously.
   * 
   * @param callback
   *          A call back listener for the Drawable fetched.
   * 
   * @return A future Drawable instance representing the drawable fetched from
   *         the URI asynchronously.
   */
  public Future<Drawable> fetchDrawable(final CallbackListener<Drawable> callback) {
    // Runs on a shared pool thread, so the callback fires on that thread, not the caller's.
    Future<Drawable> future = SharedExecutors.fixedPool.submit(new Callable<Drawable>() {
      @Override
      public Drawable call() throws IOException, InterruptedException {
        return fetchWithCallback();
      }

      public Drawable fetchWithCallback() throws IOException, InterruptedException {

        final Drawable drawable;
        try {
          try {
            // A task cancelled before it starts sees the interrupt flag and skips the network
            // fetch.
            if (Thread.currentThread().isInterrupted()) {
              throw new InterruptedException();
            }
            // Resolves to the outer symbol's fetchDrawable(), so this mutates the symbol from the
            // pool thread.
            drawable = fetchDrawable();
          } catch (Exception ex) {
            if (callback != null) {
              callback.onError(ex);
            }
            // Rethrown so Future.get() reports it as an ExecutionException after the listener is
            // told.
            throw ex;
          }
        } catch (Throwable t) {
          // on any failure the listener also receives a null drawable
          if (callback != null) {
            callback.onCallback(null);
          }
          throw t;
        }

        if (callback != null) {
          callback.onCallback(drawable);
        }
        return drawable;
      };
    });

    return future;
  }

  /**
   * Calculate the screen density of the device using the application context
   * provided.
   * 
   * @param ctx
   *          Application context
   * @return Float screen density of device
   */
  @SuppressWarnings("deprecation")
  protected static float getDensityDPI(final Context ctx) {
    // With no context, density is 1, so intrinsic pixels are used one-to-one as sizes.
    float appDensityDPI = 1.0f;
    if (null != ctx) {
      final WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
      final DisplayMetrics metrics = new DisplayMetrics();
      wm.getDefaultDisplay().getMetrics(metrics);

      appDensityDPI = metrics.density;
    }
    return appDensityDPI;
  }

  private void initSize(final Context ctx) {

    final float screenDensity = getDensityDPI(ctx);

    if (drawable != null) {

      if (halfWidth == 0f) {
        // Example: 97 px intrinsic at density 2.0 gives 97 / 4 = 24.25, truncated to 24, so width
        // is 48. An intrinsic size of -1 gives -0.5, which truncates to 0.
        halfWidth = (int) (drawable.getIntrinsicWidth() / (2f * screenDensity));
      }

      if (halfHeight == 0f) {
        halfHeight = (int) (drawable.getIntrinsicHeight() / (2f * screenDensity));
      }

      // If only one side could be measured, the marker becomes square using that side. If both are
      // zero, they stay zero.
      halfWidth = (halfWidth > 0f) ? halfWidth : halfHeight;
      halfHeight = (halfHeight > 0f) ? halfHeight : halfWidth;

      // Width and height already set, for example from JSON, take priority over the drawable's
      // size.
      if (this.width == 0f) {
        setWidth(halfWidth * 2f);
      }

      if (this.height == 0f) {
        setHeight(halfHeight * 2f);
      }

      // A drawable with empty bounds draws nothing. Bounds set elsewhere are kept.
      if (drawable.getBounds().equals(new Rect(0, 0, 0, 0))) {
        drawable.setBounds(0, 0, (int) width, (int) height);
      }
    }
  }

  private void loadDrawable(String url) throws IOException {
    InputStream imgStream = null;
    if (url != null) {
      try {
        // The resource is opened with no extra parameters or credentials.
        imgStream = ResourceFetcher.openStream2(url, null, null);

        drawable = Drawable.createFromStream(imgStream, url);
        
        initSize(null);
      } catch (Exception e) {
        // Wraps every failure, including decode errors, into IOException for the declared
        // signature.
        throw new IOException(e);
      } finally {
        if (imgStream != null) {
          imgStream.close();
        }
      }
    }
  }

  /**
   * Returns the drawable associated with this symbol.
   * 
   * @return drawable
   */
  public Drawable getDrawable() {
    return drawable;
  }

  /**
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // The drawable is not part of hashCode or equals. Symbols with the same url and sizes are
    // equal even if their images differ.
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + Float.floatToIntBits(halfHeight);
    result = prime * result + Float.floatToIntBits(halfWidth);
    result = prime * result + ((url == null) ? 0 : url.hashCode());
    return result;
  }

  /**
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    PictureMarkerSymbol other = (PictureMarkerSymbol) obj;
    if (Float.floatToIntBits(halfHeight) != Float.floatToIntBits(other.halfHeight))
      return false;
    if (Float.floatToIntBits(halfWidth) != Float.floatToIntBits(other.halfWidth))
      return false;
    if (url == null) {
      if (other.url != null)
        return false;
    } else if (!url.equals(other.url))
      return false;
    return true;
  }

  @Override
  public String toJson() {
    StringWriter writer = new StringWriter();
    JsonGenerator jsonGen = JsonGeneratorUtil.createGenerator(writer);
    try {
      jsonGen.writeStartObject();
      JsonGeneratorUtil.writeStringIfNotEmpty(jsonGen, "type", TYPE);
      super.writeJsonFields(jsonGen);

      if (url != null) {
        JsonGeneratorUtil.writeStringIfNotEmpty(jsonGen, "url", url);
      }
      // The image is always embedded as PNG. Non-bitmap drawables are first rasterized at the
      // symbol's width and height.
      if (drawable != null) {
        if (drawable instanceof BitmapDrawable) {
          writeBitmap(jsonGen, (BitmapDrawable) drawable);
        } else {
          BitmapDrawable bdrawable = renderBitmapDrawable();
          writeBitmap(jsonGen, bdrawable);
        }
      }
      jsonGen.writeEndObject();
      jsonGen.close();
    } catch (IOException e) {
      throw sneakyThrow(e);
    }
    return writer.toString();
  }

  private final BitmapDrawable renderBitmapDrawable() {
    BitmapDrawable ret = null;
    if (drawable != null) {
      // Bitmap.createBitmap throws IllegalArgumentException when width or height is 0. The
      // drawable draws using its own bounds, not this bitmap's size.
      Bitmap bmp = Bitmap.createBitmap((int) getWidth(), (int) getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bmp);
      drawable.draw(canvas);
      ret = new BitmapDrawable(bmp);
    }
    return ret;
  }

  /**
   * Writes nothing when there is no drawable or no bitmap.
   */
  static void writeBitmap(JsonGenerator jsonGen, BitmapDrawable bmpDrawable) {
    if (bmpDrawable != null) {
      final Bitmap bitmap = bmpDrawable.getBitmap();

      try {
        if (bitmap != null) {
          ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
          /* Write bitmap to byteArrayOutputStream. */
          bitmap.compress(Bitmap.CompressFormat.PNG, 70, byteArrayOutputStream);
          byteArrayOutputStream.flush();
          /* Convert byteArrayOutputStream to byte[] and set as payload. */
          JsonGeneratorUtil.writeBinaryField(jsonGen, "imageData", byteArrayOutputStream.toByteArray());
          JsonGeneratorUtil.writeStringIfNotEmpty(jsonGen, "contentType", "image/png");
          byteArrayOutputStream.close();
        }
      } catch (IOException e) {
        throw sneakyThrow(e);
      }
    }
  }
  
  @Override
  public Symbol copy() {
    return new PictureMarkerSymbol(this);
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as an unchecked type at the call site, so a checked exception escapes
    // undeclared. The method never returns normally.
    throw (T) thrown;
  }

}
