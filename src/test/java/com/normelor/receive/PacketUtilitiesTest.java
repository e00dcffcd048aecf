package com.normelor.receive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

public class PacketUtilitiesTest {
    private static final byte[] JPEG = new byte[5000];

    static {
        for (int i = 0; i < JPEG.length; i++) {
            JPEG[i] = (byte) (i * 7);
        }
    }

    @Test
    public void joinsTheDatagramsOfAnImageOnceTheLastArrives() {
        PacketUtilities joiner = new PacketUtilities();
        assertNull(feed(joiner, 3, 0));
        assertNull(feed(joiner, 3, 1));
        assertArrayEquals(JPEG, feed(joiner, 3, 2));
    }

    @Test
    public void aGapOrAnotherImageDropsTheUnfinishedImage() {
        PacketUtilities joiner = new PacketUtilities();
        feed(joiner, 3, 0);
        assertNull(feed(joiner, 3, 2));

        feed(joiner, 4, 0);
        feed(joiner, 5, 1);
        assertNull(feed(joiner, 4, 2));

        feed(joiner, 6, 0);
        feed(joiner, 6, 1);
        assertArrayEquals(JPEG, feed(joiner, 6, 2));
    }

    private static byte[] feed(PacketUtilities joiner, int number, int index) {
        byte[] data = datagram(number, index);
        return joiner.setPacket(data, data.length);
    }

    /** Datagram index of image number, in the camera's layout: 2028 JPEG bytes each but the last. */
    private static byte[] datagram(int number, int index) {
        int from = index * 2028;
        int payload = Math.min(2028, JPEG.length - from);
        byte[] data = Arrays.copyOf(new byte[] {0, 0x0f, (byte) number, 0, (byte) (20 + payload), (byte) ((20 + payload) >> 8),
                0x40, (byte) 0x80, 2, (byte) 0xe0, 1, (byte) index, 0, 3, 0, (byte) JPEG.length, (byte) (JPEG.length >> 8), 0,
                0, 0}, 20 + payload);
        System.arraycopy(JPEG, from, data, 20, payload);
        return data;
    }
}
