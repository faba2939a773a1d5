package com.ca.portal.base;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.properties.HttpHeaders;
import com.ca.portal.base.properties.Local;
import com.ca.portal.util.BufferedReplacer;
import com.ca.portal.util.Emacro;
import com.ca.portal.util.Log;
import com.ca.portal.util.io.DataPump;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.helpers.ParserFactory;

/**
 * This class manages scheduled content in the portal.  Scheduled content
 * is used to update static news information, stock quotes and whatever other
 * expensive and relatively static (that change over a slowly increasing time)
 * is requested.
 */
public class ScheduledContentManager {
	private final boolean DEBUG = false;
	private HashMap scheduledDocs = null;
	private static Object syncObject = new Object();
	private static ScheduledContentManager instance = new ScheduledContentManager();
	private Parser parser = null;
	private RSSParserHandler handler = new RSSParserHandler(this);
	private static boolean removeDTD = true;
	
	private ScheduledContentManager() {
		scheduledDocs = new HashMap();

		try {
			// A failure is only logged and parser stays null. buildBytesForRSSURL makes a new one
			// when it finds it null.
			parser = ParserFactory.makeParser(Local.getInstance().get("xml.sax.parser"));
			parser.setDocumentHandler(handler);
			parser.setErrorHandler(handler);
		} catch (Exception e) {
			Log.log(e);
		}
	}

/******************************************************************************
*                         PUBLIC METHODS FOLLOW                                       *
******************************************************************************/
	/**
	 * Gets this Documents content.  If this is the first time it is being requested,
	 * it is fetched over the Internet and stored in the object.  If the information in
	 * the Document has been modified since the time the bytes were last gotten, it is
	 * regotten.
	 *
	 * @param objectKey the key for the object that is being requested
	 *
	 * @return byte[] the bytes that are the content of this object
	 */
	public byte[] getContentForDocument(long objectKey) throws PortalException {
		return getContentForDocument(objectKey, null);
	}
	
	/**
	 * Gets this Documents content.  If this is the first time it is being requested,
	 * it is fetched over the Internet and stored in the object.  If the information in
	 * the Document has been modified since the time the bytes were last gotten, it is
	 * regotten.
	 *
	 * @param objectKey the key for the object that is being requested
	 *
	 * @return byte[] the bytes that are the content of this object
	 */
	public byte[] getContentForDocument(long objectKey, PortalSession portalSession) throws PortalException {
		ScheduledContent scheduledContent = null;

		// Only the lookup is locked. The fetch runs unlocked, so two callers can fetch the same
		// key at once, and the later store replaces the earlier one.
		synchronized (this) {
			scheduledContent = (ScheduledContent) scheduledDocs.get(new Long(objectKey));
		}

		if (scheduledContent != null) {
			// get it and compare time to the last time modified
			long lastTimeCached = scheduledContent.getLastTimeCached();
			long lastTimeNotified = scheduledContent.getLastTimeNotified();
			byte[] byteArray = scheduledContent.getDocumentsBytes();

			// A cached copy is served only if it is at least as new as the last notification and
			// still has bytes. Clearing the bytes, as flushContentForDocument does, is enough to
			// force a refetch.
			if ((lastTimeCached >= lastTimeNotified) && (byteArray != null)) {
				return byteArray;
			}
		}

		// a new, flushed or modified object: fetch it
		return fillContent(objectKey, portalSession);
	}

	/**
	 * Causes this content to be refetched on the next time it is requested.
	 *
	 * @param objectKey the key for this content.
	 */

	public synchronized void flushContentForDocument(long objectKey) {
		boolean contentHasBeenCachedBefore = false;

		contentHasBeenCachedBefore = scheduledDocs.containsKey(new Long(objectKey));

		if (contentHasBeenCachedBefore) {
			ScheduledContent scheduledContent = (ScheduledContent) scheduledDocs.get(new Long(objectKey));
			// The entry and its schedule stay registered. Only the bytes are dropped, so the next
			// request refetches.
			scheduledContent.setDocumentsBytes(null);
			scheduledContent.setLastTimeModified(-1);
		}
	}

