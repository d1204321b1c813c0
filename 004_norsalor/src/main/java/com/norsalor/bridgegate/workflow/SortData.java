/*
 * Workflow step that sorts a loop structure and then writes its records from one fixed input file
 * to another. execute calls sort on the LoopSortValue given at construction, opens the input for
 * reading through a FileChannel and the output through a writable channel, and hands both to
 * writeSortedValues. writeSortedValues walks the sort value tree depth first, copying a node's
 * byte range from input to output and then recursing into the sub loops of each container. Without
 * a sort value execute only updates status; errors are printed and turn the status to error.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.sort.LoopContainer;
import com.norsalor.bridgegate.sort.LoopSortValue;
import com.norsalor.bridgegate.util.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;

public class SortData extends WorkflowItem {

	private static final long serialVersionUID = 1L;
	/**
	 * Root of the loop tree to sort and write; null makes execute skip all file work.
	 */
	protected LoopSortValue lsv = null;
	protected File toFile = null;
	protected File fromFile = null;
	/**
	 * Byte offsets of the last copied record, overwritten by each recursive call of
	 * writeSortedValues.
	 */
	protected int loopBegin = 0;
	protected int recEnd = 0;
	protected int recLength = 0;

	public SortData() {
		this.setAction("SORT_DATA");
		this.setType("SORT_DATA");		
	}

	public SortData(LoopSortValue sortValue) {
		this.setAction("SORT_DATA");
		this.setType("SORT_DATA");
		this.lsv = sortValue;
	}

	@Override
	public String getNameAndType() {
		return LocalizedText.getLocalizedString("SORT") + " " + this.getName();
	}

	@Override
	public WFSession execute(WFSession wfSession) {	  
		this.setWfSession(wfSession);
		this.setExecuted(true);
		this.setStatus(STATUS_PROCESSING);

		if (this.lsv != null ){
			// sort is called before the files are opened and before the tree is walked, so
			// writeSortedValues sees the tree after sorting.
			this.lsv.sort();	
	    RandomAccessFile input = null;
	    FileOutputStream output = null;
	    WritableByteChannel out = null;

	    try {
	      fromFile = new File("C:/BridgeGate/testfiles/testout.dat");
	      toFile   = new File("C:/BridgeGate/testfiles/test_sorted_out.dat");
	      input = new RandomAccessFile(fromFile,"r");
	      FileChannel in = input.getChannel();        
	      output = new FileOutputStream(toFile);
	      out = output.getChannel();

	      writeSortedValues(in,out,lsv);   

	    } catch (Exception e) { 
	      // Errors are printed and set the status to error.
	      System.out.println("Error in SortData:  " + e.getMessage());
	      this.setStatus(STATUS_ERROR);
	    } finally {
	      // Channels are closed before their streams, each in its own try, so one failed close
	      // does not skip the others.
	      if(out != null) {
	        try { out.close(); } catch (IOException e) {System.out.println("Error in SortData:  " + e.getMessage()); }
	      }  
	      if( output != null) {
	        try { output.close(); } catch (IOException e) {System.out.println("Error in SortData:  " + e.getMessage());}
	      }
	      if( input != null ) {
	        try { input.close(); } catch (IOException e) {System.out.println("Error in SortData:  " + e.getMessage());}
	      }
	    }			
		}
		// Success is set only when the item is already complete and still processing, so an error
		// status set by the catch above stays.
		if (this.isComplete()) {
			if (WorkflowItem.STATUS_PROCESSING.equalsIgnoreCase(this.getStatus())) {
				this.setStatus(WorkflowItem.STATUS_SUCCESS);
			}
		}
		return wfSession;
	}

	private void writeSortedValues(FileChannel in, WritableByteChannel out, LoopSortValue sortValue) throws IOException {
		try {  
			if (sortValue.getRecordType() != "NONE"){
				this.loopBegin = sortValue.getLoopBegin();
				this.recEnd = sortValue.getRecordEnd();
				// Example: loop begin 100 and record end 160 copy 60 bytes starting at input
				// offset 100, appended at the output channel's current position.
				this.recLength = recEnd - loopBegin;
				in.transferTo(loopBegin,recLength,out);

				// check for sub loops
				ArrayList containerList = sortValue.getContainerList();
				for (int i=0 ; i < containerList.size() ; i++){			
					LoopContainer container = (LoopContainer)containerList.get(i);
					ArrayList subLoops = container.getSubLoopList();
					for (int j=0 ; j < subLoops.size() ; j++){ 
						LoopSortValue subSort = (LoopSortValue)subLoops.get(j);
						writeSortedValues(in,out,subSort);
					}				
				}
			}
			else
			{
				// Nodes on this branch write no bytes themselves and only descend into their sub
				// loops.
				ArrayList containerList = sortValue.getContainerList();
				for (int i=0 ; i < containerList.size() ; i++){
					LoopContainer container = (LoopContainer)containerList.get(i);
					ArrayList subLoops = container.getSubLoopList();
					for (int j=0 ; j < subLoops.size() ; j++){
						LoopSortValue subLoop = (LoopSortValue)subLoops.get(j);
						writeSortedValues(in,out,subLoop);
					}
				}					
			}		

		} catch (Exception e) {
			// An exception is printed and passed up, so the whole write fails with it.
			System.out.println(e.getMessage());
			// Rethrown so execute's catch marks the whole write as an error.
			throw e;
		}
	}

	@Override
	public HashMap getTemplateAttribs() {
		// Only action, id, visual layout and the log flag are saved; the sort value and files are
		// not part of the template.
		HashMap attribMap = new HashMap();
		attribMap.put("ACTION",this.getAction());
		attribMap.put("ID", this.getId());
		attribMap.put("VLOC", this.getVisualLocation());
		attribMap.put("VLINK", this.getVisualLink());
		String logWfItemDetail = isLogWfItemDetails()?"TRUE":"FALSE";
		attribMap.put("LOG_WFITEM_DETAILS", logWfItemDetail);
		return attribMap;
	}

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getSessionVarNames(String idIn) {
		// Always empty: this item exposes no session variables.
		ArrayList retList = new ArrayList();
		return retList;
	}	

	@Override
	public String getImagePath16() {
		return ImageUtil.imgWorkflow16;
	}

	@Override
	public String getImagePath24x16() {
		return ImageUtil.imgWorkflow24x16;
	}

	@Override
	public String getWithDescrImagePath16() {
		return ImageUtil.imgWorkflowWithDescr16;
	}

	@Override
	public String getImagePath32() {
		return ImageUtil.imgWorkflow32;
	}
}
