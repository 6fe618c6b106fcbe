package com.evlaria.ble.obfuscated;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.obladex.ble.shine.ShineDevice;
import com.obladex.ble.util.ByteUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The link to one tracker over a Gatt from GattFactory. After the link is up it discovers the
 * services, turns on notifications of the command (3dda0002), file (3dda0003) and data (3dda0004)
 * characteristics and then reports the handshake. The firmware version and model number are read
 * from the Device Information service.
 *
 * A command is written to its characteristic and answered by notifications: on its own
 * characteristic, or for a file command also file data on the data characteristic. Each answer on
 * a control characteristic is reported (onResponseReceived) whether or not it completes the
 * command; data only feeds the command. A command that completes on the write itself is reported
 * then. A command left pending for its timeout is reported with 2.
 *
 * GATT operations go out one at a time, in order. Every call and every callback runs under lock,
 * the same lock ShineProfile holds.
 */
public class ShineTransport {
   public static final String SERVICE_UUID = "3dda0001-957f-7d4a-34a6-74696673696d";
   public static final String COMMAND_UUID = "3dda0002-957f-7d4a-34a6-74696673696d";
   public static final String FILE_UUID = "3dda0003-957f-7d4a-34a6-74696673696d";
   public static final String DATA_UUID = "3dda0004-957f-7d4a-34a6-74696673696d";
   public static final String DEVICE_INFO_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
   public static final String FIRMWARE_VERSION_UUID = "00002a26-0000-1000-8000-00805f9b34fb";
   public static final String MODEL_NUMBER_UUID = "00002a24-0000-1000-8000-00805f9b34fb";
   // bytes of one data packet, the tracker's write size
   private static final int PACKET_SIZE = 20;
   private static final int GATT_FAILURE = 257;

   public final Object lock = new Object();

   private Context context;
   private ShineDevice device;
   private ShineSession session;
   private TransportListener listener;
   private Gatt gatt;
   // 0 down, 1 connecting, 2 link up and handshaking, 3 ready, 4 disconnecting
   private int link;
   private int notifyCount;
   private Characteristic commandCharacteristic;
   private Characteristic fileCharacteristic;
   private Characteristic dataCharacteristic;
   private Characteristic firmwareCharacteristic;
   private Characteristic modelCharacteristic;
   private LinkedList<Request> requests = new LinkedList<Request>();
   private Request pending;
   // the command last executed, while it waits for its answers
   private BaseCommand current;
   private boolean firstResponse;
   private Timer timer;
   private TimerTask timeoutTask;
   // data transfer
   private byte[] transferData;
   private int transferredSize;
   private float interpacketDelay;
   private int transferId;
   private boolean transferring;
   private TimerTask packetTask;

   public interface TransportListener {
      void onHandshake(int result);

      void onConnectionStateChange(int result, int state);

      void onReadRemoteRssi(int result, int rssi);

      void onFirmwareVersionRead(int result, String version);

      void onModelNumberRead(int result, String modelNumber);

      void onRequestSent(BaseCommand command, int result);

      void onPackageTransferred(int result, int totalSize, int transferredSize);

      void onFirstResponseReceived(BaseCommand command, int result, byte[] data);

      void onResponseReceived(BaseCommand command, int result);
   }

   /**
    * One GATT operation waiting its turn.
    */
   private static class Request {
      static final int WRITE = 0;
      static final int READ = 1;
      static final int NOTIFY = 2;
      int type;
      Characteristic characteristic;
      byte[] value;
      BaseCommand command;
      boolean queued;
      // the transfer a data packet belongs to, -1 for anything else
      int packetId = -1;

      Request(int type, Characteristic characteristic, byte[] value) {
         this.type = type;
         this.characteristic = characteristic;
         this.value = value;
      }
   }

