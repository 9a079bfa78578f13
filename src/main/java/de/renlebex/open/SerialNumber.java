/*
 * Generates random note serials and keeps static, process-wide state about the latest payment.
 * select_ticket records the first paying note's serial as hex in ticket and adds the serials of
 * the other paying notes to marked. correctable then checks a set of notes against that record.
 * correct and cleanup both clear it.
 */
package de.renlebex.open;

import java.security.SecureRandom;
import java.util.ArrayList;

public class SerialNumber {
    private static final SecureRandom zufall   = new SecureRandom();

    /**
     * Grows with each select_ticket call and is emptied only by correct or cleanup.
     */
    private static final ArrayList<byte[]> marked=new ArrayList<>();

    private static String ticket="";

    SerialNumber() {
    }

    // Neue Seriennummer
    static byte[] generate() {
        // C.sys_random random bytes, 3 at present.
        byte[] v = new byte[C.sys_random];
        zufall.nextBytes(v);
        return v;
    }

    /**
     * Reads the first C.sys_ntg (29) entries, so the array needs at least that many. Returns the
     * first note with positive revenue, or null if there is none; in that case ticket and marked
     * stay as they were.
     */
    public static Banknote select_ticket(Banknote[] pay_notes) {
        // Einen Schein als Zahlung vormerken für Ticket #####################
        Banknote pay=null;
        for (int i=0; i<C.sys_ntg; i++) {
            if (pay_notes[i].revenue()>0) {
                if (pay==null) {
                    pay=pay_notes[i];
                    ticket= F.toHexString(pay_notes[i].getSnr());
                }
                else {
                    marked.add(pay_notes[i].getSnr());
                }
            }
        }
        return pay;
    }

    private static boolean ismarked(Banknote o) {
        for (byte[] b : marked) {
            // Compares as hex strings because byte arrays have identity equality.
            if (F.toHexString(o.getSnr()).equals(F.toHexString(b))) return true;
        }
        return false;
    }

    /**
     * True only when at least one non-empty note with positive revenue exists and every such note
     * matches the ticket or a marked serial. An empty array gives false, and any exception during
     * the scan also gives false.
     */
    public static boolean correctable(Banknote[] notes) {
        boolean f=false;
        try {
            boolean found=false;
            for (Banknote n : notes) {
                if ((!n.none()) && (n.revenue() > 0)) {
                    if ((F.toHexString(n.getSnr()).equals(ticket)) || (ismarked(n))) found = true;
                    else return false;
                }
            }
            f = found;
        } catch (Exception ignored) {
        }
        return f;
    }

    /**
     * Same reset as cleanup.
     */
    static void correct() {
        marked.clear();
        ticket="";
    }

    static void cleanup() {
        marked.clear();
        ticket="";
    }

}
