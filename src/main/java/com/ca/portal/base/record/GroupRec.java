package com.ca.portal.base.record;

import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;

import java.io.Serializable;

/**
 * Represents a group database record.
 */
public class GroupRec implements Serializable {

	public static final int GROUP_ADMIN = 0;

	private long objectKey;
	private int templateKey;

	// set any time any of the data fields of this object are changed
	protected boolean changed;

	/**
	 * Constructor.
	 */
	public GroupRec() {
		changed = false;
		objectKey = -1L;
		templateKey = -1;
	}

	/**
	 * Returns the "changed" status of the object.
	 * @return boolean
	 */
	public boolean isChanged() {
		return changed;
	}

	/**
	 * Clear the "changed" status of the object.
	 */
	public void clearChanged() {
		this.changed = false;
	}

	/**
	 * @return the object key
	 */
	public long getObjectKey() {
		return objectKey;
	}

	/**
	 * @param v the object key
	 */
	public void setObjectKey(long v) {
		if (v != objectKey) {
			objectKey = v;
			changed = true;
		}
	}

	/**
	 * @return the group template key
	 */
	public int getTemplateKey() {
		return templateKey;
	}

	/**
	 * @param v the group template key
	 */
	public void setTemplateKey(int v) {
		if (v != templateKey) {
			templateKey = v;
			changed = true;
		}
	}

	/**
	 * Basic validation for group record.
	 * @param key
	 * @return String
	 */
	public String validate(String key) {
		String message = null;
		// do the checks
		if (key.length() > 60) {
			Translator translator =
				TranslatorController
					.getInstance()
					.getDefaultTranslator();
			message =
				translator.translate(
					"The maximum length for the groupname is 60 characters.");
		}
		return message;
	}

}
