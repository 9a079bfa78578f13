/*
 * Shared constants: cipher transformation names, the 4-bit empty code, and the wallet's size,
 * serial length, balance cap and denomination list.
 */
package de.renlebex.open;

public class C {

    public final static String AES_ECB_PKCS5_PADDING = "AES/ECB/PKCS5PADDING";
    @SuppressWarnings("SpellCheckingInspection")
    public final static String AES_CBC_PKCS5_PADDING = "AES/CBC/PKCS5PADDING";


    /**
     * 15, the largest value that fits in four bits, used as the code of an empty note.
     */
    public final static byte none = (byte)((1 << 4) - 1);

    public final static int sys_ntg = 29;          // Münzen im Geldbeutel
    public final static int sys_random = 3;        // Random Bytes
    public final static int sys_gut_max= 20000;    // Maximal im Geldbeutel
    /**
     * Entry i is the value of note code i+1; the codes are stored in four bits.
     */
    public final static int[] sys_nom = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000};    // Nominale (ungleichmäßig skaliert)
}
