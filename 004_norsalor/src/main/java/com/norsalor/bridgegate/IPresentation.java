/*
 * Declares getters for image paths in 16, 24x16 and 32 sizes, including status images.
 */
package com.norsalor.bridgegate;

public interface IPresentation {

    public String getImagePath16();

    public String getImagePath24x16();

    public String getWithDescrImagePath16();

    public String getImagePath32();

    public String getStatusImagePath16();

    public String getStatusImagePath32();
}
