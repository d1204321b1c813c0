package com.norsalor.bridgegate.atomic;

/**
 * A transaction was used in a way its state does not allow (for example after it ended).
 */
public class TransactionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Package-private: only the transaction classes raise it.
	 */
	TransactionException(String message) {
		super(message);
	}
}
