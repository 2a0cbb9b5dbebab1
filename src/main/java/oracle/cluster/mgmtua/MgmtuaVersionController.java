/*
 * Normalizes version strings to five numeric parts, and decides from the stored migrate record and
 * the requested operation which version a run starts from and ends at. getVersionMap first
 * continues or reverses a partial run named in the record's operation field. Otherwise it applies
 * the upgrade, DSC_CLUSTER downgrade or member downgrade rules, each with its own refusals.
 * getScriptName then derives script names from the major parts of that pair. compare needs
 * canonical strings, so versions pass through getVersionStr first.
 */
package oracle.cluster.mgmtua;

import java.util.HashMap;
import java.util.Map;

import oracle.cluster.mgmtcommon.MgmtDBException;
import oracle.cluster.mgmtua.MgmtuaConstants.ClusterType;
import oracle.cluster.mgmtua.MgmtuaConstants.Operations;
import oracle.cluster.mgmtua.MgmtuaConstants.Option;
import oracle.ops.mgmt.cluster.Cluster;

/**
 * The version rules: which versions a migration goes from and to, and which scripts it runs.
 */
public class MgmtuaVersionController
{
    /** The oldest version that mgmtua migrates. */
    private static final String MIN_VERSION = "12.2.0.1.0";

    /**
     * The canonical five-part form of a version, such as 19.0.0.0.0 for 19; null stays null.
     * Error 1704 when it is not a version, 1711 when it is below 12.2.0.1.
     */
    public static String getVersionStr(String version) throws MgmtDBException
    {
        if (version == null)
        {
            return null;
        }
        if (!version.matches("\\d{1,4}(\\.\\d{1,4}){0,4}"))
        {
            throw new MgmtDBException("1704");
        }
        String[] parts = (version + ".0.0.0.0").split("\\.");
        StringBuilder canonical = new StringBuilder();
        for (int i = 0; i < 5; i++)
        {
            canonical.append(i > 0 ? "." : "").append(Integer.parseInt(parts[i]));
        }
        if (compare(canonical.toString(), MIN_VERSION) < 0)
        {
            throw new MgmtDBException("1711");
        }
        return canonical.toString();
    }

    /** Compares two canonical versions part by part. */
    private static int compare(String left, String right)
    {
        String[] l = left.split("\\.");
        String[] r = right.split("\\.");
        for (int i = 0; i < 5; i++)
        {
            // Only the sign of the result matters; both strings need at least five parts or
            // parsing a missing part throws.
            int diff = Integer.parseInt(l[i]) - Integer.parseInt(r[i]);
            if (diff != 0)
            {
                return diff;
            }
        }
        return 0;
    }

    /**
     * The versions that an operation goes from and to ("from_version", "to_version"), given a
     * migrate record (version, from_version, to_version, operation). A record with an operation
     * holds a partial run: rerunning that operation continues it (error 1712 with -force), the
     * other operation undoes it (error 1713 with -resume).
     */
    public static Map<String, String> getVersionMap(Operations operation, ClusterType clusterType,
            Option option, String fromVsIp, String toVsIp, Map<String, String> versionInfo)
            throws MgmtDBException
    {
        String current = versionInfo.get("version");
        String from = current;
        String to;
        String partialOperation = versionInfo.get("operation");
        if (partialOperation != null)
        {
            // A record left by an interrupted upgrade keeps its from and to when the upgrade is
            // rerun. When a downgrade is run instead, the two swap: from 12.2.0.1.0 to 19.0.0.0.0
            // becomes from 19.0.0.0.0 to 12.2.0.1.0.
            boolean continuing = partialOperation.equals(operation.getCode());
            if (continuing && Option.FORCE.equals(option))
            {
                throw new MgmtDBException("1712");
            }
            if (!continuing && Option.RESUME.equals(option))
            {
                throw new MgmtDBException("1713");
            }
            // In this branch neither the current version nor the command-line versions are
            // checked.
            from = versionInfo.get(continuing ? "from_version" : "to_version");
            to = versionInfo.get(continuing ? "to_version" : "from_version");
        }
        else if (operation.equals(Operations.UPGRADE_OPERATION))
        {
            // An upgrade goes to the installed software's version.
            to = getVersionStr(Cluster.getVersion());
            // The checks run in order. A -fromVersion at or above the target gives 1709, and one
            // that differs from the current version gives 1708. A current version already at or
            // above the target gives 1904, as on a rerun after a finished upgrade.
            if (fromVsIp != null && compare(fromVsIp, to) >= 0)
            {
                throw new MgmtDBException("1709", to);
            }
            if (fromVsIp != null && !fromVsIp.equals(current))
            {
                throw new MgmtDBException("1708", current);
            }
            if (compare(current, to) >= 0)
            {
                throw new MgmtDBException("1904", current);
            }
        }
        else if (clusterType.equals(ClusterType.DSC_CLUSTER))
        {
            // A local downgrade goes back to the version that the last migration came from.
            to = versionInfo.get("from_version");
            if (to == null)
            {
                throw new MgmtDBException("1705");
            }
            // Going back means the target may not be newer than the current version; an equal one
            // passes.
            if (compare(to, current) > 0)
            {
                throw new MgmtDBException("1902", current);
            }
        }
        else
        {
            if (toVsIp == null)
            {
                throw new MgmtDBException("1714");
            }
            to = getVersionStr(toVsIp);
            // Equality is tested before the minimum, so going from 12.2.0.1.0 to 12.2.0.1.0 gives
            // 1903 rather than 1715.
            if (to.equals(current))
            {
                throw new MgmtDBException("1903", to);
            }
            // A current version at or below 12.2.0.1.0 leaves nothing older that getVersionStr
            // would accept as a target.
            if (compare(current, MIN_VERSION) <= 0)
            {
                throw new MgmtDBException("1715");
            }
            if (compare(to, current) > 0)
            {
                throw new MgmtDBException("1705");
            }
        }
        // from stays the current version except when a partial run is being continued or reversed.
        Map<String, String> versionMap = new HashMap<String, String>();
        versionMap.put("from_version", from);
        versionMap.put("to_version", to);
        return versionMap;
    }

    /**
     * The script of a migration step: type "root" (the root's chained script), "common" (each
     * PDB's common script) or null (the PDB migrate script), named for the operation and the major
     * versions, such as root_upgrade_12_19.sql. Null when both versions are of one major release,
     * where no step is needed.
     */
    public static String getScriptName(String fromVersion, String type, Operations operation,
            String toVersion)
    {
        // Only the text before the first dot counts: 19.0.0.0.0 to 19.3.0.0.0 gives null, and a
        // downgrade from 19.0.0.0.0 to 12.2.0.1.0 with type null gives
        // migrate_downgrade_19_12.sql.
        String fromMajor = fromVersion.split("\\.")[0];
        String toMajor = toVersion.split("\\.")[0];
        if (fromMajor.equals(toMajor))
        {
            return null;
        }
        return ((type == null) ? "migrate" : type) + "_" + operation.getCode() + "_" + fromMajor
                + "_" + toMajor + ".sql";
    }
}
