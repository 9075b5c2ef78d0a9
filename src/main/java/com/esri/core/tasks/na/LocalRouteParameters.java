/*
 * Holds route-solving settings for a native routing engine reached through a long handle, and
 * turns each Java-side parameter into calls on private native methods. Most getters read straight
 * from native. Several setters also record the value in the inherited NAParameters state, and
 * three flags live only in Java fields. Stops and the three barrier kinds are pushed by clearing
 * the native input of that kind and re-adding each feature, after projecting it into the spatial
 * reference read from native at construction and unpacking the attribute keys it recognises. A
 * cached copy of the last feature list for each kind skips the rebuild when an equal list is
 * passed again, and dispose, also called from finalize, releases the handle.
 */
package com.esri.core.tasks.na;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.routing.TaskParameters;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Package-private implementation of RouteParameters; every native method takes the handle as its
 * first argument, and after dispose that handle is 0, so later calls pass 0 to native.
 */
class LocalRouteParameters extends NAParameters implements RouteParameters {

  /**
   * Releases the native object behind the handle; reached only through the public dispose.
   */
  private native void dispose(long nativeHandle);

  private native String[] getAccumulateAttributeNames(long nativeHandle);

  private native String getDirectionsLanguage(long nativeHandle);

  private native String getDirectionsLengthUnit(long nativeHandle);

  private native String getDirectionsStyleName(long nativeHandle);

  private native String getDirectionsTimeAttributeName(long nativeHandle);

  private native boolean getFindBestSequence(long nativeHandle);

  private native String getImpedanceAttributeName(long nativeHandle);

  private native String getInSpatialReference(long nativeHandle);

  private native String getOutSpatialReference(long nativeHandle);

  private native String getOutputLines(long nativeHandle);

  /**
   * These barrier readers build Graphic arrays on the native side and are used only by the clone
   * methods, never by the public barrier getters.
   */
  private native Graphic[] getPointBarriers(long nativeHandle);

  private native Graphic[] getPolygonBarriers(long nativeHandle);

  private native Graphic[] getPolylineBarriers(long nativeHandle);

  private native boolean getPreserveFirstStop(long nativeHandle);

  private native boolean getPreserveLastStop(long nativeHandle);

  private native String getRestrictUTurns(long nativeHandle);

  private native String[] getRestrictionAttributeNames(long nativeHandle);

  private native boolean getReturnDirections(long nativeHandle);

  /**
   * Start time in milliseconds since the epoch, with 0 meaning unset, as getStartTime and
   * setStartTime treat it.
   */
  private native long getStartTime(long nativeHandle);

  private native Graphic[] getStops(long nativeHandle);

  private native boolean getUseHierarchy(long nativeHandle);

  private native boolean getUseTimeWindows(long nativeHandle);

  private native void setAccumulateAttributeNames(long nativeHandle,
                                                  String[] accumulateAttributeNames);

  /**
   * Takes either null or a flat array of attribute, parameter and value triples built by
   * setAttributeParameterValues.
   */
  private native void setAttributeParameterValues(long nativeHandle,
                                                  String[] attributeParameterValues);

  /**
   * Fed only from the first stop's Bearing and BearingTol attributes in setStops.
   */
  private native void setBearingAndBearingTolerance(long nativeHandle, double bearing,
                                                    double bearingTolerance);

  private native void setDirectionsLanguage(long nativeHandle, String directionsLanguage);

  private native void setDirectionsLengthUnit(long nativeHandle, String directionsLengthUnits);

  private native void setDirectionsStyleName(long nativeHandle, String directionsStyleName);

  private native void setDirectionsTimeAttributeName(long nativeHandle,
                                                     String directionsTimeAttributeName);

  private native void setFindBestSequence(long nativeHandle, boolean findBestSequence);

  private native void setImpedanceAttributeName(long nativeHandle, String impedanceAttributeName);

  private native void setInSpatialReference(long nativeHandle, String insr);

  /**
   * Fed only from the first stop's NavLatencySec and NavSpeedMetersPerSec attributes in setStops.
   */
  private native void setNavigationLatencyAndSpeed(long nativeHandle, double navLatency,
                                                   double navSpeed);

  private native void setOutSpatialReference(long nativeHandle, String outsr);

  private native void setOutputLines(long nativeHandle, String outputLines);

