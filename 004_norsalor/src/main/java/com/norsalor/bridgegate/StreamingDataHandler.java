/*
 * Base for data handlers that read their input as a stream. Subclasses supply processData and
 * getField, which looks up a field by path. Collecting and resetting do nothing here, and asking
 * for the next record always throws.
 */
package com.norsalor.bridgegate;

import com.google.common.collect.ImmutableList;
import com.norsalor.charset.CustomCharMapping;

import java.io.InputStream;
import java.util.Map;

public abstract class StreamingDataHandler extends DataHandlerBase {
    private static final long serialVersionUID = 1L;

    public StreamingDataHandler() {
        super();
    }

    public StreamingDataHandler(InputStream stream, String encoding, CustomCharMapping customMapping) {
        super(stream, encoding, customMapping);
    }
    
    @Override
    public abstract Relation processData(DataCollector dc, Relation rootRelation, String root, Map<String, ?> dsAttributeMap, InboundTemplate template, Translator translator) throws BridgeGateException;
    
    /**
     * Does nothing, since a stream is read in processData.
     */
    @Override
    public void collect() throws Exception {}
    
    public abstract String getField(ImmutableList<String> path);
    
    @Override
    public Object getNext(String first) {
        throw new UnsupportedOperationException("Next record is not supported on a streaming data type");
    }

    @Override
    public void reset() {
    }
}
