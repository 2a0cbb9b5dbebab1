// Stand-in for the clusterware library's repository exception: a message code of a facility, with
// its arguments, looked up in the facility's bundle in the locale asked for.
package oracle.cluster.mgmtcommon;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import oracle.ops.mgmt.nls.MessageBundleList.FacilityList;

public class MgmtDBException extends Exception
{
    /** The facility of the loaded module (MgmtDBModule.loadModule). */
    static FacilityList s_defaultFacility = FacilityList.Mgtua;

    private final String m_code;
    private final Object[] m_args;
    private final FacilityList m_facility;

    public MgmtDBException(String code)
    {
        this(code, new Object[0]);
    }

    public MgmtDBException(String code, String arg)
    {
        this(code, new Object[] {arg});
    }

    public MgmtDBException(String code, Object[] args)
    {
        this(code, args, s_defaultFacility);
    }

    public MgmtDBException(String code, FacilityList facility)
    {
        this(code, new Object[0], facility);
    }

    public MgmtDBException(String code, String arg, FacilityList facility)
    {
        this(code, new Object[] {arg}, facility);
    }

    private MgmtDBException(String code, Object[] args, FacilityList facility)
    {
        m_code = code;
        m_args = args;
        m_facility = facility;
    }

    public String getErrorCode()
    {
        return m_code;
    }

    @Override
    public String getMessage()
    {
        return getLocalizedMessage(Locale.ROOT);
    }

    @Override
    public String getLocalizedMessage()
    {
        return getLocalizedMessage(Locale.getDefault());
    }

    /** FACILITY-0NNNN: the text, its arguments filled in. */
    public String getLocalizedMessage(Locale locale)
    {
        String text = ResourceBundle.getBundle(m_facility.getBundleName(), locale)
                .getStringArray(m_code)[0];
        if (m_args.length > 0)
        {
            text = new MessageFormat(text, locale).format(m_args);
        }
        return String.format("%s-%05d: %s", m_facility.name().toUpperCase(Locale.ROOT),
                Integer.parseInt(m_code), text);
    }
}
