/*
 * Holds one HL7 segment definition for a version: its code, version id, description,
 * interpretation, function area, section and anchor strings, and three short values. Each short
 * (generate, lastFieldRepeatable, visible) pairs with a flag that starts true. The flag is cleared
 * by that short's setter or by calling its setXNull with false, so a stored 0 differs from a value
 * never set. equals and hashCode read every field, including the three flags, and toString prints
 * the values without the flags.
 */
package com.norsalor.bridgegate.importUtils.dr.hl7;

import java.io.Serializable;

public class HL7Segments implements Serializable {

    private static final long serialVersionUID = 1L;
    protected String segCode;
    protected int versionId;
    protected String description;
    protected String interpretation;
    protected String functionArea;
    protected short generate;
    /**
     * Starts true; setGenerate clears it, while setGenerateNull(true) marks the value unset
     * without zeroing generate.
     */
    protected boolean generateNull = true;
    protected short lastFieldRepeatable;
    protected boolean lastFieldRepeatableNull = true;
    protected short visible;
    protected boolean visibleNull = true;
    protected String section;
    protected String anchor;


    public String getSegCode() {
        return segCode;
    }

    public void setSegCode(String segCode) {
        this.segCode = segCode;
    }

    public int getVersionId() {
        return versionId;
    }

    public void setVersionId(int versionId) {
        this.versionId = versionId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getInterpretation() {
        return interpretation;
    }

    public void setInterpretation(String interpretation) {
        this.interpretation = interpretation;
    }

    public String getFunctionArea() {
        return functionArea;
    }

    public void setFunctionArea(String functionArea) {
        this.functionArea = functionArea;
    }

    public short getGenerate() {
        return generate;
    }

    public void setGenerate(short generate) {
        this.generate = generate;
        generateNull = false;
    }

    /**
     * Changes only the flag; the stored short keeps its last value and still counts in equals and
     * hashCode.
     */
    public void setGenerateNull(boolean value) {
        generateNull = value;
    }

    public boolean isGenerateNull() {
        return generateNull;
    }

    public short getLastFieldRepeatable() {
        return lastFieldRepeatable;
    }

    public void setLastFieldRepeatable(short lastFieldRepeatable) {
        this.lastFieldRepeatable = lastFieldRepeatable;
        lastFieldRepeatableNull = false;
    }

    public void setLastFieldRepeatableNull(boolean value) {
        lastFieldRepeatableNull = value;
    }

    public boolean isLastFieldRepeatableNull() {
        return lastFieldRepeatableNull;
    }

    public short getVisible() {
        return visible;
    }

    public void setVisible(short visible) {
        this.visible = visible;
        visibleNull = false;
    }

    public void setVisibleNull(boolean value) {
        visibleNull = value;
    }

    public boolean isVisibleNull() {
        return visibleNull;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getAnchor() {
        return anchor;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    /**
     * Uses instanceof, so an instance of a subclass of HL7Segments can compare equal to a base
     * instance with the same fields.
     */
    @Override
    public boolean equals(Object _other) {
        if (_other == null) {
            return false;
        }
        if (_other == this) {
            return true;
        }
        if (!(_other instanceof HL7Segments)) {
            return false;
        }
        HL7Segments _cast = (HL7Segments) _other;
        // When segCode is null, the test is a reference check that passes only if the other
        // segCode is null too; otherwise String.equals decides. The same pattern repeats for every
        // string field below.
        if (segCode == null ? _cast.segCode != segCode : !segCode.equals(_cast.segCode)) {
            return false;
        }
        if (versionId != _cast.versionId) {
            return false;
        }
        if (description == null ? _cast.description != description : !description.equals(_cast.description)) {
            return false;
        }
        if (interpretation == null ? _cast.interpretation != interpretation : !interpretation.equals(_cast.interpretation)) {
            return false;
        }
        if (functionArea == null ? _cast.functionArea != functionArea : !functionArea.equals(_cast.functionArea)) {
            return false;
        }
        // Each short and its null flag are compared separately, so a generate explicitly set to 0
        // differs from a generate never set.
        if (generate != _cast.generate) {
            return false;
        }
        if (generateNull != _cast.generateNull) {
            return false;
        }
        if (lastFieldRepeatable != _cast.lastFieldRepeatable) {
            return false;
        }
        if (lastFieldRepeatableNull != _cast.lastFieldRepeatableNull) {
            return false;
        }
        if (visible != _cast.visible) {
            return false;
        }
        if (visibleNull != _cast.visibleNull) {
            return false;
        }
        if (section == null ? _cast.section != section : !section.equals(_cast.section)) {
            return false;
        }
        if (anchor == null ? _cast.anchor != anchor : !anchor.equals(_cast.anchor)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Starts at 0 and multiplies by 29 at each step. A null string is skipped entirely instead
        // of adding 0, so the multiplier is not applied for it. With segCode null and versionId 7,
        // the value after the versionId step is 7; with segCode present it would be 29 times
        // segCode's hash plus 7.
        int _hashCode = 0;
        if (segCode != null) {
            _hashCode = 29 * _hashCode + segCode.hashCode();
        }
        _hashCode = 29 * _hashCode + versionId;
        if (description != null) {
            _hashCode = 29 * _hashCode + description.hashCode();
        }
        if (interpretation != null) {
            _hashCode = 29 * _hashCode + interpretation.hashCode();
        }
        if (functionArea != null) {
            _hashCode = 29 * _hashCode + functionArea.hashCode();
        }
        // Each short widens to int before the addition, so a negative value lowers the running
        // total.
        _hashCode = 29 * _hashCode + generate;
        _hashCode = 29 * _hashCode + (generateNull ? 1 : 0);
        _hashCode = 29 * _hashCode + lastFieldRepeatable;
        _hashCode = 29 * _hashCode + (lastFieldRepeatableNull ? 1 : 0);
        _hashCode = 29 * _hashCode + visible;
        _hashCode = 29 * _hashCode + (visibleNull ? 1 : 0);
        if (section != null) {
            _hashCode = 29 * _hashCode + section.hashCode();
        }
        if (anchor != null) {
            _hashCode = 29 * _hashCode + anchor.hashCode();
        }
        return _hashCode;
    }

    /**
     * The flags are not printed, so a short that was never set shows as 0 here.
     */
    public String toString() {
        StringBuffer ret = new StringBuffer();
        ret.append("com.norsalor.bridgegate.importUtils.dr.hl7.Hl7segments: ");
        ret.append("segCode=" + segCode);
        ret.append(", versionId=" + versionId);
        ret.append(", description=" + description);
        ret.append(", interpretation=" + interpretation);
        ret.append(", functionArea=" + functionArea);
        ret.append(", generate=" + generate);
        ret.append(", lastFieldRepeatable=" + lastFieldRepeatable);
        ret.append(", visible=" + visible);
        ret.append(", section=" + section);
        ret.append(", anchor=" + anchor);
        return ret.toString();
    }


}
