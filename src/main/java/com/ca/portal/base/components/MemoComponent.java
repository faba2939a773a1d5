/*
 * Renders a per-user memo panel. getComponentView reads an HTML template from disk, fills in the
 * media root, loads the user's saved bytes through the DynamicContentUtility, and turns them into
 * JavaScript array assignments for the %MEMO_VALUES% placeholder. validateConfiguration writes the
 * posted "memovalues" string back under the same per-user key, so the view parses exactly what the
 * page last posted. Without a utility set, loading fails into the logged catch and no memos show,
 * and saving is skipped.
 */
package com.ca.portal.base.components;

import com.ca.portal.base.api.DynamicContent;
import com.ca.portal.base.api.DynamicContentUtility;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.util.BufferedReplacer;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.StringUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An implementation of a dynamic content component for MEMO - Shared Note
 */
public class MemoComponent implements DynamicContent
{
    private static final String COMPONENT_NAME = "MemoComponent";
    private static final String MEDIA_ROOT_PATH = "%MEDIA_ROOT_PATH%";

    private DynamicContentUtility util = null;

    public String getComponentView(UserContext uc, Map params, String postHandler) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        try
        {
            // portal.dir is concatenated directly, so it has to end with a path separator. A
            // missing or unreadable template is only logged, and the page is built from whatever
            // lines were read.
            FileInputStream fis =
                new FileInputStream(
                    new File(System.getProperty("portal.dir") + "content/sample/memo/memo.html"));
            BufferedReader in = new BufferedReader(new InputStreamReader(fis));
            String line = null;
            while ((line = in.readLine()) != null)
            {
                // readLine strips line terminators, so each line gets "\n" back; a CRLF template
                // comes out with LF only.
                sb.append(line).append("\n");
            }
            in.close();
            fis.close();
        }
        catch (Exception e)
        {
            Log.log(e);
        }

        String htmlStr = sb.toString();
        // This runs before any memo text is inserted, so saved memos that contain the placeholder
        // are not rewritten.
        htmlStr = BufferedReplacer.replace(htmlStr, MEDIA_ROOT_PATH, PathUtility.getMediaRootPath());

        // Get persisted component data based on user key
        long userKey = uc.getObjectKey();

        // Stays empty if loading throws, which yields zero memos rather than an error.
        byte[] htmlCompBytes = new byte[0];
        try
        {
            // The key pairs the component name with the user's object key, the same key
            // validateConfiguration writes.
            htmlCompBytes = util.loadBytes(COMPONENT_NAME + "_" + userKey);
        }
        catch (Exception e)
        {
            Log.log(e);
        }

        //Read in memo values and names
        String memoValues = new String(htmlCompBytes);

        // Each record ends with "&&": "a=1&&b=x=y&&c" yields "a=1" and "b=x=y", and the trailing
        // "c" has no terminator and is not parsed.
        Vector memoVector = new Vector();
        while (memoValues.indexOf("&&") >= 0)
        {
            memoVector.add(memoValues.substring(0, memoValues.indexOf("&&")));
            memoValues = memoValues.substring(memoValues.indexOf("&&") + 2);
        }

        String[] memoArray = null;

        if (memoVector.size() == 0) {
            memoArray = new String[0];
        } else {
            memoArray = new String[memoVector.size()];
            memoVector.toArray(memoArray);
        }
        StringBuffer memo = new StringBuffer("");
        //Parse into Javascript

        for (int i = 0; i < memoArray.length; i++)
        {
            // Splits at the first '=', so a value may itself contain '=': for "b=x=y" the name is
            // "b" and the value is "x=y".
            String memoName = memoArray[i].substring(0, memoArray[i].indexOf("="));
            String memoValue = memoArray[i].substring(memoArray[i].indexOf("=") + 1);

            //Divide name and value by newlines
            memoName = BufferedReplacer.replace(memoName, "&amp;", "&");
            // Escaping comes before newlines are rejoined with a literal backslash-n, so those
            // inserted backslashes are not doubled by this step.
            memoName = escapeScriptString(memoName);
            // StringTokenizer never yields empty tokens, so blank lines collapse: "x\n\ny" is
            // emitted as x\ny.
            StringTokenizer stName = new StringTokenizer(memoName, "\n");
            String[] nameLines = StringUtility.tokenStringArray(stName);
            StringBuffer sbName = new StringBuffer("");
            for (int j = 0; j < nameLines.length; j++)
            {
                sbName.append(nameLines[j]);
                if (j < nameLines.length - 1)
                {
                    sbName.append("\\n");
                }
            }

            memoValue = BufferedReplacer.replace(memoValue, "&amp;", "&");
            memoValue = escapeScriptString(memoValue);
            StringTokenizer stValue = new StringTokenizer(memoValue, "\n");
            String[] valueLines = StringUtility.tokenStringArray(stValue);
            StringBuffer sbValue = new StringBuffer("");
            for (int k = 0; k < valueLines.length; k++)
            {
                sbValue.append(valueLines[k]);
                if (k < valueLines.length - 1)
                {
                    sbValue.append("\\n");
                }
            }

            // Both arrays use the same index i, so memoNames[i] pairs with memoValues[i] in the
            // page script.
            memo.append("memoNames[" +
                        i + "] = \"" +
                        sbName.toString() + "\"" +
                        ";\n");
            memo.append("memoValues[" +
                        i + "] = \"" +
                        sbValue.toString() + "\"" +
                        ";\n");
        }
        //Fill in memo text
        htmlStr = BufferedReplacer.replace(htmlStr, "%ACTION%", postHandler);
        htmlStr = BufferedReplacer.replace(htmlStr, "%MEMO_VALUES%", memo.toString());

        return htmlStr;
    }

    private static String escapeScriptString(String s)
    {
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '\\': out.append("\\\\"); break;
                case '"': out.append("\\\""); break;
                case '\'': out.append("\\'"); break;
                case '\r': out.append("\\r"); break;
                case '<': out.append("\\u003C"); break;
                case '>': out.append("\\u003E"); break;
                case '\u2028': out.append("\\u2028"); break;
                case '\u2029': out.append("\\u2029"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    public boolean isConfigurable()
    {
        return false;
    }

    public String getConfigurationScreen(UserContext uc, Map params, String formPostURL) throws Exception
    {
        return "";
    }

    public Map validateConfiguration(UserContext uc, Map params) throws Exception
    {
        String data = (String)params.get("memovalues");
        if (util != null)
        {
            // getBytes uses the platform default charset, matching the new String(bytes) decoding
            // in getComponentView.
            util.saveBytes(COMPONENT_NAME + "_" + uc.getObjectKey(), data.getBytes());
        }
        return null;
    }

    public void setComponentKey(long componentKey)
    {
    }

    public void notified()
    {
    }

    public void setDynamicContentUtility(DynamicContentUtility utility)
    {
        this.util = utility;
    }
}
