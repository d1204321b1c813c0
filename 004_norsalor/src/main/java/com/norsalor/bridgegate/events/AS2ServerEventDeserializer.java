/*
 * Reads a JSON object into an AS2ServerEvent, one field at a time, through the event's setters.
 * The field names match those written by AS2ServerEventSerializer. Each known field is read in its
 * own try block, so a value that cannot be read is logged at debug level and left unset, while the
 * remaining fields are still read. Field names not in the switch are passed over without any
 * action.
 */
package com.norsalor.bridgegate.events;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AS2ServerEventDeserializer extends StdDeserializer<AS2ServerEvent>
{


    public AS2ServerEventDeserializer()
    {
        this( null );
    }

    public AS2ServerEventDeserializer( Class<?> vc )
    {
        super( vc );
    }

    @Override public AS2ServerEvent deserialize( JsonParser jp, DeserializationContext ctxt ) throws IOException, JsonProcessingException
    {
        AS2ServerEvent e = new AS2ServerEvent();
        // Each pass lands on a field name, and the loop ends at the END_OBJECT token that closes
        // the event.
        while ( jp.nextToken() != JsonToken.END_OBJECT )
        {
            String fieldName = jp.getCurrentName();
            // Handle field here
            switch ( fieldName )
            {
                case "type":
                    try
                    {
                        // Moves from the field name onto its value before the value is read;
                        // without this step the name token itself would be parsed as the value.
                        jp.nextToken();
                        e.setType( jp.getIntValue() );
                    }
                    catch ( Exception ex )
                    {
                        Log.debug( this.getClass(), () -> " Error deserializing type. " + e );
                    }
                    break;
                case "detail":
                    try
                    {
                        jp.nextToken();
                        e.setDetail( jp.getText() );
                    }
                    catch ( Exception ex )
                    {
                        Log.debug( this.getClass(), () -> " Error deserializing detail. " + e );
                    }
                    break;
                case "timestamp":
                    try
                    {
                        jp.nextToken();
                        // The timestamp is read as epoch milliseconds, the same form the
                        // serializer writes with getTime(); for example, 1000 becomes one second
                        // after the epoch.
                        e.setTimestamp( new Date( jp.getLongValue() ) );
                    }
                    catch ( Exception exception )
                    {
                        Log.debug( this.getClass(), () -> " Error deserializing timestamp. " + e );
                    }
                    break;
                case "data":
                    try
                    {
                        jp.nextToken();
                        // If the embedded value is not Serializable, the cast throws, the catch
                        // below logs it, and data keeps its default.
                        e.setData( ( Serializable ) jp.getEmbeddedObject() );
                    }
                    catch ( Exception exception )
                    {
                        Log.debug( this.getClass(), () -> " Error deserializing data. " + e );
                    }
                    break;
                case "dataMap":
                    try
                    {
                        jp.nextToken();
                        // readValueAs consumes the whole nested object as a HashMap and merges it
                        // into the existing dataMap, so entries already present stay unless the
                        // JSON holds the same key.
                        e.getDataMap().putAll( ( Map ) jp.readValueAs( new TypeReference<HashMap<String, Object>>()
                        {
                        } ) );
                    }
                    catch ( Exception exception )
                    {
                        Log.debug( this.getClass(), () -> " Error deserializing dataMap. " + e );
                    }
                    break;
            }
        }
        // Any field absent from the JSON keeps the value set by the no-args constructor.
        return e;
    }
}
