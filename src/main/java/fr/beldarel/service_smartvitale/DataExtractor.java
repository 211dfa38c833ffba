/*
 * Reads one health-insurance smart card from power-on to a finished XML result handed back to
 * BeldarelReader. StartDataExtration waits for a powered card. ExtractDatas then checks the
 * reader's hashed serial number and reads the ATR to choose VITALE_1 or VITALE_2. It runs that
 * type's set-up steps: raw addressing for VITALE_1, or file selection, certificate checks and
 * internal authentication for VITALE_2. It then walks the card's content table, uncompacts each
 * logic zone under m_cardDatasRoot, derives extra fields, builds the display sections and strips
 * the raw zones. Every step shares state through the member fields that Reset clears, so the steps
 * must run in the order ExtractDatas calls them; a DataException or FTException ends the read with
 * its message.
 */
package fr.beldarel.service_smartvitale;

import com.ftsafe.readerScheme.FTException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.jdom2.Element;

/**
 * One instance is bound to one reader and one expected serial digest; each StartDataExtration call
 * reuses it after Reset, so no result from an earlier card survives into the next read.
 */
class DataExtractor
{
	private final static String TAG = "ClassDataExtractor";

	/**
	 * Receives every progress step and the final outcome, either the XML root or an error message,
	 * through EtapeChange and ExtractionFinished.
	 */
	private BeldarelReader m_beldarelReader;
	private ft_reader m_reader;
	/**
	 * Expected SHA-256 result for the reader serial plus a fixed suffix, as computed in
	 * CheckSerialNumber; it is compared, never hashed again.
	 */
	private String m_serialNumber;
	/**
	 * Filled step by step: GetATR sets the card type, and the set-up methods add addresses, serial
	 * numbers and the card type string that later checks and AddMissingZoneInfos read.
	 */
	private Card m_VitaleCard;

	/**
	 * Index into the ATR bytes; GetATR sets it to 0 or 2, and the CheckVital*ATRData methods
	 * advance it in place, so each check reads the byte after the one checked before it.
	 */
	private int m_ATRIterator;
	/**
	 * True when the ATR starts with two zero bytes; every ATR offset and each expected ATR length
	 * then grows by two.
	 */
	private boolean m_mustPassTwoFirstBytes;
	/**
	 * 16-bit base address from GetADMAX; the VITALE_1 reads in GetApplicationNumber,
	 * GetWorkZone1Address, GetSerialNumber and GetEmbedderNumber all build their commands from it.
	 */
	private int m_ADMAXaddress;
	/**
	 * Root "CardData" element: uncompacted zones are added first, then derived fields and display
	 * sections, and RemoveNotDisplayedDatas finally keeps only the display sections.
	 */
	private Element m_cardDatasRoot;
	/**
	 * Stays null for VITALE_1; for VITALE_2 it is set by GetVitale2EF_INFOTECH and must exist
	 * before AuthentificationVitale2, selectRepForFile, GetVitale2AppVitale, GetVitale2FileVitale1
	 * and GetContentTable use it.
	 */
	private EF_INFOTECH m_EF_INFOTECH;

	/**
	 * Set by onDestroy or by a failed power-on attempt; only the power-on loop in
	 * StartDataExtration reads it.
	 */
	private boolean m_stopped;
	public boolean extractionInProgress;

	/**
	 * One Content per 4-byte word of the content table, in the order read; CalculateContentsSize
	 * depends on each entry's successor, so the order must not change before sizes are computed.
	 */
	ArrayList<Content> m_ContentTable;
	/**
	 * Per logic zone number, the chaining numbers already seen; CheckContentTable uses it to spot
	 * a repeated zone and chaining pair.
	 */
	ArrayList<ChaineByZone> m_ChainageTable;

	/**
	 * Stores the collaborators and calls Reset, so the fields are already valid before the first
	 * StartDataExtration.
	 */
	public DataExtractor(BeldarelReader sr , ft_reader reader , String serialNumber)
	{
		m_beldarelReader = sr;
		m_reader = reader;
		m_serialNumber = serialNumber;
		Reset();
	}

	/**
	 * Gives every per-read field a fresh value, including new lists and a new root element, so
	 * nothing from an earlier card leaks into the next result.
	 */
	private void Reset()
	{
		m_VitaleCard = null;
		m_ATRIterator = 0;
		m_mustPassTwoFirstBytes = false;
		m_ADMAXaddress = 0;
		m_stopped = false;
		m_ContentTable = new ArrayList<>();
		m_ChainageTable = new ArrayList<>();
		m_cardDatasRoot = new Element("CardData");
		m_EF_INFOTECH = null;
	}

	/**
	 * Waits for a powered card and then runs ExtractDatas on the calling thread; it returns early,
	 * without extracting, when the wait is stopped or the card cannot be powered.
	 */
	public void StartDataExtration()
	{
		// Reset - re initialisation
		m_beldarelReader.EtapeChange("En attente carte");
		Reset();
		m_VitaleCard = new Card();
		int i = 0;
		// Init other
		m_stopped = false;
		extractionInProgress = true;

		// An FTException from this first attempt is ignored because the loop below checks the
		// power state itself and retries or reports.
		try
		{
			// PowerON and check error
			m_reader.PowerON();
			m_reader.GetCardStatus();
		}
		catch (FTException e)
		{

		}

		// Card present ?
		while (m_reader.IsNotPowerOn())
		{
			// Counts attempts; with the 250 ms wait per absent-card pass, the limit of more than
			// 250 passes means about 63 seconds of waiting, plus the time the status checks take.
			i++;
			if (m_stopped)
				return;
			BeldarelReader.Log(TAG, "Tentative de PowerON : " + i);
			// A non-zero lastCardStatus is taken as no card: wait and retry without calling
			// PowerON again.
			if (m_reader.lastCardStatus != 0)
			{
				BeldarelReader.Log(TAG, "Tentative de PowerON : Carte Absente");
				// Loop if card not present
				SVTools.waitMilliseconds(250);
				// After the limit, m_stopped is set and the loop continues; the next pass sees
				// m_stopped and returns, so no extraction follows.
				if (i>250)
				{
					// Extraction is over
					m_stopped = true;
					m_beldarelReader.ExtractionFinished("Carte Absente");
				}
				continue;
			}
			// A card is present, so power-on is tried again; an exception here or a card still
			// unpowered ends the read as "Carte Invalide".
			try
			{
				m_reader.PowerON();
			}
			catch (FTException e)
			{
				m_stopped = true;
				m_beldarelReader.ExtractionFinished("Carte Invalide");
				return;
			}
			 // When power-on still fails, m_stopped makes the next loop pass return; otherwise the
			 // break leaves the loop with an active card.
			 if (m_reader.IsNotPowerOn())
			 {
				 m_stopped = true;
				 m_beldarelReader.ExtractionFinished("Carte Invalide");
			 }
			 else
			 	// Card is active
			 	break;
		}
		if (m_stopped)
			return;

		ExtractDatas();
	}

	/**
	 * Reads the reader's own serial number, appends a fixed suffix and compares its SHA-256 text
	 * from SVTools with m_serialNumber; a read failure counts as a mismatch.
	 */
	private boolean CheckSerialNumber()
	{
		String sn;
		try
		{
			sn = m_reader.getSerialNum();
		}
		catch (FTException ex)
		{
			return false;
		}
		BeldarelReader.Log(TAG, "Real Serial : " + sn);
		// Logs the result of the comparison; the return below repeats the same hash and
		// comparison.
		if(SVTools.ToSHA256(sn+"_SALT_PLACEHOLDER").equals(m_serialNumber)){ BeldarelReader.Log(TAG, "Numero de serie valide"); } else { BeldarelReader.Log(TAG, "Numero de serie invalide"); }
		return SVTools.ToSHA256(sn+"_SALT_PLACEHOLDER").equals(m_serialNumber);
	}

	/**
	 * Runs the whole extraction pipeline; the order of calls matters because each step reads
	 * fields or XML children that an earlier step produced.
	 */
	private void ExtractDatas()
	{
		// The card may have been removed between power-on and this point.
		if (m_reader.IsNotPowerOn())
		{
			// Card was removed before beginning of the extraction
			m_beldarelReader.ExtractionFinished("Carte Invalide");
			return;
		}

		// The reader must match the expected digest before any card data is read.
		if(!CheckSerialNumber())
		{
			m_beldarelReader.ExtractionFinished("Lecteur non autorisé");
			return;
		}

		try
		{
			// GetATR sets m_VitaleCard.m_vitalType, which chooses the branch below and the command
			// format used by every later read.
			GetATR();

			if (m_VitaleCard.m_vitalType == Card.VitalType.VITALE_2)
			{
				m_beldarelReader.EtapeChange("Authentification de la carte en cours");
				// GetVitale2SerialNumber must precede AuthentificationVitale2, which compares
				// certificate fields with serialNumberCV2 and appends it to the challenge;
				// GetVitale2EF_INFOTECH must precede every step that reads m_EF_INFOTECH.
				GetVitale2TypeCarte();
				GetVitale2SerialNumber();
				GetVitale2EF_DIR();
				GetVitale2EF_INFOTECH();
				AuthentificationVitale2();
				GetVitale2AppVitale();
				GetVitale2FileVitale1();
			}
			else
			{
				m_beldarelReader.EtapeChange("Lecture carte en cours");
				// m_ADMAXaddress must be set before the four reads below, which all address
				// relative to it.
				m_ADMAXaddress = GetADMAX();
				GetApplicationNumber();
				GetWorkZone1Address();
				GetSerialNumber();
				GetEmbedderNumber();
			}
			m_beldarelReader.EtapeChange("Lecture carte en cours");
			// Then we can do the Extraction
			GetContentTable();
			CalculateContentsSize();
			CheckContentTable();
			ExtractLogicZonesData();
			// Derives extra fields from the raw zones; the display steps below read those fields,
			// so this must run first.
			DoPostExtractionChecks();
			AddMissingZoneInfos();

			// Format card datas if needed
			FormatCarteDatas();
			FormatFamilleDatas();
			FormatBenefDatas();

			// Must run after the three Format*Datas calls because it drops the raw zones those
			// calls copy from.
			RemoveNotDisplayedDatas(); // Just remove forgotten datas in final card data

			  // if all is OK, well we must return the datas formatter to the application
                m_beldarelReader.ExtractionFinished(m_cardDatasRoot);

		}
		catch (DataException | FTException e)
		{
			// if there was one error, we just return the error to application
			m_beldarelReader.ExtractionFinished(e.getMessage());
		}
		// Reached after a success or after a caught exception; the early returns above skip it.
		extractionInProgress = false;
	}

	/**
	 * Reads the ATR, sets the byte offset and card type, then checks the fixed ATR bytes of that
	 * type; a card that is not powered leaves the type unset.
	 */
	private void GetATR() throws DataException, FTException
	{
		if (m_reader.IsNotPowerOn())
			return;
		Data data = new Data(m_reader.GetAtr());
		BeldarelReader.Log(TAG, "CheckATR : " + data.GetString());
		int atrDatas[] = data.GetDatas();
		// Example: an ATR starting 00 00 3F sets the flag, so the type byte is read at index 2 and
		// the VITALE_1 check then expects 11 bytes instead of 9.
		m_mustPassTwoFirstBytes = (atrDatas[0] == 0 && atrDatas[1] == 0);
		if (m_mustPassTwoFirstBytes)
			m_ATRIterator = 2;
		else
			m_ATRIterator = 0;
		// Only 0x3B and 0x3F are accepted as type bytes; CheckVitalType throws for any other
		// value.
		CheckVitalType(atrDatas[m_ATRIterator]); // vitale v1 or v2
		// check atr datas
		switch (m_VitaleCard.m_vitalType)
		{
		case VITALE_1:
			CheckVital1ATRData(atrDatas);
			break;
		case VITALE_2:
			CheckVital2ATRData(atrDatas);
			break;
		default:
			break;
		}
	}

	/**
	 * Maps the ATR type byte to a card type: 0x3B gives VITALE_2 and 0x3F gives VITALE_1; any
	 * other byte is logged and rejected.
	 */
	private void CheckVitalType(int byteVital) throws DataException, FTException
	{
		switch (byteVital)
		{
		case 0x3B:
			m_VitaleCard.m_vitalType = Card.VitalType.VITALE_2;
			break;
		case 0x3F:
			m_VitaleCard.m_vitalType = Card.VitalType.VITALE_1;
			break;
		default:
			BeldarelReader.Log(TAG, "Byte : " + byteVital);
			throw new DataException("Carte Invalide");
		}
	}

	/**
	 * Checks a VITALE_1 ATR by walking m_ATRIterator: exact length 9 (11 with the skipped prefix),
	 * then fixed values at type offset +1, +2 and +3, one unchecked byte, a fixed value at +5 and
	 * bit 4 of the byte at +6 as SVTools.CheckBit tests it.
	 */
	private void CheckVital1ATRData(int atrDatas[]) throws DataException,FTException
	{
		int sizeNeeded = m_mustPassTwoFirstBytes ? 11 : 9;
		if (atrDatas.length != sizeNeeded) throw new DataException("Carte Invalide");
		m_ATRIterator++;
		if (atrDatas[m_ATRIterator] != 0x65) throw new DataException("Carte Invalide");
		m_ATRIterator++;
		if (atrDatas[m_ATRIterator] != 0x25) throw new DataException("Carte Invalide");
		m_ATRIterator++;
		if (atrDatas[m_ATRIterator] != 0x00) throw new DataException("Carte Invalide");
		// one byte is not checked
		m_ATRIterator += 2;
		if (atrDatas[m_ATRIterator] != 0x09) throw new DataException("Carte Invalide");
		m_ATRIterator++;
		if (SVTools.CheckBit(atrDatas[m_ATRIterator], 4)) throw new DataException("Carte Invalide");
	}

	/**
	 * Checks a VITALE_2 ATR the same way: exact length 10 (12 with the prefix), 0x75 at +1, one of
	 * 0x11, 0x12 or 0x13 at +2, zeros at +3 and +4, an unchecked byte, 0x09 at +6 and bit 4 at +7.
	 */
	private void CheckVital2ATRData(int atrDatas[]) throws DataException, FTException
	{
		int sizeNeeded = m_mustPassTwoFirstBytes ? 12 : 10;
		if (atrDatas.length != sizeNeeded) throw new DataException("Carte Invalide");
		m_ATRIterator++;
		if (atrDatas[m_ATRIterator] != 0x75) throw new DataException("Carte Invalide");
		m_ATRIterator++;
		if (atrDatas[m_ATRIterator] != 0x11 && atrDatas[m_ATRIterator] != 0x12 && atrDatas[m_ATRIterator] != 0x13) throw new DataException("Carte Invalide");
		m_ATRIterator++;
		if (atrDatas[m_ATRIterator] != 0x00) throw new DataException("Carte Invalide");
		m_ATRIterator++;
		if (atrDatas[m_ATRIterator] != 0x00) throw new DataException("Carte Invalide");
		// one byte is not checked
		m_ATRIterator += 2;
		if (atrDatas[m_ATRIterator] != 0x09) throw new DataException("Carte Invalide");
		m_ATRIterator++;
		if (SVTools.CheckBit(atrDatas[m_ATRIterator], 4)) throw new DataException("Carte Invalide");
	}

	/**
	 * Builds a 16-bit big-endian address from reply bytes 2 and 3; for example bytes 0x01 and 0x20
	 * give 0x0120, which is 288. The shift binds tighter than the OR, so no parentheses are
	 * needed.
	 */
	private int GetADMAX() throws DataException, FTException
	{
		Data data = m_reader.GetData(Commands.COMMAND_ADMAX.str);
		return data.GetData(2) << 8 | data.GetData(3);
	}

	/**
	 * The first reply byte sets the card type string to TEST, DEMO or REAL; any other value
	 * rejects the card. AuthentificationVitale2 and AddMissingZoneInfos read this string later.
	 */
	private void GetVitale2TypeCarte() throws DataException, FTException
	{
		Data data = m_reader.GetData(CommandsVitale2.GET_DATA_TYPE_CARTE.toString());
		
		switch (data.GetData(0))
		{
		case 0xD2:
			{
			m_VitaleCard.SetCardType("TEST");
			}
			break;
			
		case 0xE1:
		{
			m_VitaleCard.SetCardType("DEMO");
		}
	    break;
	    
		case 0xF0:
			{
			m_VitaleCard.SetCardType("REAL");
			}
    		break;
			
		default:
			BeldarelReader.Log(TAG, "Byte : " + data.GetData(0));
			throw new DataException("Carte Invalide");
		}
	}

	/**
	 * Joins reply bytes 0 to 3 into one int, rejects it when SVTools reports the two top bits set,
	 * then takes the application number from bits 16 to 29 and EC1 from bits 5 to 6, as
	 * SVTools.ExtractBits numbers them.
	 */
	private void GetApplicationNumber() throws DataException, FTException
	{
		String commandAPDU = Commands.getFromAddress(m_ADMAXaddress, Commands.COMMAND_APPLICATION_NUMBER);
		Data data = m_reader.GetData(commandAPDU);
		int appNumberAndEC1 = SVTools.RegroupBytes(data.GetDatas(),0, 3);
		if (SVTools.CheckTwoFirstBitNotEqualZero(appNumberAndEC1))
			throw new DataException("Carte Invalide");
		int appNumber = SVTools.ExtractBits(appNumberAndEC1, 16, 29);
		int ec1 = SVTools.ExtractBits(appNumberAndEC1, 5, 6);
		m_VitaleCard.SetApplicationNumber(appNumber, ec1);
		BeldarelReader.Log(TAG, "EC1                 : " + m_VitaleCard.GetEC1());
		BeldarelReader.Log(TAG, "applicationNumber   : " + m_VitaleCard.GetApplicationNumber());
	}

	/**
	 * The reply carries two 4-byte words, bytes 0 to 3 for ADL and 4 to 7 for ADT; each must pass
	 * the two-bit check, and bits 8 to 23 of each give a 16-bit address. GetContentTable later
	 * starts from ADLAddress for VITALE_1.
	 */
	private void GetWorkZone1Address() throws DataException, FTException
	{
		String commandAPDU = Commands.getFromAddress(m_ADMAXaddress, Commands.COMMAND_ADDRESS_WORK_ZONE_1);
		Data data = m_reader.GetData(commandAPDU);
		int adlAddressAndFiller = SVTools.RegroupBytes(data.GetDatas(), 0, 3);
		int adtAddressAndFiller = SVTools.RegroupBytes(data.GetDatas(), 4,7);
		if (SVTools.CheckTwoFirstBitNotEqualZero(adlAddressAndFiller))
			throw new DataException("Carte Invalide");
		if (SVTools.CheckTwoFirstBitNotEqualZero(adtAddressAndFiller))
			throw new DataException("Carte Invalide");
		int adlAddress = SVTools.ExtractBits(adlAddressAndFiller, 8, 23);
		int adtAddress = SVTools.ExtractBits(adtAddressAndFiller, 8, 23);
		m_VitaleCard.ADLAddress = adlAddress;
		m_VitaleCard.ADTAddress = adtAddress;
		BeldarelReader.Log(TAG, "ADLAddress : " + m_VitaleCard.ADLAddress);
		BeldarelReader.Log(TAG, "ADTAddress : " + m_VitaleCard.ADTAddress);
	}

	/**
	 * Same word layout as the other VITALE_1 reads; bits 5 to 15 hold the number kept in
	 * embedderNumber.
	 */
	private void GetEmbedderNumber() throws DataException, FTException
	{
		String commandAPDU = Commands.getFromAddress(m_ADMAXaddress, Commands.COMMAND_EMBEDDER_NUMBER);
		Data data = m_reader.GetData(commandAPDU);
		int fillerAndNumber = SVTools.RegroupBytes(data.GetDatas(), 0, 3);
		if (SVTools.CheckTwoFirstBitNotEqualZero(fillerAndNumber))
			throw new DataException("Carte Invalide");
		m_VitaleCard.embedderNumber = SVTools.ExtractBits(fillerAndNumber, 5, 15);
		BeldarelReader.Log(TAG, "embedderNumber    : " + m_VitaleCard.embedderNumber);
	}

