// Stand-in for the clusterware library's server cluster, the cluster that hosts the repository. The
// stand-in cluster names its repository in cluster.properties, so it holds nothing.
package oracle.cluster.mgmtcommon;

public class MgmtServerCluster
{
}
