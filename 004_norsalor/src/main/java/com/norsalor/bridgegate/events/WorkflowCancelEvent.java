/*
 * Builds a KILL_WORKFLOW event that names the transactions to cancel, keeping them in the data map
 * under TRANS_ID, TRANS_ID_SET and USER.
 */
package com.norsalor.bridgegate.events;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class WorkflowCancelEvent extends WorkflowEvent implements Serializable
{
	private static final long serialVersionUID = 1L;


	public WorkflowCancelEvent( String transactionId, String user )
	{
		super( WorkflowEvent.KILL_WORKFLOW, transactionId, new Date() );
		setData( "TRANS_ID", transactionId );
		setData( "USER", user );
		// The single id is also wrapped in a set, so that isCancelled checks membership in the
		// same way for either constructor.
		HashSet<String> txnIdSet = new HashSet<>();
		txnIdSet.add( transactionId );
		setData( "TRANS_ID_SET", txnIdSet );
	}
	
	public WorkflowCancelEvent( HashSet<String> transactionIds, String user )
	{
		super( WorkflowEvent.KILL_WORKFLOW, "TRANS_ID_SET", new Date() );
		setData( "TRANS_ID_SET", transactionIds );
		setData( "USER", user );
	}
	
	public String getTransactionId()
	{
		return (String)getData( "TRANS_ID" );
	}
	
	public String getUser()
	{
		return (String)getData( "USER" );
	}
	
	/**
	 * Gives false when no TRANS_ID_SET is stored; otherwise it gives true only when txnId is in
	 * the set.
	 */
	public boolean isCancelled( String txnId )
	{
		return Optional.ofNullable( getData( "TRANS_ID_SET" ) )
				.map( data -> (Set<String>)data )
				.map( set -> set.contains( txnId ) )
				.orElse( false );
	}
}
