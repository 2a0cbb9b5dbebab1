// Stand-in for the clusterware library's cluster: the installed software version of cluster.properties.
package oracle.ops.mgmt.cluster;

import oracle.cluster.mgmtcommon.MgmtUtil;

public class Cluster
{
    public static String getVersion()
    {
        return MgmtUtil.getProperty("software.version");
    }
}
