/*
 * Fetches images from URLs on a background pool, optionally rotates them, and composites the
 * loaded ones into a single PNG for the requested map envelope. The first tile added sets the
 * layer's spatial reference and full extent and starts the layer; each tile with a URL is then
 * fetched and decoded by loadImage off the calling thread. Decoded bitmaps are stored in
 * imageBitmaps, which getImage reads on each render. Rendering reuses a canvas bitmap from a
 * static cache shared by all instances.
 */
package com.esri.android.map.ogc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.esri.android.map.DynamicLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ResourceFetcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * An internal class to draw a collection of images over a map.
 * 
 */
class ImageLayer extends DynamicLayer {

	/**
	 * Keyed by the layer's width and height joined as text, so layers of the same pixel size draw
	 * into one shared bitmap.
	 */
	static final Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	private boolean initialized = false;
	List<TileImageInfo> images = null;
	/**
	 * Only successfully decoded tiles are in this map, and insertion order is drawing order, so
	 * later images paint over earlier ones; loader threads write while render threads read.
	 */
	final Map<TileImageInfo, Bitmap> imageBitmaps = Collections
			.synchronizedMap(new LinkedHashMap<TileImageInfo, Bitmap>());
	Bitmap canvasBitmap = null;

	public ImageLayer() {
		super(null);
	}

	@Override
	public void setUrl(String url) {		
	}

	public void addImage(final TileImageInfo tile) {		
		// If initialization throws, initialized stays false and the next added tile tries again.
		if (!initialized) {
			try {
				this.setDefaultSpatialReference(tile.getSpatialReference());
				this.setFullExtent(tile.getExtent());
				this.supportedSRs = new SpatialReference[] { tile
						.getSpatialReference() };				
				initLayer();
				initialized = true;
			} catch (Exception e) {
				Log.w("ArcGIS","Fails to initialize image layer!");
			}
		}
		// Tiles without a URL are neither recorded nor loaded.
		if (tile.getUrl() != null) {
			if (images == null) {
				images = new ArrayList<TileImageInfo>();
			}
			images.add(tile);
			// The image reaches imageBitmaps and getImages only after the background load
			// succeeds.
			this.getPoolExecutor().submit(new Runnable(){

				@Override
				public void run() {					
					loadImage(tile);
				}				
			});			
		}
	}

