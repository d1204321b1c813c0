/*
 * Serves WSDL documents for web services that are backed by workflows rather than by deployed
 * Axis2 services, and passes every other GET to the stock Axis2 servlet. doGet treats a request as
 * dynamic only when all of these hold: the query mentions "wsdl", the last URL segment is not a
 * registered Axis2 service, the path info splits into an account and a service name, and
 * DynamicServiceDispatcher returns at least one workflow for that pair. outputWSDL then builds the
 * whole definitions tree in memory with Axiom and serializes it. Each operation of each workflow
 * whose first GetData uses a web service adapter adds a schema, two messages, a portType operation
 * and a binding operation. The request and response schemas come from template files through
 * generateSchemaForRequest and generateSchemaForResponse.
 */
package com.norsalor.bridgegate.services.ws;

import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.InboundTemplate;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Operation;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.adapter.BridgeGateWebServiceAdapter;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.importUtils.xml.InboundTemplateToXSDInline;
import com.norsalor.bridgegate.importUtils.xml.OutboundTemplateToXSDInline;
import com.norsalor.bridgegate.importUtils.xml.ToXSD;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.Workflow;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.transport.http.AxisServlet;

public class BGAxisServlet extends AxisServlet {

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		
		boolean isBGDynamicWSDL = false;
		String accountName = null;
		String bgServiceName = null;
		List<Workflow> workflows = null;
				
		// Decide if user is referring to a dynamic bridgeGate service or not.
		String query = "" + req.getQueryString();

		// Case-insensitive substring test, so "?wsdl", "?WSDL" and "?wsdl2" all enter this branch.
		if ( query.toLowerCase().indexOf("wsdl") >= 0 ) {		

			String filePart = req.getRequestURL().toString();
			
			// the substring below is intended to get the service name from the last path segment
			String serviceName = filePart.substring(filePart.lastIndexOf("/")+1, filePart.length());
										
			// configContext is inherited from AxisServlet; the map is keyed by deployed service
			// name.
			HashMap services = configContext.getAxisConfiguration().getServices();
				  
			// If there is an actual service that matches, its not a dynamic BG Service, its a Java Service
			Object serviceObj = services.get(serviceName);
					
			if ( serviceObj == null ) {
							
				// A null path info becomes "null", which has no slash, so afterAcct is -1 and the
				// request falls through to Axis2.
				String pathInfo = "" + req.getPathInfo();
				
				if ( pathInfo.startsWith("/") ) {
					pathInfo = pathInfo.substring(1);
				}
				
				// Example: "/acme/Orders" becomes "acme/Orders", afterAcct is 4, the account is
				// "acme" and the service is "Orders". "acme/" is rejected because the slash is the
				// last character, and "/Orders" after stripping is rejected because afterAcct is
				// 0. Any further slashes stay in the service name, so "acme/a/b" gives "a/b".
				int afterAcct = pathInfo.indexOf("/");
				
				if ( afterAcct > 0 && afterAcct < pathInfo.length() - 1 ) {
					accountName = pathInfo.substring(0, afterAcct);
					bgServiceName = pathInfo.substring(afterAcct+1);
					
					workflows = DynamicServiceDispatcher.findServiceWorkflows(accountName, bgServiceName);
					
					// Only a non-empty workflow list marks the request as dynamic; otherwise Axis2
					// handles it and will report the unknown service itself.
					if ( workflows.size() > 0 ) {
						isBGDynamicWSDL = true;
					}
				}
			}
		}
		