	/**
	 * Bits 5 to 29 hold the VITALE_1 serial number that AddMissingZoneInfos writes into SERIE.
	 */
	private void GetSerialNumber() throws DataException, FTException
	{
		String commandAPDU = Commands.getFromAddress(m_ADMAXaddress, Commands.COMMAND_SERIAL_NUMBER);
		Data data = m_reader.GetData(commandAPDU);
		int serialAndReserved = SVTools.RegroupBytes(data.GetDatas(), 0, 3);
		if (SVTools.CheckTwoFirstBitNotEqualZero(serialAndReserved))
			throw new DataException("Carte Invalide");
		m_VitaleCard.serialNumber = SVTools.ExtractBits(serialAndReserved, 5, 29);
		BeldarelReader.Log(TAG, "serialNumber : " + m_VitaleCard.serialNumber);
	}

	/**
	 * The first eight reply bytes are handed to BCD.BCDtoString. The certificate checks later
	 * compare a 24-character field with eight zeros plus this string, so only a 16-character
	 * result can pass them.
	 */
	private void GetVitale2SerialNumber() throws DataException, FTException
	{
		Data data = m_reader.GetData(CommandsVitale2.GET_DATA_NUM_SERIE_LOGIQUE.toString());
        byte[] bcd= new byte[8];
        for(int i =0;i<8;i++) 
        	bcd[i] = (byte)data.GetDatas()[i];
		m_VitaleCard.serialNumberCV2 =  BCD.BCDtoString(bcd);
		BeldarelReader.Log(TAG, "serialNumber : " + m_VitaleCard.serialNumberCV2);
	}

	/**
	 * Selects the master file and then a fixed file; the replies are not used, so only an
	 * exception from the reader stops the read here.
	 */
	private void GetVitale2EF_DIR() throws DataException, FTException
	{
		m_reader.GetData(CommandsVitale2.SELECT_MF.toString());
		m_reader.GetTLVData(CommandsVitale2.SELECT.toString() + "0204022F00").GetString();
		BeldarelReader.Log(TAG, "data_EF_DIR" + " : " + "OK ");
		
	}
	
	/**
	 * Authenticates a VITALE_2 card in three stages: check the CA certificate with an embedded
	 * key, check the card certificate with the key taken from the CA certificate, then send a
	 * random challenge and check that the card's signed answer echoes it. Every failure throws
	 * DataException("Carte Invalide").
	 */
	private void AuthentificationVitale2() throws DataException, FTException
	{
		// Modulus bytes used when the CA certificate reference starts with "52"; read below as an
		// unsigned big-endian number.
		byte[] pub_cl_rsa_real = {(byte)0xD3, (byte)0x38, (byte)0xA8, (byte)0xEE, (byte)0x25, (byte)0xFF, (byte)0xD2, (byte)0xA7, (byte)0xF7, (byte)0xA5, 
                   (byte)0x00, (byte)0x59, (byte)0xD0, (byte)0xAC, (byte)0x02 ,(byte)0x6D, (byte)0xE3, (byte)0x2B, (byte)0x7C, (byte)0xDB, 
                   (byte)0x33, (byte)0x46, (byte)0xD6, (byte)0xD0, (byte)0x88 ,(byte)0x47 ,(byte)0xA2, (byte)0xC1, (byte)0x5D, (byte)0x40,
                   (byte)0x22, (byte)0xC3, (byte)0xBC ,(byte)0x00 ,(byte)0x49  ,(byte)0xCA,(byte)0x11 ,(byte)0xD4 ,(byte)0xA8 ,(byte)0x7C,
                   (byte)0x52, (byte)0x28, (byte)0xAE  ,(byte)0x23, (byte)0x18 ,(byte)0xBA, (byte)0xD3 ,(byte)0xFE, (byte)0x16, (byte)0xC1,
                   (byte)0xB7, (byte)0x00, (byte)0x48  ,(byte)0x13, (byte)0xDB, (byte)0xE8, (byte)0xF0, (byte)0x94, (byte)0x9C, (byte)0xCE,
                   (byte)0x29, (byte)0xBF, (byte)0x56  ,(byte)0x0E, (byte)0x11, (byte)0x12, (byte)0x1B, (byte)0x79, (byte)0x1C, (byte)0x0F,
                   (byte)0xBE, (byte)0xDD, (byte)0x3C  ,(byte)0x70, (byte)0x7D, (byte)0x66 ,(byte)0x39, (byte)0x1A ,(byte)0x07 ,(byte)0x3F,
                   (byte)0x41, (byte)0x8A, (byte)0xBF  ,(byte)0x99, (byte)0xE0, (byte)0x26, (byte)0x37, (byte)0xFB, (byte)0x95, (byte)0xB3,
                   (byte)0xF6, (byte)0x8C, (byte)0x64  ,(byte)0x28,(byte)0x62 ,(byte)0x61 ,(byte)0x2F ,(byte)0x7C ,(byte)0xA3 ,(byte)0x88,
                   (byte)0xB2, (byte)0x1A, (byte)0x6D  ,(byte)0x1F, (byte)0xD4, (byte)0x81, (byte)0x24, (byte)0xDB, (byte)0x2C, (byte)0x84,
                   (byte)0xD1, (byte)0xE5, (byte)0x42  ,(byte)0xE9, (byte)0x3B, (byte)0x01, (byte)0x60, (byte)0x56, (byte)0x39, (byte)0xC1,
                   (byte)0xAF, (byte)0xE7, (byte)0xCA  ,(byte)0x36, (byte)0x2A, (byte)0x95 ,(byte)0x52 ,(byte)0x15 ,(byte)0x40 ,(byte)0x7C,
                   (byte)0xBE, (byte)0x27, (byte)0x9A  ,(byte)0x33, (byte)0x6B, (byte)0x8E, (byte)0x9C, (byte)0xE2, (byte)0x91, (byte)0xDA,
                   (byte)0x8F, (byte)0xA9, (byte)0x82  ,(byte)0x7E, (byte)0xF3, (byte)0xA2, (byte)0xB4 ,(byte)0x52 ,(byte)0x49 ,(byte)0xE5,
                   (byte)0xD9, (byte)0xB7, (byte)0x55  ,(byte)0xC5, (byte)0x22, (byte)0x59, (byte)0xFC, (byte)0x73, (byte)0xB5 ,(byte)0x5D,
                   (byte)0x0B, (byte)0xDA, (byte)0x12  ,(byte)0xD8, (byte)0x5F, (byte)0x34, (byte)0x2F, (byte)0xCF, (byte)0x0F, (byte)0x01,
                   (byte)0xF4, (byte)0xB1, (byte)0xA6  ,(byte)0xFD, (byte)0x74, (byte)0x6B, (byte)0x48, (byte)0xC8, (byte)0xDD, (byte)0x6F,
                   (byte)0x9A, (byte)0x2B, (byte)0x3D  ,(byte)0x57, (byte)0x64, (byte)0xCC, (byte)0x6F, (byte)0x1F, (byte)0x2E, (byte)0x8D,
                   (byte)0x28, (byte)0x81, (byte)0xF2  ,(byte)0x4D, (byte)0x9C, (byte)0x6F, (byte)0xFC, (byte)0xC6, (byte)0xFC, (byte)0xAF,
                   (byte)0x5B, (byte)0xB7, (byte)0x30  ,(byte)0x66, (byte)0xE6, (byte)0x32, (byte)0xC2, (byte)0x26, (byte)0x1D, (byte)0x0F,
                   (byte)0x43, (byte)0x20, (byte)0x31  ,(byte)0x83, (byte)0x97, (byte)0x55, (byte)0x3D, (byte)0x77, (byte)0x55, (byte)0x2B,
                   (byte)0x1A, (byte)0x70, (byte)0xF8  ,(byte)0x10, (byte)0xDA, (byte)0x67, (byte)0x01, (byte)0x16, (byte)0x4F, (byte)0xB3,
                   (byte)0xF0, (byte)0x79, (byte)0x33  ,(byte)0x37, (byte)0x91, (byte)0xA5, (byte)0x88, (byte)0xB4, (byte)0xA4, (byte)0xF5,
                   (byte)0xBF, (byte)0x5A, (byte)0x65  ,(byte)0x46, (byte)0x6B,(byte)0xF9 ,(byte)0x3F ,(byte)0xA9 ,(byte)0xC9 ,(byte)0x8F,
                   (byte)0xE5, (byte)0x7B, (byte)0xCE  ,(byte)0xBD, (byte)0x9A, (byte)0x31};
		// Modulus bytes used when the card type string is non-empty and the CA certificate
		// reference starts with "54".
		byte[] pub_cl_rsa_demo = {
									(byte)0xDB, (byte)0x9F, (byte)0x70, (byte)0x91, (byte)0xED, (byte)0xF8, (byte)0xE7, (byte)0x89,
									(byte)0x0F, (byte)0x8E, (byte)0x02, (byte)0x61, (byte)0xA6, (byte)0xD3, (byte)0x4B, (byte)0x93,
									(byte)0x75, (byte)0x48, (byte)0x06, (byte)0xE4, (byte)0xA7, (byte)0xBE, (byte)0xE2, (byte)0xC7,
									(byte)0x45, (byte)0x4A, (byte)0x71, (byte)0x6B, (byte)0x5E, (byte)0x5F, (byte)0xF9, (byte)0x31,
									(byte)0x59, (byte)0x81, (byte)0x30, (byte)0xBA, (byte)0x73, (byte)0x94, (byte)0x75, (byte)0xF3,
									(byte)0xE7, (byte)0x40, (byte)0xEE, (byte)0x02, (byte)0xB7, (byte)0x53, (byte)0xDA, (byte)0x1E,
									(byte)0x5F, (byte)0xE4, (byte)0x68, (byte)0x96, (byte)0x78, (byte)0xF4, (byte)0x2C, (byte)0xB1,
									(byte)0xE3, (byte)0x29, (byte)0x8C, (byte)0x19, (byte)0x9B, (byte)0x58, (byte)0x1F, (byte)0xCF,
									(byte)0x63, (byte)0xFD, (byte)0x2A, (byte)0x9B, (byte)0x79, (byte)0x8B, (byte)0x45, (byte)0x94,
									(byte)0xE5, (byte)0x9A, (byte)0x30, (byte)0xAF, (byte)0x20, (byte)0xC3, (byte)0xC3, (byte)0xE5,
									(byte)0x1F, (byte)0x0C, (byte)0x7D, (byte)0x4F, (byte)0x47, (byte)0x71, (byte)0xB2, (byte)0x96,
									(byte)0xDB, (byte)0x38, (byte)0x67, (byte)0x95, (byte)0x86, (byte)0x3B, (byte)0x0B, (byte)0xAA,
									(byte)0xAD, (byte)0x15, (byte)0xF0, (byte)0x51, (byte)0xC5, (byte)0xBE, (byte)0x7A, (byte)0xE6,
									(byte)0xF7, (byte)0x4A, (byte)0x08, (byte)0x4C, (byte)0x95, (byte)0x92, (byte)0x03, (byte)0xA4,
									(byte)0x41, (byte)0x05, (byte)0x51, (byte)0x63, (byte)0xBC, (byte)0x18, (byte)0x4F, (byte)0xA5,
									(byte)0x92, (byte)0xBA, (byte)0xD3, (byte)0xF0, (byte)0xF1, (byte)0x20, (byte)0xCD, (byte)0x81,
									(byte)0x34, (byte)0xDF, (byte)0x36, (byte)0x7B, (byte)0xDF, (byte)0x73, (byte)0xB0, (byte)0xE3,
									(byte)0x99, (byte)0x12, (byte)0xE3, (byte)0x00, (byte)0xE7, (byte)0x94, (byte)0xB9, (byte)0xA6,
									(byte)0x19, (byte)0x4A, (byte)0x76, (byte)0xE4, (byte)0xBB, (byte)0xFA, (byte)0xB1, (byte)0xD8,
									(byte)0x19, (byte)0xE3, (byte)0xF1, (byte)0x15, (byte)0x3E, (byte)0x8A, (byte)0xB5, (byte)0xDA,
									(byte)0x34, (byte)0x7D, (byte)0x02, (byte)0x4D, (byte)0x1D, (byte)0x19, (byte)0x0C, (byte)0xC7,
									(byte)0xF4, (byte)0x1D, (byte)0xD3, (byte)0x03, (byte)0x82, (byte)0xA1, (byte)0x1F, (byte)0xFC,
									(byte)0xAB, (byte)0x7B, (byte)0x7F, (byte)0x49, (byte)0xD3, (byte)0xDC, (byte)0xD8, (byte)0xC1,
									(byte)0xEC, (byte)0x18, (byte)0x21, (byte)0xB4, (byte)0xC7, (byte)0x60, (byte)0x62, (byte)0x44,
									(byte)0xA1, (byte)0xB3, (byte)0xE9, (byte)0xB5, (byte)0xCA, (byte)0x7B, (byte)0xE2, (byte)0x27,
									(byte)0x4D, (byte)0x05, (byte)0xB3, (byte)0xDC, (byte)0xA8, (byte)0x91, (byte)0xFF, (byte)0xDD,
									(byte)0x20, (byte)0xFA, (byte)0xE3, (byte)0xC9, (byte)0xC0, (byte)0x76, (byte)0x28, (byte)0xFE,
									(byte)0xD9, (byte)0x93, (byte)0x4C, (byte)0x2E, (byte)0x45, (byte)0x8C, (byte)0xE2, (byte)0x6D,
									(byte)0xDC, (byte)0x63, (byte)0x2A, (byte)0xCB, (byte)0x07, (byte)0x00, (byte)0x89, (byte)0xFF,
									(byte)0x33, (byte)0x57, (byte)0x09, (byte)0x7E, (byte)0xF2, (byte)0x2D, (byte)0xBC, (byte)0x6C,
									(byte)0x20, (byte)0x96, (byte)0x38, (byte)0x96, (byte)0x0E, (byte)0xE6, (byte)0xCB, (byte)0xDA,
									(byte)0x17, (byte)0x3B, (byte)0x60, (byte)0xB9, (byte)0x46, (byte)0x10, (byte)0x59, (byte)0x99,
								};
		// Public exponent bytes, read as an unsigned big-endian number, used for all three keys
		// built below.
		final byte[] exp_rsa = {1, 0, 1};

        // Both certificate paths are required, and at least one of the two authentication paths,
        // because each stage below selects a file from one of them.
        if(m_EF_INFOTECH.getChemin_CVC_CARD()==null) { 
			throw new DataException("Carte Invalide");
        }
        if(m_EF_INFOTECH.getChemin_CVC_CA()==null) {
			throw new DataException("Carte Invalide");
		}
		if((m_EF_INFOTECH.getChemin_CRT_AUT_ASYM()==null) && (m_EF_INFOTECH.getChemin_AUT_ASYM()==null)) { 
			throw new DataException("Carte Invalide");
		}
			// Certificat CVC-CA
			selectRepForFile(m_EF_INFOTECH.getChemin_CVC_CA().substring(0, 4));
			Data data = m_reader.GetData(CommandsVitale2.SELECT.toString() + "020C02" + m_EF_INFOTECH.getChemin_CVC_CA().substring(4, m_EF_INFOTECH.getChemin_CVC_CA().length()));
			BeldarelReader.Log(TAG, "Select file" + " CVC-CA : " + "OK ");

			// The certificate is read in two parts, 256 bytes from offset 0 and 84 bytes from
			// offset 256, so 340 bytes in all; spaces are removed so the reply is one hex string.
			String CVC_CA_DATA = m_reader.GetData(CommandsVitale2.READ_BINARY.toString() +SVTools.ToFourDigit(Integer.toHexString(0)) + SVTools.ToTwoDigit(Integer.toHexString(256))).GetString().replaceAll(" ","");
			// The last four hex characters are the status word, which must be 9000; they are cut
			// off before the second part is appended so that only data sits between them.
			if (!CVC_CA_DATA.substring(CVC_CA_DATA.length() - 4, CVC_CA_DATA.length()).equals("9000")) { 
				throw new DataException("Carte Invalide");
			}
			CVC_CA_DATA = CVC_CA_DATA.substring(0, CVC_CA_DATA.length() - 4) + m_reader.GetData(CommandsVitale2.READ_BINARY.toString() + SVTools.ToFourDigit(Integer.toHexString(256)) + SVTools.ToTwoDigit(Integer.toHexString(84))).GetString().replaceAll(" ","");
			
			if (!CVC_CA_DATA.substring(CVC_CA_DATA.length() - 4, CVC_CA_DATA.length()).equals("9000")) { 
				throw new DataException("Carte Invalide");
			}

			CVC_CA cvcCertif = new CVC_CA();
			// Parses the certificate data without its final status word; the signature (5F37), the
			// remainder (5F38) and the reference (42) must all be present.
			cvcCertif.tlvparser(CVC_CA_DATA.substring(0, CVC_CA_DATA.length() - 4));
			if ((cvcCertif.getTag_5F37() == null) || (cvcCertif.getTag_5F38() == null) || (cvcCertif.getTag_42() == null)) { 
				throw new DataException("Carte Invalide");
			}
			
			byte[] pub_key  = null;
			// A non-empty card type string selects pub_cl_rsa_demo and requires tag 42 to start
			// with "54"; an empty one selects pub_cl_rsa_real with "52".
			if(m_VitaleCard.GetCardTypeString().length()>0) {
				if ( !cvcCertif.getTag_42().substring(0, 2).equals("54") ) {
					throw new DataException("Carte Invalide");
				}
				pub_key = pub_cl_rsa_demo;
			} else {
			    if ( !cvcCertif.getTag_42().substring(0, 2).equals("52") ) {
				    throw new DataException("Carte Invalide");
			    }
			    pub_key = pub_cl_rsa_real;
			}
			// Signum 1 keeps the modulus positive even when its first byte has the top bit set.
			BigInteger n =  new BigInteger(1, pub_key);
	        BigInteger e =  new BigInteger(1, exp_rsa);
	        RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(n, e);
	        KeyFactory keyfactory = null;
			try {
				keyfactory = KeyFactory.getInstance("RSA");
			} catch (NoSuchAlgorithmException e1) {
				throw new DataException("Carte Invalide");
			}
	        PublicKey pub = null;
			try {
				pub = keyfactory.generatePublic(pubKeySpec);
			} catch (InvalidKeySpecException e1) {
				throw new DataException("Carte Invalide");
			}
	        Cipher cipher = null;
			try {
				cipher = Cipher.getInstance("RSA");
			} catch (NoSuchPaddingException | NoSuchAlgorithmException e1) {
				throw new DataException("Carte Invalide");
			}
			try {
				cipher.init(Cipher.ENCRYPT_MODE, pub);
			} catch (InvalidKeyException e1) {
				throw new DataException("Carte Invalide");
			}
			byte[] DecipheredCVC_CA = null;
			try {
				// Passes the tag 5F37 signature through the cipher with the public key; the result
				// is taken apart as hex below.
				DecipheredCVC_CA = cipher.doFinal(SVTools.hexStringToByteArray(cvcCertif.getTag_5F37()));
			} catch (IllegalBlockSizeException | BadPaddingException e1) {
				throw new DataException("Carte Invalide");
			}
			// The first 512 hex characters are 256 bytes. Characters 2 to 469 are 234 bytes of
			// recovered data and 470 to 509 are 20 bytes, the size of a SHA-1 digest; the first
			// and last byte are left out.
			String DecipheredCVC_CA_STRING = SVTools.bytesToHex(DecipheredCVC_CA).substring(0, 512);
			// The signed content is the recovered data followed by the 5F38 remainder, which is
			// why the two are joined before hashing.
			String First_part = DecipheredCVC_CA_STRING.substring(2, 470) + cvcCertif.getTag_5F38();
			String sd_DecipheredCVC_CA = DecipheredCVC_CA_STRING.substring(470, 510);
			MessageDigest crypt = null;
			try {
				crypt = MessageDigest.getInstance("SHA-1");
			} catch (NoSuchAlgorithmException e1) {
				throw new DataException("Carte Invalide");
			}
			crypt.reset();
			crypt.update(SVTools.hexStringToByteArray(First_part));
			// Both sides come from SVTools.bytesToHex, so their letter case matches when the
			// digests match.
			String sdCalculated = SVTools.bytesToHex(crypt.digest());
			if ( !sdCalculated.equals(sd_DecipheredCVC_CA) ) {
				throw new DataException("Carte Invalide");
			}
			// Fixed fields of the recovered CA content, by hex offset: header "C0" at 0, the
			// certificate's own reference at 2 to 17, zeros at 18 to 25, the next reference at 26
			// to 41, two fixed values at 42 to 69, the modulus at 70 to 581 (256 bytes) and the
			// exponent field at 582 to 589.
			if ( !First_part.substring(0, 2).equals("C0") ) {
				throw new DataException("Carte Invalide");
			}
			if ( !First_part.substring(2, 18).equals( cvcCertif.getTag_42() ) ) {
				throw new DataException("Carte Invalide");
			}
			
			if ( !First_part.substring(18, 26).equals("00000000") ) {
				throw new DataException("Carte Invalide");
			}
			if ( !First_part.substring(42, 56).equals("D2500000024D32") ) {
				throw new DataException("Carte Invalide");
			}
			if ( !First_part.substring(56, 70).equals("2B240304020201") ) {
				throw new DataException("Carte Invalide");
			}
			if ( !First_part.substring(582, 590).equals("00010001") ) {
				throw new DataException("Carte Invalide");
			}
			// Référence attendue pour le certificat de la carte
			String caCardReference = First_part.substring(26, 42);

			// Certificat CVC-CARD
			selectRepForFile(m_EF_INFOTECH.getChemin_CVC_CARD().substring(0, 4));

				// Characters 26 to 41 of the CA content, kept above as caCardReference, are the
				// reference the card certificate's tag 42 must carry. The card certificate is read
				// like the CA one, but its second part is 20 bytes when the stored length is
				// "0114", since 0x0114 is 276 bytes, that is 256 plus 20, and 86 bytes otherwise.
				data = m_reader.GetData(CommandsVitale2.SELECT.toString() + "020C02" + m_EF_INFOTECH.getChemin_CVC_CARD().substring(4, m_EF_INFOTECH.getChemin_CVC_CARD().length()));
				String CVC_CARD_DATA = m_reader.GetData(CommandsVitale2.READ_BINARY.toString()+SVTools.ToFourDigit(Integer.toHexString(0)) + SVTools.ToTwoDigit(Integer.toHexString(256))).GetString().replaceAll(" ", "");
				if ( !CVC_CARD_DATA.substring(CVC_CARD_DATA.length() - 4, CVC_CARD_DATA.length()).equals("9000") ) {
					throw new DataException("Carte Invalide");
				}
				if ( m_EF_INFOTECH.getLongueur_CVC_CARD().equals("0114") ) {
					CVC_CARD_DATA = CVC_CARD_DATA.substring(0, CVC_CARD_DATA.length() - 4) + m_reader.GetData(CommandsVitale2.READ_BINARY.toString() + SVTools.ToFourDigit(Integer.toHexString(256)) + SVTools.ToTwoDigit(Integer.toHexString(20))).GetString().replaceAll(" ","");
				} else {
					CVC_CARD_DATA = CVC_CARD_DATA.substring(0, CVC_CARD_DATA.length() - 4) + m_reader.GetData(CommandsVitale2.READ_BINARY.toString() + SVTools.ToFourDigit(Integer.toHexString(256)) + SVTools.ToTwoDigit(Integer.toHexString(86))).GetString().replaceAll(" ","");
				}
				if ( !CVC_CARD_DATA.substring(CVC_CARD_DATA.length() - 4, CVC_CARD_DATA.length()).equals("9000") ) {
					throw new DataException("Carte Invalide");
				}
				CVC_CARD cvcCard = new CVC_CARD();
				cvcCard.tlvparser(CVC_CARD_DATA.substring(0, CVC_CARD_DATA.length() - 4));
				if ( (cvcCard.getTag_5F37() == null) || (cvcCard.getTag_5F38() == null) || (cvcCard.getTag_42() == null) ) {
					throw new DataException("Carte Invalide");
				}
				// Links the two certificates: the card certificate must name the reference taken
				// from the verified CA certificate.
				if ( !cvcCard.getTag_42().equals( caCardReference ) ) {
					throw new DataException("Carte Invalide");
				}
		        // The key for the card certificate is the 256-byte modulus at hex 70 to 581 of the
		        // verified CA content.
		        byte[] PubKey_CVC_CARD = SVTools.hexStringToByteArray(First_part.substring(70, 582));
		        n =  new BigInteger(1, PubKey_CVC_CARD);
		        e =  new BigInteger(1, exp_rsa);
		        pubKeySpec = new RSAPublicKeySpec(n, e);
		        keyfactory = null;
				try {
					keyfactory = KeyFactory.getInstance("RSA");
				} catch (NoSuchAlgorithmException e1) {
					throw new DataException("Carte Invalide");
				}
		        pub = null;
				try {
					pub = keyfactory.generatePublic(pubKeySpec);
				} catch (InvalidKeySpecException e1) {
					throw new DataException("Carte Invalide");
				}
		        cipher = null;
				try {
					cipher = Cipher.getInstance("RSA");
				} catch (NoSuchPaddingException | NoSuchAlgorithmException e1) {
					throw new DataException("Carte Invalide");
				}
				try {
					cipher.init(Cipher.ENCRYPT_MODE, pub);
				} catch (InvalidKeyException e1) {
					throw new DataException("Carte Invalide");
				}
				 DecipheredCVC_CA = null;
				try {
					DecipheredCVC_CA = cipher.doFinal(SVTools.hexStringToByteArray(cvcCard.getTag_5F37()));
				} catch (IllegalBlockSizeException | BadPaddingException e1) {
					throw new DataException("Carte Invalide");
				}
				DecipheredCVC_CA_STRING = SVTools.bytesToHex(DecipheredCVC_CA).substring(0, 512);
				// The "0114" layout starts its recovered data two hex characters later, at 4
				// instead of 2; the digest still sits at 470 to 509.
				if ( m_EF_INFOTECH.getLongueur_CVC_CARD().equals("0114") ) {
					First_part = DecipheredCVC_CA_STRING.substring(4, 470) + cvcCard.getTag_5F38();
				} else {
				    First_part = DecipheredCVC_CA_STRING.substring(2, 470) + cvcCard.getTag_5F38();
				}
				sd_DecipheredCVC_CA = DecipheredCVC_CA_STRING.substring(470, 510);
				crypt = null;
				try {
					crypt = MessageDigest.getInstance("SHA-1");
				} catch (NoSuchAlgorithmException e1) {
					throw new DataException("Carte Invalide");
				}
				crypt.reset();
				crypt.update(SVTools.hexStringToByteArray(First_part));
				sdCalculated = SVTools.bytesToHex(crypt.digest());
				if ( !sdCalculated.equals(sd_DecipheredCVC_CA) ) {
					throw new DataException("Carte Invalide");
				}
				// The two layouts differ in header ("C4" or "C6") and key size: for "0114" the
				// modulus is hex 74 to 457, 384 characters or 192 bytes, with the exponent at 458;
				// otherwise it is 74 to 585, 512 characters or 256 bytes, with the exponent at
				// 586. Both require the CA reference and eight zeros plus serialNumberCV2.
				if ( m_EF_INFOTECH.getLongueur_CVC_CARD().equals("0114") ) {
					if (!First_part.substring(0, 2).equals("C4") ) {
						throw new DataException("Carte Invalide");
					}
					if ( !First_part.substring(2, 18).equals(caCardReference) ) {
						throw new DataException("Carte Invalide");
					}
					if ( !First_part.substring(18, 42).equals("00000000" + m_VitaleCard.serialNumberCV2) ) {
						throw new DataException("Carte Invalide");
					}
					if ( !First_part.substring(42, 56).equals("D2500000024D00") ) {
						throw new DataException("Carte Invalide");
					}
					if ( !First_part.substring(56, 74).equals("2A864886F70D010105") ) {
						throw new DataException("Carte Invalide");
					}
					if ( !First_part.substring(458, 466).equals("00010001") ) {
						throw new DataException("Carte Invalide");
					}
					// First_part is reduced to the card's modulus, which the challenge check below
					// uses.
					First_part = First_part.substring(74, 458);
				} else {
					if (!First_part.substring(0, 2).equals("C6") ) {
						throw new DataException("Carte Invalide");
					}
					if ( !First_part.substring(2, 18).equals(caCardReference) ) {
						throw new DataException("Carte Invalide");
					}
					if ( !First_part.substring(18, 42).equals("00000000" + m_VitaleCard.serialNumberCV2) ) {
						throw new DataException("Carte Invalide");
					}
					if ( !First_part.substring(42, 56).equals("D2500000024D00") ) {
						throw new DataException("Carte Invalide");
					}
					if ( !First_part.substring(56, 74).equals("2A864886F70D010105") ) {
						throw new DataException("Carte Invalide");
					}
					if ( !First_part.substring(586, 594).equals("00010001") ) {
						throw new DataException("Carte Invalide");
					}
					First_part = First_part.substring(74, 586);

				}
			// Authentification interne de la carte
			if(m_EF_INFOTECH.getChemin_AUT_ASYM()==null) {
				// Without an AUT_ASYM path, the CRT path's directory and value are used for the
				// set-up command; otherwise the AUT_ASYM directory and its SE value are.
				selectRepForFile(m_EF_INFOTECH.getChemin_CRT_AUT_ASYM().substring(0, 4));
				data = m_reader.GetData("002241A409" + m_EF_INFOTECH.getCRT_AUT_ASYM());
			}
			else {
				selectRepForFile(m_EF_INFOTECH.getChemin_AUT_ASYM().substring(0, 4));
				data = m_reader.GetData("0022F3" + m_EF_INFOTECH.getSE_AUT_ASYM());
			}

			// The challenge is eight random bytes, each from nextInt(254), so 0 to 253, written as
			// two hex digits (10 becomes "0a"), followed by the 16-character card serial; that
			// makes 32 hex characters, the 16 bytes announced by the "10" length.
			SecureRandom ran = new SecureRandom();
			
			StringBuilder challenge = new StringBuilder();
            for (int i = 0; i < 8; i++ ) {
            	String j = Integer.toHexString(ran.nextInt(254));
                if( j.length()<2) {j="0"+j;}
                challenge.append(j);
            }
            challenge.append(m_VitaleCard.serialNumberCV2);
			data = m_reader.GetTLVData(CommandsVitale2.INTERNAL_AUTHENT.toString()+"10"+challenge);
			
			// The card's own modulus from the verified card certificate checks the answer, so only
			// a card holding the matching private key can echo the challenge.
			PubKey_CVC_CARD = SVTools.hexStringToByteArray(First_part);
	        n =  new BigInteger(1, PubKey_CVC_CARD);
	        e =  new BigInteger(1, exp_rsa);
	        pubKeySpec = new RSAPublicKeySpec(n, e);
	        keyfactory = null;
			try {
				keyfactory = KeyFactory.getInstance("RSA");
			} catch (NoSuchAlgorithmException e1) {
				throw new DataException("Carte Invalide");
			}
	        pub = null;
			try {
				pub = keyfactory.generatePublic(pubKeySpec);
			} catch (InvalidKeySpecException e1) {
				throw new DataException("Carte Invalide");
			}
	        cipher = null;
			try {
				cipher = Cipher.getInstance("RSA");
			} catch (NoSuchPaddingException | NoSuchAlgorithmException e1) {
				throw new DataException("Carte Invalide");
			}
			try {
				cipher.init(Cipher.DECRYPT_MODE, pub);
			} catch (InvalidKeyException e1) {
				throw new DataException("Carte Invalide");
			}
			// The trailing status word is cut off so that only the signed answer is decrypted.
			String RESP_CARD_TEMP = data.GetString().replaceAll(" ", "");
			 RESP_CARD_TEMP = RESP_CARD_TEMP.substring(0, RESP_CARD_TEMP.length() - 4);
			 byte[] DecipheredRESP_CARD_TEMP = null;
				try {
					DecipheredRESP_CARD_TEMP = cipher.doFinal(SVTools.hexStringToByteArray(RESP_CARD_TEMP));
				} catch (IllegalBlockSizeException | BadPaddingException e1) {
					throw new DataException("Carte Invalide");
				}
			String DecipheredRESP_CARD_TEMP_STRING = SVTools.bytesToHex(DecipheredRESP_CARD_TEMP);
			// The last 32 hex characters of the decrypted answer must equal the challenge; the
			// challenge is uppercased because bytesToHex output is compared as it stands.
			String Echo = DecipheredRESP_CARD_TEMP_STRING.substring(DecipheredRESP_CARD_TEMP_STRING.length() - 32, DecipheredRESP_CARD_TEMP_STRING.length());
			if ( !challenge.toString().toUpperCase().equals(Echo) ) {
				throw new DataException("Carte Invalide");
			}

	}
	
