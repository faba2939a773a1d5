/*
 * Builds an HTML table string from a pivot section's grid view, one row per grid row and one cell
 * per column, unwrapping values to their display form and escaping angle brackets.
 */
package com.ca.portal.resources.pangaea.display;

import com.ca.portal.resources.pangaea.model.GridView;
import com.ca.portal.resources.pangaea.model.Pivot;
import com.ca.portal.resources.pangaea.model.Row;
import com.ca.portal.resources.pangaea.model.value.Value;
import com.ca.portal.resources.util.StringUtil;

public class HTMLDisplay 
{
	public HTMLDisplay (Pivot _pivot, Row _section) {
		gridView = _pivot.getGridView(_section);
	}
	public String render () {
		String html = "<TABLE>\n";
		for (int i = 0; i < gridView.getRowCount(); i++) {
			html += "<tr>";
			for (int j = 0 ; j < gridView.getColumnCount(); j++) {
				Object value = gridView.getValueAt(i, j);
				if (value == null) {
					value = "";
				}
				else {
					// Peels nested Value layers, passing true to hide nested values, until the
					// result is no longer a Value.
					while (value instanceof Value) {
						value = ((Value)value).getDisplayValue(true);
					}
				}
				String s = value.toString();
								// Turn < into &lt; and > into &gt; (iff the string contains <)
				if (s.indexOf('<') >= 0) {
					s = StringUtil.replaceAll(value.toString(), "<", "&lt;");
					s = StringUtil.replaceAll(s, ">", "&gt;");
				}
				html += "<td>"+s+"</td>";
			}
			html += "</tr>\n";
		}
		html += "</TABLE>\n";
		return html;
	}
	
	private GridView gridView;
}
