/*
 * Marks the start of a template item, with public header and trailer flags; the one-argument
 * constructor sets both to false.
 */
package com.norsalor.bridgegate.aggregator.token;

import com.norsalor.bridgegate.TemplateItem;

public class StartToken extends TemplateItemToken {

    public boolean isHeader = false;
    public boolean isTrailer = false;

    public StartToken(TemplateItem item) {

        this(item, false, false);
    }

    public StartToken(TemplateItem item, boolean _isHeader, boolean _isTrailer) {

        super(item);
        this.isHeader = _isHeader;
        this.isTrailer = _isTrailer;
    }
}
