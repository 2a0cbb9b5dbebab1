package oracle.cluster.mgmtua.resources;

/**
 * The type of the mgmtua message bundles. Their keys are the message IDs that MgmtDBException
 * is raised with.
 */
public interface MgtuaMsgID
{
}
