package com.ca.portal.base.api;

import java.util.Map;

/**
 * Interface for objects that dynamically generate
 * content with time, e.g. 'yahoo news'
 * 
 * Since these are internal objects, not registered objects,
 * any error should be dealt with internally, e.g. returning 
 * null for a link
 * 
 */
public interface DynamicContent {
	
	public String getComponentView(UserContext userCtx, Map params, String viewName) 
	    throws Exception;
	
    /**
     * Optional capability for this component to be configurable
     * @return true if this component can be configured
     */
    public boolean isConfigurable();
    
	/**
	 * Component view configuration.
	 * @param userCtx
	 * @param params
	 * @param viewAction
	 * @return
	 */
	public String getConfigurationScreen(UserContext userCtx, Map params, String viewAction) throws Exception;

    /** 
     * Called by portal framework to allow component to upgrade or do col-
     * lection of archived/shutdown saved component information, e.g. scheduled 
     * jobs. The component should retrieve previously archived information using 
     * the component key parameter, and should call component persistence 
     * API functions to save the upgraded configuration.
     * 
     * @param componentKey
     */
    public void setComponentKey(long componentKey);
	
	/**
	 * Component view configuration.
	 * @param userCtx
	 * @param params
	 * @return
	 */
	public Map validateConfiguration(UserContext userCtx, Map params) throws Exception;
        
    /** 
     * Notify from the Portal framework
     */
    public void notified();
    
    /**
     * Will be set by the framework to a utility object 
     * interface providing access to portal capabilities.
     * 
     * @param dynamicContentUtil
     */
    public void setDynamicContentUtility(DynamicContentUtility dynamicContentUtil);
}
