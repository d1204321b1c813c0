/*
 * Identifies a workflow run by account, workflow group, workflow name and an optional execute
 * name. The slash-joined text form is cached in keyString; every setter and readData clear the
 * cache so getKeyString rebuilds it. equals, compareTo and hashCode all look at all four parts.
 * The key supports both Java serialization and Hazelcast's DataSerializable, and clone() copies it
 * field by field.
 */
package com.norsalor.bridgegate.workflow;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;
import java.io.Serializable;

public class WorkflowKey
    implements Cloneable, Serializable, Comparable<WorkflowKey>, DataSerializable
{
    private static final long serialVersionUID = 1L;

    protected String accountName;

    private String executeName;

    protected String workflowGroup;

    protected String workflowName;

    /**
     * Holds the cached result of getKeyString, where null means it must be rebuilt. Subclasses
     * that assign the protected fields directly must reset it, or a stale string will be returned
     * and hashed.
     */
    protected String keyString = null;

    public WorkflowKey()
    {
    }

    /**
     * With no execute name, getKeyString produces three parts, for example "acct/grp/wf".
     */
    public WorkflowKey(String _accountName, String _workflowGroup, String _workflowName)
    {
        this.accountName = _accountName;
        this.workflowGroup = _workflowGroup;
        this.workflowName = _workflowName;
        this.executeName = null;
    }

    public WorkflowKey(String _accountName, String _workflowGroup, String _workflowName, String _executeName)
    {
        this.accountName = _accountName;
        this.workflowGroup = _workflowGroup;
        this.workflowName = _workflowName;
        this.executeName = _executeName;
    }

    /**
     * Construct a WorkflowKey by parsing input string with format:
     * AccountName/WorkflowGroup/WorkflowName/ExecuteName
     * 
     * @param keyString
     */
    public WorkflowKey(String keyString)
    {
        // A null string leaves all four fields null.
        if (keyString == null)
            return;

        // keyString format is AccountName/WorkflowGroup/WorkflowName/ExecuteName
        String[] parts = keyString.split("\\/");

        // if not formatted correctly, return
        if (parts.length != 4)
            return;

        this.accountName = parts[0];
        this.workflowGroup = parts[1];
        this.workflowName = parts[2];
        this.executeName = parts[3];
    }

    public String getAccountName()
    {
        return this.accountName;
    }

    public void setAccountName(String _accountName)
    {
        this.accountName = _accountName;
        keyString = null;
    }

    /**
     * Null fields appear as the text "null". For example, ("acct","grp","wf",null) gives
     * "acct/grp/wf", and an execute name "run" gives "acct/grp/wf/run".
     */
    public String getKeyString()
    {
        if (keyString == null)
        {
            keyString = this.accountName + "/" + this.workflowGroup + "/" + this.workflowName;

            if (this.executeName != null)
            {
                keyString = keyString + "/" + this.executeName;
            }
        }
        return keyString;
    }

    public String getName()
    {
        return this.executeName;
    }

    public void setName(String _executeName)
    {
        this.executeName = _executeName;
        keyString = null;
    }

    public String getWorkflowGroup()
    {
        return this.workflowGroup;
    }

    public void setWorkflowGroup(String _workflowGroup)
    {
        this.workflowGroup = _workflowGroup;
        keyString = null;
    }

    public String getWorkflowName()
    {
        return this.workflowName;
    }

    public void setWorkflowName(String _workflowName)
    {
        this.workflowName = _workflowName;
        keyString = null;
    }

    @Override
    public boolean equals(Object otherObj)
    {
        if (otherObj == this)
            return true;

        if (!(otherObj instanceof WorkflowKey))
            return false;

        WorkflowKey otherWFKey = (WorkflowKey)otherObj;

        // Each field is compared null-aware: two nulls match, while a null and a non-null never
        // match.
        if (this.accountName == null && otherWFKey.accountName != null)
            return false;

        if (this.accountName != null && !this.accountName.equals(otherWFKey.accountName))
            return false;

        if (this.workflowGroup == null && otherWFKey.workflowGroup != null)
            return false;

        if (this.workflowGroup != null && !this.workflowGroup.equals(otherWFKey.workflowGroup))
            return false;

        if (this.workflowName == null && otherWFKey.workflowName != null)
            return false;

        if (this.workflowName != null && !this.workflowName.equals(otherWFKey.workflowName))
            return false;

        // executeName is compared like the other fields, so a key without one never equals a key
        // that has one.
        if (this.executeName == null && otherWFKey.executeName != null)
            return false;

        if (this.executeName != null && !this.executeName.equals(otherWFKey.executeName))
            return false;

        return true;
    }

    /**
     * This is another name for workflowName, so its setter also clears the cached key string.
     */
    public String getContainingWorkflow()
    {
        return this.getWorkflowName();
    }

    public void setContainingWorkflow(String _containingWorkflow)
    {
        this.setWorkflowName(_containingWorkflow);
    }

    /**
     * The copy shares the same String references, including any cached keyString, which stays
     * valid because the fields match.
     */
    @Override
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            throw new Error(ex); // should never happen
        }
    }

    /**
     * Compares account, then group, then name, then execute name, stopping at the first
     * difference. Within each field, null sorts before any value. For example, ("a","g","w",null)
     * sorts before ("a","g","w","x").
     */
    @Override
    public int compareTo(WorkflowKey otherKey)
    {
        int result;

        if (this.accountName == null)
        {
            result = otherKey.accountName == null ? 0 : -1;
        }
        else
        {
            result = otherKey.accountName == null ? 1 : this.accountName.compareTo(otherKey.accountName);
        }

        if (result == 0)
        {
            if (this.workflowGroup == null)
            {
                result = otherKey.workflowGroup == null ? 0 : -1;
            }
            else
            {
                result = otherKey.workflowGroup == null ? 1 : this.workflowGroup.compareTo(otherKey.workflowGroup);
            }
        }

        if (result == 0)
        {
            if (this.workflowName == null)
            {
                result = otherKey.workflowName == null ? 0 : -1;
            }
            else
            {
                result = otherKey.workflowName == null ? 1 : this.workflowName.compareTo(otherKey.workflowName);
            }
        }

        if (result == 0)
        {
            if (this.executeName == null)
            {
                result = otherKey.executeName == null ? 0 : -1;
            }
            else
            {
                result = otherKey.executeName == null ? 1 : this.executeName.compareTo(otherKey.executeName);
            }
        }

        return result;
    }

    /**
     * A field holding the text "null" hashes the same as a null field, but equals still tells such
     * keys apart.
     */
    @Override
    public int hashCode()
    {
        // Hashes the key string, so keys that differ only in having an execute name hash
        // differently; equals also treats them as different.
        return this.getKeyString().hashCode();
    }

    /**
     * Fields are written in a fixed order that readData must read back in the same order.
     */
    @Override
    public void writeData(ObjectDataOutput out) throws IOException
    {
        out.writeUTF(accountName);
        out.writeUTF(workflowGroup);
        out.writeUTF(workflowName);
        out.writeUTF(executeName);
    }

    /**
     * Clearing the cache makes getKeyString rebuild from the values just read, not from any
     * earlier ones.
     */
    @Override
    public void readData(ObjectDataInput in) throws IOException
    {
        this.accountName = in.readUTF();
        this.workflowGroup = in.readUTF();
        this.workflowName = in.readUTF();
        this.executeName = in.readUTF();
        this.keyString = null;
    }

}
