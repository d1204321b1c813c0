/*
 * Dispatches the server's command-line entry point: the first argument, compared
 * case-insensitively, chooses daemon start, hidden or normal GUI, service install or removal, user
 * generation, or a help listing. No arguments or an unrecognised flag falls back to the visible
 * GUI. In daemon mode, any text after "-d" and all remaining arguments are joined with spaces,
 * "%20" is turned back into spaces by replace_str, and the result is written to paths.txt before
 * the daemon object is created. The service and user actions each build a fresh common(false)
 * helper per call rather than sharing one.
 */
package com.norsalor.ftp.server;

import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.cluster.ClusterType;

import java.io.RandomAccessFile;

public class ftpd {
    
    public static void main(String args[])
    {
        // Set before any branch, so the cluster role is CLIENT for whichever daemon, GUI or helper
        // is started below.
        SystemManager.clusterType = ClusterType.CLIENT;

        //If we have command line params
        if (args != null)
        {
            //If we have at least 1
            if (args.length > 0)
            {
                //Check for daemon mode
                if (args[0].toUpperCase().startsWith("-D"))
                {
                    //Now write paths.txt
                    if (args[0].length() > 2)
                    {
                        // The loop rejoins arguments the shell split at spaces, e.g. "-dC:\my"
                        // "dir" gives p = "C:\my dir".
                        String p = args[0].substring(2);
                        for (int x = 1; x < args.length; x++) { p = p + " " + args[x]; }
    
                        // Lets a path be passed without spaces, e.g. "-d/my%20hd/" becomes "/my
                        // hd/".
                        p = replace_str(p,"%20"," ");  

                        try
                        {
                            RandomAccessFile out = new RandomAccessFile("paths.txt","rw");
                            // RandomAccessFile in "rw" mode does not truncate an existing file, so
                            // without this a shorter path would leave trailing bytes of the old
                            // one; any write failure is swallowed and the daemon still starts.
                            out.setLength(0);
                            out.write(p.getBytes());
                            out.close();
                        }
                        catch (Exception e) { }
                    }
                    // Started whether or not a path followed the flag; a bare "-d" leaves
                    // paths.txt untouched.
                    new BGFTPD();

                }
                else if (args[0].toUpperCase().equals("-H")) { new BGFTPGUI("HIDDEN"); }
                else if (args[0].toUpperCase().equals("-I"))
                {
                    // OS X is checked first; on any other platform neither branch runs and the
                    // flag does nothing.
                    if (new common(false).machine_is_x()) { new common(false).install_osx_service(null); }
                    else if (new common(false).machine_is_windows()) { new common(false).install_windows_service(null); }
                }
                else if (args[0].toUpperCase().equals("-R"))
                {
                    if (new common(false).machine_is_x()) { new common(false).remove_osx_service(21); }
                    else if (new common(false).machine_is_windows()) { new common(false).remove_windows_service(21); }
                }
                else if (args[0].toUpperCase().equals("-A")) { new common(false).generate_admin_user(args[1],args[2]); }
                else if (args[0].toUpperCase().equals("-U"))
                {
                    // Permissions default to "rvx" when only username, password and start
                    // directory are given; a fifth argument replaces it, and at least four
                    // arguments are needed for args[3] to exist.
                    String fourthParam = "rvx";
                    if (args.length == 5) { fourthParam = args[4]; }
                    new common(false).generate_new_user(args[1],args[2],args[3],fourthParam);
                }
                else if (args[0].toUpperCase().equals("-?")
                         || args[0].toUpperCase().equals("/?")
                         || args[0].toUpperCase().equals("-HELP")
                         || args[0].toUpperCase().equals("/HELP"))
                {
                    // Printed only; the program then ends without starting a server or GUI.
                    System.out.println("   : (GUI LOADED) no parameters loads it normally with a GUI.");
                    System.out.println("-d : (NO GUI)     runs as a daemon without ever initializing any GUI objects at all.");
                    System.out.println("                  Very fast, low memory, useful when being run as a service.");
                    System.out.println("-h : (GUI LOADED) runs it normal with a GUI, but after loading it hides the main GUI");
                    System.out.println("                  window so its not visible wasting CPU cycles.");
                    System.out.println("-a : (NO GUI)     takes 2 additional quoted parameters of [username] [password] and makes a directory");
                    System.out.println("                  named [username] with a 0.XML file in it that has FULL remote admin privs.");
                    System.out.println("-u : (NO GUI)     takes 4 additional quoted parameters of [username] [password] [start dir path in slash notation ex:\"/my hd/\"]");
                    System.out.println("                  [permissions (-rwvdxnkm would be full permissions] (the fourth parameter is optional ");
                    System.out.println("                  and makes a directory named [username] with a 0.XML file in it.");
                    System.out.println("-i : (NO GUI)     installs service for next restart and starts it. (Windows/OS X only)");
                    System.out.println("-r : (NO GUI)     removes service but does not kill the running copy. (Windows/OS X only)");
                    System.out.println("");
                    System.out.println("-? : this help screen.");
                    System.out.println("/? : this help screen.");
                    System.out.println("-help : this help screen.");
                    System.out.println("/help : this help screen.");
                }
                else { new BGFTPGUI(""); } //If something unexpected pop up the GUI in normal mode
            }
            else
            {
                //Start the GUI in normal visible mode because we did NOT specify any hidden (-h) parameter.
                new BGFTPGUI("");
            }
        }
        else
        {
            //Start the GUI in normal visible mode because we did NOT specify any hidden (-h) parameter.
            new BGFTPGUI("");
        }
    }

    //Simple search and replace function
    static String replace_str(String master_string, String search_data, String replace_data)
    {
        int start_loc = 0;
        int end_loc = 0;

        // A null master_string or search_data lands in the catch, and master_string is returned as
        // it stands.
        try
        {
            start_loc = master_string.indexOf(search_data);

            while (start_loc >= 0)
            {
                //End is equal to the start plus the length of what to replace
                end_loc = start_loc + search_data.length();

                master_string = master_string.substring(0,start_loc) + replace_data + master_string.substring(end_loc);

                // Searching resumes at the start of the inserted text, e.g. "a%20b%20c" becomes "a
                // b%20c" and then "a b c" on the second pass.
                start_loc = master_string.indexOf(search_data,(start_loc));
            }
        }
        catch (Exception e)
        {

        }

        return master_string;
    }

}
