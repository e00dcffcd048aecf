package camera;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Wi-Fi camera, a device that is not rebuilt here. It plays the camera's side of
 * the app's UDP protocol on loopback and prints a line for what it learns and sends:
 * - 50025 takes the app's heartbeats and their ports. While they keep coming it sends JPEG frames
 *   that it draws itself to the video port, about ten a second, and a tone to the audio port.
 * - 50007 counts the talkback packets.
 * - 50035 answers a command with the firmware version.
 * - 50036 answers a snapshot command with one snapshot image to the video port.
 */
public class StandInCamera {
    public static final int HEARTBEAT_PORT = 50025;
    public static final int TALKBACK_PORT = 50007;
    public static final int COMMAND_PORT = 50035;
    public static final int SNAPSHOT_PORT = 50036;
    /** Shown by the app as "FW Version: 1.02.03". */
    static final byte[] FIRMWARE_VERSION = {1, 2, 3};
    static final int WIDTH = 640;
    static final int HEIGHT = 480;
    static final int PAYLOAD = 2028;
    static final int TICK_MS = 32;

    /** The ports of the last heartbeat: video, audio, audio2, tx-wakeup, rx-wakeup, cmd1, cmd2. */
    public final int[] ports = new int[7];
    public volatile int talkbackPackets;
    public volatile int framesSent;

    private final List<DatagramSocket> sockets = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();
    private volatile boolean running;
    /** Where the heartbeats come from; null while none came in the last second. */
    private volatile InetAddress app;
    private volatile boolean snapshotWanted;
    private DatagramSocket sender;

    public void start() throws IOException {
        running = true;
        sender = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        sockets.add(sender);
        listen(HEARTBEAT_PORT, 1000, this::onHeartbeat);
        listen(TALKBACK_PORT, 0, this::onTalkback);
        listen(COMMAND_PORT, 0, this::onCommand);
        listen(SNAPSHOT_PORT, 0, this::onSnapshotCommand);
        run(this::stream);
        System.out.println("camera: listening on 127.0.0.1");
    }

