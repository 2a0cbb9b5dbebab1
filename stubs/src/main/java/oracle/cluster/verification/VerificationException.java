// Stand-in for the clusterware library's VerificationException (a verification that could not be run, such as one on an unknown node).
package oracle.cluster.verification;

public class VerificationException extends Exception
{
    public VerificationException(String message)
    {
        super(message);
    }
}
