package com.norsalor.bridgegate;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.adapter.AdapterBase;
import com.norsalor.bridgegate.adapter.DataStreamAdapter;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.adapter.SynchronousResponseAdapter;
import com.norsalor.bridgegate.compressor.CompressorFactory;
import com.norsalor.bridgegate.compressor.ICompressor;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.EncodeableMessage;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.security.BGSecurityManager;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.workflow.ErrorHandler;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.util.FileUtil;
import com.norsalor.util.FormatDescription;
import com.norsalor.util.FormatIdentification;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.tools.ant.DirectoryScanner;

public class Transporter {

	/**
	 * Transaction used in log lines, archive file names and errors attached to exceptions. It
	 * starts as a placeholder with an empty id. initializeDataStream, the private sendOutboundData
	 * and sendToHTTPNoData replace it with the session's transaction, so an error raised before
	 * any of those calls carries the placeholder.
	 */
	private Transaction trans = new Transaction( "" );
	/**
	 * Outbound adapters that the private sendOutboundData finished without an exception;
	 * closeAdapters walks this list. initializeDataStream swaps in a new empty list at the start
	 * of each inbound read, so only adapters added since the latest read are closed.
	 */
	private ArrayList adapterNeedingToBeClosed = new ArrayList();
	/**
	 * Counts the non-null inbound streams read by this instance. The count is handed to DataStream
	 * adapters as the INBOUNDSEQUENCE session value and becomes part of the INBOUND.DAT archive
	 * name, so two reads in the same transaction get distinct file names. init sets it back to
	 * zero.
	 */
	private int inboundSequence = 0;
	/**
	 * Sequence part of the FWDONLY, OUTBOUND, LOCALFILESYS, SESSIONDATA and CALLWORKFLOWDATA
	 * archive names built during sends. Within this class only sendFSData (which sets it to the
	 * current file index) and init assign it.
	 */
	private int outboundSequence = 0;
	/**
	 * When true, the inbound file stays where the adapter left it and the stream is left open
	 * after the collector check. Several conditions in initializeDataStream set it to true, and no
	 * code in this class sets it back to false, including init.
	 */
	private boolean inboundDirectMode = false;
	private String archiveLocation = "";

	/**
	 * Restarts both sequence counters so archive file names of the next transaction begin at zero;
	 * trans, the direct-mode flag and the adapter close list keep their values.
	 */
	public void init()
	{
		inboundSequence = 0;
		outboundSequence = 0;
	}	
	
	/**
	 * Reads data for one GetData item and returns the same session it was given. A
	 * TransactionComInfo for the inbound direction is attached first, so timing and status
	 * messages land on it. Any exception from the read is turned into item state instead of being
	 * thrown: the item becomes incomplete with error status, the session is flagged with a
	 * communication failure, and the message is added as a communication error in the item's
	 * status container.
	 */
	public WFSession getData( WFSession wfSession, GetData wfItem )
	{
		try
		{
			// Start time for the total read time; the elapsed time is stored only when the read
			// returns normally, because an exception skips the setTotalTime call.
			long tm = System.currentTimeMillis();
			TransactionComInfo tcInfo = new TransactionComInfo( trans.getTransactionId(), TransactionComInfo.IN, wfItem.getAdapterAttribMap() );
			wfItem.addTransComInfo(tcInfo);

			wfItem.appendStatusMessage( LocalizedText.encodeKey("GETTING_INBOUND_DATA") + " " + wfItem.getName() + "<br>" );
			tcInfo.addStatusMessage( LocalizedText.encodeKey("GETTING_INBOUND_DATA") + " " + wfItem.getName() + "<br>" );
			// The item's found flag ends up as initializeDataStream's return value, overriding the
			// true/false it set on the item while running.
			wfItem.setDataFound( initializeDataStream( wfItem, tcInfo, wfSession ) );			
			tcInfo.setTotalTime( System.currentTimeMillis() - tm );
		} 
		catch ( BridgeGateException be )
		{
			// The TLS hint is appended only when "handshake_failure" appears after the first
			// character of the message; for example, "Received fatal alert: handshake_failure"
			// gets " Verify SSL TLS version setting." added.
			if ( be.getMessage().length() > 0 )
			{ 
				//append more info to TLS handshake errors
				if ( be.getMessage().toLowerCase().indexOf("handshake_failure") > 0 ) { wfItem.appendErrorMessage( be.getMessage() + " Verify SSL TLS version setting." ); }
				else {wfItem.appendErrorMessage( be.getMessage() ); }
			}
			be.setTransaction( trans );
			wfItem.setComplete( false );
			wfItem.setStatus( wfItem.STATUS_ERROR );		
			wfSession.setCommunicationFailure( true );
			wfSession.getStatusContainer( wfItem.getId() ).addCommunicationError( be.getMessage() );
		}
		catch ( Exception e )
		{
			if ( Log.isEnabledFor(this.getClass(), Level.DEBUG, wfSession.getWorkflow().getWfKey() ) )
			{
				Log.debug( wfSession.getWorkflow().getWfKey(), this.getClass(), e.getMessage(), e );
			}
			String errMsg = LocalizedText.encodeKey("ERR_GET_IN_DATA");
			// A real message is appended directly after the localized key with no space; a missing
			// message, or one that is literally the text "null", is replaced by the not-set key.
			if ( e.getMessage() != null && !e.getMessage().equals("null") ) { errMsg = errMsg + e.getMessage(); }
			else { errMsg = errMsg + " " + LocalizedText.encodeKey("ERR_GETDATA_NOT_SET"); }
			wfItem.appendErrorMessage( errMsg );
			new BridgeGateException( errMsg, e );
			wfItem.setComplete( false);
			wfItem.setStatus( wfItem.STATUS_ERROR );		
			wfSession.setCommunicationFailure( true );
			wfSession.getStatusContainer( wfItem.getId() ).addCommunicationError( errMsg );
		}
		
		return wfSession;
	}

	/**
	 * Reads the reply that follows a send on the same outbound adapter. Any stream read is
	 * appended to the SendData's synchronous data, where a GetData whose sync send id points at
	 * this item collects it through getNextSynchronousData in initializeDataStream. Returns true
	 * only when a non-null stream was read.
	 */
	private boolean receiveSynchronousData( SendData sendData, IAdapter outboundAdapter ) throws Exception
	{
		boolean retVal = false;
		
		try
		{
			Log.debug(outboundAdapter.getWfKey(), this.getClass(), "Trans: " + trans.getTransactionId() + " receiveSynchronousData() calling readFromAdapter (outbound)" );
			String adpType = outboundAdapter.getAdapterType();
			// The RVCSYNCRESP entry is put in the session's misc map only for adapters whose type
			// is AS2. The finally block removes it whether the read succeeds or fails, so it does
			// not carry over to later reads in the session.
			if ( "AS2".equalsIgnoreCase(adpType) )
			{
				outboundAdapter.getSession().getMiscHashMap().put("RVCSYNCRESP", "TRUE");
			}
			DataStream srcDataStream = outboundAdapter.readFromAdapter();
			Log.debug(outboundAdapter.getWfKey(), this.getClass(), "Trans: " + trans.getTransactionId() + " receiveSynchronousData() return from readFromAdapter (outbound)" );
			if( srcDataStream != null )
			{
				retVal = true;
				sendData.addSynchronousData( srcDataStream );
			}
		}
		catch ( Exception e )
		{
			Log.error( outboundAdapter.getWfKey(), this.getClass(), e.getMessage(), e );
		    // Exceptions without a message are replaced by a BridgeGateException carrying
		    // localized text and the session's transaction; any other exception is rethrown
		    // unchanged after being logged.
		    if (e.getMessage()==null) {
				String msg = LocalizedText.encodeKey("ERR_GETDATA_NOT_SET");
				throw new BridgeGateException( sendData.getWfSession().getTransaction(), LocalizedText.encodeKey("ERR_ACCESS_INPUT_DATA_") + msg );
		    }
			else { throw e; }
		}
		finally
		{
			//clear the synchronous response flag
			outboundAdapter.getSession().getMiscHashMap().remove("RVCSYNCRESP");
		}
		
		return retVal;
	}

