/*
 * Defines what a bridgegate validator offers on top of OldValidator: error-relation, template and
 * session accessors, and two ways to initialise. The inbound path takes a TranslatorInfo and the
 * outbound path takes a template header map. It also covers relation validation and the loop and
 * field hooks that are called while output is produced. Implementations such as OutboundValidator
 * decide which parts do real work, and several of its hooks are no-ops or return fixed values.
 */
package com.norsalor.bridgegate.validator;

import com.norsalor.bridgegate.DataFormatter;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroupLoop;
import com.norsalor.bridgegate.InboundTemplate;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundLoopProcessor;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.bridgegate.exception.UnsupportedException;
import com.norsalor.bridgegate.validation.OldValidator;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;

import java.util.Map;

/**
 * The validator interface.
 */
public interface IValidator extends OldValidator {

    /**
     * Declared to throw UnsupportedException, so callers must handle implementations that cannot
     * supply a status container.
     */
    StatusContainer getStatusContainer() throws UnsupportedException ;
	


    /**
     * Returns the errorRelation.
     * @return Relation
     */
    @Override
    Relation getErrorRelation();

    /**
     * Sets the errorRelation.
     * @param errorRelation The errorRelation to set
     */
    @Override
    void setErrorRelation(Relation errorRelation);

    /**
     * Sets the translatorInfo.
     * 
     * @param translatorInfo The translatorInfo to set
     */
    void setTranslatorInfo(TranslatorInfo translatorInfo);

    /**
     * Returns the translatorInfo.
     * 
     * @return TranslatorInfo
     */
    TranslatorInfo getTranslatorInfo();
    
    void initTranslatorInfo();
    
  
    /**
     * Sets the inboundTemplate.
     * 
     * @param inboundTemplate The inboundTemplate to set
     */
    void setInboundTemplate(InboundTemplate inboundTemplate);

    /**
     * Returns the inboundTemplate.
     * 
     * @return InboundTemplate
     */
    InboundTemplate getInboundTemplate();
    
    void setOutboundTemplate(OutboundTemplate outboundTemplate);

	OutboundTemplate getOutboundTemplate(); 

	void setWorkflowSession(WFSession workflowSession); 

	WFSession getWorkflowSession() ;


	
	
    /**
     * The inbound form takes a TranslatorInfo, and the outbound overload below takes the template
     * header map instead. JSONOutboundValidator overrides the outbound form.
     */
    void initValidator(String id,
                              InboundTemplate template, TranslatorInfo translatorInfo, WFSession wfSession) ;
	 
    void initValidator(String id,
            OutboundTemplate template, Map<String, Object> tmpltHeader, WFSession wfSession);
	 
    boolean validate( Relation relation);
    boolean validate( Relation relation, boolean keepGoingOnErrors);
    String validateLastRelation();
    

    
    /**
     * Loop counters arrive as an array, so an implementation can read them or change them in place
     * for the caller.
     */
    void endLoop(int[] loopCount) throws UnsupportedException ;
    
    String fieldOutput(Field field, String fieldValue, DataFormatter formatter, Map<String, Object> tmpltHeader, String name, int level, boolean optional) throws UnsupportedException ;

    String fieldOutput(FieldGroupLoop fieldGroupLoop, String fieldValue, DataFormatter formatter, Map<String, Object> tmpltHeader, String name, int loopIndex) throws UnsupportedException ;

	public void startLoop(Loop loop, DataFormatter formatter) throws UnsupportedException ;




    void close();
    /**
     * OutboundValidator implements both overloads and initTranslatorInfo as empty methods and
     * foundValidationErrors as a fixed false, so outbound callers get no effect from them.
     */
    void setCurrInstanceVariables(Loop loop, Relation relation);
    void setCurrInstanceVariables(Loop loop, Relation relation, OutboundLoopProcessor oblp);
	boolean foundValidationErrors();
	void sendErrorsToStatusContainer();
}
