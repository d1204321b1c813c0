/*
 * Pairs a selected path with the DeleteInfo that describes it and holds a result flag that starts
 * false.
 */
package com.norsalor.bridgegate.web4.cloud.mvc;

import java.io.File;

public class DeleteRequest {
	private File currentPath;
	private File selectedPath;
	private boolean lastResult = false;
	private DeleteInfo toDeleteInfo;
	
	public DeleteRequest(File _selectedPath, DeleteInfo _toDeleteInfo) {
		this.selectedPath = _selectedPath;
		this.toDeleteInfo = _toDeleteInfo;
	}
	
	/**
	 * Returns currentPath when it is non-null, otherwise selectedPath.
	 */
	public File getDeletePath() {
		File deletePath = selectedPath;
		
		if (currentPath != null) {
			deletePath = currentPath;
		}

		return deletePath;
	}
	
	/**
	 * Reads and writes selectedPath, the same field used by getSelectedPath and setSelectedPath.
	 */
	public File getCurrentPath() {
		return this.selectedPath;
	}
	
	public void setCurrentPath(File _selectedPath) {
		this.selectedPath = _selectedPath;
	}	
	
	public boolean getLastResult() {
		return this.lastResult;
	}
	
	public void setLastResult(boolean _lastResult) {
		this.lastResult = _lastResult;
	}

	public File getSelectedPath() {
		return selectedPath;
	}

	public void setSelectedPath(File _selectedPath) {
		this.selectedPath = _selectedPath;
	}

	public DeleteInfo getToDeleteInfo() {
		return toDeleteInfo;
	}

	public void setToDeleteInfo(DeleteInfo toDeleteInfo) {
		this.toDeleteInfo = toDeleteInfo;
	}
	
}
