/*
 * Runs one slow or blocking job on its own thread, chosen by the type string each constructor
 * sets: accepting a passive data connection for a session, accepting a remote RETR or STOR stream
 * socket, or loading a mirror or user/group tree. For each accept job, a low-priority watcher
 * thread is started first. That watcher is given the session, 60000 and the running thread, and it
 * is interrupted once accept returns. The accepted socket is stored in the calling session's
 * fields and the listening socket is closed. Exceptions reaching the outer catch are discarded.
 */
package com.norsalor.ftp.server;

import java.util.Vector;

class MultiTasker implements Runnable
{
String CRLF = "\r\n";
String type = "";
ServerSession calling_thread = null;
MirrorManager mirror_manager = null;
UserManager user_manager = null;
Vector listing = null;
String root_user = "";
/**
 * Low and high port bounds at index 0 and 1. They are read only on the pasv error path, so
 * specifyPasvRange must run first or that path throws and the scan is skipped.
 */
int[] pasv_range; 

public MultiTasker(ServerSession calling_thread, String type)
	{
	this.calling_thread = calling_thread;
	this.type = type;
	}

public MultiTasker(MirrorManager mirror_manager)
	{
	this.mirror_manager = mirror_manager;
	type = "load_mirror_tree";
	}

public MultiTasker(UserManager user_manager, Vector listing, String root_user)
	{
	this.user_manager = user_manager;
	this.listing = listing;
	this.root_user = root_user;
	type = "load_user_tree";
	}

public MultiTasker(UserManager user_manager, Vector listing)
	{
	this.user_manager = user_manager;
	this.listing = listing;
	type = "admin_load_user_tree";
	}
	
public void specifyPasvRange(int[] range)
	{
	pasv_range = range;
	}
	
public void run()
	{
	try
		{
		if (type.equals("pasv"))
			{
			try
				{
				// The watcher's handle is kept on the session as port_check_thread, unlike the
				// remote branches.
				ThreadKiller checker = new ThreadKiller(calling_thread, 60000, Thread.currentThread());
				calling_thread.port_check_thread = new Thread(checker);
				calling_thread.port_check_thread.setName(calling_thread.user_number+"-SESSION:pasv_getting_thread");
				calling_thread.port_check_thread.setPriority(Thread.MIN_PRIORITY);
				calling_thread.port_check_thread.start();
				calling_thread.data_sock = calling_thread.pasv_sock.accept();
				calling_thread.pasv_sock.close();
				// Once accept returns, the watcher is flagged and interrupted, and the session's
				// handle to it is cleared.
				checker.die_now = true;
				calling_thread.port_check_thread.interrupt();
				calling_thread.port_check_thread = null;
				}
				catch(Exception e)
					{
					// The client gets a 550 reply, then a scan of localhost across the pasv range
					// is printed with the user and port.
					calling_thread.write_command("550", e + CRLF + "PASV port in use or no connection received.  Server administrator should check server settings.");
					int minPort = pasv_range[0];
					int maxPort = pasv_range[1];
					ScanTest test = new ScanTest();
					String potScanResults = test.startScan("localhost", minPort, maxPort, false);
					System.out.println("FTP PASV Error - User ["+calling_thread.current_user+"] was not able to connect to the FTP Server at port [" + calling_thread.PASV_port + "]" + "\r\n" + potScanResults);
					}
			}
			else
			if (type.equals("remote_pasv_retr"))
				{
				Thread kill_it = new Thread(new ThreadKiller(calling_thread, 60000, Thread.currentThread()));
				kill_it.setName(calling_thread.current_user + ":("+calling_thread.user_number + ")-" + calling_thread.user_ip + " (remote_pasv_getting_idle-RETR)");
				kill_it.setPriority(Thread.MIN_PRIORITY);
				kill_it.start();
				// This watcher's handle is not kept, so it is only interrupted.
				calling_thread.retr_files.streamer = calling_thread.retr_files.s_sock.accept();
				calling_thread.retr_files.s_sock.close();
				kill_it.interrupt();
				}
				else
				if (type.equals("remote_pasv_stor"))
					{
					Thread kill_it = new Thread(new ThreadKiller(calling_thread, 60000, Thread.currentThread()));
					kill_it.setName(calling_thread.current_user + ":("+calling_thread.user_number + ")-" + calling_thread.user_ip + " (remote_pasv_getting_idle-STOR)");
					kill_it.setPriority(Thread.MIN_PRIORITY);
					kill_it.start();
					calling_thread.stor_files.streamer = calling_thread.stor_files.s_sock.accept();
					calling_thread.stor_files.s_sock.close();
					kill_it.interrupt();
					}
					else
					if (type.equals("load_mirror_tree"))
						{
						mirror_manager.load_mirror_tree();
						}
						else
						if (type.equals("load_user_tree"))
							{
							user_manager.build_user_group_list(listing, root_user);
							}
							else
							if (type.equals("admin_load_user_tree"))
								{
								user_manager.build_user_group_list(listing);
								}
		}
		catch(Exception e)
		{
		}
	} 
	
}
