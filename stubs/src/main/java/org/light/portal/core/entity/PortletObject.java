/*
 * Plain stand-in for the Light Portal engine (not served by Maven Central): one portlet placed on
 * a tab, with its title and background colour.
 */
package org.light.portal.core.entity;

public class PortletObject {

    private final long id;
    private String label;
    private String contentBgColor;

    public PortletObject(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setContentBgColor(String contentBgColor) {
        this.contentBgColor = contentBgColor;
    }
}
