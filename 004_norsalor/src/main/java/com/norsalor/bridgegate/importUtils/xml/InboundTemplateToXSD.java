package com.norsalor.bridgegate.importUtils.xml;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.TemplateItem;

import java.util.ArrayList;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;

/**
 * This class is responsible for building an XSD from an Inbound template
 */
public class InboundTemplateToXSD extends ToXSD {

	InboundTemplateMaintenance itm;

	public InboundTemplateToXSD(InboundTemplateMaintenance itm,
			String operationName) {
		this.itm = itm;
		// Header values are read only when present; otherwise fileType and accountName keep
		// whatever ToXSD starts them with.
		if (itm.getTemplateHeader().containsKey("FILETYPE")) {
			this.fileType = (String) itm.getTemplateHeader().get("FILETYPE");
		}
		if (itm.getTemplateHeader().containsKey("ACCOUNT_NAME")) {
			this.accountName = (String) itm.getTemplateHeader().get(
					"ACCOUNT_NAME");
		}

		this.operationName = operationName;
	}

	/**
	 * The master XSD template will include the root element
	 */
	protected void emptySchema(OMFactory fac, OMNamespace xs, OMElement schema) {
		// create a rqstElemDef for the operation
		rootElement = operationName + "_in";
		OMElement rqstElemDef = fac.createOMElement("element", xs, schema);
		rqstElemDef.addAttribute("name", operationName + "_in", null);

		// and in the rqstElemDef, create a complexType
		OMElement rqstComplexType = fac.createOMElement("complexType", xs,
				rqstElemDef);

		// in the complexType, create a sequence
		OMElement rqstSequence = fac.createOMElement("sequence", xs,
				rqstComplexType);

		// in the sequence, create a rqstArgument element
		OMElement in = fac.createOMElement("element", xs, rqstSequence);

		// and fill it with attributes
		createNewAttributeIfDoesNotExist(in, "name", "in", null);
		createNewAttributeIfDoesNotExist(in, "nillable", "true", null);
		// Passing null asks getFieldType for the type of the single "in" argument when no field is
		// involved.
		createNewAttributeIfDoesNotExist(in, "type", this.getFieldType(null),
				null);
	}

	/**
	 * Read the template and create the elements required to convert this template
	 * into an XSD that can be used to call a webservices proxy. Each element
	 * based on type is configured separately.
	 * 
	 * This is built recusively from the template records.
	 * 
	 */
	protected void readTemplateAndCreateSchema(OMFactory fac, OMNamespace xs,
			OMElement schema) {

		// load the root element name and if a template override is set, use
		// that instead..
		if (this.getRootElement().equals("")) {
			if (itm.getTemplateHeader().containsKey("ROOT_ELEMENT")) {
				this.setRootElement((String) itm.getTemplateHeader().get(
						"ROOT_ELEMENT"));
			} else if (itm.getTemplateHeader().containsKey(
					"OVERRIDE_ROOT_ELEMENT")) {
				this.setRootElement((String) itm.getTemplateHeader().get(
						"OVERRIDE_ROOT_ELEMENT"));
			}
		}

		ArrayList recordList = itm.getRecordList();
		for (Object recordL : recordList) {
			if (recordL != null) {
				Record recObj = (Record) recordL;
				// Top-level records are keyed under "##TOP##", which separates them from the
				// parent keys passed down in the recursion.
				this.createElements(fac, xs, schema, recObj, new String[] {
						"##TOP##" }
						);
			}
		}
	}

	/**
	 * If the children are constructed using XSD type reference then this will do.
	 * When records have children, they build themselves up from the top down, but they are
	 * generated to point to the records that are their simple types. This is then used for general
	 * fields and for structure.
	 * 
	 */
	protected void createRefChildElements(OMFactory fac, OMNamespace xs, Record rec,
			OMElement elemDef) {
		
		//place the complext type as in the keys provided
		OMElement rqstComplexType = this.createNewElementIfDoesnotExist(fac, xs,
				elemDef, new String[] { "element", this.getElementName(elemDef),
						"complexType" }, "complexType");

		//place the sequence as in the keys
		OMElement rqstSequence = this.createNewElementIfDoesnotExist(fac, xs,
				rqstComplexType, new String[] { "element",
						this.getElementName(elemDef),
						this.getElementName(rqstComplexType), "sequence" },
				"sequence");
		

		//record parsing for elements
		for (Object recObj : rec.getRecordList()) {
			if (recObj != null) {
				OMElement argElem = this.createNewElementIfDoesnotExist(fac, xs,
						rqstSequence, new String[] { "element",
								this.getElementName(elemDef),
								this.getElementName(rqstComplexType),
								this.getElementName(rqstSequence),
								((Record) recObj).getName() }, "element");
				// addAttribute is used rather than the if-absent helper, so a repeated child
				// record sets "ref" again on the reused element.
				argElem.addAttribute("ref", ((Record) recObj).getName(), null);
			}
		}


		// Every field in the list is cast to Field, so a record field list must hold only Field
		// items.
		for (TemplateItem tp : rec.getFieldList()) {
			if (tp != null) {
				Field fld = (Field) tp;
				
				if ((fld.getElementName() != null) && !fld.getElementName().equals("")) {
					
					OMElement argElem = this.createNewElementIfDoesnotExist(fac, xs,
							rqstSequence, new String[] { "element",
									this.getElementName(elemDef),
									this.getElementName(rqstComplexType),
									this.getElementName(rqstSequence),
									fld.getElementName() }, "element");
					
					this.createNewAttributeIfDoesNotExist(argElem, "ref",
							fld.getElementName(), null);
				}
				// Attributes are made for every non-null field, including fields with no element
				// name.
				this.createAttributes(rec, fac, xs, rqstComplexType,
						rqstSequence, elemDef, (Field) tp);
			}

		}
	}

