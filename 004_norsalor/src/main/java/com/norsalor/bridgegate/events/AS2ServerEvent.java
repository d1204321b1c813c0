package com.norsalor.bridgegate.events;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.norsalor.as2.message.AS2Message;
import com.norsalor.as2.message.AS2MessageMDN;
import com.norsalor.as2.message.Message;
import com.norsalor.as2.message.MessageMDN;
import com.norsalor.as2.util.IUpdateable;

import java.util.Date;
import java.util.HashMap;
import java.util.Optional;

/**
 * <ul> This class contains the information regarding a notification send by a BridgeGate to a GUI in order for an update
 * to be immediately recorded by the GUI and displayed to the user.
 * It's types are:
 * <li>public static final int SIGNED_DATA = 0x00000002;
 * <li>public static final int ENCRYPTED_DATA = 0x00000004;
 * <li>public static final int COMPRESSED_DATA = 0x00000008;
 * <li>public static final int VERIFIED_SIGNATURE = 0x00000010;
 * <li>public static final int DECRYPTED_DATA = 0x00000020;
 * <li>public static final int DECOMPRESSED_DATA = 0x00000040;
 * <li>public static final int UNABLE_TO_SIGN_DATA = 0x00000080;
 * <li>public static final int UNABLE_TO_ENCRYPT_DATA = 0x00000100;
 * <li>public static final int UNABLE_TO_COMPRESS_DATA = 0x00000200;
 * <li>public static final int UNABLE_TO_VERIFY_SIGNATURE = 0x00000400;
 * <li>public static final int UNABLE_TO_DECRYPT_DATA = 0x00000800;
 * <li>public static final int UNABLE_TO_DECOMPRESS_DATA = 0x00001000;
 * <li>public static final int AS2_MESSAGE_SEND_SUCCESS = 0x00002000;
 * <li>public static final int AS2_MESSAGE_SEND_FAIL = 0x00004000;
 * <li>public static final int AS2_MESSAGE_RECEIVE_SUCCESS = 0x00008000;
 * <li>public static final int AS2_MESSAGE_RECEIVE_FAIL = 0x00010000;
 * <li>public static final int INBOX_NOTIFICATION = 0x00020000;
 * <li>public static final int RESERVED2 = 0x00040000;
 * <li>public static final int CREATE_DYNAMIC_PDC = 0x00080000;
 * <li>public static final int DECRYPTION_NOT_REQUIRED = 0x00100000;
 * <li>public static final int DECOMPRESSION_NOT_REQUIRED = 0x00200000;
 * <li>public static final int VERIFY_SIGNATURE_NOT_REQUIRED = 0x00400000;
 * <li>public static final int ENCRYPTION_NOT_REQUIRED = 0x00800000;
 * <li>public static final int COMPRESSION_NOT_REQUIRED = 0x01000000;
 * <li>public static final int SIGNATURE_NOT_REQUIRED = 0x02000000;
 * <li>public static final int AS2_MDN_IS_REQUESTED = 0x04000000;
 * <li>public static final int AS2_NO_MDN_IS_REQUESTED = 0x08000000;
 * <li>public static final int AS2_UNABLE_TO_SEND_MDN = 0x10000000;
 * <li>public static final int AS2_MDN_SENT = 0x20000000;
 * <li>public static final int AS2_MDN_RECEIVED = 0x40000000;
 * <li>public static final int AS2_MDN_VERIFIED_SIGNATURE = 0x80000000;
 * <li>public static final int AS2_MISSING_PARTNERSHIP = 0x00000001;
 * <li>	public final static int AS2_STATS_UPDATE = 0x00040000;
 * </ul>
 *
 */
@JsonSerialize( using = AS2ServerEventSerializer.class )@JsonDeserialize( using = AS2ServerEventDeserializer.class )
@SuppressWarnings( value = {"unused", "WeakerAccess", "SameParameterValue", "JavaDoc"} )
public class AS2ServerEvent extends BridgeGateEvent implements IUpdateable
{


