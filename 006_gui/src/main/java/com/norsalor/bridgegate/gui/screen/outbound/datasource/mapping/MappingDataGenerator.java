/*
 * Resolves the mapping behind a selected condition, field or loop by classifying its record or
 * source type through its localized name. A name in the outbound item list goes to the outbound
 * generator, one in the system item list goes to the system generator, and anything else goes to
 * the inbound generator with the inbound template taken from the dependency. Inbound lookups first
 * try an exact match. When that yields nothing they retry in autofix mode, clearing the
 * auto-corrected flag beforehand and setting it on success. Condition lookups work on the first or
 * second value side, as the boolean selects.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundCondition;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.outbound.DataProvider;
import com.norsalor.bridgegate.gui.screen.outbound.OutboundController;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.inbound.InboundMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.inbound.InboundMappingDataGenerator;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound.OutboundMappingDataGenerator;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system.SystemMappingDataGenerator;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.Iterator;
import java.util.Locale;

/**
 * All members are static and the class keeps no state, but every lookup reads DataProvider and may
 * change flags on the item passed in.
 */
public class MappingDataGenerator {

    public static Option<MappingData> getMappingData(Condition selectedCondition, boolean copyOfNetworkParamShown/*first condition set*/) {

        if (null == selectedCondition || selectedCondition.getRecordType() == null) {
            return None.of();
        }

        // True reads the first side through getRecordType, false reads the second side through
        // getRecordType2.
        String recordType = copyOfNetworkParamShown ? selectedCondition.getRecordType() : selectedCondition.getRecordType2();

        // Both list checks compare the localized form of the raw type in the default locale, and
        // the outbound list is tested first, so it wins when a name is in both.
        if (DataProvider.getLocalizedOutboundItemList().contains(LocalizedText.getLocalizedString(recordType, Locale.getDefault(), false))) {
            return OutboundMappingDataGenerator.generate(selectedCondition, copyOfNetworkParamShown);
        } else if (DataProvider.getLocalizedSystemItemList().contains(LocalizedText.getLocalizedString(recordType, Locale.getDefault(), false))) {
            return SystemMappingDataGenerator.generate(selectedCondition, copyOfNetworkParamShown);
        }
        // The loop returns on its first element, so at most one inbound template is consulted; an
        // empty dependency falls through to None.
        for (InboundTemplateMaintenance inboundTemplate : Utils.inboundDependency(DataProvider.getInboundDependency())) {
            return getMappingData(selectedCondition, inboundTemplate, copyOfNetworkParamShown);
        }
        return None.of();
    }

    /**
     * The field must be non-null; only a null record type gives None without touching the field.
     */
    public static Option<MappingData> getMappingData(Field selectedField) {
        if (selectedField.getRecordType() == null) {
            return None.of();
        }

        Option<MappingData> mappingData = None.of();
        // Cleared before any lookup so that a flag from an earlier lookup cannot linger when this
        // one is exact or fails.
        selectedField.setAutoCorrectedMapping(false);

        String recordType = selectedField.getRecordType();

        if (DataProvider.getLocalizedOutboundItemList().contains(LocalizedText.getLocalizedString(recordType, Locale.getDefault(), false))) {
            mappingData = OutboundMappingDataGenerator.generate(selectedField);
        } else if (DataProvider.getLocalizedSystemItemList().contains(LocalizedText.getLocalizedString(recordType, Locale.getDefault(), false))) {
            mappingData = SystemMappingDataGenerator.generate(selectedField);
        } else {
            for (InboundTemplateMaintenance inboundTemplate : Utils.inboundDependency(DataProvider.getInboundDependency())) {
                // An exact inbound match is tried first. The autofix call runs only when that is
                // None, and only its success sets the flag, so an exact match leaves the flag
                // false.
                mappingData = InboundMappingDataGenerator.generate(selectedField, inboundTemplate);
                if (mappingData.isNone()) {
                    mappingData = InboundMappingDataGenerator.generate(selectedField, inboundTemplate, true); //Autofix mapping
                    if (!mappingData.isNone()) {
                        selectedField.setAutoCorrectedMapping(true);
                    }
                }
                // Stops after the first inbound template, leaving None when that template yields
                // nothing even after autofix.
                break;
            }
        }
        return mappingData;
    }

