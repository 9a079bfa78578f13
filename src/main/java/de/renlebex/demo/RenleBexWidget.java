/*
 * Home-screen widget provider that shows the stored system name and, when an import time is
 * stored, that time as a date. Each update reloads settings through C.readPref and reads SYS_NAME
 * and GDRIVE_LAST_IMP straight from the default shared preferences. It then fills a RemoteViews
 * layout and makes a tap on the name text launch the package "eu.renlebex". onUpdate repeats this
 * for every widget id, and the delete, enable and disable callbacks do nothing.
 */
package de.renlebex.demo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import de.renlebex.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RenleBexWidget extends AppWidgetProvider {

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {
        C.readPref(context);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // If no SYS_NAME is stored, the name falls back to the app name resource, whereas
        // C.readPref falls back to posid.
        String sys_name = pref.getString("SYS_NAME", context.getString(R.string.app_name));
        long sys_gdrive_last_imp = pref.getLong("GDRIVE_LAST_IMP", 0);
        // The default of 0 means no import has happened, so the time line stays empty. Any
        // positive millisecond value is shown after two arrow characters, using the locale's
        // default date and time pattern.
        String repTime = (sys_gdrive_last_imp>0) ? "\u2191\u2193 "+new SimpleDateFormat().format(new Date(sys_gdrive_last_imp)) : "";

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.anon_card_widget);
        views.setTextViewText(R.id.appwidget_text, sys_name);
        views.setTextViewText(R.id.appwidget_rep_time, repTime);

        // Intent zum Anwendungsstart erstellen und als PendingIntent an die Views übergeben
        PackageManager pm = context.getPackageManager();
        // getLaunchIntentForPackage returns null when no launchable package with that name is
        // installed.
        Intent appStart = pm.getLaunchIntentForPackage("eu.renlebex");
        PendingIntent pi = PendingIntent.getActivity(context, 0, appStart, 0);
        views.setOnClickPendingIntent(R.id.appwidget_text, pi);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Für jedes Widget das Layout aktualisieren
        for (int appWidgetId : appWidgetIds)
            updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {}

    @Override
    public void onEnabled(Context context) {}

    @Override
    public void onDisabled(Context context) {}
}
