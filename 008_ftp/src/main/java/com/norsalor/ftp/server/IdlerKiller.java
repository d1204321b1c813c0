/*
 * Watches one session from its own thread, waking once a second to check whether the session has
 * been idle longer than timeout minutes while enabled. When it has, it sends a 421 reply, marks
 * the session done, interrupts the session's thread and kills it, and then stops itself.
 */
package com.norsalor.ftp.server;

import java.util.Date;

/**
 * Ends a session that has been idle for timeout minutes while enabled. The session resets
 * last_activity and switches it off while a command or transfer runs.
 */
class IdlerKiller implements Runnable {
    ServerSession session = null;
    public long last_activity = 0;
    public int timeout = 0;
    public boolean enabled = true;
    public boolean die_now = false;
    Thread the_thread = null;

    public IdlerKiller(ServerSession session, long last_activity, int timeout, Thread the_thread) {
        this.session = session;
        this.last_activity = last_activity;
        this.timeout = timeout;
        this.the_thread = the_thread;
    }

    public void run() {
        try {
            while (!die_now) {
                Thread.sleep(1000);
                // The 60000L keeps the product a long: a timeout of 5 gives 300000 ms. A timeout
                // of 0 or less never ends the session.
                if (enabled && timeout > 0 && new Date().getTime() - last_activity > timeout * 60000L) {
                    // Set before the shutdown steps so the loop exits after this pass even if one
                    // of them throws.
                    die_now = true;
                    session.termination_message = "TIMEOUT";
                    try {
                        session.write_command("421", "Idle timeout (" + timeout + " minutes): closing control connection.");
                    } catch (Exception e) {
                    }
                    session.not_done = false;
                    // Wakes the session's own thread from any blocking wait so it sees not_done is
                    // false.
                    the_thread.interrupt();
                    session.do_kill();
                }
            }
        } catch (Exception e) {
        }
    }
}
