/*
 * Pairs a ManagedDataType with a DataValue and binds it at one PreparedStatement position. The
 * data type selects both the setter and the DataValue conversion feeding it, so an INT paired with
 * a LongValue of 7L binds setInt(position, 7).
 */
package com.norsalor.bridgegate.db.managed;

import com.norsalor.bridgegate.db.DBUtils;
import com.norsalor.bridgegate.db.managed.values.DataValue;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ManagedValue extends DBUtils{
	private final ManagedDataType dataType;
	private final DataValue value;
	
	public ManagedValue(ManagedDataType dataType, DataValue value){
		this.dataType = dataType;
		this.value = value;
	}

	public void apply(PreparedStatement stmt, int position) throws SQLException{
		// A missing DataValue or one holding no data is bound as SQL NULL via setObject, whatever
		// the data type.
		if(value!=null && !value.isNullData()){
			switch(dataType){ 
			case BYTES:
				stmt.setBytes(position, value.toByteArray());
				break;
			case STRING:
				stmt.setString(position, value.toDatabaseString());
				break;
			case LONG:
				stmt.setLong(position, value.toLong());
				break;
			case INT:
				stmt.setInt(position, value.toInt());
				break;
			case FLOAT:
				stmt.setFloat(position, value.toFloat());
				break;
			case TIMESTAMP:
			// DATE and TIMESTAMP both bind a Timestamp built from toDate().getTime(), so a DATE
			// value also keeps its time of day.
			case DATE:
				stmt.setTimestamp(position,
						value.toDate()!=null?new Timestamp(value.toDate().getTime()):null);
				break;
			case BOOLEAN:
				stmt.setBoolean(position,value.toBoolean());
				break;
			}
		}else{
			stmt.setObject(position,null);
		}
	}
	
	/**
	 * ManagedStatement.toSQL uses this text when inlining values for logging.
	 */
	public String toString(){
		return value==null?
				"null":
				value.toString();
	}
}
