/*
 * Checked exception raised when a translator for a locale cannot be created.
 */
package com.ca.portal.util.i18n;

public class TranslatorException extends Exception
{
    public TranslatorException()
    {
        super();
    }

    public TranslatorException(String message)
    {
        super(message);
    }
}
