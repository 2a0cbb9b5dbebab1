/*
 * Holds the paths, enums and bit values shared by the parser, the version rules and the phases;
 * the enums only return the values they were built with.
 */
package oracle.cluster.mgmtua;

import java.io.File;

/**
 * Constants shared by the migration phases, the parser and the version rules.
 */
public class MgmtuaConstants
{
    /** Default RMAN backup location, appended to the Oracle base. */
    public static final String RMAN_DEFAULT_LOCATION = File.separator + "mgmtdbbackup";

    /** Restore script that the database upgrade writes into the backup location. */
    public static final String RESTORE_SCRIPT_NAME = File.separator + "mgmtdb_restore.sh";

    public enum ClusterType
    {
        DSC_CLUSTER, MEMBER_CLUSTER
    }

    /**
     * Migration status bits. They grow in phase order, so a status that holds a later bit compares
     * greater than any earlier one.
     */
    public enum MigrateStatus
    {
        /**
         * Each bit exceeds the sum of all lower ones. So PHASE_1_SUCCEEDED (4) is greater than
         * PREUPGRADE_CHECKS_SUCCEEDED plus PREUPGRADE_FIXUPS_SUCCEEDED (1 + 2 = 3). The last bit,
         * PHASE_3_SUCCEEDED, is 1 << 11 = 2048, and INITIAL_STATE sets no bit.
         */
        INITIAL_STATE(0),
        PREUPGRADE_CHECKS_SUCCEEDED(1),
        PREUPGRADE_FIXUPS_SUCCEEDED(1 << 1),
        PHASE_1_SUCCEEDED(1 << 2),
        PHASE_1_COMPLETED(1 << 3),
        ALL_PDBS_OPEN_STATE(1 << 4),
        CHAINEDSCRIPT_SUCCEEDED(1 << 5),
        CATSEEDROOT_SUCCEEDED(1 << 6),
        CATSEEDPDB_SUCCEEDED(1 << 7),
        PHASE_2_SUCCEEDED(1 << 8),
        PHASE_2_COMPLETED(1 << 9),
        PHASE_3_ATTEMPTED(1 << 10),
        PHASE_3_SUCCEEDED(1 << 11);

        private final int m_value;

        MigrateStatus(int value)
        {
            m_value = value;
        }

        public int value()
        {
            return m_value;
        }
    }

    public enum Operations
    {
        /**
         * The codes also build script names, as in root_upgrade_12_19.sql, and are matched against
         * the operation stored for a partial run.
         */
        UPGRADE_OPERATION("upgrade"), DOWNGRADE_OPERATION("downgrade");

        private final String m_code;

        Operations(String code)
        {
            m_code = code;
        }

        /** The code that the migrate records keep for the operation. */
        public String getCode()
        {
            return m_code;
        }
    }

    /** The options of messages 1712 (-force) and 1713 (-resume). */
    public enum Option
    {
        FORCE, RESUME
    }
}
