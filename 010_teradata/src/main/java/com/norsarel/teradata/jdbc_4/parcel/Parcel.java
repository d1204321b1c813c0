/*
 * Defines the shared base for wire parcels: the numeric flavor codes, the alternate-header marker
 * bit, and reading and writing of the parcel header. A header is either the standard 4-byte form
 * (flavor, 16-bit length) or the alternate 8-byte form (flavor, reserved short, 32-bit length),
 * and the high bit of the flavor short tells them apart. For incoming data, initResponseParcel
 * decodes the header through readParcelHeader and keeps the stream for the subclass to read the
 * body. For outgoing data, a stream comes from createBuffer or setBuffer, and toStream writes the
 * header, which subclasses extend with a body. The length covers the whole parcel including the
 * header, so bodyLength subtracts the header size.
 */
package com.norsarel.teradata.jdbc_4.parcel;

import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.io.TDPacketStreamFactory;
import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.util.JDBCException;
import com.norsarel.teradata.jdbc_4.util.UnsignedConversions;

/**
 * Parcel is the base class for all parcels. It is responsible for setting up
 * the parcel header information and passing through requests to a subclass for
 * involved processing.
 */
public abstract class Parcel {

    /* Data Definitions */
    protected Log	      log;

    /**
     * Stream shared with subclasses: set by setBuffer, createBuffer or initResponseParcel, and
     * stays null until one of them runs, which makes parcelHeaderToStream write nothing.
     */
    protected TDPacketStream buffer;
    /**
     * Stream position captured just before the header is read in initResponseParcel, so it marks
     * where this parcel begins inside a larger stream.
     */
    protected int	      flavorPosition;

    /* Parcel Header */
    protected short	      flavor;
    /**
     * Total parcel length in bytes, header included; bodyLength relies on this.
     */
    protected int	      length;

    /** Default character set name is ASCII */
    public static final String DEFAULT_CHARSETNAME = "ASCII";
    /**
     * Starts as ASCII unless a constructor or initResponseParcel supplies another name.
     */
    public String	      charSetName	    = DEFAULT_CHARSETNAME;

    /**
     * Selects the 8-byte header layout for both writing and the length arithmetic in headerLength
     * and bodyLength.
     */
    protected boolean	      altHeader		    = false;