  /**
   * Coordinates are already in the input spatial reference; curbApproach and barrierType arrive
   * remapped by setPointBarriers, and attrNames and attrValues are parallel arrays of equal
   * length.
   */
  private native void setPointBarrier(long nativeHandle, double x, double y, int curbApproach,
                                      int barrierType, String[] attrNames, double[] attrValues);

  /**
   * bytes holds the geometry in Esri shape format as produced by
   * GeometryEngine.geometryToEsriShape.
   */
  private native void setPolygonBarrier(long nativeHandle, byte[] bytes, int barrierShape,
                                        String[] attrNames, double[] attrValues);

  private native void setPolylineBarrier(long nativeHandle, byte[] bytes, int barrierShape,
                                         String[] attrNames, double[] attrValues);

  private native void setPreserveFirstStop(long nativeHandle, boolean preserve);

  private native void setPreserveLastStop(long nativeHandle, boolean preserve);

  private native void setRestrictUTurns(long nativeHandle, String restrictUTurns);

  private native void setRestrictionAttributeNames(long nativeHandle,
                                                   String[] restrictionAttributeNames);

  private native void setReturnDirections(long nativeHandle, boolean returnDirections);

  private native void setStartTime(long nativeHandle, long startTime);

  /**
   * Adds one stop; time window bounds are epoch milliseconds with 0 for none, and the two
   * attribute arrays are parallel.
   */
  private native void setStop(long nativeHandle, double x, double y, String name,
                              String[] attrNames, double[] attrValues, int curbApproach,
                              long timeWindowStart, long timeWindowEnd);

  private native void setUseHierarchy(long nativeHandle, boolean useHierarchy);

  private native void setUseTimeWindows(long nativeHandle, boolean useTimeWindows);

  // inputType: 0 stops, 1 point barriers, 2 polyline barriers, 3 polygon barriers
  private native void clearInput(long nativeHandle, int inputType);

  /**
   * Handle given to every native call; dispose resets it to 0.
   */
  private long mNativePtr = 0L;

  /**
   * Copy of the list last pushed as stops, compared with the next list to skip an unchanged
   * rebuild; null means nothing is pushed or stops were cleared.
   */
  private List<Graphic> mCachedStops = null;

  /**
   * Stops object last accepted by setStops and returned as is by getStops; its spatial reference
   * decides whether stop points are projected.
   */
  private NAFeaturesAsFeature mStops;

  private List<Graphic> mCachedPointBarriers = null;

  private List<Graphic> mCachedPolylineBarriers = null;

  private List<Graphic> mCachedPolygonBarriers = null;

  /**
   * mReturnRoutes, mReturnStops and mIgnoreInvalid are kept only here; no native call in this
   * class receives them.
   */
  private boolean mReturnRoutes = true;

  private boolean mReturnStops = false;

  private boolean mIgnoreInvalid = true;

  /**
   * Input spatial reference fixed at construction; stop and barrier geometries carrying a
   * different reference are projected into it before being passed on.
   */
  private SpatialReference mSpatialReference = null;

  /**
   * Wraps an existing native handle and reads the native input spatial reference text once,
   * keeping the parsed SpatialReference for later projections.
   */
  LocalRouteParameters(long nativePtr) {
    // Gives the inherited _params field a fresh TaskParameters.
    _params = new TaskParameters();

    mNativePtr = nativePtr;

    mSpatialReference = SpatialReference.create(getInSpatialReference(mNativePtr));
  }

  /**
   * Lets other classes in the package pass the handle to native code; the value is 0 after
   * dispose.
   */
  long getNativeHandle() {
    return mNativePtr;
  }

  @Override
  public String getDirectionsLanguage() {
    return getDirectionsLanguage(mNativePtr);
  }

  @Override
  public DirectionsLengthUnit getDirectionsLengthUnit() {
    // Native returns the constant name stored by setDirectionsLengthUnit via name(); valueOf
    // throws IllegalArgumentException for a string matching no constant.
    return DirectionsLengthUnit.valueOf(getDirectionsLengthUnit(mNativePtr));
  }

  @Override
  public String getDirectionsStyleName() {
    return getDirectionsStyleName(mNativePtr);
  }

  /**
   * Reports COMPLETE no matter what was passed to setDirectionsOutputType.
   */
  @Override
  public DirectionsOutputType getDirectionsOutputType() {
    return DirectionsOutputType.COMPLETE;
  }

