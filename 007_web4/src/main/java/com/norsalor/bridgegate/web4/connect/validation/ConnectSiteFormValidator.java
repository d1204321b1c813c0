/*
 * Validator for ConnectSite forms built on the multi-action validator base; its supports method
 * accepts every class, so the framework will offer it any form object.
 */
package com.norsalor.bridgegate.web4.connect.validation;

import com.norsalor.bridgegate.connect.ConnectSite;
import com.norsalor.bridgegate.web4.base.springext.AbstractMultiActionValidator;

import org.springframework.validation.Errors;

/**
 * Form Validation implementation.
 */
public class ConnectSiteFormValidator extends AbstractMultiActionValidator
{
    public ConnectSiteFormValidator()
    {
    }


    public void saveSiteValidate(ConnectSite form, Errors errors)
    {
        System.out.println("saveSiteValidate()");

    }

    public void validate(ConnectSite form, Errors errors)
    {
    }


    public boolean supports(Class clazz)
    {
        return true;
    }


}
