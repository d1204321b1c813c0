/*
 * Drives a periodic refresh of one UI frame. The type string picks which frame is cast to, then a
 * loop calls that frame's update_now and sleeps sleep_interval ms. After each pass the thread's
 * name is changed to show how many ms that pass took. The loop ends on an interruption, or when a
 * Ticker sets die_now.
 */
package com.norsalor.ftp.server;

import java.util.Date;

class UpdateTimer implements Runnable {

	/**
	 * Pause in milliseconds after each update; the full period is the update time plus this value.
	 */
	public int sleep_interval = 500;

	Object calling_frame;
	/**
	 * Must be "ServerStatus", "Ticker" or "MainFrame". Any other value leaves all three null, and
	 * the loop only sleeps.
	 */
	String type = "";
	String message = "";

	public UpdateTimer( Object sent_calling_frame, int sent_sleep_interval,
			String sent_type, String sent_message ) {

		type = sent_type;

		calling_frame = sent_calling_frame;
		sleep_interval = sent_sleep_interval;
		message = sent_message;
	}

	@Override
	public void run() {

		Thread this_thread = Thread.currentThread();

		// The added ":" marks where the timing suffix starts; for example, "Thread-3" becomes
		// "Thread-3:".
		this_thread.setName( this_thread.getName() + ":" );

		ServerStatus server_status_frame = null;
		MainFrame main_frame = null;
		Ticker ticker_frame = null;

		if ( type.equals( "ServerStatus" ) ) {
			server_status_frame = (ServerStatus) calling_frame;
		} else if ( type.equals( "Ticker" ) ) {
			ticker_frame = (Ticker) calling_frame;
		} else if ( type.equals( "MainFrame" ) ) {
			main_frame = (MainFrame) calling_frame;
		}

		try {
			long start_time = 0;
			while ( true ) {

				start_time = new Date().getTime();

				try {
					if ( server_status_frame != null ) {
						server_status_frame.update_now( message );
					} else if ( ticker_frame != null ) {
						// A hidden Ticker is not refreshed, but die_now is still checked on every
						// pass.
						if ( ticker_frame.isVisible() ) {
							ticker_frame.update_now();
						}

						if ( ticker_frame.die_now ) {
							break;
						}
					} else if ( main_frame != null ) {
						main_frame.update_now( message );
					}
				} catch ( Exception e ) {
					// Other update failures are swallowed so the timer keeps running. An exception
					// whose text contains "Interrupted" is rethrown and ends the loop.
					if ( String.valueOf( e ).indexOf( "Interrupted" ) >= 0 ) {
						throw ( e );
					}
				}

				this_thread = Thread.currentThread();
				// Replaces everything after the last ":" with the elapsed ms; "Thread-3:" followed
				// by a 12 ms pass gives "Thread-3:12".
				this_thread.setName( this_thread.getName().substring( 0,
						this_thread.getName().lastIndexOf( ":" ) + 1 )
						+ ( new Date().getTime() - start_time ) );

				// An interrupt during the sleep also leaves the loop through the outer catch.
				Thread.sleep( sleep_interval );
			}
		} catch ( Exception e ) {

		}
	}
}
