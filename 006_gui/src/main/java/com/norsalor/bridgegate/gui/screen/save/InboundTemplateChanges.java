/*
 * Collects the renames recorded against one inbound template, under a name given at construction,
 * together with that template's maintenance object. addMapNameChange and addRecordNameChange each
 * append a new entry to their own raw list in call order, so repeating a rename adds a second
 * entry. The getters return the lists themselves, so callers can change them, and the setters
 * replace a list outright.
 */
package com.norsalor.bridgegate.gui.screen.save;

import com.norsalor.bridgegate.InboundTemplateMaintenance;

import java.util.ArrayList;

public class InboundTemplateChanges {

    private String name = "";
    /**
     * Holds ChangedField entries appended by addMapNameChange, each carrying the record type plus
     * the old and new map names.
     */
    private ArrayList changedFields = new ArrayList();
    /**
     * Holds ChangedRecord entries appended by addRecordNameChange, each carrying the old and new
     * record names.
     */
    private ArrayList changedRecords = new ArrayList();
    /**
     * Not set by the constructor and stays null until setInboundTemplateMaintenance runs;
     * MappingChanges.addInboundTemplate sets it right after creating an entry.
     */
    private InboundTemplateMaintenance itMaint;

    public InboundTemplateChanges(String name){
        this.name = name;
    }

    public ArrayList getChangedRecords() {
        return changedRecords;
    }

    public void setChangedRecords(ArrayList changedRecords) {
        this.changedRecords = changedRecords;
    }

    public ArrayList getChangedFields() {
        return changedFields;
    }

    public void setChangedFields(ArrayList changedFields) {
        this.changedFields = changedFields;
    }

    public InboundTemplateMaintenance getInboundTemplateMaintenance() {
        return itMaint;
    }

    public void setInboundTemplateMaintenance(InboundTemplateMaintenance itMaint) {
        this.itMaint = itMaint;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addMapNameChange(String recordType, String oldMapName, String newMapName){
        changedFields.add(new ChangedField(recordType, oldMapName, newMapName));
    }
    public void addRecordNameChange(String oldName, String newName){
        changedRecords.add(new ChangedRecord(oldName, newName));
    }
}
