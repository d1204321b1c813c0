package com.norsalor.ftp.server;

import java.io.RandomAccessFile;

public class BGFTP {

   /**
    * A null args array starts the GUI; an empty array on OS X relaunches with dock settings and
    * this process exits.
    */
   public static void main(String[] args) {
      if (args == null)   {
         new BGFTPGUI("");
      } else {
          if (new common(false).machine_is_x() && args.length == 0) { //relaunch with the OS X dock name and icon
              try {
                  Runtime.getRuntime().exec("java -Xmx256m -Xdock:name=BGFTP:icon=Icon.icns -jar BGFTP.jar -ICONLAUNCH");
              } catch (Exception ex) {    }
              // Exits even if the relaunch failed, so an OS X start with no arguments never
              // reaches the GUI in this process.
              System.exit(0);
          }
         if (args.length > 0) {
            if(args[0].toUpperCase().startsWith("-D")) { //daemon mode
                // The path is glued to the flag, as in "-d/my hd/", and the remaining args are
                // rejoined with single spaces.
                if(args[0].length()>2){ //if there is more after the -d then it is the path.
                  String p = args[0].substring(2);
                  for(int x=1;x<args.length;x++) {
                     p+=" "+args[x];
                  }
                  // "%20" in the path becomes a space, so "-d/my%20hd/" gives "/my hd/".
                  p = BGFTP.replace_str(p,"%20"," ");
                  try {
                     // setLength(0) truncates any older, longer path before the new one is
                     // written; write errors are ignored and the daemon still starts.
                     RandomAccessFile out = new RandomAccessFile("paths.txt", "rw");
                     out.setLength(0);
                     out.write(p.getBytes());
                     out.close();
                  } catch(Exception e) {    }
                }
               new BGFTPD();
            } else if(args[0].toUpperCase().equals("-H")) { //start hidden
               new BGFTPGUI("HIDDEN");
            } else if(args[0].toUpperCase().equals("-I")) {//install service
               if(new common(false).machine_is_x())   {
                  new common(false).install_osx_service(null);
               } else if(new common(false).machine_is_windows())   {
                  new common(false).install_windows_service(null);
               }
            } else if(args[0].toUpperCase().equals("-R")) {//remove service
               if(new common(false).machine_is_x())   {
                  // 21 is passed through to the service removal call unchanged.
                  new common(false).remove_osx_service(21);
               } else if(new common(false).machine_is_windows())   {
                  new common(false).remove_windows_service(21);
               }
            } else if(args[0].toUpperCase().equals("-A")) { //install remote admin for a user with the password and access.
               // Needs two more arguments; fewer throws ArrayIndexOutOfBoundsException.
               new common(false).generate_admin_user(args[1],args[2]);
            } else if(args[0].toUpperCase().equals("-U")) { //make a new user with the given password, start dir and permissions
                // Permissions default to "rvx" unless exactly five arguments are given.
                String fourthParam = "rvx";
               if(args.length== 5) {
                   fourthParam = args[4];
               }
               new common(false).generate_new_user(args[1],args[2],args[3],fourthParam);
            } else if(!args[0].toUpperCase().equals("-?") && !args[0].toUpperCase().equals("/?") && !args[0].toUpperCase().equals("-HELP") && !args[0].toUpperCase().equals("/HELP")) {
                  new BGFTPGUI("");
            } else {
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
         } else { // no parameters, so just load the GUI normally
            new BGFTPGUI("");
         }
      }
   }

    // this function replaces all instances of search_data with replace_data in the
    // master_string and returns the value.  Useful for search and replace text functions.
    // make sure to watch for loops in reusing it that replace_data with search_data and
    // same with search_data with replace_data.
    static String replace_str(String master_string, String search_data, String replace_data) {

        int start = 0;                       //The current location in the data where the search term was found
        int end = 0;                       //The end of the search term at the current location

        try {
            start = master_string.indexOf(search_data); //perform the search and store
            while (start >= 0) {
                end = start + search_data.length();
                master_string = master_string.substring(0, start) + replace_data + master_string.substring(end); //do the swap
                // The search resumes at the start of the replacement, so a replace_data that
                // contains search_data loops forever; e.g. "a"->"aa".
                start = master_string.indexOf(search_data, start); //move ahead and search again.
            }
        } catch (Exception e) {}
        return master_string;
    }
}//end of class
