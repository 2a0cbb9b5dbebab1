// Stand-in for the clusterware library's InvalidVersionException (a malformed software version).
package oracle.ops.mgmt.cluster;

public class InvalidVersionException extends Exception
{
    public InvalidVersionException(String message)
    {
        super(message);
    }
}
