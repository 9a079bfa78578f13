/*
 * Lets the user edit the app-wide settings held as static fields of C and stores them in the
 * default SharedPreferences. Saving needs a password of at least 12 characters, typed identically
 * twice, and a confirmed warning dialog. The password is then stored encrypted with a key made and
 * wrapped by SecretKeyWrapper, Database.reset is called, and with the drive switch on
 * ReplicationActivity is started. The drive switch also saves its own state at once, and each
 * resume refills the name and currency fields and warns about a missing lock screen or a rooted
 * device.
 */
package de.renlebex.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;

import de.renlebex.R;
import de.renlebex.drive.ReplicationActivity;

public class SettingsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		final EditText sysname=findViewById(R.id.editTextName),syspwd=findViewById(R.id.editTextPasswort),syspwd2=findViewById(R.id.editTextWiederholung),syscurr=findViewById(R.id.editTextWährung);
		sysname.setText(C.sys_name);
		syscurr.setText(C.sys_curr);
		final RadioButton sys200=findViewById(R.id.radioButton200),sys2000=findViewById(R.id.radioButton2000),sys20000=findViewById(R.id.radioButton20000);
		final Switch sysauf=findViewById(R.id.switchAufwerten),sys_30€_max=findViewById(R.id.switchMax30),sys_gdrive=findViewById(R.id.switchGDrive);
		// The divisor C.sys_d2i picks the radio button: 100 checks sys200, 10 checks sys2000, 1
		// checks sys20000; any other value leaves all three unchecked.
		if(C.sys_d2i==100) sys200.setChecked(true); else sys200.setChecked(false);
		if(C.sys_d2i==10) sys2000.setChecked(true); else sys2000.setChecked(false);
		if(C.sys_d2i==1) sys20000.setChecked(true); else sys20000.setChecked(false);
		sysauf.setChecked(C.sys_auf);
		sys_30€_max.setChecked(C.sys_30€_max);
		sys_gdrive.setChecked(C.sys_gdrive);
		
		Button saveButton=findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Only the length is checked here, so a short password never opens the warning
				// dialog; whether both fields match is checked only after the dialog is confirmed.
				if (syspwd.length() < 12)
					textinfo(getString(R.string.text_warning), getString(R.string.text_pwd_at_least_12characters), R.drawable.indicator_input_error);
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
					builder.setTitle(R.string.text_warning);
					builder.setMessage(R.string.text_settings_warning);
					builder.setPositiveButton(
							R.string.text_next,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									if (syspwd.getText().toString()
											.equals(syspwd2.getText().toString())) {
										C.sys_name = ""
												+ sysname.getText().toString();
										C.sys_pwd = ""
												+ syspwd.getText().toString();
										C.sys_curr = ""
												+ syscurr.getText().toString();
										// If no button is checked, C.sys_d2i keeps its old value.
										if (sys200.isChecked())
											C.sys_d2i = 100;
										if (sys2000.isChecked())
											C.sys_d2i = 10;
										if (sys20000.isChecked())
											C.sys_d2i = 1;
										C.sys_auf = sysauf.isChecked();
										C.sys_30€_max = sys_30€_max.isChecked();
										C.sys_gdrive = sys_gdrive.isChecked();
										SharedPreferences settings = PreferenceManager
												.getDefaultSharedPreferences(getBaseContext());
										SharedPreferences.Editor edit = settings.edit();
										edit.putString(
												"SYS_NAME",
												"" + C.sys_name);
										edit.putString(
												"SYS_CURR",
												"" + C.sys_curr);
										edit.putFloat(
												"SYS_D2I",
												C.sys_d2i);
										edit.putBoolean(
												"SYS_30€_MAX",
												C.sys_30€_max);
										edit.putBoolean(
												"SYS_GDRIVE",
												C.sys_gdrive);
										// This stores C.sys_last_betrag under GDRIVE_LAST_IMP;
										// with the drive switch on, the entry is overwritten with
										// zero further down.
										edit.putLong(
												"GDRIVE_LAST_IMP",
												C.sys_last_betrag);
										try {
											// A new wrapped key is generated on every save and
											// stored as SYS_PWD_WRAP, then unwrapped at once to
											// get the key that encrypts the password, so SYS_PWD
											// and SYS_PWD_WRAP are always written as a matching
											// pair.
											SecretKeyWrapper skw=new SecretKeyWrapper(getApplicationContext(),"demo.renlebex.eu");
											String wstempkey=skw.gen_pwd_wrap();
											edit.putString(
													"SYS_PWD_WRAP",
													wstempkey);
											String tempkey=skw.unwrap_pwd(wstempkey);
											String stored_pwd=C.sys_pwd;
											// With the top-up switch on, AUFWERTEN is put in front
											// of the password before encryption; C.sys_pwd itself
											// keeps the plain password.
											if (C.sys_auf)
												stored_pwd = "AUFWERTEN"+ C.sys_pwd;
											edit.putString(
													"SYS_PWD",
													F.ecb_encrypt(stored_pwd,tempkey));
											// If anything above throws, none of the puts are saved
											// although the C fields already hold the new values;
											// the catch shows the message and the activity stays
											// open.
											edit.commit();
											Database.reset();
											if(C.sys_gdrive) {
												// The last import time goes back to zero before
												// replication starts, and a second commit is needed
												// because this put comes after the first commit.
												C.sys_gdrive_last_imp = 0L;
												edit.putLong("GDRIVE_LAST_IMP",C.sys_gdrive_last_imp);
												edit.commit();
												Intent intent=new Intent(getBaseContext(),ReplicationActivity.class);
												startActivity(intent); // replication
											}
											SettingsActivity.this.finish();
										} catch (Exception e) {
											textinfo(
													getString(R.string.text_warning),
													e.getLocalizedMessage(),
													R.drawable.indicator_input_error);
										}
									} else {
										textinfo(
												getString(R.string.text_warning),
												getString(R.string.text_passwords_different),
												R.drawable.indicator_input_error);
									}
									// The dialog closes on every path, including a password
									// mismatch, so the user must press save again to retry.
									dialog.dismiss();
								}
							});
					builder.setNegativeButton(R.string.text_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
		Button cancelButton = findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				SettingsActivity.this.finish();
			}
		});
		Switch switchGDrive = findViewById(R.id.switchGDrive);
		switchGDrive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The switch state is saved at once, without the password checks, so it persists
				// even if the form is then cancelled.
				C.sys_gdrive = switchGDrive.isChecked();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseContext());
				SharedPreferences.Editor edit = settings.edit();
				edit.putBoolean("SYS_GDRIVE", C.sys_gdrive);
				edit.commit();
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		EditText sysname=findViewById(R.id.editTextName);
		EditText syscurr=findViewById(R.id.editTextWährung);
		sysname.setText(C.sys_name);
		syscurr.setText(C.sys_curr);

		// detect, whether keyguard security is present
		KeyguardManager keyguardmrg=(KeyguardManager)getSystemService(KEYGUARD_SERVICE);
		// These are warnings only and settings stay editable; both dialogs can appear on the same
		// resume.
		if (!keyguardmrg.isKeyguardSecure()) {
			textinfo(getString(R.string.text_warning),
					getString(R.string.text_no_lock_screen),
					R.drawable.indicator_input_error);
		}
		// detect, whether device has been rooted
		if (F.isRootGiven()) {
			textinfo(getString(R.string.text_warning),
					getString(R.string.text_rooted),
					R.drawable.indicator_input_error);
		}
	}
	private void textinfo(String title, String txt, int icon) {
		AlertDialog.Builder dialog=new AlertDialog.Builder(this);
		dialog.setTitle(title);
		dialog.setMessage(txt);
		// An icon id of 0 falls back to the launcher icon, and the neutral button with a null
		// listener only closes the dialog.
		if(icon==0) icon=R.drawable.ic_launcher;
		dialog.setIcon(getApplicationContext().getResources().getDrawable(icon));
		dialog.setNeutralButton(getString(R.string.text_close),null);
		dialog.setCancelable(true);
		dialog.show();
	}
}