  @Override
  public boolean getFindBestSequence() {
    return getFindBestSequence(mNativePtr);
  }

  /**
   * Read from the Java field, not from native.
   */
  @Override
  public boolean getIgnoreInvalidLocations() {
    return mIgnoreInvalid;
  }

  @Override
  public boolean getPreserveFirstStop() {
    return getPreserveFirstStop(mNativePtr);
  }

  @Override
  public boolean getPreserveLastStop() {
    return getPreserveLastStop(mNativePtr);
  }

  /**
   * A native 0 maps to null, mirroring setStartTime, which stores null as 0; any other value
   * becomes a Date at that millisecond.
   */
  @Override
  public Date getStartTime() {
    long rc = getStartTime(mNativePtr);

    return rc == 0L ? null : new Date(rc);
  }

  /**
   * Returns the object last given to setStops, or null after clearing, rather than reading native;
   * cloneStops gives the native copy.
   */
  @Override
  public NAFeatures getStops() {
    return mStops;
  }

  /**
   * Reads the stops back from native as a Graphic array instead of returning mStops.
   */
  Graphic[] cloneStops() {
    return getStops(mNativePtr);
  }

  @Override
  public boolean getUseTimeWindows() {
    return getUseTimeWindows(mNativePtr);
  }

  @Override
  public boolean isReturnDirections() {
    return getReturnDirections(mNativePtr);
  }

  @Override
  public boolean isReturnRoutes() {
    return mReturnRoutes;
  }

  @Override
  public boolean isReturnStops() {
    return mReturnStops;
  }

  @Override
  public void setDirectionsLanguage(String directionsLanguage) {
    setDirectionsLanguage(mNativePtr, directionsLanguage);
  }

  @Override
  public void setDirectionsLengthUnit(DirectionsLengthUnit directionsLengthUnits) {
    // Native receives the enum name, so the unit must be non-null for name() to be called.
    setDirectionsLengthUnit(mNativePtr, directionsLengthUnits.name());
  }

  @Override
  public void setDirectionsStyleName(String directionsStyleName) {
    setDirectionsStyleName(mNativePtr, directionsStyleName);
  }

  @Override
  public void setDirectionsOutputType(DirectionsOutputType directionsOutputType) {

  }

  /**
   * Passes straight to native without recording the value in inherited state.
   */
  public void setDirectionsTimeAttributeName(String directionsTimeAttributeName) {
    setDirectionsTimeAttributeName(mNativePtr, directionsTimeAttributeName);
  }

  @Override
  public void setFindBestSequence(Boolean findBestSequence) {
    setFindBestSequence(mNativePtr, findBestSequence);
  }

  @Override
  public void setIgnoreInvalidLocations(Boolean ignoreInvalidLocations) {
    // Unboxed into the Java-only field, so null throws NullPointerException.
    mIgnoreInvalid = ignoreInvalidLocations;
  }

  @Override
  public void setPreserveFirstStop(Boolean preserve) {
    setPreserveFirstStop(mNativePtr, preserve);
  }

  @Override
  public void setPreserveLastStop(Boolean preserve) {
    setPreserveLastStop(mNativePtr, preserve);
  }

  @Override
  public void setReturnDirections(boolean returnDirections) {
    setReturnDirections(mNativePtr, returnDirections);
  }

  @Override
  public void setReturnRoutes(boolean returnRoutes) {
    // Stored only in the Java field that isReturnRoutes reads.
    mReturnRoutes = returnRoutes;
  }

  /**
   * Delegates to the inherited equals, which cannot see the private native handle, so two wrappers
   * of different handles may compare equal.
   */
  @SuppressWarnings("all")
  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  @Override
  public String[] getAccumulateAttributeNames() {
    return getAccumulateAttributeNames(mNativePtr);
  }

  /**
   * Comes from inherited state, which setAttributeParameterValues fills alongside native.
   */
  @Override
  public AttributeParameterValue[] getAttributeParameterValues() {
    return super.getAttributeParameterValues();
  }

  @Override
  public String getImpedanceAttributeName() {
    return getImpedanceAttributeName(mNativePtr);
  }

