package com.norsalor.bridgegate.plugin;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Encapsulates the input arguments that are passed to the plugin.
 */
public class PluginInboundArg implements Serializable, Cloneable {

    private static final long serialVersionUID = 2;

    /** List of values that will be presented as a select menu to the user. */
    protected ArrayList<String> selectionList = new ArrayList<String>();

    /** Name of this argument that will be displayed to the user. */
    protected String name = "";

    public static final String SELECT = "SELECT";
    public static final String DATE = "DATE";
    public static final String TIME = "TIME";
    /** Type of widget to display for data entry. */
    protected String widgetType = SELECT;

    /**
     * Constructor.
     */
    public PluginInboundArg() {
    }

    /**
     * Constructor.
     */
    public PluginInboundArg(String name, ArrayList<String> selectionList) {
        this.name = name;
        // The list is stored as given, not copied, so later changes by the caller show through
        // here.
        this.selectionList = selectionList;
    }

    public PluginInboundArg(String name, String widgetType) {
        this.name = name;
        this.widgetType = widgetType;
    }

    public PluginInboundArg(String name, String[] selectionArray) {
        this.name = name;
        // A null array leaves the selection list empty rather than null.
        if (selectionArray == null) {
            return;
        }
        // Order of the array is kept in the list.
        for (int i = 0; i < selectionArray.length; i++) {
            selectionList.add(selectionArray[i]);
        }
    }

    /**
     * Get the value of selectionList
     * 
     * @return the value of selectionList
     */
    public ArrayList<String> getSelectionList() {
        return selectionList;
    }

    /**
     * Get the value of name
     * 
     * @return the value of name
     */
    public String getName() {
        return name;
    }

    /**
     * 
     * @param name new value of name
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getWidgetType() {
        return widgetType;
    }

    /**
     * Named setType but sets the widget type read by getWidgetType.
     */
    public void setType(String widgetType) {
        this.widgetType = widgetType;
    }

    /**
     * Set the value of selectionList
     * 
     * @param selectionList new value of selectionList
     */
    public void setSelectionList(ArrayList<String> selectionList) {
        this.selectionList = selectionList;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Widget type is not compared, so two args that differ only in widget type are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final PluginInboundArg other = (PluginInboundArg)obj;
        return Objects.equal(this.selectionList, other.selectionList)
                && Objects.equal(this.name, other.name);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals so equal args hash alike.
        return Objects.hashCode(this.selectionList, this.name);
    }
}
