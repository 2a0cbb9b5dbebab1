// Stand-in for the clusterware library's JDBC access to the management repository, over the H2
// database that cluster.properties names (jdbc.url, jdbc.user, jdbc.password). Each container
// (CDB$ROOT, PDB$SEED, one PDB a cluster) is a schema; "CDB$ROOT".CONTAINERS lists them with their
// open modes, restricted sessions and the clusters the PDBs serve. A MIGRATE_REGISTRY table holds a
// container's migrate record: in CDB$ROOT the container registry, in a PDB that PDB's own. A record
// keeps its from/to versions, operation and status bits until the operation completes.
package oracle.cluster.mgmtcommon;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.cluster.common.ClusterClassification;
import oracle.cluster.mgmtua.MgmtuaConstants.MigrateStatus;
import oracle.ops.mgmt.nls.MessageBundleList.FacilityList;
import oracle.ops.mgmt.trace.Trace;

public class Mgmtjdbc
{
    private static final String ROOT = "CDB$ROOT";
    private static final String CONTAINERS = "\"CDB$ROOT\".CONTAINERS";
    private static final String CDB_REGISTRY = "\"CDB$ROOT\".MIGRATE_REGISTRY";
    /** H2 error codes of objects that already exist or are already gone. */
    private static final Set<Integer> SUPPRESSED = Set.of(42101, 42102, 42104, 42111, 42112, 42121,
            42122, 90045, 90057);

    private Connection m_conn;
    private String m_restricted;
    private boolean m_suppressErrors;

    private static MgmtDBException error(Exception e)
    {
        return new MgmtDBException("1005", e.getLocalizedMessage(), FacilityList.Mgtca);
    }

