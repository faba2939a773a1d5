package com.ca.portal.base.object;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.ObjectRecDbAdapter;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.record.DocumentRec;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.base.repository.RepositoryEntry;
import com.ca.portal.base.repository.RepositoryManager;
import com.ca.portal.base.search.SearchObject;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;
import com.ca.portal.util.sort.DateComparable;
import com.ca.portal.util.sort.NameComparable;

import java.io.InputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

/**
 * object representation of a document<br>
 * <br>
 * An instance of this object represents a single Document object
 * on the server.  Use the equivalent DocumentRec class to store and
 * retrieve the document and information about the document.
 */
public class Document implements DateComparable, MutableObject, NameComparable, Serializable, SearchObject, Cloneable {

	/** mime type for the folder content type */
	public static final String DOCTYPE_FOLDER = "portal/folder";
	/** mime type for the channel content type */
	public static final String DOCTYPE_CHANNEL = "portal/channel";
	/** mime type for the dynamic content type */
	public static final String DOCTYPE_DYNAMIC_CONTENT = "portal/dynamic-content";
	/** mime type for the RSS url content type */
	public static final String DOCTYPE_RSS_URL = "portal/rss-url";
	/** mime type for the preparsed url content type */
	public static final String DOCTYPE_PREPARSED_URL = "portal/preparsed-url";
	/** mime type for the variable url content type */
	public static final String DOCTYPE_VARIABLE_URL = "portal/variable-url";
	/** mime type for the search content type */
	public static final String DOCTYPE_SEARCH = "portal/search";
	/** mime type for the discussion content type */
	public static final String DOCTYPE_DISCUSSION = "portal/discussion";

	private ObjectRec objectRec;
	private DocumentRec documentRec;
	private OneToMany	groupAssignments;
	
	private boolean isRSS=false;
	private boolean isPreparsed=false;
	
	private InputStream in=null;
	private RelationshipRec relRec;
	private final static String imageTypes[] = {
			"image/bmp", "image/gif", "image/pjpeg", "image/jpeg", "image/tiff"};
	private String version=null;

	/**
	 * constructs a <code>new</code> document
	 */
	public Document() {
		// The constructor builds fresh records, sets the object type key to 3 and then clears the
		// changed flags, so a new document only reports changes made after construction.
		objectRec = new ObjectRec();
		documentRec = new DocumentRec();
		relRec = new RelationshipRec();
		objectRec.setObjectTypeKey(ObjectRec.TYPE_DOCUMENT);
		groupAssignments = new OneToMany();
		// This runs last so that the type key set above is not counted as a user change.
		clearChanged();
	}

	/**
	 * returns the key for this document as a String
	 */
	public String getUID() {
		return Long.toString(getObjectKey());
	}

	/**
	 * returns the server key for this document
	 */
	public int getServerKey() {
		return documentRec.getServerKey();
	}

	/**
	 * indicates whether or not this document has changed from 
	 * what was stored on the server
	 */
	public boolean isChanged() {
		// A document counts as changed if any of its four parts has changed, so each part has to
		// be cleared in clearChanged as well.
		return objectRec.isChanged() || documentRec.isChanged() ||
			relRec.isChanged() || groupAssignments.isChanged();
	}

	/**
	 * changes the changed state to false for this document
	 */
	public void clearChanged() {
		objectRec.clearChanged();
		documentRec.clearChanged();
		relRec.clearChanged();
		groupAssignments.clearChanged();
	}
	
	/**
	 * returns the object key for this object
	 */
	public long getObjectKey() {
		return objectRec.getObjectKey();
	}
	
	/**
	 * changes the object key for this object
	 */
	public void setObjectKey(long newObjectKey) {
		// The new key goes to every part so that they stay in step; the relationship record takes
		// it as its child key, because this document is the child in that relation.
		getObjectRec().setObjectKey(newObjectKey);
		getDocumentRec().setObjectKey(newObjectKey);
		getRelationshipRec().setChildKey(newObjectKey);
		groupAssignments.setObjectKey(newObjectKey);
	}

	/**
	 * returns the document's object name
	 *	short-cuts are handled in this method
	 */
	public String getObjectName() {
		// for a short-cut the name is taken from the source document

		if(isShortcut()){
			try{
				// A short-cut takes its name from its target. If the target is not found, or the
				// lookup throws, the name falls back to this document's own name.
				Document target = DocumentDbAdapter.getDocument(documentRec.getShortcut());
				if(target != null){
					return target.getObjectName();
				}
				else{
					return objectRec.getObjectName();
				}
			}
			catch(PortalException pe){
				Log.log(pe);
				return objectRec.getObjectName();
			}
		}
		else{
			return objectRec.getObjectName();
		}
	}


