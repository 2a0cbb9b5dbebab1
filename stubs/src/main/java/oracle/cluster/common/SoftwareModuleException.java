// Stand-in for the clusterware library's SoftwareModuleException (a failure of a cluster software module, such as the resource registry).
package oracle.cluster.common;

public class SoftwareModuleException extends Exception
{
    public SoftwareModuleException(String message)
    {
        super(message);
    }
}
