/*
 * Renders one row per database connection pool in a DisplayTag table, where each row object is a
 * Properties holding that pool's settings. DisplayTag calls init once with the page context, which
 * stores the request and session locale, and then invokes, for each row, the getters named by the
 * table's column properties. The plain getters copy one key each and return an empty string when
 * the row or key is missing. getDataSourceName trims the name, and getDetails and getAction build
 * HTML links on top of it, using the row's view index to give each anchor its own id.
 */
package com.norsalor.bridgegate.web4.util;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.util.log.Log;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;

/**
 * Instance state is set once per table by init and then read by the link builders for every row;
 * currentLocale starts as the JVM default, so lookups still have a locale if init finds no
 * request.
 */
public class SrvrDBPoolPropertiesListDecorator extends TableDecorator {
    private HttpServletRequest request;
    private Locale currentLocale = Locale.getDefault();
    private String imagesRoot = "";
    private String currentAccountId = "";
    private String currentUserId = "";
    private Map actionsMap = null;

    public SrvrDBPoolPropertiesListDecorator() {
        super();
    }

    /**
     * Returns the DataSourceName key with everything from its last '/' removed, so "jdbc/poolA/1"
     * becomes "jdbc/poolA"; a name with no '/' comes back whole, and a missing key gives an empty
     * string. getDetails and getAction both use this trimmed form.
     */
    public String getDataSourceName() {
        String dataSourceName = ((Properties)this.getCurrentRowObject()).getProperty("DataSourceName");
        if (dataSourceName != null) {
            // drop everything from the last '/' on
            int idx = dataSourceName.lastIndexOf("/");
            if (idx > -1) {
                dataSourceName = dataSourceName.substring(0, idx);
            }
        } else {
            dataSourceName = "";
        }
        return dataSourceName;
    }

    /**
     * Each getter like this backs one table column: it reads a single key from the row Properties
     * and returns an empty string instead of null, so the cell renders blank for a missing row or
     * key.
     */
    public String getServer() {
        return getCurrentRowObject()!= null && ((Properties)this.getCurrentRowObject()).getProperty("SERVER")!= null ?((Properties)this.getCurrentRowObject()).getProperty("SERVER"):"";
    }

    public String getDriverClass() {
        return getCurrentRowObject()!= null && ((Properties)this.getCurrentRowObject()).getProperty("DriverClass")!= null ?((Properties)this.getCurrentRowObject()).getProperty("DriverClass"):"";
    }

    public String getJdbcUrl() {
        return getCurrentRowObject()!= null && ((Properties)this.getCurrentRowObject()).getProperty("JdbcUrl")!= null ?((Properties)this.getCurrentRowObject()).getProperty("JdbcUrl"):"";
    }

    public String getUser() {
        return getCurrentRowObject()!= null && ((Properties)this.getCurrentRowObject()).getProperty("User")!= null ?((Properties)this.getCurrentRowObject()).getProperty("User"):"";
    }

    public String getPassword() {
        return getCurrentRowObject()!= null && ((Properties)this.getCurrentRowObject()).getProperty("Password")!= null ?((Properties)this.getCurrentRowObject()).getProperty("Password"):"";
    }

    public String getMinPoolSize() {
        return getCurrentRowObject()!= null && ((Properties)this.getCurrentRowObject()).getProperty("MinPoolSize")!= null ?((Properties)this.getCurrentRowObject()).getProperty("MinPoolSize"):"";
    }

    public String getMaxPoolSize() {
        return getCurrentRowObject()!= null && ((Properties)this.getCurrentRowObject()).getProperty("MaxPoolSize")!= null ?((Properties)this.getCurrentRowObject()).getProperty("MaxPoolSize"):"";
    }

    public String getMaxIdleTime() {
        return getCurrentRowObject()!= null && ((Properties)this.getCurrentRowObject()).getProperty("MaxIdleTime")!= null ?((Properties)this.getCurrentRowObject()).getProperty("MaxIdleTime"):"";
    }

    public String getIdleConnectionTestPeriod() {
        return getCurrentRowObject()!= null && ((Properties)this.getCurrentRowObject()).getProperty("IdleConnectionTestPeriod")!= null ?((Properties)this.getCurrentRowObject()).getProperty("IdleConnectionTestPeriod"):"";
    }

    public String getAcquireIncrement() {
        return getCurrentRowObject()!= null && ((Properties)this.getCurrentRowObject()).getProperty("AcquireIncrement")!= null ?((Properties)this.getCurrentRowObject()).getProperty("AcquireIncrement"):"";
    }

    public String getAcquireRetryDelay() {
        return getCurrentRowObject()!= null && ((Properties)this.getCurrentRowObject()).getProperty("AcquireRetryDelay")!= null ?((Properties)this.getCurrentRowObject()).getProperty("AcquireRetryDelay"):"";
    }

    public String getAcquireRetryAttempts() {
        return getCurrentRowObject()!= null && ((Properties)this.getCurrentRowObject()).getProperty("AcquireRetryAttempts")!= null ?((Properties)this.getCurrentRowObject()).getProperty("AcquireRetryAttempts"):"";
    }

    public String getMaxConnectionAge() {
        return getCurrentRowObject()!= null && ((Properties)this.getCurrentRowObject()).getProperty("MaxConnectionAge")!= null ?((Properties)this.getCurrentRowObject()).getProperty("MaxConnectionAge"):"";
    }

    public String getPreferredTestQuery() {
        return getCurrentRowObject()!= null && ((Properties)this.getCurrentRowObject()).getProperty("PreferredTestQuery")!= null ?((Properties)this.getCurrentRowObject()).getProperty("PreferredTestQuery"):"";
    }

