package com.norsalor.bridgegate.web4.base.mvc;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * Controller implementation that allows multiple request types to be
 * handled by the same class. Subclasses of this class can handle several
 * different types of request with methods having signatures like:
 *
 * <pre>
 * public (ModelAndView | Map | String | void) actionName(HttpServletRequest request,
 *    HttpServletResponse response);
 * public (ModelAndView | Map | String | void) actionName(HttpServletRequest request,
 *    HttpServletResponse response, AnyObjectHere command);
 * public (ModelAndView | Map | String | void) actionName(HttpServletRequest request,
 *    HttpServletResponse response, AnyObjectHere command, BindException errors);</pre>
 *
 * Method names can be mapped onto request names: both to "actionName" and "/actionName".
 *
 * @see #setMethodNameResolver
 * @see #setCommandClass
 * @see #setCommandName
 * @see #setValidator
 */

public abstract class ExtMultiActionController extends MultiActionController implements InitializingBean
{

}
