// Stand-in for the clusterware library's repository resource, its attributes kept in the stand-in
// cluster registry as ora.mgmtdb.<attribute>.
package oracle.cluster.database;

import java.io.IOException;

import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.mgmtcommon.MgmtUtil;

public class MgmtDatabase
{
    static String get(String attribute) throws SoftwareModuleException
    {
        try
        {
            return MgmtUtil.getRegistryValue("ora.mgmtdb" + attribute);
        }
        catch (IOException e)
        {
            throw new SoftwareModuleException(e.toString());
        }
    }

    private static void set(String attribute, String value) throws SoftwareModuleException
    {
        try
        {
            MgmtUtil.setRegistryValue("ora.mgmtdb" + attribute, value);
        }
        catch (IOException e)
        {
            throw new SoftwareModuleException(e.toString());
        }
    }

    public String getPDBName() throws SoftwareModuleException
    {
        return get(".PDB_NAME");
    }

    public String getPDBServiceName() throws SoftwareModuleException
    {
        return get(".PDB_SERVICE_NAME");
    }

    public void setPDBName(String name) throws SoftwareModuleException
    {
        set(".PDB_NAME", name);
    }

    public void setPDBServiceName(String name) throws SoftwareModuleException
    {
        set(".PDB_SERVICE_NAME", name);
    }
}
