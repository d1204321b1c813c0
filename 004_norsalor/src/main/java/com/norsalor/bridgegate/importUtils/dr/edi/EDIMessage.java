/*
 * Holds one EDI message definition, keyed by transaction set ID and release UID, with its name,
 * functional group ID and version-release-industry ID, as getters and setters over plain fields
 * with no checks.
 */
package com.norsalor.bridgegate.importUtils.dr.edi;

/**
 * @ingroup IMPORTUTILSDREDI
 * @see EDIDocRepAccessor
 */
public class EDIMessage
{
    /**
     * The transaction set ID is the key that IEDIDocRepAccessor.getMessage and getMessageSegments
     * take, and EDIMessageSegment carries the same field to tie each segment to its message.
     */
    private String trxSetID;
    private String releaseUID;
    private String name;
    private String functGroupId;
    private String verRelIndustryId;

    public String getTrxSetID()
    {
        return trxSetID;
    }

    public void setTrxSetID(String trxSetID)
    {
        this.trxSetID = trxSetID;
    }

    public String getReleaseUID()
    {
        return releaseUID;
    }

    public void setReleaseUID(String releaseUID)
    {
        this.releaseUID = releaseUID;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return the functGroupId
     */
    public String getFunctGroupId()
    {
        return functGroupId;
    }

    /**
     * @param functGroupId the functGroupId to set
     */
    public void setFunctGroupId(String functGroupId)
    {
        this.functGroupId = functGroupId;
    }

    public String getVerRelIndustryId()
    {
        return verRelIndustryId;
    }

    public void setVerRelIndustryId(String verRelIndustryId)
    {
        this.verRelIndustryId = verRelIndustryId;
    }
}
