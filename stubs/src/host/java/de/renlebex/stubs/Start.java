/*
 * Host side of runs, not part of the app: the README's start command. Starts the app's launcher
 * activity under Robolectric (the host here, with the stand-ins of stubs/) and prints what the
 * screen shows: every visible text, the hints of empty fields and the options menu. The property
 * start.tag presents a stand-in tag (NfcTag) and do actions on it, each showing the screen's answer, e.g.
 * "NTAG213 topup 20.00 pay 12.50 cancel reset".
 */
package de.renlebex.stubs;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import de.renlebex.R;
import de.renlebex.demo.MainActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import static org.robolectric.Shadows.shadowOf;

public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Screen.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {
        @Test
        public void show() throws InterruptedException {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            // lets the SQL replication status of onResume arrive
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + activity.getTitle());
            print(activity.getWindow().getDecorView());
            Menu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++) System.out.println("[menu] " + menu.getItem(i).getTitle());
            String[] actions = System.getProperty("start.tag", "").trim().split("\\s+");
            if (actions[0].isEmpty()) return;

            NfcTag tag = new NfcTag(NfcTag.Type.valueOf(actions[0]), new byte[]{4, 0x52, 0x4C, 0x42, 0x01, 0x02, 0x03});
            int[] radios = {R.id.action_pay, R.id.action_topup, R.id.action_cancel, R.id.action_reset};
            List<String> names = Arrays.asList("pay", "topup", "cancel", "reset");
            for (int i = 1; i < actions.length; i++) {
                int choice = names.indexOf(actions[i]);
                String amount = choice < 2 ? actions[++i] : "";
                ((RadioButton) activity.findViewById(radios[choice])).setChecked(true);
                ((EditText) activity.findViewById(R.id.amount)).setText(amount);
                controller.newIntent(tag.intent());
                System.out.println("== " + actions[0] + " " + names.get(choice) + " " + amount + ": "
                        + ((TextView) activity.findViewById(R.id.message)).getText());
            }
            System.out.println(((TextView) activity.findViewById(R.id.info)).getText());
        }

        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
                System.out.println("[" + ((EditText) view).getHint() + "]");
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
