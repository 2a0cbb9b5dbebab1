// Stand-in for the cluster verification library. Every node of the stand-in cluster (node.list in
// cluster.properties) lives on this machine, so a path's free space is this machine's.
package oracle.cluster.verification;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import oracle.cluster.mgmtcommon.MgmtUtil;

public class ClusterVerification
{
    public static ClusterVerification getInstance(String logDir, String crsHome)
    {
        return new ClusterVerification();
    }

    /** mustExist: a missing path raises InvalidPathException. */
    public SpaceResultSet getAvailableSpace(String[] nodes, String path, boolean mustExist)
            throws InvalidPathException, VerificationException
    {
        File file = new File(path);
        if (mustExist && !file.exists())
        {
            throw new InvalidPathException("Path " + path + " does not exist");
        }
        List<String> clusterNodes = Arrays.asList(MgmtUtil.getProperty("node.list").split(","));
        SpaceResultSet result = new SpaceResultSet();
        for (String node : nodes)
        {
            if (!clusterNodes.contains(node))
            {
                throw new VerificationException("Node " + node + " is not a cluster node");
            }
            result.put(node, new AvailableSpaceInfo(file.getUsableSpace()));
        }
        return result;
    }
}
