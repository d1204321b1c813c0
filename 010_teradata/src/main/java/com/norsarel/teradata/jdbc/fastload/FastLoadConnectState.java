/*
 * Builds and sends the FastLoad connect request after the assign exchange. A cleared packet with a
 * new LAN header carries the session number from the assign reply, the authentication nonce and
 * the host character set. Its parcels, in order, are: logon information, session options with the
 * transaction semantics, a connect parcel with the partition, logon sequence number and function
 * from the URL parameters, and logon data. The packet is marked encrypted when the assign reply
 * asked for password encryption. The connect-response state then reads the reply.
 */
package com.norsarel.teradata.jdbc.fastload;

import com.norsarel.teradata.jdbc_4.io.TDNetworkIOIF;
import com.norsarel.teradata.jdbc_4.io.TDPacket;
import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.parcel.ConnectParcel;
import com.norsarel.teradata.jdbc_4.parcel.LogonDataParcel;
import com.norsarel.teradata.jdbc_4.parcel.LogonParcel;
import com.norsarel.teradata.jdbc_4.parcel.Parcel;
import com.norsarel.teradata.jdbc_4.parcel.SessionOptionsParcel;
import com.norsarel.teradata.jdbc_4.statemachine.TDParcelState;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

public class FastLoadConnectState implements TDParcelState
{
	private FastLoadLogonController controller;
	protected Log log;

	public FastLoadConnectState(FastLoadLogonController controller, Log log)
	{
		this.controller = controller;
		this.log = log;
	}

    /**
     * Returns null; this state does its work in the no-argument action.
     */
    public TDParcelState action(Parcel parcel)
	{
		return null;
	}

	public TDParcelState action() throws JDBCException
	{
		ConnectParcel connect = null;
		LogonDataParcel logonData = null;
		LogonParcel logonParcel = null;
		SessionOptionsParcel sessOptParcel = null;

		TDPacket packet = controller.getPacket();
		TDNetworkIOIF io = controller.getNetworkIO();
		String charSet = controller.getGenericTeradataConnection().getCharSet();
		// Clearing and starting a new LAN header drop anything left from the assign exchange
		// before the header fields are set.
		packet.clear();
		packet.newLanHeader();
		packet.setInitParcelPosition();

		packet.setLANKind((byte) 3);

		packet.setHostCharSet(controller.getGenericTeradataConnection().getTdSessionCharSetCode());
		// The session number comes from the assign reply's header.
		packet.setSessionNumber(controller.getGenericTeradataConnection().getSessionNum());
		packet.setAuthentication(controller.getGenericTeradataConnection().getAuthenticationNonce());

		logonParcel = new LogonParcel(charSet, log);
		logonParcel.setLogonInformation(controller.getLogon());

		packet.addParcel(logonParcel);

        sessOptParcel = new SessionOptionsParcel(log);
        sessOptParcel.setSemantics(controller.getGenericTeradataConnection().getTransactionSemantics());

        packet.addParcel(sessOptParcel);

		// The connect parcel uses a fixed ASCII character set, unlike the other parcels, which use
		// the session character set.
		connect = new ConnectParcel("ASCII", log);

		connect.setPartitionName(controller.getGenericTeradataConnection().getURLParameters().getPartition());
		connect.setLogonSequenceNumber(controller.getGenericTeradataConnection().getURLParameters().getLogonSequenceNumber());
		connect.setFunction(controller.getGenericTeradataConnection().getURLParameters().getConnectFunction());

        packet.addParcel(connect);
        
		// The packet is flagged only when the assign reply's header set password encryption.
		if(controller.getGenericTeradataConnection().getEncryptPassword() ==  true)
		{
			packet.setEncrypted();
		}
		// The logon data parcel is built from the connection's network IO rather than a character
		// set.
		logonData = new LogonDataParcel(controller.getGenericTeradataConnection().getIO(), log);

		packet.addParcel(logonData);

		packet.toStream();

		// Send the request
		log.debug(packet.getBuffer());
		try
		{
		packet.getBuffer().writeStream(io, controller.getGenericTeradataConnection().getTeraEncrypt());
		}
		catch(JDBCException je)
		{
			throw je;
		}

		// The connect-response state reads the reply using the same controller packet and IO.
		return new FastLoadConnectRspState(controller, log);
	}
}
