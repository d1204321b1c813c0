/*
 * Identifies one segment occurrence by segment id, loop id and position.
 * EDIErrorObject.isForSegment matches errors against it, and it can be built from an error's own
 * fields.
 */
package com.norsalor.bridgegate.domain.audit;

import com.norsalor.bridgegate.util.StringFactory;
import com.norsalor.util.GeneralUtil;

public class EDISegmentInfo {
	private String segmentId = "";
	private String loopId = "";
	private String position = "";

	public EDISegmentInfo(String segmentId, String loopId, String position) {
		// Both constructors go through the setters, so every value is normalized with getOrElse
		// and interned.
		setSegmentId(segmentId);
		setLoopId(loopId);
		setPosition(position);
	}
	
	public EDISegmentInfo(EDIErrorObject eeo) {
		setSegmentId(eeo.getSegId());
		setLoopId(eeo.getLoopId());
		setPosition(eeo.getSegPos());		
	}

	public String getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(String segmentId) {
		this.segmentId = StringFactory.intern(GeneralUtil.getOrElse(segmentId,""));
	}	

	public String getLoopId() {
		return loopId;
	}

	public void setLoopId(String loopId) {
		this.loopId = StringFactory.intern(GeneralUtil.getOrElse(loopId, ""));
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = StringFactory.intern(GeneralUtil.getOrElse(position, ""));
	}

	public boolean equals(Object obj) {
		boolean equals = false;
		if (obj instanceof EDISegmentInfo) {			
			EDISegmentInfo segInfo = (EDISegmentInfo)obj;
			// Each field matches when it is the same reference or textually equal.
			if ((this.loopId == segInfo.getLoopId() || (this.loopId != null && this.loopId.equals(segInfo.getLoopId()))) && 
					(this.segmentId == segInfo.getSegmentId() || (this.segmentId != null && this.segmentId.equals(segInfo.getSegmentId()))) && 
					(this.position == segInfo.getPosition() || (this.position != null && this.position.equals(segInfo.getPosition())))) {
				equals = true;
			}
		} 
		return equals;
	}
	
	public int hashCode() {
		// The sum of the three field hashes. Copying each string with new String leaves its hash
		// unchanged, so equal objects hash alike.
		return (new String(segmentId)).hashCode() + (new String(loopId)).hashCode() + (new String(position)).hashCode();
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Joins the fields with hyphens, for example "N1", "2000A" and "12" give "N1-2000A-12".
		sb.append(this.segmentId).append("-").append(this.loopId).append("-").append(this.position);
		return sb.toString();
	}

}
