package com.esri.android.map.ags;

import com.esri.android.map.DynamicLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.ExportImageTask;
import com.esri.core.internal.tasks.ags.ExportImageParams;
import com.esri.core.internal.tasks.ags.JsonValueTask;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.internal.value.ImageServiceInfo;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.MosaicRule;
import com.esri.core.map.RasterFunction;
import com.esri.core.map.TimeAwareLayer;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;

import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

import org.codehaus.jackson.JsonParser;

/**
 * This class provides ability to access and display image data from an image
 * service (imageServer) on ArcGIS Server.
 * 
 */
public class ArcGISImageServiceLayer extends DynamicLayer implements
		TimeAwareLayer {
  
  /**
   * Create and initialize a ArcGISImageServiceLayer using the parameter setting
   * defined by the ImageServiceParameters class.
   * 
   * @param url the URL of the image service.
   * @param parameters the image service parameters.
   */
  public ArcGISImageServiceLayer(String url,
      ImageServiceParameters parameters) {
    this(url, parameters, null, true);
  }
  
  /**
   * Create and initialize a ArcGISImageServiceLayer using the parameter setting
   * defined by the ImageServiceParameters class and the user credentials for
   * authentication with the secured REST endpoint of the resource.
   * 
   * @param url the URL of the image service.
   * @param parameters the image service parameters.
   * @param credentials the user credentials.
   */
  public ArcGISImageServiceLayer(String url,
      ImageServiceParameters parameters, UserCredentials credentials) {
   this(url, parameters, credentials, true);
  }
  
  /**
   * Full constructor; when asyncInit is false nothing is loaded here and the caller must run
   * initLayer itself before the layer has service info, extent or time info.
   */
  public ArcGISImageServiceLayer(String url,
      ImageServiceParameters parameters, UserCredentials credentials, boolean asyncInit) {
    super(url);
    
    // The caller's parameters are copied into a new object, so later changes through this layer's
    // setters only touch the copy, and the caller's object stays as it was.
    imageServiceParameters = new ImageServiceParameters(parameters);
    
    this.credentials = credentials;
    
    // Initialization runs on the service executor, so the constructor returns before the service
    // info is loaded; until then the getters that read serviceInfo return 0 or null.
    if (asyncInit) {
      try {
        getServiceExecutor().submit(new Runnable() {
          @Override
          public void run() {
            initLayer();
          }
      
        });
      } catch (RejectedExecutionException e) {

      }
    }
  }
  
  
  /* (non-Javadoc)
   * @see com.esri.android.map.DynamicLayer#initLayer()
   */
  @Override
  protected void initLayer() {
    
    // step 1. call create
    if (nativeHandle == 0L) {
      nativeHandle = create();
    }
    // A zero handle means native creation failed; status -1000 is reported and no network request
    // is made.
    if (nativeHandle == 0L) {
      changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
      android.util.Log.e("ArcGIS", "initialize fail : " + OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
      return;
    }
    
    // step2. get prj
    try {
      JsonValueTask jsontask = new JsonValueTask(getUrl(), credentials);
      // The service description is fetched with the stored credentials; a null result is turned
      // into an exception so it reaches the generic failure status below.
      serviceInfo = loadServiceInfo(jsontask);

      if (serviceInfo == null) {
        throw new Exception("layer initialization failed due to invalid URL or credential");
      }
      
      // A name set by the caller before initialization is kept; only an empty or missing name is
      // filled from the service.
      if (getName() == null || getName().length() <= 0) {
        setName(serviceInfo.getName());
      }

      // The service extent may be absent, in which case the full extent and default spatial
      // reference are set to null.
      MapGeometry extent = serviceInfo.getExtent();
      SpatialReference sr = extent != null ? extent.getSpatialReference()
          : null;
      Envelope env = extent != null ? (Envelope) extent.getGeometry() : null;
      initializeMinMaxScale(serviceInfo.getMinScale(), serviceInfo.getMaxScale());
      setFullExtent(env);
      setDefaultSpatialReference(sr);
      // An initial extent set before initialization is taken as WGS84 (wkid 4326) and projected
      // into the service's spatial reference; otherwise the service's own initial extent is used.
      if (getInitialExtent() == null) {
        setInitialExtent(serviceInfo.getInitialExtent());
      } else {
        setInitialExtent((Envelope) GeometryEngine.project(getInitialExtent(),SpatialReference.create(4326), getDefaultSpatialReference()));
      }
      
      // The superclass call comes last, after extent, scale and spatial reference are set.
      super.initLayer();
    } catch (Exception e) {
      android.util.Log.e("ArcGIS", "url ="+getUrl(), e); 
      // Security failures report their own code as the status, so callers can tell credential
      // errors apart from the generic failure -1002.
      if (e instanceof EsriSecurityException) {
        changeStatus(OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException)e).getCode() ));
      } else {
        changeStatus(OnStatusChangedListener.STATUS.fromInt(-1002));
      }
    }   
  }
  
  /* (non-Javadoc)
   * @see com.esri.android.map.DynamicLayer#getImage(int, int, com.esri.core.geometry.Envelope)
   */
  @Override
  protected byte[] getImage(int x, int y, Envelope env) {
    // A fresh request is built for each image, so the current band ids, mosaic rule, definition
    // expression and time interval are all read at draw time.
    ExportImageParams params = new ExportImageParams();

    ExportImageTask task = new ExportImageTask(params, getUrl(), credentials);
    
    params.setWrapAroundEnabled(isWrapAroundEnabled());   
    params.setCenterMeridian(getCenterMeridan());
    params.setCrossDateline(isCrossDateline());
    params.setBbox(env);
    params.setBboxSpatialReference(getSpatialReference());
    params.setWidth(x);
    params.setHeight(y); 
    params.setImageParameters(imageServiceParameters);
    params.setImageSpatialReference(getSpatialReference());
    params.setMosaicRuleSource(serviceInfo);
    params.setWhereClause(definitionExpression);
    // The time extent is sent only when the service has time info and an interval has been set;
    // otherwise the service's default time applies.
    if (isTimeAware() && timeInterval != null) {
      params.setTimeExtent(timeInterval);
    }

    return task.execute();
  }
  
  /**
   * Set the band ids parameter of the imageServiceParameters.
   * 
   * @param bandIds A array of integers.
   */
  public void setBandIds(int[] bandIds) {
    imageServiceParameters.setBandIds(bandIds);
  }
  
  /**
   * Get the band id array.
   * 
   * @return the band ids array.
   */
  public int[] getBandIds() {
    return imageServiceParameters.getBandIds();
  }
  
  /**
   * Set the quality of compression.
   * 
   * @param compressionQuality the compression quality.
   */
  public void setCompressionQuality(int compressionQuality) {
    imageServiceParameters.setCompressionQuality(compressionQuality);
  }
  
  /**
   * Get the compression quality.
   * 
   * @return compression quality.
   */
  public int getCompressionQuality() {
    return imageServiceParameters.getCompressionQuality();
  }
  
  /**
   * Set the format of image to be displayed.
   * 
   * @param imageFormat The output image file format.
   */
  public void setImageFormat(ImageServiceParameters.IMAGE_FORMAT imageFormat) {
    imageServiceParameters.setFormat(imageFormat);
  }
  
  /**
   * Get the format of image displayed.
   * 
   * @return the format of image.
   */
  public ImageServiceParameters.IMAGE_FORMAT getImageFormat() {
    return imageServiceParameters.getFormat();
  }
  
  /**
   * Set resampling interpolation options for a wrapped image.
   * 
   * @param rsp the resampling interpolation.
   */
  public void setInterpolation(ImageServiceParameters.RSP rsp) {
    imageServiceParameters.setInterpolation(rsp);
  }
  
  /**
   * Get the resampling interpolation.
   * 
   * @return the resampling interpolation.
   */
  public ImageServiceParameters.RSP getInterpolation() {
    return imageServiceParameters.getInterpolation();
  }
  
  /**
   * Set mosaic rule to facilitate mosaic of multiple source images.
   * 
   * @param mosaicRule the mosaic rule.
   */
  public void setMosaicRule(MosaicRule mosaicRule) {
    imageServiceParameters.setMosaicRule(mosaicRule);
  }
  
  /**
   * Get the mosaic rule.
   * 
   * @return the mosaic rule.
   */
  public MosaicRule getMosaicRule() {
    return imageServiceParameters.getMosaicRule();
  }
  
  /**
   * Set the rendering rule for dynamic image rendering.
   * 
   * @param renderingRule the rendering rule.
   */
  public void setRenderingRule(RasterFunction renderingRule) {
    imageServiceParameters.setRenderingRule(renderingRule);
  }
  
  /**
   * Get the rendering rule.
   * 
   * @return the rendering rule.
   */
  public RasterFunction getRenderingRule() {
    return imageServiceParameters.getRenderingRule();
  }
  
  /**
   * Get the size of pixel along X axis of image.
   * 
   * @return the x size of pixel.
   */
  public double getPixelSizeX() {
    return serviceInfo != null ? serviceInfo.getPixelSizeX() : 0;
  }
  
  /**
   * Get the size of pixel along Y axis of image.
   * 
   * @return the y size of pixel.
   */
  public double getPixelSizeY() {
    return serviceInfo != null ? serviceInfo.getPixelSizeY() : 0;
  }
  
  /**
   * Get the pixel type of image.
   * 
   * @see ImageServiceParameters.PIXEL_TYPE
   * @return the pixel type.
   */
  public ImageServiceParameters.PIXEL_TYPE getPixelType() {
    return serviceInfo != null ? serviceInfo.getPixelType() : null;
  }
  
  /**
   * Get the band count of image.
   * 
   * @return the band count.
   */
  public int getBandCount() {
    return serviceInfo != null ? serviceInfo.getBandCount() : 0;
  }
  
  /**
   * @return the copyright text of the service.
   */
  public String getCopyrightText() {
    return serviceInfo != null ? serviceInfo.getCopyrightText() : null;
  }
  
  private final ImageServiceParameters imageServiceParameters;
  private ImageServiceInfo serviceInfo;
  private String layerDefinitionOverride;
  private String definitionExpression;
  
  /**
   * Returns ImageServiceParamters according to which the service is generating
   * images.
   * 
   */
  public ImageServiceParameters getOptions() {
    // Returns the layer's own parameters object, not a copy, so changes made through it show up in
    // later image requests.
    return imageServiceParameters;
  }
  
  /**
   * Parses a layer JSON and keeps only its definition expression for image requests. The earlier
   * expression is cleared first, so passing null removes the filter.
   */
  public void setLayerDefinitionOverride(String layerDefinitionOverride) {
    definitionExpression = null;
    this.layerDefinitionOverride = layerDefinitionOverride;
    if (this.layerDefinitionOverride != null){
      JsonParser parser = null;
      try {
        parser = JsonGeneratorUtil.createParser(this.layerDefinitionOverride);
        LayerServiceInfo layerServiceInfo = LayerServiceInfo
            .fromJson(parser);
        if (layerServiceInfo != null)
          definitionExpression=layerServiceInfo.getDefinitionExpression();
      } catch (Exception e) {
        // Parse failures are rethrown unchecked. The override string has already been stored by
        // then, while the expression stays cleared.
        throw new RuntimeException(e);
      } finally {
        if (parser != null)
          try {
            parser.close();
          } catch (IOException e) {
          }
      }
    }
  }
  
  public String getLayerDefinitionOverride() {
    return layerDefinitionOverride;
  }
  
  private TimeExtent timeInterval;

	@Override
	public boolean isTimeAware() {
		// Time awareness depends on the loaded service info, so this is false until initialization
		// succeeds.
		return serviceInfo != null && serviceInfo.getTimeInfo() != null;
	}
	
	@Override
	public TimeExtent getTimeExtent() {
		return isTimeAware() ? serviceInfo.getTimeInfo().getTimeExtent() : null;
	}
	
	@Override
	public TimeExtent getTimeInterval() {
		return timeInterval;
	}
	
	@Override
	public void setTimeInterval(TimeExtent timeInterval) {

		this.timeInterval = timeInterval;
		// Setting an interval refreshes the layer at once, so the new interval is used in the next
		// image requests.
		refresh();
	}
	
	@Override
	public TimeInfo getTimeInfo() {
		return serviceInfo != null ? serviceInfo.getTimeInfo() : null;
	}

}
