/*
 * Declares the lookups an EDI repository accessor offers: messages, their segments, segment
 * elements, segment and composite rules, code lists, and standard and release details. Each lookup
 * is keyed by IDs and may throw RepositoryException. getErrors and getWarnings return error and
 * warning text as sets of strings.
 */
package com.norsalor.bridgegate.importUtils.dr.edi;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.sef.SEF;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * @ingroup IMPORTUTILSDREDI
 */
public interface IEDIDocRepAccessor
{
    List<EDIMessageSegment> getMessageSegments(String trxSetID) throws RepositoryException;

    List<EDISegmentDataElement> getSegmentElements(String segmentID) throws RepositoryException;

    List<EDISegmentRule> getSegmentRules(String segmentID) throws RepositoryException;

    List<EDISegmentRule> getCompositeRules(String compositeID) throws RepositoryException;

    List<CodeListEntry> getCodeList(String dataElementID, String standardID, String segmentID, Field field)
                                                                                                          throws RepositoryException;

    EDISegment getSegment(String segmentID) throws RepositoryException;

    /**
     * Returns nothing, so the standard and release can come back only through the array arguments.
     */
    void getStandardAndRelease(String releaseID, EDIStandard[] standard, EDIRelease[] release) throws RepositoryException;

    SEF getSef();

    Set<String> getErrors();

    Set<String> getWarnings();

    EDIMessage getMessage(String pTrxSetId) throws RepositoryException;

    /**
     * Returns a map of maps keyed by strings, looked up from a segment, an element, a value, a
     * release and two reference numbers.
     */
    Map<String, Map<String, String>> getSpecialRecMapConds(String segmentID, String dataElementID, String value,
                                                           String releaseID, String segmentRefNo, String dataElemRefNo)
                                                                                                                       throws RepositoryException;
}
