package com.norsalor.bridgegate.importUtils.dr.builder;

import com.norsalor.bridgegate.importUtils.dr.RepositoryException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Interface for all type of template builder.
 * 
 * Template Builders generates template containers (either Inbound or Outbound Template Maintenance for the account) with pre-populated template (mappings and properties). 
 */
public interface ITemplateBuilder {	

	/**
	 * Check if template is successfully created
	 */
	boolean isTemplateCreated();
	
	/**
	 * Create file location and file name specified inside the template header.
	 * @param xmlFileLocation
	 * @param xmlFileName
	 * @return a File object.
	 * @throws IOException  When problem with File creation
	 */
	File createFile(String xmlFileLocation, String xmlFileName) throws IOException;
	
	/**
	 * Initialize template header for Inbound or Outbound Template Maintenance
	 * @param xmlFileLocation
	 * @param xmlFileName
	 * @return a Map of initialized template header properties of the Template
	 */
	Map<String, Object> setTemplateHeader(String xmlFileLocation, String xmlFileName);
	
	/**
	 * Create template at given xml file location and name
	 * @param xmlFileLocation
	 * @param xmlFileName
	 * @throws IOException
	 */
	void createTemplate(String xmlFileLocation, String xmlFileName) throws RepositoryException, IOException;
	
	/**
	 * Sets data format type of the Inbound or Outbound Template to be created
	 * @param type
	 */
	void setType(String type);
	
	/**
	 * Messages gathered during template creation; TemplateGenerator treats a null list as empty.
	 */
	List<String> getWarnings();
	List<String> getErrors();

}
