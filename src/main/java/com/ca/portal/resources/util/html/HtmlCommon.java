package com.ca.portal.resources.util.html;

/**
 * HtmlCommon.java
 *
 * Common routines for working with html files.
 **/
public abstract class HtmlCommon {



    //~ Instance fields ---------------------------------------------------------------------------

    StringBuffer buff;
    /**
     * When true, every nl() also writes indentation whose width tracks whether the last tag opened
     * or closed.
     */
    public boolean prettyPrint = false;
    private int spaces = 0;
    /**
     * Starts true, so with prettyPrint on, the first nl() steps the indent down to -1 and writes
     * no spaces.
     */
    private boolean lastAction = true;  // true=start, false=end
    //~ Constructors ------------------------------------------------------------------------------

    /**
     * Instantiate HtmlCommon.java ...
     */
    public HtmlCommon() {
        buff = new StringBuffer();
    }

    //~ Methods -----------------------------------------------------------------------------------

    /**
     * append the given text to the page
     *
     * @param b text to append
     *
     * @return reference to the page
     */
    public HtmlCommon append(StringBuffer b) {
        // All builder methods write to buff, and toString returns it, so a page accumulates for
        // the object's lifetime.
        buff.append(b);
        return this;
    }

    /**
     * append the given text to the page
     *
     * @param b text to append
     *
     * @return reference to the page
     */
    public HtmlCommon append(String b) {
        buff.append(b);
        return this;
    }

    /**
     * append the given number to the page
     *
     * @param b number to append
     *
     * @return reference to the page
     */
    public HtmlCommon append(int b) {
        buff.append(b);
        return this;
    }

    /**
     * append the given number to the page
     *
     * @param b number to append
     *
     * @return reference to the page
     */
    public HtmlCommon append(long b) {
        buff.append(b);
        return this;
    }

    /**
     * append the given text to the page followed by a newline
     *
     * @param b text to append
     *
     * @return reference to the page
     */
    public HtmlCommon appendln(String b) {
        return append(b).nl();
    }

    /**
     * append the given text to the page followed by a newline
     *
     * @param b text to append
     *
     * @return reference to the page
     */
    public HtmlCommon appendln(StringBuffer b) {
        return append(b).nl();
    }

    /**
     * value pair - name="value"
     *
     * @param name name of the pair
     * @param value value of the pair
     */
    protected void valuePair(String name, String value) {
        // A pair with a null name or null value is dropped entirely, not written as an empty
        // attribute.
        if ((name != null) && (value != null)) {
            append(" ").append(name).append("=\"").append(value).append("\"");
        }
    }

    /**
     * add comment to page
     *
     * @param cmt comment to include in page
     */
    public void comment(String cmt) {
        // The newlines before and after keep the comment on its own line, and with prettyPrint on
        // both newlines are indented.
        nl().append("<!-- ").append(cmt).append(" -->").nl();
    }

    /**
     * put newline to make things look nicer
     */
    public HtmlCommon nl() {
        append("\n");
        // Indentation is written right after the newline, so it prefixes whatever is appended
        // next.
        genSpaces();
        return this;
    }

    /**
     * Print out the result
     */
    public String toString() {
        return buff.toString();
    }

    /**
     * set the attributes for an element
     *
     * @param names names of the attributes
     * @param values values of the attributes
     * @param extra String to append after the attributes
     */
    protected void setAttributes(String[] names, String[] values, String extra) {
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                // values must be at least as long as names; a shorter array throws
                // ArrayIndexOutOfBoundsException, and extra values are ignored.
                valuePair(names[i], values[i]);
            }
        }
        if (extra != null) {
            // extra is written raw after the attributes, for text that is not a name="value" pair.
            buff.append(" ").append(extra);
        }
    }

    /**
     * open html element e.g. <p>
     *
     * @param elementName name of element to create
     *
     * @return reference to page
     */
    public HtmlCommon openElement(String elementName) {
        return openElement(elementName, false);
    }

    /**
     * open html element e.g. <p>
     *
     * @param elementName name of element to create
     * @param autoClose true if </input> is to happen auto
     *
     * @return reference to page
     */
    public HtmlCommon openElement(String elementName, boolean autoClose) {
        return openElement(elementName, null, null, null, autoClose);
    }

    /**
     * open html element e.g. <p>
     *
     * @param elementName name of element to create
     * @param attNames attributes to define for element
     * @param attValues values to associate with each attribute
     * @param extra String to append directly after open element
     * @param autoClose true if </input> is to happen auto
     *
     * @return reference to page
     */
    public HtmlCommon openElement(String elementName, String[] attNames,
        String[] attValues, String extra, boolean autoClose) {
        // Recorded before writing, so the next nl() indents relative to this open tag.
        lastAction = true;
        buff.append("<").append(elementName);
        setAttributes(attNames, attValues, extra);
        buff.append(">");
        if (autoClose) {
            // The open and close tags are written together with no content between them, e.g.
            // <br></br>.
            buff.append("</").append(elementName).append(">");
            lastAction = false; // this marks the end of an element
        }
        return this;
    }


    private void genSpaces() {
        if (!prettyPrint) {
            return;
        }
        // After an open the indent drops by one, and after a close it grows by one; spaces can go
        // negative, and then no spaces are written.
        if (lastAction) {
            spaces--;
        } else {
            spaces++;
        }
        for (int i = 0; i < spaces; i++) {
            buff.append(" ");
        }

    }
    /**
     * close html element
     *
     * @param elementName name of element to close
     *
     * @return reference to page
     */
    public HtmlCommon closeElement(String elementName) {
        // Marks a close, so the next nl() adjusts the indent the other way from an open.
        lastAction = false;
        return append("</").append(elementName).append(">");
    }

}
