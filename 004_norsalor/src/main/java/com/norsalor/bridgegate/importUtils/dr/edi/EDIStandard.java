package com.norsalor.bridgegate.importUtils.dr.edi;

/**
 * Object to hold information about an EDI standard. For example, description, responsible Agency Code, etc.
 *
 * @ingroup IMPORTUTILSDREDI
 */
public class EDIStandard
{
    /**
     * Plain bean; all of its fields are null until they are set.
     */
    private String standardID;
    private String responsibleAgencyCode;
    private String description;

    public String getStandardID()
    {
        return standardID;
    }

    public void setStandardID(String standardID)
    {
        this.standardID = standardID;
    }

    public String getResponsibleAgencyCode()
    {
        return responsibleAgencyCode;
    }

    public void setResponsibleAgencyCode(String responsibleAgencyCode)
    {
        this.responsibleAgencyCode = responsibleAgencyCode;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
}
