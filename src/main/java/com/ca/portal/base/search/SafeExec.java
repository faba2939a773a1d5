package com.ca.portal.base.search;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.TranslatorController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Runs an external search engine command in its own thread.
 * Its job is to prevent the command from "hanging up the service" by
 * detaching it from the execution thread, checking to see if it takes too long
 * to execute and killing it
 */
public class SafeExec extends Thread {

  /**
   * Created on the first output line containing "Document", so it stays null when no such line
   * appears, and getSkipQueue then returns null.
   */
  private ArrayList skipQueue = null;
  private Process process;
  private String command;
  private String[] envList;
  private StringBuffer searchOutput=new StringBuffer();
  /**
   * Reset on start and on every character read, so the 30 second limit measures silence rather
   * than total run time.
   */
  private long lastTime;
  /**
   * Written by the run thread and polled by getSkipQueue from another thread without
   * synchronization.
   */
  private int state;

  private final int STARTING = 0;
  private final int EXECUTE  = 1;
  private final int FINISHING= 2;
  private final int DONE     = 3;
  private final int IOEXCEPTION = 4;

  private String ioException;

  private static final Runtime runtime = Runtime.getRuntime();

  SafeExec( String commandLine, String[] environment ) {
    command = commandLine;
    envList = environment;
    lastTime = System.currentTimeMillis();
  }

  public void run(){
    lastTime = System.currentTimeMillis();
    state = STARTING;
    try {
      // Any exception other than IOException, including a runtime one, ends the thread without
      // setting DONE or IOEXCEPTION, so a caller polling in FINISHING would wait forever.
      process = runtime.exec( command, envList );
      if ( GlobalData.debugMod( 16 ) ) Log.log( command );
      state = EXECUTE;
      InputStreamReader isr = new InputStreamReader( process.getInputStream() );
      int read;
      // Only standard output is read; the error stream is left unread.
      while ( (read=isr.read()) != -1 ) {
        searchOutput.append( (char)read );
        lastTime = System.currentTimeMillis();
      }
      isr.close();
    } catch ( IOException e ) {
      ioException = e.getMessage();
      state = IOEXCEPTION;
      return;
    }
    state = FINISHING;

    int idx  = -1;
    int cParen=-1;
    int fs = -1;
    BufferedReader br = new BufferedReader( new StringReader(searchOutput.toString()) );
    String s, fsStr = "/";  // file separator
    try {
      while ( (s=br.readLine()) != null )
        if ( (idx=s.indexOf("Document")) > -1 ) {
          if ( skipQueue == null ) skipQueue = new ArrayList();
          // need the key
          if ( (cParen=s.indexOf(")")) > -1 ) {
            // the key sits between the last file separator of the line and the cParen
            fs = s.lastIndexOf( fsStr );
            Log.log( TranslatorController.getInstance().getDefaultTranslator().translate( "Looking for last FS: {0}", new String[] {fsStr} ) );
            if ( fs > -1 ) {
              try {
                // The key is the text after the last "/" up to the first ")"; a non-numeric or
                // misplaced key is logged and the line is skipped.
                long docKey = Long.parseLong( s.substring( fs+1, cParen ) );
                Document doc = DocumentDbAdapter.getDocument( docKey );
                if ( GlobalData.debugMod( 16 ) ) Log.log( "Adding " + doc + " to skip queue" );
                skipQueue.add( doc );
              } catch ( PortalException e ) {
                Log.log( e );
              } catch ( NumberFormatException e ) {
                Log.log( e );
              } catch ( StringIndexOutOfBoundsException e ) {
                Log.log( e );
              }
            }
          }
        }
      br.close();
    } catch ( IOException ignore ) {}
    if ( GlobalData.debugMod( 16 ) ) Log.log( searchOutput );
    state = DONE;
    return;
  }

  // This method will BLOCK until the search engine completes
  // --and returns the skip queue, or throws if the command stalls for over 30 seconds
  public ArrayList getSkipQueue() throws RuntimeException, IOException {
    // Polls every 100 ms; no time limit applies once state reaches FINISHING.
    while ( state != DONE ) {

      if ( state == IOEXCEPTION )
        throw new IOException( ioException );

      // Covers exec itself stalling for over 30 seconds before a process exists.
      if ( state == STARTING )
        if ( (System.currentTimeMillis() - lastTime) > 30000 )
          { if ( process != null ) process.destroy(); throw new RuntimeException(); }

      if ( state == EXECUTE )
        if ( (System.currentTimeMillis() - lastTime) > 30000 )
          { if ( process != null ) process.destroy(); throw new RuntimeException(); }

      try { Thread.sleep(100);} catch ( InterruptedException ignore ) {}
    }
    return skipQueue;
  }
}