	/**
	 * Gets the alt text for the content image
	 */
    public String getContentImageAlt(Translator tr) {
		return PortalHtmlHelper.getContentImageAlt( getFileName(), 
			isChannel() ? ObjectRec.TYPE_CHANNEL : ObjectRec.TYPE_DOCUMENT, documentRec.getMimeType(),isLink(), 
			tr );
	}

	/**
	 * sets the object name of this document
	 */
	public void setObjectName(String objectName) {
		getObjectRec().setObjectName(objectName);
	}

	/**
	 * returns the object type of this document
	 */
	public int getObjectType() {
		return objectRec.getObjectTypeKey();
	}

	/**
	 * returns the image path for this document
	 */
	public String getContentImage() {
		StringBuffer imagePath = new StringBuffer();
		String fName = documentRec.getFileName();
		PortalHtmlHelper.getContentImgPath( imagePath,
			isChannel() ? 	ObjectRec.TYPE_CHANNEL : ObjectRec.TYPE_DOCUMENT,
			documentRec.getMimeType(),fName,isLink());
		return imagePath.toString();
	}

	/**
	 * returns the date this document was created
	 */
	public long getCreateDate() {
		return getObjectRec().getCreateDate();
	}

	/**
	 * returns the object record associated with this document
	 */
	public ObjectRec getObjectRec() {
		return objectRec;
	}

	/**
	 * returns the group assignments for this document
	 */
	public OneToMany getGroupAssignments(){
		return groupAssignments;
	}

	/**
	 * returns whether or not this document is rss based
	 */
	public boolean isRSS(){
		return isRSS;
	}

	/**
	 * sets this document rss based
	 */
	public void setRSS(boolean isRSS){
		this.isRSS = isRSS;
	}
	
	//PreParsed url
	/**
	 * returns whether or not this document is preparsed
	 */
	public boolean isPreparsed(){
		return isPreparsed;
	}

	/**
	 * sets this document preparsed
	 */
	public void setPreparsed(boolean isPreparsed){
		this.isPreparsed = isPreparsed;
	}

	/**
	 * returns the document record associated with this document
	 */
	public DocumentRec getDocumentRec() {
		return documentRec;
	}

	/**
	 * returns the relationship record associated with this document 
	 */
	public RelationshipRec getRelationshipRec(){
		return relRec;
	}

	/**
	 * returns the error message created if this document is not valid
	 */
	public String validate() { 
		return validate(getObjectName()); 
	}
		
	/**
	 * checks if this properties are valid for the document
	 * @param objectName the object name of the document
	 */
	public String validate(String objectName) {
		String msg = objectRec.validate(objectName);
		if(msg != null)
			return msg;
		return documentRec.validate(objectName);
	}

	/**
	 * returns the headline of this document
	 */
	public String getHeadline() {
		return documentRec.getHeadline();
	}

	/**
	 * returns the file name of this document
	 */
	public String getFileName() {
		return documentRec.getFileName();
	}

	/**
	 * returns the owner key of this document
	 */
	public long getOwnerKey() {
		return objectRec.getOwnerKey();
	}

	/**
	 * returns the key's of the groups associated to this document
	 */
	public long[] getGroupKeys() {
		return groupAssignments.getRelationshipKeys();
	}

	/**
	 * returns the description of this document (unless the document is a
	 * 	short-cut - for that case we follow the short-cut to get the 
	 *	description of the real document)
	 */
	public String getDescription() {
		String description = null;
		if(isShortcut()){
			try{
				// A missing target gives an empty description. A failed lookup only logs the
				// error, so null is returned in that case.
				Document target = DocumentDbAdapter.getDocument(documentRec.getShortcut());
				if(target != null){
					description = target.getDescription();
				}
				else{
					description = "";
				}
			}
			catch(PortalException pe){
				Log.log(pe);
			}
		}
		else{
			description = objectRec.getDescription();
		}
		return description;
	}

	/**
	 * returns the date this document was last modified
	 */
	public long getLastModifiedDateTime() {
		return objectRec.getLastModifiedDateTime();
	}

	/**
	 * returns the user who last modified this document
	 */
	public long getLastModifiedBy() {
		return objectRec.getLastModifiedBy();
	}

	/**
	 * returns the permissions this document has 
	 */
	public int getPermissions() {
		return objectRec.getPermissions();
	}

