/*
 * Runs the Bluetooth link end to end under Robolectric. The service connects to a shadowed device,
 * and an acknowledgement command is checked byte for byte on the socket's output. Two meter frames
 * fed into its input in uneven pieces must come out whole through the handler. Those frames, a
 * corrupted copy and an empty frame then go through both parsers, and the listeners' calls are
 * compared as one list of strings.
 */
package com.example.jooronjar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.jooronjar.utils.AnalyAdminTools;
import com.example.jooronjar.utils.AnalyTools;
import com.example.jooronjar.utils.CMDUtils;
import com.example.jooronjar.utils.DigitalTrans;
import com.example.jooronjar.utils.OnWaterAdminListener;
import com.example.jooronjar.utils.WaterCodeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A command goes out as a frame, a meter's replies come back cut from the byte stream and reach the listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeterFrameRoundTripTest {
    /**
     * Both recorders append here in call order, so one string comparison checks which callbacks
     * ran, in what order and with which values.
     */
    private final List<String> heard = new ArrayList<>();
    private final List<Integer> states = new ArrayList<>();
    private final List<byte[]> frames = new ArrayList<>();

    @Test
    public void commandFramesGoOutAndRepliesReachTheListeners() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothService bs = BluetoothService.sharedManager();
        bs.setHandlerContext(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Runs only when waitFor idles the main looper.
                if (msg.what == 1) states.add(msg.arg1);
                else if (msg.what == 2) frames.add((byte[]) msg.obj);
            }
        });
        bs.connect(device);
        waitFor(() -> states.contains(3));
        // Exact equality also rules out any state other than 2 before 3.
        assertEquals("[2, 3]", states.toString());
        // Through this socket's shadow the test reads what the service sent and feeds in what the
        // meter replies.
        ShadowBluetoothSocket meter = Shadow.extract(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));

        // the app acknowledges a record: time BCD, money, mode, account, project; xor checksum last
        CMDUtils.fanhuicunchu(bs, true, "240315123045", 2500, 3, 1001, 7);
        InputStream sent = meter.getOutputStreamSink();
        // available() counts every byte written so far, so out holds the whole command.
        byte[] out = new byte[sent.available()];
        sent.read(out);
        // After AA55 and three bytes, the payload follows argument order: 2500 becomes 000009C4
        // and 1001 becomes 000003E9, 19 bytes in all, matching 0x13. The checksum XORs every byte
        // after AA55.
        assertEquals("AA55 03 01 13 240315123045 000009C4 03 000003E9 00000007".replace(" ", "")
                + DigitalTrans.algorismToHEXString(0x03 ^ 0x01 ^ 0x13 ^ 0x24 ^ 0x03 ^ 0x15 ^ 0x12 ^ 0x30
                ^ 0x45 ^ 0x09 ^ 0xC4 ^ 0x03 ^ 0x03 ^ 0xE9 ^ 0x07), DigitalTrans.bytesToHexString(out));

        // the meter answers a query and sends a record, with noise before and the bytes split
        byte[] query = CMDUtils.frame(0x81, 1, DigitalTrans.hexStringToBytes("01" + "00000042" + "00000007"
                + "000003E9" + "A1B2C3D4" + "0102EEFF" + "04" + "01" + "00000002" + "0000012C" + "05" + "1C" + "02"));
        byte[] record = CMDUtils.frame(0x82, 1, DigitalTrans.hexStringToBytes("240315123045" + "000009C4" + "03"
                + "000003E9" + "001122334455" + "00000007" + "05" + "01" + "CAFEBABE"));
        byte[] stream = DigitalTrans.hexStringToBytes("FF00" + DigitalTrans.bytesToHexString(query)
                + DigitalTrans.bytesToHexString(record));
        OutputStream in = meter.getInputStreamFeeder();
        // The first 9 bytes are the 2 noise bytes plus 7 of the query, so the reader must hold a
        // partial frame until the rest arrives.
        in.write(stream, 0, 9);
        in.flush();
        in.write(stream, 9, stream.length - 9);
        in.flush();
        waitFor(() -> frames.size() == 2);
        // Exact equality shows that the noise was dropped and each frame was cut at its own end.
        assertArrayEquals(query, frames.get(0));
        assertArrayEquals(record, frames.get(1));

        AnalyTools.setWaterCodeLisnter(new Recorder());
        AnalyAdminTools.setWaterAdminListener(new AdminRecorder());
        for (byte[] f : frames) AnalyTools.analyWaterDatas(f);
        // Only the query also goes to the admin parser, which yields the admin entry.
        AnalyAdminTools.analyWaterDatas(frames.get(0));
        // Works on a copy so frames.get(1) stays intact; the flip hits the lowest bit of the final
        // byte.
        byte[] broken = record.clone();
        broken[broken.length - 1] ^= 1;
        AnalyTools.analyWaterDatas(broken); // a bad checksum reaches nobody
        AnalyTools.analyWaterDatas(CMDUtils.frame(0x84, 0, new byte[0]));
        // Fields come out in payload order: 00000042 reads as 66, 0000012C as 300, and
        // 001122334455 as 00:11:22:33:44:55. The query's trailing 1C 02 appear only in the admin
        // entry, as 28 and 2.
        assertEquals("[query true 1 66 7 1001 A1B2C3D4 0102EEFF 4 1 2 300 5, "
                + "record true 240315123045 2500 3 1001 00:11:22:33:44:55 7 2500 5 1 CAFEBABE, "
                + "admin query true 28 2, rate false]", heard.toString());
        bs.stop();
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // This allows up to 500 rounds of 10 ms, about 5 s; each round idles the main looper so
        // messages from the service's threads get handled.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks again after the loop, so a condition met on the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Callbacks these frames shouldn't trigger still add a bare label, so any unexpected call
     * changes heard and fails the comparison.
     */
    private class Recorder implements WaterCodeListener {
        @Override
        public void chaxueNewshebeiOnback(boolean ok, int use, int dev, int prj, int acc, byte[] key, byte[] random,
                                          int sub, int devState, int devNum, int remain, String protocol) {
            heard.add("query " + ok + " " + use + " " + dev + " " + prj + " " + acc + " "
                    + DigitalTrans.bytesToHexString(key) + " " + DigitalTrans.bytesToHexString(random) + " "
                    + sub + " " + devState + " " + devNum + " " + remain + " " + protocol);
        }

        @Override
        public void caijishujuOnback(boolean ok, String time, int money, int mode, int acc, String mac, int prj,
                                     String moneyText, String protocol, String gate, String cookie) {
            heard.add("record " + ok + " " + time + " " + money + " " + mode + " " + acc + " " + mac + " " + prj
                    + " " + moneyText + " " + protocol + " " + gate + " " + cookie);
        }

        @Override
        public void xiafafeilvOnback(boolean ok) {
            heard.add("rate " + ok);
        }

        @Override
        public void jieshufeilvOnback(boolean ok, int money) {
            heard.add("rate end");
        }

        @Override
        public void fanhuicunchuOnback(boolean ok) {
            heard.add("ack");
        }

        @Override
        public void stopDeal(boolean ok) {
            heard.add("stop");
        }

        @Override
        public void startDeal(boolean ok) {
            heard.add("start");
        }
    }

    private class AdminRecorder implements OnWaterAdminListener {
        @Override
        public void chaxueshebeiOnback(boolean ok, int model, int kind) {
            heard.add("admin query " + ok + " " + model + " " + kind);
        }

        @Override
        public void qingchushebeiOnback(boolean ok, int kind, int model) {
            heard.add("clear");
        }

        @Override
        public void xiafaxiangmuOnback(boolean ok, int kind, int model) {
            heard.add("project");
        }

        @Override
        public void settingDeciveType(boolean ok) {
            heard.add("type");
        }
    }
}
