/*
 * String constants for explorer request parameters and action values. Most of the values are the
 * constant's name in lower case; SHOWPATH is the exception and maps to "path". The class holds
 * only these constants and no behaviour.
 */
package com.ca.portal.base.explorer;

/**
 * ExplorerActions
 *
 */
public class ExplorerActions
{
    public static final String ACTION = "action";
    public static final String BASEBOTTOMLEFT = "basebottomleft";
    public static final String BASERIGHT = "baseright";
    public static final String BASETOPLEFT = "basetopleft";
    public static final String BOTTOM = "bottom";
    public static final String BOTTOMLEFT = "bottomleft";
    public static final String DELETE = "delete";
    public static final String DRAGDROPTREE = "dragdroptree";
    public static final String DRAGDROPTREEBOTTOM = "dragdroptreebottom";
    public static final String FOLDERTABS = "foldertabs";
    public static final String LEFT = "left";
    public static final String LISTCHANNELSRIGHT = "listchannelsright";
    public static final String LISTFOLDER = "listfolder";
    public static final String LOCATION = "location";
    public static final String MOVE = "move";
    public static final String OBJECTID = "objectid";
    public static final String PASTE = "paste";
    public static final String RIGHT = "right";
    public static final String SERVEFILE = "servefile";
    public static final String SHORTCUT = "shortcut";
    public static final String SHOWMODE = "showmode";
    /**
     * Note the mismatch: the constant is named SHOWPATH, but its value is "path".
     */
    public static final String SHOWPATH = "path";
    public static final String SHOWPROPERTY = "showproperty";
    public static final String SHOWTREE = "showtree";
    public static final String SIMPLEFOLDER = "simplefolder";
    public static final String SIMPLEFOLDEROPTIONS = "simplefolderoptions";
    public static final String SORT = "sort";
    public static final String TOP = "top";
    public static final String TOPLEFT = "topleft";
    public static final String ZIP = "zip";
    public static final String ASSIGNMODE = "assignmode";
    public static final String AUTHORITY = "authority";

    /**
     * The constants from here down relate to channels and the tree container.
     */
    public static final String CHANNELCONTENT = "channelcontent";
    public static final String CHANNELTARGET = "channeltarget";
    /**
     * The constant name is spelled EXPANDCHANEL, while its value is "expandchannel"; both must be
     * used exactly as written.
     */
    public static final String EXPANDCHANEL = "expandchannel";
    public static final String IFRAME = "iframe";
    public static final String LISTCHANNELS = "listchannels";
    public static final String SHOWCHANNELMENU = "showchannelmenu";
    public static final String TREEPARENTDIV = "treeparentdiv";
} //class ExplorerActions
