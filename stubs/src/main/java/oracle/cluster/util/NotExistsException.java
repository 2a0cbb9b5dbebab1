// Stand-in for the clusterware library's NotExistsException (an entity that is not registered).
package oracle.cluster.util;

public class NotExistsException extends Exception
{
    public NotExistsException(String message)
    {
        super(message);
    }
}
