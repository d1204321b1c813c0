/*
 * Holds one rule text for a segment in a release, with a numeric UID.
 */
package com.norsalor.bridgegate.importUtils.dr.edi;

/**
 * Object to hold rule information for an EDI segment.
 *
 * @ingroup IMPORTUTILSDREDI
 */
public class EDISegmentRule
{
    private int segmentRuleUID;
    private String segmentID;
    private String releaseUID;
    /**
     * The text that equals compares, and the kind of text ParseFreeForm writes to
     * SEGMENT_RULE.RULE_TEXT from a note of type N.
     */
    private String ruleText;

    public int getSegmentRuleUID()
    {
        return segmentRuleUID;
    }

    public void setSegmentRuleUID(int segmentRuleUID)
    {
        this.segmentRuleUID = segmentRuleUID;
    }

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

    public String getRuleText()
    {
        return ruleText;
    }

    public void setRuleText(String ruleText)
    {
        this.ruleText = ruleText;
    }

    @Override
    public boolean equals(Object o1)
    {
        // Two rules are equal when their rule texts match, whatever their UID, segment or release;
        // null or any other type gives false.
        boolean retBool = false;
        if (o1 != null && (o1 instanceof EDISegmentRule))
            retBool = ((EDISegmentRule)o1).ruleText.equals(this.ruleText);
        return retBool;
    }

}
