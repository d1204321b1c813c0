package com.norsalor.bridgegate.importUtils.dr.builder;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Template Generator is a utility class that delegates creating data-format based inbound/outbound templates to the wrapped Template Builder
 */
public final class TemplateGenerator {
	
	private ITemplateBuilder builder;
	
	public TemplateGenerator(final ITemplateBuilder builder) {
		this.builder = builder;
	}
	
	public void generateTemplate(final File templateFile) throws RepositoryException, IOException {
		// Runs at most once: the loop body executes only when the file lies under the account
		// root.
		for(final String location : getFileLocation(templateFile)) {
			generateTemplate(location, templateFile.getName());
		}
	}
	
	/**
	 * Returns the parent directory relative to the account root, or nothing when outside it.
	 */
	private Option<String> getFileLocation(final File templateFile) {
		File root = new File(BridgeGateController.getInstance().getAccountRootDir());
		String templatePath = templateFile.getParentFile().getAbsolutePath();
		String rootPath = root.getAbsolutePath();
		// A plain prefix test, so a sibling directory such as root2 also matches; a file directly
		// in the root yields an empty location.
		if(templatePath.startsWith(rootPath)) {
			return Some.of(templatePath.substring(Math.min(rootPath.length() + 1, templatePath.length()))); // +1 for separator
		}
		
		return None.of();
	}
	
	/**
	 * The order matters: createFile registers the template and file name that the header and
	 * template steps build on.
	 */
	public void generateTemplate(final String xmlLocation, final String xmlFile) throws RepositoryException, IOException {
		builder.createFile(xmlLocation, xmlFile);
		builder.setTemplateHeader(xmlLocation, xmlFile);
		builder.createTemplate(xmlLocation, xmlFile);
	}
	
	public boolean isTemplateCreated() {
		return builder.isTemplateCreated();
	}
	
	public List<String> getWarnings() {
		// A null list from the builder becomes a new empty list, so callers never receive null.
		return Option.of(builder.getWarnings()).getOrElse(new ArrayList<String>());
	}
	
	public List<String> getErrors() {
		return Option.of(builder.getErrors()).getOrElse(new ArrayList<String>());
	}
	
	public ITemplateBuilder getBuilder() {
		return builder;
	}

}