	/**
	 * Opens the directory a four-character path prefix names. "4D00" and "5600" select an
	 * application by the description held in EF_INFOTECH; any other prefix is looked up with
	 * getFrom_A0 and its TLV list is walked, each recognised tag issuing one select.
	 */
	private void selectRepForFile(String path) throws DataException, FTException
	{
		String t = path.substring(0, 4);
		switch (t)
		{
			case "4D00":
				// The first two hex characters of the application description are dropped before
				// it is sent after "040C".
				m_reader.GetData(CommandsVitale2.SELECT.toString() + "040C" + m_EF_INFOTECH.getDescription_app_MF().substring(2, m_EF_INFOTECH.getDescription_app_MF().length()));
				break;

			case "5600":
				m_reader.GetData(CommandsVitale2.SELECT.toString() + "040C" + m_EF_INFOTECH.getDescription_app_VITALE().substring(2, m_EF_INFOTECH.getDescription_app_VITALE().length()));
				break;

			default:
				String next_rep = m_EF_INFOTECH.getFrom_A0(path);
				int pos = 0;
				// parcourir chaque TLV
				while (pos < next_rep.length()) {
					// Any malformed hex or a length running past the end of the string becomes
					// DataException instead of escaping as a runtime exception.
					try {
						// Extraire le tag (1 octet)
						String tag = next_rep.substring(pos, pos + 2);
						// A tag byte whose low five bits are all set continues into a second byte,
						// following the BER-TLV tag rule.
						pos += 2;
						// Tag sur deux octets
						if ((Integer.parseInt(tag, 16) & 0x1F) == 0x1F) {
							tag += next_rep.substring(pos, pos + 2);
							pos+=2;
						}
						// Extraire la longueur (1 ou plusieurs octets)
						String lengthStr = next_rep.substring(pos, pos + 2);
						// Lengths up to 127 are one byte; above that, the low bits give how many
						// length bytes follow. Example: "82" then "0104" gives 0x104, 260 bytes,
						// and lengthStr becomes "0104".
						int length = Integer.parseInt(lengthStr, 16);
						pos += 2;
						if (length > 127) {
							int longueurs = length - 128;
							lengthStr = next_rep.substring(pos, pos + longueurs * 2);
							length = Integer.parseInt(lengthStr, 16);
							pos += longueurs * 2;
						}
						// Extraire la valeur (longueur octets)
						String value = next_rep.substring(pos, pos + length * 2);
						// pos counts hex characters, so each value byte advances it by two.
						pos += length * 2;

						// Tags "2F" and "29" select with "040C" and tag "39" with "010C", each
						// sending lengthStr and the value as read; other tags are skipped, and the
						// entries run in order, so nested selects follow the list order.
						switch (tag)
						{
							case "2F":
								m_reader.GetData(CommandsVitale2.SELECT.toString() + "040C" + lengthStr + value);
								break;
							case "29":
								m_reader.GetData(CommandsVitale2.SELECT.toString() + "040C" + lengthStr + value);
								break;
							case "39":
								m_reader.GetData(CommandsVitale2.SELECT.toString() + "010C" + lengthStr + value);
								break;
							default:
								break;
						}
					} catch (NumberFormatException | IndexOutOfBoundsException e) {
						throw new DataException("Carte Invalide");
					}
				}
		}
	}

	/**
	 * Selects the application and a fixed file, reads the first 20 bytes to learn the file's
	 * version and total length, then either loads a saved copy by version or reads and parses the
	 * whole file from the card and saves it.
	 */
	private void GetVitale2EF_INFOTECH() throws DataException, FTException
	{
		m_reader.GetData("00A4040C0BD250000002564954414C45");
	    BeldarelReader.Log(TAG, "Select " + "VITALE" + " : " + "OK ");

		m_reader.GetData(CommandsVitale2.SELECT.toString()+"020C022001");
		// "000014" asks for offset 0 and length 0x14, so 20 bytes.
		String data_EF_INFOTECH = m_reader.GetData(CommandsVitale2.READ_BINARY.toString()+"000014").GetString().replaceAll(" ", "");
		// On vérifie la concordance de l'étiquette
		if ( !data_EF_INFOTECH.substring(0, 2).equals("E0") ) {
			// The file must start with tag "E0".
			throw new DataException("Carte Invalide");
		}
		BeldarelReader.Log(TAG, "data_EF_DIR" + " : " + "OK ");
		int longueur_EF;
		m_EF_INFOTECH = new EF_INFOTECH();
		// pos is a hex-character index; it starts past the "E0" tag.
		int pos = 0;
		pos += 2;
		// Récupérer la longueur (1 ou plusieurs octets)
		int length = Integer.parseInt(data_EF_INFOTECH.substring(pos, pos + 2), 16);
		pos += 2;
		if (length > 127) { // Longueur sur plusieurs octets
			int longueurs = length - 128;
			length = Integer.parseInt(data_EF_INFOTECH.substring(pos, pos + longueurs * 2), 16);
			pos += longueurs * 2;
			// longueur_EF is the whole file in bytes including its header. Example: "E0 81 C8" has
			// one extra length byte and length 0xC8, 200, so 1 + 2 + 200 = 203; a short header "E0
			// 50" gives 2 + 80 = 82.
			longueur_EF = longueurs + 2 + length;
		} else { // Sinon, longueur courte
			longueur_EF = 2 + length;
		}
		// longueur_EF : taille totale du fichier, en-tête compris

		if (data_EF_INFOTECH.substring(pos, pos + 2).equals("A0")) {
			// Inside an "A0" template, tag "80" holds a 2-byte version, read at pos+4 to pos+8 to
			// skip its tag and length, and tag "81" holds a 4-byte date; without "80", the date
			// tag is looked for two characters after the template header.
			pos += 2;
			// Récupérer la longueur (1 ou plusieurs octets)
			length = Integer.parseInt(data_EF_INFOTECH.substring(pos, pos + 2), 16);
			pos += 2;

			if (length > 127) { // Longueur sur plusieurs octets
				int longueurs = length - 128;
				length = Integer.parseInt(data_EF_INFOTECH.substring(pos, pos + longueurs * 2), 16);
				pos = pos + longueurs * 2;
			}

			int next = pos + 2;
			// Numéro de version (2 octets)
			if (data_EF_INFOTECH.substring(pos, pos + 2).equals("80")) {
				m_EF_INFOTECH.setNum_version(data_EF_INFOTECH.substring(pos + 4, pos + 8));
				next = pos + 8;
			}

			// Date de version (YYYYMMDD, 4 octets)
			if (data_EF_INFOTECH.substring(next, next + 2).equals("81")) {
				m_EF_INFOTECH.setDate_version(data_EF_INFOTECH.substring(next + 4, next + 12));
			}
		}

		// Version "FF01" is cleared so the code below reads the full file from the card instead of
		// loading a saved copy.
		if (m_EF_INFOTECH.getNum_version().equals("FF01")) {
			m_EF_INFOTECH.setNum_version(null);
		}

		// An all-zero date rejects the card before any load or full read.
		if (m_EF_INFOTECH.getDate_version().equals("00000000")) {
			throw new DataException("Carte Invalide");
		}

		// When EF_INFOTECH.load returns an object whose version is still set, the card file is not
		// read further.
		if (m_EF_INFOTECH.getNum_version() != null) {
			m_EF_INFOTECH = EF_INFOTECH.load(m_EF_INFOTECH.getNum_version(), m_beldarelReader.m_context);
		}

		if (m_EF_INFOTECH.getNum_version() == null) {
			// Lecture du fichier complet sur la carte
			pos = 20;
			String next_data = data_EF_INFOTECH;
			// Reads at most 256 bytes per command until longueur_EF bytes are covered. Example:
			// longueur_EF 203 needs one read of 183 bytes at offset 20; 600 needs 256 at 20, 256
			// at 276 and 68 at 532.
			while (pos < longueur_EF) {
				length = longueur_EF - pos;
				if (length > 256) {
					length = 256;
					// The previous status word is cut off before each new reply is appended, so
					// the final string is data plus one trailing status word.
					next_data = next_data.substring(0, next_data.length() - 4) + m_reader.GetData(CommandsVitale2.READ_BINARY.toString() + SVTools.ToFourDigit(Integer.toHexString(pos)) + SVTools.ToTwoDigit(Integer.toHexString(length))).GetString().replaceAll(" ", "");
				} else {
					next_data = next_data.substring(0, next_data.length() - 4) + m_reader.GetData(CommandsVitale2.READ_BINARY.toString() + SVTools.ToFourDigit(Integer.toHexString(pos)) + SVTools.ToTwoDigit(Integer.toHexString(length))).GetString().replaceAll(" ", "");
				}
				pos += length;
				// Each appended reply must end in status 9000.
				if (!next_data.startsWith("9000", next_data.length() - 4)) {
					throw new DataException("Carte Invalide");
				}
			}
			// After parsing, the date must be present and non-zero and the version's second byte
			// must be "01"; only a version other than "FF01" is saved for reuse.
			m_EF_INFOTECH.tlvparser(next_data);
			if ((m_EF_INFOTECH.getDate_version() == null) || (m_EF_INFOTECH.getDate_version().equals("00000000")) ) {
				throw new DataException("Carte Invalide");
			}
			if (!m_EF_INFOTECH.getNum_version().substring(2, 4).equals("01")) {
				throw new DataException("Carte Invalide");
			}
			if (!m_EF_INFOTECH.getNum_version().equals("FF01")) {
				// Ne pas mettre en cache la version fictive FF01
				m_EF_INFOTECH.sauv(m_beldarelReader.m_context);
			}

		}

	}