    public void stop() throws InterruptedException {
        running = false;
        for (DatagramSocket socket : sockets) {
            socket.close();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        System.out.println("camera: stopped");
    }

    private interface Handler {
        void handle(DatagramSocket socket, DatagramPacket packet) throws IOException;
    }

    /** A receive timeout, if any, hands the handler a null packet. */
    private void listen(int port, int timeoutMs, Handler handler) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        socket.setSoTimeout(timeoutMs);
        sockets.add(socket);
        run(() -> {
            byte[] buffer = new byte[2048];
            while (running) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    packet = null;
                }
                handler.handle(socket, packet);
            }
        });
    }

    private interface Loop {
        void run() throws Exception;
    }

    private void run(Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (Exception e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }, "camera");
        threads.add(thread);
        thread.start();
    }

    private void onHeartbeat(DatagramSocket socket, DatagramPacket packet) {
        if (packet == null) {
            if (app != null) {
                System.out.println("camera: no heartbeat for a second, streaming stops");
            }
            app = null;
            return;
        }
        if (packet.getLength() < 25) {
            return;
        }
        byte[] data = packet.getData();
        boolean changed = app == null;
        for (int i = 0; i < ports.length; i++) {
            int port = readNumber(data, 11 + 2 * i, 2);
            changed |= ports[i] != port;
            ports[i] = port;
        }
        app = packet.getAddress();
        if (changed) {
            System.out.printf("camera: heartbeat from %s, video %d, audio %d, audio2 %d, tx-wakeup %d,"
                    + " rx-wakeup %d, cmd1 %d, cmd2 %d%n", app.getHostAddress(), ports[0], ports[1],
                    ports[2], ports[3], ports[4], ports[5], ports[6]);
        }
    }

    private void onTalkback(DatagramSocket socket, DatagramPacket packet) {
        if (packet.getLength() == 176 && ++talkbackPackets % 500 == 1) {
            System.out.println("camera: talkback packets " + talkbackPackets);
        }
    }

    private void onCommand(DatagramSocket socket, DatagramPacket packet) throws IOException {
        byte[] data = packet.getData();
        if (packet.getLength() < 8 || data[6] != 0x40 || data[7] != 0x33) {
            return;
        }
        byte[] answer = {0, 0x0f, data[2], 0, 14, 0, 0x40, 0x33,
                0, 0, 0, FIRMWARE_VERSION[0], FIRMWARE_VERSION[1], FIRMWARE_VERSION[2]};
        socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
        System.out.printf("camera: firmware version %d.%02d.%02d sent to %s%n", FIRMWARE_VERSION[0],
                FIRMWARE_VERSION[1], FIRMWARE_VERSION[2], packet.getSocketAddress());
    }

    private void onSnapshotCommand(DatagramSocket socket, DatagramPacket packet) {
        byte[] data = packet.getData();
        if (packet.getLength() >= 12 && (data[8] & 0xff) == 0x80 && data[9] == 0x02
                && (data[10] & 0xff) == 0xE0 && data[11] == 0x01) {
            snapshotWanted = true;
        }
    }

    /**
     * Sends a sound packet every tick and a frame every third tick, so that a snapshot never
     * interleaves with a frame.
     */
    private void stream() throws Exception {
        int tick = 0;
        int samples = 0;
        int imageNumber = 0;
        while (running) {
            Thread.sleep(TICK_MS);
            InetAddress to = app;
            if (to == null) {
                continue;
            }
            samples = sendSound(to, ports[1], tick, samples);
            if (tick++ % 3 != 0) {
                continue;
            }
            boolean snapshot = snapshotWanted;
            snapshotWanted = false;
            sendImage(to, ports[0], imageNumber++, drawFrame(framesSent, snapshot), snapshot);
            if (snapshot) {
                System.out.println("camera: snapshot sent to video port " + ports[0]);
            } else if (++framesSent % 50 == 1) {
                System.out.println("camera: frames sent " + framesSent);
            }
        }
    }

    /** 256 samples of a 500 Hz tone, high byte first, after a 16-byte header. */
    private int sendSound(InetAddress to, int port, int sequence, int samples) throws IOException {
        byte[] packet = new byte[528];
        packet[1] = 0x0f;
        packet[2] = (byte) sequence;
        packet[4] = (byte) (packet.length & 0xff);
        packet[5] = (byte) (packet.length >> 8);
        for (int i = 0; i < 256; i++, samples++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 500 * samples / 8000));
            packet[16 + 2 * i] = (byte) (sample >> 8);
            packet[17 + 2 * i] = (byte) sample;
        }
        sender.send(new DatagramPacket(packet, packet.length, to, port));
        return samples % 8000;
    }

    /**
     * A frame shows a white top-left corner, which tells how the picture is turned, a mark that
     * moves across and the frame number; a snapshot is green.
     */
    static byte[] drawFrame(int number, boolean snapshot) throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(snapshot ? new Color(0x1b5e20) : new Color(0x0d47a1));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 80, 80);
        g.setColor(Color.ORANGE);
        g.fillRect(number * 16 % (WIDTH - 80), HEIGHT - 120, 80, 80);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64));
        g.drawString(snapshot ? "SNAPSHOT" : "FRAME " + number, 120, 120);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /** Cuts a JPEG into datagrams of at most 2048 bytes, in the layout that the app joins. */
    private void sendImage(InetAddress to, int port, int imageNumber, byte[] jpeg, boolean snapshot)
            throws IOException {
        int count = (jpeg.length + PAYLOAD - 1) / PAYLOAD;
        SocketAddress address = new InetSocketAddress(to, port);
        for (int index = 0; index < count; index++) {
            int payload = Math.min(PAYLOAD, jpeg.length - index * PAYLOAD);
            byte[] packet = new byte[20 + payload];
            packet[1] = 0x0f;
            packet[2] = (byte) imageNumber;
            writeNumber(packet, 4, 2, packet.length);
            packet[6] = 0x40;
            writeNumber(packet, 7, 2, WIDTH);
            writeNumber(packet, 9, 2, HEIGHT);
            writeNumber(packet, 11, 2, index);
            writeNumber(packet, 13, 2, count);
            writeNumber(packet, 15, 3, jpeg.length);
            packet[18] = (byte) (snapshot ? 1 : 0);
            System.arraycopy(jpeg, index * PAYLOAD, packet, 20, payload);
            sender.send(new DatagramPacket(packet, packet.length, address));
        }
    }

    private static void writeNumber(byte[] data, int offset, int count, int value) {
        for (int i = 0; i < count; i++) {
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static int readNumber(byte[] data, int offset, int count) {
        int value = 0;
        for (int i = count - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }
}
