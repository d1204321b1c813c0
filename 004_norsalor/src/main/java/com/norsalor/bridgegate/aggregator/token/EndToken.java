/*
 * Marks the close of a template item, with public header and trailer flags; the one-argument
 * constructor sets both to false.
 */
package com.norsalor.bridgegate.aggregator.token;

import com.norsalor.bridgegate.TemplateItem;

public class EndToken extends TemplateItemToken {

    public boolean isHeader = false;
    public boolean isTrailer = false;
        

    public EndToken(TemplateItem item) {

        this(item, false, false);
    }

    public EndToken(TemplateItem item, boolean _isHeader, boolean _isTrailer) {

        super(item);
        this.isHeader = _isHeader;
        this.isTrailer = _isTrailer;
    }

}
