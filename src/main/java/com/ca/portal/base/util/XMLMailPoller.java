/*
 * Polls an IMAP folder on a schedule, picks out messages whose subject exactly equals a configured
 * line, and feeds each one's XML body to XMLCustomParser. It saves referenced attachments into the
 * mount directory and, when a response address is configured, mails back the parser's response.
 * setup creates or reconfigures the single shared instance, setMailStore builds the store and
 * search term and then schedules polling, and each scheduled tick calls notified. notified
 * connects through setMail, processes each message and expunges the processed ones; destroy closes
 * the folder and store.
 */
package com.ca.portal.base.util;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.distrib.ProxyCommand;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.schedule.ScheduleHelper;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.LicensedLanguageController;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;
import com.ca.portal.util.io.DataPump;
import com.ca.portal.util.mail.MailHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Properties;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.search.SearchTerm;

/**
 * Polls an IMAP folder for mail flagged as XML related by its subject line.
 * The mail is parsed and, if a response address is configured, answered
 * with a response mail.
 */
public class XMLMailPoller extends ScheduleHelper {
	/**
	 * Built by setMailStore; setMail connects it on demand, so it may exist while still
	 * disconnected.
	 */
	private Store mailStore;
	/**
	 * Only assigned after the store connects, and stays null if the default folder or the named
	 * folder cannot be found.
	 */
	private Folder mailFolder;
	private ExactSubjectTerm searchSubject;
	/**
	 * Set true in notified once an address containing '@' is configured; process reads it to
	 * decide whether the parser should build a response and whether to mail it.
	 */
	boolean mailResponse;
	public static XMLMailPoller instance;

	/**
	 * The instance is assigned before setup runs, so setup takes its else branch and calls
	 * setMailStore on this new object instead of constructing a second poller.
	 */
	public XMLMailPoller(int interval) throws PortalException {
		super();
		instance = this;
		setup(interval);
	}

	/**
	 * A positive interval creates or reconfigures the poller; zero or a negative interval removes
	 * the current instance from the scheduler's listeners.
	 */
	public static void setup(int interval) throws PortalException {
		if (interval > 0) {
			try {
				if (instance == null)
					new XMLMailPoller(interval);
				else
					instance.setMailStore(interval);
			} catch (MessagingException e) {
            	Log.log(e);
				throw new PortalException(e);
			}
		} else {
			GlobalData.getScheduler().removeScheduleEventListener(instance);
		}
	}

	public void setMailStore(int interval) throws MessagingException {
		//define a new Session .. used to hold state and property info
		Properties props = System.getProperties();

		// This writes the host into the JVM-wide system properties; getDefaultInstance returns the
		// shared default session, which is created from these properties only on its first call.
		props.put("mail.imap.host", Local.getInstance().get("xml.mail.host"));
		Session mailSession = Session.getDefaultInstance(props, null);
		mailSession.setDebug(false);

		//build the store location using a URLName object
		URLName mailURL =
			new URLName(
				"imap",
				Local.getInstance().get("xml.mail.host"),
				-1,
				Local.getInstance().get("xml.mail.folder"),
				Local.getInstance().get("xml.mail.account.username"),
				Local.getInstance().get("xml.mail.account.password"));

		// A port of -1 in the URLName selects the protocol's default IMAP port.
		mailStore = mailSession.getStore(mailURL);

		searchSubject =
			new ExactSubjectTerm(
				this,
				Local.getInstance().get("xml.mail.subject.line"));
		// Connecting here makes bad host, folder or credential settings surface as a
		// MessagingException, which setup wraps in a PortalException.
		setMail();
		instance = this;
		setSchedule(interval, true, -1);
	}