    /**
     * The null template makes the overload read the inbound dependency through the no-argument
     * DataProvider call.
     */
    public static Option<MappingData> getMappingData(final Loop selectedLoop) {
        return getMappingData(selectedLoop, null);
    }

    public static Option<MappingData> getMappingData(final Loop selectedLoop, final OutboundTemplateMaintenance outboundTemplateMaintenance) {
        // Loops without a mapping or a source name give None and keep their auto-corrected flag
        // unchanged, since the reset happens only after this check.
        if (!selectedLoop.hasMapping || selectedLoop.getLoopSourceName() == null) {
            return None.of();
        }

        Option<MappingData> mappingData = None.of();
        String type = selectedLoop.getSourceType();
        selectedLoop.setAutoCorrectedMapping(false);

        if (DataProvider.getLocalizedOutboundItemList().contains(LocalizedText.getLocalizedString(type, Locale.getDefault(), false))) {
            mappingData = OutboundMappingDataGenerator.generate(selectedLoop);
        } else if (DataProvider.getLocalizedSystemItemList().contains(LocalizedText.getLocalizedString(type, Locale.getDefault(), false))) {
            mappingData = SystemMappingDataGenerator.generate(selectedLoop);
        } else if ("CONSTANT".equals(type)) {
            return SystemMappingDataGenerator.generate(selectedLoop);
        } else {
            // A given outbound template supplies its own inbound dependency in place of the
            // no-argument lookup.
            Option<InboundTemplateMaintenance> inboundDependency = null;
            if (outboundTemplateMaintenance == null) {
                inboundDependency = Utils.inboundDependency(DataProvider.getInboundDependency());
            } else {
                inboundDependency = Utils.inboundDependency(DataProvider.getInboundDependency(outboundTemplateMaintenance));
            }
            for (InboundTemplateMaintenance inboundTemplate : inboundDependency) {
                mappingData = InboundMappingDataGenerator.generate(selectedLoop, inboundTemplate);
                if (mappingData.isNone()) {
                    mappingData = InboundMappingDataGenerator.generate(selectedLoop, inboundTemplate, true); //Autofix loop

                    if (!mappingData.isNone()) {
                        selectedLoop.setAutoCorrectedMapping(true);
                        // The parent string is filled from the mapped target only when it is
                        // missing, for both autofix and exact results; even for an exact match
                        // autoCorrecteParent may set the flag.
                        if (selectedLoop.getParentString() == null || selectedLoop.getParentString().isEmpty()) {
                            autoCorrecteParent(selectedLoop, mappingData);
                        }
                    }
                } else {
                    if (selectedLoop.getParentString() == null || selectedLoop.getParentString().isEmpty()) {
                        autoCorrecteParent(selectedLoop, mappingData);
                    }
                }
                break;
            }
        }
        return mappingData;
    }


    /**
     * Loads the outbound template named by the condition's location and template name from Session
     * and refreshes the controller's combined maps before classifying. It then takes the inbound
     * dependency from that template instead of the no-argument lookup.
     */
    public static Option<MappingData> getMappingData(OutboundCondition outboundCondition, Condition selectedCondition, boolean copyOfNetworkParamShown/*first condition set*/) {

        if (null == selectedCondition || selectedCondition.getRecordType() == null) {
            return None.of();
        }

        String templateLocation = outboundCondition.getTemplateLocation();
        String templateName = outboundCondition.getTemplate();
        OutboundTemplateMaintenance outboundTemplateMaintenance = Session.getOutboundTemplate(templateLocation, templateName, false);
        OutboundController.refreshCombinedMaps(outboundTemplateMaintenance);

        String recordType = copyOfNetworkParamShown ? selectedCondition.getRecordType() : selectedCondition.getRecordType2();

        if (DataProvider.getLocalizedOutboundItemList().contains(LocalizedText.getLocalizedString(recordType, Locale.getDefault(), false))) {
            return OutboundMappingDataGenerator.generate(selectedCondition, copyOfNetworkParamShown);
        } else if (DataProvider.getLocalizedSystemItemList().contains(LocalizedText.getLocalizedString(recordType, Locale.getDefault(), false))) {
            return SystemMappingDataGenerator.generate(selectedCondition, copyOfNetworkParamShown);
        }

        Option<InboundTemplateMaintenance> inboundTemplateMaintenanceOption = Utils.inboundDependency(DataProvider.getInboundDependency(outboundTemplateMaintenance));
        for (InboundTemplateMaintenance inboundTemplate : inboundTemplateMaintenanceOption) {
            return getMappingData(selectedCondition, inboundTemplate, copyOfNetworkParamShown);
        }

        return None.of();
    }


