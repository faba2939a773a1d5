/*
 * Checks every translate and translateJS call in one or more source trees against a resource
 * bundle and writes reports on resource keys. The bundle is loaded into a key-to-text map and a
 * text-to-key map, where a text shared by several keys holds a marker instead of a key. Java and
 * JSP files are scanned line by line after comments are removed. EMACRO (.rlt) files and admin
 * tree XML files are first turned into synthetic translator.translate(...) strings, so they go
 * through the same parameter parser and logger. Each parsed call goes to OurLogHandler.log, which
 * reports conflicts, adds new keys to both maps and counts accesses. The current file, current
 * line, maxKey and the two parsing flags are instance fields shared by parseFile, parseLine and
 * log, so these calls must run in that order for one file at a time.
 */
package com.ca.portal.util.i18n;

import com.ca.portal.base.i18n.StringProperties;
import com.ca.portal.util.io.FileUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/* Scans source, EMACRO and admin tree files for translate calls and reports on resource keys. */
public class TranslatorUtil
{

  /**
   * Files that passed the directory filter; the constructor's walk fills it, and files are parsed
   * in list order.
   */
  private ArrayList sourceList = new ArrayList();
  private int currentItem = 0;
  /**
   * Resource key to text; it starts as the bundle contents, grows as log() assigns new keys, and
   * is what the reports are written from.
   */
  private HashMap translationKeys = new HashMap();
  /**
   * Reverse map from text to its key; a text reached from more than one key holds
   * ILLEGAL_VALUE_FOR_LOOKUP instead of a key, which blocks lookup by text.
   */
  private HashMap translationStrings = new HashMap();
  /**
   * Key to the number of calls that reached it, kept as a decimal string; outputObsoleteProperties
   * treats any defined key absent here as unused.
   */
  private HashMap recordOfKeyAccessors = new HashMap();
  /**
   * Order matters: containsMethods returns the position of the first pattern in this array that
   * occurs, not the earliest match in the line. ".translate(" never matches inside ".translateJS("
   * because the next character differs.
   */
  private final String methodsToFind[] = { ".translate(", // series of raw
                                                          // patterns
      ".translate (", ".translateJS(", ".translateJS (" };
  /**
   * Used to find further calls after the first one on a line, and to stop a parameter list at a
   * nested call.
   */
  private final String methodToFind = ".translate("; // 1st pattern
  private final String methodToFind2 = ".translate ("; // 2nd pattern
  /**
   * log() compares these signature constants by reference, which works because getMethodSignature
   * returns these same fields.
   */
  private final String ONE_STRING_ARG = "(\"\")"; // translate("nnnn");
  // translate("string");
  private final String TWO_STRING_ARG = "(\"\",\"\")"; // translate("nnnn",
  // "string");
  private final String ONE_STRING_ONE_ARRAY_ARG = "(\"\",[])"; // translate("nnnnn",[]);
  // translate("string",[]);
  private final String TWO_STRING_ONE_ARRAY_ARG = "(\"\",\"\",[])"; // translate("nnnn",
  // "string",[]);
  private final String UNKNOWN_METHOD_SIGNATURE = ""; // unknown | illegal |
                                                      // other forms of call
  private final int NUM_METHOD_SIGNATURES = 4; // N = number of suppored forms
                                               // of the method is to be called
  private final int MAX_METHOD_PARAMS = 3;/*
                                           * the maximum numebr of parameters
                                           * expected in one of the call forms
                                           */
  private String currentFilename = null;
  /**
   * Counts physical lines only for Java and JSP files; EMACRO and XML parsing leave it at its
   * previous value.
   */
  private int currentLine = -1;
  /**
   * Highest numeric key; it starts from the bundle's counter, and each new text-only entry takes
   * ++maxKey, e.g. 250 gives "251".
   */
  private long maxKey = -1;
  private StringBuffer buildArg = new StringBuffer();
  /**
   * These two flags only label the delta log entries for new keys.
   */
  private boolean parsingEmacros = false;
  private boolean parsingXML = false; // reports that XML strings are being parsed

  /**
   * Public marker stored in translationStrings for shared texts; log() also uses it as a key and
   * counts accesses under it.
   */
  public String ILLEGAL_VALUE_FOR_LOOKUP = "__ILLEGAL_VALUE_FOR_LOOKUP__";
  /**
   * Opened first in the constructor, so its log files exist before any parsing; it is closed after
   * all reports are written.
   */
  OurLogHandler handleLog;

  /* Driver method. */
  public TranslatorUtil(StringProperties resourcePkg, File rootPaths[]) throws Exception
  {
    // Walks every root breadth-first, then loads the bundle, parses each collected file, and
    // writes the three reports under the first root. The reports read what parsing added, so this
    // order must be kept.
    ArrayList directoryList = new ArrayList();

    int counter = 0;
    int currentDirectory = 0;

    handleLog = new OurLogHandler(rootPaths[0]);
    File path = rootPaths[0];

    for (counter = 0; counter < rootPaths.length; counter++)
    {
      directoryList.add(rootPaths[counter]);
      // currentDirectory is not reset per root, so each root's walk resumes after the entries
      // already handled; directories added during the walk are reached in this same loop.
      for (; currentDirectory < directoryList.size(); currentDirectory++)
      {
        path = (File) directoryList.get(currentDirectory);
        File tmpList[] = path.listFiles(new GetOnlyJavaSourceAndSubDirectoryEntries());
        for (int i = 0; i < tmpList.length; i++)
        {
          File aFile = tmpList[i];
          if (aFile.isDirectory())
          {
            // Subdirectories named exactly "test" are not descended into, so files inside them
            // never reach sourceList.
            if (!aFile.getName().equals("test"))
            {
              directoryList.add(tmpList[i]);
            }
          }
          else
          {
            sourceList.add(tmpList[i]);
          }
        }

      }
    } // end loop
    System.out.println("initialize keys");
    // The keys must be loaded before parsing, because log() checks each call against both maps and
    // numbers new keys from maxKey.
    initializeTranslationKeys(resourcePkg);

    File proccessedFile;
    for (counter = 0; counter < sourceList.size(); counter++)
    {
      proccessedFile = (File) sourceList.get(counter);
      parseFile(proccessedFile);
    }

    // Written after all files are parsed, so it includes keys added while parsing.
    outputProperties(rootPaths[0], "newPortalComplete.properties", translationKeys);

    outputObsoleteProperties(rootPaths[0], "newPortalObsolete.properties", "newPortalAccessed.properties");

    outputStringsThatRequireSymbolicKeys(rootPaths[0], "newPortalSymbolic.properties");
    handleLog.close();

  } // end constructor TranslatorUtil()