  /**
   * Parsed from the native text on every call rather than taken from inherited state.
   */
  @Override
  public SpatialReference getOutSpatialReference() {
    return SpatialReference.create(getOutSpatialReference(mNativePtr));
  }

  /**
   * Precision and its units live only in inherited state; no native call in this class carries
   * them.
   */
  @Override
  public Double getOutputGeometryPrecision() {
    return super.getOutputGeometryPrecision();
  }

  @Override
  public Unit.EsriUnit getOutputGeometryPrecisionUnits() {
    return super.getOutputGeometryPrecisionUnits();
  }

  @Override
  public NAOutputLine getOutputLines() {
    // valueOf on the native string needs it to match an NAOutputLine name, as setOutputLines
    // stores it.
    return NAOutputLine.valueOf(getOutputLines(mNativePtr));
  }

  /**
   * Returns what setPointBarriers recorded through the inherited setter; clonePointBarriers reads
   * native instead.
   */
  @Override
  public NAFeatures getPointBarriers() {
    return super.getPointBarriers();
  }

  Graphic[] clonePointBarriers() {
    return getPointBarriers(mNativePtr);
  }

  @Override
  public NAFeatures getPolygonBarriers() {
    return super.getPolygonBarriers();
  }

  Graphic[] clonePolygonBarriers() {
    return getPolygonBarriers(mNativePtr);
  }

  @Override
  public NAFeatures getPolylineBarriers() {
    return super.getPolylineBarriers();
  }

  Graphic[] clonePolylineBarriers() {
    return getPolylineBarriers(mNativePtr);
  }

  @Override
  public UTurnRestriction getRestrictUTurns() {
    // valueOf on the native string needs it to match a UTurnRestriction name, as setRestrictUTurns
    // stores it.
    return UTurnRestriction.valueOf(getRestrictUTurns(mNativePtr));
  }

  @Override
  public String[] getRestrictionAttributeNames() {
    return getRestrictionAttributeNames(mNativePtr);
  }

  /**
   * Boxes the native boolean, so the result is never null.
   */
  @Override
  public Boolean getUseHierarchy() {
    return getUseHierarchy(mNativePtr);
  }

  /**
   * Matches equals by also delegating to the inherited implementation.
   */
  @Override
  public int hashCode() {
    return super.hashCode();
  }

  /**
   * The return flags for barriers and Z are kept only in inherited state; no native call receives
   * them.
   */
  @Override
  public boolean isReturnPointBarriers() {
    return super.isReturnPointBarriers();
  }

  @Override
  public boolean isReturnPolygonBarriers() {
    return super.isReturnPolygonBarriers();
  }

  @Override
  public boolean isReturnPolylineBarriers() {
    return super.isReturnPolylineBarriers();
  }

  @Override
  public boolean isReturnZ() {
    return super.isReturnZ();
  }

  /**
   * Records the names in inherited state first, then pushes the same array to native.
   */
  @Override
  public void setAccumulateAttributeNames(String[] accumulateAttributeNames) {
    super.setAccumulateAttributeNames(accumulateAttributeNames);
    setAccumulateAttributeNames(mNativePtr, accumulateAttributeNames);
  }

  @Override
  public void setAttributeParameterValues(AttributeParameterValue[] attributeParameterValues) {
    super.setAttributeParameterValues(attributeParameterValues);

    // Null and empty both clear the native values by passing null.
    if (attributeParameterValues == null || attributeParameterValues.length == 0) {
      setAttributeParameterValues(mNativePtr, null);
    } else {

      // Three slots per value: two values give 6 entries ordered attribute, parameter, value,
      // attribute, parameter, value.
      String[] _attributeParameterValues = new String[attributeParameterValues.length * 3];

      int i = 0;
      for (AttributeParameterValue attributeParameterValue : attributeParameterValues) {
        _attributeParameterValues[i++] = attributeParameterValue.getAttributeName();
        _attributeParameterValues[i++] = attributeParameterValue.getParameterName();
        _attributeParameterValues[i++] = attributeParameterValue.getValue();
      }

      setAttributeParameterValues(mNativePtr, _attributeParameterValues);
    }
  }

  @Override
  public void setImpedanceAttributeName(String impedanceAttributeName) {
    super.setImpedanceAttributeName(impedanceAttributeName);
    setImpedanceAttributeName(mNativePtr, impedanceAttributeName);
  }

