package com.ca.portal.base.util;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.SessionManager;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.OneToMany;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.record.DocumentRec;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.LicensedLanguageController;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.io.CharacterIO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * This class acts as an interface to manipulate file upload form data. Use this
 * class in place of getparam to handle html form uploads. When instantiated it
 * will upload a file to local host named as upFile. Then use methods of this
 * class to get file upload and other parameters set in form. Unlike getparam,
 * FormUploadHandler parses parameters immediately & stores them this avoids
 * need to re-access ServletInputStream which return null after read.
 * 
 */

public class FormUploadHandler {
	private static final boolean DEBUG = false;
	private HashMap params;
	private File upFile;
	private File savedFile;
	private boolean browserUpload; // false if ftp uses put upload
	private User user;
	private PortalSession session;
	private ZipFile zipFile;
	private int defaultFolderPermissions;
	private int defaultDocumentPermissions;
	private long[] groupOwner;
	private TreeSet entrySet;
	private ServletInputStream in;
	private String delim;
	private String filename;
	private String contentType;
	private File tempFile;

	public static final int BYTE_LENGTH = 4096;
	private static final int MAX_FILENAME_LENGTH = 50;
	private String canonical = null;	// The canonical encoding to store Unicode character

	private int contentLength = 0;
	private int totalRead = 0; // count of total number of bytes read

	private boolean preserveExistingFilesAndDoRename = true; // if true, dont'
																												// overwrite existing
																												// files, instead rename
																												// uploaded file if there is
																												// a conflict

	public FormUploadHandler(HttpServletRequest req, List files)
			throws Exception {
		session = SessionManager.getSession(req, null);
		contentLength = Integer.parseInt(req.getHeader("Content-Length"));
		params = new HashMap();
		String value = null;

		browserUpload = true;
		contentType = "text/plain";
		tempFile = null;
		String nextParameter;

		// Initialize the encoding type from Locale
		canonical = EncodingManager.getCharsetFromLocaleString(
				LicensedLanguageController.getLicensedServerLanguage());

		/*
		 * Read the stream line by line. Each part of the request is
		 * delimited by the boundary. Name value pairs are kept in a hashmap,
		 * file parts are written to a temp file.
		 */

		if ((DEBUG) || GlobalData.debugMod(1) || GlobalData.debugMod(32))
			Log.log("FormUploadHandler INIT");

		in = req.getInputStream();
		delim = req.getContentType();
		/*
		 * If we are coming from FTP then the first string read is just the
		 * delimiter but if we are coming from HTTP post then the we have read
		 * the header which has a content-Type field with the delimiter Strip
		 * the delimiter from that content-Type field.
		 */
		if (delim == null) {
			delim = getNextLine();
			delim = delim.trim();
			setBrowserUpload(false);
		}

		// The HTTP boundary parameter gets the two leading dashes that each part delimiter line
		// has in the body.
		if (delim.indexOf("boundary=") != -1) {
			/* This is from HTTP POST */
			delim = delim.substring(delim.indexOf("boundary=") + 9,
					delim.length());
			delim = "--" + delim;
			if ((DEBUG) || GlobalData.debugMod(1) || GlobalData.debugMod(32))
				Log.log("Looking for : " +
					delim + "  Length=" + " " + delim.length() );
		}

		if ((DEBUG) || GlobalData.debugMod(1) || GlobalData.debugMod(32))
			Log.log("Showing name-value pairs..");

		while ((nextParameter = getNextParameter()) != null) {

			// A name listed in files has its body streamed to a new temp file under
			// installDir/temp. With several file fields, only the last one stays in upFile and
			// tempFile.
			if (files.contains(nextParameter)) {
				OutputStream outFile = null;

				upFile = File.createTempFile("temp_", "", new File(
						GlobalData.installDir + "temp"));
				tempFile = upFile.getAbsoluteFile();

				try {
					outFile = new BufferedOutputStream(new FileOutputStream(
							upFile));
					dumpFileContents(outFile, req);

				} catch (java.io.FileNotFoundException e) {
					Log.log(e);
				} finally {
					if (outFile != null) {
						try {
							outFile.close();
						} catch (Exception e) {
							Log.log(e);
						}
					}
				}
				continue;
			} else if (nextParameter.equals("DESCRIP") ||
					nextParameter.equals("DESCRIPTION")) {
				params.put(nextParameter, getNextLines());
			} else if (nextParameter.equals("GROUP")) {
				// Repeated GROUP fields are joined with commas in the order they arrive.
				if (params.containsKey(nextParameter)) {
					value = params.get(nextParameter) + "," +
							getNextLines();

					if ((value != null) &&
							(value.trim().length() > 0)) {
						value = value.trim();
					}
				} else {
					value = getNextLines();

					if ((value != null) &&
							(value.trim().length() > 0)) {
						value = value.trim();
					}
				}

				params.put(nextParameter, value);
			} else {
				params.put(nextParameter, getNextLine());
			}

			if ((DEBUG) || GlobalData.debugMod(1) || GlobalData.debugMod(32)) {
				Log.log("PARAMETER=" + nextParameter);
				Log.log("VALUE=" + params.get(nextParameter));
			}
			
			// A CHARSET field changes the decoding of every value read after it, but not of
			// earlier ones. Only its first line is kept, which drops the trailing CR LF.
			if ( nextParameter.equalsIgnoreCase( "CHARSET" ) ) {
				canonical = (String)(params.get( nextParameter ));
				BufferedReader br = new BufferedReader(new StringReader( canonical ));
				canonical = br.readLine();	// Keep only the first line
			}			
		}

		return;
	}

