/*
 * Offers the same choices as SystemItemDataSource, plus a localized HL7 encoding characters entry
 * when the outbound controller reports HL7.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.system;

import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.gui.screen.outbound.OutboundController;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system.SystemMappingData;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class SystemDataDataSource extends SystemItemDataSource {
    public SystemDataDataSource(Composite parent, String key, Option<SystemMappingData> systemMappingDatas) {
        super(parent, key, systemMappingDatas);
    }

    @Override
    public List<String> availableChoices() {
        List<String> sources = super.availableChoices();

        // The entry is appended to the list returned by the superclass, so it comes last.
        if (OutboundController.isHL7()) {
            sources.add(LocalizedText.getLocalizedString("HL7_ENCODING_CHARACTERS"));
        }
        return sources;
    }
}
