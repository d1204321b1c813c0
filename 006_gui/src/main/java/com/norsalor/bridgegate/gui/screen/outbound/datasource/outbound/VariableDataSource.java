/*
 * Edits an outbound mapping that reads a single variable, using one combo of variable names
 * preselected from the initial mapping's source name. Each selection builds an OutboundMappingData
 * of type VARIABLE from the combo text through getMappingData and publishes it.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.outbound;

import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.gui.screen.outbound.DataProvider;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.LegacyMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.SourceMappingComposite;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound.OutboundMappingData;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class VariableDataSource extends SourceMappingComposite<OutboundMappingData> {
    private Combo cmbVariable;
    private Label lblVariable;

    public VariableDataSource(Composite parent, Option<OutboundMappingData> initial) {
        super(parent);
        init(initial);
    }

    @Override
    public Option<MappingData> getMappingData() {
        int selected = cmbVariable.getSelectionIndex();
        // Index 0 counts as no choice, so picking the first entry publishes an empty mapping
        // rather than a variable.
        if (selected == 0) {
            return None.of();
        }
        return Some.of(new OutboundMappingData("VARIABLE", cmbVariable.getText()))
                .flatMap(Functions.to(MappingData.class));
    }

    @Override
    protected void createWidgets(Option<OutboundMappingData> initial) {
        lblVariable = createLabel("LBL_VARIABLE");
        cmbVariable = createCombo(getVariables(), initial.flatMap(LegacyMappingData.sourceName()));
        cmbVariable.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                publish(getMappingData());
            }
        });
    }

    @Override
    public void layoutWidgets() {
        lblVariable.setLayoutData(getPosition(0, 10));
        cmbVariable.setLayoutData(getPosition(0, 145, -10));
        // Sizes this composite to its contents, then relays out the parent so the new size is
        // taken into account.
        pack();
        getParent().layout();
    }

    /**
     * Choices come from the DataProvider for the VARIABLE record type.
     */
    List<String> getVariables() {
        return DataProvider.getMapNamesForRecordType("VARIABLE");
    }
}
