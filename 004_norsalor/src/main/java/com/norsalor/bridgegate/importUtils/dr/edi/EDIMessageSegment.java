/*
 * Describes one segment's place within a message: its area, position number, requirement, maximum
 * use, loop level and the loop it starts. It extends EDISegment but overrides the segment ID and
 * release UID accessors to use fields of its own. Those two values therefore live here, while name
 * and sequence stay in the superclass. clone builds a fresh copy through the setters.
 */
package com.norsalor.bridgegate.importUtils.dr.edi;

/**
 * @ingroup IMPORTUTILSDREDI
 * @see EDIDocRepAccessor
 */
public class EDIMessageSegment extends EDISegment implements Cloneable
{
    private String trxSetID;
    private String releaseUID;
    private String area; // The part of the message it is in
    private String posNo;
    /**
     * Shadows the superclass field of the same name; because getSegmentID and setSegmentID are
     * overridden, the superclass copy is never read or written through this class.
     */
    private String segmentID;
    private String requirement; // Mandatory, Optional, Conditional
    /**
     * maxUse and loopLevel are ints, so an unset value reads as 0.
     */
    private int maxUse;
    private int loopLevel;
    private String startsLoopID;

    public String getTrxSetID()
    {
        return trxSetID;
    }

    public void setTrxSetID(String trxSetID)
    {
        this.trxSetID = trxSetID;
    }

    @Override
    public String getReleaseUID()
    {
        return releaseUID;
    }

    @Override
    public void setReleaseUID(String releaseUID)
    {
        this.releaseUID = releaseUID;
    }

    public String getPosNo()
    {
        return posNo;
    }

    public void setPosNo(String posNo)
    {
        this.posNo = posNo;
    }

    @Override
    public String getSegmentID()
    {
        return segmentID;
    }

    @Override
    public void setSegmentID(String segmentID)
    {
        this.segmentID = segmentID;
    }

    public String getRequirement()
    {
        return requirement;
    }

    public void setRequirement(String usageType)
    {
        this.requirement = usageType;
    }

    public int getMaxUse()
    {
        return maxUse;
    }

    public void setMaxUse(int maxUse)
    {
        this.maxUse = maxUse;
    }

    public String getStartsLoopID()
    {
        return startsLoopID;
    }

    public void setStartsLoopID(String startsLoopID)
    {
        this.startsLoopID = startsLoopID;
    }

    public String getArea()
    {
        return area;
    }

    public void setArea(String area)
    {
        this.area = area;
    }

    public int getLoopLevel()
    {
        return loopLevel;
    }

    public void setLoopLevel(int loopLevel)
    {
        this.loopLevel = loopLevel;
    }

    @Override
    public String toString()
    {
        // Lists this class's own fields in alphabetical order; the inherited name and sequence are
        // left out.
        return "EDIMessageSegment [area=" + area + ", loopLevel=" + loopLevel + ", maxUse=" + maxUse + ", posNo="
            + posNo + ", releaseUID=" + releaseUID + ", requirement=" + requirement + ", segmentID=" + segmentID
            + ", startsLoopID=" + startsLoopID + ", trxSetID=" + trxSetID + "]";
    }

    /**
     * Generates a copy of this segment's members
     */
    @Override
    public EDIMessageSegment clone()
    {
        // Copies field by field instead of calling super.clone, so every member, including the
        // inherited name and sequence, goes through its setter; all are Strings or ints, so the
        // copy shares nothing that can change.
        final EDIMessageSegment newEDIMessageSegment = new EDIMessageSegment();
        newEDIMessageSegment.setArea(this.getArea());
        newEDIMessageSegment.setLoopLevel(this.getLoopLevel());
        newEDIMessageSegment.setMaxUse(this.getMaxUse());
        newEDIMessageSegment.setName(this.getName());
        newEDIMessageSegment.setPosNo(this.getPosNo());
        newEDIMessageSegment.setReleaseUID(this.getReleaseUID());
        newEDIMessageSegment.setRequirement(this.getRequirement());
        newEDIMessageSegment.setSegmentID(this.getSegmentID());
        newEDIMessageSegment.setStartsLoopID(this.getStartsLoopID());
        newEDIMessageSegment.setTrxSetID(this.getTrxSetID());
        newEDIMessageSegment.setSequence(this.getSequence());

        return newEDIMessageSegment;
    }

}