    /* Request Parcel Flavors */
    public final static short PCLREQUEST = 1;
    /**
     * Flavor codes are compared against values after trueFlavor strips the alternate bit; the
     * numbering has gaps (for example 70 is absent between 69 and 71), so codes cannot be treated
     * as a contiguous range.
     */
    public final static short PCLRUNSTARTUP = 2;
    public final static short PCLDATA = 3;
    public final static short PCLRESP = 4;
    public final static short PCLKEEPRESP = 5;
    public final static short PCLABORT = 6;
    public final static short PCLCANCEL = 7;
    public final static short PCLSUCCESS = 8;
    public final static short PCLFAILURE = 9;
    public final static short PCLRECORD = 10;
    public final static short PCLENDSTATEMENT = 11;
    public final static short PCLENDREQUEST = 12;
    public final static short PCLFMREQ = 13;
    public final static short PCLFMRUNSTARTUP = 14;
    public final static short PCLVALUE = 15;
    public final static short PCLNULLVALUE = 16;
    public final static short PCLOK = 17;
    public final static short PCLFIELD = 18;
    public final static short PCLNULLFIELD = 19;
    public final static short PCLTITLESTART = 20;
    public final static short PCLTITLEEND = 21;
    public final static short PCLFORMATSTART = 22;
    public final static short PCLFORMATEND = 23;
    public final static short PCLSIZESTART = 24;
    public final static short PCLSIZEEND = 25;
    public final static short PCLSIZE = 26;
    public final static short PCLRECSTART = 27;
    public final static short PCLRECEND = 28;
    public final static short PCLPROMPT = 29;
    public final static short PCLENDPROMPT = 30;
    public final static short PCLREWIND = 31;
    public final static short PCLNOP = 32;
    public final static short PCLWITH = 33;
    public final static short PCLPOSITION = 34;
    public final static short PCLENDWITH = 35;
    public final static short PCLLOGON = 36;
    public final static short PCLLOGOFF = 37;
    public final static short PCLRUN = 38;
    public final static short PCLRUNRESP = 39;
    public final static short PCLUCABORT = 40;
    public final static short PCLHOSTSTART = 41;
    public final static short PCLCONFIG = 42;
    public final static short PCLCONFIGRESP = 43;
    public final static short PCLSTATUS = 44;
    public final static short PCLIFPSWITCH = 45;
    public final static short PCLPOSSTART = 46;
    public final static short PCLPOSEND = 47;
    public final static short PCLBULKRESP = 48;
    public final static short PCLERROR = 49;
    public final static short PCLDATE = 50;
    public final static short PCLROW = 51;
    public final static short PCLHUTCREDBS = 52;
    public final static short PCLHUTDBLK = 53;
    public final static short PCLHUTDELTBL = 54;
    public final static short PCLHUTINSROW = 55;
    public final static short PCLHUTRBLK = 56;
    public final static short PCLHUTSNDBLK = 57;
    public final static short PCLENDACCLOG = 58;
    public final static short PCLHUTRELDBCLK = 59;
    public final static short PCLHUTNOP = 60;
    public final static short PCLHUTBLD = 61;
    public final static short PCLHUTBLDRSP = 62;
    public final static short PCLHUTGETDDT = 63;
    public final static short PCLHUTGETDDTRSP = 64;
    public final static short PCLHUTIDx = 65;
    public final static short PCLHUTIDxRsp = 66;
    public final static short PCLFIELDSTATUS = 67;
    public final static short PCLINDICDATA = 68;
    public final static short PCLINDICREQ = 69;
    public final static short PCLDATAINFO = 71;
    public final static short PCLIVRUNSTARTUP = 72;
    public final static short PCLOPTIONS = 85;
    public final static short PCLPREPINFO = 86;
    public final static short PCLCONNECT = 88;
    public final static short PCLLSN = 89;
    public final static short PCLCOMMIT = 90;
    public final static short PCLASSIGN = 100;
    public final static short PCLASSIGNRSP = 101;
    public final static short PCLMLOADCTRL = 102;
    public final static short PCLMLOADREC = 104;
    public final static short PCLERRORCNT = 105;
    public final static short PCLSESSINFO = 106;
    public final static short PCLSESSINFORESP = 107;
    public final static short PCLSESSOPT = 114;
    public final static short PCLVOTEREQUEST = 115;
    public final static short PCLVOTETERM = 116;
    public final static short PCLCMMT2PC = 117;
    public final static short PCLABRT2PC = 118;
    public final static short PCLFORGET = 119;
    public final static short PCLCURSORHOST = 120;
    public final static short PCLCURSORDBC = 121;
    public final static short PCLFLAGGER = 122;
    public final static short PCLPREPINFOX = 125;
    public final static short PCLMULTITSR = 128;
    public final static short PCLSPOPTIONS = 129;
    public final static short PCLSSOAUTHREQ = 130;
    public final static short PCLSSOAUTHRESP = 131;
    public final static short PCLSSOREQ = 132;
    public final static short PCLSSODOMAIN = 133;
    public final static short PCLSSORESP = 134;
    public final static short PCLSSOAUTHINFO = 135;
    public final static short PCLUSERNAMEREQ = 136;
    public final static short PCLUSERNAMERESP = 137;
    public final static short PCLMULTIPARTDATA = 140;
    public final static short PCLENDMULTIPARTDATA = 141;
    public final static short PCLMULTIPARTINDICDATA = 142;
    public final static short PCLENDMULTIPARTINDICDATA = 143;
    public final static short PCLMULTIPARTRECORD = 144;
    public final static short PCLENDMULTIPARTRECORD = 145;
    public final static short PCLDATAINFOX = 146;
    public final static short PCLMUTIPARTRUNSTARTUP = 147;
    public final static short PCLMULTIPARTREQ = 148;
    public final static short PCLELICITDATAMAILBOX = 149;
    public final static short PCLELICITDATA = 150;
    public final static short PCLELICITFILE = 151;
    public final static short PCLELICITDATARECEIVED = 152;
    public final static short PCLBIGRESP = 153;
    public final static short PCLBIGKEEPRESP = 154;
    public final static short PCLHUTLOB = 155;
    public final static short PCLHUTLOBRSP = 156;
    public final static short PCLSETPOSITION = 157;
    public final static short PCLROWPOSITION = 158;
    public final static short PCLOFFSETPOSITION = 159;
    public final static short PCLERRORINFO = 164;
    public final static short PCLGTWCONFIG = 165;
    public final static short PCLCLIENTCONFIG = 166;
    public final static short PCLAUTHMECH = 167;
    public final static short PCLSTATEMENTINFO = 169;
    public final static short PCLSTATEMENTINFOEND = 170;

