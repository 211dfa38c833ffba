/*
 * Wraps an FTReader for slot 0, tracking whether that slot is powered and the last slot status
 * read. Commands reach the card through readerXfr only after PowerON; before that GetData,
 * GetTLVData and GetAtr return null. GetTLVData answers a two-byte 0x61 reply with an ISO 7816 GET
 * RESPONSE command to fetch the pending data.
 */
package fr.beldarel.service_smartvitale;

import android.content.Context;
import android.os.Handler;

import com.ftsafe.readerScheme.FTException;
import com.ftsafe.readerScheme.FTReader;

class ft_reader {

    private static final String TAG = "ft_reader";
    /**
     * Answer-to-reset bytes returned by the last successful power-on.
     */
    private byte[] atr;
    private int slotIndex = 0x00;
    private boolean m_isPowerOn;
    private FTReader inner_reader;
    /**
     * Also written by BeldarelReader, which treats 0 as card present and 2 as absent.
     */
    public int lastCardStatus;

    public ft_reader(Context context,Handler handler, int selectedType) {
        inner_reader = new FTReader(context, handler, selectedType);
        m_isPowerOn = false;
        // -2 is neither 0 (present) nor 2 (absent), as BeldarelReader reads these values.
        lastCardStatus = -2;
    }

    public boolean IsNotPowerOn() {return !this.m_isPowerOn;}

    public void PowerON() throws FTException {
        if(this.m_isPowerOn)
        {
            return;
        }
        // The flag is set only after readerPowerOn returns, so a thrown FTException leaves the
        // slot marked unpowered.
        atr = inner_reader.readerPowerOn(this.slotIndex);
        m_isPowerOn = true;
        BeldarelReader.Log("ft_reader","PowerOn Return : ");
    }

    public void PowerOFF() {
        if(!this.m_isPowerOn)
        {
            return;
        }
        // On failure the flag stays true, so a later PowerOFF tries again.
        try {
            inner_reader.readerPowerOff(this.slotIndex);
            BeldarelReader.Log("ft_reader","PowerOff : OK");
            m_isPowerOn = false;
        } catch (FTException e) {
            BeldarelReader.Log("ft_reader","PowerOff : NOK");
        }
    }

    public byte[] GetAtr() {
        if (!m_isPowerOn) {
            return null;
        }
        return atr;
    }

    public String getSerialNum() throws FTException {
        byte[] serial = inner_reader.readerGetSerialNumber();
        // An empty serial gives ""; otherwise upper-case hex.
        if (serial.length==0) {
            return "";
        }

        return SVTools.bytesToHex(serial);
    }

    public int GetCardStatus() throws FTException {
        // While powered, returns 0 without querying the slot and without updating lastCardStatus.
        if (m_isPowerOn) {
            return 0;
        }
        lastCardStatus = inner_reader.readerGetSlotStatus(this.slotIndex);
        BeldarelReader.Log("ft_reader","Card Status : " + lastCardStatus);
        return lastCardStatus;
    }

    public Data GetData(String apdu) throws DataException, FTException {
        return GetData(SVTools.hexStringToByteArray(apdu));
    }

    public Data GetTLVData(String apdu) throws DataException, FTException {
        return GetTLVData(SVTools.hexStringToByteArray(apdu));
    }

    public Data GetData(byte[] bytes) throws DataException, FTException {
        if (!m_isPowerOn) {
            return null;
        }
        Data d = new Data();
        BeldarelReader.Log("ft_reader",SVTools.bytesToHex(bytes));
        byte[] response = inner_reader.readerXfr(this.slotIndex, bytes);
        // The full response is copied into Data with its length.
        d.SetData(response,response.length);
        BeldarelReader.Log("ft_reader","Reponse (" + d.GetLength() + ") : " + d.GetString());
        return d;
    }

    public Data GetTLVData(byte[] bytes) throws DataException, FTException {
        if (!m_isPowerOn) {
            return null;
        }
        Data d = new Data();
        BeldarelReader.Log("ft_reader",SVTools.bytesToHex(bytes));
        byte[] response = inner_reader.readerXfr(this.slotIndex, bytes);
        int length = response.length;
        // Example: a reply 61 1A sends 00 C0 00 00 1A and returns that answer in place of the
        // two-byte reply.
        if(length == 2 && response[0] == 0x61)
        {

            byte[] getdata = {0x00, (byte)0xC0, 0x00, 0x00, response[1]};
            byte[] getdata_resp = inner_reader.readerXfr(this.slotIndex,getdata);
            d.SetData(getdata_resp,getdata_resp.length);
            BeldarelReader.Log("ft_reader","Reponse (" + d.GetLength() + ") : " + d.GetString());
            return d;
        }

        d.SetData(response,response.length);
        BeldarelReader.Log("ft_reader","Reponse (" + d.GetLength() + ") : " + d.GetString());
        return d;
    }



    public void readerFind() throws FTException {
        inner_reader.readerFind();
    }

    public void readerOpen(Object device) throws FTException {
        inner_reader.readerOpen(device);
    }

    public void readerClose() {
        // Library errors are swallowed so cleanup code can close even a reader that was never
        // opened.
        try {
            inner_reader.readerClose();
        } catch (FTException e) {}
    }

}
