/*
 * Wraps one content handler and caches its handle types when the object is built.
 * getHandleTypeMatch filters those types by mime type and extension. View and display-extension
 * lookups go to the handler and return null when it is absent.
 */
package com.ca.portal.base.handler.content;

import com.ca.portal.base.api.handler.content.ContentHandleType;
import com.ca.portal.base.api.handler.content.ContentHandler;

import java.util.ArrayList;
import java.util.Locale;

public class ContentHandlerInfo
{

	private ContentHandler handler;
	private ContentHandleType[] handleTypes;

	public ContentHandlerInfo(
			ContentHandler _handler)
	{
		handler = _handler;
		// Read once here and reused by every later match.
		handleTypes = _handler.getHandleTypes();
	}

	public ContentHandler getContentHandler()
	{
		return handler;
	}

	public ContentHandleType[] getHandleTypes()
	{
		return handleTypes;
	}

	public ContentHandleType[] getHandleTypeMatch(
			String mimeType,
			String extension)
	{
		ArrayList list = new ArrayList();
		for (int i = 0; i < handleTypes.length; i++)
		{
			// A type with no mime type matches on extension alone, and a type with no extension
			// matches on mime type alone; a type with both needs both to be equal. For example, a
			// type (null, "pdf") matches any mime type when the extension is "pdf".
			if ((handleTypes[i].getMimeType() == null && handleTypes[i].getExtension().equals(extension))
				|| (handleTypes[i].getExtension() == null && handleTypes[i].getMimeType().equals(mimeType))
				|| (handleTypes[i].getMimeType() != null && handleTypes[i].getExtension() != null
					&& handleTypes[i].getMimeType().equals(mimeType) && handleTypes[i].getExtension().equals(extension)))
			{
				list.add(handleTypes[i]);
			}
		}
		// The matches keep the order of the handler's own types.
		ContentHandleType[] matchTypes = new ContentHandleType[list.size()];
		for (int i = 0; i < list.size(); i++)
		{
			matchTypes[i] = (ContentHandleType) list.get(i);
		}
		return matchTypes;
	}

	public String getView(
			ContentHandleType handleType,
			Locale locale)
	{
		if (handler != null)
		{
			return handler.getDisplayView(handleType, locale);
		}
		else
		{
			return null;
		}
	}

	public String getDisplayExtension(
			ContentHandleType handleType)
	{
		if (handler != null)
		{
			return handler.getDisplayExtension(handleType);
		}
		else
		{
			return null;
		}
	}

}
