/*
 * Builds an ACTVTXN_STOP_ALL_WORKFLOW_PROCESSING event whose transaction ids, user and workflow
 * are kept in the event's data map under fixed keys.
 */
package com.norsalor.bridgegate.events;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class ActvTxnStopAllWorkflowProcessingActionEvent extends WorkflowEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	public ActvTxnStopAllWorkflowProcessingActionEvent( String transactionId, String user, String workflow )
	{
		super( WorkflowEvent.ACTVTXN_STOP_ALL_WORKFLOW_PROCESSING, transactionId, new Date() );
		// The single-id form stores TRANS_ID and also a one-element TRANS_ID_SET, so isCancelled
		// works the same way for both constructors.
		setData( "TRANS_ID", transactionId );
		setData( "USER", user );
		setData( "WORKFLOW", workflow );
		HashSet<String> txnIdSet = new HashSet<>();
		txnIdSet.add( transactionId );
		setData( "TRANS_ID_SET", txnIdSet );
	}
	
	public ActvTxnStopAllWorkflowProcessingActionEvent( HashSet<String> transactionIds, String user, HashSet<String> workflowSet )
	{
		// The detail here is the literal "TRANS_ID_SET", and neither TRANS_ID nor WORKFLOW is
		// stored; the workflows go under WORKFLOW_SET instead.
		super( WorkflowEvent.ACTVTXN_STOP_ALL_WORKFLOW_PROCESSING, "TRANS_ID_SET", new Date() );
		setData( "TRANS_ID_SET", transactionIds );
		setData( "USER", user );
		setData( "WORKFLOW_SET", workflowSet );
	}
	
	public String getTransactionId()
	{
		return (String)getData( "TRANS_ID" );
	}
	
	public String getUser()
	{
		return (String)getData( "USER" );
	}
	
	public String getWorkflow()
	{
		return (String)getData( "WORKFLOW" );
	}
	
	/**
	 * Gives false when no set is stored; for an event built for "T1", isCancelled("T1") is true
	 * and isCancelled("T2") is false.
	 */
	public boolean isCancelled( String txnId )
	{
		return Optional.ofNullable( getData( "TRANS_ID_SET" ) )
				.map( data -> (Set<String>)data )
				.map( set -> set.contains( txnId ) )
				.orElse( false );
	}
}
