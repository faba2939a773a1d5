package com.ca.portal.test.api;

import java.util.HashMap;

/**
 * Templates mark variables as ??name??. getVars takes their values from a matching text, and
 * putVars fills them back in from the same map.
 */
public class TemplateUtil
{

  private HashMap pairs;
  private String wildcard;

  public TemplateUtil()
  {
    pairs = new HashMap();
    wildcard = "??";
  }

  public HashMap getHashMap()
  {
    return pairs;
  }

  public void  setHashMap(HashMap hm)
  {
    pairs = hm;
  }

  public void printHashMap()
  {
    System.out.println(pairs.toString());
  }

  /**
   * Example: with {x=5}, "a??x??b" gives "a5b". Names not in the map become "". Every "??" must be
   * closed by another, or substring throws.
   */
  public String putVars(String aTemplate)
  {
    String result = "";
    int varstart = 0;
    int varend = 0;
    int sigstart = 0;
    int sigend = 0;
    String variablename = null;
    String variablevalue = null;
    boolean done = false;

    while (!done)
    {
      sigend = aTemplate.indexOf(wildcard,sigstart);

      if (sigend == -1)
      {
        result = result.concat(aTemplate.substring(sigstart,aTemplate.length()));
        done = true;

      }
      else
      {
        //copy the signature
        result = result.concat(aTemplate.substring(sigstart,sigend));

        //get variable name section
        varstart = sigend+wildcard.length();
        varend = aTemplate.indexOf(wildcard,varstart);
        variablename = aTemplate.substring(varstart,varend);

        //get value for that variablename from the hashmap
        variablevalue = (String)pairs.get(variablename);

        if (variablevalue == null)
        {
          variablevalue = "";
        }

        //put it into the result
        result = result.concat(variablevalue);

        //set up for the next one
        sigstart = varend+wildcard.length();
        sigend = sigstart;
      }
    }

    return result;
  }

  /**
   * Literal parts are searched for in order, not anchored, so text before the first literal and
   * after the last is ignored. Example: "id=??k??;" against "x id=42; y" sets k to "42" and
   * returns true. Values stay in the map across calls unless overwritten.
   */
  public boolean getVars(String aTemplate,String aSubject)
  {
    boolean result = true;
    String signature = "";
    String variablename = "";
    String variablevalue = "";
    boolean done = false;

    //trim aTemplate and aSubject of buffered spaces

    aTemplate = aTemplate.trim();
    // Trimming makes leading and trailing whitespace in data files and pages irrelevant.
    aSubject = aSubject.trim();

    int sigstart = 0;
    int sigend = 0;
    int varstart = 0;
    int varend = 0;
    int readIndex = 0;

    int newreadIndex = 0;
    int i = 0;

    while (!done)
    {
      // find first signature
      sigend = aTemplate.indexOf(wildcard,sigstart);

      if (sigend == -1)
      {
        // no more variables in the template
        signature = aTemplate.substring(sigstart,aTemplate.length());
        newreadIndex = aSubject.indexOf(signature,readIndex);
        
        // indexOf returns -1 when the literal is absent, and -1 is always below readIndex.
        if (newreadIndex < readIndex)
        {
          // template signature not found in aSubject stop at the
          // non-matching character. nonrecoverable error
          done = true;
          result = false;
        }
        else
        {
          // A variable followed by an empty literal (template end or another variable) captures
          // "", since indexOf of "" returns the start position.
          if (variablename.length() != 0)
          {
            variablevalue = aSubject.substring(readIndex,newreadIndex);
            pairs.remove(variablename);
            pairs.put(variablename,variablevalue);
          }
          // done reading in variable values.
          done = true;
        }
      }
      else
      {
        signature = aTemplate.substring(sigstart,sigend);
        newreadIndex = aSubject.indexOf(signature,readIndex);
        if (newreadIndex < readIndex)
        {
          // template signature not found in aSubject stop at the
          // non-matching character. nonrecoverable error
          done = true;
          result = false;
        }
        else
        {
          
          if (variablename.length() != 0)
          {
            variablevalue = aSubject.substring(readIndex,newreadIndex);            
            pairs.remove(variablename);
            pairs.put(variablename,variablevalue);
          }
          // set up for the next variablevalue
          readIndex = newreadIndex + signature.length();
          varstart = sigend+wildcard.length();
          varend = aTemplate.indexOf(wildcard,varstart);
          variablename = aTemplate.substring(varstart,varend);
          sigstart = varend+wildcard.length();
        }

      }
    }
    return result;
  }
}
