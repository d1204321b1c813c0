/*
 * Totals transactions per host address and, within each host, per workflow group, in nested maps.
 * getInstance returns one shared object, created on first call. save and addTransaction record
 * into the nested maps. The two status methods merge the recorded stats across hosts, either for
 * one group name or for everything.
 */
package com.norsalor.bridgegate;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SystemStats implements ISystemStats, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Keyed by host address, then by workflow group name.
     */
    protected Map<String, Map<String, TransactionStats>> transactions;
    private static SystemStats theSystemStats = null;

    public SystemStats() {
        transactions = new HashMap<String, Map<String, TransactionStats>>();
    }

    public static SystemStats getInstance() {
        if (theSystemStats == null) {
            theSystemStats = new SystemStats();
        }
        return theSystemStats;
    }

    /**
     * Merges the entry for this name from every host into a fresh TransactionStats, so a name seen
     * on no host gives an empty total.
     */
    public TransactionStats getTransactionStatusForPartner(String partner) {
        TransactionStats t = null;
        TransactionStats returnT = new TransactionStats(partner);
        Iterator<Map<String, TransactionStats>> hItr = transactions.values().iterator();
        while (hItr.hasNext()) {
            // The cast relies on the inner maps being HashMaps, as addTransaction creates them.
            HashMap<?, ?> hm = (HashMap<?, ?>) hItr.next();
            t = (TransactionStats) hm.get(partner);
            if (t != null) returnT.addTransaction(t);
        }
        return returnT;
    }

    /**
     * Adds every group on every host into one total labelled SYSTEM.
     */
    public TransactionStats getSystemTransactionStatus() {

        TransactionStats t = new TransactionStats("SYSTEM");
        Iterator<Map<String, TransactionStats>> hItr = transactions.values().iterator();
        while (hItr.hasNext()) {
            HashMap<?, ?> hm = (HashMap<?, ?>) hItr.next();
            Iterator<?> itrT = hm.values().iterator();
            while (itrT.hasNext()) {
                TransactionStats tt = (TransactionStats) itrT.next();
                t.addTransaction(tt);
            }
        }
        return t;
    }

    /**
     * Returns the live nested map, so changes made through it affect later totals.
     */
    public Map<String, Map<String, TransactionStats>> getTransactionStatusByHost() {

        return transactions;
    }

    @Override
    public void save(Transaction trans) {

        addTransaction(trans);
    }

    /**
     * Returns File.list for the path, which is null when the path is not a readable directory.
     */
    public String[] dirList(String dirname) {

        File path = new File(dirname);

        String[] names = path.list();

        return names;
    }

    /**
     * Creates the host map and then the group entry when missing, so the first transaction for a
     * host and group starts both at empty totals before it is added.
     */
    public void addTransaction(Transaction tran) {
        HashMap<String, TransactionStats> hm = (HashMap<String, TransactionStats>) transactions.get(tran.getHostAddress());
        if (hm == null) {
            hm = new HashMap<String, TransactionStats>();
            transactions.put(tran.getHostAddress(), hm);
        }

        TransactionStats t = hm.get(tran.getWorkflowGroupName());
        if (t == null) {
            t = new TransactionStats(tran.getWorkflowGroupName());
            hm.put(tran.getWorkflowGroupName(), t);
        }
        t.addTransaction(tran);
    }
}
