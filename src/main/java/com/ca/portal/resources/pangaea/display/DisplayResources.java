package com.ca.portal.resources.pangaea.display;

import com.ca.portal.resources.util.ImageUtilities;

import java.awt.Component;
import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * Resources used by the display classes.
 */
public class DisplayResources {
    /** Axis image buttons */
    public static final int IMAGE_AXIS_COLUMN = 0;
    public static final int IMAGE_AXIS_ROW = 1;
    public static final int IMAGE_AXIS_Y = 2;
    public static final int IMAGE_AXIS_WIDTH = 16;
    public static final int IMAGE_AXIS_HEIGHT = 16;

    /** Object image buttons */
    public static final int IMAGE_OBJECT_DIMENSION = 0;
    public static final int IMAGE_OBJECT_MEASURE = 1;
    public static final int IMAGE_OBJECT_WIDTH = 12;
    public static final int IMAGE_OBJECT_HEIGHT = 12;

    /**
     * Internal axis image.
     */
    private static Image axisImage = null;

    /**
     * Internal object image.
     */
    private static Image objectImage = null;

    /**
     * Axis image icon loading method.
     *
     */
    private static Image getAxisImage(final Component c) {
        // Loaded once and shared by all callers. If loading yields null, the next call tries
        // again.
        if (axisImage == null) {
            // set the String for the file name containing the images
            axisImage =
                    ImageUtilities.getImage("images/axis.gif", c); // NOI18N
        }
        return axisImage;
    }

    /**
     * Object image icon loading method.
     *
     */
    private static Image getObjectImage(final Component c) {
        if (objectImage == null) {
            // set the String for the file name containing the images
            objectImage =
                    ImageUtilities.getImage("images/objects.gif", c); // NOI18N
        }
        return objectImage;
    }

    /**
     * Gets an image icon from the internal axis image.
     *
     */
    public static ImageIcon getAxisImageIcon(
            final int index,
            final Component c
            ) {
        // Null when the image could not be loaded.
        ImageIcon ret = null;
        Image image = getAxisImage(c);

        if (image != null) {
            // Cuts the 16x16 tile at index out of the strip; index is one of the IMAGE_AXIS_*
            // values.
            ret = ImageUtilities.getImageIcon(
                image,
                index,
                IMAGE_AXIS_WIDTH,
                IMAGE_AXIS_HEIGHT,
                c);
        }
        return ret;
    }

    /**
     * Gets an image icon from the internal object image.
     *
     */
    public static ImageIcon getObjectImageIcon(
            final int index,
            final Component c
            ) {
        ImageIcon ret = null;
        Image image = getObjectImage(c);

        if (image != null) {
            // Cuts the 12x12 tile at index; index is one of the IMAGE_OBJECT_* values.
            ret = ImageUtilities.getImageIcon(
                image,
                index,
                IMAGE_OBJECT_WIDTH,
                IMAGE_OBJECT_HEIGHT,
                c);
        }
        return ret;
    }
}

// End DisplayResources.java
