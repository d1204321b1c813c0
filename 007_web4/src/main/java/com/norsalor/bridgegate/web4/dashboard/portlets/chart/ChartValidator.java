/*
 * Checks the chart wizard one step at a time and tidies the Chart object as it goes. Each
 * validateWizN method records localized REQUIRED or range messages on the Spring Errors, and
 * validate itself does nothing, so callers must call the step methods directly. Step two also
 * builds the depot table name and can replace the criteria key. Step three rewrites the category
 * date patterns into %-token formats and packs the restriction rows into one delimited string on
 * the same criteria key.
 */
package com.norsalor.bridgegate.web4.dashboard.portlets.chart;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;

import java.math.BigInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.NumberUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

public class ChartValidator implements Validator {

	final static Logger log = Logger.getLogger(ChartValidator.class);
	
    @SuppressWarnings("unchecked")
    public boolean supports(Class clazz) {
        return Chart.class.isAssignableFrom(clazz);
    }
				  
    /**
     * This general validation method is required by the Validator interface. Please call a specific validation method
     * such as validateWiz1, validateWiz2 or validateWiz3 instead
     */
    @Override
    public void validate(Object o, Errors errors) { }
    
  
    public void validateWiz1(Chart chart, Errors errors) {
        // rejectIfEmpty only fails on null or an empty string, so a value of spaces passes this
        // step.
        ValidationUtils.rejectIfEmpty(errors, "chartType", null, LocalizedText.getLocalizedString("REQUIRED", LocaleContextHolder.getLocale()));
        ValidationUtils.rejectIfEmpty(errors, "chartEffect", null, LocalizedText.getLocalizedString("REQUIRED", LocaleContextHolder.getLocale()));
        if(errors.hasErrors())
            return;
    }

    public void validateWiz2(Chart chart, Errors errors) {
        ValidationUtils.rejectIfEmpty(errors, "chartCriteriaKey.depotNm", null, LocalizedText.getLocalizedString("REQUIRED", LocaleContextHolder.getLocale()));
        ValidationUtils.rejectIfEmpty(errors, "chartCriteriaKey.depotAccNm", null, LocalizedText.getLocalizedString("REQUIRED", LocaleContextHolder.getLocale()));
        if(errors.hasErrors())
            return;
        // The table name is "bg_udt_", then the converted account name, "_", then the converted
        // depot name. The account comes first even though the depot is checked first above.
        String depotTblNm = "bg_udt_" + TextUtil.replaceWithUnderscores(chart.getChartCriteriaKey().getDepotAccNm()) + "_" + TextUtil.replaceWithUnderscores(chart.getChartCriteriaKey().getDepotNm());
        // When the depot or account differs from the one the current key was built for, the key is
        // replaced by a fresh one that holds only the converted names. Any criteria chosen in
        // later steps for the old table are dropped. StringUtils.equals is null-safe, so a key
        // with no table name yet also takes this path.
        if(!StringUtils.equals(chart.getChartCriteriaKey().getTblNm(), depotTblNm)) {
        	ChartCriteriaKey cck = new ChartCriteriaKey();
        	cck.setDepotNm(TextUtil.replaceWithUnderscores(chart.getChartCriteriaKey().getDepotNm()));
        	cck.setDepotAccNm(TextUtil.replaceWithUnderscores(chart.getChartCriteriaKey().getDepotAccNm()));
        	chart.setChartCriteriaKey(cck);
        }
        // This runs on whichever key is now current, so tblNm always matches the depot and account
        // after this step.
        chart.getChartCriteriaKey().setTblNm(depotTblNm);
    }
    
