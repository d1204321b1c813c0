/*
 * Keeps one InboundTemplateChanges per inbound template, keyed by the string "<workflow
 * group>/<template name>" built from InboundController's static selection. addInboundTemplate
 * searches that list and returns a matching entry, or else creates, registers and returns a new
 * one. The key comes from the current selection, not from the argument.
 */
package com.norsalor.bridgegate.gui.screen.save;

import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.gui.screen.inbound.InboundController;

import java.util.ArrayList;

public class MappingChanges {

    /**
     * Entries stay in creation order; the lookup below scans them one by one.
     */
    private ArrayList inboundTemplateChanges = new ArrayList();

    /** Returns the changes entry for the currently selected inbound template, creating it if needed. */
    public InboundTemplateChanges addInboundTemplate(InboundTemplateMaintenance itMaint) {
        for (int i = 0; i < inboundTemplateChanges.size(); i++) {
            InboundTemplateChanges itc = (InboundTemplateChanges) inboundTemplateChanges.get(i);
            // The key is rebuilt on every pass; with group "Orders" and template "In1" it is
            // "Orders/In1", compared exactly against each entry's name.
            if (itc.getName().equals(((InboundController.getSelectedWorkflowGroupName() + "/" + InboundController.getInboundTemplateName())))) {
                return itc;
            }
        }
        InboundTemplateChanges itc = new InboundTemplateChanges((InboundController.getSelectedWorkflowGroupName() + "/" + InboundController.getInboundTemplateName()));
        // The maintenance object is attached only when the entry is created; later calls with the
        // same key return the existing entry and ignore itMaint.
        itc.setInboundTemplateMaintenance(itMaint);
        inboundTemplateChanges.add(itc);
        return itc;
    }

    public ArrayList getInboundTemplateChanges() {
        return inboundTemplateChanges;
    }

    public void setInboundTemplateChanges(ArrayList inboundTemplateChanges) {
        this.inboundTemplateChanges = inboundTemplateChanges;
    }
}
