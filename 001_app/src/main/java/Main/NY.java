/*
 * Formats the time left until the end of the current year as a countdown such as "1D 1h 49m 54s ".
 * It labels units with Latin letters when the language is "en", in any letter case, and with
 * Cyrillic letters otherwise. Any unit that is zero is left out.
 */
package Main;

import java.util.Calendar;

public class NY {

    public static String forNY(String sp) {
        String D = "";
        String M = "";
        String GOD = "";
        String h = "";
        String m = "";
        String s = "";
        String nGOD;
        String nD;
        String nM;
        String nh;
        String nm;
        String ns;

        if (sp.equalsIgnoreCase("en")) {
            nGOD = "Y ";
            nD = "D ";
            nM = "M ";
            nh = "h ";
            nm = "m ";
            ns = "s ";
        } else {
            nGOD = "\u0413 ";
            nD = "\u0414 ";
            nM = "\u041c ";
            nh = "\u0447 ";
            nm = "\u043c ";
            ns = "\u0441";
        }

        Calendar c = Calendar.getInstance();
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);
        int day = c.get(Calendar.DAY_OF_MONTH);

        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);

        // Days count against a fixed 31 and months are zero-based, so 30 December 22:10:05 gives
        // month 12-11-1=0, day 1, hour 1, minute 49, second 54.
        day = 31 - day;
        month = 12 - month - 1;
        // The count runs to the end of this year, so no whole year is ever left.
        year = 0;
        hour = 23 - hour;
        minute = 59 - minute;
        second = 59 - second;


        // Because year is forced to 0, the year label never appears.
        if (year != 0) {
            GOD = String.valueOf(year) + nGOD;
        }
        if (month != 0) {
            M = String.valueOf(month) + nM;
        }
        if (day != 0) {
            D = String.valueOf(day) + nD;
        }
        if (hour != 0) {
            h = String.valueOf(hour) + nh;
        }
        if (minute != 0) {
            m = String.valueOf(minute) + nm;
        }
        if (second != 0) {
            s = String.valueOf(second) + ns;
        }

        sp = GOD + M + D + h + m + s;

        return sp;

    }
    
}
