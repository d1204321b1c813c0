/*
 * Runs a single job on its own thread: UserManager builds the user and group list into the given
 * listing for root_user, and any exception is discarded.
 */
package com.norsalor.ftp.server;

import java.util.Vector;

class MultiTasker2 implements Runnable
{
String type = "";
UserManager user_manager = null;
Vector listing = null;
String root_user = "";

public MultiTasker2(UserManager user_manager, Vector listing, String root_user)
	{
	this.user_manager = user_manager;
	this.listing = listing;
	this.root_user = root_user;
	type = "load_user_tree";
	}

public void run()
	{
	try
		{
		if (type.equals("load_user_tree"))
			{
			user_manager.build_user_group_list(listing, root_user);
			}
		}
		catch(Exception e)
		{
		}

	} 
}
