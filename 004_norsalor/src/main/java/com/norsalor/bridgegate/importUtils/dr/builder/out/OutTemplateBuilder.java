/*
 * Base for outbound template builders. It holds version and type, creates an OutboundTemplate and
 * its maintenance record, and stamps the version as the file type version. createFile checks that
 * the location is relative to the account root and already exists. It then creates the target
 * file, plus any missing parents, and records location and name in the maintenance record. Header
 * and template creation are left to subclasses.
 */
package com.norsalor.bridgegate.importUtils.dr.builder.out;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.importUtils.dr.builder.ITemplateBuilder;
import com.norsalor.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DecimalFormat;

/**
 * Outbound Template Builder builds an Outbound Template Maintenance for the account by calling different task chain as needed for each data format 
 */
public abstract class OutTemplateBuilder implements ITemplateBuilder {

	protected String version;
	protected String type;
	protected OutboundTemplateMaintenance otMaint;
	protected OutboundTemplate ot;

    /**
     * Formats the value with at least two digits.
     */
    public static String formatTwoDigit(int value)
    {
        // Pads to at least two digits: 7 gives "07", while 123 stays "123".
        return new DecimalFormat ("00").format (value);
    }

	public OutTemplateBuilder(String version, String type) {
		this.version = version;
		this.type = type;
		this.ot = new OutboundTemplate();
		this.otMaint = ot.getOutboundTemplateMaintenance();
		// The empty-string concatenation turns a null version into the text "null".
		this.otMaint.setFileTypeVersion("" + version);
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getType() {
		return type;
	}
	
	@Override
	public void setType(String type) {
		this.type = type;
	}
	
	protected void setVersion(String version) {
		this.version = version;
	}

	@Override
	public File createFile(String xmlFileLocation, String xmlFileName) throws IOException {
		if(xmlFileLocation == null) {
			throw new IllegalArgumentException("xmlFileLocation argument is null");
		}
		
		if(xmlFileName == null) {
			throw new IllegalArgumentException("xmlFileName argument is null");
		}
		
		// The location is joined onto the account root, so it must be relative.
		if(FileUtil.isAbsolutePath(xmlFileLocation)) {
			throw new IllegalArgumentException("xmlFileLocation is absolute");
		}
		
		File locationDir = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + xmlFileLocation);
		// The location directory itself must exist; only folders contained in xmlFileName are
		// created below.
		if(!locationDir.exists()) {
			throw new IOException("The location directory (" + locationDir.getAbsolutePath() + ") does not exist");
		}
		
		File file = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + xmlFileLocation + File.separator + xmlFileName);
		if(!file.exists()) {
      		// Creation failures are only printed, never thrown, so the File is still returned and
      		// recorded even if nothing was created on disk.
      		try {
	      		try {
					Files.createDirectories(file.getParentFile().toPath());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
      			Files.createFile(file.toPath());
      		} catch(Exception e) {
      			e.printStackTrace();
      		}
		}
		
		// Stores the relative path, e.g. "a/b" plus "t.xml" gives "a/b/t.xml" on a slash-separated
		// system.
		this.otMaint.setFileName(xmlFileLocation + File.separator + xmlFileName);
		return file;
	}
	
}