    /* Sub parcel flavor for PCLGTWCONFIG */
    public final static short PCLCONFIGSSO = 1;
    /**
     * These sub-flavor values reuse numbers that also appear as main flavors (1 and 2), so they
     * only mean something within a PCLGTWCONFIG context.
     */
    public final static short PCLCONFIGTDGSS = 2;

    /* SSO indicator */
    public final static short PCLGTWEXTNONE = 0;
    public final static short PCLGTWEXTSELFDEF = 1;

    /* SSO mode values */
    public final static short PCLGTWCONFIGSSO_SSO_ON = 1;
    /**
     * Mode values 1 to 3 reuse small numbers as well, so they must be read in their SSO context
     * only.
     */
    public final static short PCLGTWCONFIGSSO_SSO_OFF = 2;
    public final static short PCLGTWCONFIGSSO_SSO_ONLY = 3;

    /*
     * To convert to Alternate Parcel Header Flavor, bitwise OR the flavor
     * with ALTINDICATOR
     */

    /* Alternate Parcel Header Flavor information */
    private final static short ALTINDICATOR = -32768;

    /* Alternate parcel Header Flavors */
    public final static short PCLALTREQ = PCLREQUEST	    | Parcel.ALTINDICATOR;
    /**
     * Each alternate constant is the base flavor with the sign bit of the short set; for example
     * PCLREQUEST 1 OR -32768 gives -32767, which is 0x8001 as an unsigned 16-bit value, and
     * trueFlavor maps it back to 1.
     */
    public final static short PCLALTRUNSTARTUP = PCLRUNSTARTUP | Parcel.ALTINDICATOR;
    public final static short PCLALTDATA = PCLDATA	    | Parcel.ALTINDICATOR;
    public final static short PCLALTCANCEL = PCLCANCEL	    | Parcel.ALTINDICATOR;
    public final static short PCLALTFMREQ = PCLFMREQ	    | Parcel.ALTINDICATOR;
    public final static short PCLALTFMRUNSTARTUP = PCLFMRUNSTARTUP
    | Parcel.ALTINDICATOR;
    public final static short PCLALTINDICDATA = PCLINDICDATA | Parcel.ALTINDICATOR;
    public final static short PCLALTINDICREQ = PCLINDICREQ   | Parcel.ALTINDICATOR;
    public final static short PCLALTDATAINFO = PCLDATAINFO   | Parcel.ALTINDICATOR;
    public final static short PCLALTOPTIONS = PCLOPTIONS    | Parcel.ALTINDICATOR;
    public final static short PCLALTCURSORHOST = PCLCURSORHOST
    | Parcel.ALTINDICATOR;
    public final static short PCLALTMULTITSR = PCLMULTITSR   | Parcel.ALTINDICATOR;
    public final static short PCLALTSPOPTIONS = PCLSPOPTIONS | Parcel.ALTINDICATOR;
    public final static short PCLALTBIGRESP = PCLBIGRESP	    | Parcel.ALTINDICATOR;
    public final static short PCLALTBIGKEEPRESP = PCLBIGKEEPRESP
    | Parcel.ALTINDICATOR;

    /* Response Parcel Flavors */
    public final static short PCLALTRESP = PCLRESP	    | Parcel.ALTINDICATOR;
    public final static short PCLALTKEEPRESP = PCLKEEPRESP	    | Parcel.ALTINDICATOR;

    /* Multi-Part Response Flavors */
    public final static short PCLALTMULTIPARTDATA = PCLMULTIPARTDATA
    | Parcel.ALTINDICATOR;
    public final static short PCLALTENDMULTIPARTDATA = PCLENDMULTIPARTDATA
    | Parcel.ALTINDICATOR;
    public final static short PCLALTMULTIPARTINDICDATA = PCLMULTIPARTINDICDATA
    | Parcel.ALTINDICATOR;
    public final static short PCLALTENDMULTIPARTINDICDATA = PCLENDMULTIPARTINDICDATA
    | Parcel.ALTINDICATOR;
    public final static short PCLALTDATAINFOX = PCLDATAINFOX   | Parcel.ALTINDICATOR;

