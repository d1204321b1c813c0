/*
 * Parses an EDI SEF definition file and answers repository queries about its transaction set. The
 * loader sorts lines into sections by their dot headers, turns the .SEGS, .ELMS, .COMS and .CODES
 * lines into dictionaries keyed on the text before "=", and parses the .SETS line into a tree of
 * Segment objects rooted at the ST segment. It then walks that tree to attach element definitions
 * to each segment and registers each one by name. The query methods read the flat sefSegments list
 * or the allSefSegments map and convert entries into EDIMessageSegment, EDISegmentDataElement and
 * EDISegmentRule objects. Most parse problems go into the error and warning sets instead of being
 * thrown. The static loadSEFSets does a separate, lighter pass over only .INI and .SETS to list
 * the transaction sets in a file.
 */
package com.norsalor.bridgegate.importUtils.dr.sef;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.edi.CodeListEntry;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIMessage;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIMessageSegment;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIRelease;
import com.norsalor.bridgegate.importUtils.dr.edi.EDISegment;
import com.norsalor.bridgegate.importUtils.dr.edi.EDISegmentDataElement;
import com.norsalor.bridgegate.importUtils.dr.edi.EDISegmentRule;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIStandard;
import com.norsalor.bridgegate.importUtils.dr.edi.IEDIDocRepAccessor;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.util.EDIUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the state of one parsed SEF file: the path constructors fill it once through loadSEF, and
 * the no-argument constructor leaves it to be filled through the two setters.
 */
public class SEFDocRepAccessor implements IEDIDocRepAccessor {

    /**
     * Relative path, so it is resolved against the process working directory; if the file cannot
     * be read, loading still goes on with only a warning recorded.
     */
    String elmtNamesFilePath = "../conf/elementnames.csv";
    /**
     * When true, loadSETS accepts a first segment whose name does not contain "ST"; it is false
     * unless set from elsewhere.
     */
    boolean lenientStartSegName;
    /**
     * When true, loadSEF skips building the ISA/GS and GE/IEA envelope segments, so their
     * definitions need not exist in .SEGS.
     */
    boolean skipEnvelopeSegs;
    
    BridgeGateController bc = BridgeGateController.getInstance();

    SEF sef = new SEF();

    /**
     * Every segment from .SETS in parse order, loop-starting segments included; the same name can
     * appear more than once at different positions.
     */
    ArrayList<Segment> sefSegments = new ArrayList<Segment>();
    /**
     * Filled by populateSegmentsWithRespectiveElements; when a name occurs several times, the last
     * segment visited with that name replaces the earlier ones.
     */
    HashMap<String, Segment> allSefSegments = new HashMap<String, Segment>();

    /**
     * Root of the segment tree; it stays null until loadSETS meets its first segment, and loadSEF
     * throws if it is still null after .SETS.
     */
    Segment stSegment = null;
    /**
     * Roots of the two envelope trees; they are built only when skipEnvelopeSegs is false and are
     * never added to sefSegments.
     */
    Segment isaSegment = null;
    Segment geSegment = null;

    // during file loading
    HashMap segmentDictionary = new HashMap();
    /**
     * Element ID to the raw text after "=" in .ELMS; convertSefElement reads it each time an
     * element is converted.
     */
    HashMap elementDictionary = new HashMap();
    /**
     * Element ID to display name from elementnames.csv; when present, it replaces the element's
     * name during conversion.
     */
    HashMap oiElementNameDictionary = new HashMap();
    /**
     * Element ID to the raw text after "=" in .CODES.
     */
    HashMap codesDictionary = new HashMap();
    /**
     * Composite ID to the raw text after "=" in .COMS; it is handed to Segment.setRawElementData
     * so segments can resolve composite references.
     */
    HashMap comsDictionary = new HashMap();

    /**
     * LinkedHashSet keeps messages in insertion order and stores a repeated message only once;
     * getErrors and getWarnings return these same set objects.
     */
    Set<String> errorMessages = new LinkedHashSet<String>();
    Set<String> warningMessages = new LinkedHashSet<String>();


    ArrayList conditions = new ArrayList();

    /**
     * Minimum digit counts used by fixPositionNumber to zero-pad position numbers, for example
     * "10" to "010" under 4010.
     */
    private static final int MIN_POSITION_NUMBER_LENGTH_4010 = 3;
    private static final int MIN_POSITION_NUMBER_LENGTH_5010 = 4;

    /**
     * Loads the whole file at once; this throws when no ST segment came out of .SETS or when a
     * segment in the tree has no .SEGS definition.
     */
    public SEFDocRepAccessor(String path) throws RepositoryException {
        loadSEF(path);
    }
    
