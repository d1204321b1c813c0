package com.norsalor.bridgegate.ejb.file;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.oam.synchronizer.FileStats;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * File access across the accounts' workspaces and the servers of the BridgeGate cluster; methods
 * without a server name act on the server set in session.
 */
public interface IFile {
	
	/**
	 * Get the specified file from the specified account's workspace
	 * This method assumes the server the request came in on
	 * @param xmlFileName - File name
	 * @param acctId      - Account ID
	 * @return String     - Text of requested file, or an empty string if not found
	 */
	public String getFile(String xmlFileName, int acctId);
	
	/**
	 * Get the specified file from the specified account's workspace on the specified server
	 * @param xmlFileName - File name
	 * @param acctId      - Account ID
	 * @param historyId   - History ID of the file
	 * @return          - Text of requested file, or an empty string if not found
	 */
	public String getFile(String xmlFileName, int acctId, int historyId);
	
	/**
	 * Get the specified file from the specified account's workspace on the specified server
	 * @param xmlFileName - File name
	 * @param acctId      - Account ID
	 * @param historyId   - History ID of the file
	 * @param serverName  - Name of server to retrieve file from
	 * @return            - Text of requested file, or an empty string if not found
	 */
	public String getFile(String xmlFileName, int acctId, int historyId, String serverName);	
	
	
	/**
	 * Get the specified file as a byte array from the specified account's workspace on the server set in session
	 * @param xmlFileName - File name
	 * @param acctId      - Account ID
	 * @return            - File contents as a byte array
	 */
	public byte[] getFileAsBinary(String xmlFileName, int acctId);
	
	
	/**
	 * Byte-array counterpart of the history-based lookups, taking only a file name and account ID.
	 */
	public byte[] getFileAsBinaryFromHistory(String xmlFileName, int acctId);
	
	
	/**
	 * Get the specified file from the specified account's workspace on the specified server
	 * @param xmlFileName - File name
	 * @param serverName  - Server name
	 * @param acctId      - Account ID
	 * @param historyId   - History ID of the file
	 */
	public String getFile(String xmlFileName, String serverName, int acctId, int historyId, boolean decrypt);
	
	/**
	 * Get the specified file from the specified account's workspace on the specified server
	 * @param xmlFileName - File name
	 * @param serverName  - Server name
	 * @param acctId      - Account ID
	 * @return            - byte array of requested file
	 */
	public byte[] getFileAsBinary(String xmlFileName, String serverName, int acctId);
	
	/**
	 * Get the specified file if denoted file is in a non-current directory. Metadata will be included
	 * @param fileName - Absolute path of file you want to retrieve
	 * @param acctId   - Account ID
	 * @param historyId- Id of history entry.
	 * @return           - HashMap containing the file data and its metadata
	 */
	@SuppressWarnings("rawtypes")
	public HashMap getFileWithStats(String fileName, int acctId, int historyId, String serverName);
	
	/**
	 * History-based variant of getFileWithStats; the result is a raw HashMap of file data and
	 * metadata.
	 */
	@SuppressWarnings("rawtypes")
	public HashMap getFileWithStatsFromHistory(String fileName, int acctId, int historyId, String serverName);	
	
	/**
	 * @param xmlFile       - File you wish to write
	 * @param xmlFileName   - File name
	 * @param acctId        - Account ID
	 */
	public void writeFileToAllServers(String xmlFile, String xmlFileName, int acctId) throws BridgeGateException;
	
	/**
	 * @param xmlFile       - File you wish to write
	 * @param xmlFileName   - File name
	 * @param acctId        - Account ID
	 */
	public void writeFileToAllServers(byte[] xmlFile, String xmlFileName, int acctId) throws BridgeGateException;
	
	/**
	 * @param serverName    - Name of server to write file to
	 * @param xmlFile       - File you wish to write
	 * @param xmlFileName   - Absolute path + file name
	 * @param acctId        - Account ID
	 */
	public void writeFileToServer(String serverName, String xmlFile, String xmlFileName, int acctId);
	
	/**
	 * @param serverName    - Name of server to write file to
	 * @param xmlFile       - File you wish to write
	 * @param xmlFileName   - Absolute path of file
	 * @param fileName      - File name
	 * @param acctId        - Account ID
	 */
	public void writeFileToServer(String serverName, String xmlFile, String xmlFileName, int acctId, String fileName) throws BridgeGateException;
	
	/**
	 * @param serverName    - Name of server to write file to
	 * @param xmlFile       - File you wish to write
	 * @param xmlFileName   - Absolute path + file name
	 * @param acctId        - Account ID
	 */
	public void writeFileToServer(String serverName, byte[] xmlFile, String xmlFileName, int acctId) throws  BridgeGateException;
	
	/**
	 * Delete file from specified account on all boxes inside the BridgeGate cluster
	 * @param xmlFileName - Absolute path of file
	 * @param acctId      - Account ID
	 */
	public void deleteFileFromAllServers(String xmlFileName, int acctId);
	
	/**
	 * Delete file from configuration box.
	 * @param xmlFileName - Absolute path + file name
	 * @return            - true/false
	 */
	public boolean deleteFile(String xmlFileName);
	
	/**
	 * Delete file from server running in session
	 * @param xmlFileName - Absolute path + file name
	 * @return            - true/false
	 */
	public boolean deleteFile(String xmlFileName, int acctId);
	
	/**
	 * Write file to server running in session
	 * @param xmlFile     - File you wish to write
	 * @param xmlFileName - Absolute path + file name
	 * @param acctId      - Account ID
	 */
	public void writeFile(String xmlFile, String xmlFileName, int acctId) throws BridgeGateException;
	
