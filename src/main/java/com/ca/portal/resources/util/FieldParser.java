/*
 * Splits one line of delimited text into its fields, in order. Fields may be wrapped in double or
 * single quotes, and a doubled quote inside stands for one literal quote. Bad input raises a
 * ParseException whose translated message names the line and column; the column is also the error
 * offset.
 */
package com.ca.portal.resources.util;

import com.ca.portal.util.i18n.TranslatorController;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * A common CSV parser.
 */
public class FieldParser {

  public static String[] parse(String input, char separator, int line) throws ParseException {
    List list = new LinkedList();
    
    int i = 0;
    int len = input.length();
    
    for (;;) {
      while (i < len && Character.isWhitespace(input.charAt(i))) {
        i++;
      }
      // Also reached right after a trailing separator, so a, yields one field, not two; empty or
      // blank input yields an empty array.
      if (i >= len) {
        break;
      }
      
      char ch = input.charAt(i);
      // quoted fields
      if (ch == '"' || ch == '\'') {
        StringBuffer sb = new StringBuffer();
        char terminator = ch;
        i++;
        for (; i < len; i++) {
          ch = input.charAt(i);
          if (ch == terminator) {
            // A doubled terminator is one literal quote: in "b""c" the pair appends a single quote
            // and scanning goes on, giving b"c.
            if (i + 1 < len && input.charAt(i + 1) == terminator) {
              i++;
            } else {
              break;
            }
          }
          sb.append(ch);
        }
        if (i >= len) {
          String[] args = new String[] { 
            String.valueOf(terminator), Integer.toString(line), Integer.toString(i)
          };
          throw new ParseException(TranslatorController.getInstance().getDefaultTranslator()
              .translate("Field missing closing terminator ({0}) on line {1}, column {2}.", args), i);
        }
        i++;
        list.add(sb.toString());
        // Whitespace after the closing quote is skipped so the separator check below sees the next
        // real character.
        while (i < len && Character.isWhitespace(input.charAt(i))) {
          i++;
        }
      // unquoted fields
      } else {
        // Runs to the next separator or the end, so ,, gives an empty field and spaces before a
        // separator stay in the value.
        StringBuffer sb = new StringBuffer();
        for (; i < len; i++) {
          ch = input.charAt(i);
          if (ch == separator) {
            break;
          }
          sb.append(ch);
        }
        list.add(sb.toString());
      }
      
      if (i >= len) {
        break;
      }
      ch = input.charAt(i);
      // Only reachable after a quoted field, because the unquoted loop stops on a separator; input
      // such as "a"b fails here.
      if (ch != separator) {
        String[] args = new String[] { 
          String.valueOf(separator), Integer.toString(line), Integer.toString(i), String.valueOf(ch) 
        };
        throw new ParseException(TranslatorController.getInstance().getDefaultTranslator()
            .translate("Expected field separator ({0}) on line {1}, column {2}, instead found: {3}", args), i);
      }
      i++;
    }
    
    String[] result = new String[list.size()];
    list.toArray(result);
    return result;
  }
}
