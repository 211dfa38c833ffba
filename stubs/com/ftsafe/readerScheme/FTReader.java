/*
 * Stand-in for the card reader maker's SDK (com.ftsafe.readerScheme), which no registry serves.
 * It plays one Bluetooth smart-card reader: the bonded Bluetooth devices are the readers it finds,
 * and its slot holds a card image (see SimulatedCard) whose answers it computes. The image in the
 * slot from the start is named by the system property ftreader.card, the reader's serial number by
 * ftreader.serial. Reports reach the handler on the calling thread, as Message.what: 129 a reader
 * found (obj the BluetoothDevice), 0x100 a card inserted, 0x200 a card removed.
 */
package com.ftsafe.readerScheme;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class FTReader {
    private static String slot = System.getProperty("ftreader.card");
    private static FTReader inUse;

    private final Handler handler;
    private final Set<Object> found = new HashSet<>();
    private Object device;
    private SimulatedCard card;

    public FTReader(Context context, Handler handler, int type) {
        this.handler = handler;
    }

    public static void insertCard(String path) {
        slot = path;
        report(0x100);
    }

    public static void removeCard() {
        slot = null;
        if (inUse != null) {
            inUse.card = null;
        }
        report(0x200);
    }

    private static void report(int what) {
        if (inUse != null) {
            inUse.handler.dispatchMessage(inUse.handler.obtainMessage(what));
        }
    }

    public void readerFind() throws FTException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new FTException("Bluetooth is off");
        }
        for (BluetoothDevice bonded : adapter.getBondedDevices()) {
            found.add(bonded);
            handler.dispatchMessage(handler.obtainMessage(129, bonded));
        }
    }

    public void readerOpen(Object device) throws FTException {
        if (!found.contains(device)) {
            throw new FTException("No such reader");
        }
        this.device = device;
        inUse = this;
    }

    public void readerClose() throws FTException {
        device = null;
        card = null;
        if (inUse == this) {
            inUse = null;
        }
    }

    private void checkOpen() throws FTException {
        if (device == null) {
            throw new FTException("Reader not open");
        }
    }

    public byte[] readerGetSerialNumber() throws FTException {
        checkOpen();
        return System.getProperty("ftreader.serial", "FT2024000001").getBytes(StandardCharsets.US_ASCII);
    }

    public int readerGetSlotStatus(int slotIndex) throws FTException {
        checkOpen();
        return slot == null ? 2 : 0;
    }

    public byte[] readerPowerOn(int slotIndex) throws FTException {
        checkOpen();
        if (slot == null) {
            throw new FTException("No card");
        }
        try {
            card = new SimulatedCard(slot);
        } catch (IOException e) {
            throw new FTException(e.getMessage());
        }
        return card.atr;
    }

    public void readerPowerOff(int slotIndex) throws FTException {
        card = null;
    }

    public byte[] readerXfr(int slotIndex, byte[] apdu) throws FTException {
        if (card == null) {
            throw new FTException("Card not powered");
        }
        return card.transmit(apdu);
    }
}
