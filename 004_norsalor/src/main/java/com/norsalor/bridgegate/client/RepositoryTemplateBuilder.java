/*
 * Builds inbound and outbound template files from every source file of one type in a directory,
 * either through the JSON builders or through the XML-to-template converters. `main` lists the
 * matching files and passes each to `accept`, which derives the output name and calls `build`.
 * `build` creates both template folders under the controller's account root, then takes the JSON
 * or XML path by the type given to the constructor. Errors are printed rather than thrown, so a
 * file that fails does not stop the next one.
 */
package com.norsalor.bridgegate.client;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.InboundTemplate;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.builder.ITemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.builder.TemplateGenerator;
import com.norsalor.bridgegate.importUtils.dr.json.builder.InboundJsonTemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.json.builder.OutboundJsonTemplateBuilder;
import com.norsalor.bridgegate.importUtils.xml.XMLToInboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.XMLToOutboundTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

public class RepositoryTemplateBuilder implements Consumer<Path> {
	private final String location;
	private String in_out;
	private String dataType;

	/**
	 * 
	 * @param templateDir
	 *            The directory to place the template files
	 * @param type JSON/XML
	 */
	public RepositoryTemplateBuilder(String templateDir,String type) {
		dataType = type;
		// The trailing separator lets later concatenations such as `location +
		// "inbound_templates"` form a subfolder, e.g. "maps" becomes "maps/inbound_templates" on
		// Unix.
		this.location = templateDir + File.separator;
	}

	/**
	 * 
	 * @param jsonPath
	 *            The source file containing the skeleton
	 * @param name
	 *            The name of the template file to create
	 */
	public void build(Path jsonPath,String name) {
		try {
			// The static mode field is set on every call, before `getInstance()` is asked for the
			// account root directory.
			BridgeGateController.serverMode = "C";
			File f = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + location + "inbound_templates");
			f.mkdirs();

			f = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + location + "outbound_templates");
			f.mkdirs();
			
			System.out.println("Reading source json file: " + jsonPath);
			

			// Any type other than "json", ignoring case, falls through to the XML branch.
			if(dataType.equalsIgnoreCase("json")) {
				// Each builder gets its own stream on the same file, so both read the source from
				// its start.
				ITemplateBuilder builderIn = new InboundJsonTemplateBuilder(new FileInputStream(jsonPath.toFile()));
				ITemplateBuilder builderOut = new OutboundJsonTemplateBuilder(new FileInputStream(jsonPath.toFile()));
				new TemplateGenerator(builderIn).generateTemplate(location + "inbound_templates", name);
				new TemplateGenerator(builderOut).generateTemplate(location + "outbound_templates", name);
				
			} else {

				XMLToInboundTemplate xmlIn = new XMLToInboundTemplate(new FileInputStream(jsonPath.toFile()));
				
				//Generate the inbound map/template
				String root = xmlIn.getRootName();
				InboundTemplateMaintenance itMaint = xmlIn.createTemplate(root);
				InboundTemplate it = new InboundTemplate();
				it.setInboundTemplateMaintenance(itMaint);
				// The XML branch writes under the destination directory given to the constructor.
				it.setTemplateLocation(location + "inbound_templates");
				// Modify the conditional template parameters
				ConditionalTemplate ct = new ConditionalTemplate();
				ct.setName("INTERNAL_NEW3");
				// With a location of "maps/" and a name of "order.xml", this becomes
				// "maps/inbound_templates/order.xml".
				itMaint.conditionalTemplateFileName = it.getTemplateLocation() + "/" + name;
				// The extension is appended to a name that may already end in ".xml", giving
				// "order.xml.xml" in that case.
				ct.setTemplateName(name + ".xml");
				it.addCondition(ct);

				f = new File(it.getTemplateLocation());
				f.mkdirs();
				// Save the map/template
				itMaint.saveTemplate();
				
				
				//Generate the outbound map/template
				XMLToOutboundTemplate xmlOut = new XMLToOutboundTemplate(new FileInputStream(jsonPath.toFile()));
				root = xmlOut.getRootName();
				OutboundTemplateMaintenance otMaint = xmlOut.createTemplate(root);
				// Unlike the folder creation above, this path is joined with a literal "/" rather
				// than `File.separator`.
				otMaint.setFileName(location + "outbound_templates/" + name);
				OutboundTemplate ot = new OutboundTemplate();
				ot.setOutboundTemplateMaintenance(otMaint);
				ot.setTemplateLocation(location + "outbound_templates");
				
				ot.setTemplateFileName(name);

				f = new File(ot.getTemplateLocation());
				f.mkdirs();
				// Save the map/template
				otMaint.saveTemplate();				
				
				
			}
			
			
			System.out.println("Creating template file : " + name);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (RepositoryException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// With fewer than three arguments, only the usage line is printed and no file is read.
		if (args.length < 3) {
			System.out.println("RepositoryTemplateBuilder [Source Directory] [template dest Directory] [Type JSON/XML]");
		} else {
			// Lowercasing makes the filter below look for ".json" or ".xml" even if "JSON" was
			// typed; `endsWith` is case-sensitive, so a file named "A.JSON" is skipped.
			String type = args[2].toLowerCase();
			RepositoryTemplateBuilder jt = new RepositoryTemplateBuilder(args[1],type);
			try {
				try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get(args[0]),
						path -> path.toString().endsWith("." + type))) {
					// The same builder instance, and so the same destination and type, handles
					// every matching file.
					ds.forEach(jt);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			System.out.println("Complete");
		}

	}

	@Override
	public void accept(Path path) {
		// `replace` changes every ".json", so "orders.json" becomes "orders.xml", while XML
		// sources keep their name.
		String name = (path.toFile().getName()).replace(".json", ".xml");
		build(path,name);
		
	}

}
