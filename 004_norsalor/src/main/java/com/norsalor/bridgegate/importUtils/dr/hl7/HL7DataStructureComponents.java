/*
 * Describes one component of an HL7 data structure as a mutable, serializable bean. The three int
 * attributes compNo, tableId and length each pair with a flag that starts true, meaning absent,
 * and is cleared when the value is set. Each node can hold an Hl7Components reference and a list
 * of further HL7DataStructureComponents, so instances can nest into a tree of sub-components.
 * Equals and hashCode cover only the scalar fields and flags, never the component, the
 * sub-component list or hasChildren.
 */
package com.norsalor.bridgegate.importUtils.dr.hl7;

import java.io.Serializable;
import java.util.List;

/**
 * HL7DataStructureComponents : Value object for a component of an HL7 data
 * structure.
 */
public class HL7DataStructureComponents implements Serializable
{
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    protected String dataStructure;

    protected int versionId;

    /**
     * A plain int with no absence flag; it defaults to 0 and is always compared by value.
     */
    protected int seqNo;

    /**
     * Meaningful only while compNoNull is false; otherwise it holds 0 or the last value set.
     */
    protected int compNo;

    /*
     * To flag that the compNo is absent (null).
     */
    protected boolean compNoNull = true;

    protected int tableId;

    /*
     * To flag that the tableId is absent (null).
     */
    protected boolean tableIdNull = true;

    protected String usage;

    protected int length;

    /*
     * To flag that the length is absent (null).
     */
    protected boolean lengthNull = true;

    protected String reqOpt;

    /**
     * Excluded from equals, hashCode and toString.
     */
    protected Hl7Components component;

    /**
     * Being of this same type, the list lets components nest to any depth; the setter keeps the
     * caller's list reference.
     */
    protected List<HL7DataStructureComponents> subComponents;

    /**
     * Set independently of subComponents; nothing in this class keeps the flag in step with the
     * list's contents.
     */
    protected boolean hasChildren;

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

    public int getSeqNo()
    {
        return seqNo;
    }

    public void setSeqNo(int seqNo)
    {
        this.seqNo = seqNo;
    }

    public int getCompNo()
    {
        return compNo;
    }

    public void setCompNo(int compNo)
    {
        this.compNo = compNo;
        // Supplying a value marks compNo as present.
        this.compNoNull = false;
    }

    /**
     * To indicate that this variable does not have a value (null value).
     */
    public void setCompNoNull(boolean isCompNoNull)
    {
        // Changes only the flag, so the previous compNo remains readable through getCompNo.
        compNoNull = isCompNoNull;
    }

    /**
     * Whether this variable is null.
     */
    public boolean isCompNoNull()
    {
        return compNoNull;
    }

    public int getTableId()
    {
        return tableId;
    }

    public void setTableId(int tableId)
    {
        this.tableId = tableId;
        // Marks the table id as present along with storing it.
        this.tableIdNull = false;
    }

    /**
     * To indicate that this variable does not have a value (null value).
     */
    public void setTableIdNull(boolean isTableIdNull)
    {
        tableIdNull = isTableIdNull;
    }

    /**
     * Whether this variable is null.
     */
    public boolean isTableIdNull()
    {
        return tableIdNull;
    }

    public String getUsage()
    {
        return usage;
    }

    public void setUsage(String usage)
    {
        this.usage = usage;
    }

    public int getLength()
    {
        return length;
    }

    public void setLength(int length)
    {
        this.length = length;
        // Marks the length as present along with storing it.
        this.lengthNull = false;
    }

    /**
     * To indicate that this variable does not have a value (null value).
     */
    public void setLengthNull(boolean isLengthNull)
    {
        // The old length stays in the field after the flag is set back to true.
        lengthNull = isLengthNull;
    }

    /**
     * Whether this variable is null.
     */
    public boolean isLengthNull()
    {
        return lengthNull;
    }

    public String getReqOpt()
    {
        return reqOpt;
    }

    public void setReqOpt(String reqOpt)
    {
        this.reqOpt = reqOpt;
    }

    public Hl7Components getComponent()
    {
        return component;
    }

    public void setComponent(Hl7Components component)
    {
        this.component = component;
    }

    public List<HL7DataStructureComponents> getSubComponents()
    {
        return subComponents;
    }

    public void setSubComponents(List<HL7DataStructureComponents> subComponents)
    {
        this.subComponents = subComponents;
    }

    public void setHasChildren(boolean hasChildren)
    {
        this.hasChildren = hasChildren;
    }

    public boolean hasChildren()
    {
        // Returns whatever setHasChildren last stored, false by default, even if subComponents
        // holds entries.
        return hasChildren;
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

        if (!(other instanceof HL7DataStructureComponents))
        {
            return false;
        }

        final HL7DataStructureComponents cast = (HL7DataStructureComponents) other;

        if (dataStructure == null ? cast.dataStructure != dataStructure : !dataStructure
                .equals(cast.dataStructure))
        {
            return false;
        }

        if (versionId != cast.versionId)
        {
            return false;
        }

        if (seqNo != cast.seqNo)
        {
            return false;
        }

        if (compNo != cast.compNo)
        {
            return false;
        }

        // Value and flag must both agree, so an unset compNo (0, flag true) differs from
        // setCompNo(0).
        if (compNoNull != cast.compNoNull)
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

        if (usage == null ? cast.usage != usage : !usage.equals(cast.usage))
        {
            return false;
        }

        if (length != cast.length)
        {
            return false;
        }

        if (lengthNull != cast.lengthNull)
        {
            return false;
        }

        if (reqOpt == null ? cast.reqOpt != reqOpt : !reqOpt.equals(cast.reqOpt))
        {
            return false;
        }

        // The Hl7Components reference, the sub-component list and hasChildren are not compared, so
        // nodes with different children can be equal.
        return true;
    }

    @Override
    public int hashCode()
    {
        // When dataStructure is null it is skipped, and the hash begins with versionId. For
        // example, versionId 1 with seqNo 2 gives 1 and then 31 before the remaining fields are
        // folded in.
        int hash = 0;
        if (dataStructure != null)
        {
            hash = 29 * hash + dataStructure.hashCode();
        }
        hash = 29 * hash + versionId;
        hash = 29 * hash + seqNo;
        hash = 29 * hash + compNo;
        // Absent flags add 1 and present flags add 0, mirroring the flag check in equals.
        hash = 29 * hash + (compNoNull ? 1 : 0);
        hash = 29 * hash + tableId;
        hash = 29 * hash + (tableIdNull ? 1 : 0);
        if (usage != null)
        {
            hash = 29 * hash + usage.hashCode();
        }
        hash = 29 * hash + length;
        hash = 29 * hash + (lengthNull ? 1 : 0);
        if (reqOpt != null)
        {
            hash = 29 * hash + reqOpt.hashCode();
        }

        return hash;
    }

    @Override
    public String toString()
    {
        final StringBuffer ret = new StringBuffer();
        ret.append("com.norsalor.bridgegate.importUtils.dr.hl7.Hl7datastructurecomponents: ");
        ret.append("dataStructure=" + dataStructure);
        ret.append(", versionId=" + versionId);
        ret.append(", seqNo=" + seqNo);
        // Flags, the nested component and the sub-components are not printed; an absent compNo,
        // tableId or length shows as its stored int.
        ret.append(", compNo=" + compNo);
        ret.append(", tableId=" + tableId);
        ret.append(", usage=" + usage);
        ret.append(", length=" + length);
        ret.append(", reqOpt=" + reqOpt);

        return ret.toString();
    }
}
