package de.renlebex.calc;

// PLACEHOLDER so the tree compiles; issue 9 writes it whole.
public class CalculatorActivity extends android.app.Activity {
}
