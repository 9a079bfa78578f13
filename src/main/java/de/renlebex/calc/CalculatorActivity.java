package de.renlebex.calc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.MathContext;

import de.renlebex.R;

/**
 * Calculator started by {@link CalculatorBuilder}: shows the title given under "title_activity",
 * starts from the value given under "value_calculator" and returns the result under
 * "value_calculator" when DONE is pressed. Back returns nothing.
 */
public class CalculatorActivity extends Activity implements Operators {

    private static final String[][] KEYS = {
            {"7", "8", "9", DIVIDER},
            {"4", "5", "6", MULTIPLICATION},
            {"1", "2", "3", SUBTRACTION},
            {".", "0", EQUAL, SUM},
            {CLEAR, DELETE, SUBMIT}};

    private TextView display;
    private BigDecimal result = BigDecimal.ZERO;
    private String operator = NONE;
    /** The number being typed, null while the display shows a result. */
    private String input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator);
        String title = getIntent().getStringExtra("title_activity");
        setTitle(title != null ? title : getString(R.string.text_calculator));
        display = findViewById(R.id.calculator_display);
        input = format(parse(getIntent().getStringExtra("value_calculator")));
        display.setText(input);

        LinearLayout keys = findViewById(R.id.calculator_keys);
        for (String[] row : KEYS) {
            LinearLayout line = new LinearLayout(this);
            for (String key : row) {
                Button button = new Button(this);
                button.setText(key);
                button.setTag(key);
                button.setOnClickListener(view -> onKey((String) view.getTag()));
                line.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            keys.addView(line);
        }
    }

    private void onKey(String key) {
        switch (key) {
            case CLEAR:
                result = BigDecimal.ZERO;
                operator = NONE;
                input = null;
                display.setText("0");
                return;
            case DELETE:
                if (input == null) return;
                input = input.length() > 1 ? input.substring(0, input.length() - 1) : "0";
                display.setText(input);
                return;
            case ".":
                if (input == null) input = "0";
                if (!input.contains(".")) input += ".";
                display.setText(input);
                return;
            case SUM:
            case SUBTRACTION:
            case MULTIPLICATION:
            case DIVIDER:
                if (calculate()) operator = key;
                return;
            case EQUAL:
                if (calculate()) operator = NONE;
                return;
            case SUBMIT:
                if (!calculate()) return;
                Intent data = new Intent();
                data.putExtra("value_calculator", format(result));
                setResult(RESULT_OK, data);
                finish();
                return;
            default: // a digit
                input = input == null || input.equals("0") ? key : input + key;
                display.setText(input);
        }
    }

    /**
     * Applies the pending operator to the result and the typed number and shows the result.
     * Division by zero clears the calculator and returns false.
     */
    private boolean calculate() {
        if (input != null) {
            BigDecimal operand = parse(input);
            switch (operator) {
                case SUM:
                    result = result.add(operand);
                    break;
                case SUBTRACTION:
                    result = result.subtract(operand);
                    break;
                case MULTIPLICATION:
                    result = result.multiply(operand);
                    break;
                case DIVIDER:
                    if (operand.signum() == 0) {
                        onKey(CLEAR);
                        display.setText(R.string.text_division_by_zero);
                        return false;
                    }
                    result = result.divide(operand, MathContext.DECIMAL64);
                    break;
                default:
                    result = operand;
            }
            input = null;
        }
        display.setText(format(result));
        return true;
    }

    /** A number typed or given, a comma read as the decimal point; 0 when there is none. */
    private static BigDecimal parse(String number) {
        try {
            return new BigDecimal(number.replace(',', '.'));
        } catch (NumberFormatException | NullPointerException e) {
            return BigDecimal.ZERO;
        }
    }

    /** Without trailing zeros: 25, not 25.0; 6.25. */
    private static String format(BigDecimal number) {
        return number.stripTrailingZeros().toPlainString();
    }
}
