/*
 * Reads and writes per-version upgrade markers in the cluster registry through MgmtUtil, and turns
 * any registry I/O failure into error 1724. Every leaf key is built from the top-level key, the
 * version and the leaf name, so markers of different versions never share a key. Callers create
 * the keys with createAllMGMTKeys before using them. An empty string stands for "no value" in both
 * directions.
 */
package oracle.cluster.mgmtua;

import java.io.IOException;

import oracle.cluster.mgmtcommon.MgmtDBException;
import oracle.cluster.mgmtcommon.MgmtUtil;
import oracle.ops.mgmt.trace.Trace;

/**
 * The upgrade markers of mgmtua, keys of the cluster registry under the top-level key
 * SYSTEM.MGMTUA, one set for each software version.
 */
public class MgmtUpgMarkers
{
    private static final String TOP_LEVEL_KEY = "SYSTEM.MGMTUA";

    public enum OCRLEAFKEY
    {
        KEY_UPGRADE_STATUS, KEY_BACKUP_LOCATION, KEY_BACKUP_NODE
    }

    private final String m_versionKey;

    /**
     * @param crsHome the CRS home whose registry holds the keys: the registry of this node's cluster
     * @param version the software version that the markers are kept for
     */
    public MgmtUpgMarkers(String crsHome, String version)
    {
        // For version 19.0.0.0.0 the prefix is SYSTEM.MGMTUA.19.0.0.0.0, and the backup node key
        // is SYSTEM.MGMTUA.19.0.0.0.0.KEY_BACKUP_NODE.
        m_versionKey = TOP_LEVEL_KEY + "." + version;
    }

    private String path(OCRLEAFKEY key)
    {
        return m_versionKey + "." + key.name();
    }

    private static String read(String key) throws MgmtDBException
    {
        try
        {
            return MgmtUtil.getRegistryValue(key);
        }
        catch (IOException e)
        {
            Trace.out(15, "Reading registry key " + key + " failed: " + e);
            throw new MgmtDBException("1724");
        }
    }

    private static void write(String key, String value) throws MgmtDBException
    {
        try
        {
            MgmtUtil.setRegistryValue(key, value);
        }
        catch (IOException e)
        {
            Trace.out(15, "Writing registry key " + key + " failed: " + e);
            throw new MgmtDBException("1724");
        }
    }

    /** Creates the keys that are missing, with no value, and keeps the values of the others. */
    public void createAllMGMTKeys() throws MgmtDBException
    {
        // The top-level key must already exist; without it, error 1723 names the key and no leaf
        // is created.
        if (read(TOP_LEVEL_KEY) == null)
        {
            throw new MgmtDBException("1723", TOP_LEVEL_KEY);
        }
        for (OCRLEAFKEY key : OCRLEAFKEY.values())
        {
            // Only a key that reads as null is created, so a rerun keeps the values already
            // written, including empty ones.
            if (read(path(key)) == null)
            {
                write(path(key), "");
            }
        }
    }

    /** The key's value, or null where it has none. */
    public String getKeyValue(OCRLEAFKEY key) throws MgmtDBException
    {
        String value = read(path(key));
        // An empty value is reported as null, matching setKeyValue, which stores null as an empty
        // string; callers cannot tell the two apart.
        return (value == null || value.isEmpty()) ? null : value;
    }

    public void setKeyValue(OCRLEAFKEY key, String value) throws MgmtDBException
    {
        write(path(key), (value == null) ? "" : value);
    }

    public void destroyMGMTOCRKey(OCRLEAFKEY key) throws MgmtDBException
    {
        write(path(key), null);
    }
}