	/**
	 * Core of the inbound read. It builds an InboundTemplate from the item's attributes, resolves
	 * the adapter, reads directly or from a SendData's synchronous queue, classifies the file
	 * type, moves the file into the archive unless direct mode applies, decompresses, decrypts and
	 * finally stores the stream in the session's inbound data stream map. Returns true once a
	 * stream is stored, or when no adapter could be found. Returns false when no data was read,
	 * the sync source item is missing, the compressor is unknown or extraction yields nothing. On
	 * any exception it sets HAS_MORE_DATA to FALSE and clears the found flag before rethrowing.
	 */
	private boolean initializeDataStream(GetData getData, TransactionComInfo transComInfo, WFSession wfSession) throws Exception
	{
		IAdapter iadapter = null;
		DataStream srcDataStream = null;
		boolean retVal = true;
		InboundTemplate inputTemplate = new InboundTemplate();
		inputTemplate.setAdapterAttributeMap( getData.getAdapterAttribMap() );
		// The found flag is optimistically set before the read; the catch blocks and the
		// no-adapter branch set it back to false.
		getData.setDataFound(true);
		
		try 
		{
			// Starting a fresh list here drops adapters recorded by earlier sends, so
			// closeAdapters has to run before the next inbound read if those adapters are to be
			// closed.
			adapterNeedingToBeClosed = new ArrayList();
			iadapter = inputTemplate.getAdapter( wfSession, getData.getId(),getData.getAccountName());	
			// The adapter is registered in the session's inbound adapter map under the GetData id
			// even when getAdapter returned null.
			wfSession.getInboundAdapters().put( getData.getId(), iadapter);

			if ( iadapter != null ) 
	        {
				iadapter.setInboundFieldList(getData.getInboundFieldList());
				iadapter.setOutboundFieldList(getData.getOutboundFieldList());
				iadapter.setSession( wfSession );
				// The GetData's attributes are copied in only when the adapter arrived with no
				// attributes of its own; a non-empty adapter map is left as is.
				if (iadapter.getAdapterAttributeMap() == null || iadapter.getAdapterAttributeMap().size() == 0) {
					iadapter.setAdapterAttributeMap(getData.getAdapterAttribMap());
				}			
				String inboundId = getData.getId();	
				iadapter.setWorkFlowItem( getData );
				// From here on, log lines and archive file names use the session's transaction
				// instead of whatever this instance held before.
				trans = wfSession.getTransaction();
			
				// With no sync send id the data is read from the adapter. Otherwise it comes from
				// the responses that receiveSynchronousData queued on the SendData named by that
				// id.
				if ( getData.getSyncSendDataId() == null )
				{
					long retryCnt = iadapter.getRetryCount();
					// A retry count of zero still allows one read; a count of 3 allows up to three
					// attempts.
					if ( retryCnt == 0 ) { retryCnt = 1; }

					Exception lastE = null;
					for ( int i = 0; i < retryCnt; i++ )
					{
						try
						{   
							Log.debug(wfSession.getWorkflow().getWfKey(),this.getClass(), "Trans: " + trans.getTransactionId() + " initializeDataStream() calling readFromAdapter (inbound)" );
							//DataStream adapters use this session variable (INBOUNDSEQUENCE) to add a sequence
							if ( iadapter instanceof DataStreamAdapter )
							wfSession.getMiscHashMap().put("INBOUNDSEQUENCE", (""+inboundSequence) );
							srcDataStream = iadapter.readFromAdapter();
							Log.debug(wfSession.getWorkflow().getWfKey(),this.getClass(), "Trans: " + trans.getTransactionId() + " initializeDataStream() return from readFromAdapter (inbound)" );
							if ( srcDataStream != null ) { getData.setRecordSize( srcDataStream.getDataStreamSize() ); }
							// A read that returns normally ends the loop even if it returned null,
							// so "no data" is not retried.
							lastE = null;
							break;
						}
						catch ( Exception e ) 
						{
							lastE = e;
							// When the adapter retries on failure, the loop waits and tries again.
							// After the final failed attempt the loop ends and the stored
							// exception is rethrown below. For example, with three attempts that
							// all fail, there are three reads and three waits before the throw.
							if ( iadapter.retryOnFailure() ) 
							{
								iadapter.waitAfterFailure();
							}
							else
							{
								// Without retries the first failure ends the read. A plain
								// exception with no message is wrapped with localized text; every
								// other exception is rethrown as is and reaches the outer catch
								// blocks.
								if ( (e.getMessage()==null) && !(e instanceof BridgeGateException)) 
								{
									Log.debug( wfSession.getWorkflow().getWfKey(), this.getClass(), e.getMessage(), e );
									String msg = LocalizedText.encodeKey("ERR_GETDATA_NOT_SET");
									e.printStackTrace();
									throw new BridgeGateException( wfSession.getTransaction(), LocalizedText.encodeKey("ERR_ACCESS_INPUT_DATA_") + msg );
								}
								else { throw e; }
							}
						}
					}
					if ( lastE != null ) { throw lastE; }

				}
				else
				{
					IWorkflowItem tempItem = wfSession.getWfItemById( getData.getSyncSendDataId() );
					// If the sync source id does not name a SendData in this session, the method
					// returns false before any stream or HAS_MORE_DATA value is stored.
					if ( tempItem == null || !(tempItem instanceof SendData ) ) { return false; }
					SendData sd = (SendData)tempItem;
					srcDataStream = sd.getNextSynchronousData();
					if ( srcDataStream != null ) { getData.setRecordSize( srcDataStream.getDataStreamSize() ); }
				}
				
				// HAS_MORE_DATA is set from the adapter before the null check, so it is recorded
				// as "TRUE" or "FALSE" even when nothing was read.
				wfSession.addWfItemVar( getData.getId(), "HAS_MORE_DATA", String.valueOf(iadapter.hasMoreData()).toUpperCase() );
				
				// A null stream only adds a status message and makes the method return false;
				// nothing is stored in the inbound map and the sequence does not advance.
				if ( srcDataStream == null )
				{
					String msg = LocalizedText.encodeKey("MSG_NO_DATA_TO_GET");
					getData.appendStatusMessage(msg);
					retVal = false;
				}
				else
				{
					String sourceFileExt = "";
					String sourceFileName = "";
					// File type detection runs only for streams backed by an existing regular
					// file; other streams skip it, and FILE_TYPE is then not set by this method.
					if ( srcDataStream != null && srcDataStream.getFile() != null && srcDataStream.getFile().isFile() )
					{
						Log.debug(wfSession.getWorkflow().getWfKey(),this.getClass(),"Trans: " + trans.getTransactionId() + " initializeDataStream() Determining FormatIdentification");
						String fileType = "";
						// Identification looks at the file's content; a null result leaves
						// fileType empty so the name-based fallbacks below can supply it.
						FormatDescription fd = FormatIdentification.identify(srcDataStream.getFile());
						if (fd != null) {
							fileType = fd.getShortName();
						}
						// get sourceFileName from iadapter constructed filename. If null, then use
						// datastream filename. Then if that's null, then use
						// 'FILENAMEMASK' adapter attribute value, and lastly the 'CONNECTIONSTRING'
						// adapter attribute value
						sourceFileName = iadapter.getFileName();
						if (FileUtil.isFileExtMissing(sourceFileName))
							sourceFileName = srcDataStream.getFile().getName();
						if (FileUtil.isFileExtMissing(sourceFileName))
							sourceFileName = (String) getData.getAdapterAttribMap().get("FILENAMEMASK");
						if (FileUtil.isFileExtMissing(sourceFileName))
							sourceFileName = (String) getData.getAdapterAttribMap().get("CONNECTIONSTRING");
						// Tika detection is tried only when content identification found nothing
						// and none of the name candidates has an extension.
						if (fileType.isEmpty() && FileUtil.isFileExtMissing(sourceFileName)) {
							fileType = FileUtil.getFileTypeFromTika(srcDataStream.getFile());
						}

						if (sourceFileName != null && sourceFileName.length() != 0) {
							// The extension is the text after the last dot, cut at the first
							// percent sign; for example "in.csv%1" gives "csv" and "report" gives
							// an empty extension.
							if (sourceFileName.lastIndexOf(".") != -1) {
								sourceFileExt = sourceFileName.substring(sourceFileName.lastIndexOf(".") + 1);
								if (sourceFileExt != null && sourceFileExt.indexOf("%") != -1) {
									sourceFileExt = sourceFileExt.substring(0, sourceFileExt.indexOf("%"));
								}
							}
							if (sourceFileExt.length() > 0) {
								// When both values exist, the identified type wins, except that a
								// TGZ or JAR extension overrides a mismatched identification; when
								// identification found nothing, the extension is used. For
								// example, identification "GZ" with name "x.tgz" ends as "TGZ".
								if (fileType.length() > 0) {
									// if format identification did not confirm (ex, TGZ is not confirmed)
									if (!fileType.equalsIgnoreCase(sourceFileExt)) {
										// for special cases, use ext name instead if .TGZ and .JAR
										if (sourceFileExt.equalsIgnoreCase("TGZ") || sourceFileExt.equalsIgnoreCase("JAR")) {
											fileType = sourceFileExt;
										}
									}
								} else {
									fileType = sourceFileExt;
								}
							}
							getData.appendStatusMessage(
									LocalizedText.encodeKey("FILE_MIME_TYPE") + " " + fileType.toUpperCase());
							wfSession.addWfItemVar(getData.getId(), "FILE_TYPE", fileType.toUpperCase());
						} else if (fileType.length() > 0) {
							getData.appendStatusMessage(
									LocalizedText.encodeKey("FILE_MIME_TYPE") + " " + fileType.toUpperCase());
							wfSession.addWfItemVar(getData.getId(), "FILE_TYPE", fileType.toUpperCase());
						} else {
							getData.appendStatusMessage(LocalizedText.encodeKey("FILE_MIME_TYPE") + " ---");
							wfSession.addWfItemVar(getData.getId(), "FILE_TYPE","---");
						}
					}

					String directMode = (String)getData.getAdapterAttribMap().get("INBOUND_DIRECT_MODE");
					if ( ((directMode != null) && "TRUE".equalsIgnoreCase( directMode)) || !getData.archiveTransactionData() ) 
					{
						//direct mode requested or transaction data is not archived
						inboundDirectMode = true;
					}
					if ("DATABASE".equals(getData.getAdapterAttribMap().get("ADAPTER_TYPE"))) {
						//always use direct mode for DATABASE inbound adapter.
						inboundDirectMode = true;
					}
					// Outside direct mode the file is moved into the account/group archive folder
					// for the session's archive date and named
					// transaction.account.workflow.inboundId.sequence.INBOUND.DAT; for example
					// transaction T1, account acct1, workflow wf1, item 3, sequence 0 gives
					// "T1.acct1.wf1.3.0.INBOUND.DAT".
					if ( !inboundDirectMode )
					{
						Log.debug(wfSession.getWorkflow().getWfKey(),this.getClass(), "Trans: " + trans.getTransactionId() + " initializeDataStream() Not inboundDirectMode, moving file to INBOUND.DAT" );
						String origLocation = srcDataStream.getFileLocation();
						String origFileName = srcDataStream.getFileName();
						String newLocation =  FileUtil.makeFilePath( trans.getAccountName() + "/" + trans.getWorkflowGroupName() ) + "/" + FileUtil.getArchiveDateString( wfSession.getArchiveDate() );
						String newFileName =	trans.getTransactionId()+"."+trans.getAccountName()+"."+wfSession.getWorkflowName()+"."+ inboundId +"."+inboundSequence+"."+ "INBOUND.DAT";
						boolean moved = srcDataStream.moveFile( newLocation , newFileName );
						if ( !moved ) 
						{
							//move failed, so switch to direct mode and keep the original location
							Log.debug(wfSession.getWorkflow().getWfKey(),this.getClass(), "Trans: " + trans.getTransactionId() + " Failed srcDataStream.movedFile: " + newLocation + " / " + newFileName+"  \n\rForcing inboundDirectMode." );
							// A failed move only adds a status message; the read still succeeds
							// using the file where the adapter left it.
							getData.appendStatusMessage( "Transporter " + LocalizedText.encodeKey("ERR_ACCESS_IN_DATA_FILE_") + srcDataStream.getFileLocation() + "\\" + srcDataStream.getFileName() + "<br>" );

							inboundDirectMode = true;
							srcDataStream.setFileLocation( origLocation );
							srcDataStream.setFileName( origFileName );
						}
						else { Log.debug(wfSession.getWorkflow().getWfKey(),this.getClass(), "Trans: " + trans.getTransactionId() + " Success srcDataStream.movedFile: " + newLocation + " / " + newFileName ); }
					}
					
					// The sequence advances once per non-null inbound stream, whether or not the
					// archive move happened.
					inboundSequence++;
					String syncLinkName = (String)inputTemplate.getAdapterAttributeMap().get("SYNCHRONOUS_LINK_NAME"); 
					// With a synchronous link name, the adapter is registered in the session's
					// sync out link map under the workflow name followed by the link name.
					if ( syncLinkName != null && syncLinkName.length() > 0 ) 
					{
						Log.debug(wfSession.getWorkflow().getWfKey(),this.getClass(), "Trans: " + trans.getTransactionId() + " initializeDataStream() WILL NEVER EXECUTE BUT JORDAN SAYS TO LEAVE ALONE.  KT 9/15/06" );
						iadapter.setSyncLinkName( syncLinkName );
						wfSession.getSyncOutLinkMap().put( wfSession.getWorkflowName() + syncLinkName, iadapter );
					}

					DataStream outDataStream = srcDataStream;
					String outFilePath = null;
				    // Only a stream that yields a file gets its name recorded. Otherwise
				    // outFilePath stays null, which turns off both decompression and decryption
				    // below.
				    if (outDataStream.getFile(true) != null) {
						//record the file name
						getData.addFileName( outDataStream.getFileName() );
						outFilePath = outDataStream.getFile(true).getPath();
					}
						
					// The ZIP attribute is read from the template first and from the adapter as a
					// fallback. Any non-empty value triggers extraction, but the compressor is
					// chosen from the file itself, not from this value.
					String zipAttr = (String)inputTemplate.getAdapterAttributeMap().get("ZIP");	
					if (zipAttr == null) {
						zipAttr = (String)iadapter.getAdapterAttributeMap().get("ZIP");
					}
					if( outFilePath != null && zipAttr != null && zipAttr.length() > 0 )
					{
						Log.debug(wfSession.getWorkflow().getWfKey(),this.getClass(), "Trans: " + trans.getTransactionId() + " initializeDataStream() Performing Decompression Logic" );

						File compressedFile = new File( outFilePath );
						ICompressor compressor = CompressorFactory.getCompressor( compressedFile );
						// An unrecognised archive format stops the read with an error,
						// IS_COMPRESSED set to FALSE and a false result; no stream is stored.
						if ( compressor == null )
						{
							getData.appendErrorMessage( LocalizedText.encodeKey("MSG_UNKNOWN_COMPRESSION_TYPE") );
							wfSession.addWfItemVar( getData.getId(), "IS_COMPRESSED", "FALSE" );
							return false;
						}

						String unzipFolder = "";
						boolean useUserSpecUnzipFolder = false;
						String userSpecUnzipFolder = (String)inputTemplate.getAdapterAttributeMap().get( "DECOMPRESSION_DIRECTORY" );
						if ( userSpecUnzipFolder == null ) {userSpecUnzipFolder = (String)iadapter.getAdapterAttributeMap().get( "DECOMPRESSION_DIRECTORY" ); }
						// Files are extracted into DECOMPRESSION_DIRECTORY (template first, then
						// adapter) when it is set, otherwise beside the compressed file; either
						// path is then expanded with session variables.
						if ( userSpecUnzipFolder != null && userSpecUnzipFolder.length() > 0 )
						{
							useUserSpecUnzipFolder = true;
							unzipFolder = userSpecUnzipFolder;
						}
						else { unzipFolder = outDataStream.getFileLocation(); }
						unzipFolder = iadapter.expandWithSessionVars( getData.getId(), unzipFolder, "FILE_LOCATION" );

						// The password is passed only when USE_ZIP_PASSWORD reads as "true" in any
						// letter case; a missing or other value sends null.
						boolean useZipPassword = Boolean.valueOf( (String)iadapter.getAdapterAttributeMap().get("USE_ZIP_PASSWORD") );
						String zipPassword = (String)iadapter.getAdapterAttributeMap().get("ZIP_PASSWORD");
						String[] decompressedFiles = compressor.extract( outFilePath, unzipFolder, wfSession, getData, iadapter, useZipPassword? zipPassword: null );
						// An extraction that produces no entries ends the read with false and
						// leaves no stream in the inbound map.
						if ( decompressedFiles == null || decompressedFiles.length == 0 ) { return false; }						
							
						String compressedFileName = sourceFileName;
						if (compressedFileName != null ) {
							// A single leading backslash is stripped from the recorded compressed
							// file name, so "\in.zip" is stored as "in.zip".
							if (compressedFileName.startsWith("\\")) {
								compressedFileName = compressedFileName.substring(1);
							}
						}
						wfSession.addWfItemVar( getData.getId(), "COMPRESSED_FILE_NAME", compressedFileName );
						wfSession.addWfItemVar(getData.getId(), "COMPRESSED_FILE_LOCATION",iadapter.getAdapterAttributeMap().get("FILE_LOCATION"));
						wfSession.addWfItemVar(getData.getId(), "COMPRESSED_FILE_SIZE", ("" + srcDataStream.getFile().length()));
						// COMPRESSED_FILE_DATE reuses the item's FILE_DATE variable when the
						// adapter set one, and falls back to the compressed file's last-modified
						// time.
						wfSession.addWfItemVar(getData.getId(), "COMPRESSED_FILE_DATE", wfSession.getWfItemVar(getData.getId(),"FILE_DATE")!=null?wfSession.getWfItemVar(getData.getId(),"FILE_DATE") : new Date(srcDataStream.getFile().lastModified()));
						wfSession.addWfItemVar(getData.getId(), "IS_COMPRESSED", "TRUE");
						wfSession.addWfItemVar(getData.getId(), "NUM_OF_DECOMPRESSED_FILES", ("" + decompressedFiles.length));
						wfSession.addWfItemVar(getData.getId(), "DECOMPRESSED_FILES_LOCATION", unzipFolder);

						//Status message...
						if ( useUserSpecUnzipFolder )
						{
							DynamicText dt = new DynamicText( LocalizedText.getLocalizedString("MSG_DECOMPRESSED_FILES_USER") );
							dt.setNextPlaceHolder( String.valueOf(decompressedFiles.length) );
							dt.setNextPlaceHolder( unzipFolder );
							getData.appendStatusMessage( dt.getText() );
						}
						else
						{
							DynamicText dt = new DynamicText( LocalizedText.getLocalizedString("MSG_DECOMPRESSED_FILES") );
							dt.setNextPlaceHolder( String.valueOf(decompressedFiles.length) );
							getData.appendStatusMessage( dt.getText() );
						}

						//list the decompressed files when tracing is enabled
						if ( wfSession.isTracingEnabled )
						{
							// At most ten extracted names are listed: 12 files give the list
							// header, ten names and a final "...".
							int maxListCount = ( decompressedFiles.length > 10 )? 10 : decompressedFiles.length;
							for( int x = 0; x < maxListCount; x++ )
							{
								if ( x == 0 ) { getData.appendStatusMessage( LocalizedText.getLocalizedString("MSG_DECOMPRESSED_FILES_LIST") ); }
								getData.appendStatusMessage( "&nbsp;&nbsp;" + decompressedFiles[x] );
							}
							if ( decompressedFiles.length > 10 ) { getData.appendStatusMessage( "..." ); }
						}
						
						// With a user-chosen extraction folder, the compressed stream itself
						// becomes the item's inbound data and the method returns at once, so
						// decryption and the collector check do not run.
						if ( useUserSpecUnzipFolder )
						{
							// Put datastream for the zip file back in the Map
							wfSession.getInboundDataStreamMap().put(getData.getId(), outDataStream);

							return retVal;
						}												
						
						if ( decompressedFiles == null || decompressedFiles.length == 0 )
						{
							throw new BridgeGateException( LocalizedText.getLocalizedString("MSG_NOT_COMPRESSED_OR_NO_ENTRIES_FOUND") );
						}
						else
						{
							if ( decompressedFiles.length > 1 )
							{
								getData.appendStatusMessage( LocalizedText.getLocalizedString("MSG_DECOMPRESSED_FILES_LIST_MULTIPLE_FILES") );
							}
							
							//If there is more than one file let's take the last one....
							String zipEntryName = decompressedFiles[ decompressedFiles.length - 1];
							File origExtractedFile = new File( unzipFolder + "/" + zipEntryName );
							File extractedFile = new File( outFilePath.substring(0, outFilePath.length()-3) + "UNZ.DAT" );
							boolean renamed = origExtractedFile.renameTo( extractedFile );

							// When the rename fails, the stream points at the extracted file in
							// its original place.
							outDataStream = new DataStream( ( (renamed)? extractedFile : origExtractedFile ) );
							outFilePath = outDataStream.getFile().getPath();
							//record the file name
							getData.addFileName( outDataStream.getFileName() );
							// DATA_SIZE now reflects the extracted file instead of the compressed
							// one.
							getData.getStatusContainer().getWfItemVariables().put("DATA_SIZE", ""+outDataStream.getDataStreamSize());
						}
					}
				
					String decrypt = (String)inputTemplate.getAdapterAttributeMap().get( "ENCRYPTION_TYPE" );
					String key	= (String)inputTemplate.getAdapterAttributeMap().get( "ENCRYPTION_PARAM1" );
					String UserID = (String)inputTemplate.getAdapterAttributeMap().get( "ENCRYPTION_PARAM2");
					boolean deletePlainTextFile 
		            =  (inputTemplate.getAdapterAttributeMap().containsKey("DONT_RETAIN_PLAIN_TEXT") 
		             && (inputTemplate.getAdapterAttributeMap().get("DONT_RETAIN_PLAIN_TEXT").toString().equalsIgnoreCase("TRUE")));
					String additionalParams = (String)inputTemplate.getAdapterAttributeMap().get( "ENCRYPTION_PARAM_PGP" );
					
					// Decryption runs only for a file-backed stream whose ENCRYPTION_TYPE is set
					// and is not NONE in any letter case.
					if( outFilePath != null && decrypt != null && decrypt.length() > 0 && !decrypt.equalsIgnoreCase("NONE") )
					{
						Log.debug(wfSession.getWorkflow().getWfKey(),this.getClass(), "Trans: " + trans.getTransactionId() + " initializeDataStream() Performing Decryption Logic" );

						// The input is copied to a sibling file ending in "DEC.DAT" (for example
						// "x.INBOUND.DEC.DAT") and the copy is handed to the security manager, so
						// the original file stays as it was.
						String decryptoFilePath = outFilePath.substring(0, outFilePath.length()-3) + "DEC.DAT" ;
						outDataStream.copyFile(decryptoFilePath, null);
						DataStream decryptOutDataStream = null;
						decryptOutDataStream = new DataStream( new File (decryptoFilePath) );

						getData.appendStatusMessage( LocalizedText.encodeKey("FRG_DECRYPT_IN_DATA") + "<br>" );
						BGSecurityManager securityMgr = new BGSecurityManager( decrypt, wfSession );
						
						StringBuffer logBuffer = new StringBuffer();
						// The stream returned by decrypt replaces outDataStream, so the stored
						// inbound data is the plain text.
						outDataStream = securityMgr.decrypt( key, decryptOutDataStream ,UserID , logBuffer );
						try {
							// Only for JCE is the temporary copy deleted and closed after
							// decryption; a failure while cleaning up is logged and does not stop
							// the read.
							if ("JCE".equalsIgnoreCase(decrypt)) {
								decryptOutDataStream.delete();
								decryptOutDataStream.close();
							}
						} catch (Exception e) {
							Log.debug(this.getClass(),"error cleaning up temp decryption DataStream file",e);
						}						
                       
						// With DONT_RETAIN_PLAIN_TEXT set to TRUE, the decrypted file is added to
						// the session's list of files to delete.
						if (deletePlainTextFile){
							wfSession.addFileListToDeleteEncryptionDecryption(outDataStream.getFileAbsolutePath());
						}
						
						getData.appendStatusMessage( logBuffer.toString() );
						//record the file name
						getData.addFileName( outDataStream.getFileName() );					
						getData.getStatusContainer().getWfItemVariables().put("DATA_SIZE", ""+outDataStream.getFile().length());
					}
				
					// A stream whose collector check fails aborts the read with an exception.
					// Outside direct mode a passing stream is closed here, while in direct mode it
					// stays open.
					if ( !outDataStream.checkDataCollector() ) 
						throw new BridgeGateException( LocalizedText.getLocalizedString("ERR_ACCESS_INPUT_DATA_") );
					else if ( !inboundDirectMode ) { outDataStream.close(); }

					if ( getData.getCurrentTransComInfo() != null )
					{
						//RECORD_SIZE.
						if ( outDataStream.getFile() != null ) { getData.getCurrentTransComInfo().setRecordSize( outDataStream.getDataStreamSize() ); }
						else if ( iadapter != null && "SESION_DATA".equals(iadapter.getAdapterType()) ) { getData.getCurrentTransComInfo().setRecordSize( outDataStream.getDataStreamSize() ); } 
					}

					Log.debug(wfSession.getWorkflow().getWfKey(),this.getClass(), "Trans: " + trans.getTransactionId() + " initializeDataStream() Putting Inbound Data Stream in the WfSession" );
					// Forward-only sends and later items find this stream through the inbound map
					// by the GetData id.
					wfSession.getInboundDataStreamMap().put(getData.getId(), outDataStream);
				}
	        } 
			else 
			{	
	        	// Without an adapter the error names the PREDEFINED connection when one is
	        	// configured and the adapter type otherwise; nothing is thrown and retVal is still
	        	// true.
	        	if ( inputTemplate.getAdapterAttributeMap().get("PREDEFINED") != null )
	        	{
					getData.appendErrorMessage( LocalizedText.encodeKey("ERR_LOCATING_PREDEFINED_") + " " + inputTemplate.getAdapterAttributeMap().get("PREDEFINED") );

				}
				else { getData.appendErrorMessage( LocalizedText.encodeKey("ERR_LOCATING_ADAPTER_") + " " + inputTemplate.getAdapterAttributeMap().get("ADAPTER_TYPE") ); }
				
				wfSession.addWfItemVar( getData.getId(), "HAS_MORE_DATA", "FALSE" );
				getData.setDataFound(false);
			}
			
			return retVal;

		}	catch ( BridgeGateException e ) 
		{
			getData.setDataFound(false);

			wfSession.addWfItemVar( getData.getId(), "HAS_MORE_DATA", "FALSE" );
			// A BridgeGateException is rethrown unchanged after the flags are reset; getData turns
			// it into item and session errors.
			throw e;
		} 
		catch ( Throwable e ) 
		{
			getData.setDataFound(false);
			wfSession.addWfItemVar( getData.getId(), "HAS_MORE_DATA", "FALSE" );
			String errMsg = LocalizedText.encodeKey("ERR_ACCESS_INPUT_DATA_");
			String exMsg = e.getMessage();
			// Other failures are wrapped with the input-data key, with the message passed through
			// removeMySQLTrace; a missing or "null" message is replaced by the not-set key.
			if ( exMsg != null && !exMsg.equals("null") ) { errMsg = errMsg + GeneralUtil.removeMySQLTrace( exMsg ); }
			else { errMsg = errMsg + LocalizedText.encodeKey("ERR_GETDATA_NOT_SET"); }
			Log.debug(wfSession.getWorkflow().getWfKey(),this.getClass(), "Trans: " + trans.getTransactionId() + " Exception receiving data from adapter " + errMsg, e );
			wfSession.addWfItemVar( getData.getId(), "HAS_MORE_DATA", "FALSE" );
			throw new BridgeGateException(wfSession.getTransaction(), errMsg , e, "IN DATA" );
		} 

	}

