/*
 * Abstract base type for the release objects that IDocRepFactory.getReleases returns.
 */
package com.norsalor.bridgegate.importUtils.dr;

public abstract class AbstractRelease {

}
