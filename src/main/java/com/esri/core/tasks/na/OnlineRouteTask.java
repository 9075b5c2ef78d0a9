/*
 * Route task that sends requests to a routing service URL through OnlineTaskRequest.
 * getNetworkDescription fetches and caches the service's network description once, and builds an
 * attribute helper handle from its cost attributes and defaults. solve passes that handle to
 * LocalRouteTask.augmentAttributes to rename attributes before sending, and finalize releases it.
 * mAttributeHelper stays 0 until getNetworkDescription has run, either directly or through
 * retrieveDefaultRouteTaskParameters.
 */
package com.esri.core.tasks.na;

import com.esri.core.internal.tasks.na.OnlineTaskRequest;
import com.esri.core.io.UserCredentials;

import java.util.List;

import org.codehaus.jackson.JsonParseException;

class OnlineRouteTask extends RouteTask {

  String _url;
  UserCredentials credentials;
  private long mAttributeHelper = 0; 
  private NetworkDescription mDescription = null;

  public OnlineRouteTask(String url) {
    _url = url;
  }

  public OnlineRouteTask(String url, UserCredentials usercredentials) {
    _url = url;
    // Keeps getCopy() of the credentials rather than the caller's object; null credentials stay
    // null.
    credentials = usercredentials != null ? usercredentials.getCopy() : null;
  }


  @Override
  public RouteParameters retrieveDefaultRouteTaskParameters() throws JsonParseException {
    OnlineTaskRequest request = new OnlineTaskRequest(null, _url, credentials);
    OnlineRouteParameters routeParams = new OnlineRouteParameters(); 
    
    // Replaces the empty parameters object made by the constructor with the one returned by the
    // request.
    routeParams._params = request.getParameters();
    
    // make sure the network description and attribute helper are initialized
    if(mDescription == null)
      mDescription = getNetworkDescription();
    
    return routeParams;
  }

  @Override
  public RouteResult solve(RouteParameters aroute) throws JsonParseException {
    
    // map the requested attribute names through the attribute helper
    String[] names = new String[3];
    // The multipliers start at 1.0 and are passed, with names[1] and names[2], to
    // updateConvenience after the solve.
    double[] multiplers = new double[] {1.0,1.0,1.0};
    String[] newAccuAttrNames = LocalRouteTask.augmentAttributes(mAttributeHelper, aroute.getImpedanceAttributeName(), aroute.getAccumulateAttributeNames(), names, multiplers);
    // When both a mapped impedance name and new accumulate names come back, the caller's
    // parameters object is changed in place; otherwise it is sent as given.
    if(names[0] != null && newAccuAttrNames != null)
    {
      aroute.setImpedanceAttributeName(names[0]);
      aroute.setAccumulateAttributeNames(newAccuAttrNames);
      ((OnlineRouteParameters)aroute).setDirectionsTimeAttributeName(names[1]);
   }
    
    // aroute must be an OnlineRouteParameters, because any other RouteParameters makes this cast
    // throw ClassCastException.
    final com.esri.core.internal.tasks.routing.RouteParameters params = ((OnlineRouteParameters)aroute).getParams();
    OnlineTaskRequest request = new OnlineTaskRequest(params, _url, credentials);
    RouteResult result = request.solve();
   
    result.updateConvenience(names[1], names[2], multiplers[0], multiplers[1], multiplers[2]);
    return result;

  }

  
  @Override
  public NetworkDescription getNetworkDescription() {
    // Returning the cached description means the helper below is created only on the first call.
    if(mDescription != null)
      return mDescription;
    
    OnlineTaskRequest request = new OnlineTaskRequest(null, _url, credentials);
    mDescription = request.fetchNetworkDescription();
    
    List<CostAttribute> cas = mDescription.getCostAttributes();
    // These are parallel arrays, so index i in both refers to the same cost attribute: two cost
    // attributes give two names and two unit enum names.
    String[] caNames = new String[cas.size()];
    String[] caUnits = new String[cas.size()];
    for(int i =0; i<cas.size(); i++)
    {
      caNames[i] = cas.get(i).getName();
      caUnits[i] = cas.get(i).getUnits().name();
    }
    mAttributeHelper = LocalRouteTask.createAttributeHelper(0, caNames, caUnits, mDescription.mDefaultImpedance, mDescription.mDefaultAccumulates.toArray(new String[mDescription.mDefaultAccumulates.size()]), mDescription.mDefaultDirectionsTimeAttribute);     
    return mDescription;
  }
  
  @Override
  protected void finalize() throws Throwable
  {
    LocalRouteTask.releaseAttributeHelper(mAttributeHelper);
    // Zeroing the field after release leaves no stale handle in the object.
    mAttributeHelper = 0;
    super.finalize();
  }
}