	/**
	 * Removes scheduled content from the scheduler.
	 *
	 * @param objectKey the key for this content.
	 */

	public synchronized void removeContentFromScheduler(long objectKey) {
		boolean contentHasBeenCachedBefore = false;

		contentHasBeenCachedBefore = scheduledDocs.containsKey(new Long(objectKey));

		if (contentHasBeenCachedBefore) {
			ScheduledContent scheduledContent = (ScheduledContent) scheduledDocs.get(new Long(objectKey));
			// The listener is unregistered before the entry is dropped, so the scheduler no longer
			// holds it.
			GlobalData.getScheduler().removeScheduleEventListener(scheduledContent);
			scheduledDocs.remove(new Long(objectKey));
		}
	}
/******************************************************************************
*                         PRIVATE METHODS FOLLOW                                      *
******************************************************************************/
	private void fillContent(long objectKey) throws PortalException {
		fillContent(objectKey, null);
	}
	
	/**
	 * Every check throws before the cache is touched, so a failed fetch leaves any earlier entry
	 * as it was.
	 */
	private byte[] fillContent(long objectKey, PortalSession portalSession) throws PortalException {
		Document doc = null;
		doc = DocumentDbAdapter.getDocument(objectKey);

		if (doc == null) {
			// trouble: cant find this object, throw an exception
			throw new PortalException();
		}

		String filename = doc.getFileName();

		if ((filename == null) || ("".equals(filename.trim()))) {
			// trouble: there is no filename set for this URL
			throw new PortalException();
		}

		String mimetype = doc.getMimeType();

		if ((mimetype == null) || ("".equals(mimetype.trim()))) {
			// trouble: there is no mimetype set for this URL
			throw new PortalException();
		}

		byte[] resultBytes = null;

		// Matching is exact and case-sensitive. Any other type is rejected.
		if (mimetype.equals("portal/rss-url")) {
			resultBytes = buildBytesForRSSURL(doc);
		} else if (mimetype.equals("portal/preparsed-url")) {
			resultBytes = buildBytesForPreparsedURL(doc, portalSession);
		} else {
			// unknown url type
			throw new PortalException();
		}

		if (resultBytes == null) {
			// trouble: the retrieved bytes are null
			throw new PortalException();
		}

		synchronized (this) {
			ScheduledContent scheduledContent = null;

			boolean contentHasBeenCachedBefore = false;

			contentHasBeenCachedBefore = scheduledDocs.containsKey(new Long(objectKey));

			// An existing entry keeps the schedule it was first given. A schedule is set only when
			// the entry is created, and only for a positive minute count.
			if (contentHasBeenCachedBefore) {
				scheduledContent = (ScheduledContent) scheduledDocs.get(new Long(objectKey));
			} else {
				scheduledContent = new ScheduledContent();
				int scheduleMins = doc.getSchedule();

				if (scheduleMins > 0) {
					scheduledContent.setSchedule(scheduleMins, true, System.currentTimeMillis());
				}
			}

			scheduledContent.setDocumentsBytes(resultBytes);
			scheduledContent.setDocumentKey(objectKey);
			scheduledContent.setLastTimeModified(System.currentTimeMillis());

			scheduledDocs.put(new Long(objectKey), scheduledContent);
		}

		return resultBytes;
	}

