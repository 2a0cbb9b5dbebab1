/*
 * Runs the packaged tool's preupgradecheck through ToolRun against a freshly copied cluster, and
 * judges each run only by its exit code and by substrings of its standard output.
 */
package oracle.cluster.mgmtua;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpaceCheckTest
{
    /**
     * JUnit gives each test method its own empty directory here, so each new ToolRun can copy the
     * fixtures without meeting an earlier copy.
     */
    @TempDir
    Path tmp;

    @Test
    void enoughSpaceForTheBackup() throws Exception
    {
        ToolRun tool = new ToolRun(tmp);
        // Null input still closes standard input at once; the backup location is the temporary
        // directory itself, which exists.
        ToolRun.Result result = tool.run("dsc", null, "preupgradecheck", "-oracleHome",
                tmp.resolve("oldhome").toString(), "-node", "node2", "-backupLocation", tmp.toString());
        // The output is passed as the failure message, so a failing run shows what the tool
        // printed.
        assertEquals(0, result.code(), result.out());
        assertTrue(result.says("MGTUA-01722") && result.says("available space in file " + tmp), result.out());
    }

    @Test
    void errors() throws Exception
    {
        ToolRun tool = new ToolRun(tmp);
        String oldHome = tmp.resolve("oldhome").toString();
        // These checks look only at the output, never the exit code; node9 differs from the node1
        // and node2 of the other runs.
        assertTrue(tool.run("dsc", null, "preupgradecheck", "-oracleHome", oldHome, "-node", "node9",
                "-backupLocation", tmp.toString()).says("MGTUA-01720"));
        // The none directory is never created, and the output must name its full path.
        assertTrue(tool.run("dsc", null, "preupgradecheck", "-oracleHome", oldHome, "-node", "node1",
                "-backupLocation", tmp.resolve("none").toString()).says("location " + tmp.resolve("none")));
        assertTrue(tool.run("dsc", null, "preupgradecheck", "-oracleHome", oldHome, "-node", "node1")
                .says("MGTUA-01703"));
        // The same arguments as the first check, run in the member cluster's directory instead of
        // dsc.
        assertTrue(tool.run("member", null, "preupgradecheck", "-oracleHome", oldHome, "-node", "node1",
                "-backupLocation", tmp.toString()).says("MGTUA-01717"));
    }
}
