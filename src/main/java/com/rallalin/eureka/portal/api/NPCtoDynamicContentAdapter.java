package com.rallalin.eureka.portal.api;

import com.ca.portal.base.api.DynamicContent;
import com.ca.portal.base.api.DynamicContentUtility;
import com.rallalin.eureka.portal.api.newspage.NewspageComponent;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a NewspageComponent so the portal can drive it through the DynamicContent interface.
 */
public class NPCtoDynamicContentAdapter implements DynamicContent
{
  private final static boolean DEBUG = false;

  private NewspageComponent comp = null;

  /**
   * Any object is accepted, but only a NewspageComponent passes; anything else, null included,
   * throws IllegalArgumentException.
   */
  public NPCtoDynamicContentAdapter(Object component)
  {
    // A null component fails the instanceof check and is rejected as well
    if(!(component instanceof NewspageComponent)) throw new IllegalArgumentException();
    comp = (NewspageComponent) component;
  }

  public void setDynamicContentUtility(DynamicContentUtility dynamicContentUtil)
  {
    // NewspageComponents do not use a DynamicContentUtility.
  }

  /**
   * The parameter map and screen moniker are ignored; the cast needs the portal to pass the Eureka
   * UserContext subtype.
   */
  public String getComponentView(com.ca.portal.base.api.UserContext uc, Map parmMap, String screenMoniker) throws Exception
  {
    if(comp != null)
      return comp.getComponentView((UserContext) uc);
    else
      return "";
  }

  /**
   * The map is copied into a new HashMap because the component takes a HashMap, so it cannot
   * change the caller's map.
   */
  public String getConfigurationScreen(com.ca.portal.base.api.UserContext uc, Map parmMap, String screenMoniker) throws Exception
  {
    if(comp != null)
      return comp.getConfigurationScreen((UserContext) uc, new HashMap(parmMap));
    else
      return "";
  }

  public Map validateConfiguration(com.ca.portal.base.api.UserContext uc, Map inputParms)
  {
    // NewspageComponents do not validate the input of the newspage administrator,
    // so the parameters are returned unchanged.
    return inputParms;
  }

  /**
   * Reports false when no component is wrapped.
   */
  public boolean isConfigurable()
  {
    if(comp != null)
      return comp.isConfigurable();
    else
      return false;
  }

  public void notified()
  {
    if(comp != null)
      comp.notified();
    //else ignore
  }

  public void setComponentKey(long componentKey)
  {
    if(comp != null)
      comp.setComponentKey(componentKey);
    //else ignore
  }

  /**
   * Gives callers direct access to the wrapped component.
   */
  public NewspageComponent getNewspageComponent()
  {
    return comp;
  }
}
