/*
 * Builds a test cluster by copying the crshome, oldhome, dsc and member trees from stubs/ into a
 * given directory and seeding an H2 database at dsc/mgmtdb, then starts target/mgmtua.jar as a
 * separate JVM with MGMTUA_CLUSTER naming one copied cluster directory. Paths are relative, so
 * tests must run from the project root after the jar is built. set and sql change a cluster's
 * properties or its database between runs.
 */
package oracle.cluster.mgmtua;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.h2.tools.RunScript;

/**
 * A freshly seeded stand-in cluster (dsc, member, crshome, oldhome copied from stubs/), and mgmtua
 * started against it as the README starts it.
 */
class ToolRun
{
    /**
     * code is the process exit status and out its standard output only, since standard error is
     * discarded.
     */
    record Result(int code, String out)
    {
        boolean says(String message)
        {
            // A plain case-sensitive substring test.
            return out.contains(message);
        }
    }

    final Path dir;

    ToolRun(Path dir) throws Exception
    {
        this.dir = dir;
        for (String part : List.of("crshome", "oldhome", "dsc", "member"))
        {
            // Files.walk lists a directory before its contents, so each directory exists before
            // files are copied into it; with no REPLACE_EXISTING, a target that already exists
            // makes the copy throw.
            try (Stream<Path> files = Files.walk(Paths.get("stubs", part)))
            {
                for (Path file : (Iterable<Path>) files::iterator)
                {
                    // Relativizing against stubs keeps the part name, so stubs/dsc/x lands at
                    // dir/dsc/x.
                    Files.copy(file, dir.resolve(Paths.get("stubs").relativize(file)),
                            StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        // H2 creates the database file if it is absent and runs seed.sql into it, with the user
        // and password that sql() also uses.
        RunScript.main("-url", "jdbc:h2:file:" + dir.resolve("dsc/mgmtdb"), "-user", "SYS",
                "-password", "mgmtdb", "-script", "stubs/seed.sql");
    }

    /** Sets a fact of a cluster's cluster.properties. */
    void set(String cluster, String key, String value) throws Exception
    {
        // Properties.load keeps the last value of a repeated key, so the appended line overrides
        // an earlier one; the leading newline keeps it on its own line.
        Files.writeString(dir.resolve(cluster).resolve("cluster.properties"),
                "\n" + key + "=" + value + "\n", StandardOpenOption.APPEND);
    }

    Result run(String cluster, String input, String... args) throws Exception
    {
        return runIn(cluster, null, input, args);
    }

    /** Runs mgmtua in a cluster's directory, with a language (or the default) and standard input. */
    Result runIn(String cluster, String language, String input, String... args) throws Exception
    {
        List<String> command = new ArrayList<>(List.of("java", "-Dfile.encoding=UTF-8"));
        if (language != null)
        {
            // "fr_CA" gives language fr and country CA; "fr" gives an empty country.
            command.add("-Duser.language=" + language.split("_")[0]);
            command.add("-Duser.country=" + (language.contains("_") ? language.split("_")[1] : ""));
        }
        command.addAll(List.of("-jar", "target/mgmtua.jar"));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().put("MGMTUA_CLUSTER", dir.resolve(cluster).toString());
        // With standard error discarded, the tool cannot block on a full, unread error pipe.
        Process process = builder.redirectError(ProcessBuilder.Redirect.DISCARD).start();
        process.getOutputStream().write((input == null ? "" : input + "\n").getBytes());
        // Closing the stream gives the tool end of input, so it never waits for more.
        process.getOutputStream().close();
        // All output is read before waitFor, so the tool never stalls on a full output pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), out);
    }

    /** Runs a statement on the repository; a query gives its first value. */
    String sql(String statement) throws Exception
    {
        try (Connection conn = DriverManager.getConnection("jdbc:h2:file:" + dir.resolve("dsc/mgmtdb"),
                "SYS", "mgmtdb"); Statement stmt = conn.createStatement())
        {
            // execute is false for an update or DDL statement, which gives null.
            if (!stmt.execute(statement))
            {
                return null;
            }
            ResultSet rs = stmt.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
