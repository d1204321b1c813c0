package com.norsalor.as2.processor;

import com.norsalor.as2.BridgeGateAS2Exception;
import com.norsalor.as2.Component;
import com.norsalor.as2.message.Message;

import java.util.Map;

/**
 * A step of the AS2 processor: it handles the actions (store, send, ...) it says it can.
 */
public interface ProcessorModule extends Component
{
	/**
	 * DefaultProcessor calls handle only when this returned true.
	 */
	boolean canHandle(String action, Message msg, Map<Object, Object> options);

	void handle(String action, Message msg, Map<Object, Object> options) throws BridgeGateAS2Exception;
}