    // Type codes are single-bit values, so a type can be tested with a bitwise AND. Each name must
    // also be added to the two lookup maps below for toString and name lookups to resolve it.
    public final static int SIGNED_DATA = 0x00000002;
    public final static int ENCRYPTED_DATA = 0x00000004;
    public final static int COMPRESSED_DATA = 0x00000008;
    public final static int VERIFIED_SIGNATURE = 0x00000010;
    public final static int DECRYPTED_DATA = 0x00000020;
    public final static int DECOMPRESSED_DATA = 0x00000040;
    public final static int UNABLE_TO_SIGN_DATA = 0x00000080;
    public final static int UNABLE_TO_ENCRYPT_DATA = 0x00000100;
    public final static int UNABLE_TO_COMPRESS_DATA = 0x00000200;
    public final static int UNABLE_TO_VERIFY_SIGNATURE = 0x00000400;
    public final static int UNABLE_TO_DECRYPT_DATA = 0x00000800;
    public final static int UNABLE_TO_DECOMPRESS_DATA = 0x00001000;
    public final static int AS2_MESSAGE_SEND_SUCCESS = 0x00002000;
    public final static int AS2_MESSAGE_SEND_FAIL = 0x00004000;
    public final static int AS2_MESSAGE_RECEIVE_SUCCESS = 0x00008000;
    public final static int AS2_MESSAGE_RECEIVE_FAIL = 0x00010000;
    public final static int INBOX_NOTIFICATION = 0x00020000;
    // RESERVED2 and AS2_STATS_UPDATE share the bit 0x00040000, so the two cannot be told apart by
    // code. The maps below resolve 262144 to AS2_STATS_UPDATE only.
    public final static int RESERVED2 = 0x00040000;
    public final static int CREATE_DYNAMIC_PDC = 0x00080000;
    public final static int DECRYPTION_NOT_REQUIRED = 0x00100000;
    public final static int DECOMPRESSION_NOT_REQUIRED = 0x00200000;
    public final static int VERIFY_SIGNATURE_NOT_REQUIRED = 0x00400000;
    public final static int ENCRYPTION_NOT_REQUIRED = 0x00800000;
    public final static int COMPRESSION_NOT_REQUIRED = 0x01000000;
    public final static int SIGNATURE_NOT_REQUIRED = 0x02000000;
    public final static int AS2_MDN_IS_REQUESTED = 0x04000000;
    public final static int AS2_NO_MDN_IS_REQUESTED = 0x08000000;
    public final static int AS2_UNABLE_TO_SEND_MDN = 0x10000000;
    public final static int AS2_MDN_SENT = 0x20000000;
    public final static int AS2_MDN_RECEIVED = 0x40000000;
    // Bit 31 is the sign bit, so this constant is negative (-2147483648). The map keys below use
    // that negative decimal form.
    public final static int AS2_MDN_VERIFIED_SIGNATURE = 0x80000000;

    // Uses the lowest bit, which none of the other types use.
    public final static int AS2_MISSING_PARTNERSHIP = 0x00000001;
    public final static int AS2_STATS_UPDATE = 0x00040000;


    public AS2Message as2Message;
    public MessageMDN mdn;
    public String topic;

    /**
     * No args constructor
     */
    public AS2ServerEvent()
    {
    }


    /**
     * Creates an event with the given type, detail and timestamp
     *
     * @param type
     * @param detail
     * @param timestamp
     */
    public AS2ServerEvent( final int type, final String detail, final Date timestamp )
    {
        // Type, detail and timestamp are held by BridgeGateEvent.
        super( type, detail, timestamp );

    }


    /**
     * Sets the MessageMDN of this AS2 Event's transaction, storing a copy made for the event.
     *
     * @param mdn
     */
    public void setMdn( final MessageMDN mdn )
    {

        // A null mdn fails this test, so passing null leaves the previous MDN in place rather than
        // clearing it. The cast assumes every MessageMDN here is an AS2MessageMDN, otherwise a
        // ClassCastException is thrown.
        if ( mdn instanceof MessageMDN )
        {
            // Stores a copy made for the event rather than the caller's live object.
            this.mdn = ( ( AS2MessageMDN ) mdn ).cloneForEvent();
        }
    }


    /**
     * Gets the MDN of this AS2 Event's transaction.
     *
     * @return MessageMDN
     */
    public MessageMDN getMdn()
    {


        return this.mdn;
    }


    /**
     * Sets the AS2 Message for this event (in case of an AS2 event)
     *
     * @param message
     */
    public void setMessage( final Message message )
    {
        // A null message or a non-AS2 message is ignored and the previous value is kept.
        if ( message instanceof AS2Message )
        {
            this.as2Message = ( ( AS2Message ) message ).cloneForEvent();
        }
    }


    /**
     * Gets the AS2 Message
     *
     * @return an AS2Message object
     */
    public AS2Message getMessage()
    {


        return this.as2Message;
    }


