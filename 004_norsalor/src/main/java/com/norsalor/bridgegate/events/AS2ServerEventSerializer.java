/*
 * Writes an AS2ServerEvent as one JSON object holding type, detail, timestamp, data and a nested
 * dataMap object, in the form AS2ServerEventDeserializer reads back. The event must have a
 * timestamp, since getTime() is called on it.
 */
package com.norsalor.bridgegate.events;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

public class AS2ServerEventSerializer extends StdSerializer<AS2ServerEvent>
{


    public AS2ServerEventSerializer()
    {
        this( null );
    }

    public AS2ServerEventSerializer( Class<AS2ServerEvent> t )
    {
        super( t );
    }


    @Override public void serialize( AS2ServerEvent value, JsonGenerator jsonGen, SerializerProvider provider ) throws IOException, JsonProcessingException
    {

        jsonGen.writeStartObject();
        jsonGen.writeNumberField( "type", value.type );
        jsonGen.writeStringField( "detail", value.detail );
        // The timestamp is written as epoch milliseconds, not as a date string.
        jsonGen.writeNumberField( "timestamp", value.timestamp.getTime() );
        jsonGen.writeObjectField( "data", value.data );
        jsonGen.writeObjectFieldStart( "dataMap" );
        // String entries are written directly as JSON strings, and every other value goes to the
        // serializer Jackson selects for its type.
        for ( Map.Entry<String, Serializable> entry : value.dataMap.entrySet() )
        {
            if ( entry.getValue() instanceof String )
            {
                jsonGen.writeStringField( entry.getKey(), (String) entry.getValue() );
            }
            else
            {
                jsonGen.writeObjectField( entry.getKey(), entry.getValue() );
            }
        }
        // closes the dataMap object, then the event object
        jsonGen.writeEndObject();
        jsonGen.writeEndObject();

    }
}
