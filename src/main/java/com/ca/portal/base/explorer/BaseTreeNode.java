/*
 * A single row in the flattened explorer tree: a document, the key path of its parent folder, its
 * depth, and whether it is expanded. BaseTree creates these rows, and the only state that changes
 * afterwards is the expanded flag.
 */
package com.ca.portal.base.explorer;

import com.ca.portal.base.object.Document;

/**
 * BaseTreeNode
 * 
 */
public class BaseTreeNode
{
    private boolean expanded = false;
    private Document document = null;
    private int index = -1;
    private String path = null;

    /**
     * Constructor
     * @param document Document
     * @param path String
     * @param index int
     * @param expanded boolean
     */
    public BaseTreeNode(Document document, String path, int index, boolean expanded)
    {
        this.document = document;
        this.path = path;
        this.index = index;
        this.expanded = expanded;

    } //Constructor

    public Document getDocument()
    {
        return document;
    } //getDocument

    public String getPath()
    {
        return path;
    } //getPath
    
    public int getIndex()
    {
        return index;
    } //getIndex
    
    public boolean isExpanded()
    {
        return expanded;
    } //isExpanded

    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    } //setExpanded
    
    /**
     * Indents by four spaces per depth level, then adds "-" if expanded or "+" if not, then the
     * path followed by the name. Depth 2, expanded, with path "/5/12/" and name "Docs" prints as
     * eight spaces then "-[/5/12/Docs]".
     */
    public String toString()
    {
        String value = "";
        
        for (int i = 0; i < index; i++)
        {
            value += "    ";
        }
        
        value += expanded ? "-" : "+";
        
        value += "[" + path + document.getObjectName() + "]";
        
        return value;
    } //toString    
} //class BaseTreeNode
