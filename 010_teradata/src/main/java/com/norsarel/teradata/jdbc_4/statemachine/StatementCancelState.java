package com.norsarel.teradata.jdbc_4.statemachine;

import com.norsarel.teradata.jdbc_4.io.TDPacket;
import com.norsarel.teradata.jdbc_4.parcel.AbortParcel;
import com.norsarel.teradata.jdbc_4.parcel.Parcel;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

/**
 * Sends a CANCEL of the statement's request, so the server drops what is left of its response;
 * no answer comes back to it.
 */
public class StatementCancelState implements TDParcelState {
    private final StatementController controller;
    private final short flavor;

    public StatementCancelState(StatementController controller) {
        this(controller, Parcel.PCLCANCEL);
    }

    protected StatementCancelState(StatementController controller, short flavor) {
        this.controller = controller;
        this.flavor = flavor;
    }

    /** A session that is logged off has no request left to cancel. */
    public TDParcelState action() throws JDBCException {
        if (controller.getSession().isClosed())
            return null;
        // Uses the request number that run() recorded, so the message targets that request and not
        // the session's next one.
        TDPacket packet = controller.newRequestPacket(controller.getCurrentRequestNumber());
        packet.addParcel(new AbortParcel(flavor, controller.getSession().getLog()));
        controller.send(packet);
        controller.getSession().returnPacket(packet);
        // One step only: null ends the controller's loop.
        return null;
    }

    /**
     * Parcels are ignored, since no answer comes to this state.
     */
    public TDParcelState action(Parcel parcel) {
        return null;
    }
}
