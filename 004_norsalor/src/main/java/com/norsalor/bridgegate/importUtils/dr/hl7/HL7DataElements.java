/*
 * Holds the attributes of one HL7 data element as a mutable, serializable bean that callers fill
 * through setters and read back through getters. The length and table id are primitive ints, and
 * each has a companion flag that starts true, meaning absent. Calling the value setter clears that
 * flag, so a database-style null can be kept on a primitive. The element can also carry a list of
 * HL7DataStructureComponents and a hasChildren flag. Neither of those takes part in equals,
 * hashCode or toString. Equality and hashing cover the same scalar fields, both the int values and
 * their flags, so equal objects always get equal hashes.
 */
package com.norsalor.bridgegate.importUtils.dr.hl7;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * HL7DataElements : Value object for an HL7 data element.
 */
public class HL7DataElements implements Serializable
{
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    protected int dataItem;

    protected int versionId;

    protected String description;

    protected String interpretation;

    protected String dataStructure;

    /**
     * Meaningful only while lengthNull is false; when the length is absent this still holds an
     * int, 0 if setLength was never called, otherwise the last value passed to it.
     */
    protected int length;

    /*
     * To flag that the length is absent (null).
     */
    protected boolean lengthNull = true;

    /**
     * Follows the same rule as length: read it only when tableIdNull is false.
     */
    protected int tableId;

    /*
     * To flag that the tableId is absent (null).
     */
    protected boolean tableIdNull = true;

    protected String functionArea;

    protected Date date;

    protected String usage;

    protected String section;

    protected String anchor;

    /**
     * The setter stores the given list reference as is, and this field is not compared, hashed or
     * printed.
     */
    protected List<HL7DataStructureComponents> components;

    /**
     * Written only through setHasChildren in this class, and, like components, it plays no part in
     * equals, hashCode or toString.
     */
    protected boolean hasChildren;

    public int getDataItem()
    {
        return dataItem;
    }

    public void setDataItem(int dataItem)
    {
        this.dataItem = dataItem;
    }

    public int getVersionId()
    {
        return versionId;
    }