	/**
	 * Get the size of the file uploaded
	 */
	public long getFileSize() {
		return upFile.length();
	}

	public boolean isBrowserUpload() {
		return browserUpload;
	}

	private void setBrowserUpload(boolean bu) {
		this.browserUpload = bu;
	}

	public String getParam(String name) {
		String value = (String) params.get(name);

		// Missing or blank values come back as an empty string, never null. Other values are
		// trimmed.
		if ((value != null) &&
				(value.trim().length() > 0)) {
			value = value.trim();
		} else {
			value = "";
		}

		return value;
	}

	public void setParam(String name, String value) {
		params.put(name, value);
	}
	
	

	public void uncompress(long parentKey, int folderPrivs, int docPrivs,
			long[] groupOwner, User user) throws IOException, PortalException {
		this.user = user;
		this.defaultFolderPermissions = folderPrivs;
		this.defaultDocumentPermissions = docPrivs;
		this.groupOwner = groupOwner;
		this.zipFile = new ZipFile(upFile);

		try {

		// entries sorted case-insensitively by name
		entrySet = new TreeSet(new Comparator() {

			public int compare(Object first, Object second) {
				String fString = ((ZipEntry) first).getName().toLowerCase();
				String sString = ((ZipEntry) second).getName().toLowerCase();

				return fString.compareTo(sString);
			}
		});

		Enumeration e = zipFile.entries();

		while (e.hasMoreElements()) {
			ZipEntry zipEntry = ((ZipEntry) e.nextElement());
			entrySet.add(zipEntry);
		}

		// Requires a prior upload, since upFile must point to a zip file.
		add(parentKey);
		} finally {
			zipFile.close();
		}
	}

	/**
	 * Deletes the temp upload when the object is collected; nothing else here removes it.
	 */
	public void finalize() {
		if (tempFile != null) {
			if ((GlobalData.debugLevel > 0) || GlobalData.debugMod(32)) {
				Log.log("PropertyModule:finalize:delete:" +
						tempFile.getAbsolutePath());
			}

			tempFile.delete();
			tempFile = null;
		}
	}

