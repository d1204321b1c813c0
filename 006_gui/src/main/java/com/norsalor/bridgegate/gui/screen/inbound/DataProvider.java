/*
 * Static accessors that read and write the settings of the inbound template being edited, which
 * the session holds under the key SELECTED_INBOUND_TEMPLATE_MAINTENANCE. Most settings live in the
 * template's header map as strings, and flags are stored there as "TRUE" or "FALSE". Other methods
 * walk the SWT trees supplied by InboundController to build combo lists of record types, element
 * names and map names. updateRecord carries a record rename into child records, fields, mapping
 * conditions, the header and trailer references and the offline save cache.
 * getLocalizedRecordTypeNames, reached through getRecordTypeComboValues, stores a combined record
 * under the session key COMBINED_RECORDS, and getAttributeNamesForRecordType reads it back, so the
 * former must run first. The remaining combo builders turn HL7 and EDI reference lists into
 * strings and fall back to a placeholder entry when a lookup fails or yields nothing.
 */
package com.norsalor.bridgegate.gui.screen.inbound;

import com.google.common.collect.Lists;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.datatypes.DataType;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.outbound.OutboundController;
import com.norsalor.bridgegate.gui.screen.save.InboundTemplateChanges;
import com.norsalor.bridgegate.gui.screen.save.MappingChanges;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIRelease;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7DataTypes;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7MessageTypes;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7MsgStructIdSegments;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7MsgStructIds;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7Versions;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.EDIUtils;
import com.norsalor.util.GeneralUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Holds no state of its own: every call looks up the selected template again, so results follow
 * whichever template the session holds at that moment. A getter that applies a default may also
 * write that default back into the template.
 */
public class DataProvider {

    /**
     * Returns the template's file type, or "" when no template is selected. A missing file type is
     * replaced by "CSV" and that value is saved on the template, so later calls and the saved
     * template both see it.
     */
    public static String getDataType () {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
        if (itMaint == null) {
            return "";
        }
        String dataType = itMaint.getFileType();
        if (dataType == null)
        {
            dataType = "CSV";
            itMaint.setFileType("CSV");
        }
        return dataType;
    }

    /**
     * Unlike getRecordDelimiter, this keeps "not set" apart from empty: it returns null when there
     * is no template or no line delimiter, and otherwise the delimiter as stored.
     */
    public static String getRecordDelimiterIncludingNull () {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
        if ((itMaint == null) || (itMaint.getLineDelimiter() == null)) {
            return null;
        }
        String delim = (itMaint.getLineDelimiter() != null) ? itMaint.getLineDelimiter() : "";
        return delim;
    }

    /**
     * Returns the stored file type version as is, which may be null. The version combo, the HL7
     * lookups, getTransSets and is5010related all read the version through this method.
     */
    public static String getDataTypeVersion () {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
        if (itMaint == null) {
            return null;
        }
        String dataTypeVersion = itMaint.getFileTypeVersion();
        return dataTypeVersion;
    }

    /**
     * With no template the caller gets "JP_MFG_IBM". With a template the value comes from the
     * header key ENC_MAN and is null when that key is absent; no default is applied in that case.
     */
    public static String getEncodingManufacturer() {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
        if (itMaint == null) {
            // Set default
            return "JP_MFG_IBM";
        }
        Map templateHeader = itMaint.getTemplateHeader();
        String encodingManufacturer = (String)templateHeader.get("ENC_MAN");
        return encodingManufacturer;
    }

    /**
     * Stores the value under ENC_MAN in the header map; a null argument is put into the map as is
     * rather than removing the key.
     */
    public static void setEncodingManufacturer(String encodingManufacturer) {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
        Map templateHeader = itMaint.getTemplateHeader();
        templateHeader.put("ENC_MAN", encodingManufacturer);
    }

    /**
     * True only when PRESERVE_NAMESPACES_WHEN_MAPPING holds exactly "TRUE"; an absent key or any
     * other text reads as false.
     */
    public static boolean getPreserveNamespaces () {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
        Map templateHeader = itMaint.getTemplateHeader();
        return "TRUE".equals(templateHeader.get("PRESERVE_NAMESPACES_WHEN_MAPPING"));
    }

    public static void setPreserveNamespaces (boolean preserve) {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		Map templateHeader = itMaint.getTemplateHeader();
		templateHeader.put("PRESERVE_NAMESPACES_WHEN_MAPPING", (preserve ? "TRUE" : "FALSE"));
    }

