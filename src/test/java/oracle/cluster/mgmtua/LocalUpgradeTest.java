/*
 * Drives a full local upgrade with an old home and a backup location, then checks the backup, the
 * registry markers and the catalog versions. It also covers the two ways of downgrading and the
 * refusals about backup location and node. Each test builds its own temporary tree through
 * ToolRun, with the cluster data under dsc.
 */
package oracle.cluster.mgmtua;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Phase 1 of the local upgrade, its backup, and the local downgrade. */
class LocalUpgradeTest
{
    @TempDir
    Path tmp;

    /**
     * Leaves the repository upgraded with its backup under the given path, or fails the test. The
     * directory is created first because the parser refuses a -backupLocation that does not exist.
     */
    private ToolRun upgraded(Path backup) throws Exception
    {
        ToolRun tool = new ToolRun(tmp);
        // H2 then traces its sessions: one still open when mgmtua exits is closed "from shutdown hook".
        Path properties = tmp.resolve("dsc/cluster.properties");
        Files.writeString(properties, Files.readString(properties).replace("IFEXISTS=TRUE", "IFEXISTS=TRUE;TRACE_LEVEL_FILE=2"));
        tool.sql("ALTER USER PCMRADMIN ADMIN TRUE");
        Files.createDirectories(backup);
        ToolRun.Result result = tool.run("dsc", "mgmtdb", "upgrade", "-local", "-oldOracleHome",
                tmp.resolve("oldhome").toString(), "-backupLocation", backup.toString());
        assertEquals(0, result.code(), result.out());
        return tool;
    }

    @Test
    void upgradeRunsAllThreePhases() throws Exception
    {
        Path backup = tmp.resolve("backup");
        ToolRun tool = upgraded(backup);
        // The backup file and the restore script named by RESTORE_SCRIPT_NAME must both be in the
        // given location, and the script must be executable.
        assertTrue(Files.exists(backup.resolve("mgmtdb.mv.db")));
        assertTrue(Files.isExecutable(backup.resolve("mgmtdb_restore.sh")));
        String registry = Files.readString(tmp.resolve("dsc/registry.properties"));
        // The markers record where the backup lives and on which node it was taken.
        assertTrue(registry.contains("KEY_BACKUP_LOCATION=" + backup) && registry.contains("KEY_BACKUP_NODE=node1"),
                registry);
        assertTrue(Files.readString(tmp.resolve("dsc/events.log")).contains("pdbs=2 minutes=91"));
        // Both the root's catalog and the PDB's migrate registry end at the canonical form of the
        // installed version.
        assertEquals("19.0.0.0.0", tool.sql("SELECT VERSION FROM \"CDB$ROOT\".CATALOG WHERE COMPONENT = 'postupgrade_fixups'"));
        assertEquals("19.0.0.0.0", tool.sql("SELECT VERSION FROM DSC1.MIGRATE_REGISTRY"));
    }

    @Test
    void downgradeRestoresTheBackupOrTheSchema() throws Exception
    {
        Path backup = tmp.resolve("backup");
        ToolRun tool = upgraded(backup);
        // With -oldOracleHome the downgrade goes back through the schema and leaves the backup for
        // the restore below.
        assertEquals(0, tool.run("dsc", null, "downgrade", "-local", "-oldOracleHome",
                tmp.resolve("oldhome").toString()).code());
        assertEquals("12.2.0.1.0", tool.sql("SELECT VERSION FROM DSC1.MIGRATE_REGISTRY"));
        assertEquals("12.2.0.1.0", tool.sql("SELECT VERSION FROM \"CDB$ROOT\".CATALOG WHERE COMPONENT = 'catseedroot'"));
        // No H2 session may be left for the shutdown hook to close, which shows every connection
        // was closed before exit.
        assertFalse(Files.readString(tmp.resolve("dsc/mgmtdb.trace.db")).contains("shutdown hook"));
        // The restore brings back the repository as the backup took it, before phase 2.
        assertEquals(0, tool.run("dsc", null, "downgrade", "-local").code());
        // The restore brings back the state before the migrate registry existed, and the status
        // marker back to INITIAL_STATE (0).
        assertEquals(null, tool.sql("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'MIGRATE_REGISTRY'"));
        assertTrue(Files.readString(tmp.resolve("dsc/registry.properties")).contains("KEY_UPGRADE_STATUS=0"));
        // Once restored there is nothing left to downgrade, so a further run is refused with 1705.
        assertTrue(tool.run("dsc", null, "downgrade", "-local").says("MGTUA-01705"));
    }

    /**
     * Each failed restore leaves the markers in place, so each check is reached by removing one
     * more thing. Removing the backup file gives 1707, then the restore script gives 1901. Finally
     * a node marker pointing elsewhere gives 1900, which wins even with both files gone.
     */
    @Test
    void aRestoreNeedsItsBackupOnTheNodeThatTookIt() throws Exception
    {
        Path backup = tmp.resolve("backup");
        ToolRun tool = upgraded(backup);
        Files.delete(backup.resolve("mgmtdb.mv.db"));
        assertTrue(tool.run("dsc", null, "downgrade", "-local").says("MGTUA-01707"));
        assertTrue(Files.readString(tmp.resolve("dsc/registry.properties")).contains("KEY_BACKUP_LOCATION="));
        Files.delete(backup.resolve("mgmtdb_restore.sh"));
        assertTrue(tool.run("dsc", null, "downgrade", "-local").says("MGTUA-01901"));
        Path registry = tmp.resolve("dsc/registry.properties");
        Files.writeString(registry, Files.readString(registry).replace("NODE=node1", "NODE=node2"));
        assertTrue(tool.run("dsc", null, "downgrade", "-local").says("MGTUA-01900"));
    }

    /**
     * Walks the refusals one at a time, clearing each cause before the next: a missing
     * -backupLocation, a default location that is a plain file, then one that is a non-empty
     * directory. Then come a wrong password once the location is fine, an Oracle base that does
     * not exist, and a repository on another node.
     */
    @Test
    void backupLocationRules() throws Exception
    {
        ToolRun tool = new ToolRun(tmp);
        String oldHome = tmp.resolve("oldhome").toString();
        Path defaultLocation = tmp.resolve("dsc/mgmtdbbackup");
        assertTrue(tool.run("dsc", null, "upgrade", "-local", "-oldOracleHome", oldHome,
                "-backupLocation", tmp.resolve("none").toString()).says("MGTUA-01719"));
        Files.writeString(defaultLocation, "");
        assertTrue(tool.run("dsc", null, "upgrade", "-local", "-oldOracleHome", oldHome).says("MGTUA-01806"));
        Files.delete(defaultLocation);
        Files.createDirectories(defaultLocation.resolve("old"));
        assertTrue(tool.run("dsc", null, "upgrade", "-local", "-oldOracleHome", oldHome).says("MGTUA-01805"));
        Files.delete(defaultLocation.resolve("old"));
        assertTrue(tool.run("dsc", "wrong", "upgrade", "-local", "-oldOracleHome", oldHome).says("MGTUA-01802"));
        tool.set("dsc", "oracle.base", tmp.resolve("none/base").toString());
        assertTrue(tool.run("dsc", null, "upgrade", "-local", "-oldOracleHome", oldHome).says("MGTUA-01807"));
        tool.set("dsc", "mgmtdb.node", "node2");
        // 1706 comes even without -oldOracleHome, since the node check runs before any backup or
        // password handling.
        assertTrue(tool.run("dsc", null, "upgrade", "-local").says("MGTUA-01706"));
    }
}
