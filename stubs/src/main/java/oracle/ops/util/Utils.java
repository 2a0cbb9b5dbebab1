// Stand-in for the clusterware library's utilities: the development flag of cluster.properties.
package oracle.ops.util;

import oracle.cluster.mgmtcommon.MgmtUtil;

public class Utils
{
    public static boolean isDevelopmentEnv()
    {
        return Boolean.parseBoolean(MgmtUtil.getProperty("development"));
    }
}
