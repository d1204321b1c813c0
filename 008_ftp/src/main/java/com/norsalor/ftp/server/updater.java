/*
 * Runs one UserManager update on a thread, choosing which one from a type string.
 */
package com.norsalor.ftp.server;

class updater implements Runnable {
	int sleep_interval = 5 * 1000; // milliseconds
	UserManager calling_session = null;
	public boolean time_to_die = false;
	public String type = "";
	public updater(String type, UserManager calling_session, int sleep_interval) {
		this.type = type; this.calling_session=calling_session;this.sleep_interval=sleep_interval;
	}
	public void run(){
		try{
			// A type matching neither name does nothing, and a null type or session throws inside
			// the try, where the catch silently drops it.
			if ( type.equals("do_virtual_refresh")){
				calling_session.do_virtual_refresh();
			} else if (type.equals("do_local_update")){
				calling_session.do_local_update();
			}
		} catch (Exception ee){
			// dont care
		}
	}

}
