package com.ca.portal.util.mail;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.GroupDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.Group;
import com.ca.portal.base.object.Server;
import com.ca.portal.base.object.Task;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.LicensedLanguageController;
import com.ca.portal.util.i18n.LocaleUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Builds and sends portal email messages, with optional Document or
 * StringDataSource attachments.
 * 
 */
public class MailHandler {
	/**
	 * Messenger notification is not supported.
	 * 
	 * @return boolean - always false
	 */
	public static boolean fireMessengerEmail(long objectKey, Task task) throws PortalException {
		return false;
	} // fireMessengerEmail
	
	public static void fireEmailMsg(String mailTo,
										String mailMsg,
										String subject) throws PortalException {
		fireEmailMsg(mailTo, mailMsg, subject, null, null);
	}
	
	public static void fireEmailMsg(String mailTo,
										String mailMsg,
										String subject,
										StringDataSource[] data) throws PortalException {
		fireEmailMsg(mailTo, mailMsg, subject, data, null);
	}

	/**
	 * mailTo must not be null, since createEmailStr reads its length. If it expands to no usable
	 * address, nothing is sent and no error is raised.
	 */
	public static void fireEmailMsg(String mailTo,
										String mailMsg,
										String subject,
										StringDataSource[] data,
										String bcc) throws PortalException {
		String emailAddr = createEmailStr(mailTo);
		if(emailAddr.length() > 0) {
			List attachments = null;
			if((data != null) && (data.length > 0)) {
				attachments = new ArrayList(data.length);
				for(int i = 0; i < data.length; i++) {
					attachments.add(data[i]);
				}
			}
			// A null or empty subject is replaced by the translated default naming the product.
			if((subject == null) || (subject.length() < 1)) {
				subject = TranslatorController.getInstance().getDefaultTranslator().
						translate("Message from {0}", new String[] { GlobalData.PRODUCT_NAME });
			}
			try {
				String lang = LicensedLanguageController.getLicensedServerLanguage();
				// en_US maps to null so buildMailMessage sets no charset and the platform default
				// applies.
				if("en_US".equals(lang)) {
					lang = null;
				}
				Message msg = buildMailMessage(attachments, mailMsg, subject, null, null,
						emailAddr, null, bcc, null, lang);
				Transport.send(msg);
			} catch(MessagingException e) {
				// Only the message text is kept, not the cause.
				throw new PortalException(e.getMessage());
			}
		}
	}

	private static String createEmailStr(String emailAddr) throws PortalException {
		// Input under three characters is returned untouched, with no user or group lookup. An
		// empty string leads the caller to send nothing.
		if(emailAddr.length() < 3) {
			return emailAddr;
		}

		Group group = null;
		User user = null;

		// Expand groups in recipient list
		boolean started = false;
		boolean goGroup = false;

		StringBuffer addresses = new StringBuffer();
		StringTokenizer tz = new StringTokenizer(emailAddr, ",");
		while(tz.hasMoreTokens()) {
			String work = tz.nextToken();
			work = work.trim();
			
			// A token without '@' is taken as a user or group name.
			boolean notAddress = (work.indexOf("@") <= -1) ? true : false;
			if(notAddress) {
				// Not an email address, so is either user or group name
				// (may also have "g:" before group name)
				goGroup = false;
				// An explicit prefix skips the user lookup and goes straight to the group table.
				if((work.startsWith("g:")) || (work.startsWith("G:"))) {
					// Explicit group request -- remove "g:" prefix
					work = work.substring(2);
					goGroup = true;
				}

				// Check user list
				if(!goGroup) {
					user = UserDbAdapter.getUser(work);
					// A user whose email is empty adds nothing. Because user is non-null, such a
					// name is not retried as a group.
					if((user != null) && (user.getUserRec().getEmail().length() > 0)) {
						if(started) {
							addresses.append(",");
						}

						addresses.append(user.getUserRec().getEmail());
						started = true;
					}
				}

				// A name matching no user is tried as a group.
				if((goGroup) || (user == null)) {
					// Check group list
					group = GroupDbAdapter.getGroup(work);
					if(group != null) {
						List members = GroupDbAdapter.getMyMembers(group.getObjectKey());
						Iterator i = members.iterator();
						while(i.hasNext()) {
							//XXX - This should handled as a User object, not just the record from the membership table!!!
							RelationshipRec gp = (RelationshipRec)i.next();

							// The membership record's name is appended as the address, unchecked.
							// Members with an empty name are skipped.
							String email = gp.getName();
							if(email.length() > 0) {
								if(started) {
									addresses.append(",");
								}

								addresses.append(email);
								started = true;
							}
						}
					}
				} //end of group

			} else {
				// If it's an address, we're done
				try {
					// The strict parse only validates. The trimmed token itself is appended.
					InternetAddress.parse(work, true); // Throws AddressException if invalid
					// started ensures commas go only between entries, never leading.
					if(started) {
						addresses.append(",");
					}
					started = true;
					addresses.append(work);
				} catch(AddressException ignore) { 
					// do nothing - invalid address
				}
			} //end of process email address
		}

		return addresses.toString();
	}

