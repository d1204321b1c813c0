package com.norsalor.bridgegate.accountMgt;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.StringFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Additional trading info for a account represents trading-partner info that
 * is account specific, stored as a key/value pair.
 *
 * A trading partner info is associated with exactly one trading partner.
 *
 */

public class TradingPartnerInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String accountId;
    private String accountName;
    private String tradingPartnerId;
    private String fieldKey;
    private String fieldValue;
    /**
     * Flags are kept as "Y"/"N" strings. isSearchable and isUnique treat anything other than
     * exactly "Y" as false.
     */
    private String searchable = "N";
    private String unique = "N";

    /**
     * Child entries are keyed by fieldKey and created lazily by getTradingPartnerInfoMap. Being a
     * ConcurrentHashMap, it rejects null keys and values, so adding an entry with a null fieldKey
     * throws.
     */
    private Map<String, TradingPartnerInfo> tradingPartnerInfoMap;
    private String accountFieldId;
    
    /**
     * A trading partner mapping consists of the account id, key, value, and tp id.
     *
     * @param accountId   account id
     * @param fieldKey    key to data (ie mad-purge or col1)
     * @param fieldValue  value of data (ie true/false or blah)
     * @param tradingPartnerId trading partner id
     */


    public TradingPartnerInfo( String accountId,
                               String fieldKey,
                               String fieldValue,
                               String tradingPartnerId,
                               boolean searchable,
                               boolean unique ) {
        setAccountId( accountId );
        setFieldKey( fieldKey );
        setFieldValue( fieldValue );
        setTradingPartnerId( tradingPartnerId );
        setSearchable( searchable ? "Y" : "N" );
        setUnique( unique ? "Y" : "N" );
    }

    public TradingPartnerInfo( String accountId,
                               String fieldKey,
                               String fieldValue,
                               String tradingPartnerId,
                               boolean searchable ) {
        setAccountId( accountId );
        setFieldKey( fieldKey );
        setFieldValue( fieldValue );
        setTradingPartnerId( tradingPartnerId );
        setSearchable( searchable ? "Y" : "N" );
        // This form never marks the entry unique.
        setUnique( "N" );
    }
    
    public TradingPartnerInfo() { ; }

    /**
     * Retrieve the name of the Account
     * @return account name
     */
    public String getAccountName() {
        return accountName;
    }

    /**
     * Sets account name
     * @param an
     */
    public void setAccountName( String an ) { accountName = StringFactory.newString(an); }
   /**
     * Retrieve the id of the account that owns the Trading partner info.
     * @return account id
     */
    public String getAccountId() {
        return accountId;
    }


    /**
     * Determines if tp info is used for matching a tp by value
     * @return (Y/N)
     */
    public String getSearchable() { return searchable; }

    /**
     * Internal utility to set searchable flag
     */
    public void setSearchable( String yn ) { searchable = StringFactory.newString(yn); }

    public boolean isSearchable() { return "Y".equals(searchable); }

    /**
     * Uniqueness flag of the tp-info (Y/N)
     */
    public String getUnique() { return unique; }

    /**
     * Internal utility to set the uniqueness flag
     * @param yn
     */
    public void setUnique( String yn ) { unique = StringFactory.newString(yn); }

    public boolean isUnique() { return "Y".equals(unique); }
    
    /**
     * Retrieve the key for the data
     * @return key for the data
     */
    public String getFieldKey() { return fieldKey; }


    /**
     * Get the value of the data
     * @return value of the data
     */

    public String getFieldValue() { return fieldValue; }

    /**
     * Retrieves the trading partner id that owns the trading partner info.
     * @return trading partner id
     */
    public String getTradingPartnerId() {
        // With no id of its own, the id is taken from the first child in the map's iteration
        // order, and that child may fall back the same way.
        if ( this.tradingPartnerId == null && this.tradingPartnerInfoMap != null && this.tradingPartnerInfoMap.size() > 0 ) {
            TradingPartnerInfo tpi = this.tradingPartnerInfoMap.values().iterator().next();
            if ( tpi != null ) {
                return tpi.getTradingPartnerId();
            }
        }
        return this.tradingPartnerId;
    }


    /**
     * Sets account id
     * @param accountId
     */
    public void setAccountId(String accountId) {
        this.accountId = StringFactory.newString(accountId);
    }

    public void setFieldKey( String fieldKey) {
        this.fieldKey = StringFactory.newString(fieldKey);
    }

    /**
     * Sets the value
     * @param fieldValue
     */
    public void setFieldValue(String fieldValue) {
        this.fieldValue = StringFactory.newString(fieldValue);
    }

    /**
     * Sets the transaction partner id
     * @param tradingPartnerId
     */
    public void setTradingPartnerId(String tradingPartnerId) {
        this.tradingPartnerId = StringFactory.newString(tradingPartnerId);
    }

    /**
     * Id of the account field
     *  
     */
    public String getAccountFieldId() { return accountFieldId; }
    public void setAccountFieldId(String accountFieldId) { this.accountFieldId = StringFactory.newString(accountFieldId); }

    /**
     * Provides a renderer for the tpi
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(LocalizedText.getLocalizedString( "TRADING_PARTNER_INFO" ));
        return sb.append("(").append(this.accountId).append(", ").append(this.fieldKey).append(", ").append(this.fieldValue).append(")").toString();
    }

    public void addTradingPartnerInfo( TradingPartnerInfo tpi ) {
        // An entry with an existing key replaces the earlier one.
        getTradingPartnerInfoMap().put( tpi.getFieldKey(), tpi );
    }


    /**
     * Returns a new list on each call, so changing it leaves the map unchanged. A null map yields
     * an empty list without creating the map.
     */
    public ArrayList<TradingPartnerInfo> getTradingPartnerInfoList() {
        ArrayList<TradingPartnerInfo> list = new ArrayList<TradingPartnerInfo>();
        if ( this.tradingPartnerInfoMap != null ) {
            list.addAll( getTradingPartnerInfoMap().values() );
        }
        return list;
    }

    public void setTradingPartnerInfoList( ArrayList<TradingPartnerInfo> tradingPartnerInfoList ) {
       
        // Clearing first makes this a replacement, not a merge. Among duplicate keys the last one
        // wins. A null list throws after the map is already cleared.
        getTradingPartnerInfoMap().clear();
        for ( TradingPartnerInfo info : tradingPartnerInfoList ) {
            getTradingPartnerInfoMap().put( info.getFieldKey(), info );
        }
    }

    public String getValueByKey(String key) {
        String retVal = null;
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        if ( key != null) {
            if ( this.tradingPartnerInfoMap != null ) {
                TradingPartnerInfo info = getTradingPartnerInfoMap().get( key );
                if ( info != null ) {
                    retVal = info.getFieldValue();
                }
                return retVal;
            }
        }        
        return retVal;
    }

    public boolean isTradingPartnerGivenValue( String value ) {
        boolean found = false;
        if ( this.tradingPartnerInfoMap != null ) {
            for ( TradingPartnerInfo tpi : getTradingPartnerInfoMap().values() ) {
                // Only searchable children count, never this entry's own value. A searchable child
                // with a null value throws here.
                if ( tpi.isSearchable() && tpi.getFieldValue().equals(value) ) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public Map<String, TradingPartnerInfo> getTradingPartnerInfoMap() {
        if ( tradingPartnerInfoMap == null ) {
            tradingPartnerInfoMap = new ConcurrentHashMap<>();
        }


        return tradingPartnerInfoMap;
    }

}
