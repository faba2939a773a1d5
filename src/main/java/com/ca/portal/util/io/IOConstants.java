package com.ca.portal.util.io;

/**
* Constants that are used by many of the IO utility classes.
*
*/
public class IOConstants {

  /**
  * The size of the byte array buffers used to store input data in 
  * the {@link DataPump} and other I/O utilities.
  */
  public static int BYTE_BUFFER_SIZE = 4096;

  /**
  * The size of the char array buffers used to store input data in 
  * the {@link DataPump} and other I/O utilities.
  */
  public static int CHAR_BUFFER_SIZE = 2048;

  /**
  * The size of the byte array buffer that may be used to encode base64 data.
  */
  public static int BASE64_BYTE_BUFFER_SIZE = (3 * 1365);

  /**
  * The size of the char array buffer that may be used to encode base64 data.
  */
  public static int BASE64_CHAR_BUFFER_SIZE = (4 * 1024);

} // END IOConstants.java
