package com.ca.portal.base.util;

import com.ca.portal.base.search.SearchDefs;
import com.ca.portal.util.i18n.Translator;

/**
This class replaces a mime type with its file type name
from the search definitions' object types.
*/

public class MimeTypeExpander implements Expander
{
    String [][] docTypes;
    public MimeTypeExpander (Translator tr)
    {
       docTypes = new SearchDefs(tr).getObjectTypes();
    }
    
    /**
     * Column 1 of a row is the mime type and column 0 is the name returned. The first match wins,
     * and unknown tokens come back unchanged.
     */
    public String expand(String token)
    {
        for (int i = 0; i < docTypes.length; i++)
            if (token.equals(docTypes[i][1]))
                return docTypes[i][0];
        return token;
    }
}
