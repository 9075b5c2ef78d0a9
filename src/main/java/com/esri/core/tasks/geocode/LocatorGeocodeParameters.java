/*
 * Collects inputs for a structured address geocode in one internal FindParams object that the
 * class owns. Address fields and out fields are copied on set, and the LinkedHashMap keeps the
 * caller's key order. The getters return the internal copies, so changes made through them alter
 * these parameters.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.geocode.FindParams;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocatorGeocodeParameters
{
  /**
   * Package-visible, so classes in this package can read the assembled request directly.
   */
  final FindParams internalParams = new FindParams();

  public void setAddressFields(Map<String, String> addressFields)
  {
    // Passing null clears the address fields instead of copying.
    internalParams.additionalParams = addressFields == null ? null : new LinkedHashMap<>(addressFields);
  }

  public Map<String, String> getAddressFields()
  {
    return internalParams.additionalParams;
  }

  public void setOutFields(List<String> outFields)
  {
    internalParams.outFields = outFields == null ? null : new ArrayList<>(outFields);
  }

  public List<String> getOutFields()
  {
    return internalParams.outFields;
  }

  /**
   * The extent and its spatial reference are always set together, so getInSR describes the last
   * extent given.
   */
  public void setSearchExtent(Envelope searchExtent, SpatialReference inSR)
  {
    internalParams.searchExtent = searchExtent;
    internalParams.inSpatialReference = inSR;
  }

  public Envelope getSearchExtent()
  {
    return internalParams.searchExtent;
  }

  public SpatialReference getInSR()
  {
    return internalParams.inSpatialReference;
  }

  public void setOutSR(SpatialReference outSR)
  {
    internalParams.outSpatialReference = outSR;
  }

  public SpatialReference getOutSR()
  {
    return internalParams.outSpatialReference;
  }
}
