package com.norsarel.teradata;

/**
 * The settings a connection hands to its statements: its URL parameters and what the session
 * learned at logon (database version, LOB and large decimal support), and the fetch mode.
 */
public class ConnectionOptions {
    private final URLParameters urlParams;
    /**
     * Empty, not null, until setTeraVersion is called.
     */
    private String teraVersion = "";
    /**
     * Both are false until their setters are called.
     */
    private boolean lobSupported, largeDecimalAndBigIntSupported;
    private int fetchRows;

    public ConnectionOptions(URLParameters urlParams) {
        this.urlParams = urlParams;
        // The fetch size starts from the URL's default and may be changed later without touching
        // the URL parameters.
        fetchRows = urlParams.getDefaultFetchRows();
    }

    public URLParameters getURLParams() { return urlParams; }
    public String getTeraVersion() { return teraVersion; }
    public void setTeraVersion(String version) { teraVersion = version; }
    public boolean isLobSupported() { return lobSupported; }
    public void setLobSupported(boolean supported) { lobSupported = supported; }
    public boolean isLargeDecimalAndBigIntSupported() { return largeDecimalAndBigIntSupported; }
    public void setLargeDecimalAndBigIntSupported(boolean supported) { largeDecimalAndBigIntSupported = supported; }
    public int getFetchRows() { return fetchRows; }
    public void setFetchRows(int rows) { fetchRows = rows; }
}
