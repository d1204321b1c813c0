/*
 * Marks the start of one instance of a template item, carrying it.
 */
package com.norsalor.bridgegate.aggregator.token;

import com.norsalor.bridgegate.TemplateItem;

public class StartInstanceToken extends TemplateItemToken {

    public StartInstanceToken(TemplateItem item) {
        super(item);
    }
}