	/**
	 * Renames a stream's file in its own folder by replacing the last three characters of its name
	 * with "QUE", so "T1.OUT.DAT" becomes "T1.OUT.QUE". A failed move, or a file with no parent
	 * folder, is only logged.
	 */
	public void queueFile( DataStream dataStream ) throws Exception 
	{
		String fileName = dataStream.getFileName();
		String fileLocation = dataStream.getFile().getParent();
		if ( fileLocation != null ) 
		{
			 fileName = fileName.substring( 0, fileName.length() - 3 ) + "QUE";
			 Log.debug( this.getClass(), "*** Transporter::queueFile() : fileName = " + fileName );
			 boolean filearchived = dataStream.moveFile( fileLocation, fileName );
			 if ( filearchived ) { Log.debug( this.getClass(), "file queued as " + fileName ); }
			 else { Log.debug( this.getClass(), "Unable to move queue outbound file :" + fileName ); }
		 }
		 else { Log.debug( this.getClass(), "Unable to move queue outbound file :" + fileLocation + "/" + fileName ); }
	}
	

	/**
	 * Sends one file with the item's own outbound template. The session status is set to true
	 * first. A failure while parsing the file name is recorded as a processing error and marks the
	 * item incomplete, but the send is still attempted afterwards. The stream is closed after the
	 * send and the session is returned.
	 */
	public WFSession sendOutboundData(File file, WFSession wfSession, SendData sendData)
	{

		wfSession.setStatus( true );
		String fileName = null;
		try
		{
			fileName = file.getName();
			// The parse result is not used; the call serves only to raise an exception for a name
			// it rejects.
			FileUtil.parseFileName( fileName );
		}		
		catch (Exception e)
		{
			e.printStackTrace();
			String errMsg = LocalizedText.encodeKey("ERR_SND_OUT_DATA_");
			if ( e.getMessage() != null && !e.getMessage().equals("null") ) { errMsg = errMsg + e.getMessage(); }
			else { errMsg = errMsg + " " + LocalizedText.encodeKey("ERR_SENDDATA_NOT_SET"); }
			BridgeGateException be = new BridgeGateException( errMsg , e );
			be.setTransaction( trans );
			sendData.getStatusContainer().addProcessingError( be );
			wfSession.setProcessingFailure( true );
			wfSession.setStatus( false );
			sendData.setComplete(false);
		}

		DataStream dataStream = new DataStream(file);
		sendOutboundData( wfSession, dataStream, sendData, sendData.getOutboundTemplate(), false );
		dataStream.close();
		
		return wfSession;
	}
	
	/**
	 * Chooses the data source for a SendData. Session-data and called-workflow types send a
	 * variable's text. Otherwise, items without an inbound id send translated temp files, and
	 * items with one forward the inbound stream. The item is marked complete up front. Any
	 * exception marks it incomplete, with QUEUED status when the template guarantees delivery and
	 * ERROR otherwise, and the finally block closes the stream.
	 */
	public WFSession sendOutboundData( IWorkflowItem wfItem, WFSession wfSession )
	{
		wfItem.setComplete( true );
		SendData sendData = (SendData) wfItem;

		DataStream ds = null;
		sendData.setDataSent(false);
		OutboundTemplate outTemplate = null;
		Transaction trans = wfSession.getTransaction();

		try
		{		
			String outboundId = sendData.getOutboundId();
			outTemplate = (OutboundTemplate) wfSession.getOutboundMap().get( outboundId );
			// A one-element list used only when final names go into temp file names; it replaces
			// the session's temp outbound list for this outbound id.
			ArrayList<DataStream> newFileNameList = new ArrayList<DataStream>(1);
			if ( "SESSION_DATA".equals( sendData.getSourceType() ) || "CWF_DATA".equals( sendData.getSourceType() ) || "CALL_WORKFLOW_DATA".equals( sendData.getSourceType() ) ) 
			{

				Log.debug(wfSession.getWorkflow().getWfKey(),this.getClass(), "Trans: " + trans.getTransactionId() +  " Sending Session Data" );

				// Expansion is tried first. A null result, or one equal to the unexpanded map
				// name, is treated as "not found" and triggers the variable lookups below.
				Object sessionData = wfSession.expandWithSessionVars(sendData.getSourceWFItemId(), sendData.getSourceMapName());

				if ( "SESSION_DATA".equals( sendData.getSourceType() ) )
				{
					if (sessionData == null || sessionData.toString().equals(sendData.getSourceMapName())) {
						IWorkflowItem item = wfSession.getWfItemById(sendData.getSourceWFItemId());
						
						Field tempField = null;
						// For a Translate source, a Field tells the lookup which output to read:
						// TRANSLATION_OUTPUT passes the outbound name and source item id, and a
						// known outbound name passes only that name; any other source uses no
						// Field.
						if ((item instanceof Translate)
								&& "TRANSLATION_OUTPUT".equals(sendData.getSourceMapName())) {
							tempField = new Field();
							tempField.setOutboundName(sendData.getOutboundName());
							tempField.setWfItemId(sendData.getSourceWFItemId()); 
						} else if ((item instanceof Translate) && (sendData != null) && wfSession.hasOutboundByName(sendData.getOutboundName())) {
							tempField = new Field();
							tempField.setOutboundName(sendData.getOutboundName());
						}

						sessionData = wfSession.getWfItemVar( sendData.getSourceWFItemId(), sendData.getSourceMapName(), tempField );

						// fall back to the variables of the source item's status container
						try {
							if (sessionData == null) {
								String key = sendData.getSourceMapName();
								IWorkflowItem srcWFItem = wfSession.getWfItemById(sendData.getSourceWFItemId());
								if (srcWFItem != null && srcWFItem.getStatusContainer() != null) {
									Object sessObj = srcWFItem.getStatusContainer().getWfItemVariable(key);
									if (sessObj != null) {
										sessionData = sessObj;
									}
								}
							}
						} catch (Exception ex) {
							Log.debug(this.getClass(), () -> " processCompletedVariable() error", ex);
						}							
					}
				}
				else
				{
					if (sessionData == null || sessionData.toString().equals(sendData.getSourceMapName())) {
						
						// The called workflow is located through the controller by the
						// CALL_WORKFLOW_ACCOUNT, CALL_WORKFLOW_GROUP and CALL_WORKFLOW attributes,
						// and the source item is looked up in that workflow rather than in the
						// session.
						String callWorkFlowAccountName = (String)sendData.getOutboundTemplate().getAdapterAttributeMap().get("CALL_WORKFLOW_ACCOUNT");
						String callWorkFlowGroup = (String)sendData.getOutboundTemplate().getAdapterAttributeMap().get("CALL_WORKFLOW_GROUP");
						String callWorkFlow = (String)sendData.getOutboundTemplate().getAdapterAttributeMap().get("CALL_WORKFLOW");
						Workflow wf = BridgeGateController.getInstance().getWorkflowByName(callWorkFlowAccountName, callWorkFlowGroup, callWorkFlow);

						IWorkflowItem item = wf.getWfItemById(sendData.getSourceWFItemId());
						Field tempField = new Field();
						// save the called workflow and the record type
						tempField.saveCalledWorkFlowAccountName(callWorkFlowAccountName);
						tempField.saveCalledWorkFlowGroup(callWorkFlowGroup);
						tempField.saveCalledWorkFlow(callWorkFlow);
						tempField.setRecordType(sendData.getSourceType());

						if ((item instanceof Translate)
								&& "TRANSLATION_OUTPUT".equals(sendData.getSourceMapName())) {
							tempField.setOutboundName(sendData.getOutboundName());
							tempField.setWfItemId(sendData.getSourceWFItemId()); 
						} else if ((item instanceof Translate) && (sendData != null) && wfSession.hasOutboundByName(sendData.getOutboundName())) {
							// This branch starts a fresh Field, so the called-workflow names and
							// record type saved above are not passed to the lookup in that case.
							tempField = new Field();
							tempField.setOutboundName(sendData.getOutboundName());
						}

						sessionData = wfSession.getWfItemVar( sendData.getSourceWFItemId(), sendData.getSourceMapName(), tempField );
					}
				}
				String sessionDataStr = "";
				// A null value becomes an empty string, which gives a zero-size stream and leads
				// to the "data not found" message naming the source type, map name and item id.
				if ( sessionData != null ) { sessionDataStr = sessionData.toString(); }
				DataStream sessionDataDS = new DataStream( new StringBuffer( sessionDataStr ) );
				ds = new DataStream();
				ds.setDataStream(sessionDataDS);
				ds.setEncoding(sendData.getEncoding());
																	
				// Only non-empty text is sent; the stream wraps a second in-memory stream and
				// carries the item's encoding.
				if ( ds.getDataStreamSize() > 0 ) { sendOutboundData( wfSession, ds, sendData, outTemplate, false); }
				else
				{
					sendData.setDataSent(false);
					DynamicText dt = new DynamicText( LocalizedText.getLocalizedString("MSG_DATA_NOT_FOUND") );
					dt.setNextPlaceHolder( sendData.getSourceType() );
					dt.setNextPlaceHolder( sendData.getSourceMapName() );
					dt.setNextPlaceHolder( sendData.getSourceWFItemId() );
					sendData.appendStatusMessage( dt.getText() );
				}

				// After a successful send, truncated message lists are restored and the stream's
				// file name is recorded on the item.
				if ( sendData.isDataSent() ) 
				{
					//Guaranty Delivery
					checkGuarantyDeliveryResetStatusContainerWasTruncated(sendData);
					sendData.addFileName( ds.getFileName() );
				}
				else 
				{
					String msg = LocalizedText.encodeKey("MSG_NO_DATA_TO_SEND");
					//data was present but could not be sent
					try { if ( (sessionDataStr != null) && !sessionDataStr.isEmpty() ) { msg = LocalizedText.encodeKey("MSG_UNABLE_TO_SEND_DATA");} }
					catch (Exception ex) {}
					wfItem.appendStatusMessage( msg );
				}								

				if ( !sendData.archiveTransactionData() && sendData.isGuarantyDelivery() ) 
				{
					// For guaranteed delivery without archiving, both streams keep their temp file
					// only when the send failed, so a later retry still has the data.
					sessionDataDS.setArchiveTempFile( ! sendData.isDataSent() );
					ds.setArchiveTempFile( ! sendData.isDataSent() );			}
				
		        if (BridgeGateController.getInstance().isFinalNameInTempFileName()) {
				newFileNameList.add(ds);
				wfSession.getTmpOutboundFileNames().put(outboundId, newFileNameList);
		        }
			} 
			else 
			{
				
				// Translated data goes through sendTranslatedData_DataStream when the adapter type
				// is "Data Stream" and each relation is sent separately; every other case uses
				// sendTranslatedData.
				if ( sendData.getInboundId() == null )
				{
					if (sendData != null && sendData.getOutboundTemplate() != null
							&& sendData.getOutboundTemplate().getAdapterOrNull(wfSession, wfItem.getId()) != null
							&& "Data Stream".equals(sendData.getOutboundTemplate().getAdapter(wfSession, wfItem.getId()).getAdapterType())
							&& sendData.isSendEachRelation()) {
						wfSession = sendTranslatedData_DataStream( wfItem, wfSession );
					} else {
						wfSession = sendTranslatedData( wfItem, wfSession );
					}
					if ( sendData.isDataSent() )  { checkGuarantyDeliveryResetStatusContainerWasTruncated(sendData); }
				}
				else 
				{
					Log.debug(wfSession.getWorkflow().getWfKey(),this.getClass(), "Trans: " + trans.getTransactionId() + " Sending Forward Only Data" );

					DataStream inboundDS = (DataStream) wfSession.getInboundDataStreamMap().get( sendData.getInboundId() );
					IWorkflowItem inboundWFItem = wfSession.getWfItemById(sendData.getInboundId());
				    // When the inbound stream is no longer in the map but the inbound item
				    // succeeded, a stream is rebuilt from the transaction's temp file path.
				    if ((inboundDS == null) && (IWorkflowStatus.STATUS_SUCCESS.equals(inboundWFItem.getStatus()))) 
					{
				    	inboundDS = getTransactionsArchivedFile( wfSession, sendData, trans);
					}
				    
					if ( (inboundDS != null) && (IWorkflowStatus.STATUS_SUCCESS.equals(inboundWFItem.getStatus())) ) 
					{
						ds = new DataStream();
						try 
						{
							// The inbound stream is closed before being wrapped; a failure to
							// close is logged and the send continues.
							inboundDS.close();
						} 
						catch ( Exception ex ) { Log.debug( this.getClass(), " sendOutboundData() Forward Only Data Exception closing inbound DataStream : ", ex ); }
						
						ds.setDataStream(inboundDS);

						WorkflowItem wfTmpItem = (WorkflowItem) wfSession.getWfItemById(sendData.getInboundId());
						if ( wfTmpItem != null && wfTmpItem.getId().equals(sendData.getInboundId()) )
						{
							// The archive flags are reconciled. If the inbound item archived its
							// data, the send archives too. If only the send archives, the data is
							// copied to an account/group/date folder under
							// transaction.ACCOUNT.WORKFLOW.outboundId.sequence.0.FWDONLY.DAT and
							// the stream is pointed at the copy.
							if ( wfTmpItem.archiveTransactionData() && !sendData.archiveTransactionData() ) { sendData.setArchiveTransactionData(true); }
							else if ( !wfTmpItem.archiveTransactionData() && sendData.archiveTransactionData() )
							{
								//If the data has NOT been logged, but transaction needs to archive the data, we will
								// make a copy of the data ourselves so archiving can be done in sendOutboundData
								String fwdonlyLocation = FileUtil.makeFilePath( trans.getAccountName() + File.separator + trans.getWorkflowGroupName() ) + File.separator + FileUtil.getArchiveDateString( wfSession.getArchiveDate() );
								String fwdonlyFilePath = trans.getTransactionId() + "." + trans.getAccountName().toUpperCase() + "." + wfSession.getWorkflowName().toUpperCase() + "." + sendData.getOutboundTemplate().getOutboundId() + "." + outboundSequence + ".0." + "FWDONLY.DAT";
								ds.copyFile( fwdonlyLocation + File.separator + fwdonlyFilePath, null );								
								ds.setFile( new File( fwdonlyLocation + File.separator + fwdonlyFilePath ) );
							} 
						}
						sendOutboundData( wfSession, ds, sendData, outTemplate, false);

						if ( sendData.isDataSent() ) 
						{
							//Guaranty Delivery
							checkGuarantyDeliveryResetStatusContainerWasTruncated(sendData);
							sendData.addFileName( ds.getFileName() );		
						}
						else 
						{
							// When both items archive and the stream has a file name, a failed
							// send still records that name instead of adding the "no data"
							// message.
							if ( sendData.archiveTransactionData() && wfTmpItem.archiveTransactionData() && ds.getFileName() != null  ) { sendData.addFileName( ds.getFileName() ); }
							else 
							{
								String msg = LocalizedText.encodeKey("MSG_NO_DATA_TO_SEND");
								wfItem.appendStatusMessage( msg );
							}								
						}
						
						if ( !sendData.archiveTransactionData() && sendData.isGuarantyDelivery() ) 
						{
							// For guaranteed delivery without archiving, the inbound and outbound
							// streams keep their temp file only when the send failed.
							inboundDS.setArchiveTempFile( ! sendData.isDataSent() );
							ds.setArchiveTempFile( ! sendData.isDataSent() );
						}
					} 
					else 
					{
						String msg = LocalizedText.encodeKey("MSG_NO_DATA_TO_SEND");
						wfItem.appendStatusMessage( msg );
						sendData.setDataSent(false);
					}
					
			        if (BridgeGateController.getInstance().isFinalNameInTempFileName()) {
					newFileNameList.add(ds);
					wfSession.getTmpOutboundFileNames().put(outboundId, newFileNameList);
			        }
				}

			}
		}
		catch ( Exception e ) 
		{
			if ( !(e instanceof BridgeGateException) )
			{
				Log.error( wfSession.getWorkflow().getWfKey(), this.getClass(), e.getMessage(), e );
			}
			BridgeGateException be = new BridgeGateException( LocalizedText.encodeKey("ERR_PROCESS_TRANS_") + " " + e.getMessage(),e);
			sendData.appendErrorMessage( be.getMessage() );
			wfItem.setComplete( false );
			sendData.setDataSent(false);
			
			if (outTemplate != null && outTemplate.getGuarantyDelivery()) sendData.setStatus(IWorkflowStatus.STATUS_QUEUED);
			else sendData.setStatus(IWorkflowStatus.STATUS_ERROR);
			wfSession.setCommunicationFailure(true);
			wfSession.getStatusContainer( sendData.getId() ).addCommunicationError( be.getMessage() + "<br>" );

		}
		finally
		{
			try
			{
				if (ds != null) ds.close();
			}
			catch ( Exception ex ) { Log.debug( this.getClass(), " sendOutboundData() Exception closing DataStream: ", ex ); }
		}
		
		return wfSession;
	
	}


