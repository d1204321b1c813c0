package com.norsalor.bridgegate.workflow;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.UniqueMessageList;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.messages.GenericMessageList;
import com.norsalor.bridgegate.messages.MessageList;
import com.norsalor.util.CollectionUtil;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This is a serializable class that has all the status information of the current WFItem<BR>
 */
public class StatusContainer implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * Status messages of the current wfItem. Keep private!
     */
    private MessageList statusMessages = new GenericMessageList();

    /**
     * Receives the runtime status messages.
     */
    private HashMap runtimeStatusMessage = new HashMap();

    /**
     * Translation errors of the current WFItem. Keep private!
     */
    private UniqueMessageList translationErrors = new UniqueMessageList();

    // processing errors - very variable structure
    /**
     * Keep private!
     */
    private MessageList processingErrors = new GenericMessageList();
    /**
     * Keep private!
     */
    private UniqueMessageList validationErrors = new UniqueMessageList();

    /**
     * Keep private!
     */
    private UniqueMessageList communicationErrors = new UniqueMessageList();

    private TradingPartnerInfo tradingPartnerInfo = null;

    /**
     * Variables for the wfItem.
     */
    private Map wfItemVariables = new MapMaker().concurrencyLevel(2).makeMap();

    /**
     * Session Variables for the wfItem.
     */
    private Map<String, String> sessionVarMap = Collections.synchronizedMap(Maps.<String, String> newLinkedHashMap());

    /** The wf item id. */
    private String itemId = "";

    /** The wf item name. */
    private String wfItemName = "";

    public static final int MAX_STATUS_MESSAGE = 300;

    /** Set once a truncation marker was added; further status messages are ignored. */
    private boolean stopAddingStatusMessage = false;
    /**
     * These running character totals are what the limit in the add methods compares against
     * maxStatusContainerLength. Every change to statusMessages or processingErrors has to update
     * them as well.
     */
    private AtomicLong statusMessagesLength = new AtomicLong(0L);
    private AtomicLong processingErrorsLength = new AtomicLong(0L);

    /** Set once a truncation marker was added; further processing errors are ignored. */
    private boolean stopAddingProcessingError = false;

    /**
     * Status count for SQL Log Entry.
     */
    private int sqlLogStatusMessageCntr = 0;

    /** Reported */
    private boolean reported = false;

    public StatusContainer(String id, String name)
    {
        this.itemId = id;
        this.wfItemName = name;
    }

    public String getItemId()
    {
        return itemId;
    }

    /**
     * Copy constructor.
     * 
     * @param other
     */
    protected StatusContainer(StatusContainer other)
    {
        // The length counters of this new object start at 0 and are rebuilt from the copied lists
        // in the loops below. The stop flags, reported and sqlLogStatusMessageCntr are not copied,
        // so they keep their field defaults.
        itemId = other.itemId;
        wfItemName = other.wfItemName;
        tradingPartnerInfo = other.tradingPartnerInfo;
        statusMessages = other.statusMessages.copy();
        processingErrors = other.processingErrors.copy();

        translationErrors = other.translationErrors.copy();

        validationErrors = (UniqueMessageList) other.validationErrors.clone();
        communicationErrors = (UniqueMessageList) other.communicationErrors.clone();

        wfItemVariables = CollectionUtil.copyMap(other.wfItemVariables);

        // don't need deep copy here, session vars are immutable Strings
        sessionVarMap = Collections.synchronizedMap(Maps.newLinkedHashMap(other.sessionVarMap));

        runtimeStatusMessage = (HashMap) other.runtimeStatusMessage.clone();

        // keep transient status up to date
        for (String st : statusMessages)
        {
            statusMessagesLength.addAndGet(st.length());
        }

        for (String st : processingErrors)
        {
            processingErrorsLength.addAndGet(st.length());
        }

    }

    public StatusContainer copy()
    {

        return new StatusContainer(this);
    }

    @Override
    public Object clone()
    {
        return new StatusContainer(this);
    }

    /**
     * Same as {@link #getWfItemName()}
     * 
     * @return the wfItemName
     */
    @Deprecated
    public String getWorkflowName()
    {
        return getWfItemName();
    }

    public String getWfItemName()
    {
        return wfItemName;
    }

    public void addCommunicationError(final Object be)
    {
        communicationErrors.putMessage(getErrorString(be));
    }

    public void addTranslationError(final Object be)
    {

        translationErrors.putMessage(getErrorString(be));

    }

    // needed to save message to save the message and the value
    public void addCompoundTransError(final Object be, final String values)
    {
        translationErrors.putMessage(getErrorString(be.toString()), values);
    }

    /**
     * Adds a status message unless the length limit is reached or adding was stopped.
     * 
     * @param values
     *            the message
     */
    public void addStatusMessage(final String values)
    {
        try
        {
            // The limit is checked before the message is added, so the stored length can exceed
            // maxStatusContainerLength by up to one message. For example, with a limit of 1000 and
            // 990 stored, a 500-character message is still accepted and the total becomes 1490.
            if (values != null && statusMessagesLength.get() < BridgeGateController.maxStatusContainerLength
                    && !stopAddingStatusMessage)
            {
                // A message that carries the encoded WAS_TRUNCATED key is itself stored, but it
                // sets the stop flag, so every later status message is dropped until
                // setStopAddingStatusMessage(false) is called.
                if (values.contains(LocalizedText.encodeKey("WAS_TRUNCATED")))
                {
                    stopAddingStatusMessage = true;
                }

                statusMessages.addMessage(values == null ? "" : values);
                statusMessagesLength.addAndGet(values.length());
            }
        }
        catch (Exception ex)
        {
            Log.debug(getClass(), "addStatusMessage() error: ", ex);
        }

    }

    public void addStatusMessages(Iterable<String> messages)
    {
        if (messages != null)
        {
            for (String message : messages)
            {
                addStatusMessage(message);
            }
        }
    }

    public void addProcessingError(final Object be)
    {

        try
        {
            if (be != null)
            {
                String message = getErrorString(be);

                // getErrorString returns "" for objects that are not exceptions or strings, and
                // may return null for an exception without a message. A null message is skipped
                // here, while "" is stored and adds 0 to the running length.
                if (message != null && processingErrorsLength.get() < BridgeGateController.maxStatusContainerLength
                        && !stopAddingProcessingError)
                {
                    // This mirrors addStatusMessage. A WAS_TRUNCATED marker is stored, and then
                    // the processing error list stops accepting entries.
                    if (message.contains(LocalizedText.encodeKey("WAS_TRUNCATED")))
                    {
                        stopAddingProcessingError = true;
                    }
                    processingErrors.addMessage(message == null ? "" : message);
                    processingErrorsLength.addAndGet(message.length());
                }
            }

        }
        catch (Exception ex)
        {
            Log.debug(getClass(), "addProcessingError() error: ", ex);
        }
    }

    public void addProcessingErrors(Iterable<String> messages)
    {
        if (messages != null)
        {
            for (String message : messages)
            {
                addProcessingError(message);
            }
        }
    }

    // needed to save message to save the message and the value
    public void addCompoundValidError(final Object be, final String values)
    {
        validationErrors.putMessage(getErrorString(be.toString()), values);
    }

    public void addValidationError(final Object be)
    {
        validationErrors.putMessage(getErrorString(be));

    }

    /**
     * This returns "" for null and for any type other than Exception or String. For an exception
     * it returns getMessage(), which may be null.
     */
    public String getErrorString(final Object obj)
    {

        String retString = "";
        if (obj instanceof BridgeGateException)
        {
            BridgeGateException be = (BridgeGateException) obj;

            retString = be.getMessage();

        }
        else if (obj instanceof Exception)
        {
            Exception be = (Exception) obj;
            retString = be.getMessage();
        }
        else if (obj instanceof String)
        {
            retString = (String) obj;
        }

        return retString;

    }

    @SuppressWarnings("unchecked")
    public ArrayList getCommunicationError()
    {

        return (communicationErrors.getStatusMessages());

    }

    @SuppressWarnings("unchecked")
    public ArrayList getCommunicationErrorEncoded()
    {

        return (communicationErrors.getStatusMessagesEncoded());
    }

    public ArrayList getTranslationError()
    {

        return translationErrors.getStatusMessages();

    }

    public int getTranslationErrorCount()
    {

        return translationErrors.size();
    }

    public ArrayList getTranslationErrorEncoded()
    {

        return translationErrors.getStatusMessagesEncoded();

    }

    /**
     * Retrieve the content of the given message list.
     * <p>
     * Preferred is to use {@link #getStatusMessagesIterable()} instead of this method. Also keep in mind that this method might cause an additional heap-alloc for the list.
     * 
     * @return List of messages, at least with a dummy entry if messages list was empty
     */
    @Deprecated
    private ArrayList<String> getMessages(MessageList source, Option<String> defaultValue)
    {
        ArrayList<String> sList = new ArrayList<String>();
        if (source.isEmpty())
        {

            for (String value : defaultValue)
            {
                sList.add(value);
            }

        }
        else
        {
            CollectionUtil.addAll(sList, source);
        }

        return sList;
    }

    public Iterable<String> getStatusMessagesIterable()
    {
        if (statusMessages.isEmpty())
            return ImmutableList.of(LocalizedText.encodeKey("MSG_NO_STATUS_MESSAGES"));
        else
            return statusMessages;
    }

    /**
     * Set the runtime status message mapped by a key. If re-set, old value will be overwritten.
     * 
     * 
     * @param key
     *            String key to be used to identify the status which is to be stored.
     * @param s
     *            String The status to be stored.
     */
    public void setRuntimeStatusMessage(String key, String s)
    {
        runtimeStatusMessage.put(key, s);
    }

    /**
     * Retrieve the runtime status message by the key.
     * 
     * @param key
     *            String to retrieve the runtime status message mapped by the key.
     * 
     * @return String. The runtime status message.
     */
    public String getRuntimeStatusMessage(String key)
    {
        String value = (String) runtimeStatusMessage.get(key);
        if (value == null)
            return "";
        else
            return value;
    }

    /**
     * 
     * Returns an ArrayList of the status messages followed by the runtime status messages.
     * 
     * @return ArrayList => Status Messages.
     */

    @SuppressWarnings("unchecked")
    @Deprecated
    public ArrayList getStatusMessages()
    {
        // This builds a fresh list rather than returning statusMessages, so callers can iterate
        // while runtime messages keep changing. Runtime entries come after the static ones, in
        // HashMap key order, which is unspecified.
        if (runtimeStatusMessage != null && runtimeStatusMessage.size() > 0)
        {
            // try creating new list for runtime output to avoid concurrent modifications
            ArrayList l = new ArrayList();

            // copy all static messages into new list
            CollectionUtil.addAll(l, statusMessages);

            // now add all runtime output messages
            Iterator itr = runtimeStatusMessage.keySet().iterator();
            while (itr.hasNext())
            {
                String key = (String) itr.next();
                // don't add <Queue> or <Send> progress messages here
                // DATASTREAM_CALLEDWORKFLOW messages shouldnt be displayed repeatedly either
                if (!"PERCENT".equals(key) && !"SENDING".equals(key) && !"DATASTREAM_CALLEDWORKFLOW".equals(key))
                {
                    l.add(runtimeStatusMessage.get(key));
                }
            }

            return l;
        }

        // When no runtime messages are set, an empty status list gives a one-element list holding
        // the encoded MSG_NO_STATUS_MESSAGES key, never an empty list.
        return getMessages(statusMessages, Some.of(LocalizedText.encodeKey("MSG_NO_STATUS_MESSAGES")));
    }

    public String getStatusMessageLatest()
    {
        return statusMessages.getLastMessage();
    }

    public boolean getConditionResultFromStatus()
    {
        // iterate thru statusMessages and see if CONDITION_MSG result is good
        for (String msg : getStatusMessagesIterable())
        {

            // only keep true conditions - basically need this becuz there could be
            // some messages for conditions in pool and we need to use correct condition
            if (msg.contains("COND_RET_TRUE_FOR_") && msg.trim().endsWith("TRUE"))
            {
                return true;
            }
        }

        return false;
    }

    public int getStatusMessageCount()
    {
        return statusMessages.size();
    }

    public boolean hasStatusMessages()
    {
        return !statusMessages.isEmpty();
    }

    /**
     * Return status messages
     * <p>
     * Returned iterable should not be stored, because it might be modified if {@link #setStatusMessages(Iterable)} is called
     * 
     * @return An iterable of encoded status messages
     */
    public Iterable<String> getStatusMessagesEncodedIterable()
    {
        if (statusMessages.isEmpty())

            return ImmutableList.of(LocalizedText.encodeKey("MSG_NO_STATUS_MESSAGES"));
        else
            return statusMessages;
    }

    /**
     * Retrieve the encoded status messages as array list.
     * <p>
     * Preferred is to use {@link #getStatusMessagesEncodedIterable()} instead of this method. Also keep in mind that this method might cause an additional heap-alloc for the list.
     * 
     * @return List of messages, at least with a dummy entry if messages list was empty
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    public ArrayList getStatusMessagesEncoded()
    {
        return getMessages(statusMessages, Some.of(LocalizedText.encodeKey("MSG_NO_STATUS_MESSAGES")));
    }

    /**
     * Return processing error messages.
     * <p>
     * Returned iterable should not be stored, because it might be modified if {@link #setErrorMessages(Iterable)} is called
     * 
     * @return An iterable of encoded processing error messages.
     */
    public Iterable<String> getProcessingErrorsEncodedIterable()
    {
        return processingErrors;
    }

    /**
     * Returned array list might cause memory allocation
     * 
     * @see #getProcessingErrorsEncodedIterable()
     * @return List with processing errors
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    public ArrayList getProcessingErrorEncoded()
    {
        return CollectionUtil.arrayListOf(processingErrors);
    }

    public Iterable<String> getProcessingErrorsIterable()
    {
        return processingErrors;
    }

    public int getProcessingErrorCount()
    {

        return processingErrors.size();
    }

    /**
     * Returned array list might cause memory allocation
     * 
     * @see #getProcessingErrorsIterable()
     * @return List with processing errors
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    public ArrayList getProcessingError()
    {

        return CollectionUtil.arrayListOf(processingErrors);
    }

    public boolean hasProcessingErrors()
    {
        return !processingErrors.isEmpty();
    }

    @SuppressWarnings("unchecked")
    public ArrayList getValidationErrors()
    {

        return (validationErrors.getStatusMessages());

    }

    @SuppressWarnings("unchecked")
    public ArrayList getValidationErrorsEncoded()
    {

        return (validationErrors.getStatusMessagesEncoded());

    }

    /**
     * This method will merge the hashmap key/occurance combination to create
     * an ArrayList, and send it back for storing in the status container
     * 
     * @param map
     *            - HashMap
     */
    public ArrayList getMessageListWithOccurrances(HashMap map, HashMap valueMap)
    {
        ArrayList arrayList = new ArrayList();

        Iterator itr = map.keySet().iterator();

        while (itr.hasNext())
        {
            String keyString = (String) itr.next();

            String count = (String) map.get(keyString);

            String msgStr = keyString;

            // The count values in map must be Strings, and none may be null, or this line throws.
            // For example, key "E1" with count "3" becomes "E1 (3 <OCCURRENCES key>)", and a
            // matching value then adds the VALUE_ key followed by "(value)".
            if (!count.equals("1"))
                msgStr = msgStr + " (" + count + " " + LocalizedText.encodeKey("OCCURRENCES") + ")";

            if (valueMap != null)
            {
                String values = (String) valueMap.get(keyString);

                if (values != null)
                    msgStr = msgStr + LocalizedText.encodeKey("VALUE_") + "(" + values + ")";
            }
            arrayList.add(msgStr);

        }

        return arrayList;
    }

    /**
     * This method will merge the hashmap key/occurance combination to create
     * an ArrayList of the values
     * 
     * @param map
     *            - HashMap
     */
    public ArrayList getKeysFromHm(HashMap map, HashMap valueMap)
    {
        ArrayList arrayList = new ArrayList();

        Iterator itr = map.keySet().iterator();

        while (itr.hasNext())
        {
            String keyString = (String) itr.next();

            String count = (String) map.get(keyString);

            arrayList.add(keyString);

            if (valueMap != null)
            {

                String values = (String) valueMap.get(keyString);

                // This method changes the valueMap passed in by adding keyString plus
                // %OCCURRANCES% and keyString plus %VALUE% entries. The count check runs only when
                // valueMap is non-null, so a null count in map throws only in that case.
                if (!count.equals("1"))
                    valueMap.put(keyString + "%OCCURRANCES%", "(" + count + " occurrences )");

                if (values != null)
                    valueMap.put(keyString + "%VALUE%", values);
            }

        }

        return arrayList;
    }

    @SuppressWarnings("unchecked")
    public void setCommunicationErrorsEncoded(final ArrayList list)
    {
        communicationErrors.setMessageEncodedFromArrayList(list);
    }

    @SuppressWarnings("unchecked")
    public void setValidationErrorsEncoded(final ArrayList list)
    {
        validationErrors.setMessageEncodedFromArrayList(list);
    }

    @SuppressWarnings("unchecked")
    public void setTranslationErrorsEncoded(final ArrayList list)
    {
        translationErrors.setMessageEncodedFromArrayList(list);
    }

    /**
     * The list is replaced and processingErrorsLength is reset with it.
     * stopAddingProcessingError keeps its old value.
     */
    public void resetProcessingErrorsErrorsEncoded()
    {
        processingErrors = new GenericMessageList();
        processingErrorsLength.set(0L);
    }

    /**
     * Get Status from WorkflowItem Variable.
     * 
     */

    public String getStatusFromWfItemVariable()
    {
        if (getWfItemVariable("STATUS") != null)
            return (String) getWfItemVariable("STATUS");
        return "";
    }

    /**
     * Get Condition Result from WorkflowItem Variable.
     * 
     */

    public String getConditionResultFromWfItemVariable()
    {
        if (getWfItemVariable("CONDITION_RESULT") != null)
            return (String) getWfItemVariable("CONDITION_RESULT");
        return "";
    }

    /**
     * Get the map of variables for Workflow Item.
     * 
     * @return Map
     */
    public Map getWfItemVariables()
    {
        return wfItemVariables;
    }

    /**
     * Get a particular Object from an entry in Wf Item Variables.
     * 
     * @return Object
     */
    public Object getWfItemVariable(String key)
    {
        Object retObject = null;

        if (wfItemVariables != null && wfItemVariables.size() != 0)
        {
            retObject = wfItemVariables.get(key);

            if (retObject == null)
                return null;
            else
                return retObject;
        }
        else
        {
            return null;
        }

    }

    @SuppressWarnings("unchecked")
    public void setWfItemVariables(Map map)
    {
        // The given map is stored without copying, so the caller and this container share it, and
        // any map type or null is accepted. A null map makes getWfItemVariable return null.
        wfItemVariables = map;
    }

    public Map<String, String> getSessionVarMap()
    {
        return sessionVarMap;
    }

    public void setSessionVarMap(Map map)
    {
        // Unlike setWfItemVariables, this copies the map into a new synchronized LinkedHashMap
        // that keeps insertion order. The raw Map is assumed to hold String keys and values.
        sessionVarMap = Collections.synchronizedMap(Maps.<String, String> newLinkedHashMap(map));
    }

    @Override
    public String toString()
    {

        String s = "StatusContainer\n\tID=" + itemId + "\n" + //
                "\tWFItemName=" + wfItemName + "\n" + //
                "\tSTATUS_MSGS=" + statusMessages + "\n" + //
                "\tTRANS_ERRS=" + translationErrors + "\n" + //
                "\tPROCSS_ERRS=" + processingErrors + "\n" + //
                "\tCOMM_ERRS=" + communicationErrors + "\n" + //
                "\tSESS_VARS=" + sessionVarMap + "\n" + //
                "\tVALIDATION_ERRS=" + validationErrors + "\n" + //
                "\tWFITEM_VARS=" + wfItemVariables + "\n";

        return s;

    }

    public void setGroup(String groupKey, String groupHdr)
    {

        translationErrors.setGroup(groupKey, groupHdr);

    }

    public void clearGroup()
    {
        translationErrors.clearGroup();
        validationErrors.clearGroup();
    }

    /**
     * Reset structures that keep messages.
     */
    public void clearMessages()
    {
        // The length counters are reset together with their lists so the limit applies to the new,
        // empty content. The stop flags are not reset, so a container that already hit a
        // truncation marker keeps dropping messages.
        statusMessages = new GenericMessageList();
        statusMessagesLength.set(0L);
        processingErrors = new GenericMessageList();
        processingErrorsLength.set(0L);
        translationErrors = new UniqueMessageList();
        validationErrors = new UniqueMessageList();
        communicationErrors = new UniqueMessageList();
    }

    /**
     * Reset structures that keep error messages
     */
    public void clearErrorMessages()
    {
        // The processing error length counter is reset together with its list, as in clearMessages.
        processingErrors = new GenericMessageList();
        processingErrorsLength.set(0L);
        translationErrors = new UniqueMessageList();
        validationErrors = new UniqueMessageList();
        communicationErrors = new UniqueMessageList();
    }

    /**
     * Receive the tradingPartnerInfo.
     * 
     * @return the tradingPartnerInfo
     */
    public TradingPartnerInfo getTradingPartnerInfo()
    {
        return tradingPartnerInfo;
    }

    /**
     * Set the tradingPartnerInfo.
     * 
     * @param tradingPartnerInfo
     *            the tradingPartnerInfo to set
     */
    public void setTradingPartnerInfo(TradingPartnerInfo tradingPartnerInfo)
    {
        this.tradingPartnerInfo = tradingPartnerInfo;
    }

    /**
     * This removes entries from processingErrors while iterating over it. Whether that is allowed
     * depends on the MessageList iterator.
     */
    public void removeErrorMsg(String startsWithVal)
    {
        for (String str : processingErrors)
        {
            if (str.startsWith(startsWithVal))
            {

                processingErrors.remove(str);
            }

        }
    }

    /**
     * Set the wfItemName.
     * 
     * @param name
     *            the wfItemName to set
     */
    public void setWfItemName(String name)
    {
        this.wfItemName = name;
    }

    /**
     * Set reported.
     * 
     * @param val
     */
    public void setReported(boolean val)
    {
        this.reported = val;
    }

    public boolean getReported()
    {
        return reported;
    }

    /**
     * Return status message count for SQL Log
     */
    public int getSqlLogStatusMessageCntr()
    {
        return sqlLogStatusMessageCntr;
    }

    /**
     * Set status message count for SQL Log.
     * 
     * @param counter
     */
    public void setSqlLogStatusMessageCntr(int counter)
    {
        sqlLogStatusMessageCntr = counter;
    }

    /**
     * Increment the status message count for SQL Log.
     */
    public void incrementSqlLogStatusMessageCntr()
    {
        sqlLogStatusMessageCntr++;
    }

    public boolean hasErrors()
    {
        boolean retVal = false;

        // getCommunicationError, getTranslationError and getValidationErrors are each called
        // twice, so any list built by getStatusMessages is built twice.
        if (getCommunicationError() != null && getCommunicationError().size() > 0)
        {
            retVal = true;
        }

        else if (getProcessingErrorCount() > 0)
        {
            retVal = true;
        }

        else if (getTranslationError() != null && getTranslationError().size() > 0)
        {
            retVal = true;
        }

        else if (getValidationErrors() != null && getValidationErrors().size() > 0)
        {
            retVal = true;
        }

        return retVal;
    }

    public boolean containsStatusMessage(String string)
    {
        return statusMessages.contains(string);
    }

    /**
     * Replace status messages
     */
    public void setStatusMessages(Iterable<String> messages)
    {
        // The list is cleared in place rather than replaced, so iterables returned earlier by
        // getStatusMessagesEncodedIterable see the new content. The stop flag is not reset, so if
        // it is set, the new messages are all dropped.
        statusMessages.clear();
        statusMessagesLength.set(0L);
        addStatusMessages(messages);
    }

    /**
     * Replace processing error messages
     */
    public void setErrorMessages(Iterable<String> messages)
    {
        // This clears in place like setStatusMessages. Iterables returned earlier by
        // getProcessingErrorsEncodedIterable see the change, and a set stop flag drops every new
        // message.
        processingErrors.clear();
        processingErrorsLength.set(0L);
        addProcessingErrors(messages);
    }

    public boolean isStopAddingStatusMessage()
    {
        return stopAddingStatusMessage;
    }

    public boolean isStopAddingProcessingError()
    {
        return stopAddingProcessingError;
    }

    public void setStopAddingStatusMessage(boolean _stopAddingStatusMessage)
    {
        stopAddingStatusMessage = _stopAddingStatusMessage;
    }

    public void setStopAddingProcessingError(boolean _stopAddingProcessingError)
    {
        stopAddingProcessingError = _stopAddingProcessingError;
    }

}
