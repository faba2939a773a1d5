/*
 * Appends HTML table rows holding form controls to a StringBuffer supplied by the caller, one row
 * per call. A page is built by calling these in sequence between the caller's own table tags.
 * Field values pass through escapeHtml; display names, control names and translated labels are
 * appended as given. The mask pair works as a round trip: maskTableRow renders a multi-select
 * whose option values are single bits, and maskValue adds the submitted values back into one int.
 */
package com.ca.portal.resources.util;

import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;

import java.util.StringTokenizer;

/**
 * Helper methods for HTML generation
 */
public class HtmlHelper {
	/**
	 * Writes a Yes and a No radio button that share radioName, with values true and false; exactly
	 * one carries CHECKED, chosen by isChecked.
	 */
	public static void radioTableRow(StringBuffer page, Translator translator, String displayName,
			String radioName, boolean isChecked) {


		page.append("<TR><TD><B>")
				.append(displayName)
				.append("</B></TD><TD>")
				.append(translator.translate("Yes:"))
				.append("<INPUT TYPE=RADIO NAME=\"")
				.append(radioName)
				.append("\" VALUE=\"true\"")
				.append(isChecked ? " CHECKED" : "")
				.append(">&nbsp;&nbsp;&nbsp;")
				.append(translator.translate("No:"))
				.append("<INPUT TYPE=RADIO NAME=\"")
				.append(radioName)
				.append("\" VALUE=\"false\"")
				.append(!isChecked ? " CHECKED" : "")
				.append("></TD></TR>");
  
	}

  public static void textTableRow(StringBuffer page, String displayName, String textName, int length,
      String value) {

    // A null value skips the whole row, so the field is left out of the form rather than shown
    // empty.
    if (value != null) {
      page.append("<TR><TD><B>")
				.append(displayName)
				.append("</B></TD><TD>")
				.append("<INPUT TYPE=TEXT NAME=\"")
				.append(textName)
				.append("\" SIZE=")
				.append(length)
				.append(" VALUE=\"")
				.append(escapeHtml(value))
				.append("\"></TD></TR>");
    }
  }

  public static void textAreaTableRow(StringBuffer page, String displayName, String textAreaName, int rows, int cols, String value) {

    page.append("<TR><TD><B>")
				.append(displayName)
				.append("</B></TD><TD>")
				.append("<TEXTAREA NAME=\"")
				.append(textAreaName)
				.append("\" ROWS=")
				.append(rows)
				.append(" COLS=")
				.append(cols)
				.append(">");

		// Unlike the input rows, the textarea row is always written; a null value just leaves it
		// empty.
		if (value != null) {
      page.append(escapeHtml(value));
    }
    page.append("</TEXTAREA></TD></TR>");
  }

  /**
   * Replaces the five characters that are special in markup and attributes with entities, e.g.
   * a<"b becomes a&lt;&quot;b; text must not be null.
   */
  private static String escapeHtml(String text) {
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public static void labelTableRow(StringBuffer page, String displayName, String value) {

    if (value != null) {
      page.append("<TR><TD><B>")
				.append(displayName)
				.append("</B></TD><TD>")
				.append(escapeHtml(value))
				.append("</TD></TR>");
    }
  }

  public static void passwordTableRow(StringBuffer page, String displayName, String textName, int length, String value) {

    if (value != null) {
      page.append("<TR><TD><B>")
				.append(displayName)
				.append("</B></TD><TD>")
				.append("<INPUT TYPE=PASSWORD NAME=\"")
				.append(textName)
				.append("\" SIZE=")
				.append(length)
				.append(" VALUE=\"")
				.append(escapeHtml(value))
				.append("\"></TD></TR>");
    }
  }

	public static void maskTableRow(StringBuffer page, Translator translator, String displayName,
			String textName, String className, String selectedStr ) {

		// A null or non-numeric selectedStr leaves this at 0, so no option is preselected.
		int selected = 0;

		try {
			selected = Integer.parseInt(selectedStr);
		}
		catch (NumberFormatException ignore) {}

		Mask mask = null;

		// Try to create a mask from the class name that was passed in
		try {
			// If the class can't be found, instantiated or cast to Mask, the exception is logged
			// below and nothing is appended, because the row only starts after this line.
			mask = (Mask)Class.forName(className).newInstance();

			page.append("<TR><TD><B>")
					.append(displayName)
					.append("</B></TD>\n<TD>");

			page.append("<SELECT NAME=\"")
					.append(textName)
					.append("\" MULTIPLE>\n");

			String[] desc = mask.bitDescriptions();

			for (int i = 0; i < desc.length; i++ ) {
				// Option i carries bit value 2^i; with selected 5 (binary 101), options 0 and 2
				// are marked SELECTED.
				int value = 1 << i;

				boolean isSelected = (selected & value) > 0;

				page.append("<OPTION VALUE=\"")
						.append(value)
						.append("\"")
						.append(isSelected ? " SELECTED>" : ">" )
						.append(translator.translate(desc[i]))
						.append("</OPTION>\n");
			}

			page.append("</SELECT>\n").append("</TD></TR>\n");
		}
		catch (Exception e) {
			Log.log(e);
		}
	}

	public static int maskValue(String param) {

		int total = 0;

		// Sums each comma-separated integer and skips non-numeric tokens: 1,4 gives 5 and null
		// gives 0. Values are added, not OR-ed, so a repeated 1,1 gives 2.
		if (param != null) {
			StringTokenizer tokenizer = new StringTokenizer(param, ",");
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				try {
					total += Integer.parseInt(token);
				}
				catch (NumberFormatException ignore) {
				}
			}
			return total;
		} else {
			return total;
		}

	}
	                     
	public static void enumOptions(StringBuffer page, int start, int end, int selected ) {
  	// Both bounds are inclusive; start greater than end appends nothing.
  	for(int i = start; i <= end; i++) {
			page.append("<OPTION VALUE=\"")
					.append( i )
					.append("\"");
			if (i == selected) {
				page.append(" SELECTED");
			}
			page.append(">").append( i).append("\n");
		}
	}
}
