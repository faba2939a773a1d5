/*
 * Keeps the automatic-category settings from taxonomy.properties and, when the scheduler fires or
 * schedule() asks for an immediate run, fills each configured channel with shortcuts to search
 * results. schedule() loads the file, turns the hour interval into milliseconds and registers or
 * unregisters this object with the global scheduler. notified() and the one-shot TaxonomyTask both
 * call populateChannels(), which needs the Autonomy search engine, works under a temporary admin
 * session and writes the property file back at the end. Search hits that have no portal object
 * become new link documents through saveSpiderLink() before being added to a channel.
 */
package com.ca.portal.base.properties;

import com.ca.portal.base.ExplorerModule;
import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.SearchModule;
import com.ca.portal.base.SessionManager;
import com.ca.portal.base.concurrency.RunnableTaskManager;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.User;
import com.ca.portal.base.record.DocumentRec;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.schedule.ScheduleEventListener;
import com.ca.portal.base.search.AutonomySearchEngine;
import com.ca.portal.base.search.AutonomySearchQueryDisplay;
import com.ca.portal.base.search.SearchEngine;
import com.ca.portal.base.struct.SearchQueryDisplay;
import com.ca.portal.base.util.DocumentUtility;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.resources.util.PropFile;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;

public class Taxonomy
extends PropFile 
implements ScheduleEventListener {

  public static final String	    SHORTCUT_COUNT   = "shortcut.count";
  public static final String	    SCHEDULE_INTERVAL  = "schedule.interval";
  public static final String	    DELETE_EXISTING_SHORTCUTS = "delete.existing.shortcuts";
  public static final String		CHANNELPREFIX    = "channel.key.";
  public static final String      SPIDER_LINK_DIRECTORY_KEY = "spider.link.directory.key";
  public static final String      SPIDER_EXPIRE_INTERVAL = "spider.expire.interval";

  public static final int         DEFAULT_SHORTCUT_COUNT = 20;
  public static final int         DEFAULT_SCHEDULE_INTERVAL = 0;
  public static final int         DEFAULT_SPIDERLINKDIR = -1;
  public static final int         DEFAULT_SPIDEREXPIRE = -1;

  /**
   * interval is in milliseconds; startTime and lastTimeFired are reset to -1 by schedule(), and
   * the scheduler writes lastTimeFired back through setLastTimeFired.
   */
  private long interval, startTime, lastTimeFired;
  private boolean repeat;

  /**
   * Static, so the flag is shared by every Taxonomy object and only changes through setBusy.
   */
  private static boolean busy;

  /**
   * Built when the class loads; the settings are read later, when schedule() calls load().
   */
  public static Taxonomy instance = new Taxonomy();

  /** 
   * Constructs a Taxonomy object.
   */
  private Taxonomy() {
    // The directory property is joined to the file name with no separator, so portal.prop.dir must
    // end with one.
    super( System.getProperty("portal.prop.dir") + "taxonomy.properties" );
  }

  public static Taxonomy getInstance()
  {
    return instance;
  }

  public void schedule() {
    try {
      load();
      try {
        // Hours to milliseconds, e.g. "2" gives 2 * 60 * 60 * 1000 = 7,200,000; the 60L makes the
        // product a long, so large hour counts do not overflow int.
        interval = Integer.parseInt(get(SCHEDULE_INTERVAL)) * 60L * 60 * 1000;
      } catch(NumberFormatException nfe) {
        // A non-numeric setting becomes 0, which is not negative and so leads to the add-listener
        // branch below.
        interval = 0;
      }
      repeat = true;
      startTime = -1;
      lastTimeFired = -1;

      // A negative interval asks for a single run now instead of a repeating schedule.
      if ( interval < 0 ) {
	      //Run the task immediately and don't request future runs.
        Runnable runTask = new TaxonomyTask();
	      RunnableTaskManager.run( runTask );
        set( SCHEDULE_INTERVAL, String.valueOf( DEFAULT_SCHEDULE_INTERVAL ), true );
        try {
          save();
        } catch ( Exception e ) {
          Log.log( e );
        }
      }

      // Because interval is still negative after an immediate run, the object is taken off the
      // scheduler rather than kept on it.
      if ( interval < 0 )
        GlobalData.getScheduler().removeScheduleEventListener( this );
      else
        GlobalData.getScheduler().addScheduleEventListener( this );
    } catch ( Exception e ) {
      Log.log( e );
    }
  }

  public boolean readyToBeScheduled() {
    return false;
  }

  public long getInterval() {
    return interval;
  }

  public boolean getRepeat() {
    return repeat;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getLastTimeFired() {
    return lastTimeFired;
  }

  public void setLastTimeFired(long ltf) {
    lastTimeFired = ltf;
  }

  /**
   * Scheduler callback; each firing repopulates every channel.
   */
  public void notified() {
    populateChannels();
  }

  /**
   * Returns the part after the prefix, e.g. "channel.key.1234" gives "1234", which
   * populateChannels compares with channel object keys as strings.
   */
  private ArrayList getChannelKeys() {
    Properties p = getProperties();
    Enumeration keys = p.keys();
    ArrayList list = new ArrayList();
    while ( keys.hasMoreElements() ) {
      String key = (String)keys.nextElement();
      if ( key.startsWith( CHANNELPREFIX ) )
        list.add( key.substring( CHANNELPREFIX.length() ) );
    }//end while
    return list;
  }

  /**
   * Calls the search engine for each channel's query and adds all found
   * documents that are NOT already in the given channel. 
  */
  public void populateChannels() {
    // Only the literal value "true", in any case, turns on deletion of existing shortcuts.
    boolean deleteShortcuts = get(DELETE_EXISTING_SHORTCUTS).equalsIgnoreCase("true");
    SearchEngine se = SearchModule.getSearchEngine();
    AutonomySearchEngine sse = null;
    // The rest needs Autonomy-specific calls (getResultsForQuery, removeDreReference); any other
    // engine only gets a log entry.
    if(se instanceof AutonomySearchEngine) {
      sse = (AutonomySearchEngine)se;
      ArrayList list = getChannelKeys();
      User system = null;
      PortalSession ps = null;
      try
      {
        // One admin session is used for every search, add and link save in this run and is
        // invalidated after the properties are saved.
        system = UserDbAdapter.getUser(ObjectRec.ADMIN_USER_KEY);
        ps = SessionManager.createSession(system, Local.getInstance().get("host.locale"), -1,
            "Categories", null);
      }
      catch(Exception e)
      {
        Log.log(e);
      }
      Document[] allchannels = null;
      try {
        allchannels = DocumentDbAdapter.getDocuments("portal/channel");
      } catch(Exception e) {
        Log.log(e);
      }
      // Holds the keys of real, non-shortcut channel documents as strings, so they can be matched
      // against the configured keys from getChannelKeys.
      TreeSet channels = new TreeSet();
      for(int i=0; i < allchannels.length; i++) {
        if (!allchannels[i].isShortcut() ) {
          channels.add(String.valueOf(allchannels[i].getObjectKey()));
        }//end if
      }//end for

      // shortcut.count limits how many results each channel query may return.
      int resultCount = Integer.parseInt(get(SHORTCUT_COUNT));
      String linkfolderuri = "";
      boolean saveslinks = false;
      long linkfolderkey;
      try {
        // A negative key turns off link saving; a key is used only when it names an existing
        // folder, whose path later prefixes each link.
        linkfolderkey = Long.parseLong(get(SPIDER_LINK_DIRECTORY_KEY));
        if (linkfolderkey < 0) {
          saveslinks = false;
        } else {
          Document linkfolder = DocumentDbAdapter.getDocument(linkfolderkey);
          if (linkfolder != null && linkfolder.isFolder()) {
            saveslinks = true;
            linkfolderuri = DocumentDbAdapter.getDocument(linkfolderkey).getPortalPathAsURI();
          } else {
            saveslinks = false;
          }
        }
      } catch (Exception e) {
        Log.log("link folder key is invalid");
        saveslinks = false;
        // A key that does not parse is reset to -1 and written back by the set call below, so the
        // saved file holds a numeric value.
        linkfolderkey = -1;
      }
      set(SPIDER_LINK_DIRECTORY_KEY,String.valueOf(linkfolderkey),true);
      Iterator keys = list.iterator();
      Document[] children;
      while ( keys.hasNext() ) {
        String objectKey = (String)keys.next();
        // Configured keys that match no real channel are dropped from the properties at the else
        // branch, and the save below persists that.
        if ( channels.contains( objectKey ) ) {
          // childKeys collects the targets of the channel's existing shortcuts plus any added in
          // this run, so each document is added to the channel at most once.
          TreeSet childKeys = new TreeSet();
          boolean addedkeys = false;
          try {
            children = DocumentDbAdapter.getChildDocuments(Long.parseLong(objectKey));
            for (int i=0; i< children.length; i++) {
              // With deletion on, old shortcuts are removed and not recorded, so every matching
              // result is added again.
              if (deleteShortcuts && children[i].isShortcut()) {
                  DocumentDbAdapter.delete(children[i],ObjectRec.ADMIN_USER_KEY);
              } else if (children[i].isShortcut()) {
                DocumentRec d = children[i].getDocumentRec();
                childKeys.add(String.valueOf(d.getShortcut()));
              }
            }
          } catch (Exception e) {
            Log.log(e);
          }

          String queryString = get( CHANNELPREFIX + objectKey );

          SearchQueryDisplay[] results = sse.getResultsForQuery(system,ps,queryString,resultCount);

          for (int i = 0; i < results.length; i++) {
            try {
              // An object key and type of -1 mark a hit with no portal document; it is handled
              // only when a link folder is set.
              if(results[i].getObjectKey()==-1 && results[i].getObjectType()==-1) {
                if (saveslinks) {
                  String ref = results[i].getDocHREF();
                  Document linkdoc = null;
                  //check first to determine if the spider link previously been found.
                  try {
                    if (linkfolderuri != null && ref != null) {
                      // A link saved by an earlier run is found by the folder path plus the hit's
                      // reference, which matches the relative URI that saveSpiderLink assigns.
                      linkdoc = DocumentDbAdapter.getDocument(linkfolderuri + ref);
                    }
                  }catch (Exception e) {
                    //do nothing..linkdoc is null
                  }

                  if ( linkdoc == null ) {
                    String title = results[i].getDocTitle();
                    // A blank title falls back to the reference, so the new document still gets a
                    // name.
                    if (title.trim().length()==0){
                      title = ref;
                    }
                    long savedLink = saveSpiderLink(ps.getId(),ref,title, results[i].getSummary(),linkfolderkey);
                    ExplorerModule.addDocumentToChannels(objectKey,savedLink,system,ps);
                    try {
                      Document link = DocumentDbAdapter.getDocument(savedLink);
                      childKeys.add(String.valueOf(link.getObjectKey()));
                      addedkeys = true;
                    } catch(Exception e) {}
                    // After the link is saved, its reference is passed to removeDreReference on
                    // the search engine.
                    if(results[i] instanceof AutonomySearchQueryDisplay) {
                      String drereference = ((AutonomySearchQueryDisplay)results[i]).getDreReference();
                      sse.removeDreReference(drereference);
                    }
                  } else {
                    if (!childKeys.contains(String.valueOf(linkdoc.getObjectKey()))) {
                      ExplorerModule.addDocumentToChannels(objectKey,linkdoc.getObjectKey(),system,ps);
                      childKeys.add(String.valueOf(linkdoc.getObjectKey()));
                      addedkeys = true;
                    }
                  }
                }
              } else if (!objectKey.equals(String.valueOf(results[i].getObjectKey()))){
                if (!childKeys.contains(String.valueOf(results[i].getObjectKey()))) {
                  ExplorerModule.addDocumentToChannels(objectKey,results[i].getObjectKey(),system,ps);
                  childKeys.add(String.valueOf(results[i].getObjectKey()));
                  addedkeys = true;
                }
              }
            } catch(Exception e){
              Log.log(e);
            }
          }//end for
          Document currentChannel = null;
          try {
            currentChannel = DocumentDbAdapter.getDocument(objectKey);
          } catch(Exception e) {
            Log.log(e);
          }
          // Update mail goes out only when this run added at least one document and the channel
          // could be reloaded.
          if ( addedkeys && currentChannel != null) {
            MiscUtils.fireEmailDocumentUpdate( currentChannel, 0 );
          }
        } else {
          remove( CHANNELPREFIX + objectKey );                
        }//end else
      }//end while
      try {
        save();
      }
      catch ( Exception e ) {
        Log.log( e );
      }
      SessionManager.invalidate( ps.getId() );
    }
    else {
      Log.log("Invalid Search Engine for Categories");
    }//end if
  }

  /**
   * Creates a text/html document in the link folder for a search hit and returns its object key,
   * or -1 when the folder key is negative or the lookup or save throws.
   */
  private long saveSpiderLink(String sessionStr,String url, String title, String summary,long linkfolderkey) {
    PortalSession ps = SessionManager.getSession( sessionStr );
    User user = ps.getUser();
    ps.getTranslator();
    if(linkfolderkey < 0) {
      return -1;
    }
    Document home = null;
    Document doc = null;
    try {
      home = DocumentDbAdapter.getDocument(linkfolderkey);
    if (home == null) {
      Log.log("Invalid Automatic Categories Link folder. Portal cannot import this content.");
      linkfolderkey = -1;
    }
    } catch (Exception e) {
        Log.log(e);
        return -1;
    }

    // Expiry is in minutes since the epoch: an interval of 7 days adds 7 * 60 * 24 = 10080
    // minutes, and an interval of zero or less, or an unreadable one, gives 0, so no expiry is
    // set.
    long expire = (System.currentTimeMillis()/(1000*60));
    try{
      long expireinterval = Long.parseLong(get(SPIDER_EXPIRE_INTERVAL));
      if (expireinterval > 0) {
        //convert to minutes
        expire += (expireinterval*60*24);
      } else {
        expire = 0;
      }
    } catch (Exception e){
      expire = 0;
    }

    try {
      SearchEngine se = SearchModule.getSearchEngine();
      if(se instanceof AutonomySearchEngine) {
          summary = ((AutonomySearchEngine)se).removeHighlight(summary);
          title = ((AutonomySearchEngine)se).removeHighlight(title);
      }
      doc = DocumentDbAdapter.getNewDefaultedDocument();
      // The name and file name are made unique inside the link folder, starting from the hit's
      // title and URL.
      String uniqueName = MiscUtils.getFirstAvailableObjectname(title, -1, linkfolderkey);
      doc.getObjectRec().setObjectName(uniqueName);
      doc.getObjectRec().setCreator(user.getObjectKey());
      doc.getObjectRec().setCreateDate(System.currentTimeMillis()/1000);
      doc.getObjectRec().setLastModifiedDateTime(System.currentTimeMillis()/1000);
      doc.getObjectRec().setLastModifiedBy(user.getObjectKey());
      doc.getObjectRec().setOwnerKey(user.getObjectKey());
      doc.getObjectRec().setDescription(summary);
      //set expiration if applicable
      if (expire != 0) {
        doc.getDocumentRec().setExpires(expire);
      }

      //documentRec
      String uniqueFileName = DocumentUtility.getFirstAvailableFilename(url, linkfolderkey);
      doc.getDocumentRec().setFileName(uniqueFileName);
      doc.getDocumentRec().setLocation(linkfolderkey);
      doc.getDocumentRec().setServerKey(Local.getServer().getServerKey());
      doc.getDocumentRec().setMimeType("text/html");

      // Folder path plus URL, the same string populateChannels looks up to detect a link saved
      // earlier.
      String relativeURI = home.getPortalPathAsURI() + url;
      doc.getDocumentRec().setRelativeURI(relativeURI);

      //relationshipRec
      doc.getRelationshipRec().setParentKey(linkfolderkey);
      doc.getRelationshipRec().setRelationshipType(1);
      doc.getRelationshipRec().setSortOrder(0);

      DocumentDbAdapter.saveDocument(doc, user.getObjectKey());
    }
    catch (Exception e) {
      Log.log(e);
      return -1;
    }
    
    // Reached only after saveDocument returns; the caller adds this key to the channel.
    return doc.getObjectKey();
  }

  /**
   * Label shown for this scheduled event, translated for the given locale.
   */
  public String describeScheduledEvent(Locale locale) {
    Translator translator = TranslatorController.getInstance().getTranslatorForLocale(locale);
    return translator.translate("Automatic Categories Tasks");
  }

  /**
   * Runs populateChannels on the singleton, not on the enclosing object; schedule() hands it to
   * RunnableTaskManager for the one-shot run.
   */
  class TaxonomyTask implements Runnable {
    public void run() {
      Taxonomy.getInstance().populateChannels();
    }
  }

  public void setBusy(boolean value){
    busy = value;
  }

  public boolean getBusy(){
    return busy;
  }
}
