/*
 * Carries a fee plan's id, base amount and per-transaction rate as plain strings, with no parsing
 * or checks; toString prints each value on its own indented line.
 */
package com.norsalor.bridgegate.accountMgt;

import java.io.Serializable;

public class FeePlan implements Serializable {
	private static final long serialVersionUID = 1L;
	private String feePlanId;
	private String baseRate;
	private String perTransRate;
	public String getFeePlanId() {
		return feePlanId;
	}
	public String getBaseRate() {
		return baseRate;
	}
	public String getPerTransRate() {
		return perTransRate;
	}
	public void setFeePlanId(String id) {feePlanId = id;}
	public void setBaseRate(String baseAmnt) {baseRate = baseAmnt;}
	public void setPerTransRate(String perTrns) {perTransRate = perTrns;}
	public String toString() {
		return "FeePlan(\n" +
		"\tFee Plan Id ="+feePlanId+"\n" +
		"\tBase Amount="+baseRate+"\n" +
		"\tPer Transaction="+perTransRate+"\n" +
		")";
	}
}