    /**
     * Same lookup as getDataType, but when no file type is set it sets the field delimiter to a
     * comma along with "CSV". It then returns the display text for the type from DataType.
     */
    public static String getLocalizedDataType () {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) {
			return "";
		}
		String dataType = itMaint.getFileType();
		// Default value when no file type is set yet
		if (dataType == null)
		{
			dataType = "CSV";
			itMaint.setFileType("CSV");
			itMaint.setDelimiter(",");
		}
		return DataType.getLocalizedTypeFromDataType(dataType);
    }

    /**
     * Stores the flag as "TRUE" or "FALSE" under OVERRIDE_FIELD_LEVEL_ENCODING;
     * getOverrideEncodingAtFieldLevel accepts only "TRUE".
     */
    public static void setOverrideEncodingAtFieldLevel( boolean enabled ) {
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) {
			return;
		}
		Map templateHeader = itMaint.getTemplateHeader();
		templateHeader.put("OVERRIDE_FIELD_LEVEL_ENCODING", (enabled ? "TRUE" : "FALSE"));
	}

	public static boolean getOverrideEncodingAtFieldLevel() {
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) {
			return false;
		}
		Map templateHeader = itMaint.getTemplateHeader();
		// When the header map is null the comparison is between "TRUE" and "FALSE", so the result
		// is false. An absent key also gives false.
		return "TRUE".equals(templateHeader != null ? templateHeader.get("OVERRIDE_FIELD_LEVEL_ENCODING") : "FALSE");
	}

    /**
     * Returns the DEFAULT_ENCODING header value or null. setDefaultEncoding removes the key when
     * given null, so null here means that no default encoding is set.
     */
    public static String getDefaultEncoding () {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");

        if (itMaint == null) {
            return null;
        }

		Map templateHeader = itMaint.getTemplateHeader();
		return (String)templateHeader.get("DEFAULT_ENCODING");
    }

    public static void setDefaultEncoding ( String encoding ) {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");

        if ( itMaint == null ) {
            return;
        }

		// Removing the key instead of storing null keeps a null-valued entry out of the header,
		// and getDefaultEncoding returns null in the same way whether the key was never set or was
		// cleared.
		if ( encoding == null ) {
			itMaint.getTemplateHeader().remove( "DEFAULT_ENCODING" );
		} else {
			itMaint.getTemplateHeader().put( "DEFAULT_ENCODING", encoding);
		}
    }

    /**
     * Returns "" both when no template is selected and when no line delimiter is set; use
     * getRecordDelimiterIncludingNull to tell those cases apart from an explicit value.
     */
    public static String getRecordDelimiter() {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute( "SELECTED_INBOUND_TEMPLATE_MAINTENANCE" );

        if (itMaint == null) {
            return "";
        }

        String delim = (itMaint.getLineDelimiter( ) != null) ? itMaint.getLineDelimiter( ) : "";
        return delim;
    }

    /**
     * Passes delim to the template unchanged, null included; nothing happens when no template is
     * selected. The other delimiter setters below follow the same rule.
     */
    public static void setRecordDelimiter(String delim) {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
        if (itMaint == null) return;
        itMaint.setLineDelimiter(delim);
    }

    /**
     * The field, subgroup, repetition and escape getters below all share this shape: "" with no
     * template, "" when the stored value is null, and otherwise the stored value.
     */
    public static String getFieldDelimiter() {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");

        if (itMaint == null) {
            return "";
        }

        String delim = (itMaint.getDelimiter() != null) ? itMaint.getDelimiter() : "";
        return delim;
    }

	public static void setFieldDelimiter(String delim) {
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return;
		itMaint.setDelimiter(delim);
    }

    public static String getSubGroupDelimiter() {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");

        if (itMaint == null) {
            return "";
        }

		String delim = ((itMaint.getSubGroupDelimiter() != null) ? itMaint.getSubGroupDelimiter() : "");
        return delim;
    }

	public static void setSubGroupDelimiter(String delim) {
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return;
		itMaint.setSubGroupDelimiter(delim);
    }

	public static String getRepetitionDelimiter() {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");

        if (itMaint == null) {
			return "";
		}

		String delim = ((itMaint.getRepetitionDelimiter() != null) ? itMaint.getRepetitionDelimiter() : "");
        return delim;
    }

	public static void setRepetitionDelimiter(String delim) {
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return;
		itMaint.setRepetitionDelimiter(delim);
    }

    public static String getEscapeChar() {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");

        if (itMaint == null) {
			return "";
		}

		String delim = ((itMaint.getEscapeChar() != null) ? itMaint.getEscapeChar() : "");
        return delim;
    }

	public static void setEscapeChar(String delim) {
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return;
		itMaint.setEscapeChar(delim);
    }

    /**
     * Differs from the other delimiter getters: when a template is selected but has no group
     * delimiter, ":" is returned instead of "". That default is not written back to the template.
     */
    public static String getGroupDelimiter() {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");

        if (itMaint == null) {
			return "";
		}

		String delim = ((itMaint.getGroupDelimiter() != null) ? itMaint.getGroupDelimiter() : ":");
        return delim;
    }

	public static void setGroupDelimiter(String delim) {
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return;
		itMaint.setGroupDelimiter(delim);
    }

	/**
	 * A null argument is stored as "CHARACTER", so this method never puts a null under
	 * CALCULATE_LENGTH_BY.
	 */
	public static void setCalculateBy(String calc) {
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return;

		if (calc == null)
		{
			calc = "CHARACTER"; // default value
		}

		itMaint.getTemplateHeader().put("CALCULATE_LENGTH_BY", calc);
    }

	/**
	 * Treats a missing or empty CALCULATE_LENGTH_BY the same way and writes "CHARACTER" back to
	 * the header, so reading the value also sets it on the template. With no template it returns
	 * "" instead.
	 */
	public static String getCalculateBy() {
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) {
			return "";
		}
		String calc = (String)itMaint.getTemplateHeader().get("CALCULATE_LENGTH_BY");
		if (calc == null || calc.length() == 0)
		{
			calc = "CHARACTER"; // default value
			itMaint.getTemplateHeader().put("CALCULATE_LENGTH_BY", calc);
		}
		return calc;
    }

    /**
     * The value begin and end delimiters follow the same null-to-"" rule as the other delimiter
     * getters.
     */
    public static String getValBeginDelimiter() {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");

        if (itMaint == null) {
			return "";
		}

		String delim = ((itMaint.getValBeginDelimiter() != null) ? itMaint.getValBeginDelimiter() : "");
        return delim;
    }

    public static String getValEndDelimiter() {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");

        if (itMaint == null) {
			return "";
		}

		String delim = ((itMaint.getValEndDelimiter() != null) ? itMaint.getValEndDelimiter() : "");
        return delim;
    }

    /**
     * The header-string getters below (sheet name, predefined connection, group record type and
     * group map name) return "" both when there is no template and when the key is absent, so
     * callers cannot tell the two cases apart.
     */
    public static String getXLSSheetName() {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
        if (itMaint == null) {
            return "";
        }

		Map templateHeader = itMaint.getTemplateHeader();
		String name = ((templateHeader.get("SHEET_NAME") != null) ? (String)templateHeader.get("SHEET_NAME") : "");

		return name;
    }

    public static String getPredefinedDataConnection() {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
        if (itMaint == null) {
            return "";
        }

		Map templateHeader = itMaint.getTemplateHeader();
		String name = ((templateHeader.get("PREDEFINED_CONNECTION") != null) ? (String)templateHeader.get("PREDEFINED_CONNECTION") : "");

		return name;
    }

    public static String getGroupByRecordType() {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
        if (itMaint == null) {
            return "";
        }

		Map templateHeader = itMaint.getTemplateHeader();
		String name = ((templateHeader.get("GROUP_RECORD_TYPE") != null) ? (String)templateHeader.get("GROUP_RECORD_TYPE") : "");

		return name;
    }

    public static String getGroupByMapName() {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
        if (itMaint == null) {
            return "";
        }

		Map templateHeader = itMaint.getTemplateHeader();
		String name = ((templateHeader.get("GROUP_MAPNAME") != null) ? (String)templateHeader.get("GROUP_MAPNAME") : "");

		return name;
    }

    /**
     * Builds the record-type combo. Entry 0 is always "", followed by the toString of each Record
     * found in the current tree, in depth-first order with each parent before its children.
     */
    public static String[] getInboundRecordTypesForCombo() {
		ArrayList tempList = new ArrayList();

		try
		{
			tempList.add("");
			com.norsalor.bridgegate.Record thisRec;

			Tree tree = InboundController.getCurrentTree();

			if (tree != null) {
				TreeItem[] childrenItems = tree.getItems();
				if (childrenItems != null) {
					for (int i = 0; i < childrenItems.length; i++) {
						TreeItem item = childrenItems[i];
						// An item holding something other than a Record adds nothing itself, but
						// its children are still searched, so records nested under non-record
						// nodes are listed too.
						if (item.getData() instanceof com.norsalor.bridgegate.Record) {
							thisRec = (com.norsalor.bridgegate.Record) item.getData();
								tempList.add(thisRec.toString());
								getInboundRecordTypesForComboRecurse(item, tempList);
						} else {
								getInboundRecordTypesForComboRecurse(item, tempList);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception is printed and whatever was gathered before it is returned, so the
			// combo may be shorter than the tree but still starts with "".
			ex.printStackTrace();
		}

        return (String[]) tempList.toArray(new String[0]);
    }

    /**
     * Recursive step of getInboundRecordTypesForCombo. It appends to the caller's list in place,
     * visits children in tree order and descends into every child, whether or not it is a Record.
     */
    private static void getInboundRecordTypesForComboRecurse(TreeItem parentItem, ArrayList tempList)
    {
			if (parentItem != null) {
				TreeItem[] childrenItems = parentItem.getItems();
				if (childrenItems != null) {
					for (int i = 0; i < childrenItems.length; i++) {
						TreeItem item = childrenItems[i];
						if (item.getData() instanceof com.norsalor.bridgegate.Record) {
							com.norsalor.bridgegate.Record thisRec = (com.norsalor.bridgegate.Record) item.getData();
								tempList.add(thisRec.toString());
								getInboundRecordTypesForComboRecurse(item, tempList);
						} else {
								getInboundRecordTypesForComboRecurse(item, tempList);
						}
					}
				}
			}
    }

    /**
     * Returns the map names of the Field items directly under the record item whose text equals
     * recordType. A field with no map name contributes the localized "UNNAMED" text, and the
     * fields of nested records are not included.
     */
    public static String[] getMapNamesForRecordType(String recordType)
    {
		 ArrayList tempList = new ArrayList();

		 Tree tree = InboundController.getCurrentTree();
		 TreeItem[] childrenItems = tree.getItems();
		 TreeItem item;
		 TreeItem recordTreeItemFound = null;

		 // First find the record in the tree
		 for (int i = 0; i < childrenItems.length; i++) {
			 item = childrenItems[i];
			 if (item.getData() instanceof com.norsalor.bridgegate.Record)
			 {
				// The match is made against the item's displayed text, not against the Record
				// object. At top level only Record items are compared, and getTreeItemForRecord
				// continues the search through nested Record items only.
				if (item.getText().equals(recordType))
				{
					recordTreeItemFound = item;
					break;
				}
				else
				{
					recordTreeItemFound = getTreeItemForRecord(item, recordType);
					if (recordTreeItemFound != null)
					{
						break;
					}
				}
			 }
			 else
			 {
				 // For a non-record top-level item the search goes through
				 // recurseMapNamesForRecordType, which adds any names it finds straight into
				 // tempList. The loop then keeps going, so names can come both from there and from
				 // the code below if the type appears in more than one place.
				 recurseMapNamesForRecordType(item, recordType, tempList);
			 }
		 }

		 // When no top-level record branch matched, the list is returned holding only what the
		 // non-record branches contributed, which is empty if the type was found nowhere.
		 if (recordTreeItemFound != null)
		 {
			childrenItems = recordTreeItemFound.getItems();
		 }
		 else
		 {
			// Stop processing because the given recordType was not found.
			return (String[]) tempList.toArray(new String[0]);
		 }

		 Field thisField;

		 for (int i = 0; i < childrenItems.length; i++) {
			 item = childrenItems[i];
			 if (item.getData() instanceof Field)
			 {
				thisField = (Field) item.getData();
				tempList.add((thisField.getMapName() != null) ? thisField.getMapName() : LocalizedText.getLocalizedString("UNNAMED"));
			}

		 }

		 return (String[]) tempList.toArray(new String[0]);
	}

	/**
	 * Runs the same search as getMapNamesForRecordType, starting from parentItem. Within one call
	 * it stops at the first matching record branch and appends that record's direct Field map
	 * names to tempList, while non-record children are searched recursively and append their own
	 * results.
	 */
	private static void recurseMapNamesForRecordType(TreeItem parentItem, String recordType, ArrayList tempList)
	{
		TreeItem[] childrenItems = parentItem.getItems();
		TreeItem item;
		TreeItem recordTreeItemFound = null;

		for (int i = 0; i < childrenItems.length; i++) {
			 item = childrenItems[i];

			 if (item.getData() instanceof com.norsalor.bridgegate.Record)
			 {
				if (item.getText().equals(recordType))
				{
					recordTreeItemFound = item;
					break;
				}
				else
				{
					recordTreeItemFound = getTreeItemForRecord(item, recordType);
					if (recordTreeItemFound != null)
					{
						break;
					}
				}
			 }
			 else
			 {
				 recurseMapNamesForRecordType(item, recordType, tempList);
			 }
		 }

		 if (recordTreeItemFound != null)
		 {
			childrenItems = recordTreeItemFound.getItems();
		 }
		 else
		 {
			// Stop processing because the given recordType was not found.
			return;
		 }

		 Field thisField;

		 for (int i = 0; i < childrenItems.length; i++) {
			 item = childrenItems[i];
			 if (item.getData() instanceof Field)
			 {
				thisField = (Field) item.getData();
				tempList.add((thisField.getMapName() != null) ? thisField.getMapName() : LocalizedText.getLocalizedString("UNNAMED"));
			}
		 }
	}

	/**
	 * Depth-first search below parentItem for a Record item whose text equals recordType. It
	 * returns the first match in tree order or null, and never descends through items that are not
	 * Records.
	 */
	private static TreeItem getTreeItemForRecord(TreeItem parentItem, String recordType)
	{
		TreeItem[] childrenItems = parentItem.getItems();
		TreeItem item;

		for (int i = 0; i < childrenItems.length; i++) {
			 item = childrenItems[i];

			 if (item.getData() instanceof com.norsalor.bridgegate.Record)
			 {
				if (item.getText().equals(recordType))
				{
					return item;
				}
				else
				{
					TreeItem tempItem = getTreeItemForRecord(item, recordType);
					if (tempItem != null)
					{
						return tempItem;
					}
				}
			 }
		 }

		 return null;
	}

    /**
     * True only when VALIDATE_DATA is present and its string form is exactly "TRUE"; false when no
     * template is selected.
     */
    public static boolean isEnableRuleBasedProcessing () {

        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return false;

		Map templateHeader = itMaint.getTemplateHeader();

		boolean retVal = ((templateHeader.get("VALIDATE_DATA") != null) && (templateHeader.get("VALIDATE_DATA").toString().equals("TRUE")));

		return retVal;
    }

	/**
	 * Returns the data object of the first selected item in the current tree, or null when nothing
	 * is selected. With a multiple selection only items[0] counts.
	 */
	public static Object getSelectedItem()
    {
        Tree tree = InboundController.getCurrentTree();
        TreeItem [] items = tree.getSelection();
        if (items.length > 0)
		{
            TreeItem item = items[0];
            return item.getData();
        }

        return null;
    }

	public static TreeItem getSelectedTreeItem()
    {
        Tree tree = InboundController.getCurrentTree();
        TreeItem [] items = tree.getSelection();
        if (items.length > 0)
		{
            TreeItem item = items[0];
            return item;
        }

        return null;
    }

	/**
	 * Returns the name of the Record that owns the first selected item. The result is "NONE" when
	 * nothing is selected, when the item is at top level, or when its parent holds something other
	 * than a Record.
	 */
	public static String getRecordParentString()
	{
		String retVal = "NONE";
		 Tree tree = InboundController.getCurrentTree();
	        TreeItem [] items = tree.getSelection();
	        if (items.length > 0)
	        {
	            TreeItem item = items [0];
	            TreeItem parentItem = item.getParentItem();
	            if (parentItem != null)
	            {
	                if (parentItem.getData() instanceof com.norsalor.bridgegate.Record)
	                {
	                    com.norsalor.bridgegate.Record parentRecord = (com.norsalor.bridgegate.Record) parentItem.getData();
	                    retVal = parentRecord.getName();
	                }
	        }
		}

		return retVal;
	}

	/**
	 * Like getRecordParentString, but puts the parent's own simple parent string first, joined by
	 * the U+001E separator that the lineage helpers also use. For a parent record "Order" whose
	 * simple parent string is "NONE", the result is "NONE", the separator, then "Order".
	 */
	public static String getRecordParentStringFromLineage()
	{
		String retVal = "NONE";
		 Tree tree = InboundController.getCurrentTree();
	    TreeItem [] items = tree.getSelection();
	    if (items.length > 0)
	    {
	        TreeItem item = items [0];
	        TreeItem parentItem = item.getParentItem();
	        if (parentItem != null)
	        {
				if (parentItem.getData() instanceof com.norsalor.bridgegate.Record)
				{
					com.norsalor.bridgegate.Record parentRecord = (com.norsalor.bridgegate.Record) parentItem.getData();
					retVal = parentRecord.getParentStringSimple() + '\u001e' + parentRecord.getName();
				}
        }
	}

		return retVal;
	}

	public static void setDataType(String dataType)
    {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
        if (itMaint == null) return;
        itMaint.setFileType(dataType);
    }

	public static void setDataTypeVersion(String dataTypeVersion)
    {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
        itMaint.setFileTypeVersion(dataTypeVersion);
    }

	public static void setPredefinedDataConnection (String connection) {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
        if (itMaint == null) return;

		Map templateHeader = itMaint.getTemplateHeader();
		templateHeader.put("PREDEFINED_CONNECTION", connection);
    }

	public static void setXLSSheetName (String sheetName) {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
        if (itMaint == null) return;

		Map templateHeader = itMaint.getTemplateHeader();
		templateHeader.put("SHEET_NAME", sheetName);
    }

	public static void setGroupByRecordType (String recordType) {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
        if (itMaint == null) return;

		Map templateHeader = itMaint.getTemplateHeader();
		templateHeader.put("GROUP_RECORD_TYPE", recordType);
    }

	public static void setGroupByMapName (String mapName) {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
        if (itMaint == null) return;

		Map templateHeader = itMaint.getTemplateHeader();
		templateHeader.put("GROUP_MAPNAME", mapName);
    }

	/**
	 * Stores "TRUE" or "FALSE" under SORT_DB_COLUMNS. getSortDBColumns treats an absent key as
	 * true, so only an explicit false turns sorting off.
	 */
	public static void setSortDBColumns (boolean sort) {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
        if (itMaint == null) return;

		Map templateHeader = itMaint.getTemplateHeader();
		if (sort) {
			templateHeader.put("SORT_DB_COLUMNS", "TRUE");
		} else {
			templateHeader.put("SORT_DB_COLUMNS", "FALSE");
		}
    }

	/**
	 * Defaults to true both with no template and with no SORT_DB_COLUMNS key; once the key exists,
	 * only "TRUE" reads as true.
	 */
	public static boolean getSortDBColumns() {
        InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return true;

		Map templateHeader = itMaint.getTemplateHeader();
		if (templateHeader.get("SORT_DB_COLUMNS") == null) return true;
		return "TRUE".equals(templateHeader.get("SORT_DB_COLUMNS"));
    }

    /**
     * Entry point for renaming a record. It refuses the rename only for a top-level record (parent
     * string "NONE") while the second tab of the inbound sash is selected, and only if the new
     * name matches the localized header or trailer tab name. Otherwise all the work is done by
     * updateRecord.
     */
    public static void setRecordName(TreeItem recordTreeItem, String recordName, com.norsalor.bridgegate.Record record, String parentString, TreeItem item)
	{
		if ("NONE".equals(parentString))
		{
			ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
			InboundSash inboundSash = (InboundSash)currentSash;
			TabFolder tabFolder = inboundSash.tabFolder;
			int i = tabFolder.getSelectionIndex();

			// Tab index 1 is the only case checked. Both sides are lowercased, so if the localized
			// tab text is "Header", then "HEADER" and "header" are rejected as well.
			if (i == 1)	{
				if (recordName.toLowerCase().equals(LocalizedText.getLocalizedString("TAB_HEADER").toLowerCase()) ||
					recordName.toLowerCase().equals(LocalizedText.getLocalizedString("TAB_TRAILER").toLowerCase())) {
					MessageBox box = new MessageBox((Shell)Session.getAttribute("SHELL"), SWT.ICON_INFORMATION | SWT.OK);
					box.setMessage(LocalizedText.getLocalizedString("RECORD_NAME_CANNOT_BE_HEADER_OR_TRAILER"));
					box.setText(LocalizedText.getLocalizedString("BOX_ALERT"));

					// The message box is informational only; returning here leaves the record, its
					// conditions and the tree item text unchanged.
					box.open();
					return;
				}
			}
		}

		updateRecord(recordTreeItem, recordName, record, item);
	}

    /**
     * Applies a rename to everything that refers to the record by name. oldName must be read
     * before anything changes, because the header and trailer fix-up, the save cache entry and the
     * root record check all compare against it; record.setName is left to the very end.
     */
    private static void updateRecord(TreeItem recordTreeItem, String recordName, com.norsalor.bridgegate.Record record, TreeItem item)
	{
		String oldName = record.getName();

		ArrayList conditions = record.getRecordMappingsForGUI();

		// Update conditions
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
        // With no template the method returns before any object has been touched, so no partial
        // rename is left behind in that case.
        if (itMaint == null) return;

		// Each of the record's own mapping conditions gets the new record type, as does each
		// condition one level down in its inner list. Conditions nested deeper than that are not
		// visited here.
		for (int i=0; i < conditions.size(); ++i)
		{
			Condition c1 = (Condition) conditions.get(i);
			c1.setRecordType(recordName);

			// Do inner list
			if (!c1.getConditionList().isEmpty()) {
				Condition innerCond;
				Iterator iter = c1.getConditionList().iterator();
				while (iter.hasNext()) {
					innerCond = (Condition)iter.next();
					innerCond.setRecordType(recordName);
				}
			}
		}

		Field childField;
		com.norsalor.bridgegate.Record childRecord;
		TreeItem child;
		String parentString;

		// Now update children
		TreeItem [] children = recordTreeItem.getItems();
		// Only direct children are handled in this loop. Child records get the new parent name and
		// new parent strings on their mapping conditions; fields get the new record type and the
		// renamed record's own parent.
		for (int i=0; i < children.length; ++i)
		{
			child = children[i];

			// Field groups are Records too, but they are kept out of this branch.
			if ((child.getData() instanceof com.norsalor.bridgegate.Record) && (!(child.getData() instanceof com.norsalor.bridgegate.FieldGroup)))
			{
				childRecord = (com.norsalor.bridgegate.Record) child.getData();
				childRecord.setParent(recordName);

				// Normal Conditions
				ArrayList childConds = childRecord.getRecordMappingsForGUI();

				// In full-parent mode the string is the lineage above the renamed record followed
				// by the new name. For a top-level record renamed to "ORD", getGrandParent returns
				// "NONE", giving "NONE", the separator, then "ORD". Otherwise it is just "ORD".
				parentString =
					((InboundController.isUsingFullParentInRecordMappingConditions() 
							?
							(getGrandParent(child) + "\u001e" + recordName) 
							: 
							recordName));

				for (int j=0; j<childConds.size(); ++j)
				{
					Condition c = (Condition)childConds.get(j);
					updateRecordMappingCondition(c, child, parentString);
				}

				// A full parent string holds every ancestor name, so in that mode all deeper
				// descendant records need new strings too. The child's own text extends the path
				// by one level; for child "LINE" that gives NONE, ORD and LINE joined by the
				// separator.
				if (InboundController.isUsingFullParentInRecordMappingConditions()) {
					updateChildRecordMappingConditions(child, parentString + "\u001e" + child.getText());
				}
			}
			else
			{
				if (child.getData() instanceof Field)
				{
					childField = (Field) child.getData();
					childField.setRecordType(recordName);
					childField.setParent(record.getParent());
				}
			}
		}

		// The template header stores the header and trailer record types by name, so each is moved
		// to the new name only when it pointed at the old one.
		if ((oldName != null) && (!oldName.equals(recordName)))
		{
			// Re-create references to header/trailer
			Map templateHeader = itMaint.getTemplateHeader();
			String header = (String)templateHeader.get("HEADER_RECORD_TYPE");
			String trailer = (String)templateHeader.get("TRAILER_RECORD_TYPE");

			if (oldName.equals(header))
			{
				templateHeader.put("HEADER_RECORD_TYPE", recordName);
			}

			if (oldName.equals(trailer))
			{
				templateHeader.put("TRAILER_RECORD_TYPE", recordName);
			}
		}


		// A real rename (old name known and different) is logged in the session save cache under
		// MAPPING_CHANGES, which is created on first use. This keeps the rename as a pending
		// change of the selected template.
		if ((oldName != null) && (!oldName.equals(recordName)))
		{
			// add change to offline changes
			HashMap saveCache = Session.saveCache;
            MappingChanges mc = (MappingChanges) saveCache.get("MAPPING_CHANGES");
            if (mc == null)
            {
               mc = new MappingChanges();
               saveCache.put("MAPPING_CHANGES", mc);
            }

			InboundTemplateChanges itc = mc.addInboundTemplate((InboundTemplateMaintenance) Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE"));
			itc.addRecordNameChange(oldName, recordName);
		}

		// For database templates the root record type is also stored by name. It is compared
		// against oldName and moved to the new name when they match.
		if (InboundController.isDatabase() && isRootRecordType(oldName)) {
			setRootRecordType(recordName);
		}

		// The name is set last, and the text of item is then refreshed from record.toString(),
		// keeping the tree label in step with the model. item is passed separately from
		// recordTreeItem, whose children were updated above.
		record.setName(recordName);
		item.setText(record.toString());
    }

	/**
	 * Recursive walk below recordTreeItem. Every Record child, field groups included because only
	 * the Record type is checked, gets parentName on all its mapping conditions, and that child's
	 * own children get parentName extended by the child's text.
	 */
	private static void updateChildRecordMappingConditions(TreeItem recordTreeItem, String parentName) {
		for (TreeItem child : recordTreeItem.getItems()) {
				if (child.getData() instanceof com.norsalor.bridgegate.Record) {
						com.norsalor.bridgegate.Record rec = (com.norsalor.bridgegate.Record)child.getData();
						List<Condition> conditions = rec.getRecordMappingsForGUI();
						for (Condition condtion : conditions) {
								updateRecordMappingCondition(condtion, child, parentName);
						}

						updateChildRecordMappingConditions(child, parentName + "\u001e" + child.getText());
				}
		}
	}

	/**
	 * Sets the parent string on the condition. For EDI templates only, the nested conditions get
	 * the same string recursively, at any depth.
	 */
	private static void updateRecordMappingCondition(Condition condition, TreeItem recordTreeItem, String parentName) {
		condition.setParentString(parentName);

		final boolean isEDI = InboundController.isEDI();

		if (isEDI && 
			condition.getConditionList() != null && 
			condition.getConditionList().size() > 0) {
			for (Condition childCondition : condition.getConditionList())
			{
				updateRecordMappingCondition(childCondition, recordTreeItem, parentName);
			}
		}
	}

    /**
     * Returns the lineage of the item's grandparent when its parent is a Record, and "NONE" when
     * the item is at top level or its parent is not a Record. A null item is rejected with
     * IllegalArgumentException.
     */
    private static String getGrandParent(TreeItem item)
    {
        String grandParent = null;
        if (item == null)
        {
            // can't get grandparent
            throw new IllegalArgumentException("Cannot get grandparent of null item");
        }
        TreeItem parentItem = item.getParentItem();
        if (parentItem != null)
        {
            if (parentItem.getData() instanceof com.norsalor.bridgegate.Record)
            {
                // find the grandParent
                TreeItem grandParentItem = parentItem.getParentItem();
                grandParent = getLineage(grandParentItem);
            }
            else
            {
                grandParent = "NONE";
            }
        }
        else
        {
            grandParent = "NONE";
        }

        return grandParent;
    }

    private static String getLineage(TreeItem childRecord)
    {
        return getLineageStringBuilder(childRecord).toString();
    }

    /**
     * Builds the path root-first by recursing to the parent before appending. For record A holding
     * record B, B yields "NONE", A and B joined by the U+001E separator. A null item or a
     * non-Record item ends the chain as "NONE", so ancestors above a non-record node are left out.
     */
    private static StringBuilder getLineageStringBuilder(TreeItem childRecord)
    {
        StringBuilder parentString = null;
        if (childRecord == null)
        {
            parentString = new StringBuilder("NONE");
        }
        else if (!(childRecord.getData() instanceof com.norsalor.bridgegate.Record))
        {
            parentString = new StringBuilder("NONE");
        }
        else
        {
            parentString = getLineageStringBuilder(childRecord.getParentItem()).append("\u001e").append(childRecord.getText());
        }

        return parentString;
    }

	/**
	 * Compares recordType with the ROOT_RECORD_TYPE header value. It returns false when no
	 * template is selected, when recordType is null or when the key is absent.
	 */
	public static boolean isRootRecordType (String recordType) {
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null || recordType == null)
		{
			return false;
		}
		return recordType.equals(itMaint.getTemplateHeader().get("ROOT_RECORD_TYPE"));
	}

	public static void setRootRecordType (String recordType) {
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return;
		itMaint.getTemplateHeader().put("ROOT_RECORD_TYPE", recordType);
	}

	/**
	 * Stored as "TRUE" or "FALSE" under USE_NAMESPACE, which getUseNamespace reads back.
	 */
	public static void setUseNamespace(boolean useNamespace)
	{
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return;
		Map templateHeader = itMaint.getTemplateHeader();
		if (useNamespace)
		{
			templateHeader.put("USE_NAMESPACE", "TRUE");
		}
		else
		{
			templateHeader.put("USE_NAMESPACE", "FALSE");
		}
	}


	public static void setValidationType(String type)
	{
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return;
		Map templateHeader = itMaint.getTemplateHeader();
		templateHeader.put("VALIDATION_TYPE", type);
	}

	public static void setFilePath(String path)
	{
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return;
		Map templateHeader = itMaint.getTemplateHeader();
		templateHeader.put("FILE_PATH", path);
	}

	public static String getCurValidationType()
	{
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
        if (itMaint == null) return "";
        Map templateHeader = itMaint.getTemplateHeader();
        String type = (String)templateHeader.get("VALIDATION_TYPE");
        if (type == null) type = "";
        return type;
	}

	public static String getCurFilePath()
	{
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
        if (itMaint == null) return "";
        Map templateHeader = itMaint.getTemplateHeader();
        String path = (String)templateHeader.get("FILE_PATH");
        if (path == null) path = "";
        return path;
	}

	/**
	 * Any value other than null or exactly "FALSE" reads as true, so an unexpected stored string
	 * turns namespaces on.
	 */
	public static boolean getUseNamespace()
	{
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return false;
		Map templateHeader = itMaint.getTemplateHeader();
		String namespace = (String)templateHeader.get("USE_NAMESPACE");
		if (namespace == null || namespace.equals("FALSE"))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

    public static void setNotesContent(String notes)
	{
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return;
		Map templateHeader = itMaint.getTemplateHeader();
		templateHeader.put("NOTES", notes);
	}

	/**
	 * Returns "" both when no template is selected and when no notes are stored.
	 */
	public static String getNotesContent()
	{
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return "";
		Map templateHeader = itMaint.getTemplateHeader();
		String notes = (String)templateHeader.get("NOTES");
		if (notes == null) return "";
		return notes;
	}

	/**
	 * Quote stripping is on by default: the result is true with no template, and true for any
	 * UNCSV value except exactly "FALSE", including an absent key.
	 */
	public static boolean isStripQuotes()
	{
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return true;
		return !"FALSE".equals(itMaint.getTemplateHeader().get("UNCSV"));
	}

	public static void setIsStripQuotes(boolean stripQuotes)
	{
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return;
		itMaint.getTemplateHeader().put("UNCSV", (stripQuotes ? "TRUE" : "FALSE"));
	}

	/**
	 * Same rule as isStripQuotes, applied to TRIMDATA: only an explicit "FALSE" turns trimming
	 * off.
	 */
	public static boolean isTrimAll()
	{
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return true;
		return !"FALSE".equals(itMaint.getTemplateHeader().get("TRIMDATA"));
	}

	/**
	 * Opposite default to its neighbours when a template exists: URL decoding is on only when
	 * URLDECODE is exactly "TRUE", so an absent key means off. With no template it still returns
	 * true.
	 */
	public static boolean isURLDecodeAll() {
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return true;
		return "TRUE".equals(itMaint.getTemplateHeader().get("URLDECODE"));
	}

	/**
	 * Same rule as isTrimAll, applied to UNESCAPE_DATA: on unless the value is exactly "FALSE".
	 */
	public static boolean isUnescapeData() {
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return true;
		return !"FALSE".equals(itMaint.getTemplateHeader().get("UNESCAPE_DATA"));
	}

	public static void setIsTrimAll(boolean trimAll)
	{
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return;
		itMaint.getTemplateHeader().put("TRIMDATA", (trimAll ? "TRUE" : "FALSE"));
	}

	public static void setURLDecodeAll(boolean urlDecode)
	{
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return;
		itMaint.getTemplateHeader().put("URLDECODE", (urlDecode ? "TRUE" : "FALSE"));
	}

	public static void setISUnescapeData(boolean unescapeData)
	{
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return;
		itMaint.getTemplateHeader().put("UNESCAPE_DATA", (unescapeData ? "TRUE" : "FALSE"));
	}
	
	/**
	 * For display, a non-blank stored name such as "Orders" becomes "<Orders>". A blank name is
	 * returned unchanged, and an absent one comes back as "".
	 */
	public static String getXMLOverrideRootElementName()
	{
		String rootElement = getOverrideRootElementName();

		// Wrap the stored name in angle brackets for display
		if (!rootElement.trim().isEmpty())
		{
			rootElement = "<" + rootElement + ">";
		}

		return rootElement;
	}
	
	/**
	 * Reads OVERRIDE_ROOT_ELEMENT in the bracket-free form that setOverrideRootElementName stores.
	 */
	public static String getOverrideRootElementName()
	{
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return "";
		String rootElement = (String)itMaint.getTemplateHeader().get("OVERRIDE_ROOT_ELEMENT");

		// Note we just return empty string if null
        return GeneralUtil.getOrElse(rootElement, "");
	}

	/**
	 * A null or blank argument removes the key. Otherwise every '<' and '>' is stripped, so
	 * "<Orders>" is stored as "Orders" and getXMLOverrideRootElementName can add a single pair
	 * back. Inner and surrounding whitespace of a non-blank name is kept.
	 */
	public static void setOverrideRootElementName(String rootElementName)
	{
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) return;

		if (rootElementName == null || rootElementName.trim().length() <= 0)
		{
			itMaint.getTemplateHeader().remove("OVERRIDE_ROOT_ELEMENT");
		}
		else 
        {
			// replaceAll takes a regular expression, but '<' and '>' have no special meaning
			// there, so each one is matched literally.
			rootElementName = rootElementName.replaceAll("<", "");
			rootElementName = rootElementName.replaceAll(">", "");
			itMaint.getTemplateHeader().put("OVERRIDE_ROOT_ELEMENT", rootElementName);
		}
	}

    /**
     * Array form of getInboundRecords, with the same leading "" entry.
     */
    public static String[] getInboundRecordsAsArray() {
        List<String> records = getInboundRecords();
        return records.toArray(new String[records.size()]);
    }

    /**
     * Starts with "" as the empty combo choice, then lists every item in the current tree that
     * shows the record or element icon, in depth-first order.
     */
    public static List<String> getInboundRecords() {
        Tree tree = InboundController.getCurrentTree();
        List<String> records = Lists.newArrayList( "" );
        records.addAll( getInboundRecordsRecurse( tree.getItems() ) );
        return records;
    }

    private static List<String> getInboundRecordsRecurse( final org.eclipse.swt.widgets.TreeItem[]children ) {
        List<String> records = Lists.newArrayList();
        for ( org.eclipse.swt.widgets.TreeItem child : children ) {
            // Items are classified by their icon, not by their data object. Children are always
            // searched, so a record under a non-record node is still listed.
            if ( child.getImage().equals( ImageManager.imgRecord16 ) || child.getImage().equals( ImageManager.imgElement16 ) ) {
                records.add( child.getText() );
            }
            records.addAll( getInboundRecordsRecurse( child.getItems() ) );
        }
        return records;
    }

    /**
     * Lists "" and then the items shown with the element icon. Every top-level item is searched,
     * but below that only element items are descended into, so an element beneath a non-element
     * item below the top level is not found.
     */
    public static String[] getInboundElementsForCombo()
    {
        ArrayList elemNames = new ArrayList();
        elemNames.add("");

        Tree tree = InboundController.getCurrentTree();
        TreeItem [] childrenItems = tree.getItems();

        TreeItem item = null;

        for (int i = 0; i < childrenItems.length; i++)
        {
            item = childrenItems[i];
            if (item.getImage().equals(ImageManager.imgElement16))
            {
                elemNames.add(item.getText());

                if (item.getItemCount() > 0)
                {
                    getInboundElementsForComboRecurse(item, elemNames);
                }
            }
            else
            {
                 getInboundElementsForComboRecurse(item, elemNames);
            }
        }

        return (String[]) elemNames.toArray(new String[0]);
    }

    private static void getInboundElementsForComboRecurse(TreeItem parentItem, ArrayList elemNames)
    {
         TreeItem [] childrenItems = parentItem.getItems();

         TreeItem item = null;


         for (int i = 0; i < childrenItems.length; i++)
         {

            item = childrenItems[i];

            if (item.getImage().equals(ImageManager.imgElement16))
            {
                elemNames.add(item.getText());
                if (item.getItemCount() > 0)
                {
                    getInboundElementsForComboRecurse(item, elemNames);
                }
            }
        }
    }

    /**
     * Collects the Record objects of the header, body and trailer trees, in that order, walking
     * each tree depth-first with parents before children. Unlike the combo builders it returns the
     * objects rather than their names and adds no blank entry.
     */
    public static ArrayList getInboundRecordTypes()
    {
        ArrayList retVal = new ArrayList();

        Tree headerTree = InboundController.getHeaderTree();
        TreeItem [] childrenItems = headerTree.getItems();
        TreeItem item = null;
        com.norsalor.bridgegate.Record thisRec;

        for (int i = 0; i < childrenItems.length; i++) {
            item = childrenItems[i];
            if (item.getData() instanceof com.norsalor.bridgegate.Record) {
                thisRec = (com.norsalor.bridgegate.Record) item.getData();
                    retVal.add(thisRec);
                    getInboundRecordTypesRecurse(item, retVal);
            } else {
                    getInboundRecordTypesRecurse(item, retVal);
            }
        }

        // Body
        Tree bodyTree = InboundController.getBodyTree();
        childrenItems = bodyTree.getItems();
        for (int i = 0; i < childrenItems.length; i++) {
            item = childrenItems[i];
            if (item.getData() instanceof com.norsalor.bridgegate.Record) {
                thisRec = (com.norsalor.bridgegate.Record) item.getData();
                    retVal.add(thisRec);
                    getInboundRecordTypesRecurse(item, retVal);
            } else {
                    getInboundRecordTypesRecurse(item, retVal);
            }
        }

        // Trailer
        Tree trailerTree = InboundController.getTrailerTree();
        childrenItems = trailerTree.getItems();
        for (int i = 0; i < childrenItems.length; i++) {
            item = childrenItems[i];
            if (item.getData() instanceof com.norsalor.bridgegate.Record) {
                thisRec = (com.norsalor.bridgegate.Record) item.getData();
                    retVal.add(thisRec);
                    getInboundRecordTypesRecurse(item, retVal);
            } else {
                    getInboundRecordTypesRecurse(item, retVal);
            }
        }

        return retVal;
    }

    /**
     * Recursive step of getInboundRecordTypes. It appends each Record child to retVal and descends
     * into every child, record or not.
     */
    private static void getInboundRecordTypesRecurse(TreeItem parentItem, ArrayList retVal)
    {
        TreeItem [] childrenItems = parentItem.getItems();
        TreeItem item = null;
        com.norsalor.bridgegate.Record thisRec;

        for (int i = 0; i < childrenItems.length; i++) {
            item = childrenItems[i];
            if (item.getData() instanceof com.norsalor.bridgegate.Record) {
                thisRec = (com.norsalor.bridgegate.Record) item.getData();
                retVal.add(thisRec);
					 getInboundRecordTypesRecurse(item, retVal);
            } else {
					 getInboundRecordTypesRecurse(item, retVal);
            }
        }
    }

    /**
     * Works on a clone of the names list. With no record types the combo holds only the localized
     * EMPTY_COMBO text; otherwise the localized SELECT text is put first.
     */
    public static String[] getRecordTypeComboValues(String type, InboundTemplateMaintenance itMaint)
    {
		  ArrayList recList = (ArrayList) getLocalizedRecordTypeNames(type, itMaint).clone();

        if (recList.isEmpty()) {
            recList.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
        } else if (recList.size() >= 1) {
            recList.add(0,LocalizedText.getLocalizedString("SELECT"));
        }
		  return (String[]) recList.toArray(new String[0]);
	}

    /**
     * Builds the names and, as a side effect, replaces COMBINED_RECORDS in the session with a new
     * Record. The template's body records are added to it only when type is "ALL", so for any
     * other type both the returned list and the stored record are empty.
     * getAttributeNamesForRecordType later resolves names against that stored record.
     */
    private static ArrayList getLocalizedRecordTypeNames(String type, InboundTemplateMaintenance itMaint)
    {
        boolean isInboundXML = InboundController.isXML();

        ArrayList retVal = new ArrayList();

        ArrayList children = new ArrayList();

        com.norsalor.bridgegate.Record bodyRecords = getInboundRecords(itMaint) ;

        com.norsalor.bridgegate.Record combinedRecords = new com.norsalor.bridgegate.Record();
        Session.setAttribute( "COMBINED_RECORDS", combinedRecords );

        if (type.equals("ALL")) {
            combinedRecords.getRecordList().addAll(bodyRecords.getRecordList());
        }


        com.norsalor.bridgegate.Record record = null;
        String recordType;

        for (int i = 0; i < combinedRecords.getRecordList().size(); i++)
        {
            record = combinedRecords.getRecordList().get(i);
            recordType = Utils.getLocalizedRecordType(record.getRecordType());
            String parent = record.getParent();

            // For XML templates, a record with a known parent other than "NONE" is listed as
            // parent/type, such as "Order/Line"; getAttributeNamesForRecordType spots the slash
            // and passes that on to getRecordByType. A null parent, or a non-XML template, gives
            // the bare localized type.
            if (isInboundXML && parent != null)
            {
                if ("NONE".equals(parent))
                {
                    retVal.add(recordType);
                }
                else
                {
                    retVal.add(parent + "/" + recordType);
                }
            }
            else
            {
                retVal.add(recordType);
            }

            if (record.getRecordList().size() > 0)
            {
                getLocalizedRecordTypeNamesRecurse(record, retVal, isInboundXML);
            }
        }

        return retVal;
    }

    /**
     * Recursive step of getLocalizedRecordTypeNames with the same naming rule, appending each
     * nested record and then its own children in depth-first order.
     */
    private static void getLocalizedRecordTypeNamesRecurse( final com.norsalor.bridgegate.Record thisRecord, final List retVal, final boolean isInboundXML )
    {
        com.norsalor.bridgegate.Record record = null;
        String type;
        for (int i = 0; i < thisRecord.getRecordList().size(); i++)
        {
            record = thisRecord.getRecordList().get(i);
            type = Utils.getLocalizedRecordType(record.getRecordType());

            String parent = record.getParent();

            if (isInboundXML && parent != null)
            {
                if ("NONE".equals(parent))
                {
                    retVal.add(type);
                }
                else
                {
                    retVal.add(parent + "/" + type);
                }
            }
            else
            {
                retVal.add(type);
            }

            if (record.getRecordList().size() > 0)
            {
                getLocalizedRecordTypeNamesRecurse(record, retVal, isInboundXML);
            }
        }
    }

    /**
     * Returns a new Record whose list holds the same record objects as the template's temp body.
     * Adding to or removing from the returned list leaves the template's list alone, while changes
     * made to the records themselves are shared. A missing temp body is first created empty and
     * stored on the template.
     */
    public static com.norsalor.bridgegate.Record getInboundRecords( InboundTemplateMaintenance itMaint )
   {
      com.norsalor.bridgegate.Record bodyRecords = new com.norsalor.bridgegate.Record();
      Map templateHeader = itMaint.getTemplateHeader();

      String header = ( String ) templateHeader.get( "HEADER_RECORD_TYPE" );
      String trailer = ( String ) templateHeader.get( "TRAILER_RECORD_TYPE" );

      com.norsalor.bridgegate.Record records = itMaint.getTempBody();

      if ( records == null )
      {
         records = new com.norsalor.bridgegate.Record();
         itMaint.setTempBody( records );
      }

      com.norsalor.bridgegate.Record record;
      for ( int j = 0; j < records.getRecordList().size(); j++ )
      {
         record = records.getRecordList().get( j );
         bodyRecords.getRecordList().add( record );
      }
		return bodyRecords;
	}

	/**
	 * Resolves a name produced by getLocalizedRecordTypeNames against the COMBINED_RECORDS record
	 * in the session, and lists the names of that record's fields in getFieldListSorted order. An
	 * empty name, or no combined record in the session, gives an empty list.
	 */
	public static ArrayList getAttributeNamesForRecordType (String recordType) {
		ArrayList retVal = new ArrayList();

		if ("".equals(recordType))
		{
			return retVal;
		}

		com.norsalor.bridgegate.Record combinedRecords = (com.norsalor.bridgegate.Record) Session.getAttribute("COMBINED_RECORDS");
		if (combinedRecords == null) {
			System.out.println("<DataProvider> ERROR: combinedRecords could not be found");
			return retVal;
		}

		boolean splitRecordType = recordType.contains("/");

		com.norsalor.bridgegate.Record record = combinedRecords.getRecordByType(recordType, splitRecordType);
		System.out.println("recordType: " + recordType);
		if (record != null) {
			ArrayList sorted = null;
			Field fld = null;

			// When OutboundController reports an inbound XML dependency, only attribute fields
			// count, and their attribute names are listed; otherwise every field contributes its
			// map name.
			if (OutboundController.isInboundDependencyXML()) {
				sorted = record.getFieldListSorted();
				for (int i=0; i<sorted.size(); ++i) {
					fld = (Field) sorted.get(i);
					if (fld.isAttribute()) {
						retVal.add(fld.getAttribName());
					}
				}
			} else {
				sorted = record.getFieldListSorted();
				for (int i=0; i<sorted.size(); ++i) {
					fld = (Field) sorted.get(i);
					retVal.add(fld.getMapName());
				}
			}
		}

		// Remove all null values
		for (Iterator iterator = retVal.iterator(); iterator.hasNext(); )
		{
			// Fields without a map name or attribute name add null above, and those entries are
			// dropped here so the combo holds only real names.
			String name = (String) iterator.next();
			if (name == null)
			{
				iterator.remove();
			}
		}

		return retVal;
	}

    /**
     * Builds version labels from the reference list for the current data type. HL7 and EDI
     * versions are shown as the localized LBL_DATATYPE_VERSION_ text for each version, and other
     * data types contribute nothing from the loop.
     */
    public static String[] getDataTypeVersionComboValues () {
        String[] results = null;
        try {
            String dataType = getDataType();
            String dtVersion;
			HL7Versions release;
			EDIRelease ediRelease;
            ArrayList<String> list = new ArrayList<String>();
            ArrayList releases = Utils.retrieveDataTypeVersions( dataType );

            for ( int i = 0; i < releases.size(); i++ )
            {
                if ( "HL7".equals( dataType ) )
                {
                    release = ( HL7Versions ) releases.get( i );
                    dtVersion = LocalizedText.getLocalizedString( "LBL_DATATYPE_VERSION_" + release.getHl7Version(), Locale.getDefault(), false );
                    list.add( dtVersion );
                } else if ( "EDI".equals( dataType ) ) {
                    ediRelease = ( EDIRelease ) releases.get( i );
                    dtVersion = LocalizedText.getLocalizedString( "LBL_DATATYPE_VERSION_" + ediRelease.getReleaseVersion(), Locale.getDefault(), false );
                    boolean addTheVersion = true;

                    // Outside the health edition reported by ClientController, the releases 4010A1
                    // and 5010H2 are left out of the list.
                    if ( !ClientController.isBridgeGateHealth() )
                    {
                        if ( "4010A1".equals( ediRelease.getReleaseVersion() ) || "5010H2".equals( ediRelease.getReleaseVersion() ) )
                        {
                            addTheVersion = false;
                        }
                    }

                    if ( addTheVersion ) list.add( dtVersion );
                }
            }

            // The template's current version is appended in raw form when neither it nor its
            // localized label is already listed, so a version that is absent from the reference
            // data still appears and can stay selected.
            if ((getDataTypeVersion() != null) &&
                    (!list.contains( getDataTypeVersion() )) &&
                    (!list.contains( LocalizedText.getLocalizedString( "LBL_DATATYPE_VERSION_" + getDataTypeVersion(), Locale.getDefault(), false ) )))
            {
                list.add( getDataTypeVersion() );
            }

            // An empty list, or any exception while building it, gives a one-entry array holding
            // the localized EMPTY_COMBO text, so the combo is never empty.
            if (list.isEmpty()) list.add( LocalizedText.getLocalizedString( "EMPTY_COMBO" ) );
            results = list.toArray( new String[list.size()] );

        } catch (Exception ex) {
            results = new String[1];
            results[0] = LocalizedText.getLocalizedString("EMPTY_COMBO") ;
        }
        return results;
    }

	/**
	 * Lists the segment codes for the template's HL7 version, with the localized SELECT text
	 * first. No segments, or any exception, yields a single "" entry instead.
	 */
	public static String[] getHL7SegmentIdComboValues ()
	{
		String[] results = null;
		try
		{
			String dataTypeVersion = getDataTypeVersion();
			String segment;
			ArrayList<String> list = new ArrayList<String>();
			ArrayList segments = Utils.retrieveHL7Segments(dataTypeVersion);
			HL7MsgStructIdSegments seg;

			// Populate array
			for (int i = 0; i < segments.size(); i++)
			{
				seg = (HL7MsgStructIdSegments)segments.get(i);
				segment = seg.getSegCode();
				list.add(segment);
			}

			if (list.isEmpty()) {
				list.add("");
			} else {
			    list.add(0, LocalizedText.getLocalizedString("SELECT"));
			}

			results = list.toArray(new String[list.size()]);
		}
		catch (Exception ex)
		{
			results = new String[1];
			results[0] = "";
		}
		return results;
	}

	/**
	 * Same shape as getHL7SegmentIdComboValues, applied to the HL7 data type codes for the
	 * template's version.
	 */
	public static String[] getHL7DataTypeComboValues ()
	{
		String[] results = null;
		try
		{
			String dataTypeVersion = getDataTypeVersion();
			String dt;
			ArrayList<String> list = new ArrayList<String>();
			List<HL7DataTypes> dts = Utils.retrieveHL7DataTypes(dataTypeVersion);
			HL7DataTypes dtVal;

			// Populate array
			for (int i = 0; i < dts.size(); i++)
			{
				dtVal = dts.get(i);
				dt = dtVal.getDataTypeCode();
				list.add(dt);
			}

			if (list.isEmpty()) {
				list.add("");
			} else {
			    list.add(0, LocalizedText.getLocalizedString("SELECT"));
			}

			results = list.toArray(new String[list.size()]);
		}
		catch (Exception ex)
		{
			results = new String[1];
			results[0] = "";
		}
		return results;
	}


	/**
	 * Returns, as text, how many countable items under the parent come before the selected item,
	 * the selected item included if it is countable. Fields always count, and FieldGroups count
	 * too for EDI and HL7 templates. Counting stops once the selected item has been seen, which
	 * gives its 1-based position when it is itself countable.
	 */
	public static String calculateFieldGroupNum(TreeItem selectedTreeItem)
	{
		int totalLength = 0;

		TreeItem parentNode = selectedTreeItem.getParentItem();
		if (parentNode != null)
		{

			TreeItem [] items = parentNode.getItems();
			TreeItem item = null;

			for (int i=0; i<items.length; ++i)
			{
				item = items[i];
				if (InboundController.isEDI() || InboundController.isHL7()) {
					if ((item.getData() instanceof com.norsalor.bridgegate.Field) || (item.getData() instanceof FieldGroup))
					{
							totalLength++;
					}
				} else {
					if (item.getData() instanceof com.norsalor.bridgegate.Field)
					{
						totalLength++;
					}
				}
				if (item == selectedTreeItem)
				{
					break;
				}
			 }
		 }

		// For EDI, a field directly under a record rather than under a field group is numbered one
		// lower. With items Field A, Field B and Field C and C selected, the count 3 becomes "2";
		// under a field group, or for other types, it stays "3".
		if (InboundController.isEDI() && !(selectedTreeItem.getParentItem().getData() instanceof com.norsalor.bridgegate.FieldGroup)) {
			return ( ("" + ( totalLength-1 ) ) );
		}
		 return ("" + totalLength);
	}

	/**
	 * Returns the EDI transaction sets that Utils supplies for the template's current version.
	 */
	public static String[] getTransSets()
	{
		return Utils.getEDITransSets(getDataTypeVersion());
	}

	/**
	 * Arrays.asList returns a fixed-size list backed by the array, so add and remove on the result
	 * throw UnsupportedOperationException.
	 */
	public static java.util.List<String> getTransSetsAsArrayList()
   {
		String[] transSets = getTransSets();

		return Arrays.asList( transSets );
	}

	/**
	 * False when no version is set; otherwise EDIUtils decides from the version string.
	 */
	public static boolean is5010related()
	{
		if (getDataTypeVersion() != null)
		{
			return EDIUtils.isSupport5010AndNewer(getDataTypeVersion());
		}

		return false;
	}

	/**
	 * Lists the HL7 message types for the template's version, with no SELECT entry. An empty
	 * result gives [""], while an exception leaves the initial empty array.
	 */
	public static String[] getMessageTypeComboValues ()
	{
		String[] results = new String[0];

		try
		{
			String dataTypeVersion = getDataTypeVersion();
			String messagType;
			ArrayList<String> list = new ArrayList<String>();
			ArrayList<HL7MessageTypes> mts = Utils.retrieveMessageTypes("HL7", dataTypeVersion);
			HL7MessageTypes mt;

			// Populate array
			for (int i = 0; i < mts.size(); i++)
			{
				mt = mts.get(i);
				messagType = mt.getMessageType();
				list.add(messagType);
			}

			if (list.isEmpty()) {
				list.add("");
			}

			results = list.toArray(new String[list.size()]);
		}
		catch (Exception ex)
		{

		}
		return results;
	}

	/**
	 * Returns null when no template is selected; getTriggerEventComboValues compares each message
	 * structure against this value.
	 */
	public static String getMessageType () {
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) {
		    return null;
		}

		String messageType = itMaint.getMessageType();
		return messageType;
	}

	public static void setMessageType (String messageType)
	{
		 InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		 itMaint.setMessageType(messageType);
	}

	/**
	 * Each HL7 message structure, such as "ADT_A01", is split on underscores. When the part before
	 * the first underscore equals the template's message type ("ADT"), the second part ("A01") is
	 * offered as a trigger event.
	 */
	public static String[] getTriggerEventComboValues ()
	{
		String[] results = new String[0];

		try
		{
			String dataTypeVersion = getDataTypeVersion();
			ArrayList<String> list = new ArrayList<String>();
			ArrayList<HL7MsgStructIds> msis = Utils.retrieveTriggerEvents("HL7", dataTypeVersion);
			String triggerEvent;
			HL7MsgStructIds ms;
			String typeStructure;
			String[] typeStructSplit;

			for (int i = 0; i < msis.size(); ++i)
			{
				ms = msis.get(i);

				typeStructure = ms.getMessageStructure();

				typeStructSplit = typeStructure.split("_");

				// Structures without an underscore split into one part and are skipped.
				if (typeStructSplit.length > 0 && typeStructSplit.length > 1)
				{
					// getMessageType is read from the session on each pass; a null message type
					// matches nothing, which leaves the list empty.
					if (typeStructSplit[0].equals(getMessageType()))
					{
						triggerEvent = typeStructSplit[1];
						if (triggerEvent != null && triggerEvent.length() > 0)
						{
							list.add(triggerEvent);
						}
					}
				}
			}

			// No match gives [""], while an exception leaves the initial empty array, so callers
			// may receive either shape.
			if (list.isEmpty()) {
				list.add("");
			}

			results = list.toArray(new String[list.size()]);
		}
		catch (Exception ex)
		{

		}
		return results;
	}

	/**
	 * Returns the stored trigger event, or null when no template is selected.
	 */
	public static String getTriggerEvent () {
		InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		if (itMaint == null) {
		    return null;
		}

		String messageType = itMaint.getTriggerEvent();
		return messageType;
	}

	/**
	 * Does nothing when no template is selected; otherwise stores the value as given, null
	 * included.
	 */
	public static void setTriggerEvent (String triggerEvent)
	{
		 InboundTemplateMaintenance itMaint = (InboundTemplateMaintenance)Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
		 if (itMaint != null)
		 {
			 itMaint.setTriggerEvent(triggerEvent);
		 }
	}
}