  /**
   * Splits every defined key into two key=value files by whether log() ever counted an access to
   * it; bundle keys and keys added while parsing both take part.
   */
  private void outputObsoleteProperties(File rootPath, String obsoleteFilename, String accessedFilename)
      throws Exception
  {
    File obsoleteFile = new File(rootPath, obsoleteFilename);
    File accessedFile = new File(rootPath, accessedFilename);

    PrintWriter obsoleteReport = new PrintWriter(new BufferedWriter(new FileWriter(obsoleteFile)));
    PrintWriter accessedReport = new PrintWriter(new BufferedWriter(new FileWriter(accessedFile)));

    Set keysDefined = translationKeys.keySet();
    Iterator keysDefinedIterator = keysDefined.iterator();
    System.out.println("Number of accessors = " + recordOfKeyAccessors.size());
    while (keysDefinedIterator.hasNext())
    {
      String key = (String) keysDefinedIterator.next();
      if (recordOfKeyAccessors.containsKey(key) == false) // not recorded accessed
      {
        String value = (String) translationKeys.get(key);
        obsoleteReport.println(key + "=" + value);
      } // end outputting unusued keys
      else
      {
        String value = (String) translationKeys.get(key);
        accessedReport.println(key + "=" + value);
      }
    }

    obsoleteReport.close();
    accessedReport.close();

  }

  /**
   * Lists each text marked as shared in translationStrings, followed by every key in
   * translationKeys holding that text; keys 3 and 7 both mapping to "OK" give "DUPLICATED
   * STRING:OK", " at 3", " at 7".
   */
  private void outputStringsThatRequireSymbolicKeys(File rootPath, String fileName) throws Exception
  {
    File outputFile = new File(rootPath, fileName);
    PrintWriter symbolicsReport = new PrintWriter(new BufferedWriter(new FileWriter(outputFile)));

    Set stringKeys = translationStrings.keySet();
    Iterator stringKeyIterator = stringKeys.iterator();
    while (stringKeyIterator.hasNext())
    {
      String valueAsKey = (String) stringKeyIterator.next();
      String value = (String) translationStrings.get(valueAsKey);
      if (value.equals(ILLEGAL_VALUE_FOR_LOOKUP))
      {
        String duplicatedKeys[] = findKeysWithMatchingValue(translationKeys, valueAsKey);
        symbolicsReport.println("DUPLICATED STRING:" + valueAsKey);
        for (int i = 0; i < duplicatedKeys.length; i++)
        {
          symbolicsReport.println(" at " + duplicatedKeys[i]);
        }
      }

    }

    symbolicsReport.close();
  } // end method outputStringsThatRequireSymbolicKeys()

  /**
   * Linear scan over all entries, comparing values with equals; the result has one element per
   * matching key, in the map's iteration order, and is empty when nothing matches.
   */
  private String[] findKeysWithMatchingValue(HashMap map, String valueToMatch)
  {
    String result[] = null;
    ArrayList matches = new ArrayList();

    Set keySet = map.keySet();
    Iterator keyIterator = keySet.iterator();

    while (keyIterator.hasNext())
    {
      String key = (String) keyIterator.next();
      String value = (String) map.get(key);
      if (value.equals(valueToMatch) == true)
      {
        matches.add(key);
      }
    }

    result = new String[matches.size()];
    result = (String[]) matches.toArray(result);
    return result;

  } // END method findKeysWithMatchingValue()

  /**
   * Writes numeric keys first, in ascending order from 1 to maxKey and skipping gaps, then every
   * other key in map iteration order.
   */
  private void outputProperties(File rootPath, String fileName, HashMap map) throws Exception
  {
    File outputFile = new File(rootPath, fileName);

    PrintWriter outputReport = new PrintWriter(new BufferedWriter(new FileWriter(outputFile)));
    String value;
    String key;

    // output new PortalProperties in Key order
    for (int i = 1; i <= maxKey; i++)
    {
      key = Integer.toString(i);
      value = (String) map.get(key);
      if (value != null)
      {
        outputReport.println(Integer.toString(i) + "=" + value);
      }
    }

    // output any special keys in the important that might no fit the counter style of key
    Set keys = map.keySet();
    Iterator keyIterator = keys.iterator();
    String sKey;
    String sValue;
    ArrayList out = new ArrayList();
    while (keyIterator.hasNext())
    {
      sKey = (String) keyIterator.next();
      // The test is on string order, so any key sorting between "0" and "999999", such as "42", is
      // left to the numeric pass; a key like "title" sorts after "999999" and is written here.
      if (sKey.compareTo("0") >= 0 && sKey.compareTo("999999") <= 0) /* ignore numerical keys from above */
        continue;
      sValue = (String) map.get(sKey);
      outputReport.println(sKey + "=" + sValue);
    }

    outputReport.close();

  } // END method outputProperties

  /**
   * Decides whether the token after the EMACRO tag names a text to translate: tokens holding "<%"
   * and the listed built-in macro names, matched without regard to case, are rejected. The
   * tokenizer argument is not read.
   */
  private boolean isEmacroForLocalization(StringTokenizer st, String token)
  {
    String EmacroNames[] = { "APPLET_ROOT_PATH", "DATE", "DATES", "TIME", "DATETIME", "PORTAL-URL", "PORTAL-RELURL",
        "MEDIA-RELURL", "TEMPLATE-KEY", "TEMPLATE-DIR", "USERNAME", "USERKEY", "SESSIONID", "EXTENSION-IMG",
        "EXTERNAL-IMG", "COMMON-IMG", "HOST", "PORT", "PROTOCOL", "JAVASCRIPT-RELURL", "EUREKAURL", "EUREKARELURL",
        "EUREKAPATH", "PORTAL-PATH", "E-IMG", "C-IMG", "B-IMG", "T-IMG", "T-KEY", "START", "TEMPLATE-URL", "XMLATTR" };

    if (token.indexOf("<%") != -1)
      return false;
    for (int idx = 0; idx < EmacroNames.length; idx++)
    {
      if (token.equalsIgnoreCase(EmacroNames[idx]))
        return false;
    }
    return true;
  }

