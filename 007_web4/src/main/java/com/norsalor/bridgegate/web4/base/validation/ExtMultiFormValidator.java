/*
 * Empty abstract base for multi-action validators; it adds nothing to its parent.
 */
package com.norsalor.bridgegate.web4.base.validation;

import com.norsalor.bridgegate.web4.base.springext.AbstractMultiActionValidator;

public abstract class ExtMultiFormValidator extends AbstractMultiActionValidator
{

}
