package com.norsalor.bridgegate.web4.base.springext;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * An extension of org.springframework.validation.Validator interface. The original
 * interface used dedicated Reject() messages per validate function.  When we have
 * a single form containing different views with multiple actions/buttons defined,
 * an abstract validation routine per view was required, so that this class is
 * supporting such.
 */
public abstract class AbstractMultiActionValidator implements Validator
{

    /**
     * {@inheritDoc}
     */
    public abstract boolean supports(Class clazz);


    /**
     * Not implemented
     */
    @Override
    public void validate(Object obj, Errors errors)
    {
    }
}