	/** Sends a forgotten password email to the user.*/
	public static void mailPassword(String userName, String userLocaleString) throws PortalException {
		mailPassword(userName, userLocaleString, false);
	} // mailPassword

	/**
	 * This method facilitates account status notification and password emails.
	 * 
	 * @param userName -
	 *            name of the user whose password has been forgotten
	 * @param isAccountStatusEmail -
	 *            whether this is an account status notification or a forgotten password email
	 * @throws PortalException
	 */
	public static void mailPassword(String userName, String userLocaleString, boolean isAccountStatusEmail) throws PortalException {
		//Without a mail session no email can be sent
		if(GlobalData.mailSession == null) {
			// With no mail session this returns quietly, without an exception.
			return;
		}
		
		// A null locale falls back to the licensed server language, both for translation and for
		// the charset.
		if(userLocaleString == null) {
			userLocaleString = LicensedLanguageController.getLicensedServerLanguage();
		}
		
		Translator translator = TranslatorController.getInstance().
				getTranslatorForLocale(LocaleUtility.parseLocaleStr(userLocaleString));
		
		// A null name or an unknown user raises PortalException with translated text.
		if(userName != null) {
			try {
				// Retrieve the requested user and build message content
				User user = UserDbAdapter.getUser(userName);
				if(user != null) {
					// Get text for EMail
					StringBuffer toUser = new StringBuffer();

					String[] status = new String[1];
					// The status text is used only in the account status form.
					if(user.isPasswordDisabled()) {
						status[0] = translator.translate("Disabled");
					} else {
						status[0] = translator.translate("Enabled");
					}

					if(isAccountStatusEmail) {
						toUser.append(translator.translate("Account status notification from {0}.", new String[] {GlobalData.PRODUCT_NAME})).append("\n\n");
						toUser.append(translator.translate("Your Username, Password and account information is as follows:")).append("\n\n ");
					} else {
						toUser.append(translator.translate("This is an auto-reply from {0}.", new String[] {GlobalData.PRODUCT_NAME})).append("\n\n");
						toUser.append(translator.translate("In response to your request, your Username and Password information is as follows:")).append("\n\n ");
					}
	
					toUser.append(translator.translate("Username: {0}", new String[] {user.getObjectRec().getObjectName()})).append("\n ");
					toUser.append(translator.translate("Password: {0}", new String[] {user.getObjectRec().getPassword()})).append("\n\n ");
	
					if(isAccountStatusEmail) {
						toUser.append(translator.translate("Status: {0}", status)).append("\n\n ");
	
						// In the status form, the login link appears only for enabled accounts.
						// The forgotten-password form always has the link and the support address.
						if(!user.isPasswordDisabled()) {
							toUser.append(translator.translate("To Log in, go to {0} and log in with the above information.", new String[] { portalAddress(Local.getServer()) }));
							toUser.append("\n\n");
						}
					} else {
						toUser.append(translator.translate("To Log in, go to {0} and log in with the above information.", new String[] { portalAddress(Local.getServer()) })).append("\n\n");
						toUser.append(translator.translate("If you are still having problems, please send Email to: {0}", new String[] { Global.getInstance().get("support.email") }));
					}
	
					// Cleared only after the translator was chosen, so en_US text is still
					// translated but sent with the default charset.
					if("en_US".equals(userLocaleString)) {
						userLocaleString = null;
					}
					Message msg;
					msg = buildMailMessage(null, toUser.toString(),
							translator.translate("Auto Reply from {0}", new String[] {GlobalData.PRODUCT_NAME}), 
							null, null, user.getUserRec().getEmail(), null, null, null, userLocaleString);
					
					Transport.send(msg);
				} else {
					throw new PortalException(translator.translate("User does not exist: {0}", new String[] { userName }));
				}
			} catch(MessagingException e) {
				// Logged here as well as rethrown, unlike fireEmailMsg.
				Log.log(e);
				throw new PortalException(e.getMessage());
			}
		} else {
			throw new PortalException(translator.translate("Username must be provided."));
		}
	} // mailPassword

