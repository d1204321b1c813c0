/*
 * Checked exception for an unsupported version. The two-string constructor fills the localized
 * message pattern through MessageFormat, with type as argument {0} and version as argument {1}.
 */
package com.norsalor.bridgegate.exception;

import com.norsalor.bridgegate.localization.LocalizedText;

import java.text.MessageFormat;

public class UnSupportedVersionException extends Exception
{

    private static final long serialVersionUID = 1L;

    public UnSupportedVersionException(String msg)
    {
        super(msg);
    }
    
    public UnSupportedVersionException(String msg, Throwable cause)
    {
        super(msg,cause);
    }
    
    public UnSupportedVersionException(String type, String version)
    {
        super(MessageFormat.format(LocalizedText.getLocalizedString("UNSUPPORTED_TYPE_VERSION"), type, version));
    }
}
