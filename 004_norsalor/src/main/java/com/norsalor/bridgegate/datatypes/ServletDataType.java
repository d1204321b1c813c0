/*
 * Builds URL-parameter style output: fields are joined by "&" with no record delimiter.
 */
package com.norsalor.bridgegate.datatypes;

import com.norsalor.bridgegate.Field;

/**
 * The ServletDataType.
 *
 *
 */
public class ServletDataType extends DataType
{

    private static final long serialVersionUID = 1;

    public ServletDataType()
    {
        this.fieldDelimiter = "&";
        this.recordDelimiter = "";
    }

    public String flush()
    {
        return "";
    }

    @Override
    public String processFields(Field f)
    {
        // Name part of a URL parameter
        String mapName = f.getMapName();
        // A map name of " orderId " becomes "ORDERID="; a null map name throws here.
        return mapName.trim().toUpperCase() + "=";
    }

    @Override
    public boolean appendDelimiter()
    {
        return true;
    }
}
