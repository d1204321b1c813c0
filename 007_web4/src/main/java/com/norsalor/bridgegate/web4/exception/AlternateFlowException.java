package com.norsalor.bridgegate.web4.exception;

/**
 * @brief Exception thrown when an alternate flow should be used and a normal error condition does not exist.
*/
public class AlternateFlowException extends BaseException
{
	  private static final long serialVersionUID = 1L;

	  /**
	   * Marks a branch to another flow rather than a real error.
	   */
	  public AlternateFlowException () 
	  {
	  	  super();
	  }

	  public AlternateFlowException ( String n_bError ) 
	  {
	  		super ( n_bError );
	  }
}
