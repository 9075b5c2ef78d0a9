package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

/**
 * Base class for locator results, holding the location and its spatial
 * reference.
 */
class LocatorResult {

  /**
   * Package-visible so subclasses and parsers in this package set it directly.
   */
  SpatialReference spatialreference;

  Point location;

  /**
   * Gets the spatial reference.
   * 
   * @return The spatial reference.
   */
  public SpatialReference getSpatialreference() {
    return spatialreference;
  }

  public void setSpatialreference(SpatialReference spatialreference) {
    this.spatialreference = spatialreference;
  }

  /**
   * Gets the location.
   * 
   * @return The location.
   */
  public Point getLocation() {
    return location;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Only the location takes part in hashing and equality here; the spatial reference is ignored.
    final int prime = 31;
    int result = 1;
    result = prime * result + (location == null ? 0 : location.hashCode());
    return result;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // The exact class must match, so a geocode result and a reverse geocode result at the same
    // point are never equal.
    if (getClass() != obj.getClass())
      return false;
    LocatorResult other = (LocatorResult) obj;
    if (location == null) {
      if (other.location != null)
        return false;
    } else if (!location.equals(other.location))
      return false;
    return true;
  }

}
