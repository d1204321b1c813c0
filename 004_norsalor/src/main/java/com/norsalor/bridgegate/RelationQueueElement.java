package com.norsalor.bridgegate;

/**
 * A parsed relation queued for the data write thread together with the translator info it belongs to.
 */
public class RelationQueueElement {

	/**
	 * Kept with the relation so the write thread uses the templates of the translation that
	 * produced it.
	 */
	private final Relation relation;
	private final TranslatorInfo translatorInfo;

	public RelationQueueElement(Relation relation, TranslatorInfo translatorInfo) {
		this.relation = relation;
		this.translatorInfo = translatorInfo;
	}

	public Relation getRelation() {
		return relation;
	}

	public TranslatorInfo getTranslatorInfo() {
		return translatorInfo;
	}
}
