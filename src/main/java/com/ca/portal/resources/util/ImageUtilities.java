package com.ca.portal.resources.util;

import com.ca.portal.util.Log;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Contains utility methods for loading images.
 */
public class ImageUtilities {
  /** 
   * Returns an Image from the specified image file or null if it
   * couldn't find the resource.  It is checked for loading
   * errors.  The resource is looked up relative to the component's class.
   * 
   * @param filename  Name of the image file to load
   * @param comp      The Component that is loading the image 
   * @return          A loaded Image or null if the image couldn't
   *                  be found.
   */
  public static Image getImage(String filename, Component comp) {
    Image image = null;

    // Get a toolkit
    Toolkit toolkit = Toolkit.getDefaultToolkit();

    // Find the resource through the component's class
    URL url = comp.getClass().getResource(filename);

    try {
      if (url != null) {
        // The resource content is cast to an ImageProducer; if the cast fails, the catch below
        // returns null.
        image = toolkit.createImage((ImageProducer) url.getContent());
      }
      
      if (image != null) {
        trackImage(image, comp);
      } else {
        System.out.println(new StringBuffer().append("Unable to find ").append(filename).toString());
      }
    }
    catch (Exception e) {
      System.out.println(new StringBuffer().append(e).append(" getting resource ").append(filename).toString());
      image = null;
    }
    
    return image;
  }
  
  /**
   * Helper method that waits on a MediaTracker until the image
   * has finished loading
   */
  private static void trackImage(Image image, Component comp) {
    // Blocks until the image has loaded. A load error is only printed, so the caller still
    // receives the image.
    MediaTracker tracker = new MediaTracker(comp);
    tracker.addImage(image, 0);
    
    try {
      tracker.waitForID(0);
      
      if (tracker.isErrorAny()) {
        System.out.println("error loading image");
      }
    }
    catch (InterruptedException ex) {
      Log.log(ex);
    }
  }
  
  /**
   * Helper method to retrieve a rectangular section of the given image
   * using the CropImageFilter
   */
  private static Image getCroppedImage(Image image, int x, int y, int width, int height, Component comp) {
    CropImageFilter imageFilter = new CropImageFilter(x, y, width, height);
    FilteredImageSource filterSource = new FilteredImageSource(image.getSource(), imageFilter);

    // Flushing the source after creating the crop releases the original's pixel data.
    Image croppedImage = comp.createImage(filterSource);
    image.flush();
    trackImage(croppedImage, comp);
    return croppedImage;
  }
  
  /**
   * Gets an ImageIcon from the specified index of a horizontal strip
   * of equally sized icons.
   */
  public static ImageIcon getImageIcon(Image image, int index, int iconWidth, int iconHeight, Component comp) {
    ImageIcon returnValue = null;
    
    try {
      returnValue = new ImageIcon(getCroppedImage(image, index * iconWidth,0, iconWidth, iconHeight, comp));
    }
    catch (Exception e) {
      System.out.println(new StringBuffer().append(e).append(" error creating image icon").toString());
      returnValue = null;
    }
    
    return returnValue; 
  }
}
