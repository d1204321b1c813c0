package com.norsalor.bridgegate.workflow;

import com.google.common.io.BaseEncoding;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.om.OMXMLParserWrapper;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyBuilder;
import org.w3c.dom.Element;

/**
 * Cached WSDL definition.  Provides following capabilities:
 * <ol>
 * <li>Requires WSDL definition, versus only WSDL specifier (which would have to be
 * retrieved and re-parsed for each call).
 * <li>WSDL definition is stored as a ZIP (of an XML version of the parsed WSDL definition),
 * to facilitate storage in the database.
 * <li>Allows access to WSDL-Policy definition (if available as an Extensibility Element).
 * </ol>
 */
public class CachedWSDL {

    private static final String ZIP_ENTRY_NAME = "wsdl.xml";

    /**
     * This is the policy namespace matched against WSDL extensibility elements.
     */
    private final QName POLICY_QNAME = new QName("http://schemas.xmlsoap.org/ws/2004/09/policy", "Policy");

    /**
     * Specifier of WSDL definition (can be path to WSDL or web URL).
     */
    private final String originalPath;

    /**
     * The parsed WSDL definition.
     */
    private Definition wsdlDefinition;

    /**
     * The ZIP version of the WSDL definition.
     */
    private String zippedWSDL;

    /**
     * This is the Base64 zip of the serialized policy. It is null when no policy was found or
     * serialization failed.
     */
    private String zippedWSDLPolicy;

    /**
     * Constructs a CachedWSDL to be invoked via the
     * <code>reload</code> method.
     *
     * @param originalPath The path to a WSDL (either a physical file, or a web URL).
     */
    public CachedWSDL( String originalPath ) {
        // This constructor loads nothing. Call reload to populate the definition and zip.
        this.originalPath = originalPath;
    }

    /**
     * Constructs a CachedWSDL from the ZIP version of the WSDL definition,
     * falling back to the original path if the cached version cannot be parsed.
     *
     * @param originalPath The path to a WSDL (either a physical file, or a web URL).
     * @param zippedWSDL   The ZIP version of the WSDL definition (XML encoded)
     */
    public CachedWSDL( String originalPath, String zippedWSDL ) throws WSDLException {
        File tempFile = null;
        // Set when tempFile refers to the original local WSDL, which must not be deleted.
        boolean keepFile = false;
        this.originalPath = originalPath;
        this.zippedWSDL = zippedWSDL;
        // With no cached data, nothing is parsed. The definition stays null until reload is
        // called.
        if( TextUtil.isNullOrEmpty( zippedWSDL ) ) {
            Log.info( this.getClass(), "Cached WSDL information does not exist" );
        }
        else {
            try {
                try {
                    // Load cached WSDL.
                    byte[] zippedBytes = BaseEncoding.base64().decode( zippedWSDL );
                    ZipInputStream zipIn = new ZipInputStream( new ByteArrayInputStream( zippedBytes ) );
                    try {
                        // Only one entry is read. zipDefinition always writes a single entry, so
                        // the first entry holds the whole document.
                        zipIn.getNextEntry(); // Always first entry.
                        tempFile = streamToTempFile( zipIn );
                        // The parser is given a file path rather than a stream, so the decoded
                        // entry is copied to a temp file first.
                        wsdlDefinition = parseDefinition( tempFile );
                    }
                    finally {
                        zipIn.close();
                    }
                }
                catch( WSDLException wsdlEx ) {
                    // Failed to load cached WSDL, load original.
                    tempFile = new File( originalPath );
                    // A path that is not an existing file is treated as a URL and parsed from
                    // there directly. The result is then written to a fresh temp file, which the
                    // finally block below deletes.
                    if( !tempFile.isFile() ) { // Load URL version of WSDL.
                        wsdlDefinition = parseDefinition( originalPath );
                        if( wsdlDefinition != null ) { // Cache a local version of the WSDL.
                            tempFile = File.createTempFile( "bridgegate", ".xml" );
                            serialize( wsdlDefinition, tempFile );
                        }
                    }
                    else { // Load local version of WSDL.
                        // The original local file must survive the cleanup below, so keepFile
                        // suppresses its deletion.
                        keepFile = true;
                        wsdlDefinition = parseDefinition( tempFile );
                    }
                }
                finally {
                    // The temp file is deleted as soon as parsing ends. If deletion fails, removal
                    // is deferred to JVM exit.
                    if( tempFile != null && !keepFile ) {
                        if( !tempFile.delete() ) {
                            tempFile.deleteOnExit();
                        }
                    }
                }

                // Policy extraction runs only after a definition is loaded. Its failures are
                // logged and never abort construction, so the policy field can stay null while the
                // definition is set.
                try {
                    Policy p = getPolicyFromWSDL();
                    serializePolicy( p );
                }
                catch( Exception ex ) {
                    Log.error( this.getClass(), " reload() error getting Policy from WSDL: ", ex );
                }
            }
            catch( Exception ex ) {
                Log.error( this.getClass(), " CachedWSDL() error: ", ex );
                // Any failure during loading, including the fallback, surfaces as a configuration
                // WSDLException carrying the original path.
                throw new WSDLException( WSDLException.CONFIGURATION_ERROR, "Could not connect to " + originalPath + " Error: " + ex.getLocalizedMessage() );
            }
        }
    }

