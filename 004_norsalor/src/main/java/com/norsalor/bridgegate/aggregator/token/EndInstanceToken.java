/*
 * Marks the close of one instance of a template item, carrying it.
 */
package com.norsalor.bridgegate.aggregator.token;

import com.norsalor.bridgegate.TemplateItem;

public class EndInstanceToken extends TemplateItemToken {

    public EndInstanceToken(TemplateItem item) {
        super(item);
    }
}
