/*
 * SQLite store holding three things: hashes of received tokens (soll), short-lived ticket hashes
 * (tickets), and daily per-device totals (saldo), which the sys_saldo view sums across devices.
 * The constructor puts the writable database into a static field, so a Database must be
 * constructed, and C.readPref run and C.uid set, before any static method is called. Incoming
 * entries start with status -1; set_uncorrectable marks pending ones 0, and correct deletes those
 * still pending. book adds an amount to today's saldo row, which today creates on demand, and info
 * turns the totals into padded text lines.
 */
package de.renlebex.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Database extends SQLiteOpenHelper {
    
    /**
     * Version 2 added saldo.status, and onUpgrade handles the step from 1 to 2.
     */
    private static final int DBVERSION = 2;                          /* Datenbank Version */
    private static final String DBFILENAME = "daten.db";           /* Datenbank Dateiname */
    private static final String INITIAL_SOLL = "create table soll (hash varchar(128)  primary key,betrag integer not null," +
            "status integer not null,datum varchar(6) not null)";
    private static final String INITIAL_SOLL_IDX = "create index if not exists status_idx on soll (status asc)";
    /**
     * One row per device and day, with datum as yyMMdd; soll and haben hold integer amounts in
     * sys_d2i units.
     */
    private static final String INITIAL_SALDO = "create table saldo (datum varchar(6),posid varchar(32)," +
            "soll integer  default 0," +
            "haben integer default 0," +
            "status integer default 1," +                      /* Replikationsstatus */
            "PRIMARY KEY (posid, datum))";
    private static final String INITIAL_SYS_SALDO = "CREATE VIEW sys_saldo AS select datum, sum(soll) soll, sum(haben) haben from saldo group by datum";
    private static final String INITIAL_TICKETS = "create table tickets (hash varchar(128),betrag integer not null,status integer not null," +
            "datum integer not null)";
    /**
     * Status values written as literals in soll and tickets: -1 means pending and 0 means marked
     * by set_uncorrectable. STATUS_REPLICATED equals saldo's default status of 1.
     */
    public static final int STATUS_CORRECTABLE = -1;
    public static final int STATUS_UNCORRECTABLE = 0;
    public static final int STATUS_REPLICATED = 1;

    private static final String UPDATE_SALDO = "alter table saldo add column status integer default 1";

    private static SQLiteDatabase db;
    private static SharedPreferences pref;

    public Database(Context context) {
        super(context, DBFILENAME, null, DBVERSION);
        db = this.getWritableDatabase();
    }

    public static SQLiteDatabase getdb() {
        return db;
    }

    /**
     * Records a received token by storing the SHA-384 of C.uid followed by the token bytes, with
     * status -1 and today's date; a null token is ignored. Because hash is the primary key,
     * storing the same token twice under the same uid throws, and doublespending checks for this
     * hash beforehand.
     */
    public static void soll(byte[] token, int betrag) throws Exception {
        if (token != null) {
            Date d = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
            // Called only for its side effect of creating today's saldo row. It shares the Date
            // object, so both steps use the same day.
            today(d, sdf);
            byte[] data=F.concat(C.uid, token);
            db.execSQL("insert into soll values ('" + F.sha(data, "SHA-384") + "'," + betrag + ",-1," + sdf.format(d) + ")");
        }
    }

    /**
     * Works like soll but stores an MD5 hash in tickets, which has no key, so duplicate rows are
     * possible. Afterwards it prunes rows older than the one-day interval.
     */
    public static void ticket(byte[] ticket, int betrag) throws Exception {
        if (ticket != null) {
            Date d = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
            today(d, sdf);
            byte[] data=F.concat(C.uid, ticket);
            db.execSQL("insert into tickets values ('" + F.sha(data, "MD5") + "'," + betrag + ",-1," + sdf.format(d) + ")");
            // datum is compared as a number: a row survives if its yyMMdd value is at least
            // yesterday's, also on the first day of a month or year.
            Calendar yesterday = Calendar.getInstance();
            yesterday.setTime(d);
            yesterday.add(Calendar.DATE, -1);
            db.execSQL("delete from tickets where datum< (" + sdf.format(yesterday.getTime()) + ")");  // 1 Tag Ticketintervall
        }
    }

    public static void reset_tickets() throws Exception {
        db.execSQL("delete from tickets");
    }

    
    /**
     * Returns true when the ticket is null or a matching hash exists. It returns false only when a
     * non-null ticket's hash is absent.
     */
    public static boolean check_ticket(byte[] ticket) {
        boolean ticket_exists=true;
        if (ticket != null) {
            Cursor cursor = null;
            try {
                byte[] data=F.concat(C.uid, ticket);
                cursor = db.rawQuery("select count(*) from tickets where hash='" + F.sha(data, "MD5") + "'", null);
            } catch (Exception e) {}
            cursor.moveToFirst();
            if (cursor.getInt(0) == 0) ticket_exists=false;
            cursor.close();
        }
        return ticket_exists;
    }
    
    /**
     * Moves pending token and ticket entries to 0, so correct will no longer delete them.
     */
    public static void set_uncorrectable() {
        db.execSQL("update soll set status=0 where status=-1");  // Token Eingänge zurückweisen
        db.execSQL("update tickets set status=0 where status=-1");  // Ticket Eingänge
    }

    /**
     * Deletes only pending (-1) entries; rows already marked 0 by set_uncorrectable stay.
     */
    public static void correct() {  // alle betroffenen Tokeneingänge löschen
        db.execSQL("delete from soll where status=-1");  // Token Eingänge zurückweisen
        db.execSQL("delete from tickets where status=-1");  // Ticket Eingänge
    }

    /**
     * A negative amount adds its magnitude to haben and a positive one adds to soll; zero changes
     * nothing. Each update also sets status to 0, moving the row away from STATUS_REPLICATED. If
     * today fails, its exception is only printed, and the update may then match no row.
     */
    public static void book(int betrag) {   // Ausgang buchen
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
        try {
            today(d, sdf);
        } catch (Exception e) {
            e.printStackTrace();  
        }
        if (betrag < 0) db.execSQL("update saldo set haben=haben+" + Math.abs(betrag) + ", status=0 where datum=" + sdf.format(d) + " and posid='" + C.posid + "'");
        if (betrag > 0) db.execSQL("update saldo set soll=soll+" + Math.abs(betrag) + ", status=0 where datum=" + sdf.format(d) + " and posid='" + C.posid + "'");
    }

    // Saldo-Zeile des Tages anlegen, falls noch nicht vorhanden
    public static void today(Date d, SimpleDateFormat sdf) throws Exception {
        // Counts today's rows for this posid and inserts one with zero totals if none exists, so
        // book's update has a row to change.
        Cursor cur = db.rawQuery("select count(*) from saldo where datum=" + sdf.format(d) + " and posid='" + C.posid + "'", null);
        cur.moveToFirst();
        if (cur.getInt(0) == 0)
            db.execSQL("insert into saldo (datum,posid) values (" + sdf.format(d) + ",'" + C.posid + "')");
        cur.close();
    }

    public static void reset() throws Exception {
        // Empties all three tables inside one transaction, so they are cleared together.
        db.beginTransaction();
        db.delete("soll", null, null);
        db.delete("saldo", null, null);
        db.delete("tickets", null, null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns true when the wallet's SHA-384 hash, built the same way as in soll, is already
     * stored; a null wallet gives false.
     */
    public static boolean doublespending(Wallet soll) {
        boolean soll_exists=false;
        if (soll != null) {
            Cursor cursor = null;
            try {
                byte[] data=F.concat(C.uid, soll.toByteArray());
                cursor = db.rawQuery("select count(*) from soll where hash='" + F.sha(data, "SHA-384") + "'", null);
            } catch (Exception e) {}
            cursor.moveToFirst();
            if (cursor.getInt(0) > 0) soll_exists=true;
            cursor.close();
        }
        return soll_exists;
    }

    public static String info() {
        String info = "";

        // With sys_auf on, totals come from sys_saldo across all devices; otherwise only this
        // posid's rows are used.
        if (C.sys_auf) {
            // Anzahl Nachkommastellen berücksichtigen (von vorn mit Blank auffüllen) 
            Cursor cursor = db.rawQuery("select ':', sum(haben)-sum(soll) from sys_saldo ", null);
            while (cursor.moveToNext()) {
                String saldo = "";
                String datum = cursor.getString(0);
                // Divides an integer by the float divisor, so 1250 with 100 gives "12.5", which
                // the next check pads to "12.50"; "12.25" is left unchanged.
                String betrag = "" + (cursor.getInt(1) / C.sys_d2i);
                if (betrag.substring(betrag.length() - 2, betrag.length() - 1).equals("."))
                    betrag = betrag + "0";
                // Left-pads the amount to 14 characters so amounts line up; longer amounts get no
                // padding. C.sys_curr must have at least three characters for the substring below.
                for (int i = 0; i < (14 - betrag.length()); i++) saldo += " ";
                info += " " + datum + saldo + betrag + " " + C.sys_curr.substring(0, 3) + "\n\n";
            }
            cursor.close();
            
            // Takes the ten most recent days, newest first, each showing that day's haben minus
            // soll.
            cursor = db.rawQuery("select datum, haben-soll from sys_saldo  order by datum desc limit 10", null);   
            while (cursor.moveToNext()) {
                String saldo = "";
                String datum = cursor.getString(0);
                String betrag = "" + (cursor.getInt(1) / C.sys_d2i);
                if (betrag.substring(betrag.length() - 2, betrag.length() - 1).equals("."))
                    betrag = betrag + "0";
                for (int i = 0; i < (10 - betrag.length()); i++) saldo += " ";
                // Reorders the yyMMdd string into dd.MM.20yy for display.
                info += " " + datum.substring(4, 6) + "." + datum.substring(2, 4) + "." + "20" + datum.substring(0, 2) +
                        "  " + saldo + betrag + " " + C.sys_curr.substring(0, 3) + "\n";
            }
            cursor.close();
            
        } else {
            // Grouping by datum and posid and then filtering on posid yields one total per day for
            // this device only.
            Cursor cursor = db.rawQuery("select datum, sum(haben)-sum(soll) from saldo group by datum,posid having posid='" + C.posid + "'", null);
            // Anzahl Nachkommastellen berücksichtigen (von vorn mit Blank auffüllen)
            while (cursor.moveToNext()) {
                String saldo = "";
                String datum = cursor.getString(0);
                String betrag = "" + (cursor.getInt(1) / C.sys_d2i);
                if (betrag.substring(betrag.length() - 2, betrag.length() - 1).equals("."))
                    betrag = betrag + "0";
                for (int i = 0; i < (10 - betrag.length()); i++) saldo += " ";
                info += " " + datum.substring(4, 6) + "." + datum.substring(2, 4) + "." + "20" + datum.substring(0, 2) +
                        "  " + saldo + betrag + " " + C.sys_curr.substring(0, 3) + "\n";
            }
            cursor.close();
        }
        
        return info;
    } 

    /**
     * Creates the version-2 schema directly, with saldo.status already included, so fresh installs
     * never run onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(INITIAL_SOLL);
        db.execSQL(INITIAL_SOLL_IDX);
        db.execSQL(INITIAL_SALDO);     
        db.execSQL(INITIAL_SYS_SALDO);
        db.execSQL(INITIAL_TICKETS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from 1 to 2 exists, so any other version pair leaves the schema unchanged.
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL(UPDATE_SALDO);
        }
    }
}
