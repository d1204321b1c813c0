/*
 * Holds one account's monthly invoice: the period string in yyyyMM form, the fee plan, a transfer
 * count, the total and paid amounts, the paid date and a status string. The start, end and due
 * dates are not stored inputs. They are worked out again from the period on every call, and
 * isInvoiceOverdue goes through the due and end dates. A null period, or one shorter than six
 * characters, therefore makes all of them throw. currentPeriod records the month in which the
 * object was created.
 */
package com.norsalor.bridgegate.accountMgt;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Invoice for services rendered.
 *
 * An invoice is associated with an account and a fee plan.
 *
 * Invoices cover one month, given by the invoice period (yyyyMM).
 *
 */

public class Invoice implements Serializable {
    private static final long serialVersionUID = 1L;


    /**
     * Status values this class offers; setStatus stores any string and does not check it against
     * them.
     */
    static public final String READY_TO_BILL = "READY_TO_BILL";
    static public final String BILLED = "BILLED";
    static public final String OPEN = "OPEN";
    static public final String PAID = "PAID";
    static public final String OVERDUE = "OVERDUE";
    
    /**
     * Used only to compute currentPeriod when the object is built; an object created in March 2024
     * gets "202403".
     */
    private Calendar c = Calendar.getInstance();
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMM");
    private String currentPeriod = formatter.format(c.getTime()).toString();

    private String invoicePeriod;
    private String id;
    private Account account;
    private FeePlan feePlan;
    private long kbOfTrans;
    /**
     * The start, end and due date fields are written only by their getters, which overwrite them
     * with newly computed values on each call; they have no setters.
     */
    private Date invoiceStartDate;
    private Date invoiceEndDate;
    private Date invoiceDueDate;
    private Date invoicePaidDate;
    private String status;
    public FeePlan getFeePlan() {
		return feePlan;
	}

	/**
	 * Both amounts start at zero; the full constructor replaces them with whatever it is given,
	 * null included.
	 */
	private Money invoiceTotalAmount = new Money(0.00);
    private Money invoicePaidAmount = new Money(0.00);
    private HashMap groupTransMap;

    /*
     * Default constructor
     */

    public Invoice() {
    }

    /*
     * Constructor
     */
    public Invoice( String invoiceId,
                    Account account,
                    FeePlan feePlan,
                    long kbOfTrans,
                    String invoicePeriod,
                    Date invoicePaidDate,
                    Money amountDue,
                    Money paidAmount,
                    String status ) {
        // Only stored fields are set here; the start, end and due dates are derived from
        // invoicePeriod when asked for.
        setId ( invoiceId );
        setAccount( account );
        setFeePlan( feePlan );
        setKbOfTrans ( kbOfTrans );
        setInvoicePeriod ( invoicePeriod );
        setInvoicePaidDate (invoicePaidDate );
        setInvoiceTotalAmount ( amountDue );
        setInvoicePaidAmount( paidAmount );
        setStatus( status );
    }


    public String getInvoiceYearString() {
        // Assumes invoicePeriod holds at least six characters of yyyyMM; a null period throws
        // NullPointerException and a shorter one throws StringIndexOutOfBoundsException.
        String yearString = invoicePeriod.substring( 0, 4 );
        return yearString;
    }

    public String getInvoiceMonthString() {
        String monthString = invoicePeriod.substring( 4, 6 );
        return monthString;

    }


    public Date getInvoiceStartDate() {
        String yearString = getInvoiceYearString();
        String monthString = getInvoiceMonthString();
        int year = Integer.valueOf( yearString );
        int month = Integer.valueOf( monthString );
        int day = 1;

        Calendar c = Calendar.getInstance();
        // Calendar months count from zero, so passing the 1-based month selects the following
        // month, and the add of -1 steps back. For period "202403", set gives April 1, 2024 and
        // the result is March 1, 2024. The time of day is left at the current time.
        c.set( year, month, day );
        c.add( Calendar.MONTH, -1 );
        invoiceStartDate = c.getTime();
        return invoiceStartDate;
    }

