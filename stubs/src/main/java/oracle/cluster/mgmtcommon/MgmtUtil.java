// Stand-in for the clusterware library's facts about this node and cluster. The directory that the
// environment variable MGMTUA_CLUSTER names stands for one node: cluster.properties holds the
// facts (${cluster} in a value is that directory), registry.properties the cluster registry, and
// mgmtua.trc the trace.
package oracle.cluster.mgmtcommon;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Properties;

import oracle.cluster.common.ClusterClassification;
import oracle.ops.mgmt.trace.Trace;

public class MgmtUtil
{
    private static Properties s_facts;

    static File getClusterDir()
    {
        String dir = System.getenv("MGMTUA_CLUSTER");
        if (dir == null)
        {
            throw new IllegalStateException("MGMTUA_CLUSTER does not name a cluster directory");
        }
        return new File(dir).getAbsoluteFile();
    }

    private static Properties load(File file) throws IOException
    {
        Properties props = new Properties();
        if (file.exists())
        {
            try (Reader in = new FileReader(file))
            {
                props.load(in);
            }
        }
        return props;
    }

    public static String getProperty(String key)
    {
        try
        {
            if (s_facts == null)
            {
                s_facts = load(new File(getClusterDir(), "cluster.properties"));
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        String value = s_facts.getProperty(key);
        return (value == null) ? null : value.replace("${cluster}", getClusterDir().getPath());
    }

    /** A key of the cluster registry, or null where it does not exist. */
    public static String getRegistryValue(String key) throws IOException
    {
        return load(new File(getClusterDir(), "registry.properties")).getProperty(key);
    }

    /** Sets a key of the cluster registry; a null value deletes it. */
    public static void setRegistryValue(String key, String value) throws IOException
    {
        File file = new File(getClusterDir(), "registry.properties");
        Properties registry = load(file);
        if (value == null)
        {
            registry.remove(key);
        }
        else
        {
            registry.setProperty(key, value);
        }
        try (Writer out = new FileWriter(file))
        {
            registry.store(out, null);
        }
    }

    public static String getOSUserName()
    {
        return System.getProperty("user.name");
    }

    public static String getCrsHome()
    {
        return getProperty("crs.home");
    }

    public static String getCrsHomeOracleBase()
    {
        return getProperty("oracle.base");
    }

    public static String getClusterName()
    {
        return getProperty("cluster.name");
    }

    /** The stand-in node knows the GUID of its own cluster only. */
    public static String getClusterGUID(String clusterName)
    {
        return getProperty("cluster.guid");
    }

    public static ClusterClassification getCurrentClusterClassification()
    {
        return ClusterClassification.valueOf(getProperty("cluster.classification"));
    }

    public static boolean isServerCluster()
    {
        return getCurrentClusterClassification() != ClusterClassification.MEMBER_CLUSTER;
    }

    public static MgmtServerCluster getServerCluster()
    {
        return new MgmtServerCluster();
    }

    public static String getLocalNodeName()
    {
        return getProperty("node.name");
    }

    public static String getMgmtDBNodeName()
    {
        return getProperty("mgmtdb.node");
    }

    public static String getInstanceName()
    {
        return getProperty("mgmtdb.instance");
    }

    public static boolean isMgmtdbOnCurrentNode(String crsHome)
    {
        return getLocalNodeName().equals(getMgmtDBNodeName());
    }

    /** The stand-in traces into the cluster directory, whatever the Oracle base. */
    public static void configureTracing(String oracleBase)
    {
        Trace.setTraceFile(new File(getClusterDir(), "mgmtua.trc"));
    }

    /** The stand-in has no log apart from the trace. */
    public static void configureLogHandler(String oracleBase)
    {
    }
}
