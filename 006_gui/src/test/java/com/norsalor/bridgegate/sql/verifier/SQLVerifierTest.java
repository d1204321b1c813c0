package com.norsalor.bridgegate.sql.verifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

public class SQLVerifierTest {

	@Test
	public void splitsTheSelectListIntoTableColumnAndCastType() throws Exception {
		SQLBundle b = new SQLVerifier().parse("SELECT DISTINCT o.id, concat(a, ',', b), CAST(qty AS INTEGER) FROM orders o WHERE x = 'FROM'");
		assertEquals("DISTINCT", b.getSelectModifiers());
		List<SQLField> f = b.getSqlFields();
		assertEquals(3, f.size());
		assertEquals("o", f.get(0).getTableName());
		assertEquals("id", f.get(0).getColumn());
		assertEquals("concat(a, ',', b)", f.get(1).getColumn());
		assertNull(f.get(1).getTableName());
		assertEquals("INTEGER", f.get(2).getColumnType());
		assertEquals(2, new SQLVerifier().parse("SELECT valid_from, from_date FROM prices").getSqlFields().size());
	}

	@Test(expected = Exception.class)
	public void refusesAStatementThatIsNotASelect() throws Exception {
		new SQLVerifier().parse("DELETE FROM orders");
	}
}
