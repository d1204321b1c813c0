/*
 * Carries the statistics of one AS2 message: its account, AS2 id, direction, file, message id,
 * partnership, status and a map of extra details, plus sender, receiver, a raw display status code
 * and an optional server event. The constructor sets the core fields, and the rest are filled
 * later through setters. createDtTm records when the object was built. getStatusDsply turns the
 * stored code into readable text and prefers the event's detail for failure codes, so the event
 * should be set before that text is read.
 */
package com.norsalor.bridgegate.clustering.as2;

import com.norsalor.bridgegate.connection.as2.AS2Constants;
import com.norsalor.bridgegate.events.AS2ServerEvent;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

/**
 * This is the AS2MessageStats Class
 * 
 * This class represents the details of an AS2 Message
 * 
 *
 */
public class AS2MessageStats implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String  account;
	private String  as2Id;
	private AS2Constants.DIRECTION direction;
	private String   filename;
	private String   messageID;
	private String   partnership;
	private AS2Constants.MSGSTATUS status;
	/**
	 * The constructor overwrites this map with whatever is passed, possibly null;
	 * getMessageDetails puts an empty map back in that case.
	 */
	private Map<String, String> messageDetails = new HashMap<String, String>(1);
	private AS2Identifier as2Identifier;
	/**
	 * Set when the object is built, unless it is later replaced through setCreateDtTm.
	 */
	private LocalDateTime createDtTm = LocalDateTime.now();
	private String rcvrID;
	private String sndrID;
	private String statusDsply;
	private String details;
	private String msgDateTime;
	private AS2ServerEvent event;
	
	/**
	 * Only these core fields are set here; the identifier, event, sender, receiver, display
	 * status, details and message time stay null until their setters run.
	 */
	public AS2MessageStats(String _account, String _as2Id, AS2Constants.DIRECTION _direction, String _filename,
			String _messageID, String _partnership, AS2Constants.MSGSTATUS _status, Map<String, String> _messageDetails) {
		this.account = _account;
		this.as2Id = _as2Id;
		this.direction = _direction;
		this.filename = _filename;
		this.messageID = _messageID;
		this.partnership = _partnership;
		this.status = _status;
		this.messageDetails = _messageDetails;
	}
	

	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getAs2Id() {
		return as2Id;
	}
	public void setAs2Id(String _as2Id) {
		this.as2Id = _as2Id;
	}
	public AS2Identifier getA2Identifier() {
		return as2Identifier;
	}
	public void setA2Identifiers(AS2Identifier _as2Identifier) {
		this.as2Identifier = _as2Identifier;
	}
	public AS2Constants.DIRECTION getDirection() {
		return direction;
	}
	public void setDirection(AS2Constants.DIRECTION direction) {
		this.direction = direction;
	}
	public AS2ServerEvent getEvent() {
        return event;
    }


    public void setEvent(AS2ServerEvent event) {
        this.event = event;
    }


    public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getMessageID() {
		return messageID;
	}
	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}
	public String getPartnership() {
		return partnership;
	}
	public void setPartnership(String partnership) {
		this.partnership = partnership;
	}
	public AS2Constants.MSGSTATUS getStatus() {
		return status;
	}
	public void setStatus(AS2Constants.MSGSTATUS status) {
		this.status = status;
	}
	/**
	 * Replaces a null map with an empty one when first read, so callers can always put into the
	 * result. The map itself is returned, so the caller's changes alter this object.
	 */
	public Map<String, String> getMessageDetails() {
		if (this.messageDetails == null) {
			this.messageDetails = new HashMap<String, String>(1);
		}
		return messageDetails;
	}
	public void setMessageDetails(Map<String, String> messageDetails) {
		this.messageDetails = messageDetails;
	}
	public LocalDateTime getCreateDtTm() {
		return createDtTm;
	}
	public void setCreateDtTm(LocalDateTime createDtTm) {
		this.createDtTm = createDtTm;
	}

	public String getRcvrID() {
		return rcvrID;
	}


	public void setRcvrID(String rcvrID) {
		this.rcvrID = rcvrID;
	}


	public String getSndrID() {
		return sndrID;
	}


	public void setSndrID(String sndrID) {
		this.sndrID = sndrID;
	}


	

	/**
	 * Compares the stored code ignoring case. A null or empty code gives an empty string, and any
	 * other unlisted code gives N/A. For example "sent" yields Message successfully sent, and
	 * "RCVD_FAIL" with an event whose detail is "timeout" yields timeout.
	 */
	public String getStatusDsply() {
		String retVal = "";
       try {
           if (statusDsply != null && !statusDsply.isEmpty()) {
               if ("RCVD".equalsIgnoreCase(this.statusDsply)) {
                 retVal = "Message successfully received";
               } else if ("RCVD_FAIL".equalsIgnoreCase(this.statusDsply)) {
                 
                 // Each failure code shows the event's detail only when both the event and its
                 // detail exist, otherwise a fixed fallback message.
                 retVal = (event != null && event.getDetail() != null) ? 
                     event.getDetail() : "Message receive failed";
               } else if ("SENT".equalsIgnoreCase(this.statusDsply)) {
                 retVal = "Message successfully sent";
               } else if ("SEND_FAILED".equalsIgnoreCase(this.statusDsply)) {
                 
                 retVal = (event != null && event.getDetail() != null) ? 
                     event.getDetail() : "Message send failed";
               }
               // retrieving missing partnership
               else if ("MISSING_PRTNRSHP".equalsIgnoreCase(this.statusDsply)) {
                 retVal = (event != null && event.getDetail() != null) ? 
                     event.getDetail() : "Unable to find Partnership";
               } else {
                 retVal = "N/A";
               }
           }
       } catch (Exception ex) {
           // An exception, for example one from event.getDetail, is printed, and the method then
           // returns whatever retVal held at that point, normally the empty string.
           ex.printStackTrace();
       }

        return retVal;
	}


	/**
	 * Stores the raw status code, not display text; getStatusDsply does the translation.
	 */
	public void setStatusDsply(String statusDsply) {
		this.statusDsply = statusDsply;
	}


	public String getDetails() {
		return details;
	}


	public void setDetails(String details) {
		this.details = details;
	}


	public String getMsgDateTime() {
		return msgDateTime;
	}


	public void setMsgDateTime(String msgDateTime) {
		this.msgDateTime = msgDateTime;
	}

	

}
