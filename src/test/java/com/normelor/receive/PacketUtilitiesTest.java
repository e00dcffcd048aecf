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
        assertNull(joiner.setPacket(datagram(3, 0), datagram(3, 0).length));
        assertNull(joiner.setPacket(datagram(3, 1), datagram(3, 1).length));
        assertArrayEquals(JPEG, joiner.setPacket(datagram(3, 2), datagram(3, 2).length));
    }

    @Test
    public void aGapOrAnotherImageDropsTheUnfinishedImage() {
        PacketUtilities joiner = new PacketUtilities();
        joiner.setPacket(datagram(3, 0), datagram(3, 0).length);
        assertNull(joiner.setPacket(datagram(3, 2), datagram(3, 2).length));

        joiner.setPacket(datagram(4, 0), datagram(4, 0).length);
        joiner.setPacket(datagram(5, 1), datagram(5, 1).length);
        assertNull(joiner.setPacket(datagram(4, 2), datagram(4, 2).length));

        joiner.setPacket(datagram(6, 0), datagram(6, 0).length);
        joiner.setPacket(datagram(6, 1), datagram(6, 1).length);
        assertArrayEquals(JPEG, joiner.setPacket(datagram(6, 2), datagram(6, 2).length));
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
