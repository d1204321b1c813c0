/*
 * Answers repository questions for EDI releases. Version-string checks decide whether a release
 * counts as 5010 or later, and three lookups fetch messages, code-list entries and special record
 * mapping conditions from the EDI document repository. Each lookup asks the factory for the
 * repository of the given release. When that raises a RepositoryException for a 5010-or-later
 * release, it repeats the same query against release "5010"; other failures are printed and
 * rethrown.
 */
package com.norsalor.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.importUtils.dr.DocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.IDocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.edi.CodeListEntry;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIDocRepAccessor;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utilities for EDI repository lookups.
 *
 */
public class EDIUtils {

	/** Function to determine if the releaseId is 5010 or higher */
    public static boolean isSupport5010AndNewer(String version) {
    	// Null yields false. A "5010" prefix matches directly; anything else goes through the
    	// prefix test below, so "4010" gives false and "6020" gives true.
    	boolean retVal = false;
        if (null != version && (version.startsWith("5010") || isNewerThan5010related(version))) {
        	retVal = true;
        }
        return retVal;
    }

    /** Function to determine if the releaseId is newer than the release of 5010  */
    public static boolean isNewerThan5010related(String version) {
    	if (null != version) {
    		// Releases are classified by leading digits only: a "50" prefix, or any prefix other
    		// than "40", "30", "20" or "10", counts as newer. For example "5020" and "7030" give
    		// true, while "3060" gives false.
    		return (version.startsWith("50") || (!version.startsWith("40") && !version.startsWith("30") && !version.startsWith("20") && !version.startsWith("10")));
    	} else {
    		return false;
    	}
    }
    
    /**
	 * get the list of EDIMessage from the repository db.
	 */
    public static List<EDIMessage> getEDIMessages(String releaseUID) throws RepositoryException {
    	
    	// Stays an empty list when the factory returns no repository for the release.
    	List<EDIMessage> messages = Lists.newArrayList();
    	try {
			IDocRepFactory df = DocRepFactory.getEdiFactory();
			EDIDocRepAccessor dr = null;
			// The try covers both the repository lookup and the query, so a failure in either one
			// triggers the 5010 retry.
			try {
				dr = (EDIDocRepAccessor)df.getDocRepository(releaseUID);
				if (dr!=null) {
					messages = (ArrayList<EDIMessage>)dr.getMessages(releaseUID);
				}
			} catch (RepositoryException ex1) {
				if (isSupport5010AndNewer(releaseUID)) {
					// Later releases fall back to the 5010 repository; "5010" is used both as the
					// repository key and as the release argument of the query.
					releaseUID = "5010";
					dr = (EDIDocRepAccessor)df.getDocRepository(releaseUID);
					if (dr!=null) {
						messages = (ArrayList<EDIMessage>)dr.getMessages(releaseUID);
					}
				} else {
					// Pre-5010 releases get no fallback; the original exception goes on to the
					// outer handler.
					throw ex1;
				}
			}
		} catch (RepositoryException ex) {
			// Reached for the rethrown original and for failures of the 5010 retry; the stack
			// trace is printed before the exception propagates to the caller.
			ex.printStackTrace();
			throw ex;
		}
    	return messages;
    }
    
    /**
	 * get list of CodeListEntry from the repository db.
	 */
    public static List<CodeListEntry> getCodeList(String dataElementID, String releaseUID, String txnSetId, Field field) throws RepositoryException {
    	
    	List<CodeListEntry> codeListEntries = Lists.newArrayList();
    	try {
			IDocRepFactory df = DocRepFactory.getEdiFactory();
			EDIDocRepAccessor dr = null;
			try {
				dr = (EDIDocRepAccessor)df.getDocRepository(releaseUID);
				if (dr!=null) {
					codeListEntries = (ArrayList<CodeListEntry>)dr.getCodeList(dataElementID,releaseUID, txnSetId, field);
				}
			} catch(RepositoryException ex1) {
				// Same fallback as getEDIMessages: the code list is looked up under "5010" with
				// the other arguments unchanged.
				if (isSupport5010AndNewer(releaseUID)) {
					releaseUID = "5010";
					dr = (EDIDocRepAccessor)df.getDocRepository(releaseUID);
					if (dr!=null) {
						codeListEntries = (ArrayList<CodeListEntry>)dr.getCodeList(dataElementID,releaseUID, txnSetId, field);
					}
				} else {
					throw ex1;
				}
			}
		} catch (RepositoryException ex) {
			ex.printStackTrace();
			throw ex;
		}
    	return codeListEntries;
    }
    
    /**
	 * get the special record mapping conditions from the repository db.
	 */
    public static Map<String,Map<String,String>> getSpecialRecMapConds(String releaseUID, String txnSetId, String loopId, String segId, String segNm, String posNo) throws RepositoryException {
    	
    	Map<String,Map<String,String>> specialRecMapConds = Maps.newHashMap();
    	try {
			IDocRepFactory df = DocRepFactory.getEdiFactory();
			EDIDocRepAccessor dr = null;
			try {
				dr = (EDIDocRepAccessor)df.getDocRepository(releaseUID);
				if (dr!=null) {
					specialRecMapConds = (HashMap<String,Map<String,String>>)dr.getSpecialRecMapConds(releaseUID, txnSetId, loopId, segId, segNm, posNo);
				}
			} catch(RepositoryException ex1) {
				// Same fallback again, keeping the transaction set, loop, segment, name and
				// position arguments.
				if (isSupport5010AndNewer(releaseUID)) {
					releaseUID = "5010";
					dr = (EDIDocRepAccessor)df.getDocRepository(releaseUID);
					if (dr!=null) {
						specialRecMapConds = (HashMap<String,Map<String,String>>)dr.getSpecialRecMapConds(releaseUID, txnSetId, loopId, segId, segNm, posNo);
					}
				} else {
					throw ex1;
				}
			}
		} catch (RepositoryException ex) {
			ex.printStackTrace();
			throw ex;
		}
    	return specialRecMapConds;
    }
}
