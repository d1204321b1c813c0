/*
 * Holds SQL text with "?" placeholders and the ManagedValue list bound to them, and runs it as an
 * update, a query or a per-element batch on a given Connection. Each run prepares a fresh
 * PreparedStatement through toPreparedStatment, binds values by position starting at 1, and closes
 * the statement, and any result set, in a finally block via DBUtils.closeDBObjects. toSQL inlines
 * the bound values for debug logging. batchUpdate rebinds values for each element and restores the
 * stored list when it finishes.
 */
package com.norsalor.bridgegate.db.managed;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.db.DBUtils;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class ManagedStatement implements Serializable{
	private static final long serialVersionUID = 1L;
	private final String sql;
	
	/**
	 * Not final: applyArguments replaces it with an immutable copy whenever a different list is
	 * bound, and batchUpdate puts the saved list back.
	 */
	private List<ManagedValue> values;
	/**
	 * Shared immutable empty list used for statements without parameters.
	 */
	private static final List<ManagedValue> EMPTY_LIST = ImmutableList.<ManagedValue>of();
	
	public ManagedStatement(String sql, List<ManagedValue> values){
		this.sql = sql;
		this.values = values;
	}
	
	public ManagedStatement(String sql){
		this.sql = sql;
		values = EMPTY_LIST;
	}
	
	/**
	 * The caller owns the returned statement and must close it; the execute methods here do so in
	 * their finally blocks.
	 */
	public PreparedStatement toPreparedStatment(Connection conn) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement(sql);
		applyArguments(stmt,values);
		return stmt;
	}
	
	private void applyArguments(PreparedStatement stmt, List<ManagedValue> args) throws SQLException{
		int i=0;
		Iterator<ManagedValue> iter;
		ManagedValue data;
		
		// Reference comparison: binding the stored list skips the copy, while any other list, such
		// as one element's values in batchUpdate, becomes the stored list so toSQL logs what was
		// just bound.
		if(this.values!=args){
			//if the list is externally created, make a copy
			this.values = ImmutableList.copyOf(args);
		}
		
		// JDBC parameter indexes start at 1, so i is incremented before apply and the first value
		// goes to position 1.
		for(iter = args.iterator(); iter.hasNext();){
			data = iter.next();
			i++;
			data.apply(stmt,i);
		}
	}
	
	private final List<ManagedValue> getValues(){
		throw new IllegalAccessError("Values are not available");
	}
	
	/**
	 * The asserts only take effect when the JVM runs with assertions enabled.
	 */
	public static int executeUpdate(Connection conn, String sql) throws SQLException{
		assert conn!=null;
		assert sql!=null;
		return (new ManagedStatement(sql,EMPTY_LIST)).executeUpdate(conn);
	}
	
	public int executeUpdate(Connection conn) throws SQLException{
		PreparedStatement stmt = null;
		
		assert conn!=null;
		
		try{
			// Checked first so the toSQL string is only built when debug logging is on.
			if(Log.isDebug(getClass())){
				Log.debug(getClass(), toSQL());
			}
			stmt = toPreparedStatment(conn);
			return stmt.executeUpdate();
		}finally{
			DBUtils.closeDBObjects(null, stmt, null);
		}
	}
	
	public <A> A executeQuery(Connection conn, ManagedResultSet<A> resultSet) throws SQLException{
		assert conn!=null;
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			if(Log.isDebug(getClass())){
				Log.debug(getClass(),toSQL());
			}
			stmt = toPreparedStatment(conn);
			rs = stmt.executeQuery();
			// The result set is consumed inside the try and closed in finally, so process must
			// finish reading it before returning.
			return resultSet.process(rs);
		}finally{
			DBUtils.closeDBObjects(rs, stmt, null);
		}
	}
	
	public <T> void batchUpdate(Connection conn, Iterable<T> elements, ValueMapper<T> mapper) throws SQLException{
		this.batchUpdate(conn, elements, mapper, null);
	}
	
	public <T> void batchUpdate(Connection conn, Iterable<T> elements, ValueMapper<T> mapper, SQLExceptionHandler handler) throws SQLException{
		// ImmutableList.copyOf takes a snapshot of the elements and selects the overload below.
		this.batchUpdate(conn, ImmutableList.copyOf(elements), mapper, handler);
	}
	
	public <T> void batchUpdate(Connection conn, ImmutableList<T> elements, ValueMapper<T> mapper, SQLExceptionHandler handler) throws SQLException{
		PreparedStatement stmt = null;
		T item;
		List<ManagedValue> updateValues;
		// Saved so the values bound for individual elements do not stay as this statement's values
		// after the batch.
		List<ManagedValue> storeValues = this.values;
		
		try{
			stmt = this.toPreparedStatment(conn);
			// Each element runs its own executeUpdate on the one prepared statement, rather than a
			// JDBC batch.
			for(Iterator<T> iter = elements.iterator(); iter.hasNext();){
				item = iter.next();
				updateValues = mapper.map(item);
				// An element whose mapper returns an empty list is skipped and nothing is executed
				// for it.
				if(!updateValues.isEmpty()){
					applyArguments(stmt,mapper.map(item));
					if(Log.isDebug(getClass())){
						Log.debug(getClass(),toSQL());
					}
					stmt.executeUpdate();
				}
			}
		}catch(SQLException sqle){
			if(handler!=null){
				handler.handle(sqle);
			}else{
				throw sqle;
			}
		}finally{
			this.values = storeValues;
			DBUtils.closeDBObjects(null, stmt, null);
		}
	}
	
	/**
	 * Replaces each "?" in turn with value.toString(), so "id=?" with an IntValue of 5 gives
	 * "id=5"; once no "?" is left, indexOf returns -1, remaining values are skipped, and the rest
	 * of the SQL is appended.
	 */
	public String toSQL(){
		StringBuilder out = new StringBuilder();
		int pos = 0;
		int next;
		for(ManagedValue value: values){
			next = sql.indexOf('?', pos);
			if(next!=-1){
				out.append(sql.substring(pos, next)).append(value.toString());
				pos = next+1;
			}
		}
		out.append(sql.substring(pos));
		return out.toString();
	}
	
	/**
	 * Turns one batch element into its ordered parameter values; an empty list skips the element.
	 */
	public static interface ValueMapper<T>{
		public List<ManagedValue> map(T element);
	}
	
	/**
	 * Receives the batch's SQLException and may swallow it or rethrow it.
	 */
	public static interface SQLExceptionHandler{
		public void handle(SQLException sqle) throws SQLException;
	}
	
}
