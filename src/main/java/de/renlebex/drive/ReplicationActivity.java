package de.renlebex.drive;

// PLACEHOLDER so the tree compiles; issue 6 writes it whole.
public class ReplicationActivity extends android.app.Activity {
    public static final String EXTRA_REPORT = "report";
}