	/**
	 * Sends each stream in the session's temp outbound list for this outbound id, in order,
	 * setting the adapter's relation sequence to the list index for each send. A missing list
	 * yields "no data to send". Any exception is logged and rethrown as a RuntimeException, which
	 * the calling sendOutboundData catches and records as an item error.
	 */
	private WFSession sendTranslatedData(IWorkflowItem wfItem, WFSession wfSession) 
	{
		try {
		SendData sendData = (SendData) wfItem;
		DataStream ds = null;
		OutboundTemplate outTemplate = null;
		Transaction trans = wfSession.getTransaction();
		ArrayList<DataStream> fileNameList =  new ArrayList<DataStream>(1);
		String outboundId = sendData.getOutboundId();
		outTemplate = (OutboundTemplate) wfSession.getOutboundMap().get(outboundId);
		ArrayList<DataStream> newFileNameList = new ArrayList<DataStream>(1);
		
		Log.debug(wfSession.getWorkflow().getWfKey(), this.getClass(), "Trans: " + trans.getTransactionId() + " Sending Translated Data" );
		fileNameList = (ArrayList)wfSession.getTmpOutboundFileNames().get( sendData.getOutboundId() );
		if (sendData.getSourceWfItemName() == null && sendData.getSourceType() != null && !"STATIC_DATA".equals(sendData.getSourceType())) {
			wfItem.appendStatusMessage(LocalizedText.encodeKey("ERR_OUT_TEM_FILE_NOT_FOUND_IN_SNDDATA"));
		}
		int idx = 0;
		if (fileNameList != null) {
			int fileNameListSz = fileNameList.size();
            DecimalFormat df = new DecimalFormat("#.#%");

            // Progress throttling: the negative start forces an update on the first stream, after
            // which an update happens every 21st stream. With 100 streams the status shows
            // "Sending 1% (1 of 100)", then "Sending 22% (22 of 100)", and so on.
            int cnt = -999;
			for (Iterator itr = fileNameList.iterator(); itr.hasNext();) {
				ds = (DataStream) itr.next(); // get next datastream

				//update the runtime sending progress
				try {
		        if ((fileNameListSz > 0)  && (cnt < 0 || ++cnt > 20)) {

						float prcnt = ( (float)(idx+1) / (float)fileNameListSz );
			            String sending = "Sending " + df.format(prcnt) + " (" + (idx+1) + " of " + fileNameListSz + ")";	   
			            wfSession.getWfItemById( wfItem.getId() ).getStatusContainer().setRuntimeStatusMessage("SENDING", sending);
			        	cnt = 0;
		        }
				} catch (Exception ex) { Log.debug(this.getClass(), () -> " error calc SENDING: ", ex); }
      
				// limit the number of data stream results shown for test workflows
				if (sendData != null && sendData.getOutboundTemplate() != null
						&& sendData.getOutboundTemplate().getAdapterOrNull(wfSession, wfItem.getId()) != null
						&& "Data Stream".equals(sendData.getOutboundTemplate().getAdapter(wfSession, wfItem.getId()).getAdapterType())) {
					// In a test workflow with a "Data Stream" adapter, the loop stops once the
					// index passes the display limit, so the remaining streams are neither sent
					// nor kept in the new list.
					if (wfSession.isTestWorkflow && (idx > BridgeGateController.maxDataStreamCallWorkflowsToDisplay)) {
						EncodeableMessage encMsg = new EncodeableMessage("MSG_TESTWORKFLOW_TOO_MANY_RESULTS_TO_DISPLAY_DATASTREAM");
						encMsg.addArgument("" + BridgeGateController.maxDataStreamCallWorkflowsToDisplay);
						encMsg.addArgument(sendData.getName());
						sendData.appendStatusMessage(LocalizedText.encodeMessage(encMsg));
						break;
					}
				}
				String adapterType = null;
				if (sendData.getOutboundTemplate() != null) {
					adapterType = (String) sendData.getOutboundTemplate().getAdapterAttributeMap()
							.get("ADAPTER_TYPE");
				}

				// if set, then still send data when the body is empty
				boolean sendDataIfBodyEmpty = false;
				if (outTemplate != null) {
					String tempbool2 = (String) outTemplate.getAdapterAttributeMap().get("SEND_DATA_IF_EMPTY_BODY");
					sendDataIfBodyEmpty = Boolean.valueOf(tempbool2);
				}

				// A null entry is replaced by a stream over the transaction's temp file path,
				// which also registers it in the inbound map.
				if (ds == null)
					ds = getTransactionsArchivedFile( wfSession, sendData, trans);
				
				//check if  file exists
				if (!(ds.getFile() == null || ds.getFile().exists()) 
				 && (wfSession.getWorkflow().archiveTransactionData() || wfSession.getWorkflow().isUseFileBasedProc()) 
				 && !wfSession.containsCreatedButUnusedTmpOutboundFileNameList(ds.getFile().getAbsolutePath())) {
					sendData.appendErrorMessage(LocalizedText.encodeKey("ERR_TEMP_ARCHIVE_FILE_DELETED") + " " + ds.getFile().getAbsolutePath());
				}
				
				// Empty streams are skipped unless the adapter type is "Synchronous Response" or
				// SEND_DATA_IF_EMPTY_BODY is true. Even with the flag set, an empty stream whose
				// file is in the created-but-unused list is skipped.
				if (ds.getDataStreamSize() <= 0L && !"Synchronous Response".equals(adapterType) && !sendDataIfBodyEmpty) {
					Log.debug(wfSession.getWorkflow().getWfKey(), this.getClass(),
							"Skipping empty translated data ");
				} else if ((ds.getDataStreamSize() == 0L && sendDataIfBodyEmpty && wfSession.containsCreatedButUnusedTmpOutboundFileNameList(ds.getFile().getAbsolutePath()))) {
					// skip
					
				} else {
					Log.debug(wfSession.getWorkflow().getWfKey(), this.getClass(),
							"Trans: " + trans.getTransactionId() + " Sending data-----" + (ds.getFile() != null ? ds.getFileName() : ""));

					String outboundName = outTemplate.getOutboundName();
					if (outboundName == null || outboundName.length() == 0) {
						outboundName = (String) outTemplate.getAdapterAttributeMap().get("OUTBOUND_NAME");
					}
					if (outboundName == null || outboundName.length() == 0) {
						if (!"STATIC_DATA".equals(sendData.getSourceType())) { sendData.appendStatusMessage(LocalizedText.encodeKey("MSG_NO_TEMPLATE_USED")); }
					} else {
						if ( !"STATIC_DATA".equals(sendData.getSourceType()) ) { sendData.appendStatusMessage(LocalizedText.encodeKey("FRG_SND_OUT_DATA_USING_")+" "+outboundName); }
					}
						
					// Forward slashes become backslashes before the file properties lookup, so
					// "C:/tmp/a.DAT" is looked up as "C:\tmp\a.DAT".
					String fileName = ds.getFileLocation() + File.separator + ds.getFileName();
					fileName = fileName.replaceAll("/", "\\\\");
					FileProperties fileProps = wfSession.getOutboundFileProperties(fileName);
					outTemplate.getAdapter(wfSession, wfItem.getId()).setFullFileName(fileProps.getFileName());
					
					newFileNameList.add(ds);

					// The sequence is the list index, which counts skipped streams too; if index 0
					// is empty, the next send uses sequence 1.
					outTemplate.getAdapter(wfSession, wfItem.getId()).setSendEachRelationSeq("" + idx);
					
					sendOutboundData(wfSession, ds, sendData, outTemplate, false);

					sendData.addFileName(ds.getFileName());

					if (!sendData.archiveTransactionData() && sendData.isGuarantyDelivery()) 
					{
						// For guaranteed delivery without archiving, a failed send keeps its temp
						// file, and a queued item has its file passed to archiveTempFile.
						ds.setArchiveTempFile(!sendData.isDataSent());
						
						//archive the temp file when the send is queued
						if (!sendData.isDataSent() && (IWorkflowStatus.STATUS_QUEUED.equals(sendData.getStatus()))) { archiveTempFile( ds );}
					}
				}
				idx++;
			}
			
	        if (BridgeGateController.getInstance().isFinalNameInTempFileName()) {
              // When final names are inserted into temp names, the session's list is replaced by
              // the streams actually sent, leaving out skipped ones.
              wfSession.getTmpOutboundFileNames().put(outboundId, newFileNameList);
	        }
		}
		else {
			String msg = LocalizedText.encodeKey("MSG_NO_DATA_TO_SEND");
			wfItem.appendStatusMessage(msg);
		}
		}
		catch ( Exception ex ) { Log.debug( this.getClass(), " sendTranslatedData() unable to sned translated data. "); throw new RuntimeException( ex.getMessage(), ex ); }
		return wfSession;
	}

	/**
	 * Variant of sendTranslatedData for relation-by-relation sending through a "Data Stream"
	 * adapter. With a current relation stream on the item, only that stream is sent under the
	 * item's relation sequence. Otherwise the temp list is walked and, when sending each relation,
	 * only the entry whose index equals that sequence is sent. Data Stream sends bump a counter
	 * instead of adding one status line per send.
	 */
	private WFSession sendTranslatedData_DataStream(IWorkflowItem wfItem, WFSession wfSession) 
	{
		try {
		SendData sendData = (SendData) wfItem;
		DataStream ds = null;
		OutboundTemplate outTemplate = null;
		Transaction trans = wfSession.getTransaction();
		String outboundId = sendData.getOutboundId();
		outTemplate = (OutboundTemplate) wfSession.getOutboundMap().get(outboundId);
		ArrayList<DataStream> newFileNameList = new ArrayList<DataStream>(1);

		Log.debug(wfSession.getWorkflow().getWfKey(), this.getClass(), "Trans: " + trans.getTransactionId() + " Sending Translated Data" );
		if (sendData.getSourceWfItemName() == null && sendData.getSourceType() != null && !"STATIC_DATA".equals(sendData.getSourceType())) {
			wfItem.appendStatusMessage(LocalizedText.encodeKey("ERR_OUT_TEM_FILE_NOT_FOUND_IN_SNDDATA"));
		}
		if (sendData.isSendEachRelation() && sendData.getSendEachRelationDataStream() != null) {
			// send only the data stream of the current relation
			ds = sendData.getSendEachRelationDataStream();
			String adapterType = null;
			// In a test workflow whose relation sequence exceeds the display limit, the single
			// relation is not sent; only the limit message is added.
			if (sendData != null && sendData.getOutboundTemplate() != null
					&& sendData.getOutboundTemplate().getAdapterOrNull(wfSession, wfItem.getId()) != null
					&& "Data Stream".equals(sendData.getOutboundTemplate().getAdapter(wfSession, wfItem.getId()).getAdapterType())
					&& wfSession.isTestWorkflow
					&& sendData.getSendEachRelationSeq() > BridgeGateController.maxDataStreamCallWorkflowsToDisplay) {
				EncodeableMessage encMsg = new EncodeableMessage("MSG_TESTWORKFLOW_TOO_MANY_RESULTS_TO_DISPLAY_DATASTREAM");
				encMsg.addArgument("" + BridgeGateController.maxDataStreamCallWorkflowsToDisplay);
				encMsg.addArgument(sendData.getName());
				sendData.appendStatusMessage(LocalizedText.encodeMessage(encMsg));
			} else {
				if (sendData.getOutboundTemplate() != null) {
					adapterType = (String) sendData.getOutboundTemplate().getAdapterAttributeMap()
							.get("ADAPTER_TYPE");
				}
				boolean sendDataIfBodyEmpty = false;
				if (outTemplate != null) {
					String tempbool2 = (String) outTemplate.getAdapterAttributeMap().get("SEND_DATA_IF_EMPTY_BODY");
					sendDataIfBodyEmpty = Boolean.valueOf(tempbool2);
				}

				if (ds == null)
					ds = getTransactionsArchivedFile( wfSession, sendData, trans);

				if (ds.getDataStreamSize() <= 0L && !"Synchronous Response".equals(adapterType) && !sendDataIfBodyEmpty) {
					Log.debug(wfSession.getWorkflow().getWfKey(), this.getClass(),
							"Skipping empty translated data ");
				} else {
					Log.debug(wfSession.getWorkflow().getWfKey(), this.getClass(),
							"Trans: " + trans.getTransactionId() + " Sending data-----" + (ds.getFile() != null ? ds.getFileName() : ""));

					String outboundName = outTemplate.getOutboundName();
					if (outboundName == null || outboundName.length() == 0) {
						outboundName = (String) outTemplate.getAdapterAttributeMap().get("OUTBOUND_NAME");
					}
					if (outboundName == null || outboundName.length() == 0) {
						if (!"STATIC_DATA".equals(sendData.getSourceType())) { sendData.appendStatusMessage(LocalizedText.encodeKey("MSG_NO_TEMPLATE_USED")); }
					} else {
						if ( !"STATIC_DATA".equals(sendData.getSourceType()) ) {
							// data stream adapters only count the sends instead of logging each one
							if (sendData != null && sendData.getOutboundTemplate() != null
									&& sendData.getOutboundTemplate().getAdapterOrNull(wfSession, wfItem.getId()) != null
									&& "Data Stream".equals(sendData.getOutboundTemplate().getAdapter(wfSession, wfItem.getId()).getAdapterType())) {
								sendData.incrementDataStreamSendOutDataLogCount();
							} else {
								sendData.appendStatusMessage(LocalizedText.encodeKey("FRG_SND_OUT_DATA_USING_")+" "+outboundName);
							}
						}
					}

					String fileName = ds.getFileLocation() + File.separator + ds.getFileName();
					fileName = fileName.replaceAll("/", "\\\\");
					FileProperties fileProps = wfSession.getOutboundFileProperties(fileName);
					outTemplate.getAdapter(wfSession, wfItem.getId()).setFullFileName(fileProps.getFileName());

					newFileNameList.add(ds);

					// Unlike the list path, the relation sequence here comes from the item rather
					// than from a loop index.
					outTemplate.getAdapter(wfSession, wfItem.getId()).setSendEachRelationSeq("" + sendData.getSendEachRelationSeq());

					sendOutboundData(wfSession, ds, sendData, outTemplate, false);

					sendData.addFileName(ds.getFileName());

					if (!sendData.archiveTransactionData() && sendData.isGuarantyDelivery()) 
					{
						ds.setArchiveTempFile(!sendData.isDataSent());
						//archive the temp file when the send is queued
						if (!sendData.isDataSent() && (IWorkflowStatus.STATUS_QUEUED.equals(sendData.getStatus()))) { archiveTempFile( ds );}
					}
				}
			}
		}
		else {
			// The list comes from getTmpOutboundFileNameList, whereas sendTranslatedData reads the
			// temp outbound map directly.
			List<DataStream> fileNameList = wfSession.getTmpOutboundFileNameList(outboundId);
			if (fileNameList != null) {
				int fileNameListSz = fileNameList.size();
				DecimalFormat df = new DecimalFormat("#.#%");

				int cnt = -999;
				int idx = 0;
				for (Iterator itr = fileNameList.iterator(); itr.hasNext();) {
					ds = (DataStream) itr.next(); // get next datastream

					//update the runtime sending progress
					try {
					if ((fileNameListSz > 0)  && (cnt < 0 || ++cnt > 20)) {
						float prcnt = ( (float)(idx+1) / (float)fileNameListSz );
						String sending = "Sending " + df.format(prcnt) + " (" + (idx+1) + " of " + fileNameListSz + ")";
						wfSession.getWfItemById( wfItem.getId() ).getStatusContainer().setRuntimeStatusMessage("SENDING", sending);
						cnt = 0;
					}
					} catch (Exception ex) { Log.debug(this.getClass(), () -> "", ex); }

					// when sending each relation, only the data stream of the current relation is processed
					boolean processDataStream = true;
					// For relation-by-relation sending, every index other than the item's current
					// sequence is passed over, but the index still advances.
					if (sendData.isSendEachRelation() && sendData.getSendEachRelationSeq() != idx) {
						processDataStream = false;
					}
					if (processDataStream) {
						// limit the number of data stream results shown for test workflows
						if (sendData != null && sendData.getOutboundTemplate() != null
								&& sendData.getOutboundTemplate().getAdapterOrNull(wfSession, wfItem.getId()) != null
								&& "Data Stream".equals(sendData.getOutboundTemplate().getAdapter(wfSession, wfItem.getId()).getAdapterType())
								&& wfSession.isTestWorkflow
								&& (idx > BridgeGateController.maxDataStreamCallWorkflowsToDisplay)) {
							EncodeableMessage encMsg = new EncodeableMessage("MSG_TESTWORKFLOW_TOO_MANY_RESULTS_TO_DISPLAY_DATASTREAM");
							encMsg.addArgument("" + BridgeGateController.maxDataStreamCallWorkflowsToDisplay);
							encMsg.addArgument(sendData.getName());
							sendData.appendStatusMessage(LocalizedText.encodeMessage(encMsg));
							break;
						}
						String adapterType = null;
						if (sendData.getOutboundTemplate() != null) {
							adapterType = (String) sendData.getOutboundTemplate().getAdapterAttributeMap()
									.get("ADAPTER_TYPE");
						}
						boolean sendDataIfBodyEmpty = false;
						if (outTemplate != null) {
							String tempbool2 = (String) outTemplate.getAdapterAttributeMap().get("SEND_DATA_IF_EMPTY_BODY");
							sendDataIfBodyEmpty = Boolean.valueOf(tempbool2);
						}

						if (ds == null)
							ds = getTransactionsArchivedFile( wfSession, sendData, trans);

						if (ds.getDataStreamSize() <= 0L && !"Synchronous Response".equals(adapterType) && !sendDataIfBodyEmpty) {
							Log.debug(wfSession.getWorkflow().getWfKey(), this.getClass(),
									"Skipping empty translated data ");
						} else {
							Log.debug(wfSession.getWorkflow().getWfKey(), this.getClass(),
									"Trans: " + trans.getTransactionId() + " Sending data-----" + (ds.getFile() != null ? ds.getFileName() : ""));

							String outboundName = outTemplate.getOutboundName();
							if (outboundName == null || outboundName.length() == 0) {
								outboundName = (String) outTemplate.getAdapterAttributeMap().get("OUTBOUND_NAME");
							}
							if (outboundName == null || outboundName.length() == 0) {
								if (!"STATIC_DATA".equals(sendData.getSourceType())) { sendData.appendStatusMessage(LocalizedText.encodeKey("MSG_NO_TEMPLATE_USED")); }
							} else {
								if ( !"STATIC_DATA".equals(sendData.getSourceType()) ) {
									if (sendData != null && sendData.getOutboundTemplate() != null
											&& sendData.getOutboundTemplate().getAdapterOrNull(wfSession, wfItem.getId()) != null
											&& "Data Stream".equals(sendData.getOutboundTemplate().getAdapter(wfSession, wfItem.getId()).getAdapterType())) {
										sendData.incrementDataStreamSendOutDataLogCount();
									} else {
										sendData.appendStatusMessage(LocalizedText.encodeKey("FRG_SND_OUT_DATA_USING_")+" "+outboundName);
									}
								}
							}

							String fileName = ds.getFileLocation() + File.separator + ds.getFileName();
							fileName = fileName.replaceAll("/", "\\\\");
							FileProperties fileProps = wfSession.getOutboundFileProperties(fileName);
							outTemplate.getAdapter(wfSession, sendData.getId()).setFullFileName(fileProps.getFileName());

							newFileNameList.add(ds);

							outTemplate.getAdapter(wfSession, sendData.getId()).setSendEachRelationSeq("" + idx);

							sendOutboundData(wfSession, ds, sendData, outTemplate, false);

							sendData.addFileName(ds.getFileName());

							if (!sendData.archiveTransactionData() && sendData.isGuarantyDelivery()) 
							{
								ds.setArchiveTempFile(!sendData.isDataSent());
								//archive the temp file when the send is queued
								if (!sendData.isDataSent() && (IWorkflowStatus.STATUS_QUEUED.equals(sendData.getStatus()))) { archiveTempFile( ds );}
							}
						}
					}
					idx++;
				}

				if (BridgeGateController.getInstance().isFinalNameInTempFileName()) {
					wfSession.getTmpOutboundFileNames().put(outboundId, newFileNameList);
				}
			}
			else {
				String msg = LocalizedText.encodeKey("MSG_NO_DATA_TO_SEND");
				wfItem.appendStatusMessage(msg);
			}
		}
		}
		catch ( Exception ex ) { Log.debug( this.getClass(), " sendTranslatedData_SendEachRelation() unable to sned translated data. "); throw new RuntimeException( ex.getMessage(), ex ); }
		return wfSession;
	}