    /* LOB setposition information */
    public final static short PCLALTSETPOSITION = PCLSETPOSITION | Parcel.ALTINDICATOR;

    /* determine if a parcel flavor signifies an Alternate Parcel Header */
    public static boolean isAPH(short encodedFlavor){
	// Tests only the sign bit of the 16-bit flavor: 0x8001 (-32767) gives true, while 0x0001 gives
	// false.
	return (encodedFlavor & Parcel.ALTINDICATOR) != 0;
    }

    /* determine true flavor value, which can be map on Parcel definition */
    public static short trueFlavor(short encodedFlavor){
	short result = encodedFlavor;
	// XOR clears the bit because it is known to be set here; a flavor without the bit is returned
	// unchanged.
	if (isAPH(encodedFlavor))
	    result ^= Parcel.ALTINDICATOR;
	return result;
    }
    
    /**
     * Detached header record used by readParcelHeader so a header can be decoded without creating
     * a Parcel; its two helpers use the same arithmetic as the Parcel methods of the same names.
     */
    public static class ParcelHeader {
    	public short flavor;
    	public boolean altHeader;
    	public int length;
    	
    	/**
    	 * 8 bytes when the alternate flag is set, 4 otherwise.
    	 */
    	public int headerLength(){
    		return altHeader ? ALT_HEADER_LENGTH : HEADER_LENGTH;
    	}
    	/**
    	 * With length 20 this gives 16 for a standard header and 12 for an alternate one; it
    	 * becomes negative if length is less than the header size.
    	 */
    	public int bodyLength(){
    		return length - headerLength();
    	}
    }

    /* relevant constants */
    public static final int HEADER_LENGTH = 4;
    /**
     * 4 = 2-byte flavor + 2-byte length; 8 = 2-byte flavor + 2-byte reserved field + 4-byte
     * length, matching the reads in readParcelHeader.
     */
    public static final int ALT_HEADER_LENGTH = 8;

    /**
     * Leaves charSetName at the ASCII default, altHeader false and buffer null.
     */
    public Parcel(Log log){
    	this.log = log;
    }
    
    public Parcel(String charSetName, Log log) {
    	this.charSetName = charSetName;
    	this.log = log;
    }

    /**
     * Delegates to the two-argument constructor, then chooses the header layout.
     */
    public Parcel(String charSetName, boolean altHeader, Log log) {
	this(charSetName, log);
	this.altHeader = altHeader;
    }

    /** 
     * Initializes a parcel for a response from the server
     * (does not initialize body yet)
     * 
     * @param buffer 
     * @param charSetName
     */
    protected void initResponseParcel(TDPacketStream buffer, String charSetName) {
    	this.charSetName = charSetName;
    	this.buffer = buffer;
        // The position must be taken before readParcelHeader advances the stream past the header.
        flavorPosition = this.buffer.position();
        // After this call the stream is positioned at the start of the body, ready for the
        // subclass to read it.
        ParcelHeader header = readParcelHeader(this.buffer, log);
        flavor = header.flavor;
        altHeader = header.altHeader;
        length = header.length;
    }