	public void add(long parentFolderKey) throws PortalException {
		HashMap folders = new HashMap();

		String fName = null;
		String fileName = null;
		String dirName = null;
		long folderKey = -1;
		long lastFKey = -1;
		StringTokenizer dirs = null;
		String tempDirName = null;

		Long fKey = null;

		// step through each entry in the list
		// When we iterate through each record, create the tree if it does not
		// exist
		// When we hit a file entry, link the file using the current path
		// name

		Iterator i = entrySet.iterator();

		while (i.hasNext()) {
			ZipEntry ze = (ZipEntry) i.next();
			fName = ze.getName();
			fName = fName.replace('\\', '/');

			// Backslashes are normalised and a leading ./ is removed, so a/b and .\a\b map to the
			// same folder key.
			if (fName.startsWith("./")) {
				fName = fName.substring(2);
			}

			// Entries with a .. segment are skipped so nothing is placed outside parentFolderKey.
			if (containsParentSegment(fName)) {
				continue;
			}

			if (ze.isDirectory()) {
				dirs = new StringTokenizer(fName, "/", false);
				tempDirName = "";
				lastFKey = parentFolderKey;

				while (dirs.hasMoreTokens()) {
					dirName = dirs.nextToken();
					tempDirName += dirName;
					// Keys in folders are slash-joined paths without a trailing slash, such as
					// a/b, to match the lookup of a file's directory path.
					fKey = (Long) folders.get(tempDirName);

					if (fKey == null) {
						folderKey = addFolder(lastFKey, dirName, ze);
						folders.put(tempDirName, new Long(folderKey));
						lastFKey = folderKey;
					} else {
						lastFKey = fKey.longValue();
					}

					tempDirName += "/";
				}
			} else {
				int marker = fName.lastIndexOf("/");

				if (marker > -1) {
					String fullDirName = fName.substring(0, marker);
					fileName = fName.substring(marker + 1);
					fKey = (Long) folders.get(fullDirName);

					// Zips without directory entries still get their folder chain built here from
					// the file's path.
					if (fKey == null) {
						dirs = new StringTokenizer(fullDirName, "/", false);
						tempDirName = "";
						lastFKey = parentFolderKey;

						while (dirs.hasMoreTokens()) {
							dirName = dirs.nextToken();
							tempDirName += dirName;
							fKey = (Long) folders.get(tempDirName);

							if (fKey == null) {
								folderKey = addFolder(lastFKey, dirName, ze);
								folders.put(
										tempDirName, new Long(folderKey));
								lastFKey = folderKey;
							} else {
								lastFKey = fKey.longValue();
							}

							tempDirName += "/";
						}
					} else {
						folderKey = fKey.longValue();
					}
				} else {
					fileName = fName;
					folderKey = parentFolderKey;
				}

				String sizelimit = Local.getInstance().get("user.folder.size.limit");

				if (sizelimit != null && sizelimit.trim().length()!=0) {
					// The space check is made against the top folder for each file. The first
					// failure stops the import, files added so far remain, and the folder modified
					// time is not updated.
					if (!MiscUtils.hasFileSpace(user, parentFolderKey, 0,
							ze.getSize())) {
						Translator translator = session.getTranslator();
						session.setMsg(translator.translate(
								"Publish denied: Folder size limit reached. Please contact your administrator"));
						return;
					}
				}
				
				addFile(folderKey, fileName, ze);
			}
		}

		// Update the folder's modified datetime
		DocumentDbAdapter.updateFolderModified(parentFolderKey,
				user.getObjectKey());
		return;
	}

	private static boolean containsParentSegment(String name) {
		StringTokenizer segments = new StringTokenizer(name, "/", false);

		while (segments.hasMoreTokens()) {
			if ("..".equals(segments.nextToken())) {
				return true;
			}
		}

		return false;
	}

	private long addFolder(long parentFolderKey, String dirName, ZipEntry ze)
			throws PortalException {
		Document[] children = 
				DocumentDbAdapter.getChildDocuments(parentFolderKey);
		boolean fileExistsWithSameName = false;

		for (int i = 0; i < children.length; i++) {
			Document childDoc = children[i];

			// A folder that already has this name is reused. A file with the same name makes the
			// new folder take the first free name instead.
			if ((dirName.equals(childDoc.getObjectName())) &&
					childDoc.isFolder()) {
				return childDoc.getObjectKey();
			} else if ((!childDoc.isFolder()) &
					((dirName.equals(childDoc.getFileName())))) {
				fileExistsWithSameName = true;
			}
		}

		if (fileExistsWithSameName)
			dirName = MiscUtils.getFirstAvailableObjectname(dirName, -1,
					parentFolderKey);

		Document doc = DocumentDbAdapter.getNewDefaultedDocument();

		ObjectRec objectRec = doc.getObjectRec();

		objectRec.setPermissions(defaultFolderPermissions);
		objectRec.setObjectName(dirName);
		objectRec.setObjectTypeKey(ObjectRec.TYPE_FOLDER);
		DocumentRec docRec = doc.getDocumentRec();

		setCommonFields(doc, parentFolderKey, ze);

		docRec.setMimeType("portal/folder");
		docRec.setDocSize(0);
		docRec.setLocation(parentFolderKey);
		docRec.setMountPointer(Mount.getMountPointer());
		docRec.setFileName("");

		String msg = doc.validate();

		// A failed validation gives -1, which is then cached and used as the parent key for
		// entries below.
		if (msg != null) {
			return -1;
		}

		DocumentDbAdapter.saveDocument(doc, user.getObjectKey());

		return doc.getObjectKey();
	}

