/*
 * Reads one EDI X12 release's standards tables over JDBC and turns their rows into repository
 * objects. Each database lookup goes through the generic query helper, which takes a connection
 * from DBPool with the stored properties, binds the parameters in order, maps each row with a
 * small row mapper and closes everything before returning. Segment elements need a second query
 * per element to attach composite components. Lookups that find nothing either return null, throw
 * a RepositoryException, or add a warning to a set that lasts as long as the accessor.
 */
package com.norsalor.bridgegate.importUtils.dr.edi;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.importUtils.dr.DocRepAccessor;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.sef.SEF;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads an EDI X12 release from its standards repository database (one per release, opened
 * through DBPool with the properties the factory gives): transaction sets, their segments,
 * segment elements (composites with their components), element code lists, segment and
 * composite rules, and special record mapping conditions.
 */
public class EDIDocRepAccessor extends DocRepAccessor implements IEDIDocRepAccessor {

	/**
	 * Maps the current row only; query advances the cursor itself, so a mapper must not call next.
	 */
	private interface Row<T> {
		T map(ResultSet rs) throws SQLException;
	}

	private final HashMap<String, Object> dbProps;
	/**
	 * Insertion order is kept and duplicates are dropped, so a segment missed in several lookups
	 * is warned about once.
	 */
	private final Set<String> errors = new LinkedHashSet<String>();
	private final Set<String> warnings = new LinkedHashSet<String>();

