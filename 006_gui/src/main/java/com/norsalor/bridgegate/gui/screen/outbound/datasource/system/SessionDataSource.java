/*
 * Edits a system mapping that reads session data, using an editable combo of session map names and
 * an ellipsis button that opens a session-variable wizard. The wizard can supply a workflow item
 * id and location, held in wfItemId and wfLocation. When both are present, the published mapping
 * is a SessionMappingData that carries them; otherwise only the map name is used. Picking from the
 * list clears these wizard details, while focus loss, selections and mouse presses publish
 * whatever text is currently in the combo.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.system;

import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.screen.outbound.OutboundController;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.SourceMappingComposite;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system.SessionMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system.SystemMappingData;
import com.norsalor.bridgegate.gui.screen.wizards.WFSessionVarWizard1;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.GeneralUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class SessionDataSource extends SourceMappingComposite<SystemMappingData> {

    /**
     * Localized placeholder shown when nothing is chosen; text equal to it is treated like blank
     * input.
     */
    private static final String defaultValue = LocalizedText.getLocalizedString("SELECT");

    /**
     * Lets the anonymous button listener write the wizard results into this instance's fields.
     */
    private final SessionDataSource self = this;
    private Label lblSourceName;
    private Combo cmbSourceName;
    private Button btnEllipsis;

    /**
     * Workflow details from the wizard or the initial mapping; both must be present to be used.
     */
    private Option<String> wfItemId;
    private Option<String> wfLocation;

    public SessionDataSource(Composite parent, Option<SystemMappingData> initial) {
        super(parent);
        init(initial);
    }

    @Override
    public Option<MappingData> getMappingData() {
        String selected = cmbSourceName.getText().trim();
        // Blank input or the placeholder yields no mapping, e.g. an untouched combo showing the
        // placeholder.
        if (selected.isEmpty() || defaultValue.equals(selected)) {
            return None.of();
        }

        // The inner body runs only when both options hold values, and it returns the mapping with
        // the workflow details.
        for (String itemId : wfItemId) {
            for (String location : wfLocation) {
                MappingData data = new SessionMappingData(itemId, location, Utils.getMapName("SESSION_DATA", selected));
                return Some.of(data);
            }
        }

        MappingData data = new SessionMappingData(Utils.getMapName("SESSION_DATA", selected));
        return Some.of(data);
    }

    @Override
    protected void createWidgets(Option<SystemMappingData> initial) {
        lblSourceName = createLabel("LBL_SOURCE_NAME");
        cmbSourceName = createEditableCombo(
                Arrays.asList(OutboundController.getMapNameComboValues("SESSION_DATA")),
                None.STRING);
        // Starts with the localized source name of the initial mapping or, without one, the
        // placeholder.
        cmbSourceName.setText(Utils.getLocalizedMapName(initial.flatMap(SystemMappingData.sourceName()).getOrElse(defaultValue)));
        cmbSourceName.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A name chosen from the list drops any workflow details obtained earlier from the
                // wizard.
                wfItemId = None.of();
                wfLocation = None.of();
                publish(getMappingData());
            }
        });
        cmbSourceName.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent event) {
                publishManuallyEnteredMappingData();
            }
        });
        // This also fires on combo selection, alongside the selection adapter registered above.
        cmbSourceName.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                publishManuallyEnteredMappingData();
            }
        });
        cmbSourceName.addListener(SWT.MouseDown, new Listener() {
            @Override
            public void handleEvent(Event event) {
                publishManuallyEnteredMappingData();
            }
        });

        btnEllipsis = new Button(this, SWT.PUSH);
        btnEllipsis.setText("...");
        // The wizard receives the combo under TXT_REMOTE and an empty response map under OBJECT.
        // Once its constructor returns, the workflow id and location are read from that map and
        // the mapping is republished. Any failure is shown in an ExceptionScreen instead of
        // propagating out of the listener.
        btnEllipsis.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event e) {
                try {
                    HashMap<String, Object> props = new HashMap<>();
                    Map<String, String> response = new HashMap<>();
                    props.put("TXT_REMOTE", cmbSourceName);
                    props.put("SOURCE", "OUTBOUND");
                    props.put("OBJECT", response);
                    new WFSessionVarWizard1(props);
                    System.out.println("Done getting session var: " + props.get("OBJECT"));

                    self.wfItemId = Option.of(response.get("WF_ITEM_ID"));
                    self.wfLocation = Option.of(response.get("WF_ITEM_LOCATION"));

                    publish(getMappingData());
                } catch (Throwable t) {
                    new ExceptionScreen(t);
                }
            }
        });

        // Reset before the initial mapping is read, so they hold empty options when the initial
        // mapping is not session mapping data.
        wfItemId = None.of();
        wfLocation = None.of();

        for (SystemMappingData system : initial) {
            // Only a SessionMappingData carries workflow details; its source name also replaces
            // the combo text set above.
            for (SessionMappingData mapping : GeneralUtil.safeCast(system, SessionMappingData.class)) {
                wfItemId = mapping.getItemId();
                wfLocation = mapping.getItemLocation();
                cmbSourceName.setText(Utils.getLocalizedMapName(system.getSourceName()));
            }
        }
    }

    @Override
    public void layoutWidgets() {
        lblSourceName.setLayoutData(getPosition(0, 10));


        // The button is pinned to the top right, 10 pixels from the edge, and the combo stretches
        // from offset 145 to 1 pixel left of the button.
        FormData data = new FormData();
        data.top = new FormAttachment(0);
        data.right = new FormAttachment(100, -10);
        btnEllipsis.setLayoutData(data);

        data = getPosition(0, 145);
        data.right = new FormAttachment(btnEllipsis, -1);
        cmbSourceName.setLayoutData(data);
        layout(true);
    }

    /**
     * Unlike getMappingData, this first passes the text through Utils.getCoreMapName. Without
     * workflow details, it publishes a plain SystemMappingData of type SESSION_DATA.
     */
    public void publishManuallyEnteredMappingData() {
        String selected = Utils.getCoreMapName(cmbSourceName.getText().trim());
        if (selected.isEmpty() || defaultValue.equals(selected)) {
            publish(None.of());
            return;
        }

        MappingData data = new SystemMappingData("SESSION_DATA", selected);

        for (String itemId : wfItemId) {
            for (String location : wfLocation) {
                data = new SessionMappingData(itemId, location, Utils.getMapName("SESSION_DATA", selected));
            }
        }
        publish(Some.of(data));
    }
}
