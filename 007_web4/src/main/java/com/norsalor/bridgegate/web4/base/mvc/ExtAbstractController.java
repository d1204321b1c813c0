/*
 * Empty abstract base over Spring's AbstractController; it adds no members.
 */
package com.norsalor.bridgegate.web4.base.mvc;

import org.springframework.web.servlet.mvc.AbstractController;

public abstract class ExtAbstractController extends AbstractController
{

}
