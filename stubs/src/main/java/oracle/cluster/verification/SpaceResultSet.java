// Stand-in for the cluster verification library's free space of a path, node by node.
package oracle.cluster.verification;

import java.util.HashMap;

public class SpaceResultSet extends HashMap<String, AvailableSpaceInfo>
{
    public AvailableSpaceInfo getAvailbleSpace(String node)
    {
        return get(node);
    }
}
