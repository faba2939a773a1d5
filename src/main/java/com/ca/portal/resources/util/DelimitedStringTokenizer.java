package com.ca.portal.resources.util;

import com.ca.portal.util.Log;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * A class to parse a string into tokens where whitespace will be treated as
 * a delimiter except when it is inside single or double quote characters
 */
public class DelimitedStringTokenizer extends StringTokenizer {
  /**
   * All tokenizing state lives here. The overridden methods never use the StringTokenizer state
   * set by super.
   */
  private String str;
  private int pos;
  private int len;

  /**
   * Constructor
   *
   * @param _str The input string to tokenize.
   */
  public DelimitedStringTokenizer(String _str) {
    super(_str);
    str=_str;
    pos=0;
    len=str.length();
  }

  /**
   * Tells whether or not there are more tokens available.
   *
   * @return true if and only if there is at least one token
   *         in the string after the current position;
   *         false otherwise.
   */
  public boolean hasMoreTokens() {
    // This method moves pos past whitespace, so calling it changes state. nextToken skips
    // whitespace again on its own.
    if (pos==len) {
      return false;
    }

    char ch = str.charAt(pos);

    /*
     * If the next char is a delimiter, move along
     */
    while (Character.isWhitespace(ch)) {
      pos++;
      if (pos==len) {
        return false;
      }
      ch = str.charAt(pos);
    }

    return true;
  }

  /**
   * Returns the next token from this string tokenizer.
   *
   * @return a string representing the next token.
   * @exception  NoSuchElementException
   *               is thrown when there are no more tokens to be returned.
   */
  public String nextToken() throws NoSuchElementException {
    int i=pos;
    StringBuffer token=new StringBuffer();

    if (i==len) {
      throw new NoSuchElementException();
    }

    char ch = str.charAt(i++);

    /*
     * If the next char is a delimiter, move along
     */
    while (Character.isWhitespace(ch)) {
      if (i==len) {
        throw new NoSuchElementException();
      }
      ch = str.charAt(i++);
    }

    /*
     * If current char is quote start scanning for end of delimiter
     */
    if ((ch=='\'') || (ch=='\"')) {
      // A quote opens a token only as its first character. The token runs to the next identical
      // quote, has no escape, and excludes both quotes, so "'1 2' 3" gives "1 2" and "3".
      char delim=ch;

      /*
       * copy until matching delimiter char or End Of String
       */
      for (;;) {
        if (i==len) {
          // An unclosed quote throws here and leaves pos unchanged.
          throw new NoSuchElementException(
            "delimited token not terminated with " + delim);
        }
        ch = str.charAt(i++);
        if (ch==delim) {
          break;
        }
        token.append(ch);
      }
    }
    else {
      // An unquoted token ends at whitespace, which is consumed. Quotes inside it are kept, so
      // "Closed'" stays as one token.
      do {
        token.append(ch);
        if (i==len) {
          break;
        }
        ch = str.charAt(i++);
      } while (!Character.isWhitespace(ch));
    }

    pos=i;
    return token.toString();
  }

  /**
   * Calculates the number of times that this tokenizer's
   * <code>nextToken</code> method can be called before it generates an
   * exception.
   * @return  the number of tokens remaining in the string using the current
   *          delimiter set.
   * @see     com.ca.portal.resources.util.DelimitedStringTokenizer#nextToken()
   */
  public int countTokens() throws NoSuchElementException {
    // Scans with a local index, so pos does not move. It throws on an unclosed quote even when
    // earlier tokens are valid.
    int i=pos;
    int tokenCount=0;

    while (i!=len) {
      char ch = str.charAt(i++);

      /*
       * If the next char is a delimiter, move along
       */
       while (Character.isWhitespace(ch)) {
         if (i==len) {
           return tokenCount;
         }
         ch = str.charAt(i++);
       }


      /*
       * If current char is quote start scanning for end of delimiter
       */
      if ((ch=='\'') || (ch=='\"')) {
        char delim=ch;

        /*
         * skip until matching delimiter char or End Of String
         */
        for (;;) {
          if (i==len) {
            throw new NoSuchElementException(
              "delimited token not terminated with " + delim);
          }
          ch = str.charAt(i++);
          if (ch==delim) {
            break;
          }
        }
      }
      else {
        for (;;) {
          if (i==len) {
            break;
          }
          ch = str.charAt(i++);
          if (Character.isWhitespace(ch)) {
            break;
          }
        }
      }
      tokenCount++;
    }
    return tokenCount;
  }


  /**
   * Self test
   */
  public static void main(String[] argv) {
    // The samples cover a trailing lone quote, a quote inside a quoted token, and unclosed or
    // unopened quotes, which show the exception paths.
    String[] defaultdata = {
      " 1 2 3",
      " '1 2' 3",
      " '1 2 3' ",
      " '1 ' 2 '3' ",
      "'South Carolina' 'Minnesota' Iowa '",
      "'Martha's Vineyard' 'Chevvy Chase'",
      "'Owners' Suite'",
      "'Open ",
      " Closed'"
    };

    String[] testdata = defaultdata;
    if (argv.length != 0) {
      testdata=argv;
    }

    for (int i=0; i<testdata.length; i++) {
      DelimitedStringTokenizer tokenizer=
        new DelimitedStringTokenizer(testdata[i]);

      System.out.println("\nParsing [" + testdata[i] + "]");
      try {
        System.out.println("  Count=" + tokenizer.countTokens());
        while(tokenizer.hasMoreTokens()) {
          String token=tokenizer.nextToken();
          System.out.println("   [" + token + "]");
        }
      } catch (Exception e) {
        Log.log(e);
      }
    }
  }
}
