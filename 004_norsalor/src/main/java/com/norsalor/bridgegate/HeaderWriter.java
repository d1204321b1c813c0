package com.norsalor.bridgegate;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Puts queued header buffers in front of outbound data that has already been written, on disk or
 * in memory.
 */
public class HeaderWriter{
		
	public String outFileName = null;
	public DataStream dataStream = null;
	
	public HeaderWriter(String outFileName){
		this.outFileName = outFileName;
	}
	// Writes the queued header data in front of the outbound data, either in the file on disk or in the in-memory buffer.
	public int writeData( String outFileName, ArrayList headerDataQueue, WFSession wfSession, String outboundId, String wfItemId){
		DataBuffer dBuff;
		ByteArrayOutputStream barr;
		ByteArrayOutputStream newBarr;
		DataStream ds;
		File file;
		int bytesWritten = 0;
		try{
			// Any of these three flags sends the data through a file on disk; otherwise it goes to
			// the session's in-memory stream.
			if(wfSession.getWorkflow().archiveTransactionData() ||
					wfSession.getWorkflow().isUseFileBasedProc() ||
					wfSession.getWorkflow().getArchiveDataFlagByOutboundId(outboundId)){
				file = new File(outFileName);
				DataStream dataStream = new DataStream( file ); 
				if(file.exists()){
					// The existing data is moved aside to a ".tmp" name so the original path can
					// be rewritten with the header first and the old content appended after it.
					if(dataStream.renameExt("tmp")){
						file = dataStream.getFile();
						// The output is opened in append mode on the original path, which is free
						// again after the rename.
						try(BufferedInputStream in2 = new BufferedInputStream( new FileInputStream(file));
							BufferedOutputStream out2 = new BufferedOutputStream( new FileOutputStream(outFileName, true))){
							// need to insert the header at the start of the reformatted outbound file, before the data
							while( headerDataQueue.size() > 0 ){
								dBuff = (DataBuffer)headerDataQueue.remove(0);
								bytesWritten += dBuff.length();
								out2.write( dBuff.getBytes());
							}	// end while more header data to write
							// The header is flushed before the body is copied so it lands at the
							// very start of the file.
							out2.flush();

							// Copy the renamed temp file after the header, using a 1MB buffer.
							byte[] inBytes = new byte[1024*1024];
							int size = 0;
							int offset = 0;
							size = in2.read( inBytes );
							// Check for a Unicode BOM in the first 2 bytes; strip them off if they're present.
							if((size > 1) &&  ((int) inBytes[0] == -2) && ((int) inBytes[1] == -1)){
								offset = 2;
							}	// end if Unicode BOM was found
							while( size > -1 ){
								out2.write( inBytes, offset, size-offset);
								size = in2.read( inBytes );
								// Only the first chunk can skip the mark; later chunks are written
								// whole.
								offset = 0;
							}	// end while more data to read
						}           
						// The temp copy is deleted only after the try block has closed both
						// streams.
						dataStream.getFile().delete();
					}	// end if original file successfully renamed for <file>.tmp
					else {
						System.out.println("Unable to rename file in headerWriter: " + outFileName);
						throw new BridgeGateException(LocalizedText.encodeKey("ERR_UNABLE_TO_MOVE") +outFileName);
					}
				}	// end if the file exists
				else{	// Couldn't find the file
					// Need to see if this is because there was a tmp outbound file name, but it wasn't used within this source file.
					if( !wfSession.containsCreatedButUnusedTmpOutboundFileNameList(file.getAbsolutePath())){
						wfSession.getWorkflow().getWfItemById(wfItemId).appendErrorMessage(LocalizedText.encodeKey("ERR_TEMP_ARCHIVE_FILE_DELETED"));
					}	// end if there was no tmp outbound file associated
				}	// end else couldn't find the file
			}	// end if the outbound file should be saved in an archive directory
			else{
				ds = wfSession.getTmpOutboundFileName(outFileName, outboundId);
				barr = ds.getMStream();
				// With no in-memory stream there is nothing to prefix, and the queue is left as it
				// is.
				if(barr == null) return 0;
				newBarr = new ByteArrayOutputStream();
				// need to insert the header at the start of the reformatted outbound file, before the data
				while( headerDataQueue.size() > 0 ){
					dBuff = (DataBuffer)headerDataQueue.remove(0);
					bytesWritten += dBuff.length();
					newBarr.write( dBuff.getBytes() );
				}	// end while more header data to write

				// Header first, then the old buffer contents, so the replacement keeps the same
				// order as the file path.
				newBarr.write( barr.toByteArray());
				ds.setMStream( newBarr );
			}	// end else writing to an in-memory archive buffer
		} catch(Exception e){
			Log.info(getClass(), "Error getting file.");
			Log.debug(getClass(), e.getMessage(), e);
		}
		
		return bytesWritten;
	}

}
