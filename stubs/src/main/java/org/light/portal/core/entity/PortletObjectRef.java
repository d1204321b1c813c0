/*
 * Plain stand-in for the Light Portal engine (not served by Maven Central): a portlet that can be
 * placed on a tab, with its tag ("default" for those offered first).
 */
package org.light.portal.core.entity;

public class PortletObjectRef {

    private final String name;
    private final String tag;

    public PortletObjectRef(String name, String tag) {
        this.name = name;
        this.tag = tag;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }
}
