// Stand-in for the clusterware library's cluster version. The stand-in repository looks clusters up
// by name, so it holds nothing.
package oracle.cluster.mgmtcommon;

public class ClusterVersion
{
}
