/*
 * Creates a RenleBexWidget through Robolectric's AppWidgetManager shadow and checks its texts
 * before and after the preferences it reads exist. It then checks that a tap on the name opens
 * MainActivity.
 */
package de.renlebex.demo;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import de.renlebex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RenleBexWidgetTest {

    @Test
    public void updateShowsNameAndImportTimeAndTapOpensTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ShadowAppWidgetManager shadow = shadowOf(manager);
        // Makes getViewFor return views rebuilt by each update, so the second getViewFor sees the
        // texts of the explicit onUpdate.
        shadow.setAlwaysRecreateViewsDuringUpdate(true);

        int id = shadow.createWidget(RenleBexWidget.class, R.layout.anon_card_widget);
        View view = shadow.getViewFor(id);
        assertEquals(context.getString(R.string.app_name), ((TextView) view.findViewById(R.id.appwidget_text)).getText().toString());
        assertEquals("", ((TextView) view.findViewById(R.id.appwidget_rep_time)).getText().toString());

        // The widget takes its name from SYS_NAME and its time row from GDRIVE_LAST_IMP; the time
        // row stayed empty while no import time was stored.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("SYS_NAME", "Kiosk 1").putLong("GDRIVE_LAST_IMP", 1700000000000L).commit();
        new RenleBexWidget().onUpdate(context, manager, new int[]{id});
        view = shadow.getViewFor(id);
        TextView name = view.findViewById(R.id.appwidget_text);
        assertEquals("Kiosk 1", name.getText().toString());
        // Only the up and down arrow prefix is checked, not the time after it.
        assertTrue(((TextView) view.findViewById(R.id.appwidget_rep_time)).getText().toString().startsWith("\u2191\u2193 "));

        name.performClick();
        // The started activity is taken from the application's shadow, not from an activity's.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