	private void addFile(long parentFolderKey, String fileName, ZipEntry file)
			throws PortalException {
		if (preserveExistingFilesAndDoRename) {
			fileName = DocumentUtility.getFirstAvailableFilename(
					fileName, parentFolderKey);
		}

		Document doc = DocumentDbAdapter.getNewDefaultedDocument();

		ObjectRec objectRec = doc.getObjectRec();

		objectRec.setPermissions(defaultDocumentPermissions);

		String title = fileName;

		// if the title is too long, clip it and add "..." to the end
		if ((title != null) && (title.length() > MAX_FILENAME_LENGTH)) {
			title = title.substring(0, MAX_FILENAME_LENGTH) + "...";
		}

		objectRec.setObjectName(title);

		DocumentRec docRec = doc.getDocumentRec();

		setCommonFields(doc, parentFolderKey, file);

		docRec.setMimeType(Misc.guessContentType(fileName,
				"text/plain"));
		docRec.setDocSize(file.getSize());
		docRec.setLocation(parentFolderKey);
		docRec.setMountPointer(Mount.getMountPointer());
		docRec.setFileName(fileName);

		String parentRelativeURI = DocumentDbAdapter.getDocument(
				doc.getRelationshipRec().getParentKey()).getPortalPathAsURI();
		String relativeURI = parentRelativeURI + doc.getFileName();

		docRec.setRelativeURI(relativeURI);

		String msg = doc.validate();

		// A document that fails validation is skipped without a message.
		if (msg != null) {
			return;
		}

		try {
			InputStream istr = zipFile.getInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(istr);

			doc.setInputStream(bis);
			DocumentDbAdapter.saveDocument(doc, user.getObjectKey());
		} catch (Exception e) {
			Log.log(e);
		}

		return;
	}

	private void setCommonFields(Document doc, long parentFolderKey,
			ZipEntry file) {
		ObjectRec objectRec = doc.getObjectRec();
		OneToMany groupAssignments = doc.getGroupAssignments();

		objectRec.setOwnerKey(user.getObjectKey());
		objectRec.setGroupOwner(
				-1L);
		groupAssignments.setRelationshipKeys(groupOwner);

		objectRec.setDescription("");

		objectRec.setCreator(user.getObjectKey());

		objectRec.setLastModifiedBy(user.getObjectKey());

		objectRec.setCreateDate(System.currentTimeMillis() / 1000);

		objectRec.setLastModifiedDateTime(System.currentTimeMillis() / 1000);

		DocumentRec docRec = doc.getDocumentRec();

		docRec.setServerKey(Local.getServer().getServerKey());

		docRec.setHeadline("");

		docRec.setLocale("en_US");

		RelationshipRec relRec = doc.getRelationshipRec();

		relRec.setParentKey(parentFolderKey);
		relRec.setRelationshipType(RelationshipRec.TYPE_FOLDER_DOCUMENTFOLDER);

		relRec.setSortOrder(0);

		return;
	}

	private String getNextLine() throws IOException {
		byte[] buf = new byte[BYTE_LENGTH];
		int bytesRead = in.readLine(buf, 0, buf.length);

		totalRead = totalRead + bytesRead;

		if (bytesRead > 0) {
			if ( canonical != null ) {
				return new String(buf, 0, bytesRead, canonical);
			} else {
				return new String(buf, 0, bytesRead);
			}
		} else {
			return "";
		}

	}

