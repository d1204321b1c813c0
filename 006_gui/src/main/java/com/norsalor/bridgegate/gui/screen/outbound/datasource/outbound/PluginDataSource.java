/*
 * Lets the user pick a plugin name from the provider's list or type one freely, and turns the text
 * into a PLUGIN outbound mapping. Both list selection and text edits publish the current mapping,
 * and placeholder or empty text yields no mapping.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.outbound;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.gui.screen.outbound.DataProvider;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.LegacyMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound.OutboundMappingData;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.List;

import javax.annotation.Nullable;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class PluginDataSource extends OutboundItemDataSource {

    public PluginDataSource(final OutboundDataSourceComposite parent, final Option<OutboundMappingData> initial) {
        super(parent, "PLUGIN", initial);
    }

    @Override
    protected void createWidgets(final Option<OutboundMappingData> initial) {
        final List<String> options = Lists.newArrayList(LocalizedText.getLocalizedString("SELECT"));
        // Unlike the parent, the names keep the provider's order and are not sorted.
        options.addAll(DataProvider.getMapNamesForRecordType(type));

        lblSourceName = createLabel("LBL_SOURCE_NAME");
        // Editable, so getMappingData must read the text rather than the selection index.
        cmbSourceName = createEditableCombo(
            options,
            initial.flatMap(LegacyMappingData.sourceName())
        );

        cmbSourceName.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                publish(getMappingData());
            }
        });

        // Needed because typed text raises no selection event. Picking an item can raise both
        // events, so the same mapping may be published twice.
        cmbSourceName.addModifyListener(new ModifyListener() {
            public void modifyText(final ModifyEvent modifyEvent) {
                publish(getMappingData());
            }
        });
    }

    @Override
    public Option<MappingData> getMappingData() {
        // Example: text "Foo" gives a PLUGIN mapping named "Foo", while "", "EMPTY", "SELECT" or
        // the localized placeholder give None.
        return Some.of(new OutboundMappingData("PLUGIN", cmbSourceName.getText()))
                   .filter(Functions.not(new Predicate<OutboundMappingData>() {
                       @Override
                       public boolean apply(@Nullable final OutboundMappingData mappingData) {
                           // The check runs against the raw text, including the localized placeholder.
                           return mappingData.getSourceName().isEmpty() || mappingData.getSourceName().equals("EMPTY") || mappingData.getSourceName()
                                                                                                                                     .equals("SELECT")
                               || mappingData.getSourceName().equals(LocalizedText.getLocalizedString("SELECT"));
                       }
                   }))
                   .flatMap(Functions.to(MappingData.class));
    }
}