	/**
	 * Creates the mail message.
	 * 
	 * @param attach List of items to be attachments to the email message.
	 * @param text The text of the email message
	 * @param subject The text for the Subject: line
	 * @param from Who the message is from -- uses the specified email address, or
	 *            the configured portal or support address if none is specified
	 * @param replyTo -- the email address to use in the Reply to: line
	 * @param to The To: addresses
	 * @param cc The CC addresses -- may be null
	 * @param bcc The BCC addressees -- may be null
	 * @param extraHdrs Hashmap that contains extra headers to add to the header
	 * @param lang The language used to pick the charset of the message.
	 * @return javax.mail.Message Message built from the specified attributes
	 */
	public static Message buildMailMessage(List attach, String text, String subject,
			String from, String replyTo, String to, String cc, String bcc,
			HashMap extraHdrs, String lang) throws MessagingException {
		// Builds the message but does not send it. A non-null lang adds a charset to the text
		// parts. Attachments switch the body to multipart with the text as the first part. At
		// least one of to, cc or bcc must be non-empty, or MessagingException is thrown after the
		// content and From are already set.
		Message newMsg = new MimeMessage(GlobalData.mailSession);
		String charset = null;
		if(lang != null) {
			charset = EncodingManager.getCharsetFromLocaleString(lang);
		}//If no charset given, use platform default.
		
		// Set content -- either plain text (no attachments) or multipart
		if((attach != null) && (attach.size() > 0)) {
			Iterator i;
			MimeMultipart multiPart = new MimeMultipart();

			MimeBodyPart msgPart = new MimeBodyPart();//Attach text message as first part, plain text
			if(charset != null) {//Have to properly encode the charset with the content
				try {
					// Text is run through MimeUtility.decodeText first. If that fails, the raw
					// text is used so the send still goes ahead.
					msgPart.setContent(MimeUtility.decodeText(text),"text/plain; charset="+charset);
				} catch(Exception e) {
					Log.log(e);
					msgPart.setContent(text,"text/plain; charset="+charset);//But don't make us send the email fail.
				}
			} else {
				msgPart.setContent(text, "text/plain");
			}
			multiPart.addBodyPart(msgPart);

			// Add attachments
			i = attach.iterator();//Add a body part for every attachment
			while(i.hasNext()) {
				MimeBodyPart attachPart = null;
				Object item = i.next();
				DataHandler dh;
				if(item instanceof Document) {
					attachPart = new MimeBodyPart();
					Document doc = (Document)item;

					// The stored file is mount + location + separator + object key. The attachment
					// name comes from the record, with spaces made underscores, e.g. "Q1
					// report.pdf" becomes "Q1_report.pdf".
					File file = new File(Mount.getMount(doc.getDocumentRec().
							getMountPointer())+doc.getDocumentRec().getLocation()
							+File.separatorChar+doc.getObjectKey());

					FileDataSource fds = new FileDataSource(file);
					dh = new DataHandler(fds);

					// Fill in other field info
					attachPart.setFileName(doc.getDocumentRec().getFileName().replace(' ', '_'));
					attachPart.setDisposition("attachment");
					attachPart.setDescription(GlobalData.PRODUCT_NAME + " file '"+ doc.getObjectName() + "'");
					attachPart.setDataHandler(dh);
				} else if(item instanceof StringDataSource) {
					attachPart = new MimeBodyPart();//String as attachment
					StringDataSource sds = (StringDataSource)item;
					dh = new DataHandler(sds);
					
					// Fill in other field info
					attachPart.setFileName(sds.getName());
					attachPart.setDisposition("attachment");
					// A Japanese server language gets a fixed description instead of the source's
					// own.
					if("ja".equals(LicensedLanguageController.getLicensedServerLanguage())) {
						attachPart.setDescription(new StringBuffer().append(GlobalData.
								PRODUCT_NAME).append(" attachment").toString());
					} else if(charset != null) {
						attachPart.setDescription(sds.getDescription(), charset);
					} else { 
						attachPart.setDescription(sds.getDescription());
					}
					if(lang != null) {
						// Content-Language lists en_US first, then lang.
						attachPart.setContentLanguage(new String[]{"en_US",lang});//English listed first
					}
					attachPart.setDataHandler(dh);
				}

				// Items that are neither Document nor StringDataSource are skipped without error.
				if(attachPart != null)
					multiPart.addBodyPart(attachPart);
			}
			newMsg.setContent(multiPart);

		} else {   //No attachments, just content
			if(charset != null) {
				newMsg.setContent(text, "text/plain; charset="+charset);
			} else {
				newMsg.setContent(text, "text/plain");
			}
		}

		// Fill in From: address
		try {
			String supportEmail = Global.getInstance().get("support.email"); // E-mail address of technical support
			String portalEmail = Local.getInstance().get("portal.email"); // E-mail address of the portal
			Address fromAddr = null;

			if(from == null) {
				if((portalEmail != null) && (portalEmail.indexOf("@") > 0)) {
					fromAddr = new InternetAddress(portalEmail);
				} else if((supportEmail != null) && (supportEmail.indexOf("@") > 0)) {
					fromAddr = new InternetAddress("portal" + supportEmail.substring(supportEmail.indexOf("@")));
				} else {
					fromAddr = new InternetAddress("portal");
				}
			} else {
				fromAddr = new InternetAddress(from);
			}
			newMsg.setFrom(fromAddr);
		} catch(Exception e) {
			Log.log(e);
			throw new MessagingException(e.getMessage());
		}

		// Fill in Reply to: field, as appropriate
		Address[] reply = (replyTo == null)?(null):(InternetAddress.parse(replyTo));
		if(reply != null)
			newMsg.setReplyTo(reply);

		// Fill in To:, CC: and BCC: addresses as needed
		Address[] addrs = null;
		if((to != null) && (to.length() > 0)) {
			// The non-strict parse here differs from the strict check in createEmailStr.
			addrs = InternetAddress.parse(to, false);
			if((addrs != null) && (addrs.length > 0))
				newMsg.setRecipients(Message.RecipientType.TO, addrs);
		}

		if((cc != null) && (cc.length() > 0)) {
			addrs = InternetAddress.parse(cc, false);
			if((addrs != null) && (addrs.length > 0))
				newMsg.setRecipients(Message.RecipientType.CC, addrs);
		}

		if((bcc != null) && (bcc.length() > 0)) {
			addrs = InternetAddress.parse(bcc, false);
			if((addrs != null) && (addrs.length > 0))
				newMsg.setRecipients(Message.RecipientType.BCC, addrs);
		}

		// Tests the raw strings, so a list that parsed to no addresses still passes.
		if(((to != null) && (to.length() >= 1)) || ((cc != null) && (cc.length() >= 1)) || ((bcc != null) && (bcc.length() >= 1))) {//At least one recipient line
			if(charset != null) {
				((MimeMessage)newMsg).setSubject(subject, charset);
			} else {
				newMsg.setSubject(subject);
			}

			newMsg.setSentDate(new Date());

			String mailerStr = GlobalData.PRODUCT_NAME
				+" <"+httpAddress(Local.getServer())+">";

			newMsg.setHeader("X-Mailer", mailerStr);

			// Add any extra headers requested to the msg
			if(extraHdrs != null) {
				// Null keys or values are skipped. setHeader replaces an existing header of that
				// name, so extraHdrs can override X-Mailer.
				Collection c = extraHdrs.keySet();
				Iterator i = c.iterator();
				while(i.hasNext()) {
					String key = (String)i.next();
					if(key != null) {
						String value = (String)extraHdrs.get(key);
						if(value != null)
							newMsg.setHeader(key, value);
					}
				}
				return newMsg;
			} else {
				return newMsg;
			}
		} else {
			throw new MessagingException(TranslatorController.getInstance().getDefaultTranslator().translate("No recipients specified for 'To:' field"));
		}
	}

