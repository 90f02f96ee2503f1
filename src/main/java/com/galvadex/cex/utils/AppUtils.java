/*
 * Static helpers for an Android app: adding and finding events through the calendar content
 * provider, naming the screen-density bucket, reformatting and comparing date strings, splitting
 * query strings into maps or name-value lists, and keeping text in the app's files dir in encoded,
 * encrypted form. writeEncodedFile and readEncodedFile both go through the single static cipher,
 * one turning text into a hex file and the other reversing each step. The share helpers build a
 * plain-text send intent, list every app that accepts it in a bottom sheet, and on a pick start
 * that app and insert a share row through LogDao.
 */
package com.galvadex.cex.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.support.v7.widget.ShareActionProvider;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.galvadex.cityexplorer.Activity_Base;
import com.galvadex.cityexplorer.R;
import com.galvadex.cex.database.LogDao;
import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.model.ItemInfo;
import com.cocosw.bottomsheet.BottomSheet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AppUtils
{
    /**
     * One RequestHelper instance shared by writeEncodedFile and readEncodedFile, so every encrypt
     * and decrypt call in this class uses the same object.
     */
    static RequestHelper cipher = new RequestHelper();

    /**
     * Inserts an event on calendar id 1 in the device's default time zone, with calStartTime and
     * calEndTime stored as DTSTART and DTEND in the provider's epoch milliseconds, then adds a
     * reminder row and an attendee row when the flags ask. Returns the new event id, or -1 when
     * any step throws, for example a SecurityException without calendar permission or a null URI
     * from insert; an event already inserted stays when a later reminder or attendee insert fails.
     */
    public static long addCalendarEvent(Activity context, String eventTitle, String eventDescription, String eventLocation, int eventStatus, long calStartTime, long calEndTime, boolean hasReminder, boolean hasInvite)
    {
        long eventID;
        try
        {

            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, 1);
            values.put(CalendarContract.Events.TITLE, eventTitle);
            values.put(CalendarContract.Events.DESCRIPTION, eventDescription);
            values.put(CalendarContract.Events.EVENT_LOCATION, eventLocation);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

            values.put(CalendarContract.Events.DTSTART, calStartTime);
            values.put(CalendarContract.Events.DTEND, calEndTime);
            values.put(CalendarContract.Events.STATUS, eventStatus); // 0 for tentative, 1 for confirmed, 2 for canceled
            values.put(CalendarContract.Events.HAS_ALARM, 1);

            Uri uri = context.getApplicationContext().getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), values);
            // The provider answers with the new row's URI ending in its id; that id links the
            // reminder and attendee rows to this event.
            eventID = Long.parseLong(uri.getLastPathSegment());

            if (hasReminder)
            {
                ContentValues reminders = new ContentValues();

                reminders.put(CalendarContract.Reminders.EVENT_ID, eventID);
                // The alert fires 60 minutes before DTSTART.
                reminders.put(CalendarContract.Reminders.MINUTES, 60);
                reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);

                context.getApplicationContext().getContentResolver().insert(Uri.parse("content://com.android.calendar/reminders"), reminders);
            }

            if (hasInvite)
            {
                ContentValues attendees = new ContentValues();

                attendees.put(CalendarContract.Attendees.EVENT_ID, eventID);
                attendees.put(CalendarContract.Attendees.ATTENDEE_NAME, "xxxxx"); // Attendee Name
                attendees.put(CalendarContract.Attendees.ATTENDEE_EMAIL, "yyyy@gmail.com"); // Attendee E-mail
                attendees.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_NONE);
                attendees.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_NONE);
                attendees.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_NONE);

                context.getApplicationContext().getContentResolver().insert(Uri.parse("content://com.android.calendar/attendees"), attendees);
            }
        } catch (Exception ex)
        {
            eventID = -1;
        }

        return eventID;
    }

    /**
     * Picks the bucket by lower bounds, checked from the highest down so each density lands in the
     * first bucket it reaches: 2.625 gives "xhdpi", 1.33 gives "hdpi" and 0.75 gives "ldpi".
     */
    public static String getDensityBucket(Context context)
    {


        double density = getDensity(context);
        if (density >= 4.0)
        {
            return "xxxhdpi";
        }
        else if (density >= 3.0)
        {
            return "xxhdpi";
        }
        else if (density >= 2.0)
        {
            return "xhdpi";
        }
        else if (density >= 1.5)
        {
            return "hdpi";
        }
        else if (density >= 1.0)
        {
            return "mdpi";
        }
        else
        {
            return "ldpi";
        }
    }

    /**
     * Raw AsyncTask that saves a bitmap off the main thread; execute it with the target File first
     * and the Bitmap second, because doInBackground casts params by position and any other order
     * throws ClassCastException.
     */
    public static class BitmapSaveTask extends AsyncTask
    {
        @Override
        protected Void doInBackground(Object... params)
        {
            ImageUtils.saveBitmapAsPng((File) params[0], (Bitmap) params[1]);
            return null;
        }
    }


    /**
     * Parses date with the format pattern and writes it back with the serverFormat pattern, both
     * in the default locale. "00000000" and the empty string come back unchanged, text that does
     * not parse comes back as given after the stack trace is printed, and a null date throws
     * NullPointerException at the equals check.
     */
    public static String formatDate(String format, String date, String serverFormat)
    {
        SimpleDateFormat parser = new SimpleDateFormat(format), formatter = new SimpleDateFormat(serverFormat);

        if (date.equals("00000000") || date.equals(""))
        { // In case of no date
            return date;
        }

        try
        {
            Date parsedDate = parser.parse(date);

            date = formatter.format(parsedDate);

        } catch (ParseException e)
        {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * subject becomes the message body (EXTRA_TEXT), while EXTRA_SUBJECT is always the fixed text
     * "Sharing URL".
     */
    public static Intent createShareIntent(String subject)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
        shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
        return shareIntent;
    }

    /**
     * separator is a regular expression for String.split, so characters such as "|" or "." must be
     * escaped. A piece without a value after "=" is logged and skipped, a later duplicate key
     * overwrites an earlier one, and "a=1=2" keeps "1". For example, "a=1&b=2&c" with "&" gives
     * {a=1, b=2}.
     */
    public static Map<String, String> parseQuery(String query, String separator)
    {
        Map<String, String> map = new HashMap<>();

        for (String param : query.split(separator))
        {
            try
            {
                // split("=") drops trailing empty strings, so both "c" and "c=" leave a single
                // element and reading [1] throws into the catch; "=v" still maps the empty key to
                // "v".
                String key = param.split("=")[0],
                        val = param.split("=")[1];

                map.put(key, val);
            }
            catch (Exception ex)
            {
                Log.d("Error", "No value for parameter");
            }
        }

        return map;
    }

    /**
     * Opens this app's store page through the market scheme and, when no activity handles that,
     * through the https store page; if neither resolves, the second startActivity throws
     * ActivityNotFoundException to the caller.
     */
    public static void openPlayStore(Context context)
    {
        final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object

        try
        {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe)
        {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * content is the text to store. It is Base64-encoded as UTF-8, then encrypted,
     * then passed through RequestHelper.bytesToHex, and it replaces any earlier file of that name in
     * the app's files dir. Errors are only printed, so a failure after the delete can leave no
     * file or an empty one.
     */
    public static void writeEncodedFile(Context context, String content, String filename)
    {
        try
        {
            File file = new File(context.getFilesDir().getPath() + File.separator + filename);
            if (file.exists())
            {
                file.delete();
            }

            file.createNewFile();

            // Each call writes the file from scratch, since any earlier file was deleted and
            // recreated above.
            FileOutputStream fileOutput = new FileOutputStream(file);
            OutputStreamWriter out = new OutputStreamWriter(fileOutput);

            byte[] data = content.getBytes("UTF-8");
            // Base64.DEFAULT wraps its output with line breaks; they stay inside the encrypted
            // text, and Base64.decode in readEncodedFile accepts them.
            byte[] encoded = Base64.encode(data, Base64.DEFAULT);
            String base64 = new String(encoded, "UTF-8");

            out.append(RequestHelper.bytesToHex(cipher.encrypt(base64)));
            // Closing the writer pushes its buffered characters into fileOutput; without it the
            // file could be left empty.
            out.close();
            fileOutput.flush();
            fileOutput.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only checks that the file is present in the app's files dir, not that readEncodedFile can
     * decode it.
     */
    public static boolean fileExists(Context context, String filename)
    {
        File file = new File(context.getFilesDir().getPath() + File.separator + filename);

        if (file.exists())
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * The boolean result of delete is ignored, so a delete that fails leaves the file without any
     * signal.
     */
    public static void deleteFile(Context context, String filename)
    {
        File file = new File(context.getFilesDir().getPath() + File.separator + filename);
        if (file.exists())
        {
            file.delete();
        }
    }

    /**
     * Joins every line of the file with no separator, passes that text to cipher.decrypt,
     * Base64-decodes the result and reads it as UTF-8. Returns the empty string when the file is
     * missing or any step throws, so an empty result cannot tell a failure from stored empty text.
     */
    public static String readEncodedFile(Context context, String filename)
    {
        String base64 = "";
        String response = "";

        try
        {
            File file = new File(context.getFilesDir().getPath() + File.separator + filename);
            FileInputStream fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

            String line = null;
            while ((line = reader.readLine()) != null)
            {
                base64 += line;
            }

            byte[] data = Base64.decode(cipher.decrypt(base64), Base64.DEFAULT);
            response = new String(data, "UTF-8");
            reader.close();

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Display density scale, where 1.0 is the mdpi baseline; getDensityBucket maps it to a bucket
     * name.
     */
    public static float getDensity(Context context)
    {
        return context.getResources().getDisplayMetrics().density;
    }

    /*
     * compares the given date with today's date, both in the given format
     * operator = "<" or "<="
    */
    public static boolean isBeforeToday(String format, String date, String operator)
    {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());

        try
        {
            Date parsedDate = formatter.parse(date);
            // Today is formatted and reparsed with the same pattern so fields the pattern lacks
            // are dropped; with "yyyy-MM-dd" both dates sit at midnight, a date equal to today
            // compares equal, "<" gives false and "<=" gives true.
            Date today = formatter.parse(formatter.format(Calendar.getInstance().getTime()));

            // Any other operator, or a date that does not parse, ends in false; a null operator
            // throws NullPointerException from the string switch.
            switch (operator)
            {
                case "<":
                    if (parsedDate.compareTo(today) < 0)
                    {
                        return true;
                    }
                    break;
                case "<=":
                    if (parsedDate.compareTo(today) <= 0)
                    {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        } catch (ParseException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns true when the calendar has at least one instance whose title, begin and end exactly
     * equal the arguments; an event shifted by one millisecond or with another title is not found.
     * The query needs calendar read permission, and the cursor is closed on both paths.
     */
    public static boolean eventExists(Activity context, long calStartTime, long calEndTime, String eventTitle)
    {
        ContentResolver contentResolver = context.getContentResolver();
        final String[] INSTANCE_PROJECTION = new String[]{
                CalendarContract.Instances.EVENT_ID,      // 0
                CalendarContract.Instances.BEGIN,         // 1
                CalendarContract.Instances.TITLE          // 2
        };

        String selection = CalendarContract.Instances.TITLE + " = ? AND " + CalendarContract.Instances.BEGIN + " = ? AND " + CalendarContract.Instances.END + " = ?";

        String[] selectionArgs = new String[]{eventTitle, String.valueOf(calStartTime), String.valueOf(calEndTime)};

        // Construct the query with the desired date range.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the search window as two appended ids, start then end in
        // milliseconds; the provider only expands instances inside that window before the
        // selection filters them.
        ContentUris.appendId(builder, calStartTime);
        ContentUris.appendId(builder, calEndTime);

        // Submit the query
        Cursor cursor = contentResolver.query(builder.build(), INSTANCE_PROJECTION, selection, selectionArgs, null);

        if (cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {

            }
            cursor.close();
            return true;
        }

        cursor.close();
        return false;

    }

    /**
     * Sets each of R, G and B to 0.33 times the sum of all three minus 5 and keeps alpha,
     * replacing any earlier filter on the view; a pixel (90, 150, 60) becomes about (94, 94, 94).
     */
    public static void applyGrayscale(ImageView imageView)
    {
        float[] matrix = new float[]{
                .33f, .33f, .33f, 0, -5,
                .33f, .33f, .33f, 0, -5,
                .33f, .33f, .33f, 0, -5,
                0f, 0f, 0f, 1f, 0f,};

        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
        imageView.setColorFilter(colorFilter);
    }

    /**
     * Splits value such as "a=1&b=2" on "&" and each piece on "=", adding one BasicNameValuePair
     * per piece in order, without URL-decoding. A piece with no value after "=", such as "b" in
     * "a=1&b", throws ArrayIndexOutOfBoundsException to the caller after the earlier pairs were
     * already added, and "a=1=2" keeps "1".
     */
    public static void addParams(List<? super BasicNameValuePair> params, String value)
    {
        if (value.trim().contains("&"))
        {
            String[] valueArr = value.trim().split("&");

            for (int i = 0; i < valueArr.length; i++)
            {
                String[] valStrings = valueArr[i].split("=");

                params.add(new BasicNameValuePair(valStrings[0], valStrings[1]));
            }
        }
        else
        {
            String[] valStrings = value.trim().split("=");

            params.add(new BasicNameValuePair(valStrings[0], valStrings[1]));
        }
    }

    /**
     * Walks from the back, moving each non-null entry into the next free slot from the end so
     * order is kept, then copies that tail out; the input array is overwritten in place. Example:
     * [a, null, b] gives j 3 to 2 for b, then 2 to 1 for a, returns [a, b] and leaves the input as
     * [a, a, b]. An empty array returns an empty array.
     */
    public static String[] removeNulls(String[] array)
    {
        int i = array.length, j = i;
        for (int n = i - 1; n >= 0; n--)
        {
            String s = array[n];
            if (s != null) {array[--j] = s;}
        }

        return Arrays.copyOfRange(array, j, i);
    }

    /**
     * Shows an info dialog whose Call button opens the dialer with the number filled in and whose
     * cancel button only dismisses.
     */
    public static void showHelpDialog(final Context context)
    {
        new android.app.AlertDialog.Builder(context).setMessage("Need help? Please call 06-5550100 for assistance.").setPositiveButton("Call", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:065550100"));
                // Devices without a dialer get a toast instead of an ActivityNotFoundException.
                if (intent.resolveActivity(context.getPackageManager()) != null)
                {
                    context.startActivity(intent);
                }
                else
                {
                    Toast.makeText(context, "Your device does not support this feature", Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        })
                .setIcon(android.R.drawable.ic_dialog_info).show();
    }

    /**
     * Adds one bottom-sheet item per app that accepts the plain-text share intent, using the list
     * index as the item id so the listener's which maps straight back into shareApps. A pick
     * starts that exact activity and records the share through LogDao; the returned builder is
     * limited to the row count from the bs_initial_grid_row integer resource.
     */
    public static BottomSheet.Builder addShareOptions(BottomSheet.Builder builder, final Activity context, String subject, final String title)
    {
        final PackageManager packageManager = context.getPackageManager();

        ShareActionProvider shareActionProvider = new ShareActionProvider(context);

        final Intent shareIntent = createShareIntent(subject);
        final List<ResolveInfo> shareApps = packageManager.queryIntentActivities(shareIntent, 0);

        for (int i = 0; i < shareApps.size(); i++)
        {
            builder.sheet(i, shareApps.get(i).loadIcon(packageManager), shareApps.get(i).loadLabel(packageManager));
        }

        builder.listener(new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                final ActivityInfo activity = shareApps.get(which).activityInfo;
                final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

                // A clone gets the component and flags, so shareIntent stays unchanged for later
                // picks from the same sheet.
                final Intent intent = (Intent) shareIntent.clone();
                // NEW_TASK lets the chosen app start in its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(name);
                context.startActivity(intent);

                LoginDao loginDao = new LoginDao(Activity_Base.getDatabase(context));

                LogDao logDao = new LogDao(Activity_Base.getDatabase(context));

                ItemInfo itemInfo = new ItemInfo();

                // The share row stores "rss_share" as title, the passed title as link, "1" as
                // description and the current timestamp string as category.
                itemInfo.setTitle("rss_share");
                itemInfo.setLink(title);
                itemInfo.setDescription("1");
                // getUser is only called after hasUser reports a user; otherwise the page field is
                // 0.
                itemInfo.setPage(loginDao.hasUser() ? loginDao.getUser().getId() : 0);
                itemInfo.setCategory(new Timestamp(new Date().getTime()).toString());

                logDao.insert(itemInfo);
            }
        });

        return builder.limit(R.integer.bs_initial_grid_row);
    }
}
