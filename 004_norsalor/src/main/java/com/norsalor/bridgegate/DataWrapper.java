/*
 * Carries a workflow session together with per-call data (a file name, login name, adapter,
 * boolean return code, captured exception, and a byte array with its own length and offset)
 * between callers that set and read it through plain accessors. Nothing is validated or derived:
 * each setter stores the given reference as is, and the class does no locking.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.adapter.AdapterBase;
import com.norsalor.bridgegate.workflow.WFSession;

import java.io.Serializable;

public class DataWrapper implements Serializable{
	
	private static final long serialVersionUID = 3313452108380177279L;
	private WFSession dataSession;
	private String fileName;
	private Exception excep;
	private String loginName;
	private AdapterBase adapter;
	private boolean adapterReturnCode=false;
	private byte[] proxyBytes;
	/**
	 * Kept apart from proxyBytes and never checked against it, so callers must keep the length and
	 * offset consistent with the array they set.
	 */
	private int proxyBytesLength;
	private int offset;

	public DataWrapper(WFSession session,String fileName){
		this.dataSession =session;
		this.fileName=fileName;
	}
	public DataWrapper(WFSession session ){
		this.dataSession=session;
	}	
	public DataWrapper(){
	}
	public WFSession getDataSession() {
		return dataSession;
	}
	public void setDataSession(WFSession session) {
		this.dataSession = session;
	}
	public Exception getException() {
		return excep;
	}
	public void setException(Exception excep) {
		this.excep = excep;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public AdapterBase getAdapter() {
		return adapter;
	}
	public void setAdapter(AdapterBase adapter) {
		this.adapter = adapter;
	}
	public boolean getAdapterReturnCode() {
		return adapterReturnCode;
	}
	public void setAdapterReturnCode(boolean adapterReturnCode) {
		this.adapterReturnCode = adapterReturnCode;
	}
    public int getOffset() {
		return offset;
	}
	public void setOffset(int offset) {
		this.offset = offset;
	}
	public byte[] getProxyBytes() {
		return proxyBytes;
	}
	public void setProxyBytes(byte[] bytes) {
		this.proxyBytes = bytes;
	}
	public int getProxyBytesLength() {
		return proxyBytesLength;
	}
	public void setProxyBytesLength(int proxyBytesLength) {
		this.proxyBytesLength = proxyBytesLength;
	}
	@Override
	public String  toString(){
		// Lists only the file name, return code, length, offset and adapter; the session,
		// exception, login name and bytes are left out.
		String str ="DataWrapper";
		str=str+"\nfileName="+fileName;
		str=str+"\nadapterReturnCode="+adapterReturnCode;
		str=str+"\nproxyBytesLength="+proxyBytesLength;
		str=str+"\noffset="+offset;
		// Both branches print the adapter field; the else branch yields the text null when no
		// adapter is set.
		if (adapter!=null){
			str=str+"\nAdapterBase="+adapter;
		}else{
			str=str+"\nAdapterBase="+null;	
		}
		
		return str;
	}
	public String getLoginName() {
		return loginName;
	}
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
}
