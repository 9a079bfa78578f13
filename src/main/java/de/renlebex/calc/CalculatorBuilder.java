/*
 * Collects an optional starting value and title, then launches CalculatorActivity for a result
 * with request code 2 from either an Activity or a support Fragment. Setters return the builder,
 * so calls chain before one of the start overloads.
 */
package de.renlebex.calc;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

/**
 * Builder class to start the {@link CalculatorActivity} via an {@link Intent}
 * with custom values.
 */
public class CalculatorBuilder {

    private String value;
    private String activityTitle;

    public CalculatorBuilder withValue(@NonNull String value) {
        this.value = value;
        return this;
    }

    public CalculatorBuilder withTitle(@NonNull String activityTitle) {
        this.activityTitle = activityTitle;
        return this;
    }

    public void start(@NonNull Activity activity) {
        Intent intent = new Intent(activity, CalculatorActivity.class);
        // Null or empty strings are skipped, so the extra is omitted rather than sent blank; both
        // overloads use the same "title_activity" and "value_calculator" keys.
        if (!TextUtils.isEmpty(this.activityTitle)) {
            intent.putExtra("title_activity", this.activityTitle);
        }
        if (!TextUtils.isEmpty(this.value)) {
            intent.putExtra("value_calculator", this.value);
        }
        activity.startActivityForResult(intent, 2);
    }

    public void start(@NonNull final Fragment fragment) {
        Intent intent = new Intent(fragment.getContext(), CalculatorActivity.class);
        if (!TextUtils.isEmpty(this.activityTitle)) {
            intent.putExtra("title_activity", this.activityTitle);
        }
        if (!TextUtils.isEmpty(this.value)) {
            intent.putExtra("value_calculator", this.value);
        }
        // Launching through the fragment delivers the result to the fragment's onActivityResult
        // rather than only to its host activity.
        fragment.startActivityForResult(intent, 2);
    }
}