	public void notified() {
		if (GlobalData.debugMod(4096)) {
            Log.log("XmlMailPoller:notified");
		}

        try {
			setMail();

			// The response address is re-read on every tick, so a configuration change takes
			// effect at the next poll.
			String resAddress = Local.getInstance().get("xml.mail.response.address");

			if (resAddress != null
				&& resAddress.length() > 0
				&& (resAddress.indexOf('@') > -1)) {
				mailResponse = true;
			}

			if (mailFolder != null) {
				Message[] msgs = null;
				FetchProfile fp = null;

				try {
					// If search throws, msgs stays null and the loop and expunge are skipped; if
					// only fetch throws, the found messages are still processed.
					msgs = mailFolder.search(searchSubject);
					fp = new FetchProfile();
					// Prefetching envelopes fetches all the found messages' headers in one batch
					// instead of one server round trip per message.
					fp.add(FetchProfile.Item.ENVELOPE);
					mailFolder.fetch(msgs, fp);
				} catch (Exception ex) {
                    Log.log(ex);
				}

				if (msgs != null) {
					for (int i = 0; i < msgs.length; i++) {
						try {
							// Messages already flagged deleted are skipped; because of that guard,
							// the setFlag call always sets DELETED to true for a message that
							// process handled.
							if ((!msgs[i].isSet(Flags.Flag.DELETED)))
								if (process(msgs[i]))
									msgs[i].setFlag(
										Flags.Flag.DELETED,
										!msgs[i].isSet(Flags.Flag.DELETED));
						} catch (MessagingException ex) {
                            Log.log(ex);
						}
					}
					// Expunge permanently removes every message flagged deleted in the folder, not
					// only those flagged in this pass.
					mailFolder.expunge();
				}
			} else {
                Log.log("Mail Folder is null");
			}
		} catch (MessagingException mex) {
            Log.log(mex);
		}
	}    //notify

	/**
	 * Connects only when the store is not already connected, then opens the configured folder
	 * under the default folder read-write so that delete flags and expunge are allowed.
	 */
	private void setMail() throws MessagingException {

		if (mailStore != null) {
			//make sure it is connected
			if (!mailStore.isConnected()) {
				//Open the Folder
				mailStore.connect();
				mailFolder = mailStore.getDefaultFolder();

				if (mailFolder != null) {
					mailFolder =
						mailFolder.getFolder(Local.getInstance().get("xml.mail.folder"));

					if (mailFolder != null)
						mailFolder.open(Folder.READ_WRITE);
				}
			}
		} else
			throw new MessagingException("Mail Store is null");
	}    //setMail

	private void closeMail() {}

	/**
	 * Closing the folder with false leaves any deleted-flagged messages in place rather than
	 * expunging them.
	 */
	public void destroy() {
        try {
			if (mailFolder != null)
				mailFolder.close(false);
		} catch (MessagingException mex) {
            Log.log(mex);
		}

        try {
			if (mailStore != null)
				mailStore.close();
		} catch (MessagingException mex) {
            Log.log(mex);
		}
	}    //destroy

