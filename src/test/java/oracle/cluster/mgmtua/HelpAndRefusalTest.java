/*
 * Runs the tool through ToolRun to check the help output in three locales, and the exit code and
 * message ID of refused command lines.
 */
package oracle.cluster.mgmtua;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HelpAndRefusalTest
{
    @TempDir
    Path tmp;

    @Test
    void helpInTheUsersLanguage() throws Exception
    {
        ToolRun tool = new ToolRun(tmp);
        ToolRun.Result help = tool.run("dsc", null, "-h");
        assertEquals(0, help.code());
        assertTrue(help.says("Usage: mgmtua [<verb> <options>]"), help.out());
        // The help text must follow the locale given to runIn, here Korean, and Traditional
        // Chinese below.
        ToolRun.Result upgrade = tool.runIn("dsc", "ko_KR", null, "upgrade", "-h");
        assertEquals(0, upgrade.code());
        assertTrue(upgrade.says("사용법: mgmtua upgrade <options>"), upgrade.out());
        ToolRun.Result downgrade = tool.runIn("dsc", "zh_TW", null, "downgrade", "-h");
        assertEquals(0, downgrade.code());
        assertTrue(downgrade.says("用法: mgmtua downgrade <options>"), downgrade.out());
    }

    @Test
    void refusals() throws Exception
    {
        ToolRun tool = new ToolRun(tmp);
        // Each row gives the cluster directory, the expected message ID, then the arguments, and
        // every row must exit with code 1. The first four fail in parsing; the last two reach
        // Mgmtua with a form that does not suit that cluster.
        String[][] cases = {
            {"dsc", "MGTUA-01703", "upgrade", "-bogus"},
            {"dsc", "MGTUA-01703", "upgrade", "-local", "-member"},
            {"dsc", "MGTUA-01703", "upgrade", "-local", "-force", "-resume"},
            {"dsc", "MGTUA-01703", "downgrade", "-local", "-fromVersion", "19"},
            {"dsc", "MGTUA-01718", "upgrade", "-member"},
            {"member", "MGTUA-01717", "upgrade", "-local"},
        };
        for (String[] c : cases)
        {
            // The first two entries are test data, not arguments.
            String[] args = Arrays.copyOfRange(c, 2, c.length);
            ToolRun.Result result = tool.run(c[0], null, args);
            assertEquals(1, result.code(), String.join(" ", args));
            assertTrue(result.says(c[1]), String.join(" ", args) + ": " + result.out());
        }
        // Refusals are shown in the user's language.
        assertTrue(tool.runIn("member", "ko_KR", null, "upgrade", "-local")
                .says("서버 클러스터에 대한 GIMR 작업이"));
    }
}