  // Assume you passed only valid EMACROS
  private String convertEmacroToTranslateCall(StringTokenizer st)
  {
    // a single complete macro per call of this method
    String token;
    // Builds one synthetic call from an EMACRO's space-separated tokens, where token 0 is the tag,
    // token 1 is the key or -1, and the rest is the text. For "<EMACRO 12 Hello world" the result
    // is translator.translate( "12", "Hello world");, and with -1 as the key it is
    // translator.translate( "Hello world");.
    StringBuffer currentCall = new StringBuffer("");
    int tokenCount = 0;
    boolean dropToken1 = false;
    String result = null;
    int tokenTotal = st.countTokens();
    while (st.hasMoreTokens())
    {
      token = st.nextToken();
      // tokenCount depends on token order. If you change the order tokens
      // appear, you will fail to build the macro correctly
      if (tokenCount == 1)// token 0 is the EMACRO tag itself
      {
        // Returning null drops the whole macro; getTranslatorCalls skips null results.
        if (!isEmacroForLocalization(st, token))
          return null;
        if (token.equals("-1"))
        {
          currentCall.append("translator.translate( ");
          dropToken1 = true;
        }
        else
        {
          currentCall.append("translator.translate( \"" + token + "\"");
        }
      }
      else if (tokenCount > 1)
      {
        if (tokenCount == 2)
        {
          if (!dropToken1)
            currentCall.append(", \"");
          else
            currentCall.append("\"");
        }
        // Tokens are rejoined with one space each, so runs of spaces in the macro collapse to one.
        if (tokenCount < tokenTotal - 1)
          currentCall.append(token + " ");
        else
          currentCall.append(token + "\"");
      }

      tokenCount++;
      // The result is built only once every token is consumed; a macro with the tag alone yields
      // just ");", which holds no translate pattern and is ignored by the callers.
      if (tokenCount >= tokenTotal)
      {
        result = currentCall.toString();
        // A text with the placeholder {0} or {1} gets an extra args parameter; other placeholder
        // numbers are not checked.
        if (result.indexOf("{0}") > -1 || result.indexOf("{1}") > -1)// add "args"
                                                                     // parameter
          result = result + ", args);";
        else
          result = result + ");";
      }
    }// while
    return result;
  }

  private String[] getTranslatorCalls(String content)
  {
    int offset = 0;
    String result[] = null;
    ArrayList resultList = new ArrayList();

    // Each pass searches from the start of the remaining content, because content is cut down
    // after each macro and offset is reset to 0.
    while ((offset = content.substring(offset).indexOf("<EMACRO ")) != -1)
    {
      int endOffset = content.substring(offset).indexOf("/>");

      // endOffset is measured from the tag, so the macro text excludes the closing "/>".
      String macro = content.substring(offset, offset + endOffset);
      StringTokenizer st = new StringTokenizer(macro, " ");// tokens are separated
      // by space only
      String translationCall = convertEmacroToTranslateCall(st);
      if (translationCall != null)
      {
        resultList.add(translationCall);
      }
      // prepare to be able to find the next occurance by reassigning
      // content to be the string starting at the next '/>'
      content = content.substring(offset + endOffset + 2);// 2 = length of '/>'
      offset = 0;
    } // for each EMACRO call i.e. start to end tag pair call

    result = new String[resultList.size()];
    result = (String[]) resultList.toArray(result);
    return result;// String[] with each EMACRO macro as a fully formed
    // translate() call macro has been translated to a call
    // to the translate service
  }// getTranslatorCalls