	/**
	 * Sends message to supportEmail telling them that our portal has started. This
	 * also acts as a test of email functionality.
	 * 
	 * @param supportEmail The email address to send the message to
	 * @return boolean Whether or not the attempt to send email succeeded
	 */
	public static boolean sendStartingEmail(String supportEmail)
			throws PortalException {
		try {
			// The long date-time format uses the default translator's locale.
			String fDate = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, TranslatorController.getInstance().getDefaultTranslator().getLocale()).format(new Date());
			
			String[] args = { 	GlobalData.PRODUCT_NAME, 
								Local.getServer().getServerRec().getName()+":"+Local.getServer().getServerRec().getPort(),
								fDate };
			String lang = LicensedLanguageController.getLicensedServerLanguage();
			if("en_US".equals(lang)) {
				lang = null;
			}
			Message msg = buildMailMessage(null, new StringBuffer().append(
					TranslatorController.getInstance().getDefaultTranslator().translate("{0} {1} Started on {2}", args)).
					append("\n\n").append(
					TranslatorController.getInstance().getDefaultTranslator().translate("( This is also an automated test for email functionality )")).
					toString(), TranslatorController.getInstance().getDefaultTranslator().translate("{0} startup", new String[]{GlobalData.PRODUCT_NAME}), null, null, supportEmail, null, null, null, lang);

			Transport.send(msg);
		} catch(MessagingException e) {
			throw new PortalException(e);
		}
		// Returns true only after a send. A failure throws PortalException instead of returning
		// false.
		return true;
	}

	private static String portalAddress(Server server) {
		return httpAddress(server) + server.getServerRec().getPath();
	}
	
	private static String httpAddress(Server server) {
		return server.getServerRec().getScheme() + "://" +
			server.getServerRec().getName() + ":"+
			server.getServerRec().getPort();
	}
}
