/*
 * Holds one bookmark's alias, URL and link target as a serializable value; Bookmarks stores lists
 * of these on disk and reads them back.
 */
package com.ca.portal.base.components;

import java.io.Serializable;

public class BookmarkSingleton implements Serializable {
    String alias;
    String url;
    String target;

    /**
     * Package-private, so instances are created only within this package.
     */
    BookmarkSingleton( String _alias, String _url, String _target ) {
        alias = _alias;
        url = _url;
        target = _target;
    }

    public String getAlias() {
        return alias;
    }

    public String getURL() {
        return url;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String value) {
        target = value;
    }

    public void setURL(String value) {
        url = value;
    }

    public void setAlias(String value) {
        alias = value;
    }

}
