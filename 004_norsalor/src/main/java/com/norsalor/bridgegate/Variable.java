package com.norsalor.bridgegate;

import com.norsalor.bridgegate.workflow.StatusContainer;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

/**
 * A variable of an outbound template or workflow (the VARIABLE element). NAME names it, ACTION
 * says what processing a value does (SET, CONCATENATE, ADD, SUBTRACT, MULTIPLY, DIVIDE,
 * INCREMENT, DECREMENT, CLEAR); MAPNAME / RECORD_TYPE name the data it is fed from.
 */
public class Variable implements java.io.Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	protected HashMap fieldMap;
	protected String action;
	private Object value;
	private Field field;

	public Variable() {
		this(new HashMap());
	}

	public Variable(HashMap fieldMap) {
		// A given map is kept, not copied: setName and createVariable write into the caller's map.
		this.fieldMap = fieldMap == null ? new HashMap() : fieldMap;
		action = (String) this.fieldMap.get("ACTION");
		// A definition without ACTION acts as SET.
		if (action == null) action = "SET";
		if (this.fieldMap.get("VALUE") != null) value = this.fieldMap.get("VALUE");
	}

	/** A new variable with the definition of var and no value. */
	public Variable(Variable var) {
		// The map is cloned shallowly so renaming the new variable leaves var alone. Its value
		// comes only from the VALUE attribute, not from var's current value.
		this((HashMap) var.getFieldMap().clone());
	}

	/** A VariableCollection when TYPE (or the given type) is VARIABLE_COLLECTION, else a Variable. */
	public static Variable createVariable(HashMap fieldMap, String type) {
		// TYPE in the map wins over the type argument.
		String t = fieldMap.get("TYPE") != null ? (String) fieldMap.get("TYPE") : type;
		if ("VARIABLE_COLLECTION".equals(t)) return new VariableCollection(fieldMap);
		// The type argument is written into the caller's map, so that map reports the type from
		// now on.
		if (fieldMap.get("TYPE") == null && type != null) fieldMap.put("TYPE", type);
		return new Variable(fieldMap);
	}

	public HashMap getFieldMap() { return fieldMap; }
	public HashMap getAttribMap() { return fieldMap; }
	public String getName() { return (String) fieldMap.get("NAME"); }
	public void setName(String name) { fieldMap.put("NAME", name); }
	public String getAction() { return action; }
	public boolean isAttribute() { return "TRUE".equalsIgnoreCase((String) fieldMap.get("ATTRIBUTE")); }
	public Object getValue() { return value; }
	public Object getValue(String index) { return value; }
	public void set(String dataString) { value = dataString; }

	public void concatenate(String dataString) {
		value = (value == null ? "" : value.toString()) + (dataString == null ? "" : dataString);
	}

	/** The field the variable reads its data from (MAPNAME of RECORD_TYPE). */
	public Field getField() {
		// Built once, on first call, from the same attribute map; null while MAPNAME is absent.
		if (field == null && fieldMap.get("MAPNAME") != null) field = new Field(fieldMap);
		return field;
	}

	/** Takes the action and data source of var, the definition met at this point of the template. */
	public void update(Variable var, OutboundLoopProcessor obs, Relation outerRelation) {
		if (var.action != null) action = var.action;
		if (var.getField() != null) field = var.getField();
	}

	/** Applies the action to the value with the data given. */
	public void process(String dataString, Object dataObject, StatusContainer sc, Field tempField) throws BridgeGateException {
		// SET keeps a given object in preference to the text, so a non-text value keeps its type.
		// An unknown action also acts like SET. The counting actions store plain decimal text.
		if ("SET".equals(action)) value = dataObject != null ? dataObject : dataString;
		else if ("CONCATENATE".equals(action)) concatenate(dataString);
		else if ("CLEAR".equals(action)) value = null;
		else if ("INCREMENT".equals(action) || "DECREMENT".equals(action)) value = num(value).add(BigDecimal.valueOf("INCREMENT".equals(action) ? 1 : -1)).toPlainString();
		else if ("ADD".equals(action)) value = num(value).add(num(dataString)).toPlainString();
		else if ("SUBTRACT".equals(action)) value = num(value).subtract(num(dataString)).toPlainString();
		else if ("MULTIPLY".equals(action)) value = num(value).multiply(num(dataString)).toPlainString();
		else if ("DIVIDE".equals(action)) {
			// A null or blank divisor counts as zero and is refused here. BigDecimal.divide would
			// otherwise throw ArithmeticException.
			if (num(dataString).signum() == 0) throw new BridgeGateException("Variable " + getName() + ": division by zero");
			// DECIMAL64 rounds to 16 significant digits, so 1/3 gives 0.3333333333333333 instead
			// of throwing. toPlainString undoes the exponent left by stripTrailingZeros: 100/1 is
			// "100", not "1E+2".
			value = num(value).divide(num(dataString), java.math.MathContext.DECIMAL64).stripTrailingZeros().toPlainString();
		} else value = dataObject != null ? dataObject : dataString;
	}

	private BigDecimal num(Object o) throws BridgeGateException {
		try {
			// Null or blank counts as zero, so INCREMENT on an unset variable gives "1" and ADD
			// starts from 0.
			return o == null || o.toString().trim().length() == 0 ? BigDecimal.ZERO : new BigDecimal(o.toString().trim());
		} catch (NumberFormatException e) {
			throw new BridgeGateException("Variable " + getName() + ": not a number: " + o);
		}
	}

	/** Orders by value: dates by time, numbers numerically, else as text; null first. */
	public int compare(Variable other, boolean ignoreCase) {
		Object a = value, b = other.getValue();
		// A null value sorts before any other value; two nulls are equal.
		if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof Date && b instanceof Date) return ((Date) a).compareTo((Date) b);
		try {
			// Both values must parse for a numeric order, which puts "10" after "9". Any other
			// mix, including a date against a non-date, is compared as text.
			return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
		} catch (NumberFormatException e) {
			return ignoreCase ? a.toString().compareToIgnoreCase(b.toString()) : a.toString().compareTo(b.toString());
		}
	}

	@Override
	public Object clone() {
		// The map is cloned shallowly; the value and the field are the same objects as in this
		// variable.
		Variable v = new Variable((HashMap) fieldMap.clone());
		v.action = action;
		v.value = value;
		v.field = field;
		return v;
	}

	@Override
	public String toString() {
		return getName() + "=" + value;
	}
}
