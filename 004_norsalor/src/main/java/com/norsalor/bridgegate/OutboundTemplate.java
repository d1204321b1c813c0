/*
 * Holds the setup for one outbound data destination. This is an attribute map with keys such as
 * ADAPTER_TYPE, TEMPLATE and OUTBOUND_NAME, plus the adapter built from it, the output template
 * parts and the validation flags. init stores the map and resolves the account through
 * initDataConnections. It then has AdapterFactory create the adapter and copies the flags into
 * fields. Most setters write both the field and the matching map key, so the map stays what clone,
 * the factory and the re-reading getters see. The adapter is built once and cached, and later
 * lookups only refresh its field lists.
 */
package com.norsalor.bridgegate;

import com.google.common.base.Strings;
import com.norsalor.bridgegate.adapter.AdapterFactory;
import com.norsalor.bridgegate.adapter.FileAdapter;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public
class OutboundTemplate
implements Serializable
{
  private static final long serialVersionUID = 1L;
  protected String                      outboundConveyMethod;
  protected String                      name;
  protected String                      outboundName              = "";
  protected String                      outboundId                = "";
  protected String                      templateFileLocation      = "";
  protected String                      accountName               = null;
  protected String                      outboundTemplateFile;
  public boolean                        isSynchronous;
  /**
   * Master attribute store, filled by every constructor; the map-writing setters below put their
   * keys here and the adapter factory reads it.
   */
  protected java.util.HashMap           adapterAttributeMap       = null;
  /**
   * Starts empty so the first initDataConnections call that has a predefined name fetches
   * settings; after a merge it is the same object as adapterAttributeMap.
   */
  protected java.util.HashMap           preDefMap                 = new HashMap();
  protected ArrayList                   conditionalOutbounds      = new ArrayList();
  protected IAdapter                    adapter;
  protected InboundTemplate             inboundResponseTemplate   = null;
  public OutboundTemplateMaintenance    outboundTemplateMaintenance = null;
  protected ArrayList                   inboundFieldList          = new ArrayList(1);
  protected ArrayList                   outboundFieldList         = new ArrayList(1);

  //xml output template parts
  private Map<String, Object>           templateHeader = new HashMap<String, Object>();
  /**
   * Output template parts; replaced through their setters and handed to clones by reference.
   */
  private Loop                          body = new Loop();
  private Loop                          fileHeaderLoop = new Loop();
  private Loop                          fileFooterLoop = new Loop();

  protected boolean guarantyDelivery;
  private String 					    qosErrorHandlerId	=	null;
  private boolean                       validateData;
  private boolean                       stopTranslatingOnError  = false;
  private boolean                       elementValidateData;
  private boolean                       functionalGroupValidateData;
  private boolean                       transactionSetValidateData;
  private boolean                       segmentValidateData;
  private boolean                       suppresEDIExcessElements;

  /**
   * Starts with an empty map and no adapter, so getAdapterOrNull calls the factory on its first
   * use.
   */
  public OutboundTemplate(){ adapterAttributeMap = new java.util.HashMap(); }

  public OutboundTemplate (java.util.HashMap attribMap)
  {
    init(attribMap);
  }

  public OutboundTemplate (String accountName, java.util.HashMap attribMap)
  {
    // The account is set before init so initDataConnections keeps it instead of falling back to
    // the ACCOUNT_NAME attribute.
    setAccountName(accountName);
    init(attribMap);
  }

  public
  void init (java.util.HashMap attribMap)
  {
	//this will strip the whole path
    outboundTemplateFile = FileUtil.getFileNameFromPath((String) attribMap.get("TEMPLATE"));
    // Writing the stripped name back keeps the map and outboundTemplateFile in agreement, since
    // clone and the factory read the map.
    attribMap.put("TEMPLATE", outboundTemplateFile);
    // The caller's map object is kept as is, so later setter writes show up in it; it must be
    // stored before initDataConnections, which reads it.
    adapterAttributeMap = attribMap;
    WFSession wfSession = new WFSession();
    // With no workflow item the predefined lookup is skipped, so this call only resolves the
    // account from ACCOUNT_NAME when none was given.
    initDataConnections(null, wfSession);
    name = (String)adapterAttributeMap.get("NAME");
    outboundName = (String)adapterAttributeMap.get("OUTBOUND_NAME");
    outboundId = (String)adapterAttributeMap.get("ID");
    outboundConveyMethod = (String)adapterAttributeMap.get("ADAPTER_TYPE");
    // Built here with an empty item id; once the field is set, getAdapterOrNull reuses this
    // instance instead of calling the factory with its own session and id, unless the factory
    // returned null.
    adapter = AdapterFactory.getAdapter(adapterAttributeMap, wfSession, "", getAccountName() );
    // Boolean.valueOf yields true only for "true" in any letter case; a missing key or any other
    // text gives false, and the same holds for the flags below.
    guarantyDelivery = Boolean.valueOf((String)adapterAttributeMap.get("GUARANTY_DELIVERY")).booleanValue();
    templateFileLocation = (String)adapterAttributeMap.get("TEMPLATE_LOCATION");
    validateData = Boolean.valueOf((String)adapterAttributeMap.get("VALIDATE_DATA")).booleanValue();
    elementValidateData = Boolean.valueOf((String)adapterAttributeMap.get("ELEMENT_VALIDATE_DATA")).booleanValue();
    segmentValidateData = Boolean.valueOf((String)adapterAttributeMap.get("SEGMENT_VALIDATE_DATA")).booleanValue();
    transactionSetValidateData = Boolean.valueOf((String)adapterAttributeMap.get("TRANSACTIONSET_VALIDATE_DATA")).booleanValue();
    functionalGroupValidateData = Boolean.valueOf((String)adapterAttributeMap.get("FUNCTIONAL_GROUP_VALIDATE_DATA")).booleanValue();

    // Normalised so the absolute-path methods do not append the text null when TEMPLATE_LOCATION
    // is missing.
    if( templateFileLocation == null ){ templateFileLocation = ""; }
    stopTranslatingOnError = Boolean.valueOf((String)adapterAttributeMap.get("STOP_ON_FAILED_OUTBOUND")).booleanValue();
    suppresEDIExcessElements = Boolean.valueOf((String)adapterAttributeMap.get("SUPPR_EDI_VALID_ELEM_TOO_MANY")).booleanValue();
  }

  /**
   * @return the suppresEDIExcessElements
   */
  public boolean isSuppresEDIExcessElements()
  {
    return suppresEDIExcessElements;
  }

  /**
   * @param suppresEDIExcessElements the suppresEDIExcessElements to set
   */
  public void setSuppresEDIExcessElements(boolean suppresEDIExcessElements)
  {
    this.suppresEDIExcessElements = suppresEDIExcessElements;
  }

  public boolean isElementValidateData()
  {
    return elementValidateData;
  }

  public void setElementValidateData(boolean elementValidateData)
  {
    this.elementValidateData = elementValidateData;
  }

  public boolean isFunctionalGroupValidateData()
  {
    return functionalGroupValidateData;
  }

  public void setFunctionalGroupValidateData(boolean functionalGroupValidateData)
  {
    this.functionalGroupValidateData = functionalGroupValidateData;
  }

  public boolean isTransactionSetValidateData()
  {
    return transactionSetValidateData;
  }

  public void setTransactionSetValidateData(boolean transactionSetValidateData)
  {
    this.transactionSetValidateData = transactionSetValidateData;
  }

  public boolean isSegmentValidateData()
  {
    return segmentValidateData;
  }

  public void setSegmentValidateData(boolean segmentValidateData)
  {
    this.segmentValidateData = segmentValidateData;
  }

  /**
   * Expands the PREDEFINED attribute with the item's session variables. When both a predefined
   * name and an account are known, it merges that account's OUT predefined settings beneath the
   * local attributes.
   */
  public void initDataConnections (IWorkflowItem wfItem, WFSession wfSession)
  {
    String predefined = null;
    if( wfItem != null )
    {
      String id = wfItem.getId();
      // The FileAdapter serves only for session-variable expansion and is bound to the given
      // session before expanding.
      IAdapter ia = new FileAdapter();
      ia.setSession(wfSession);
      String predefinedRes = ia.expandWithSessionVars(id, (String)adapterAttributeMap.get("PREDEFINED"), "");
      // An empty or null expansion leaves PREDEFINED untouched and predefined null, which skips
      // the merge below.
      if( !Strings.isNullOrEmpty(predefinedRes) && !predefinedRes.equals(predefined) ) 
      {
        predefined = predefinedRes;
        adapterAttributeMap.put("PREDEFINED", predefined );
      }
    }

    // An account given to the constructor wins; ACCOUNT_NAME is only a fallback.
    if( accountName == null ){ accountName = (String)adapterAttributeMap.get("ACCOUNT_NAME"); }
    if( predefined != null && accountName != null )
    {
      String type = (String)adapterAttributeMap.get("ADAPTER_TYPE");
      // The first call loads a copy of the predefined settings, a later call reuses it; each
      // merges them with the local attributes and replaces the map.
      if( preDefMap.size() == 0 )
      {
        preDefMap = BridgeGateController.getInstance().getPredefinedSettings(accountName, predefined, "OUT");
        if( preDefMap != null )
        {
          type = (String)preDefMap.get("ADAPTER_TYPE");
          // Copying keeps the local attributes out of the map returned by the controller; putAll
          // then lets each local key override the predefined one.
          preDefMap = new HashMap(preDefMap);
          preDefMap.putAll(adapterAttributeMap );
          adapterAttributeMap = preDefMap;
        }
        else if( wfItem != null ){ wfItem.appendErrorMessage(LocalizedText.getLocalizedString("ERR_LOCATING_PREDEFINED_") + predefined); }
      }
      else
      {
        // Unless setAdapterAttributeMap replaced it, preDefMap is by now the same object as
        // adapterAttributeMap, so the type is re-read from the already merged map.
        type = (String)preDefMap.get("ADAPTER_TYPE");
        preDefMap.putAll(adapterAttributeMap );
        //override with local attributes
        adapterAttributeMap = preDefMap;
      }
      // When settings were found the predefined type wins, e.g. predefined FTP and local FILE
      // leaves FTP; when the lookup returned null, type still holds the local value and this put
      // changes nothing.
      adapterAttributeMap.put("ADAPTER_TYPE", type );
    }
  }

  public String getName(){ return name; }

  public String getOutboundName(){ return outboundName; }

  public void setName( String n ) { name = n; adapterAttributeMap.put("NAME", name); }

  /**
   * Returns the ADAPTER_TYPE captured by init or set through setInboundConveyMethod; it is not
   * re-read from the map.
   */
  public String getInboundConveyMethod()
  {
    return outboundConveyMethod;
  }

  public
  InboundTemplate getSynchronousResponseTemplate()
  {
    // For HTTP and SERVLET destinations the response template is given this template's adapter
    // instance; for any type it is flagged synchronous on every call.
    if( inboundResponseTemplate != null )
    {
      String type = (String)getAdapterAttributeMap().get("ADAPTER_TYPE");
      if( "HTTP".equals(type) || "SERVLET".equals(type) )
      {
        inboundResponseTemplate.setAdapter(adapter);
      }
      inboundResponseTemplate.isSynchronous(true);
    }
    return inboundResponseTemplate;
  }

  public
  void setSynchronousResponseTemplate( InboundTemplate temp )
  {
    inboundResponseTemplate = temp;
  }

  public java.util.HashMap getAdapterAttributeMap()
  {
    return adapterAttributeMap;
  }

  public void setAdapterAttributeMap( java.util.HashMap hm )
  {
    adapterAttributeMap = hm;
  }


  public OutboundTemplateMaintenance getOutboundTemplateMaintenance()
  {
    // Parsed once from the current location and file name; later changes to either are not
    // reparsed unless null is set through setOutboundTemplateMaintenance.
    if( outboundTemplateMaintenance == null )
    {
      outboundTemplateMaintenance = new OutboundTemplateMaintenance();
      outboundTemplateMaintenance.parseTemplate(getTemplateLocation(),  outboundTemplateFile);
    }
    return outboundTemplateMaintenance;
  }

  public void setOutboundTemplateMaintenance(OutboundTemplateMaintenance otMaint)
  {
    outboundTemplateMaintenance = otMaint;
  }

  public IAdapter getAdapter(WFSession wfSession, String itemId ) throws BridgeGateException
  {
    // Caches whatever getAdapterOrNull returns and throws with the encoded ERR_NO_ADAPTER key when
    // no adapter could be built.
    adapter = getAdapterOrNull(wfSession, itemId );
    if( adapter == null )
    {
      throw new BridgeGateException ( LocalizedText.encodeKey("ERR_NO_ADAPTER")  );
    }
    return adapter;
  }

  public IAdapter getAdapterOrNull(WFSession wfSession, String itemId )
  {

    // The factory runs only while no adapter is cached, so wfSession and itemId matter only on
    // that first build.
    if( adapter == null && adapterAttributeMap != null ){
      adapter = AdapterFactory.getAdapter(adapterAttributeMap, wfSession, itemId, getAccountName() );
    }
    if( adapter != null ){
      // The current list objects are pushed on every call, so an adapter also sees lists that
      // setInboundFieldList or setOutboundFieldList replaced after it was built.
      adapter.setInboundFieldList(inboundFieldList);
      adapter.setOutboundFieldList(outboundFieldList);
    }
    return adapter;
  }

  public void setInboundConveyMethod( String newInboundConveyMethod )
  {
    outboundConveyMethod = newInboundConveyMethod;
  }

  public String getTemplateFileName()
  {
    return outboundTemplateFile;
  }

  public void setTemplateFileName( String fn )
  {
    // Unlike init, the name is stored as given, with no path stripping.
    outboundTemplateFile = fn;
    adapterAttributeMap.put("TEMPLATE", fn);
  }

  public void setAdapter( IAdapter newAdapter )
  {
    adapter = newAdapter;
  }

  @Override
  public String toString()
  {
    // Uses the map entry, not the outboundName field, and falls back to the localized UNNAMED
    // text.
    if( adapterAttributeMap.get("OUTBOUND_NAME") != null ){
      return LocalizedText.getLocalizedString("DATA_DESTINATION_") + adapterAttributeMap.get("OUTBOUND_NAME");
    }
    else{ return LocalizedText.getLocalizedString("DATA_DESTINATION_") + LocalizedText.getLocalizedString("UNNAMED"); }
  }

  public String toString2()
  {
    String message = "";
    String adapterType = (String)adapterAttributeMap.get("ADAPTER_TYPE");
    // A missing type counts as FILE and an unlisted type leaves an empty tag, e.g. FTP Over SSL
    // named Orders gives "[FTPS] Orders", while an unknown type with no name gives a single space.
    if( adapterType == null ){ adapterType = "FILE"; }
    if( adapterType.equals("FILE") ){ message = "[FILE]"; }
    else if( adapterType.equals("SERVLET") ){ message = "[SERVLET]"; }
    else if( adapterType.equals("FTP") ){ message = "[FTP]"; }
    else if( adapterType.equals("BridgeGateFTP")){ message = "[BridgeGateFTP]"; }
    else if( adapterType.equals("FTP Over SSL")){ message = "[FTPS]"; }
    else if( adapterType.equals("EMAIL") ){ message = "[EMAIL]"; }
    else if( adapterType.equals("SOCKET") ){ message = "[SOCKET]"; }
    else if( adapterType.equals("HTTP") ){ message = "[HTTP]"; }
    else if( adapterType.equals("DATABASE") ){ message = "[DATABASE]"; }
    else if( adapterType.equals("Command Prompt") ){ message = "[CMD]"; }
    return message + " " + ((adapterAttributeMap.get("OUTBOUND_NAME")!=null) ? adapterAttributeMap.get("OUTBOUND_NAME") : "");
  }

  /**
   * Sets the public field only; it is not written to the attribute map, so clone does not carry
   * it.
   */
  public void isSynchronous( boolean b ){ isSynchronous = b; }

  public String getTemplateLocation()
  { return templateFileLocation;}

  public void setTemplateLocation(String templateLocation)
  {
    this.templateFileLocation = templateLocation;
    this.adapterAttributeMap.put("TEMPLATE_LOCATION", templateLocation);
  }

  public void addCondition(Condition val)
  {
    conditionalOutbounds.add(val);
  }

  public java.util.ArrayList getConditionalOutbounds()
  {
    return conditionalOutbounds;
  }

  public void setConditionalOutbounds(java.util.ArrayList conditionalOutbounds)
  {
    this.conditionalOutbounds = conditionalOutbounds;
  }

  public boolean getGuarantyDelivery()
  {
    // Re-read from the map on each call, so a value written straight into the map overrides an
    // earlier field-only change; the setter keeps both in step.
    guarantyDelivery = Boolean.valueOf((String)adapterAttributeMap.get("GUARANTY_DELIVERY")).booleanValue();
    return guarantyDelivery;
  }

  public void setGuarantyDelivery(boolean guarantyDelivery) {
    this.guarantyDelivery = guarantyDelivery;
    adapterAttributeMap.put("GUARANTY_DELIVERY", String.valueOf(guarantyDelivery) );
  }

  public String getAccountName()
  {
    return accountName;
  }

  public void setAccountName(String accountName)
  {
    this.accountName = accountName;
  }

  @Override
  public Object clone()
  {
    // The no-arg constructor is used, so init, the predefined merge and the factory call are not
    // repeated for the copy.
    OutboundTemplate ot = new OutboundTemplate();
    ot.setAccountName(getAccountName());
    // HashMap.clone is shallow: the map is new but keys and values are shared. It is installed
    // before the setters below, which put their keys into it; set afterwards, those writes would
    // be discarded.
    ot.setAdapterAttributeMap((java.util.HashMap) getAdapterAttributeMap().clone());
    //need to clone the conditions
    java.util.ArrayList newConds = GeneralUtil.cloneArrayList(getConditionalOutbounds());
    ot.setConditionalOutbounds(newConds);
    // getGuarantyDelivery and getQosErrorHandlerId re-read the map, so these lines copy the map
    // values and also refresh this instance's fields.
    ot.setGuarantyDelivery(getGuarantyDelivery());
    ot.setQosErrorHandlerId(getQosErrorHandlerId());
    ot.setInboundConveyMethod(getInboundConveyMethod());
    ot.setName(getName());
    ot.setTemplateFileName(getTemplateFileName());
    ot.setTemplateLocation(getTemplateLocation());
    ot.setOutboundId(getOutboundId());
    //need to clone the fields lists
    java.util.ArrayList newIn = GeneralUtil.cloneArrayList(getInboundFieldList());
    ot.setInboundFieldList(newIn);
    java.util.ArrayList newOut = GeneralUtil.cloneArrayList(getOutboundFieldList());
    ot.setOutboundFieldList( newOut);

    // May build and cache this template's own adapter as a side effect, using a fresh session and
    // empty item id; the copy receives that adapter's clone, or null.
    IAdapter tmpAdapter = getAdapterOrNull(new WFSession(), "");
    ot.setAdapter( tmpAdapter == null ? null : (IAdapter) tmpAdapter.clone());
    ot.validateData = this.validateData;
    ot.elementValidateData = this.elementValidateData;
    ot.segmentValidateData = this.segmentValidateData;
    ot.transactionSetValidateData = this.transactionSetValidateData;
    ot.functionalGroupValidateData = this.functionalGroupValidateData;
    ot.suppresEDIExcessElements = this.suppresEDIExcessElements;
    ot.stopTranslatingOnError = stopTranslatingOnError;
    //XML Output Template attributes
    ot.setBody( this.getBody());
    ot.setFileFooterLoop( this.getFileFooterLoop());
    ot.setFileHeaderLoop(this.getFileHeaderLoop());
    ot.setOutboundName(this.getOutboundName());
    ot.outboundConveyMethod = this.outboundConveyMethod;
    ot.outboundTemplateFile = this.outboundTemplateFile;
    // A null preDefMap becomes an empty map, which lets a later initDataConnections on the copy
    // fetch predefined settings again.
    ot.preDefMap = this.preDefMap != null ? (java.util.HashMap)this.preDefMap.clone() : new HashMap();
    ot.templateFileLocation = this.templateFileLocation;
    ot.setTemplateHeader(this.getTemplateHeader());
    return ot;
  }

  public String getOutboundId()
  {
    return outboundId;
  }

  public void setOutboundId(String string)
  {
    outboundId = string;
    adapterAttributeMap.put("ID", string );
  }

  public void setOutboundName(String string)
  {
    outboundName = string;
    adapterAttributeMap.put("OUTBOUND_NAME", string);
  }

  /**
   * Takes the loops from the parser obtained for this template, not from the body and loop fields,
   * which these local names shadow. Names are joined as header, then body, then trailer, and
   * duplicates are kept.
   */
  public ArrayList getSessionVarNames()
  {
    OutputTemplateXMLParser otp = OutputTemplateXMLParser.getOutputTemplateXMLParser( this );
    Loop header = otp.getFileHeaderLoop();
    Loop body = otp.getBody();
    Loop trailer = otp.getFileFooterLoop();
    ArrayList headerNames = header.getSessionVarNames();
    ArrayList bodyNames = body.getSessionVarNames();
    ArrayList trailerNames = trailer.getSessionVarNames();
    ArrayList retVal = new ArrayList();
    retVal.addAll(headerNames);
    retVal.addAll(bodyNames);
    retVal.addAll(trailerNames);
    return retVal;
  }

  /**
   * Builds a new map each call; NAME here holds outboundName rather than name, and the location
   * sits under FILE_LOCATION rather than TEMPLATE_LOCATION.
   */
  public HashMap getTemplateAttribs(){ 
    HashMap attribMap = new HashMap();
    attribMap.put("ID", this.outboundId );
    attribMap.put("NAME", this.outboundName );
    attribMap.put("FILE_LOCATION", this.templateFileLocation);
    return attribMap;
  }

  public String getQosErrorHandlerId() 
  {
    // Re-read from ERROR_HANDLER_ID on each call; the setter writes both the field and the map.
    qosErrorHandlerId = (String)adapterAttributeMap.get("ERROR_HANDLER_ID");
    return qosErrorHandlerId;
  }

  public void setQosErrorHandlerId(String qosErrorHandlerId) 
  {
    this.qosErrorHandlerId = qosErrorHandlerId;
    adapterAttributeMap.put("ERROR_HANDLER_ID", this.qosErrorHandlerId);
  }

  public ArrayList getInboundFieldList() {
	return inboundFieldList;
  }
  
  public void setInboundFieldList(ArrayList fieldList)
  {
    inboundFieldList = fieldList;
  }

  /**
   * @return the outboundFieldList
   */
  public ArrayList getOutboundFieldList() {
    return outboundFieldList;
  }

  /**
   * @param outboundFieldList the outboundFieldList to set
   */
  public void setOutboundFieldList(ArrayList outboundFieldList) {
    this.outboundFieldList = outboundFieldList;
  }

  public boolean isValidateData() {
	return validateData;
  }

  public void setValidateData(boolean validateData) {
	this.validateData = validateData;
  }

  public void setValidateData(OutboundCondition condition)
  {
    // Copies six validation flags from the condition; stopTranslatingOnError is left as it was.
    validateData = condition.isValidateData();
    elementValidateData = condition.isElementValidateData();
    segmentValidateData = condition.isSegmentValidateData();
    functionalGroupValidateData = condition.isFunctionalGroupValidateData();
    transactionSetValidateData = condition.isTransactionSetValidateData();
    suppresEDIExcessElements = condition.isSuppresEDIExcessElements();
  }
  
  /**
   * @return the stopTranslatingOnError
   */
  public boolean isStopTranslatingOnError()
  {
    return stopTranslatingOnError;
  }


  /**
   * @param inBool the stopTranslatingOnError to set
   */
  public void setStopTranslatingOnError(boolean inBool)
  {
    this.stopTranslatingOnError = inBool;
  }


  public void setTemplateHeader(Map<String, Object> templateHeader) {
    this.templateHeader = templateHeader;
  }


  public Map<String, Object> getTemplateHeader() {
    return templateHeader;
  }
  
  public Loop getBody()
  {
    return body;
  }

  public void setBody( Loop bod )
  {
    body = bod;
  }
  
  public void setFileHeaderLoop(Loop fileHeaderLoop) {
    this.fileHeaderLoop = fileHeaderLoop;
  }


  public Loop getFileHeaderLoop() {
    return fileHeaderLoop;
  }


  public void setFileFooterLoop(Loop fileFooterLoop) {
    this.fileFooterLoop = fileFooterLoop;
  }


  public Loop getFileFooterLoop() {
    return fileFooterLoop;
  }

  public String getTemplateAbsolutePath()
  {
    // Joins account root, template location and file name with the platform separator, e.g. root
    // /data/acct, location out and file po.xml give /data/acct/out/po.xml; an empty location
    // yields a doubled separator.
    StringBuffer sb = new StringBuffer(BridgeGateController.getInstance().getAccountRootDir());
    sb.append(File.separator).append(this.getTemplateLocation());
    sb.append(File.separator).append( this.getTemplateFileName() ); 
    return sb.toString();
  }
  
  public String getAbsolutePathNoBackSlashes()
  {
    StringBuffer sb = new StringBuffer(BridgeGateController.getInstance().getAccountRootDir());
    // Only the two separators added here are forced to '/'; the root text is appended unchanged.
    sb.append("/").append(this.getTemplateLocation());
    sb.append("/").append( this.getTemplateFileName() ); 
    return sb.toString();
  }
  
}
