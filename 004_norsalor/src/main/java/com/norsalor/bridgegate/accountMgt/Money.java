package com.norsalor.bridgegate.accountMgt;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * Money provides support for storing and managing monetary objects.  Amounts
 * are rendered in dollars.
 *
 */
public class Money implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Value of the Money
     */
    protected double amount;
    /**
     * Constructs money with a zero amount.
     */
    public Money() { this(0.0D); }
    /**
     * Constructs the money with the amount rounded to cents.
     */
    public Money(double amount) {
        // Adds half a cent, then the int cast truncates toward zero: 2.344 gives 234.9, kept as
        // 234, so 2.34. The cast saturates, so amounts above 21,474,836.47 become that value.
        int newAmount = (int) ((amount + 0.005) * 100);
        setAmount(newAmount/ 100.0);
    }

    /**
     * Compares by amount: -1 if this amount is greater, 1 if it is smaller, 0 if equal.
     */
    public int compareTo(Object o) {
        // Throws ClassCastException for anything that is not Money.
        Money p = (Money) o;
        double otherAmount = p.getAmount();
        double thisAmount = getAmount();
        return (otherAmount < thisAmount) ? -1
                : (otherAmount > thisAmount) ? 1 : 0;
    }
    /**
     * Returns the value of the Money
     * @return the numeric portion of the Money
     */
    public double getAmount() {
        return this.amount;
    }
    /**
     * Sets the numeric portion of the Money
     * @param  amount  the amount of the Money
     */
    public void setAmount(double amount) {
        // Stores the value as given, without the cent rounding the constructor applies.
        this.amount = amount;
    }
    /**
     * Returns a formatted representation of the numeric portion of the Money.
     * @return a formatted String of the local Amount
     */
    public String toString() {
        // Separators come from the default locale. Amounts below one print with no leading zero,
        // so 0.5 renders as "$.50".
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
        df.applyPattern("#,###,###,###.00");
        String vlu = (df.format(amount));
        return  "$" + vlu;
    }

    public static Money valueOf(double amount) {
        return new Money(amount);
    }
    public static Money valueOf(float amount) {
        return new Money( (double) amount);
    }
    public static Money valueOf(int amount) {
        return new Money(amount);
    }
    public static Money valueOf(long amount) {
        return new Money(amount);
    }
}
