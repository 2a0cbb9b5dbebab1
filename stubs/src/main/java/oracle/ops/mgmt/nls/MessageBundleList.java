// Stand-in for the clusterware library's list of message facilities, each with its bundle.
package oracle.ops.mgmt.nls;

public class MessageBundleList
{
    public enum FacilityList
    {
        Mgtua("oracle.cluster.mgmtua.resources.MgtuaMsg"),
        Mgtca("oracle.cluster.mgmtca.resources.MgtcaMsg");

        private final String m_bundleName;

        FacilityList(String bundleName)
        {
            m_bundleName = bundleName;
        }

        public String getBundleName()
        {
            return m_bundleName;
        }
    }
}
