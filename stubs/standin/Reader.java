/*
 * STAND-IN, not part of the library: the card reader (PABX terminal) is a device, so this is a
 * plain stand-in for it, used by the tests and the example. It follows the library's frames
 * (Util, Commands) and answers each command from the state that its caller sets.
 * The links (BluetoothReader, AudioReader) feed it the phone's bytes and send its frames back.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import mpos.sdk.lib.util.DESUtil;
import mpos.sdk.lib.util.Util;

public class Reader {
    // The reader's state, set by the caller
    public String version = "";
    public String track1, track2, track3; // null: the track is missing
    public boolean swiped;
    public boolean cardInserted;
    public String atr = "";
    public String holder = "", pan = "", expiry = ""; // expiry YYMM
    public String pin = "";                             // the PIN the card holder enters
    public String pinKey = "";                          // DES / 3DES key for the PIN block
    public String serial = "";
    public int battery;
    public int sleepTime;
    public List<String> aids = new ArrayList<>();
    public long floorLimit;
    public boolean lowBattery;      // every basic command answers 18, card info acks 18
    public boolean corruptNextCrc;  // the next frame goes out with a wrong CRC
    public int packageBytes = 48;   // a longer swipe answer goes in two packages
    public long pause = 150;        // ms between the frames of one answer

    public final List<String> log = new ArrayList<>();
    private final StringBuilder pending = new StringBuilder();
    private final StringBuilder packages = new StringBuilder();
    private String emvState = "idle";
    private long amount;

    /** The phone's bytes (hex); returns the frames to send back, in order. */
    public synchronized List<String> receive(String hex) {
        pending.append(hex.toUpperCase());
        List<String> out = new ArrayList<>();
        while (pending.length() >= 6) {
            int length = (Util.hexToInt(pending.substring(4, 6)) << 1) + 8;
            if (pending.length() < length) break;
            String frame = pending.substring(0, length);
            pending.delete(0, length);
            handle(frame, out);
        }
        if (corruptNextCrc && !out.isEmpty()) {
            corruptNextCrc = false;
            String f = out.get(0);
            out.set(0, f.substring(0, f.length() - 2) + Util.intToHex(Util.hexToInt(f.substring(f.length() - 2)) ^ 0xFF));
        }
        return out;
    }

    private void handle(String frame, List<String> out) {
        if (!Util.isCRCCorrect(frame)) {
            out.add(reply("03", ""));
            return;
        }
        String body = frame.substring(6, frame.length() - 2);
        if ("01".equals(frame.substring(2, 4))) {
            packages.append(body.substring(4));
            out.add(reply("0A", ""));
            return;
        }
        String code = body.substring(0, 4);
        String data = packages + body.substring(4);
        packages.setLength(0);
        if (lowBattery && frame.startsWith("1B")) {
            out.add(reply("18", ""));
            return;
        }
        switch (code) {
            case "2521": out.add(reply("00", ascii(version))); break;
            case "1011": swipe(out); break;
            case "2535": out.add(reply("00", cardInserted ? "01" : "00")); break;
            case "2536": out.add(cardInserted ? reply("00", atr) : reply("12", "")); break;
            case "2537": out.add(reply("00", "")); break;
            case "2538": out.add(cardInserted ? reply("00", apdu(data)) : reply("12", "")); break;
            case "4520": out.add(pin.isEmpty() ? reply("06", "") : reply("00", pinBlock())); break;
            case "252D": out.add(reply("00", deviceInfo(data))); break;
            case "252E": setDeviceInfo(data); out.add(reply("00", "")); break;
            case "5530":
                out.add(reply(lowBattery ? "18" : "00", ""));
                out.add(event("6630", "A1" + ascii(holder) + "A2" + ascii(pan) + "A3" + ascii(expiry)));
                break;
            default: emv(code, data, out);
        }
    }

    private void swipe(List<String> out) {
        if (!swiped) {
            out.add(reply("05", ""));
            return;
        }
        String data = "A1" + track(track1) + "A2" + track(track2) + "A3" + track(track3);
        if (data.length() > packageBytes * 2) {
            int half = data.length() / 4 * 2;
            out.add(frame("1C", "01", "00" + data.substring(0, half)));
            data = data.substring(half);
        }
        out.add(reply("00", data));
    }

    private String apdu(String apdu) {
        // SELECT is answered 9000, any other instruction is not supported (6D00)
        return apdu.length() >= 4 && "A4".equals(apdu.substring(2, 4)) ? "9000" : "6D00";
    }

    private String pinBlock() {
        String block = Util.intToHex(pin.length()).substring(1) + pin;
        block = ("0" + block + "FFFFFFFFFFFFFFFF").substring(0, 16);
        return pinKey.length() == 16 ? DESUtil.encryptionDes(pinKey, block) : DESUtil.encryptionTriDes(pinKey, block);
    }

    private String deviceInfo(String id) {
        switch (id) {
            case "00": return ascii(serial);
            case "01": return Util.intToHex(battery);
            default: return Util.longToHex(sleepTime, 4);
        }
    }

    private void setDeviceInfo(String data) {
        String value = data.substring(2);
        switch (data.substring(0, 2)) {
            case "00": serial = Util.hexToASCII(value); break;
            case "01": battery = Util.hexToInt(value); break;
            default: sleepTime = Util.hexToInt(value);
        }
    }

    /** The EMV transaction: idle -> aid -> pin -> connectivity -> online -> idle. */
    private void emv(String code, String data, List<String> out) {
        String expected = code.equals("5503") ? "aid" : code.equals("5504") ? "pin"
                : code.equals("5506") ? "connectivity" : code.equals("5507") ? "online" : null;
        if (expected != null && !expected.equals(emvState)) {
            out.add(event("6610", "02"));
            return;
        }
        switch (code) {
            case "5502":
                amount = Long.parseLong(data.substring(6, 14), 16);
                out.add(reply("00", ""));
                out.add(event("6611", "01"));
                StringBuilder list = new StringBuilder();
                for (String aid : aids) list.append(list.length() > 0 ? "FF" : "").append(ascii(aid));
                out.add(event("6601", list.toString()));
                emvState = "aid";
                break;
            case "5503":
                out.add(reply("00", ""));
                out.add(event("6602", ""));
                emvState = "pin";
                break;
            case "5504":
                out.add(reply("00", ""));
                out.add(event("6603", ""));
                out.add(event("6604", ""));
                emvState = "connectivity";
                break;
            case "5506":
                out.add(reply("00", ""));
                if ("01".equals(data)) {
                    out.add(event("6605", emvData()));
                    emvState = "online";
                } else {
                    out.add(event("6606", amount <= floorLimit ? "03" : "04"));
                    emvState = "idle";
                }
                break;
            case "5507":
                int at = data.indexOf("8A02");
                boolean approved = at >= 0 && data.startsWith("3030", at + 4);
                out.add(reply("00", ""));
                out.add(event("6606", approved ? "02" : "01"));
                String batch = emvData() + "8A02" + (at >= 0 ? data.substring(at + 4, at + 8) : "0000");
                out.add(event("6607", batch));
                if (approved) log.add(batch);
                emvState = "idle";
                break;
            case "5501":
                out.add(reply("00", ""));
                out.add(event("6606", "05"));
                emvState = "idle";
                break;
            case "5520": log.clear(); out.add(reply("00", "")); break;
            case "5521": out.add(event("6621", Util.intToHex(log.size()))); break;
            case "5522":
                int index = Util.hexToInt(data);
                out.add(index < log.size() ? event("6622", log.get(index)) : event("6610", "03"));
                break;
            case "5532": out.add(reply("00", "")); break;
            default: out.add(reply("01", ""));
        }
    }

    /** TLV of the transaction: 5A PAN, 9F02 amount (BCD). */
    private String emvData() {
        String bcdPan = pan.length() % 2 == 1 ? pan + "F" : pan;
        return "5A" + Util.intToHex(bcdPan.length() / 2) + bcdPan + "9F0206" + String.format("%012d", amount);
    }

    private static String track(String track) {
        return track == null ? "F5" : ascii(track);
    }

    private static String ascii(String text) {
        return Util.bytesToHexString(text.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    private static String reply(String response, String data) {
        return frame("1C", "00", response + data);
    }

    private static String event(String id, String data) {
        return frame("2C", "00", id + data);
    }

    private static String frame(String cmd, String nd, String payload) {
        return Util.getCommandCRC(cmd + nd + Util.intToHex(payload.length() / 2) + payload);
    }
}