	/**
	 * Keeps a queued item's temp file by moving it onto its own folder and name, so the file stays
	 * as a .DAT; a missing location or failed move is only logged, and no exception leaves the
	 * method.
	 */
	public void archiveTempFile( DataStream dataStream ) 
	{
		try 
		{
			String fileName = dataStream.getFileName();
			String fileLocation = dataStream.getFileLocation();
			if ( fileLocation != null ) 
			{
				//leave as .DAT when queuing
				Log.debug( this.getClass(), "archiveTempFile() : fileName = " + fileName );
				boolean filearchived = dataStream.moveFile( fileLocation, fileName );
				if ( filearchived ) { Log.debug( this.getClass(), "Temp file Archived for QUEUED workflow : fileName = " + fileName ); }
				else { Log.debug( this.getClass(), "Unable to Archive temp file for QUEUED workflow : fileName = " + fileName ); }
			}
			else { Log.debug( this.getClass(), "Unable to move temp file for QUEUED workflow file :" + fileLocation + "/" + fileName ); }
		}
		catch ( Exception ex ) { Log.debug( this.getClass(), " queueFile() unable to save file for QUEUED workflow "); }
	}

	
	/**
	 * Rebuilds a stream over the transaction's temp file in the workflow group's IO temp folder,
	 * named transaction.account.workflowName.workflowId.inboundId.DAT, for example
	 * "T1.acct1.wf1.W7.3.DAT". The stream is also put in the inbound map under the item's inbound
	 * id, replacing any entry there.
	 */
	private DataStream getTransactionsArchivedFile( WFSession wfSession, SendData sendData, Transaction trans ) 
	{
		String transID = trans.getTransactionId();
		String accountName = wfSession.getAccount().getAccountName();
		String wfName = wfSession.getWorkflowName();
		String wfID = wfSession.getWorkflow().getId();
		String inboundID = sendData.getInboundId();
		// With no inbound id, as for translated data, string concatenation puts the text "null" in
		// the inbound part of the name.
		String fileName = transID + "." + accountName + "." + wfName + "." + wfID + "." + inboundID + ".DAT";
		String fileLocation = wfSession.getWorkflow().getWfGroup().getWfGroupIOTemp();
		File dsFile = new File(fileLocation + File.separator + fileName);

		//Set the DataStream here since we need it for transaction data file here
		DataStream ds = new DataStream( dsFile );
		wfSession.getInboundDataStreamMap().put(inboundID, ds);
		return ds;
	}


	/**
	 * Sends a named file, or the item's inbound stream when it has an inbound id. A file of zero
	 * length is skipped with dataSent false and no adapter call. Exceptions mark the item
	 * incomplete, with QUEUED status under guaranteed delivery and ERROR otherwise.
	 */
	public WFSession sendOutboundData( IWorkflowItem wfItem, WFSession wfSession, String fileName) {
		wfItem.setComplete( true );
		SendData sendData = (SendData) wfItem;
		DataStream ds = null;
		OutboundTemplate outTemplate = null;
		
		try
		{	

			String outboundId = sendData.getOutboundId();
			outTemplate = (OutboundTemplate)wfSession.getOutboundMap().get( outboundId );

			if ( sendData.getInboundId() == null )
			{
				ds = new DataStream( new File( fileName ) );
				sendData.addFileName( ds.getFileName() );
				if ( ds.getFile().length() > 0 ) 
				{
					wfItem.addTransactionComInfo(outTemplate.getAdapterAttributeMap(), TransactionComInfo.OUT);
					Log.debug(wfSession.getWorkflow().getWfKey(),this.getClass(),"sending file-----" + fileName );
					wfItem.appendStatusMessage( LocalizedText.encodeKey("FRG_SND_OUT_DATA_USING_")+" "+outTemplate.getOutboundName() );
					sendOutboundData( wfSession, ds, sendData, outTemplate, false);
				}				
				else 
				{
					Log.debug(wfSession.getWorkflow().getWfKey(),this.getClass(),"Skipping empty translated file: " + fileName );
					sendData.setDataSent(false);

				}
			}
			else
			{
				ds = (DataStream)wfSession.getInboundDataStreamMap().get( sendData.getInboundId() );
				if ( ds != null ) 
				{ 
					sendData.addFileName( ds.getFileName() ); 
				}
				sendOutboundData( wfSession, ds, sendData, outTemplate, false);

			}			
		}
		catch (Exception e)
		{
			sendData.setDataSent(false);
			Log.error( wfSession.getWorkflow().getWfKey(),this.getClass(), e.getMessage(), e );
			BridgeGateException be = new BridgeGateException( LocalizedText.encodeKey("ERR_PROCESS_TRANS_") + " " + e.getMessage(),e);
			be.setTransaction( trans );
			sendData.appendErrorMessage( be.getMessage() + "<br>" );
			sendData.setComplete(false);
			if (outTemplate != null && outTemplate.getGuarantyDelivery()) sendData.setStatus(IWorkflowStatus.STATUS_QUEUED);
			else sendData.setStatus(IWorkflowStatus.STATUS_ERROR);
			wfSession.setCommunicationFailure( true  );
			wfSession.getStatusContainer( sendData.getId() ).addCommunicationError( be.getMessage() + "<br>" );
		}
		
		return wfSession;
	
	}

