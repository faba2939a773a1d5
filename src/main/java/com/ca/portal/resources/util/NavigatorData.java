package com.ca.portal.resources.util;

import java.awt.Color;
import java.awt.Font;

/**
 * The user object of a TreeNavigator node: its title, the font and colour it is drawn in, and
 * the link and target frame opened when it is selected.
 */
public class NavigatorData {

    /**
     * Null means the renderer's default font.
     */
    private Font font;

    private Color color;

    private String title;

    private String link;

    private String target;

    /**
     * @param font the font, or null for the renderer's default
     * @param color the text colour
     * @param title the text shown for the node
     * @param link the URL opened on selection, or null
     * @param target the target frame for the link, or null
     */
    public NavigatorData(Font font, Color color, String title, String link, String target) {
        // There are no setters, so a node's data is fixed once built. To change a node, give it a
        // new user object.
        this.font = font;
        this.color = color;
        this.title = title;
        this.link = link;
        this.target = target;
    }

    public Font getFont() {
        return font;
    }

    public Color getColor() {
        return color;
    }

    public String getLink() {
        return link;
    }

    public String getTarget() {
        return target;
    }

    /**
     * Returns the title, which the tree shows as the node's text.
     */
    public String toString() {
        // A null title gives the tree a null text.
        return title;
    }
}
