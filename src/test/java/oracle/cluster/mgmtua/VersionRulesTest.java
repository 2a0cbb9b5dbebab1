/*
 * Calls MgmtuaVersionController's static methods in this JVM, not through the jar, with hand-built
 * version records, and checks either a field of the returned map or the code of the
 * MgmtDBException thrown. Records come from record() and every getVersionMap call goes through
 * map().
 */
package oracle.cluster.mgmtua;

import static oracle.cluster.mgmtua.MgmtuaConstants.ClusterType.DSC_CLUSTER;
import static oracle.cluster.mgmtua.MgmtuaConstants.ClusterType.MEMBER_CLUSTER;
import static oracle.cluster.mgmtua.MgmtuaConstants.Operations.DOWNGRADE_OPERATION;
import static oracle.cluster.mgmtua.MgmtuaConstants.Operations.UPGRADE_OPERATION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import oracle.cluster.mgmtcommon.MgmtDBException;
import oracle.cluster.mgmtua.MgmtuaConstants.ClusterType;
import oracle.cluster.mgmtua.MgmtuaConstants.Operations;
import oracle.cluster.mgmtua.MgmtuaConstants.Option;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The version rules, with the stand-in cluster's software at 19.0.0.0.0. */
class VersionRulesTest
{
    /**
     * Keys match the lower-cased column labels of a migrate record; a HashMap is used because
     * Map.of rejects the null values that mark empty fields.
     */
    private static Map<String, String> record(String version, String from, String to, String op)
    {
        Map<String, String> info = new HashMap<>();
        info.put("version", version);
        info.put("from_version", from);
        info.put("to_version", to);
        info.put("operation", op);
        return info;
    }

    private static void refused(String code, Executable call)
    {
        // Fails unless a MgmtDBException is thrown, then compares its bare code, such as 1704,
        // with no facility prefix.
        assertEquals(code, assertThrows(MgmtDBException.class, call).getErrorCode());
    }

    private static Map<String, String> map(Operations op, ClusterType type, Option option,
            String from, String to, Map<String, String> info) throws MgmtDBException
    {
        return MgmtuaVersionController.getVersionMap(op, type, option, from, to, info);
    }

    @Test
    void versionsAreCanonicalAndNoOlderThan12201() throws Exception
    {
        assertEquals("19.0.0.0.0", MgmtuaVersionController.getVersionStr("19"));
        assertEquals("12.2.0.1.0", MgmtuaVersionController.getVersionStr("12.2.0.1"));
        assertNull(MgmtuaVersionController.getVersionStr(null));
        refused("1704", () -> MgmtuaVersionController.getVersionStr("abc"));
        refused("1711", () -> MgmtuaVersionController.getVersionStr("11.2.0.4"));
    }

    @Test
    void upgradeGoesToTheSoftwareVersion() throws Exception
    {
        Map<String, String> fresh = record("12.2.0.1.0", null, null, null);
        // With no to version given, the result's to_version is 19.0.0.0.0.
        assertEquals("19.0.0.0.0", map(UPGRADE_OPERATION, MEMBER_CLUSTER, null, null, null, fresh)
                .get("to_version"));
        // A from version of 18.0.0.0.0 or 19.0.0.0.0 against a record at 12.2.0.1.0 is refused
        // with 1708 and 1709.
        refused("1708", () -> map(UPGRADE_OPERATION, MEMBER_CLUSTER, null, "18.0.0.0.0", null, fresh));
        refused("1709", () -> map(UPGRADE_OPERATION, MEMBER_CLUSTER, null, "19.0.0.0.0", null, fresh));
        // A DSC record already at 19.0.0.0.0 gives 1904.
        refused("1904", () -> map(UPGRADE_OPERATION, DSC_CLUSTER, null, null, null,
                record("19.0.0.0.0", "12.2.0.1.0", "19.0.0.0.0", null)));
    }