	/**
	 * returns the mount pointer of this document
	 */
	public int getMountPointerOfContent() {
		return documentRec.getMountPointer();
	}
	
    /**
	 * returns the mount point of this document
	 */
	public String getMountPoint() {
		return Mount.getMount(getMountPointerOfContent());
 
	}

	/**
	 * returns the inputStream 
	 */
	public InputStream getInputStream() throws PortalException {
		// A stream set by setInputStream is handed out once and then dropped, so a second call
		// reads from the repository. isInputStreamChanged turns false after that first call.
		if (in!=null){
			InputStream temp=in;
			in=null;
			return temp;
		}
		try{
			RepositoryEntry entry=RepositoryManager.getRepositoryService("DEFAULT_REPOSITORY").getRepositoryEntry(this);
			return entry.getInputStream();
		}catch(Exception e){
			Log.log(e);
		}
		return null;
	}

	public void setInputStream(InputStream in){
		this.in=in;
	}

	public boolean isInputStreamChanged(){
		return in!=null;
	}

	/**
	 * returns the name in all lower case letters 
	 */
	public String getComparableName() {
		String name = getObjectName();
		if(name != null) {
			name = name.toLowerCase();
		}
		return name;
	}

	public long getComparableDate() {
		return getLastModifiedDateTime();
	}	

	/**
		* Returns the path of this object, or an empty array on failure.
		*/
	public String[] getPortalPath(){
			// Any failure gives an empty array. getPortalPathAsURI then yields just the document's
			// own name followed by a slash.
			try{
				return 	DocumentDbAdapter.getPortalPath(this);
			}catch(Exception e){
				   return new String[0];
			}
	}

	/**
		* Returns the path of this object  in relative - URI notation
		*/
	public String getRelativeURI(){
		if(isFolder()) return getPortalPathAsURI();
		return getDocumentRec().getRelativeURI();
	}


	/**
		* Returns the portal path of this object with object names separated by slashes "/"
		*/
	public String getPortalPathAsURI(){
		StringBuffer result = new StringBuffer();
		String[] portalPath = getPortalPath();
		// The loop walks the array from the end in steps of two and takes only odd indexes. For
		// length 5 it appends indexes 3 and then 1, then adds this document's own name last.
		for(int i=portalPath.length-1; i >0 ;i-=2){
			result.append(portalPath[i]+"/");
		}
		result.append(getObjectName()+"/");
		return result.toString();
	}



	/**
	 * indicates if this document is an image
	 */
	public boolean isImage(){
		String contenttype = getMimeType();
		if (imageTypes != null && contenttype != null) {
			for (int i=0, length=imageTypes.length; i<length; i++){
				if (imageTypes[i].equals(contenttype)) { 
					return true; 
				}
			}
		}
		return false;
	}

	/**
	 * indicates if this document is a short-cut
	 */
	public boolean isShortcut(){
		// A short-cut key of -1 marks an ordinary document; any other value is read as the
		// target's key.
		return !(documentRec.getShortcut() == -1);
	}

	/**
	 * indicates if this document is a link
	 *	does a check on the mime type
	 */
	public boolean isLink(){
		String mimeType = getMimeType();
		if (mimeType == null)
			return false;

		boolean link = false;

		// Only text/html entries can be links, and then only when the file name begins with one of
		// the listed schemes. The check ignores case.
		if( mimeType.toLowerCase().startsWith("text/html")){
			String filename = getDocumentRec().getFileName();
			if(filename.toLowerCase().startsWith("http") ||
				filename.toLowerCase().startsWith("file")  ||
				filename.toLowerCase().startsWith("ftp")  ||
				filename.toLowerCase().startsWith("telnet")){

				link = true;
			}
		}
		return link;
	}

	/**
	 * indicates if this document is a folder
	 */
	public boolean isFolder(){
		// Channels count as folders too, so isFolder is true whenever isChannel is true.
		return DOCTYPE_CHANNEL.equals( getDocumentRec().getMimeType() )
			|| DOCTYPE_FOLDER.equals( getDocumentRec().getMimeType() );
	}
	
	/**
	 * indicates if this document is a channel
	 */
	public boolean isChannel(){
		return DOCTYPE_CHANNEL.equals( getDocumentRec().getMimeType() );
	}

	/**
	 * indicates if this document is a search criteria
	 */
	public boolean isSearchCriteria(){
		return DOCTYPE_SEARCH.equals( getDocumentRec().getMimeType() );
		}

