package com.ca.portal.base.util;

import com.ca.portal.base.properties.Local;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * Holds the portal version information.
 */
public class Version {
    /***************************************************************
     * CONSTRUCTOR.  This class is static, and never instantiated
     */
    private Version() { }
 
    // This is the core version information
	public static final String VERSION = "4.51";
    /**
     * This value is kept in step with VERSION by hand; nothing derives one from the other.
     */
    public static final float VERSION_FLOAT = 4.51F;
	public static final String BUILD = "20030603_00";
    public static final String EXPIRES = null;

    // This holds the 'display' version
    public static String DISPLAY_VERSION;
	static {
        
		// set display version
        String display = Local.getInstance().get("display.version");           // additional display version information [null is the default]
        // With display.version set to "Beta", DISPLAY_VERSION is "Beta (4.51, 20030603_00)". A
        // missing or blank value gives just "4.51, 20030603_00".
        String portalversion = VERSION + ", " + BUILD;                   // the portal version information

        // set the DISPLAY_VERSION string
		if(display != null && display.trim().length() > 0)
			DISPLAY_VERSION = display + " (" + portalversion + ")";
		else
			DISPLAY_VERSION = portalversion;
	}
    

    /**************************************************************
	 *  Return complete version information
	 * 
	 * @return    Version information
	 */
	public static String getVersionInformation() { 
		return (DISPLAY_VERSION);
	}

    
    
    /**************************************************************
	 *  Return complete version information as a float
	 * 
	 * @return    Version information
	 */
	public static float getVersionAsFloat() {
		return (VERSION_FLOAT);
	}


    /**************************************************************
	 *  Write the version information to a physical file, keeping
	 *  the first two lines of an existing file
	 */
  static public void writeVersion(){
    try {
      // The portal.dir value is joined with no separator, so it must end with one.
      File versionFile = new File(System.getProperty("portal.dir")+"version.txt");
      String firstLine = null;
      String secondLine = null;

      if ( versionFile.exists() ) {
        BufferedReader fr = new BufferedReader( new FileReader(versionFile )) ;

        firstLine = fr.readLine();
        secondLine = fr.readLine();

        fr.close();

        // The old file is removed before rewriting. Only its first two lines survive, and only if
        // both exist.
        versionFile.delete();
      }

      BufferedWriter bw = new BufferedWriter( new FileWriter( versionFile ));

      // A file with a single line loses that line, because both lines are needed to keep either.
      if ( firstLine != null && secondLine != null ) {
        bw.write( firstLine );
        bw.write( "\n" );
        bw.write( secondLine );
        bw.write( "\n" );
      }

      // The version line is written without a trailing newline.
      bw.write( getVersionInformation() );
      bw.close();
    }
    catch (Exception e){
        //this is intentionally empty
    }
  }

    
    
    /***************************************************************
     *   Run as a standalone thing to display info
     *   @param args   Command line parameters (ignored)
     */
  static public void main( String args[])
  {
	System.out.println();
	System.out.println("VERSION "+getVersionInformation());
	System.out.println();
  }


}
