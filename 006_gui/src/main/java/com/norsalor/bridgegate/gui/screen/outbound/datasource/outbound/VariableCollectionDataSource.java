/*
 * Edits an outbound mapping that reads from a variable collection, using a combo of collection
 * names, a combo of aggregate actions, and an editable index combo that is shown only while the
 * INDEX action is chosen. Each change rebuilds a VariableCollectionMappingData from the three
 * combos through getMappingData and publishes it. Changes of collection or action also rerun
 * layoutWidgets, so the index row appears or disappears. An initial mapping preselects the widgets
 * only when it is a VariableCollectionMappingData.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.outbound;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.gui.screen.outbound.DataProvider;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.SourceMappingComposite;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound.OutboundMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound.VariableCollectionMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system.SystemMappingData;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;

import java.util.List;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class VariableCollectionDataSource extends SourceMappingComposite<OutboundMappingData> {

    /**
     * Untranslated action keys. The action combo is built from this list in this order, so
     * getMappingData can turn a selection index back into a key by position.
     */
    private static final List<String> actionOptions = Lists.newArrayList("INDEX", "COUNT", "MIN", "MAX", "AVG");
    /**
     * Index keys offered in the editable index combo, which shows them localized.
     */
    private static final List<String> indexOptions = Lists.newArrayList("CURRENT", "FIRST", "LAST");

    private Combo cmbVariableColl;
    private Combo cmbAction;
    private Combo cmbIndex;

    private Label lblVariableColl;
    private Label lblAction;
    private Label lblIndex;

    public VariableCollectionDataSource(Composite parent, Option<OutboundMappingData> initial) {
        super(parent);
        init(initial);
    }

    @Override
    public Option<MappingData> getMappingData() {
        // The combo shows localized labels, so the key is read by position rather than from the
        // text.
        String action = actionOptions.get(cmbAction.getSelectionIndex());
        Option<String> index;
        // An index is kept only for the INDEX action and only when the combo is not blank; any
        // other action yields an empty index.
        if (action.equals("INDEX") && !TextUtil.isNullOrEmpty(cmbIndex.getText())) {
            String indexText = cmbIndex.getText();
            // Maps a localized label back to its key, e.g. the displayed label for FIRST becomes
            // "FIRST". Text typed by hand that matches no label is kept as typed.
            for (String option : indexOptions) {
                if (indexText.equals(LocalizedText.getLocalizedString(option))) {
                    indexText = option;
                    break;
                }
            }
            index = Some.of(indexText);
        } else {
            index = None.of();
        }
        return Some.of(new VariableCollectionMappingData(cmbVariableColl.getText(), action, index))
                .flatMap(Functions.to(MappingData.class));
    }

    @Override
    protected void createWidgets(Option<OutboundMappingData> initial) {
        // Empty when there is no initial mapping or when it is of another mapping type, so the
        // combos then start with no preset value.
        Option<VariableCollectionMappingData> real = initial.flatMap(Functions.to(VariableCollectionMappingData.class));

        lblVariableColl = createLabel("LBL_VAR_COLL");
        cmbVariableColl = createCombo(getVariables(), real.flatMap(SystemMappingData.sourceName()));

        lblAction = createLabel("LBL_ACTIONS");
        cmbAction = createLocalizedCombo(FluentIterable.from(actionOptions), real.map(VariableCollectionMappingData.action()));

        lblIndex = createLabel("LBL_INDEX");
        cmbIndex = createEditableLocalizedCombo(FluentIterable.from(indexOptions), None.STRING);

        // Runs only for a present mapping. Its stored index, or CURRENT if it has none, is written
        // into the index combo.
        for (VariableCollectionMappingData mapping : real) {
            cmbIndex.setText(mapping.getIndex().getOrElse("CURRENT"));
        }

        // Both typed and picked index text count as modifications, so every edit publishes.
        cmbIndex.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent modifyEvent) {
                publish(getMappingData());
            }
        });
        // Relayout first, so the index row matches the new action before the mapping is published.
        cmbAction.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                layoutWidgets();
                publish(getMappingData());
            }
        });
        cmbVariableColl.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                layoutWidgets();
                publish(getMappingData());
            }
        });
    }

    /**
     * Compares against the localized INDEX label because the action combo displays translated
     * text.
     */
    private boolean isIndexSelected() {
        return cmbAction.getText().equals(LocalizedText.getLocalizedString("INDEX"));
    }

    @Override
    public void layoutWidgets() {
        lblVariableColl.setLayoutData(getPosition(0, 10));
        cmbVariableColl.setLayoutData(getPosition(0, 145, -10));

        lblAction.setLayoutData(getPosition(lblVariableColl, 10));
        cmbAction.setLayoutData(getPosition(lblVariableColl, 145, -10));

        // When hidden, the index row is given invisible layout data as well as being hidden, so it
        // does not keep its space.
        if(isIndexSelected()){
            lblIndex.setVisible(true);
            cmbIndex.setVisible(true);

            lblIndex.setLayoutData(getPosition(lblAction, 10));
            cmbIndex.setLayoutData(getPosition(lblAction, 145, -10));
        } else {
            lblIndex.setLayoutData(invisible());
            cmbIndex.setLayoutData(invisible());

            lblIndex.setVisible(false);
            cmbIndex.setVisible(false);
        }


        layout(true);
    }

    /**
     * Names offered in the collection combo, taken from the DataProvider for the
     * VARIABLE_COLLECTION record type.
     */
    List<String> getVariables() {
        return DataProvider.getMapNamesForRecordType("VARIABLE_COLLECTION");
    }
}
