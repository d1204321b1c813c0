/*
 * Serializable value bean for one segment row of an event's message type, with equality based on
 * every field. Each of the two short fields has a companion flag that starts true and turns false
 * when its setter runs, so an unset value can be told apart from a stored zero. equals and
 * hashCode include these flags.
 */
package com.norsalor.bridgegate.importUtils.dr.hl7;

import java.io.Serializable;

public class HL7EventMessageTypeSegments implements Serializable {
	private static final long serialVersionUID = 1L;
	
	protected String eventCode ;
	
	protected int versionId ;
	
	protected String messageType ;
	
	protected int seqNo ;
	
	protected String segCode ;
	
	protected String groupname ;
	
	protected String usage ;
	
	protected short repetitional ;
	
	/**
	 * True until setRepetitional runs; setRepetitionalNull can mark the value absent again without
	 * clearing it.
	 */
	protected boolean repetitionalNull = true ;
	
	protected short optional ;
	
	protected boolean optionalNull = true ;
	
	protected String status ;
	
	public HL7EventMessageTypeSegments() {
	}
	
	public String getEventCode() {
		return this.eventCode;
	}
	
	public void setEventCode(String eventCode) {
		this.eventCode = eventCode;
	}
	
	public int getVersionId() {
		return this.versionId;
	}
	
	public void setVersionId(int versionId) {
		this.versionId = versionId;
	}
	
	public String getMessageType() {
		return this.messageType;
	}
	
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	
	public int getSeqNo() {
		return this.seqNo;
	}
	
	public void setSeqNo(int seqNo) {
		this.seqNo = seqNo;
	}
	
	public String getSegCode() {
		return this.segCode;
	}
	
	public void setSegCode(String segCode) {
		this.segCode = segCode;
	}
	
	public String getGroupname() {
		return this.groupname;
	}
	
	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}
	
	public String getUsage() {
		return this.usage;
	}
	
	public void setUsage(String usage) {
		this.usage = usage;
	}
	
	public short getRepetitional() {
		return this.repetitional;
	}
	
	public void setRepetitional(short repetitional) {
		this.repetitional = repetitional;
		// Storing any value, zero included, marks the field as present.
		this.repetitionalNull = false;
	}
	
	public void setRepetitionalNull(boolean value) {
		this.repetitionalNull = value;
	}
	
	public boolean isRepetitionalNull() {
		return this.repetitionalNull;
	}
	
	public short getOptional() {
		return this.optional;
	}
	
	public void setOptional(short optional) {
		this.optional = optional;
		this.optionalNull = false;
	}
	
	public void setOptionalNull(boolean value) {
		this.optionalNull = value;
	}
	
	public boolean isOptionalNull() {
		return this.optionalNull;
	}
	
	public String getStatus() {
		return this.status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	@Override
	public boolean equals(Object other) {
		if ( (this == other ) ) return true;
		if ( (other == null ) ) return false;
		if ( !(other instanceof HL7EventMessageTypeSegments) ) return false;
		HL7EventMessageTypeSegments cast = (HL7EventMessageTypeSegments) other;
		// When this eventCode is null, the other must also be null (compared by reference);
		// otherwise String.equals decides. The other string fields use the same pattern.
		if ( (this.eventCode==null ? cast.eventCode!=this.eventCode : !this.eventCode.equals( cast.eventCode) ) ) return false;
		if ( ( this.versionId != cast.versionId) ) return false;
		if ( (this.messageType==null ? cast.messageType!=this.messageType : !this.messageType.equals( cast.messageType) ) ) return false;
		if ( ( this.seqNo != cast.seqNo) ) return false;
		if ( (this.segCode==null ? cast.segCode!=this.segCode : !this.segCode.equals( cast.segCode) ) ) return false;
		if ( (this.groupname==null ? cast.groupname!=this.groupname : !this.groupname.equals( cast.groupname) ) ) return false;
		if ( (this.usage==null ? cast.usage!=this.usage : !this.usage.equals( cast.usage) ) ) return false;
		if ( ( this.repetitional != cast.repetitional) ) return false;
		// Two objects with the same repetitional value still differ if only one has it set, such
		// as a fresh instance against one after setRepetitional(0).
		if ( (this.repetitionalNull!=cast.repetitionalNull) ) return false;
		if ( ( this.optional != cast.optional) ) return false;
		if ( (this.optionalNull!=cast.optionalNull) ) return false;
		if ( (this.status==null ? cast.status!=this.status : !this.status.equals( cast.status) ) ) return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		// Multiplies by 29 before adding each field, and null strings are skipped rather than
		// hashed as zero. A fresh instance hashes to 842: every field adds 0 until
		// repetitionalNull adds 1, optional makes it 29, and optionalNull gives 29 times 29 plus
		// 1. Overflow wraps as normal int arithmetic.
		int hash = 0;
		if ( this.eventCode != null ) {
		hash = 29 * hash + this.eventCode.hashCode();
		}
		hash = 29 * hash + this.versionId ;
		if ( this.messageType != null ) {
		hash = 29 * hash + this.messageType.hashCode();
		}
		hash = 29 * hash + this.seqNo ;
		if ( this.segCode != null ) {
		hash = 29 * hash + this.segCode.hashCode();
		}
		if ( this.groupname != null ) {
		hash = 29 * hash + this.groupname.hashCode();
		}
		if ( this.usage != null ) {
		hash = 29 * hash + this.usage.hashCode();
		}
		hash = 29 * hash + this.repetitional ;
		hash = 29 * hash + ( this.repetitionalNull ? 1 : 0 );
		hash = 29 * hash + this.optional ;
		hash = 29 * hash + ( this.optionalNull ? 1 : 0 );
		if ( this.status != null ) {
		hash = 29 * hash + this.status.hashCode();
		}
		return hash;
	}
	
	@Override
	public String toString() {
		// The two null flags are left out, so two instances that print the same may still be
		// unequal.
		StringBuffer ret = new StringBuffer();
		ret.append("com.norsalor.bridgegate.importUtils.dr.hl7.Hl7eventmessagetypesegments: ");
		ret.append( "eventCode=" + this.eventCode );
		ret.append( ", versionId=" + this.versionId );
		ret.append( ", messageType=" + this.messageType );
		ret.append( ", seqNo=" + this.seqNo );
		ret.append( ", segCode=" + this.segCode );
		ret.append( ", groupname=" + this.groupname );
		ret.append( ", usage=" + this.usage );
		ret.append( ", repetitional=" + this.repetitional );
		ret.append( ", optional=" + this.optional );
		ret.append( ", status=" + this.status );
		return ret.toString();
	}
}