	/**
	 * Single write path for outbound data. It checks the input, shows the guaranteed-delivery
	 * attempt number, resolves the adapter, optionally compresses (skipped when zipOverride is
	 * true), optionally encrypts, records sizes and then writes with retries. After the write it
	 * archives a copy for some source types, inserts the final name into temp names, records the
	 * file type and may read a synchronous reply. Failures become ERROR; in the finally block, a
	 * non-test guaranteed-delivery item that is incomplete is queued for a later attempt instead.
	 */
	private void sendOutboundData( WFSession wfSession,	DataStream dataStream, SendData sendData, OutboundTemplate outTemplate, boolean zipOverride )	
	{
		DataStream cryptoDataStream = null;
		DataStream zipDataStream = null;
		String errorMessage = "";
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		IAdapter outboundAdapter = null;
		try 
		{
			if ( !(dataStream.checkDataCollector()) || (outTemplate == null) )
			{
				// A stream without a working collector, or a missing template, stops the send with
				// a processing error before any adapter is touched.
				wfSession.getStatusContainer( sendData.getId() ).addProcessingError( LocalizedText.encodeKey("ERR_OUT_TEM_FILE_NOT_FOUND_IN_SNDDATA") );
				wfSession.setProcessingFailure( true );
				sendData.setComplete(false);
				return;
			}
			DataStream outDataStream = dataStream;
			String outFilePath = null;
			if (outDataStream.getFile(true) != null) outFilePath = outDataStream.getFile(true).getPath();
			
			trans = wfSession.getTransaction();
			
			sendData.addTransactionComInfo(outTemplate.getAdapterAttributeMap(), TransactionComInfo.OUT);

			// RETRY_ATTEMPT holds failures recorded so far; this method's finally block increments
			// it. A stored "2" makes this attempt number 3, which is shown with a timestamp.
			if ( !wfSession.isTestWorkflow && outTemplate.getGuarantyDelivery() )
			{
				String attemptCount = (String) sendData.getStatusContainer().getWfItemVariable("RETRY_ATTEMPT");
				int attempts = 0;
				if ( attemptCount != null ) { attempts = Integer.parseInt(attemptCount); }
				attempts++;
				if ( attempts > 1 )
				{
					sendData.appendStatusMessage( "\n" + LocalizedText.encodeKey("ERR_RETRY_ATTEMPT") + attempts + " - " + formatter.format(new Date()) );
				}
			}
			Map thInfo = OutputTemplateXMLParser.getTemplateHeader(outTemplate);

			String encrypt    = (String)outTemplate.getAdapterAttributeMap().get( "ENCRYPTION_TYPE" );
			String key = null;
			String UserIdkey = null;
			String additionalParams = null;
			// Encryption inputs by type, matched exactly: JCE uses parameter 1 as the key; PGP and
			// GPG use parameter 1 as the user id plus the PGP parameters; CKM uses parameter 1 as
			// the key and parameter 2 as the user id.
			if ((encrypt != null) && encrypt.equals("JCE")) 
			{ 
				key	= (String)outTemplate.getAdapterAttributeMap().get( "ENCRYPTION_PARAM1" );
			}
			else if((encrypt != null) && encrypt.equals("PGP"))
			{ 
				UserIdkey  = (String)outTemplate.getAdapterAttributeMap().get( "ENCRYPTION_PARAM1" );
				additionalParams     = (String)outTemplate.getAdapterAttributeMap().get( "ENCRYPTION_PARAM_PGP" );
			}
			else if((encrypt != null) && encrypt.equals("GPG"))
			{ 
				UserIdkey  = (String)outTemplate.getAdapterAttributeMap().get( "ENCRYPTION_PARAM1" );
				additionalParams     = (String)outTemplate.getAdapterAttributeMap().get( "ENCRYPTION_PARAM_PGP" );
			}
			else if((encrypt != null) && encrypt.equals("CKM")) 
			{ 
				key	= (String)outTemplate.getAdapterAttributeMap().get( "ENCRYPTION_PARAM1" );
				UserIdkey = (String)outTemplate.getAdapterAttributeMap().get( "ENCRYPTION_PARAM2");
			}
			
			

			   boolean deletePlainTextFile 
	            =  (outTemplate.getAdapterAttributeMap().containsKey("DONT_RETAIN_PLAIN_TEXT") 
	             && (outTemplate.getAdapterAttributeMap().get("DONT_RETAIN_PLAIN_TEXT").toString().equalsIgnoreCase("TRUE")));
						
			  //check if RVC server want to skip retriving outbound adapter
		      boolean isSyncRespFromTrxSrvlt = false;
			  // For an item answering a synchronous GetData, the adapter registered for that
			  // GetData in the sync adapter map is used. SYNCH_RESP_TRX_SRVLT is read and removed,
			  // so the flag applies to this one send only.
			  if ( sendData.getSyncGetDataId() != null )
			  {
				  outboundAdapter = (IAdapter)wfSession.getSyncAdapterMap().get( sendData.getSyncGetDataId() );
				  isSyncRespFromTrxSrvlt = "TRUE".equals(wfSession.getSessionOnlyVariable("SYNCH_RESP_TRX_SRVLT"));
				  // don't let this leaked into BG server
				  if (isSyncRespFromTrxSrvlt) wfSession.getSessionOnlyMap().remove("SYNCH_RESP_TRX_SRVLT");
			  }
			  
			 if ( outboundAdapter == null )
			 {
			  outboundAdapter = outTemplate.getAdapter( wfSession, sendData.getId() );
			 }
			  if (isSyncRespFromTrxSrvlt && (outboundAdapter instanceof SynchronousResponseAdapter) ) {
				  ((SynchronousResponseAdapter) outboundAdapter).setSyncRespFromTrxSrvlt(true);
			  }		
		      if ( outboundAdapter == null ) 
		      {
				  //add an error if no adapter is configured
				sendData.getStatusContainer().addProcessingError( LocalizedText.encodeKey("ERR_NO_ADAPTER") );
				wfSession.setProcessingFailure( true );
			  }
		      outboundAdapter.setSession( wfSession );
		      outboundAdapter.setWorkFlowItem( sendData );
		      String outboundId = sendData.getOutboundId();
				// The header's PROCESS_RECORD_REAL_TIME is written into the template's own
				// attribute map before that map is handed to the adapter, so later users of the
				// same template see it too.
				outTemplate.getAdapterAttributeMap().put("PROCESS_RECORD_REAL_TIME", thInfo.get("PROCESS_RECORD_REAL_TIME"));
		      outboundAdapter.setAdapterAttributeMap( outTemplate.getAdapterAttributeMap() );
		      Object predefined = outTemplate.getAdapterAttributeMap().get("PREDEFINED");
		      // Predefined connection settings are applied after the attribute map is set, in the
		      // OUT direction, only for AdapterBase adapters with a non-empty PREDEFINED value.
		      if (outboundAdapter instanceof AdapterBase && predefined != null && !"".equals(predefined))
		    	  ((AdapterBase) outboundAdapter).initPredefinedSettings(String.valueOf(predefined), "OUT");

				String zipAttr = (String)outTemplate.getAdapterAttributeMap().get( "ZIP" );
				if( outFilePath != null && zipAttr != null && zipAttr.length() > 0 && !zipOverride )
				{
					Log.debug( wfSession.getWorkflow().getWfKey(),this.getClass(), "Trans: " + trans.getTransactionId() + " sendOutboundData() Performing compression logic" );
					String inZipName = (String)outTemplate.getAdapterAttributeMap().get( "FILE_NAME_WITHIN_ZIP" );
					// Without FILE_NAME_WITHIN_ZIP, the entry name is the FILENAME variable of the
					// first item in the session's processed files, and it is written back to the
					// template and adapter maps. An empty processed-files map makes the array
					// lookup throw, which the generic handler reports.
					if (inZipName == null || inZipName.length() == 0) {
						Set<Map.Entry> entrySet = wfSession.getProcessedFiles().entrySet();
						Map.Entry<String, Set> entry = (Map.Entry<String, Set>) entrySet.toArray()[0];
						String entryKey = entry.getKey();
						inZipName = (String) wfSession.getWfItemVar( entryKey, "FILENAME" );
						outTemplate.getAdapterAttributeMap().put( "FILE_NAME_WITHIN_ZIP", inZipName );
						outboundAdapter.getAdapterAttributeMap().put( "FILE_NAME_WITHIN_ZIP", inZipName );
					}
					inZipName = outboundAdapter.expandWithSessionVars( outboundId, inZipName, "FILENAME");

					wfSession.addWfItemVar(  sendData.getId(), "COMPRESSED_FILE_NAME", outboundAdapter.getAdapterAttributeMap().get("FILENAME") );
					wfSession.addWfItemVar(  sendData.getId(), "COMPRESSED_FILE_LOCATION", outboundAdapter.getAdapterAttributeMap().get("FILE_LOCATION") );
					ICompressor compressor	 = CompressorFactory.getCompressor( zipAttr );
					wfSession.addWfItemVar( sendData.getId(), "FILE_TYPE", zipAttr );
					HashMap<String, String> filesToZip = new HashMap<String, String>();
					filesToZip.put( outFilePath, inZipName );
					sendData.appendStatusMessage( LocalizedText.encodeKey("FRG_COMPRESS_OUT_DATA") );
					// The archive sits beside the input with the ZIP value inserted before DAT, so
					// "a.TRANSLATED.DAT" with ZIP value "ZIP" becomes "a.TRANSLATED.ZIP.DAT".
					String zipFilePath = outFilePath.substring(0, outFilePath.length()-3) + zipAttr + ".DAT";

					// get zip password
				    boolean useZipPassword = Boolean.valueOf( (String)outboundAdapter.getAdapterAttributeMap().get("USE_ZIP_PASSWORD") );
				    String zipPassword	= (String)outboundAdapter.getAdapterAttributeMap().get("ZIP_PASSWORD");

					zipDataStream = compressor.addFiles( zipFilePath, filesToZip, wfSession, sendData,  useZipPassword? zipPassword: null );

					// A null archive stops the send with an exception; on success the compressed
					// stream replaces the plain one for encryption and writing.
					if ( zipDataStream == null ) 
						throw new BridgeGateException( LocalizedText.getLocalizedString("ERR_UNABLE_TO_COMPRESS_DATA") );

					wfSession.addWfItemVar( sendData.getId(), "COMPRESSED_FILE_DATE", new Date( zipDataStream.getFile().lastModified() ) );
					wfSession.addWfItemVar( sendData.getId(), "COMPRESSED_FILE_SIZE", zipDataStream.getFile().length() );
					wfSession.addWfItemVar( sendData.getId(), "IS_COMPRESSED", "TRUE" );

					sendData.addFileName( zipDataStream.getFileName() );
					outDataStream = zipDataStream;
					outFilePath = outDataStream.getFile().getPath();
				}	    
				
				// Encryption runs after compression, so a zipped payload is encrypted as a whole.
				if ((encrypt != null) && (encrypt.length() > 0) && !encrypt.equalsIgnoreCase("NONE")) 
				{

					Log.debug(wfSession.getWorkflow().getWfKey(),this.getClass(), "Trans: " + trans.getTransactionId()  + " sendOutboundData() Performing encryption logic" );

					sendData.appendStatusMessage(LocalizedText.encodeKey("FRG_ENCRYPT_OUT_DATA"));

					BGSecurityManager securityMgr = new BGSecurityManager(encrypt, wfSession);

					StringBuffer logBuffer = new StringBuffer();
					try {
						String expandedAdditionalParms = null;
						// The PGP parameters are expanded with session variables through the
						// template's adapter; without an adapter, null is passed instead.
						if ((sendData != null) && (sendData.getOutboundTemplate() != null)
								&& (sendData.getOutboundTemplate().getAdapter(wfSession, sendData.getId()) != null)) {
							expandedAdditionalParms = sendData.getOutboundTemplate().getAdapter(wfSession, sendData.getId())
									.expandWithSessionVars(sendData.getOutboundId(), additionalParams,
											"ENCRYPTION_PARAM_PGP");
						}
						cryptoDataStream = securityMgr.encrypt(key, UserIdkey, outDataStream, logBuffer, expandedAdditionalParms);
						if (deletePlainTextFile) {
							wfSession.addFileListToDeleteEncryptionDecryption(outDataStream.getFileAbsolutePath());
						}
					} finally {
						// The security manager's log text is added to the item's status even when
						// encryption throws.
						sendData.appendStatusMessage(logBuffer.toString());

					}
					// Encrypted output goes to the account/group archive folder for the original
					// transaction date; a folder that cannot be created only adds a status
					// message.
					String destFilePath =	FileUtil.makeFilePath(wfSession.getWorkflow().getAccountName() + "/" 
																+ wfSession.getTransaction().getWorkflowGroupName() ) 
																+ "/" + FileUtil.getArchiveDateString( wfSession.getOriginalTransDate() );
					File daDir = new File( destFilePath );
					if ( !daDir.exists() ) 
					{
						boolean ok = daDir.mkdirs();
						if ( !ok ) 
						{
							DynamicText dt = new DynamicText( LocalizedText.getLocalizedString("ERR_DATA_ARCHIVE_DIR_CREATION") );
							dt.setNextPlaceHolder( destFilePath );
							sendData.appendStatusMessage( dt.getText() );
						}
					}
					// Encrypted file name, for example transaction T1, account acct1, workflow
					// wf1, outbound OUT1, sequence 0 and type pgp:
					// "T1.ACCT1.WF1.OUT1.0.0.OUTBOUND.PGP.DAT".
					String cryptoFilePath =	destFilePath + "/" 
												+ wfSession.getTransaction().getTransactionId() + "." 
												+ wfSession.getWorkflow().getAccountName().toUpperCase() + "." 
												+ wfSession.getWorkflowName().toUpperCase() + "."
												+ sendData.getOutboundTemplate().getOutboundId() + "." 
												+ outboundSequence + ".0." 
												+ "OUTBOUND" + "." 
												+ encrypt.toUpperCase() + ".DAT";
					File cryptoFile = new File( cryptoFilePath );
					boolean renamed = cryptoDataStream.getFile().renameTo( cryptoFile );
					// When the rename fails, the stream keeps the file the security manager
					// produced, and that name is recorded instead.
					if ( renamed ) { cryptoDataStream.setFile( cryptoFile ); }				
					sendData.addFileName( cryptoDataStream.getFileName() );
					outDataStream = cryptoDataStream;
					outFilePath = cryptoDataStream.getFile().getPath();								
				}
				
				sendData.getCurrentTransComInfo().setAdapterAttributes( outboundAdapter.getAdapterAttributeMap() );
				
			  	if ( dataStream.getFile() != null && dataStream.getFile().length() > 0 && "XML".equals(thInfo.get("FILE_TYPE")) )
			  	{
			  				//RECORD_SIZE reset for XML documents
			  				sendData.getCurrentTransComInfo().setRecordSize( 0 );
			  	}
			  	// The item's record size decides below whether anything is written.
			  	sendData.getCurrentTransComInfo().setRecordSize( dataStream.getDataStreamSize() );
			  		sendData.setRecordSize( dataStream.getDataStreamSize() );

				// send if the body has content, for synchronous responses, when sending empty bodies is set,
				// or for forward only data of a successful inbound item
				String adapterType = null;
				if (sendData.getOutboundTemplate() != null) {
					adapterType = (String) sendData.getOutboundTemplate().getAdapterAttributeMap()
							.get("ADAPTER_TYPE");
				}
				boolean sendDataIfBodyEmpty = false;
				if (outTemplate != null) {
					String tempbool2 = (String) outTemplate.getAdapterAttributeMap().get("SEND_DATA_IF_EMPTY_BODY");
					sendDataIfBodyEmpty = Boolean.valueOf(tempbool2);
				}
				IWorkflowItem inboundWFItem = wfSession.getWfItemById( sendData.getInboundId() );
				// When none of these conditions holds, nothing is written and dataSent is set to
				// false. The inbound item's status is checked only for FORWARD_ONLY_DATA sources.
				if (sendData.getRecordSize() > 0
						|| "Synchronous Response".equals(adapterType)
						|| sendDataIfBodyEmpty
						|| ("FORWARD_ONLY_DATA".equals(sendData.getSourceType()) && IWorkflowStatus.STATUS_SUCCESS.equals(inboundWFItem.getStatus()))) 
				{ 
					Log.debug(wfSession.getWorkflow().getWfKey(),this.getClass(),"Trans: " + trans.getTransactionId() + " sendOutboundData() writing outbound data: " + sendData.getRecordSize() );
					
					outboundAdapter.setStatusContainer(wfSession.getStatusContainer( sendData.getId() ));
					// The adapter's ALERT value is stored as a session variable for the item; the
					// guaranteed-delivery block reads ALERT to decide when the error handler runs.
					String notifyAfter = (String)outboundAdapter.getAdapterAttributeMap().get("ALERT");
					wfSession.putSessionVar(sendData.getId(), "ALERT", notifyAfter);
					
					trans = wfSession.getTransaction();
		
					long retryCnt = outboundAdapter.getRetryCount();
					// As with inbound reads, a retry count of zero still allows one write.
					if ( retryCnt == 0 ) { retryCnt = 1; }
					Exception lastE = null;
					for ( int i = 0; i < retryCnt; i++ )
					{
						lastE = null;
						try
						{
							try 
							{
								outboundAdapter.writeToAdapter(outDataStream);
							}
							catch ( Exception ex ) 
							{ 
								// A write failure is held back, not thrown, so the archive copy
								// and final-name renaming below still run before it is rethrown.
								lastE = ex; 
							}


							try 
							{
								
							// For local file, session data and called-workflow sources that
							// archive (or in test workflows), the output is copied into today's
							// account/group archive folder and the stream is pointed at the copy.
							// For example, SESSION_DATA with sequence 0 gives
							// "T1.ACCT1.WF1.OUT1.0.0.SESSIONDATA.DAT".
							if ( (sendData != null) && 
								(    "LOCAL_FILE_SYSTEM".equals(sendData.getSourceType()) 
								  || "SESSION_DATA".equals(sendData.getSourceType())
								  || "CALL_WORKFLOW_DATA".equals(sendData.getSourceType())
								  || "CWF_DATA".equals(sendData.getSourceType())
								)  
								&& (sendData.archiveTransactionData()||wfSession.isTestWorkflow()) ) 
							{
									String lclFileSysLocation =  FileUtil.makeFilePath( trans.getAccountName() + File.separator + trans.getWorkflowGroupName() ) + File.separator + FileUtil.getArchiveDateString( new Date() );
									String lclFileSysFilePath = trans.getTransactionId() + "." + trans.getAccountName().toUpperCase() + "." + wfSession.getWorkflowName().toUpperCase() + "." + sendData.getOutboundTemplate().getOutboundId() + "." + outboundSequence + ".0.";
									if ( "LOCAL_FILE_SYSTEM".equals(sendData.getSourceType()) ) { lclFileSysFilePath = lclFileSysFilePath + "LOCALFILESYS.DAT"; }
									else if ( "SESSION_DATA".equals(sendData.getSourceType()) ) { lclFileSysFilePath = lclFileSysFilePath + "SESSIONDATA.DAT"; }
									else if ( "CALL_WORKFLOW_DATA".equals(sendData.getSourceType()) || "CWF_DATA".equals(sendData.getSourceType()) ) { lclFileSysFilePath = lclFileSysFilePath + "CALLWORKFLOWDATA.DAT" ; }
									outDataStream.copyFile( lclFileSysLocation + File.separator + lclFileSysFilePath , null );								
									outDataStream.setFile( new File( lclFileSysLocation + File.separator + lclFileSysFilePath ) );	
							}
					         }
					          catch (Exception ex) { Log.debug( wfSession.getWorkflow().getWfKey(), this.getClass(), " Error archiving File ", ex );}

					         //insert the final file name into the temp file name
					         try {
							if (BridgeGateController.getInstance().isFinalNameInTempFileName()) {
								// Get the File name from SendData status container and based on the extension
								// of the temp file name,
								// Change it with the correct extension
								String finalFileName = (String) sendData.getStatusContainer().getWfItemVariable("FILENAME");
								// The final name is the item's FILENAME variable, else the
								// adapter's FILENAME expanded with session variables, else the
								// template's FILENAME expanded the same way.
								if ( finalFileName == null || finalFileName.isEmpty() ) {
									finalFileName = outboundAdapter.expandWithSessionVars(outboundId,(String) (outboundAdapter.getAdapterAttributeMap().get("FILENAME")),"FILENAME");
									if ( finalFileName == null || finalFileName.isEmpty() ) {
										finalFileName = outboundAdapter.expandWithSessionVars(outboundId,(String) (((OutboundTemplate) wfSession.getOutboundMap().get(outboundId)).getAdapterAttributeMap().get("FILENAME")),"FILENAME");
									}
								}
								String origTempFileName = outDataStream.getFileName();
								if (finalFileName != null && origTempFileName != null)
								{
								//Temp Name : *.TRANSLATED.DAT
								if ( origTempFileName.endsWith("TRANSLATED.DAT")&& !outDataStream.getFileName().endsWith(finalFileName + "." + "TRANSLATED.DAT"))
									outDataStream.renameExt("TRANSLATED.DAT", finalFileName);
								//Temp Name : FWDONLY
								else if ( origTempFileName.endsWith("FWDONLY.DAT")&& !outDataStream.getFileName().endsWith(finalFileName + "." + "FWDONLY.DAT"))
									outDataStream.renameExt("FWDONLY.DAT", finalFileName);
								//Temp Name : FWDONLY.ZIP.DAT
								else if ( origTempFileName.endsWith("FWDONLY.ZIP.DAT")&& !outDataStream.getFileName().endsWith(finalFileName + ".FWDONLY.ZIP.DAT"))
									outDataStream.renameExt("FWDONLY.ZIP.DAT", finalFileName);
								else
									//Temp Name : other FWDONLY names
								if ( origTempFileName.contains("FWDONLY"))
								{
									// Other forward-only names keep everything from the last
									// "FWDONLY." onward as the suffix, so "x.FWDONLY.GZ.DAT"
									// passes "FWDONLY.GZ.DAT".
									String tmp = origTempFileName.substring(origTempFileName.lastIndexOf("FWDONLY."));
									outDataStream.renameExt(tmp, finalFileName);
								}
								//Temp Name : LOCALFILESYS.DAT
								else if ( origTempFileName.endsWith("LOCALFILESYS.DAT")&& !outDataStream.getFileName().endsWith(finalFileName + "." + "LOCALFILESYS.DAT"))
									outDataStream.renameExt("LOCALFILESYS.DAT", finalFileName);
								//Temp Name : SESSIONDATA.DAT
								else if ( origTempFileName.endsWith("SESSIONDATA.DAT")&& !outDataStream.getFileName().endsWith(finalFileName + "." + "SESSIONDATA.DAT"))
									outDataStream.renameExt("SESSIONDATA.DAT", finalFileName);

								//Temp Name : CALLWORKFLOWDATA.DAT
								else if ( origTempFileName.endsWith("CALLWORKFLOWDATA.DAT")&& !outDataStream.getFileName().endsWith(finalFileName + "." + "CALLWORKFLOWDATA.DAT"))
									outDataStream.renameExt("CALLWORKFLOWDATA.DAT", finalFileName);

								
								// Temp Name : .INBOUND. (after DataRouting IN->OUT)
								else if (origTempFileName.contains("INBOUND".intern())
										&& sendData != null && sendData.getInboundId() != null
										&& !sendData.getInboundId().isEmpty() && 
										trans != null && wfSession != null
									) {

									// Names still containing INBOUND, from data routed straight
									// from an inbound item, are first copied to a FWDONLY.DAT file
									// in today's archive folder, and that copy is then renamed
									// with the final name.
									String fwdonlyLocation = FileUtil.makeFilePath(trans.getAccountName()
											+ File.separator + trans.getWorkflowGroupName()) + File.separator
											+ FileUtil.getArchiveDateString(new Date());

									String fwdonlyFilePath = trans.getTransactionId() + "."
											+ trans.getAccountName().toUpperCase() + "."
											+ wfSession.getWorkflowName().toUpperCase() + "."
											+ sendData.getOutboundTemplate().getOutboundId() + "."
											+ outboundSequence + ".0."
											+ "FWDONLY.DAT";

									//write the tempFile as FWDONLY on the fly when DataRouting is bound
									outDataStream.copyFile(fwdonlyLocation + File.separator + fwdonlyFilePath, null);
									outDataStream.setFile(new File(fwdonlyLocation + File.separator + fwdonlyFilePath));									//rename in place
									outDataStream.renameExt( "FWDONLY.DAT", finalFileName);

								}
								}
						        }
							 } 
							 catch (Exception ex) 
							 { 
								Log.debug( wfSession.getWorkflow().getWfKey(), this.getClass(), " Error inserting FinalName into TempFileName ", ex );
							 }

							// The held write failure is raised only after the renaming work, so it
							// lands in the retry handling below.
							if ( lastE != null ) { throw lastE; }

							if ( outDataStream != null ) { outDataStream.close(); }

							lastE = null;
							 //Guaranty Delivery
							sendData.getStatusContainer().removeErrorMsg( LocalizedText.encodeKey("ERR_SENDDATA_NOT_SET") );
							sendData.getStatusContainer().removeErrorMsg( "\n " + LocalizedText.encodeKey("ERR_RETRY_ATTEMPT") );
							sendData.getStatusContainer().removeErrorMsg( LocalizedText.encodeKey("ERR_ACCESS_URL_") );	
							sendData.getStatusContainer().removeErrorMsg( "\n " + LocalizedText.encodeKey("WAS_TRUNCATED") );	
							break;
						} 
						catch ( Exception e ) 
						{
							Log.debug( wfSession.getWorkflow().getWfKey(), this.getClass(), e.getMessage(), e );
							lastE = e;
							sendData.getCurrentTransComInfo().setAdapterAttributes( outboundAdapter.getAdapterAttributeMap() );
							if ( outboundAdapter.retryOnFailure() )
							{
								// Retries apply only while attempts remain. With three allowed
								// attempts, failures on the first two retry and the third falls
								// through to the final-failure handling.
								if ( i < retryCnt-1 ) 
								{
									String msg = LocalizedText.encodeKey("ERR_SENDDATA_NOT_SET") + "\n" + e.getMessage();
									// The retry explanation, with the attempt count and the wait
									// time, is added only on the first failure.
									if ( i == 0 )
									{
										DynamicText dt = new DynamicText( LocalizedText.getLocalizedString("MSG_RETRY_LOGIC") );
										dt.setNextPlaceHolder( retryCnt+"" );
										dt.setNextPlaceHolder( DateUtil.formatTimeString( outboundAdapter.getRetryWaitTime() ) );
										sendData.appendStatusMessage( "\n" + dt.getText() );
										msg = msg + "\n" + dt.getText();
									}
									//Add predefined
									String predef = (String)outboundAdapter.getAdapterAttributeMap().get("PREDEFINED");
									if(predef != null)
									{
										msg = msg +"\n " + LocalizedText.encodeKey("ERR_SENDING_USING_PREDEFINED_CONN") + " " + predef;
									}
									
									sendData.getStatusContainer().addProcessingError( msg );

									// From the fifth failed attempt onward (index 4), a truncation
									// note is added to both the status and the error list.
									if (i >= 4) {
										sendData.appendStatusMessage("\n " + LocalizedText.encodeKey("WAS_TRUNCATED"));
										sendData.getStatusContainer().addProcessingError( "\n " + LocalizedText.encodeKey("WAS_TRUNCATED"));
									}

									sendData.appendStatusMessage( "\n " + LocalizedText.encodeKey("ERR_RETRY_ATTEMPT") + ( i + 1 ) + " - " + formatter.format(new Date()) );
									sendData.getStatusContainer().addProcessingError( "\n " + LocalizedText.encodeKey("ERR_RETRY_ATTEMPT") + ( i + 1 ) + " - " + formatter.format(new Date()) );
									//** Reset time taken for Workflow
									sendData.endWorkFlowTime();
									// Item and workflow times are closed and persisted before each
									// wait, so stored records reflect the retry in progress; the
									// item is saved only outside test workflows and when it has an
									// id.
									if ( !wfSession.isTestWorkflow() && sendData.getId() != null && sendData.getId().length() > 0 ) 
									{ 
										WorkFlowPersister.getInstance().saveWorkFlowItem( sendData ); 
									}
									wfSession.getWorkflow().endWorkFlowTime();
									WorkFlowPersister.getInstance().saveWorkFlowItem( wfSession.getWorkflow() );
									outboundAdapter.waitAfterFailure();
									continue;
								}
							} 
							if (outboundAdapter.retryOnFailure()) {
								sendData.appendStatusMessage(
										"\n " + LocalizedText.encodeKey("ERR_RETRY_ATTEMPT") + (i + 1) + " - "
												+ formatter.format(new Date()));
								// move to bottom after retry fails
								sendData.appendErrorMessage(
										"\n " + LocalizedText.encodeKey("ERR_RETRY_ATTEMPT") + (i + 1) + " - "
												+ formatter.format(new Date()));
							}
							// After the last attempt, the stream and the adapter's collector are
							// closed and the item is marked ERROR and incomplete before the
							// exception reaches the outer handlers.
							outDataStream.close();
							outboundAdapter.closeDataCollector( true );
							sendData.setStatus(IWorkflowStatus.STATUS_ERROR);
							sendData.setComplete(false);
							throw e;
						}
					}

					// File type is taken from the original input and the adapter's FILENAME.
					// Failing that, it falls back to the FILENAME extension, shown upper-case but
					// stored as written: "orders.csv" shows "CSV" and stores "csv".
					if (dataStream != null && dataStream.getFile() != null && dataStream.getFile().isFile()) 
					{
						String fileName = (String) outboundAdapter.getAdapterAttributeMap().get("FILENAME");
						String fileType = FileUtil.getFileType(dataStream.getFile(), fileName);

						if (fileType != null && !fileType.isEmpty()) 
						{
							sendData.appendStatusMessage( LocalizedText.encodeKey("FILE_MIME_TYPE") + " " + fileType);
							wfSession.addWfItemVar(sendData.getId(), "FILE_TYPE", fileType);
						}
						else if (fileName != null && fileName.length() > 0) 
						{
							String fileExt = "";
							int index = fileName.lastIndexOf(".");
							if (index != -1) {
								fileExt = fileName.substring(index + 1);
							}
							sendData.appendStatusMessage(
									LocalizedText.encodeKey("FILE_MIME_TYPE") + " " + fileExt.toUpperCase());
							wfSession.addWfItemVar(sendData.getId(), "FILE_TYPE", fileExt);
						}

					}

	
					if ( lastE != null ) { throw lastE; } 
					else { Log.debug(wfSession.getWorkflow().getWfKey(),this.getClass(),"Output Written: " + outboundAdapter.getFileLocation() +"/"+outboundAdapter.getFileName() ); }

					sendData.setDataSent(true);

				}
				else
				{ 
					Log.debug(wfSession.getWorkflow().getWfKey(),this.getClass(), "No output data to write" );
					sendData.setDataSent(false);	
				}

				sendData.getCurrentTransComInfo().setAdapterAttributes( outboundAdapter.getAdapterAttributeMap() );

				// A synchronous reply is read only after the write; only then is the next queue
				// time cleared and the adapter added to the close list.
				if ( sendData.isReceiveSynchronousResponse() ) { receiveSynchronousData( sendData, outboundAdapter ); }	    
				sendData.setNextQueTime(0);
				adapterNeedingToBeClosed.add(outboundAdapter);
		} 
		catch ( BridgeGateException be ) 
		{ 
			sendData.setDataSent(false);
			Log.debug( wfSession.getWorkflow().getWfKey(), this.getClass(), be.getMessage() );
			be.setTransaction( trans );				
			errorMessage = be.getMessage();
			//append more info to TLS handshake errors
			if ( be.getMessage().toLowerCase().indexOf("handshake_failure") > 0 ) { errorMessage= errorMessage+" Verify SSL TLS version setting."; }
			errorMessage = errorMessage + "<br>";
			sendData.setStatus(IWorkflowStatus.STATUS_ERROR);
			sendData.setComplete(false);

			wfSession.setCommunicationFailure( true );
			wfSession.getStatusContainer( sendData.getId() ).addCommunicationError( errorMessage );

			// The input stream is closed on error; the status set here may still change to QUEUED
			// in the finally block.
			if ( dataStream != null ) { dataStream.close(); }

		} 
		catch ( Exception e ) 
		{
			sendData.setDataSent(false);
			Log.error( wfSession.getWorkflow().getWfKey(), this.getClass(), e.getMessage(), e );
			BridgeGateException be = null; 
			// A message-less exception gets only the localized key, so the recorded text has no
			// trailing "null".
			if ( e.getMessage() == null ) { be = new BridgeGateException( LocalizedText.encodeKey("ERR_PROCESS_TRANS_") ); }
			else { be = new BridgeGateException( LocalizedText.encodeKey("ERR_PROCESS_TRANS_") + " " + e.getMessage(), e ); }
			be.setTransaction( trans );
			errorMessage = be.getMessage() + "<br>";
			sendData.setComplete(false);
			sendData.setStatus(IWorkflowStatus.STATUS_ERROR);
			wfSession.setCommunicationFailure( true );
			wfSession.getStatusContainer( sendData.getId() ).addCommunicationError( errorMessage );
			if ( dataStream != null ) { dataStream.close(); }
		} 
		finally
		{
			try
			{
				// Guaranteed delivery applies only outside test workflows and only to items left
				// incomplete by this send.
				if ( !wfSession.isTestWorkflow && outTemplate.getGuarantyDelivery() && !sendData.isComplete())
				{
					//Guaranty Delivery
					String sAlert = (String) sendData.getStatusContainer().getWfItemVariable("ALERT");
					// When the item has no ALERT variable, the template's ALERT is used and stored
					// on the item for later attempts.
					if ( sAlert == null && outTemplate != null )
					{
						sAlert = (String)outTemplate.getAdapterAttributeMap().get( "ALERT" );
						wfSession.addWfItemVar( sendData.getId(), "ALERT", sAlert );
					}
					
					String attemptCount = (String) sendData.getStatusContainer().getWfItemVariable("RETRY_ATTEMPT");
					int attempts = 0;
					if( attemptCount != null ) { attempts = Integer.parseInt(attemptCount); }
					else { Log.debug(wfSession.getWorkflow().getWfKey(), this.getClass(), "Trans ["+wfSession.getTransaction().getTransactionId()+"] itemVars: [" + sendData.getStatusContainer().getWfItemVariables()+ "]" ); }
					attempts++;
					Log.debug(wfSession.getWorkflow().getWfKey(), this.getClass(), "Trans ["+wfSession.getTransaction().getTransactionId()+"]"+ " TRANSPORTER.SENDDATA- attempts: ["+attempts+"]" );
					sendData.getStatusContainer().getWfItemVariables().put( "RETRY_ATTEMPT", (""+attempts) );
					int iAlert = 0;
					if ( sAlert != null ) {iAlert = Integer.parseInt( sAlert );}
					
					// The error handler runs when ALERT is missing or zero, or on every ALERT-th
					// attempt. With ALERT "3", attempts 3 and 6 call it with counts 1 and 2, while
					// attempt 4 does not; with no ALERT it runs on each failure with count 0.
					if (wfSession.isTestWorkflow || ((attempts > 0) && ((iAlert == 0) || ((attempts % iAlert) == 0))) )
					{
							if ( iAlert > 0 )
							{
								iAlert = attempts / iAlert;
							}
								//process the on error handler (if applicable)
								processQOSErrorHandler( sendData, wfSession , iAlert);
					}

					// The adapter's retry wait replaces the ten-minute default only when it is
					// positive.
					long retryTm = 10 * 60 * 1000; //10 minutes default
					if ( outboundAdapter.getRetryWaitTime() > 0 ) 
					{
						try { retryTm = outboundAdapter.getRetryWaitTime(); } 
						catch( Exception e) {}
					} 
					
					// The queued explanation appears on the first failed attempt only, and the
					// truncation note only on the fifth.
					if (attempts == 1)
					{
						sendData.appendStatusMessage( LocalizedText.encodeKey("ERR_OUT_QUEUED_DUE_TO_COMM_ERR") );
						sendData.appendErrorMessage( LocalizedText.encodeKey("ERR_OUT_QUEUED_DUE_TO_COMM_ERR") );
						DynamicText dt = new DynamicText( LocalizedText.getLocalizedString("MSG_GD_LOGIC") );
						dt.setNextPlaceHolder( DateUtil.formatTimeString( retryTm ) );
						sendData.appendStatusMessage( "\n" + dt.getText() );
						errorMessage = errorMessage + "\n" + dt.getText();
					} 
					else if (attempts == 5)
					{
						sendData.appendStatusMessage( "\n " + LocalizedText.encodeKey("WAS_TRUNCATED"));
						sendData.appendErrorMessage( LocalizedText.encodeKey("WAS_TRUNCATED"));
					}
				
					if (attempts > 1) { sendData.appendErrorMessage( LocalizedText.encodeKey("ERR_RETRY_ATTEMPT") + attempts + " - " + formatter.format(new Date()) + " - " + LocalizedText.encodeKey("MSG_GD_LOGIC1") + " "+ DateUtil.formatTimeString( retryTm ) ); }
					sendData.appendErrorMessage(errorMessage);
					sendData.setStatus(IWorkflowStatus.STATUS_QUEUED);
					// The next try is due one wait after now; with the default it is 600000 ms
					// later. The stream is renamed to end in DAT and the transaction is marked
					// QUEUED and saved.
					sendData.setNextQueTime( System.currentTimeMillis() + retryTm );
					sendData.setDataSent(false);
					dataStream.renameExt( "DAT" );
					trans.setStatus( trans.STATUS_QUEUED );

					//** Reset time taken for Workflow
					wfSession.getWorkflow().endWorkFlowTime();
					
					try 
					{
						wfSession.getMiscHashMap().put("NEXT_QUEUE_TIME", String.valueOf(sendData.getNextQueTime()));

						WorkFlowPersister.getInstance().saveTransactionItem( trans, wfSession, true );
					}
					catch ( Exception ex ) 
					{ 
						Log.debug( this.getClass(), " sendOutboundData() queued transaction saveTransactionItem() ", ex ); 
					}

					WorkFlowPersister.getInstance().saveWorkFlowItem( wfSession.getWorkflow(), true );		
					
					//if doing Guaranty Delivery, then must make sure file is not deleted.
					dataStream.setArchiveTempFile( true );
				} 
				else if ( errorMessage.length() > 0 )
				{
					// Without guaranteed delivery queueing, any error text from the catch blocks
					// is added to the item once.
					sendData.appendErrorMessage( errorMessage );
				}
			}
			catch ( Exception ex ) 
			{ 
					// If queueing itself fails, the item is marked ERROR with the queuing error
					// message and the session is flagged with a communication failure.
					Log.error( wfSession.getWorkflow().getWfKey(), this.getClass(), ex.getMessage(), ex );
					sendData.setStatus(IWorkflowStatus.STATUS_ERROR);
					BridgeGateException be = new BridgeGateException( LocalizedText.encodeKey("ERR_QUEUING_OUT_FILE") + ex.getMessage(), ex );
					be.setTransaction( trans );
					sendData.appendErrorMessage( be.getMessage() + "<br>" );
					sendData.setComplete(false);
					wfSession.setCommunicationFailure( true );

			}
		}

	}