	/**
	 * Returns false only on IOException, which leaves the message in the folder for the next poll;
	 * a MessagingException propagates to notified, which logs it and also keeps the message.
	 */
	private boolean process(Message message) throws MessagingException {
		String xmlPart = null;
		Part[] parts = null;
		XMLCustomParser xcp = null;

		try {
			Object o = message.getContent();

			if (o instanceof String) {
				xcp = new XMLCustomParser();
				xcp.parse((String) o, this.mailResponse);
			} else
				if (o instanceof Multipart) {
					Multipart mp = (Multipart) o;
					int cnt = mp.getCount();
					// The first body part holds the XML and the rest are attachments, so with 3
					// parts, parts[0] and parts[1] hold body parts 1 and 2.
					if (cnt > 1) parts = new Part[cnt-1];

					for (int i = 0; i < cnt; i++)
						if (i == 0) {
							xcp = new XMLCustomParser();
							xcp.parse(
								mp.getBodyPart(i).getInputStream(),
								this.mailResponse,
								null);
						} else {
							parts[i - 1] = mp.getBodyPart(i);
						}

					// Now see if any attachments referenced... match any that do
					if ( xcp != null ) {
                      LinkedList attachments = xcp.getAttachments();
					  if ( attachments != null && parts != null )  {
                        boolean isNew = false;

                        // Drains the parser's attachment list; each referenced document is matched
                        // against every part by exact file name.
                        while ( attachments.size() > 0 ) {
                            // get attachment reference
                            Document doc = (Document) attachments.removeFirst(); 

                            // now check against parts
                            for ( int j=0; j < cnt-1; j++ ) {
                                if ( parts[j].getFileName() != null && parts[j].getFileName().equals(doc.getDocumentRec().getFileName()) ) {
                                    // Get file and save to disk
                                    try {
                            			// make a temp file
                            			File upFile = File.createTempFile("temp_", "", new File(GlobalData.installDir + "temp"));
                            			InputStream in = parts[j].getInputStream();
                            			BufferedOutputStream outFile = new BufferedOutputStream(new FileOutputStream(upFile));    // write to temp file
                            			DataPump.pump(in, outFile);
                            			in.close();
                            			outFile.flush();
                            			outFile.close();

                            			// The stored file is named by the document's object key
                            			// inside the mount directory; isNew records whether a file
                            			// already existed there before it was replaced.
                            			File finalFile = new File(Mount.getMount(),String.valueOf(doc.getObjectKey()));
                                        isNew = finalFile.exists();                // check for new file or not

                            			finalFile.delete();     // remove existing version if present
                            			upFile.renameTo(finalFile); // move the uploaded file into place
                            			ProxyCommand.generateSearchStub(doc, isNew);   // notify others of change
                                    } catch ( IOException e2 ) {
                                        Log.log(e2);
                                    }
                                }
                            }
                        }
                      }
					}

				} else
					Log.log(
						"XmlMailPoller:Unknown part:"
							+ message.getContentType());

			if (mailResponse && xcp != null) {
				String response = xcp.getXMLResponse();

				if (response != null) {
					try {
						// get the licensed language, and if it's en_US translation is not necesary
						String serverLanguage = LicensedLanguageController.getLicensedServerLanguage();
						// The en_US server language becomes null before it is passed to
						// buildMailMessage.
						if ("en_US".equals(serverLanguage))
							serverLanguage = null;

						// For subject line "XMLAPI" and transaction id 42, the subject becomes
						// "PORTAL_RESPONSE:XMLAPI:42".
						Message msg =	
							MailHandler.buildMailMessage(
								null,
								response,
								"PORTAL_RESPONSE:"		// prepend "PORTAL_RESPONSE" to uniquely identify this mail
									+ Local.getInstance().get("xml.mail.subject.line")
									+ ":"
									+ xcp.getTransId(), // add orginial trans id to the message to identify it
								null,
								null,
								Local.getInstance().get(
									"xml.mail.response.address"),
								null,
								null,
								null,
								serverLanguage);
						Transport.send(msg);
					} catch (MessagingException e2) {
                        Log.log(e2);
					}
				}
			}
		} catch (IOException e) {
            Log.log(e);
			return false;
		}
		return true;
	}

	public String describeScheduledEvent(Locale locale) {
		Translator translator =
			TranslatorController.getInstance().getTranslatorForLocale(locale);
		// Fills {0} with the account username and {1} with the mail host in the locale's
		// translated text.
		return translator.translate(
			"Monitors the {0}@{1} IMAP mailbox for XML-API documents",
			new String[] {
				Local.getInstance().get("xml.mail.account.username"),
				Local.getInstance().get("xml.mail.host")});
	}

	/**
	 * Matches only subjects exactly and case-sensitively equal to the pattern; a null subject, or
	 * any exception raised while reading the subject, counts as no match.
	 */
	static class ExactSubjectTerm extends SearchTerm {
		String pattern;
        private final XMLMailPoller poller;

		public ExactSubjectTerm(XMLMailPoller poller, String _pattern) {
            this.poller = poller;
			pattern = _pattern;
		}

		public boolean match(Message _msg) {
			try {
				return pattern.equals(_msg.getSubject());
			} catch (Exception e) {
				return false;
			}
		}
	}
}
