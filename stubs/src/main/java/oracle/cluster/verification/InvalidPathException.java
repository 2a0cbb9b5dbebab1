// Stand-in for the clusterware library's InvalidPathException (a path that does not exist).
package oracle.cluster.verification;

public class InvalidPathException extends Exception
{
    public InvalidPathException(String message)
    {
        super(message);
    }
}
