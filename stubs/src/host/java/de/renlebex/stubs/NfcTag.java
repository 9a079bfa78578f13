/*
 * Stands in for an NFC tag (a device): an NTAG203, NTAG213/215/216 or MIFARE Ultralight C held to
 * the reader. It keeps the tag's pages and answers the NfcA commands as the tags' datasheets say:
 * GET_VERSION, READ, FAST_READ, WRITE and PWD_AUTH with AUTH0/PROT/PWD/PACK (NTAG21x), READ and
 * WRITE (NTAG203), READ, WRITE and the two-part 3DES AUTHENTICATE with the key pages 2Ch-2Fh and
 * AUTH0/AUTH1 (Ultralight C). A WRITE is acknowledged with the 4-bit ACK as one byte; a NAK is an
 * IOException and halts the tag until it is reselected (close/connect). ShadowNfcA hands the
 * commands of the app's NfcA objects to the tag with the same uid.
 *
 * Host API for runs: new NfcTag(NfcTag.Type.NTAG213, uid) puts a blank tag into the field,
 * intent() is the NFC intent that presents it to an Activity, image()/restore() save and put
 * back its memory.
 */
package de.renlebex.stubs;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class NfcTag {

    /** Tag types: number of pages, storage byte of GET_VERSION (0: no GET_VERSION), data area size in the CC. */
    public enum Type {
        NTAG203(42, 0, 0x12), NTAG213(45, 0x0F, 0x12), NTAG215(135, 0x11, 0x3E), NTAG216(231, 0x13, 0x6D),
        ULTRALIGHT_C(48, 0, 0);

        final int pages, storage, size;

        Type(int pages, int storage, int size) {
            this.pages = pages;
            this.storage = storage;
            this.size = size;
        }
    }

    private static final byte[] ACK = {0x0A};
    private static final Map<String, NfcTag> FIELD = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Type type;
    private final byte[] uid;
    private final byte[] mem;
    private boolean connected, halted, authenticated;
    private byte[] rndB, ekRndB; // Ultralight C between the two parts of AUTHENTICATE

    /** A blank tag in its delivery state with a 7-byte uid, now in the reader's field. */
    public NfcTag(Type type, byte[] uid) {
        if (uid.length != 7) throw new IllegalArgumentException("uid must have 7 bytes");
        this.type = type;
        this.uid = uid.clone();
        mem = new byte[type.pages * 4];
        page(0, uid[0], uid[1], uid[2], (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2]));
        page(1, uid[3], uid[4], uid[5], uid[6]);
        page(2, (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]), (byte) 0x48, 0, 0);
        switch (type) {
            case NTAG203:
                page(3, 0xE1, 0x10, type.size, 0x00);
                page(4, 0x01, 0x03, 0xA0, 0x10);
                page(5, 0x44, 0x03, 0x00, 0xFE);
                break;
            case ULTRALIGHT_C:
                page(0x2A, 0x30, 0, 0, 0); // AUTH0: no protection
                page(0x2C, 'B', 'R', 'E', 'A'); // delivery key "BREAKMEIFYOUCAN!"
                page(0x2D, 'K', 'M', 'E', 'I');
                page(0x2E, 'F', 'Y', 'O', 'U');
                page(0x2F, 'C', 'A', 'N', '!');
                break;
            default:
                page(3, 0xE1, 0x10, type.size, 0x00);
                page(4, 0x03, 0x00, 0xFE, 0x00);
                page(type.pages - 5, 0, 0, 0, 0xBD); // dynamic lock bytes
                page(type.pages - 4, 0x04, 0, 0, 0xFF); // CFG0: AUTH0 0xFF, no protection
                page(type.pages - 3, 0x00, 0x05, 0, 0); // CFG1: ACCESS
                page(type.pages - 2, 0xFF, 0xFF, 0xFF, 0xFF); // PWD
        }
        FIELD.put(Arrays.toString(uid), this);
    }

    /** The tag with this uid in the field, or null. */
    static NfcTag inField(byte[] uid) {
        return FIELD.get(Arrays.toString(uid));
    }

    /** The android.nfc.Tag the reader reports for this tag (NfcA with ATQA 0044h, SAK 00h). */
    public Tag tag() {
        Bundle nfca = new Bundle();
        nfca.putShort(NfcA.EXTRA_SAK, (short) 0);
        nfca.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x44, 0x00});
        return Tag.createMockTag(uid, new int[]{TagTechnology.NFC_A}, new Bundle[]{nfca}, 0L);
    }

    /** The intent Android delivers when the tag is held to the device. */
    public Intent intent() {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag())
                .putExtra(NfcAdapter.EXTRA_ID, uid);
    }

    /** A copy of the whole memory. */
    public byte[] image() {
        return mem.clone();
    }

    /** Puts a saved memory image back. */
    public void restore(byte[] image) {
        System.arraycopy(image, 0, mem, 0, mem.length);
    }

    // ---- reader side, used by ShadowNfcA ----

    void connect() {
        if (!connected) reselect();
        connected = true;
    }

    void close() {
        connected = false;
        reselect();
    }

    boolean isConnected() {
        return connected;
    }

    private void reselect() {
        halted = false;
        authenticated = false;
        rndB = null;
    }

    byte[] transceive(byte[] cmd) throws IOException {
        if (!connected) throw new IllegalStateException("Call connect() first!");
        if (halted) throw new TagLostException("Tag was lost.");
        byte[] pendingRndB = rndB, pendingEk = ekRndB;
        rndB = null;
        int code = cmd.length > 0 ? cmd[0] & 0xFF : -1;
        boolean ntag21x = type.storage != 0;
        if (code == 0x60 && cmd.length == 1 && ntag21x) // GET_VERSION
            return new byte[]{0x00, 0x04, 0x04, 0x02, 0x01, 0x00, (byte) type.storage, 0x03};
        if (code == 0x30 && cmd.length == 2) { // READ, 4 pages, rolling over at the end of the readable area
            int addr = cmd[1] & 0xFF, end = readable();
            if (addr >= end) throw nak();
            byte[] out = new byte[16];
            for (int i = 0; i < 4; i++) System.arraycopy(read((addr + i) % end), 0, out, i * 4, 4);
            return out;
        }
        if (code == 0x3A && cmd.length == 3 && ntag21x) { // FAST_READ start..end
            int start = cmd[1] & 0xFF, end = cmd[2] & 0xFF;
            if (start > end || end >= readable()) throw nak();
            byte[] out = new byte[(end - start + 1) * 4];
            for (int p = start; p <= end; p++) System.arraycopy(read(p), 0, out, (p - start) * 4, 4);
            return out;
        }
        if (code == 0xA2 && cmd.length == 6) { // WRITE one page
            int addr = cmd[1] & 0xFF;
            if (addr < 2 || addr >= type.pages || (addr >= auth0() && !authenticated)) throw nak();
            for (int i = 0; i < 4; i++) {
                if (addr == 2 && i < 2) continue; // serial number and internal byte stay
                mem[addr * 4 + i] = addr < 4 ? (byte) (mem[addr * 4 + i] | cmd[2 + i]) : cmd[2 + i]; // lock bits and OTP are set only
            }
            return ACK.clone();
        }
        if (code == 0x1B && cmd.length == 5 && ntag21x) { // PWD_AUTH
            int pwd = (type.pages - 2) * 4;
            if (!Arrays.equals(Arrays.copyOfRange(cmd, 1, 5), Arrays.copyOfRange(mem, pwd, pwd + 4))) throw nak();
            authenticated = true;
            return Arrays.copyOfRange(mem, pwd + 4, pwd + 6); // PACK
        }
        if (code == 0x1A && cmd.length == 2 && cmd[1] == 0 && type == Type.ULTRALIGHT_C) { // AUTHENTICATE, part 1
            authenticated = false;
            rndB = new byte[8];
            RANDOM.nextBytes(rndB);
            ekRndB = des(Cipher.ENCRYPT_MODE, new byte[8], rndB);
            return concat(new byte[]{(byte) 0xAF}, ekRndB);
        }
        if (code == 0xAF && cmd.length == 17 && pendingRndB != null) { // AUTHENTICATE, part 2: ek(RndA + RndB')
            byte[] enc = Arrays.copyOfRange(cmd, 1, 17);
            byte[] plain = des(Cipher.DECRYPT_MODE, pendingEk, enc);
            if (!Arrays.equals(Arrays.copyOfRange(plain, 8, 16), rotate(pendingRndB))) throw nak();
            authenticated = true;
            byte[] rndA = Arrays.copyOfRange(plain, 0, 8);
            return concat(new byte[]{0x00}, des(Cipher.ENCRYPT_MODE, Arrays.copyOfRange(enc, 8, 16), rotate(rndA)));
        }
        throw nak();
    }

    private IOException nak() {
        halted = true; // after a NAK the tag waits to be selected again
        return new IOException("Transceive failed");
    }

    /** First protected page. */
    private int auth0() {
        if (type == Type.ULTRALIGHT_C) return mem[0x2A * 4] & 0xFF;
        if (type == Type.NTAG203) return Integer.MAX_VALUE;
        return mem[(type.pages - 4) * 4 + 3] & 0xFF;
    }

    /** Pages a READ may address: without authentication and with read protection they end at AUTH0. */
    private int readable() {
        int end = type == Type.ULTRALIGHT_C ? 0x2C : type.pages; // the 3DES key can't be read
        boolean readProtected = type == Type.ULTRALIGHT_C ? (mem[0x2B * 4] & 1) == 0
                : type != Type.NTAG203 && (mem[(type.pages - 3) * 4] & 0x80) != 0;
        return readProtected && !authenticated ? Math.min(end, auth0()) : end;
    }

    private byte[] read(int page) {
        if (type.storage != 0 && page >= type.pages - 2) return new byte[4]; // PWD and PACK read as 00h
        return Arrays.copyOfRange(mem, page * 4, page * 4 + 4);
    }

    /** 2-key 3DES in CBC mode with the key of pages 2Ch-2Fh (each half stored byte-reversed). */
    private byte[] des(int mode, byte[] iv, byte[] data) {
        byte[] key = new byte[24];
        for (int i = 0; i < 8; i++) {
            key[7 - i] = mem[0x2C * 4 + i];
            key[15 - i] = mem[0x2E * 4 + i];
        }
        System.arraycopy(key, 0, key, 16, 8);
        try {
            Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
            c.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] rotate(byte[] b) {
        return concat(Arrays.copyOfRange(b, 1, 8), new byte[]{b[0]});
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private void page(int p, int b0, int b1, int b2, int b3) {
        mem[p * 4] = (byte) b0;
        mem[p * 4 + 1] = (byte) b1;
        mem[p * 4 + 2] = (byte) b2;
        mem[p * 4 + 3] = (byte) b3;
    }
}