	/**
	 * Copies messages up to the first one containing srch and stops there; that message is kept
	 * only when removeString is false. For ["a", "b WAS", "c"] with removeString true the result
	 * is ["a"], and with false it is ["a", "b WAS"]. A null list gives an empty list.
	 */
	private Iterable<String> removeAllAfterString(String srch, Iterable<String> list, boolean removeString) 
	{
        ImmutableList.Builder<String> builder = ImmutableList.<String>builder();
        if (list != null)
        {
            for (String message : list) 
            {
                if (!message.contains(srch) || ((message.contains(srch)) && !removeString)) 
                { 
                    builder.add(message); 
                }
                if (message.contains(srch)) { break; }
            }
        }
        
        return builder.build();
    }



	public Transaction getTrans() {
		return trans;
	}

	public void setTrans(Transaction trans) {
		this.trans = trans;
	}

	/**
	 * Closes every adapter recorded by successful sends, passing the same status to each; the list
	 * itself is left as it is.
	 */
	public void closeAdapters( boolean status )
	{
		Iterator toCloseParser = adapterNeedingToBeClosed.iterator();
		while ( toCloseParser.hasNext() )
		{
			IAdapter cadapter = (IAdapter)toCloseParser.next();
			cadapter.closeDataCollector( status );
		}

	}
	public String getArchiveLocation() {
		return archiveLocation;
	}

	/**
	 * Runs the QOS error handler configured on the item's template. The handler's template is
	 * looked up by that id in the session's error handler map; when none exists nothing happens.
	 * An ErrorHandler already stored in the transaction's persisted workflow is reused, otherwise
	 * a new one is created under the item's parent. Its messages are reset, the call count is
	 * recorded, and it is executed, timed and saved. Any failure is added to the SendData's
	 * errors.
	 */
	public void processQOSErrorHandler( SendData sendData, WFSession wfs, int errCount )
	{
		OutboundTemplate ot = sendData.getOutboundTemplate();
		String ehId = ot.getQosErrorHandlerId();
		try
		{
			//1 get the ot for ehId
			OutboundTemplate ehOt = (OutboundTemplate)wfs.getErrorHandlerMap().get( ehId );
			//2 if found, execute
			if ( ehOt != null )
			{
				//2a find and reset or create an error handler wfitem
				Workflow dbWf = WorkFlowPersister.getInstance().getWorkFlow( wfs.getTransaction().getTransactionId() );
				// Reusing the stored handler keeps one handler record per transaction across
				// repeated calls.
				IWorkflowItem wfItm = dbWf.getWfItemById( ehId );
				ErrorHandler eh = new ErrorHandler();
				if ( wfItm != null && wfItm instanceof ErrorHandler )
				{ 
					eh = (ErrorHandler)wfItm;
				}
				else 
				{
					eh.setId( ehId );
					eh.setParentItem( sendData.getParentItem() );
				}
				eh.getStatusContainer().clearMessages();
				eh.getStatusContainer().addStatusMessage( LocalizedText.encodeKey("MSG_ERR_HANDLER_CALLED") + " " + errCount );
				
				eh.setAttribs( ehOt.getAdapterAttributeMap() );
				eh.setOutboundTemplate( ehOt );
				eh.setOutboundId( ehId );
				eh.setName( ehOt.getOutboundName() );
				eh.setBeginWorkFlowTime( System.currentTimeMillis() );
				
				//3 execute ehId setting output text into the new ehId item.
				eh.execute( wfs );
				
				//3a end timer and save it
				eh.endWorkFlowTime();
				WorkFlowPersister.getInstance().saveWorkFlowItem( eh );

			}
		}
		catch ( Exception e ) 
		{ 
			sendData.appendErrorMessage( LocalizedText.encodeKey("ERR_QUEUING_OUT_FILE") + e.getMessage() );
		}
	}