	/**
	 * indicates if this document is a discussion group
	 */
	public boolean isDiscussion(){
		return DOCTYPE_DISCUSSION.equals( getDocumentRec().getMimeType() );
		}
	
	/**
	 * returns an email string for this document
	 */
	public String getEmailString(){
		Translator translator =  TranslatorController.getInstance().getDefaultTranslator();
		String username = translator.translate("unknown");
		long interestingdate = getLastModifiedDateTime();
		// If there is no modification date, the creation date is used instead. The value is taken
		// as seconds, which is why it is multiplied by 1000 below.
		if (interestingdate <= 0) { interestingdate = getCreateDate(); }
		// If the modifier cannot be looked up, the translated "unknown" name is kept.
		try {
			username = ObjectRecDbAdapter.getObject(getLastModifiedBy()).getObjectName();
		} catch (Exception ex) {}

		StringBuffer message = new StringBuffer();
		return message.append("----------------------------------------\n")
			.append(translator.translate("CONTENT_TITLE", "Title:")).append("       ")
			.append(getObjectName()).append("\n")
			.append(translator.translate("Date:")).append("        ")
			.append(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, translator.getLocale()).format(new Date(interestingdate*1000))).append("\n")
			.append(translator.translate("Modified By:")).append(" ")
			.append(username).append("\n")
			.append(translator.translate("Description:")).append(" ")
			.append(getDescription()).append("\n").toString();
	}

	/**
	 * indicates if this document can be minimized
	 */
	public boolean isMinimizable(){
		return getDocumentRec().isMinimizable();
	}

	/**
	 * indicates if this document can be detached
	 */
	public boolean isDetachable(){
		return getDocumentRec().isDetachable();
	}

	/**
	 * indicates if this document can be configured
	 */
	public boolean isConfigurable(){
		return getDocumentRec().isConfigurable();
	}

	/**
	 * indicates if this document is required
	 */
	public boolean isRequired(){
		return getDocumentRec().isRequired();
	}

	/**
	 * returns the schedule of this document
	 */
	public int getSchedule(){
		return getDocumentRec().getSchedule();
	}
	
	/**
	 * returns the mime type of this document
	 */
	public String getMimeType(){
		return getDocumentRec().getMimeType();
	}

	/**
	 * sets this document as required 
	 */
	public void setRequired(boolean isRequired){
		getDocumentRec().setRequired(isRequired);
	}

	/**
	 * sets this document minimizable
	 */
	public void setMinimizable(boolean isMinimizable){
		getDocumentRec().setMinimizable(isMinimizable);
	}

	/**
	 * sets this document detachable
	 */
	public void setDetachable(boolean isDetachable){
		getDocumentRec().setDetachable(isDetachable);
	}

	/**
	 * sets this document configurable
	 */
	public void setConfigurable(boolean isConfigurable){
		getDocumentRec().setConfigurable(isConfigurable);
	}

	/**
	 * sets the schedule for this document
	 */
	public void setSchedule(int schedule){
		getDocumentRec().setSchedule(schedule);
	}

	/**
	 * sets the version id of this document
	 */
	public void setVersion(String newVersion){
		version=newVersion;
	}

	/**
	 * returns the version id
	 */
	public String getVersion(){
		return version;
	}

	/**
	 * returns the exact full path to this document in the file system
	 */
	public String getFullFilePath(){
		// With a version set, the path gets a suffix of two underscores and the version. For mount
		// "/m/", key 42 and version "3" the path is "/m/42__3".
		if(version==null) return getMountPoint()+getObjectKey();
		else return getMountPoint()+getObjectKey()+"__"+version;
	}

	/**
	 * signals the Object to make a copy of itself
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// Each record is cloned separately so that the copy's change tracking and keys do not
		// affect this document. The input stream and the version are shared with the original.
		Document doc = (Document) super.clone();
		doc.objectRec = (ObjectRec) objectRec.clone();
		doc.documentRec = (DocumentRec) documentRec.clone();
		doc.groupAssignments = (OneToMany) groupAssignments.clone();
		doc.relRec = (RelationshipRec) relRec.clone();

		return doc;		
	}

	/**
	 * returns the string representation of this document
	 */
	public String toString() {
		StringBuffer str = new StringBuffer("Document[");
		str.append("id=");
		str.append(getObjectKey());
		str.append(",name=");
		str.append(getObjectName());
		str.append(",filename=");
		str.append(getFileName());
		str.append("]");
		return str.toString();
	}

}