    /**
     * Gets the details of this event as the HTML form of its AS2 message
     *
     * @return the HTML details, or an empty string if there are none
     */
    public String getDetails()
    {

        // Returns "" when no AS2 message is set, never null.
        return Optional.ofNullable( as2Message ).map( AS2Message::toHTMLString ).orElse( "" );
    }

    /**
     * Returns the type, type name, detail, timestamp and data map of this event
     *
     * @return String
     */
    @Override
    public String toString()
    {
        // Map keys are decimal strings of the type code, so "" + type must match them exactly. A
        // code missing from the map prints as "null".
        return this.type + "/" + typesByCode.get( "" + type ) + "-" + this.detail + "-" + this.timestamp + " | DATA: [" + this.dataMap.toString() + "]";
    }


    // Builds the sender and receiver AS2 ids of the message's partnership, if present
    public String getSenderReceiverID()
    {
        // Returns "" when there is no message or neither ID is set; otherwise the result starts
        // with a space, e.g. " SenderID A ReceiverID B".
        String rStr = "";
        if ( as2Message == null )
        {
            return "";
        }
        // getPartnership() is called without a null check, so a message with no partnership throws
        // NullPointerException here.
        if ( as2Message.getPartnership().getSenderID( "as2_id" ) != null )
        {
            rStr = rStr + " SenderID " + as2Message.getPartnership().getSenderID( "as2_id" );

        }
        if ( as2Message.getPartnership().getReceiverID( "as2_id" ) != null )
        {
            rStr = rStr + " ReceiverID " + as2Message.getPartnership().getReceiverID( "as2_id" );
        }
        return rStr;
    }

    // Shared static lookup tables kept out of JSON output. They are plain HashMaps, filled once in
    // the static block and meant to be read only afterward.
    @JsonIgnore public static HashMap<String, String> typesByCode = new HashMap<>();
    @JsonIgnore public static HashMap<String, Integer> typesByDescription = new HashMap<>();

