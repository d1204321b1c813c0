package com.norsalor.bridgegate.reports;

import com.norsalor.bridgegate.db.ReportFieldPersister;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.io.Serializable;

/**
 * Collects the fields of one document exchange and writes a reconciliation entry once enough is
 * known.
 */
public class DocumentReport implements Serializable {

	private static final long serialVersionUID = 1L;
	private String account, documentType, documentControlNumber, referenceNumber, transId, tradingPartner, ackDocumentControlNumber;
	/**
	 * Direction defaults to OUT.
	 */
	private String tpData_direction = "OUT"; //Out is default.
	private boolean ack = false;
	private boolean saved = false;
	private String saveString = "";

	public DocumentReport() {
	}

	/**
	 * The ack flag is set after the session constructor, so it overrides the default of false.
	 */
	public DocumentReport(WFSession wfSession, boolean ackFlg) {
		this(wfSession);
		this.ack = ackFlg;
	}

	public DocumentReport(WFSession wfSession) {
		super();
		// With no session, account and transaction id stay null and save does nothing until they
		// are set.
		if (wfSession == null)
			return;
		this.account = wfSession.getAccount().getAccountName();
		this.transId = wfSession.getTransaction().getTransactionId();
	}

	public void setValue(String type, String value) {
		// Interning lets the == comparisons below match the literal strings; removing it would
		// make every branch fail.
		type = type.intern();

		// Unknown types change nothing but still trigger a save attempt.
		if ("ACCOUNT" == type)  {
			this.setAccount(value);
		} else if ("DOCUMENT_TYPE" == type) {
			this.setDocumentType(value);
		} else if ("DOCUMENT_CTRL_NUM" == type)
			this.setDocumentControlNumber(value);
		else if ("ACKNOWLEDGEMENT_CTRL_NUM" == type) {
			this.setAckDocumentControlNumber(value);
			this.setAck(true);
		} else if ("ACKNOWLEDGEMENT_TYPE" == type) {
			this.setDocumentType(value);
			this.setAck(true);
		} else if ("REFERENCE_NUM" == type)
			this.setReferenceNumber(value);
		else if ("TRADING_PARTNER" == type) {
			this.setTradingPartner(value);
		} else if ("TRANSACTION_ID" == type) {
			this.setTransId(value);
		} else if ("ACKNOWLEDGEMENT" == type) {
			//If the ack is set to "TRUE" then there is an ack expected.
			//If it is False or anything else then
			//we should expect a reference number
			if ("TRUE".equalsIgnoreCase(value)) {
				this.setAck(true);
			} else {
				this.setAck(false);
			}
		}
		//If we just found a reference number or
		//we found an ack document control number,
		//we are ready to save, otherwise, we still
		//have more information to look for that
		//will generate more than one document summary entity
		//so we will exit.
		this.save();
	}


	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}

	public String getDocumentControlNumber() {
		return documentControlNumber;
	}

	public void setDocumentControlNumber(String documentControlNumber) {
		this.documentControlNumber = documentControlNumber;
	}

	public String getDocumentType() {
		return documentType;
	}

	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void save() {
		// Account, transaction id, control number and document type are all required before
		// anything is saved.
		if (this.account == null || this.transId == null || this.documentControlNumber == null || this.documentType == null) {
			return;
		}
		// The key is the plain concatenation of the fields, with no separator.
		String newSaveString = this.account + transId + this.documentControlNumber + this.documentType;

		// Make sure we're not regenerating the same report object and causing
		// a double entry when saving to the Reconciliation table.
		if (!ack) {

			// A non-ack report also needs a reference number; an ack report needs the ack control
			// number instead.
			if (this.referenceNumber == null) {
				return;
			}
			newSaveString = newSaveString + this.referenceNumber;
		} else {
			if (this.ackDocumentControlNumber == null) {
				return;
			}

			newSaveString = newSaveString + this.ackDocumentControlNumber;
		}

		// An unchanged key means this entry was already written, so it is not written twice.
		if (this.saveString.equals(newSaveString)) {
			return;
		}

		try {
			ReportFieldPersister rpPersister = ReportFieldPersister.getInstance();
			rpPersister.saveReconciliationReportValues(this);
			this.setSaved(true);
		} catch (Exception e) {
			Log.exception(this.getClass(), e);
		}

		this.saveString = newSaveString;
		this.setSaved(true);
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public String getTransId() {
		return transId;
	}

	public void setTransId(String transId) {
		this.transId = transId;
	}

	public String getTradingPartner() {
		return tradingPartner;
	}

	public void setTradingPartner(String tradingPartner) {
		this.tradingPartner = tradingPartner;
	}




	public boolean isAck() {
		return ack;
	}

	public void setAck(boolean ack) {
		this.ack = ack;
	}

	public boolean isSaved() {
		// Reports missing transaction id, control number or type count as saved, since they can
		// never be written.
		if (this.transId == null || this.documentControlNumber == null || this.documentType == null) {
			return true;
		}
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	public String getAckDocumentControlNumber() {
		return ackDocumentControlNumber;
	}

	public void setAckDocumentControlNumber(String ackDocumentControlNumber) {
		this.ackDocumentControlNumber = ackDocumentControlNumber;
	}

	public String getTpDataDirection() {
		return this.tpData_direction;
	}

	public void setTpDataDirection(String tpData_direction) {
		this.tpData_direction = tpData_direction;
	}

}