    private static String quote(String identifier)
    {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /** Runs one statement; a query's rows come back as column label (lower case) to value. */
    private List<Map<String, String>> run(String sql, Object... args) throws MgmtDBException
    {
        try (PreparedStatement ps = m_conn.prepareStatement(sql))
        {
            for (int i = 0; i < args.length; i++)
            {
                ps.setObject(i + 1, args[i]);
            }
            List<Map<String, String>> rows = new ArrayList<>();
            if (ps.execute())
            {
                ResultSet rs = ps.getResultSet();
                while (rs.next())
                {
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
                    {
                        row.put(rs.getMetaData().getColumnLabel(c).toLowerCase(), rs.getString(c));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
        catch (SQLException e)
        {
            throw error(e);
        }
    }

    private List<String> column(String sql, Object... args) throws MgmtDBException
    {
        List<String> values = new ArrayList<>();
        for (Map<String, String> row : run(sql, args))
        {
            values.add(row.values().iterator().next());
        }
        return values;
    }

    private Connection open(String user, String password) throws MgmtDBException
    {
        try
        {
            m_conn = DriverManager.getConnection(MgmtUtil.getProperty("jdbc.url"), user, password);
            return m_conn;
        }
        catch (SQLException e)
        {
            throw error(e);
        }
    }

    public Connection connect() throws MgmtDBException
    {
        return open(MgmtUtil.getProperty("jdbc.user"), MgmtUtil.getProperty("jdbc.password"));
    }

    /** Connects as the user into the PDB of the client cluster. */
    public Connection connect(MgmtServerCluster server, MgmtClientCluster client, MgmtUser user,
            String password) throws MgmtDBException
    {
        open(user.getUserName(), password);
        alterContainer(getPDBNameForCluster(client.getName()));
        return m_conn;
    }

    /** The stand-in repository takes the same connection from any home. */
    public Connection connectusingHome(String oracleHome) throws MgmtDBException
    {
        return connect();
    }

    public static void closeConnection(Connection conn)
    {
        try
        {
            if (conn != null)
            {
                conn.close();
            }
        }
        catch (SQLException e)
        {
            Trace.out(15, "Closing the repository connection failed: " + e.getMessage());
        }
    }

    public void alterContainer(String container) throws MgmtDBException
    {
        run("SET SCHEMA " + quote(container));
    }

    public List<String> getPdbNames() throws MgmtDBException
    {
        return column("SELECT CON_NAME FROM " + CONTAINERS + " WHERE CON_NAME <> ? ORDER BY CON_NAME",
                ROOT);
    }

    /** The PDBs other than the seed that are not open read write, or null. */
    public String getPDBsNotOpen() throws MgmtDBException
    {
        List<String> names = column("SELECT CON_NAME FROM " + CONTAINERS
                + " WHERE CON_NAME NOT IN (?, ?) AND OPEN_MODE <> ? ORDER BY CON_NAME",
                ROOT, "PDB$SEED", "READ WRITE");
        return names.isEmpty() ? null : String.join(", ", names);
    }

    public String getPDBNameForCluster(String clusterName) throws MgmtDBException
    {
        List<String> names = column("SELECT CON_NAME FROM " + CONTAINERS + " WHERE CLUSTER_NAME = ?",
                clusterName);
        return names.isEmpty() ? null : names.get(0);
    }

    public String getGIMRSize() throws MgmtDBException
    {
        return column("SELECT CAST(SETTING_VALUE AS BIGINT) / 1048576.0 FROM INFORMATION_SCHEMA.SETTINGS"
                + " WHERE SETTING_NAME = ?", "info.FILE_SIZE").get(0);
    }

    public void enableRestrictedSession(String container) throws MgmtDBException
    {
        run("UPDATE " + CONTAINERS + " SET RESTRICTED = TRUE WHERE CON_NAME = ?", container);
        m_restricted = container;
    }

    public void disableRestrictedSession() throws MgmtDBException
    {
        run("UPDATE " + CONTAINERS + " SET RESTRICTED = FALSE WHERE CON_NAME = ?", m_restricted);
    }

    public void turnOnSupressErrors()
    {
        m_suppressErrors = true;
    }

    private boolean registryExists(String schema) throws MgmtDBException
    {
        return !column("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = "
                + "COALESCE(?, CURRENT_SCHEMA) AND TABLE_NAME = ?", schema, "MIGRATE_REGISTRY").isEmpty();
    }

    private Map<String, String> versionInfo(String registry) throws MgmtDBException
    {
        return run("SELECT VERSION, FROM_VERSION, TO_VERSION, OPERATION FROM " + registry).get(0);
    }

    public boolean cdbRegistryExists() throws MgmtDBException
    {
        return registryExists(ROOT);
    }

    public void initCDBRegistry(String version) throws MgmtDBException
    {
        run("INSERT INTO " + CDB_REGISTRY + "(VERSION) VALUES (?)", version);
    }

    public Map<String, String> getCDBVersionInfo() throws MgmtDBException
    {
        return versionInfo(CDB_REGISTRY);
    }

    public boolean isStatusBitOn(MigrateStatus bit) throws MgmtDBException
    {
        return !column("SELECT STATUS FROM " + CDB_REGISTRY + " WHERE BITAND(STATUS, CAST(? AS INT)) <> 0",
                bit.value()).isEmpty();
    }

    public void updateCDBMigrateRecord(int bits) throws MgmtDBException
    {
        run("UPDATE " + CDB_REGISTRY + " SET STATUS = BITOR(STATUS, CAST(? AS INT))", bits);
    }

    public void updateCDBMigrateRecord(MigrateStatus bit) throws MgmtDBException
    {
        updateCDBMigrateRecord(bit.value());
    }

    public void updateCDBMigrateRecord(String toVersion, String fromVersion, String operation)
            throws MgmtDBException
    {
        run("UPDATE " + CDB_REGISTRY + " SET TO_VERSION = ?, FROM_VERSION = ?, OPERATION = ?",
                toVersion, fromVersion, operation);
    }

    /** Records what failed: PDBs not open, a script, or the PDBs a script failed in. */
    public void updateCDBMigrateRecord(String failure) throws MgmtDBException
    {
        run("UPDATE " + CDB_REGISTRY + " SET FAILURE = ?", failure);
    }

    /** Completes the container operation once phase 2 has succeeded. */
    public void updateCDBMigrateRecord() throws MgmtDBException
    {
        run("UPDATE " + CDB_REGISTRY + " SET VERSION = TO_VERSION, OPERATION = NULL, STATUS = 0,"
                + " FAILURE = NULL WHERE BITAND(STATUS, CAST(? AS INT)) <> 0", MigrateStatus.PHASE_2_SUCCEEDED.value());
    }

    public boolean migrateRegistryExists() throws MgmtDBException
    {
        return registryExists(null);
    }

    public void initMigration(String version) throws MgmtDBException
    {
        run("CREATE TABLE MIGRATE_REGISTRY(VERSION VARCHAR(20), FROM_VERSION VARCHAR(20),"
                + " TO_VERSION VARCHAR(20), OPERATION VARCHAR(10), STATUS INT DEFAULT 0 NOT NULL,"
                + " FAILURE VARCHAR(4000))");
        run("INSERT INTO MIGRATE_REGISTRY(VERSION) VALUES (?)", version);
    }

    public Map<String, String> getVersionInfo(String pdbName) throws MgmtDBException
    {
        return versionInfo(quote(pdbName) + ".MIGRATE_REGISTRY");
    }

    public void initMigrateRecord(String toVersion, String fromVersion, String operation)
            throws MgmtDBException
    {
        run("UPDATE MIGRATE_REGISTRY SET TO_VERSION = ?, FROM_VERSION = ?, OPERATION = ?",
                toVersion, fromVersion, operation);
    }

    public void updateClusterVersion(String pdbName, String version) throws MgmtDBException
    {
        run("UPDATE " + quote(pdbName) + ".MIGRATE_REGISTRY SET VERSION = ?", version);
    }

    /** Completes the PDB's operation. */
    public void updateMigrateRecord() throws MgmtDBException
    {
        run("UPDATE MIGRATE_REGISTRY SET OPERATION = NULL, STATUS = 0, FAILURE = NULL");
    }

    public void markClusterDeployed(String clusterGUID) throws MgmtDBException
    {
        run("MERGE INTO CLUSTERS(GUID, DEPLOYED) KEY(GUID) VALUES (?, TRUE)", clusterGUID);
    }

    public void setClusterClassProp(String clusterGUID, ClusterClassification classification)
            throws MgmtDBException
    {
        run("MERGE INTO CLUSTERS(GUID, CLASSIFICATION) KEY(GUID) VALUES (?, ?)", clusterGUID,
                classification.name());
    }

    public boolean cluRepPropsViewExists() throws MgmtDBException
    {
        return !column("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA = "
                + "CURRENT_SCHEMA AND TABLE_NAME = ?", "CLU_REP_PROPS").isEmpty();
    }

    public void runSql(Connection conn, File script, String sqlDir, String[] args)
            throws MgmtDBException
    {
        runSql(conn, script, sqlDir, args, m_suppressErrors, null);
    }

    public void runSql(Connection conn, File script, String sqlDir, String[] args, String oracleHome)
            throws MgmtDBException
    {
        runSql(conn, script, sqlDir, args, m_suppressErrors, oracleHome);
    }

    /**
     * Runs a script's statements, each ending with ';' at the end of a line. With suppressErrors,
     * errors of objects that already exist or are already gone are traced and passed over. The
     * stand-in's scripts name no other scripts and take no arguments, so sqlDir, args and
     * oracleHome are not needed.
     */
    public void runSql(Connection conn, File script, String sqlDir, String[] args,
            boolean suppressErrors, String oracleHome) throws MgmtDBException
    {
        Trace.out(8, "Running " + script);
        StringBuilder sql = new StringBuilder();
        try (Statement stmt = conn.createStatement())
        {
            for (String line : Files.readAllLines(script.toPath()))
            {
                if (line.trim().startsWith("--"))
                {
                    continue;
                }
                sql.append(line).append('\n');
                if (line.trim().endsWith(";"))
                {
                    String statement = sql.toString().trim();
                    sql.setLength(0);
                    try
                    {
                        stmt.execute(statement.substring(0, statement.length() - 1));
                    }
                    catch (SQLException e)
                    {
                        if (!suppressErrors || !SUPPRESSED.contains(e.getErrorCode()))
                        {
                            throw e;
                        }
                        Trace.out(8, "Suppressed: " + e.getMessage());
                    }
                }
            }
        }
        catch (IOException | SQLException e)
        {
            throw error(e);
        }
    }
}