    @Test
    void aPartialRunIsContinuedOrUndone() throws Exception
    {
        // The operation field is still set, as in a record whose upgrade to 19.0.0.0.0 has not
        // completed.
        Map<String, String> partial = record("12.2.0.1.0", "12.2.0.1.0", "19.0.0.0.0", "upgrade");
        assertEquals("19.0.0.0.0", map(UPGRADE_OPERATION, MEMBER_CLUSTER, Option.RESUME, null, null,
                partial).get("to_version"));
        // A forced downgrade goes from the record's to_version 19.0.0.0.0 back to 12.2.0.1.0.
        Map<String, String> undo = map(DOWNGRADE_OPERATION, MEMBER_CLUSTER, Option.FORCE, null,
                "12.2.0.1.0", partial);
        assertEquals("19.0.0.0.0", undo.get("from_version"));
        assertEquals("12.2.0.1.0", undo.get("to_version"));
        // Mixing them is refused: FORCE with upgrade gives 1712, RESUME with downgrade 1713.
        refused("1712", () -> map(UPGRADE_OPERATION, MEMBER_CLUSTER, Option.FORCE, null, null, partial));
        refused("1713", () -> map(DOWNGRADE_OPERATION, MEMBER_CLUSTER, Option.RESUME, null,
                "12.2.0.1.0", partial));
    }

    @Test
    void downgradeRules() throws Exception
    {
        Map<String, String> upgraded = record("19.0.0.0.0", "12.2.0.1.0", "19.0.0.0.0", null);
        // For a DSC with no to version given, to_version comes from the record's from_version,
        // 12.2.0.1.0.
        assertEquals("12.2.0.1.0", map(DOWNGRADE_OPERATION, DSC_CLUSTER, null, null, null, upgraded)
                .get("to_version"));
        // A record whose last operation went from 19.0.0.0.0 down to 12.2.0.1.0 gives 1902; one
        // with no from_version gives 1705.
        refused("1902", () -> map(DOWNGRADE_OPERATION, DSC_CLUSTER, null, null, null,
                record("12.2.0.1.0", "19.0.0.0.0", "12.2.0.1.0", null)));
        refused("1705", () -> map(DOWNGRADE_OPERATION, DSC_CLUSTER, null, null, null,
                record("12.2.0.1.0", null, null, null)));
        // For a member cluster the same record gives 1714 when no to version is passed, and 1903
        // when it is 19.
        refused("1714", () -> map(DOWNGRADE_OPERATION, MEMBER_CLUSTER, null, null, null, upgraded));
        refused("1903", () -> map(DOWNGRADE_OPERATION, MEMBER_CLUSTER, null, null, "19", upgraded));
        // A to version of 19 gives 1715 against a record at 12.2.0.1.0 and 1705 against one at
        // 18.0.0.0.0.
        refused("1715", () -> map(DOWNGRADE_OPERATION, MEMBER_CLUSTER, null, null, "19",
                record("12.2.0.1.0", null, null, null)));
        refused("1705", () -> map(DOWNGRADE_OPERATION, MEMBER_CLUSTER, null, null, "19",
                record("18.0.0.0.0", null, null, null)));
    }

    @Test
    void scriptsAreNamedForTheMajorVersions()
    {
        // The name carries each version's first number, 12 and 19 here, with the prefix and the
        // operation word before them.
        assertEquals("root_upgrade_12_19.sql", MgmtuaVersionController.getScriptName("12.2.0.1.0",
                "root", UPGRADE_OPERATION, "19.0.0.0.0"));
        // A null prefix gives the migrate prefix.
        assertEquals("migrate_downgrade_19_12.sql", MgmtuaVersionController.getScriptName(
                "19.0.0.0.0", null, DOWNGRADE_OPERATION, "12.2.0.1.0"));
        // Both versions start with 19, and the name is null.
        assertNull(MgmtuaVersionController.getScriptName("19.0.0.0.0", "common", UPGRADE_OPERATION,
                "19.3.0.0.0"));
    }
}