	public EDIDocRepAccessor(HashMap<String, Object> props) {
		dbProps = props;
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> query(String sql, Row<T> row, Object... params) throws RepositoryException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<T> list = new ArrayList<T>();
		try {
			// The raw Map cast is what the unchecked suppression covers, since DBPool takes a
			// plain Map.
			conn = DBPool.getConnection((Map) dbProps);
			stmt = conn.prepareStatement(sql);
			// JDBC placeholders are numbered from 1, so params[0] binds the first question mark,
			// params[1] the second, and so on.
			for (int i = 0; i < params.length; i++) stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next()) list.add(row.map(rs));
		} catch (Exception e) {
			// Catching Exception also wraps connection failures and errors thrown by a row mapper,
			// so callers only ever see RepositoryException.
			throw new RepositoryException(LocalizedText.encodeKey("ERR_ACCESS_EDI_SDR"), e);
		} finally {
			// Runs on success and failure alike, so a failed query still hands its statement,
			// connection and result set to close.
			close(stmt, conn, rs);
		}
		return list;
	}

	private static EDIMessage message(ResultSet rs) throws SQLException {
		EDIMessage m = new EDIMessage();
		m.setTrxSetID(rs.getString("trx_set_id"));
		m.setName(rs.getString("name"));
		m.setFunctGroupId(rs.getString("funct_group_id"));
		return m;
	}

	/** The transaction sets of the release. */
	public List<EDIMessage> getMessages(String releaseUID) throws RepositoryException {
		return query("SELECT trx_set_id, name, funct_group_id FROM edimessages ORDER BY trx_set_id", EDIDocRepAccessor::message);
	}

	public EDIMessage getMessage(String trxSetId) throws RepositoryException {
		List<EDIMessage> l = query("SELECT trx_set_id, name, funct_group_id FROM edimessages WHERE trx_set_id = ?", EDIDocRepAccessor::message, trxSetId);
		// If several rows match, only the first is used.
		return l.isEmpty() ? null : l.get(0);
	}

	public List<EDIMessageSegment> getMessageSegments(String trxSetID) throws RepositoryException {
		// Rows come grouped by area and in pos_no order within each area.
		return query("SELECT trx_set_id, pos_no, segment_id, requirement, max_use, starts_loop_id, area, loop_level FROM edimessagesegments WHERE trx_set_id = ? ORDER BY area, pos_no", rs -> {
			EDIMessageSegment s = new EDIMessageSegment();
			s.setTrxSetID(rs.getString("trx_set_id"));
			s.setPosNo(rs.getString("pos_no"));
			s.setSegmentID(rs.getString("segment_id"));
			s.setRequirement(rs.getString("requirement"));
			s.setMaxUse(rs.getInt("max_use"));
			s.setStartsLoopID(rs.getString("starts_loop_id"));
			s.setArea(rs.getString("area"));
			s.setLoopLevel(rs.getInt("loop_level"));
			return s;
		}, trxSetID);
	}

	/** The elements of a segment; a composite element carries its components. */
	public List<EDISegmentDataElement> getSegmentElements(String segmentID) throws RepositoryException {
		List<EDISegmentDataElement> list = elements("SELECT segment_id, ref_no, data_element_id, requirement FROM edisegmentdataelements WHERE segment_id = ? ORDER BY ref_no", segmentID);
		for (EDISegmentDataElement e : list) {
			// Each element's data element ID is tried as a composite ID; a simple element finds no
			// rows and keeps hasChildren false. Aliasing composite_id as segment_id lets the
			// shared mapper read the same column names. This costs one extra query per element.
			List<EDISegmentDataElement> parts = elements("SELECT composite_id AS segment_id, ref_no, data_element_id, requirement FROM edicompositedataelements WHERE composite_id = ? ORDER BY ref_no", e.getDataElementID());
			e.setHasChildren(!parts.isEmpty());
			if (!parts.isEmpty()) e.setCompositeElements(parts);
		}
		return list;
	}

	private List<EDISegmentDataElement> elements(String sql, String id) throws RepositoryException {
		return query(sql, rs -> {
			EDISegmentDataElement e = new EDISegmentDataElement();
			e.setSegmentID(rs.getString("segment_id"));
			e.setRefNo(rs.getInt("ref_no"));
			e.setDataElementID(rs.getString("data_element_id"));
			e.setRequirement(rs.getString("requirement"));
			return e;
		}, id);
	}

	private List<EDISegmentRule> rules(String sql, String id) throws RepositoryException {
		return query(sql, rs -> {
			EDISegmentRule r = new EDISegmentRule();
			r.setSegmentRuleUID(rs.getInt("rule_uid"));
			r.setSegmentID(rs.getString("segment_id"));
			r.setRuleText(rs.getString("rule_text"));
			return r;
		}, id);
	}

	public List<EDISegmentRule> getSegmentRules(String segmentID) throws RepositoryException {
		return rules("SELECT rule_uid, segment_id, rule_text FROM edisegmentrules WHERE segment_id = ? ORDER BY rule_uid", segmentID);
	}

	public List<EDISegmentRule> getCompositeRules(String compositeID) throws RepositoryException {
		// The alias lets the shared rules mapper read composite rules with the segment rule column
		// names.
		return rules("SELECT rule_uid, composite_id AS segment_id, rule_text FROM edicompositerules WHERE composite_id = ? ORDER BY rule_uid", compositeID);
	}

	/** The codes of a data element. */
	public List<CodeListEntry> getCodeList(String dataElementID, String standardID, String segmentID, Field field) throws RepositoryException {
		// Codes are filtered by data element ID alone and returned sorted by code value.
		return query("SELECT code_value, description FROM edidataelementcodes WHERE data_element_id = ? ORDER BY code_value",
				rs -> new CodeListEntry(rs.getString("code_value"), rs.getString("description")), dataElementID);
	}

	public EDISegment getSegment(String segmentID) throws RepositoryException {
		List<EDISegment> l = query("SELECT segment_id, name FROM edisegments WHERE segment_id = ?", rs -> {
			EDISegment s = new EDISegment();
			s.setSegmentID(rs.getString("segment_id"));
			s.setName(rs.getString("name"));
			return s;
		}, segmentID);
		// A missing segment is not an error here: its ID is recorded as a warning and null is
		// returned.
		if (l.isEmpty()) warnings.add(LocalizedText.encodeKey("WRN_SEGMENT_NOT_IN_REPOSITORY") + " " + segmentID);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Fills standard[0] and release[0] with the release's standard and version. */
	public void getStandardAndRelease(String releaseID, EDIStandard[] standard, EDIRelease[] release) throws RepositoryException {
		// Columns are read by position, so the mapper's order must match the select list: version,
		// standard ID, agency code, description.
		List<Object[]> l = query("SELECT r.release_version, s.standard_id, s.agency_code, s.description FROM edireleases r, edistandards s WHERE r.standard_id = s.standard_id AND r.release_uid = ?",
				rs -> new Object[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) }, releaseID);
		// An unknown release stops the lookup instead of leaving the out arrays empty.
		if (l.isEmpty()) throw new RepositoryException(LocalizedText.encodeKey("ERR_EDI_RELEASE_NOT_FOUND") + " " + releaseID);
		Object[] r = l.get(0);
		// The release takes the given release ID, the version from column 1 and the standard ID
		// from column 2.
		release[0] = new EDIRelease(releaseID, (String) r[0], (String) r[1]);
		standard[0] = new EDIStandard();
		standard[0].setStandardID((String) r[1]);
		standard[0].setResponsibleAgencyCode((String) r[2]);
		standard[0].setDescription((String) r[3]);
	}

	/** This repository is a database, not a SEF file. */
	public SEF getSef() {
		return null;
	}

	public Set<String> getErrors() { return errors; }
	public Set<String> getWarnings() { return warnings; }

	/**
	 * The record mapping conditions of a segment at a position of a transaction set's loop, by
	 * condition name: each a map of the condition's settings (FIELDNUM, VALUE, ...).
	 */
	public Map<String, Map<String, String>> getSpecialRecMapConds(String releaseUID, String txnSetId, String loopId, String segId, String segNm, String posNo) throws RepositoryException {
		HashMap<String, Map<String, String>> conds = new HashMap<String, Map<String, String>>();
		for (String[] r : query("SELECT cond_name, setting, setting_value FROM edispecialrecmapconds WHERE trx_set_id = ? AND loop_id = ? AND segment_id = ? AND pos_no = ?",
				rs -> new String[] { rs.getString(1), rs.getString(2), rs.getString(3) }, txnSetId, loopId, segId, posNo)) {
			// Rows are grouped by condition name: rows (C1, FIELDNUM, 2) and (C1, VALUE, X) give
			// {C1={FIELDNUM=2, VALUE=X}}. A repeated setting for the same condition keeps the last
			// row read, and the query sets no order.
			if (!conds.containsKey(r[0])) conds.put(r[0], new HashMap<String, String>());
			conds.get(r[0]).put(r[1], r[2]);
		}
		return conds;
	}
}
