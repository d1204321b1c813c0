/*
 * A DispatcherServlet subclass that adds only a serialization version id.
 */
package com.norsalor.bridgegate.web4.control;

import org.springframework.web.servlet.DispatcherServlet;

public class MainDispatcher extends DispatcherServlet
{
    private static final long serialVersionUID = 1L;
}
