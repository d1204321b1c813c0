package com.norsalor.bridgegate;

import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.Serializable;
import java.util.Objects;

/**
 * Transaction link holds information about the link between a work flow that
 * was restarted, reprocessed, synchronously waited for or is a sub work flow.
 * 
 */
public class TransactionLink implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	
	protected String rootTransactionId ="";
	protected String linkTransactionId = "";
	protected String linkWFId = "";
	protected String type = "";
	protected long linkTime = 0;
	protected boolean alreadyInDB = false;
	public static String RESEND = "Resend";  // ReSent workflow
	public static String REPROCESS = "Reprocess";
	public static String SYNCWORKFLOW = "SyncWorkflow"; // waiting on sync workflow
	public static String SUBWORKFLOW = "SubWorkflow";
	public static String LINKED = "Linked";
	public static String SUBCOM = "SubCom";
	public static String PARENT = "Parent";
	
	public TransactionLink(String rootId, String linkId, String wfId, String typ, long 	lnkTm)
	{
		this (rootId, linkId, wfId, typ, lnkTm, false);
	}
	
	public TransactionLink(String rootId, String linkId, String wfId, String typ, long 	lnkTm, boolean isInDB)
	{
		// Unlike the setters, the constructor stores "0" ids as given, so compareTo parses them as
		// the number 0.
		rootTransactionId 	= rootId;
		linkTransactionId 	= linkId;
		linkWFId 			= wfId;
		type 				= typ;
		linkTime			= lnkTm;
		alreadyInDB         = isInDB; 
	}
	
	public void setTransactionRootId(String id)
	{
		// "0" is stored as an empty id, which toLinkNumber reads back as 0.
		if ((id != null) && id.equals("0"))
		{
			rootTransactionId = "";
		}
		else
		{
		  rootTransactionId = id;
		}
	}
	public String getTransactionRootId()
	{
		return rootTransactionId;
	}
	
	public String getWorkflowLinkId()
	{
		return linkWFId;
	}
	
	/**
	 * Set the workflow id of this link. If this is a root transaction
	 * then this value would be the workflow id of the root transaction.
	 * @param id
	 */
	public void setWorkflowLinkId(String id)
	{
		if ((id != null) && id.equals("0"))
			linkWFId = "";
		else
			linkWFId = id;
	}
	
	/**
	 * This method sets this object's transaction id.  This may
	 * be the id of a parent transaction or a linked transaction.
	 * @param id transaction id.
	 */
	public void setTransactionLinkId(String id)
	{
		if ((id != null) && id.equals("0"))
			linkTransactionId = "";
		else
		    linkTransactionId = id;
	}
	
	
	/**
	 * Get the transaction link id. This value can be the transaction id
	 * of the parent transaction or a linked transaction depending on the
	 * link type.
	 * @return transaction id.
	 */
	public String getTransactionLinkId()
	{
		return linkTransactionId;
	}

	/**
	 * Get the link type as localized text.
	 * @return the formatted link type.
	 */
	public String getFormattedType() 
	{
		// SubWorkflow and SubCom share one label. Linked and any unknown type fall through to the
		// literal "Linked".
		if(PARENT.equals(type)) 
			return LocalizedText.getLocalizedString("PARENT_TRANSACTION");
		else if(REPROCESS.equals(type)) 
			return LocalizedText.getLocalizedString("REPROCESSED_TRANSACTION");
		else if(SUBWORKFLOW.equals(type) || SUBCOM.equals(type)) 
			return LocalizedText.getLocalizedString("SUB_WORKFLOW_LINK");
		else if(SYNCWORKFLOW.equals(type)) 
			return LocalizedText.getLocalizedString("SYNCHRONOUS_WORKFLOW_TRANSACTION");
		else if(RESEND.equals(type)) 
			return LocalizedText.getLocalizedString("RESEMT_TRANSACTION");
		else
			return "Linked";
	}

	/**
	 * Set the link type.
	 * @param typ
	 */
	public void setType(String typ)
	{
		type = typ;
	}
	/**
	 * Get the link type.
	 * @return the link type.
	 */
	public String getType()
	{
		return type;
	}
	
	
	public void setLinkTime(long tm)
	{
		linkTime = tm;
	}
	
	public long getLinkTime()
	{
		return linkTime;
	}
	
    public String toString()
    {
        return 
        "TransLink:\n"+
        "Root Trans="+this.rootTransactionId+"\n"+
        "Link Trans="+this.linkTransactionId+"\n"+
        "Link WF="+this.linkWFId+"\n"+
        "Link Time="+Transaction.getDateTimeString(this.linkTime)+"\n"+
        "Type="+this.type+"\n";
    }

	public boolean isAlreadyInDB()
	{
		return alreadyInDB;
	}

	public void setAlreadyInDB(boolean alreadyInDB)
	{
		this.alreadyInDB = alreadyInDB;
	}

	/**
	 * Parent links are ordered by their root transaction id and all others by their link id. Ids
	 * must be empty or numeric, since null or other text throws NumberFormatException. Links that
	 * compare as 0 can still be unequal under equals.
	 */
	public int compareTo(TransactionLink otherLink)
	{
		Long cmpr1 = toLinkNumber(getTransactionLinkId());
		Long cmpr2 = toLinkNumber(otherLink.getTransactionLinkId());
		if (TransactionLink.PARENT.equals(getType()))
			cmpr1 = toLinkNumber(getTransactionRootId());
		if (TransactionLink.PARENT.equals(otherLink.getType()))
			cmpr2 = toLinkNumber(otherLink.getTransactionRootId());
		
		return cmpr1.compareTo(cmpr2);
	}
	
	private static Long toLinkNumber(String id)
	{
		// an empty id stands for "0" (see the setters)
		return "".equals(id) ? Long.valueOf(0L) : Long.valueOf(id);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		TransactionLink other = (TransactionLink) obj;
		// The alreadyInDB flag is left out, so a link's persistence state never affects equality
		// or hashing.
		return Objects.equals(rootTransactionId, other.rootTransactionId) && Objects.equals(linkTransactionId, other.linkTransactionId) && Objects.equals(linkWFId, other.linkWFId) && Objects.equals(type, other.type) && Objects.equals(linkTime, other.linkTime);
	}

	@Override
	public int hashCode() {
		return Objects.hash( rootTransactionId, linkTransactionId, linkWFId, type, linkTime);
	}
	
	
}
