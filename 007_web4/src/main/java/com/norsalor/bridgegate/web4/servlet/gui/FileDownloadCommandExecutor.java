/*
 * Fetches a named file's contents through SystemManager's file EJB and returns them for the base
 * class to write as a long, then the contents and the name as UTF strings.
 */
package com.norsalor.bridgegate.web4.servlet.gui;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.util.log.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.rmi.RemoteException;
import java.util.List;

public class FileDownloadCommandExecutor extends GUI_50_CommandExecutor {

	private final String fileName;
	
	public FileDownloadCommandExecutor(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public List<? extends Object> apply(DataInputStream iStream, DataOutputStream oStream) {
		//Returns the length of the file data, the file data and the file name
		ImmutableList.Builder<Object> data = new ImmutableList.Builder<>();
		try {
		String fileData = SystemManager.getFileEJB().getFile(fileName, 4);

			// On a null result or any exception the list stays empty, so nothing is written; the
			// length counts String chars, not the bytes writeUTF sends.
			if (fileData != null) {
				data.add((long)fileData.length())
				.add(fileData)
				.add(fileName);
			}
		} 
		catch (RemoteException e) {
			Log.warn(getClass(), e.getMessage(), e);
		}
		catch (Exception e) {
			Log.warn(getClass(), e.getMessage());
		}
			
		return data.build();
	}
}
