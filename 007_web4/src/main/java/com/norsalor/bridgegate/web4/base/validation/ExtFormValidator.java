package com.norsalor.bridgegate.web4.base.validation;

import org.springframework.validation.Validator;

/**
 * Form Validator used as actor in Models.
 *
 */
public abstract class ExtFormValidator implements Validator
{

}
