/*
 * Holds the definition of one EDI data element for a release: its identifier, name, type, length
 * bounds, repetition limit and sequence. These are read and written only through plain getters and
 * setters that do no checks. The three constants give one-letter requirement codes. This class has
 * no field that uses them, while its subclass EDISegmentDataElement adds a requirement of its own.
 */
package com.norsalor.bridgegate.importUtils.dr.edi;

/**
 * @ingroup IMPORTUTILSDREDI
 * @see EDISegmentDataElement
 */
public class EDIDataElement
{
    public static final String MANDATORY = "M";
    public static final String OPTIONAL = "O";
    public static final String CONDITIONAL = "C";

    private String dataElementID;
    private String releaseUID;
    private String name;
    private String type;
    /**
     * Minimum length is an int and maximum length a long, so the two need not share a range, and
     * nothing here checks that the minimum does not exceed the maximum.
     */
    private int minLength;
    private long maxLength;
    private int maxRepetition;
    private String sequence;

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

    public String getName()
    {
        return name;
    }

    public void setName(String description)
    {
        this.name = description;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public int getMinLength()
    {
        return minLength;
    }

    public void setMinLength(int minLength)
    {
        this.minLength = minLength;
    }

    public long getMaxLength()
    {
        return maxLength;
    }

    public void setMaxLength(long maxLength)
    {
        this.maxLength = maxLength;
    }

    public int getMaxRepetition()
    {
        return maxRepetition;
    }

    public void setMaxRepetition(int maxRepetition)
    {
        this.maxRepetition = maxRepetition;
    }

    public String getSequence()
    {
        return this.sequence;
    }

    public void setSequence(String sequence)
    {
        this.sequence = sequence;
    }

}
