/*
 * Declares a single save operation that takes a Transaction.
 */
package com.norsalor.bridgegate;

public interface ISystemStats {

    public void save(Transaction trans);

}
