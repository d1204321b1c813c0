/*
 * Describes one data element as it appears inside a segment, adding the segment ID, a reference
 * number and a requirement to the inherited element definition. Release UID and data element ID
 * are overridden to use fields of this class, while name, type, lengths and sequence stay
 * inherited. The compositeElements list and hasChildren flag let an element hold child elements of
 * the same type, forming a composite tree.
 */
package com.norsalor.bridgegate.importUtils.dr.edi;

import java.util.ArrayList;
import java.util.List;

/**
 * @ingroup IMPORTUTILSDREDI
 * @see EDISegment
 * @see EDIDataElement
 */
public class EDISegmentDataElement extends EDIDataElement
{
    private String segmentID;
    private String releaseUID;
    private String dataElementID;
    private int refNo; // reference number
    private String requirement;
    private List<EDISegmentDataElement> compositeElements; // Used in Composite Tree discovery
    /**
     * Set separately from compositeElements; isHasChildren does not look at the list, so the two
     * can disagree unless callers keep them in step.
     */
    private boolean hasChildren; // Used in Composite Tree discovery

    public String getSegmentID()
    {
        return segmentID;
    }

    public void setSegmentID(String segmentID)
    {
        this.segmentID = segmentID;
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

    public int getRefNo()
    {
        return refNo;
    }

    public void setRefNo(int refNo)
    {
        this.refNo = refNo;
    }

    @Override
    public String getDataElementID()
    {
        return dataElementID;
    }

    @Override
    public void setDataElementID(String dataElementID)
    {
        this.dataElementID = dataElementID;
    }

    /**
     * @return the compositeElements A List of EDISegmentDataElement objects that are children of this element.
     */
    public List<EDISegmentDataElement> getCompositeElements()
    {
        // Creates the list on first use, so callers always get a live list to add children to,
        // even after setCompositeElements(null).
        if (compositeElements == null)
        {
            this.compositeElements = new ArrayList<EDISegmentDataElement>();
        }
        return compositeElements;
    }

    /**
     * @param compositeElements the compositeElements to set
     */
    public void setCompositeElements(List<EDISegmentDataElement> compositeElements)
    {
        this.compositeElements = compositeElements;
    }

    public void setHasChildren(boolean hasChildren)
    {
        this.hasChildren = hasChildren;
    }

    public boolean isHasChildren()
    {
        return hasChildren;
    }

    public String getRequirement()
    {
        return requirement;
    }

    public void setRequirement(String usageType)
    {
        this.requirement = usageType;
    }
}
