/*
 * Holds a named image from one of two sources. A URL locator loads the icon at once, while a
 * stream is read fully into bytes and the icon is built from them on first request. Values order
 * and print by name.
 */
package com.ca.portal.resources.pangaea.model.value;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;

import javax.swing.ImageIcon;

public class ImageValue implements Value, Comparable, Serializable {
  
  private ImageIcon image = null;
  private String name = null;
  private byte[] imageData = null;
  
  /**
   * The name is the text after the last slash; if the locator fails, the whole locator becomes the
   * name and no image is kept.
   */
  public ImageValue(String _locator) {
    try {
      name = _locator.substring(_locator.lastIndexOf("/")+1,_locator.length());
      image = new ImageIcon(new URL(_locator));
    }
    catch (Exception e) {
      // fall back to the whole locator as name, without an image
      name = _locator;
      image = null;
    }
  }
  
  public ImageValue(String _name, InputStream in) throws IOException {
    int read = 0;
    name = _name;
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    byte[] b = new byte[1024];
    // Reads 1024-byte chunks until read returns 0 or less.
    while (0 < (read = in.read(b, 0, b.length))) {
      byteStream.write(b, 0, read);
    }
    imageData = byteStream.toByteArray();
  }
  
  public ImageIcon getImage() {
    if (null == image) {
      image = new ImageIcon(imageData);
    }
    return image;
  }
  
  public void setImageData(byte[] _imageData) {
    imageData = _imageData;
  }
  public byte[] getImageData() {
    return imageData;
  }
  
  public String getName() {
    return name;
  }
  
  public int compareTo(Object o2)
  {
    ImageValue other = (ImageValue) o2;
    return name.compareTo(other.getName());
  }
  
  /**
   * Builds the icon only when there are bytes but no icon yet; otherwise returns the stored icon,
   * which may be null.
   */
  public Object getDisplayValue(boolean visible)
  { return (null == image && null != imageData) ? getImage() : image; }
  
  public int getDisplayType()
  { return TYPE_DATA_VALUE; }
  
  public String getStringDisplayValue()	{
    return name;
  }
  
}
