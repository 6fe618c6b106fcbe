// Stand-in for the tracker hardware: its state, its GATT table and its answers to what the SDK writes.
package tracker;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import static java.nio.charset.StandardCharsets.US_ASCII;

/**
 * A tracker as the SDK sees it over GATT. The command characteristic answers reads (01 OP) with a
 * notification 03 OP value and takes sets (02 OP) on the write alone; the file characteristic
 * answers with the request code + 1 and sends file bytes on the data characteristic, which also
 * takes OTA bytes and carries the button events while streaming. Activity files are handed out
 * newest first, the order the SDK's time base for legacy trackers walks back in. Fields are its
 * state; tests set and read them.
 */
public class FakeTracker {
    public static final int DOUBLE_PRESS = 20, TRIPLE_PRESS = 21;
    static final UUID SERVICE = uuid("3dda0001"), COMMANDS = uuid("3dda0002"), FILES = uuid("3dda0003"), DATA = uuid("3dda0004");
    static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    static final UUID MODEL = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final short ACTIVITY = 0x0100, HARDWARE_LOG = 0x0010, STREAM = (short) 0x8E00, OTA = 0x5A5B;

    public final String name = "Shine", address;
    public String serial, model, firmware;
    public long goal = 1000, points;
    public int clock, battery = 200, mappedPackets, heartbeat, animations, resumedAt = -1;
    public boolean tripleTap, tagging, activated, streaming;
    /** False: writes are still acknowledged, but nothing is answered or done. */
    public boolean answering = true;
    /** The version a firmware image carries: the tracker runs it once a whole image came in and the link dropped. */
    public String imageFirmware;
    public int[] buttonAnimation;
    public byte[] hardwareLog = new byte[0];
    /** Button event type to its six animation bytes. */
    public final Map<Integer, byte[]> mappings = new ConcurrentHashMap<>();
    private final LinkedList<byte[]> files = new LinkedList<>();
    private byte[] ota = new byte[0];
    private int otaTotal, chunkLeft;
    private boolean otaMode;
    BluetoothDevice device;
    TrackerRadio.Link link;

    FakeTracker(String address, String serial, String model, String firmware) {
        this.address = address;
        this.serial = serial;
        this.model = model;
        this.firmware = firmware;
    }

    /** An activity file: format (17 or 18), epoch, then a record per minute of the given steps and points pairs. */
    public static byte[] activityFile(int format, long epoch, int... minutes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(bytes(le().putShort((short) format).putInt((int) epoch)));
        for (int i = 0; i < minutes.length; i += 2) {
            int steps = minutes[i], points = minutes[i + 1];
            if (steps == 0 && points == 0) {
                int idle = 1;
                for (; i + 3 < minutes.length && idle < 253 && minutes[i + 2] == 0 && minutes[i + 3] == 0; i += 2) {
                    idle++;
                }
                out.writeBytes(new byte[]{(byte) 200, (byte) idle});
            } else if (steps < 200 && points < 256 && (format == 17 || steps % 2 == 0)) {
                out.writeBytes(new byte[]{(byte) steps, (byte) points});
            } else {
                out.writeBytes(bytes(le().put((byte) 220).put((byte) 0).putShort((short) steps).putShort((short) points)));
            }
        }
        return out.toByteArray();
    }

    /** Adds a format 17 activity file of the given minutes (steps and points pairs) from epoch on. */
    public void addActivity(long epoch, int... minutes) {
        addFile(activityFile(17, epoch, minutes));
    }

    public synchronized void addFile(byte[] file) {
        files.add(file);
    }

    public synchronized int fileCount() {
        return files.size();
    }

    /** The firmware image bytes stored so far. */
    public synchronized byte[] otaImage() {
        return ota.clone();
    }

    /** A button event (DOUBLE_PRESS, TRIPLE_PRESS), sent while the SDK streams the events. */
    public void press(int event) {
        TrackerRadio.post(() -> {
            if (streaming && link != null) {
                link.notify(DATA, new byte[]{(byte) event});
            }
        });
    }

