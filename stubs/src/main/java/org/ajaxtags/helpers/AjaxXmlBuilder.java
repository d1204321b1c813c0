/*
 * Stand-in for AjaxTags' AjaxXmlBuilder (AjaxTags is not served by Maven Central), written from
 * its callers: builds the XML answer of an AJAX request, a list of name/value items.
 */
package org.ajaxtags.helpers;

public class AjaxXmlBuilder {

    private final StringBuilder items = new StringBuilder();

    /** Adds an item whose value is sent as character data, so markup in it stays as it is. */
    public AjaxXmlBuilder addItemAsCData(String name, String value) {
        items.append("<item><name><![CDATA[").append(cdata(name)).append("]]></name><value><![CDATA[")
                .append(cdata(value)).append("]]></value></item>");
        return this;
    }

    private static String cdata(String s) {
        return s == null ? "" : s.replace("]]>", "]]]]><![CDATA[>");
    }

    @Override
    public String toString() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ajax-response><response>" + items
                + "</response></ajax-response>";
    }
}
