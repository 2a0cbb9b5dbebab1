// Stand-in for the clusterware library's ConfigurationException (a bad database configuration).
package oracle.ops.mgmt.database;

public class ConfigurationException extends Exception
{
    public ConfigurationException(String message)
    {
        super(message);
    }
}