    public String getAutoCommitOnClose() {
        return getCurrentRowObject()!= null && ((Properties)this.getCurrentRowObject()).getProperty("AutoCommitOnClose")!= null ?((Properties)this.getCurrentRowObject()).getProperty("AutoCommitOnClose"):"";
    }

    public String getMaxStatements() {
        return getCurrentRowObject()!= null && ((Properties)this.getCurrentRowObject()).getProperty("MaxStatements")!= null ?((Properties)this.getCurrentRowObject()).getProperty("MaxStatements"):"";
    }

    /**
     * The column is named IpAddress, but the value is read from the ServerIP key.
     */
    public String getIpAddress() {
        return getCurrentRowObject()!= null && ((Properties)this.getCurrentRowObject()).getProperty("ServerIP")!= null ?((Properties)this.getCurrentRowObject()).getProperty("ServerIP"):"";
    }

    /**
     * Builds a details link that opens a popup listing the row's properties; the properties are
     * copied first, so the edits below leave the row object unchanged.
     */
    public String getDetails() {
        StringBuffer detailsSb = new StringBuffer();
        String dbPoolProperties = "";
        try {
            Properties dbPoolProps = new Properties();
            dbPoolProps.putAll((Properties)this.getCurrentRowObject());
            String dataSourceName = getDataSourceName();
            // The trimmed name replaces the raw one, so the popup shows the same value as the
            // DataSourceName column.
            dbPoolProps.put("DataSourceName",dataSourceName);
            // Password is dropped from the copy and never reaches the popup URL.
            dbPoolProps.remove("Password");
            dbPoolProperties = TextUtil.formatPropertiesToString (dbPoolProps);
            // Percent signs are escaped by hand before URL encoding, so a literal '%' is encoded
            // twice: "a%b" becomes "a%25b" here and "a%2525b" after URLEncoder.
            dbPoolProperties = dbPoolProperties.replaceAll("%", "%25");
            dbPoolProperties = URLEncoder.encode(dbPoolProperties, "UTF-8");
            // The value parameter is the localized popup title, a '~' separator and then the
            // encoded property text; the anchor id and the window name both carry the view index,
            // so each row's link and popup stay distinct.
            detailsSb.append("<a id=\"dbPoolProperties"+this.getViewIndex()+"\" onclick=\"popWindowCntrdWide('fragments/popup_itlists.jsp','field=dbPoolProperties&localeLang="+this.currentLocale.getLanguage()+"&localeCntry="+this.currentLocale.getCountry()+"&value="+LocalizedText.getLocalizedString("SERVER_DBPOOL_DETAILS", this.currentLocale)+"~" + dbPoolProperties + "','dbPoolProperties" + this.getViewIndex() + "')\" href=\"javascript://nop/\" class=\"dbPoolProperties\">"+ LocalizedText.getLocalizedString("DET", this.currentLocale)+"</a>");

        } catch (Exception ex) {
            // On any failure the partly built link is discarded and the cell is left empty; the
            // error is logged at debug level only.
            detailsSb = new StringBuffer();
            Log.debug(this.getClass(), " getDetails() error building details link for properties", ex);
        }
        return detailsSb.toString();
    }

    /**
     * DisplayTag calls this before any row getter, and it captures the request and session locale
     * that the link builders read later. findAttribute searches the page, request, session and
     * application scopes in turn, and a found action map is wrapped in a synchronized view.
     */
    @Override
    public void init(PageContext context, Object decorated, TableModel tableModel) {
        super.init(context, decorated, tableModel);

        request = (HttpServletRequest) context.getRequest();

        if (request != null) {
            // get the locale of the current session
            SessionManager sm = new SessionManager();
            if (sm != null) {
                // The session's locale replaces the default used for LocalizedText lookups.
                this.currentLocale = sm.getSessionLocale(request);
            }
            this.imagesRoot = request.getContextPath();
            this.currentAccountId = (String)request.getAttribute("AID");
            this.currentUserId = (String)request.getAttribute("ID");
        }
        if (context != null && context.findAttribute("MNU_ACTN_GROUP")!=null)
         actionsMap = Collections.synchronizedMap((Map)context.findAttribute("MNU_ACTN_GROUP"));

    }


    /**
     * Builds a RELOAD link that calls the page's reloadProps script with the row's IdentityToken;
     * a row whose trimmed data source name is JDBC_DEFAULT, in any letter case, gets an empty cell
     * instead.
     */
    public String getAction() {
        StringBuffer detailsSb = new StringBuffer();
        try {
            Properties dbPoolProps = new Properties();
            dbPoolProps.putAll((Properties)this.getCurrentRowObject());
            String idenityToken = ((Properties)this.getCurrentRowObject()).getProperty("IdentityToken");
            String dataSourceName = getDataSourceName();
            dbPoolProps.put("DataSourceName",dataSourceName);
            // For example, a raw name "jdbc_default/0" trims to "jdbc_default", matches when case
            // is ignored, and yields no link.
            if (!dataSourceName.equalsIgnoreCase("JDBC_DEFAULT")) {
                detailsSb.append("<a id=\"" + "dbPoolProperties" + this.getViewIndex() + "\" onclick=\"reloadProps('"+idenityToken+"')\">"+ LocalizedText.getLocalizedString("RELOAD", this.currentLocale)+"</a>");
            }
        } catch (Exception ex) {
            // As in getDetails, a failure gives an empty cell and a debug log entry.
            detailsSb = new StringBuffer();
            Log.debug(this.getClass(), " getDetails() error building details link for properties", ex);
        }
    return detailsSb.toString();
    }
}
