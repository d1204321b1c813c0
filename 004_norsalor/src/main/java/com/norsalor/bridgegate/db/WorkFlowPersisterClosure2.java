/*
 * Callback for a managed query that copies the ID column of the result's first row into the given
 * transaction.
 */
package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.db.managed.ManagedResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;

class WorkFlowPersisterClosure2 implements ManagedResultSet<Void>
{
	final Transaction transaction;
	final WorkFlowPersister workFlowPersister;

	WorkFlowPersisterClosure2(WorkFlowPersister workFlowPersister, Transaction transaction)
	{
		this.workFlowPersister = workFlowPersister;
		this.transaction = transaction;	
	}

	@Override
	public Void process(ResultSet rs)
	    throws SQLException
	{
		// Only the first row is read, and the cursor must be moved onto it before getString.
		rs.next();
		transaction.setTransactionId(rs.getString("ID"));
		return null;
	}
}
