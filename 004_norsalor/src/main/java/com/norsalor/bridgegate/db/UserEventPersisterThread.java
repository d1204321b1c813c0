/*
 * Drains a queue of UserEvents on one daemon thread. Callers add events through addToQueue or
 * save, run takes them in arrival order, completeUserEvent fills a missing user or account ID from
 * the attached objects, and UserEventPersister.doLogEvent writes the row. The thread must be
 * started once, which UserEventPersister.getInstance does.
 */
package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class UserEventPersisterThread extends Thread implements Serializable
{
	private static final long serialVersionUID = 1L;
	BlockingQueue<UserEvent> queue;
	
	public UserEventPersisterThread()
	{
		super("UserEventPersisterThread");
		// As a daemon it does not keep the JVM alive, so events still queued at exit are not
		// written.
		setDaemon(true);
		queue = new LinkedBlockingQueue<UserEvent>();
	}
	
	public void save(Object object)
	{
		UserEvent userEvent = (UserEvent) object;
		addToQueue(userEvent);
	}
	
	public void addToQueue(UserEvent userEvent)
	{
		try
		{
			// The queue has no size bound, so put does not wait in practice.
			queue.put(userEvent);
		}
		catch(Throwable th)
		{
			th.printStackTrace();
			Log.error(getClass(), th.getMessage());
		}
	}
	
	public void run()
	{
		// Catching Throwable keeps the loop alive after a failed event; that event is logged and
		// dropped.
		while (true)
		{
			try
			{
				UserEvent userEvent = queue.take();
				
				userEvent = completeUserEvent(userEvent);
				
				UserEventPersister ueP = UserEventPersister.getInstance();
				
				ueP.doLogEvent(userEvent);
			}
			catch(Throwable th)
			{
				th.printStackTrace();
				Log.error(getClass(), th.getMessage());
			}
		}
	}
	
	private UserEvent completeUserEvent(UserEvent userEvent)
	{
		try
		{
			User tempUser;
			String tempUsername, tempAccountname;
			// Looks the user up by the part of the name before any @, so jdoe@example looks up
			// jdoe. With no name, or no match, the ID becomes '-999'.
			if(userEvent.getUserId() == null)
			{
				tempUser = userEvent.getUser();
				tempUsername = (tempUser != null) ? tempUser.getUserName() : null;
				
				if(tempUsername != null)
				{
					String[] userNameComps = tempUsername.split("@");
					
					if(userNameComps.length > 1)
					{
						tempUsername = userNameComps[0];
					}
					tempUser = getUserWithoutPassword(tempUsername);
				}
				else if(tempUser != null)
				{
					tempUser.setId("-999");
				}
				
				userEvent.setUserId((tempUser != null && tempUser.getId() != null) ? tempUser.getId() : "-999");
			}
			// Runs only when an Account object is attached, and replaces its ID by a lookup on its
			// name. Any exception is logged, and the event is saved with the fields set so far.
			if(userEvent.getAccountId() == null && userEvent.getAccount() != null)
			{
				Account tempAccount = userEvent.getAccount();
				tempAccountname = (tempAccount != null) ? tempAccount.getAccountName() : null;
				
				if(tempAccountname != null)
				{
					tempAccount = getAccountByName(tempAccountname);
				}
				else
				{
					tempAccount.setAccountId(null);
				}
				userEvent.setAccountId(tempAccount.getAccountId());
			}
		}
		catch(Exception e)
		{
			Log.exception(getClass(), e);
		}
		
		return userEvent;
	}
	
	private User getUserWithoutPassword(String userName)
	{
		User _user = null;
		try
		{
			AdminPersister db = AdminPersister.getInstance();
			_user = db.getUserOrGroupUserWithoutPassword(userName);
		}
		catch(Exception e)
		{
			_user = null;
		}
		return _user;
	}
	
	private Account getAccountByName(String accountName)
	{
		Account _account = null;
		try
		{
			AdminPersister db = AdminPersister.getInstance();
			_account = db.getAccountByName(accountName);
		}
		catch(Exception e)
		{
			_account = null;
		}
		return _account;
	}
}