  @Override
  public void setOutSpatialReference(SpatialReference outSpatialReference) {
    super.setOutSpatialReference(outSpatialReference);
    // Native receives the reference's text form, so the argument must be non-null for getText.
    setOutSpatialReference(mNativePtr, outSpatialReference.getText());
  }

  @Override
  public void setOutputGeometryPrecision(Double outputGeometryPrecision) {
    super.setOutputGeometryPrecision(outputGeometryPrecision);
  }

  @Override
  public void setOutputGeometryPrecisionUnits(
                                              Unit.EsriUnit outputGeometryPrecisionUnits) {
    super.setOutputGeometryPrecisionUnits(outputGeometryPrecisionUnits);
  }

  @Override
  public void setOutputLines(NAOutputLine outputLines) {
    super.setOutputLines(outputLines);
    setOutputLines(mNativePtr, outputLines.name());
  }

  @Override
  public void setPointBarriers(NAFeatures pointBarriers) {
    // Any argument that is not an NAFeaturesAsFeature, null included, clears point barriers in
    // inherited state, in the cache and in native.
    if (!(pointBarriers instanceof NAFeaturesAsFeature)) {
      super.setPointBarriers(null);
      mCachedPointBarriers = null;
      clearInput(mNativePtr, 1);
    } else {
      NAFeaturesAsFeature naFeatures = (NAFeaturesAsFeature) pointBarriers;

      List<Graphic> features = naFeatures.getFeatures();

      // Rebuilds only when nothing is cached, the count differs or List.equals finds a difference;
      // an equal list leaves native and the inherited barrier object unchanged.
      boolean isModified = false;
      if (mCachedPointBarriers == null) {
        isModified = true;
      } else {
        if (mCachedPointBarriers.size() != features.size()) {
          isModified = true;
        } else {
          if (!mCachedPointBarriers.equals(features)) {
            isModified = true;
          }
        }
      }

      if (isModified) {
        super.setPointBarriers(pointBarriers);

        // Copies the list so that changes the caller later makes to its own list show up as a
        // difference on the next call.
        mCachedPointBarriers = new ArrayList<Graphic>(features);

        // Native point barriers are cleared before re-adding, so native ends up holding only the
        // new list.
        clearInput(mNativePtr, 1);

        for (Graphic feature : features) {
          com.esri.core.geometry.Geometry geometry = feature.getGeometry();
          // Features whose geometry is not a Point are skipped without error.
          if (geometry instanceof com.esri.core.geometry.Point) {
            // Projects only when the features carry a spatial reference whose text differs from
            // the input one; with a null reference, coordinates are passed as they are.
            if (naFeatures.getSpatialReference() != null
                && !naFeatures.getSpatialReference().getText()
                    .equals(mSpatialReference.getText())) {
              geometry =
                  GeometryEngine.project(geometry, naFeatures.getSpatialReference(),
                      mSpatialReference);
            }
            com.esri.core.geometry.Point mappoint =
                (com.esri.core.geometry.Point) geometry;

            int curbApproach = 0;
            int barrierShape = 0;

            List<String> attrNames = new ArrayList<String>();
            List<Double> attrValues = new ArrayList<Double>();

            // Key matching ignores case, and keys that are not recognised are ignored.
            for (Map.Entry<String, Object> m : feature.getAttributes().entrySet()) {
              String key = m.getKey();
              Object val = m.getValue();
              // Values 1 and 2 swap before reaching native, so 1 is sent as 2 and 2 as 1, while 0
              // and other values pass unchanged; the value must be an Integer or the cast fails.
              if ("CurbApproach".equalsIgnoreCase(key)) {
                curbApproach = val == null ? 0 : (Integer) val;
                if (curbApproach == 1)
                  curbApproach = 2;
                else if (curbApproach == 2)
                  curbApproach = 1;
              } else if ("BarrierType".equalsIgnoreCase(key)) {
                // BarrierType 2 is sent as 1; other values pass through unchanged.
                barrierShape = val == null ? 0 : (Integer) val;
                if (barrierShape == 2)
                  barrierShape = 1;
              } else if ("Attr_".regionMatches(true, 0, key, 0, 5)) {
                attrNames.add(key.substring(5));
                attrValues.add(val == null ? 0.0 : (Double) val);
              }
            }

            // Unboxes into the primitive array that native needs, keeping the order of attrNames.
            double[] _attrValues = new double[attrValues.size()];
            for (int i = 0; i < attrValues.size(); i++) {
              _attrValues[i] = attrValues.get(i);
            }

            setPointBarrier(mNativePtr, mappoint.getX(), mappoint.getY(), curbApproach,
                barrierShape, attrNames.toArray(new String[attrNames.size()]),
                _attrValues);

          }
        }
      }
    }
  }