    /**
     * Reads a Parcel Header from the provided stream, and returns the decoded values
     * @param stream
     * @param log
     * @return the decoded parcel header
     */
    public static ParcelHeader readParcelHeader(TDPacketStream stream, Log log) {
        // Reads 4 or 8 bytes from the stream, depending on the marker bit in the first short.
        ParcelHeader header = new ParcelHeader();
    	short s = stream.getShort();
        // The stored flavor has the marker bit removed, so it matches the plain PCL constants
        // rather than the PCLALT ones.
        header.flavor = Parcel.trueFlavor(s);
        header.altHeader = Parcel.isAPH(s);
        if (header.altHeader) {
            // skip the reserved field of the alternate header
            stream.getShort();		
            // Alternate headers carry a 32-bit signed length, which allows parcels larger than the
            // 65535 bytes a standard header can describe.
            header.length = stream.getInt();
        }
        else {
            // Read unsigned so standard lengths from 32768 to 65535 stay positive rather than
            // wrapping negative.
            header.length = stream.getUnsignedShort();
        }

        // The guard avoids building the message string when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer("readParcelHeader: encodedFlavor=0x")
            .append(Integer.toHexString(s&0xFFFF))
            .append(" flavor=").append(header.flavor)
            .append(" altHeader=").append(header.altHeader)
            .append(" length=").append(header.length).toString());
        }
        
        return header;
    }
    
    /**
     * Depends on the altHeader field, so calling setAltHeader later changes this and bodyLength.
     */
    public int headerLength(){
    	return altHeader ? ALT_HEADER_LENGTH : HEADER_LENGTH;
    }
    
    /**
     * Same arithmetic as ParcelHeader.bodyLength, using this parcel's stored length.
     */
    public int bodyLength(){
    	return length - headerLength();
    }
    
    /**
     * Sets the stream that this parcel should write to/read from.
     * 
     * @param buffer
     */
    protected void setBuffer(TDPacketStream buffer) {
	// Subclasses must set a stream through this method or createBuffer before calling toStream, or
	// nothing is written.
	this.buffer = buffer;
    }


    /**
     * Creates a buffer for this system. This method should be called when
     * creating a new parcel.
     * 
     * Note : Do not call this method if setBuffer was called. Otherwise, data
     * will be lost.
     * 
     * @param bufferSize
     */
    protected void createBuffer(int bufferSize) {
	// Replaces the buffer field outright, so a stream given earlier through setBuffer or
	// initResponseParcel is no longer referenced by this parcel.
	buffer = TDPacketStreamFactory.getStreamFactory().getStream(bufferSize, log);
    }

    /**
     * charSetName
     * 
     * @return charSetName
     */
    public String getCharSetName() {
	return charSetName;
    }

    /**
     * Sets the character set name.
     * 
     * @param charSetName
     */
    public void setCharSetName(String charSetName) {
	this.charSetName = charSetName;
    }

    /**
     * flavor
     * 
     * @param flavor
     */
    protected void setFlavor(short flavor) {
	this.flavor = flavor;
    }

    /**
     * length, read as an unsigned short
     * 
     * @param shortLength
     */
    protected void setLength(short shortLength) {
        this.length = UnsignedConversions.convertUnsignedShort(shortLength);
    }
    
    /**
     * Stores the value as given; with a standard header only its low 16 bits are later written by
     * parcelHeaderToStream.
     */
    protected void setLength(int length){
        this.length = length;
    }

    /**
     * flavor
     * 
     * @return flavor
     */
    public short getFlavor() {
	return flavor;
    }

    /**
     * length
     * 
     * @return length
     */
    public int getLength() {
        return length;
    }
    
    /**
     * Changes only the header layout and size; the flavor is left as is, so any alternate marker
     * bit must already be part of the stored flavor.
     */
    public void setAltHeader(boolean altHeader){
        this.altHeader = altHeader;
    }

    /**
     * Writes the parcel header (4 bytes, or 8 bytes for an alternate header)
     * 
     * @throws JDBCException
     */
    public TDPacketStream parcelHeaderToStream() throws JDBCException {
	// With no buffer nothing is written and null is returned to the caller.
	if (buffer != null) {
	    // Rewinding first makes the header go at the rewound position instead of after earlier
	    // writes, so it comes before any body a subclass writes next.
	    buffer.rewind();
	    // The flavor short is written unchanged; the marker bit appears on the wire only if the
	    // stored flavor already includes it, as in the PCLALT constants.
	    buffer.putShort(flavor);
	    if (altHeader) {
		// Zero fills the 2-byte reserved field that readParcelHeader skips.
		buffer.putShort((short) 0);
		// In the standard branch the cast keeps the low 16 bits, so 40000 is written as the same
		// bytes a reader decodes as unsigned 40000, while values above 65535 do not fit.
		buffer.putInt(length);
	    }
	    else
	        buffer.putShort((short)length);
	}
	// Returns the same stream object that is held in buffer, so callers and subclasses keep
	// writing to the shared stream.
	return buffer;
    }

    /**
     * Renders the parcel to a stream for parcellizing by external code.
     * Subclasses override this to write their body after the header.
     * @return the stream holding the parcel
     * @throws JDBCException
     */
    public TDPacketStream toStream() throws JDBCException {
	// The base implementation writes only the header; a parcel without an overriding subclass is
	// sent as a bare header.
	return parcelHeaderToStream();
    }
}