   private GattListener gattListener = new GattListener() {
      @Override
      public void onCharacteristicChanged(Characteristic characteristic) {
         synchronized(lock) {
            ShineTransport.this.handleNotification(characteristic.getUuid(), characteristic.getValue());
         }
      }

      @Override
      public void onCharacteristicRead(Characteristic characteristic, int status) {
         synchronized(lock) {
            Request request = ShineTransport.this.takePending(Request.READ);
            if(request != null) {
               ShineTransport.this.onRead(request, status, status == 0 ? characteristic.getStringValue(0) : null);
            }
            ShineTransport.this.pump();
         }
      }

      @Override
      public void onCharacteristicWrite(Characteristic characteristic, int status) {
         synchronized(lock) {
            Request request = ShineTransport.this.takePending(Request.WRITE);
            if(request != null) {
               ShineTransport.this.onWritten(request, status);
            }
            ShineTransport.this.pump();
         }
      }

      @Override
      public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
         synchronized(lock) {
            if(status == 0 && newState == BluetoothProfile.STATE_CONNECTED) {
               link = 2;
               listener.onConnectionStateChange(0, newState);
               // the listener may have dropped the link already
               if(link == 2 && !gatt.discoverServices()) {
                  listener.onHandshake(1);
               }
            } else {
               ShineTransport.this.resetLink();
               listener.onConnectionStateChange(status, newState);
            }
         }
      }

      @Override
      public void onDescriptorRead(Descriptor descriptor, int status) {
      }

      @Override
      public void onDescriptorWrite(Descriptor descriptor, int status) {
         synchronized(lock) {
            Request request = ShineTransport.this.takePending(Request.NOTIFY);
            if(request != null) {
               ShineTransport.this.onNotifyDone(status);
            }
            ShineTransport.this.pump();
         }
      }

      @Override
      public void onNotificationChanged(Characteristic characteristic, boolean enabled) {
         synchronized(lock) {
            Request request = ShineTransport.this.takePending(Request.NOTIFY);
            if(request != null) {
               ShineTransport.this.onNotifyDone(enabled ? 0 : GATT_FAILURE);
            }
            ShineTransport.this.pump();
         }
      }

      @Override
      public void onRssiRead(int rssi, int status) {
         synchronized(lock) {
            listener.onReadRemoteRssi(status, rssi);
         }
      }

