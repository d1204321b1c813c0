package com.norsalor.ftp.server;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.cloud.CloudFileHistory;
import com.norsalor.bridgegate.cluster.events.RealTimeProcessEvent;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;

/**
 * Upload and download hooks; only endUpload does more than log.
 */
public class BGFileReceipt {
	
    public BGFileReceipt(){

    }
    
	/**
	 * Called when a download starts.
	 * 
	 * @return String -- always empty.
	 */
	public String startDownload(String UserName, String fName){
		Log.debug(getClass(), "Starting download of " + fName + " by " + UserName);
		return "";
	}
	
    /**
	 * Called when a download ends.
	 */
    public void endDownload(String UserName, String FileName) {

    	Log.debug(getClass(), "End download of " + FileName + " by " + UserName);

    }
	
	/**
	 * Called when an upload starts.
	 * 
	 * @return String -- always empty.
	 */
	public String startUpload(String UserName, String FileName){
		Log.debug(getClass(), "Starting upload of " + FileName + " by " + UserName);
		return "";
	}
    
    public void endUpload(String fileEntity, String file, String fullpath, CloudFileHistory cfh){
	   if(BridgeGateController.isRealTimeMonitorActive){
		   Log.info(this.getClass(), "RealTimeMonitor called for file = " + file + " user = " + fileEntity);
		   // this may not be an ACCOUNT
		   String account = "";
		   try {
			   String tmpFullpath = FileUtil.makePathConsistant(fullpath).toLowerCase();
			   // A match at index 0 is skipped because the test is i > 0.
			   int i = tmpFullpath.indexOf("accounts");
			   if(i > 0){
				   // we do have a full path that is an ACCOUNT
				   account = tmpFullpath.substring(i+9);
				   i = account.indexOf("/");
				   if(i > 0){
					   account = account.substring(0,i);	   
				   } else {
					  account = "";   
				   }				   
			   }			   			   
		   } catch (Exception e){
			   Log.exception(this.getClass(), e);
		   }
		   
		   File f = new File(fullpath);
		   
		   // just rough check if things are fishy
		   if(f.exists()){
		     RealTimeProcessEvent rpe = new RealTimeProcessEvent("BridgeGateFTP", fileEntity, account, file, fullpath, cfh);
		     if(!FTPServer.eventQueue.offer(rpe)){
		        Log.warn(this.getClass(), "Could not notify BridgeGate of new event " + rpe);
		     }
		     Log.info(this.getClass(), "Event for file = " + file + " queued for processing.");
		   } else {
			  Log.warn(this.getClass(), "Could not locate file " + fullpath);
		   }		   
	   }
    }
}//end of class
