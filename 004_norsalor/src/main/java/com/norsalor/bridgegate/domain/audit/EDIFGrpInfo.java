/*
 * Holds acknowledgement data for one EDI functional group: its control number, identification
 * code, acknowledgement and error codes, three transaction-set counts, and inbound sender,
 * receiver and version codes. toString gives a one-line summary for logging. The four code getters
 * never return null, but the three inbound getters can.
 */
package com.norsalor.bridgegate.domain.audit;

import java.io.Serializable;

public class EDIFGrpInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private String fGrpControlNum; // Functional Group Control Number
	private String identCode;
	private String ackCode;
	private String errCode;
	/**
	 * All three counts start at 0, and their setters accept any long. No code here relates
	 * included, received and accepted counts to one another.
	 */
	private long numTranSetIncl = 0; // Num Transaction Sets Included
	private long numTranSetRcvd = 0; // Num Transaction Sets Rcvd	
	private long numTranSetAccpt = 0; // Num Transaction Sets Accepted	
	private String inboundAppSenderCode;
	private String inboundAppReceiverCode;
	private String inboundVersionIDCode;
	
	public String getFGrpControlNum() {
		// The first four String getters write "" into a null field in place. Their setters store
		// values as given, including null.
		if (fGrpControlNum == null) {
			fGrpControlNum = "";
		}
		return fGrpControlNum;
	}
	public void setFGrpControlNum(String grpControlNum) {
		fGrpControlNum = grpControlNum;
	}

	public String getIdentCode() {
		if (identCode == null) {
			identCode = "";
		}		
		return identCode;
	}
	public void setIdentCode(String identCode) {
		this.identCode = identCode;
	}
	
	public String getAckCode() {
		if (ackCode == null) {
			ackCode = "";
		}		
		return ackCode;
	}
	public void setAckCode(String ackCode) {
		this.ackCode = ackCode;
	}
	
	public String getErrCode() {
		if (errCode == null) {
			errCode = "";
		}		
		return errCode;
	}
	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}
	
	
	public long getNumTranSetIncl() {
		return numTranSetIncl;
	}
	public void setNumTranSetIncl(long numTranSetIncl) {
		this.numTranSetIncl = numTranSetIncl;
	}
	
	
	public long getNumTranSetRcvd() {
		return numTranSetRcvd;
	}
	public void setNumTranSetRcvd(long numTranSetRcvd) {
		this.numTranSetRcvd = numTranSetRcvd;
	}
	
	public long getNumTranSetAccpt() {
		return numTranSetAccpt;
	}	
	public void setNumTranSetAccpt(long numTranSetAccpt) {
		this.numTranSetAccpt = numTranSetAccpt;
	}	
	

	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Fields appear in a fixed order, and the counts print as decimal numbers. The inbound
		// sender, receiver and version codes are not included.
		sb.append(" EDIFGrpInfo  ").append(" Functional Group Control Number: ")
		.append(this.getFGrpControlNum()).append(" Identification Code: ")
		.append(identCode).append(" AckCode: ").append(this.getAckCode())
		.append(" ErrCode: ").append(this.getErrCode())
		.append(" NumTranSetIncl: ").append(this.getNumTranSetIncl())
		.append(" NumTranSetRcvd: ").append(this.getNumTranSetRcvd())
		.append(" NumTranSetAccpt: ").append(this.getNumTranSetAccpt());

		return sb.toString();
	}

	/**
	 * @return the inboundAppSenderCode
	 */
	public String getInboundAppSenderCode() {
		// Returns the raw field, so the result is null until the setter is called.
		return inboundAppSenderCode;
	}

	/**
	 * @param inboundAppSenderCode the inboundAppSenderCode to set
	 */
	public void setInboundAppSenderCode(String inboundAppSenderCode) {
		this.inboundAppSenderCode = inboundAppSenderCode;
	}

	/**
	 * @return the inboundAppReceiverCode
	 */
	public String getInboundAppReceiverCode() {
		return inboundAppReceiverCode;
	}

	/**
	 * @param inboundAppReceiverCode the inboundAppReceiverCode to set
	 */
	public void setInboundAppReceiverCode(String inboundAppReceiverCode) {
		this.inboundAppReceiverCode = inboundAppReceiverCode;
	}

	/**
	 * @return the inboundVersionIDCode
	 */
	public String getInboundVersionIDCode() {
		return inboundVersionIDCode;
	}

	/**
	 * @param inboundVersionIDCode the inboundVersionIDCode to set
	 */
	public void setInboundVersionIDCode(String inboundVersionIDCode) {
		this.inboundVersionIDCode = inboundVersionIDCode;
	}
	
	
}
