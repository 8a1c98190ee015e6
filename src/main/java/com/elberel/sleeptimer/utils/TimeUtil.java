/*
 * Formats durations for display. remainingTime splits a minute count into days, hours and minutes,
 * and RemainingTime turns those parts into a comma-joined localized phrase, using singular or
 * plural string resources. timeNormalize zero-pads small values for clock-style output.
 */
package com.elberel.sleeptimer.utils;

import android.content.Context;
import android.text.TextUtils;

import com.elberel.sleeptimer.R;

import java.util.ArrayList;
import java.util.List;

public class TimeUtil {

    /**
     * Prefixes a zero to values below 10, e.g. 7 becomes "07" and 12 stays "12".
     */
    public static String timeNormalize(int time) {
        return (time < 10 ? "0" : "") + time;
    }

    public static String remainingTime(Context context, int minutes) {
        return remainingTime(minutes).getRemainingTime(context);
    }

    /**
     * Example: 1505 minutes gives h = 25 and m = 5, then d = 1 and h = 1.
     */
    public static RemainingTime remainingTime(int minutes) {
        int h = 0;
        int d = 0;
        if (minutes >= 60) {
            h = minutes / 60;
            minutes = minutes % 60;
        }
        if (h >= 24) {
            d = h / 24;
            h = h % 24;
        }
        return new RemainingTime(minutes, h, d);
    }

    public static class RemainingTime {
        int m;
        int h;
        int d;

        RemainingTime(int m, int h, int d) {
            this.m = m;
            this.h = h;
            this.d = d;
        }

        public String getRemainingTime(Context context) {
            List<String> strings = new ArrayList<>();
            if (d > 0) {
                strings.add(d == 1
                        ? context.getString(R.string.day)
                        : context.getString(R.string.days, d));
            }
            if (h > 0) {
                strings.add(h == 1
                        ? context.getString(R.string.hour)
                        : context.getString(R.string.hours, h));
            }
            // Minutes are always appended, even when zero, so 120 minutes gives the plural hours
            // phrase followed by the plural minutes phrase with 0.
            strings.add(m == 1
                    ? context.getString(R.string.minute)
                    : context.getString(R.string.minutes, m));

            return TextUtils.join(", ", strings);
        }
    }

}
