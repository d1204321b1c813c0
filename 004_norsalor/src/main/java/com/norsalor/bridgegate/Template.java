/*
 * Holds a template's settings: header and footer maps, a template header, its data type, its
 * location and modification time, an adapter attribute map and the template's items keyed by id.
 * The getters for the header, footer, template header and item maps create an empty map when none
 * is set. The data type, location and adapter attribute map stay null until set.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.datatypes.IDataType;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unchecked", "serial"})
public class Template implements Serializable {
	private static final long serialVersionUID = 1L;
	// Maps each footer key to its own map of string values.
	protected Map<String, Map<String, String>> fileFooterMap = null;
    protected Map<String, String> fileHeaderMap = null;
    protected Map<String, Object> templateHeader = null; 

    protected File templateFile;
    private IDataType dataType = null;

    // Created as a synchronized map when first requested, but setTemplateItemMap installs the
    // given map as it is.
    private Map<String, TemplateItem> templateItemMap;
    
    
    private String templateLocation;
    private long lastModified;
    protected String name = "";
    // Must be set through setAdapterAttributeMap before setName is called.
    protected HashMap adapterAttributeMap = null;

    public Template() {
    }
    public HashMap getAdapterAttributeMap() {
        return adapterAttributeMap;
    }
    public void setAdapterAttributeMap(HashMap hm) {
        adapterAttributeMap = hm;
    }
    
    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
    
    public String getName() {
        return name;
    }

    // Also writes the name under NAME in the adapter attribute map, so that map must already be
    // set.
    public void setName(String n) {
        this.name = n;
        adapterAttributeMap.put("NAME", name);
    }

    public Map<String, String> getFileHeaderMap() {
        if (fileHeaderMap == null) {
            fileHeaderMap = new HashMap<String, String>();
        }
        return fileHeaderMap;
    }
    public void setFileHeaderMap(Map<String, String> fileHeaderMap) {
        this.fileHeaderMap = fileHeaderMap;
    }
    public Map<String, Map<String, String>> getFileFooterMap() {
        if (fileFooterMap == null) {
            fileFooterMap = new HashMap<String, Map<String, String>>();
        }
        return fileFooterMap;
    }
    public void setFileFooterMap(HashMap<String, Map<String, String>> fileFooterMap) {
        this.fileFooterMap = fileFooterMap;
    }

    public Map<String, Object> getTemplateHeader() {
        if (templateHeader == null) {
            templateHeader = new HashMap<String, Object>();
        }
        return templateHeader;
    }

    public void setTemplateHeader(Map<String, Object> templateHeader) {
        this.templateHeader = templateHeader;
    }

    public IDataType getDataType() {
        return dataType;
    }
    public void setDataType(IDataType dataType) {
        this.dataType = dataType;
    }
    public String getTemplateLocation() {
        return templateLocation;
    }
    public void setTemplateLocation(String templateLocation) {
        this.templateLocation = templateLocation;
    }
    
    // Goes through getTemplateItemMap, so the item map is created if needed; an existing id is
    // overwritten.
    public void addItemToMap(String theItemId, TemplateItem theItem) {
    	getTemplateItemMap().put(theItemId, theItem);
    }
    
    public Map<String, TemplateItem> getTemplateItemMap() {
    	if (templateItemMap == null) {
    		templateItemMap = Collections.synchronizedMap(new HashMap<String, TemplateItem>());
    	}
		return templateItemMap;
	}
	public void setTemplateItemMap(HashMap<String, TemplateItem> templateObjectMap) {
		this.templateItemMap = templateObjectMap;
	}

}
