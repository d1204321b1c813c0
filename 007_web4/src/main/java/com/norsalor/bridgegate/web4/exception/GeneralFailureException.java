/*
 * General failure. The constructors pass straight to BaseException, so the two-argument form gets
 * its cause unwrapping.
 */
package com.norsalor.bridgegate.web4.exception;

public class  GeneralFailureException extends BaseException
{
	  private static final long serialVersionUID = 1L;

	  public GeneralFailureException () 
	  {
		  super ();
	  }

	  public GeneralFailureException ( String msg )
	  {
		  super(msg);
	  }
	  
	  public GeneralFailureException ( String a_sError, Throwable a_rOriginalException )
	  {
		  super ( a_sError, a_rOriginalException );
	  }

}