	/**
	 * Write file to server running in session
	 * @param serverName    - The name of the server used to access the file
	 * @param xmlFile       - File you wish to write
	 * @param xmlFileName   - Absolute path + file name
	 * @param acctId        - Account ID
	 */
	public void writeFile(String xmlFile, String xmlFileName, int acctId, String serverName) throws BridgeGateException;
	
	/**
	 * Write file to server running in session
	 * @param xmlFile       - File you wish to write
	 * @param xmlFileName   - Absolute path + file name
	 * @param acctId        - Account ID
	 */
	public void writeFile(byte[] xmlFile, String xmlFileName, int acctId) throws BridgeGateException;
	
	/**
	 * @param xmlFileName    - Absolute path + file name
	 * @param fileLastMod    - Epoch time of date/time file last modified
	 * @param acctId         - Account ID
	 */
	public void setFileLastModified(String xmlFileName, int acctId, long fileLastMod);
	
	/**
	 * Gets statistics from all files in given directory
	 * @param directory           - Name of directory to read
	 * @param serverName          - Name of server to retrieve stats from
	 * @param excludePatterns     - Pattern strings that directory listing should ignore
	 * @return                    - List<FileStats> for specified directory
	 */
	public List<FileStats> getFileStatsForDirectory(String directory, String serverName, List<String> excludePatterns);
	
	/**
	 * Gets file stats for a directory on the file system.
	 * @param directory    - Absolute path + file name
	 * @param serverName   - Name of server to retrieve stats from
	 * @return             - List<FileStats> for specified directory
	 */
	public List<FileStats> getFileStatsForDirectory(String directory, String serverName);
	
	/**
	 * Gets String[] containing file names of immediate children in directory, or null if no children
	 * @param xmlFilePath - Path of directory to read
	 * @param acctId      - Account ID that you are working in
	 * @param serverName  - Name of server that you want to retrieve the listing from
	 * @return            - String array of names
	 */
	public String[] getDirectoryListing(String xmlFilePath, int acctId, String serverName);
	
	/**
	 * Locates the file using the supplied file name if denoted file is in a non-current directory
	 * @param xmlFileName - File name
	 * @param acctId      - Account ID
	 * @param historyId   - History ID
	 * @return            - String name of file
	 */
	public String locateFile(String xmlFileName, int acctId, long historyId);
	
	/**
	 * Locates the file using the supplied file name if denoted file is in a non-current directory
	 * @param xmlFileName - File name
	 * @param acctId      - Account ID
	 * @param historyId   - History ID
	 * @param serverName  - Name of server to lookup file in
	 * @return            - String name of file
	 */
	public String locateFile(String xmlFileName, int acctId, long historyId, String serverName);
	
	/**
	 * Variant of locateFile with a decrypt flag, mirroring the decrypt parameter of the
	 * five-argument getFile.
	 */
	public String locateFile(String xmlFileName, int acctId, long historyId, boolean decrypt, String serverName);
	
	/**
	 * Locates the file using the supplied file name if denoted file is in a non-current directory
	 * @param xmlFileName - File name
	 * @param acctId      - Account ID
	 * @param historyId   - History ID
	 * @param serverName  - Name of server to lookup file in
	 * @return            - Map<String, String>
	 */
	public Map<String, String> locateFileFromHistory(String xmlFileName, int acctId, long historyId, String serverName);
	
	/**
	 * Locates the file using the supplied file name if denoted file is in a non-current directory
	 * @param fileName - Name of the file you are locating
	 * @param acctId   - Account ID that you are working in
	 * @return         - Byte array of requested file
	 */
	public byte[] locateFileAsBinary(String fileName, int acctId);
	
	
	/**
	 * Byte-array counterpart of locateFileFromHistory, taking only a file name and account ID.
	 */
	public byte[] locateFileAsBinaryFromHistory(String fileName, int acctId);
	
	/**
	 * Get the specified file from the specified account's workspace on the server set in session, applying the prefix for directory
	 * @param xmlFileName - File name
	 * @param acctId      - Account ID
	 * @return            - Prefixed file path
	 */
	public String prefixFile(String xmlFileName, int acctId);
	
	/**
	 * Clears XSLT template cache
	 */
	public void clearTemplateCache();
	
	/**
	 * Creates a directory for specified account
	 * @param dirName    - Absolute path + file name
	 * @param acctId     - Account ID which the directory is being created under
	 */
	public void createDirectory(String dirName, int acctId) throws BridgeGateException;
	
	/**
	 * Creates a directory for specified account on the specified server
	 * @param dirName    - Absolute path + file name
	 * @param acctId     - Account ID which the directory is being created under
	 * @param serverName - Name of server to create directory on
	 */
	public void createDirOnServer(String dirName, String serverName, int acctId) throws BridgeGateException;
	
	/**
	 * Copies file for a specified account
	 * @param fileName       - Source file including path
	 * @param targetFileName - Target file including path
	 * @param acctId         - Account ID that the copy is taking place in
	 */
	public void copyFile(String fileName, String targetFileName, int acctId) throws BridgeGateException;
	
	/**
	 * Copies file on a specified server for a specified account
	 * @param fileName       - Source file including path
	 * @param targetFileName - Target file including path
	 * @param acctId         - Account ID that the copy is taking place in
	 * @param serverName     - Name of server that the file copy is taking place on
	 */
	public void copyFilesOnServer(String fileName, String targetFileName, String serverName, int acctId) throws BridgeGateException;
	
	/**
	 * Retrieves file from file caching.
	 * @param filePath
	 * @return
	 */
	public String getFileFromCluster(String filePath);	
}
