/*
 * Turns a "yyyy/MM/dd HH:mm:ss" timestamp into a short relative-time label built from string
 * resources. The input and the current time are each formatted and parsed with that same pattern,
 * so both carry whole seconds in the default time zone. Their absolute difference is split into
 * days, hours, minutes and seconds, and one of these is chosen for the label. "SEM" yields an
 * empty string, and input that does not parse yields agora.
 */
package app.norvinia.mobile;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RelativeTime {
    /**
     * timeString must be non-null, since equalsIgnoreCase is called on it before any parsing.
     */
    public static String obterTempoRelativo(String timeString, Context context) {
        // A timeString that does not parse returns agora.
        long milliSeconds = 0;
        String agora = context.getString(R.string.agora);
        String ha = context.getString(R.string.ha) + " ";
        String mins = " " + context.getString(R.string.min);
        String dia = " " + context.getString(R.string.dia);
        String dias = " " + context.getString(R.string.dias);
        String hora = " " + context.getString(R.string.hora);
        String horas = " " + context.getString(R.string.horas);
        String mes = " " + context.getString(R.string.mes);
        String meses = " " + context.getString(R.string.meses);
        String mais1ano = context.getString(R.string.mais_1_ano);
        String mais2ano = context.getString(R.string.mais_2_ano);
        String mais3ano = context.getString(R.string.mais_3_ano);

        String dateString;

        // The match ignores case, so "sem" or "Sem" also return "".
        if (timeString.equalsIgnoreCase("SEM"))
            return "";

        String dateString2 = "";
        // SimpleDateFormat is lenient by default, so out-of-range fields such as month 13 roll
        // over into the next year instead of failing.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        try {
            Date date = formatter.parse(timeString);
            milliSeconds = date.getTime();
            System.out.println("Date in milli :: " + milliSeconds);
        } catch (ParseException e) {
            e.printStackTrace();
            return agora;
        }


        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        // Now is passed through the same pattern as the input; this drops milliseconds, so both
        // sides are compared at second precision.
        dateString = sdf.format(new Date());

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milliSeconds);
        dateString2 = sdf.format(c.getTime());

        Date d1 = null;
        Date d2 = null;

        try {
            d1 = sdf.parse(dateString);
            d2 = sdf.parse(dateString2);

            //in milliseconds
            long diff = d1.getTime() - d2.getTime();

            // Because of abs, a future timestamp reads like a past one: an input 3 hours ahead
            // also gives the 3-hour label.
            diff = Math.abs(diff);

            // Integer division splits the gap: 90,061,000 ms gives 1 day, 1 hour, 1 minute and 1
            // second, so the days branch answers.
            long diffDays = diff / (24 * 60 * 60 * 1000);
            long diffHours = diff / (60 * 60 * 1000) % 24;
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffSeconds = diff / 1000 % 60;

            // Under one day, only the largest non-zero unit is shown, so 2 h 40 min reads as 2
            // hours.
            if (diffDays == 0) {

                if (diffHours == 0) {
                    if (diffMinutes == 0) {
                        if (diffSeconds < 0) {
                            return "0 s";
                        } else {
                            // Any gap under one full minute ends here.
                            return agora;
                        }
                    } else {
                        return ha + String.valueOf(diffMinutes) + mins;
                    }
                } else {
                    if (diffHours == 1)
                        return ha + String.valueOf(diffHours) + hora;
                    else
                        return ha + String.valueOf(diffHours) + horas;
                }
            } else {


                // Gaps of 1 to 29 days are counted exactly, and the singular dia label is used
                // only for 1.
                if (diffDays <= 29) {

                    if (diffDays == 1)
                        return ha + "1" + dia;
                    else
                        return ha + String.valueOf(diffDays) + dias;
                } else if (diffDays > 29 && diffDays <= 58) {
                    // Months are 29-day blocks: days 30 to 58 give 1, days 59 to 87 give 2, so 100
                    // days falls in 88 to 116 and gives 3; days 349 to 360 give 12.
                    return ha + "1" + mes;
                } else if (diffDays > 58 && diffDays <= 87) {
                    return ha + "2" + meses;
                } else if (diffDays > 87 && diffDays <= 116) {
                    return ha + "3" + meses;
                } else if (diffDays > 116 && diffDays <= 145) {
                    return ha + "4" + meses;
                } else if (diffDays > 145 && diffDays <= 174) {
                    return ha + "5" + meses;
                } else if (diffDays > 174 && diffDays <= 203) {
                    return ha + "6" + meses;
                } else if (diffDays > 203 && diffDays <= 232) {
                    return ha + "7" + meses;
                } else if (diffDays > 232 && diffDays <= 261) {
                    return ha + "8" + meses;
                } else if (diffDays > 261 && diffDays <= 290) {
                    return ha + "9" + meses;
                } else if (diffDays > 290 && diffDays <= 319) {
                    return ha + "10" + meses;
                } else if (diffDays > 319 && diffDays <= 348) {
                    return ha + "11" + meses;
                } else if (diffDays > 348 && diffDays <= 360) {
                    return ha + "12" + meses;
                } else if (diffDays > 360 && diffDays <= 720) {
                    // Years are 360-day spans; every gap over 1080 days is mais3ano.
                    return mais1ano;
                } else if (diffDays > 720 && diffDays <= 1080) {
                    return mais2ano;
                } else if (diffDays > 1080) {
                    return mais3ano;
                }


            }

        } catch (
                ParseException e) {
            e.printStackTrace();
        }

        // Every non-negative day count returns inside the branches above, so this line is reached
        // only after a ParseException in the second try.
        return agora;
    }
}
