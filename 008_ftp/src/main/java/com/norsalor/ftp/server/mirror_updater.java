/*
 * Runs one MirrorManager or MirrorTools operation on whichever thread executes it, chosen by the
 * type string. The constructors store the target object and type and, for a mirror run, the
 * directory list and the delete, create and upload flags. run() casts the stored target back to
 * the class its type needs and calls it once.
 */
package com.norsalor.ftp.server;

import java.util.Vector;

// Misc object for rough multithreading
class mirror_updater implements Runnable {

    int sleep_interval = 5000;
    /**
     * Held as Object so one field serves both target classes.
     */
    Object calling_session = null;
    public boolean time_to_die = false;
    public String type = "";
    public Vector dir_list2 = null;
    public boolean delete_files = false;
    public boolean create_dirs = false;
    public boolean upload = false;

    //Constructors for this object
    public mirror_updater(String type, MirrorManager manager, int interval)
    {
        this.type = type;
        this.calling_session = manager;
        sleep_interval = interval;
    }


    public mirror_updater(String type, MirrorManager manager, int interval, Vector dirs, boolean delete, boolean create, boolean up)
    {
        this.type = type;
        this.dir_list2 = dirs;
        this.delete_files = delete;
        this.create_dirs = create;
        this.upload = up;
        this.calling_session = manager;
        sleep_interval = interval;
    }

    /**
     * Only this constructor's MirrorTools target suits "do_mirror_now_args"; the MirrorManager
     * constructors suit the other two types.
     */
    public mirror_updater(String type, MirrorTools tools, int interval, Vector dirs, boolean delete, boolean create, boolean up)
    {
        this.type = type;
        this.dir_list2 = dirs;
        this.delete_files = delete;
        this.create_dirs = create;
        this.upload = up;
        this.calling_session = tools;
        sleep_interval = interval;
    }

    //Main thread here
    @Override
    public void run()
    {
        try
        {

            // An unknown type does nothing; a type paired with the wrong target class throws
            // ClassCastException, which is swallowed along with any error from the called method.
            if (type.equals("do_virtual_refresh"))
            {
                ((MirrorManager) calling_session).do_virtual_refresh();
            }
            else if (type.equals("do_local_update"))
            {
                ((MirrorManager) calling_session).do_local_update();
            }
            else if (type.equals("do_mirror_now_args"))
            {
                ((MirrorTools) calling_session).do_mirror_now_args(this.dir_list2, delete_files, create_dirs, upload);
            }

        }
        catch (Exception e) { }
    }
}
