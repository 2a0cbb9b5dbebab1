// Stand-in for the clusterware library's credential store: the stand-in cluster registry keeps each
// client cluster's repository passwords as cred.<cluster>.<user>.
package oracle.cluster.mgmtcommon;

import java.io.IOException;
import java.io.UncheckedIOException;

public class MgmtClsCred
{
    public static String getPassword(MgmtServerCluster server, MgmtClientCluster client,
            MgmtUser user)
    {
        try
        {
            return MgmtUtil.getRegistryValue("cred." + client.getName() + "." + user.getUserName());
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
