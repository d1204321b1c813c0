/*
 * Holds the attributes of one HL7 data structure as a mutable, serializable bean. The repeating
 * and elementary attributes are shorts, and each pairs with a flag that starts true, meaning
 * absent. Their value setters clear that flag, while the flag setters change only the flag. Unlike
 * the element and component beans, it holds no child objects, so equals and hashCode cover every
 * field, including both flags. toString prints the values but leaves the flags out.
 */
package com.norsalor.bridgegate.importUtils.dr.hl7;

import java.io.Serializable;
import java.util.Date;

/**
 * HL7DataStructures : Value object for an HL7 data structure.
 */
public class HL7DataStructures implements Serializable
{
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * The structure's identifying code; when null, equals matches it only against another null.
     */
    protected String dataStructure;

    protected int versionId;

    protected String description;

    protected String interpretation;

    protected String dataTypeCode;

    /**
     * Meaningful only while repeatingNull is false; when absent it still holds 0 or the last value
     * set.
     */
    protected short repeating;

    /*
     * To flag that the repeating is absent (null).
     */
    protected boolean repeatingNull = true;

    /**
     * Same absence rule as repeating, tracked by elementaryNull.
     */
    protected short elementary;

    /*
     * To flag that the elementary is absent (null).
     */
    protected boolean elementaryNull = true;

    protected Date date;

    protected String section;

    protected String anchor;

    public String getDataStructure()
    {
        return dataStructure;
    }

    public void setDataStructure(String dataStructure)
    {
        this.dataStructure = dataStructure;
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

    public String getDataTypeCode()
    {
        return dataTypeCode;
    }

    public void setDataTypeCode(String dataTypeCode)
    {
        this.dataTypeCode = dataTypeCode;
    }

    public short getRepeating()
    {
        return repeating;
    }

    public void setRepeating(short repeating)
    {
        this.repeating = repeating;
        // Storing a value marks repeating as present, so no separate flag call is needed.
        this.repeatingNull = false;
    }

    /**
     * To indicate that this variable does not have a value (null value).
     */
    public void setRepeatingNull(boolean isRepeatingNull)
    {
        // Leaves the stored short untouched, so setRepeating(1) then setRepeatingNull(true) still
        // lets getRepeating() return 1.
        repeatingNull = isRepeatingNull;
    }

    /**
     * Whether this variable is null.
     */
    public boolean isRepeatingNull()
    {
        return repeatingNull;
    }

    public short getElementary()
    {
        return elementary;
    }

    public void setElementary(short elementary)
    {
        this.elementary = elementary;
        // Storing a value marks elementary as present.
        this.elementaryNull = false;
    }

    /**
     * To indicate that this variable does not have a value (null value).
     */
    public void setElementaryNull(boolean isElementaryNull)
    {
        // Changes only the flag; the previous elementary value remains in the field.
        elementaryNull = isElementaryNull;
    }

    /**
     * Whether this variable is null.
     */
    public boolean isElementaryNull()
    {
        return elementaryNull;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        this.date = date;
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

        if (!(other instanceof HL7DataStructures))
        {
            return false;
        }

        // The instanceof check above guarantees this cast succeeds.
        final HL7DataStructures cast = (HL7DataStructures) other;

        if (dataStructure == null ? cast.dataStructure != dataStructure : !dataStructure
                .equals(cast.dataStructure))
        {
            return false;
        }

        if (versionId != cast.versionId)
        {
            return false;
        }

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

        if (dataTypeCode == null ? cast.dataTypeCode != dataTypeCode : !dataTypeCode
                .equals(cast.dataTypeCode))
        {
            return false;
        }

        if (repeating != cast.repeating)
        {
            return false;
        }

        // An unset repeating (0, flag true) is not equal to an explicit setRepeating((short) 0),
        // because the flags differ.
        if (repeatingNull != cast.repeatingNull)
        {
            return false;
        }

        if (elementary != cast.elementary)
        {
            return false;
        }

        if (elementaryNull != cast.elementaryNull)
        {
            return false;
        }

        // Date.equals compares the millisecond instants of the two dates.
        if (date == null ? cast.date != date : !date.equals(cast.date))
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

        // Every declared field has been checked, so the fields here and in hashCode are the same.
        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses the same 29-multiplier fold as the other beans, and int overflow wraps silently.
        int hash = 0;
        // A null field contributes nothing and is not even multiplied in, which keeps the result
        // consistent with equals.
        if (dataStructure != null)
        {
            hash = 29 * hash + dataStructure.hashCode();
        }
        hash = 29 * hash + versionId;
        if (description != null)
        {
            hash = 29 * hash + description.hashCode();
        }
        if (interpretation != null)
        {
            hash = 29 * hash + interpretation.hashCode();
        }
        if (dataTypeCode != null)
        {
            hash = 29 * hash + dataTypeCode.hashCode();
        }
        // The short is widened to int before the addition, so a negative value such as -1 lowers
        // the hash by 1 at this step.
        hash = 29 * hash + repeating;
        // Absent flags add 1 and present flags add 0.
        hash = 29 * hash + (repeatingNull ? 1 : 0);
        hash = 29 * hash + elementary;
        hash = 29 * hash + (elementaryNull ? 1 : 0);
        if (date != null)
        {
            hash = 29 * hash + date.hashCode();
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
        // The two null flags are not printed, so an absent repeating or elementary appears as its
        // stored short, 0 unless set earlier.
        final StringBuffer ret = new StringBuffer();
        ret.append("com.norsalor.bridgegate.importUtils.dr.hl7.Hl7datastructures: ");
        ret.append("dataStructure=" + dataStructure);
        ret.append(", versionId=" + versionId);
        ret.append(", description=" + description);
        ret.append(", interpretation=" + interpretation);
        ret.append(", dataTypeCode=" + dataTypeCode);
        ret.append(", repeating=" + repeating);
        ret.append(", elementary=" + elementary);
        ret.append(", date=" + date);
        ret.append(", section=" + section);
        ret.append(", anchor=" + anchor);

        return ret.toString();
    }
}
