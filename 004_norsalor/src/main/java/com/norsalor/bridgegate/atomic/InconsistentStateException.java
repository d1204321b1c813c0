package com.norsalor.bridgegate.atomic;

/**
 * Checked exception, creatable only inside this package, optionally wrapping another exception as
 * its cause.
 */
public class InconsistentStateException extends Exception {

	private static final long serialVersionUID = 1L;
		
	InconsistentStateException() {
		super();
	}
	
	InconsistentStateException( Exception e ) {
		super( e );
	}

}
