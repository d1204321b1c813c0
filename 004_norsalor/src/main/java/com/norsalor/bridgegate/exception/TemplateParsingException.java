/*
 * Checked exception for template parsing failures. The no-argument form takes its message from the
 * localized text for the parsing-error key.
 */
package com.norsalor.bridgegate.exception;

import com.norsalor.bridgegate.localization.LocalizedText;

public class TemplateParsingException extends Exception
{

    private static final long serialVersionUID = 1L;

    public TemplateParsingException(String msg)
    {
        super(msg);
    }
    
    public TemplateParsingException(String msg, Throwable cause)
    {
        super(msg,cause);
    }
    
    public TemplateParsingException()
    {
        super(LocalizedText.getLocalizedString("ERR_PARSING_TEMPLATE"));
    }
}
