package com.norsalor.ftp.server;

import java.util.Properties;
import java.util.Vector;

/**
 * Maps a directory key to a Vector listing whose entries are Properties keyed by "name". With
 * caching off, every mutator does nothing, and contains is always false.
 */
public class dir_cache {

    //My link cache
    Properties cache = new Properties();
    boolean do_cache = true;

    //Constructor
    public dir_cache(boolean ok_to_cache)
    {
        do_cache = ok_to_cache;
    }

    //Add an item to the cache
    public void add(String dir, Vector item)
    {
        if (do_cache)
        {
            //Clone first before doing this
            Vector list = item;
            // The caller's Vector is cloned so later changes to it don't touch the cached list,
            // but the clone is shallow and the element objects stay shared.
            list = (Vector) list.clone();

            cache.put(dir,list);
        }
    }

    //Add another item to a particular directory already in cache
    public void addItem(String dir, Object item)
    {
        if (do_cache)
        {
            // The directory must already be cached, or the null list throws here.
            Vector list = (Vector) cache.get(dir);
            list.addElement(item);
        }
    }

    //Set a data value on the named entries of a particular directory already in cache
    public void setItem(String dir, String name, String data_item, String data)
    {
        if (do_cache)
        {
            Vector list;
            try
            {
                list = (Vector) cache.get(dir);
                // Every entry whose name matches gets the value, not just the first. A missing
                // directory or an entry with no name is swallowed by the empty catch.
                for (int x = 0; x < list.size(); x++)
                {
                    Properties item = (Properties) list.elementAt(x);
                    if (item.getProperty("name").equals(name))
                    {
                        item.put(data_item,data);
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    //Removes an item from the cache for a particular directory already in cache
    public void removeItem(String dir, String name)
    {
        if (do_cache)
        {
            Vector list = (Vector) cache.get(dir);
            // After removeElementAt the next element shifts into index x and is then skipped. Two
            // matching neighbours would leave the second one behind. A missing directory throws
            // here.
            for (int x = 0; x < list.size(); x++)
            {
                Properties item = (Properties) list.elementAt(x);
                if (item.getProperty("name").equals(name))
                {
                    list.removeElementAt(x);
                }
            }
        }
    }


    //Return a directory listing based on key
    public Vector get(String dir)
    {
        // This doesn't check do_cache, but with caching off nothing is ever added, so it returns
        // null.
        if (cache.containsKey(dir))
        {
            return (Vector) cache.get(dir);
        }
        else
        {
            return null;
        }
    }

    //Return whether a certain link is in cache
    public boolean contains(String dir)
    {
        // Even if the map held a key, this is false whenever caching is off.
        return cache.containsKey(dir) && do_cache;
    }

    //Signal that a certain link is no longer valid by dropping it from cache.
    public void invalidate(String dir)
    {
        if (do_cache)
        {

            cache.remove(dir);
        }
    }

    //Just remove the entry all together.
    public void remove(String dir)
    {
        if (do_cache)
        {
            cache.remove(dir);
        }
    }

}
