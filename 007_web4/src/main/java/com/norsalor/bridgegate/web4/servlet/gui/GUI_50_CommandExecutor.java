/*
 * Runs the two-stream apply only when a client version is present; otherwise it returns an "_X0"
 * marker and an encoded ERR_OLD_CLIENT_TRANSFER key without reading input.
 */
package com.norsalor.bridgegate.web4.servlet.gui;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

public abstract class GUI_50_CommandExecutor extends GUICommandExecutor{

	public abstract List<? extends Object> apply(DataInputStream iStream, DataOutputStream oStream);
	
	@Override
	public List<? extends Object> apply(ClientAuthentication clientAuth, DataInputStream iStream, DataOutputStream oStream) {
		ImmutableList.Builder<Object> data = new ImmutableList.Builder<>();
		// A null clientAuth also takes the else branch, so both null cases get the same reply.
		if(clientAuth != null
				&& clientAuth.getClientVersion() != null)
			data.addAll(apply(iStream, oStream));
		else{
			data.add("_X0");
			data.add(LocalizedText.encodeKey("ERR_OLD_CLIENT_TRANSFER"));
		}
		return data.build();
	}


}
