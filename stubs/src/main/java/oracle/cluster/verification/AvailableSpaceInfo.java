// Stand-in for the cluster verification library's free space of a path on one node.
package oracle.cluster.verification;

public class AvailableSpaceInfo
{
    private final long m_bytes;

    AvailableSpaceInfo(long bytes)
    {
        m_bytes = bytes;
    }

    public double getAvailableSpace(StorageUnit unit)
    {
        return (double) m_bytes / unit.m_bytes;
    }
}
