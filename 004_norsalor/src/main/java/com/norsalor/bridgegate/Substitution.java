/*
 * A Condition that also carries a replacement value, a sequence order and a flag saying whether to
 * replace the whole field. These are filled from an attribute map, which also serves as the
 * object's identity in equals and hashCode. toString renders the settings for display, with the
 * record type and map name localized.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

@SuppressWarnings({"deprecation", "unused", "serial"})
public class Substitution extends Condition {
	private static final long serialVersionUID = 1L;
	// Used by equals and hashCode; the other fields play no part in either.
	private HashMap attributeMap  = null;
    private String replacementValue=null;
    private int seqOrder;
    // Stays true unless REPLACE_ENTIRE_FLD is present in the attributes.
    private boolean replaceEntireField = true;

    // Stores the map before applying it, so equality follows this map. A null map leaves every
    // field at its default and skips the parent class's setAttribs.
    public Substitution(HashMap attribMap) {
        this.attributeMap = attribMap;
        if (attributeMap != null) {
            setAttribs(attributeMap);
        }
    }

    @Override
	public String toString() {
		String rectype = getRecordType() != null?getRecordType():"";
		String mapName = getMapName() != null?getMapName():"";
		String compVal = getCompareValue() != null?getCompareValue():"";
		String replVal = getReplacementValue() != null?getReplacementValue():"";
		String seqOrder = String.valueOf(getSeqOrder());
		String replEntireFld = String.valueOf(isReplaceEntireField()).toUpperCase();
		try{
			rectype = LocalizedText.getLocalizedString(rectype, Locale.getDefault(), false);
			mapName = LocalizedText.getLocalizedString(mapName, Locale.getDefault(), false);
		}catch(Exception e){
			// let empty string through
		}
		return "["+rectype+"]"+"/["+mapName+"]"+"   "+
				"[SequenceOrder="+seqOrder+"]"+"   "+
				"[Replace Entire Field="+replEntireFld+"]"+"   "+
				"["+LocalizedText.getLocalizedString("FRG_VALUE_")+compVal+
				"/"+LocalizedText.getLocalizedString("FRG_REPLACE_WITH_")+replVal+"]";
	}
    
    @Override
	public void setAttribs(HashMap attribMap) {
        try {
            replacementValue = (String) attribMap.get("REPLACEMENT");
            if (attribMap.get("PARENT") != null) {
                setParentString(URLDecoder.decode((String) attribMap.get("PARENT"), "UTF-8"));
            }
            if (attribMap.get("REPLACE_ENTIRE_FLD") != null) {
                // Boolean.parseBoolean gives true only for "true", ignoring case, so any other
                // text sets false.
                setReplaceEntireField(Boolean.parseBoolean((String) attribMap.get("REPLACE_ENTIRE_FLD")));
            }
            // A non-integral SEQ_ORDER is skipped, leaving the sequence order as it was.
            if (attribMap.get("SEQ_ORDER") != null && TextUtil.isIntegralNumeric((String) attribMap.get("SEQ_ORDER"))) {
                setSeqOrder(Integer.parseInt((String) attribMap.get("SEQ_ORDER")));
            }
        } catch (Exception ex) {
            // ignore malformed attributes
        }

        super.setAttribs(attribMap);
    }

    public void setAttributeMap(HashMap attribMap) {
        this.attributeMap = attribMap;
    }

    @Override
	public HashMap getAttributeMap() {
        // Creates an empty map on first request, so callers never get null.
        if (attributeMap == null) {
            attributeMap = new HashMap();
        }
        return attributeMap;
    }
    public String getReplacementValue() {
        return replacementValue;
    }

    public void setReplacementValue(String replacementValue) {
        this.replacementValue = replacementValue;
    }

    public int getSeqOrder() {
        return seqOrder;
    }

    public void setSeqOrder(int seqOrder) {
        this.seqOrder = seqOrder;
    }

    public boolean isReplaceEntireField() {
        return replaceEntireField;
    }

    public void setReplaceEntireField(boolean replaceEntireField) {
        this.replaceEntireField = replaceEntireField;
    }

    // Two substitutions are equal when their attribute maps are equal, whatever their replacement
    // value or order.
    @Override
	public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Substitution that = (Substitution) o;
        return Objects.equals(attributeMap, that.attributeMap);
    }

    @Override
	public int hashCode() {

        return Objects.hash(attributeMap);
    }
}