	/**
	 * Selects the application from the EF_INFOTECH description, dropping its first two hex
	 * characters as selectRepForFile does.
	 */
	private void GetVitale2AppVitale() throws DataException, FTException
	{
		m_reader.GetData(CommandsVitale2.SELECT.toString()+"040C"+m_EF_INFOTECH.getDescription_app_VITALE().substring(2, m_EF_INFOTECH.getDescription_app_VITALE().length()));
	    BeldarelReader.Log(TAG, "Select " + "VITALE" + " : " + "OK ");
	}

	/**
	 * Selects the file whose path follows the four-character directory prefix; GetContentTable and
	 * ExtractLogicZonesData send READ_BINARY with only an offset and length, so they read this
	 * selected file.
	 */
	private void GetVitale2FileVitale1() throws DataException, FTException
	{
		m_reader.GetData(CommandsVitale2.SELECT.toString()+"020C02"+m_EF_INFOTECH.getChemin_VITALE1().substring(4, m_EF_INFOTECH.getChemin_VITALE1().length()));
	    BeldarelReader.Log(TAG, "Select file" + " VITALE 1 : " + "OK ");
	}

	/**
	 * Reads the content table one 4-byte word at a time. VITALE_2 reads from the end of the
	 * selected file downward, 4 bytes per step; VITALE_1 reads at ADLAddress - 8 plus 8 per entry
	 * through Commands.getFromAddress.
	 */
	private void GetContentTable() throws DataException, FTException
	{
		int ADL;
		if(m_VitaleCard.m_vitalType == Card.VitalType.VITALE_2)
		{
				// Example: a stored length "0200" is 512, so the first word is read at 512 - 48 =
				// 464, then at 460, 456 and so on.
				ADL = Integer.parseInt(m_EF_INFOTECH.getLongueur_VITALE1(), 16)-0x30;
		}
		else 
			ADL = m_VitaleCard.ADLAddress - 8;
		
		// Looking for end pointer
		boolean endPointerFound = false;
		int allContent;
		int contentCount = 0;
		// Stops at the end pointer, at an all-zero word, or after 500 words, so a table without an
		// end pointer cannot loop forever.
		while ((!endPointerFound) && (contentCount < 500))
		{
			Data data;
			if(m_VitaleCard.m_vitalType == Card.VitalType.VITALE_2)
			{
				String CommandAPDU = 
						CommandsVitale2.READ_BINARY.toString()
						+ SVTools.ToFourDigit(Integer.toHexString(ADL - contentCount*4)) 
						+ "04";
				data = m_reader.GetData(CommandAPDU);
			}
			else {
		       String commandApdu = Commands.getFromAddress(ADL, contentCount * 8, "04");
			   data = m_reader.GetData(commandApdu);
			}
			BeldarelReader.Log(TAG,data.GetString());
			allContent = SVTools.RegroupBytes(data.GetDatas(), 0, 3);
			// File is over
			if(allContent ==0)
			{
				BeldarelReader.Log(TAG,"allContent == 0");
				break;
			}

			Content content = new Content();
			content.all = allContent;
			// Bits 0 to 13 give the zone address, 14 to 21 the chaining number, 22 to 28 the zone
			// number and bit 29 the activation flag, as SVTools.ExtractBits numbers them.
			content.logicZoneAddress = SVTools.ExtractBits(allContent, 0, 13);
			content.chainingNumber = SVTools.ExtractBits(allContent, 14, 21);
			content.logicZoneNumber = SVTools.ExtractBits(allContent, 22, 28);
			content.activationBit = SVTools.ExtractBits(allContent, 29, 29);
			if (content.activationBit == 0)
			{
				BeldarelReader.Log(TAG,"content.activationBit == 0");
			}
			// Zone 0x7F with chaining 0xFF is the end pointer; it is still added, so the last real
			// zone has a successor for CalculateContentsSize.
			if ((content.logicZoneNumber == 0x7F) && (content.chainingNumber == 0xFF))
			{
				BeldarelReader.Log(TAG,"endPointerFound");
				endPointerFound = true;
			}
			contentCount++;
			BeldarelReader.Log(TAG,"Content - All : " + content.all +
					"\nAddress : " + content.logicZoneAddress +
					" / chaining : " + content.chainingNumber +
					" / Zone : " + content.logicZoneNumber +
					" / bit : " + content.activationBit);
			m_ContentTable.add(content);
		}
	}

	/**
	 * Sizes each entry from the address of the entry after it, halved; the last entry, normally
	 * the end pointer, keeps size 0. Example: addresses 100 and 140 give (140 - 100) / 2 = 20, and
	 * for zone 3 this becomes 18.
	 */
	private void CalculateContentsSize()
	{
		for (int iZone = m_ContentTable.size() - 2; iZone>= 0; iZone--)
		{
			Content firstContent = m_ContentTable.get(iZone + 1);
			Content currentContent = m_ContentTable.get(iZone);
			currentContent.zoneSize = (firstContent.logicZoneAddress - currentContent.logicZoneAddress)/2;
			// Zones 1, 3, 7, 10, 11, 12, 32 and 52 are two less than their slot.
			switch (currentContent.logicZoneNumber)
			{
			case 1:
			case 3:
			case 7:
			case 32:
			case 52:
			case 10:
			case 11:
			case 12:
				// These zones are two bytes shorter than their slot
				currentContent.zoneSize -= 2;
				break;
			}
			BeldarelReader.Log(TAG,"Taille zone " + currentContent.logicZoneNumber + " (" + iZone + ") : " + currentContent.zoneSize);
		}
	}

	/**
	 * Checks the table's structure and records chaining numbers per zone. At least one valid entry
	 * and zones 0, 51 and 52 are required, and a repeated zone and chaining pair is accepted only
	 * for some zones. Zone 3 groups seen twice are removed entirely.
	 */
	private void CheckContentTable() throws DataException, FTException
	{
		boolean foundValidContent = false;
		boolean foundGenericDatasZone = false;
		boolean foundIdentityZone = false;
		boolean foundADT = false;
		ArrayList<Integer> AT_GroupsToRemove = new ArrayList<Integer>();
		int totalCardContent = m_ContentTable.size();
		for (int iCardContent = 0; iCardContent < totalCardContent; iCardContent++)
		{
			Content currentContent = m_ContentTable.get(iCardContent);
			// Entries that fail the two-bit check or are inactive are ignored by every rule below,
			// including the first-entry rule.
			if (SVTools.CheckTwoFirstBitNotEqualZero(currentContent.all)) continue;
			if (currentContent.activationBit == 0) continue;
			// First zone must always be zone 51
			if ((iCardContent == 0) && (currentContent.logicZoneNumber != 51)) throw new DataException("Carte Invalide");
			// The zone 51 rule applies only when entry 0 survives the two skips above.
			switch (currentContent.logicZoneNumber)
			{
			case 0:
				foundGenericDatasZone = true;
				break;
			case 51:
				foundIdentityZone = true;
				break;
			case 52:
				foundADT = true;
				break;
			}
			boolean foundChainageTable = false;
			for (int i = 0; i < m_ChainageTable.size(); i++)
			{
				ChaineByZone currentChaineList = m_ChainageTable.get(i);
				if (currentChaineList.number == currentContent.logicZoneNumber)
				{
					foundChainageTable = true;
					// A repeated pair is allowed for zones 9, 10, 12, 17 and 18; for zone 3 its
					// chaining number is marked so that every zone 3 entry with that number is
					// dropped; any other zone rejects the card.
					if (currentChaineList.chaineList.contains(currentContent.chainingNumber))
					{
						// If chaining already exists, ensure this is an autorized chaining
						switch (currentContent.logicZoneNumber)
						{
						case 3:
							AT_GroupsToRemove.add(currentContent.chainingNumber);
							break;
						case 12:
						case 17:
						case 18:
						case 9:
						case 10:
							break;
						default:
							throw new DataException("Carte Invalide");
						}
					}
					else
						currentChaineList.chaineList.add(currentContent.chainingNumber);
					break;
				}
			}
			// The first entry for a zone number creates its ChaineByZone record with that chaining
			// number.
			if (!foundChainageTable)
				m_ChainageTable.add(new ChaineByZone(currentContent.logicZoneNumber, currentContent.chainingNumber));
			foundValidContent = true;
		}

		if (!foundValidContent) throw new DataException("Carte Invalide");
		if (!foundIdentityZone) throw new DataException("Carte Invalide");
		if (!foundGenericDatasZone) throw new DataException("Carte Invalide");
		if (!foundADT) throw new DataException("Carte Invalide");

		// remove duplicated zone 3 content
		for (int iCardContent = totalCardContent - 1; iCardContent >= 0; iCardContent--)
		{
			// Walking backwards keeps the remaining indices valid while entries are removed.
			// Example: zone 3 with chaining 2 appearing twice removes both entries, not just the
			// second.
			Content currentContent = m_ContentTable.get(iCardContent);
			if (currentContent.logicZoneNumber == 3 && AT_GroupsToRemove.contains(currentContent.chainingNumber))
				m_ContentTable.remove(iCardContent);
		}
	}

	/**
	 * Reads each active zone with the size computed earlier, uncompacts it with Data.UncompactZone
	 * and adds it to the root with its chaining number, which later steps use to pair a
	 * beneficiary with its other zones.
	 */
	private void ExtractLogicZonesData() throws DataException,FTException
	{
		int ADL_Address = 0;
		for (int iContent = 0; iContent < m_ContentTable.size(); iContent++)
		{
			Content currentContent = m_ContentTable.get(iContent);
			if (currentContent.activationBit == 0) continue;
			// Zone numbers above 53 are not read, which skips the end pointer with zone 0x7F.
			if (currentContent.logicZoneNumber < 0 || currentContent.logicZoneNumber > 53) continue;
			// VITALE_2 offsets are taken relative to the zone 51 address, which CheckContentTable
			// requires first; entries before it are read relative to 0.
			if (currentContent.logicZoneNumber == 51)
				ADL_Address = currentContent.logicZoneAddress;
			String commandApdu;
			String zoneSizeString;
			// Sizes below 10 look the same in decimal and hexadecimal, so both branches produce
			// the hex length digits; for example 20 becomes "14".
			if (currentContent.zoneSize < 10)
				zoneSizeString = Integer.toString(currentContent.zoneSize);
			else
				zoneSizeString = Integer.toHexString(currentContent.zoneSize);			
			
			Data data;
			if(m_VitaleCard.m_vitalType == Card.VitalType.VITALE_2)
			{
				// The address difference is halved to give the offset inside the selected file.
				int Address = (currentContent.logicZoneAddress-ADL_Address)/2;
					commandApdu = CommandsVitale2.READ_BINARY.toString()
							+ SVTools.ToFourDigit(Integer.toHexString(Address))
							+ SVTools.ToTwoDigit(zoneSizeString);
				data = m_reader.GetData(commandApdu);
			}
			else
			{
				commandApdu = Commands.getFromAddress(currentContent.logicZoneAddress, 0,
						zoneSizeString);
				data = m_reader.GetData(commandApdu);
			}

			Element element = data.UncompactZone(currentContent.logicZoneNumber);
			if (element != null)
			{
				// The chainage attribute is how benef, NIR, mutuelle and AMO elements of the same
				// person are matched later.
				element.setAttribute("chainage", Integer.toString(currentContent.chainingNumber));
				m_cardDatasRoot.addContent(element);
			}
		}
	}

	/**
	 * Order matters: CheckFirstGestionCharacter rewrites the gestion characters that AM_DAMO,
	 * AM_ACCMSA and VIT_CODEGES test, and AM_P40 renames the dates that AM_DLU, AM_DFAM, AM_DAMO
	 * and AM_MUTAMC read. AM_DNA writes NAI-BEN for AM_DLU, which feeds AM_DBEN, which feeds
	 * AM_DAMO; VIT_NIR writes NIR-ASS for VIT_CLE.
	 */
	private void DoPostExtractionChecks() throws DataException,FTException
	{
		CheckFirstGestionCharacter();
		AM_P40();
		AM_DNA();
		AM_DLU();
		AM_DBEN();
		AM_DFAM();
		AM_DAMO();
		AM_DTR();
		AM_MUTAMC();
		AM_ACCMSA();
		AM_EUROP();
		VIT_NIR();
		VIT_CLE_BEN();
		VIT_CLE();
		VIT_CLEGES();
		VIT_CODECAISSE();
		VIT_CODEGES();
		VIT_VALIDITE();
		addNomFamille();
	}

	/**
	 * Copies the family name from nom_patronyme into every benef so each beneficiary display can
	 * show it; without that zone or its NOM-PAT child nothing is added.
	 */
	private void addNomFamille() throws DataException,FTException{
		Element patro = m_cardDatasRoot.getChild("nom_patronyme");
		List<Element> benefs = m_cardDatasRoot.getChildren("benef");
		if(patro == null){
			return;
		}

		Element nomFamille = patro.getChild("NOM-PAT");
		if(nomFamille == null){
			return;
		}

		for(Element b : benefs){
			SVTools.AddContentToElement(b, "NOM-PAT", nomFamille.getText());
		}
	}

	/**
	 * Normalises the first gestion character of the family zone (GST-CDA) and of the three AT
	 * entries (GST-CA1 to GST-CA3), keeping it as stored for regime codes 2, 3, 5 and 7. A bad
	 * family character rejects the card; a bad AT character is left as it is.
	 */
	public void CheckFirstGestionCharacter() throws DataException,FTException
	{
		for (int i = 0; i < 4; i++)
		{
			Element element = null;
			switch (i)
			{
			case 0: // Famille
				if (m_cardDatasRoot.getChild("famille") != null)
					element = m_cardDatasRoot.getChild("famille").getChild("GST-CDA");
				break;
			case 1: // 1st AT
				if (m_cardDatasRoot.getChild("at") != null)
					element = m_cardDatasRoot.getChild("at").getChild("GST-CA1");
				break;
			case 2: // 2nd AT
				if (m_cardDatasRoot.getChild("at") != null)
					element = m_cardDatasRoot.getChild("at").getChild("GST-CA2");
				break;
			case 3: // 3th AT
				if (m_cardDatasRoot.getChild("at") != null)
					element = m_cardDatasRoot.getChild("at").getChild("GST-CA3");
				break;
			}
			if (element == null) continue;
			String zoneText = element.getText();
			// The character must be exactly one long; the family one is mandatory, an AT one is
			// skipped.
			if (zoneText.length() != 1)
			{
				if(i!=0) continue;
				throw new DataException("Carte Invalide");
			}
			String regimeCode = "";
			switch (i)
			{
			case 0: // Famille
				if (m_cardDatasRoot.getChild("famille") != null)
					regimeCode = m_cardDatasRoot.getChild("famille").getChildText("RGG-COD");
				break;
			case 1: // 1st AT
				if (m_cardDatasRoot.getChild("at") != null)
					regimeCode = m_cardDatasRoot.getChild("at").getChildText("ORG-GE1");
				break;
			case 2: // 2nd AT
				if (m_cardDatasRoot.getChild("at") != null)
					regimeCode = m_cardDatasRoot.getChild("at").getChildText("ORG-GE2");
				break;
			case 3: // 3th AT
				if (m_cardDatasRoot.getChild("at") != null)
					regimeCode = m_cardDatasRoot.getChild("at").getChildText("ORG-GE3");
				break;
			}
			// The regime code comes from RGG-COD for the family and ORG-GE1 to ORG-GE3 for the AT
			// entries, and must have at least two characters.
			if (regimeCode.length() < 2) throw new DataException("Carte Invalide");
			String regimeStrCode = regimeCode.substring(0, 2);
			if (!regimeStrCode.equals(""))
			{
				try
				{
					// A non-numeric regime prefix falls through to the character mapping below
					// instead of failing.
					int code = Integer.parseInt(regimeStrCode);
					// These regimes keep the character as is
					if (code == 2 || code == 3 || code == 5 || code == 7)
					{
						element.setText(zoneText);
						continue;
					}
				}
				catch (NumberFormatException e)
				{
				}
			}
			int zoneIntValue = zoneText.charAt(0);
			// Space or '@' becomes '0', '_' becomes a space and 'A' to 'I' become '1' to '9'.
			// Example: 'G' is 0x47, minus 0x10 gives 0x37, '7', which is the value AM_DAMO later
			// tests.
			if (zoneIntValue == 0x20 || zoneIntValue == 0x40)
			{
				// Replace by 0
				element.setText("0");
			}
			else if (zoneIntValue == 0x5F)
			{
				// Replace by 0x20
				element.setText(" ");
			}
			else if (zoneIntValue >= 0x41 && zoneIntValue <= 0x49)
			{
				// 'A'..'I' replaced by '1'..'9'
				zoneIntValue -= 0x10;
				String newZoneHexaString = Character.toString((char) zoneIntValue);
				element.setText(newZoneHexaString);
			}
			else if (i == 0)
			{
				throw new DataException("Carte Invalide");
			}
		}
	}

	/**
	 * Converts two-digit-year dates in the family, family mutual, beneficiary and beneficiary
	 * mutual zones to four-digit years and renames each element, so later steps find them as
	 * DRF-DEB, DRB-FIN, ADH-MUT and the other names given here.
	 */
	private void AM_P40() {
		Element famille = m_cardDatasRoot.getChild("famille");
		Element mutuelle_famille = m_cardDatasRoot.getChild("ETM_Famille");
		List<Element> benefs = m_cardDatasRoot.getChildren("benef");
		List<Element> mutuelle_benefs = m_cardDatasRoot.getChildren("mutuelle_benef");

		AM_P40_OnElement(famille != null ? famille.getChild("JOD-DRD") : null, "DRF-DEB");
		if (mutuelle_famille != null) {
			AM_P40_OnElement(mutuelle_famille.getChild("MTM-DRD"), "MTM-D");
			AM_P40_OnElement(mutuelle_famille.getChild("MTM-DRF"), "MTM-F");
			AM_P40_OnElement(mutuelle_famille.getChild("MTM-DRP"), "MTM-P");
		}
		for (Element e : benefs) {
			AM_P40_OnElement(e.getChild("JQL-DRF"), "DRB-FIN");
			AM_P40_OnElement(e.getChild("ETM-DRD"), "ETM-D");
			AM_P40_OnElement(e.getChild("ETM-DRF"), "ETM-F");
			AM_P40_OnElement(e.getChild("ETM-DRP"), "ETM-P");
		}
		for (Element e : mutuelle_benefs) {
			AM_P40_OnElement(e.getChild("ADH-DAT"), "ADH-MUT");
		}
	}