  @Override
  public void setPolygonBarriers(NAFeatures polygonBarriers) {
    // Same flow as setPointBarriers, with input type 3 and Polygon geometries sent as Esri shape
    // bytes.
    if (!(polygonBarriers instanceof NAFeaturesAsFeature)) {
      super.setPolygonBarriers(null);
      mCachedPolygonBarriers = null;
      clearInput(mNativePtr, 3);
    } else {
      NAFeaturesAsFeature naFeatures = (NAFeaturesAsFeature) polygonBarriers;

      List<Graphic> features = naFeatures.getFeatures();

      boolean isModified = false;
      if (mCachedPolygonBarriers == null) {
        isModified = true;
      } else {
        if (mCachedPolygonBarriers.size() != features.size()) {
          isModified = true;
        } else {
          if (!mCachedPolygonBarriers.equals(features)) {
            isModified = true;
          }
        }
      }

      if (isModified) {
        super.setPolygonBarriers(polygonBarriers);

        mCachedPolygonBarriers = new ArrayList<Graphic>(features);

        clearInput(mNativePtr, 3);

        for (Graphic feature : features) {
          com.esri.core.geometry.Geometry geometry = feature.getGeometry();
          if (geometry instanceof com.esri.core.geometry.Polygon) {
            if (naFeatures.getSpatialReference() != null
                && !naFeatures.getSpatialReference().getText()
                    .equals(mSpatialReference.getText())) {
              geometry =
                  GeometryEngine.project(geometry, naFeatures.getSpatialReference(),
                      mSpatialReference);
            }

            byte[] shapeBytes = GeometryEngine.geometryToEsriShape(geometry);

            List<String> attrNames = new ArrayList<String>();
            List<Double> attrValues = new ArrayList<Double>();

            int barrierShape = 0;
            for (Map.Entry<String, Object> m : feature.getAttributes().entrySet()) {
              String key = m.getKey();
              Object val = m.getValue();

              // Unlike point barriers, BarrierType is passed on without remapping.
              if ("BarrierType".equalsIgnoreCase(key)) {
                barrierShape = val == null ? 0 : (Integer) val;
              } else if ("Attr_".regionMatches(true, 0, key, 0, 5)) {
                attrNames.add(key.substring(5));
                // A null cost value defaults to 1.0 here, not the 0.0 used for point barriers and
                // stops.
                attrValues.add(val == null ? 1.0 : (Double) val);
              }
            }

            double[] _attrValues = new double[attrValues.size()];
            for (int i = 0; i < attrValues.size(); i++) {
              _attrValues[i] = attrValues.get(i);
            }

            setPolygonBarrier(mNativePtr, shapeBytes, barrierShape,
                attrNames.toArray(new String[attrNames.size()]), _attrValues);
          }
        }
      }
    }
  }

