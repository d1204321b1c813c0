package com.norsalor.bridgegate.atomic;

import java.io.File;
import java.io.IOException;

/**
 * IOException, creatable only inside this package, with a message text or a file's path.
 */
class FileExistsException extends IOException {

	private static final long serialVersionUID = 1L;
		
	FileExistsException() {
		super();
	}	
	FileExistsException( String message ) {
		super( message );
	}
	FileExistsException( File f ) {
		super( f.toString() );
	}

}
