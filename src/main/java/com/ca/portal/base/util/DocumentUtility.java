/*
 * Finds a name that no document under a location is using by appending an increasing counter
 * before the extension. The counter keeps rising until no child's file name, or object name,
 * matches exactly.
 */
package com.ca.portal.base.util;

import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.object.Document;

public class DocumentUtility
{

 /**
  * Tries the name itself, then base_1.ext, base_2.ext and so on; e.g. with "report.pdf" and
  * "report_1.pdf" taken it returns "report_2.pdf". Any exception, such as a null name or a failed
  * lookup, returns the input unchanged.
  */
 public static String getFirstAvailableFilename(String filename, long location)
 {
  String candidateFilename = filename;
  try
  {
   boolean conflict = false;

   int counterGuy = 1;
   // The last dot splits the name, so "a.tar.gz" becomes "a.tar_1.gz"; with no dot the counter
   // goes at the end, as in "notes_1".
   int dot = candidateFilename.lastIndexOf(".");
   if (dot == -1)
   {
    dot = candidateFilename.length();
   }

   String beforeDot = candidateFilename.substring(0, dot);
   String afterDot = candidateFilename.substring(dot);

   do
   {
    conflict = false;

    // Children are read again on every attempt, so each candidate is checked against the documents
    // present at that moment.
    Document[] childDocuments = DocumentDbAdapter.getChildDocuments(location);

    for (int i = 0; i < childDocuments.length; i++)
    {
     Document aChild = childDocuments[i];
     String childFilename = aChild.getFileName();
     if (candidateFilename.equals(childFilename))
     {
      conflict = true;
      break;
     }
    }

    if (!conflict)
    {
     return candidateFilename;
    }

    candidateFilename = new StringBuffer().append(beforeDot).append("_").append(counterGuy).append(afterDot).toString();
    counterGuy++;
   }
   while (true);
  }
  catch(Exception pe)
  {
   return filename;
  }
 }

 /**
  * Same search as getFirstAvailableFilename, but candidates are checked against each child's
  * object name instead of its file name.
  */
 public static String getFirstAvailableObjectname(String objectname, long location)
 {
  String candidateObjectname = objectname;
  try
  {
   boolean conflict = false;

   int counterGuy = 1;
   int dot = candidateObjectname.lastIndexOf(".");
   if (dot == -1)
   {
    dot = candidateObjectname.length();
   }

   String beforeDot = candidateObjectname.substring(0, dot);
   String afterDot = candidateObjectname.substring(dot);

   do
   {
    conflict = false;

    Document[] childDocuments = DocumentDbAdapter.getChildDocuments(location);

    for (int i = 0; i < childDocuments.length; i++)
    {
     Document aChild = childDocuments[i];
     String childObjectname = aChild.getObjectName();
     if (candidateObjectname.equals(childObjectname))
     {
      conflict = true;
      break;
     }
    }

    if (!conflict)
    {
     return candidateObjectname;
    }

    candidateObjectname = new StringBuffer().append(beforeDot).append("_").append(counterGuy).append(afterDot).toString();
    counterGuy++;
   }
   while (true);
  }
  catch(Exception pe)
  {
   return objectname;
  }
 }
}
