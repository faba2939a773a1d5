package com.ca.portal.util.mail;

import com.ca.portal.util.i18n.TranslatorController;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**A source of an attachment that just pushes out a string object, to be
 * attached to an email.
 *
 */
public class StringDataSource implements DataSource {
	/**
	 * A read-only DataSource over an in-memory string. A null filename, content type or
	 * description defaults to "Untitled", "text/plain" or "".
	 */
	private String data = null;
	private String name = null;
	private String description = null;
	private String contentType = null;
	
	public StringDataSource(String data, String filename, String contentType, String description) {
		// data gets no default. A null value makes getInputStream throw NullPointerException.
		this.data = data;
		
		if(filename == null) {
			this.name = "Untitled";
		} else {
			this.name = filename;
		}
		
		if(contentType == null) {
			this.contentType = "text/plain";
		} else {
			this.contentType = contentType;
		}
		
		if(description == null) {
			this.description = "";
		} else {
			this.description = description;
		}
	}
	
	public String getContentType() {
		return this.contentType;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	/**Fetch input as an array of bytes by fetching underlying string*/
	public InputStream getInputStream() throws IOException {
		// Bytes use the platform default charset, whatever charset contentType names. Each call
		// returns a fresh stream from the start, so the data can be read more than once.
		return new ByteArrayInputStream(this.data.getBytes());
	}
	
	/**Can't really return something that writes the contents */
	public OutputStream getOutputStream() throws IOException {
		//Throw an error at the client if they try to write to this source.
		throw new IOException(
				TranslatorController.getInstance().getDefaultTranslator().
					translate("StringDataSource is read-only"));
	}
	
	/**
	 * Includes the full data string, so the output grows with the attachment.
	 */
	public String toString() {
		return new StringBuffer().append("StringDataSource[data=").append(
				this.data).append(",name=").append(this.name).
				append(",contentType=").append(this.contentType).
				append(",description=").append(this.description).
				append("]").toString();
	}
}