	private byte[] buildBytesForRSSURL(Document doc) {
		byte[] resultBytes = null;
		StringBuffer page = new StringBuffer("\n<TABLE CELLSPACING=\"0\" CELLPADDING=\"0\" BGCOLOR=\"WHITE\" WIDTH=\"100%\" BORDER=0>\n<TR><TD><UL>\n");

		try {
			// parse the URL; the shared parser is used by one thread at a time
			if (parser == null) {
				// This is reached when the constructor failed to make a parser. A parser made here
				// has no handler set on it.
				parser = ParserFactory.makeParser(Local.getInstance().get("xml.sax.parser"));
			}

			// The parser and its handler are one shared pair with mutable state, so one feed is
			// parsed at a time.
			synchronized (parser) {
				try {
					URL url = new URL(doc.getFileName());

					URLConnection connection = url.openConnection();
					HttpHeaders.addHeaders(connection);
					InputStream is = connection.getInputStream();

					if (removeDTD) {
						is = getCompatibleInputStream(is);
					}

					// Entries left behind by a parse that threw are dropped here. A successful
					// parse is cleared by getHTMLResult instead.
					handler.entries.clear();
					parser.parse(new InputSource(is));

					page.append(handler.getHTMLResult());
				} catch (Exception e) {
					Log.log(e);
					// A failure is written into the page rather than thrown. The result is never
					// null, so fillContent caches the error page. A null message appends the text
					// null.
					page.append(e.getMessage());
				}
			}
		} catch (Exception e) {
			Log.log(e);
			page.append(e.getMessage());
		}

		page.append("</UL></TD></TR></TABLE>\n");
		return page.toString().getBytes();
	}
	
	private InputStream getCompatibleInputStream(InputStream is) {
		try {
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataPump.pump(bis, baos);
			bis.close();
			baos.flush();
			// This decodes with the platform default charset, and the bytes are re-encoded the
			// same way below.
			String s = new String(baos.toByteArray());
			baos.close();

			// comment out the DOCTYPE declaration so the DTD is not loaded
			s = BufferedReplacer.replace(s, "<!DOCTYPE", "<!--DOCTYPE", 1, "i");
			// This closes the comment opened above. It only matches when the DOCTYPE line ends in
			// a quoted identifier ending in dtd followed by >.
			s = BufferedReplacer.replace(s, "dtd\">", "dtd\"-->", 1, "i");

			return new ByteArrayInputStream(s.getBytes());
		} catch (Exception e) {
			Log.log(e);
			return is;
		}
	}
	
	private byte[] buildBytesForPreparsedURL(Document doc) {
		return buildBytesForPreparsedURL(doc, null);
	}
	
	private byte[] buildBytesForPreparsedURL(Document doc, PortalSession portalSession) {
		// a preparsed URL is one that is parsed every time it is fetched
		String afterParsed = "";

		try {
			InputStream is = doc.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataPump.pump(is, baos);
			is.close();
			baos.flush();
			String bytesAsString = baos.toString();
			baos.close();

			afterParsed = Emacro.parse(bytesAsString, portalSession);
		} catch (Exception e) {
			Log.log(e);
		}

		// On any failure this is the empty string, so an empty page is cached rather than an
		// exception thrown.
		return afterParsed.getBytes();
	}
/******************************************************************************
*                         INNER CLASSES AND INTERFACES                               *
******************************************************************************/
	static private class RSSParserHandler extends HandlerBase {
		// RSS dat members
		private final static String IMAGE = "image";
		private final static String ITEM = "item";
		private final static String LINK = "link";
		private final static String URL = "url";
		private final static String TITLE = "title";
		private final static String DESCRIPTION = "description";
		private final static String WIDTH = "width";
		private final static String HEIGHT = "height";

		// class dat members
		private boolean parsingImageOrItem;
		private String currentElement, link, url, title, width, height, description;
		private Vector entries;
		private final ScheduledContentManager owner;

		private RSSParserHandler(ScheduledContentManager owner) {
			this.owner = owner;
			parsingImageOrItem = false;
			currentElement = null;

			link = null;
			url = null;
			title = null;
			width = null;
			height = null;
			description = null;

			entries = new Vector();
		}

