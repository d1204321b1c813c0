package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * BridgeGateUDP: inbound, the get data of a UDP service (services.socket.UDPServerSocketManager
 * stores each datagram as a file and runs the workflow for it); outbound, sends the data as one
 * datagram to HOST_NAME:PORT.
 */
public class BridgeGateUDPAdapter extends BridgeGateSocketAdapter
{
	private static final long serialVersionUID = 1L;

	@Override
	public String getAdapterType()
	{
		return "BridgeGateUDP";
	}

	@Override
	public boolean writeDataToAdapter(DataStream ds) throws Exception
	{
		byte[] data = ds.getAsByteArray();
		if (wfItem != null)
			wfItem.appendStatusMessage(LocalizedText.encodeKey("FRG_STORE_") + " " + attr("HOST_NAME") + ":" + attr("PORT"));
		// The whole data goes in one datagram. Data over the UDP payload limit of 65507 bytes on
		// IPv4 fails with an IOException.
		try (DatagramSocket s = new DatagramSocket())
		{
			s.send(new DatagramPacket(data, data.length, InetAddress.getByName(attr("HOST_NAME")), Integer.parseInt(attr("PORT").trim())));
		}
		// DATA_SIZE is set only after the send succeeded.
		if (wfSession != null && wfItem != null)
			wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", String.valueOf(data.length));
		return true;
	}
}
