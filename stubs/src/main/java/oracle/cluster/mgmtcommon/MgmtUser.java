// Stand-in for the clusterware library's repository users.
package oracle.cluster.mgmtcommon;

public enum MgmtUser
{
    PCMRADMIN_USER("PCMRADMIN");

    private final String m_userName;

    MgmtUser(String userName)
    {
        m_userName = userName;
    }

    public String getUserName()
    {
        return m_userName;
    }
}
