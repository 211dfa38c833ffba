/*
 * Runs one card-reading session. StartReaderProcess stops any earlier session, builds an ft_reader
 * that posts its events to mHandler, and starts a thread. That thread asks the library to find
 * readers, then polls until mHandler accepts a known Bluetooth device or about two seconds pass.
 * The handler and the thread share lecteurNonTrouve, m_device and the serial number. Once the
 * device is open, Connected creates a DataExtractor, which reports back through the
 * ExtractionFinished overloads. Results and most errors go out as XML through
 * SmartVitaleApiCallBack; the responseErrorString case goes out as a removed-card notice to the
 * extractor instead.
 */
package fr.beldarel.service_smartvitale;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ftsafe.readerScheme.FTException;

import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class BeldarelReader {
	private static final String TAG = "ClassBeldarelReader";

	/**
	 * While false, Log below writes nothing, so every debug trace in these classes is silent.
	 */
	private static final boolean DEBUG = false; 

	public Context m_context;

	private DataExtractor m_dataExtractor;
	private ft_reader m_reader;

	/**
	 * SHA-256 key built from the accepted device name; m_serialNumber is the value GestionLecteurs
	 * returns for that key and is handed to DataExtractor.
	 */
	private String m_feitienId;
	private String m_serialNumber;
	public static final String InvalidCardError = "Carte Invalide";
	
	/**
	 * ExtractionFinished(String) treats this exact text as a removed card rather than as an error
	 * to report.
	 */
	public static final String responseErrorString = "Erreur lors de la lecture";

	private SmartVitaleApiCallBack m_callback;

	/**
	 * Read by the connection loop; when true the loop ends and no connection error is reported.
	 */
	private boolean m_stopped;

	private GestionLecteurs m_gestionLecteurs;

	private Thread m_ConnexionThread;

	/**
	 * Written by the handler thread and read by the connection thread, hence volatile.
	 */
	private volatile Object m_device;

	public BeldarelReader(Context context, SmartVitaleApiCallBack callback)
	{
		m_context = context;
		m_dataExtractor = null;
		m_feitienId = "";
		m_serialNumber = "";
		m_reader = null;
		m_callback = callback;
		m_stopped = false;
	}

	// Demarre le Process de Lecteur
	public synchronized void StartReaderProcess (GestionLecteurs gestionLecteurs, int TypeLecteurChoisi)
	{
		// Without a context no FTReader can be built, so nothing starts and no step is reported.
		if (m_context == null) {
			return;
		}
		this.EtapeChange("En attente Bluetooth");
		// Powers off and closes any previous reader and destroys its extractor before m_reader is
		// replaced; softstop false keeps the old extractor reference.
		this.StopReaderProcess(false);
		m_gestionLecteurs = gestionLecteurs;
		// The reader posts discovery and card events to mHandler, which may run on a different
		// thread from the one below.
		m_reader = new ft_reader(m_context, mHandler, TypeLecteurChoisi);
		m_ConnexionThread = new Thread() {
			public void run() {

				// Permet de savoir quand une tentative de connexion est en
				// cours
				lecteurNonTrouve = true;
				Log(TAG, "Run");
				boolean erreurConnexion = false;
				try {

					// Discovery results come back asynchronously as messages 113 or 129 in
					// mHandler.
					m_reader.readerFind();
				} catch (FTException e) {
					erreurConnexion = true;
					ExtractionFinished("Erreur de communication avec le lecteur");
					return;
				}
				// Tente une connexion
				int totalTries = 2000;
				// A budget of 2000 ms spent in 250 ms steps allows at most 8 waits, about 2
				// seconds; the loop exits early once the handler clears lecteurNonTrouve.
				while ((lecteurNonTrouve)
						&& (!m_stopped) && (!erreurConnexion)) {
					Log(TAG, "Tentative de Connexion");
					SVTools.waitMilliseconds(250);
					totalTries -= 250;
					if (totalTries <= 0)
						break;
				}
				if (lecteurNonTrouve) {
					if (!m_stopped)// si le user annule on ne retourne pas
									// d'erreur
					{
						ExtractionFinished("Erreur de connexion Bluetooth avec le lecteur");
					}
					return;
				}
				Log(TAG, "Connexion reussie");
				try {
					// m_device was stored by the handler before it cleared lecteurNonTrouve, so it
					// is set by the time this line runs.
					m_reader.readerOpen(m_device);

				} catch (FTException e) {
					ExtractionFinished("Erreur de communication avec le lecteur");
					return;
				}
				// Waits 2 seconds after opening before the first slot status query in Connected.
				SVTools.waitMilliseconds(2000);

				// Tente de lire une carte.
				Connected();
			}
		};
		this.m_ConnexionThread.start();
	}

	/**
	 * Starts true; only the handler sets it to false, once a known device has been accepted.
	 */
	private volatile boolean lecteurNonTrouve = true;
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String message = "";
			// For device messages obj is a BluetoothDevice, so the logged text stays empty for
			// them.
			if (msg.obj instanceof String) {
				message = (String) msg.obj;
			}
			Log("cardreader", "handler msg. what : " + msg.what + ", obj : "
					+ message);

			switch (msg.what) {
			case 113:
			case 129:
				// Un lecteur Bluetooth est signale : on le retient s'il est connu
				BluetoothDevice device = (BluetoothDevice) msg.obj;
				if (null != device && device.getName() != null)
				{
					Log("FT","device.getName() ==== :"+ device.getName());
					// A device is accepted only if GestionLecteurs knows the SHA-256 hex of its
					// name followed by a fixed suffix; unnamed devices are ignored.
					if (null != m_gestionLecteurs.rechercherParNom(SVTools.ToSHA256(device.getName() + "_so@ra_ya")))
					{
						m_feitienId = SVTools.ToSHA256(device.getName() + "_so@ra_ya");
						m_serialNumber = m_gestionLecteurs.rechercherParNom(m_feitienId);
						Log(TAG, device.getAddress());
						// The reader is closed here and reopened on m_device by the connection
						// thread.
						m_reader.readerClose();
						m_device = device;
						// Cleared last, after m_device and the serial number are stored, so the
						// polling thread sees them filled when it stops waiting.
						lecteurNonTrouve = false;
					}
				}
				break;
			// Messages 114 and 130 end the current extraction, if any.
			case 114:
			case 130:
				if (m_dataExtractor != null) {
					m_dataExtractor.onDestroy();
				}
				break;
			default:
				// Other codes are tested as bit flags: 0x100 is handled as card present and
				// checked first, 0x200 as card absent; codes with neither bit are ignored.
				if ((msg.what & 0x100)==0x100) {
					// Status 0 means present, so only a change from a non-present state starts
					// work; repeated present events are ignored.
					if (m_reader.lastCardStatus != 0) {
						Log("IFD", "Card Present");
						m_reader.lastCardStatus = 0;
						if (m_dataExtractor != null
								&& !m_dataExtractor.extractionInProgress) {
							// Extraction runs on its own thread so the handler thread is not
							// blocked, and is skipped while one is already in progress.
							Thread readerThread = new Thread() {

								@Override
								public void run() {
									m_dataExtractor.StartDataExtration();
								}
							};
							readerThread.start();
						} else {
							break;
						}
					}
				} else if ((msg.what & 0x200)==0x200) {
					// The extractor is destroyed only when the card was last seen present.
					if (m_reader.lastCardStatus == 0 && m_dataExtractor != null) {
						m_dataExtractor.onDestroy();
					}
					Log("IFD", "Card Absent");
					// Status 2 marks the card absent, so the next present event starts a new
					// extraction.
					m_reader.lastCardStatus = 2;
				} else {
					break;
				}

			}

		}
	};

	//Commence la Lecture de la Carte
	public void Connected()
	{
		// Refreshes lastCardStatus unless the slot is already powered; a library failure is
		// reported as a communication error.
		try {
			m_reader.GetCardStatus();
		} catch (FTException e) {
			this.ExtractionFinished("Erreur de communication avec le lecteur");
			return;
		}

		Log(TAG, "GetCardStatus OK");
		// A new extractor is created for each connection and first runs on the connection thread;
		// later card-present events reuse it through the handler.
		m_dataExtractor = new DataExtractor(this,m_reader,m_serialNumber);
		m_dataExtractor.StartDataExtration();
	}

	// Lance le changement d'Etape.
	public void EtapeChange(String newStep)
	{
		// The step text is pushed to the client, then the caller pauses 10 ms.
		m_callback.OnStep(newStep);
		SVTools.waitMilliseconds(10);
	}
	
	//La lecture de carte est finie avec le contenu decrit par l'element. 
	public void ExtractionFinished(Element el)
	{
		// The hash covers el.getValue(), the text of the element and all its descendants, computed
		// before HASH is added so it does not cover itself.
		Element hash = new Element("HASH");
		hash.setText(SVTools.ToSHA256(el.getValue()));
		el.addContent(hash);
		Format format = Format.getPrettyFormat();
		XMLOutputter xmlOutput = new XMLOutputter(format);
		String xml = xmlOutput.outputString(el);
		m_callback.OnExtractionFinished(xml);
		// The client receives the XML before the reader is powered off and closed.
		this.StopReaderProcess(false);
	}

	// La lecture de carte est finie avec erreur.
	public void ExtractionFinished(String error)
	{
		// The removed-card text sends nothing to the client: status becomes absent, the reader
		// stops and the extractor is told.
		if (error.equals(BeldarelReader.responseErrorString))
		{
			m_reader.lastCardStatus = 2;
			this.StopReaderProcess(false);
			// Previent l'extracteur que la carte a ete arrachee.
			if (m_dataExtractor != null)
			{
				m_dataExtractor.onCarteArrache();
			}
			return;
		}
		// Other errors are wrapped as a CardData element with one error child, then hashed and
		// delivered like a normal result.
		Element contenu = new Element("CardData");
		Element err = new Element("error");
		err.setText(error);
		contenu.addContent(err);
		this.ExtractionFinished(contenu);
	}

	// arrete le lecteur et l'extraction en cours
	public void StopReaderProcess(boolean softstop)
	{
		// PowerOFF does nothing when the slot is unpowered and readerClose swallows library
		// errors, so this can run at any time.
		if(this.m_reader!=null)
		{
			m_reader.PowerOFF();
			m_reader.readerClose();
		}
		if(this.m_dataExtractor!=null)
		{
			m_dataExtractor.onDestroy();
			// A soft stop also drops the extractor, so later handler events find it null and do
			// nothing.
			if(softstop)
			{
				this.m_dataExtractor = null;
			}
		}
	}

	/**
	 * All logging in these classes passes through here and is gated by DEBUG.
	 */
	public static void Log(String tag,String message)
	{
		if(DEBUG)
		{
			Log.d(tag, message);
		}
	}
}