	void loadImage(final TileImageInfo tile) {
		try {
			byte[] bytes = ResourceFetcher.requestBytes(tile.getUrl(), null);	
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
					bytes.length);
			if (bitmap == null) {
				throw new Exception("the image data could not be decoded.");
			}
			// column receives the decoded height and row the width; level and size end up as the
			// pixel size of the bitmap actually stored.
			tile.column = bitmap.getHeight();
			tile.row = bitmap.getWidth();
			// A nonzero alpha is a rotation angle in degrees (Android Matrix convention).
			if (tile.getAlpha() != 0f) {
				Matrix reverse = new Matrix();
				reverse.setRotate(-tile.getAlpha(), tile.getRow() * 0.5f,
						tile.getColumn() * 0.5f);
				RectF dst = new RectF(0, 0, tile.getRow(), tile.getColumn());
				// Mapping the image rectangle through the rotation gives its bounding box, e.g. a
				// 100x50 image turned 90 degrees yields 50x100.
				reverse.mapRect(dst);
				tile.level = Math.round(dst.width());
				tile.size = Math.round(dst.height());
				Bitmap bitmap2 = Bitmap.createBitmap(tile.level,
						tile.size, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap2);
				reverse.reset();
				// The translate runs after the rotation, moving the rotated box's corner to the
				// origin so the whole image fits in bitmap2.
				reverse.setTranslate(-dst.left, -dst.top);
				reverse.preRotate(-tile.getAlpha(), tile.getRow() * 0.5f,
						tile.getColumn() * 0.5f);
				canvas.drawBitmap(bitmap, reverse, null);
				Envelope env0 = tile.getExtent();
				RectF dst0 = new RectF((float) env0.getXMin(),
						(float) env0.getYMin(), (float) env0.getXMax(),
						(float) env0.getYMax());
				reverse.reset();
				// The extent is rotated the opposite way about its centre, and bounds becomes its
				// bounding envelope, matching the enlarged bitmap.
				reverse.setRotate(tile.getAlpha(),
						(float) env0.getCenterX(),
						(float) env0.getCenterY());
				reverse.mapRect(dst0);
				tile.bounds = new Envelope(dst0.left, dst0.top,
						dst0.right, dst0.bottom);
				imageBitmaps.put(tile, bitmap2);
				bitmap.recycle();
			} else {
				tile.level    = tile.row;
				tile.size     = tile.column;
				tile.bounds = tile.getExtent();
				imageBitmaps.put(tile, bitmap);
			}
		} catch (Exception e) {
			Log.w("ArcGIS","Fails to fetch the image!", e);
		}
	}

	public TileImageInfo[] getImages() {
		// Returns null, not an empty array, when nothing has loaded.
		return imageBitmaps != null && imageBitmaps.size() > 0 ? imageBitmaps
				.keySet().toArray(new TileImageInfo[0]) : null;
	}

	public void clearImages() {
		imageBitmaps.clear();
	}

	public void removeImage(TileImageInfo image) {
		imageBitmaps.remove(image);
	}

	@Override
	protected byte[] getImage(int width, int height, Envelope env)
			throws IOException {
		if (imageBitmaps == null)
			return null;
		else {
			byte[] bmpData = null;
			boolean isInterrupted = false;
			String key = (getWidth() + "" + getHeight());
			if( Thread.interrupted())
				return bmpData;
			Canvas canvas = null;
			// The cache is static, so lookups must be serialized across instances.
			synchronized (bitmapCache) {
				if( Thread.interrupted()){
					isInterrupted =true;
				}else{
					Bitmap bitmap = bitmapCache.get(key);
					if (bitmap == null) {
						canvasBitmap = Bitmap.createBitmap(getWidth(),
								getHeight(), Bitmap.Config.ARGB_8888);
						bitmapCache.put(key, canvasBitmap);
					} else {
						canvasBitmap = bitmap;
					}
					canvas = new Canvas(canvasBitmap);
				}
			}
			if(isInterrupted){
				return bmpData;
			}
			// Holding the shared bitmap keeps concurrent renders from interleaving clear, draw and
			// compress.
			synchronized (canvasBitmap) {
				if( Thread.interrupted()){
					isInterrupted =true;
				}else{
					canvas.drawColor(0, PorterDuff.Mode.CLEAR);
					List<Entry<TileImageInfo, Bitmap>> set;
					// A synchronizedMap must be locked manually while its entries are copied, or
					// concurrent puts from loaders could break the copy.
					synchronized (imageBitmaps) {
						set = new ArrayList<Entry<TileImageInfo, Bitmap>>(
								imageBitmaps.entrySet());
					}
					for (Entry<TileImageInfo, Bitmap> item : set) {
						TileImageInfo image = item.getKey();
						Bitmap bitmap = item.getValue();
						// No reprojection: images in another spatial reference are skipped.
						if (image.getSpatialReference().getLatestID() == getSpatialReference()
										.getLatestID()) {
							Envelope bounds = image.bounds;
							Envelope env0 = (Envelope)bounds.copy();
							Rect src0 = null, dst0 = null;
							// intersect clips env0 to the requested envelope in place, so src0 and
							// dst0 describe only the overlap.
							if(env0.intersect(env)){
								src0  = computeSourceRect(env0, bounds, bitmap.getWidth(), bitmap.getHeight());	
								dst0  = computeSourceRect(env0, env,width,height);
								canvas.drawBitmap(bitmap, src0, dst0, null);
							}							
						}
					}	
				}
				if(isInterrupted){
					return bmpData;
				}
				if(Thread.interrupted())
					return null;
				else{
					ByteArrayOutputStream baout = new ByteArrayOutputStream();
					if (canvasBitmap.compress(Bitmap.CompressFormat.PNG, 100,
							baout)) {
						bmpData = baout.toByteArray();
						baout.close();
					}
				}
				if(isInterrupted){
					return bmpData;
				}
			}
			return bmpData;
		}
	}
	
	/**
	 * Maps envelope src into pixel space of max sized width by height, flipping y. With max x
	 * 0..100, y 0..100, 200x200 px and src x 25..75, y 20..80: left 50, right 150, top 40, bottom
	 * 160.
	 */
	private Rect computeSourceRect(Envelope src, Envelope max, int width, int height){
		int left0, right0, top0, bottom0;
		left0   = (int)Math.round((src.getXMin()-max.getXMin())/max.getWidth()*width);
		right0  = (int)Math.round((src.getXMax()-max.getXMin())/max.getWidth()*width);
		top0    = (int)Math.round((max.getYMax()-src.getYMax())/max.getHeight()*height);
		bottom0 = height-(int)Math.round((src.getYMin()-max.getYMin())/max.getHeight()*height);
		return new Rect(left0, top0, right0, bottom0);
	}
}
