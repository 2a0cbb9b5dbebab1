// Stand-in for the clusterware library's database resources: the repository's resource ora.mgmtdb
// is registered where the stand-in cluster registry holds the key ora.mgmtdb.
package oracle.cluster.database;


import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.util.NotExistsException;

public class DatabaseFactory
{
    public static DatabaseFactory getInstance() throws SoftwareModuleException
    {
        return new DatabaseFactory();
    }

    public MgmtDatabase getMgmtDatabase() throws SoftwareModuleException, NotExistsException
    {
        if (MgmtDatabase.get("") == null)
        {
            throw new NotExistsException("Resource ora.mgmtdb is not registered");
        }
        return new MgmtDatabase();
    }
}
