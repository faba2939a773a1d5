/*
 * Content handler for a single type, ".tst" files with MIME type "test/harness-test".
 * handleContent reads the whole document and escapes each line through XMLUtility.escape. It joins
 * the lines with <br> and writes a fixed greeting followed by that text as an HTML response.
 * ContentHandlerTest compares this output with a stored file.
 */
package com.ca.portal.test.api;

import com.ca.portal.base.api.DocumentContext;
import com.ca.portal.base.api.handler.content.ContentHandleType;
import com.ca.portal.base.api.handler.content.ContentHandler;
import com.ca.portal.base.api.handler.content.ContentHandlerContext;
import com.ca.portal.base.api.handler.content.UnknownContentException;
import com.ca.portal.util.Log;
import com.ca.portal.util.XMLUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test implementation of a content handler.
 */
public class TestContentHandler implements ContentHandler
{
   private static final String NAME = "Test Content Handler";
   private static final String EXTENSION = ".tst";
   private static final String MIME_TYPE = "test/harness-test";

   private static final ContentHandleType TYPE = new ContentHandleType(NAME, MIME_TYPE,
      EXTENSION);
   /**
    * getHandleTypes returns this shared array itself, holding the one type above.
    */
   private static final ContentHandleType[] TYPES = { TYPE };

   public String getDisplayExtension(ContentHandleType handleType)
   {
      // Returns whatever extension the passed type holds, not necessarily ".tst".
      return handleType.getExtension();
   }

   public String getDisplayView(ContentHandleType handleType, Locale locale)
   {
      // Same label for every type and locale.
      return "TestContentHandler";
   }

   public ContentHandleType[] getHandleTypes()
   {
      return TYPES;
   }

   public boolean handleContent(ContentHandlerContext ctx)
      throws UnknownContentException
   {
      DocumentContext doc = ctx.getDocumentCtx();
      HttpServletRequest request = ctx.getHttpRequest();
      HttpServletResponse response = ctx.getHttpResponse();
      String content;
      try
      {
         content = readDocument(doc.getInputStream());
         printResponse(request, response, content);
      }
      catch(Exception e)
      {
         Log.log(e);
      }
      // Returns true even when reading or writing failed; the exception is only logged, so the
      // client may get a partial or empty page.
      return true;
   }

   private String readDocument(InputStream in)
      throws IOException
   {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      StringBuffer buf = new StringBuffer();
      String line = null;
      while ((line = reader.readLine()) != null)
      {
         buf.append(XMLUtility.escape(line));
         // readLine drops the original line endings, so a literal <br> after each escaped line
         // keeps the document's line breaks in the browser.
         buf.append("<br>");
      }

      return buf.toString();
   }

   private void printResponse(HttpServletRequest request, HttpServletResponse response, String content)
      throws IOException
   {


      response.setContentType("text/html");
      PrintWriter writer = response.getWriter();
      // The greeting goes out before the content, with no HTML or BODY wrapper around either.
      writer.print("The content handler works!!!!<br>");
      writer.print(content);
      }

}
