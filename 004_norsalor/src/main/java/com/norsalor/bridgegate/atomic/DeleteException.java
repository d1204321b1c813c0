/*
 * IOException for a failed delete, carrying the file's path as its message.
 */
package com.norsalor.bridgegate.atomic;

import java.io.File;
import java.io.IOException;

public class DeleteException extends IOException {

	private static final long serialVersionUID = 1L;
		
	DeleteException() {
		super();
	}	
	DeleteException( File f ) {
		super( f.toString() );
	}
	
}
