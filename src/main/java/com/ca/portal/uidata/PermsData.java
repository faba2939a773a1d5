/*
 * Turns an object's permission bits into indexes for view and modify choice lists. The Locale
 * constructor fills three parallel arrays: allowed view values, allowed modify values and
 * translated labels. setObjectPerms then finds the slot that matches. Only that constructor builds
 * the arrays, so calling setObjectPerms on an instance made with the no-argument constructor
 * throws NullPointerException.
 */
package com.ca.portal.uidata;

import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;

import java.util.Locale;

public class PermsData {

    boolean canWrite = false;
    public static String NAME = "PermsData";

    private Locale locale;

    private Translator tr = null;
    private int objectPerms = 0;
    private int viewPerms = 0;
    private int modPerms = 0;
    private int viewPermsIndex = 0;
    private int modPermsIndex = 0;
    private static final String ViewPublic = "292";
    private static final String ViewGroup = "288";
    private static final String ViewPersonal = "256";
    private static final String ModPublic = "146";
    private static final String ModGroup = "144";
    private static final String ModPersonal = "128";


    /**
     * These are static, so each Locale construction overwrites the labels for all instances.
     * permValuesArray keeps the strings that were current when it was built.
     */
    private static String PUBLIC = null;
    private static String WORKGROUP = null;
    private static String PERSONAL = null;

    public String[] viewPermsArray = null;
    public String[] modPermsArray = null;
    public String[] permValuesArray = null;

    public PermsData() {
    }

    public PermsData(Locale loc) {
            locale = loc;
            tr = TranslatorController.getInstance().getTranslatorForLocale(locale);
            PUBLIC = tr.translate("Public");
            WORKGROUP = tr.translate("Workgroup");
            PERSONAL = tr.translate("Personal");
            
            // Position i in each of the three arrays pairs a view value, a modify value and a
            // label, in the order public, group, personal.
            viewPermsArray = new String[3];
            viewPermsArray[0] = ViewPublic;
            viewPermsArray[1] = ViewGroup;
            viewPermsArray[2] = ViewPersonal;

            modPermsArray = new String[3];
            modPermsArray[0] = ModPublic;
            modPermsArray[1] = ModGroup;
            modPermsArray[2] = ModPersonal;

            permValuesArray = new String[3];
            permValuesArray[0] = PUBLIC;
            permValuesArray[1] = WORKGROUP;
            permValuesArray[2] = PERSONAL;
    }

    public void setCanWrite(boolean write) {
	canWrite = write;
    }

    public boolean getCanWrite() {
	return canWrite;
    }

    public Locale getLocale() {
        return locale;
    }

    //Sets the object permissions
    public void setObjectPerms(int perms) {
      objectPerms = perms;
      // The masked read bits and write bits are summed separately, giving one number for viewing
      // and one for modifying.
      viewPerms = (perms & ObjectRec.ENTERPRISEREAD) + (perms & ObjectRec.GROUPREAD) + (perms & ObjectRec.OWNERREAD);
      modPerms = (perms & ObjectRec.ENTERPRISEWRITE) + (perms & ObjectRec.GROUPWRITE) + (perms & ObjectRec.OWNERWRITE);
 
      //Set the array index number according to the user's permissions
      for(int x = 0; x < viewPermsArray.length; x++)
      {
         // The sum is compared as a decimal string with each allowed value, and the first match
         // gives the index. If none matches, the index keeps its previous value, which starts at
         // 0.
         if(Integer.toString(viewPerms).equals(viewPermsArray[x]))
         {
             viewPermsIndex = x;
             break;
         }
      }

      for(int x = 0; x < modPermsArray.length; x++)
      {
         if(Integer.toString(modPerms).equals(modPermsArray[x]))
         {
             modPermsIndex = x;
             break;
         }
      }
    }

    public int getViewPermissionIndex()
    {
      return(viewPermsIndex);
    }

    public int getModPermissionIndex()
    {
      return(modPermsIndex);
    }
}
