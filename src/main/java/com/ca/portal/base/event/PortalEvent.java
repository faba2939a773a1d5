/*
 * A serializable event message: an integer type code chosen from the constants below, plus an
 * optional serializable payload. Instances are built with one of three constructors and are
 * read-only after that, since there are getters but no setters.
 */
package com.ca.portal.base.event;

import java.io.Serializable;

/**
 * PortalEvent
 * 
 */
public class PortalEvent implements Serializable
{
    /**
     * Stays TYPE_UNASSIGNED (-1) when the no-argument constructor is used.
     */
    private int type = TYPE_UNASSIGNED;

    /**
     * Optional payload; it stays null unless the two-argument constructor supplies it.
     */
    private Serializable info = null;

    /**
     * The codes run from -1 to 16 with no gaps; getType returns one of them, or whatever int the
     * caller passed in.
     */
    public static final int TYPE_UNASSIGNED = -1;
    public static final int TYPE_USER_CHANGED = 0;
    public static final int TYPE_SESSION_INVALIDATED = 1;
    public static final int TYPE_DOCUMENT_CHANGED = 2;
    public static final int TYPE_DOCUMENT_DELETED = 3;
    public static final int TYPE_USER_DELETED = 4;
    public static final int TYPE_FOLDER_CHANGED = 5;
    public static final int TYPE_GROUP_DELETED = 6;
    public static final int TYPE_TEMPLATE_UPDATE = 7;
    public static final int TYPE_START_DRE = 8;
    public static final int TYPE_UPDATE_SECURITY_CFG = 9;
    public static final int TYPE_UPDATE_PROXY = 10;
    public static final int TYPE_CATEGORIZE_DOC = 11;
    public static final int TYPE_CATEGORIZE_ALL = 12;
    public static final int TYPE_HOME_FOLDER_UPDATE = 13;
    public static final int TYPE_CATEGORIZE_MULTIPLE_DOCS = 14;
    public static final int TYPE_HOME_FOLDER_DELETE = 15;
    public static final int TYPE_HOME_FOLDER_BULK_INSERT = 16;
    
    /**
     * Constructor
     */
    public PortalEvent()
    {
        
    } //Constructor
    
    /**
     * Constructor
     * @param type int
     */
    public PortalEvent(int type)
    {
        this.type = type;
    } //Constructor
    
    /**
     * Constructor
     * @param type int
     * @param info Serializable
     */
    public PortalEvent(int type, Serializable info)
    {
        this.type = type;
        this.info = info;
    } //Constructor
    
    public int getType()
    {
        return type;
    } //getType
    
    /**
     * Return optional Serializable object associated with event
     * @return Serializable
     */
    public Serializable getInfo()
    {
        return info;
    } //getInfo
    
    public String toString()
    {
        // Only the numeric code is shown and the payload is left out, so an event of type 3 prints
        // as "PortalEvent: 3".
        return "" + "PortalEvent: " + type;
    } //toString
} //class PortalEvent