    /**
     * Returns the parsed WSDL definition.
     *
     * @return The parsed WSDL definition.
     */
    public Definition getDefinition() {
        return wsdlDefinition;
    }

    /**
     * Returns the ZIP version of the WSDL definition.
     *
     * @return The ZIP version of the WSDL definition
     */
    public String getZippedWSDL() {
        return zippedWSDL;
    }

    /**
     * Returns the ZIP version of the WSDL Policy.
     *
     * @return The ZIP version of the WSDL Policy
     */
    public String getZippedWSDLPolicy() {
        return zippedWSDLPolicy;
    }

    /**
     * Override to add HTTP Headers (e.g. Basic Authentication) to the connection.
     * @param conn HttpURLConnection
     */
    protected void addHeaders( HttpURLConnection conn ) throws BridgeGateException {
        // Nothing by default.
    }

    /**
     * Reloads the cached WSDL data from the original path.
     *
     * @throws IOException   if a read error occurs
     * @throws WSDLException if a parse error occurs
     */
    public void reload() throws IOException, WSDLException {
        Definition tmpWsDef = null;
        String tmpWsDefStr;
        File tempFile = null;
        // Set when tempFile refers to the original local WSDL, which must not be deleted.
        boolean keepFile = false;
        try {
            // A specifier naming an existing file is read locally. Anything else must parse as a
            // URL, or the URL constructor throws.
            tempFile = new File( originalPath );
            if( !tempFile.isFile() ) { // Load URL version of WSDL.
                URL url = new URL( originalPath );
                HttpURLConnection conn = ( HttpURLConnection ) url.openConnection();
                try {
                    // Subclasses add headers here before the request is made. A
                    // BridgeGateException from them is rethrown below as a configuration
                    // WSDLException.
                    addHeaders( conn );
                    conn.setRequestMethod( "GET" );
                    // Only a 200 response is streamed. Any other status raises a WSDLException,
                    // which the next catch turns into a retry through the WSDL reader itself.
                    if( conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
                        InputStream is = conn.getInputStream();
                        try {
                            tempFile = streamToTempFile( is );
                            tmpWsDef = parseDefinition( tempFile );
                        }
                        finally {
                            is.close();
                        }
                    }
                    else {
                        throw new WSDLException( WSDLException.OTHER_ERROR, "Could not connect to " + originalPath + " Error: " + conn.getResponseMessage() );
                    }
                }
                catch( WSDLException wsEx ) {
                    // The retry lets the WSDL reader fetch the URL on its own terms. If that
                    // succeeds, the definition is written out so there is a file to zip.
                    tmpWsDef = parseDefinition( originalPath );
                    if( tmpWsDef != null ) { // Serialize a local version of the WSDL.
                        tempFile = File.createTempFile( "bridgegate", ".xml" );
                        serialize( tmpWsDef, tempFile );
                    }
                }
                catch( BridgeGateException bgEx ) {
                    throw new WSDLException( WSDLException.CONFIGURATION_ERROR, "Could not connect to " + originalPath + " Error: " + bgEx.getLocalizedMessage() );
                }
            }
            else { // Load local version of WSDL.
                keepFile = true;
                tmpWsDef = parseDefinition( tempFile );
            }
            // Both the definition and its zip are built before either field is assigned. If
            // zipping fails, the instance keeps its previous, consistent pair.
            tmpWsDefStr = zipDefinition( tempFile );
            wsdlDefinition = tmpWsDef;
            zippedWSDL = tmpWsDefStr;

            try {
                // Policy problems are logged only and do not fail the reload.
                Policy p = getPolicyFromWSDL();
                serializePolicy( p );
            }
            catch( Exception ex ) {
                Log.error( this.getClass(), " reload() error getting Policy from WSDL: ", ex );
            }

        }
        finally {
            // Every temp file is deleted here, whatever the outcome. The local source file is
            // kept.
            if( tempFile != null && !keepFile ) {
                if( !tempFile.delete() ) {
                    tempFile.deleteOnExit();
                }
            }
        }
    }