	/**
	 * Packs files into one archive with the given compression type and sends it. The archive goes
	 * to the account/group folder for the original transaction date and is named
	 * transaction.ACCOUNT.WORKFLOW.outboundId.0.0.OUTBOUND.TYPE.DAT, for example
	 * "T1.ACCT1.WF1.OUT1.0.0.OUTBOUND.ZIP.DAT". It is sent with zipOverride set, so the private
	 * send does not compress it again.
	 */
	public void sendCompressedFSData( SendData sendData, WFSession wfSession, String compressionType )
	{
		wfSession.addWfItemVar( sendData.getId(), "FILE_TYPE", compressionType );
		ICompressor compressor = CompressorFactory.getCompressor( compressionType );
    	String destFilePath = FileUtil.makeFilePath( wfSession.getWorkflow().getAccountName() + "/" + wfSession.getTransaction().getWorkflowGroupName() ) + "/" + FileUtil.getArchiveDateString( wfSession.getOriginalTransDate() );
    	String destFileName =	wfSession.getTransaction().getTransactionId() + "." + wfSession.getWorkflow().getAccountName().toUpperCase() + "." + wfSession.getWorkflowName().toUpperCase() + "." + sendData.getOutboundTemplate().getOutboundId() + ".0.0." + "OUTBOUND" + "." + compressionType.toUpperCase() + ".DAT" ;
		
		String syncId = sendData.getSyncGetDataId();
		// A synchronous GetData's adapter is registered in the sync adapter map when missing, so
		// the private send writes to it instead of a fresh template adapter.
		if ( syncId != null && syncId.length() > 0 )
		{ 
			if ( wfSession.getSyncAdapterMap().get(syncId) == null )
			{
				GetData getData = (GetData)wfSession.getWorkflow().getWfItemById( syncId);
				wfSession.getSyncAdapterMap().put(syncId, getData.getAdapter( wfSession ));
			}	  
		}
	
		DataStream fileToSendDS = null;
		try
		{
	    	boolean useZipPassword = false;
	        String zipPassword = null;
			OutboundTemplate ot = sendData.getOutboundTemplate();
			if ( ot != null )
			{
				useZipPassword = Boolean.valueOf( (String)ot.getAdapterAttributeMap().get("USE_ZIP_PASSWORD") );
				zipPassword		 = (String)ot.getAdapterAttributeMap().get("ZIP_PASSWORD");
			}
			fileToSendDS	= compressor.addFiles( destFilePath + "/" + destFileName, wfSession, sendData, useZipPassword? zipPassword: null );
			if ( fileToSendDS != null )
			{
				wfSession.addWfItemVar( sendData.getId(), "IS_COMPRESSED", "TRUE" );
				// FILENAME and FILE_LOCATION are expanded through the template's adapter and
				// stored both as the compressed and the plain item variables.
				String fileName = sendData.getOutboundTemplate().getAdapter(wfSession,sendData.getId()).expandWithSessionVars( sendData.getOutboundId(), (String)sendData.getOutboundTemplate().getAdapter(wfSession,sendData.getId()).getAdapterAttributeMap().get("FILENAME"), "FILENAME" );
				wfSession.addWfItemVar( sendData.getId(), "COMPRESSED_FILE_NAME", fileName);
				wfSession.addWfItemVar( sendData.getId(), "FILENAME", fileName);
				String filePath = sendData.getOutboundTemplate().getAdapter(wfSession,sendData.getId()).expandWithSessionVars( sendData.getOutboundId(), (String)sendData.getOutboundTemplate().getAdapter(wfSession,sendData.getId()).getAdapterAttributeMap().get("FILE_LOCATION"), "FILE_LOCATION" );
				wfSession.addWfItemVar( sendData.getId(), "COMPRESSED_FILE_LOCATION", filePath );
				wfSession.addWfItemVar( sendData.getId(), "FILE_LOCATION", filePath );
				wfSession.addWfItemVar( sendData.getId(), "COMPRESSED_FILE_SIZE", (""+fileToSendDS.getFile().length()) );
				wfSession.addWfItemVar( sendData.getId(), "COMPRESSED_FILE_DATE", new Date( fileToSendDS.getFile().lastModified() ) );
				wfSession.addWfItemVar( sendData.getId(), "FILE_DATE", new Date( fileToSendDS.getFile().lastModified() ) );

				sendOutboundData( wfSession, fileToSendDS, sendData, sendData.getOutboundTemplate(), true );
				sendData.addFileName( fileToSendDS.getFileName() );						
				// The final file name recorded on the item is the expanded location and name with
				// the path made consistent.
				if ( fileName != null ) { sendData.addFinalFileName( FileUtil.makePathConsistant( filePath + File.separator + fileName ) ); }
			}
			else 
			{ 
				// A null archive is an error unless the item's status is already SUCCESS_NO_DATA,
				// in which case it is left as is.
				if ( !IWorkflowStatus.STATUS_SUCCESS_NO_DATA.equals(sendData.getStatus()) )
				{
					sendData.appendErrorMessage( LocalizedText.encodeKey("ERR_NO_FILE_TO_ZIP") );
					sendData.setComplete( false );
					sendData.setStatus( IWorkflowStatus.STATUS_ERROR );
					wfSession.setCommunicationFailure( true );
					wfSession.getStatusContainer( sendData.getId() ).addCommunicationError( LocalizedText.encodeKey("ERR_NO_FILE_TO_ZIP") );
				}
			}

		}
		catch ( Exception e ) 
		{
			sendData.setDataSent(false);
			BridgeGateException be = null; 
			if ( e.getMessage() == null ) { be = new BridgeGateException( LocalizedText.encodeKey("ERR_PROCESS_TRANS_") ); }
			else { be = new BridgeGateException( LocalizedText.encodeKey("ERR_PROCESS_TRANS_") + " " + e.getMessage(), e ); }
			be.setTransaction( trans );
			sendData.appendErrorMessage( be.getMessage() + "<br>" );						
			sendData.setComplete(false);
			sendData.setStatus(IWorkflowStatus.STATUS_ERROR);
			wfSession.setCommunicationFailure( true  );
			wfSession.getStatusContainer( sendData.getId() ).addCommunicationError( be.getMessage() + "<br>" );
			if ( fileToSendDS != null ) { fileToSendDS.close(); }
		}		
	}


	/**
	 * Sends each file in a folder that matches the item's masks as a separate send, then deletes
	 * the sources when allowed. A missing folder or no matches ends with SUCCESS_NO_DATA and a
	 * complete item. Any exception marks the item ERROR and incomplete.
	 */
	public void sendFSData(SendData sendData, WFSession wfSession) 
	{
		try
		{
		  	String sourceFileDir = sendData.getSourceFileDirectory();		  
		  	if ( sourceFileDir == null || sourceFileDir.length() == 0 ) 
		  	{ 
		  		throw new Exception( LocalizedText.getLocalizedString("ERR_SOURCE_DIR_NOT_SPECIFIED") );
		  	}
		  	
		  	IAdapter theAdapter = sendData.getOutboundTemplate().getAdapter(wfSession, sendData.getId());
		  	theAdapter.setSession( wfSession );		  	
		  	sourceFileDir = theAdapter.expandWithSessionVars( sendData.getOutboundId(), sourceFileDir, "FILE_LOCATION" );
		  	
		  	// Expand using the session variables
		  	String sourceFileMask = theAdapter.expandWithSessionVars( sendData.getOutboundId(), sendData.getSourceFileMask(), "FILENAME" );
	  		String[] sourceMasks = null;
		  	
		  	if ( sourceFileMask != null && sourceFileMask.length() > 0 ) 
		  	{	
		  		// Masks are split on colons and trimmed, so "*.csv : *.txt" gives "*.csv" and
		  		// "*.txt"; an empty mask falls back to "*" and "*.*".
		  		sourceMasks = sourceFileMask.split(":");
				for(int x=0; x < sourceMasks.length; x++)
				{
					sourceMasks[x] = sourceMasks[x].trim();
				}
				if ( sourceMasks.length == 1 && sourceMasks[0].length() == 0 ) 
				{
					sourceMasks = new String[]{ "*", "*.*" };
				}								 
		  	}
		  	else 
		  	{
		  		sourceMasks = new String[]{ "*", "*.*" };
		  	}
		  	
	  		File f = new File(sourceFileDir);
	  		if ( !f.exists() ) 
	  		{
	  			sendData.appendStatusMessage( LocalizedText.encodeKey("WARN_NO_MATCHING_DIRECTORY") );
	  			sendData.setComplete(true);
				sendData.setStatus( IWorkflowStatus.STATUS_SUCCESS_NO_DATA );
	  			return;
	  		}
	  		
			DirectoryScanner defScan = new DirectoryScanner();
			defScan.setBasedir(sourceFileDir);
			defScan.setIncludes(sourceMasks);
			defScan.setCaseSensitive( false );
			// The scan is case-insensitive and skips any .ssh directory tree under the base
			// folder.
			String[] excludes = {"**/.ssh/**" };
			defScan.setExcludes( excludes );
			
			defScan.scan();
			
			String[] defFiles = defScan.getIncludedFiles();
			if ( defFiles.length == 0 )
			{
				sendData.appendStatusMessage( LocalizedText.encodeKey("WARN_NO_FILES_FOUND_MATCHING_MASK") );
				sendData.setComplete(true);
				sendData.setStatus( IWorkflowStatus.STATUS_SUCCESS_NO_DATA );
				return;
			}
			
			DataStream ds = null;
			OutboundTemplate outTemplate = sendData.getOutboundTemplate();
			String outFileName = (String)outTemplate.getAdapterAttributeMap().get("FILENAME");

			String syncId = sendData.getSyncGetDataId();
			if ( syncId != null && syncId.length() > 0 )
			{ 
				if ( wfSession.getSyncAdapterMap().get(syncId) == null )
				{
					GetData getData = (GetData)wfSession.getWorkflow().getWfItemById( syncId );
					wfSession.getSyncAdapterMap().put(syncId, getData.getAdapter( wfSession ));
				}	  
			}				

			for ( int x = 0; x < defFiles.length; x++ ) 
			{
				// Each file's index becomes the outbound sequence, so archive names built during
				// its send carry 0, 1, 2 and so on.
				outboundSequence = x;
				
				String fileName = defFiles[ x ];
				ds = new DataStream( new File( sourceFileDir + "/" + fileName ) );
				// The configured FILENAME is kept only when exactly one file matched; otherwise
				// each send uses the matched file's relative name, written into the template's
				// attribute map.
				if ( ( defFiles.length == 1 ) && ( outFileName != null ) && ( outFileName.length() > 0 ) ) { outTemplate.getAdapterAttributeMap().put("FILENAME", outFileName); }
			    	else { outTemplate.getAdapterAttributeMap().put("FILENAME", fileName); }
				
				
				sendOutboundData( wfSession, ds, sendData, sendData.getOutboundTemplate(), false );
				sendData.addFileName( ds.getFileName() );						
			}

			// Source files are deleted only after all sends completed, unless do-not-delete is set.
			if ( !sendData.isSourceFileDoNotDelete() && sendData.isComplete() ) 
			{
				for ( int y = 0; y < defFiles.length; y++ ) 
				{
					new File( sourceFileDir + "/" + defFiles[y] ).delete();
				}
			}
		}
		catch ( Exception e ) 
		{
			sendData.setDataSent(false);
			BridgeGateException be = null; 
			if ( e.getMessage() == null ) { be = new BridgeGateException( LocalizedText.encodeKey("ERR_PROCESS_TRANS_") ); }
			else { be = new BridgeGateException( LocalizedText.encodeKey("ERR_PROCESS_TRANS_") + e.getMessage(), e ); }
			be.setTransaction( trans );
			sendData.appendErrorMessage( be.getMessage() + "<br>" );						
			sendData.setComplete(false);
			sendData.setStatus(IWorkflowStatus.STATUS_ERROR);
			wfSession.setCommunicationFailure( true );
			wfSession.getStatusContainer( sendData.getId() ).addCommunicationError( be.getMessage() + "<br>" );
		}
	}


	
	/**
	 * Calls the adapter with no data and then optionally reads a synchronous reply, with the same
	 * adapter lookup, predefined settings and attempt message as the private send. There is no
	 * retry loop, archiving or queueing here, and any failure marks the item ERROR.
	 */
	public WFSession sendToHTTPNoData( SendData sendData, WFSession wfSession )
	{

		sendData.setComplete(true);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		IAdapter outboundAdapter = null;
		try 
		{

			
			trans = wfSession.getTransaction();
			
			OutboundTemplate outTemplate = sendData.getOutboundTemplate();

			sendData.addTransactionComInfo(outTemplate.getAdapterAttributeMap(), TransactionComInfo.OUT);

			if ( !wfSession.isTestWorkflow && outTemplate.getGuarantyDelivery() )
			{
				String attemptCount = (String) sendData.getStatusContainer().getWfItemVariable("RETRY_ATTEMPT");
				int attempts = 0;
				if ( attemptCount != null ) { attempts = Integer.parseInt(attemptCount); }
				attempts++;
				if ( attempts > 1 )
				{
					sendData.appendStatusMessage( "\n" + LocalizedText.encodeKey("ERR_RETRY_ATTEMPT") + attempts + " - " + formatter.format(new Date()) );
				}
			}
			Map thInfo = OutputTemplateXMLParser.getTemplateHeader(outTemplate);

						
			boolean isSyncRespFromTrxSrvlt = false;
			if ( sendData.getSyncGetDataId() != null )
			{
				outboundAdapter = (IAdapter)wfSession.getSyncAdapterMap().get( sendData.getSyncGetDataId() );
				isSyncRespFromTrxSrvlt = "TRUE".equals(wfSession.getSessionOnlyVariable("SYNCH_RESP_TRX_SRVLT"));
				 // don't let this leaked into BG server
				 if (isSyncRespFromTrxSrvlt) wfSession.getSessionOnlyMap().remove("SYNCH_RESP_TRX_SRVLT");
			}


		      if ( outboundAdapter == null ) { outboundAdapter = outTemplate.getAdapter( wfSession, sendData.getId() );	}
		      if(isSyncRespFromTrxSrvlt && (outboundAdapter instanceof SynchronousResponseAdapter) )
		      {
		    		  ((SynchronousResponseAdapter)outboundAdapter).setSyncRespFromTrxSrvlt(true);
		      }	

		      if ( outboundAdapter == null ) 
		      {
				  //add an error if no adapter is configured
		            sendData.getStatusContainer().addProcessingError( LocalizedText.encodeKey("ERR_NO_ADAPTER") );
					wfSession.setProcessingFailure( true );
		      }
		      outboundAdapter.setSession( wfSession );
		      outboundAdapter.setWorkFlowItem( sendData );
			  outTemplate.getAdapterAttributeMap().put("PROCESS_RECORD_REAL_TIME", thInfo.get("PROCESS_RECORD_REAL_TIME"));
		      outboundAdapter.setAdapterAttributeMap( outTemplate.getAdapterAttributeMap() );
		      Object predefined = outTemplate.getAdapterAttributeMap().get("PREDEFINED");
		      if (outboundAdapter instanceof AdapterBase && predefined != null && !"".equals(predefined))
		    	  ((AdapterBase) outboundAdapter).initPredefinedSettings(String.valueOf(predefined), "OUT");
		      
		      
			  // A null stream is passed, so the adapter makes its call without a body.
			  outboundAdapter.writeToAdapter(null);

			  if ( sendData.isReceiveSynchronousResponse() )
			  {
				  receiveSynchronousData( sendData, outboundAdapter );
			  }
	    }//try
		catch ( Exception e ) 
		{
			sendData.setDataSent(false);
			Log.error( wfSession.getWorkflow().getWfKey(), this.getClass(), e.getMessage(), e );
			BridgeGateException be = new BridgeGateException( LocalizedText.encodeKey("ERR_PROCESS_TRANS_") + " " + e.getMessage(),e);
			be.setTransaction( trans );
			sendData.appendErrorMessage( be.getMessage() + "<br>" );						
			sendData.setComplete(false);
			sendData.setStatus(IWorkflowStatus.STATUS_ERROR);
			wfSession.setCommunicationFailure( true );
			wfSession.getStatusContainer( sendData.getId() ).addCommunicationError( be.getMessage() + "<br>" );
		} 

		return wfSession;
	}



	
	/**
	 * Sends a caller-supplied stream, or the item's inbound stream when it has an inbound id.
	 * Exceptions mark the item incomplete, QUEUED under guaranteed delivery and ERROR otherwise.
	 */
	public WFSession sendOutboundData( IWorkflowItem wfItem, WFSession wfSession, DataStream dataStream)
	{
		wfItem.setComplete( true );
		SendData sendData = (SendData) wfItem;

		OutboundTemplate outTemplate = null;
	
		try
		{
			String outboundId = sendData.getOutboundId();
			outTemplate = (OutboundTemplate) wfSession.getOutboundMap().get( outboundId );

			if ( sendData.getInboundId() == null )
			{
				if (dataStream.getFileName() != null) 
				{ 
					sendData.addFileName( dataStream.getFileName() ); 
				}
				
				wfItem.addTransactionComInfo(outTemplate.getAdapterAttributeMap(), TransactionComInfo.OUT);
				wfItem.appendStatusMessage( LocalizedText.encodeKey("FRG_SND_OUT_DATA_USING_")+" "+outTemplate.getOutboundName() );
				sendOutboundData( wfSession, dataStream, sendData, outTemplate, false);
						
		
			}
			else
			{
				DataStream ds = (DataStream)wfSession.getInboundDataStreamMap().get( sendData.getInboundId() );
				if ( ds != null ) { sendData.addFileName( ds.getFileName() ); }
				sendOutboundData( wfSession, ds, sendData, outTemplate, false);
			}			
		}
		catch (Exception e) 
		{
			sendData.setDataSent(false);
			Log.error( wfSession.getWorkflow().getWfKey(),this.getClass(), e.getMessage(), e );
			BridgeGateException be = new BridgeGateException( LocalizedText.encodeKey("ERR_PROCESS_TRANS_") + " " + e.getMessage(),e);
			be.setTransaction( trans );
			sendData.appendErrorMessage( be.getMessage() + "<br>" );						
			sendData.setComplete(false);
			if (outTemplate != null && outTemplate.getGuarantyDelivery()) sendData.setStatus(IWorkflowStatus.STATUS_QUEUED);
			else sendData.setStatus(IWorkflowStatus.STATUS_ERROR);
			wfSession.setCommunicationFailure( true  );
			wfSession.getStatusContainer( sendData.getId() ).addCommunicationError( be.getMessage() + "<br>" );
		}
		
		return wfSession;
	
	}  

	public String getWfKey(WFSession wfSession) 
	{
		String retVal = "";
		// An empty key is returned for a null session.
		if ( wfSession != null ) { retVal = wfSession.getWorkflow().getWfKey(); }
		return retVal;
	}		


	
	/**
	 * After a successful guaranteed-delivery send, restores message lists that had been capped.
	 * Where the container had stopped accepting entries, adding is switched back on and the list
	 * is cut just before the first truncation note, so entries from the failed attempts after that
	 * note are dropped.
	 */
	private void checkGuarantyDeliveryResetStatusContainerWasTruncated(SendData sendData) 
	{
		if (sendData.isDataSent() && sendData.isGuarantyDelivery()) 
		{
    		//reset status container
    		if ( sendData.getStatusContainer().isStopAddingProcessingError() ) 
    		{
    			sendData.getStatusContainer().setStopAddingProcessingError( false );
    			sendData.getStatusContainer().setErrorMessages( removeAllAfterString( LocalizedText.encodeKey("WAS_TRUNCATED"), sendData.getStatusContainer().getProcessingErrorsIterable(), true) );
    		}
    		if ( sendData.getStatusContainer().isStopAddingStatusMessage() ) 
    		{
    			sendData.getStatusContainer().setStopAddingStatusMessage( false );
    			sendData.getStatusContainer().setStatusMessages( removeAllAfterString( LocalizedText.encodeKey("WAS_TRUNCATED"), sendData.getStatusContainer().getStatusMessagesIterable(), true ) );			
			}
		}
	}
		

}
