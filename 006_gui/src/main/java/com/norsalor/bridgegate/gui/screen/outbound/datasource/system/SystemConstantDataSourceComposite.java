/*
 * Lets the user pick a system source item from a localized combo and shows a child editor for that
 * item below it. A LoadingCache creates child editors lazily, one per item key, and reuses them,
 * so switching back to an item keeps its earlier input. getMappingData delegates to the child
 * matching the current combo selection, and layoutWidgets swaps the visible child whenever the
 * selection changes.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.system;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.SourceMappingComposite;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.UnknownDataSource;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system.SystemMappingData;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SystemConstantDataSourceComposite<T extends SystemMappingData> extends SourceMappingComposite<T> {
    /**
     * Item keys in combo order. Combo positions index into this list, so the two orders must
     * match.
     */
    private static final List<String> sourceItems = Lists.newArrayList("SYSTEM_DATA", "SESSION_DATA", "ACCOUNT_KEYS", "TRADING_PARTNER_KEYS", "LOOP_COUNT", "GLOBAL_SEGMENT_COUNT",
            "SEGMENT_COUNT", "STATUS_MESSAGES", "PROCESSING_ERRORS", "TRANSLATION_ERRORS", "VALIDATION_ERRORS", "SEG_VAL_ERR", "ELEM_VAL_ERR",
            "TRN_SET_VAL_ERR", "FNCT_GRP_VAL_ERR", "CONSTANT");

    private final SystemConstantDataSourceComposite<T> self = this;
    /**
     * Session data, system data and constants get their own editors; every other key gets a
     * SystemItemDataSource for that key. Each child is built with the same initial mapping,
     * whatever the key, and reports its updates through a ChildUpdated bound to this composite.
     */
    private final LoadingCache<String, SourceMappingComposite<SystemMappingData>> selection = CacheBuilder.newBuilder().build(new CacheLoader<String, SourceMappingComposite<SystemMappingData>>() {
        @Override
        public SourceMappingComposite<SystemMappingData> load(@Nonnull String key) throws Exception {
            SourceMappingComposite<SystemMappingData> child;
            if (key.equals("SESSION_DATA")) {
                child = new SessionDataSource(self, initial.flatMap(Functions.to(SystemMappingData.class)));
            } else if (key.equals("SYSTEM_DATA")) {
                child = new SystemDataDataSource(self, key, initial.flatMap(Functions.to(SystemMappingData.class)));
            } else if (key.equals("CONSTANT")) {
                child = new SystemConstantDataSource(self, key, initial.flatMap(Functions.to(SystemMappingData.class)));
            } else {
                child = new SystemItemDataSource(self, key, initial.flatMap(Functions.to(SystemMappingData.class)));
            }

            child.addUpdateListener(new ChildUpdated(self));
            return child;
        }
    });
    /**
     * Assigned before init, since the cache loader reads it when the first child is built.
     */
    private final Option<T> initial;

    private Combo cmbSourceItem;
    private Label lblSourceItem;
    private Composite childComposite;

    public SystemConstantDataSourceComposite(Composite parent, Option<T> mappingData) {
        super(parent);
        this.initial = mappingData;
        init(mappingData);
    }

    @Override
    public Option<MappingData> getMappingData() {
        return getChildComposite().getMappingData();
    }

    private SourceMappingComposite<? extends SystemMappingData> getChildComposite() {
        try {
            int selected = cmbSourceItem.getSelectionIndex();
            String sourceItem = sourceItems.get(selected);
            return selection.get(sourceItem);
        } catch (ExecutionException e) {
            return new UnknownDataSource<SystemMappingData>(self, cmbSourceItem.getText());
        }
    }

    @Override
    protected void createWidgets(Option<T> initial) {
        lblSourceItem = createLabel(this, "LBL_SOURCE_ITEM");
        cmbSourceItem = createLocalizedCombo(sourceItems, None.of());
        cmbSourceItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent selectionEvent) {
                layoutWidgets();
                publish(getMappingData());
            }
        });

        // Gives layoutWidgets a current child to hide before it fetches the one for the selection.
        childComposite = getChildComposite();
        setInitialSelection(initial);
    }

    @Override
    public void layoutWidgets() {
        lblSourceItem.setLayoutData(getPosition(0, 10));
        cmbSourceItem.setLayoutData(getPosition(0, 145, -10));

        // The previous child is hidden and given invisible layout data, so only the selected child
        // takes space below the label.
        childComposite.setVisible(false);
        childComposite.setLayoutData(invisible());

        childComposite = getChildComposite();
        childComposite.setVisible(true);
        childComposite.setLayoutData(getPosition(lblSourceItem, 0, 0));
        layout(true);
    }

    void setInitialSelection(Option<T> mappedItem) {
        // Finds the initial mapping's source item in the list, e.g. CONSTANT gives index 15. No
        // mapping, or an item not in the list, falls back to 0, which is SYSTEM_DATA.
        Option<Integer> selection = mappedItem.flatMap(SystemMappingData.sourceItem()).flatMap(Functions.indexIn(sourceItems));
        cmbSourceItem.select(selection.getOrElse(0));
    }
}
