/*
 * Lets the shared pane run inside an applet or a standalone frame, since both supply parameters,
 * code base and a menu bar.
 */
package com.ca.portal.resources.base;

/**
 * The base container interface.
 *
 */
public interface BaseContainer{
    public java.awt.Container getContainer();
    public void setJMenuBar(javax.swing.JMenuBar menuBar);
    public String getParameter(String parameterName);
    public java.net.URL getCodeBase();
    public java.net.URL getDocumentBase();
}
