/*
 * Empty abstract base joining the multi-action form controller with Spring's InitializingBean
 * callback contract.
 */
package com.norsalor.bridgegate.web4.base.mvc;

import com.norsalor.bridgegate.web4.base.springext.AbstractMultiActionFormController;

import org.springframework.beans.factory.InitializingBean;

public abstract class ExtAbstractMultiFormController
    extends AbstractMultiActionFormController implements InitializingBean
{
}
