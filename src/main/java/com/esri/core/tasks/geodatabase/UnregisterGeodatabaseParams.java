/*
 * Builds the request parameters for unregistering a replica: generateRequestParams returns a map
 * that asks for a JSON response and carries the replica id given to the constructor.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.ActionInput;

import java.util.HashMap;
import java.util.Map;

class UnregisterGeodatabaseParams extends ActionInput
{
  private static final long serialVersionUID = 1L;

  private String _replicaID;

  public UnregisterGeodatabaseParams(String replicaId)
  {
    _replicaID = replicaId;
  }

  @Override
  public Map<String, String> generateRequestParams()
  {
    Map<String, String> map = new HashMap<String, String>();
    map.put("f", "json");
    map.put("replicaID", _replicaID);
    return map;
  }

  @Override
  public boolean validate()
  {
    return false;
  }

}
