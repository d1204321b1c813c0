/*
 * Plain stand-in for the Light Portal engine (not served by Maven Central): the content of a note
 * portlet and how it is shown.
 */
package org.light.portlets.note;

public class Note {

    private String userId;
    private String content;
    private String color;
    private String width;
    private String height;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDisplayContent() {
        return content;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
