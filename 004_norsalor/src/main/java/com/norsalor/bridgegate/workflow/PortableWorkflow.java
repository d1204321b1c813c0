/*
 * Carries a workflow's transaction ids and six outcome flags in a serializable form. The values
 * are set once in the constructor and only read afterwards, through getters.
 */
package com.norsalor.bridgegate.workflow;

import java.io.Serializable;
import java.util.ArrayList;

public class PortableWorkflow implements Serializable {
	
	  /**
	   * Fixed at 1, so serialized forms written with a different field layout still deserialize,
	   * and fields that form lacks come back with default values.
	   */
	  private static final long serialVersionUID = 1L;
	  
	  /**
	   * The list passed to the constructor is stored and returned as is, so a change made through
	   * getTransactionIds() or through the caller's reference shows up in this object. A null list
	   * is accepted.
	   */
	  private final ArrayList<String> transactionIds;
	  private final boolean hasInboundExceptions;
	  private final boolean hasProcessingErrors;
	  private final boolean hasValidationErrorCount;
	  private final boolean hasTranslationErrors;
	  
	  private final boolean isStopAllWorkflowProcessing;
	  private final boolean isActvTxnStopAllWorkflowProcessing;
	  
	  /**
	   * Arguments map one to one, in order, onto the fields; nothing is validated.
	   */
	  public PortableWorkflow(ArrayList<String> transactionIds,
	                          boolean hasInboundExceptions,
	                          boolean hasProcessingErrors,
	                          boolean hasValidationErrorCount,
	                          boolean hasTranslationErrors,
	                          boolean isStopAllWorkflowProcessing,
	                          boolean isActvTxnStopAllWorkflowProcessing)
	  {
	    this.transactionIds = transactionIds;
	    this.hasInboundExceptions = hasInboundExceptions;
	    this.hasProcessingErrors = hasProcessingErrors;
	    this.hasValidationErrorCount = hasValidationErrorCount;
	    this.hasTranslationErrors = hasTranslationErrors;
	    this.isStopAllWorkflowProcessing = isStopAllWorkflowProcessing;
	    this.isActvTxnStopAllWorkflowProcessing = isActvTxnStopAllWorkflowProcessing;
	  }
	  
	  public ArrayList<String> getTransactionIds() {
	    return transactionIds;
	  }
	  
	  public boolean hasInboundExceptions() {
	    return hasInboundExceptions;
	  }
	  
	  public boolean hasProcessingErrors() {
	    return hasProcessingErrors;
	  }
	  
	  public boolean hasValidationErrorCount() {
	    return hasValidationErrorCount;
	  }
	  
	  public boolean hasTranslationErrors() {
	    return hasTranslationErrors;
	  }
	  
	  public boolean isStopAllWorkflowProcessing() {
	    return isStopAllWorkflowProcessing;
	  }

	  
	  public boolean isActvTxnStopAllWorkflowProcessing() {
	    return isActvTxnStopAllWorkflowProcessing;
	  }
	}
