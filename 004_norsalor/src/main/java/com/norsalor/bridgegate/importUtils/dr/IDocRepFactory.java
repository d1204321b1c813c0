/*
 * Contract for per-standard factories: look up a repository accessor by key, list releases and
 * list standards.
 */
package com.norsalor.bridgegate.importUtils.dr;

import java.util.List;

public interface IDocRepFactory {  

	public DocRepAccessor getDocRepository(String key) throws RepositoryException;
	public List<AbstractRelease> getReleases();
	public List<String> getStandards();
	
}
