/*
 * Collects EDI validation errors by level (element, segment, functional group, transaction set),
 * together with functional group and transaction set info, and turns them into a Relation tree.
 * getRelation first calls verifyEnvironment, which fills in group info from the workflow session
 * when none is stored. It then nests transaction sets under groups, segments under transaction
 * sets, and elements under segments. An error is linked to its parent by matching control numbers,
 * and to its segment by id, loop and position. Transaction set info is keyed "groupCtrl-tsetCtrl",
 * and repeats get a numeric suffix.
 */
package com.norsalor.bridgegate.domain.audit;

import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.exception.BGItemNotFoundException;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.SynchronizedOrderedMap;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

public class EDIErrorContainer implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * LinkedHashSet keeps insertion order and drops repeats as EDIErrorObject equality defines
	 * them; iterating a synchronized set still needs a synchronized block, as the relation
	 * builders use.
	 */
	private Set<EDIErrorObject> ediElementErrors = Collections.synchronizedSet(new LinkedHashSet<EDIErrorObject>());
	private Set<EDIErrorObject> ediSegmentErrors = Collections.synchronizedSet(new LinkedHashSet<EDIErrorObject>());
	private Set<EDIErrorObject> ediFGroupErrors = Collections.synchronizedSet(new LinkedHashSet<EDIErrorObject>());
	private Set<EDIErrorObject> ediTSetErrors = Collections.synchronizedSet(new LinkedHashSet<EDIErrorObject>());

	/**
	 * Both maps are created lazily by their private getters, so code should go through those
	 * getters rather than the fields.
	 */
	private Map<String, EDITSetInfo> tSetInfos = null;
	private Map<String, EDIFGrpInfo> fGrpInfos = null;

	public Set<EDIErrorObject> getEdiElementErrors() {
		if (this.ediElementErrors == null) {
			this.ediElementErrors = Collections.synchronizedSet(new LinkedHashSet<EDIErrorObject>());
		}

		return this.ediElementErrors;
	}

	public boolean containsErrors() {
		// Reads the fields directly, so all four sets must be non-null here.
		int numErrors = this.ediElementErrors.size() + this.ediSegmentErrors.size() + this.ediFGroupErrors.size() + this.ediTSetErrors.size();
		return (numErrors > 0);
	}

	/**
	 * A match needs equal segment id, loop id and position plus both control numbers;
	 * Objects.equals treats two nulls as equal, but intern requires all three seginfo values to be
	 * non-null.
	 */
	public boolean containsSegmentError(EDISegmentInfo seginfo, String transactionSetCtrlNum, String functionalGroupControlNumber) {
		boolean contains = false;
		// Ids are compared by value below.
		String targetSegId = seginfo.getSegmentId().intern();
		String targetLoopId = seginfo.getLoopId().intern();
		String targetPos = seginfo.getPosition().intern();

		for (EDIErrorObject err : getEdiSegmentErrors()) {
			if (Objects.equals(err.getSegId(), targetSegId) && Objects.equals(err.getLoopId(), targetLoopId) && Objects.equals(err.getSegPos(), targetPos)) {
				// Control numbers are compared by value.
				if (Objects.equals(err.getTSetCtrlNum(), transactionSetCtrlNum) && Objects.equals(err.getFctGroupCtrlNum(), functionalGroupControlNumber)) {
					contains = true;
					break;
				}
			}
		}

		return contains;
	}

	public Set<EDIErrorObject> getEdiSegmentErrors() {
		if (this.ediSegmentErrors == null) {
			this.ediSegmentErrors = Collections.synchronizedSet(new LinkedHashSet<EDIErrorObject>());
		}
		return ediSegmentErrors;
	}

	public Set<EDIErrorObject> getEdiFGroupErrors() {
		if (this.ediFGroupErrors == null) {
			this.ediFGroupErrors = Collections.synchronizedSet(new LinkedHashSet<EDIErrorObject>());
		}

		return this.ediFGroupErrors;
	}

	/**
	 * Get all the Edi errors associated with a functional group
	 * 
	 * @param fgInfo
	 *            - The functional group to retrieve the errors
	 * 
	 * @return {@link Set<EDIErrorObject>}
	 */
	public Set<EDIErrorObject> getEdiFGroupErrors(EDIFGrpInfo fgInfo) {
		// Builds a new set rather than a view; a null fgInfo, or no error with that group control
		// number, gives an empty set.
		Set<EDIErrorObject> fgInfoList = Collections.synchronizedSet(new LinkedHashSet<EDIErrorObject>());

		for (Object o : this.getEdiFGroupErrors()) {
			EDIErrorObject eeo = (EDIErrorObject) o;

			if (fgInfo != null && eeo != null && fgInfo.getFGrpControlNum().equals(eeo.getFctGroupCtrlNum())) {
				fgInfoList.add(eeo);
			}
		}

		return fgInfoList;
	}

	public Set<EDIErrorObject> getEdiTSetErrors() {
		if (this.ediTSetErrors == null) {
			this.ediTSetErrors = Collections.synchronizedSet(new LinkedHashSet<EDIErrorObject>());
		}

		return this.ediTSetErrors;
	}

	/**
	 * Accepts either the level name or the relation type name; any other string returns null, so
	 * callers such as addError and hasErrors need one of these eight values.
	 */
	private Set<EDIErrorObject> getEdiErrors(String valType) {
		Set<EDIErrorObject> retList = null;

		if ("ELEMENT".equals(valType) || "ELEM_VAL_ERR".equals(valType)) {
			retList = this.ediElementErrors;
		} else if ("SEGMENT".equals(valType) || "SEG_VAL_ERR".equals(valType)) {
			retList = this.ediSegmentErrors;
		} else if ("FUNCGRP".equals(valType) || "FNCT_GRP_VAL_ERR".equals(valType)) {
			retList = this.ediFGroupErrors;
		} else if ("TRANSSET".equals(valType) || "TRN_SET_VAL_ERR".equals(valType)) {
			retList = this.ediTSetErrors;
		}

		return retList;
	}

	public Relation getRelation(WFSession wfSession) {
		// Runs first so that, when no group info was added, the session's last functional group
		// and its errors are loaded before the tree is built.
		verifyEnvironment(wfSession);

		Relation retRel = new Relation();
		retRel.setType("EDIVALERRS");

		Iterator fgrpItr = getFGrpRelations().iterator();
		Relation fgrpRelation = null;

		while (fgrpItr.hasNext()) {
			fgrpRelation = (Relation) fgrpItr.next();
			fgrpRelation.setParentType("EDIVALERRS");
			fgrpRelation.setParentRelation(retRel);
			retRel.addRelation(fgrpRelation);
		}

		return retRel;
	}

	/**
	 * Returns the relations of element errors that match both the segment (id, loop, position) and
	 * the transaction set (both control numbers), each retyped ELEM_VAL_ERR; it gives an empty
	 * list when the segment id is null or nothing matches.
	 */
	private List<Relation> getElementRelationsForSegment(EDISegmentInfo segInfo, EDITSetInfo tsInfo, Relation parent) {
		List<Relation> retList = new ArrayList<Relation>();

		if (segInfo == null)
			throw new IllegalArgumentException("Segment Info may not be null");

		if (segInfo.getSegmentId() != null) {
			List<Relation> tempList = new ArrayList<Relation>();

			synchronized (this.ediElementErrors) {
				Iterator<EDIErrorObject> itr = ediElementErrors.iterator();
				EDIErrorObject eeo = null;

				while (itr.hasNext()) {
					eeo = itr.next();

					if (isAssociated(segInfo, eeo) && isAssociated(tsInfo, eeo)) {
						Relation elRel = eeo.getRelation();
						elRel.setParentRelation(parent);
						elRel.setType("ELEM_VAL_ERR");

						tempList.add(elRel);
					}
				}
			}

			if (tempList.size() > 0)
				retList = tempList;
		}

		return retList;
	}

	private boolean isAssociated(EDISegmentInfo segInfo, EDIErrorObject eeo) {
		boolean associated = false;

		if (segInfo == null)
			throw new IllegalArgumentException("Segment info cannot be null");

		if (eeo != null) {
			// Value comparison, as in containsSegmentError.
			if (Objects.equals(segInfo.getSegmentId(), eeo.getSegId()) && Objects.equals(segInfo.getLoopId(), eeo.getLoopId()) && Objects.equals(segInfo.getPosition(), eeo.getSegPos())) {
				associated = true;
			}
		}

		return associated;
	}

	/**
	 * False unless both control numbers of info are non-null and equal the error's; a null info
	 * throws instead of returning false.
	 */
	public boolean isAssociated(EDITSetInfo info, EDIErrorObject eeo) {
		boolean associated = false;

		if (info == null)
			throw new IllegalArgumentException("Transaction set cannot be null");

		if (eeo != null) {
			String tsId = info.getTSetControlNum();
			String fgId = info.getFGrpControlNum();

			if (tsId != null && fgId != null) {
				if (tsId.equals(eeo.getTSetCtrlNum()) && fgId.equals(eeo.getFctGroupCtrlNum())) {
					associated = true;
				}
			}
		}

		return associated;
	}

	/**
	 * Segment errors of the transaction set become SEG_VAL_ERR children, each with its element
	 * errors attached; segments with no MAP_SEGMENT_ID, or whose id starts with ISA in any case,
	 * are left out; a null or empty transaction set control number yields an empty list.
	 */
	private List<Relation> getSegmentRelationsForTSet(EDITSetInfo tsInfo, Relation parent) {
		List<Relation> retList = new ArrayList<Relation>();
		ArrayList<Relation> tempList = new ArrayList<Relation>();

		String tsetId = tsInfo.getTSetControlNum();

		if (tsetId != null && tsetId.length() > 0) {
			synchronized (this.ediSegmentErrors) {
				Iterator<EDIErrorObject> itr = ediSegmentErrors.iterator();

				EDIErrorObject eeo = null;

				while (itr.hasNext()) {
					eeo = itr.next();

					if (isAssociated(tsInfo, eeo)) {
						Relation segRel = eeo.getRelation();
						segRel.setType("SEG_VAL_ERR");

						// getData must return a String here, or the cast fails.
						if (segRel.getRelationMap().get("MAP_SEGMENT_ID") != null && !((String) segRel.getData("MAP_SEGMENT_ID")).toUpperCase().startsWith("ISA")) {
							segRel.setParentRelation(parent);

							EDISegmentInfo segInfo = new EDISegmentInfo(eeo);
							Iterator<Relation> elItr = getElementRelationsForSegment(segInfo, tsInfo, segRel).iterator();
							while (elItr.hasNext())
								segRel.addRelation((elItr.next()));

							tempList.add(segRel);

						}
					}
				}
			}

			// When no segment error qualified, segment relations are built from the element errors
			// instead, so element errors still appear under a segment node.
			if (tempList.size() == 0) {
				Set<EDISegmentInfo> segMap = this.buildSegmentListFromElementErrors(tsInfo);
				Iterator<EDISegmentInfo> segItr = segMap.iterator();
				EDISegmentInfo segInfo = null;
				while (segItr.hasNext()) {
					segInfo = segItr.next();
					Relation segRel = new Relation();
					segRel.setParentRelation(parent);
					segRel.put("SEGMENT_POSITION", segInfo.getPosition());
					segRel.put("MAP_SEGMENT_ID", segInfo.getSegmentId());
					segRel.put("MAP_LOOP_ID", segInfo.getLoopId());
					Iterator<Relation> elItr = getElementRelationsForSegment(segInfo, tsInfo, segRel).iterator();
					while (elItr.hasNext())
						segRel.addRelation((elItr.next()));

					segRel.setType("SEG_VAL_ERR");
					tempList.add(segRel);
				}
			}
			if (tempList.size() > 0) {
				// Relies on Relation's natural ordering.
				Collections.sort(tempList);
				retList = tempList;

			}
		}
		return retList;
	}

	/**
	 * One EDISegmentInfo per element error of the transaction set; repeats merge only as far as
	 * EDISegmentInfo equality allows.
	 */
	private Set<EDISegmentInfo> buildSegmentListFromElementErrors(EDITSetInfo info) {
		Set<EDISegmentInfo> segMap = new LinkedHashSet<EDISegmentInfo>();

		synchronized (this.ediElementErrors) {
			Iterator<EDIErrorObject> itr = this.ediElementErrors.iterator();
			EDIErrorObject eeo = null;

			while (itr.hasNext()) {
				eeo = itr.next();

				if (isAssociated(info, eeo)) {
					EDISegmentInfo segInfo = new EDISegmentInfo(eeo);

					segMap.add(segInfo);
				}
			}
		}
		return segMap;
	}

	/**
	 * Returns the transaction set errors matching both control numbers of info, in insertion
	 * order.
	 */
	private List<EDIErrorObject> getTSetErrs(EDITSetInfo info) {
		ArrayList<EDIErrorObject> retList = new ArrayList<EDIErrorObject>();

		Iterator<EDIErrorObject> itr = this.ediTSetErrors.iterator();
		EDIErrorObject eeo = null;
		while (itr.hasNext()) {
			eeo = itr.next();
			if (isAssociated(info, eeo)) {
				retList.add(eeo);
			}
		}
		return retList;
	}

	/**
	 * Builds one FNCT_GRP_VAL_ERR relation per stored group info, copying its header fields and
	 * attaching its transaction set relations.
	 */
	private ArrayList<Relation> getFGrpRelations() {
		ArrayList<Relation> retList = new ArrayList<Relation>();
		Iterator<Entry<String, EDIFGrpInfo>> fgItr = this.getFunctionalGroupInfos().entrySet().iterator();

		while (fgItr.hasNext()) {
			Map.Entry<String, EDIFGrpInfo> entry = fgItr.next();
			EDIFGrpInfo fgInfo = entry.getValue();

			Relation fgRel = new Relation();
			fgRel.put("FNCT_GRP_ACKT_CODE", fgInfo.getAckCode());
			fgRel.put("FNCT_GRP_ID_CODE", fgInfo.getIdentCode());
			fgRel.put("FNCT_GRP_ERR_CODE_1", fgInfo.getErrCode());
			fgRel.put("FNCT_GRP_CTRL_NUM", fgInfo.getFGrpControlNum());
			fgRel.put("NUM_OF_ACPT_TRAN_SET", fgInfo.getNumTranSetAccpt());
			fgRel.put("NUM_OF_TRAN_SET_INCLUDED", fgInfo.getNumTranSetIncl());
			fgRel.put("NUM_OF_RECV_TRAN_SET", fgInfo.getNumTranSetRcvd());
			fgRel.put("FNCT_GRP_IN_APP_RECEIVER", fgInfo.getInboundAppReceiverCode());
			fgRel.put("FNCT_GRP_IN_APP_SENDER", fgInfo.getInboundAppSenderCode());
			fgRel.put("FNCT_GRP_RELEASE_CODE", fgInfo.getInboundVersionIDCode());

			Iterator<Relation> tsetRelItr = this.getTSetRelationsForFGroup(fgInfo.getFGrpControlNum(), fgRel).iterator();
			while (tsetRelItr.hasNext())
				fgRel.addRelation((tsetRelItr.next()));
			fgRel.setType("FNCT_GRP_VAL_ERR");
			retList.add(fgRel);
		}

		return retList;
	}

	/**
	 * Covers every stored transaction set whose group control number equals fgrpId; each one must
	 * have a non-null group control number, since equals is called on it.
	 */
	private List<Relation> getTSetRelationsForFGroup(String fgrpId, Relation parent) {
		List<Relation> retList = new ArrayList<Relation>();

		if (fgrpId != null && fgrpId.length() > 0) {
			List<Relation> tempList = new ArrayList<Relation>();

			Iterator<Entry<String, EDITSetInfo>> tsItr = this.getTransactionSetInfos().entrySet().iterator();

			while (tsItr.hasNext()) {
				Map.Entry<String, EDITSetInfo> entry = tsItr.next();
				EDITSetInfo etsi = entry.getValue();

				if (etsi != null && etsi.getFGrpControlNum().equals(fgrpId)) {
					List<EDIErrorObject> tsetErrs = getTSetErrs(etsi);

					Relation tsetRel = null;
					// Only the first matching transaction set error supplies the base relation;
					// later errors for the same set add nothing here.
					if (tsetErrs.size() > 0) {
						EDIErrorObject eeo = tsetErrs.get(0);
						tsetRel = eeo.getRelation();
					} else {
						tsetRel = new Relation();
					}

					tsetRel.setParentRelation(parent);
					tsetRel.put("TRAN_SET_CTRL_NUM", etsi.getTSetControlNum());
					tsetRel.put("TRAN_SET_VER_REL", etsi.getVersionRelease());
					tsetRel.put("TRAN_SET_ACK_CODE", etsi.getAckCode());
					tsetRel.put("TRAN_SET_ID_CODE", etsi.getIdentCode());
					tsetRel.put("FNCT_GRP_CTRL_NUM", etsi.getFGrpControlNum());
					tsetRel.put("TRAN_SET_ERR_CODE_1", etsi.getErrCode());

					Iterator<Relation> segRelItr = this.getSegmentRelationsForTSet(etsi, tsetRel).iterator();
					while (segRelItr.hasNext())
						tsetRel.addRelation((segRelItr.next()));
					tsetRel.setType("TRN_SET_VAL_ERR");

					tempList.add(tsetRel);
				}
			}

			if (tempList.size() > 0)
				retList = tempList;
		}

		return retList;
	}

	public void addFGrpInfo(WFSession wfSession, EDIFGrpInfo fgrpInfo) {
		// Keyed by group control number, so a second info with the same number replaces the first.
		this.getFunctionalGroupInfos().put(fgrpInfo.getFGrpControlNum(), fgrpInfo);
	}

	public void addTSetInfo(WFSession wfSession, EDITSetInfo tsetInfo) {
		// A null session makes the key local, so repeated control numbers get a suffix instead of
		// overwriting.
		String tsetInfoKey = createTSetInfoKey(null, tsetInfo);
		this.getTransactionSetInfos().put(tsetInfoKey, tsetInfo);

		// With no group info yet, the session's last functional group is used; if the session has
		// none, this is only logged.
		if (this.getFunctionalGroupInfos().size() == 0) {
			try {
				EDIFGrpInfo fgrpInfo = wfSession.getLastFunctionalGroupInfo();
				this.getFunctionalGroupInfos().put(fgrpInfo.getFGrpControlNum(), fgrpInfo);
			} catch (BGItemNotFoundException e) {
				Log.debug(getClass(), "Could not find funcitonal group for transaction set " + tsetInfo.toString());
			}
		}

	}

	/**
	 * Example with group "100" and set "0001": the first key is "100-0001". When that key exists,
	 * the loop counts stored keys beginning with it (1), giving "100-0001-1"; the next repeat
	 * counts 2, giving "100-0001-2".
	 */
	public String createTSetInfoKey(WFSession wfSession, EDITSetInfo tsetInfo) {
		String tSetInfoKey = "";
		String instanceStr = "";

		if (wfSession != null) {
			tSetInfoKey = wfSession.createTSetInfoKey(wfSession, tsetInfo);
		} else {
			tSetInfoKey = tsetInfo.getFGrpControlNum() + "-" + tsetInfo.getTSetControlNum();

			// The lookup, count and return happen under the map's lock, but the put in addTSetInfo
			// happens after this block.
			synchronized (this.getTransactionSetInfos()) {
				if (this.getTransactionSetInfos().get(tsetInfo.getFGrpControlNum() + "-" + tsetInfo.getTSetControlNum()) != null) {
					Iterator<String> itr = this.getTransactionSetInfos().keySet().iterator();
					String key = null;
					int counter = 0;
					while (itr.hasNext()) {
						key = itr.next();
						if (key != null && key.startsWith(tsetInfo.getFGrpControlNum() + "-" + tsetInfo.getTSetControlNum())) {
							counter++;
						}
					}

					instanceStr = "-" + counter;
				}
			}
		}

		return tSetInfoKey + instanceStr;
	}

	private Map<String, EDITSetInfo> getTransactionSetInfos() {
		if (tSetInfos == null) {
			tSetInfos = new SynchronizedOrderedMap<String, EDITSetInfo>();
		}

		return tSetInfos;
	}

	private Map<String, EDIFGrpInfo> getFunctionalGroupInfos() {
		if (fGrpInfos == null) {
			fGrpInfos = new SynchronizedOrderedMap<String, EDIFGrpInfo>();
		}

		return fGrpInfos;
	}

	public void verifyEnvironment(WFSession wfSession) {
		try {
			// Does this only when no group info is stored; a group info already added keeps the
			// session's data out.
			if (this.getFunctionalGroupInfos().size() == 0) {
				this.addFGrpInfo(wfSession, wfSession.getLastFunctionalGroupInfo());

				/**
				 * at this point we already have the last functional group info
				 * loaded, because we just did it above so now we assign the
				 * fgrp errs to what ever was last in the TS error container
				 */

				EDIErrorContainer lastContainer = wfSession.getLastEdiErrorContainer();

				if (lastContainer != null) {
					// Replaces the group error set with a new set holding only the last
					// container's errors for the session's last group.
					this.ediFGroupErrors = lastContainer.getEdiFGroupErrors(wfSession.getLastFunctionalGroupInfo());
				}

				// Cleared after copying, so a later container gets nothing from the same last
				// container.
				wfSession.clearLastEdiErrorContainer();
			}
		} catch (BGItemNotFoundException e) {
			// getLastFunctionalGroupInfo throws this when the session has no group; the container
			// is then left unchanged.
			Log.debug(getClass(), "Could not find the last functional group processed by the workflow session.");
		}
	}

	public EDIFGrpInfo getFunctionalGroupInfo(String fgrpId) {
		return this.getFunctionalGroupInfos().get(fgrpId);
	}

	public EDITSetInfo getTransactionSetInfo(String fgrpId, String tsetId) {
		String key = fgrpId + "-" + tsetId;
		// Looks up only the unsuffixed key, so entries stored with "-1", "-2" and so on are not
		// returned.
		return this.getTransactionSetInfos().get(key);
	}

	public void setTransactionSetInfo(EDITSetInfo tsInfo) {
		String key = tsInfo.getFGrpControlNum() + "-" + tsInfo.getTSetControlNum();
		// Writes the unsuffixed key directly, replacing any entry there, unlike addTSetInfo.
		this.getTransactionSetInfos().put(key, tsInfo);
	}

	public void addError(EDIErrorObject ediErr) {
		// The error's value type must be one of the names getEdiErrors accepts, or the null set
		// causes a NullPointerException.
		this.getEdiErrors(ediErr.getValType()).add(ediErr);
	}

	public boolean hasErrors(String type) {
		return !this.getEdiErrors(type).isEmpty();
	}

	/**
	 * Add a single error to the collection of functional group level errors.
	 * 
	 * @param fgErr
	 */
	public void addFunctionalGroupError(EDIErrorObject fgErr) {
		this.getEdiFGroupErrors().add(fgErr);
	}

	/**
	 * Add a collection of functional group level errors to the existing set of
	 * functional group errors.
	 * 
	 * @param errorList
	 */
	public void addFunctionalGroupErrors(Collection<EDIErrorObject> errorList) {
		Iterator<EDIErrorObject> itr = errorList.iterator();
		EDIErrorObject err = null;

		while (itr.hasNext()) {
			err = itr.next();
			this.addFunctionalGroupError(err);
		}
	}

	/**
	 * Add a single transaction set level error to the existing set of
	 * transaction set errors
	 * 
	 * @param tsErr
	 */
	public void addTransactionalSetError(EDIErrorObject tsErr) {
		this.getEdiTSetErrors().add(tsErr);
	}

	public void addTransactionSetErrors(Collection<EDIErrorObject> errorList) {
		Iterator<EDIErrorObject> itr = errorList.iterator();
		EDIErrorObject err = null;

		while (itr.hasNext()) {
			err = itr.next();
			this.addTransactionalSetError(err);
		}
	}

	/**
	 * Add a single segment level error to the collection.
	 * 
	 * @param segErr
	 */
	public void addSegmentError(EDIErrorObject segErr) {
		this.getEdiSegmentErrors().add(segErr);
	}

	/**
	 * Add a collection of segment level errors.
	 * 
	 * @param errorList
	 */
	public void addSegmentErrors(Collection<EDIErrorObject> errorList) {
		Iterator<EDIErrorObject> itr = errorList.iterator();
		EDIErrorObject err = null;

		while (itr.hasNext()) {
			err = itr.next();
			this.addSegmentError(err);
		}
	}

	/**
	 * Add a single element level error to the collection.
	 * 
	 * @param elErr
	 */
	public void addElementError(EDIErrorObject elErr) {
		this.getEdiElementErrors().add(elErr);
	}

	/**
	 * Add a collection of elements to the Error Container
	 * 
	 * @param errorList
	 */
	public void addElementErrors(Collection<EDIErrorObject> errorList) {
		Iterator<EDIErrorObject> itr = errorList.iterator();
		EDIErrorObject err = null;

		while (itr.hasNext()) {
			err = itr.next();
			this.addElementError(err);
		}
	}

	/**
	 * Determine whether any element error with error code "1" refers to one of
	 * the given element ids.
	 * 
	 * @param elementIDs
	 * @return true if such an error exists
	 */
	public boolean containsErrorForElement(Collection<String> elementIDs) {
		boolean duplicate = false;
		Iterator<EDIErrorObject> itr = this.getEdiElementErrors().iterator();

		while (itr.hasNext()) {
			EDIErrorObject oErr = itr.next();
			// getErrCode must be non-null; errors with other codes are ignored even when their
			// element id matches.
			if (oErr.getErrCode().equals("1")) {
				if (elementIDs.contains(oErr.getElementId())) {
					duplicate = true;
					break;
				}
			}
		}

		return duplicate;
	}
}
