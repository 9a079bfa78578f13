package de.renlebex.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.renlebex.R;

@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {

    /** Starts the calculator the way the app does, from the given caller. */
    private static CalculatorActivity start(Activity caller, CalculatorBuilder builder) {
        builder.start(caller);
        return Robolectric.buildActivity(CalculatorActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    private static String press(Activity calculator, String... keys) {
        for (String key : keys) calculator.getWindow().getDecorView().findViewWithTag(key).performClick();
        return ((TextView) calculator.findViewById(R.id.calculator_display)).getText().toString();
    }

    @Test
    public void calculatesFromTheGivenValueAndReturnsTheResult() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CalculatorActivity calculator = start(caller, new CalculatorBuilder().withTitle("Amount").withValue("12,50"));
        assertEquals("Amount", calculator.getTitle().toString());
        assertEquals("12.5", press(calculator)); // a decimal comma, as the amount field accepts it
        assertEquals("25", press(calculator, "x", "2", "="));
        press(calculator, "\u00F7", "4", "DONE");
        assertTrue(calculator.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(calculator).getResultCode());
        assertEquals("6.25", shadowOf(calculator).getResultIntent().getStringExtra("value_calculator"));
    }

    @Test
    public void keysClearDeleteAndDivisionByZero() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CalculatorActivity calculator = start(caller, new CalculatorBuilder());
        assertEquals("Calculator", calculator.getTitle().toString());
        assertEquals("0", press(calculator));
        assertEquals("12", press(calculator, "1", "2", "3", "DEL"));
        assertEquals("15", press(calculator, "+", "3", "="));
        assertEquals("0", press(calculator, "C"));
        assertEquals("7", press(calculator, "+", "7", "="));
        assertEquals("Division by zero", press(calculator, "\u00F7", "0", "="));
        assertEquals("5", press(calculator, "5"));
        assertEquals("4.5", press(calculator, "-", ".", "5", "="));
    }

    @Test
    public void backReturnsNothing() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CalculatorActivity calculator = start(caller, new CalculatorBuilder().withValue("3"));
        calculator.onBackPressed();
        assertTrue(calculator.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(calculator).getResultCode());
        assertNull(shadowOf(calculator).getResultIntent());
    }

    public static class Host extends FragmentActivity {
    }

    public static class Receiver extends Fragment {
        String value;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 2 && resultCode == Activity.RESULT_OK) value = data.getStringExtra("value_calculator");
        }
    }

    @Test
    public void resultReachesTheStartingFragment() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Receiver receiver = new Receiver();
        host.getSupportFragmentManager().beginTransaction().add(receiver, "receiver").commitNow();
        new CalculatorBuilder().withValue("3").start(receiver);
        Intent started = shadowOf(host).getNextStartedActivity();
        CalculatorActivity calculator = Robolectric.buildActivity(CalculatorActivity.class, started).setup().get();
        press(calculator, "x", "3", "DONE");
        shadowOf(host).receiveResult(started, shadowOf(calculator).getResultCode(), shadowOf(calculator).getResultIntent());
        assertEquals("9", receiver.value);
    }
}