  // Just a copy of parseFile() but modified for Emacro macro parsing
  private void parseEmacro(File theFile, String currentFilename)
  {
    // Loads the whole .rlt file, turns each localizable EMACRO into a synthetic translate call,
    // and passes those calls through the same parameter parser and logger as Java lines. A call
    // without a translate pattern is skipped, and a failing call only prints its stack trace, so
    // the rest of the file is still processed.
    BufferedReader fileReader = null;
    String aLine = null;
    String fileContents = null;

    try
    {
      fileContents = FileUtility.loadFileAsString(theFile);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    String[] translatorCalls = getTranslatorCalls(fileContents);

    // The loop index shadows the currentLine field, so log entries from this file carry the
    // field's last value, not this index.
    for (int currentLine = 0; currentLine < translatorCalls.length; currentLine++)
    {
      aLine = translatorCalls[currentLine];
      int found = 0;
      if ((found = containsMethods(aLine)) >= 0)
      {
        try
        {
          parseLine(aLine, found); // only analyzes by line
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  } // end method parseEmacro

  /**
   * Returns the index of the first pattern from methodsToFind that occurs anywhere in the line, or
   * -1; if both ".translate(" and ".translate (" occur, the position of ".translate(" is returned
   * even when it comes later.
   */
  private int containsMethods(String aline)
  {
    for (int i = 0; i < methodsToFind.length; i++)
    {
      int found = aline.indexOf(methodsToFind[i]);
      if (found >= 0)
      {
        return found;
      }
    }
    return -1;
  } // containsMethods()

  /**
   * Finds which pattern begins exactly at the found index, so parseLine can skip its length; ""
   * means none does.
   */
  private String parseMethod(String aline, int found)
  {
    for (int i = 0; i < methodsToFind.length; i++)
    {
      if (aline.startsWith(methodsToFind[i], found))
      {
        return methodsToFind[i];
      }
    }
    return "";
  } // parseMethod()

  /**
   * Uses the same scheme as for EMACROs, but token 0 is the key or -1, and there is no tag token
   * and no args parameter. A title "5 Users" gives translator.translate( "5", "Users");, and "-1
   * Manage Users" gives translator.translate( "Manage Users");.
   */
  private String convertXMLToTranslateCall(StringTokenizer st)
  {
    // a single complete node title per call of this method
    String token;
    StringBuffer currentCall = new StringBuffer("");
    int tokenCount = 0;
    boolean dropToken1 = false;
    String result = null;
    int tokenTotal = st.countTokens();
    while (st.hasMoreTokens())
    {
      token = st.nextToken();
      // tokenCount depends on token order. If you change the order tokens
      // appear, you will fail to build the macro correctly
      if (tokenCount == 0)
      {
        if (token.equals("-1"))
        {
          currentCall.append("translator.translate( ");
          dropToken1 = true;
        }
        else
        {
          currentCall.append("translator.translate( \"" + token + "\"");
        }
      }
      else if (tokenCount > 0)
      {
        if (tokenCount == 1)
        {
          if (!dropToken1)
            currentCall.append(", \"");
          else
            currentCall.append("\"");
        }
        // Only this branch sets the result, so a title with a single token returns null and is
        // dropped by transformXMLNode.
        if (tokenCount >= tokenTotal - 1)// last token closes the call
        {
          currentCall.append(token + "\"");
          result = currentCall.toString();
          result = result + ");";
          return result;
        }
        else
          currentCall.append(token + " ");
      }
      tokenCount++;
    }// while
    return result;
  }

  /**
   * Extracts the value of each NODE Title attribute, matched case-sensitively and with exactly
   * this spacing, and converts it into a synthetic translate call.
   */
  private String[] transformXMLNode(String content)
  {
    int offset = 0;
    int endOffset;
    String result[] = null;
    ArrayList resultList = new ArrayList();
    String startKey = "<NODE Title=\"";
    while ((offset = content.substring(offset).indexOf(startKey)) != -1)
    {
      // The index is relative to the start of the attribute value, so the title runs to the next
      // double quote.
      endOffset = content.substring(offset + startKey.length()).indexOf("\""); // XML Attributes are always
      // delimited by double
      // quotes

      String node = content.substring(offset + startKey.length(), offset + startKey.length() + endOffset);
      StringTokenizer st = new StringTokenizer(node, " ");// tokens are separated
      // by space only
      String translationCall = convertXMLToTranslateCall(st);
      if (translationCall != null)
      {
        resultList.add(translationCall);
      }
      // move past the current node so the next one can be found
      content = content.substring(offset + endOffset + 2);
      offset = 0;
    } // for each NODE title

    result = new String[resultList.size()];
    result = (String[]) resultList.toArray(result);
    return result;// String[] with each NODE title as a fully formed
    // translate() call
  }// transformXMLNode

  /**
   * Mirrors parseEmacro for admin tree XML files, with node titles in place of macros; the loop
   * index shadows currentLine here too.
   */
  private void parseXML(File theFile, String currentFilename)
  {
    BufferedReader fileReader = null;
    String aLine = null;
    String fileContents = null;

    try
    {
      fileContents = FileUtility.loadFileAsString(theFile);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    String[] translatorCalls = transformXMLNode(fileContents);

    for (int currentLine = 0; currentLine < translatorCalls.length; currentLine++)
    {
      aLine = translatorCalls[currentLine];
      int found = 0;
      if ((found = containsMethods(aLine)) >= 0)
      {
        try
        {
          parseLine(aLine, found); // only analyzes by line
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }

  } // end method parseXML

  /**
   * High level driver method to process one file.
   */
  public void parseFile(File theFile)
  {
    // Records the absolute path in currentFilename for log() and routes the file by extension:
    // .rlt goes to EMACRO parsing, .xml to node-title parsing, and everything else, including
    // .jsp, to line-by-line source parsing.
    BufferedReader fileReader = null;

    currentFilename = theFile.getAbsolutePath();
    if (currentFilename.endsWith(".rlt"))
    {
      // instance of parseFile () modified just for EMACRO macro parsing!
      parsingEmacros = true;
      parsingXML = false;
      parseEmacro(theFile, currentFilename);
    }
    else if (currentFilename.endsWith(".xml"))
    {
      System.out.println("XML currentFilename=" + currentFilename);
      // parses nodes by xml attributes

      parsingEmacros = false;
      parsingXML = true;
      parseXML(theFile, currentFilename);
    }
    else
    {
      parsingEmacros = false;
      parsingXML = false;

      currentLine = 0;
      // A new PreParser for each file, so a block comment left open at the end of one file does
      // not carry into the next.
      PreParser pp = new PreParser();
      try
      {
        fileReader = new BufferedReader(new FileReader(theFile));
        String aLine = null;
        while ((aLine = fileReader.readLine()) != null)
        {
          // Line comments are cut first, then block comments; both steps mask string literals, so
          // comment markers inside quotes are kept.
          aLine = pp.oneLineComments(aLine);

          aLine = pp.multiLineComments(aLine);
          {
            // Every physical line is counted, including lines emptied by comment removal, so
            // currentLine matches the file's own line numbers.
            currentLine++;
            int found = 0;
            if ((found = this.containsMethods(aLine)) >= 0)
            {
              // An exception thrown for any line ends the scan of this file; the catch below
              // prints nothing, and the finally still closes the reader.
              parseLine(aLine, found); // only analyzes by line
            }
          }

        } // end while
      }
      catch (Exception e)
      {
      }
      finally
      {
        try
        {
          fileReader.close();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    } // not EMACRO | XML
  } // end method parseFile

  /**
   * Parses and logs each translate call found in a single line of input.
   */
  private void parseLine(String theLine, int start) throws TranslatorException
  {
    // Handles each call on the line, starting at the found pattern: each pass skips the method
    // name, finds where its parameters end, parses them and logs the result. Later calls on the
    // same line are found only by the ".translate(" pattern, searching from the previous call's
    // end.
    ParseTranslateParams currentMethod = null;
    PreParser setupMethod = null;
    String methodName;
    int currentMethodStart = start;
    int currentMethodEnd;

    methodName = parseMethod(theLine, currentMethodStart);

    do
    {
      currentMethod = new ParseTranslateParams();
      setupMethod = new PreParser();
      // From here currentMethodStart points at the first character after the opening parenthesis.
      currentMethodStart = currentMethodStart + methodName.length();
      // For a.translate(b.translate("x")) the first pass ends at the nested call, so the first
      // parameter list is just b; the loop then finds the nested call at that end index.
      currentMethodEnd = setupMethod.findEffectiveMethodEnd(theLine, currentMethodStart);

      currentMethod.setUnparsedParams(theLine, currentMethodStart, currentMethodEnd);

      currentMethod.parseParams();

      handleLog.log(currentMethod, currentFilename, currentLine);
    }
    while ((currentMethodStart = theLine.indexOf(methodToFind, currentMethodEnd)) >= 0);
  } // parseLine

  /** Adds or replaces the value for a key. */
  public void updateTranslationKeys(String key, String value)
  {
    // Writes only the key-to-text map and leaves translationStrings untouched, so callers that
    // need the reverse entry must also call updateTranslationStrings.
    translationKeys.put(key, value);
  } // updateTranslationKeys

  /**
   * Copies every bundle entry into both maps and takes maxKey from the bundle's counter, which new
   * numeric keys continue from.
   */
  private void initializeTranslationKeys(StringProperties bundle)
  {
    Set keys = bundle.getKeys();
    maxKey = bundle.getMaxCounter();

    Iterator keyIterator = keys.iterator();
    String key;
    String value;
    while (keyIterator.hasNext())
    {
      key = (String) keyIterator.next();
      value = bundle.getStringFromId(key);
      updateTranslationKeys(key, value);
      updateTranslationStrings(key, value);
    }

  } // end initializeTranslationKeys()

  /**
   * Maintains the text-to-key map: the first key seen for a text is stored, and any later key for
   * the same text, even the same key again, replaces it with ILLEGAL_VALUE_FOR_LOOKUP. For
   * example, keys 3 and 7 both holding "OK" leave "OK" mapped to the marker.
   */
  public void updateTranslationStrings(String key, String value)
  {
    if (translationStrings.containsKey(value) == false)
    {
      translationStrings.put(value, key);
    }
    else
    {
      translationStrings.put(value, ILLEGAL_VALUE_FOR_LOOKUP);
    }
  }

  /** Pre-Parser class to take care of comments and whitespace. */
  class PreParser
  {
    /**
     * Per-file state: true while a block comment opened on an earlier line has not yet closed, so
     * multiLineComments drops the following lines until its end.
     */
    boolean isParsingMultiLineComment = false;

    /** Find end of the actual method call */
    private int findEffectiveMethodEnd(String theLine, int currentStart)
    {

      // Returns the exclusive end index of the parameter text: the closing parenthesis, the dot of
      // a nested .translate( call, or the line length when nothing closes the call.
      int methodEnding;
      int nextCloseParens;
      // With startInc 1 the masked line repeats the character at currentStart, so every later
      // index is one higher than in theLine; subtracting one below maps it back. For
      // a.translate("Hi") with start 12, ")" at 16 appears at 17 in the masked line, and the
      // result is 16, giving the parameter text "Hi" with its quotes.
      String maskedLine = maskQuotes(theLine, currentStart, '*', 1);

      // Parentheses inside string literals are masked with '*', so translate("a)b") ends at the
      // real closing parenthesis.
      nextCloseParens = maskedLine.indexOf(')', currentStart);
      int moreCalls = maskedLine.indexOf(methodToFind, currentStart);
      if ((moreCalls > -1) && (moreCalls < nextCloseParens))
      {
        methodEnding = moreCalls - 1;
      }
      else if (nextCloseParens >= 0)
      {
        methodEnding = nextCloseParens - 1;
      }
      else
      /* Assume that the method call extends past EOL. */
      {
        // When nothing closes the call on this line, the rest of the line is taken, and
        // setUnparsedParams adds a comma for the parameter assumed to follow.
        methodEnding = theLine.length();
      }
      return methodEnding;
    }

    /**
     * Strip off any java source code comment of style '//'. Note: does not handle javadoc style comments used for
     * method documentation.
     */
    private String oneLineComments(String aLine)
    {
      // Cuts the line at a "//" outside string literals, dropping the character before it too:
      // "foo(); // x" has "//" at 7 and becomes "foo();". A line that starts with "//" becomes
      // empty.
      int lineComment = findStartOfOneLineComment(aLine);
      if (aLine.startsWith("//"))
        return "";
      if (lineComment > 1)
        return aLine.substring(0, lineComment - 1);
      else
        return aLine;
    }

    private int findStartOfOneLineComment(String theLine)
    {
      // startInc 0 keeps indices aligned with theLine, so the returned index applies to the
      // original line directly.
      String maskedLine = maskQuotes(theLine, 0, '*', 0);
      int doubleSlash = maskedLine.indexOf("//");
      return doubleSlash;
    }

    private String multiLineComments(String aLine)
    {
      int startComment = 0;
      int endComment = 0;
      StringBuffer result = new StringBuffer(aLine);

      while ((startComment >= 0) && (startComment < result.length()))
      {
        if (!isParsingMultiLineComment)
        {
          startComment = findStartOfMultiLineComment(result.toString(), startComment);
          if (startComment > 0)
          {
            isParsingMultiLineComment = true;
          }
        }
        else
        {
          endComment = findEndOfMultiLineComment(result.toString(), startComment);
          if (endComment >= 0)
          {
            isParsingMultiLineComment = false;

            if (startComment == 0)
            {
              endComment++;
              result = result.delete(startComment, endComment);
              startComment = 0;
            }
            else
            {
              startComment--;
              endComment++;
              result = result.delete(startComment, endComment);
              // After a deletion the scan restarts from 0, so further comments on the same line
              // are found.
              startComment = 0;
            }
          }
          else
          { // clean to end of line
            if (isParsingMultiLineComment == true)
            {
              if (startComment == 0)
              {
                result = result.delete(startComment, result.length());
              }
              else
              {
                startComment--;
                result = result.delete(startComment, result.length());
              }
            }
            // Pushing startComment past the end stops the loop; the flag stays set, so the next
            // line starts inside the comment.
            startComment = result.length() + 1;
          }
        }
      } // determining start of a multi-line comment
      return result.toString();
    }

    private int findStartOfMultiLineComment(String theLine, int startComment)
    {
      String maskedLine = maskQuotes(theLine, startComment, '#', 1);
      int slashStar = maskedLine.indexOf("/*");
      return slashStar;
    }

    private int findEndOfMultiLineComment(String theLine, int startComment)
    {
      String maskedLine = maskQuotes(theLine, startComment, '#', 1);
      int starSlash = maskedLine.indexOf("*/", startComment);
      return starSlash;
    }

    // masks characters inside string literals and escape sequences with maskChar
    private String maskQuotes(String in, int currentStart, char maskChar, int startInc)
    {
      // Returns a copy in which characters inside string literals become maskChar; quotes are kept
      // and counted to track whether scanning is inside a literal. A backslash and the character
      // after it both become maskChar, so an escaped quote never toggles the state. Characters
      // before currentStart are copied unmasked, and startInc 1 copies the character at
      // currentStart once more, shifting all later indices by one.
      if (currentStart >= in.length())
        return in;
      int significantQuotes = 0;
      StringBuffer tmpLine = new StringBuffer();
      tmpLine.append(in.substring(0, currentStart + startInc));

      char currentChar;
      for (int charIndex = currentStart; charIndex < in.length(); charIndex++)
      {
        currentChar = in.charAt(charIndex);
        if (currentChar == '\"')
        {// DQUOTE ASCII char = 0x22
          significantQuotes++;
          tmpLine.append(currentChar);
        }
        else if (currentChar == '\\')
        {// BSLASH ASCII char = 0x5C
          tmpLine.append(maskChar);
          charIndex++;
          tmpLine.append(maskChar);
        }
        else if (significantQuotes % 2 == 0)
        /* not in String literal */
        {
          tmpLine.append(currentChar);
        }
        else
        /* in String literal, mask ascii char */
        {
          tmpLine.append(maskChar);
        }
      }
      return tmpLine.toString();
    }
  } // END InnerClass PreParser

  /**
   * Names of files the filter skips; each is matched against the whole file name only.
   */
  String excludes[] = { "Load.java", "TranslatorTest.java", "PrintUtilities.java", "TranslatorUtil.java",
      "FileProcessor.java", "TestTranslatorUtilProperties.java" };

  /**
   * Padding both sides with spaces makes this an exact name match: "MyLoad.java" becomes "
   * MyLoad.java ", which does not contain " Load.java ".
   */
  private boolean isExcludedFile(File file)
  {
    String fName = " " + file.getName() + " ";
    for (int i = 0; i < excludes.length; i++)
    {
      if (fName.indexOf(" " + excludes[i] + " ") != -1)
      {
        System.out.println("tep:" + file.getAbsolutePath());
        return true;
      }
    }
    return false;
  }

  /** Accepts sub directories and the source files that may contain translatable strings. */
  class GetOnlyJavaSourceAndSubDirectoryEntries implements FilenameFilter
  {

    /**
     * Directories always pass, even if named like an excluded file, so the walk can continue; the
     * constructor separately skips "test". A file must not be excluded and must end in .rlt, .jsp
     * or .java, or contain admintree.xml anywhere in its name.
     */
    public boolean accept(File directory, String fileName)
    {
      File file = new File(directory, fileName);
      String fName = file.getName();
      if (file.isDirectory())
      {
        return true;
      } // consider all sub directories as viable candidates
      if (isExcludedFile(file))
        return false;
      if (fName.endsWith(".rlt"))
      {
        return true; /* EMACRO files */
      }
      if (fName.indexOf("admintree.xml") != -1)
      {
        return true; /* NODE title="raw text" */
      }
      if (fName.endsWith(".jsp"))
      {
        return true; /* J2EE presentation code */
      }
      return file.getName().endsWith(".java");

    }
  } // end InnerClass GetOnlyJavaSourceAndSubDirectoryEntries

  /** Value object and parameter parser. */
  class ParseTranslateParams
  {
    /**
     * Holds one call's parameter text and splits it into at most three trimmed parameters,
     * recording which ones began with a quote; log() reads the resulting count, flags and values.
     */
    final int MAX_METHOD_PARAMS = 3;
    String unparsedParamString;
    /**
     * isQuotedParam[i] is set when parameter i opens a string literal, which is how
     * getMethodSignature tells a text second argument from an array.
     */
    boolean isQuotedParam[] = new boolean[MAX_METHOD_PARAMS];
    String params[] = new String[MAX_METHOD_PARAMS];

    int numParamsUsed = 0;
    /**
     * Running count of unescaped quotes; an odd count means the current character is inside a
     * literal.
     */
    int significantQuotes = 0;
    StringBuffer buildParams[] = new StringBuffer[MAX_METHOD_PARAMS];
    int currentParam = 0;

    boolean parsingDone = false;
    boolean escapeMode = false;
    char escapeChar = '\\';
    char comma = ',';
    char openBracket = '{';
    char doubleQuote = '\"';
    String specialChars = new String(new char[] { escapeChar, comma, openBracket, doubleQuote });

    /**
     * Each slot gets its own buffer, so characters are appended to whichever parameter is current.
     */
    ParseTranslateParams()
    {
      for (int count = 0; count < MAX_METHOD_PARAMS; count++)
      {
        buildParams[count] = new StringBuffer();
      }
    }

    /**
     * Analyzes the unparsed method parameters into indivdual method parameters, protecting for delimiters inside String literals
     */
    public void parseParams()
    {
      // Feeds characters one at a time until the end or an array initializer, then closes the last
      // parameter. Because setParam always runs, numParamsUsed is at least one, and an empty list
      // counts as one empty unquoted parameter. For example, "12", "Hello, world", new Object[]{x}
      // gives 12, then Hello, world, then new Object[], which is three parameters.
      String paramList = getUnparsedParams();

      char currentChar;

      for (int charIndex = 0; charIndex < paramList.length() && !isParsingDone(); charIndex++)
      {
        currentChar = paramList.charAt(charIndex);
        buildParam(currentChar);
      }
      setParam(); // set last parameter
    }// parseParams

    /**
     * A character following a backslash bypasses the special-character handling, so an escaped
     * quote or comma neither toggles the literal state nor splits parameters.
     */
    public void buildParam(char currentChar)
    {
      if (isInEscapeMode())
        // literally parse escaped chacter
      {
        buildParams[currentParam].append(currentChar);
        setEscapeMode(false);
      }
      else if (specialChars.indexOf(currentChar) != -1)
      {
        handleSpecialChar(currentChar);
      }
      else /* Regular character. */
      {
        buildParams[currentParam].append(currentChar);
      }
    }

    public void handleSpecialChar(char currentChar)
    {
      if (currentChar == escapeChar)
      {
        // The backslash itself stays in the parameter text; only its effect on the next character
        // changes.
        buildParams[currentParam].append(currentChar);
        setEscapeMode(true);
      }
      else if (currentChar == doubleQuote)
      {
        significantQuotes++;

        buildParams[currentParam].append(currentChar);

        // Only an opening quote marks the parameter as quoted; a second opening quote in the same
        // parameter means concatenated literals.
        if (significantQuotes % 2 == 1)
        {
          quoteParam();
        }

      }
      else if (currentChar == openBracket)
      {
        if (significantQuotes % 2 == 0)
        /* Stop at an array initializer outside a String literal. */
        {
          // An unquoted '{' means an array initializer follows; its contents are not read, and the
          // current parameter keeps the text before it, such as "new Object[]".
          setParsingIsDone(true);
        }
        else
        {
          buildParams[currentParam].append(currentChar);
        }
      }
      else if (currentChar == comma)
      {
        if (significantQuotes % 2 == 0)
        {
          setParam(); // clean up current parameter
        }
        else
        {
          buildParams[currentParam].append(currentChar);
        }
      }
    }

    /**
     * Finalizes the current parameter: trims whitespace, strips the enclosing quotes if it was
     * quoted, and moves to the next slot; the guard keeps params and numParamsUsed within three
     * entries.
     */
    public void setParam()
    {
      if (currentParam >= MAX_METHOD_PARAMS)
      {
        return;
      }

      params[currentParam] = buildParams[currentParam].toString().trim();
      trimQuotes();

      numParamsUsed++;
      // at this point had hit a delimiting comma or the terminating )
      currentParam++;
    }

    /**
     * Chooses the form from the parameter count alone and, for two parameters, from whether the
     * second was quoted: translate("12", "Save") is TWO_STRING_ARG, and translate("Save", args) is
     * ONE_STRING_ONE_ARRAY_ARG.
     */
    String getMethodSignature()
    {
      /* Check for match of each signature form. */
      if (this.numParamsUsed == 1)
        return ONE_STRING_ARG;
      else if (this.numParamsUsed == 3)
        return TWO_STRING_ONE_ARRAY_ARG;
      else if (this.numParamsUsed == 2)
      {
        if (this.isQuotedParam[1])
        {
          return TWO_STRING_ARG;
        }
        else
        {
          return ONE_STRING_ONE_ARRAY_ARG;
        }
      }
      else
      /* Unknown method signature. */
      {
        return UNKNOWN_METHOD_SIGNATURE;
      }
    }

    /**
     * The end index is exclusive, so the closing parenthesis or nested call is not part of the
     * text.
     */
    void setUnparsedParams(String theLine, int currentMethodStart, int currentMethodEnd)
    {
      unparsedParamString = theLine.substring(currentMethodStart, currentMethodEnd);
      if (needsExtraCommaForParamCounting(theLine, currentMethodEnd) == true)
      {
        unparsedParamString = unparsedParamString + ",";
      }
    }

    /**
     * get entire parameter list for issues such as runtime detectable constructs that cannot be resolved compile time
     */
    String getUnparsedParams()
    {
      return unparsedParamString;
    }

    /**
     * Prints the rule 3 message to standard output with the current file and line; it does not go
     * to the error log.
     */
    public void quoteParam()
    {
      if (isQuotedParam[currentParam])
      /* Flag that the parameter has multiple parts. */
      {
        System.out.println("File:" + currentFilename + ":On line " + currentLine + ":This violates rule 3 against concatenated strings");
      }
      isQuotedParam[currentParam] = true;
    } // END quoteParam()

    public boolean isInEscapeMode()
    {
      return this.escapeMode;
    } // END isInEscapeMode()

    public void setEscapeMode(boolean mode)
    {
      this.escapeMode = mode;
    }

    public void setParsingIsDone(boolean done)
    {
      this.parsingDone = done;
    }

    public boolean isParsingDone()
    {
      return this.parsingDone;
    }

    /**
     * Returns "" for any parameter index that was not parsed, so log() can ask for a parameter
     * without checking the count.
     */
    public String getParam(int paramNum)
    {
      if (paramNum >= this.numParamsUsed)
        return "";
      return params[paramNum];
    }

    /**
     * Strips the first and last characters of a quoted parameter, so "Save" in quotes becomes
     * Save; escape sequences inside are left as written.
     */
    public void trimQuotes()
    {
      if (params[this.currentParam].startsWith("\"") && isQuotedParam[this.currentParam])
      {
        params[this.currentParam] = params[this.currentParam].substring(1, params[currentParam].length() - 1);
      }
    }

    /**
     * Determine if an extra comma should be added for parameter counting.
     */
    private boolean needsExtraCommaForParamCounting(String theLine, int currentMethodEnd)
    {
      // Applies only when the call runs to the end of the line. The added comma makes parseParams
      // count one more parameter, for the part assumed to follow on the next line:
      // a.translate("Hello" counts as two parameters, the second unquoted, so it is logged as
      // ONE_STRING_ONE_ARRAY_ARG. A text already ending in a comma produces that extra empty
      // parameter by itself.
      if (currentMethodEnd == theLine.length() && unparsedParamString.endsWith(",") == false)
        return true;
      else
        return false;
    }

  } // END InnerClass ParseTranslateParams

  /** Inner class to handle logging of method calls. */
  class OurLogHandler
  {
    /**
     * Writes three tab-separated logs under the first root: errors and warnings, one line per
     * call, and keys added during the run. log() also updates the shared maps, the access counts
     * and maxKey.
     */
    PrintWriter errorReport;
    PrintWriter completeReport;
    PrintWriter deltaReport;

    private final String BAD_USE_OF_STRING_LOOKUP = "ERROR: The resource value is not unique. You must lookup by KEY. ";
    private final String DUPLICATE_KEY_DETECTED = "ERROR: A duplicate key was detected.";
    private final String BAD_USE_OF_KEY_LOOKUP = "WARNING: You could use VALUE lookup.";
    private final String IMPLIED_BAD_USE_OF_STRING_LOOKUP = "WARNING: Some other key uses the same value.";
    private final String ADDED_KEY = "ADDED Resource Key";
    private final String REMOVED_KEY = "REMOVED Resource Key";
    private final String BAD_FORMAT = "ERROR: Bad format: 1st parameter should be quoted.";
    private final String EMPTY_KEY_DETECTED = "ERROR: Bad format: an empty key was used.";

    /**
     * Opening the three writers creates or truncates the files under rootPath at construction,
     * before any parsing.
     */
    public OurLogHandler(File rootPath) throws Exception
    {
      File errorFile = new File(rootPath, "resourcesError.log");
      File completeFile = new File(rootPath, "resourcesComplete.log");
      File deltaFile = new File(rootPath, "resourcesDelta.log");
      errorReport = new PrintWriter(new BufferedWriter(new FileWriter(errorFile)));
      completeReport = new PrintWriter(new BufferedWriter(new FileWriter(completeFile)));
      deltaReport = new PrintWriter(new BufferedWriter(new FileWriter(deltaFile)));
    }

    void incrementAccessCount(String resourceKey)
    {
      if (recordOfKeyAccessors.containsKey(resourceKey) == true)
      {
        // Counts are stored as strings, so each update parses the decimal value and writes it
        // back.
        long tmpAccessCount = Long.parseLong(((String) recordOfKeyAccessors.get(resourceKey)));
        tmpAccessCount = tmpAccessCount + 1;
        recordOfKeyAccessors.put(resourceKey, String.valueOf(tmpAccessCount));
      }
      else
      {
        recordOfKeyAccessors.put(resourceKey, "1");
      }
    }

    /**
     * Classifies one parsed call against the maps. One-text forms take the first parameter as the
     * text and look it up by value; two-text forms take the key and the text from the first two
     * parameters. New texts or keys are added to both maps and written to the delta log, and
     * conflicts go to the error log. Every call, whatever the outcome, counts an access for the
     * key it ended with and gets a line in the complete log.
     */
    public void log(ParseTranslateParams currentMethod, String currentFilename, int currentLine)
    {
      String resourceKey;
      String resourceValue;
      String methodSignature = currentMethod.getMethodSignature();
      String searchResult;
      String tmpValue;

      if ((methodSignature == ONE_STRING_ARG) || (methodSignature == ONE_STRING_ONE_ARRAY_ARG))
      {
        resourceValue = currentMethod.getParam(0);
        // A quoted text that is already known resolves to its key; if the text is shared, the key
        // is the marker and an error is logged, but the access is still counted under the marker.
        if ((currentMethod.isQuotedParam[0]) && (translationStrings.containsKey(resourceValue)))
        {
          resourceKey = (String) translationStrings.get(resourceValue);
          if (ILLEGAL_VALUE_FOR_LOOKUP.equals(resourceKey))
          {
            errorReport.println(currentFilename + "\t" + currentLine + "\t" + resourceKey + "\t" + resourceValue + "\t"
                + methodSignature + "\t" + BAD_USE_OF_STRING_LOOKUP + resourceValue);
          }
        }
        else if (currentMethod.isQuotedParam[0] == false)
        {
          // An unquoted first parameter, such as a variable, cannot be checked, so it is logged
          // under the key "NONE".
          resourceValue = currentMethod.getParam(0);
          resourceKey = "NONE";
          errorReport.println(currentFilename + "\t" + currentLine + "\t" + resourceKey + "\t" + resourceValue + "\t"
              + methodSignature + "\t" + BAD_FORMAT);
        }
        else if (translationKeys.containsValue(resourceValue))
        {
          resourceKey = ILLEGAL_VALUE_FOR_LOOKUP;
          errorReport.println(currentFilename + "\t" + currentLine + "\t" + resourceKey + "\t" + resourceValue + "\t"
              + BAD_USE_OF_STRING_LOOKUP);
        }
        else
        {
          // A text not yet known gets the next numeric key (maxKey 250 gives "251"), and both maps
          // are updated so later calls with the same text resolve to it.
          resourceKey = String.valueOf(++maxKey);
          translationStrings.put(resourceValue, resourceKey);
          translationKeys.put(resourceKey, resourceValue);
          String infoFlag = (parsingEmacros) ? "EMACRO STRING! " : "";
          infoFlag = (infoFlag.length() < 1 && parsingXML) ? "XML STRING! " : infoFlag;
          deltaReport.println(infoFlag + currentFilename + "\t" + currentLine + "\t" + resourceKey + "\t"
              + resourceValue + "\t" + ADDED_KEY);
        }
      }

      else if ((methodSignature == TWO_STRING_ONE_ARRAY_ARG) || (methodSignature == TWO_STRING_ARG))
      {
        resourceValue = currentMethod.getParam(1);
        resourceKey = currentMethod.getParam(0);
        // For two-text forms, a known text is checked against the key given in the call.
        if (translationStrings.containsKey(resourceValue) == true)
        {
          searchResult = (String) translationStrings.get(resourceValue);
          // Entered for an empty key, for the key already mapped to this text, or for a key not
          // starting with a digit; the emptiness test comes first, so charAt(0) is reached only
          // for a key of at least one character. A different numeric key for a known text falls to
          // the final else.
          if ("".equals(resourceKey) || searchResult.equals(resourceKey)
              || !((resourceKey.charAt(0) >= '0') && (resourceKey.charAt(0) <= '9')))
          {
            if (resourceKey.equals(""))
            {
              errorReport.println(currentFilename + "\t" + currentLine + "\t" + resourceKey + "\t" + resourceValue
                  + "\t" + methodSignature + "\t" + EMPTY_KEY_DETECTED);
            }
            else if ((resourceKey.charAt(0) >= '0') && (resourceKey.charAt(0) <= '9'))
            {
              // Reached only when the numeric key equals the one already mapped to this text, so
              // lookup by text alone would give the same entry.
              errorReport.println(currentFilename + "\t" + currentLine + "\t" + resourceKey + "\t" + resourceValue
                  + "\t" + methodSignature + "\t" + BAD_USE_OF_KEY_LOOKUP + " should use methodSignatures "
                  + ONE_STRING_ONE_ARRAY_ARG + " or " + ONE_STRING_ARG);
            }
            else
            {
              // A symbolic key that shares its text with an existing entry under a different key
              // makes that text ambiguous for text lookup.
              if (!searchResult.equals(resourceKey))
                translationStrings.put(resourceValue, ILLEGAL_VALUE_FOR_LOOKUP);
              // A symbolic key new to translationKeys is added, while an existing one holding
              // other text is reported as a duplicate key. The reverse map does not get the
              // symbolic key: it keeps the existing key or the marker.
              tmpValue = (String) translationKeys.get(resourceKey);
              if (tmpValue == null)
              {
                translationKeys.put(resourceKey, resourceValue);
                String infoFlag = (parsingEmacros) ? "EMACRO STRING! " : "";
                infoFlag = (infoFlag.length() < 1 && parsingXML) ? "XML STRING! " : infoFlag;
                deltaReport.println(infoFlag + currentFilename + "\t" + currentLine + "\t" + resourceKey + "\t"
                    + resourceValue + "\t" + ADDED_KEY);
              }
              else if (tmpValue.equals(resourceValue) == false)
              {
                errorReport.println(currentFilename + "\t" + currentLine + "\t" + resourceKey + "\t" + resourceValue
                    + "\t" + methodSignature + "\t" + DUPLICATE_KEY_DETECTED);
              }
            }
          }
          else
          {
            // A numeric key that differs from the one already holding this text is reported as a
            // warning naming the existing key.
            errorReport.println(currentFilename + "\t" + currentLine + "\t" + resourceKey + "\t" + resourceValue + "\t"
                + methodSignature + "\t" + IMPLIED_BAD_USE_OF_STRING_LOOKUP + "for all keys " + searchResult
                + " methodSignatures " + ONE_STRING_ONE_ARRAY_ARG + " and " + ONE_STRING_ARG);
          }
        }
        else if (translationKeys.containsKey(resourceKey) == true)
        {
          searchResult = (String) (translationStrings.get(resourceKey));
          if (("".equals(resourceKey) == false) && (resourceKey.equals(searchResult) == false))
          {
            errorReport.println(currentFilename + "\t" + currentLine + "\t" + resourceKey + "\t" + resourceValue
                + "\t" + methodSignature + "\t" + DUPLICATE_KEY_DETECTED);
          }
        }
        else if ("".equals(resourceKey))
        {
          // An empty key with new text is still given the next numeric key and added, but is also
          // reported as an error.
          resourceKey = String.valueOf(++maxKey);
          translationStrings.put(resourceValue, resourceKey);
          translationKeys.put(resourceKey, resourceValue);
          String infoFlag = (parsingEmacros) ? "EMACRO STRING! " : "";
          infoFlag = (infoFlag.length() < 1 && parsingXML) ? "XML STRING! " : infoFlag;
          deltaReport.println(infoFlag + currentFilename + "\t" + currentLine + "\t" + resourceKey + "\t" + resourceValue
              + "\t" + ADDED_KEY);
          errorReport.println(currentFilename + "\t" + currentLine + "\t" + resourceKey + "\t" + resourceValue + "\t"
              + methodSignature + "\t" + EMPTY_KEY_DETECTED);
        }
        else
        {
          // Any other key with new text is added as given; no EMACRO or XML tag is written in this
          // case.
          translationStrings.put(resourceValue, resourceKey);
          translationKeys.put(resourceKey, resourceValue);
          deltaReport.println(currentFilename + "\t" + currentLine + "\t" + resourceKey + "\t" + resourceValue + "\t"
              + ADDED_KEY);
        }
      }
      else
      /* Unknown method signature. */
      {
        // Placeholders keep the complete log's columns filled, and the access is counted under
        // "-||-".
        resourceKey = "-||-";
        resourceValue = "-||-";
      }

      /* Increment number of accesses for this key. */
      incrementAccessCount(resourceKey);

      /* Write method signature to complete log. */
      completeReport.println(currentFilename + "\t" + currentLine + "\t" + resourceKey + "\t" + resourceValue + "\t"
          + methodSignature);

    } // END log()

    /**
     * Closing flushes the buffered writers; the constructor calls this only after all reports are
     * written.
     */
    public void close()
    {
      errorReport.close();
      completeReport.close();
      deltaReport.close();
    }

  } // END InnerClass OurLogHandler

} // end class TranslatorUtil
