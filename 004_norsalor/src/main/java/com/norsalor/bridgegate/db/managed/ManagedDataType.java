/*
 * Type tags that choose which PreparedStatement setter ManagedValue.apply calls.
 */
package com.norsalor.bridgegate.db.managed;

public enum ManagedDataType{
	BYTES,STRING,INT,LONG,FLOAT,DATE,TIMESTAMP,BOOLEAN
}
