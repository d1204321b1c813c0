/*
 * Non-critical error. The constructors delegate to BaseException, including its unwrapping of the
 * original throwable.
 */
package com.norsalor.bridgegate.web4.exception;

public class NonCriticalException extends BaseException
{
	  private static final long serialVersionUID = 1L;

	  public NonCriticalException ()
	  {
		  super ();
	  }

	  public NonCriticalException ( String aString )
	  {
		  super(aString);
	  }
	  
	  public NonCriticalException ( String a_sError, Throwable a_rOriginalException )
	  {
		  super ( a_sError, a_rOriginalException );
	  }
	

}
