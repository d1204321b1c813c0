/*
 * Starts a ServerStatus, then blocks forever; any exception exits the JVM.
 */
package com.norsalor.ftp.server;

public class BGFTPD{
	
	public BGFTPD(){
		try{
            new ServerStatus(true,false,true);

			while(true) { //keep the daemon alive
				Thread.sleep(10000);
			}
		} catch (Exception e) {
			System.exit(0);
		}
	}
}
