package com.ca.portal.base;

import com.ca.portal.base.properties.Local;
import com.ca.portal.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
Routes requests to an actual service discussion forum implementation (i.e. the
machanics behind posting/retrieving messages from the forum).
*/
public class DiscussionManager {

    public final static boolean DEBUG=false;
    public final static String DEFAULT_IMPL="DEFAULT_IMPL";
    // default implementation for DiscussionService
    private final static String DEFAULT_CLASSNAME="com.ca.portal.base.DiscussionModule";
    /**
     * Registry keyed by discussion ID. Adding under an existing ID replaces the earlier service.
     */
    private final static Map services=new HashMap();


	//inialize the default discussion service
	static {
                
                PortalModule service=null;
		try {
                    // The discussion.service.impl property names the class. When it is absent or
                    // can't be instantiated, DEFAULT_CLASSNAME is used.
                    String implementation=Local.getInstance().get("discussion.service.impl");
                    if(implementation==null)
                        implementation=DEFAULT_CLASSNAME;
			service=(PortalModule)Class.forName(implementation).newInstance();
		} catch(Exception e) {
			// Always have SIMPLE fallback
                    Log.log(e);
                    try { 
			// If the default class also fails, null is registered under DEFAULT_IMPL.
			service=(PortalModule)Class.forName(DEFAULT_CLASSNAME).newInstance();
                        } catch(Exception e1) {Log.log(e1);}
		}
		addDiscussionService(DEFAULT_IMPL,service);
        }

    // prevent intantiation
    private DiscussionManager() {}

	/** registers a discussion service under the given ID */
    public static void addDiscussionService(String discussionID, PortalModule service) {
        services.put(discussionID, service);
    }

    public static PortalModule getDiscussionService(String discussionID) {
	// Returns null for an unknown ID.
	PortalModule service = (PortalModule)services.get(discussionID);
	return service;
    }

}
