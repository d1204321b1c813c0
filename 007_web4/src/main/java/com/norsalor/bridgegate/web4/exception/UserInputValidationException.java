/*
 * Validation failure that collects user-facing errors in a list. The list starts empty and is
 * filled from a map's values or a list. Duplicates are kept. getErrors returns the live list
 * itself, so callers' changes show up here.
 */
package com.norsalor.bridgegate.web4.exception;

import java.util.ArrayList;
import java.util.HashMap;

public class UserInputValidationException extends BaseException
{
	  private static final long serialVersionUID = 1L;
	  private ArrayList userErrors = new ArrayList ();
	  
	  public UserInputValidationException () 
	  {
		  super ();
	  }

	  public UserInputValidationException ( String aString )
	  {
		  super(aString);
	  }
	  
	  /**
	   * Only the map's values are kept, in the map's iteration order, and the keys are dropped.
	   * The message stays null here.
	   */
	  public UserInputValidationException ( HashMap hm )
	  {
		  userErrors.addAll( hm.values() );
	  }	  

	  public UserInputValidationException ( ArrayList lst )
	  {
		  userErrors.addAll( lst );
	  }	  	  
	  
	  public UserInputValidationException ( String a_sError, Throwable a_rOriginalException )
	  {
		  super ( a_sError, a_rOriginalException );
	  }

	  public ArrayList getErrors()
	  {
		  return this.userErrors;
	  }
	  
	  public void addErrors ( ArrayList lst )
	  {
		  this.userErrors.addAll( lst );
	  }	  

}