    byte[] scanRecord() {
        return le().put(new byte[]{2, 1, 6, 13, (byte) 0xFF, 0, 0}).put(Arrays.copyOf(serial.getBytes(US_ASCII), 10))
                .put((byte) (name.length() + 1)).put((byte) 9).put(name.getBytes(US_ASCII)).array();
    }

    List<BluetoothGattService> services() {
        BluetoothGattService tracker = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{COMMANDS, FILES, DATA}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
            // The configuration descriptor gets write permission only, while the Bluetooth
            // standard makes a Client Characteristic Configuration descriptor readable as well as
            // writable.
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            tracker.addCharacteristic(c);
        }
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{FIRMWARE, MODEL}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            c.setValue(uuid.equals(FIRMWARE) ? firmware : model);
            info.addCharacteristic(c);
        }
        return Arrays.asList(tracker, info);
    }

    synchronized void onLink(TrackerRadio.Link link, boolean up) {
        if (up) {
            this.link = link;
        } else if (this.link == link) {
            this.link = null;
            if (imageFirmware != null && otaTotal > 0 && ota.length == otaTotal) {
                firmware = imageFirmware;
            }
            streaming = otaMode = false;
            chunkLeft = 0;
        }
    }

    synchronized void onWrite(TrackerRadio.Link link, UUID uuid, byte[] v) {
        if (!answering || link != this.link || v.length == 0) {
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
        if (DATA.equals(uuid)) {
            data(v);
        } else if (v.length >= 2 && COMMANDS.equals(uuid)) {
            command(v, in);
        } else if (v.length >= 3 && FILES.equals(uuid)) {
            file(v, in);
        }
    }

    private void command(byte[] v, ByteBuffer in) {
        int op = v[1] & 0xFF, sub = v.length > 2 ? v[2] & 0xFF : 0;
        if (v[0] == 1) {
            ByteBuffer r = le().put((byte) 3).put((byte) op);
            switch (op) {
                case 0x01: r.put((byte) version(0)).put((byte) version(1)).putShort((short) version(2)); break;
                case 0x03: r.put(serial.getBytes(US_ASCII)); break;
                case 0x05: r.putInt((int) goal << 8); break;
                case 0x06: r.putInt((int) points); break;
                case 0x07: r.put((byte) sub).put((byte) (sub == 2 ? clock : sub == 3 ? flag(tripleTap) : flag(tagging))); break;
                case 0x08: r.put((byte) battery); break;
                case 0x0A: r.put((byte) sub); if (sub == 1) r.put((byte) mappedPackets); else r.putInt(heartbeat); break;
                case 0xF1: r.put((byte) sub).put((byte) flag(activated)); break;
                default: return;
            }
            link.notify(COMMANDS, bytes(r));
        } else if (v[0] == 2) {
            switch (op) {
                case 0x03: serial = new String(v, 2, 10, US_ASCII); break;
                case 0x05: goal = in.getInt(2) >>> 8; break;
                case 0x06: points = in.getInt(2) & 0xFFFFFFFFL; break;
                case 0x07: if (sub == 2) clock = v[3]; else if (sub == 3) tripleTap = v[3] != 0; break;
                case 0x0A: if (sub == 1) mappedPackets = v[3] & 0xFF; else heartbeat = in.getInt(3); break;
                case 0x0B:
                    if (sub == 0x28) {
                        for (int i = 2; i + 8 <= v.length; i += 8) mappings.put(v[i + 1] & 0xFF, Arrays.copyOfRange(v, i + 2, i + 8));
                    } else if (sub == 0x30) {
                        mappings.clear();
                    }
                    break;
                case 0xF1:
                    if (sub == 0x0B) activated = true;
                    else if (sub == 0x05) animations++;
                    else if (sub == 0x06) buttonAnimation = new int[]{v[3], v[4]};
                    else if (sub == 0x0A) otaMode = false;
                    else if (sub == 0x08) {
                        otaMode = true;
                        link.notify(COMMANDS, new byte[]{3, (byte) 0xF1, 9});
                    }
                    break;
                default:
            }
        }
    }

    private void file(byte[] v, ByteBuffer in) {
        int code = v[0] & 0xFF;
        short handle = in.getShort(1);
        ByteBuffer r = le().put((byte) (code + 1)).putShort(handle);
        switch (code) {
            case 0x05: r.put((byte) 0).putShort((short) files.size()).putInt(files.isEmpty() ? 0 : le(files.getLast()).getInt(2)); break;
            case 0x01:
                if (handle == STREAM) {
                    streaming = true;
                    return;
                }
                byte[] file = files.peekLast();
                for (int i = 0; file != null && i < file.length; i += 20) {
                    link.notify(DATA, Arrays.copyOfRange(file, i, Math.min(file.length, i + 20)));
                }
                r.put((byte) (file == null ? 1 : 0)).putInt(file == null ? 0 : file.length);
                break;
            case 0x03:
                if (handle == ACTIVITY) files.pollLast();
                else if (handle == HARDWARE_LOG) hardwareLog = new byte[0];
                r.put((byte) (handle == ACTIVITY || handle == HARDWARE_LOG ? 0 : 1));
                break;
            case 0x09: r.put((byte) 0).putInt(handle == OTA ? ota.length : files.stream().mapToInt(f -> f.length).sum()); break;
            case 0x07:
                if (handle == STREAM) streaming = false;
                else chunkLeft = 0;
                return;
            case 0x0F: {
                // a chunk: its bytes follow on the data characteristic, answered again once all came
                int start = in.getInt(3);
                boolean ok = otaMode && start <= ota.length;
                if (ok) {
                    ota = Arrays.copyOf(ota, start);
                    chunkLeft = in.getInt(7);
                    otaTotal = in.getInt(11);
                }
                r.put((byte) 0).put((byte) (ok ? 0 : 1));
                break;
            }
            case 0x0B: ota = Arrays.copyOf(ota, Math.min(ota.length, in.getInt(3))); r.put((byte) 0).putInt(ota.length); break;
            case 0x11: {
                // resume: keeps the stored bytes up to the offset when their CRC-32 matches
                int start = in.getInt(3), offset = in.getInt(7);
                CRC32 crc = new CRC32();
                boolean ok = start <= offset && offset <= ota.length;
                if (ok) {
                    crc.update(ota, start, offset - start);
                    ok = (int) crc.getValue() == in.getInt(15);
                }
                if (ok) {
                    ota = Arrays.copyOf(ota, offset);
                    otaTotal = in.getInt(11);
                    resumedAt = offset;
                }
                r.put((byte) (ok ? 0 : 3));
                break;
            }
            case 0x0D: r.put((byte) (otaTotal > 0 && ota.length == otaTotal ? 0 : 5)); break;
            case 0x13: r.put((byte) 0).putShort((short) 39); break;
            default: return;
        }
        link.notify(FILES, bytes(r));
    }

    private void data(byte[] v) {
        int n = Math.min(v.length, chunkLeft);
        if (n <= 0) {
            return;
        }
        ota = Arrays.copyOf(ota, ota.length + n);
        System.arraycopy(v, 0, ota, ota.length - n, n);
        chunkLeft -= n;
        if (chunkLeft == 0) {
            link.notify(FILES, new byte[]{0x10, 0x5B, 0x5A, 1, 0});
        }
    }

    private int version(int part) {
        try {
            return Integer.parseInt(firmware.split("\\.")[part]);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static int flag(boolean value) {
        return value ? 1 : 0;
    }

    private static ByteBuffer le() {
        return ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] bytes(ByteBuffer buffer) {
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    private static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static UUID uuid(String prefix) {
        return UUID.fromString(prefix + "-957f-7d4a-34a6-74696673696d");
    }
}
