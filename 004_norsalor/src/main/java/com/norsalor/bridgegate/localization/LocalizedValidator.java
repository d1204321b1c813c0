package com.norsalor.bridgegate.localization;

/**
 * Anchor of the localization resources: LocalizedText checks through this class's loader which
 * language property files (/properties/...) are on the class path.
 */
public final class LocalizedValidator {

	/**
	 * Never instantiated; only the class is used, as a loader anchor.
	 */
	private LocalizedValidator() {
	}
}
