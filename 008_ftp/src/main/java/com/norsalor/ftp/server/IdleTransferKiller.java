/*
 * Ends a ServerSession whose combined sent and received byte count stays the same for one whole
 * sleep interval. It then sets the termination message to "IDLE TIMEOUT", interrupts the session
 * thread, calls do_kill and stops. Otherwise it records the new total and checks again.
 */
package com.norsalor.ftp.server;

class IdleTransferKiller implements Runnable{

	int sleep_interval = 5*1000;
	ServerSession calling_session = null;

	public boolean time_to_die = false;

	public IdleTransferKiller(ServerSession session,int sleep){
		calling_session = session;
		sleep_interval = sleep;
	}

	public void run() {
		try {
			boolean not_done = true;
			long last_bytes_transferd = calling_session.bytes_sent + calling_session.bytes_received;
			while(not_done==true){
				Thread.sleep(sleep_interval);
				// Any change in the total, however small, restarts the idle window.
				if (((calling_session.bytes_sent + calling_session.bytes_received) == last_bytes_transferd) ){
					calling_session.not_done=false;
					not_done = false;
					calling_session.termination_message = "IDLE TIMEOUT";
					try{
						calling_session.this_thread.interrupt();
					} catch(Exception ignore){}
					calling_session.do_kill();
				}else{
					last_bytes_transferd = calling_session.bytes_sent + calling_session.bytes_received;
				}
			}
		} catch (Exception ignore) {}
	}
};
