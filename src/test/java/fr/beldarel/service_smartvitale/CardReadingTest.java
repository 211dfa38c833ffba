/*
 * Runs BeldarelReader directly on card image files and parses the CardData XML it passes to
 * OnExtractionFinished. read registers the bonded reader's name and serial hashes in
 * GestionLecteurs so that the reader check passes. It then starts the reading and polls for its
 * result. variant copies an image to a temporary file with one line edited. Most tests therefore
 * start from a valid image, change a single value and check one error or one decoded field. The
 * Vitale 2 tests also check which EF_INFOTECH the reading left in SharedPreferences.
 */
package fr.beldarel.service_smartvitale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.ftsafe.readerScheme.FTReader;

import fr.beldarel.akostpmobile.Phone;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Readings behind the reader check: BeldarelReader is created here with the serial hash that
 * CheckSerialNumber computes for the stand-in reader.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReadingTest {
    /**
     * Text card images whose lines start with ATR, ADMAX, DATA, FILE or MEM and an address, the
     * prefixes that variant matches.
     */
    private static final String VITALE1 = "stubs/cards/vitale1.txt";
    private static final String VITALE2 = "stubs/cards/vitale2.txt";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The test thread polls this list without idling the looper, so the callback may add to it
     * from another thread.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Phone.setUpBluetooth();
    }

    private Element read(String card) throws Exception {
        FTReader.insertCard(card);
        // The reader's serial, "FT2024000001", as hex of its ASCII bytes.
        String serial = SVTools.bytesToHex("FT2024000001".getBytes(StandardCharsets.US_ASCII));
        GestionLecteurs lecteurs = new GestionLecteurs();
        // Both hashes must match what BeldarelReader computes for the bonded reader; otherwise the
        // reading ends with "Lecteur non autorisé", as in MainActivityTest.
        lecteurs.ajouterLecteur(SVTools.ToSHA256(Phone.READER + "_so@ra_ya"), SVTools.ToSHA256(serial + "_SALT_PLACEHOLDER"));
        new BeldarelReader(context, new SmartVitaleApiCallBack() {
            @Override
            public void OnExtractionFinished(String fileContent) {
                results.add(fileContent);
            }

            @Override
            public void OnStep(String Etape) {
            }
        }).StartReaderProcess(lecteurs, 1);
        // Waits at most 1000 × 10 ms. If nothing arrived, results.get(0) throws
        // IndexOutOfBoundsException, and only the first result is ever parsed.
        for (int i = 0; i < 1000 && results.isEmpty(); i++) {
            Thread.sleep(10);
        }
        return new SAXBuilder().build(new StringReader(results.get(0))).getRootElement();
    }

    /**
     * The card image with its line that starts with linePrefix changed from one text to another.
     */
    private String variant(String card, String linePrefix, String from, String to) throws Exception {
        StringBuilder image = new StringBuilder();
        // Every occurrence of from on a matching line is replaced, and other lines are copied as
        // they are. A replacement that holds '\n' adds whole lines, and a replacement of the
        // address itself moves a data line.
        for (String line : Files.readAllLines(Paths.get(card))) {
            image.append(line.startsWith(linePrefix) ? line.replace(from, to) : line).append('\n');
        }
        File file = folder.newFile();
        Files.write(file.toPath(), image.toString().getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static String display(Element benef, String field) {
        // Label attribute followed by the value, for example "N° série : " + "1234567". It throws
        // NullPointerException if the field element is absent.
        return benef.getChild(field).getAttributeValue("libelle") + benef.getChildText(field);
    }

    @Test
    public void readsAVitale1CardInFull() throws Exception {
        Element card = read(VITALE1);
        assertNull(card.getChild("error"));
        assertEquals("Vitale de test", card.getChild("carte_display").getChildText("CARD-TYPE"));
        assertEquals("Carte valide jusqu'au : 31/12/2030", display(card.getChild("carte_display"), "FDV-CRT"));
        assertEquals("N° série : 1234567", display(card.getChild("carte_display"), "SERIE"));

        Element famille = card.getChild("famille_display");
        assertEquals("Assuré social du régime général", famille.getChildText("RGG-COD-NAME"));
        // NIR key: 97 - (1850375112042 mod 97)
        assertEquals("N° Sécurité Sociale: 01850375112042 09", display(famille, "NIR-ASS"));
        assertEquals("Caisse de rattachement : 751", display(famille, "CAI-ASS"));
        assertEquals("Code gestion : 10", display(famille, "GST-ASS"));

        List<Element> benefs = card.getChildren("benef_display");
        // The insured comes first, then the child.
        assertEquals(2, benefs.size());
        Element assure = benefs.get(0);
        assertEquals("Nom de famille : DUPONT", display(assure, "NOM-PAT"));
        assertEquals("Prénom : JEAN", display(assure, "PRM-USG"));
        assertEquals("Né(e) le 12/03/1985", display(assure, "NAI-BEN"));
        assertEquals("Assuré", assure.getChildText("BEN-QLT"));
        assertEquals("Droits AMO ouverts", assure.getChildText("AM_DAMO"));
        assertEquals("NIR Certifié : 1850375112042 09", display(assure, "NIR-CER"));
        assertEquals("Date certification : 15/01/2020", display(assure, "DAT-CER"));
        assertEquals("Médecin traitant : Déclaré", display(assure, "MEDECIN-DECLARE"));
        assertEquals("N° AMC format B2 : 0123456789", display(assure, "BEN-CPL-NU2"));
        // Compare readsAnAmcZoneThatHoldsOnlyItsB2Number, where the same element reads only
        // "Droits".
        assertEquals("Droits du 01/01/2024 au 31/12/2027", assure.getChildText("PERIODE-DROITS-AMC"));

        Element enfant = benefs.get(1);
        assertEquals("Prénom : LEA", display(enfant, "PRM-USG"));
        assertEquals("Enfant", enfant.getChildText("BEN-QLT"));
        assertEquals("Né(e) le 20/06/2015", display(enfant, "NAI-BEN"));
        assertEquals("Médecin traitant : Information indisponible", display(enfant, "MEDECIN-DECLARE"));

        assertTrue(card.getChildText("HASH").matches("[0-9a-f]{64}"));
    }

    private String error(String card) throws Exception {
        return read(card).getChildText("error");
    }

    @Test
    public void refusesAnAtrOfNoVitaleCard() throws Exception {
        assertEquals("Carte Invalide", error(variant(VITALE1, "ATR", "3F65", "3F66")));
    }

    @Test
    public void refusesAnApplicationNumberOutsideTheCardRanges() throws Exception {
        // 16313 + 1
        assertEquals("Carte Invalide", error(variant(VITALE1, "MEM 10D8", "3F90", "3FBA")));
    }

    /**
     * Each of these tests edits one value of the valid image, so "Carte Invalide" can only come
     * from that value.
     */
    @Test
    public void refusesAContentTableWhoseFirstZoneIsNot51() throws Exception {
        assertEquals("Carte Invalide", error(variant(VITALE1, "MEM 0FF8", "2CC0", "2C80")));
    }

    @Test
    public void refusesAFieldWhoseInvalidCheckFails() throws Exception {
        // The famille zone starts with ASS-MAC, digits only: an n of F reads '?'.
        assertEquals("Carte Invalide", error(variant(VITALE1, "MEM 0104", "0185", "F185")));
    }

    @Test
    public void refusesAnExpiredCard() throws Exception {
        // 20301231 is the date shown at 866 as "31/12/2030"; moving it into the past makes the
        // card expired.
        assertEquals("Carte Invalide", error(variant(VITALE1, "MEM 0466", "20301231", "20201231")));
    }

    @Test
    public void readsTheTranscardZoneOfACard() throws Exception {
        // Sets the activation bit of the transcard zone's content.
        Element famille = read(variant(VITALE1, "MEM 0FB0", "0100", "2100")).getChild("famille_display");
        assertEquals("Formulaire n° E112", famille.getChildText("EXP-FOR"));
        assertEquals("Etabli le 01/03/2024", famille.getChildText("FRM-DAT"));
        assertEquals("Article n° 123", famille.getChildText("RGE-ART"));
        assertEquals("Validité du 01/03/2024 au 28/02/2028", famille.getChildText("VAL-PER"));
    }

    @Test
    public void readsAVitale1CardWhoseAdmaxIsBelow0x1000() throws Exception {
        // The addresses read below ADMAX then take fewer than four hex digits.
        String card = variant(VITALE1, "ADMAX", "1100", "0100");
        // Each data line moves down by 0x1000 along with ADMAX, for example "MEM 10F0" becomes
        // "MEM 00F0".
        for (String address : new String[] {"10F0", "10E8", "10D8", "10A8"}) {
            card = variant(card, "MEM " + address, "MEM 1", "MEM 0");
        }
        assertEquals("N° série : 1234567", display(read(card).getChild("carte_display"), "SERIE"));
    }

    @Test
    public void computesTheRightsOfTheBeneficiariesAfterOneBornOnAnUnknownDay() throws Exception {
        // The insured's zone has no century digits (NAI-DSI and NAI-USI '?') and his birth date is
        // 8503??: he gets no birth date, so no rights dates.
        Element card = read(variant(VITALE1, "MEM 02FA", "00066140C484", "003FE140FFC4"));
        List<Element> benefs = card.getChildren("benef_display");
        // The insured gets no AM_DAMO, yet the next beneficiary's rights are still computed.
        assertNull(benefs.get(0).getChild("AM_DAMO"));
        assertEquals("Droits AMO ouverts", benefs.get(1).getChildText("AM_DAMO"));
    }

    @Test
    public void keysTheCertifiedNirOfABeneficiaryAfterOneWithout() throws Exception {
        // The NIR zone is chained to the child instead of the insured.
        Element card = read(variant(VITALE1, "MEM 0FD0", "21C0435E", "21C0835E"));
        Element enfant = card.getChildren("benef_display").get(1);
        // The child now carries the certified NIR that the insured carried in the full reading.
        assertEquals("NIR Certifié : 1850375112042 09", display(enfant, "NIR-CER"));
    }

    @Test
    public void readsAMutuelleWhoseChainHasNoOpenMonth() throws Exception {
        // Adds a mutuelle_benef zone for the child: JOD-BIT all 1, MUT-NUM 12345678, joined 2024-01.
        Element card = read(variant(VITALE1, "MEM 0F98", "1FFFC4B4",
                "20C084B4\nMEM 0F90 1FFFC4D8\nMEM 04B4 007FFFFFFFFFFFE2468ACF0480202000"));
        Element enfant = card.getChildren("benef_display").get(1);
        assertEquals("Identification mutuelle : 12345678", display(enfant, "NUMERO-MUTUELLE"));
        // The element is present but holds no dates.
        assertEquals("", enfant.getChildText("PERIODE-DROITS-MUT"));
    }

    @Test
    public void readsAnAmcZoneThatHoldsOnlyItsB2Number() throws Exception {
        // The amc zone shrinks to 9 bytes, CPL-NU2 alone.
        String card = variant(VITALE1, "MEM 0FE0", "2380425A", "238042E8");
        // The zone's data line follows the pointer changed on the line above, from 025A to 02E8.
        card = variant(card, "MEM 025A", "MEM 025A", "MEM 02E8");
        Element assure = read(card).getChildren("benef_display").get(0);
        assertEquals("N° AMC format B2 : 0123456789", display(assure, "BEN-CPL-NU2"));
        assertEquals("Droits", assure.getChildText("PERIODE-DROITS-AMC"));
    }

    @Test
    public void readsAVitale2CardUpToItsCertificatesAndKeepsItsEfInfotech() throws Exception {
        // The Vitale 2 reading ends in "Carte Invalide", but only after its EF_INFOTECH was saved
        // under its version, 0101.
        assertEquals("Carte Invalide", error(VITALE2));
        EF_INFOTECH kept = EF_INFOTECH.load("0101", context);
        assertEquals("20240115", kept.getDate_version());
        assertEquals("4D00E001", kept.getChemin_CVC_CA());
        // The value of the application's 4F TLV; the same hex names the file in the FILE line used
        // at 1006.
        assertEquals("4F0BD250000002564954414C45", kept.getDescription_app_VITALE());
        // No other version was saved.
        assertNull(EF_INFOTECH.load("0201", context).getNum_version());
    }

    @Test
    public void refusesAVitale2CardTypeOtherThanD2E1OrF0() throws Exception {
        // The card type from GET DATA must be D2, E1 or F0. A refused type leaves nothing saved
        // under 0101.
        assertEquals("Carte Invalide", error(variant(VITALE2, "DATA 0101", "D2", "D3")));
        assertNull(EF_INFOTECH.load("0101", context).getNum_version());
    }

    @Test
    public void refusesAnEfInfotechDated00000000() throws Exception {
        // An EF_INFOTECH dated 00000000 is refused before it is saved.
        assertEquals("Carte Invalide", error(variant(VITALE2, "FILE D250000002564954414C45 2001", "20240115", "00000000")));
        assertNull(EF_INFOTECH.load("0101", context).getNum_version());
    }

    @Test
    public void postsOneCommunicationErrorWhenTheReaderCannotBeSearched() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("Erreur de communication avec le lecteur", error(VITALE1));
        // The pause gives the reading time to report a second time, so that the count of one shows
        // it reported only once.
        Thread.sleep(200);
        assertEquals(1, results.size());
    }
}