		public void startElement(String name, AttributeList attributes) {
			// This starts a fresh entry, so values from the previous image or item cannot leak
			// into it. Text directly inside image or item is ignored.
			if (IMAGE.equals(name) || ITEM.equals(name)) {
				// these will not have CDATA, so set the character-parsed
				// members to null
				currentElement = null;
				link = null;
				url = null;
				title = null;
				width = null;
				height = null;
				description = null;
			} else {
				currentElement = name;
			}
		}

		public void endElement(String name) {
			if (IMAGE.equals(name)) {
				// A missing link, url or title makes escapeHtml return null, which StringBuffer
				// appends as the text null.
				StringBuffer entry = new StringBuffer("<A HREF=\"").append(escapeHtml(link)).append("\"><IMG SRC=\"").append(escapeHtml(url)).append("\" BORDER=0 ALT=\"").append(escapeHtml(title)).append("\"");

				if ((width != null) && (width.length() > 0)) {
					entry.append(" WIDTH=\"").append(escapeHtml(width)).append("\"");
				}

				if ((height != null) && (height.length() > 0)) {
					entry.append(" HEIGHT=\"").append(escapeHtml(height)).append("\"");
				}

				entry.append("></A>");
				entries.add(entry.toString());
			} else if (ITEM.equals(name)) {
				StringBuffer entry = new StringBuffer("<LI><A HREF=\"").append(escapeHtml(link)).append("\">").append(escapeHtml(title)).append("</A>");

				if ((description != null) && (description.length() > 0)) {
					entry.append("<UL>").append(escapeHtml(description)).append("</UL>");
				}

				entries.add(entry.toString());
			}
		}

		/**
		 * Note: this method will be called many more times than you think.
		 */
		public void characters(char[] ch, int start, int end) {
			// The third argument is a length, as SAX passes it, not an end index.
			String value = new String(ch, start, end);

			// Whitespace-only chunks are skipped. Text split across calls loses any chunk that is
			// only spaces.
			if ((value == null) || (value.trim().length() == 0)) {
				return;
			}

			if (LINK.equals(currentElement)) {
				link = join(link, value);
			} else if (URL.equals(currentElement)) {
				url = join(url, value);
			} else if (LINK.equals(currentElement)) {
				link = join(link, value);
			} else if (TITLE.equals(currentElement)) {
				title = join(title, value);
			} else if (DESCRIPTION.equals(currentElement)) {
				description = join(description, value);
			} else if (WIDTH.equals(currentElement)) {
				width = join(width, value);
			} else if (HEIGHT.equals(currentElement)) {
				height = join(height, value);
			} else {
				return;
			}
		}

		/**
		 * SAX may deliver one element's text in several calls, so chunks are concatenated. For
		 * example, "Foo " and "Bar" give "Foo Bar".
		 */
		private static String join(String previous, String value) {
			return (previous == null) ? value : previous + value;
		}

		/**
		 * The five characters significant in HTML text and attributes are escaped. For example,
		 * a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		 */
		private static String escapeHtml(String s) {
			if (s == null) {
				return null;
			}

			StringBuffer sb = new StringBuffer(s.length());

			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);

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

		public boolean getRemoveDTD() {
			return ScheduledContentManager.removeDTD;
		}


		public void setRemoveDTD(boolean removeDTD) {
			// This is static, so it changes DTD handling for every feed the manager fetches.
			ScheduledContentManager.removeDTD = removeDTD;
		}
		public String getHTMLResult() {
			StringBuffer html = new StringBuffer();

			for (int i = 0; i < entries.size(); i++) {
				html.append(entries.elementAt(i)).append("\n");
			}

			// The entries are consumed, so each parse result is returned once.
			entries.clear();

			return html.toString();
		}
	}

/******************************************************************************
*                         DRIVER METHODS AND STATIC MEMBERS FOLLOW                   *
******************************************************************************/
	/**
	 * Gets the singleton instance.
	 *
	 * @return the singleton instance of ScheduledContentManager.
	 */
	public static ScheduledContentManager getInstance() {
		return instance;
	}
}
