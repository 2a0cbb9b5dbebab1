// Stand-in for the clusterware library's client cluster, a cluster that the repository serves.
package oracle.cluster.mgmtcommon;

public class MgmtClientCluster
{
    private final String m_name;

    public MgmtClientCluster(String name, String guid, ClusterVersion version)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }
}
