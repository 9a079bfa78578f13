/*
 * Holds a fixed set of 29 Banknote slots and a day, month and year expiry. pay(n) takes payments
 * for positive n and loads value for negative n. It first saves the serialized wallet and runs
 * cleanup, then checks the limits and sorts the notes by value, largest first. It either spends
 * whole notes that add up exactly to n, or spends notes and issues change notes whose
 * denominations divide computes. The serialized form is 29 four-byte notes followed by three
 * expiry bytes, 119 bytes in all.
 */
package de.renlebex.open;

import java.io.IOException;
import java.util.Arrays;

public class Wallet {

    private final Banknote[] notes = new Banknote[C.sys_ntg];
    private byte[] old_wallet;
    /**
     * Day, month and two-digit year; the constructor sets the year to the current year plus 3.
     */
    private byte[] daymonthyear={31,12,0};

    public Wallet() {
        for ( int i = 0; i <C.sys_ntg; i++ ) {
            notes[i] = new Banknote();
        }
        daymonthyear[2] = (byte) (F.getYearYY() + 3);   // +3 Jahre gültig
    }

    /**
     * Starts from empty slots and loads n through pay(-n), so the usual balance cap applies.
     */
    public Wallet(int n) throws Exception {
        this();
        pay(-n);
    }

    public Wallet(byte[] b) throws Exception {
        this();
        fromByteArray(b);
    }

    public byte[] getold() {
        // Null until the first pay call.
        return old_wallet;
    }

    public void cleanup() throws Exception {
        for (int i = 0; i <C.sys_ntg; i++) {
            notes[i].cleanup();
        }
        SerialNumber.cleanup();
    }

    /**
     * Splits b into note counts, index j counting sys_nom[j]. From the largest value down to 2, a
     * value d is taken while the remainder is at least 2d. A remainder of 3 ones then becomes one
     * 1 and one more 2. Example: b=10 gives 5, then 2 (remainder 3), then 3 ones turned into 1
     * plus 2, so 5+2+2+1.
     */
    private int[] divide(int b) {
        int[] r=new int[C.sys_nom.length];
        r[0]=b/C.sys_nom[0];
        for ( int i = 0; i < C.sys_nom.length-1; i++ ) {
            while (r[0]*C.sys_nom[0]/2>= C.sys_nom[C.sys_nom.length-1-i]) {
                r[C.sys_nom.length-1-i]++;
                r[0] -=  C.sys_nom[C.sys_nom.length-1-i]/C.sys_nom[0];
            }
        }
        if (C.sys_nom[0]*2==C.sys_nom[1]) {
            if (r[0]==3) {
                r[0]=1;
                r[1]++;
            }
        }
        return r;
    }

    public String valid() {
        // Joins "20", the year byte, the month and the day with slashes.
        return "20"+daymonthyear[2]+"/"+daymonthyear[1]+"/"+daymonthyear[0];
    }

    public boolean expired() {
        // Compares only the year byte with the current two-digit year.
        return daymonthyear[2]<F.getYearYY();
    }

    /**
     * Greedy over the sorted notes: takes each note whose value still fits. For example, notes
     * 10,5,2,1 with b=7 skip 10 and take 5 and 2. For b<0 no note fits, so loading never counts as
     * exact.
     */
    private boolean exact(int b) {
        boolean f=false;
        for (int i = 0; i < C.sys_ntg; i++) {
            if (b - notes[i].balance() >= 0) {
                b -= notes[i].balance();
            }
        }
        if (b==0) f=true;
        return f;
    }

    /**
     * Makes the same choices as exact and pays each note it takes.
     */
    private void pay_exact(int b) {
        for (int i = 0; i < C.sys_ntg; i++) {
            if (b - notes[i].balance() >= 0) {
                b -= notes[i].balance();
                notes[i].pay();
            }
        }
    }

    public void correct() throws Exception {
        for ( int i = 0; i <C.sys_ntg; i++ ) {
            notes[i].correct();
        }
        SerialNumber.correct();
    }

    public void pay(int n) throws Exception {
        // The snapshot and cleanup run before the checks, so they take effect even when an
        // exception follows.
        old_wallet=toByteArray();
        cleanup();
        if (balance()-n<0) throw new Exception("Guthaben reicht nicht aus!");
        // Loading is limited so the result stays at or below C.sys_gut_max; e.g. balance 15000
        // plus 6000 is refused.
        if (n<0 && (balance()+Math.abs(n)>C.sys_gut_max)) throw new Exception("Maximalguthaben erreicht!");
        // Largest first, so the greedy choice in exact and pay_exact starts with the biggest
        // notes.
        Arrays.sort(notes);
        if (exact(n)) {
            pay_exact(n);
        }
        else {
            //restgeld
            int[] y=divide(balance()-n);
            for ( int i = 0; i < C.sys_ntg; i++ ) {
                for ( int j = 0; j < C.sys_nom.length; j++ ) {
                    // A note is kept while its denomination is still needed, otherwise paid; notes
                    // worth 0 match no entry and stay unchanged.
                    if (C.sys_nom[j] == notes[i].balance()) {
                        if (y[j]!=0) {
                            y[j]--;
                            break;
                        }
                        notes[i].pay();
                    }
                }
            }
            for ( int i = 0; i < C.sys_ntg; i++ ) {
                // Only truly empty slots (no balance and no revenue) receive the missing change
                // notes; paid slots keep their revenue for this payment.
                if ((notes[i].balance()==0) & (notes[i].revenue()==0)) {
                    for ( int j = 0; j < C.sys_nom.length; j++ ) {
                        if (y[j]>0) {
                            notes[i]=new Banknote(C.sys_nom[j]);
                            y[j]--;
                            break;
                        }
                    }
                }
            }
        }
    }

    public int balance() {
        int s=0;
        for ( int i = 0; i < C.sys_ntg; i++ ) {
            // Skips null slots.
            if (notes[i]!=null) s+=notes[i].balance();
        }
        return s;
    }

    public int revenue() {
        int s=0;
        for ( int i = 0; i < C.sys_ntg; i++ ) {
            s+=notes[i].revenue();
        }
        return s;
    }

    public Banknote[] getBanknotes() {
        return notes;
    }

    public void fromByteArray(byte[] data) throws IOException {
        int k=0;
        for (int i=0; i< C.sys_ntg; i++) {
            // je Banknote: Seriennummer + 1 Byte Rest
            k=(i+1)*(C.sys_random+1);
            notes[i]=new Banknote(Arrays.copyOfRange(data,i*(C.sys_random+1),k));
        }
        daymonthyear = Arrays.copyOfRange(data,k,k+3);
    }

    public byte[] toByteArray() {
        byte[] b=new byte[C.sys_ntg*(C.sys_random+1)+3];
        int k=0;
        for (Banknote n : notes) {
            byte[] nb= n.toByteArray();
            for (byte d : nb) {
                b[k]=d;
                k++;
            }
        }
        // The trailer is recomputed as day 31, month 12 and the current year plus 3, not copied
        // from daymonthyear.
        b[k]=31;
        b[k+1]=12;
        b[k+2] = (byte) (F.getYearYY() + 3);
        return b;
    }

    public String toString() {
        StringBuilder s= new StringBuilder();
        for ( int i = 0; i <C.sys_ntg; i++ ) {
            // Lists notes with exactly one of a positive balance or positive revenue, so empty and
            // fully neutral slots are left out.
            if ((notes[i].balance()>0) ^ (notes[i].revenue()>0)) s.append(notes[i]).append("\n");
        }
        return s.toString();
    }

}
