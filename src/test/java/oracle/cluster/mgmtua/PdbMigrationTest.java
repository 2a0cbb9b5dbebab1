/*
 * Checks the container and PDB migrations of a local upgrade run without an old home, and how a
 * PDB that is not open stops the run until it is. Also covers the member cluster's upgrade and
 * downgrade, with their credential and version checks.
 */
package oracle.cluster.mgmtua;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Phases 2 and 3 of the local upgrade, and the member cluster's own migrations. */
class PdbMigrationTest
{
    @TempDir
    Path tmp;

    @Test
    void localUpgradeMigratesTheContainersAndEveryPdb() throws Exception
    {
        ToolRun tool = new ToolRun(tmp);
        tool.set("dsc", "development", "true");
        // Without -oldOracleHome the parser reads no password.
        ToolRun.Result result = tool.run("dsc", null, "upgrade", "-local");
        assertEquals(0, result.code(), result.out());
        assertEquals("19.0.0.0.0", tool.sql("SELECT VERSION FROM \"CDB$ROOT\".MIGRATE_REGISTRY"));
        assertEquals("19.0.0.0.0", tool.sql("SELECT VERSION FROM DSC1.MIGRATE_REGISTRY"));
        assertEquals("19.0.0.0.0", tool.sql("SELECT VERSION FROM MEM1.CATALOG WHERE COMPONENT = 'common'"));
        assertEquals("19.0.0.0.0", tool.sql("SELECT VERSION FROM DSC1.CATALOG WHERE COMPONENT = 'catpdb'"));
        assertEquals("TRUE", tool.sql("SELECT DEPLOYED FROM DSC1.CLU_REP_PROPS"));
        String events = Files.readString(tmp.resolve("dsc/events.log"));
        assertTrue(events.contains("UPGRADE_INPROGRESS") && events.contains("UPGRADE_COMPLETED"), events);
        // 2048 is 1 << 11, PHASE_3_SUCCEEDED, the last status bit.
        assertTrue(Files.readString(tmp.resolve("dsc/registry.properties"))
                .contains("KEY_UPGRADE_STATUS=2048"));
        // The current version now equals the installed one, so the rerun is refused with 1904.
        assertTrue(tool.run("dsc", null, "upgrade", "-local").says("MGTUA-01904"));
        // Within one major release there are no root, common or migrate scripts to run.
        tool.set("dsc", "software.version", "19.3.0.0.0");
        // 19.0.0.0.0 and 19.3.0.0.0 share the major part 19, so getScriptName returns null for
        // every type and the version still advances.
        assertEquals(0, tool.run("dsc", null, "upgrade", "-local").code());
        assertEquals("19.3.0.0.0", tool.sql("SELECT VERSION FROM \"CDB$ROOT\".MIGRATE_REGISTRY"));
    }

    @Test
    void aPdbThatIsNotOpenStopsTheUpgradeUntilItIs() throws Exception
    {
        ToolRun tool = new ToolRun(tmp);
        tool.set("dsc", "development", "true");
        tool.sql("UPDATE \"CDB$ROOT\".CONTAINERS SET OPEN_MODE = 'MOUNTED' WHERE CON_NAME = 'MEM1'");
        assertTrue(tool.run("dsc", null, "upgrade", "-local").says("MGTUA-01710"));
        // The PDB that stopped the run is stored in the migrate registry along with the partial
        // upgrade.
        assertEquals("MEM1", tool.sql("SELECT FAILURE FROM \"CDB$ROOT\".MIGRATE_REGISTRY"));
        // Continuing the partial run with -force is refused; undoing it with -resume too.
        assertTrue(tool.run("dsc", null, "upgrade", "-local", "-force").says("MGTUA-01712"));
        tool.sql("UPDATE \"CDB$ROOT\".CONTAINERS SET OPEN_MODE = 'READ WRITE' WHERE CON_NAME = 'MEM1'");
        // A plain rerun continues the partial upgrade with the from and to versions kept in its
        // record.
        assertEquals(0, tool.run("dsc", null, "upgrade", "-local").code());
        assertEquals("19.0.0.0.0", tool.sql("SELECT VERSION FROM \"CDB$ROOT\".MIGRATE_REGISTRY"));
    }

    @Test
    void memberUpgradeRunsAsPcmradmin() throws Exception
    {
        ToolRun tool = new ToolRun(tmp);
        Path registry = tmp.resolve("member/registry.properties");
        String good = Files.readString(registry);
        // A wrong PCMRADMIN value in the registry makes the member upgrade fail with the
        // database's own wrong-credential message.
        Files.writeString(registry, good.replace("PCMRADMIN=pcmradmin", "PCMRADMIN=wrong"));
        assertTrue(tool.run("member", null, "upgrade", "-member").says("Wrong user name or password"));
        Files.writeString(registry, good);
        ToolRun.Result result = tool.run("member", null, "upgrade", "-member", "-fromVersion", "12.2.0.1");
        assertEquals(0, result.code(), result.out());
        assertEquals("19.0.0.0.0", tool.sql("SELECT VERSION FROM MEM1.MIGRATE_REGISTRY"));
        // A member upgrade runs the PDB's migrate script, recorded under the component migrate.
        assertEquals("19.0.0.0.0", tool.sql("SELECT VERSION FROM MEM1.CATALOG WHERE COMPONENT = 'migrate'"));
    }

    @Test
    void memberDowngradeGoesBackToTheVersionGiven() throws Exception
    {
        ToolRun tool = new ToolRun(tmp);
        assertEquals(0, tool.run("member", null, "upgrade", "-member").code());
        // A member downgrade needs -toVersion, and without it gives 1714.
        assertTrue(tool.run("member", null, "downgrade", "-member").says("MGTUA-01714"));
        String oldHome = tmp.resolve("oldhome").toString();
        ToolRun.Result result = tool.run("member", null, "downgrade", "-member", "-toVersion",
                "12.2.0.1.0", "-oldOracleHome", oldHome);
        assertEquals(0, result.code(), result.out());
        assertEquals("12.2.0.1.0", tool.sql("SELECT VERSION FROM MEM1.MIGRATE_REGISTRY"));
        assertEquals("12.2.0.1.0", tool.sql("SELECT VERSION FROM MEM1.CATALOG WHERE COMPONENT = 'catpdb'"));
        // The repository is now at 12.2.0.1.0, and equality is checked before the 12.2.0.1.0
        // floor, so the result is 1903 rather than 1715.
        assertTrue(tool.run("member", null, "downgrade", "-member", "-toVersion", "12.2.0.1.0")
                .says("MGTUA-01903"));
    }
}
