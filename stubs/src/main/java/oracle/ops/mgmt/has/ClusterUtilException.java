// Stand-in for the clusterware library's ClusterUtilException (a failed clusterware utility or command).
package oracle.ops.mgmt.has;

public class ClusterUtilException extends Exception
{
    public ClusterUtilException(String message)
    {
        super(message);
    }
}