      @Override
      public void onServicesDiscovered(int status) {
         synchronized(lock) {
            ShineTransport.this.handshake(status);
         }
      }
   };

   public ShineTransport(Context context, ShineDevice device) {
      this.context = context;
      this.device = device;
   }

   public void setSession(ShineSession session) {
      this.session = session;
   }

   public ShineDevice getDevice() {
      return this.device;
   }

   /**
    * Opens a new connection; a connection left from before is closed first.
    */
   public boolean connect(boolean autoConnect, TransportListener listener) {
      synchronized(this.lock) {
         this.listener = listener;
         if(this.gatt == null) {
            this.gatt = GattFactory.createGatt(this.context, this.device.getDevice().getDevice());
         } else {
            this.gatt.close();
         }
         if(this.gatt == null) {
            return false;
         }
         this.resetLink();
         this.link = 1;
         boolean result = this.gatt.connect(autoConnect, this.gattListener);
         if(!result) {
            this.link = 0;
         }
         return result;
      }
   }

   /**
    * Connects again over the connection opened by connect(boolean, TransportListener).
    */
   public boolean connect() {
      synchronized(this.lock) {
         if(this.gatt == null) {
            return false;
         }
         this.resetLink();
         this.link = 1;
         boolean result = this.gatt.reconnect();
         if(!result) {
            this.link = 0;
         }
         return result;
      }
   }

   /**
    * The link drop is reported later through onConnectionStateChange.
    */
   public void disconnect() {
      synchronized(this.lock) {
         if(this.gatt == null) {
            return;
         }
         this.link = 4;
         this.gatt.disconnect();
      }
   }

   public void close() {
      synchronized(this.lock) {
         this.resetLink();
         if(this.gatt != null) {
            this.gatt.close();
         }
         if(this.timer != null) {
            this.timer.cancel();
            this.timer = null;
         }
      }
   }

   /**
    * True while the connection is to this transport's own device.
    */
   public boolean isPaired() {
      synchronized(this.lock) {
         return this.gatt != null && this.gatt.getDevice() != null;
      }
   }

   /**
    * Starts reading the firmware version, answered by onFirmwareVersionRead. False when the device
    * has none to read.
    */
   public boolean readFirmwareVersion() {
      synchronized(this.lock) {
         return this.read(this.firmwareCharacteristic);
      }
   }

   /**
    * Starts reading the model number, answered by onModelNumberRead. False when the device has
    * none to read.
    */
   public boolean readModelNumber() {
      synchronized(this.lock) {
         return this.read(this.modelCharacteristic);
      }
   }

   public boolean readRemoteRssi() {
      synchronized(this.lock) {
         return this.gatt != null && this.link >= 2 && this.link <= 3 && this.gatt.readRemoteRssi();
      }
   }

   /**
    * Sends the command now; it takes over from the command before it, whose later answers are
    * dropped. False when the link is not ready or the command has nowhere to go.
    */
   public boolean execute(BaseCommand command) {
      synchronized(this.lock) {
         Request request = this.requestFor(command);
         if(request == null) {
            return false;
         }
         this.cancelTimeout();
         this.current = command;
         this.firstResponse = false;
         this.requests.add(request);
         this.pump();
         return true;
      }
   }

   /**
    * Sends the command after the operations already waiting. Its only outcome is onRequestSent;
    * it does not take over from the executed command.
    */
   public boolean queue(BaseCommand command) {
      synchronized(this.lock) {
         Request request = this.requestFor(command);
         if(request == null) {
            return false;
         }
         request.queued = true;
         this.requests.add(request);
         this.pump();
         return true;
      }
   }

   /**
    * Writes data to the data characteristic in packets of PACKET_SIZE bytes, interpacketDelay
    * milliseconds apart, each reported through onPackageTransferred. The executed command waits
    * without a timeout meanwhile.
    */
   public void startTransfer(byte[] data, float interpacketDelay) {
      synchronized(this.lock) {
         this.endTransfer();
         this.cancelTimeout();
         this.transferData = data;
         this.transferredSize = 0;
         this.interpacketDelay = interpacketDelay;
         this.transferring = true;
         ++this.transferId;
         this.sendPacket(this.transferId);
      }
   }

   public void stopTransfer() {
      synchronized(this.lock) {
         if(!this.transferring) {
            return;
         }
         this.endTransfer();
         if(this.current != null && this.current.isPending()) {
            this.startTimeout(this.current);
         }
      }
   }

   private Request requestFor(BaseCommand command) {
      if(this.link != 3 || command == null || command.getPayload() == null) {
         return null;
      }
      Characteristic characteristic = this.characteristicFor(command.getUuid());
      if(characteristic == null) {
         return null;
      }
      Request request = new Request(Request.WRITE, characteristic, command.getPayload());
      request.command = command;
      return request;
   }

   private Characteristic characteristicFor(String uuid) {
      if(COMMAND_UUID.equalsIgnoreCase(uuid)) {
         return this.commandCharacteristic;
      } else if(FILE_UUID.equalsIgnoreCase(uuid)) {
         return this.fileCharacteristic;
      } else if(DATA_UUID.equalsIgnoreCase(uuid)) {
         return this.dataCharacteristic;
      }
      return null;
   }

   private boolean read(Characteristic characteristic) {
      if(characteristic == null || this.link < 2 || this.link > 3) {
         return false;
      }
      this.requests.add(new Request(Request.READ, characteristic, null));
      this.pump();
      return true;
   }

   /**
    * Issues waiting operations while none is outstanding. One the stack refuses is finished at
    * once as failed.
    */
   private void pump() {
      while(this.pending == null && !this.requests.isEmpty()) {
         Request request = this.requests.removeFirst();
         if(this.gatt == null) {
            this.requests.clear();
            return;
         }
         this.pending = request;
         boolean sent;
         if(request.type == Request.WRITE) {
            sent = request.characteristic.setValue(request.value) && this.gatt.writeCharacteristic(request.characteristic);
         } else if(request.type == Request.READ) {
            sent = this.gatt.readCharacteristic(request.characteristic);
         } else {
            sent = this.gatt.setNotify(request.characteristic, true);
         }
         if(!sent && this.pending == request) {
            this.pending = null;
            if(request.type == Request.WRITE) {
               this.onWritten(request, GATT_FAILURE);
            } else if(request.type == Request.READ) {
               this.onRead(request, GATT_FAILURE, null);
            } else {
               this.onNotifyDone(GATT_FAILURE);
            }
         }
      }
   }

   private Request takePending(int type) {
      Request request = this.pending;
      if(request == null || request.type != type) {
         return null;
      }
      this.pending = null;
      return request;
   }

   private void handshake(int status) {
      if(this.link != 2) {
         return;
      }
      Service service = (status == 0) ? this.gatt.getService(SERVICE_UUID) : null;
      if(service != null) {
         this.commandCharacteristic = service.getCharacteristic(COMMAND_UUID);
         this.fileCharacteristic = service.getCharacteristic(FILE_UUID);
         this.dataCharacteristic = service.getCharacteristic(DATA_UUID);
      }
      Service info = (status == 0) ? this.gatt.getService(DEVICE_INFO_UUID) : null;
      this.firmwareCharacteristic = (info != null) ? info.getCharacteristic(FIRMWARE_VERSION_UUID) : null;
      this.modelCharacteristic = (info != null) ? info.getCharacteristic(MODEL_NUMBER_UUID) : null;
      if(service == null || this.commandCharacteristic == null || this.fileCharacteristic == null
            || this.dataCharacteristic == null) {
         this.listener.onHandshake(status != 0 ? status : 1);
         return;
      }

      this.notifyCount = 3;
      this.requests.add(new Request(Request.NOTIFY, this.commandCharacteristic, null));
      this.requests.add(new Request(Request.NOTIFY, this.fileCharacteristic, null));
      this.requests.add(new Request(Request.NOTIFY, this.dataCharacteristic, null));
      this.pump();
   }

   private void onNotifyDone(int status) {
      if(this.link != 2 || this.notifyCount <= 0) {
         return;
      }
      if(status != 0) {
         this.notifyCount = 0;
         this.requests.clear();
         this.listener.onHandshake(status);
         return;
      }
      if(--this.notifyCount == 0) {
         this.link = 3;
         this.listener.onHandshake(0);
      }
   }

   private void onRead(Request request, int status, String value) {
      int result = (status == 0 && value != null) ? 0 : 1;
      if(request.characteristic == this.firmwareCharacteristic) {
         this.listener.onFirmwareVersionRead(result, value);
      } else if(request.characteristic == this.modelCharacteristic) {
         this.listener.onModelNumberRead(result, value);
      }
   }

   private void onWritten(Request request, int status) {
      int result = (status == 0) ? 0 : 1;
      if(request.packetId != -1) {
         this.onPacketWritten(request, status);
      } else if(request.queued) {
         request.command.onResponse(result);
         this.listener.onRequestSent(request.command, result);
      } else {
         BaseCommand command = request.command;
         // an answered or superseded command has nothing more to report
         if(command != this.current) {
            return;
         }
         this.listener.onRequestSent(command, result);
         if(command != this.current) {
            return;
         }
         if(result != 0) {
            this.current = null;
            return;
         }
         command.onResponse(0);
         if(command.isCompleted()) {
            this.current = null;
            this.listener.onResponseReceived(command, 0);
         } else {
            this.startTimeout(command);
         }
      }
   }

   private void handleNotification(String uuid, byte[] value) {
      BaseCommand command = this.current;
      boolean data = DATA_UUID.equalsIgnoreCase(uuid);
      if(command == null || !command.isPending()
            || !(uuid.equalsIgnoreCase(command.getUuid()) || (data && FILE_UUID.equalsIgnoreCase(command.getUuid())))) {
         if(this.session != null) {
            JSONObject args = new JSONObject();
            try {
               args.put("uuid", uuid);
               args.put("data", ByteUtils.toHexString(value));
            } catch (JSONException e) {
               e.printStackTrace();
            }
            this.session.addEvent(new UnexpectedEvent(this.link, "onCharacteristicChanged", args));
         }
         return;
      }

      command.handleResponse(uuid, value);
      if(!this.firstResponse) {
         this.firstResponse = true;
         this.listener.onFirstResponseReceived(command, 0, value);
      }
      if(command.isCompleted()) {
         this.cancelTimeout();
         this.current = null;
      } else {
         // more to come: the wait starts over unless a transfer runs; data only feeds the command
         if(!this.transferring) {
            this.startTimeout(command);
         }
         if(data) {
            return;
         }
      }
      this.listener.onResponseReceived(command, 0);
   }

   private void sendPacket(int id) {
      if(!this.transferring || id != this.transferId) {
         return;
      }
      int end = Math.min(this.transferData.length, this.transferredSize + PACKET_SIZE);
      Request request = new Request(Request.WRITE, this.dataCharacteristic,
            Arrays.copyOfRange(this.transferData, this.transferredSize, end));
      request.packetId = id;
      this.requests.add(request);
      this.pump();
   }

   private void onPacketWritten(Request request, int status) {
      if(!this.transferring || request.packetId != this.transferId) {
         return;
      }
      if(status == 0) {
         this.transferredSize += request.value.length;
      }
      this.listener.onPackageTransferred(status, this.transferData.length, this.transferredSize);
      // the listener may have stopped the transfer
      if(!this.transferring || request.packetId != this.transferId) {
         return;
      }
      if(status != 0 || this.transferredSize >= this.transferData.length) {
         this.stopTransfer();
         return;
      }

      final int id = this.transferId;
      long delay = Math.round(this.interpacketDelay);
      if(delay <= 0) {
         this.sendPacket(id);
         return;
      }
      this.packetTask = new TimerTask() {
         @Override
         public void run() {
            synchronized(lock) {
               ShineTransport.this.sendPacket(id);
            }
         }
      };
      this.timer().schedule(this.packetTask, delay);
   }

   private void endTransfer() {
      this.transferring = false;
      this.transferData = null;
      if(this.packetTask != null) {
         this.packetTask.cancel();
         this.packetTask = null;
      }
      Iterator<Request> iterator = this.requests.iterator();
      while(iterator.hasNext()) {
         if(iterator.next().packetId != -1) {
            iterator.remove();
         }
      }
   }

   private void startTimeout(final BaseCommand command) {
      this.cancelTimeout();
      int timeout = command.getTimeout();
      if(timeout <= 0) {
         return;
      }
      this.timeoutTask = new TimerTask() {
         @Override
         public void run() {
            synchronized(lock) {
               if(timeoutTask != this || current != command || !command.isPending()) {
                  return;
               }
               timeoutTask = null;
               current = null;
               listener.onResponseReceived(command, 2);
            }
         }
      };
      this.timer().schedule(this.timeoutTask, timeout);
   }

   private void cancelTimeout() {
      if(this.timeoutTask != null) {
         this.timeoutTask.cancel();
         this.timeoutTask = null;
      }
   }

   private Timer timer() {
      if(this.timer == null) {
         this.timer = new Timer("ShineTransportTimer", true);
      }
      return this.timer;
   }

   /**
    * Forgets everything of the link: waiting operations, the executed command, the transfer.
    */
   private void resetLink() {
      this.link = 0;
      this.notifyCount = 0;
      this.requests.clear();
      this.pending = null;
      this.current = null;
      this.cancelTimeout();
      this.endTransfer();
   }
}