    public void setVersionId(int versionId)
    {
        this.versionId = versionId;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getInterpretation()
    {
        return interpretation;
    }

    public void setInterpretation(String interpretation)
    {
        this.interpretation = interpretation;
    }

    public String getDataStructure()
    {
        return dataStructure;
    }

    public void setDataStructure(String dataStructure)
    {
        this.dataStructure = dataStructure;
    }

    public int getLength()
    {
        return length;
    }

    public void setLength(int length)
    {
        this.length = length;
        // Storing a value also marks the length as present, so callers do not need a separate
        // setLengthNull(false) call.
        this.lengthNull = false;
    }

    /**
     * To indicate that this variable does not have a value (null value).
     */
    public void setLengthNull(boolean isLengthNull)
    {
        // Only the flag changes; setLength(5) followed by setLengthNull(true) leaves getLength()
        // returning 5 while isLengthNull() reports the value as absent.
        lengthNull = isLengthNull;
    }

    /**
     * Whether this variable is null.
     */
    public boolean isLengthNull()
    {
        return lengthNull;
    }

    public int getTableId()
    {
        return tableId;
    }

    public void setTableId(int tableId)
    {
        this.tableId = tableId;
        // Same pairing as setLength: supplying a table id marks it as present.
        this.tableIdNull = false;
    }

    /**
     * To indicate that this variable does not have a value (null value).
     */
    public void setTableIdNull(boolean isTableIdNull)
    {
        // The stored tableId is left untouched, so check isTableIdNull before trusting getTableId.
        tableIdNull = isTableIdNull;
    }

    /**
     * Whether this variable is null.
     */
    public boolean isTableIdNull()
    {
        return tableIdNull;
    }

    public String getFunctionArea()
    {
        return functionArea;
    }

    public void setFunctionArea(String functionArea)
    {
        this.functionArea = functionArea;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public String getUsage()
    {
        return usage;
    }

    public void setUsage(String usage)
    {
        this.usage = usage;
    }

    public String getSection()
    {
        return section;
    }

    public void setSection(String section)
    {
        this.section = section;
    }

    public String getAnchor()
    {
        return anchor;
    }

    public void setAnchor(String anchor)
    {
        this.anchor = anchor;
    }

    public List<HL7DataStructureComponents> getComponents()
    {
        return components;
    }

    public void setComponents(List<HL7DataStructureComponents> components)
    {
        this.components = components;
    }

    public void setHasChildren(boolean hasChildren)
    {
        this.hasChildren = hasChildren;
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == null)
        {
            return false;
        }

        if (other == this)
        {
            return true;
        }

        if (!(other instanceof HL7DataElements))
        {
            return false;
        }

        // The instanceof test above guarantees this cast succeeds; a subclass instance also passes
        // that test.
        final HL7DataElements cast = (HL7DataElements) other;

        if (dataItem != cast.dataItem)
        {
            return false;
        }

        if (versionId != cast.versionId)
        {
            return false;
        }

        // If this description is null, the two match only when the other's description is null
        // too; otherwise String.equals compares content. The same pattern repeats for every
        // reference field below.
        if (description == null ? cast.description != description : !description
                .equals(cast.description))
        {
            return false;
        }

        if (interpretation == null ? cast.interpretation != interpretation : !interpretation
                .equals(cast.interpretation))
        {
            return false;
        }

        if (dataStructure == null ? cast.dataStructure != dataStructure : !dataStructure
                .equals(cast.dataStructure))
        {
            return false;
        }

        if (length != cast.length)
        {
            return false;
        }

        // Both the int and its flag must match, so an unset length (0, flag true) is not equal to
        // an explicit setLength(0) (0, flag false).
        if (lengthNull != cast.lengthNull)
        {
            return false;
        }

        if (tableId != cast.tableId)
        {
            return false;
        }

        if (tableIdNull != cast.tableIdNull)
        {
            return false;
        }

        if (functionArea == null ? cast.functionArea != functionArea : !functionArea
                .equals(cast.functionArea))
        {
            return false;
        }

        // Date.equals compares the millisecond instants of the two dates.
        if (date == null ? cast.date != date : !date.equals(cast.date))
        {
            return false;
        }

        if (usage == null ? cast.usage != usage : !usage.equals(cast.usage))
        {
            return false;
        }

        if (section == null ? cast.section != section : !section.equals(cast.section))
        {
            return false;
        }

        if (anchor == null ? cast.anchor != anchor : !anchor.equals(cast.anchor))
        {
            return false;
        }

        // Components and hasChildren are never checked, so two elements that differ only in their
        // child lists compare equal.
        return true;
    }

    @Override
    public int hashCode()
    {
        // Folds each field in with hash = 29 * hash + value, letting int overflow wrap. Example
        // with dataItem 1, versionId 2, every string and date null, and length and tableId unset:
        // 1, then 31, then 899 for length 0, 26072 for lengthNull, 756088 for tableId 0, and
        // finally 21926553 for tableIdNull.
        int hash = 0;
        hash = 29 * hash + dataItem;
        hash = 29 * hash + versionId;
        // A null field is skipped entirely rather than adding a constant; this still agrees with
        // equals, because equal objects have the same fields null.
        if (description != null)
        {
            hash = 29 * hash + description.hashCode();
        }
        if (interpretation != null)
        {
            hash = 29 * hash + interpretation.hashCode();
        }
        if (dataStructure != null)
        {
            hash = 29 * hash + dataStructure.hashCode();
        }
        hash = 29 * hash + length;
        // Each flag adds 1 when absent and 0 when present, so set and unset zero lengths usually
        // hash differently.
        hash = 29 * hash + (lengthNull ? 1 : 0);
        hash = 29 * hash + tableId;
        hash = 29 * hash + (tableIdNull ? 1 : 0);
        if (functionArea != null)
        {
            hash = 29 * hash + functionArea.hashCode();
        }
        if (date != null)
        {
            hash = 29 * hash + date.hashCode();
        }
        if (usage != null)
        {
            hash = 29 * hash + usage.hashCode();
        }
        if (section != null)
        {
            hash = 29 * hash + section.hashCode();
        }
        if (anchor != null)
        {
            hash = 29 * hash + anchor.hashCode();
        }

        return hash;
    }

    @Override
    public String toString()
    {
        // The output lists the scalar fields in declaration order after a fixed prefix.
        final StringBuffer ret = new StringBuffer();
        ret.append("com.norsalor.bridgegate.importUtils.dr.hl7.Hl7dataelements: ");
        ret.append("dataItem=" + dataItem);
        ret.append(", versionId=" + versionId);
        ret.append(", description=" + description);
        ret.append(", interpretation=" + interpretation);
        ret.append(", dataStructure=" + dataStructure);
        // The null flags are not printed, so an absent length or table id shows as its stored int,
        // 0 unless a value was set earlier.
        ret.append(", length=" + length);
        ret.append(", tableId=" + tableId);
        ret.append(", functionArea=" + functionArea);
        ret.append(", date=" + date);
        ret.append(", usage=" + usage);
        ret.append(", section=" + section);
        ret.append(", anchor=" + anchor);

        return ret.toString();
    }
}