  @Override
  public void setPolylineBarriers(NAFeatures polylineBarriers) {
    // Same flow as setPolygonBarriers, with input type 2 and Polyline geometries.
    if (!(polylineBarriers instanceof NAFeaturesAsFeature)) {
      super.setPolylineBarriers(null);
      mCachedPolylineBarriers = null;
      clearInput(mNativePtr, 2);
    } else {
      NAFeaturesAsFeature naFeatures = (NAFeaturesAsFeature) polylineBarriers;

      List<Graphic> features = naFeatures.getFeatures();

      boolean isModified = false;
      if (mCachedPolylineBarriers == null) {
        isModified = true;
      } else {
        if (mCachedPolylineBarriers.size() != features.size()) {
          isModified = true;
        } else {
          if (!mCachedPolylineBarriers.equals(features)) {
            isModified = true;
          }
        }
      }

      if (isModified) {
        super.setPolylineBarriers(polylineBarriers);

        mCachedPolylineBarriers = new ArrayList<Graphic>(features);

        clearInput(mNativePtr, 2);

        for (Graphic feature : features) {
          com.esri.core.geometry.Geometry geometry = feature.getGeometry();
          if (geometry instanceof com.esri.core.geometry.Polyline) {
            if (naFeatures.getSpatialReference() != null
                && !naFeatures.getSpatialReference().getText()
                    .equals(mSpatialReference.getText())) {
              geometry =
                  GeometryEngine.project(geometry, naFeatures.getSpatialReference(),
                      mSpatialReference);
            }

            byte[] shapeBytes = GeometryEngine.geometryToEsriShape(geometry);

            List<String> attrNames = new ArrayList<String>();
            List<Double> attrValues = new ArrayList<Double>();

            int barrierShape = 0;
            for (Map.Entry<String, Object> m : feature.getAttributes().entrySet()) {
              String key = m.getKey();
              Object val = m.getValue();
              if ("BarrierType".equalsIgnoreCase(key)) {
                barrierShape = val == null ? 0 : (Integer) val;
              } else if ("Attr_".regionMatches(true, 0, key, 0, 5)) {
                attrNames.add(key.substring(5));
                attrValues.add(val == null ? 1.0 : (Double) val);
              }
            }

            double[] _attrValues = new double[attrValues.size()];
            for (int i = 0; i < attrValues.size(); i++) {
              _attrValues[i] = attrValues.get(i);
            }

            setPolylineBarrier(mNativePtr, shapeBytes, barrierShape,
                attrNames.toArray(new String[attrNames.size()]), _attrValues);
          }
        }
      }
    }
  }

  @Override
  public void setRestrictUTurns(UTurnRestriction restrictUTurns) {
    super.setRestrictUTurns(restrictUTurns);
    // Native receives the enum name, which getRestrictUTurns parses back with valueOf.
    setRestrictUTurns(mNativePtr, restrictUTurns.name());
  }

  @Override
  public void setRestrictionAttributeNames(String[] restrictionAttributeNames) {
    super.setRestrictionAttributeNames(restrictionAttributeNames);
    setRestrictionAttributeNames(mNativePtr, restrictionAttributeNames);
  }

  @Override
  public void setReturnPointBarriers(boolean returnPointBarriers) {
    super.setReturnPointBarriers(returnPointBarriers);
  }

  @Override
  public void setReturnPolygonBarriers(boolean returnPolygonBarriers) {
    super.setReturnPolygonBarriers(returnPolygonBarriers);
  }

  @Override
  public void setReturnPolylineBarriers(boolean returnPolylineBarriers) {
    super.setReturnPolylineBarriers(returnPolylineBarriers);
  }

  @Override
  public void setReturnZ(boolean returnZ) {
    super.setReturnZ(returnZ);
  }

  @Override
  public void setUseHierarchy(Boolean useHierarchy) {
    // Recorded in inherited state, then unboxed for native; getUseHierarchy reads the native
    // value.
    super.setUseHierarchy(useHierarchy);
    setUseHierarchy(mNativePtr, useHierarchy);
  }

  @Override
  public void setReturnStops(boolean returnStops) {
    mReturnStops = returnStops;
  }

  @Override
  public void setStartTime(Date startTime) {
    // Null is stored as 0, which getStartTime turns back into null, so a Date at millisecond 0
    // also reads back as null.
    setStartTime(mNativePtr, startTime == null ? 0L : startTime.getTime());
  }

  /**
   * Widens any Number, such as Integer, Long or Double, to double; null or a non-number gives
   * null, which blocks the bearing or navigation call.
   */
  private static Double getDouble(Object o) {
    return (o instanceof Number) ? ((Number) o).doubleValue() : null;
  }

