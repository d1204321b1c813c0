package com.norsalor.bridgegate.importUtils.dr.edi;

import com.norsalor.bridgegate.importUtils.dr.AbstractRelease;
import com.norsalor.bridgegate.importUtils.dr.DocRepAccessor;
import com.norsalor.bridgegate.importUtils.dr.DocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.IDocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * @ingroup IMPORTUTILSDREDI
 * @see EDIDocRepAccessor
 */
public class EDIDocRepFactory extends DocRepFactory implements IDocRepFactory
{
    /**
     * Repository keys that start with this prefix are read as EDI repositories by
     * getVersionStrings.
     */
    protected static final String DB_FILE_PREFIX = "edi";
    private static EDIDocRepFactory singleton;
    /**
     * Accessors are cached by JDBC URL and shared by all factory instances. The HashMap is not
     * synchronized, so getDocRepository locks on the map while reading and filling it.
     */
    private static Map<String, EDIDocRepAccessor> dataAccessorPool = new HashMap<String, EDIDocRepAccessor>();

    public static synchronized EDIDocRepFactory getInstance()
    {
        // The singleton field is never assigned here, so every call returns a new factory. They
        // still share the static accessor pool.
        if (singleton != null)
            return singleton;
        else
            return new EDIDocRepFactory();
    }

    /**
     * Returns a list of AbstractRelease objects containing information about the releases
     * referenced by the repository factory.
     *
     * @return List of releases found among the configured EDI repositories
     */
    @Override
    public List<AbstractRelease> getReleases()
    {
        // Each version string becomes both the UID and the version of its release. The standard ID
        // stays null.
        List<String> versions = getVersionStrings();
        List<AbstractRelease> releases = new ArrayList<AbstractRelease>();
        if (versions != null)
        {
            for (String version : versions)
            {
                EDIRelease release = new EDIRelease();
                release.setReleaseUID(version);
                release.setReleaseVersion(version);

                String parentDir = null;
                for (String path : docRepositories.values())
                {
                    // The first repository path that ends with the version wins. If no path
                    // matches, the parent directory stays null.
                    if (path.endsWith(version))
                    {
                        // Takes the fifth separator-delimited component of the path. A path with
                        // fewer than five components throws ArrayIndexOutOfBoundsException.
                        parentDir = path.split(TextUtil.escapeRegex(File.separator))[4];
                        break;
                    }
                }
                release.setReleaseParentDir(parentDir);

                releases.add(release);
            }
        }
        return releases;
    }

    /**
     * Returns a list containing id strings of all the EDI releases known to this factory. For
     * example: {"3030", "3010"...}
     *
     * @return List containing all EDI release versions. For example: {"3030", "3010"...}
     */
    public List<String> getVersionStrings()
    {
        final List<String> versions = new ArrayList<String>();
        for (String key : docRepositories.keySet())
        {
            if (key.startsWith(DB_FILE_PREFIX))
            {
                // A key such as "edi_3030" yields "3030". A prefixed key with no underscore throws
                // ArrayIndexOutOfBoundsException.
                versions.add(key.split("_")[1]);
                Log.debug(getClass(), "Found following EDI versions: " + key.split("_")[1]);
            }
        }
        return versions;
    }

    @Override
    public List<String> getStandards()
    {
        // Always returns an empty list, so no EDI standards are reported here.
        return new ArrayList<String>();
    }

    @Override
    public DocRepAccessor getDocRepository(String version) throws RepositoryException
    {
        try
        {
            @SuppressWarnings("unchecked")
            Map<String, Object> props = (Map) setupPool(version, DB_FILE_PREFIX);

            // The JDBC URL read from the pool properties is the cache key for the accessor.
            String connUrl = (String)props.get("JDBCURL");
            synchronized (dataAccessorPool)
            {
                checkClassPool(connUrl, props);
                return dataAccessorPool.get(connUrl);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Any failure, including a failed cast or a failed accessor construction, is rethrown
            // wrapped as a RepositoryException.
            throw new RepositoryException(LocalizedText.encodeKey("ERR_ACCESS_EDI_SDR"), ex);
        }
    }

    private void checkClassPool(String connUrl, Map<String, Object> props)
    {
        // Creates the accessor only once for each URL. Later calls reuse it, even if they pass
        // different properties.
        if (dataAccessorPool.get(connUrl) == null)
        {
            Log.debug(getClass(), "Attempting to create pooled instance: " + connUrl);
            // This cast throws ClassCastException unless the properties map is a HashMap.
            dataAccessorPool.put(connUrl, new EDIDocRepAccessor((HashMap<String,Object>)props));
        }
    }
}
