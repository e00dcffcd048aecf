package com.normelor.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class NormeLorListenAudioDataThreadTest {
    @Test
    public void playsPacketsWhoseSizeHasALowByteUnder16WithTheSamplesSwapped() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        NormeLorListenAudioDataThread listener = new NormeLorListenAudioDataThread(new Handler(Looper.getMainLooper()));
        listener.setRunning(true);
        listener.start();
        assertTrue(Looping.waitUntil(() -> listener.getSocketPort() > 0, 2000));
        listener.setSoundFlag(1);

        // 520 bytes (0x0208): a 16-byte header and 252 samples 0x0102, high byte first.
        byte[] packet = new byte[520];
        packet[4] = 0x08;
        packet[5] = 0x02;
        for (int i = 16; i < packet.length; i += 2) {
            packet[i] = 1;
            packet[i + 1] = 2;
        }
        try (DatagramSocket camera = new DatagramSocket()) {
            for (int i = 0; i < 4; i++) {
                camera.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), listener.getSocketPort()));
            }
        }
        assertTrue(Looping.waitUntil(() -> played.size() >= 4 * 504, 2000));
        assertEquals(4 * 504, played.size());
        assertEquals(2, played.toByteArray()[0]);
        assertEquals(1, played.toByteArray()[1]);
        listener.setRunning(false);
        listener.join();
    }
}
