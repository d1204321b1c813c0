/*
 * Holds one allowed code value for a data element in a release, together with its description and
 * a numeric UID, as a plain bean with no validation.
 */
package com.norsalor.bridgegate.importUtils.dr.edi;

/**
 * This class represents a data element code.
 * @ingroup IMPORTUTILSDREDI
 */
public class EDIDataElementCode
{
    /**
     * Named after the DATA_ELEMENT_CODE_UID column that ParseFreeForm fills; as an int it reads 0
     * until set.
     */
    private int dataElementCodeUID;
    private String dataElementID;
    private String releaseUID;
    /**
     * The code text itself; the data element ID and release UID together say which element's code
     * list it belongs to.
     */
    private String value;
    private String description;

    public int getDataElementCodeUID()
    {
        return dataElementCodeUID;
    }

    public void setDataElementCodeUID(int dataElementCodeUID)
    {
        this.dataElementCodeUID = dataElementCodeUID;
    }

    public String getDataElementID()
    {
        return dataElementID;
    }

    public void setDataElementID(String dataElementID)
    {
        this.dataElementID = dataElementID;
    }

    public String getReleaseUID()
    {
        return releaseUID;
    }

    public void setReleaseUID(String releaseUID)
    {
        this.releaseUID = releaseUID;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    /**
     * Get the description of the code.
     * @return
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Set the description of the code.
     * @param description
     */
    public void setDescription(String description)
    {
        this.description = description;
    }

}