    /**
     * Converts an input stream into a temp file, that needs to be deleted
     * by the caller when finished with it.
     *
     * @param is The input stream to convert.
     * @return The temp file to which the stream was converted.
     * @throws IOException If a read or write error occurs.
     */
    private File streamToTempFile( InputStream is ) throws IOException {
        // The file is registered for deletion at exit as a fallback. Callers are still expected to
        // delete it when finished.
        File retFile = File.createTempFile( "wsDef", ".wsdl" );
        retFile.deleteOnExit();
        try {
            OutputStream os = new FileOutputStream( retFile );
            try {
                int numBytesRead;
                byte[] buf = new byte[ 32768 ];
                while( ( numBytesRead = is.read( buf ) ) != -1 ) {
                    os.write( buf, 0, numBytesRead );
                }
            }
            finally {
                os.close();
            }
        }
        finally {
            // The input stream is closed here in every case, so callers must not rely on reading
            // it afterwards.
            is.close();
        }
        return retFile;
    }

    /**
     * Parse the wsdl definition from file.
     *
     * @param wsdlFile The file to load the wsdl from.
     * @return A wsdl definition.
     * @throws IOException   if file could not be read from.
     * @throws WSDLException if wsdl definition is invalid
     */
    private Definition parseDefinition( File wsdlFile ) throws IOException, WSDLException {
        WSDLFactory wsdlfactory = WSDLFactory.newInstance();
        WSDLReader wsdlreader = wsdlfactory.newWSDLReader();
        // The canonical path gives the reader an absolute location, so relative imports inside the
        // WSDL resolve against the file's directory.
        return wsdlreader.readWSDL( wsdlFile.getCanonicalPath() );
    }

    /**
     * Parse the wsdl definition from URI.
     *
     * @param uri The URI to load the wsdl from.
     * @return A wsdl definition.
     * @throws WSDLException if wsdl definition is invalid
     */
    private Definition parseDefinition( String uri ) throws WSDLException {
        WSDLFactory wsdlfactory = WSDLFactory.newInstance();
        WSDLReader wsdlreader = wsdlfactory.newWSDLReader();
        return wsdlreader.readWSDL( uri );
    }

    /**
     * Serialize the wsdl definition to file.
     *
     * @param wsDef        The wsdl definition tp serialize.
     * @param outputWSDLFile The file to serialize to.
     * @throws IOException   if file could not be written to.
     * @throws WSDLException if serialize failed
     */
    private void serialize( Definition wsDef, File outputWSDLFile ) throws IOException, WSDLException {
        WSDLFactory factory = WSDLFactory.newInstance();
        WSDLWriter writer = factory.newWSDLWriter();
        OutputStream os = new FileOutputStream( outputWSDLFile );
        try {
            writer.writeWSDL( wsDef, os );
        }
        finally {
            os.close();
        }
    }

