// Stand-in for the clusterware library's module loader: the module's name and message facility.
package oracle.cluster.mgmtcommon;

import java.io.File;

import oracle.ops.mgmt.nls.MessageBundleList.FacilityList;

public class MgmtDBModule
{
    private static String s_module = "mgmt";

    public static void loadModule(String module, String facility)
    {
        s_module = module;
        MgmtDBException.s_defaultFacility = FacilityList.valueOf(facility);
    }

    /** The module's log directory for this node under an Oracle base. */
    public static String getLogDir(String oracleBase)
    {
        return oracleBase + File.separator + "crsdata" + File.separator
                + MgmtUtil.getLocalNodeName() + File.separator + s_module;
    }
}
