package fr.beldarel.service_smartvitale;

import java.util.HashMap;

/**
 * The readers allowed for a reading: the hash of each reader's name with the hash of its serial
 * number.
 */
public class GestionLecteurs {
    private final HashMap<String, String> m_lecteurs = new HashMap<>();

    public void ajouterLecteur(String nomHash, String serialHash) {
        m_lecteurs.put(nomHash, serialHash);
    }

    // Le hash du numero de serie enregistre pour ce nom, ou null.
    public String rechercherParNom(String nomHash) {
        return m_lecteurs.get(nomHash);
    }
}
