/*
 * User-expiration error. The constructors delegate to BaseException, and the two-argument form
 * unwraps the original throwable there.
 */
package com.norsalor.bridgegate.web4.exception;

public class UserExpirationException extends BaseException
{
	  private static final long serialVersionUID = 1L;

	  public UserExpirationException () 
	  {
		  super ();
	  }

	  public UserExpirationException ( String aString )
	  {
		  super(aString);
	  }
	  
	  public UserExpirationException ( String a_sError, Throwable a_rOriginalException )
	  {
		  super ( a_sError, a_rOriginalException );
	  }
	

}
