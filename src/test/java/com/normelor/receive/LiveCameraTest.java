/*
 * Runs MainActivity with its real threads and sockets, and waits with Looping.runUntil for
 * conditions that those threads bring about. Before each test the camera is started and the
 * activity is set up, and the test waits until frames are counted. Afterwards the activity is
 * destroyed, the test waits for isDoConnect to clear, and only then is the camera stopped. The
 * tests read the activity's fields and thread objects directly to check ports, audio, talkback,
 * snapshots, reconnection and the eight-second watchdog.
 */
package com.normelor.receive;

import static com.normelor.receive.Looping.runFor;
import static com.normelor.receive.Looping.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldenia.normelor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import camera.StandInCamera;

/**
 * MainActivity's live view against the stand-in camera on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveCameraTest {
    private StandInCamera camera;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void connect() throws Exception {
        camera = new StandInCamera();
        camera.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // A title starting with FPS= means frames are being counted, so the stream is up before
        // any test body runs; setup fails if this takes more than 15 seconds.
        assertTrue(runUntil(() -> text(R.id.common_title_FPS_text).startsWith("FPS="), 15000));
    }

    @After
    public void disconnect() throws Exception {
        controller.pause().stop().destroy();
        // The result is not asserted, so a slow shutdown only costs up to 20 seconds before the
        // camera is stopped anyway.
        runUntil(() -> !activity.isDoConnect, 20000);
        camera.stop();
    }

    @Test
    public void showsLiveFramesAndAnnouncesTheBoundPortsInTheHeartbeat() throws Exception {
        // An empty status means connected; the lost-camera test expects Not connected in the
        // opposite case.
        assertEquals("", text(R.id.ConnectionState));
        assertEquals(640, frame().getWidth());
        // The camera records the local ports it is told about in camera.ports. Indexes 0, 1 and 4
        // must match the video, audio and heartbeat sockets' own ports.
        assertTrue(runUntil(() -> camera.ports[0] == activity.mNormeLorListerDataThread.getSocketPort()
                && camera.ports[1] == activity.mNormeLorListenAudioDataThread.getSocketPort()
                && camera.ports[4] == activity.mNormeLorSendHBThread.getSocketPort(), 3000));
        // Index 3 is checked against a constant, not against a socket's port.
        assertEquals(50015, camera.ports[3]);
    }

    @Test
    public void viewSwitchButtonsMirrorTheFrames() throws Exception {
        // Positions lie 20 pixels in from the edges of the 640 by 480 frame, so 620 means mirrored
        // left to right and 460 means flipped top to bottom.
        assertTrue(showsCornerAt(20, 20));
        activity.findViewById(R.id.iv_switch_view).performClick();
        assertTrue(showsCornerAt(620, 20));
        activity.findViewById(R.id.iv_switch_up_or_down_view).performClick();
        assertTrue(showsCornerAt(620, 460));
        activity.findViewById(R.id.iv_switch_view).performClick();
        activity.findViewById(R.id.iv_switch_view).performClick();
        activity.findViewById(R.id.iv_switch_up_or_down_view).performClick();
        assertTrue(showsCornerAt(20, 460));
    }

    @Test
    public void soundButtonMutesAndUnmutesTheCameraSound() throws Exception {
        // Counts the bytes written to any AudioTrack through the shadow's listener.
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        // Sound starts muted: a second of streaming plays nothing.
        runFor(1000);
        assertEquals(0, played.get());

        activity.findViewById(R.id.live_sound).performClick();
        // After unmuting, at least four 2048-byte buffers must reach the track within three
        // seconds, and the button must show the enabled icon.
        assertTrue(runUntil(() -> played.get() >= 4 * 2048, 3000));
        assertEquals(R.drawable.ic_sound_enable_land, icon(R.id.live_sound));

        activity.findViewById(R.id.live_sound).performClick();
        assertEquals(R.drawable.ic_sound_mute_land, icon(R.id.live_sound));
        // 300 ms allows a write already under way to land; after that the count must not change
        // for a full second.
        runFor(300);
        int muted = played.get();
        runFor(1000);
        assertEquals(muted, played.get());
    }

    @Test
    public void recordButtonSendsTalkbackToTheCameraUntilPressedAgain() throws Exception {
        // A microphone that delivers 8000 samples a second, as a phone's does.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                try {
                    // Sleeping size / 16 ms per read makes 16000 bytes, 8000 16-bit samples, take
                    // one second.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Returning size reports a full read; the buffer is left as it is.
                return size;
            }
        });
        activity.findViewById(R.id.live_record).performClick();
        assertEquals(R.drawable.sound_stop, icon(R.id.live_record));
        NormeLorSendAudioDataThread sender = activity.mNormeLorRecordThread.mNormeLorSendAudioDataThread;
        // The talkback sender's socket port must show up as camera.ports[2], and at least 50
        // packets must arrive within five seconds.
        assertTrue(runUntil(() -> camera.talkbackPackets >= 50
                && camera.ports[2] == sender.getSocketPort(), 5000));

        // The recorder is kept because stopping clears the activity's reference; its private
        // audioRecord field is then read through reflection.
        NormeLorRecordThread recorder = activity.mNormeLorRecordThread;
        activity.findViewById(R.id.live_record).performClick();
        assertNull(activity.mNormeLorRecordThread);
        assertEquals(R.drawable.sound_record, icon(R.id.live_record));
        Field microphone = NormeLorRecordThread.class.getDeclaredField("audioRecord");
        microphone.setAccessible(true);
        // STATE_UNINITIALIZED shows that the microphone was released when recording stopped.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, ((AudioRecord) microphone.get(recorder)).getState());
        // After a 300 ms grace period the packet count must hold still for 700 ms.
        runFor(300);
        int sent = camera.talkbackPackets;
        runFor(700);
        assertEquals(sent, camera.talkbackPackets);
    }

    @Test
    public void showsTheFirmwareVersionThatTheCameraAnswers() throws Exception {
        // The version text comes from the camera's answer, so it is polled for up to eight
        // seconds.
        assertTrue(runUntil(() -> text(R.id.text_fw_version).equals("FW Version: 1.02.03"), 8000));
    }

    @Test
    public void savesTheCameraSnapshotThenStopsTheSnapshotCommand() throws Exception {
        // The command thread must end on its own once the picture is saved.
        NormeLorSendSnapshotCMDThread command = takeCameraSnapshot();
        assertFalse(command.isAlive());

        // Snapshots go to external storage under iNormeLor/Picture, in one folder per day named
        // with eight digits, with files named year-month-day-hour-minute-second.jpg.
        File[] days = new File(Environment.getExternalStorageDirectory(), "iNormeLor/Picture").listFiles();
        assertEquals(1, days.length);
        File[] pictures = days[0].listFiles();
        assertEquals(1, pictures.length);
        String day = days[0].getName();
        assertTrue(day.matches("\\d{8}"));
        assertTrue(pictures[0].getName().matches(day.substring(0, 4) + "-" + day.substring(4, 6) + "-"
                + day.substring(6) + "-\\d\\d-\\d\\d-\\d\\d\\.jpg"));
        Bitmap snapshot = BitmapFactory.decodeFile(pictures[0].getPath());
        assertEquals(640, snapshot.getWidth());
        // The centre pixel of the camera's picture is greener than it is blue, and the saved JPEG
        // must keep that.
        assertTrue(Color.green(snapshot.getPixel(320, 240)) > Color.blue(snapshot.getPixel(320, 240)));

        // A second snapshot, a second later, is saved as well.
        runFor(1000);
        // File names resolve only to the second, so the one-second wait gives the second file its
        // own name, and two files must exist.
        takeCameraSnapshot();
        assertEquals(2, days[0].listFiles().length);
    }

    private NormeLorSendSnapshotCMDThread takeCameraSnapshot() throws InterruptedException {
        // The view is disabled first so the wait below can detect the end of the command by the
        // view being enabled again.
        activity.snapshotView.setEnabled(false);
        NormeLorSendSnapshotCMDThread command = new NormeLorSendSnapshotCMDThread(activity.mMsgHandler);
        command.setPreview(false);
        command.setRunning(true);
        // Storing the thread in the activity's field lets the wait below see that field cleared to
        // null when the command completes.
        activity.mNormeLorSendSnapshotCMDThread = command;
        command.start();
        assertTrue(runUntil(() -> activity.mNormeLorSendSnapshotCMDThread == null
                && activity.snapshotView.isEnabled(), 8000));
        return command;
    }

    @Test
    public void lostCameraClearsThePictureAndTheStreamComesBackWithIt() throws Exception {
        // Kept so the test can check that this stream thread ends and a different one replaces it.
        NormeLorListenDataThread stream = activity.mNormeLorListerDataThread;
        camera.stop();
        // Losing the camera must clear the picture and the FPS text, show Not connected and end
        // the stream thread within 20 seconds.
        assertTrue(runUntil(() -> frame() == null && text(R.id.common_title_FPS_text).isEmpty()
                && text(R.id.ConnectionState).equals("Not connected") && !stream.isAlive(), 20000));
        // The screen shows this while the other threads are still being stopped off the UI thread.
        assertNotNull(activity.mNormeLorTwcThread);

        // A new camera is started in the same field, so the teardown stops this one.
        camera = new StandInCamera();
        camera.start();
        assertTrue(runUntil(() -> frame() != null && text(R.id.ConnectionState).isEmpty(), 20000));
        // The stream comes back on a new listener thread, not on the old one restarted.
        assertNotSame(stream, activity.mNormeLorListerDataThread);
    }

    @Test
    public void watchdogRestartsTheConnectLoopAfterEightSecondsWithoutFrames() throws Exception {
        // The command thread ends once the camera has answered; only the connect loop starts it again.
        assertTrue(runUntil(() -> !activity.mNormeLorTwcThread.isAlive(), 8000));
        // The ended thread is kept; a different object in the field later means the connect loop
        // ran again.
        NormeLorTWCCMDThread ended = activity.mNormeLorTwcThread;
        camera.stop();
        // 300 ms of real time lets the app's threads meet the closed camera before the main
        // looper's clock is stepped.
        runFor(300);
        // Six seconds of looper time stay under the eight-second watchdog, so the field still
        // holds the ended thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertSame(ended, activity.mNormeLorTwcThread);
        // Four more seconds bring the total to ten, past the watchdog, which restarts the connect
        // loop and so creates a new command thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNotSame(ended, activity.mNormeLorTwcThread);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private Bitmap frame() {
        return ((BitmapDrawable) activity.jpgView.getDrawable()).getBitmap();
    }

    /** Waits for a frame whose white corner stands at x, y. */
    private boolean showsCornerAt(int x, int y) throws InterruptedException {
        // A white pixel has red and blue above 200. Frames are polled for up to three seconds,
        // because a newly decoded frame has to show the new mirroring.
        return runUntil(() -> Color.red(frame().getPixel(x, y)) > 200 && Color.blue(frame().getPixel(x, y)) > 200, 3000);
    }
}
