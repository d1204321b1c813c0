package com.norsalor.bridgegate.importUtils.dr.builder.out;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;

/**
 * Builds the outbound 997 functional acknowledgement template of a release: the 997 transaction
 * set, whose AK1 elements take the values of the acknowledged group's GS elements and whose AK2
 * elements those of its ST elements (same data elements, e.g. AK102 = GS06 group control
 * number, AK202 = ST02 transaction set control number).
 */
public class EDI997OutTemplateBuilder extends EDIOutTemplateBuilder {

	public EDI997OutTemplateBuilder(String version, String type) throws RepositoryException {
		// A SEF source, a null type or an empty type all select the 997 transaction set. Any other
		// type is used as given.
		super(version, "SEF".equals(type) || type == null || type.length() == 0 ? "997" : type);
	}

	@Override
	protected void completeTemplate() {
		mapFrom(findLoop(otMaint.getBody(), "AK1"), "GS");
		mapFrom(findLoop(otMaint.getBody(), "AK2"), "ST");
	}

	/** Feeds the acknowledgement's elements from the inbound segment's elements of the same data element. */
	private void mapFrom(Loop ack, String segment) {
		if (ack == null) return;
		// Without this entry the acknowledgement loop is not fed from an inbound record of its own
		// segment. Its elements point at GS or ST instead.
		ack.getAttribMap().remove("LOOP_SOURCE_NAME");
		for (Object o : ack.getFieldList()) {
			if (!(o instanceof Field) || ((Field) o).getElementID() == null) continue;
			Field f = (Field) o;
			for (Object src : sourceFields(segment)) {
				// If several source fields share this element ID, the last one wins.
				if (src instanceof Field && f.getElementID().equals(((Field) src).getElementID())) {
					f.setRecordType(segment);
					f.setMapName(((Field) src).getMapName());
				}
			}
		}
	}

	private java.util.List sourceFields(String segment) {
		// The header loop is searched before the body, so a segment present in both maps from the
		// header.
		Loop l = findLoop(otMaint.getHeaderLoop(), segment);
		if (l == null) l = findLoop(otMaint.getBody(), segment);
		return l == null ? java.util.Collections.emptyList() : l.getFieldList();
	}
}
