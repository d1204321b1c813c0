/*
 * Validator for ConnectSite forms that accepts every class and records no errors; its FTP-config
 * save action only prints its own name to standard output.
 */
package com.norsalor.bridgegate.web4.as2.validation;

import com.norsalor.bridgegate.connect.ConnectSite;
import com.norsalor.bridgegate.web4.base.springext.AbstractMultiActionValidator;

import org.springframework.validation.Errors;

public class AS2SiteFormValidator extends AbstractMultiActionValidator
{

	@Override
	public boolean supports(Class clazz)
	{
		return true;
	}

	public void validate(ConnectSite form, Errors errors)
	{
	}

	public void saveFtpConfigValidate(ConnectSite form, Errors errors)
	{
		System.out.println("saveFtpConfigValidate()");
	}
}
