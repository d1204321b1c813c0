package com.norsalor.bridgegate.aggregator.token;

import com.norsalor.bridgegate.TemplateItem;

/**
 * A token that marks the start or end of a template item (record, loop, field) in the outbound stream.
 */
public abstract class TemplateItemToken implements DataToken {

    private final TemplateItem item;

    protected TemplateItemToken(TemplateItem item) {
        this.item = item;
    }

    public TemplateItem getItem() {
        return item;
    }

    @Override
    public String toString() {
        // A null item prints as empty parentheses; otherwise the item's name is shown.
        return getClass().getSimpleName() + "(" + (item == null ? "" : item.getName()) + ")";
    }
}