	private String getNextLines() throws IOException {
		byte[] buf = new byte[BYTE_LENGTH];
		int bytesRead;
		StringBuffer retStr = new StringBuffer();
		String lastLine = "";

		while ((bytesRead = in.readLine(buf, 0, buf.length)) > 0) {
			totalRead = totalRead + bytesRead;
			if ( canonical != null ) {
				lastLine = new String(buf, 0, bytesRead, canonical);
			} else {
				lastLine = new String(buf, 0, bytesRead);
			}
			// The boundary line that ends this value is used up here and not kept. That is why
			// getNextParameter can go straight on looking for the next name=.
			if ((lastLine.startsWith(delim))) { // You read into next parameter
				break;
			}
			retStr.append(lastLine);
		}

		return retStr.toString();
	}

	private String getNextParameter() throws IOException {
		int firstChar = 0;
		int secondChar = 0;
		int idx = -1;
		int bytesRead = -1;
		byte[] buf = new byte[BYTE_LENGTH];
		String line = null;
		String paramName = null;

		// Reading stops once totalRead reaches the Content-Length header value, so an undercount
		// from a -1 read or a wrong header can keep this loop going until readLine returns a
		// negative value.
		while (contentLength != totalRead) {
			bytesRead = in.readLine(buf, 0, buf.length);
			totalRead = totalRead + bytesRead;

			if (bytesRead < 0)
				break;
			
			line = new String(buf, 0, bytesRead);

			// find the parameter name
			if ((firstChar = line.indexOf("name=")) == -1) {
				continue;
			}
			
			// The offset of 6 skips past name=" to the first character of the name; the closing
			// quote must be on the same line or substring throws.
			secondChar = line.indexOf("\"", firstChar + 6);
			paramName = line.substring(firstChar + 6, secondChar);

			// find the potential filename parameter
			if ((firstChar = line.indexOf("filename=")) != -1) {

				if ( canonical != null ) {
					if ( canonical.equals("UTF-8")) {
						line = decodeFilenameUTF8( buf, 0, bytesRead );
					}
					else {
						line = new String(buf, 0, bytesRead, canonical);
					}
				}

				// The offset of 10 skips filename=". The line is decoded again with the canonical
				// charset first, so non-ASCII names keep their characters.
				secondChar = line.indexOf("\"", firstChar + 10);
				filename = line.substring(firstChar + 10, secondChar);

				if ((DEBUG) || GlobalData.debugMod(1) || GlobalData.debugMod(32))
					Log.log("Filename=" + filename);

				// Browser paths such as C:\dir\a.txt are cut down to a.txt. Values starting with
				// http are kept whole, and an empty name becomes null so getFilename can fall back
				// to form fields.
				if (!filename.toLowerCase().startsWith("http")) {
					idx = filename.lastIndexOf("\\");
					if (idx != -1)
						filename = filename.substring(idx + 1);
					if (filename.length() == 0)
						filename = null;
				}
			}

			// Now find the Content-Type parameter
			bytesRead = in.readLine(buf, 0, buf.length);
			totalRead = totalRead + bytesRead;
			line = new String(buf, 0, bytesRead);
			idx = line.indexOf("Content-Type:");
			if (idx != -1) {
				contentType = Misc.guessContentType(filename, line.substring(
						idx + 14).trim());
				if ((DEBUG) || GlobalData.debugMod(1) || GlobalData.debugMod(32))
					Log.log("Content-Type=" + contentType);
				bytesRead = in.readLine(buf, 0, buf.length);
				totalRead = totalRead + bytesRead;
			}
			
			// Only one part header is handled per call, and the caller reads the value. Null means
			// no further name= line was found before the stream ended.
			break; // Return the paramName and we come here again to searching for the next parameter.
		}
		return paramName;
	}

