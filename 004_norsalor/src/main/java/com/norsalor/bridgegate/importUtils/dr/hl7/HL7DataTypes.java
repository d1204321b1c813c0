/*
 * Holds the code, version, description, optional length and anchor of one HL7 data type as a
 * mutable, serializable bean. The length is a primitive int whose companion flag starts true,
 * meaning absent, and setLength clears it. Equals and hashCode cover all six fields, including the
 * flag.
 */
package com.norsalor.bridgegate.importUtils.dr.hl7;

import java.io.Serializable;

/**
 * HL7DataTypes : Value object for an HL7 data type.
 */
public class HL7DataTypes implements Serializable
{
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    protected String dataTypeCode;

    protected int versionId;

    protected String description;

    /**
     * Meaningful only while lengthNull is false; when absent it holds 0 or the last value set.
     */
    protected int length;

    /*
     * To flag that the length is absent (null).
     */
    protected boolean lengthNull = true;

    protected String anchor;

    public String getDataTypeCode()
    {
        return dataTypeCode;
    }

    public void setDataTypeCode(String dataTypeCode)
    {
        this.dataTypeCode = dataTypeCode;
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

    public int getLength()
    {
        return length;
    }

    public void setLength(int length)
    {
        this.length = length;
        // Supplying a length marks it as present.
        this.lengthNull = false;
    }

    /**
     * To indicate that this variable does not have a value (null value).
     */
    public void setLengthNull(boolean isLengthNull)
    {
        // Only the flag changes; the previous length remains readable.
        lengthNull = isLengthNull;
    }

    /**
     * Whether this variable is null.
     */
    public boolean isLengthNull()
    {
        return lengthNull;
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

        if (!(other instanceof HL7DataTypes))
        {
            return false;
        }

        final HL7DataTypes cast = (HL7DataTypes) other;

        if (dataTypeCode == null ? cast.dataTypeCode != dataTypeCode : !dataTypeCode
                .equals(cast.dataTypeCode))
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

        if (length != cast.length)
        {
            return false;
        }

        // Value and flag must both match, so an unset length (0, flag true) differs from
        // setLength(0).
        if (lengthNull != cast.lengthNull)
        {
            return false;
        }

        if (anchor == null ? cast.anchor != anchor : !anchor.equals(cast.anchor))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Example with versionId 1, length unset and every string null: the null code is skipped,
        // versionId gives 1, length 0 gives 29, and the absent flag gives 29 * 29 + 1 = 842.
        int hash = 0;
        if (dataTypeCode != null)
        {
            hash = 29 * hash + dataTypeCode.hashCode();
        }
        hash = 29 * hash + versionId;
        if (description != null)
        {
            hash = 29 * hash + description.hashCode();
        }
        hash = 29 * hash + length;
        hash = 29 * hash + (lengthNull ? 1 : 0);
        if (anchor != null)
        {
            hash = 29 * hash + anchor.hashCode();
        }

        return hash;
    }

    @Override
    public String toString()
    {
        final StringBuffer ret = new StringBuffer();
        ret.append("com.norsalor.bridgegate.importUtils.dr.hl7.Hl7datatypes: ");
        ret.append("dataTypeCode=" + dataTypeCode);
        ret.append(", versionId=" + versionId);
        ret.append(", description=" + description);
        // The flag is not printed, so an absent length shows as its stored int.
        ret.append(", length=" + length);
        ret.append(", anchor=" + anchor);

        return ret.toString();
    }
}
