// Stand-in for the clusterware library's CommonBaseException (the base of its library exceptions).
package oracle.cluster.common;

public class CommonBaseException extends Exception
{
    public CommonBaseException(String message)
    {
        super(message);
    }
}
