/*
 * Stand-in for the padlock's NFC-V (ISO 15693) tag, a device that these machines lack. Its Tag is
 * handed to the app the way the phone's NFC adapter does; the tag keeps blockCount blocks of
 * 4 bytes and answers Write Single Block (0x21) frames as the tag does.
 */
package com.quavonix.ineosense.acspadlocknfcdemo;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.util.Arrays;

public class PadlockTag {

    private final byte[][] blocks;
    private final Tag tag;

    public PadlockTag(int blockCount) {
        blocks = new byte[blockCount][];
        INfcTag tagService = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[]{INfcTag.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isTagUpToDate":
                            return true;
                        case "transceive":
                            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, transceive((byte[]) args[1]));
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        tag = new Tag(new byte[8], new int[]{TagTechnology.NFC_V}, new Bundle[]{new Bundle()}, 0, 0, tagService);
        // Robolectric's connect() leaves the tag unmarked; a real connect marks it.
        tag.setConnectedTechnology(TagTechnology.NFC_V);
    }

    public Tag getTag() {
        return tag;
    }

    public byte[] getBlock(int block) {
        return blocks[block];
    }

    private byte[] transceive(byte[] frame) {
        if (frame.length != 7 || frame[1] != 0x21) {
            return new byte[]{0x01, 0x01}; // command not supported
        }
        int block = frame[2] & 0xFF;
        if (block >= blocks.length) {
            return new byte[]{0x01, 0x10}; // block not available
        }
        blocks[block] = Arrays.copyOfRange(frame, 3, 7);
        return new byte[]{0x00};
    }
}