    public void validateWiz3(Chart chart, Errors errors) {
        log.debug("******************************** vaidating wizard3 :");
        ValidationUtils.rejectIfEmpty(errors, "chartCriteriaKey.count", null, LocalizedText.getLocalizedString("REQUIRED",  LocaleContextHolder.getLocale()));
        ValidationUtils.rejectIfEmpty(errors, "chartCriteriaKey.category", null, LocalizedText.getLocalizedString("REQUIRED",  LocaleContextHolder.getLocale()));
        ValidationUtils.rejectIfEmpty(errors, "chartCriteriaKey.catDType", null, LocalizedText.getLocalizedString("REQUIRED",  LocaleContextHolder.getLocale()));
        // The comparison ignores case, so "Amount" and "amount" count as the same column. If
        // category equals subCategory, both this check and the next one add an error, one on each
        // field.
        if(StringUtils.equalsIgnoreCase(chart.getChartCriteriaKey().getCategory(), chart.getChartCriteriaKey().getCount()) || StringUtils.equalsIgnoreCase(chart.getChartCriteriaKey().getCategory(), chart.getChartCriteriaKey().getSubCategory())) {
            errors.rejectValue("chartCriteriaKey.category", null, LocalizedText.getLocalizedString("FIELD_ALREADY_CHOSEN",  LocaleContextHolder.getLocale()));
        }
        if(StringUtils.equalsIgnoreCase(chart.getChartCriteriaKey().getSubCategory(), chart.getChartCriteriaKey().getCount()) || StringUtils.equalsIgnoreCase(chart.getChartCriteriaKey().getSubCategory(), chart.getChartCriteriaKey().getCategory())) {
            errors.rejectValue("chartCriteriaKey.subCategory", null, LocalizedText.getLocalizedString("FIELD_ALREADY_CHOSEN",  LocaleContextHolder.getLocale()));
        }
        // In commons-lang StringUtils.isNumeric returns false for null and true for "", so only a
        // non-empty value with a non-digit character is rejected. For example "30" passes, ""
        // passes, "3.5" fails and "-5" fails.
        if(!StringUtils.isNumeric(chart.getChartCriteriaKey().getDateRestriction()) && !StringUtils.isEmpty(chart.getChartCriteriaKey().getDateRestriction())) {
            errors.rejectValue("chartCriteriaKey.dateRestriction", null, LocalizedText.getLocalizedString("FIELD_MUST_BE_NUMBER_OR_EMPTY",  LocaleContextHolder.getLocale()));    
        }
        // The range 0 to 10000 is inclusive. A digit string of any length is compared, so one too
        // long for an int gets a field error too.
        if(StringUtils.isNumeric(chart.getChartCriteriaKey().getDateRestriction()) && !StringUtils.isEmpty(chart.getChartCriteriaKey().getDateRestriction())) {
            // For example "10000" is accepted and "10001" gets DATE_RESTRICTION_OUT_OF_RANGE.
            Number dateRestriction = NumberUtils.parseNumber(chart.getChartCriteriaKey().getDateRestriction(), BigInteger.class);
            if(((BigInteger) dateRestriction).compareTo(BigInteger.valueOf(10000)) > 0 || ((BigInteger) dateRestriction).signum() < 0) {
                errors.rejectValue("chartCriteriaKey.dateRestriction", null, LocalizedText.getLocalizedString("DATE_RESTRICTION_OUT_OF_RANGE",  LocaleContextHolder.getLocale()));  
            }
        }
        StringBuffer sb = new StringBuffer();
        String dateFormat = "DATE_FORMAT";
        // A DATE category with a pattern has its pattern rewritten into tokens and its filter set
        // to "DATE_FORMAT". Any other type, or a blank pattern, clears both the filter and the
        // pattern.
        if(StringUtils.equals("DATE", chart.getChartCriteriaKey().getCatDType()) && !StringUtils.isBlank(chart.getChartCriteriaKey().getCatPattern())) {
            
            sb = new StringBuffer();
            // Only whether each letter Y, m, d, H, i, s is present matters, not its order or how
            // often it appears. Tokens are always emitted in the order year, month, day, then
            // hour, minute, second. For example "d-m-Y H:i" becomes "%Y/%m/%d %H:%i".
            String pattern = chart.getChartCriteriaKey().getCatPattern();
            if(StringUtils.contains(pattern, "Y")) {
                sb.append("%Y");
                // A separator is added only when the next unit is present, so a pattern with Y and
                // d but no m gives "%Y%d" with no slash.
                if(StringUtils.contains(pattern, "m"))
                    sb.append("/");
            }
            if(StringUtils.contains(pattern, "m")) {
                sb.append("%m");
                if(StringUtils.contains(pattern, "d"))
                    sb.append("/");
            }
            if(StringUtils.contains(pattern, "d")) {
                sb.append("%d");
            }
            // The space between the date part and the time part is added whenever any time letter
            // is present, even with no date letters, so "H:i" becomes " %H:%i".
            if(StringUtils.contains(pattern, "H") || StringUtils.contains(pattern,"i") || StringUtils.contains(pattern, "s"))
                sb.append(" ");
            if(StringUtils.contains(pattern, "H")) {
                sb.append("%H");
                if(StringUtils.contains(pattern, "i"))
                    sb.append(":");
            }
            if(StringUtils.contains(pattern, "i")) {
                sb.append("%i");
                if(StringUtils.contains(pattern, "s"))
                    sb.append(":");
            }
            if(StringUtils.contains(pattern, "s")) {
                sb.append("%s");
            }
            chart.getChartCriteriaKey().setCatPattern(sb.toString());
            chart.getChartCriteriaKey().setCatFilter(dateFormat);
        }
        else {
        	chart.getChartCriteriaKey().setCatFilter("");
        	chart.getChartCriteriaKey().setCatPattern("");
        }
        
        // Applies the same conversion to the sub-category as above, with the same clearing of
        // filter and pattern when it is not a DATE with a pattern.
        if(StringUtils.equals("DATE", chart.getChartCriteriaKey().getSubCatDType()) && !StringUtils.isBlank(chart.getChartCriteriaKey().getSubCatPattern())) {
            
            sb = new StringBuffer();
            String pattern = chart.getChartCriteriaKey().getSubCatPattern();
            if(StringUtils.contains(pattern, "Y")) {
                sb.append("%Y");
                if(StringUtils.contains(pattern, "m"))
                    sb.append("/");
            }
            if(StringUtils.contains(pattern, "m")) {
                sb.append("%m");
                if(StringUtils.contains(pattern, "d"))
                    sb.append("/");
            }
            if(StringUtils.contains(pattern, "d")) {
                sb.append("%d");
            }
            if(StringUtils.contains(pattern, "H") || StringUtils.contains(pattern,"i") || StringUtils.contains(pattern, "s"))
                sb.append(" ");
            if(StringUtils.contains(pattern, "H")) {
                sb.append("%H");
                if(StringUtils.contains(pattern, "i"))
                    sb.append(":");
            }
            if(StringUtils.contains(pattern, "i")) {
                sb.append("%i");
                if(StringUtils.contains(pattern, "s"))
                    sb.append(":");
            }
            if(StringUtils.contains(pattern, "s")) {
                sb.append("%s");
            }
            chart.getChartCriteriaKey().setSubCatPattern(sb.toString());
            chart.getChartCriteriaKey().setSubCatFilter(dateFormat);
        }
        else {
        	chart.getChartCriteriaKey().setSubCatFilter("");
        	chart.getChartCriteriaKey().setSubCatPattern("");
        }
        
        // Serializes the restriction rows into advRestrictions. Rows are separated by U+001D
        // (group separator) and the values within a row by U+001F (unit separator). For example,
        // rows (amt, BETWEEN, NUM, 1, 9) and (qty, EQ, NUM, 5, x) give
        // "amt␟BETWEEN␟NUM␟1␟9␝qty␟EQ␟NUM␟5␟x".
        if(chart.getChartCriteriaKey().getChartRestricts() != null) {
        	// The index i names the row in error paths such as
        	// chartCriteriaKey.chartRestricts[2].filter.
        	int i = 0;
        	boolean first = true;
        	sb = new StringBuffer();
            for(ChartRestrictionKey crk : chart.getChartCriteriaKey().getChartRestricts()) {
                // A separator is written before every row after the first, including rows with a
                // blank field. The position of a row in the string therefore matches its index in
                // the list.
                if(!first)
                    sb.append("\u001D");
                if(!StringUtils.isBlank(crk.getField()))
                	sb.append(crk.getField());
                // A row with a field needs a filter; a row without one has its filter cleared.
                // When a required value is missing, an error is recorded and that segment is left
                // out of the string.
                if(!StringUtils.isBlank(crk.getField()) && StringUtils.isBlank(crk.getFilter()))
                    errors.rejectValue("chartCriteriaKey.chartRestricts[" + i + "].filter", null, LocalizedText.getLocalizedString("REQUIRED",  LocaleContextHolder.getLocale()));
                else if(!StringUtils.isBlank(crk.getField()))
                	sb.append("\u001F").append(crk.getFilter());
                else
                	crk.setFilter("");
                
                if(!StringUtils.isBlank(crk.getField()) && StringUtils.isBlank(crk.getDataType()))
                    errors.rejectValue("chartCriteriaKey.chartRestricts[" + i + "].dataType", null, LocalizedText.getLocalizedString("REQUIRED",  LocaleContextHolder.getLocale()));
                else if(!StringUtils.isBlank(crk.getField())) {
                	sb.append("\u001F").append(crk.getDataType());
                }
                else
                	crk.setDataType("");
                
                // The first argument is appended only when both field and filter are set.
                // Otherwise it is cleared, even if the user typed one.
                if(!StringUtils.isBlank(crk.getField()) && StringUtils.isBlank(crk.getAdvRestrictFld1()))
                    errors.rejectValue("chartCriteriaKey.chartRestricts[" + i + "].advRestrictFld1", null, LocalizedText.getLocalizedString("REQUIRED",  LocaleContextHolder.getLocale()));
                else if(!StringUtils.isBlank(crk.getField()) && !StringUtils.isBlank(crk.getFilter())) {
                	sb.append("\u001F").append(crk.getAdvRestrictFld1());
                }
                else
                	crk.setAdvRestrictFld1("");
                
                // The second argument is required only for a BETWEEN filter. For other filters it
                // is appended as it stands whenever field and filter are set, so the row keeps
                // five segments.
                if(!StringUtils.isBlank(crk.getField()) && StringUtils.isBlank(crk.getAdvRestrictFld2()) && StringUtils.equals("BETWEEN", crk.getFilter()))
                    errors.rejectValue("chartCriteriaKey.chartRestricts[" + i + "].advRestrictFld2", null, LocalizedText.getLocalizedString("REQUIRED",  LocaleContextHolder.getLocale()));
                else if(!StringUtils.isBlank(crk.getField()) && !StringUtils.isBlank(crk.getFilter())) {
                	sb.append("\u001F").append(crk.getAdvRestrictFld2());
                }
                else 
                	crk.setAdvRestrictFld2("");
                first = false;
                i++;
            }
            // The packed string is stored even when errors were recorded above.
            chart.getChartCriteriaKey().setAdvRestrictions(sb.toString());
        }
 
        if(errors.hasErrors())
            return;
    }
    
}
