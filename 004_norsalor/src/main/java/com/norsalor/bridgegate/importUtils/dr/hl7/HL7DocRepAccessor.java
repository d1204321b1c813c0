/*
 * Loads HL7 reference data (message types, structure ids, segments, segment fields, data structure
 * components and data types) from a database, one SQL query per method. Each connection comes from
 * DBPool using the dbProps map. Most methods follow one pattern: get a connection, prepare,
 * iterate rows into beans, rethrow any exception as RepositoryException with the
 * ERR_ACCESS_HL7_SDR key, and call close in finally. importMessageStructure chains
 * getMessageStructure, getMessageSegmentFields, getFieldComponents and getDataElements, so
 * importing one structure fans out into a query per segment and per field. buildMsgTypeImportTree
 * only regroups lists it is given, and dbProps is the only state.
 */
package com.norsalor.bridgegate.importUtils.dr.hl7;

import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.managed.ManagedConnection;
import com.norsalor.bridgegate.importUtils.dr.DocRepAccessor;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class HL7DocRepAccessor extends DocRepAccessor	
{
	/**
	 * Connection properties handed to DBPool.getConnection or DBPool.with by every query method;
	 * set by the constructor and not changed afterwards.
	 */
	HashMap<?,?> dbProps = null;
	
	/**
	 * The factory builds one accessor per JDBC URL and passes in the properties it got from
	 * setupPool.
	 */
	public HL7DocRepAccessor(HashMap<?,?> props)
	{
		dbProps = props;
	}
	
    /**
     * load message types
      * @return a list of message types
      * @throws RepositoryException when an error occured
     */
    public List<HL7MessageTypes> getMessageTypes() throws RepositoryException {

		// All three start as null so the finally block can pass whatever was opened before a
		// failure to close.
		PreparedStatement stmt = null;
		ResultSet rst = null;
		Connection dbConn = null;

		List<HL7MessageTypes> list = null;
		
		try
		{
			String sql = "SELECT message_type, description FROM hl7messagetypes";

			dbConn = DBPool.getConnection(dbProps);
				
			stmt = dbConn.prepareStatement(sql);
			
			rst = stmt.executeQuery();

			list = new ArrayList<HL7MessageTypes>();
			HL7MessageTypes type = null;
			
			// Rows are mapped in database order, since the query has no ORDER BY.
			while (rst.next())
			{
				type = new HL7MessageTypes();
				
				type.setMessageType(rst.getString("message_type"));
				type.setDescription(rst.getString("description"));
				
				list.add(type);
			}
		}
		catch (Exception ex) 
		{
			// Any failure, SQL or otherwise, surfaces as RepositoryException with the localized
			// key, so callers get either the full list or an exception.
			throw new RepositoryException(LocalizedText.encodeKey("ERR_ACCESS_HL7_SDR"), ex);
		}
		finally
		{
	        close(stmt, dbConn, rst);
		}
		
		return list;
    }
	
    /**
     * load message id structures
      * @return a list of message id structures
      * @throws RepositoryException when an error occured
     */
    public List<HL7MsgStructIds> getMessageStructures() throws RepositoryException {

		PreparedStatement stmt = null;
		ResultSet rst = null;
		Connection dbConn = null;

		List<HL7MsgStructIds> list = null;
		
		try
		{
			// Pairs each structure id with the event whose code equals its last three characters;
			// an id ending in A01 takes the description of event A01. The inner join drops ids
			// with no matching event.
			String sql = "SELECT id.message_structure, e.description FROM hl7msgstructids id JOIN hl7events e ON right(id.message_structure,3) = e.event_code";

			dbConn = DBPool.getConnection(dbProps);
				
			stmt = dbConn.prepareStatement(sql);
			
			rst = stmt.executeQuery();

			list = new ArrayList<HL7MsgStructIds>();
			HL7MsgStructIds type = null;
			
			while (rst.next())
			{
				type = new HL7MsgStructIds();
				
				type.setMessageStructure(rst.getString("message_structure"));
				type.setDescription(rst.getString("description"));
				
				list.add(type);
			}
		}
		catch (Exception ex) 
		{
			throw new RepositoryException(LocalizedText.encodeKey("ERR_ACCESS_HL7_SDR"), ex);
		}
		finally
		{
	        close(stmt, dbConn, rst);
		}
		
		return list;
    }
    
    /**
     * Returns one structure's segments in seq_no order, marking group boundaries and attaching
     * fields to plain segments. A row with a non-blank groupname is a group marker: if its name
     * equals the innermost open group it closes that group, otherwise it opens a new nested one.
     * Plain rows get their fields from getMessageSegmentFields and take the innermost open group's
     * name, or null at top level.
     */
    public List<HL7MsgStructIdSegments> importMessageStructure(String structureId) throws RepositoryException {
    	
    	ArrayList<HL7MsgStructIdSegments> segments = (ArrayList<HL7MsgStructIdSegments>) getMessageStructure(structureId);
    	
    	if (segments == null) {
    		segments = new ArrayList<HL7MsgStructIdSegments>();
    	}
    	
    	List<HL7MsgStructIdSegments> fullSegments = new ArrayList<HL7MsgStructIdSegments>();    	
    	   	
    	// parse segments and embed segment fields into association
    	
    	String curGroupName = null;
    	
		// Stack of open group names, innermost last.
		List<String> groups = new ArrayList<String>();
		
    	for (HL7MsgStructIdSegments segment : segments) {
    		   		
    		if (!StringUtils.isBlank(segment.getGroupname())) {
    			
    			// Example: marker PATIENT, plain PID, marker PATIENT. The first opens PATIENT, PID
    			// is tagged PATIENT, and the second closes it so the current group returns to
    			// null.
    			if (!groups.isEmpty() && StringUtils.equals(segment.getGroupname(), groups.get(groups.size()-1))) {
    				// end of group
    				segment.setEndOfGroup(true);
    				// remove(Object) drops the first entry with this name; with distinct names on
    				// the stack, that is the top entry just compared.
    				groups.remove(segment.getGroupname());
    			}
    			else {
    				// begin of new group
    				segment.setBegOfGroup(true);
    				groups.add(segment.getGroupname());
    			}
    			
            	segment.setGroupname(segment.getGroupname());
            	
            	// Recomputed after each marker so the plain segments that follow inherit the new
            	// innermost group.
            	if (groups.size() > 0) {
            		curGroupName = groups.get(groups.size()-1);
            	}
            	else {
            		curGroupName = null;
            	}
    		}
    		else {
    			
    			// One field query per plain segment, and each field row runs further component
    			// queries.
    			segment.setFields(getMessageSegmentFields(segment.getSegCode()));
    			
    			segment.setGroupname(curGroupName);    			
    		}
    		
    		// Markers stay in the result, flagged as begin or end, so the nesting can be rebuilt
    		// from the flat list.
    		fullSegments.add(segment);
		}

    	return fullSegments;
    	    	
    }
    
    /**
     * Segment catalogue without structure data; passing null selects the other query branch in
     * getMessageStructure.
     */
    public List<HL7MsgStructIdSegments> getAllAvailSegmentsNoGroups() throws RepositoryException {
    	return getMessageStructure(null);
    }
    
    
    /**
     * load message id structure segments
      * @return a list of message id structure segment
      * @throws RepositoryException when an error occured
     */
    public List<HL7MsgStructIdSegments> getMessageStructure(String structureId) throws RepositoryException {

		PreparedStatement stmt = null;
		ResultSet rst = null;
		Connection dbConn = null;

		List<HL7MsgStructIdSegments> list = null;
		
		try
		{
			dbConn = DBPool.getConnection(dbProps);

			// A non-null id selects that structure's segments; null lists the distinct segment
			// types instead.
			if (structureId != null) {
				
				// Inner join with hl7segments, so a structure row whose seg_code has no segment
				// entry is left out. ORDER BY seq_no gives the order that the group nesting in
				// importMessageStructure depends on.
				String sql = "SELECT a.message_structure, a.seq_no, a.seg_code, a.groupname, a.usage, a.repetitional, a.optional, a.status, b.description FROM hl7msgstructidsegments a, hl7segments b WHERE a.seg_code = b.seg_code AND a.message_structure = ? ORDER BY a.seq_no";

				stmt = dbConn.prepareStatement(sql);
				
				stmt.setString(1, structureId);

				rst = stmt.executeQuery();

				list = new ArrayList<HL7MsgStructIdSegments>();
				HL7MsgStructIdSegments segment = null;
				
				while (rst.next())
				{
					segment = new HL7MsgStructIdSegments();
					
					segment.setMessageStructure(rst.getString("message_structure"));
					segment.setSeqNo(rst.getInt("seq_no"));
					segment.setSegCode(rst.getString("seg_code"));
					segment.setGroupname(rst.getString("groupname"));
					// Usage is stored lower-cased.
					segment.setUsage(rst.getString("usage").toLowerCase());
					segment.setRepetitional(rst.getShort("repetitional"));
					segment.setOptional(rst.getShort("optional"));
					segment.setStatus(rst.getString("status"));
					segment.setDescription(rst.getString("description"));
					
					list.add(segment);
				}
			}
			else {
				// return the available segment-types w/o groupnames, etc
				String sql = "SELECT DISTINCT b.seg_code, b.description FROM hl7segments b WHERE CHAR_LENGTH(b.seg_code)>2 ORDER BY b.seg_code";

				stmt = dbConn.prepareStatement(sql);
				
				rst = stmt.executeQuery();

				list = new ArrayList<HL7MsgStructIdSegments>();
				HL7MsgStructIdSegments segment = null;
				
				while (rst.next())
				{
					segment = new HL7MsgStructIdSegments();
					
					segment.setSegCode(rst.getString("seg_code"));
					segment.setDescription(rst.getString("description"));
					
					list.add(segment);
				}				
			}
		}
		catch (Exception ex)
		{
			throw new RepositoryException(LocalizedText.encodeKey("ERR_ACCESS_HL7_SDR"), ex);
		}
		finally
		{
	        close(stmt, dbConn, rst);
		}
		
		return list;
    }    
    
    /**
     * load message segment data elements
      * @return a list of message segment data elements
      * @throws RepositoryException when an error occured
     */
    public List<HL7SegmentDataElements> getMessageSegmentFields(String segmentId) throws RepositoryException {

		PreparedStatement stmt = null;
		ResultSet rst = null;
		Connection dbConn = null;

		List<HL7SegmentDataElements> list = null;
		
		try
		{
			// No ORDER BY, so fields come back in database order; seq_no is copied so each field's
			// position is still known.
			String sql = "SELECT b.seq_no, b.req_opt, b.repetitional, c.description, c.data_structure, c.length, c.usage FROM "
                            + " hl7segmentdataelements b, hl7dataelements c WHERE"
                            + " b.data_item = c.data_item AND b.seg_code = ? ";				

			dbConn = DBPool.getConnection(dbProps);
				
			stmt = dbConn.prepareStatement(sql);
			stmt.setString(1, segmentId);
			
			rst = stmt.executeQuery();

			list = new ArrayList<HL7SegmentDataElements>();
			HL7SegmentDataElements segmentElement = null;
			HL7DataElements dataElement = null;
			
			while (rst.next())
			{
				segmentElement = new HL7SegmentDataElements();
				segmentElement.setSeqNo(rst.getInt("seq_no"));
				
				segmentElement.setReqOpt(rst.getString("req_opt"));
				// Any non-empty value other than n or N counts as repeating: Y, y and X give true,
				// while N, null and the empty string give false.
				segmentElement.setRepetitional((!StringUtils.isEmpty(rst.getString("repetitional")) && (("y".equals(rst.getString("repetitional").toLowerCase())) || ! ("n".equals(rst.getString("repetitional").toLowerCase())))));
				
				
				dataElement = new HL7DataElements();		
				dataElement.setDescription(rst.getString("description"));
				dataElement.setDataStructure(rst.getString("data_structure"));
				dataElement.setLength(rst.getInt("length"));
				
				// Runs while this result set is still open; getFieldComponents takes its
				// connection through DBPool.with rather than reusing dbConn.
				dataElement.setComponents(getFieldComponents(dataElement.getDataStructure()));
				
				// hasChildren is true only when at least one component row was found.
				dataElement.setHasChildren(dataElement.getComponents().size() > 0);
				
				segmentElement.setDataElement(dataElement);
				
				list.add(segmentElement);
			}
		}
		catch (Exception ex) 
		{
			throw new RepositoryException(LocalizedText.encodeKey("ERR_ACCESS_HL7_SDR"), ex);
		}
		finally
		{
	        close(stmt, dbConn, rst);
		}
		
		return list;
    }
    
    /**
     * if a data element is not elementary, then it is composed of components
     * load the field components for a data element
     * @param dataStructure the data structure
     * @return the field components
     * @throws RepositoryException
     */
    public List<HL7DataStructureComponents> getFieldComponents(final String dataStructure) throws RepositoryException{
    	try {
			return DBPool.with((Map<String, String>) dbProps, new ManagedConnection<List<HL7DataStructureComponents>>() {
				@Override
				public List<HL7DataStructureComponents> process(Connection conn) throws SQLException {
					// The a.elementary <> 1 filter makes elementary structures return no rows, so
					// they get an empty component list.
					String sql = "SELECT  b.seq_no, b.usage, b.length, b.req_opt, c.description, c.data_type_code from hl7datastructures a, hl7datastructurecomponents b, hl7components c WHERE a.data_structure = b.data_structure AND b.comp_no = c.comp_no AND a.data_structure = ? AND a.elementary <> 1";
					PreparedStatement outer = null;
					PreparedStatement inner = null;
					try {
						// Two statements from the same SQL are needed because the outer result set
						// is still being read while nested lookups run, and re-executing a JDBC
						// statement closes its open result set.
						outer = conn.prepareStatement(sql);
						inner = conn.prepareStatement(sql);
						// getDataElements gets the inner statement and can recurse once; the
						// nested call receives None, so the tree stops at components and their
						// subcomponents.
						return getDataElements(outer, Option.of(inner), dataStructure);
					} finally {
						// Closed here rather than in getDataElements, because both are reused
						// across every row of the recursion.
						if (inner != null) inner.close();
						if (outer != null) outer.close();
					}
			}
		});
		} catch (Exception e) {
			// Unlike the other methods, this wraps failures with a plain message instead of a
			// localized key.
			throw new RepositoryException("Could not load field components", e);
		}
    }
    
    /**
     * searches recursively for data elements and their contained data elements
     * @param stmt sql statement for outer call
     * @param inner sql statement for inner recursive call
     * @param dataStructure the data structure which should be retrieved
     * @return Searches recursively for data elements and their contained data elements
     * @throws RepositoryException when something bad happened
     */
    private List<HL7DataStructureComponents> getDataElements(PreparedStatement stmt, Option<PreparedStatement> inner, String dataStructure) throws RepositoryException, SQLException {
    	ResultSet rst = null;
    	List<HL7DataStructureComponents> list = null;
		try
		{
			// The single parameter is rebound on every call, so reusing the inner statement for
			// successive components only needs a new value here.
			stmt.setString(1, dataStructure);
			
			rst = stmt.executeQuery();

			list = new ArrayList<HL7DataStructureComponents>();
			HL7DataStructureComponents comp = null;
			Hl7Components component = null;
			
			while (rst.next())
			{
				comp = new HL7DataStructureComponents();
				
				comp.setSeqNo(rst.getInt("seq_no"));
				comp.setLength(rst.getInt("length"));
				comp.setReqOpt(rst.getString("req_opt"));
				
				component = new Hl7Components();
				component.setDescription(rst.getString("description"));
				component.setDataTypeCode(rst.getString("data_type_code"));
				
				comp.setComponent(component);
				
				// The component's data type code is looked up as a data structure code in the same
				// query to find its subcomponents.
				if (inner.isSome()) {
					comp.setSubComponents(getDataElements(inner.get(), None.<PreparedStatement>of(), component.getDataTypeCode()));
				}
				
				// The null check covers components whose subcomponents were never set, as at the
				// nested level where inner is None.
				comp.setHasChildren(comp.getSubComponents() != null && comp.getSubComponents().size() > 0);
				
				list.add(comp);
			}
		}
		catch (Exception ex) 
		{
			throw new RepositoryException(LocalizedText.encodeKey("ERR_ACCESS_HL7_SDR"), ex);
		}
		finally
		{
	        // Only the result set is closed here; the statements belong to getFieldComponents.
	        close(null, null, rst);
		}
    	
    	
    	return list;
    }
    
    /**
     * load a data elements
     * @return data element or null
     * @throws RepositoryException when error occured
     */
    public HL7DataStructureComponents getDataElement(String dataStructure) throws RepositoryException {
		PreparedStatement stmt = null;
		ResultSet rst = null;
		Connection dbConn = null;

		HL7DataStructureComponents comp = null;
		
		try
		{
			// Same join as getFieldComponents but without the elementary filter.
			String sql = "SELECT  b.seq_no, b.usage, b.length, b.req_opt, c.description, c.data_type_code from hl7datastructures a, hl7datastructurecomponents b, hl7components c WHERE a.data_structure = b.data_structure AND b.comp_no = c.comp_no AND a.data_structure = ?";

			dbConn = DBPool.getConnection(dbProps);
				
			stmt = dbConn.prepareStatement(sql);
			stmt.setString(1, dataStructure);
			rst = stmt.executeQuery();

			Hl7Components component = null;
			
			// Each row overwrites comp, so with several rows the last one read is returned, and
			// with none the result is null. No ORDER BY fixes which row comes last.
			while (rst.next())
			{
				comp = new HL7DataStructureComponents();
				
				comp.setSeqNo(rst.getInt("seq_no"));
				comp.setLength(rst.getInt("length"));
				comp.setReqOpt(rst.getString("req_opt"));
				
				component = new Hl7Components();
				component.setDescription(rst.getString("description"));
				component.setDataTypeCode(rst.getString("data_type_code"));
				
				comp.setComponent(component);
			}
		}
		catch (Exception ex) {
			throw new RepositoryException(LocalizedText.encodeKey("ERR_ACCESS_HL7_SDR"), ex);
		}
		finally
		{
	        close(stmt, dbConn, rst);
		}
		
		return comp;
    }
    
    
    /**
     * build a tree which can be used to allow the user to select message types (folder)
     * and the ids of the message types (items to select)
     * @param types a list of message types
     * @param ids a list of ids
     */
    public Map<String, List<HL7MsgStructIds>> buildMsgTypeImportTree(List<HL7MessageTypes> types, List<HL7MsgStructIds> ids) {
    	
    	// TreeMap keeps keys in natural string order, so types come back sorted whatever the input
    	// order.
    	Map<String, List<HL7MsgStructIds>> tree = new TreeMap<String, List<HL7MsgStructIds>>();
    	
    	List<HL7MsgStructIds> newIds = null;
    	
    	for (HL7MessageTypes type : types)
    	{
    	    newIds = new ArrayList<HL7MsgStructIds>();
    		// Every id is tested against every type, and an id whose structure starts with two
    		// different type strings appears under both.
    		for (HL7MsgStructIds id : ids)
    		{
    			// Prefix match on the structure string: with type ADT, the id ADT_A01 goes under
    			// ADT.
    			if (id.getMessageStructure().startsWith(type.getMessageType()))
    			{
    				// the id belongs to the message type
    				newIds.add(id);
    			}
    		}
    		
    		// A type with no matching ids still gets an entry with an empty list; a repeated type
    		// string replaces the earlier entry with an equal list.
    		tree.put(type.getMessageType(), newIds);
    	}
    	
    	return tree;
    }
    
    /**
     * load data types
      * @return a list of data types
      * @throws RepositoryException when an error occured
     */
    public List<HL7DataTypes> getDataTypes() throws RepositoryException {

		PreparedStatement stmt = null;
		ResultSet rst = null;
		Connection dbConn = null;

	    List<HL7DataTypes> list  = new ArrayList<HL7DataTypes>();	
	    
		try {

			// Sorted by code.
			String sql = "SELECT a.data_type_code, a.description FROM hl7datatypes a ORDER BY a.data_type_code";

			dbConn = DBPool.getConnection(dbProps);

			stmt = dbConn.prepareStatement(sql);

			rst = stmt.executeQuery();

			while (rst.next())
			{
				HL7DataTypes dataType = new HL7DataTypes();

				dataType.setDataTypeCode(rst.getString("data_type_code"));

				dataType.setDescription(rst.getString("description"));

				list.add(dataType);
			}
		}
		catch (Exception ex) 
		{
			throw new RepositoryException(LocalizedText.encodeKey("ERR_ACCESS_HL7_SDR"), ex);
		}
		finally
		{
	        close(stmt, dbConn, rst);
		}

		return list;
	}

    /**
     * queries the description of a given data type code
     * @param segmentCode the data type code
     * @return the description or null
     * @throws RepositoryException when an error occured
     */
    public String getDescription(String segmentCode) throws RepositoryException{
        PreparedStatement stmt = null;
		ResultSet rst = null;
		Connection dbConn = null;

		String description = null;
		
		try
		{
			// A connection is taken even when segmentCode is null; in that case no query runs and
			// null is returned.
			dbConn = DBPool.getConnection(dbProps);

			if (segmentCode != null) {
			    
                            String sql = "SELECT a.data_type_code, a.description FROM hl7datatypes a where a.data_type_code = ? ORDER BY a.data_type_code";

				stmt = dbConn.prepareStatement(sql);
				stmt.setString(1, segmentCode);
				
				rst = stmt.executeQuery();
                                
				String seg_code;
				while (rst.next()) {
				    seg_code = rst.getString("data_type_code");
					// Keeps only an exact, case-sensitive match, and the first one found wins.
					if (segmentCode.equals(seg_code)) {
					    description =  rst.getString("description");
					    break;
					}
				}				
			}
		}
		catch (Exception ex) 
		{
			throw new RepositoryException(LocalizedText.encodeKey("ERR_ACCESS_HL7_SDR"), ex);
		}
		finally
		{
	        close(stmt, dbConn, rst);
		}
		
		return description;
    }
}
