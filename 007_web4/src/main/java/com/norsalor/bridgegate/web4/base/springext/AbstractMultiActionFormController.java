package com.norsalor.bridgegate.web4.base.springext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractFormController;
import org.springframework.web.servlet.mvc.multiaction.InternalPathMethodNameResolver;
import org.springframework.web.servlet.mvc.multiaction.MethodNameResolver;
import org.springframework.web.servlet.mvc.multiaction.NoSuchRequestHandlingMethodException;

/**
 * A form controller whose submission goes to one of several action methods, chosen by the
 * method name resolver, with the signature
 * <pre>
 * public (ModelAndView | Map | String | void) actionName(HttpServletRequest request,
 *    HttpServletResponse response, CommandClass command, BindException errors);</pre>
 * Before the action runs, each validator's method "actionNameValidate(CommandClass, Errors)" is
 * called when it has one (see AbstractMultiActionValidator); any error shows the form view again.
 * The form and success views are plain properties that subclasses may override.
 */
public abstract class AbstractMultiActionFormController extends AbstractFormController
{
    private MethodNameResolver methodNameResolver = new InternalPathMethodNameResolver();
    private String formView;
    private String successView;

    public String getFormView()
    {
        return formView;
    }

    public void setFormView(String formView)
    {
        this.formView = formView;
    }

    public String getSuccessView()
    {
        return successView;
    }

    public void setSuccessView(String successView)
    {
        this.successView = successView;
    }

    public MethodNameResolver getMethodNameResolver()
    {
        return methodNameResolver;
    }

    public void setMethodNameResolver(MethodNameResolver methodNameResolver)
    {
        this.methodNameResolver = methodNameResolver;
    }

    @Override
    protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors)
            throws Exception
    {
        return showForm(request, errors, getFormView());
    }

    @Override
    protected ModelAndView processFormSubmission(HttpServletRequest request, HttpServletResponse response,
            Object command, BindException errors) throws Exception
    {
        String name = methodNameResolver.getHandlerMethodName(request);
        Method action = findMethod(getClass(), name, HttpServletRequest.class, HttpServletResponse.class,
                command.getClass(), BindException.class);
        if (action == null) {
            throw new NoSuchRequestHandlingMethodException(name, getClass());
        }
        Validator[] validators = getValidators();
        for (int i = 0; validators != null && i < validators.length; i++) {
            Method check = findMethod(validators[i].getClass(), name + "Validate", command.getClass(), Errors.class);
            if (check != null) {
                invoke(check, validators[i], command, errors);
            }
        }
        if (errors.hasErrors()) {
            return showForm(request, response, errors);
        }
        Object result = invoke(action, this, request, response, command, errors);
        if (result instanceof ModelAndView) {
            return (ModelAndView) result;
        }
        if (result instanceof Map) {
            return new ModelAndView(getSuccessView(), (Map) result);
        }
        return result instanceof String ? new ModelAndView((String) result) : null;
    }

    /** The public method of that name whose parameters take the given types, or null. */
    private static Method findMethod(Class<?> type, String name, Class<?>... argTypes)
    {
        for (Method m : type.getMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (!m.getName().equals(name) || params.length != argTypes.length) {
                continue;
            }
            boolean fits = true;
            for (int i = 0; i < params.length && fits; i++) {
                fits = params[i].isAssignableFrom(argTypes[i]);
            }
            if (fits) {
                return m;
            }
        }
        return null;
    }

    private static Object invoke(Method m, Object target, Object... args) throws Exception
    {
        try {
            return m.invoke(target, args);
        }
        catch (InvocationTargetException ex) {
            Throwable cause = ex.getTargetException();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw (Error) cause;
        }
    }
}
