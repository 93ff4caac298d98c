package os.util;

import java.util.Calendar;

public class DateHelper
{
    /**
     * @return the current time
     */
    public static Calendar now()
    {
        // A new Calendar in the default time zone and locale.
        return Calendar.getInstance();
    }
}
