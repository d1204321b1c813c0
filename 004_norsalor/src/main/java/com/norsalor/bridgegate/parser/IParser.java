/*
 * Declares what translator and workflow code need from any parser: setters that attach the
 * translator, translator info, workflow session, data handler, data type, inbound template and
 * work item ID, and parseRecord, which turns one raw record into a Relation. createOutRecord and
 * queueOutRecord take a finished relation, and getters expose the record number, header and
 * trailer relations and inbound encoding.
 */
package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.IDataHandler;
import com.norsalor.bridgegate.InboundTemplate;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.Translator;
import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.bridgegate.datatypes.IDataType;
import com.norsalor.bridgegate.workflow.WFSession;

import java.io.IOException;

public interface IParser 
{
  public Translator getTranslator();

  public void setTranslator(Translator translatorIn);

  public void setWfSession(WFSession wfSessionIn);

  public Relation parseRecord(Object aRecord, Relation relationIn, final String wfSvrName, final int currentWorkFlow) throws IOException, BridgeGateException;

  public void setDataHandlerThread(IDataHandler dhThreadIn);

  public void setDataType(IDataType dataTypeIn);
  
  public IDataType getDataType();

  public boolean isLargeTranslateOption();

  public void setWfItemId(String wfItemIdIn);

  public void setInTemplate(InboundTemplate inTemplateIn);

  public InboundTemplate getInTemplate();

  public void setTranslatorInfo(TranslatorInfo templateInfoIn);

  public WFSession getWfSession();
  
  public String getWfKey();

  public void createOutRecord(final Relation relationIn, WFSession wfSession, TranslatorInfo translatorInfo) throws BridgeGateException;

  public TranslatorInfo getTranslatorInfo();

  public int getRecordNumber();

  public void setRecordNumber(int recordNumberIn);

  public String getWfItemId();

  public void queueOutRecord(final Relation relationIn, WFSession wfSession, TranslatorInfo translatorInfo) throws BridgeGateParseException, BridgeGateException;

  public Relation getFileHeader();
  public Relation getFileTrailer();

  public String getInboundEncoding();
  
  /**
   * HL7Parser adds each record's length in characters after stripping a trailing group separator.
   */
  public long getByteCount();

  public String validateLastRelation(Relation relation) throws BridgeGateException;
}
