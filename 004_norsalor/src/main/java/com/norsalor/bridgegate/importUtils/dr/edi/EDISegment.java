/*
 * Holds the basic definition of an EDI segment in a release: its ID, release UID, name and
 * sequence, through plain getters and setters that subclasses may override.
 */
package com.norsalor.bridgegate.importUtils.dr.edi;

/**
 *
 * @ingroup IMPORTUTILSDREDI
 * @see EDIDocRepAccessor
 */
public class EDISegment
{
    private String segmentID;
    private String releaseUID;
    private String name;
    private String sequence;

    public String getSegmentID()
    {
        return segmentID;
    }

    public void setSegmentID(String segmentID)
    {
        this.segmentID = segmentID;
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

    /**
     * The parameter is named description but sets the name, the value getName returns.
     */
    public void setName(String description)
    {
        this.name = description;
    }

    public String getSequence()
    {
        return sequence;
    }

    public void setSequence(String sequence)
    {
        this.sequence = sequence;
    }
}