  @Override
  public void setStops(NAFeatures stops) {
    // Same rebuild flow as the barrier setters with input type 0, but the accepted object is kept
    // in mStops rather than in inherited state.
    if (!(stops instanceof NAFeaturesAsFeature)) {
      mStops = null;
      mCachedStops = null;
      clearInput(mNativePtr, 0);
    } else {
      NAFeaturesAsFeature naFeatures = (NAFeaturesAsFeature) stops;
      List<Graphic> features = naFeatures.getFeatures();

      boolean isModified = false;
      if (mCachedStops == null) {
        isModified = true;
      } else {
        if (mCachedStops.size() != features.size()) {
          isModified = true;
        } else {
          if (!mCachedStops.equals(features)) {
            isModified = true;
          }
        }
      }

      if (isModified) {
        mStops = naFeatures;

        mCachedStops = new ArrayList<Graphic>(features);

        clearInput(mNativePtr, 0);

        // True only while the first feature of the list is handled; bearing and navigation keys
        // are read only from that feature.
        boolean first = true;
        for (Graphic feature : features) {
          com.esri.core.geometry.Geometry geometry = feature.getGeometry();
          if (geometry instanceof com.esri.core.geometry.Point) {
            if (mStops.getSpatialReference() != null
                && !mStops.getSpatialReference().getText()
                    .equals(mSpatialReference.getText())) {
              geometry =
                  GeometryEngine.project(geometry, mStops.getSpatialReference(),
                      mSpatialReference);
            }
            com.esri.core.geometry.Point mappoint =
                (com.esri.core.geometry.Point) geometry;

            int curbApproach = 0;
            String name = null;

            long timeWindowStart = 0L;
            long timeWindowEnd = 0L;

            List<String> attrNames = new ArrayList<String>();
            List<Double> attrValues = new ArrayList<Double>();

            Double navLatency = null;
            Double navSpeed = null;

            Double bearing = null;
            Double bearingTol = null;

            for (Map.Entry<String, Object> m : feature.getAttributes().entrySet()) {
              String key = m.getKey();
              Object val = m.getValue();
              if ("CurbApproach".equalsIgnoreCase(key)) {
                curbApproach = val == null ? 0 : (Integer) val;
                if (curbApproach == 1)
                  curbApproach = 2;
                else if (curbApproach == 2)
                  curbApproach = 1;
              } else if ("Name".equalsIgnoreCase(key)) {
                // Name must be a String; when the key is missing, null is sent.
                name = (String) val;
              } else if ("TimeWindowStart".equalsIgnoreCase(key)) {
                // Time windows must be Long epoch milliseconds; a missing key or a null value
                // gives 0.
                timeWindowStart = val == null ? 0L : (Long) val;
              } else if ("TimeWindowEnd".equalsIgnoreCase(key)) {
                timeWindowEnd = val == null ? 0L : (Long) val;
              } else if ("Attr_".regionMatches(true, 0, key, 0, 5)) {
                attrNames.add(key.substring(5));
                // A null stop cost value becomes 0.0, as for point barriers.
                attrValues.add(val == null ? 0.0 : (Double) val);
              } else if ("Bearing".equalsIgnoreCase(key) && first) {
                bearing = getDouble(val);
              } else if ("BearingTol".equalsIgnoreCase(key) && first) {
                bearingTol = getDouble(val);
              } else if ("NavLatencySec".equalsIgnoreCase(key) && first) {
                navLatency = getDouble(val);
              } else if ("NavSpeedMetersPerSec".equalsIgnoreCase(key) && first) {
                navSpeed = getDouble(val);
              }
            }

            double[] _attrValues = new double[attrValues.size()];
            for (int i = 0; i < attrValues.size(); i++) {
              _attrValues[i] = attrValues.get(i);
            }

            setStop(mNativePtr, mappoint.getX(), mappoint.getY(), name,
                attrNames.toArray(new String[attrNames.size()]), _attrValues,
                curbApproach, timeWindowStart, timeWindowEnd);

            // Each pair is sent only when both of its values are numeric; Bearing 90 with no
            // BearingTol sends nothing.
            if (first && bearing != null && bearingTol != null) {
              setBearingAndBearingTolerance(mNativePtr, bearing, bearingTol);
            }
            if (first && navSpeed != null && navLatency != null) {
              setNavigationLatencyAndSpeed(mNativePtr, navLatency, navSpeed);
            }

          }
          // Cleared after every feature, including skipped non-point ones, so if the first feature
          // is not a point no bearing or navigation values are sent.
          first = false;
        }
      }
    }
  }

  @Override
  public void setUseTimeWindows(Boolean useTimeWindows) {
    // Unboxed for native, so null throws NullPointerException.
    setUseTimeWindows(mNativePtr, useTimeWindows);
  }

  @Override
  public void dispose() {
    dispose(mNativePtr);
    mNativePtr = 0L;

  }

  @Override
  protected void finalize() throws Throwable {
    dispose();
    super.finalize();
  }

}
