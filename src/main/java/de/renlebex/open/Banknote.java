/*
 * Models one banknote as a short random serial number plus two 4-bit codes that give its value
 * before and after the latest payment. A code i from 1 to 14 stands for C.sys_nom[i-1], code 0
 * means value 0, and C.none (15) marks an empty slot. pay moves the current code to the old one
 * and zeroes the current one, correct reverses that, and cleanup drops spent notes. The serialized
 * form is the serial followed by one byte, with the current code in the high nibble and the old
 * code in the low nibble.
 */
package de.renlebex.open;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.Arrays;

public class Banknote implements Comparable<Banknote>{
    private static final byte none=C.none;
    private static final int snrlen=C.sys_random;

    private static final int[] nom=C.sys_nom;

    private byte[] snr;
    private byte rold;
    private byte rnew;

    /**
     * Maps a value to its code by searching nom[0] to nom[13]; for example 10 matches nom[3] and
     * gives code 4. Values not found there, 50000 among them, give none.
     */
    private byte toRcode(int n) {
        for (byte i = 1; i < nom.length; i++) {
            if (n == nom[i-1]) return i;
        }
        return none;
    }

    /**
     * Reverse of toRcode: code 4 gives nom[3]=10, while 0 and none (15) both fall through to 0.
     */
    private int toRest(byte n) {
        for (byte i = 1; i < nom.length; i++) {
            if (n == i) return nom[i-1];
        }
        return 0;   // Default Wert für ungültige Banknoten
    }

    public boolean none() {
        return rnew==none;
    }

    /**
     * Empty slot: a random serial with both codes set to none, so balance and revenue are both 0.
     */
    public Banknote() {
        snr= SerialNumber.generate();
        rnew = none;
        rold = none;
    }

    /**
     * New note worth n; since the old code is none (value 0), its revenue is -n until the next
     * cleanup.
     */
    public Banknote(int n) {
        snr= SerialNumber.generate();
        rnew = toRcode(n);
        rold = none;
    }

    /**
     * Reads snrlen serial bytes and then one code byte. The unsigned shift acts on the
     * sign-extended int, so the &15 masks are what leave clean nibbles. Example: 0x4F gives new 4
     * and old 15, while 0xF4 gives new 15 and old 4 and is rejected.
     */
    public Banknote(byte[] data) throws IOException {
        snr = Arrays.copyOfRange(data,0,snrlen);

        rold = data[snrlen];
        rnew = rold;
        rnew >>>= 4;
        rold &=15;
        rnew &=15;
        if (rnew>rold) throw new IOException("N>O");
    }

    /**
     * Copies the snrlen-byte serial into an array one byte longer and writes the packed codes into
     * the last byte; e.g. new 4 and old 15 give 0x4F.
     */
    private byte[] addRest(byte[] data) {
        byte m = (byte) ((rnew<<4) | rold);
        data= Arrays.copyOfRange(data, snrlen-data.length, snrlen+1);
        data[snrlen] = m;
        return data;
    }

    public int balance() {
        return toRest(rnew);
    }

    /**
     * Value paid out from this note since the last cleanup: old value minus current value.
     */
    public int revenue() {
        return toRest(rold)-toRest(rnew);
    }

    public byte[] getSnr() {
        return snr;
    }

    /**
     * Keeps the current code as old and sets the current code to 0, so revenue becomes the full
     * former value.
     */
    public void pay() {
        rold=rnew;
        rnew=0;
    }

    public void correct() {
        rnew=rold;
    }

    /**
     * A note with both codes 0 is reset to an all-zero serial with none codes. Either way the old
     * code then takes the current one. A paid note (old c, new 0) therefore first goes to (0, 0)
     * and is emptied on the following cleanup.
     */
    public void cleanup() {
        if (rnew+rold==0) {
            snr=new byte[snrlen];
            rnew=none;
            rold=none;
        }
        rold=rnew;
    }

    public byte[] toByteArray() {
        // Left-pads the serial with zeros to snrlen before adding the code byte.
        return addRest(F.fillto(snr,snrlen));
    }

    public String toString() {
        byte[] b={(byte)((rnew<<4)|rold)};
        // Shows a Base64 MD5 of the serial instead of the raw bytes, followed by the packed code
        // byte in hex.
        String s=F.sha(snr,"MD5")+" "+F.toHexString(b);
        return " "+s;
    }

    @Override
    public int compareTo(@NonNull Banknote a) {
        // Arguments reversed, so sorting puts the highest balance first and zero-balance notes
        // last.
        return Integer.compare(a.balance(), balance());
    }
}
