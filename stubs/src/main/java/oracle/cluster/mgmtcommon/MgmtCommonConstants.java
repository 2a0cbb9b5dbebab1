// Stand-in for the clusterware library's repository script locations, each under an Oracle home.
package oracle.cluster.mgmtcommon;

public class MgmtCommonConstants
{
    public static final String MGMTDB_SQL_DIRECTORY_PATH = "/mgmtdb/sql";
    public static final String ROOT_DIRECTORY_PATH = MGMTDB_SQL_DIRECTORY_PATH + "/root";
    public static final String COMMON_DIRECTORY_PATH = MGMTDB_SQL_DIRECTORY_PATH + "/common";
    public static final String CATROOTUPGRADE_REGISTRY = MGMTDB_SQL_DIRECTORY_PATH + "/catrootupgreg.sql";
    public static final String CATSEEDROOT_FILE_LOCATION = MGMTDB_SQL_DIRECTORY_PATH + "/catseedroot.sql";
    public static final String CATSEEDPDB_FILE_LOCATION = MGMTDB_SQL_DIRECTORY_PATH + "/catseedpdb.sql";
    public static final String CATPDB_FILE_LOCATION = MGMTDB_SQL_DIRECTORY_PATH + "/catpdb.sql";
}
