package com.norsalor.bridgegate.web4.base.mvc;

import org.springframework.web.servlet.mvc.SimpleFormController;

/**
 * Controller that encapsulates an entire form interaction, including data binding and
 * validation. Fills an "errors" map in the model with errors instances, to be used in a
 * form tag for accessing the bound fields without worrying about missing if there were
 * errors. Exposes a "commandName" attribute for the command object.
 */

public abstract class ExtSimpleFormController extends SimpleFormController
{

}