    /**
     * Clears the flag on the chosen value field and tries an exact match. It retries in autofix
     * mode only when nothing was found and the chosen record type is not CONSTANT in any letter
     * case.
     */
    private static Option<MappingData> getMappingData(Condition selectedCondition, InboundTemplateMaintenance inboundTemplateMaintenance, boolean copyOfNetworkParamShown/*first condition set*/) {
        setAutoCorrectedMapping(selectedCondition, copyOfNetworkParamShown, false);
        Option<MappingData> mappingData = InboundMappingDataGenerator.generate(selectedCondition, inboundTemplateMaintenance, copyOfNetworkParamShown);
        if (mappingData.isNone() && !"CONSTANT".equalsIgnoreCase(copyOfNetworkParamShown ? selectedCondition.getRecordType() : selectedCondition.getRecordType2())) {
            mappingData = InboundMappingDataGenerator.generate(selectedCondition, inboundTemplateMaintenance, copyOfNetworkParamShown, true); //Autofix mapping
            if (!mappingData.isNone()) {
                setAutoCorrectedMapping(selectedCondition, copyOfNetworkParamShown, true);
            }
        }
        return mappingData;
    }

    /**
     * True targets value field 1 and false targets value field 2, matching the record type side
     * the callers chose.
     */
    private static void setAutoCorrectedMapping(Condition selectedCondition, boolean copyOfNetworkParamShown, boolean isAutoCorrectedMapping) {
        if (copyOfNetworkParamShown) {
            selectedCondition.getValueField1().setAutoCorrectedMapping(isAutoCorrectedMapping);
        } else {
            selectedCondition.getValueField2().setAutoCorrectedMapping(isAutoCorrectedMapping);
        }
    }

    /**
     * Copies the parent path of the mapped inbound target onto a loop. Callers pass only results
     * that are not None, and the option is narrowed to InboundMappingData before get().
     */
    private static void autoCorrecteParent(final Loop selectedLoop, final Option<MappingData> _mappingData) {
        String targetParentStringSimple = null;
        Option<InboundMappingData> _inboundMappingData = _mappingData.flatMap(Functions.to(InboundMappingData.class));
        TemplateItem templateMappedValue = _inboundMappingData.get().getTarget();

        // A Field's path comes from its parent record, while a FieldGroup or Record supplies its
        // own; any other target leaves the path null, so nothing changes.
        if (templateMappedValue instanceof Field) {
            targetParentStringSimple = ((Field) templateMappedValue).getParentRecord().getParentStringSimple();
        } else if (templateMappedValue instanceof FieldGroup) {
            targetParentStringSimple = ((FieldGroup) templateMappedValue).getParentStringSimple();
        } else if (templateMappedValue instanceof Record) {
            targetParentStringSimple = ((Record) templateMappedValue).getParentStringSimple();
        }

        // Only a non-empty path is written, and writing it also marks the loop as auto-corrected.
        if (targetParentStringSimple != null && !targetParentStringSimple.isEmpty()) {
            selectedLoop.setParentString(targetParentStringSimple);
            selectedLoop.setAutoCorrectedMapping(true);
        }
    }

}