	/**
	 * Take the buffer and check to see if it is in UTF-8 format>
	 * If it is, then decode as such, otherwise assume that the HTTP header
	 * is supplying us uncoded Japanese.
	 */	
    private static String decodeFilenameUTF8( byte[] buf, int start, int bytesToRead ) {
    		
		byte[] samplebuf = new byte[bytesToRead];
		System.arraycopy( buf, start, samplebuf, 0, bytesToRead );    	

    	// samplebuf is a copy that starts at 0, so indexing it by start only works when start is
    	// 0, as the one caller passes.
    	String systemEncodingString = new String(samplebuf, start, bytesToRead );

    	try {
    			// See if we are running in an environment where the Java string
    			// is Shift_JIS
    			if ( Local.getInstance().get( "host.locale" ).equalsIgnoreCase("ja") ) {
    				// With host locale ja, a non-UTF-8 name is decoded by JISAutoDetect over the
    				// whole 4096-byte buffer, not only the bytes read.
    				systemEncodingString = new String(buf, "JISAutoDetect" );
    			}

    			if ( CharacterIO.checkUTF8( samplebuf ) ) {
    				return new String(samplebuf, start, bytesToRead, "UTF-8" ); 
    			}
				else {
					return systemEncodingString;
				}
    	} catch( Exception e ) {
		 		return systemEncodingString;
    	}
    }

	/*
	 * Dump the contents of a portal HTML page upload to the output stream.
	 */
	private boolean dumpFileContents(OutputStream out, HttpServletRequest req)
			throws IOException {
		int bytesRead = 0; // number of bytes read from input
		byte[] buf = new byte[BYTE_LENGTH]; // input buffer
		byte[] leftOver = new byte[2]; // hold last 2 chars (CR & LF)
		int leftOverSize = 0; // no bytes to write out from last time
		String line;
		boolean eof = false;

		if ((DEBUG) || GlobalData.debugMod(1) || GlobalData.debugMod(32))
			Log.log("Getting file contents...");

		while (!eof) {
			bytesRead = in.readLine(buf, 0, buf.length);
			// A negative readLine result marks end of stream; it is still added to totalRead, so
			// the count can drop by one at the very end.
			totalRead = totalRead + bytesRead;

			if (bytesRead < 0) { // found the end
				eof = true;
			} else if (bytesRead == (delim.length() + 2) || bytesRead == (delim.length() + 4)) {
				// hopefully this will avoid parsing large binary files
				PortalSession session = SessionManager.getSession(req, null);
				Translator tr = session.getTranslator();
				String encoding = EncodingManager.getEncodingFromLocale(
						tr.getLocale());

				line = new String(buf, 0, bytesRead, encoding);

				if (line.indexOf(delim) >= 0) {
					eof = true;
				} else if (leftOverSize > 0) { // write away the leftovers
					out.write(leftOver, 0, leftOverSize);
				}
			} else if (leftOverSize > 0) { // write away the leftovers
				out.write(leftOver, 0, leftOverSize);
			}

			if (!eof) {
				// The CR & LF before the boundary do not belong in the file
				// so write out everything but these 2 characters and
				// save these for the next time through the loop
				if (bytesRead > 1) {
					leftOver[0] = buf[bytesRead - 2];
					leftOver[1] = buf[bytesRead - 1];
					leftOverSize = 2;
					out.write(buf, 0, bytesRead - 2);
				} else { // not likely but just in case
					leftOver[0] = buf[0];
					leftOverSize = 1;
				}
			}
		}

		if ((DEBUG) || GlobalData.debugMod(1) || GlobalData.debugMod(32))
			Log.log("closing");

		out.flush();
		out.close();

		return true;
	}

	/**
	 * @return the filename of the file uploaded
	 */
	public String getFilename() {
		// Order of fallback: the multipart filename, then a non-blank NEWFILENAME, then
		// ORIGFILENAME. The first match is cached.
		if (filename == null) {
			String maybeFilename = (String) params.get("NEWFILENAME");

			if ((maybeFilename != null) &&
					(maybeFilename.trim().length() != 0)) {
				filename = maybeFilename;
			}

			if (filename == null) {
				maybeFilename = (String) params.get("ORIGFILENAME");

				if (maybeFilename != null) {
					filename = maybeFilename;
				}
			}
		}

		return this.filename;
	}

	/** Return a handle to the uploaded file */
	public File getUpFile() {
		return (upFile);
	}

	/**
	* @return the content type (MIME type) of the file uploaded
	*/
	public String getContentType() {
		return (this.contentType);
	}
}
