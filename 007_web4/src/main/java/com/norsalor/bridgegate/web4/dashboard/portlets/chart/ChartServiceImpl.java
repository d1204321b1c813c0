/*
 * Serves chart portlets by reading user-defined table metadata and turning saved chart preferences
 * into SQL, which is run through the DataDepotPersister singleton. The metadata methods check only
 * how many parameters arrive, then delegate to the persister and wrap any failure in a
 * PortletException carrying a localized message plus the cause's message. Both query builders
 * follow one pattern: they append a template with %name% placeholders and add WHERE/AND clauses
 * for transaction status, day range and advanced restrictions, with an isWhereSet flag choosing
 * the connecting keyword. They then substitute the placeholders with quoted identifiers and hand
 * the text to collectData. getChartCriteria counts rows per category and sub-category, while
 * getChartDetails returns the individual rows for one chosen category value.
 */
package com.norsalor.bridgegate.web4.dashboard.portlets.chart;

import com.norsalor.bridgegate.db.BGSQL;
import com.norsalor.bridgegate.db.DBTable;
import com.norsalor.bridgegate.db.DataDepot;
import com.norsalor.bridgegate.db.DataDepotField;
import com.norsalor.bridgegate.db.DataDepotPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.portlet.PortletException;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.util.NumberUtils;

/**
 * This is the implementation used to process all portlet requests
 */