	/**
	 * Widens the two-digit year at the start of a date and renames the element; an all-'?' value
	 * becomes eight '?' under the new name, while a value shorter than two characters or with a
	 * non-numeric year is left untouched and keeps its old name.
	 */
	private void AM_P40_OnElement(Element dateElm, String name) {
		if (dateElm == null) {
			return;
		}
		String value = dateElm.getText();
		if (value.matches("^\\?+$")) {
			dateElm.setName(name);
			dateElm.setText("????????");
			return;
		}
		if (value.length() < 2) {
			return;
		}
		String dateStr = value.substring(0, 2);
		int dateInt;
		try {
			dateInt = Integer.parseInt(dateStr);
		}
		catch (NumberFormatException e) {
			return;
		}

		// Builds a pivot from the current year: when the last two digits are 20 or more the pivot
		// is those digits plus 21, otherwise 40. Example: a two-digit current year of 25 gives
		// pivot 46, so a stored 45 gets 2000 added and 46 gets 1900 added.
		int currAnnee = Calendar.getInstance().get(Calendar.YEAR);
		int ageMaxWindow = currAnnee;

		if (currAnnee > 2000)
			ageMaxWindow = currAnnee - 2000;
		if (ageMaxWindow >= 20)
			ageMaxWindow += 21;
		else
			ageMaxWindow = 40;
		if (dateInt >= ageMaxWindow)
			dateInt += 1900;
		else
			dateInt += 2000;
		dateElm.setName(name);
		dateElm.setText(Integer.toString(dateInt) + value.substring(2, value.length()));
	}

	/**
	 * Builds an eight-character NAI-BEN for each beneficiary and flags in NAI-BEN-P whether the
	 * first two digits came from the card ("1") or were guessed ("0"). Beneficiaries missing any
	 * of the four zones used are skipped.
	 */
	private void AM_DNA()
	{
		List<Element> benefList = m_cardDatasRoot.getChildren("benef");
		for (Element benefElement : benefList)
		{
			Element birthDateElement = benefElement.getChild("NAI-DSI");
			Element birthDateUnknownElement = benefElement.getChild("NAI-USI");
			Element birthYearElement = benefElement.getChild("NAI-DRI");
			Element qualityElt = benefElement.getChild("BEN-QLT");
			if (birthDateElement == null || birthDateUnknownElement == null || birthYearElement == null ||
					qualityElt == null) continue;
			String dsi = birthDateElement.getText();
			String usi = birthDateUnknownElement.getText();
			String dri = birthYearElement.getText();

			// Quality "06" changes the guess: only then is the 2000s century used for a past date,
			// and the 1800s guess below applies to everyone else.
			boolean isConjoint = qualityElt.getText().equals("06");

			int dsiInt = -1;
			int usiInt = -1;
			try
			{
				dsiInt = Integer.parseInt(dsi);
				usiInt = Integer.parseInt(usi);
			}
			catch (NumberFormatException e)
			{
			}
			// The card gives the century digits when both NAI-DSI and NAI-USI are single digits 0
			// to 9. Example: DSI 2 and USI 0 give the prefix "20" in front of NAI-DRI.
			boolean isUSI = dsiInt >= 0 && dsiInt <= 9 && usiInt >= 0 && usiInt <= 9;
			String naiBen = "";
			if (isUSI)
			{
				// USI defined
				String intermediateUsi = Integer.toString(dsiInt) + Integer.toString(usiInt);
				naiBen = intermediateUsi + dri;
			}
			else
			{

				// Without card digits, the century is guessed by checking whether "20" plus
				// NAI-DRI lies in the future; an unparseable date skips the beneficiary.
				Date currentDate = new Date();
				Date date20 = SVTools.GetDateFromString("20" + dri);
				if (date20 == null) continue;
				if (date20.compareTo(currentDate) >= 0)
				{
					// 20XX would be in the future => must be 19 (or 18)
					int age = SVTools.GetAgeFromDate(SVTools.GetDateFromString("19" + dri), currentDate);
					// A 1900s birth that would make someone other than quality "06" younger than
					// 16 moves to the 1800s instead.
					if (!isConjoint && age < 16)
					{
						naiBen = "18" + dri;
					}
					else
					{
						naiBen = "19" + dri;
					}
				}
				else
				{
					// 20XX is in the past => 20 only for quality 06
					if (!isConjoint)
					{
						naiBen = "19" + dri;
					}
					else
					{
						naiBen = "20" + dri;
					}
				}
			}
			SVTools.AddContentToElement(benefElement, "NAI-BEN", naiBen);
			SVTools.AddContentToElement(benefElement, "NAI-BEN-P", isUSI ? "1" : "0");
		}
	}

	/**
	 * Writes NAI-LBEN and DRB-LFIN, copies of NAI-BEN and DRB-FIN with the month capped at 12 and
	 * the day capped to the month's length from SVTools.GetMaxDayInMonth. Example: month 13
	 * becomes 12, and day 31 in a 30-day month becomes 30.
	 */
	private void AM_DLU() throws DataException,FTException
	{
		List<Element> benefList = m_cardDatasRoot.getChildren("benef");

		for (Element benefElement : benefList)
		{
			for (int i = 0; i <= 1; i++)
			{
				String zoneName = i == 0 ? "NAI-BEN" : "DRB-FIN";
				String newZoneName = i == 0 ? "NAI-LBEN" : "DRB-LFIN";
				Element element = benefElement.getChild(zoneName);
				if (element == null) continue;
				String value = element.getText();
				// Both source dates must already be eight characters, as AM_P40 and AM_DNA produce
				// them; any other length rejects the card.
				if (value.length() != 8) throw new DataException("Carte Invalide");
				String yearStr = value.substring(0, 4);
				String monthStr = value.substring(4, 6);
				String dayStr = value.substring(6, 8);
				int yearInt = -1, monthInt = -1, dayInt = -1;
				try
				{
					yearInt = Integer.parseInt(yearStr);
					monthInt = Integer.parseInt(monthStr);
					dayInt = Integer.parseInt(dayStr);
				}
				catch (NumberFormatException e)
				{
					// An all-'?' part is read as 0; any other non-numeric part stops the whole
					// method, so later beneficiaries get no L dates.
					if (yearStr.equals("????")) yearInt = 0;
					if (yearStr.equals("??")) yearInt = 0;
					if (monthStr.equals("??")) monthInt = 0;
					if (dayStr.equals("??")) dayInt = 0;
					if (yearInt == -1 || monthInt == -1 || dayInt == -1) return;
				}
				if (monthInt > 12) monthInt = 12;
				int maxdays = SVTools.GetMaxDayInMonth(monthInt, yearInt); // get max day of this month
				if (dayInt > maxdays) dayInt = maxdays;
				SVTools.AddContentToElement(benefElement, newZoneName,
						SVTools.ToFourDigit(yearInt) + SVTools.ToTwoDigit(monthInt) +SVTools.ToTwoDigit(dayInt));
			}
		}
	}

	/**
	 * For beneficiaries with NAI-LBEN, DRB-LFIN and JQL-BIT, adds DRB-DEB (the start date, taken
	 * from NAI-LBEN), DRB-FINR (the end date extended by the chain) and an open or closed status
	 * in AM_DBEN.
	 */
	private void AM_DBEN()
	{
		List<Element> benefList = m_cardDatasRoot.getChildren("benef");

		for (Element benefElement : benefList)
		{
			Element birthDate = benefElement.getChild("NAI-LBEN");
			Element rightsEndDate = benefElement.getChild("DRB-LFIN");
			Element jvqChaine = benefElement.getChild("JQL-BIT");
			if (birthDate == null || rightsEndDate == null || jvqChaine == null)
			{
				continue;
			}

			String fermedroit = "Droits fermés";
			// Get Dates
			String birthDateStr = birthDate.getText();
			String rightsEndDateStr = rightsEndDate.getText();

			if (birthDateStr.length() != 8 || rightsEndDateStr.length() != 8)
				continue;
			// Compute date from String
			Date currDate = new Date();
			Date result = SVTools.GetDateFromString(birthDateStr);

			// Display message or code/date
			int year = Integer.parseInt(rightsEndDateStr.substring(0, 4));

			// "00000000" means no end date and is kept as is; otherwise each leading '0' in the
			// chain adds one year. Example: chain "001" adds two years to the end year.
			if (!rightsEndDateStr.equals("00000000"))
			{
				String chaineString = jvqChaine.getText();
				int i = 0;
				while (i < chaineString.length())
				{
					if (chaineString.charAt(i) == '0')
					{
						year++;
					}
					else
					{
						break;
					}
					i++;
				}
				
				rightsEndDateStr = Integer.toString(year) + rightsEndDateStr.substring(4, 8);
			}

			// Rights are shown open as soon as today is after the start date; the end date does
			// not enter this status.
			if (currDate.after(result))
			{
				SVTools.AddContentToElement(benefElement, "AM_DBEN", "Droits Ouverts");
			}else
				SVTools.AddContentToElement(benefElement, "AM_DBEN", fermedroit);
			SVTools.AddContentToElement(benefElement, "DRB-DEB", birthDateStr);
			SVTools.AddContentToElement(benefElement, "DRB-FINR", rightsEndDateStr);
		}
	}

	/**
	 * Sets the family's AM_DFAM status from DRF-DEB, PER-OVD and the month chain in JOD-BIT; a
	 * missing element or an unknown date gives closed.
	 */
	private void AM_DFAM()
	{
		Element famille = m_cardDatasRoot.getChild("famille");
		if (famille == null)
			return;

		Element limitDate = famille.getChild("DRF-DEB");
		Element futureJdv = famille.getChild("PER-OVD");
		Element jvqChaine = famille.getChild("JOD-BIT");
		if (limitDate == null || futureJdv == null || jvqChaine == null)
		{
			SVTools.AddContentToElement(famille, "AM_DFAM", "Droits AMO fermés");
			return;
		}

		String dateStr = limitDate.getText();
		String futureJdvStr = futureJdv.getText();
		String jvqChaineStr = jvqChaine.getText();
		if (dateStr.equals("????????"))
		{
			SVTools.AddContentToElement(famille, "AM_DFAM", "Droits AMO fermés");
			return;
		}
		Date today = new Date();
		Date result = SVTools.GetDateFromString(dateStr);

		// PER-OVD "0" means no chain: rights are open once today is after DRF-DEB.
		if (futureJdvStr.equals("0"))
		{
			if (today.after(result))
				SVTools.AddContentToElement(famille, "AM_DFAM", "Droits AMO ouverts");
			else
				SVTools.AddContentToElement(famille, "AM_DFAM", "Droits AMO fermés");
			return;
		}

		// Each chain character covers one month starting from DRF-DEB's month. The walk stops at
		// the first '0' (open) or at the first position whose calendar month equals today's,
		// comparing only the month field, not the year.
		Calendar todayMonth = Calendar.getInstance();
		Calendar ddvMonth = Calendar.getInstance();
		ddvMonth.setTime(result);

		for (int i = 0; i < jvqChaineStr.length(); i++)
		{
			if (ddvMonth.get(Calendar.MONTH) == todayMonth.get(Calendar.MONTH))
			{
				// At position 0, a DRF-DEB that is not yet past writes closed; the chain character
				// is still written after it.
				if ((i == 0) && !today.after(result))
				{
					SVTools.AddContentToElement(famille, "AM_DFAM", "Droits AMO fermés");
				}
				if (jvqChaineStr.charAt(i) == '0')
					SVTools.AddContentToElement(famille, "AM_DFAM", "Droits AMO ouverts");
				else
					SVTools.AddContentToElement(famille, "AM_DFAM", "Droits AMO fermés");
				return;
			}
			if (jvqChaineStr.charAt(i) == '0')
			{
				SVTools.AddContentToElement(famille, "AM_DFAM", "Droits AMO ouverts");
				return;
			}
			// Advances to the next month's chain position; a chain of '1' characters that never
			// reaches today's month writes nothing.
			ddvMonth.add(Calendar.MONTH, 1);
		}
	}
	
	/**
	 * Sets AM_DAMO for each beneficiary that has DRB-DEB by combining the family's open periods
	 * with the beneficiary's own start and end dates. Rights are open when today is after the
	 * later of the period start and the beneficiary start.
	 */
	private void AM_DAMO_other()
	{
		Element famille = m_cardDatasRoot.getChild("famille");
		if (famille == null)
			return;
		String fermedroit = "Droits fermés";
		String ouvertdroit = "Droits AMO ouverts";
		Element limitDate = famille.getChild("DRF-DEB");
		Element futureJdv = famille.getChild("PER-OVD");
		Element jvqChaine = famille.getChild("JOD-BIT");

		if (limitDate == null || futureJdv == null || jvqChaine == null)
		{
			SVTools.AddContentToElement(famille, "AM_DFAM", "Droits AMO fermés");
			return;
		}

		String dateStr = limitDate.getText();
		String futureJdvStr = futureJdv.getText();
		String jvqChaineStr = jvqChaine.getText();
		// PER-OVD "0" means no period chain; the family start date alone then limits the
		// beneficiary.
		boolean noPeriodChain = futureJdvStr.equals("0");

		if (dateStr.equals("????????"))
			return;
		Calendar familleStart = Calendar.getInstance();
		familleStart.setTime(SVTools.GetDateFromString(dateStr));

		List<Element> benefList = m_cardDatasRoot.getChildren("benef");
		for (Element benefElement : benefList)
		{
			// AM_DBEN gives no dates to a beneficiary whose birth or end-of-rights date is missing.
			if (benefElement.getChild("DRB-DEB") == null)
				continue;
			String debStr = benefElement.getChild("DRB-DEB").getText();
			String finStr = benefElement.getChild("DRB-FINR").getText();
			// DRB-FINR "00000000" from AM_DBEN means the beneficiary has no end date.
			boolean hasEnd = !finStr.equals("00000000");
			Calendar benefStart = Calendar.getInstance();
			benefStart.setTime(SVTools.GetDateFromString(debStr));
			Calendar benefEnd = null;
			if (hasEnd)
			{
				benefEnd = Calendar.getInstance();
				benefEnd.setTime(SVTools.GetDateFromString(finStr));
			}
			Calendar today = Calendar.getInstance();

			// Periods come from JOD-BIT, one character per month after DRF-DEB, '0' for open; up
			// to 30 periods, with k the index of the last one.
			if (!noPeriodChain)
			{
				// Open periods built from the chain, one character per month ('0' = open)
				Calendar[][] periodes = new Calendar[2][30];
				String prevCar;
				int k;
				// A chain starting with '0' opens period 0 on DRF-DEB itself; later periods open
				// on the first day of month j.
				if (jvqChaineStr.substring(0, 1).equals("0"))
				{
					periodes[0][0] = (Calendar) familleStart.clone();
					prevCar = "0";
					k = 0;
				}
				else
				{
					prevCar = "1";
					k = -1;
				}
				for (int j = 1; j < jvqChaineStr.length(); j++)
				{
					String currentCar = jvqChaineStr.substring(j, j + 1);
					if (!currentCar.equals(prevCar))
					{
						// A 1 to 0 change opens a period at month j; a 0 to 1 change closes it on
						// the last day of month j - 1. Example: chain "0011" with DRF-DEB on day
						// 15 of month M gives one period from that day to the last day of M + 1.
						if (currentCar.equals("0") && prevCar.equals("1"))
						{
							// début de période
							k++;
							periodes[0][k] = (Calendar) familleStart.clone();
							periodes[0][k].set(Calendar.DAY_OF_MONTH, 1);
							periodes[0][k].add(Calendar.MONTH, j);
							prevCar = "0";
						}
						if (currentCar.equals("1") && prevCar.equals("0"))
						{
							// fin de période
							periodes[1][k] = (Calendar) familleStart.clone();
							periodes[1][k].set(Calendar.DAY_OF_MONTH, 1);
							periodes[1][k].add(Calendar.MONTH, j - 1);
							periodes[1][k].set(Calendar.DAY_OF_MONTH, periodes[1][k].getActualMaximum(Calendar.DAY_OF_MONTH));
							prevCar = "1";
						}
					}
				}
				// A period still open when the chain ends is closed on the last day of the month
				// 59 months after DRF-DEB.
				if (prevCar.equals("0"))
				{
					periodes[1][k] = (Calendar) familleStart.clone();
					periodes[1][k].set(Calendar.DAY_OF_MONTH, 1);
					periodes[1][k].add(Calendar.MONTH, 59);
					periodes[1][k].set(Calendar.DAY_OF_MONTH, periodes[1][k].getActualMaximum(Calendar.DAY_OF_MONTH));
				}
				// No '0' anywhere in the chain means the beneficiary's rights are closed.
				if (k == -1)
				{
					SVTools.AddContentToElement(benefElement, "AM_DAMO", fermedroit);
					continue;
				}
				int nbPeriodes = k + 1;
				// The last period must not end before the beneficiary starts.
				if (periodes[1][k].compareTo(benefStart) < 0)
				{
					SVTools.AddContentToElement(benefElement, "AM_DAMO", fermedroit);
					continue;
				}
				// First period not ended before the beneficiary start
				int p = 0;
				// Finds the first period that does not end before the beneficiary start, falling
				// back to the last period.
				while (p < nbPeriodes - 1 && benefStart.compareTo(periodes[1][p]) > 0)
					p++;
				// A beneficiary whose end comes before that period opens is closed; otherwise the
				// effective start moves up to the period start when that is later.
				if (hasEnd && periodes[0][p].compareTo(benefEnd) > 0)
				{
					SVTools.AddContentToElement(benefElement, "AM_DAMO", fermedroit);
					continue;
				}
				if (periodes[0][p].compareTo(benefStart) > 0)
					benefStart = periodes[0][p];
			}
			else
			{
				if (hasEnd && familleStart.compareTo(benefEnd) > 0)
				{
					SVTools.AddContentToElement(benefElement, "AM_DAMO", fermedroit);
					continue;
				}
				if (familleStart.compareTo(benefStart) > 0)
					benefStart = familleStart;
			}
			// The final status compares today with the effective start date computed above.
			if (today.compareTo(benefStart) > 0)
				SVTools.AddContentToElement(benefElement, "AM_DAMO", ouvertdroit);
			else
				SVTools.AddContentToElement(benefElement, "AM_DAMO", fermedroit);
		}
	}

	
	/**
	 * Chooses between the two rights calculations from the family's regime and gestion codes; a
	 * family zone missing any of them gets neither.
	 */
	private void AM_DAMO()
	{
		
		Element famille = m_cardDatasRoot.getChild("famille");
		if (famille == null)
			return;

		Element regimeZone = famille.getChild("RGG-COD");
		Element modeGestion = famille.getChild("GST-CDA");
		Element numeroGestion = famille.getChild("GST-CDN");

		if (regimeZone == null || modeGestion == null || numeroGestion == null)
		{
			return;
		}

		String regimeZoneStr = regimeZone.getText();
		String modeGestionStr = modeGestion.getText();
		String numeroGestionStr = numeroGestion.getText();
    
		// Special code for regime 017 or "BII + SS" code
	
	if (regimeZoneStr.equals("01") && modeGestionStr.equals("7") && numeroGestionStr.equals("0") || regimeZoneStr.equals("17")  )
		{
			// AM_DAMO_70 runs for regime "01" with GST-CDA "7" and GST-CDN "0", or for regime
			// "17"; && binds before ||, so regime "17" needs no gestion match. Every other case
			// uses AM_DAMO_other.
			AM_DAMO_70();
		} else 
		{
		AM_DAMO_other();
		}
		}

	/**
	 * Lists up to three open periods per beneficiary in AM_DAMO70 as lines "du dd/MM/yyyy au
	 * dd/MM/yyyy", built from the same month chain as AM_DAMO_other and clipped to the
	 * beneficiary's start and end.
	 */
	private void AM_DAMO_70()
	{
		Element famille = m_cardDatasRoot.getChild("famille");
		if (famille == null)
			return;
		Element limitDate = famille.getChild("DRF-DEB");
		Element futureJdv = famille.getChild("PER-OVD");
		Element jvqChaine = famille.getChild("JOD-BIT");
		if (limitDate == null || futureJdv == null || jvqChaine == null)
		{
			SVTools.AddContentToElement(famille, "AM_DFAM", "Droits AMO fermés");
			return;
		}

		String dateStr = limitDate.getText();
		String jvqChaineStr = jvqChaine.getText();
		if (dateStr.equals("????????"))
			return;
		Calendar familleStart = Calendar.getInstance();
		familleStart.setTime(SVTools.GetDateFromString(dateStr));
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);

