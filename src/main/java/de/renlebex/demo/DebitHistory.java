/*
 * Most-recently-used list of up to nine debit amounts, saved as a ';'-joined string under
 * DEB_HISTORY and loaded in the constructor. add normalises the amount, moves it to the front
 * without duplicates, trims the list and saves it.
 */
package de.renlebex.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class DebitHistory extends ArrayList<String> {
    
    SharedPreferences pref;

    DebitHistory(Context c) {
        pref = PreferenceManager.getDefaultSharedPreferences(c);
        String debhist = pref.getString("DEB_HISTORY", "");
        if (!debhist.equals("")) addAll(Arrays.asList(debhist.split(";"))); 
    }

    @Override
    public boolean add(String s) {
        // Round-trips the amount through cur2int and int2cur, so with sys_d2i 100 and currency
        // USD, "12,50 USD" becomes 1250 and then "12.5", matching earlier entries.
        s = F.int2cur(F.cur2int(s));
        super.remove(s);
        super.add(0, s);

        // After inserting at the front, at most ten entries exist, so removing index 9 keeps nine.
        if (size() > 9) remove(9); // DebitHistory auf 9 Eintraege eingrenzen

        SharedPreferences.Editor ed = pref.edit();
        ed.putString("DEB_HISTORY", TextUtils.join(";", this));
        ed.commit();

        return true;

    }
}
