/*
 * Carries one trouble ticket's data: identifiers for the ticket, its user and its account, a
 * category, a status, and open and closed dates. Every field starts null after the default
 * constructor. Fields are changed only through the setters, which store their argument without
 * checks. toString renders the fields on separate lines, each prefixed by a label fetched from
 * LocalizedText by key.
 */
package com.norsalor.bridgegate.accountMgt;

import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.Serializable;
import java.util.Date;

/**
 * Trouble Ticket
 *
 * Trouble Ticket gives the user and system admins method to communicate processing issues.
 * Tickets are associated with accounts.
 *
 */
public class TroubleTicket implements Serializable {
    private static final long serialVersionUID = 1L;

    private String ticketId;
    private String ticketUserId;
    private String ticketAccountId;
    private String ticketCategory;
    /**
     * Both dates stay null until their setters run, and nothing keeps the closed date after the
     * open date.
     */
    private Date ticketOpenDate;
    private Date ticketClosedDate;
    private String ticketStatus;


    /*
     * Default constructor
     */

    public TroubleTicket() {
    }

    // ------ Getters ---------
    public String getId() {
        // Accessor names drop the ticket prefix of the fields, so getId, getUserId and
        // getAccountId read ticketId, ticketUserId and ticketAccountId.
        return ticketId;
    }

    public String getUserId() {
        return ticketUserId;
    }

    public String getAccountId() {
        return ticketAccountId;
    }

    public String getTicketCategory() {
        return ticketCategory;
    }

    public String getTicketStatus() {
        return ticketStatus;
    }

    public Date getTicketOpenDate() {
        return ticketOpenDate;
    }

    public Date getTicketClosedDate() {
        return ticketClosedDate;
    }


    // =========   setters ==================
    public void setId ( String id ) {
        ticketId = id;
    }

    public void setUserId(String user ) {
        ticketUserId = user;
    }


    public void setAccountId (String accountId ) {
        ticketAccountId = accountId;
    }

    public void setTicketCategory ( String category ) {
        ticketCategory = category;
    }

    public void setTicketStatus ( String status ) {
        ticketStatus = status;
    }

    public void setTicketOpenDate ( Date openDate ) {
        ticketOpenDate = openDate;
    }

    public void setTicketClosedDate ( Date closedDate ) {
        ticketClosedDate = closedDate;
    }


    /**
     * Renders the ticket with localized labels
     */
    public String toString() {
        // Each label is placed directly before its value, so any separator has to come from the
        // localized text. Null fields print as null, and the account id is not included.
        return LocalizedText.getLocalizedString("TROUBLE_TICKET") + "(" +
                "\n\t" + LocalizedText.getLocalizedString("ID") + ticketId +
                "\n\t" + LocalizedText.getLocalizedString("TICKET_CATEGORY") + ticketCategory +
                "\n\t" + LocalizedText.getLocalizedString("TICKET_OPEN_DATE") + ticketOpenDate +
                "\n\t" + LocalizedText.getLocalizedString("TICKET_CLOSED_DATE") + ticketClosedDate +
                "\n\t" + LocalizedText.getLocalizedString("TICKET_STATUS") + ticketStatus +
                "\n\t" + LocalizedText.getLocalizedString("TICKET_USER_ID") + ticketUserId +
                "\n)";
    }

}
