// Stand-in for the clusterware library's ManageableEntityException (a failure on a managed cluster entity).
package oracle.cluster.common;

public class ManageableEntityException extends Exception
{
    public ManageableEntityException(String message)
    {
        super(message);
    }
}