    /**
     * Converts the specified WSDL file to a ZIP file (which is returned Base64 encoded).
     *
     * @param origWSDLFile The WSDL file to convert to ZIP format.
     * @return The Base64 encoded ZIP file.
     * @throws IOException If a read or write error occurs (or WSDL file specified does not exist).
     */
    private String zipDefinition( File origWSDLFile ) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream fis = new FileInputStream( origWSDLFile );
        try {
            ZipOutputStream zos = new ZipOutputStream( baos );
            try {
                byte[] buf = new byte[ 32768 ];
                int numBytesRead;
                // The archive always holds exactly one entry with this fixed name. Readers depend
                // on it being the first entry.
                ZipEntry zre = new ZipEntry( ZIP_ENTRY_NAME );
                zos.putNextEntry( zre );
                while( ( numBytesRead = fis.read( buf ) ) != -1 ) {
                    zos.write( buf, 0, numBytesRead );
                }
            }
            finally {
                zos.close();
            }
        }
        finally {
            fis.close();
        }
        // The zip bytes are Base64-encoded so they can be stored as text.
        return BaseEncoding.base64().encode( baos.toByteArray() );
    }

    /**
     * Retrieves the Policy from the WSDL definition, if it contains a Policy extensibility element.
     *
     * @return Policy or <code>null</code> if could not be found.
     * @throws IOException If a read or write error occurs.
     */
    private Policy getPolicyFromWSDL() throws IOException {
        Policy p = null;
        List<ExtensibilityElement> extElements;
        try {
            // With no definition loaded, null is returned. Errors are logged and also yield null.
            Definition wsDef = wsdlDefinition;
            if( wsDef != null ) {
                extElements = getExtensibilityElements( wsDef );
                if( ( extElements != null ) && ( !extElements.isEmpty() ) ) {
                    // Only the first matching policy element is used.
                    Element elem = getRequiredElement( extElements, POLICY_QNAME );
                    p = loadPolicy( elem );
                }
            }
        }
        catch( Exception e ) {
            Log.error( this.getClass(), " getPolicyFromWSDL() error: ", e );
        }
        return p;
    }

    /**
     * @param wsDef WSDL Definition containing extensibility elements.
     * @return List of extensibility elements defined in the WSDL Definition or its imported definitions (recursive).
     */
    private List<ExtensibilityElement> getExtensibilityElements( Definition wsDef ) {
        List<ExtensibilityElement> extElements = new ArrayList<ExtensibilityElement>();
        try {
            Definition parentDef = wsDef;
            if( parentDef != null ) {
                Types types = parentDef.getTypes();
                // Definition-level extensibility elements are collected only when a types section
                // exists. Imports are searched regardless.
                if( types != null ) {
                    extElements.addAll( parentDef.getExtensibilityElements() );
                    extElements.addAll( types.getExtensibilityElements() );
                }

                // Loop through all imports:
                Iterator<List<Import>> importsIter = parentDef.getImports().values().iterator();
                while( importsIter.hasNext() ) {
                    List<Import> impList = importsIter.next();
                    for( Import imp : impList ) {
                        // Imported definitions are walked recursively. An import whose definition
                        // is null contributes nothing, because the null check above returns an
                        // empty list.
                        extElements.addAll( getExtensibilityElements( imp.getDefinition() ) );
                    }
                }
            }
        }
        catch( Exception e ) {
            // On error, the elements gathered so far are still returned.
            Log.error( this.getClass(), " getPolicyFromWSDL() error: ", e );
        }
        return extElements;
    }

    /**
     * Convenience method to retrieve a required element from a list of elements.
     *
     * @param extElements A list of elements.
     * @param elementQName The QName of the element to retrieve from the the list of elements.
     * @return An element, from the specified collection, which matches the specified QName.
     */
    private Element getRequiredElement( List<?> extElements, QName elementQName ) {
        Element retVal = null;
        try {
            for( Object extElement : extElements ) {
                UnknownExtensibilityElement unknownEE;
                Element elem;
                // Only unknown extensibility elements carry a raw DOM element, so other types are
                // skipped.
                if( extElement instanceof UnknownExtensibilityElement ) {
                    unknownEE = ( UnknownExtensibilityElement ) extElement;
                    elem = unknownEE.getElement();
                    // Matching is by local name only, so a Policy element in any namespace
                    // matches.
                    boolean namesEqual = elem.getLocalName().equals( elementQName.getLocalPart() );
                    if( namesEqual ) {
                        retVal = elem;
                        break;
                    }
                }
            }
        }
        catch( Exception ex ) {
            Log.error( this.getClass(), " getRequiredElement() error: ", ex );
        }
        return retVal;
    }

    /**
     * Parse the policy from WSDL policy.
     *
     * @param zippedWSDLPolicy The ZIP version of the WSDL Policy.
     * @return A Policy, or <code>null</code> if it could not be created.
     */
    public static Policy getPolicyCached( String zippedWSDLPolicy ) {
        Policy p=null;
        try{
            if( TextUtil.isNullOrEmpty( zippedWSDLPolicy ) ) {
                Log.info( CachedWSDL.class, "Cached WSDL information does not exist" );
            }
            else {
                // Load cached WSDL.
                byte[] zippedBytes = BaseEncoding.base64().decode( zippedWSDLPolicy );
                ZipInputStream zipIn = new ZipInputStream( new ByteArrayInputStream( zippedBytes ) );
                try {
                    // A throwaway instance gives the static method access to the instance helpers.
                    // Its empty path is never used.
                    CachedWSDL instance = new CachedWSDL("");
                    zipIn.getNextEntry(); // Always first entry.
                    File tempFile = instance.streamToTempFile( zipIn );
                    // The temp file written here is removed only at JVM exit, through the
                    // registration in streamToTempFile.
                    p = instance.loadPolicy( tempFile );
                }
                finally {
                    zipIn.close();
                }
            }
        }catch(Exception ex){
            Log.error( CachedWSDL.class, " getPolicyCached() error: ", ex );
        }
        return p;
    }

    /**
     * Retrieves the Policy from temp file.
     *
     * @return Policy or <code>null</code> if could not be found.
     */
    private Policy loadPolicy( File tempFile ) {

        Policy retPolicy = null;
        try {
            // A missing file or a null argument yields null without error.
            if( tempFile != null && tempFile.exists() ) {
                FileInputStream fis = new FileInputStream( tempFile.getAbsolutePath() );
                try {
                    OMXMLParserWrapper builder = OMXMLBuilderFactory.createOMBuilder( fis );
                    OMElement rootElement = builder.getDocumentElement();
                    PolicyBuilder pb = new PolicyBuilder();
                    retPolicy = pb.getPolicy( rootElement );
                }
                finally {
                    fis.close();
                }
            }
        }
        catch( Exception ex ) {
            // Parse failures are logged at debug level only and yield null.
            Log.debug( this.getClass(), " loadPolicy(File) error: ", ex );
        }
        return retPolicy;
    }

    /**
     * Retrieves the Policy from the root policy element.
     *
     * @return Policy or <code>null</code> if could not be found.
     */
    private Policy loadPolicy( Element elem ) {
        Policy retPolicy = null;
        File tempFile = null;
        try {
            if( elem != null ) {
                // The DOM element is written to a temp file so it can be re-read as an Axiom tree,
                // which the policy builder needs.
                tempFile = File.createTempFile( "bridgegate", ".xml" );
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                Result output = new StreamResult( tempFile );
                Source input = new DOMSource( elem );
                transformer.transform( input, output );

                retPolicy = loadPolicy( tempFile );
            }
        }
        catch( Exception ex ) {
            Log.error( this.getClass(), " loadPolicy(Element) error: ", ex );
        }
        finally {
            // The intermediate file is deleted whether or not the policy was built.
            if( tempFile != null ) {
                if( !tempFile.delete() ) {
                    tempFile.deleteOnExit();
                }
            }
        }
        return retPolicy;
    }

    /**
     * Stores the Policy in string.
     *
     * @param p Policy to store.
     */
    private void serializePolicy( Policy p ) {
        File tempFile = null;
        try {
            // A null policy leaves the zipped policy field unchanged.
            if( p != null ) {
                StringWriter stringWriter = new StringWriter();
                StringBuffer sb;
                try {
                    XMLOutputFactory factory = XMLOutputFactory.newInstance();
                    XMLStreamWriter writer = factory.createXMLStreamWriter( stringWriter );
                    p.serialize( writer );
                    writer.flush();
                    stringWriter.flush();
                    sb = stringWriter.getBuffer();
                }
                finally {
                    stringWriter.close();
                }
                if( sb != null ) {
                    // Bytes use the platform default charset.
                    byte[] bytes = sb.toString().getBytes();
                    tempFile = File.createTempFile( "bridgegate", ".xml" );

                    InputStream is = new ByteArrayInputStream( bytes );
                    try {
                        OutputStream fos = new FileOutputStream( tempFile );
                        try {
                            int numBytesRead;
                            byte[] buf = new byte[ 32768 ];
                            while( ( numBytesRead = is.read( buf ) ) != -1 ) {
                                fos.write( buf, 0, numBytesRead );
                            }
                            // The policy text goes through the same single-entry zip and Base64
                            // format as the WSDL, so getPolicyCached can read it back.
                            this.zippedWSDLPolicy = zipDefinition( tempFile );
                        }
                        finally {
                            fos.close();
                        }
                    }
                    finally {
                        is.close();
                    }
                }
            }
        }
        catch( Exception ex ) {
            // Errors are logged only. On failure, the zipped policy field keeps its previous
            // value.
            Log.error( this.getClass(), " serializePolicy() error: ", ex );
        }
        finally {
            if( tempFile != null ) {
                if( !tempFile.delete() ) {
                    tempFile.deleteOnExit();
                }
            }
        }
    }

}
