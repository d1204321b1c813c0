package com.norsalor.bridgegate.datatypes;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.XMLParserUtil;

/**
 * The XMLDataType.
 *
 *
 */
public class XMLDataType extends DataType
{

    private static final long serialVersionUID = 1;

    public String flush()
    {
        return "";
    }

    /**
     * The tag is left open as <name with no >, and closeField supplies the >. A null or empty map
     * name gives no tag.
     */
    @Override
    public String createLoop(String mapName, Field f)
    {

        // At the start of each loop, (optional) add a <element> tag
        String retVal = "";

        if (mapName != null && mapName.length() > 0)
        {
            retVal = "<" + XMLParserUtil.instance.escape(mapName, true);
        }

        return retVal;
    }

    /**
     * Escaped the same way as createLoop so the closing tag matches the opening one.
     */
    @Override
    public String closeLoop(String mapName, Field f)
    {

        // At the end of each loop, (optional) add a </element> tag
        String retVal = "";

        if (mapName != null && mapName.length() > 0)
        {
            retVal = "</" + XMLParserUtil.instance.escape(mapName, true) + ">";
        }

        return retVal;
    }

    /**
     * Always > whatever the arguments.
     */
    @Override
    public String closeField(String fldName, Field f)
    {

        String retVal = "";

        // Close the field description
        retVal = ">";

        return retVal;
    }

    /**
     * Values are never added to the buffer by this type. appendDelimiter() returns true, but the
     * matching call is also a no-op.
     */
    @Override
    public void append(StringBuffer aggData, String field)
    {
        // Already done...
    }

    @Override
    public void appendDelimiter(StringBuffer aggData, String field)
    {
        // Already done...
    }

    @Override
    public String processFields(Field f)
    {
        return "";
    }

    @Override
    public boolean appendDelimiter()
    {
        return true;
    }

    @Override
    public boolean isStreaming()
    {
        return true;
    }
}