public class ChartServiceImpl extends ApplicationObjectSupport implements
		ChartService {


    /**
     * Only the map's size is checked, so any single entry passes even without ACCOUNT_NAME, and
     * the persister then gets null for the account. Any exception is printed and rethrown as a
     * PortletException with the cause attached.
     */
    @Override
	public List<DataDepot> getAllUserDefinedTables(Map<String,String> params) throws PortletException {
		if (params.size()<1){
			throw new PortletException(LocalizedText.getLocalizedString("MISSING_PARAMS"));
		}
		try {
			DataDepotPersister ddPersister = DataDepotPersister.getInstance();
			return ddPersister.getDataDepots(params.get("ACCOUNT_NAME"));
		} catch (Exception e) {
			e.printStackTrace();
			throw new PortletException(LocalizedText.getLocalizedString("EXCEPTION_UDT_GET_",LocaleContextHolder.getLocale()) + e.getMessage(), e);
		}
            
            
	}

	/**
	 * Needs at least three entries. ACCOUNT_NAME and DEPOT_NM pick the depot, and chartType is
	 * turned by getExclusions into a list of data-type names passed along with them.
	 */
	@Override
	public List<DataDepotField> getUDTFields(Map<String,String> params) throws PortletException {
		if (params.size()<3){
			throw new PortletException(LocalizedText.getLocalizedString("MISSING_PARAMS"));
		}
		
		try {
			DataDepotPersister ddPersister = DataDepotPersister.getInstance();
			return ddPersister.getDataDepotFields(
					 params.get("ACCOUNT_NAME")
					,params.get("DEPOT_NM")
					,getExclusions(params.get("chartType"))
					);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PortletException(LocalizedText.getLocalizedString("EXCEPTION_UDT_COLS_GET_",LocaleContextHolder.getLocale()) + e.getMessage(), e);
		}
	}

	/**
	 * Builds a DataDepot in memory that describes one column, FLD_NM typed ALPHA, of table TBL_NM.
	 * It then asks the persister for that column's data with grouping turned on. At least four map
	 * entries are required.
	 */
	@Override
	public List<String> getUDTFieldsValues(Map<String,String> params) throws PortletException {
		if (params.size()<4){
			throw new PortletException(LocalizedText.getLocalizedString("MISSING_PARAMS"));
		}
		boolean groupData=true;
		try {
			DataDepotPersister ddPersister = DataDepotPersister.getInstance();
			DataDepot dd = new DataDepot(params.get("DEPOT_NM"));
			dd.setTableName(params.get("TBL_NM"));
			dd.setAccountName(params.get("ACCOUNT_NAME"));
			
			DataDepotField f = new DataDepotField(params.get("FLD_NM"), BGSQL.getInstance().ALPHA);
			dd.getFields().add(f);
			return ddPersister.getDepotFieldGroupedData(dd, groupData);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PortletException(LocalizedText.getLocalizedString("EXCEPTION_UDT_COLS_GET_",LocaleContextHolder.getLocale()) + e.getMessage(), e);
		}

	}

	/**
	 * Each *_MD_KEY alias defaults to its field name. Example with udtNmKey=T, cntKey=ID,
	 * catKey=REGION and nothing else set: SELECT COUNT(atable.`ID`) `ID`  ,atable.`REGION`
	 * `REGION`  FROM `T` atable GROUP BY atable.`REGION`. When cntKey is blank nothing is
	 * appended, and collectData returns an empty DBTable.
	 */
	@Override
	public DBTable getChartCriteria(Map<String,String> prefsMap) throws PortletException {


		//Left most portion of SQL string:
		String udtNm = prefsMap.get("udtNmKey");//DN
		String selection = prefsMap.get("cntKey");//FN
        String selectionMD=prefsMap.get("CNT_MD_KEY");//meta
        // An unset alias makes the column alias the field name itself, e.g. atable.`ID` `ID`.
        if (StringUtils.isBlank(selectionMD)){
        	selectionMD=selection;
        }
		
		//all group by fields
		String groupBy= prefsMap.get("catKey");
        String groupByMD=prefsMap.get("CAT_MD_KEY");
        if (StringUtils.isBlank(groupByMD)){
        	groupByMD=groupBy;
        }
        String gbDType=prefsMap.get("CAT_DTYPE");
        String gbFilter=prefsMap.get("CAT_FIL");
        String gbPattern=prefsMap.get("CAT_PAT");
		
        
        //sub grouped by
		String subGroupBy= prefsMap.get("scatKey");
        String subGroupByMD=prefsMap.get("SCAT_MD_KEY");
        if (StringUtils.isBlank(subGroupByMD)){
        	subGroupByMD=subGroupBy;
        }
        String sgbDType=prefsMap.get("SCAT_DTYPE");
        String sgbPattern=prefsMap.get("SCAT_PAT");
        String sgbFilter=prefsMap.get("SCAT_FIL");
        
        
        //the first 4 columns are field name, operator, data type, value
        String advRestricts=prefsMap.get("ADV_RESTRICT_KEY");
        
        String txnStatus = prefsMap.get("TXN_STATUS");
        String dateRestriction=prefsMap.get("DATE_RESTRICTION");
        // parseBoolean treats a missing key or any text other than true (ignoring case) as false,
        // so the date filter applies by default.
        boolean dateRestrictionDisabled= Boolean.parseBoolean(prefsMap.get("DATE_RESTRICTION_DISABLED"));
        boolean isWhereSet=false;
    

		StringBuffer sql = new StringBuffer();
		// just need cnt and category
		if (!StringUtils.isBlank(selection)) {
			sql.append("SELECT COUNT(%cnt%) %cnt_meta% ");
			if (!StringUtils.isBlank(groupBy)) {
				sql.append(" ,%cat% %cat_meta% ");
				if (!StringUtils.isBlank(subGroupBy)) {
					sql.append(" ,%scat% %scat_meta% ");					
				}
			}
			// A non-blank TXN_STATUS joins bg_transaction and keeps only rows whose status
			// cross-reference matches get_xref_status of that value.
			if (!StringUtils.isBlank(txnStatus)){
    		    sql.append(" FROM %udtnm% atable, bg_transaction btable");
			} else{
			    sql.append(" FROM %udtnm% atable");

			}
		    if (!isWhereSet && !StringUtils.isBlank(txnStatus)){
		    	// Backslashes are doubled before quotes get a backslash; the reverse order would
		    	// double the backslash just added before each quote.
		    	sql.append(" WHERE atable.trans_id = btable.trans_id AND btable.STATUS_XREF=get_xref_status(").append("'").append(txnStatus.replace("\\", "\\\\").replace("'", "\\'")).append("') ");
		    	isWhereSet=true;
		    }
		    
		    // DATE_RESTRICTION is a day count that includes today: 7 gives INTERVAL 6 DAY, keeping
		    // today and the six days before. Text that is not an Integer throws
		    // IllegalArgumentException, which is logged, and the query is built without a date
		    // clause.
		    if (!dateRestrictionDisabled && !StringUtils.isBlank(dateRestriction)){
		    	// the restricted day range includes today, so go back one day less
		    	try {
		            Number dayCount = NumberUtils.parseNumber(dateRestriction, Integer.class);
                    StringBuilder dateSQL=new StringBuilder();
			    	if (!isWhereSet ){
			    		dateSQL.append(" WHERE ");
			    		isWhereSet=true;
			    	} else{
			    		dateSQL.append(" AND ");
			    	}
			    	dateSQL.append("atable.BG_TIMESTAMP >= DATE_SUB(CURRENT_DATE(), INTERVAL ").append(dayCount.intValue()-1).append(" DAY) ");
			        sql.append(dateSQL.toString());
		        } catch (IllegalArgumentException iae) {
		            Log.warn(this.getClass(), "There was an issue retrieving the date restriction: "+dateRestriction+",  Ignoring");
		        }
		    }
		    
			if (!StringUtils.isBlank(advRestricts)) {
				//escape the '
				advRestricts=advRestricts.replace("\\", "\\\\").replace("\'", "\\\'");
	            String[] groups = advRestricts.split("\u001d"); //split by each restriction
	            
	            boolean firstTime=true;
	            for (String group: groups){
	            	String[] fields=group.split("\u001f");
	    		    StringBuffer subSQL = new StringBuffer();
	
	            	// A group with fewer than four parts is skipped without notice.
	            	if (fields.length>=4){
	            		String field=fields[0];
	            		String filter=fields[1];
	            		
	            		String dataType=fields[2];//not used
	            		String advRestr1=fields[3];
	            		String advRestr2="";
	            		if (fields.length>4){
	            			advRestr2=fields[4];
	            		}
	            		
	            		// Named operators map to symbols, and any other text goes on unchanged to
	            		// sqlOperator, which fails the whole request if it rejects it. LIKE keeps
	            		// its name and wraps the value, so abc becomes %abc%.
	            		if (StringUtils.equalsIgnoreCase("GREATER_THAN", filter)){
	            			filter=">";
	            		} 
	            		if (StringUtils.equalsIgnoreCase("LESS_THAN", filter)){
	            			filter="<";
	            		} 
	            		if (StringUtils.equalsIgnoreCase("IS", filter)){
	            			filter="=";
	            		}
	            		if (StringUtils.equalsIgnoreCase("LIKE", filter)){
	            			advRestr1 = "%" + advRestr1+"%";
	            		}
			            // Only the first restriction may open the WHERE clause, and only when
			            // status and date added none; each later one is joined with AND.
			            if (firstTime && !isWhereSet ){
			            	subSQL.append(" WHERE ");
			            	firstTime=false;
			            } else{
			            	subSQL.append(" AND ");
			            }
			            
			            // Example: parts AMOUNT, GREATER_THAN, NUM, 100 give WHERE atable.`AMOUNT`
			            // > '100'. With BETWEEN and values 1 and 5, the second value adds AND '5'.
			            subSQL.append("atable." + ident(field)).append(" ");
			            subSQL.append(sqlOperator(filter)).append(" ");
			            subSQL.append("'" + advRestr1 + "'").append(" ");
			            if (!StringUtils.isBlank(advRestr2)){
				            subSQL.append("AND '" + advRestr2 + "'").append(" ");
			            }
			            sql.append(subSQL);
	            	}     
	            }

			}
			// GROUP BY reuses the %cat% and %scat% placeholders, so grouping uses the same
			// expression as the select list, including any pattern function applied below.
			if (!StringUtils.isBlank(groupBy)) {
				sql.append(" GROUP BY %cat% ");
				if (!StringUtils.isBlank(subGroupBy)) {
					sql.append(" ,%scat% ");
				}
			}

		}
		String finalSQL = sql.toString();

		// A placeholder that was never appended, such as %scat% without a sub-category, leaves the
		// string unchanged when replaced.
		finalSQL = finalSQL.replace("%cnt%", "atable." + ident(selection));
		finalSQL = finalSQL.replace("%cnt_meta%", ident(selectionMD));

		// A pattern applies only when both CAT_PAT and CAT_FIL are set. The function name must be
		// a single word, and the pattern becomes a quoted literal, e.g. FN with pattern x gives
		// FN(atable.`COL`,'x').
		if (!StringUtils.isBlank(gbPattern) && !StringUtils.isBlank(gbFilter)){
			finalSQL = finalSQL.replace("%cat%", sqlFunction(gbFilter)
					+ "(atable." + ident(groupBy) + "," + literal(gbPattern) + ")");
		} else {
			finalSQL = finalSQL.replace("%cat%", "atable." + ident(groupBy));
		}

		finalSQL = finalSQL
				.replace("%cat_meta%", ident(groupByMD));
		if (!StringUtils.isBlank(sgbPattern) && !StringUtils.isBlank(sgbFilter)){
			finalSQL= finalSQL.replace("%scat%", sqlFunction(sgbFilter) + "(atable."+ ident(subGroupBy) +","+ literal(sgbPattern) +")");
		} else{
			finalSQL= finalSQL.replace("%scat%", "atable."+ ident(subGroupBy));
		}
		
		finalSQL= finalSQL.replace("%scat_meta%", ident(subGroupByMD));
		// The table name is substituted last and is quoted as an identifier like every column.
		finalSQL= finalSQL.replace("%udtnm%", ident(udtNm));

		// The complete statement is logged at info level before it runs.
		Log.info(this.getClass(), finalSQL);
		
		return collectData(finalSQL);

	}

	/**
	 * Runs the statement through the persister's dataGrid and returns its table. Blank SQL, which
	 * both builders produce when cntKey is blank, yields a new empty DBTable without a query.
	 * Being protected, it can be overridden to change how SQL is executed.
	 */
	protected DBTable collectData(String finalSQL) throws PortletException {
		DataDepotPersister ddPersister= DataDepotPersister.getInstance();
        if (!StringUtils.isBlank(finalSQL)){
		    try {
			    return ddPersister.dataGrid(finalSQL);
		    } catch (Exception e) {
			    e.printStackTrace();
			    throw new PortletException(LocalizedText.getLocalizedString("EXCEPTION_CHART_QUERY_",LocaleContextHolder.getLocale()) + e.getMessage(), e);
		    }
        } 
		return new DBTable();
	}



	/**
	 * Drill-down counterpart of getChartCriteria. It selects the raw counted field, category,
	 * sub-category and TRANS_ID, with no COUNT or GROUP BY. It keeps rows whose category
	 * expression equals GROUP_VAL and, when a sub-category is set, whose sub-category expression
	 * equals SUBGROUP_VAL.
	 */
	@Override
	public DBTable getChartDetails(Map<String, String> prefsMap) throws PortletException {


		//Left most portion of SQL string:
		String udtNm = prefsMap.get("udtNmKey");//DN
		String selection = prefsMap.get("cntKey");//FN
        String selectionMD=prefsMap.get("CNT_MD_KEY");//meta
        if (StringUtils.isBlank(selectionMD)){
        	selectionMD=selection;
        }
		
		//all group by fields
		String groupBy= prefsMap.get("catKey");
        String groupByMD=prefsMap.get("CAT_MD_KEY");
        if (StringUtils.isBlank(groupByMD)){
        	groupByMD=groupBy;
        }
        String gbDType=prefsMap.get("CAT_DTYPE");
        String gbFilter=prefsMap.get("CAT_FIL");
        String gbPattern=prefsMap.get("CAT_PAT");
		
        
        //sub grouped by
		String subGroupBy= prefsMap.get("scatKey");
        String subGroupByMD=prefsMap.get("SCAT_MD_KEY");
        if (StringUtils.isBlank(subGroupByMD)){
        	subGroupByMD=subGroupBy;
        }
        String sgbDType=prefsMap.get("SCAT_DTYPE");
        String sgbPattern=prefsMap.get("SCAT_PAT");
        String sgbFilter=prefsMap.get("SCAT_FIL");
        
        
        //the first 4 columns are field name, operator, data type, value
        String advRestricts=prefsMap.get("ADV_RESTRICT_KEY");
        
        String txnStatus = prefsMap.get("TXN_STATUS");
        String dateRestriction=prefsMap.get("DATE_RESTRICTION");
        boolean dateRestrictionDisabled= Boolean.parseBoolean(prefsMap.get("DATE_RESTRICTION_DISABLED"));
        // GROUP_VAL and SUBGROUP_VAL must be present even when no category is set, since replace
        // on a missing value throws NullPointerException before any SQL is built.
        String groupVal= prefsMap.get("GROUP_VAL");
        groupVal=groupVal.replace("\\", "\\\\").replace("\'", "\\\'");
        String subGroupVal=prefsMap.get("SUBGROUP_VAL");
        subGroupVal=subGroupVal.replace("\\", "\\\\").replace("\'", "\\\'");
        
        boolean isWhereSet=false;
    

		StringBuffer sql = new StringBuffer();
		// just need cnt and category
		if (!StringUtils.isBlank(selection)) {
			sql.append("SELECT %cnt% %cnt_meta% ");
			if (!StringUtils.isBlank(groupBy)) {
				sql.append(" ,%cat% %cat_meta% ");
				if (!StringUtils.isBlank(subGroupBy)) {
					sql.append(" ,%scat% %scat_meta% ");					
				}
			}

			// With the join, TRANS_ID is qualified with atable because both tables have a trans_id
			// column.
			if (!StringUtils.isBlank(txnStatus)){
    		    sql.append(" ,atable.TRANS_ID FROM %udtnm% atable, bg_transaction btable");
			} else{
			    sql.append(" ,TRANS_ID FROM %udtnm% atable");
			}
		    if (!isWhereSet && !StringUtils.isBlank(txnStatus)){
		    	sql.append(" WHERE atable.trans_id = btable.trans_id AND btable.STATUS_XREF=get_xref_status(").append("'").append(txnStatus.replace("\\", "\\\\").replace("'", "\\'")).append("') ");
		    	isWhereSet=true;
		    }
		    
		    if (!dateRestrictionDisabled && !StringUtils.isBlank(dateRestriction)){
		    	try {
			    	Number dayCount = NumberUtils.parseNumber(dateRestriction, Integer.class);
			    	StringBuilder dateSQL=new StringBuilder();
			    	if (!isWhereSet ){
			    		dateSQL.append(" WHERE ");
			    		isWhereSet=true;
			    	} else{
			    		dateSQL.append(" AND ");
			    	}
			    	dateSQL.append("atable.BG_TIMESTAMP >= DATE_SUB(CURRENT_DATE(), INTERVAL ").append(dayCount.intValue()-1).append(" DAY) ");
			        sql.append(dateSQL.toString());
		    	} catch (IllegalArgumentException iae) {
		            Log.warn(this.getClass(), "There was an issue retrieving the date restriction: "+dateRestriction+",  Ignoring");
		        }
		    }
            
			if (!StringUtils.isBlank(advRestricts)) {
				//escape the '
				advRestricts=advRestricts.replace("\\", "\\\\").replace("\'", "\\\'");
	            String[] groups = advRestricts.split("\u001d"); //split by each restriction
	            
	            boolean firstTime=true;
	            for (String group: groups){
	            	String[] fields=group.split("\u001f");
	    		    StringBuffer subSQL = new StringBuffer();
	
	            	if (fields.length>=4){
	            		String field=fields[0];
	            		String filter=fields[1];
	            		
	            		String dataType=fields[2];//not used
	            		String advRestr1=fields[3];
	            		String advRestr2="";
	            		if (fields.length>4){
	            			advRestr2=fields[4];
	            		}
	            		
	            		if (StringUtils.equalsIgnoreCase("GREATER_THAN", filter)){
	            			filter=">";
	            		} 
	            		if (StringUtils.equalsIgnoreCase("LESS_THAN", filter)){
	            			filter="<";
	            		} 
	            		if (StringUtils.equalsIgnoreCase("IS", filter)){
	            			filter="=";
	            		}
	            		if (StringUtils.equalsIgnoreCase("LIKE", filter)){
	            			advRestr1 = "%" + advRestr1+"%";
	            		}
			            if (firstTime && !isWhereSet ){
			            	subSQL.append(" WHERE ");
			            	// The flag is set here as well, because the group-value filter below
			            	// must know whether to open with WHERE or AND.
			            	isWhereSet=true;
			            	firstTime=false;
			            } else{
			            	subSQL.append(" AND ");
			            }
			            
			            subSQL.append("atable." + ident(field)).append(" ");
			            subSQL.append(sqlOperator(filter)).append(" ");
			            subSQL.append("'" + advRestr1 + "'").append(" ");
			            if (!StringUtils.isBlank(advRestr2)){
				            subSQL.append("AND '" + advRestr2 + "'").append(" ");
			            }
			            sql.append(subSQL);
	            	}     
	            }
			}
			
			//add the specific records that user wants to see.
		    if (!StringUtils.isBlank(groupBy)) {
		    	if (isWhereSet){
		    		sql.append(" AND ");
		    	} else{
		    		sql.append(" WHERE ");
		    	}
			    sql.append(" %cat% = %cat_val%");
				if (!StringUtils.isBlank(subGroupBy)) {
		            sql.append(" AND %scat% = %scat_val%");
				}

		    }
            

		}
		String finalSQL = sql.toString();
		finalSQL = finalSQL.replace("%cnt%", "atable." + ident(selection));
		finalSQL = finalSQL.replace("%cnt_meta%", ident(selectionMD));

		if (!StringUtils.isBlank(gbPattern) && !StringUtils.isBlank(gbFilter)){
			finalSQL = finalSQL.replace("%cat%", sqlFunction(gbFilter)+ "(atable." + ident(groupBy) + "," + literal(gbPattern) + ")");
		} else {
			finalSQL = finalSQL.replace("%cat%", "atable." + ident(groupBy));
		}

		finalSQL = finalSQL.replace("%cat_meta%", ident(groupByMD));
		// Group values were escaped when read and are only wrapped in quotes here.
		finalSQL = finalSQL.replace("%cat_val%", "'"+groupVal+"'");
		
		if (!StringUtils.isBlank(sgbPattern) && !StringUtils.isBlank(sgbFilter)){
			finalSQL= finalSQL.replace("%scat%", sqlFunction(sgbFilter) + "(atable."+ ident(subGroupBy) +","+ literal(sgbPattern) +")");
		} else{
			finalSQL= finalSQL.replace("%scat%", "atable."+ ident(subGroupBy));
		}
		
		finalSQL= finalSQL.replace("%scat_meta%", ident(subGroupByMD));
		finalSQL= finalSQL.replace("%scat_val%", "'"+ subGroupVal +"'");
		
		finalSQL= finalSQL.replace("%udtnm%", ident(udtNm));


		return collectData(finalSQL);

	}




	/**
	 * Quotes a name as a backtick identifier and doubles any backticks inside it: a`b becomes
	 * `a``b`.
	 */
	private static String ident(String name) {
		return "`" + StringUtils.replace(name, "`", "``") + "`";
	}

	/**
	 * Builds a single-quoted string literal, doubling backslashes before escaping quotes: it's
	 * becomes 'it\'s'.
	 */
	private static String literal(String value) {
		return "'" + StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "\\'") + "'";
	}

	/**
	 * Accepts only a letter or underscore followed by letters, digits or underscores, so a single
	 * word is placed before the parenthesis. Anything else throws PortletException.
	 */
	private static String sqlFunction(String name) throws PortletException {
		if (name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			return name;
		}
		throw new PortletException("Unsupported category function: " + name);
	}

	/**
	 * Matching ignores case and surrounding spaces, but the string is returned as given, so " like
	 * " is emitted with its spaces. Null or any unlisted operator throws PortletException.
	 */
	private static String sqlOperator(String op) throws PortletException {
		if (op != null && op.trim().matches("(?i)=|<|>|<=|>=|<>|!=|LIKE|NOT LIKE|BETWEEN|NOT BETWEEN")) {
			return op;
		}
		throw new PortletException("Unsupported restriction operator: " + op);
	}

	/**
	 * Returns data-type names to leave out for a chart type. XY gives ALPHA, ALPHA, DATE because
	 * it matches both of the first two checks. TIMESERIES gives ALPHA and SCATTER gives ALPHA,
	 * DATE, while any other type, including null, gives an empty list.
	 */
	protected List<String> getExclusions(String chartType) {
		List<String> exclusions = new ArrayList<String>();

		if (StringUtils.equals(chartType, "XY")||StringUtils.equals(chartType, "TIMESERIES")){

	        exclusions.add("ALPHA");//only show numbers 
		}
		
		if (StringUtils.equals(chartType, "XY")){
	        exclusions.add("ALPHA");//only show numbers 
	        exclusions.add("DATE");//only show numbers
		}
		
		if (StringUtils.equals(chartType, "SCATTER")){
	        exclusions.add("ALPHA");//only show numbers 
	        exclusions.add("DATE");//only show numbers
		}
		//PIE show all but only do time series for numbers.
		return exclusions;
	}



	
	static public void main(String[] args){
		


	}



}