    public Date getInvoiceEndDate() {
        String yearString = getInvoiceYearString();
        String monthString = getInvoiceMonthString();
        int month = Integer.valueOf(monthString);
        int year = Integer.valueOf(yearString);

        Calendar c = Calendar.getInstance();
        // start from the first day so that today's day of month cannot roll the month over
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.YEAR, year);
        // Same zero-based shift as the start date: for "202402" this sets March, the add returns
        // to February, and the last day becomes 29 because 2024 is a leap year.
        c.set(Calendar.MONTH,month);
        c.add(Calendar.MONTH, -1);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));

        invoiceEndDate = c.getTime();
        return invoiceEndDate;
    }


    public Date getInvoiceDueDate() {
        Calendar c = Calendar.getInstance();
        c.setTime ( getInvoiceEndDate() );
        // Calendar.add clamps to the last day of the target month, so an end date of January 31,
        // 2024 gives a due date of February 29, 2024.
        c.add( Calendar.MONTH, +1 );
        invoiceDueDate = c.getTime();
        return invoiceDueDate;
    }

    public boolean isInvoiceOverdue() {
        Calendar c1 = Calendar.getInstance();
        c1.setTime( getInvoiceDueDate() );

        Calendar c2 = Calendar.getInstance();
        // True only when the current moment is strictly after the due date, whose time of day
        // comes from the clock when getInvoiceEndDate ran.
        if ( c2.after( c1 ) ) {
            return true;
        }
        return false;
    }

    // ------ Getters ---------
    public String getId() {
        return id;
    }

    public long getKbOfTrans() {
        return kbOfTrans;
    }

    public String getInvoicePeriod() {
        return invoicePeriod;
    }

    public String getStatus() {
        return status;
    }

    public Date getInvoicePaidDate() {
        return invoicePaidDate;
    }

    /**
     * Fixed when the object is built; it does not move forward if the object is still in use in a
     * later month.
     */
    public String getCurrentPeriod() {
        return currentPeriod;
    }

    public Money getInvoiceTotalAmount() {
        return invoiceTotalAmount;
    }

    public Money getInvoicePaidAmount() {
        return invoicePaidAmount;
    }

    public Account getAccount() {
        return account;
    }

    public HashMap getGroupTransMap() {
        return groupTransMap;
    }
    public void setId ( String nId ) {
        id = nId;
    }

    public void setKbOfTrans(long ncnt ) {
        kbOfTrans = ncnt;
    }

    public void setFeePlan(FeePlan fp) {
        feePlan = fp;
    }

    public void setInvoicePeriod ( String per ) {
        invoicePeriod = per;
    }

    public void setStatus ( String nStatus ) {
        status = nStatus;
    }

    public void setInvoicePaidAmount( Money amt ) {
        invoicePaidAmount = amt;
    }

    public void setInvoiceTotalAmount ( Money amt ) {
        invoiceTotalAmount = amt;
    }
    public void setInvoicePaidDate ( Date nDate ) {
        invoicePaidDate = nDate;
    }
    
    public void setAccount ( Account account ) {
        this.account = account;
    }
    
    public void setGroupTransMap ( HashMap groupTransMap ) {
        this.groupTransMap = groupTransMap;

    }
    public String toString() {
        // Amounts are rendered by Money.toString as dollars with two decimals, for example
        // $1,234.50; a null amount prints as null.
        return "Invoice(" +
               "\n\tID=" + id +
               "\n\tINVPERIOD=" + invoicePeriod +
               "\n\tINV PAID DT=" + invoicePaidDate +
               "\n\tSTATUS=" + status +
               "\n\tINVOICE AMOUNT=" + getInvoiceTotalAmount() +
               "\n\tINVOICE PAID AMOUNT=" + getInvoicePaidAmount();
    }
}
