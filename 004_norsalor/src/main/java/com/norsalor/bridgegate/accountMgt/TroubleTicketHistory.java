/*
 * Records one event in a ticket's history as a type, a date and a description, tied to a ticket
 * through ticketId. Fields are null until their setters run, and the setters store values without
 * checks. toString prints them on separate lines with labels looked up in LocalizedText.
 */
package com.norsalor.bridgegate.accountMgt;

import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.Serializable;
import java.util.Date;

/**
 * Trouble Ticket History
 *
 * Keeps track of ticket actions such as when the ticket was opened, closed etc.
 *
 */
public class TroubleTicketHistory implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * id and ticketId are separate values; setId changes only this field and setTicketId changes
     * only the other.
     */
    private String id;
    private String ticketId;
    private String ticketHistoryType;
    private Date ticketHistoryDate;
    private String ticketHistoryDescription;


    public TroubleTicketHistory() {
    }


    // ------ Getters ---------
    public String getId() {
        return id;
    }

    public String getTicketId() {
        return ticketId;
    }

    public String getTicketHistoryType() {
        return ticketHistoryType;
    }

    public Date getTicketHistoryDate() {
        return ticketHistoryDate;
    }

    public String getTicketHistoryDescription() {
        return ticketHistoryDescription;
    }

    // ==========   Setters =============

     public void setId ( String thId ) {
        id = thId;
     }

    public void setTicketId ( String id ) {
        ticketId = id;
    }

    public void setTicketHistoryType ( String type ) {
        ticketHistoryType = type;
    }

    public void setTicketHistoryDate ( Date date ) {
        ticketHistoryDate = date;
    }

    public void setTicketHistoryDescription ( String description ) {
        ticketHistoryDescription = description;
    }


    /**
     * Renders the history entry with localized labels
     */
    public String toString() {
        // id is printed twice, under the ID and TICKET_HISTORY_ID labels; null fields print as
        // null.
        return LocalizedText.getLocalizedString("TROUBLE_TICKET_HISTORY") + "(" +
                "\n\t" + LocalizedText.getLocalizedString("ID") + id +
                "\n\t" + LocalizedText.getLocalizedString("TICKET_HISTORY_DESCRIPTION") + ticketHistoryDescription +
                "\n\t" + LocalizedText.getLocalizedString("TICKET_HISTORY_DATE") + ticketHistoryDate +
                "\n\t" + LocalizedText.getLocalizedString("TICKET_HISTORY_TYPE") + ticketHistoryType +
                "\n\t" + LocalizedText.getLocalizedString("TICKET_HISTORY_TICKET_ID") + ticketId +
                "\n\t" + LocalizedText.getLocalizedString("TICKET_HISTORY_ID") + id +
                "\n)";
    }

}