    // Keys are the decimal form of each constant, e.g. 0x00002000 becomes "8192". RESERVED2 has no
    // entry of its own because its code belongs to AS2_STATS_UPDATE.
    static
    {
        typesByCode.put( "2", "SIGNED_DATA" );
        typesByCode.put( "4", "ENCRYPTED_DATA" );
        typesByCode.put( "8", "COMPRESSED_DATA" );
        typesByCode.put( "16", "VERIFIED_SIGNATURE" );
        typesByCode.put( "32", "DECRYPTED_DATA" );
        typesByCode.put( "64", "DECOMPRESSED_DATA" );
        typesByCode.put( "128", "UNABLE_TO_SIGN_DATA" );
        typesByCode.put( "256", "UNABLE_TO_ENCRYPT_DATA" );
        typesByCode.put( "512", "UNABLE_TO_COMPRESS_DATA" );
        typesByCode.put( "1024", "UNABLE_TO_VERIFY_SIGNATURE" );
        typesByCode.put( "2048", "UNABLE_TO_DECRYPT_DATA" );
        typesByCode.put( "4096", "UNABLE_TO_DECOMPRESS_DATA" );
        typesByCode.put( "8192", "AS2_MESSAGE_SEND_SUCCESS" );
        typesByCode.put( "16384", "AS2_MESSAGE_SEND_FAIL" );
        typesByCode.put( "32768", "AS2_MESSAGE_RECEIVE_SUCCESS" );
        typesByCode.put( "65536", "AS2_MESSAGE_RECEIVE_FAIL" );
        typesByCode.put( "524288", "CREATE_DYNAMIC_PDC" );
        typesByCode.put( "1048576", "DECRYPTION_NOT_REQUIRED" );
        typesByCode.put( "2097152", "DECOMPRESSION_NOT_REQUIRED" );
        typesByCode.put( "4194304", "VERIFY_SIGNATURE_NOT_REQUIRED" );
        typesByCode.put( "8388608", "ENCRYPTION_NOT_REQUIRED" );
        typesByCode.put( "16777216", "COMPRESSION_NOT_REQUIRED" );
        typesByCode.put( "33554432", "SIGNATURE_NOT_REQUIRED" );
        typesByCode.put( "67108864", "AS2_MDN_IS_REQUESTED" );
        typesByCode.put( "134217728", "AS2_NO_MDN_IS_REQUESTED" );
        typesByCode.put( "268435456", "AS2_UNABLE_TO_SEND_MDN" );
        typesByCode.put( "536870912", "AS2_MDN_SENT" );
        typesByCode.put( "1073741824", "AS2_MDN_RECEIVED" );
        typesByCode.put( "-2147483648", "AS2_MDN_VERIFIED_SIGNATURE" );
        typesByCode.put( "1", "AS2_MISSING_PARTNERSHIP" );

        typesByCode.put( "131072", "INBOX_NOTIFICATION" );
        typesByCode.put( "262144", "AS2_STATS_UPDATE" );

        typesByDescription.put( "SIGNED_DATA", SIGNED_DATA );
        typesByDescription.put( "ENCRYPTED_DATA", ENCRYPTED_DATA );
        typesByDescription.put( "COMPRESSED_DATA", COMPRESSED_DATA );
        typesByDescription.put( "VERIFIED_SIGNATURE", VERIFIED_SIGNATURE );
        typesByDescription.put( "DECRYPTED_DATA", DECRYPTED_DATA );
        typesByDescription.put( "DECOMPRESSED_DATA", DECOMPRESSED_DATA );
        typesByDescription.put( "UNABLE_TO_SIGN_DATA", UNABLE_TO_SIGN_DATA );
        typesByDescription.put( "UNABLE_TO_ENCRYPT_DATA", UNABLE_TO_ENCRYPT_DATA );
        typesByDescription.put( "UNABLE_TO_COMPRESS_DATA", UNABLE_TO_COMPRESS_DATA );
        typesByDescription.put( "UNABLE_TO_VERIFY_SIGNATURE", UNABLE_TO_VERIFY_SIGNATURE );
        typesByDescription.put( "UNABLE_TO_DECRYPT_DATA", UNABLE_TO_DECRYPT_DATA );
        typesByDescription.put( "UNABLE_TO_DECOMPRESS_DATA", UNABLE_TO_DECOMPRESS_DATA );
        typesByDescription.put( "AS2_MESSAGE_SEND_SUCCESS", AS2_MESSAGE_SEND_SUCCESS );
        typesByDescription.put( "AS2_MESSAGE_SEND_FAIL", AS2_MESSAGE_SEND_FAIL );
        typesByDescription.put( "AS2_MESSAGE_RECEIVE_SUCCESS", AS2_MESSAGE_RECEIVE_SUCCESS );
        typesByDescription.put( "AS2_MESSAGE_RECEIVE_FAIL", AS2_MESSAGE_RECEIVE_FAIL );
        typesByDescription.put( "CREATE_DYNAMIC_PDC", CREATE_DYNAMIC_PDC );
        typesByDescription.put( "DECRYPTION_NOT_REQUIRED", DECRYPTION_NOT_REQUIRED );
        typesByDescription.put( "DECOMPRESSION_NOT_REQUIRED", DECOMPRESSION_NOT_REQUIRED );
        typesByDescription.put( "VERIFY_SIGNATURE_NOT_REQUIRED", VERIFY_SIGNATURE_NOT_REQUIRED );
        typesByDescription.put( "ENCRYPTION_NOT_REQUIRED", ENCRYPTION_NOT_REQUIRED );
        typesByDescription.put( "COMPRESSION_NOT_REQUIRED", COMPRESSION_NOT_REQUIRED );
        typesByDescription.put( "SIGNATURE_NOT_REQUIRED", SIGNATURE_NOT_REQUIRED );
        typesByDescription.put( "AS2_MDN_IS_REQUESTED", AS2_MDN_IS_REQUESTED );
        typesByDescription.put( "AS2_NO_MDN_IS_REQUESTED", AS2_NO_MDN_IS_REQUESTED );
        typesByDescription.put( "AS2_UNABLE_TO_SEND_MDN", AS2_UNABLE_TO_SEND_MDN );
        typesByDescription.put( "AS2_MDN_SENT", AS2_MDN_SENT );
        typesByDescription.put( "AS2_MDN_RECEIVED", AS2_MDN_RECEIVED );
        typesByDescription.put( "AS2_MDN_VERIFIED_SIGNATURE", AS2_MDN_VERIFIED_SIGNATURE );
        typesByDescription.put( "AS2_MISSING_PARTNERSHIP", AS2_MISSING_PARTNERSHIP );

        typesByDescription.put( "INBOX_NOTIFICATION", INBOX_NOTIFICATION );
        typesByDescription.put( "AS2_STATS_UPDATE", AS2_STATS_UPDATE );
    }

    public String getTopic()
    {
        return topic;
    }

    public void setTopic( String topic )
    {
        this.topic = topic;
    }
}
