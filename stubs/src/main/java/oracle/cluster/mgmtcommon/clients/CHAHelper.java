// Plain stand-in for the Cluster Health Advisor client: the stand-in cluster has no models to load.
package oracle.cluster.mgmtcommon.clients;

import oracle.ops.mgmt.trace.Trace;

public class CHAHelper
{
    public static void loadFteModels()
    {
        Trace.out(8, "Cluster Health Advisor stand-in: no models to load");
    }
}
