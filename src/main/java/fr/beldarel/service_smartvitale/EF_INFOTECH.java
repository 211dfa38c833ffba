package fr.beldarel.service_smartvitale;

import android.content.Context;

import java.util.HashMap;

/**
 * The Vitale 2 card's EF_INFOTECH: where its certificates, keys and Vitale 1 file lie. The file is
 * one TLV E0 holding:
 * - A0, a template: the version (80, 2 bytes) and its date (81, YYYYMMDD), or the description of a
 *   DF: its 4-digit id (82) then the TLVs that select it (2F, 29 by name, 39 by FID);
 * - C0 Description_app_MF and C1 Description_app_VITALE: a TLV 4F, the AID that selects the
 *   application by name;
 * - C2 Chemin_CVC_CA, C3 Chemin_CVC_CARD, C4 Chemin_AUT_ASYM, C5 Chemin_CRT_AUT_ASYM, C6
 *   Chemin_VITALE1: the 4-digit DF (4D00 the MF application, 5600 VITALE, else an A0 DF) then the
 *   FID of the EF;
 * - C7 Longueur_CVC_CARD, C8 Longueur_VITALE1: sizes in hex;
 * - C9 SE_AUT_ASYM and CA CRT_AUT_ASYM: what MANAGE SECURITY ENVIRONMENT sets for the internal
 *   authentication.
 * The file read is kept per version in the app's SharedPreferences.
 */
class EF_INFOTECH {
    private static final String PREFERENCES = "EF_INFOTECH";

    private String m_data;
    private String Num_version;
    private String Date_version;
    private String Description_app_MF;
    private String Description_app_VITALE;
    private String Chemin_CVC_CA;
    private String Chemin_CVC_CARD;
    private String Chemin_AUT_ASYM;
    private String Chemin_CRT_AUT_ASYM;
    private String Chemin_VITALE1;
    private String Longueur_CVC_CARD;
    private String Longueur_VITALE1;
    private String SE_AUT_ASYM;
    private String CRT_AUT_ASYM;
    private final HashMap<String, String> m_repertoires = new HashMap<>();

    /**
     * data is the file in hex. Anything after the E0 TLV, such as the status word, is ignored.
     */
    public void tlvparser(String data) {
        m_data = data;
        String contenu = ReadTLV(data, 0)[1];
        int pos = 0;
        while (pos < contenu.length()) {
            String[] tlv = ReadTLV(contenu, pos);
            pos = Integer.parseInt(tlv[2]);
            switch (tlv[0]) {
                case "A0": ParseA0(tlv[1]); break;
                case "C0": Description_app_MF = tlv[1]; break;
                case "C1": Description_app_VITALE = tlv[1]; break;
                case "C2": Chemin_CVC_CA = tlv[1]; break;
                case "C3": Chemin_CVC_CARD = tlv[1]; break;
                case "C4": Chemin_AUT_ASYM = tlv[1]; break;
                case "C5": Chemin_CRT_AUT_ASYM = tlv[1]; break;
                case "C6": Chemin_VITALE1 = tlv[1]; break;
                case "C7": Longueur_CVC_CARD = tlv[1]; break;
                case "C8": Longueur_VITALE1 = tlv[1]; break;
                case "C9": SE_AUT_ASYM = tlv[1]; break;
                case "CA": CRT_AUT_ASYM = tlv[1]; break;
            }
        }
    }

    private void ParseA0(String template) {
        String repertoire = null;
        StringBuilder selection = new StringBuilder();
        int pos = 0;
        while (pos < template.length()) {
            String[] tlv = ReadTLV(template, pos);
            int next = Integer.parseInt(tlv[2]);
            switch (tlv[0]) {
                case "80": Num_version = tlv[1]; break;
                case "81": Date_version = tlv[1]; break;
                case "82": repertoire = tlv[1]; break;
                default: selection.append(template, pos, next); break;
            }
            pos = next;
        }
        if (repertoire != null) {
            m_repertoires.put(repertoire, selection.toString());
        }
    }

    // {etiquette, valeur, position suivante} du TLV qui commence a pos.
    private static String[] ReadTLV(String data, int pos) {
        String tag = data.substring(pos, pos + 2);
        pos += 2;
        if ((Integer.parseInt(tag, 16) & 0x1F) == 0x1F) {
            tag += data.substring(pos, pos + 2);
            pos += 2;
        }
        int length = Integer.parseInt(data.substring(pos, pos + 2), 16);
        pos += 2;
        if (length > 0x7F) {
            int sizeLength = length - 0x80;
            length = Integer.parseInt(data.substring(pos, pos + sizeLength * 2), 16);
            pos += sizeLength * 2;
        }
        int end = pos + length * 2;
        return new String[]{tag, data.substring(pos, end), Integer.toString(end)};
    }

    // Les TLV qui selectionnent le repertoire dir, vide pour un repertoire non decrit.
    public String getFrom_A0(String dir) {
        return m_repertoires.getOrDefault(dir, "");
    }

    public void sauv(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(Num_version, m_data).apply();
    }

    /**
     * The file kept under that version, or an EF_INFOTECH whose Num_version is null.
     */
    public static EF_INFOTECH load(String version, Context context) {
        EF_INFOTECH ef = new EF_INFOTECH();
        String data = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(version, null);
        if (data != null) {
            ef.tlvparser(data);
        }
        return ef;
    }

    public String getNum_version() {
        return Num_version;
    }

    public void setNum_version(String num_version) {
        Num_version = num_version;
    }

    public String getDate_version() {
        return Date_version;
    }

    public void setDate_version(String date_version) {
        Date_version = date_version;
    }

    public String getDescription_app_MF() {
        return Description_app_MF;
    }

    public String getDescription_app_VITALE() {
        return Description_app_VITALE;
    }

    public String getChemin_CVC_CA() {
        return Chemin_CVC_CA;
    }

    public String getChemin_CVC_CARD() {
        return Chemin_CVC_CARD;
    }

    public String getChemin_AUT_ASYM() {
        return Chemin_AUT_ASYM;
    }

    public String getChemin_CRT_AUT_ASYM() {
        return Chemin_CRT_AUT_ASYM;
    }

    public String getChemin_VITALE1() {
        return Chemin_VITALE1;
    }

    public String getLongueur_CVC_CARD() {
        return Longueur_CVC_CARD;
    }

    public String getLongueur_VITALE1() {
        return Longueur_VITALE1;
    }

    public String getSE_AUT_ASYM() {
        return SE_AUT_ASYM;
    }

    public String getCRT_AUT_ASYM() {
        return CRT_AUT_ASYM;
    }
}
