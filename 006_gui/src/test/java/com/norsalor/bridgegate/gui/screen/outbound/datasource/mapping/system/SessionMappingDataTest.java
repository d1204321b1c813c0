package com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system;

import static org.junit.Assert.assertEquals;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound.OutboundMappingDataGenerator;

import org.junit.Test;

/** A session variable, or a variable collection, mapped to an outbound field or to a side of a condition. */
public class SessionMappingDataTest {

	@Test
	public void aPlainVariableMapsTheFieldToThatSessionVariable() {
		Field field = new Field();
		SessionMappingData.factory("ORDER_ID").map(field);
		assertEquals("SESSION_DATA", field.getRecordType());
		assertEquals("ORDER_ID", field.getMapName());
	}

	@Test
	public void theSecondMappingOfAConditionKeepsItsOwnVariable() {
		Condition cond = new Condition();
		cond.setMapName("ORDER_ID");
		cond.setMapName2("CUSTOMER_ID");
		Condition copy = new Condition();
		SessionMappingData.generate(cond, false).get().map(copy, null, false);
		assertEquals("CUSTOMER_ID", copy.getMapName2());
	}

	@Test
	public void theSecondMappingOfAConditionKeepsItsOwnVariableCollection() {
		Condition cond = new Condition();
		cond.setRecordType("VARIABLE_COLLECTION");
		cond.setMapName("ORDERS");
		cond.setRecordType2("VARIABLE_COLLECTION");
		cond.setMapName2("ITEMS");
		Condition copy = new Condition();
		OutboundMappingDataGenerator.generate(cond, false).get().map(copy, null, false);
		assertEquals("VARIABLE_COLLECTION", copy.getRecordType2());
		assertEquals("ITEMS", copy.getMapName2());
	}

	@Test
	public void theSecondMappingOfAConditionKeepsItsOwnSessionVariableItem() {
		Condition cond = new Condition();
		cond.setRecordType("SYSTEM_DATA");
		cond.setMapName("DATE");
		cond.setRecordType2("SESSION_DATA");
		cond.setMapName2("CUSTOMER_ID");
		cond.setWfItemId2("7");
		cond.setWfItemLocation2("INBOUND");
		Condition copy = new Condition();
		SystemMappingDataGenerator.generate(cond, false).get().map(copy, null, false);
		assertEquals("7", copy.getWfItemId2());
	}
}