    /**
     * Leaves every collection empty; the setters are then the only way shown here to give the
     * query methods data.
     */
    public SEFDocRepAccessor() {
        
    }

    
    /**
     * The ediSet value picks which .SETS entry to parse, so a file holding several transaction
     * sets can be read.
     */
    public SEFDocRepAccessor(String path, String ediSet) throws RepositoryException {
        loadSEF(path, ediSet);
    }
    /*
     * (non-Javadoc)
     * 
     * @see com.norsalor.bridgegate.importUtils.dr.IEDIDocRepAccessor#
     * getMessageSegments(java.lang.String)
     */
    @Override
    public List<EDIMessageSegment> getMessageSegments(String trxSetID) throws RepositoryException {
        // Builds one EDIMessageSegment per entry of sefSegments, in parse order, whatever set ID
        // is passed.
        List<EDIMessageSegment> segments = new ArrayList<EDIMessageSegment>();
        // The release is the standard text with everything up to and including "X12-" removed, for
        // example "X12-4010" becomes "4010"; text without that marker is used as it is.
        String release = sef.standard;
        if (release != null && release.contains("X12-"))
            release = release.substring(release.indexOf("X12-") + 4);

        for (int i = 0; i < sefSegments.size(); i++) {
            EDIMessageSegment segment = new EDIMessageSegment();

            Segment sefSegment = sefSegments.get(i);
            segment.setSegmentID(sefSegment.getName());
            // The numeric position goes through fixPositionNumber, so position 10 under release
            // "4010" is stored as "010".
            segment.setPosNo(fixPositionNumber(release, String.valueOf(sefSegment.getPositionNumber())));
            segment.setLoopLevel(sefSegment.getLoopLevel());
            segment.setStartsLoopID(sefSegment.getStartsLoopId());
            segment.setRequirement(sefSegment.getRequirement());
            try {
                // ">1" means unbounded and leaves maxUse at the EDIMessageSegment default; any
                // other non-numeric value also leaves it unset but adds a warning naming the
                // segment.
                if (!">1".equalsIgnoreCase(sefSegment.getMaxUsage()))
                    segment.setMaxUse(Integer.parseInt(sefSegment.getMaxUsage()));
            } catch (NumberFormatException nfe) {
                warningMessages.add("Expecting a valid number format for Max use property but instead found: "
                        + sefSegment.getMaxUsage() + "," + sefSegment.getName());
            }

            segments.add(segment);
        }

        return segments;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norsalor.bridgegate.importUtils.dr.IEDIDocRepAccessor#
     * getSegmentElements(java.lang.String)
     */
    @Override
    public List<EDISegmentDataElement> getSegmentElements(String segmentID)
            throws RepositoryException {
        List<EDISegmentDataElement> elements = new ArrayList<EDISegmentDataElement>();

        // Lookup is by segment name in the map filled during loading; an unknown ID gives an empty
        // list rather than null.
        Segment sefSegment = allSefSegments.get(segmentID);

        if (sefSegment != null) {
            // Passing 0 makes each top-level element use its own ordinal number as its reference
            // number.
            for (Element sefElement : (ArrayList<Element>) sefSegment.getElements()) {
                elements.add(convertSefElement(sefElement, 0));
            }
        }

        return elements;
    }

    /**
     * Convert a SEF element into an EDI element plus child elements.
     * 
     * @param sefElement
     *            SEF element
     * @param uniqueId
     *            reference number to use when greater than 0, otherwise the ordinal number is used
     * @return the converted EDI element
     */
    private EDISegmentDataElement convertSefElement(Element sefElement, int uniqueId) {
        // Lookup element in the element dictionary
        String sefElementData = (String) this.elementDictionary.get(sefElement.getElementId());
        // Both dictionaries are looked up on every conversion, so the raw data and name from the
        // loaded file overwrite whatever the Element held before.
        String sefElementName = (String) this.oiElementNameDictionary.get(sefElement.getElementId());

        // Add element if found
        if (sefElementData != null) {
            sefElement.setRawElementData(sefElementData);
        }
        if (sefElementName != null) {
            sefElement.setElementName(sefElementName);
        }

        EDISegmentDataElement element = new EDISegmentDataElement();
        // The hasChildren flag is copied from the SEF element before the child list is converted
        // further down.
        element.setHasChildren(sefElement.hasChildren());

        try {
            // Children get the counter passed by their parent, not their ordinal. Trace: a
            // top-level element starts at 0, so its first child gets 1; if that child has two
            // children of its own, they get 2 and 3 inside that call, and the parent's second
            // child then gets 2, because each call keeps its own counter.
            if(uniqueId > 0) {
                element.setRefNo(uniqueId);
            } else {
                element.setRefNo(Integer.parseInt(sefElement.getOrdinalNumber()));
            }
        } catch (NumberFormatException nfe) {
            // Oh nos, bad document
            warningMessages.add("Expecting a valid number format for OrdinalNumber property but instead found: "
                    + sefElement.getOrdinalNumber() + "," + sefElement.getElementId());
        }

        element.setDataElementID(sefElement.getElementId());
        element.setName(sefElement.getElementName());
        element.setRequirement(sefElement.getRequirement());

        try {
            // Each numeric property is parsed in its own try block, so one bad value leaves only
            // that field unset and adds a warning naming the element ID.
            element.setMinLength(Integer.parseInt(sefElement.getMinLength()));
        } catch (NumberFormatException x) {
            // Oh nos, bad document
            warningMessages.add("Expecting a valid number format for MinLength property but instead found: "
                    + sefElement.getMinLength() + "," + sefElement.getElementId());
        }
        try {
            element.setMaxLength(Integer.parseInt(sefElement.getMaxLength()));
        } catch (NumberFormatException x) {
            // Oh nos, bad document
            warningMessages.add("Expecting a valid number format for MaxLength property but instead found: "
                    + sefElement.getMaxLength() + "," + sefElement.getElementId());
        }
        try {
            element.setMaxRepetition(Integer.parseInt(sefElement.getMaxRepetition()));
        } catch (NumberFormatException x) {
            // Oh nos, bad document
            warningMessages.add("Expecting a valid number format for MaxRepetition property but instead found: "
                    + sefElement.getMaxRepetition() + "," + sefElement.getElementId());
        }
        element.setType(sefElement.getFieldType());

        // Add child elements if present
        if (sefElement.getElements() != null) {
            for (Element chSefElement : sefElement.getElements()) {
                uniqueId++;
                element.getCompositeElements().add(convertSefElement(chSefElement, uniqueId));
            }
        }

        return element;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norsalor.bridgegate.importUtils.dr.IEDIDocRepAccessor#
     * getSegmentRules(java.lang.String)
     */
    @Override
    public List<EDISegmentRule> getSegmentRules(String segmentID) throws RepositoryException {
        // Scans every parsed segment with the given name, because one segment ID can occur at
        // several positions, and merges their dependency rules.
        List<EDISegmentRule> rules = new ArrayList<EDISegmentRule>();
        for (int i = 0; i < sefSegments.size(); i++) {
            Segment sefSegment = sefSegments.get(i);
            if (sefSegment.getName().equals(segmentID) && sefSegment.getDependencyRules().size() > 0) {
                for (int j = 0; j < sefSegment.getDependencyRules().size(); j++) {
                    EDISegmentRule rule = new EDISegmentRule();
                    DependencyRule dr = sefSegment.getDependencyRules().get(j);
                    String ruleConcat = null;
                    // Rule text is the type followed by each element index, concatenated as text;
                    // for example a type "P" with indexes 3 and 4 gives "P34". If either part is
                    // null, the rule text is null.
                    if (dr.type != null && dr.elementIndexes != null) {
                        ruleConcat = dr.type;
                        for (Object index : dr.elementIndexes) {
                            ruleConcat += index;
                        }
                    }
                    rule.setRuleText(ruleConcat);

                    // Duplicate rules from repeated segments are dropped through contains, which
                    // depends on how EDISegmentRule defines equality.
                    if (rule != null && !rules.contains(rule))
                        rules.add(rule);
                }

            }
        }
        return rules;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norsalor.bridgegate.importUtils.dr.IEDIDocRepAccessor#
     * getCompositeRules(java.lang.String)
     */
    @Override
    public List<EDISegmentRule> getCompositeRules(String compositeID) throws RepositoryException {
        // Matches composites by element name, not by element ID, across all segments; unlike
        // getSegmentRules, it adds a rule each time it appears, with no duplicate check.
        List<EDISegmentRule> rules = new ArrayList<EDISegmentRule>();
        for (int i = 0; i < sefSegments.size(); i++) {
            Segment sefSegment = sefSegments.get(i);
            for (int ii = 0; ii < sefSegment.getElements().size(); ii++)

            {
                Element sefElement = (Element) sefSegment.getElements().get(ii);
                if (sefElement.getElementName().equals(compositeID)
                        && sefElement.getDependencyRules().size() > 0)

                {
                    for (int j = 0; j < sefElement.getDependencyRules().size(); j++) {
                        EDISegmentRule rule = new EDISegmentRule();
                        DependencyRule dr = sefElement.getDependencyRules().get(j);
                        String ruleConcat = null;
                        if (dr.type != null && dr.elementIndexes != null) {
                            ruleConcat = dr.type;
                            for (Object index : dr.elementIndexes) {
                                ruleConcat += index;
                            }
                        }
                        rule.setRuleText(ruleConcat);
                        rules.add(rule);
                    }
                }
            }
        }
        return rules;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norsalor.bridgegate.importUtils.dr.IEDIDocRepAccessor#
     * getCodeList(java.lang.String)
     */
    public List<CodeListEntry> getCodeList(String dataElementID) throws RepositoryException {

        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norsalor.bridgegate.importUtils.dr.IEDIDocRepAccessor#
     * getSegment(java.lang.String)
     */
    @Override
    public EDISegment getSegment(String segmentID) throws RepositoryException {
        // Only the name is copied, and it is used as both the segment ID and the display name.
        Segment sefSegment = allSefSegments.get(segmentID);

        if (sefSegment != null) {
            EDISegment segment = new EDISegment();
            segment.setSegmentID(sefSegment.getName());
            segment.setName(sefSegment.getName());
            return segment;
        }

        return null;
    }

    @Override
    public SEF getSef() {
        return sef;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norsalor.bridgegate.importUtils.dr.IEDIDocRepAccessor#
     * getStandardAndRelease
     * (java.lang.String,com.norsalor.bridgegate.importUtils.dr.edi
     * .EDIStandard, com.norsalor.bridgegate.importUtils.dr.edi.EDIRelease)
     */
    @Override
    public void getStandardAndRelease(String releaseUID, EDIStandard[] standardRef,
            EDIRelease[] releaseRef) throws RepositoryException {

        // Both arguments are one-element out-parameters; any other shape returns without filling
        // either array.
        if (standardRef == null || standardRef.length != 1) {
            return;
        }
        if (releaseRef == null || releaseRef.length != 1) {
            return;
        }

        EDIStandard standard = new EDIStandard();
        standard.setResponsibleAgencyCode(sef.getResponsibleAgency());

        EDIRelease release = new EDIRelease();
        // Unlike getMessageSegments, the release version here is the raw .INI standard text, with
        // any "X12-" prefix left in.
        release.setReleaseVersion(sef.getStandard());

        standardRef[0] = standard;
        releaseRef[0] = release;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norsalor.bridgegate.importUtils.dr.IEDIDocRepAccessor#getErrors()
     */
    @Override
    public Set<String> getErrors() {
        return errorMessages;
    }

    @Override
    public Set<String> getWarnings() {
        return warningMessages;
    }

    @Override
    public EDIMessage getMessage(String txnSetId) throws RepositoryException {
        // Returns a fresh, empty message whatever transaction set ID is given.
        return new EDIMessage();
    }

    /**
     * Replacing these collections lets a caller supply segments without a file, typically after
     * the no-argument constructor.
     */
    public void setSefSegments(ArrayList<Segment> sefSegments) {
        this.sefSegments = sefSegments;
    }

    public void setAllSefSegments(HashMap<String, Segment> allSefSegments) {
        this.allSefSegments = allSefSegments;
    }

    /**
     * Load and parse a SEF produced file.
     * 
     * @param path
     *            path of the SEF file
     * @return the parsed SEF
     * @throws RepositoryException
     */
    private SEF loadSEF(String path) throws RepositoryException
    {
        // A null ediSet means the file must contain exactly one set; a second set line makes
        // loadSETS stop.
        return loadSEF(path, null);
    }
    private SEF loadSEF(String path, String ediSet) throws RepositoryException {
        // Each list collects the raw lines of one section, and its own header line ends up at
        // index 0, which is why the section loaders start reading at index 1.
        ArrayList ver = new ArrayList();
        ArrayList ini = new ArrayList();
        ArrayList priv = new ArrayList();
        ArrayList sets = new ArrayList();
        ArrayList segs = new ArrayList();
        ArrayList coms = new ArrayList();
        ArrayList elms = new ArrayList();
        ArrayList codes = new ArrayList();
        ArrayList unknown = new ArrayList();
        String str;
        String state;
        BufferedReader in;

        try {
            in = UnicodeSupport.createBufferedReader(new File(path), "UTF-8");

            str = "";
            state = "";
            // sort each line into the section it belongs to
            while ((str = in.readLine()) != null) {
                // A section changes only on lines starting with "."; other lines go to the current
                // section, and lines before any header are dropped because the state is still
                // empty.
                if (str.startsWith(".VER"))
                    state = ".VER";
                else if (str.startsWith(".INI"))
                    state = ".INI";
                else if (str.startsWith(".PRIVATE"))
                    state = ".PRIVATE";
                else if (str.startsWith(".SETS"))
                    state = ".SETS";
                else if (str.startsWith(".SEGS"))
                    state = ".SEGS";
                else if (str.startsWith(".COMS"))
                    state = ".COMS";
                else if (str.startsWith(".ELMS"))
                    state = ".ELMS";
                else if (str.startsWith(".CODES"))
                    state = ".CODES";
                else if (str.startsWith("."))
                    state = "UNKNOWN";

                if (state.equals(".VER"))
                    ver.add(str);
                else if (state.equals(".INI"))
                    ini.add(str);
                else if (state.equals(".PRIVATE"))
                    priv.add(str);
                else if (state.equals(".SETS"))
                    sets.add(str);
                else if (state.equals(".SEGS"))
                    segs.add(str);
                else if (state.equals(".COMS"))
                    coms.add(str);
                else if (state.equals(".ELMS"))
                    elms.add(str);
                else if (state.equals(".CODES"))
                    codes.add(str);
                else if (state.equals("UNKNOWN"))
                    unknown.add(str);
            }

        } catch (IOException e) {
            // A read failure is recorded and loading goes on with whatever lines were collected;
            // if none were, stSegment stays null and the ST check below throws.
            errorMessages.add(LocalizedText.getLocalizedString("LBL_ERRORS_OCCURED_CREATING_EDI")
                    + e.getMessage());
            e.printStackTrace();
        }

        // The order matters: names are loaded before any conversion, .INI comes before .SETS
        // because each Segment is built with the responsible agency, and .SEGS and .COMS must be
        // loaded before the tree is populated.
        loadElementNameDictionary();

        loadVER(ver);

        loadINI(ini);

        loadPrivate(priv);

        // loadSETS catches its own RepositoryException and records it as a warning, so a broken
        // .SETS shows up here only through the missing-ST check or partly built segments.
        loadSETS(sets, ediSet);

        loadSEGS(segs);

        loadELMS(elms);

        loadCODES(codes);

        loadCOMS(coms);

        if (stSegment == null)
            throw new RepositoryException("No ST segment was loaded from .SETS");
        // Recursing from the ST root reaches every segment attached by loadSETS and registers each
        // one in allSefSegments.
        populateSegmentsWithRespectiveElements(stSegment);

        // The envelope trees are built by hand with ordinals 1 and 2 and positions 100 and 200.
        // They are populated, so getSegmentElements can answer for ISA or GS, but they do not
        // appear in getMessageSegments.
        if (!skipEnvelopeSegs)
		{
	        // Create ISA Segment
	        isaSegment = new Segment("ISA,M", sef.getResponsibleAgency(), 1, 100, warningMessages);        
	        Segment gsSegment = new Segment("GS,M", sef.getResponsibleAgency(), 2, 200, warningMessages);
	        isaSegment.getChildSegments().add(gsSegment);   
	        populateSegmentsWithRespectiveElements(isaSegment);
	
	        // Create GE Segment
	        geSegment = new Segment("GE,M", sef.getResponsibleAgency(), 1, 100, warningMessages);
	        Segment ieaSegment = new Segment("IEA,M'", sef.getResponsibleAgency(), 2, 200, warningMessages);
	        geSegment.getChildSegments().add(ieaSegment);   
	        populateSegmentsWithRespectiveElements(geSegment);
        }

        return sef;
    }

    /**
     * Works without an instance: it reads only .INI and .SETS and returns one EDIMessage per set
     * line, with its name filled from EDIUtils where the release is known.
     */
    public static List<EDIMessage> loadSEFSets(String path) throws Exception
    {
    	List<EDIMessage> sets = new ArrayList<EDIMessage>(1);
        try
        {
            SEF sef = new SEF();
            ArrayList ini = new ArrayList();
            List<String> rawSets = new ArrayList<String>();
            BufferedReader in;

            in = UnicodeSupport.createBufferedReader(new File(path), "UTF-8");

            String str = "";
            String state = "";

            while ((str = in.readLine()) != null)
            {
                // Any other dot header switches to ".OTHER", so lines of sections such as .SEGS
                // are ignored in this pass.
                if (str.startsWith(".SETS"))
                    state = ".SETS";
                else if (str.startsWith(".INI"))
                    state = ".INI";
                else if (str.startsWith("."))
                    state = ".OTHER";


                if (".SETS".equals(state))
                	rawSets.add(str);
                else if (state.equals(".INI"))
                	ini.add(str);

            }

            try {
	    		// Same layout as loadINI: data on the second line, comma-separated as name, set
	    		// number, functional group version, agency, standard, description. A failure is
	    		// only printed, which leaves the standard null and the result empty.
	    		if (ini.size() > 1)
	    		{
	    			String str2 = (String)ini.get(1);
	    			
	            	Tokenize tokenizer = new Tokenize(str2,',');
	            	String name = tokenizer.nextToken();
	            	// skip the set number
	            	tokenizer.nextToken();
	            	String functionalGroupVersion = tokenizer.nextToken();
	            	String responsibleAgency = tokenizer.nextToken();
	            	String standard = tokenizer.nextToken();
	            	String description = tokenizer.nextToken();
		            sef.setDocumentType(name.trim());
		            sef.setFunctionalGroupVersion(functionalGroupVersion.trim());
		            sef.setResponsibleAgency(responsibleAgency.trim());
		            sef.setStandard(standard.trim());
		            sef.setDescription(description.trim());
	    		}
            } catch (Exception e1) {
				e1.printStackTrace();
			}
            //parse out all the sets
            try{
            	// Sets are listed only when a standard was read; with an empty or missing .SETS,
            	// the result is an empty list.
            	if (sef != null && sef.getStandard() != null && rawSets != null && !rawSets.isEmpty())
            	{
            		String sefStd = sef.getStandard();
            		if(sefStd.contains("X12-")){
            			sefStd = sefStd.substring(sefStd.indexOf("X12-")+4);
            		}
            		// After the "X12-" prefix is removed, the release must be all digits, for
            		// example "X12-4010" becomes "4010"; otherwise no sets are returned.
            		if(sefStd != null && TextUtil.isIntegralNumeric(sefStd)){
            			List<EDIMessage> ediMessages = EDIUtils.getEDIMessages(sefStd);
		            	for (String setStr : rawSets)
		            	{
		            		try{
		            			if (setStr.equals(".SETS"))
		            				continue;
		            			
		            			// The set ID is the text before "="; a line without "=" throws, is
		            			// printed, and is skipped while later lines are still processed.
		            			String trxSetID = setStr.substring(0, setStr.indexOf("="));
		            			
		            			if (trxSetID != null && !trxSetID.isEmpty())
		            			{
		            				EDIMessage ediMsg = getEDIMessageForTrxSetID(ediMessages, sefStd, trxSetID);
		            				sets.add(ediMsg);
		            			}
		            		} catch (Exception e) {
		            			e.printStackTrace();
		            		}
		            	}
			    	}	
            	}
            	
            } catch (Exception e) {
    			e.printStackTrace();
    		} 

            return sets;

        } catch (Exception x) {
            x.printStackTrace();
            // Failures outside the inner blocks, such as the file not opening, are printed and
            // then rethrown to the caller.
            throw x;
        }
    }

    /**
     * Always returns a message carrying the set ID and release; name, functional group and
     * industry ID are copied only from the first case-insensitive ID match in the release's
     * message list.
     */
    private static EDIMessage getEDIMessageForTrxSetID(List<EDIMessage> ediMessages, String sefStd, String trxSetID) {
        EDIMessage message = new EDIMessage();
				
		try {
			
			message.setTrxSetID(trxSetID);
			message.setReleaseUID(sefStd);
			//get transaction message information
			try{
				
				for(EDIMessage ediMsg : ediMessages){
					
					if(trxSetID.equalsIgnoreCase(ediMsg.getTrxSetID())){
						message.setName(ediMsg.getName());
						message.setFunctGroupId(ediMsg.getFunctGroupId());
						message.setVerRelIndustryId(ediMsg.getVerRelIndustryId());
						break;
					}
				}	
	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} catch (RepositoryException ex) {
			ex.printStackTrace();
		}
		return message;
	}

	/**
     * Load the Element Name Dictionary
     */
    private void loadElementNameDictionary() {
        try {

            // FileReader decodes with the platform default charset, unlike the UTF-8 reader used
            // for the SEF file itself.
            BufferedReader in = new BufferedReader(new FileReader(elmtNamesFilePath));

            String str;

            while ((str = in.readLine()) != null) {

                // Only the first two comma-separated tokens of each line are used, as element ID
                // and name; a repeated ID replaces the earlier name.
                Tokenize st = new Tokenize(str, ',');

                String elementId = st.nextToken();
                String elementName = st.nextToken();
                // transform html &'s to \'s
                while (elementName.indexOf("&") != -1) {
                    elementName = elementName.replace('&', '\\');
                }

                oiElementNameDictionary.put(elementId, elementName);
            }
            in.close();
        } catch (Exception e) {
            warningMessages.add(LocalizedText.getLocalizedString("LBL_ERRORS_OCCURED_LOADING")
                    + " elementnames.csv: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Load (and parse) the CODES of the SEF file.
     * 
     * @param list
     */
    private void loadCODES(ArrayList list) {
        // Index 0 is the ".CODES" header, so a size of 1 means an empty section. A line without
        // "=" makes substring throw, and that exception is not caught here; a repeated ID keeps
        // the last line.
        if (list.size() > 1) {
            for (int i = 1; i < list.size(); i++) {
                String elm = (String) list.get(i);

                String elementId = elm.substring(0, elm.indexOf("="));
                String elementData = elm.substring(elm.indexOf("=") + 1);

                codesDictionary.put(elementId, elementData);
            }
        }
    }

    /**
     * Load (and parse) the COMS of the SEF file.
     * 
     * @param list
     *            List of COMS from the SEF file.
     */
    private HashMap loadCOMS(List list) {
        // Same key/value split as the other section loaders; composite IDs are the keys that
        // Segment.setRawElementData later resolves.
        if (list.size() > 1) {
            for (int i = 1; i < list.size(); i++) {
                String com = (String) list.get(i);

                String comName = com.substring(0, com.indexOf("="));
                String elements = com.substring(com.indexOf("=") + 1);

                comsDictionary.put(comName, elements);
            }
        }

        return comsDictionary;
    }

    /**
     * Build an ELMS definition list.
     * 
     * @param list
     */
    private void loadELMS(ArrayList list) {

        if (list.size() > 1) {
            for (int i = 1; i < list.size(); i++) {
                String elm = (String) list.get(i);

                // Element ID before the first "=", raw definition after it; a later duplicate ID
                // overwrites an earlier one.
                String elementId = elm.substring(0, elm.indexOf("="));
                String elementData = elm.substring(elm.indexOf("=") + 1);

                elementDictionary.put(elementId, elementData);
            }
        }
    }

    /**
     * This method builds a segment dictionary of this document.
     * 
     * @param list
     */
    private void loadSEGS(ArrayList list) {
        if (list.size() > 1) {
            for (int i = 1; i < list.size(); i++) {
                String seg = (String) list.get(i);

                // Keys must match Segment.getName() exactly, because
                // populateSegmentsWithRespectiveElements looks definitions up by that name and
                // throws when one is missing.
                String segName = seg.substring(0, seg.indexOf("="));
                String elements = seg.substring(seg.indexOf("=") + 1);

                segmentDictionary.put(segName, elements);
            }
        }
    }

    /**
     * Load the INI values from the SEF file.
     * 
     * @param list
     */
    private void loadINI(ArrayList list) {

        try {
            // The data sits on the second line of the section, because the ".INI" header itself is
            // at index 0.
            if (list.size() > 1) {
                String str = (String) list.get(1);

                Tokenize tk = new Tokenize(str, ',');

                String name = tk.nextToken();
                // skip the set number
                tk.nextToken();
                String functionalGroupVersion = tk.nextToken();
                String responsibleAgency = tk.nextToken();
                String standard = tk.nextToken();
                String description = tk.nextToken();

                // Fields are assigned only after all six tokens are read, so a tokenizing failure
                // leaves every field unset and records a single warning.
                sef.setDocumentType(name.trim());
                sef.setFunctionalGroupVersion(functionalGroupVersion.trim());
                sef.setResponsibleAgency(responsibleAgency.trim());
                sef.setStandard(standard.trim());
                sef.setDescription(description.trim());
            }
        } catch (Exception e) {
            warningMessages.add(LocalizedText.getLocalizedString("LBL_ERRORS_OCCURED_LOADING")
                    + " .INI: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Handles the .PRIVATE section; its lines are currently not parsed.
     * 
     * @param list
     */
    private void loadPrivate(ArrayList list) {

        try {
            if (list.size() > 1) {
            }
        } catch (Exception e) {
            warningMessages.add(LocalizedText.getLocalizedString("LBL_ERRORS_OCCURED_LOADING")
                    + " .PRIVATE: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void loadSETS(ArrayList list)
    {
    	loadSETS(list, null);
    }

    /**
     * Load and parse the SETS of the SEF file.
     * 
     * @param list
     * @param ediSet
     *            the set to load, or null to load the only set present
     */
    private void loadSETS(ArrayList list, String ediSet) 
    {
        // Parses the set body character by character. "^" starts an area, "+n" changes the
        // position step, "[X]" adds a segment, "{id:max+n[X]" opens a loop led by X, and "}"
        // closes it.
        try {
            Segment parentSegment = null;

            // Ordinals run 1, 2, 3 across all segments. Positions grow by incrementBy, 10 until a
            // "+n" changes it, and the new step stays in force for the rest of the set.
            int nextSegmentOrdinalNumber = 1;
            int nextPositionNumber = 0;
            int incrementBy = 10;
            int decrementedBy = 0;
            int area = 0;

            for (int i = 0; i < list.size(); i++) {
                String str = (String) list.get(i);

                if (str.equals(".SETS"))
                    continue;

                // Once a set number has been recorded and no ediSet was asked for, any further set
                // line aborts parsing, so without a selector only single-set files parse.
                if (sef.getTransationSetNumber() != null && (ediSet == null || ediSet.isEmpty()))
                {
                    errorMessages.add(LocalizedText.getLocalizedString("LBL_SEF_PARSER_WARNING_MUTLIPLE_SETS"));
                    throw new RepositoryException("Multiple .SETS are found for this Transaction Set, unable to parse");
                }
                else
                {
                	String setNumber = str.substring(0, str.indexOf("="));
                	
                	// With a selector, non-matching set lines are skipped whole, and only the
                	// matching line's number is recorded.
                	if (ediSet != null && !setNumber.equalsIgnoreCase(ediSet))
                		continue;
                	else
                		sef.setTransationSetNumber(setNumber);
                }

                // What remains after "=" is the segment and loop string that the loop below
                // consumes from the front.
                str = str.substring(str.indexOf("=") + 1);

                // Loop / Segment traversal
                int loopLevel = 0;
                // Each branch removes the part it parsed from the front of str, so the loop ends
                // when the whole string has been consumed.
                while (str.length() > 0) {
                    boolean isDecremented = false;

                    // area parsing
                    if (str.charAt(0) == '^') {
                        // A new area resets the position to 0 and makes ST the parent again, so
                        // with a step of 10 the next segment gets position 10 and hangs directly
                        // under ST.
                        str = str.substring(1);
                        parentSegment = stSegment;

                        nextPositionNumber = 0;
                        area++;
                    }
                    // increment parsing
                    else if (str.charAt(0) == '+') {

                        int nextSquareBracketIdx = str.indexOf("[");
                        int nextCurlyBraceIdx = str.indexOf("{");
                        // 999999 stands in for a missing bracket, so the comparison picks
                        // whichever of "[" or "{" is actually present. For example, "+5{..." sets
                        // the step to 5 and leaves "{...".
                        if (nextSquareBracketIdx == -1)
                            nextSquareBracketIdx = 999999;
                        if (nextCurlyBraceIdx == -1)
                            nextCurlyBraceIdx = 999999;

                        if (nextSquareBracketIdx < nextCurlyBraceIdx) {
                            // str = +10[SEGMENT_NAME]
                            // parse out 10
                            incrementBy = Integer.parseInt(str.substring(1, nextSquareBracketIdx));

                            str = str.substring(nextSquareBracketIdx);
                        }
                        // +5{LOOP_NAME[SEGMENT_NAME]}
                        else if (nextCurlyBraceIdx < nextSquareBracketIdx) {
                            // parse out 5
                            incrementBy = Integer.parseInt(str.substring(1, nextCurlyBraceIdx));

                            str = str.substring(nextCurlyBraceIdx);
                        }
                        else
                            throw new RepositoryException("Increment not followed by a segment or loop: " + str);
                    }
                    // start of segment data
                    // str = [SEGMENT_NAME]{LOOP_NAME[SEGMENT_NAME]}
                    else if (str.charAt(0) == '[') {
                        // The segment text is whatever lies between "[" and the first "]", so
                        // "[XYZ]" gives "XYZ".
                        String thisSegment = str.substring(1, str.indexOf("]"));

                        str = str.substring(str.indexOf("]") + 1);

                        // The step is added before the segment is built, so with the default step
                        // the first segment sits at position 10.
                        nextPositionNumber += incrementBy;

                        Segment seg = new Segment(thisSegment, sef.getResponsibleAgency(),
                                nextSegmentOrdinalNumber, nextPositionNumber, warningMessages);
                        if (nextPositionNumber > sef.maxPosNo) {
                            sef.maxPosNo = nextPositionNumber;
                        }

                        // Segments that come before any "^" are counted as area 1.
                        if (area == 0) {
                            area++;
                        }
                        seg.setArea(area);

                        seg.setLoopLevel(loopLevel);

                        nextSegmentOrdinalNumber = seg.getOrdinalNumber() + 1;

                        // first segment (most drill downs... the loop level should be 0).
                        if (parentSegment == null) {
                            // The transaction starts from the ST segment;
                            // if the first segment found is not ST, stop processing.
                            if (!lenientStartSegName && thisSegment.indexOf("ST") == -1) {
                                errorMessages.add(LocalizedText.getLocalizedString("LBL_SEF_PARSER_WARNING_INVALID_STARTING_POINT"));
                                throw new RepositoryException("First segment found was not an ST segment");
                            }

                            stSegment = seg;
                            parentSegment = seg;

                            sef.setStSegment(stSegment);
                        }
                        // handle childs
                        else {
                            // Later segments attach to the current parent: ST at top level, or the
                            // segment that opened the innermost loop.
                            parentSegment.addChildSegment(seg);
                        }

                        sefSegments.add(seg);
                    }
                    // Start of loop
                    // str = {LOOP_NAME[SEGMENT_NAME]}
                    else if (str.charAt(0) == '{') {
                        // Worked example for "{L1:5+20[AB]": max loops "5", step 20, loop ID "L1",
                        // and AB opens the loop. For "{L2-5[AB]": max loops "1", loop ID "L2", and
                        // the position moves back by 5 instead of forward.
                        loopLevel++;
                        String beforeSegment = str.substring(1, str.indexOf("["));
                        int maxLoopsIdx = beforeSegment.indexOf(":");
                        int incrementByIdx = beforeSegment.indexOf("+");
                        int decrementedByIdx = beforeSegment.indexOf("-");
                        // Without ":", the loop may occur once.
                        String maxLoops = "1";
                        if (maxLoopsIdx != -1) {
                            int maxLoopsEndIdx = (incrementByIdx != -1 ? incrementByIdx
                                    : beforeSegment.length());
                            maxLoops = beforeSegment.substring(maxLoopsIdx + 1, maxLoopsEndIdx);
                        }
                        if (incrementByIdx != -1) {
                            incrementBy = Integer.parseInt(beforeSegment.substring(incrementByIdx + 1));
                            beforeSegment = beforeSegment.substring(0, incrementByIdx);
                        }
						if (decrementedByIdx != -1) {
							isDecremented = true;
							decrementedBy = -Integer.parseInt(beforeSegment
									.substring(decrementedByIdx + 1));
							beforeSegment = beforeSegment.substring(0,
									decrementedByIdx);
						} else
							decrementedBy = 0;

                        // The loop ID ends at ":" if present, otherwise at "+", otherwise at the
                        // end of the text.
                        int loopIdEndIdx = (maxLoopsIdx != -1 ? maxLoopsIdx : incrementByIdx);
                        if (loopIdEndIdx == -1)
                            loopIdEndIdx = beforeSegment.length();
                        String loopId = beforeSegment.substring(0, loopIdEndIdx);

                        str = str.substring(str.indexOf("["));
                        String thisSegment = str.substring(1, str.indexOf("]"));

                        str = str.substring(str.indexOf("]") + 1);

                        // A "-n" moves only this segment's position back; the step set by "+"
                        // still applies to the segments after it.
                        if (isDecremented) {
                            nextPositionNumber += decrementedBy;
                            isDecremented = false;
                        } else
                            nextPositionNumber += incrementBy;

                        Segment seg = new Segment(thisSegment, sef.getResponsibleAgency(),
                                nextSegmentOrdinalNumber, nextPositionNumber, warningMessages);
                        if (nextPositionNumber > sef.maxPosNo) {
                            sef.maxPosNo = nextPositionNumber;
                        }

                        if (area == 0) {
                            area++;
                        }
                        seg.setArea(area);

                        seg.setLoopLevel(loopLevel);

                        // A loop with an empty ID, as in "{[AB]", is identified by its first
                        // segment's name.
                        if (loopId.length() > 0)
                            seg.setStartsLoopId(loopId);
                        else
                            seg.setStartsLoopId(thisSegment);

                        nextSegmentOrdinalNumber = seg.getOrdinalNumber() + 1;

                        // Sometimes the max loops is denoted with a
                        // >1
                        // represents more than one, with no upper
                        // limit... therefore it is kept as given,
                        // as a segment's max usage of >1 is
                        seg.setMaxLoops(maxLoops);

                        // The loop's first segment is a child of the current parent and becomes
                        // the parent of the following segments until the matching "}".
                        parentSegment.addChildSegment(seg);
                        parentSegment = seg;

                        sefSegments.add(seg);
                    }
                    // End of loop.
                    // str = }{LOOP_NAME[SEGMENT_NAME]}
                    else if (str.charAt(0) == '}') {
                        // Closing a loop moves the parent up one level, back to the segment that
                        // held the loop's first segment.
                        loopLevel--;
                        str = str.substring(1);

                        if (parentSegment != null)
                            parentSegment = parentSegment.getParentSegment();
                        else {
                            errorMessages.add(LocalizedText.getLocalizedString("LBL_SEF_PARSER_WARNING_INVALID_PARENT_SEGMENT"));
                            throw new RepositoryException("Unable to position parentSegment back 1 level");
                        }
                    }
                    else
                        throw new RepositoryException("Unexpected character in .SETS: " + str.charAt(0));
                }

            }
        } catch (RepositoryException re) {
            // Only RepositoryException is caught and recorded as a warning; a
            // NumberFormatException from a malformed step, or an index error from a missing
            // bracket, leaves loadSEF unchecked.
            warningMessages.add(LocalizedText.getLocalizedString("LBL_ERRORS_OCCURED_LOADING")
                    + " .SETS: " + re.getMessage());
            re.printStackTrace();
        }
    }

    /**
     * Loads the version from the first line of the .VER section.
     * 
     * @param list
     *            Lines of the .VER section.
     */
    private void loadVER(ArrayList list) {

        // The default "1.0" stays when there is no .VER section or reading it fails; otherwise the
        // text after ".VER" on the header line, such as "1.6" from ".VER 1.6", is used.
        sef.setSEFVersion("1.0");

        try {
            if (list.size() > 0) {
                String str = (String) list.get(0);

                String searchStr = ".VER";
                String version = str.substring(str.indexOf(searchStr) + searchStr.length());

                sef.setSEFVersion(version.trim());
            }
        } catch (Exception e) {
            warningMessages.add(LocalizedText.getLocalizedString("LBL_ERRORS_OCCURED_LOADING")
                    + " .VER: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * This is a recursive function, the parent segment must be the stSegment to make sure that the
     * entire segment tree is read and attached to the elements.
     * 
     * @param segment
     */
    private void populateSegmentsWithRespectiveElements(Segment segment)
            throws RepositoryException {
        String name = segment.getName();

        // The definition is found by segment name and handed over together with the composite
        // dictionary, so composite elements can be expanded from .COMS.
        String rawElementData = (String) segmentDictionary.get(name);

        if (rawElementData != null)
            segment.setRawElementData(rawElementData, comsDictionary);
        else {
            warningMessages.add(LocalizedText.getLocalizedString("LBL_SEF_PARSER_WARNING_SEGMENT_DEF_NOT_FOUND")
                    + " " + name);
            // A missing definition aborts the whole walk, and through loadSEF the constructor,
            // rather than just skipping that segment.
            throw new RepositoryException("Segment definition not found in .SEGS for " + name);
        }

        // Registered after its elements are set, so lookups in getSegmentElements find a segment
        // that is already populated.
        allSefSegments.put(segment.getName(), segment);
        
        for (int i = 0; i < segment.getChildSegments().size(); i++) {
            Segment childSeg = (Segment) segment.getChildSegments().get(i);
            populateSegmentsWithRespectiveElements(childSeg);
        }
    }

    @Override
    public List<CodeListEntry> getCodeList(String dataElementID, String releaseUID, String txnSetId,
            Field field) throws RepositoryException {
        // Code lists come from EDIUtils using the given release and set, not from the .CODES
        // section loaded here.
        return EDIUtils.getCodeList(dataElementID, releaseUID, txnSetId, field);
    }

    @Override
    public Map<String, Map<String, String>> getSpecialRecMapConds(String releaseUID, String txnSetId,
            String loopId, String segId, String segNm, String posNo) throws RepositoryException {
        // Also answered by EDIUtils alone, independent of the loaded file.
        return EDIUtils.getSpecialRecMapConds(releaseUID, txnSetId, loopId, segId, segNm, posNo);
    }

    /**
     * Position numbers are padded with leading zeros to 3 digits for "4010" releases and to 4
     * digits for releases EDIUtils treats as 5010 or newer, so "10" becomes "010" or "0010". Other
     * releases, a null argument, or a long enough number leave the value unchanged.
     */
    public String fixPositionNumber(String releaseUID, String positionNumber) {
        if ((positionNumber != null) && (releaseUID != null)) {
            if (releaseUID.startsWith("4010") && (positionNumber.length() < MIN_POSITION_NUMBER_LENGTH_4010)) {
                positionNumber = pad(positionNumber, MIN_POSITION_NUMBER_LENGTH_4010);
            } else {
                if (EDIUtils.isSupport5010AndNewer(releaseUID)
                        && (positionNumber.length() < MIN_POSITION_NUMBER_LENGTH_5010))
                    positionNumber = pad(positionNumber, MIN_POSITION_NUMBER_LENGTH_5010);
            }
        }

        return positionNumber;
    }

    /**
     * Pads a numeric <code>String</code> with leading zeros up to the given length.
     * 
     * @param pad
     *            The <code>String</code> to pad.
     * @param length
     *            The length to pad to.
     * @return The padded <code>String</code>.
     */
    public String pad(String pad, int length) {
        if (pad != null) {
            StringBuilder paddedString = new StringBuilder("");

            // When the string is already as long as the target, padding is zero or negative and
            // the loop adds nothing; for example "7" with length 3 becomes "007", and a null input
            // is returned as null.
            int padding = length - pad.length();
            for (int i = 0; i < padding; i++) {
                paddedString.append("0");
            }

            pad = paddedString.toString() + pad;
        }
        return pad;
    }

}
