/*
 * Looks up a trading partner of the session's account by walking its partner list in order and
 * taking the first one whose key values match every lookup field. An empty field list or a missing
 * account matches nothing, which ends the step with SUCCESS_NO_DATA and a message rather than an
 * error.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Workflow step that finds the account's trading partner whose key fields hold the values of its
 * lookup fields (NAME = partner key, VALUE = value, expanded with session variables). The partner
 * goes into the item's status container and its id into the session variable
 * TRADING_PARTNER_ID.
 */
public class TradingPartnerItem extends WorkflowItem
{
	private static final long serialVersionUID = 1L;

	private List<Field> tpLookUpFields = new ArrayList<Field>();

	public TradingPartnerItem()
	{
		setAction("TRADING_PARTNER_LOOKUP");
		setType("TRADING_PARTNER_LOOKUP");
	}

	public List<Field> getTpLookUpFields() { return tpLookUpFields; }
	public void setTpLookUpFields(List<Field> l) { tpLookUpFields = l; }

	@Override
	public WFSession execute(WFSession session)
	{
		setWfSession(session);
		setExecuted(true);
		Account account = session.getAccount();
		TradingPartnerInfo found = null;
		if (account != null)
			for (Object o : account.getTradingPartnerInfoList())
			{
				TradingPartnerInfo tp = (TradingPartnerInfo) o;
				// Starting from false when there are no lookup fields means an empty list never
				// matches any partner.
				boolean all = !tpLookUpFields.isEmpty();
				for (Field f : tpLookUpFields)
				{
					Map a = f.getTemplateAttribs();
					// VALUE is expanded again for each partner, and a null expansion fails the
					// field. For example, a field with NAME PARTNER_KEY and VALUE %SENDER% matches
					// a partner whose PARTNER_KEY value equals the SENDER variable.
					String value = session.expandWithSessionVars(getId(), (String) a.get("VALUE"));
					all &= value != null && value.equals(tp.getValueByKey((String) a.get("NAME")));
				}
				if (all)
				{
					found = tp;
					break;
				}
			}
		if (found == null)
		{
			appendStatusMessage(LocalizedText.encodeKey("MSG_TRADING_PARTNER_NOT_FOUND"));
			setStatus(STATUS_SUCCESS_NO_DATA);
		}
		else
		{
			getStatusContainer().setTradingPartnerInfo(found);
			session.addWfItemVar(getId(), "TRADING_PARTNER_ID", found.getTradingPartnerId());
			setStatus(STATUS_SUCCESS);
		}
		return session;
	}

	@Override
	public ArrayList getSessionVarNames(String id)
	{
		// Always returns the single name this item publishes, whatever id is passed.
		ArrayList l = new ArrayList();
		l.add("TRADING_PARTNER_ID");
		return l;
	}

	@Override
	public String getNameAndType() { return LocalizedText.getLocalizedString("TRADING_PARTNER_LOOKUP") + ": " + getName(); }

	@Override
	public String getImagePath16() { return ImageUtil.imgTradingPartner16; }
}
