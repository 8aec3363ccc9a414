/*
 * Converts between date strings and Date objects using four fixed English-locale patterns:
 * SQL-style timestamps, a display form for posts, and ISO 8601 timestamps with or without
 * milliseconds. sqlToPost chains SQL parsing into POST formatting, and each other method uses one
 * pattern. The four formatters are static and shared by every caller. A parse failure has its
 * stack trace printed and is not rethrown.
 */
package com.mobile.mother.parser;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateParser {

    private static final DateFormat SQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    /**
     * Formatted output ends with a space after the AM/PM marker, because the pattern has a literal
     * trailing space.
     */
    private static final DateFormat POST = new SimpleDateFormat("dd MMM yyyy',' h:mm a ", Locale.ENGLISH);
    private static final DateFormat FBDATE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ENGLISH);
    /**
     * Same as FBDATE but requires milliseconds, e.g. "2015-03-07T14:05:00.123+07:00". XXX parses
     * ISO 8601 offsets such as +07:00.
     */
    private static final DateFormat SPDATE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH);

    /**
     * If str does not match SQL, the input is returned unchanged rather than null.
     */
    public static String sqlToPost(String str) {
        String formatDate = str;

        try {
            final Date date = SQL.parse(str);
            formatDate = POST.format(date);
        } catch(ParseException e) {
            e.printStackTrace();
        }

        return formatDate;
    }

    public static String currentSQL() {
        return SQL.format(new Date());
    }

    public static String DateToSQL(Date date) {
        return SQL.format(date);
    }

    public static String currentPost() {
        return POST.format(new Date());
    }

    /**
     * Returns null when str does not parse with FBDATE, which expects seconds followed directly by
     * an offset, so a value carrying milliseconds fails here and needs specialOfferToDate.
     */
    public static Date jsonToDate(String str) {
        Date date = null;

        try {
            date = FBDATE.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    public static Date specialOfferToDate(String str) {
        Date date = null;

        try {
            date = SPDATE.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }
}
