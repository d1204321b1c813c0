/*
 * Edits an outbound mapping for one record type by letting the user pick one of its known map
 * names from a list that starts with a localized placeholder. Each selection is published at once.
 * PluginDataSource replaces createWidgets and getMappingData while reusing the label, combo and
 * layout.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.outbound;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.gui.screen.outbound.DataProvider;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.SourceMappingComposite;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound.OutboundMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system.SystemMappingData;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;

public class OutboundItemDataSource extends SourceMappingComposite<OutboundMappingData> {

    /**
     * Record type used both to look up the offered names and as the type of the produced mapping.
     */
    protected final String type;
    protected Label lblSourceName;
    protected Combo cmbSourceName;

    public OutboundItemDataSource(final OutboundDataSourceComposite parent, final String type, final Option<OutboundMappingData> initial) {
        super(parent);
        this.type = type;
        init(initial);
    }

    @Override
    public Option<MappingData> getMappingData() {
        final int selected = cmbSourceName.getSelectionIndex();

        // Index 0 is the placeholder, so it yields no mapping; a chosen name yields a mapping of
        // this type named by the combo text.
        if (selected == 0) {
            return None.of();
        } else {
            return Some.of(new OutboundMappingData(type, cmbSourceName.getText()));
        }
    }

    @Override
    protected void createWidgets(final Option<OutboundMappingData> initial) {
        // The placeholder stays first; getMappingData treats index 0 as "nothing selected"
        final List<String> options = Lists.newArrayList(LocalizedText.getLocalizedString("SELECT"));
        // Names are sorted by String.compareTo, so case matters: "Zeta" comes before "alpha".
        options.addAll(Ordering.natural().sortedCopy(DataProvider.getMapNamesForRecordType(type)));

        lblSourceName = createLabel("LBL_SOURCE_NAME");
        cmbSourceName = createCombo(
            options,
            initial.flatMap(SystemMappingData.sourceName())
        );
        cmbSourceName.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                publish(getMappingData());
            }
        });
    }

    @Override
    public void layoutWidgets() {
        lblSourceName.setLayoutData(getPosition(0, 10));
        cmbSourceName.setLayoutData(getPosition(0, 145, -10));

        layout(true);
    }

}
