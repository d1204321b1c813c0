/*
 * Plain stand-in for the Light Portal engine (not served by Maven Central): a tab of the portal
 * page, with the widths of its columns ("300,300,300").
 */
package org.light.portal.core.entity;

public class PortalTab {

    private final long id;
    private final String widths;

    public PortalTab(long id, String widths) {
        this.id = id;
        this.widths = widths;
    }

    public long getId() {
        return id;
    }

    public String getWidths() {
        return widths;
    }
}
