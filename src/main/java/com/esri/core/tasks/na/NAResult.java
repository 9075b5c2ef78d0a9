package com.esri.core.tasks.na;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.List;

/**
 * Base result for network analysis tasks.
 */
public abstract class NAResult {

  /**
   * Each barrier set stays null when the solve returned none; the getters below keep that null
   * rather than returning an empty set.
   */
  protected FeatureSet pointBarriers = null;
  protected FeatureSet polylineBarriers = null;
  protected FeatureSet polygonBarriers = null;
  protected java.util.List<NAMessage> messages = null;

  /**
   * All barriers used during the analysis, combined into one feature set.<br>
   * It returns null if none of the 3 barrier feature sets exist (point,
   * polyline and polygon barriers).<br>
   * The spatial reference of the returned FeatureSet is that of the last
   * barrier feature set found, in the order listed above. Geometries are not
   * projected.
   * 
   * @return
   */
  public FeatureSet getBarriers() {
    // Stays null unless at least one barrier graphic is found, so all-null or all-empty barrier
    // sets both yield null.
    com.esri.core.map.FeatureSet fs = null;
    // Raw list; it holds only Graphic instances because only graphics from the three sets are
    // added.
    List glist = new ArrayList();

    SpatialReference sr = null;
    // The spatial reference is overwritten by each non-null set, so the last one present (point,
    // then polyline, then polygon) wins.
    if (pointBarriers != null) {
      sr = pointBarriers.getSpatialReference();
      for (Graphic g : pointBarriers.getGraphics()) {
        glist.add(g);
      }
    }
    if (polylineBarriers != null) {
      sr = polylineBarriers.getSpatialReference();
      for (Graphic g : polylineBarriers.getGraphics()) {
        glist.add(g);
      }
    }
    if (polygonBarriers != null) {
      sr = polygonBarriers.getSpatialReference();
      for (Graphic g : polygonBarriers.getGraphics()) {
        glist.add(g);
      }
    }

    // Barrier sets that exist but hold no graphics do not count; the result is still null.
    if (!glist.isEmpty()) {
      fs = new com.esri.core.map.FeatureSet();

      Graphic[] graphics = new Graphic[glist.size()];
      glist.toArray(graphics);
      fs.setGraphics(graphics);
      fs.setSpatialReference(sr);
    }
    return fs;
  }

  /**
   * Returns a copy of the point barriers that were used during analysis. If no
   * point barriers were used, the value will be null.
   * 
   * @return
   */
  public FeatureSet getPointBarriers() {
    if (pointBarriers == null)
      return null;
    // A new FeatureSet is built so callers cannot replace this result's graphics or spatial
    // reference.
    FeatureSet fs = new FeatureSet();
    fs.setGraphics(pointBarriers.getGraphics());
    fs.setSpatialReference(pointBarriers.getSpatialReference());
    return fs;
  }

  /**
   * Returns a copy of the polyline barriers that were used during analysis. If
   * no polyline barriers were used, the value will be null.
   * 
   * @return
   */
  public FeatureSet getPolylineBarriers() {
    if (polylineBarriers == null)
      return null;
    FeatureSet fs = new FeatureSet();
    fs.setGraphics(polylineBarriers.getGraphics());
    fs.setSpatialReference(polylineBarriers.getSpatialReference());
    return fs;
  }

  /**
   * Returns a copy of the polygon barriers that were used during analysis. If
   * no polygon barriers were used, the value will be null.
   * 
   * @return
   */
  public FeatureSet getPolygonBarriers() {
    if (polygonBarriers == null)
      return null;
    FeatureSet fs = new FeatureSet();
    fs.setGraphics(polygonBarriers.getGraphics());
    fs.setSpatialReference(polygonBarriers.getSpatialReference());
    return fs;
  }

  /**
   * The list of messages pertaining to the routing at the time it was performed
   * 
   * @return
   */
  public java.util.List<NAMessage> getMessages() {
    // Returns a fresh list so callers can add or remove messages without changing this result; the
    // messages themselves are shared.
    return messages == null ? null : new ArrayList<NAMessage>(messages);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((messages == null) ? 0 : messages.hashCode());
    result = prime * result + ((pointBarriers == null) ? 0 : pointBarriers.hashCode());
    result = prime * result + ((polygonBarriers == null) ? 0 : polygonBarriers.hashCode());
    result = prime * result + ((polylineBarriers == null) ? 0 : polylineBarriers.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Exact class match, so results of different subclasses never compare equal.
    if (getClass() != obj.getClass())
      return false;
    NAResult other = (NAResult) obj;
    if (messages == null) {
      if (other.messages != null)
        return false;
    }
    else if (!messages.equals(other.messages))
      return false;
    if (pointBarriers == null) {
      if (other.pointBarriers != null)
        return false;
    }
    else if (!pointBarriers.equals(other.pointBarriers))
      return false;
    if (polygonBarriers == null) {
      if (other.polygonBarriers != null)
        return false;
    }
    else if (!polygonBarriers.equals(other.polygonBarriers))
      return false;
    if (polylineBarriers == null) {
      if (other.polylineBarriers != null)
        return false;
    }
    else if (!polylineBarriers.equals(other.polylineBarriers))
      return false;
    return true;
  }
}
