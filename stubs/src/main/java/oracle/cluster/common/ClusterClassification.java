// Stand-in for the clusterware library's cluster classification.
package oracle.cluster.common;

public enum ClusterClassification
{
    STANDALONE_CLUSTER, DOMAIN_SERVICES_CLUSTER, MEMBER_CLUSTER
}