	/**
	 * Construct an attribute in the complex type for a field that has an attribute name.
	 * Fields without an attribute name are skipped.
	 * 
	 * @param rec
	 * @param fac
	 * @param xs
	 * @param rqstComplexType
	 * @param rqstSequence
	 * @param elemDef
	 * @param fld
	 */
	protected void createAttributes(Record rec, OMFactory fac, OMNamespace xs,
			OMElement rqstComplexType, OMElement rqstSequence,
			OMElement elemDef, Field fld) {

		// A field with no attribute name adds nothing to the complex type.
		if (fld.getAttribName() != null) {
			OMElement argElem = this.createNewElementIfDoesnotExist(fac, xs,
					rqstComplexType, new String[] { "element",
							this.getElementName(elemDef),
							this.getElementName(rqstComplexType), "attribute",
							fld.getAttribName() }, "attribute");

			this.createNewAttributeIfDoesNotExist(argElem, "name", fld
					.getAttribName(), null);
			this.createNewAttributeIfDoesNotExist(argElem, "type",
					this.getFieldType(fld), null);
		}
	}

	/**
	 * Puts in the schema an element for each field of the record that has
	 * an element name.
	 * @param fac
	 * @param xs
	 * @param schema
	 * @param rec
	 */
	protected void createChildElement(OMFactory fac, OMNamespace xs,
			OMElement schema, Record rec) {
		for (TemplateItem tp : rec.getFieldList()) {

			if (tp != null) {
				Field fld = (Field) tp;
				if ((fld.getElementName() != null) && !fld.getElementName().equals("")) {
					
					// Field elements are declared at schema level so that the "ref" entries made
					// in createRefChildElements have a global element to point to.
					OMElement templateItemDef = this
							.createNewElementIfDoesnotExist(fac, xs, schema,
									new String[] { "element",
											this.getElementName(schema),
											fld.getElementName() }, "element");
					this.createNewAttributeIfDoesNotExist(templateItemDef, "name",
							fld.getElementName(), null);
					this.createNewAttributeIfDoesNotExist(templateItemDef,
							"nillable", "true", null);
					this.createNewAttributeIfDoesNotExist(templateItemDef, "type",
							this.getFieldType(fld), null);
					
				}
			}
		}
	}

	/**
	 * Build multiple levels from the top down, by calling itself (recuse) until
	 * the fields show up.
	 * 
	 * @param fac
	 * @param xs
	 * @param schema
	 * @param rec
	 * @param top
	 */
	protected void createElements(OMFactory fac, OMNamespace xs,
			OMElement schema, Record rec, String[] top) {

		OMElement elemDef = null;
		String[] key = new String[] { "element", this.getElementName(schema),
				rec.getName() };

		elemDef = this.createNewElementIfDoesnotExist(fac, xs, schema, key,
				"element");

		this.createNewAttributeIfDoesNotExist(elemDef, "name", rec.getName(),
				null);

		// A record with neither children nor fields becomes a simple nillable element whose type
		// comes from the record itself.
		boolean hasRecordList = rec.getRecordList().size() > 0;
		boolean hasFieldList = rec.getFieldList().size() > 0;

		if (hasRecordList || hasFieldList) {
			this.createRefChildElements(fac, xs, rec, elemDef);

			if (hasFieldList) {
				this.createChildElement(fac, xs, schema, rec);
			}

			if (hasRecordList) {
				for (Object recObj : rec.getRecordList()) {
					if (recObj != null) {
						// Child records are declared at schema level as well, and each one is
						// referenced by name from its parent's sequence.
						this.createElements(fac, xs, schema, (Record) recObj,
								key);
					}
				}
			}

		} else {
			this.createNewAttributeIfDoesNotExist(elemDef, "nillable", "true",
					null);
			this.createNewAttributeIfDoesNotExist(elemDef, "type", this
					.getFieldType(rec), null);
		}

	}
}
