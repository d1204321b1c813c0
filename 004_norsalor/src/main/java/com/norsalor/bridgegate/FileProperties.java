package com.norsalor.bridgegate;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;
import com.norsalor.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

/**
 * FileProperties: Class used as a map to quickly give file attributes quickly when appropriate
 */
public class FileProperties implements Serializable, DataSerializable {

	private static final long serialVersionUID = 1L;
    private String fileName = null;
    private String filePath = null;
    private Date fileTime = null;
    /**
     * -1 means the size is unknown; getFileSizeAsString turns it into "".
     */
    private long fileSize = -1;
    private String type = "TXT";
    private String description = "";
    public static final String XML = "XML";
    public static final String BIN = "BIN";
    private String IpAddress = "";
    /**
     * Constructor: Default
     */
    public FileProperties() {
    }

    /**
     * Constructor.
     * @param fileNm the file nam.
     * @param fPath the file path.
     */
    public FileProperties(String fileNm, String fPath) {
        // The file time defaults to now, not to the file's modification time.
        this(fileNm, fPath, new Date(), -1L);
    }

    /**
     * Constructor.
     * @param fileNm the file name.
     * @param fPath the file path.
     * @param timestmp the time stamp.
     * @param fSize the file size.
     */
    public FileProperties(String fileNm, String fPath,Date timestmp,long fSize) {
    	// When no system time is given, the current time in epoch seconds is used.
    	this(fileNm,fPath,timestmp,fSize,ZonedDateTime.now(ZoneId.systemDefault()).toEpochSecond());
    }
    
    /**
     * Constructor.
     * @param fileNm the file name.
     * @param fPath the file path.
     * @param timestmp the time stamp.
     * @param fSize the file size.
     * @param _systemTime the system time in epoch seconds
     */
    public FileProperties(String fileNm, String fPath,Date timestmp,long fSize,long _systemTime) {
        fileName = fileNm;
        filePath = fPath;
        fileTime = timestmp;
        fileSize = fSize;
        systemTime=_systemTime;
    }

    /**
	 * Get the file name.
	 * @return the file name.
	 */
	public String getFileName() {
		return fileName;
	}

    /**
     * Get the file path.
     * @return the file path.
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * Get the file time.
     * @return the file time.
     */
    public Date getFileTime() {
        return fileTime;
    }

    /**
     * Set the file time.
     * @param _fileTime the file time.
     */
    public void setFileTime(Date _fileTime){
        fileTime = _fileTime;
    }
    
    /**
     * Get the file size.
     * @return the file size.
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * Get the file type.
     * @return the file type.
     */
    public String getFileType() {
        return type;
    }

    /**
     * Set the file type.
     * @param tp the file type.
     */
    public void setFileType(String tp){
    	type = tp;
    }
    
    /**
     * Get the file size as a string.
     * @return the file size as a string.
     */
    public String getFileSizeAsString() {
        if (fileSize == -1) {
            return "";
        } else {
            return "" + fileSize;
        }
    }

    /**
     * Build a string representation.
     */
    public String toString() {
        if(filePath!=null&&filePath.length()>0){
        	// No separator is added when the path already ends in '/' or '\'.
        	if(filePath.endsWith("/") || filePath.endsWith("\\")){
        		return filePath + fileName;
        	}
            return filePath + File.separator + fileName;
        }
        return fileName;
    }

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
    
    public String getIpAddress() {
		return IpAddress;
	}

	public void setIpAddress(String ip) {
		IpAddress = ip;
	}
    public String getFilePathEncoded()
    {
    	String retVal = "";
    	try {
			// If the encoding fails, an empty string is returned and the stack trace is printed.
			retVal = URLEncoder.encode(FileUtil.makePathConsistant(filePath), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			retVal = "";
			e.printStackTrace();
		}
    	return retVal;
    }

	public long systemTime;
	@Override
	public void writeData(ObjectDataOutput out) throws IOException {
	    // The fields must be read in the same order as they are written in readData. fileTime must
	    // not be null, and the strings are written with writeUTF as is.
	    out.writeUTF(fileName);
	    out.writeUTF(filePath);
	    out.writeLong(fileTime.getTime());
	    out.writeLong(fileSize);
	    out.writeUTF(type);
	    out.writeUTF(description);
	    out.writeUTF(IpAddress);
	    out.writeLong(systemTime);
	  }

	  @Override
	  public void readData(ObjectDataInput in) throws IOException {
	    fileName = in.readUTF();
	    filePath = in.readUTF();
	    // The file time is stored as epoch milliseconds, while systemTime holds epoch seconds.
	    fileTime = new Date(in.readLong());
	    fileSize = in.readLong();
	    type = in.readUTF();
	    description = in.readUTF();
	    IpAddress = in.readUTF();
	    systemTime = in.readLong();
	  }
	/**
	 * Builds the properties of the file at the given path.
	 * @param path the file path
	 * @return the file properties, or null if the path is null or cannot be read
	 */
	public static FileProperties getFilePropertiesFromPath(Path path){
		FileProperties fp= null;
		try {
			if(path!=null){
				File f = path.toFile();
				// For a path with no parent, getParent() is null, so filePath ends up null and
				// toString returns just the name.
				fp = new FileProperties(f.getName(),f.getParent(),new Date(f.lastModified()),f.length());
			}
		} catch (Exception e) {
			fp=null;
			e.printStackTrace();
		}

		return fp;
	}
	/**
	 * @return a new File using file name and file path
	 */
	public File toFile(){
		return new File(getFilePath(),getFileName());
	}

	   public long getSystemTime() {
		return systemTime;
	}

	public void setSystemTime(long systemTime) {
		this.systemTime = systemTime;
	}
}