		// "wsdl2" also contains "wsdl", so such requests pass the dynamic checks first and are
		// then answered with 501 instead of being handed to Axis2.
		if ( isBGDynamicWSDL && query.toLowerCase().indexOf("wsdl2") >= 0 ) {
			String errMsg = LocalizedText.getLocalizedString("ERR_WSDL2_NOT_SUPPORTED");
			resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, errMsg);
		}
		else if ( isBGDynamicWSDL ) {
			outputWSDL(req, resp, accountName, bgServiceName, workflows);
		}
		else {
			// Deployed Java services, and any request that failed a dynamic check, get the default
			// Axis2 GET handling.
			super.doGet( req, resp);
		}
	}
	
	// Output the WSDL by generating each part one at a time.
	@SuppressWarnings("unchecked")
	private void outputWSDL(HttpServletRequest req, HttpServletResponse resp, String accountName, String bgServiceName, List<Workflow> workflows)
		throws IOException, ServletException {
		
		ServletOutputStream outputStream = resp.getOutputStream();

		resp.setContentType("text/xml");
		
		// Target namespace of the WSDL, derived from the account name.
		String wsdlNsURI = "http://" + accountName + ".services.example";

		// Create a factory
		OMFactory fac = OMAbstractFactory.getOMFactory();

		// Create the various namespace elements
		OMNamespace wsdlNs = fac.createOMNamespace(wsdlNsURI, "wsdlNs");
		OMNamespace wsdl = fac.createOMNamespace("http://schemas.xmlsoap.org/wsdl/", "wsdl");
		OMNamespace http = fac.createOMNamespace("http://schemas.xmlsoap.org/wsdl/http/", "http");
		OMNamespace xs = fac.createOMNamespace("http://www.w3.org/2001/XMLSchema", "xs");
		OMNamespace mime = fac.createOMNamespace("http://schemas.xmlsoap.org/wsdl/mime/", "mime");
		OMNamespace soap = fac.createOMNamespace("http://schemas.xmlsoap.org/wsdl/soap/", "soap");
		OMNamespace wsaw = fac.createOMNamespace("http://www.w3.org/2006/05/addressing/wsdl", "wsaw");

		// WSDL file element:
		OMElement definitions = fac.createOMElement("definitions", wsdl);

		// Add the targetNamespace and namespace declarations to the definitions node:
		definitions.addAttribute("targetNamespace", wsdlNsURI, null);
		// Every prefix is declared on the root so that the qualified references built below
		// resolve throughout the document, for example "wsdlNs:OrdersPortType".
		definitions.declareNamespace(wsdlNs);
		definitions.declareNamespace(wsdl);
		definitions.declareNamespace(http);
		definitions.declareNamespace(xs);
		definitions.declareNamespace(mime);
		definitions.declareNamespace(soap);
		definitions.declareNamespace(wsaw);

		// Children created with definitions as their parent are appended in creation order: types,
		// portType, binding, then service. Messages are inserted later, right after types, so they
		// land between types and portType.
		OMElement types = fac.createOMElement("types", wsdl, definitions);
		OMElement portType = fac.createOMElement("portType", wsdl, definitions);
		portType.addAttribute("name", bgServiceName + "PortType", null);
		
		// Create the WSDL binding element and its children.
		OMElement wsdlBinding = fac.createOMElement("binding", wsdl, definitions);

		// Binding is based on the portType node (above)
		wsdlBinding.addAttribute("name", bgServiceName + "SOAPBinding", null);
		// With bgServiceName "Orders" this is "wsdlNs:OrdersPortType", which must match the
		// portType name set above.
		wsdlBinding.addAttribute("type", wsdlNs.getPrefix() + ":" + bgServiceName + "PortType", null);

		// All top level services are SOAP bindings (vs. http)
		OMElement soapBinding = fac.createOMElement("binding", soap, wsdlBinding);

		soapBinding.addAttribute("transport", "http://schemas.xmlsoap.org/soap/http", null);
		soapBinding.addAttribute("style", "document", null);

		// Creates the service definition
		OMElement serviceElem = fac.createOMElement("service", wsdl, definitions);
		serviceElem.addAttribute("name", bgServiceName, null);

		OMElement portElem = fac.createOMElement("port", wsdl, serviceElem);
		portElem.addAttribute("name", bgServiceName + "SOAPport_http", null);
		portElem.addAttribute("binding", wsdlNs.getPrefix() + ":" + bgServiceName + "SOAPBinding", null);

		OMElement addrElem = fac.createOMElement("address", soap, portElem);
		// The endpoint is the URL the WSDL was fetched from, without its query string.
		addrElem.addAttribute("location", "" + req.getRequestURL(), null);

		// Gives each workflow its own schema prefix: bgXSD1, bgXSD2 and so on. It advances only
		// for workflows that pass the two checks below, so the numbers have no gaps.
		int wfNum = 1;

		// Loop through all the workflows in the service:

		OMElement putMessageAfter = types;

		// putMessageAfter starts at types and always points at the last inserted message. This
		// keeps messages in generation order, for example types, AMessage, AResponse, BMessage,
		// BResponse, then portType.
		for (Workflow wf : workflows) {

			// Workflows with no first GetData, or whose adapter is not a
			// BridgeGateWebServiceAdapter, are skipped and add nothing to the WSDL.
			GetData gd = wf.getFirstGetData();

			if (gd == null) {
				continue;
			}

			IAdapter ia = gd.getAdapter(gd.getWfSession());

			if (! (ia instanceof BridgeGateWebServiceAdapter)) {
				continue;
			}

			BridgeGateWebServiceAdapter adapter = (BridgeGateWebServiceAdapter) ia;
			HashMap attributeMap = adapter.getAdapterAttributeMap();

			String xsdNsURI = (String) attributeMap.get("TARGET_NAMESPACE");

			if (xsdNsURI == null || xsdNsURI.trim().length() == 0) {
				WorkflowGroup wfGroup = wf.getWfGroup();
				xsdNsURI = wsdlNsURI + "/" + wfGroup.getName() + "/" + wf.getName() + "/xsd";
			}
			
			// Create this namespace for each workflow.  Each workflow can use a different targetNamespace
			OMNamespace xsdNs = fac.createOMNamespace(xsdNsURI, "bgXSD" + (wfNum++));
			// The prefix goes on the root so that message parts anywhere can refer to
			// "bgXSD1:RootName".
			definitions.declareNamespace(xsdNs);

			String wfNameOperationName = "";
			String operationName = "";
			String rqstElemName = "";
			String respElemName = "";
			
			List<Operation> wsOperationList;
						
			// A workflow without an operations list contributes only its namespace declaration.
			if ( attributeMap.containsKey("WS_OPERATIONS_LIST") ) {
				wsOperationList = (List<Operation>) attributeMap.get("WS_OPERATIONS_LIST");
				for ( Operation operation : wsOperationList ) {
					operationName = operation.getName();
			
					wfNameOperationName = operationName;
				
					// Each operation gets its own schema under types; the request and response
					// definitions both go into it.
					OMElement schema = fac.createOMElement("schema", xs, types);

					schema.addAttribute("attributeFormDefault", "qualified", null);
					schema.addAttribute("elementFormDefault", "qualified", null);

					schema.addAttribute("targetNamespace", xsdNsURI, null);
					schema.addAttribute("xmlns", xsdNsURI, null);

					// Generate the request schema from the operation's inbound template.
					ToXSD toXSD = generateSchemaForRequest(fac, xs, schema, wf, operation, accountName);
					// The root element name of the generated request schema becomes the element of
					// the request message part.
					rqstElemName = toXSD.getRootElement();

					schema.addAttribute("attributeFormDefault", "qualified", null);
					schema.addAttribute("elementFormDefault", "qualified", null);

					schema.addAttribute("targetNamespace", xsdNsURI, null);
					schema.addAttribute("xmlns", xsdNsURI, null);

					// Generate the response schema into the same schema element.
					toXSD = generateSchemaForResponse(fac, xs, schema, wf, operation, accountName);
					respElemName = toXSD.getRootElement();
				
					// For operation "GetOrder" the messages are named "GetOrderMessage" and
					// "GetOrderResponse".
					String msgName = wfNameOperationName + "Message";

					OMElement messageElem = fac.createOMElement("message", wsdl);

					messageElem.addAttribute("name", msgName, null);

					OMElement partElem = fac.createOMElement("part", wsdl, messageElem);

					partElem.addAttribute("name", "part1", null);
					partElem.addAttribute("element", xsdNs.getPrefix() + ":" + rqstElemName, null);

					// The message is inserted after putMessageAfter, and the pointer then moves to
					// it so the next message follows it.
					putMessageAfter.insertSiblingAfter(messageElem);
					putMessageAfter = messageElem;

					// Now create the same pair of elements for the "Response" message that will come back.
					String respMsgName = wfNameOperationName + "Response";

					OMElement respMsgElem = fac.createOMElement("message", wsdl);

					respMsgElem.addAttribute("name", respMsgName, null);

					OMElement respPartElem = fac.createOMElement("part", wsdl, respMsgElem);

					respPartElem.addAttribute("name", "part1", null);
					respPartElem.addAttribute("element", xsdNs.getPrefix() + ":" + respElemName, null);

					putMessageAfter.insertSiblingAfter(respMsgElem);
					putMessageAfter = respMsgElem;

					OMElement operationElem = fac.createOMElement("operation", wsdl, portType);

					operationElem.addAttribute("name", operationName, null);

					// The input message:

					OMElement inputElem = fac.createOMElement("input", wsdl, operationElem);

					inputElem.addAttribute("message", wsdlNs.getPrefix() + ":" + msgName, null);
					// A wsaw:Action attribute is written only when the operation defines a SOAP
					// action.
					if (operation.getSoapAction() != null) {
						inputElem.addAttribute("Action", operation.getSoapAction(), wsaw);
					}
					// The output message:

					OMElement outputElem = fac.createOMElement("output", wsdl, operationElem);

					outputElem.addAttribute("message", wsdlNs.getPrefix() + ":" + respMsgName, null);

					// Create the operation in the binding section:

					OMElement operationElem2 = fac.createOMElement("operation", wsdl, wsdlBinding);

					operationElem2.addAttribute("name", operationName, null);

					OMElement soapOp = fac.createOMElement("operation", soap, operationElem2);
					if (operation.getSoapAction() != null) {
						soapOp.addAttribute("soapAction", operation.getSoapAction(), null);
					}
					soapOp.addAttribute("style", "document", null);

					// Create the input part:

					OMElement inputElem2 = fac.createOMElement("input", wsdl, operationElem2);

					OMElement inputBodyElem = fac.createOMElement("body", soap, inputElem2);

					inputBodyElem.addAttribute("use", "literal", null);

					// Create the output part:

					OMElement outputElem2 = fac.createOMElement("output", wsdl, operationElem2);

					OMElement outputBodyElem = fac.createOMElement("body", soap, outputElem2);

					outputBodyElem.addAttribute("use", "literal", null);
				}
			}
		}	

		// Write out the WSDL.
		try {
			// The whole tree is serialized at once; the stream error is wrapped in an IOException
			// so it fits doGet's throws clause.
			definitions.serialize((OutputStream) outputStream);
		}
		catch (XMLStreamException ex) {
			throw new IOException(ex);
		}

		outputStream.flush();
		// Closing the stream completes the response.
		outputStream.close();
	}
	
	/**
	 * Locates the request template as "<account>/<requestGroup>/inbound_templates/<template>.xml".
	 * For example, "acme", "Sales" and "OrderIn" give the path "acme/Sales/inbound_templates" and
	 * the file "OrderIn.xml". The template is attached to a fresh InboundTemplate as a condition
	 * named "CT", and that name is how the maintenance object is retrieved. The converter writes
	 * its definitions into the given schema and is returned so the caller can read the root
	 * element name.
	 */
	private ToXSD generateSchemaForRequest(OMFactory fac, OMNamespace xs, OMElement schema, Workflow wf, Operation operation, String accountName)  throws IOException {
		String templatePath = accountName + "/" + operation.getRequestWorkFlowGroup() + "/"+ "inbound_templates";
		String templateName = operation.getRequestTemplate()+".xml";
		ConditionalTemplate ct = new ConditionalTemplate();
		ct.setName("CT");
		ct.setTemplateName(templateName);
		InboundTemplate it = new InboundTemplate();
		it.addCondition(ct);
		it.setTemplateLocation(templatePath);
		InboundTemplateMaintenance itm = it.getInboundTemplateMaintenance(ct.getName());
		ToXSD inboundTemplateToXSD= new InboundTemplateToXSDInline(itm, operation.getName()); 
		inboundTemplateToXSD.createSchema(fac, xs, schema);
		return inboundTemplateToXSD ;
	}
	
	/**
	 * Mirrors the request case using "outbound_templates" and the response group and template. The
	 * file name is also set directly on the OutboundTemplate, and the maintenance object is
	 * retrieved without naming the condition.
	 */
	private ToXSD generateSchemaForResponse(OMFactory fac, OMNamespace xs, OMElement schema, Workflow wf, Operation operation, String accountName)  throws IOException {
		String templatePath = accountName + "/" + operation.getResponseWorkFlowGroup() + "/"+ "outbound_templates";
		String templateName = operation.getResponseTemplate()+".xml";
		ConditionalTemplate ct = new ConditionalTemplate();
		ct.setName("CT");
		ct.setTemplateName(templateName);
		
		OutboundTemplate ot = new OutboundTemplate();
		ot.addCondition(ct);	
		ot.setTemplateFileName(templateName); 
		ot.setTemplateLocation(templatePath);
		OutboundTemplateMaintenance otm = ot.getOutboundTemplateMaintenance();
		ToXSD outboundTemplateToXSD = new OutboundTemplateToXSDInline(otm, operation.getName()); 
		
		outboundTemplateToXSD.createSchema(fac, xs, schema);
		return outboundTemplateToXSD;
	}


	/**
	 * Builds one element, a complexType and a sequence from the adapter's inbound fields. The
	 * attribute must equal exactly "TRUE", with case significant.
	 */
	@SuppressWarnings("unchecked")
	private void genRqstElemDef(BridgeGateWebServiceAdapter adapter, String rqstElemName, OMFactory fac, OMNamespace xs, OMElement schema) {
		HashMap attributeMap = adapter.getAdapterAttributeMap();

		boolean writeSOAPBody = "TRUE".equals( attributeMap.get("WRITE_SOAP_BODY") );

		OMElement rqstElemDef = fac.createOMElement("element", xs, schema);

		rqstElemDef.addAttribute("name", rqstElemName, null);

		OMElement rqstComplexType = fac.createOMElement("complexType", xs, rqstElemDef);
		OMElement rqstSequence = fac.createOMElement("sequence", xs, rqstComplexType);

		// When the SOAP body is written and no fields are defined, the element accepts any
		// content: mixed text plus any number of unvalidated child elements.
		if ( writeSOAPBody && adapter.getInboundFieldList().size() == 0 ) {
			rqstComplexType.addAttribute("mixed", "true", null);

			OMElement rqstAny = fac.createOMElement("any", xs, rqstSequence);
			rqstAny.addAttribute("processContents", "skip", null);
			rqstAny.addAttribute("minOccurs", "0", null);
			rqstAny.addAttribute("maxOccurs", "unbounded", null);

			return;
		}

		// Each field becomes a nillable child named by its ArgName. Fields written to the response
		// get open mixed content with at most one unvalidated child, and the others are typed by
		// ToXSD.getFieldType.
		for (Object fldObj : adapter.getInboundFieldList()) {
			Field adapterField = (Field) fldObj;
			
			// Use field's ArgName as the argument name...
			String argName = adapterField.getArgName();

			OMElement argElem = fac.createOMElement("element", xs, rqstSequence);
			argElem.addAttribute("name", argName, null);
			argElem.addAttribute("nillable", "true", null);

			boolean writeToResponse = adapterField.getWriteToResponse();
      
			if ( writeToResponse ) {
				OMElement argComplexType = fac.createOMElement("complexType", xs, argElem);
				argComplexType.addAttribute("mixed", "true", null);

				OMElement argSequence = fac.createOMElement("sequence", xs, argComplexType);
				OMElement argAny = fac.createOMElement("any", xs, argSequence);
				argAny.addAttribute("processContents", "skip", null);
				argAny.addAttribute("minOccurs", "0", null);
			}

			else {
        argElem.addAttribute("type", ToXSD.getFieldType(adapterField), null);
			}
		}
    
		return;
	}

	/**
	 * Response counterpart of genRqstElemDef, driven by SEND_SOURCE_AS_SOAP_BODY and the outbound
	 * field list.
	 */
	@SuppressWarnings("unchecked")
	private void genRespElemDef(BridgeGateWebServiceAdapter adapter, String respElemName, OMFactory fac, OMNamespace xs, OMElement schema) {
		HashMap attributeMap = adapter.getAdapterAttributeMap();

		boolean sendSrcAsSOAPBody = "TRUE".equals( attributeMap.get("SEND_SOURCE_AS_SOAP_BODY") );

		OMElement respElemDef = fac.createOMElement("element", xs, schema);

		respElemDef.addAttribute("name", respElemName, null);

		OMElement respComplexType = fac.createOMElement("complexType", xs, respElemDef);
		OMElement respSequence = fac.createOMElement("sequence", xs, respComplexType);

		if ( sendSrcAsSOAPBody  && adapter.getOutboundFieldList().size() == 0 ) {

			respComplexType.addAttribute("mixed", "true", null);

			OMElement respAny = fac.createOMElement("any", xs, respSequence);
			respAny.addAttribute("processContents", "skip", null);
			respAny.addAttribute("minOccurs", "0", null);
			respAny.addAttribute("maxOccurs", "unbounded", null);

			return;
		}

		for (Object fldObj : adapter.getOutboundFieldList()) {
			Field adapterField = (Field) fldObj;
			
			// Use field's ArgName as the argument name...
			String argName = adapterField.getArgName();

			OMElement argElem = fac.createOMElement("element", xs, respSequence);
			argElem.addAttribute("name", argName, null);
			argElem.addAttribute("nillable", "true", null);

			// A field counts as raw XML only when its field type or record type is
			// TRANSLATED_FORWARDED_DATA and XML escaping is turned off; such a field gets open
			// content instead of a simple type.
			boolean isXMLResponse = ( "TRANSLATED_FORWARDED_DATA".equals( adapterField.getFieldType() ) ||
					( "TRANSLATED_FORWARDED_DATA".equals( adapterField.getRecordType() ) ) ) &&
					adapterField.getDontEscapeXML();

			if ( isXMLResponse ) {
				OMElement argComplexType = fac.createOMElement("complexType", xs, argElem);
				argComplexType.addAttribute("mixed", "true", null);

				OMElement argSequence = fac.createOMElement("sequence", xs, argComplexType);
				OMElement argAny = fac.createOMElement("any", xs, argSequence);
				argAny.addAttribute("processContents", "skip", null);
				argAny.addAttribute("minOccurs", "0", null);
			} else {
        argElem.addAttribute("type", ToXSD.getFieldType(adapterField), null);
			}
		}

		return;
	}
}