		List<Element> benefList = m_cardDatasRoot.getChildren("benef");
		for (Element benefElement : benefList)
		{
			// AM_DBEN gives no dates to a beneficiary whose birth or end-of-rights date is missing.
			if (benefElement.getChild("DRB-DEB") == null)
				continue;
			String debStr = benefElement.getChild("DRB-DEB").getText();
			// This reads DRB-FIN, the date AM_P40 renamed; its all-'?' form means no end, unlike
			// the "00000000" form AM_DAMO_other reads from DRB-FINR.
			String finStr = benefElement.getChild("DRB-FIN").getText();
			boolean hasEnd = !finStr.equals("????????");
			Calendar benefStart = Calendar.getInstance();
			benefStart.setTime(SVTools.GetDateFromString(debStr));
			// When there is no end, benefEnd keeps the current time but is not used, because every
			// use checks hasEnd first.
			Calendar benefEnd = Calendar.getInstance();
			if (hasEnd)
				benefEnd.setTime(SVTools.GetDateFromString(finStr));

			// Open periods built from the chain, one character per month ('0' = open)
			Calendar[][] periodes = new Calendar[2][30];
			StringBuilder periodesText = new StringBuilder();
			String prevCar;
			int k;
			if (jvqChaineStr.substring(0, 1).equals("0"))
			{
				periodes[0][0] = (Calendar) familleStart.clone();
				prevCar = "0";
				k = 0;
			}
			else
			{
				prevCar = "1";
				k = -1;
			}
			for (int j = 1; j < jvqChaineStr.length(); j++)
			{
				String currentCar = jvqChaineStr.substring(j, j + 1);
				if (!currentCar.equals(prevCar))
				{
					if (currentCar.equals("0") && prevCar.equals("1"))
					{
						// début de période
						k++;
						periodes[0][k] = (Calendar) familleStart.clone();
						periodes[0][k].set(Calendar.DAY_OF_MONTH, 1);
						periodes[0][k].add(Calendar.MONTH, j);
						prevCar = "0";
					}
					if (currentCar.equals("1") && prevCar.equals("0"))
					{
						// fin de période
						periodes[1][k] = (Calendar) familleStart.clone();
						periodes[1][k].set(Calendar.DAY_OF_MONTH, 1);
						periodes[1][k].add(Calendar.MONTH, j - 1);
						periodes[1][k].set(Calendar.DAY_OF_MONTH, periodes[1][k].getActualMaximum(Calendar.DAY_OF_MONTH));
						prevCar = "1";
					}
				}
			}
			// A period still open at the chain's end closes 59 months after DRF-DEB, as in
			// AM_DAMO_other.
			if (prevCar.equals("0"))
			{
				periodes[1][k] = (Calendar) familleStart.clone();
				periodes[1][k].set(Calendar.DAY_OF_MONTH, 1);
				periodes[1][k].add(Calendar.MONTH, 59);
				periodes[1][k].set(Calendar.DAY_OF_MONTH, periodes[1][k].getActualMaximum(Calendar.DAY_OF_MONTH));
			}
			// No text is written when there are no periods, when today is after the last period or
			// the beneficiary's end, or when the last period ends before the beneficiary starts.
			if (k == -1)
				continue;
			Calendar today = Calendar.getInstance();
			Calendar lastEnd = periodes[1][k];
			if (today.compareTo(lastEnd) > 0)
				continue;
			if (hasEnd && today.compareTo(benefEnd) > 0)
				continue;
			if (lastEnd.compareTo(benefStart) < 0)
				continue;
			int nbPeriodes = k + 1;
			// First period not ended before the beneficiary start
			int p = 0;
			// Starts from the first period that does not end before the beneficiary start.
			while (p < nbPeriodes - 1 && benefStart.compareTo(periodes[1][p]) > 0)
				p++;
			// At most three periods are listed
			if (hasEnd)
			{
				// With an end date, a period reaching past it is cut at benefEnd; the loop stops
				// then, since periodeEnd holds the same benefEnd object, after three lines, or
				// when periods run out.
				if (periodes[0][p].compareTo(benefEnd) > 0)
					continue;
				int count = 0;
				Calendar periodeEnd;
				do
				{
					Calendar periodeStart = periodes[0][p];
					periodeEnd = periodes[1][p];
					if (periodeStart.compareTo(benefStart) <= 0)
						periodeStart = benefStart;
					if (periodeEnd.compareTo(benefEnd) < 0)
						p++;
					else
						periodeEnd = benefEnd;
					if (periodesText.length() > 0)
						periodesText.append("\n");
					periodesText.append("du ");
					periodesText.append(dateFormat.format(periodeStart.getTime()));
					periodesText.append(" au ");
					periodesText.append(dateFormat.format(periodeEnd.getTime()));
				} while (++count < 3 && p < nbPeriodes && periodeEnd != benefEnd);
			}
			else
			{
				// Without an end date each period is printed whole, except that its start is moved
				// up to the beneficiary start when that is later.
				int count = 0;
				do
				{
					Calendar periodeStart = periodes[0][p];
					Calendar periodeEnd = periodes[1][p];
					if (periodeStart.compareTo(benefStart) <= 0)
						periodeStart = benefStart;
					p++;
					if (periodesText.length() > 0)
						periodesText.append("\n");
					periodesText.append("du ");
					periodesText.append(dateFormat.format(periodeStart.getTime()));
					periodesText.append(" au ");
					periodesText.append(dateFormat.format(periodeEnd.getTime()));
					count++;
				} while (count < 3 && p < nbPeriodes);
			}
			SVTools.AddContentToElement(benefElement, "AM_DAMO70", periodesText.toString());
		}
	}

	/**
	 * When an E112 or transcard zone exists, adds to the family zone a fixed form label and type,
	 * the issue date, the article number padded to three digits, the validity span and the
	 * activity label.
	 */
	private void AM_EUROP() throws DataException,FTException
	{
		// E112 is preferred; transcard is used only when E112 is absent.
		Element formulaire = m_cardDatasRoot.getChild("E112");
		if (formulaire == null)
			formulaire = m_cardDatasRoot.getChild("transcard");
		if (formulaire == null)
			return;
		Element contenuGSP = m_cardDatasRoot.getChild("famille");
		if (contenuGSP == null)
			return;

		// Traitement du Formulaire
		SVTools.AddContentToElement(contenuGSP, "EXP-FOR", "Formulaire n° E112");
		SVTools.AddContentToElement(contenuGSP, "EXP-TYP", "Expérimentation TRANSCARDS");

		Element formulaireDate = formulaire.getChild("FRM-DAT");
		String frmDate = formulaireDate.getText();
		// FRM-DAT and the validity dates are read as YYYYMMDD and shown as DD/MM/YYYY by slicing
		// the characters directly.
		SVTools.AddContentToElement(contenuGSP, "FRM-DAT",
				"Etabli le " + frmDate.substring(6,8) + "/" + frmDate.substring(4, 6) + "/"
						+ frmDate.substring(0, 4));

		SVTools.AddContentToElement(contenuGSP, "RGE-ART",
				"Article n° " + SVTools.ToXDigit(formulaire.getChild("RGE-ART").getText(), 3));

		Element dateElement1 = formulaire.getChild("VAL-DEB");
		Element dateElement2 = formulaire.getChild("VAL-FIN");

		String date1 = dateElement1.getText();
		String date2 = dateElement2.getText();

		SVTools.AddContentToElement(contenuGSP, "VAL-PER",
				"Validité du " + date1.substring(6, 8) + "/" + date1.substring(4, 6) + "/"
						+ date1.substring(0, 4) + " au " + date2.substring(6, 8) + "/"
						+ date2.substring(4, 6) + "/" + date2.substring(0, 4));

		// Only "T" and "P" add an activity label; any other value adds nothing.
		String assActElement = formulaire.getChild("ASS-ACT").getText();
		if (assActElement.equals("T"))
			SVTools.AddContentToElement(contenuGSP, "ASS-ACT", "Activité Travailleur");
		else if (assActElement.equals("P"))
			SVTools.AddContentToElement(contenuGSP, "ASS-ACT", "Activité Pensionné");

	}

	/**
	 * Adds regime-specific notes to beneficiaries and rejects one inconsistent combination. For
	 * regime "02" it needs MTM-NAT "12" and gestion "A" plus "2"; regime "04" marks beneficiaries
	 * whose CHA-ANN is "1".
	 */
	private void AM_ACCMSA() throws DataException,FTException
	{
		// Traitement du GSP
		Element contenuGSP = m_cardDatasRoot.getChild("famille");
		if (contenuGSP == null)
			return;
		String regimeZone = contenuGSP.getChild("RGG-COD").getText();
		// Regime "02" parses as code 2, which CheckFirstGestionCharacter leaves unconverted, so an
		// "A" in GST-CDA can still be present here.
		if (regimeZone.equals("02"))
		{
			// Traitement des ETM
			Element contenuETM = m_cardDatasRoot.getChild("ETM_Famille");
			if (contenuETM == null)
				return;
			String mutuelleZone = contenuETM.getChild("MTM-NAT").getText();
			if (mutuelleZone.equals("12"))
			{
				Element modeGestion = contenuGSP.getChild("GST-CDA");
				Element numeroGestion = contenuGSP.getChild("GST-CDN");
				String modeGestionStr = modeGestion.getText();
				String numeroGestionStr = numeroGestion.getText();
				if (modeGestionStr.equals("A") && numeroGestionStr.equals("2"))
				{
					List<Element> elementListBeneficiaires = m_cardDatasRoot.getChildren("benef");
					for (Element elementBeneficiaire : elementListBeneficiaires)
					{
						Element chaAnn = elementBeneficiaire.getChild("CHA-ANN");
						Element assBen = elementBeneficiaire.getChild("ASS-BEN");
						// CHA-ANN and ASS-BEN both 0 or both 1 add the accident note; CHA-ANN 1
						// with ASS-BEN 0 rejects the card; CHA-ANN 0 with ASS-BEN 1 adds nothing.
						if ((Integer.parseInt(chaAnn.getText()) == 0
								&& Integer.parseInt(assBen.getText()) == 0)
								|| (Integer.parseInt(chaAnn.getText()) == 1
								&& Integer.parseInt(assBen.getText()) == 1))
							SVTools.AddContentToElement(elementBeneficiaire, "SPEC-RGG",
									"Les accidents de tout type ne sont pas garantis");
						else if (Integer.parseInt(chaAnn.getText()) == 1
								&& Integer.parseInt(assBen.getText()) == 0)
							throw new DataException("Carte Invalide");
					}
				}
			}
		}
		else if (regimeZone.equals("04"))
		{
			List<Element> elementListBeneficiaires = m_cardDatasRoot.getChildren("benef");
			for (Element elementBeneficiaire : elementListBeneficiaires)
			{
				Element chaAnn = elementBeneficiaire.getChild("CHA-ANN");
				if (chaAnn.getText().equals("1"))
					SVTools.AddContentToElement(elementBeneficiaire, "SPEC-RGG", "Agent en activité");
			}
		}
	}

	/**
	 * Describes each beneficiary's special AMO situation and complementary cover, matching its
	 * service, mutual and complementary zones by the chainage attribute. Rejects a beneficiary
	 * that has both a mutuelle_benef and an amc entry whenever COD-SEB is not 1, 2, 3 or 10.
	 */
	private void AM_MUTAMC() throws DataException,FTException
	{
		List<Element> elementListBeneficiairesAMO = m_cardDatasRoot
				.getChildren("service_AMO_benef");
		List<Element> elementListBeneficiairesMUT = m_cardDatasRoot.getChildren("mutuelle_benef");
		List<Element> elementListBeneficiairesAMC = m_cardDatasRoot.getChildren("compl_mutu");
		List<Element> elementListBeneficiairesAMC_old = m_cardDatasRoot.getChildren("amc");
		
		List<Element> elementListBeneficiaires = m_cardDatasRoot.getChildren("benef");
		// Starts as the family service period from the last service_AMO_famille element; a
		// beneficiary's own AMO entry replaces it below.
		String periode = "";
		
		for (Element familleElement : m_cardDatasRoot.getChildren("service_AMO_famille"))
		{
			Element elemDEB_SEF = familleElement.getChild("DEB-SEF");
			Element elemFIN_SEF = familleElement.getChild("FIN-SEF");
			periode = "du " + DoDateFormat(elemDEB_SEF.getText()) + " au "
					+ DoDateFormat(elemFIN_SEF.getText());
		}


		for (Element benefElement : elementListBeneficiaires)
		{
			Element elemCOD_SEB_MULTI = null;
			// When several elements share a chainage value, the last one in document order wins.
			for (Element amoElement : elementListBeneficiairesAMO)
			{
				if (benefElement.getAttributeValue("chainage").equals(amoElement.getAttributeValue("chainage")))
					elemCOD_SEB_MULTI = amoElement;
			}
			// COD-SEB stays 0 without a matching AMO entry, which sends the beneficiary to the
			// default branch.
			int periodeCOD_SEB = 0;
			if (elemCOD_SEB_MULTI != null)
			{
				periodeCOD_SEB = Integer.parseInt(elemCOD_SEB_MULTI.getChild("COD-SEB").getText());
				Element elemDEB_SEB = elemCOD_SEB_MULTI.getChild("DEB-SEB");
				Element elemFIN_SEB = elemCOD_SEB_MULTI.getChild("FIN-SEB");
				periode = "du " + DoDateFormat(elemDEB_SEB.getText()) + " au "
						+ DoDateFormat(elemFIN_SEB.getText());
			}

			Element elemMUTU_GEST_MULTI = null;
			for (Element mutElement : elementListBeneficiairesMUT)
			{
				if (benefElement.getAttributeValue("chainage").equals(mutElement.getAttributeValue("chainage")))
					elemMUTU_GEST_MULTI = mutElement;
			}

			Element elemAMC_GEST_MULTI = null;
			for (Element amcElement : elementListBeneficiairesAMC)
			{
				if (benefElement.getAttributeValue("chainage").equals(amcElement.getAttributeValue("chainage")))
					elemAMC_GEST_MULTI = amcElement;
			}

			Element elemAMC_GEST_MULTI_old = null;
			for (Element amcOldElement : elementListBeneficiairesAMC_old)
			{
				if (benefElement.getAttributeValue("chainage").equals(amcOldElement.getAttributeValue("chainage")))
					elemAMC_GEST_MULTI_old = amcOldElement;
			}

			// Codes 1, 2, 3 and 10 to 14 add a fixed situation label and the period; any other
			// code describes the mutual and complementary entries instead.
			switch (periodeCOD_SEB)
			{
			case 1:
						SVTools.AddContentToElement(benefElement, "SITUATION-PART-LIB", "Complémentaire Santé Solidaire gérée par votre caisse d'Assurance Maladie");
						SVTools.AddContentToElement(benefElement, "SITUATION-PART-PER", periode);
						break;
			case 2:
			case 3:
				 		   SVTools.AddContentToElement(benefElement, "SITUATION-PART-LIB", "Complémentaire Santé Solidaire gérée par un organisme complémentaire");
					   SVTools.AddContentToElement(benefElement, "SITUATION-PART-PER", periode);
					   break;
			case 10:
				 		   SVTools.AddContentToElement(benefElement, "SITUATION-PART-LIB", "Sortant de C2S");
						   SVTools.AddContentToElement(benefElement, "SITUATION-PART-PER", periode);
						   break;
			case 11:
				 if (elemMUTU_GEST_MULTI != null && elemAMC_GEST_MULTI_old != null)
					 throw new DataException("Carte Invalide");
						   SVTools.AddContentToElement(benefElement, "SITUATION-PART-LIB", "Bénéficiaire du dispositif ACS TP AMO");
						   SVTools.AddContentToElement(benefElement, "SITUATION-PART-PER", periode);
						   break;
			case 12:
						   if (elemMUTU_GEST_MULTI != null && elemAMC_GEST_MULTI_old != null )
							   throw new DataException("Carte Invalide");
						  SVTools.AddContentToElement(benefElement, "SITUATION-PART-LIB", "Bénéficiaire du dispositif TPi ACS A");
						   SVTools.AddContentToElement(benefElement, "SITUATION-PART-PER", periode);
						   break;
			case 13:
						   if (elemMUTU_GEST_MULTI != null && elemAMC_GEST_MULTI_old != null )
							   throw new DataException("Carte Invalide");
						 SVTools.AddContentToElement(benefElement, "SITUATION-PART-LIB", "Bénéficiaire du dispositif TPi ACS B");
						   SVTools.AddContentToElement(benefElement, "SITUATION-PART-PER", periode);
						   break;
			case 14:
						   if (elemMUTU_GEST_MULTI != null && elemAMC_GEST_MULTI_old != null )
							   throw new DataException("Carte Invalide");
						  SVTools.AddContentToElement(benefElement, "SITUATION-PART-LIB", "Bénéficiaire du dispositif TPi ACS C");
						   SVTools.AddContentToElement(benefElement, "SITUATION-PART-PER", periode);
						   break;

			default:
				if (elemMUTU_GEST_MULTI != null && elemAMC_GEST_MULTI_old != null ) // MUTUELLE et AMC ne peuvent coexister
					throw new DataException("Carte Invalide");
				// The mutual period comes from the compl_mutu MUT-DEB and MUT-FIN dates when such
				// an entry exists, otherwise from the mutual's own month chain.
				if (elemMUTU_GEST_MULTI != null)
				{
					String numeroMutuelle = elemMUTU_GEST_MULTI.getChild("MUT-NUM").getText();
					String periodeDroitsMutu = "";
					if (elemAMC_GEST_MULTI != null)
					{
						Element elemMUT_DEB = elemAMC_GEST_MULTI.getChild("MUT-DEB");
						String dateDebutAmc = (elemMUT_DEB != null) ? elemMUT_DEB.getText() : null;
						Element elemMUT_FIN = elemAMC_GEST_MULTI.getChild("MUT-FIN");
						String dateFinAmc = (elemMUT_FIN != null) ? elemMUT_FIN.getText() : null;
						periodeDroitsMutu = GetPeriodeFromDate(dateDebutAmc, dateFinAmc);
					}
					else
					{
						// Sinon, périodes calculées depuis la chaîne
						String dateDernièreAdhésion = elemMUTU_GEST_MULTI.getChild("ADH-MUT").getText();
						String chaine = elemMUTU_GEST_MULTI.getChild("JOD-BIT").getText();
						Calendar currentDate = Calendar.getInstance();
						// The chain starts on the first day of the ADH-MUT month; AM_P40 must
						// already have renamed ADH-DAT so this child exists.
						currentDate.set(Calendar.MONTH, Integer.valueOf(dateDernièreAdhésion.substring(4, 6)) - 1);
						currentDate.set(Calendar.YEAR, Integer.valueOf(dateDernièreAdhésion.substring(0, 4)));
						currentDate.set(Calendar.DAY_OF_MONTH, 1);
						// Up to 25 periods with the same 1 to 0 and 0 to 1 rules as AM_DAMO_other;
						// a period still open at the chain's end closes on the last day of the
						// month 49 months after the start.
						Calendar[][] periodes = new Calendar[2][25];
						String prevCar = "";
						int k = -1;
						if (chaine.substring(0, 1).equals("0"))
						{
							periodes[0][0] = Calendar.getInstance();
							periodes[0][0].setTime(currentDate.getTime());
							prevCar = "0";
							k = 0;
						}
						else
						{
							prevCar = "1";
						}

						for (int j = 1; j < chaine.length(); j++)
						{
							String currentCar = chaine.substring(j, j + 1);
							if (!currentCar.equals(prevCar))
							{
								if (chaine.substring(j, j + 1).equals("0") && prevCar.equals("1"))
								{
									// début de période
									k++;
									periodes[0][k] = Calendar.getInstance();
									periodes[0][k].setTime(currentDate.getTime());
									periodes[0][k].set(Calendar.DAY_OF_MONTH, 1);
									periodes[0][k].add(Calendar.MONTH, j);
									prevCar = "0";
								}
								if (chaine.substring(j, j + 1).equals("1") && prevCar.equals("0"))
								{
									// fin de période
									periodes[1][k] = Calendar.getInstance();
									periodes[1][k].setTime(currentDate.getTime());
									periodes[1][k].set(Calendar.DAY_OF_MONTH, 1);
									periodes[1][k].add(Calendar.MONTH, j - 1);
									periodes[1][k].set(Calendar.DAY_OF_MONTH, periodes[1][k].getActualMaximum(Calendar.DAY_OF_MONTH));
									prevCar = "1";
								}
							}
						}
						if (prevCar.equals("0"))
						{
							periodes[1][k] = Calendar.getInstance();
							periodes[1][k].setTime(currentDate.getTime());
							periodes[1][k].set(Calendar.DAY_OF_MONTH, 1);
							periodes[1][k].add(Calendar.MONTH, 49);
							periodes[1][k].set(Calendar.DAY_OF_MONTH, periodes[1][k].getActualMaximum(Calendar.DAY_OF_MONTH));
						}

						// Dates are formatted as yyyyMMdd so that GetPeriodeFromDate and
						// DoDateFormat see the eight-character form they expect.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.FRANCE);
						String d1;
						String d2;
						String d3;
						String d4;
						String d5;
						String d6;
						// k -1 means no period, 0 one, 1 two; a larger k shows only the last three
						// periods, k - 2 to k.
						switch (k)
						{
						case -1: // aucune période ouverte
							break;
						case 0: // 1 période
							d1 = dateFormat.format(periodes[0][0].getTime());
							d4 = dateFormat.format(periodes[1][0].getTime());
							periodeDroitsMutu = GetPeriodeFromDate(d1, d4);
							break;
						case 1: // 2 périodes
							d1 = dateFormat.format(periodes[0][0].getTime());
							d2 = dateFormat.format(periodes[1][0].getTime());
							d3 = dateFormat.format(periodes[0][1].getTime());
							d4 = dateFormat.format(periodes[1][1].getTime());
							periodeDroitsMutu = GetPeriodeFromDate(d1, d2);
							periodeDroitsMutu += "\net " + GetPeriodeFromDate(d3, d4);
							break;
						default: // 3 dernières périodes
							d1 = dateFormat.format(periodes[0][k - 2].getTime());
							d2 = dateFormat.format(periodes[1][k - 2].getTime());
							d3 = dateFormat.format(periodes[0][k - 1].getTime());
							d4 = dateFormat.format(periodes[1][k - 1].getTime());
							d5 = dateFormat.format(periodes[0][k].getTime());
							d6 = dateFormat.format(periodes[1][k].getTime());
							periodeDroitsMutu = GetPeriodeFromDate(d1, d2);
							periodeDroitsMutu += "\net " + GetPeriodeFromDate(d3, d4);
							periodeDroitsMutu += "\net " + GetPeriodeFromDate(d5, d6);
							break;
						}
					}

					// A fixed set of MUT-NUM values maps to situation labels; any other value is
					// shown as the mutual number itself.
					switch (numeroMutuelle)
					{
					case "55555551" : SVTools.AddContentToElement(benefElement, "SITUATION-PART-LIB", "Sortant de C2S");
						               break;
					case "88888888"  : SVTools.AddContentToElement(benefElement, "SITUATION-PART-LIB", "Complémentaire Santé Solidaire gérée par un organisme complémentaire");
					              break;
					case "99999997" : SVTools.AddContentToElement(benefElement, "SITUATION-PART-LIB", "Complémentaire Santé Solidaire gérée par votre caisse d'Assurance Maladie");
									  break;
					
					case "11111119" : SVTools.AddContentToElement(benefElement, "SITUATION-PART-LIB", "Bénéficiaire du dispositif TPi ACS A");
					                           break;
					case "22222228" : SVTools.AddContentToElement(benefElement, "SITUATION-PART-LIB", "Bénéficiaire du dispositif TPi ACS B");
							                        break;
					
					case "33333337" : SVTools.AddContentToElement(benefElement, "SITUATION-PART-LIB", "Bénéficiaire du dispositif TPi ACS C");					                    
					break;
									default: SVTools.AddContentToElement(benefElement, "NUMERO-MUTUELLE", numeroMutuelle);
					                         break;
					}
					SVTools.AddContentToElement(benefElement, "PERIODE-DROITS-MUT", periodeDroitsMutu);
				}
				// Old-format complementary entries add the contract number, adherent number, a
				// formatted EDI description and the rights period; a missing child gives an empty
				// value.
				if (elemAMC_GEST_MULTI_old != null)
				{
					Element elemCPL_DEB = elemAMC_GEST_MULTI_old.getChild("CPL-DEB");
					String dateDebutAmc = (elemCPL_DEB != null) ? elemCPL_DEB.getText() : null;
					Element elemCPL_FIN = elemAMC_GEST_MULTI_old.getChild("CPL-FIN");
					String dateFinAmc = (elemCPL_FIN != null) ? elemCPL_FIN.getText() : null;
					String periodeDroitsAmc = GetPeriodeFromDate(dateDebutAmc, dateFinAmc);

					Element elemCPL_NU2 = elemAMC_GEST_MULTI_old.getChild("CPL-NU2");
					String numContrat = (elemCPL_NU2 != null) ? elemCPL_NU2.getText() : "";
					SVTools.AddContentToElement(benefElement, "BEN-CPL-NU2", numContrat);

					Element elemCPL_EDI = elemAMC_GEST_MULTI_old.getChild("CPL-EDI");
					String edi = (elemCPL_EDI != null) ? elemCPL_EDI.getText() : "";
					BeldarelReader.Log("SUBSTRING", edi.isEmpty() ? "" : edi.substring(0,1));
					
					Element elemADH_NUM = elemAMC_GEST_MULTI_old.getChild("ADH-NUM");
					String numAdherent = (elemADH_NUM != null) ? elemADH_NUM.getText() : "";
					SVTools.AddContentToElement(benefElement, "BEN-ADH-NUM", numAdherent);

					// The first EDI character picks the layout; any other first character, or an
					// empty EDI, leaves only a line break.
					String stringEDI = "\n";
					switch (edi.isEmpty() ? "" : edi.substring(0, 1))
					{
					// Layout "1": characters 1 to 2 are the agreement type and 3 to 5 the
					// secondary criterion. Example: "1AB123" gives type "AB" and criterion "123";
					// a part cut short leaves its label without a value.
					case "1":
						stringEDI = "\n";
						stringEDI += "Type de description : \u00ab1\u00bb\n";
						stringEDI += "Type de convention : \n";
						try
						{
							stringEDI = "\nType de description : \u00ab1\u00bb\n";
							stringEDI += "Type de convention : \u00ab" + edi.substring(1, 3) + "\u00bb\n";
						}
						catch (IndexOutOfBoundsException e)
						{
						}
						try
						{
							stringEDI += "Critère secondaire : \u00ab" + edi.substring(3, 6) + "\u00bb";
						}
						catch (IndexOutOfBoundsException e)
						{
							stringEDI += "Critère secondaire : ";
						}
						break;

					// Layout "2": two 2-character agreement types at 1 and 3, then four
					// 3-character criteria at 5, 8, 11 and 14; each part missing from a short EDI
					// keeps only its label.
					case "2":
						stringEDI = "\n";
						stringEDI += "Type de description : \u00ab2\u00bb\n";
						stringEDI += "Type de convention n°1 : ";
						try
						{
							stringEDI = "\nType de description : \u00ab2\u00bb\n";
							stringEDI += "Type de convention n°1 : \u00ab" + edi.substring(1, 3) + "\u00bb\n";
						}
						catch (IndexOutOfBoundsException e)
						{
						}
						try
						{
							stringEDI += "Type de convention n°2 : \u00ab" + edi.substring(3, 5) + "\u00bb\n";
						}
						catch (IndexOutOfBoundsException e)
						{
							stringEDI += "Type de convention n°2 : \n";
						}
						try
						{
							stringEDI += "Critère secondaire n°1 : \u00ab" + edi.substring(5, 8) + "\u00bb\n";
						}
						catch (IndexOutOfBoundsException e)
						{
							stringEDI += "Critère secondaire n°1 : \n";
						}
						try
						{
							stringEDI += "Critère secondaire n°2 : \u00ab" + edi.substring(8, 11) + "\u00bb\n";
						}
						catch (IndexOutOfBoundsException e)
						{
							stringEDI += "Critère secondaire n°2 : \n";
						}
						try
						{
							stringEDI += "Critère secondaire n°3 : \u00ab" + edi.substring(11, 14) + "\u00bb\n";
						}
						catch (IndexOutOfBoundsException e)
						{
							stringEDI += "Critère secondaire n°3 : \n";
						}
						try
						{
							stringEDI += "Critère secondaire n°4 : \u00ab" + edi.substring(14, 17) + "\u00bb";
						}
						catch (IndexOutOfBoundsException e)
						{
							stringEDI += "Critère secondaire n°4 : ";
						}

					}
					SVTools.AddContentToElement(benefElement, "BEN-CPL-EDI", stringEDI);
					SVTools.AddContentToElement(benefElement, "PERIODE-DROITS-AMC", "Droits " + periodeDroitsAmc);
				}
			break;
			}

		}
	}

	/**
	 * Adds MEDECIN-DECLARE to each beneficiary from COD-TRA in the compl_benef_AMO zone with the
	 * same chainage: "0" declared, "1" not declared, other values unknown, missing zone or child
	 * unavailable.
	 */
	private void AM_DTR()
	{
		List<Element> elemListBeneficiaires = m_cardDatasRoot.getChildren("benef");
		List<Element> elemListInformationBeneficiairesAMO = m_cardDatasRoot
				.getChildren("compl_benef_AMO");
		for (Element benefElement : elemListBeneficiaires)
		{
			// informations bénéficiaires liées au médecin traitant
			Element elemInfosBenefFonctionMedecin = null;
			for (Element infoBenef : elemListInformationBeneficiairesAMO)
			{
				if (benefElement.getAttributeValue("chainage").equals(
						infoBenef.getAttributeValue("chainage")))
					elemInfosBenefFonctionMedecin = infoBenef;
			}
			if (elemInfosBenefFonctionMedecin == null)
			{
				SVTools.AddContentToElement(benefElement, "MEDECIN-DECLARE", "Information indisponible");
				continue;
			}

			Element elemCodTra = elemInfosBenefFonctionMedecin.getChild("COD-TRA");
			if (elemCodTra == null)
			{
				SVTools.AddContentToElement(benefElement, "MEDECIN-DECLARE", "Information indisponible");
				continue;
			}
			switch (elemCodTra.getText())
			{
			case "0":
				SVTools.AddContentToElement(benefElement, "MEDECIN-DECLARE", "Déclaré");
				break;
			case "1":
				SVTools.AddContentToElement(benefElement, "MEDECIN-DECLARE",
						"Non declaré ou bénéficiaire non concerné");
				break;
			default:
				SVTools.AddContentToElement(benefElement, "MEDECIN-DECLARE", "Information inconnue");
				break;
			}
		}
	}

	/**
	 * Copies ASS-MAC into NIR-ASS for VIT_CLE and the family display; for regime "02" the digits
	 * "555555" are replaced by "PROVIS".
	 */
	private void VIT_NIR()
	{
		Element familyElement = m_cardDatasRoot.getChild("famille");
		if (familyElement == null)
			return;
		Element assMacElt = familyElement.getChild("ASS-MAC");
		Element regimeElt = familyElement.getChild("RGG-COD");
		if (assMacElt == null || regimeElt == null) return;
		String assMac = assMacElt.getText();
		if (assMac == null) return;
		String regime = regimeElt.getText();
		if(regime.equals("02")){
			assMac = assMac.replace("555555", "PROVIS");
		}
		SVTools.AddContentToElement(familyElement, "NIR-ASS", assMac);
	}

	/**
	 * Computes the two-digit NIR key as 97 minus the number modulo 97 and stores it in CLE-ASS; a
	 * value that still is not numeric after the replacements leaves the key empty and logs the
	 * error.
	 */
	private void VIT_CLE()
	{
		Element familyElement = m_cardDatasRoot.getChild("famille");
		if (familyElement == null)
			return;
		Element nirElement = familyElement.getChild("NIR-ASS");
		if (nirElement == null)
			return;
		String nir = nirElement.getText();
		// Remplacer les lettres avant le calcul de la clé (modulo 97)
		nir = nir.replace("PROVIS", "796592");
		// The letter groups are replaced by digits before parsing, because the modulo needs a pure
		// number; Long holds 13 decimal digits without overflow.
		nir = nir.replace("2A", "19");
		nir = nir.replace("2B", "18");
		String cleNIR = "";
		try{
			// Example: a remainder of 90 gives 7 before ToTwoDigit; a number divisible by 97 gives
			// 97, so the key runs from 1 to 97.
			cleNIR = 97 - (Long.parseLong(nir) % 97) + "";
			cleNIR = SVTools.ToTwoDigit(cleNIR);
		}catch(NumberFormatException e){
			BeldarelReader.Log(TAG, e.getMessage());
		}

		SVTools.AddContentToElement(familyElement, "CLE-ASS", cleNIR);

	}

	/**
	 * Computes the same key for each beneficiary's NIR-CER in the NIR zone with the same chainage
	 * and writes CLE-NIRC onto that NIR element, where FormatBenefDatas looks for it.
	 */
	private void VIT_CLE_BEN()
	{

		List<Element> elementListBeneficiaires = m_cardDatasRoot.getChildren("benef");
		List<Element> elementListInformationBeneficiaires = m_cardDatasRoot.getChildren("NIR");

		for (Element benefElement : elementListBeneficiaires)
		{

			Element elemNIRCer_MULTI = null;
			for (Element infoBenef : elementListInformationBeneficiaires)
			{
				if (benefElement.getAttributeValue("chainage").equals(infoBenef.getAttributeValue("chainage")))
					elemNIRCer_MULTI = infoBenef;
			}
			if (elemNIRCer_MULTI == null)
				continue;
			Element elemNIRCer = elemNIRCer_MULTI.getChild("NIR-CER");
			if (elemNIRCer == null)
				continue;
			String numArticle = elemNIRCer.getText();
			// Remplacer les lettres avant le calcul de la clé (modulo 97)
			numArticle = numArticle.replace("PROVIS", "796592");
			// The same digit replacements as VIT_CLE are applied before the modulo.
			numArticle = numArticle.replace("2A", "19");
			numArticle = numArticle.replace("2B", "18");
			String cleNIR = "";
			try
			{
				// A double represents integers below 2^53 exactly, so a 13-digit number keeps an
				// exact remainder; DecimalFormat "#" prints the result without a fraction.
				double clenirD = 97 - (Double.parseDouble(numArticle) % 97);
				DecimalFormat df = new DecimalFormat("#");
				String cleNIR_String = df.format(clenirD);
				cleNIR = SVTools.ToTwoDigit(cleNIR_String);
			}
			catch (NumberFormatException e)
			{
				BeldarelReader.Log(TAG, e.getMessage());
			}

			SVTools.AddContentToElement(elemNIRCer_MULTI, "CLE-NIRC", cleNIR);
		}
	}

	/**
	 * Computes a one-digit check key over regime, caisse and three characters of RTT-UGE, and
	 * stores it in VIT_CLEGES.
	 */
	private void VIT_CLEGES()
	{
		Element contenuGSP = m_cardDatasRoot.getChild("famille");
		if (contenuGSP == null)
			return;

		Element regimeElement = contenuGSP.getChild("RGG-COD");
		Element caisseElement = contenuGSP.getChild("RTT-CAI");
		Element ugeElement = contenuGSP.getChild("RTT-UGE");
		if (regimeElement == null || caisseElement == null || ugeElement == null)
			return;

		String regimeZoneStr = regimeElement.getText();
		String caisseZoneStr = caisseElement.getText();
		String ugeZoneStr = ugeElement.getText();
		String texteCLEGES = "";
		int regime = Integer.parseInt(regimeZoneStr);
		// Regimes 6, 91 to 96 and 99 take RTT-UGE characters 1 to 3; all others take characters 0
		// to 2.
		switch (regime)
		{
		case 91:
		case 92:
		case 93:
		case 94:
		case 95:
		case 96:
		case 6:
		case 99:
			texteCLEGES = ugeZoneStr.substring(1, 4);
			break;

		default:
			texteCLEGES = ugeZoneStr.substring(0, 3);
		}
		texteCLEGES = regimeZoneStr + caisseZoneStr + texteCLEGES;
		int indice = texteCLEGES.length();
		StringBuilder numeroPermuteString = new StringBuilder();
		// Scans from the rightmost character; a character at an even 1-based position from the
		// left is kept and one at an odd position is doubled. A doubled value can have two digits,
		// which the next loop adds separately.
		for (int j = indice; j >= 1; j--)
		{
			if (j % 2 == 0)
			{
				int i = Character.getNumericValue(texteCLEGES.charAt(j - 1));
				numeroPermuteString.append(Integer.toString(i));
			}
			else
			{
				int i = Character.getNumericValue(texteCLEGES.charAt(j - 1))*2;
				numeroPermuteString.append(Integer.toString(i));
			}
		}
		int i;
		int somme = 0;
		for (int j=0;j<numeroPermuteString.length();j++)
		{
			i = Character.getNumericValue(numeroPermuteString.charAt(j));
			somme = somme+i;
		}
		// Example: "0112" gives digits "2", "2", "1", "0", summing to 5, so the key is (10 - 5) %
		// 10 = 5; a sum ending in 0 gives key 0.
		String cleGes = ((10-(somme%10))%10)+"";
		SVTools.AddContentToElement(contenuGSP, "VIT_CLEGES", cleGes);
	}

	/**
	 * Copies RTT-CAI into CAI-ASS, which FormatFamilleDatas labels by regime; nothing is written
	 * without both RGG-COD and RTT-CAI.
	 */
	private void VIT_CODECAISSE()
	{
		Element contenuGSP = m_cardDatasRoot.getChild("famille");
		if (contenuGSP == null)
			return;

		Element regimeElement = contenuGSP.getChild("RGG-COD");
		Element caisseElement = contenuGSP.getChild("RTT-CAI");

		if (regimeElement == null || caisseElement == null)
			return;

		String caisseZoneStr = caisseElement.getText();
		SVTools.AddContentToElement(contenuGSP, "CAI-ASS", caisseZoneStr);
	}

	/**
	 * Builds GST-ASS: regime "05" gives "T1", "90" gives "00", and any other regime joins GST-CDA
	 * and GST-CDN after CheckFirstGestionCharacter's conversion, for example "7" and "0" become
	 * "70".
	 */
	private void VIT_CODEGES()
	{
		Element contenuGSP = m_cardDatasRoot.getChild("famille");
		if (contenuGSP == null)
			return;

		Element regimeElement = contenuGSP.getChild("RGG-COD");
		Element gestionElement1 = contenuGSP.getChild("GST-CDA");
		Element gestionElement2 = contenuGSP.getChild("GST-CDN");

		if (regimeElement == null || gestionElement1 == null || gestionElement2 == null)
			return;

		String regimeZoneStr = regimeElement.getText();
		String gestion1 = gestionElement1.getText();
		String gestion2 = gestionElement2.getText();
		String regimeString = "";
			switch (regimeZoneStr)
			{
			case "05" : regimeString = "T1";
			                    break;
			case "90" : regimeString = "00";
			break;
			default: regimeString = gestion1 + gestion2;
			break;
			}
			SVTools.AddContentToElement(contenuGSP, "GST-ASS", regimeString);
		}

	/**
	 * Rejects a card whose FDV-CRT end-of-validity date is already past; a missing zone or an
	 * unparseable date skips the check.
	 */
	private void VIT_VALIDITE()  throws DataException,FTException
	{
		Element admElement = m_cardDatasRoot.getChild("admin_carte");
		if (admElement == null)
			return;

		Element FDVelement = admElement.getChild("FDV-CRT");
		if (FDVelement == null)
			return;
		String dateFDV = FDVelement.getText();
		Date currDate = new Date();
		Date result = SVTools.GetDateFromString(dateFDV);
		if (result == null)
		{
			return;
		}
		if (result.before(currDate))
		{
			throw new DataException("Carte Invalide");
		}

	}

	/**
	 * Adds a "fabricant" zone with the card type, when one was set, and the serial number of the
	 * detected card type; it only reaches the result through display tables that name it, since
	 * RemoveNotDisplayedDatas drops it otherwise.
	 */
	private void AddMissingZoneInfos()
	{
		// Adding info zone
		Element infoZone = new Element("fabricant");

	    String cardTypeString = m_VitaleCard.GetCardTypeString();
	    if (!cardTypeString.equals(""))
	    {
	        Element typeZone = new Element("CARD-TYPE");
	        typeZone.setText(cardTypeString);
	        infoZone.addContent(typeZone);
	    }

		Element serialZone = new Element("SERIE");
		if(m_VitaleCard.m_vitalType == Card.VitalType.VITALE_2)
		{
			serialZone.setText(m_VitaleCard.serialNumberCV2);
			infoZone.addContent(serialZone);
		}
		else
		{
			serialZone.setText(Integer.toString(m_VitaleCard.serialNumber));
			infoZone.addContent(serialZone);
		}

		m_cardDatasRoot.addContent(infoZone);
	}

	/**
	 * Builds carte_display from LogicStructures.zonesCarteDisplay: each row names a zone, a child,
	 * a label and a format, and the row list ends at an empty zone name or after 100 rows. Copies
	 * are made, so the raw zones stay intact for the later display steps.
	 */
	public void FormatCarteDatas() {
		Element carteElement = new Element("carte_display");
		int indiceZone = -1;
        while (++indiceZone < 100) {
            if (LogicStructures.zonesCarteDisplay[indiceZone][ZonesInfosTypes.DISPLAY_ZONE.val].equals(""))
                break;

            String nomZone = LogicStructures.zonesCarteDisplay[indiceZone][ZonesInfosTypes.DISPLAY_ZONE.val];
            Element zoneElement = m_cardDatasRoot.getChild(nomZone);
            if (zoneElement == null)
            	continue;

            String nomElement = LogicStructures.zonesCarteDisplay[indiceZone][ZonesInfosTypes.DISPLAY_CODE.val];
            Element element = zoneElement.getChild(nomElement);
            if (element == null)
            	continue;

            Element carteElmt = new Element(element.getName());
            carteElmt.setText(element.getText());

            String nomAffiche = LogicStructures.zonesCarteDisplay[indiceZone][ZonesInfosTypes.DISPLAY_LIBELLE.val];
            String typeAffiche = LogicStructures.zonesCarteDisplay[indiceZone][ZonesInfosTypes.DISPLAY_FORMAT.val];
            // An empty DATE value is left out rather than shown as an empty field.
            if (typeAffiche.equals("DATE")) {
                if(carteElmt.getText().equals("")) continue;
                carteElmt.setText(DoDateFormat(carteElmt.getText()));
            }

            carteElmt.setAttribute("libelle", nomAffiche);
            carteElement.addContent(carteElmt);
        }
        m_cardDatasRoot.addContent(carteElement);
    }
	
	
	
	/**
	 * Builds famille_display from LogicStructures.zonesFamilleDisplay like FormatCarteDatas, with
	 * special handling for the NIR, regime, centre, caisse, gestion and service rows.
	 */
	public void FormatFamilleDatas() {
        Element familleElement = new Element("famille_display");

        int indiceZone = -1;
        while (++indiceZone < 100) {
            if (LogicStructures.zonesFamilleDisplay[indiceZone][ZonesInfosTypes.DISPLAY_ZONE.val].equals(""))
                break;
            String nomZone = LogicStructures.zonesFamilleDisplay[indiceZone][ZonesInfosTypes.DISPLAY_ZONE.val];
            
            Element zoneElement = m_cardDatasRoot.getChild(nomZone);
            if (zoneElement == null)
            	continue;

            String nomElement = LogicStructures.zonesFamilleDisplay[indiceZone][ZonesInfosTypes.DISPLAY_CODE.val];
            Element element = zoneElement.getChild(nomElement);
            if (element == null)
            	continue;

            Element familleElmt = new Element(element.getName());
            familleElmt.setText(element.getText());


            String nomAffiche = LogicStructures.zonesFamilleDisplay[indiceZone][ZonesInfosTypes.DISPLAY_LIBELLE.val];
            familleElmt.setAttribute("libelle", nomAffiche);

            String typeAffiche = LogicStructures.zonesFamilleDisplay[indiceZone][ZonesInfosTypes.DISPLAY_FORMAT.val];
            
            // The NIR is shown with its key from VIT_CLE; without CLE-ASS the row is dropped.
            if(nomElement.equals("NIR-ASS")){
            	Element e = zoneElement.getChild("CLE-ASS");
            	if(e == null)
            		continue;
            	familleElmt.setText(element.getText() + " " + e.getText());
            }

            // A TEXT regime row is replaced by a named element holding the regime label and an
            // empty label attribute; it is added only when GetRegimeLibelle returns a non-empty
            // string.
            if(nomElement.equals("RGG-COD") && typeAffiche.equals("TEXT")){
            	if(!GetRegimeLibelle(element.getText()).equals("")){
            		familleElmt.setName("RGG-COD-NAME");
            		familleElmt.setText(GetRegimeLibelle(element.getText()));
            		familleElmt.setAttribute("libelle", "");
            		familleElement.addContent(familleElmt);
            	}
            	continue;
            }

           else if(nomElement.equals("RTT-UGE")){
            	Element e = zoneElement.getChild("RGG-COD");
            	if(e == null)
            		continue;
            	// The centre label depends on regime: "03" shows "OC : ", "02" and "04" omit the
            	// row, and other regimes show "Centre : ".
            	switch (e.getText())
            	{
            	case "03" : familleElmt.setAttribute("libelle", "OC : ");
            	            break;
            	            
            	case "02" :
            	case "04" : continue;

            	default : familleElmt.setAttribute("libelle", "Centre : ");
            	          break;
            	}
            		
            }
           else if (nomElement.equals("CAI-ASS")) {
               Element e = zoneElement.getChild("RGG-COD");
               if (e == null)
                   continue;
               switch (e.getText()) {
                   case "03":
                   case "09":
                       familleElmt.setAttribute("libelle", "Caisse maladie : ");
                       break;
                   case "04":
                    familleElmt.setAttribute("libelle", "Caisse gestionnaire : ");
   					break;
                       
				default:
					familleElmt.setAttribute("libelle", "Caisse de rattachement : ");
					break;
                   
               }

           }
          else if (nomElement.equals("GST-CA1") || nomElement.equals("GST-CA2") || nomElement.equals("GST-CA3")) {
              // Characters 6 to 7 of "GST-CA1" are "1", so the matching numeric part is GST-CN1,
              // and the two are shown joined.
              Element e = zoneElement.getChild("GST-CN" + nomElement.substring(6,7));
              if (e != null)
                  familleElmt.setText(element.getText() + e.getText());

          }
            
           else if (nomElement.equals("COD-SEF")) {
               // A non-zero COD-SEF shows the service period from DEB-SEF and FIN-SEF; zero shows
               // "Aucun Service".
               if (Integer.parseInt(element.getText()) != 0) {
            	   Element DEB_SEF = zoneElement.getChild("DEB-SEF");
            	   Element FIN_SEF = zoneElement.getChild("FIN-SEF");
            	   familleElmt.setText("Service AMO \ndu "
        						+ DoDateFormat(DEB_SEF.getText()) + " au "
        						+ DoDateFormat(FIN_SEF.getText()));
        				familleElmt.setAttribute("libelle", "Service : ");
        				familleElement.addContent(familleElmt);
        				continue;
               } 
               familleElmt.setText("Aucun Service");
           }
           else if (nomElement.equals("GST-ASS") && typeAffiche.equals("TEXT")) {
        	 // The gestion label depends on the family's regime; the row is added only when a
        	 // label exists.
        	 String libelleGestion =    GetStringFromCodeGestion(
        				zoneElement.getChild("RGG-COD").getText(),
        				element.getText());
        		if (!libelleGestion.equals("")) {
        			familleElmt.setName("GST-ASS-NAME");
        			familleElmt.setText(libelleGestion);
        			familleElmt.setAttribute("libelle", "");
        			familleElement.addContent(familleElmt);
        		}
        		continue;
            }

            if (typeAffiche.equals("DATE")) {
                if(familleElmt.getText().equals("")) continue;
                familleElmt.setText(DoDateFormat(familleElmt.getText()));
            }

            familleElement.addContent(familleElmt);
        }
        m_cardDatasRoot.addContent(familleElement);
    }
	/**
	 * Builds one benef_display per beneficiary from LogicStructures.zonesBenefDisplay. Rows naming
	 * "benef" read the beneficiary itself; other rows read the last element of that zone name with
	 * the same chainage.
	 */
	public void FormatBenefDatas() {
        List<Element> elemListBeneficiaires = m_cardDatasRoot.getChildren("benef");
        List<Element> benefForDisplay = new ArrayList<Element>();

        for (Element benefElement : elemListBeneficiaires) {
            Element benefDisplayElement = new Element("benef_display");
            benefDisplayElement.setAttribute("chainage", benefElement.getAttributeValue("chainage"));
            String chainage = benefElement.getAttributeValue("chainage");
            int indiceZone = -1;
            while (++indiceZone < 100) {
                // Without a chainage attribute the row loop still runs but adds nothing, leaving
                // an empty benef_display.
                if (chainage != null) {
                    if (LogicStructures.zonesBenefDisplay[indiceZone][ZonesInfosTypes.DISPLAY_ZONE.val].equals(""))
                        break;

                    String nomZone = LogicStructures.zonesBenefDisplay[indiceZone][ZonesInfosTypes.DISPLAY_ZONE.val];
                    
                    Element zoneElement = null;

                    if (nomZone.equals("benef")) {
                        zoneElement = benefElement;
                        
                    } else {
                        List<Element> elemList = m_cardDatasRoot.getChildren(nomZone);
                       
                        if (elemList == null)
                            continue;
                        for (Element infoBenef : elemList) {
                            if (infoBenef.getAttributeValue("chainage").equals(chainage))
                                zoneElement = infoBenef;
                        }
                    }
                  
                    if (zoneElement == null)
                        continue;
                    
                    String nomElement = LogicStructures.zonesBenefDisplay[indiceZone][ZonesInfosTypes.DISPLAY_CODE.val];
                    
                    Element element = zoneElement.getChild(nomElement);
                    if (element == null)
                        continue;

                    Element benefElmt = new Element(element.getName());
                    benefElmt.setText(element.getText());

                    String nomAffiche = LogicStructures.zonesBenefDisplay[indiceZone][ZonesInfosTypes.DISPLAY_LIBELLE.val];
                    String typeAffiche = LogicStructures.zonesBenefDisplay[indiceZone][ZonesInfosTypes.DISPLAY_FORMAT.val];

                     // The beneficiary NIR is shown with the key VIT_CLE_BEN wrote on the same NIR
                     // element; without CLE-NIRC the row is dropped.
                     if(nomElement.equals("NIR-CER")){
                     	Element e = zoneElement.getChild("CLE-NIRC");
                     	if(e == null)
                     		continue;
                     	benefElmt.setText(element.getText() + " " + e.getText());
                    }
					// A guessed century (NAI-BEN-P "0") is hidden by showing only the last six
					// characters of the eight-character date.
					if(nomElement.equals("NAI-BEN")){
						Element e = zoneElement.getChild("NAI-BEN-P");
						if (e!= null) {
							String naiBen = element.getText();
							if( e.getText().equals("0") && naiBen.length()==8)
								benefElmt.setText(naiBen.substring(2,8));
						}
						
					}
					else if(nomElement.equals("BEN-QLT")){
						benefElmt.setText(GetStringFromBenefQualite(element.getText()));
					}
					
                    if (typeAffiche.equals("DATE")) {
                        if(benefElmt.getText().equals("")) continue;
                        benefElmt.setText(DoDateFormat(benefElmt.getText()));
                    }

                    benefElmt.setAttribute("libelle", nomAffiche);
                    benefDisplayElement.addContent(benefElmt);
                }
            }

            benefForDisplay.add(benefDisplayElement);
        }
          
        // New elements are appended only after the loop, so the live benef list being iterated is
        // not changed while it is walked.
        for (Element elementBenefDisplay : benefForDisplay) {
                m_cardDatasRoot.addContent(elementBenefDisplay);
        }
    }
	/**
	 * Turns YYMMDD or YYYYMMDD into DD/MM/YY or DD/MM/YYYY; any other length gives an empty
	 * string.
	 */
	private String DoDateFormat(String dateToModify) {
		int iStart;
		if (dateToModify.length() == 6) {
			// YYMMDD
			iStart = 2;
		} else if (dateToModify.length() == 8) {
			// YYYYMMDD
			iStart = 4;
		} else
			return "";
		String year = dateToModify.substring(0, iStart);
		String month = dateToModify.substring(iStart, iStart + 2);
		String day = dateToModify.substring(iStart + 2, iStart + 4);
		dateToModify = day + "/" + month + "/" + year;
		return dateToModify;
	}

	/**
	 * Removes every root child except carte_display, famille_display and benef_display, so the
	 * result holds only display sections.
	 */
	private void RemoveNotDisplayedDatas()
	{
		Iterator<Element> iter = m_cardDatasRoot.getChildren().iterator();
		while (iter.hasNext())
		{
			Element element = iter.next();
			if (element.getName().equals("carte_display") || element.getName().equals("famille_display")
					|| element.getName().equals("benef_display"))
			{
				continue;
			}

			iter.remove();
			element.detach();
		}
	}

	/**
	 * Returns a regime label. A missing family zone, an empty RTT-CAI or a non-numeric code gives
	 * "Error"; regimes 1 and 99 vary with the caisse, and 94 needs caisse "194".
	 */
	private String GetRegimeLibelle(String codeRegime)
	{
		Element contenuGSP = m_cardDatasRoot.getChild("famille");
		if (contenuGSP == null)
			return "Error";
		Element caisseElement = contenuGSP.getChild("RTT-CAI");
		if (caisseElement == null) return "Error";
		String caisseZoneStr = caisseElement.getText();
		if (caisseZoneStr.length() < 1) return "Error";

		int regime;
		try{
			regime = Integer.parseInt(codeRegime);
		}catch(NumberFormatException e){
			return "Error";
		}
		// Leading-zero case labels are octal literals in Java; 01 to 07 equal their decimal
		// values, and 8 is written without a zero because 08 is not a legal literal.
		switch (regime)
		{
		case 01:
		{
			switch(caisseZoneStr){
				case "909":
					return "Assuré social du régime général : La Mutuelle Des Etudiants";
				case "976":
					return "Caisse de Sécurité Sociale de Mayotte";
				default :
					return "Assuré social du régime général";
			}
		}
		case 02:
			return "Assuré social du régime agricole";
		case 03:
			return "Assuré social du régime social des indépendants";
		case 04:
			return "Affilié à la Caisse de Prévoyance et de Retraite du Personnel de la SNCF";
		case 05:
			return "Caisse de coordination des Assurances Sociales de la RATP";
		case 06:
			return "Etablissement National des Invalides de la Marine";
		case 07:
			return "Caisse Autonome Nationale de la Sécurité Sociale des Mines";
		case 00:
			return "Carte de test G.I.E. SESAM-VITALE";
		case 10:
			return "Caisse de Retraite et de Prévoyance des Clercs et Employés de Notaire";
		case 17:
			return "Caisse des Français de l'Etranger";
		case 15:
			return "Assuré social du régime du SENAT";
		case 14:
			return "Assuré social du régime de l'Assemblée Nationale";
		case 8:
			return "CNMSS";
		case 16:
			return "Assuré social du régime du Port Autonome de Bordeaux";
		case 95:
			return "Assuré social du régime général : Mutuelle Nationale des Hospitaliers";
		case 96:
			return "Assuré social du régime général : Harmonie Fonction Publique";
		case 93:
			return "Assuré social du régime général : Mutuelle Générale de la Police";
		case 94:
			return caisseZoneStr.equals("194") ? "Assuré social du régime général : MFPS-SOLSANTIS" : "Organisme inconnu";
		case 90:
			return "Caisse d'Assurance Vieillesse, Invalidité et Maladie des Cultes";
		case 91:
			return "Assuré social du régime général : Mutuelle Générale de l'Education Nationale";
		case 92:
			return "Assuré social du régime général : La Mutuelle Générale";
		case 99:
		{
			switch(caisseZoneStr){
				case "609":
					return "Assuré social du régime général : mutuelle du ministère de l'intérieur et des préfectures";
				case "939":
					return "Assuré social du régime général : Caisse d'Assurance Maladie des Industries Electriques et Gazières";
				default :
					return "Assuré social du régime général : Section Locale Mutualiste";
			}
		}
		default:
			return "Organisme inconnu";
		}
	}
	
	/**
	 * Only regime "01" with GST-CDA "7", read directly from the family zone, has a label;
	 * otherwise the result is empty, or "Error" when the zone or code is missing.
	 */
	private String GetStringFromCodeGestion(String regime, String gestion)
	{
        if (regime.equals("01")) {
            Element contenuGSP = m_cardDatasRoot.getChild("famille");
            if (contenuGSP == null)
                return "Error";
            Element gstElement = contenuGSP.getChild("GST-CDA");
            if (gstElement == null) return "Error";
            String gstZoneStr = gstElement.getText();
            if (gstZoneStr.length() < 1) return "Error";

            switch (gstZoneStr) {
                case "7": {
                    return "Conventions internationales (CEE et conventions bilatérales)";
                }
                default:
                    break;
            }
        }

        return "";
    }

	/**
	 * Maps a beneficiary quality code to its label; a non-numeric value leaves qualiteInt at 0,
	 * and codes 7 and above 9 give an empty string.
	 */
	private String GetStringFromBenefQualite(String benefQualite)
	{
		int qualiteInt = 0;
		try{
			qualiteInt = Integer.parseInt(benefQualite);
		}catch(NumberFormatException e){
		}
		switch(qualiteInt)
		{
		case 9 : return "Autre ayant-droit";
		case 8 : return "Conjoint veuf";
		case 6 : return "Enfant";
		case 5 : return "Conjoint separé";
		case 4 : return "Concubin";
		case 3 : return "Conjoint Divorcé";
		case 2 : return "Conjoint";
		case 1 : return "Ascendant, descendant, collateraux ascendants";
		case 0 : return "Assuré";
		}
		return "";
	}

	/**
	 * Builds a period phrase: both dates give "du ... au ...", only a start gives "à compter du",
	 * only an end gives "jusqu'au", and neither gives an empty string.
	 */
	private String GetPeriodeFromDate(String start, String end)
	{
		if (start == null && end == null)
			return "";
		if (end == null)
			return "à compter du " + DoDateFormat(start);
		if (start == null)
			return "jusqu'au " + DoDateFormat(end);
		return "du " + DoDateFormat(start) + " au " + DoDateFormat(end);
	}

	/**
	 * Puts the displayed step back to waiting for a card when the card is removed.
	 */
	public void onCarteArrache()
	{
		m_beldarelReader.EtapeChange("En attente carte");
	}

	/**
	 * Chaining numbers seen so far for one logic zone number, created with its first chaining
	 * number.
	 */
	class ChaineByZone
	{
		public int number;
		public ArrayList<Integer> chaineList;

		public ChaineByZone(int zoneNumber, int chain)
		{
			number = zoneNumber;
			chaineList = new ArrayList<Integer>();
			chaineList.add(chain);
		}
	}

	/**
	 * One decoded content-table word: all keeps the raw value for the two-bit check, the other
	 * fields come from its bit ranges, and zoneSize is filled in by CalculateContentsSize.
	 */
	class Content
	{
	    public int all = 0;
	    public int activationBit = 0;
	    public int logicZoneNumber = 0;
	    public int chainingNumber = 0;
	    public int logicZoneAddress = 0;
	    public int zoneSize = 0;
	}

	/**
	 * m_stopped is only read by the power-on loop, so this stops a pending wait for a card, not
	 * reads that ExtractDatas has already started.
	 */
	public void onDestroy()
	{
		BeldarelReader.Log(TAG, "onDestroy");
		m_stopped = true;
		extractionInProgress = false;
	}
}
