/*
 * Shows a combo of outbound source items and, below it, a child editor for the chosen item; the
 * child supplies the mapping data. Children are built lazily through a cache keyed by item name,
 * so switching back to an item reuses its earlier editor and widget state. Each child starts from
 * the same initial mapping and reports its changes through a ChildUpdated listener. A selection
 * change here relayouts and publishes the new child's mapping.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.outbound;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.SourceMappingComposite;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.UnknownDataSource;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound.OutboundMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system.SystemMappingData;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class OutboundDataSourceComposite<T extends OutboundMappingData> extends SourceMappingComposite<T> {

    /**
     * The combo entries by position: getChildComposite turns the selected index into the cache key
     * through this list, so its order must match the combo.
     */
    private static final List<String> sourceItems = Lists.newArrayList(
        "CUSTOM_DB_FIELD",
        "PLUGIN",
        "SEQUENCE",
        "VARIABLE",
        "VARIABLE_COLLECTION"
    );

    private final Option<T> initial;

    /**
     * Gives the anonymous loader a handle on this composite, since this inside it would mean the
     * anonymous object.
     */
    private final OutboundDataSourceComposite<T> self = this;

    private final LoadingCache<String, SourceMappingComposite<OutboundMappingData>> selection =
        CacheBuilder.newBuilder().build(new CacheLoader<String, SourceMappingComposite<OutboundMappingData>>() {
            @Override
            public SourceMappingComposite<OutboundMappingData> load(@Nonnull final String key) throws Exception {
                final SourceMappingComposite<OutboundMappingData> child;

                // VARIABLE_COLLECTION, VARIABLE and PLUGIN have their own editors. Every other
                // key, here CUSTOM_DB_FIELD or SEQUENCE, gets an OutboundItemDataSource that lists
                // names for that key as record type.
                if (key.equals("VARIABLE_COLLECTION")) {
                    child = new VariableCollectionDataSource(self, initial.flatMap(Functions.to(OutboundMappingData.class)
                    ));
                } else if (key.equals("VARIABLE")) {
                    child = new VariableDataSource(self, initial.flatMap(Functions.to(OutboundMappingData.class)));
                } else if (key.equals("PLUGIN")) {
                    child = new PluginDataSource(self, initial.flatMap(Functions.to(OutboundMappingData.class)));
                } else {
                    child = new OutboundItemDataSource(self, key, initial.flatMap(Functions.to(OutboundMappingData.class)));
                }

                child.addUpdateListener(new SourceMappingComposite.ChildUpdated(self));
                return child;
            }
        });

    private Combo cmbSourceItem;

    private Label lblSourceItem;

    private SourceMappingComposite<OutboundMappingData> childComposite;

    public OutboundDataSourceComposite(final Composite parent, final Option<T> mapping) {
        super(parent);
        // Must be set before init, because init builds the first child through the cache and the
        // loader reads initial.
        this.initial = mapping;
        init(mapping);
    }

    @Override
    public Option<MappingData> getMappingData() {
        return getChildComposite().getMappingData();
    }

    @Override
    protected void createWidgets(final Option<T> initial) {
        lblSourceItem = createLabel("LBL_SOURCE_ITEM");
        cmbSourceItem = createLocalizedCombo(
            sourceItems,
            initial.flatMap(SystemMappingData.sourceItem())
        );
        cmbSourceItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                layoutWidgets();
                // getMappingData asks the cache again, so the published data comes from the newly
                // chosen child.
                OutboundDataSourceComposite.this.publish(getMappingData());
            }
        });

        // Storing the first child here gives layoutWidgets a child to hide on its first call.
        childComposite = getChildComposite();
    }

    @Override
    public void layoutWidgets() {
        lblSourceItem.setLayoutData(getPosition(0, 10));
        cmbSourceItem.setLayoutData(getPosition(0, 145, -10));

        childComposite.setVisible(false);
        childComposite.setLayoutData(invisible());

        // Hide the previous child and show the one for the current selection
        childComposite = getChildComposite();
        childComposite.setVisible(true);
        childComposite.setLayoutData(getPosition(lblSourceItem, 0, 0));
        childComposite.layoutWidgets();

        layout(true);
    }

    SourceMappingComposite<OutboundMappingData> getChildComposite() {
        try {
            final int selected = cmbSourceItem.getSelectionIndex();
            final String sourceItem = sourceItems.get(selected);

            // Loads on the first request for a key, then returns the same instance for that key.
            return selection.get(sourceItem);
        } catch (final ExecutionException e) {
            // Guava reports a checked exception from load as ExecutionException and caches nothing
            // for it, so a new UnknownDataSource, named by the combo text, is built on each such
            // call.
            return new UnknownDataSource<OutboundMappingData>(self, cmbSourceItem.getText());
        }
    }
}
