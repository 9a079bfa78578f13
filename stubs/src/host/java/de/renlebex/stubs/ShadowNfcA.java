/*
 * Stands in for the NFC tag (a device) on the reader's side: the Robolectric shadow of
 * android.nfc.tech.NfcA (registered in robolectric.properties). connect, close, isConnected and
 * transceive reach the NfcTag in the field with the Tag's uid; as on Android, the connection
 * belongs to the tag, so all NfcA objects of one tag share it. Without a tag in the field the tag
 * is lost.
 */
package de.renlebex.stubs;

import android.nfc.TagLostException;
import android.nfc.tech.NfcA;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

@Implements(NfcA.class)
public class ShadowNfcA extends ShadowBasicTagTechnology {

    @RealObject
    private NfcA nfcA;

    private NfcTag inField() {
        return NfcTag.inField(nfcA.getTag().getId());
    }

    private NfcTag tag() throws TagLostException {
        NfcTag tag = inField();
        if (tag == null) throw new TagLostException("Tag was lost.");
        return tag;
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        return tag().transceive(data);
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        tag().connect();
    }

    @Override
    @Implementation
    protected void close() {
        NfcTag tag = inField();
        if (tag != null) tag.close();
    }

    @Override
    @Implementation
    protected boolean isConnected() {
        NfcTag tag = inField();
        return tag != null && tag.isConnected();
    }
}
