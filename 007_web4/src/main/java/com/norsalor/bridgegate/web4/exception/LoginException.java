/*
 * Login failure. The constructors delegate to BaseException, which unwraps the given original
 * throwable.
 */
package com.norsalor.bridgegate.web4.exception;

public class LoginException extends BaseException
{
	  private static final long serialVersionUID = 1L;

	  public LoginException () 
	  {
		  super ();
	  }

	  public LoginException ( String aString )
	  {
		  super(aString);
	  }
	  
	  public LoginException ( String a_sError, Throwable a_rOriginalException )
	  {
		  super ( a_sError, a_rOriginalException );
	  }
	

}
