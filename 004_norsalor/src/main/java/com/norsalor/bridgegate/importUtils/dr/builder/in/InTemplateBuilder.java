package com.norsalor.bridgegate.importUtils.dr.builder.in;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.InboundTemplate;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.importUtils.dr.builder.ITemplateBuilder;
import com.norsalor.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * Inbound Template Builder builds an Inbound Template Container (ConditionalTemplate) for the Integrator connection by calling different tasks as needed for each data format
 * Currently, the template maintenance is being set so that:
 *   Maintenance.FileName equals the file location and file name
 *   ConditionalTemplate.TemplateName equals the template file name
 */
public abstract class InTemplateBuilder  implements ITemplateBuilder {
	
	protected String version;
	protected String type;
	protected InboundTemplateMaintenance itMaint;
	protected InboundTemplate it;

    /**
     * Formats the value with at least two digits.
     */
    public static String formatTwoDigit(int value)
    {
        // For example 7 becomes "07", while 123 stays "123".
        return new DecimalFormat ("00").format (value);
    }

	public InTemplateBuilder(String version, String type) {
		this.version = version;
		this.type = type;
		this.it = new InboundTemplate();
		// The maintenance record is taken from the template under the "INTERNAL_NEW" name,
		// matching the condition added in createFile.
		this.itMaint = it.getInboundTemplateMaintenance("INTERNAL_NEW");
	}

	public String getVersion() {
		return version;
	}
	
	protected void setVersion(String version) {
		this.version = version;
	}

	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}
	
	public InboundTemplateMaintenance getInboundTemplateMaintenance() {
		return itMaint;
	}
	
	@Override
	public File createFile(String xmlFileLocation, String xmlFileName) throws IOException {
		if(xmlFileLocation == null) {
			throw new IllegalArgumentException("xmlFileLocation argument is null");
		}
		
		if(xmlFileName == null) {
			throw new IllegalArgumentException("xmlFileName argument is null");
		}
		
		// The location must be relative because it is appended to the account root below.
		if(FileUtil.isAbsolutePath(xmlFileLocation)) {
			throw new IllegalArgumentException("xmlFileLocation is absolute");
		}
		
		File locationDir = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + xmlFileLocation);
		// The directory is not created here; the caller must make sure it exists.
		if(!locationDir.exists()) {
			throw new IOException("The location directory (" + locationDir.getAbsolutePath() + ") does not exist");
		}
		
		File file = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + xmlFileLocation + File.separator + xmlFileName);
		if(!file.exists()) {
			// An existing file is reused rather than replaced, and the return value of
			// createNewFile is ignored.
			file.createNewFile();
		}
		
		// Each call adds another condition to the same template, so calling this twice gives two
		// conditions.
		ConditionalTemplate ct = new ConditionalTemplate();
		ct.setName("INTERNAL_NEW");
		ct.setTemplateName(xmlFileName);
		it.addCondition(ct);
		it.setTemplateLocation(xmlFileLocation);
		
		// The stored file name is relative to the account root, like the location.
		itMaint.setFileName(xmlFileLocation + File.separator + xmlFileName);
		
		return file;
	}
}
