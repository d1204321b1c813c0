/*
 * Adds nothing to TableDecorator, so rows render with the base display-tag behaviour.
 */
package com.norsalor.bridgegate.web4.util;

import org.displaytag.decorator.TableDecorator;

public class SchedQueDecorator extends TableDecorator {
}
