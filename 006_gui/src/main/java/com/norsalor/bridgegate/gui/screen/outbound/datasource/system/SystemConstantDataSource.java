/*
 * Edits a system mapping that is a constant value typed into a text field, tagged with the data
 * type given to the constructor. getMappingData turns the text into a SystemConstantMappingData,
 * which is published each time the field loses focus.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.system;

import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.SourceMappingComposite;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system.SystemConstantMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system.SystemMappingData;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SystemConstantDataSource extends SourceMappingComposite<SystemMappingData> {

    /**
     * Stored in every mapping this widget builds; the source-item composite passes its CONSTANT
     * key here.
     */
    private final String dataType;
    private Label lblConstantValue;
    private Text txtConstantValue;


    public SystemConstantDataSource(Composite parent, String dataType, Option<SystemMappingData> initial) {
        super(parent);
        this.dataType = dataType;
        init(initial);
    }

    @Override
    public Option<MappingData> getMappingData() {
        String constVal = txtConstantValue.getText();
        // Empty text means no constant, so nothing is mapped; whitespace alone still counts as a
        // value.
        if (constVal == null || constVal.isEmpty()) {
            return None.of();
        }

        MappingData data = new SystemConstantMappingData(dataType, txtConstantValue.getText());
        return Some.of(data);
    }


    @Override
    protected void createWidgets(Option<SystemMappingData> initial) {
        lblConstantValue = createLabel("LBL_CONST_VAL");
        // Prefilled with the initial mapping's source name, or left empty when there is none.
        txtConstantValue = createText(String.valueOf(initial.flatMap(SystemMappingData.sourceName()).getOrElse("")));
        txtConstantValue.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent event) {
                // Only focus loss publishes, so typing alone does not update listeners until the
                // field is left.
                publish(getMappingData());
            }
        });
    }

    @Override
    public void layoutWidgets() {
        lblConstantValue.setLayoutData(getPosition(0, 10));
        txtConstantValue.setLayoutData(getPosition(0, 145, -10));

        layout(true);
    }


}
