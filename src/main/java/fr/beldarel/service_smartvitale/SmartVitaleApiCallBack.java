package fr.beldarel.service_smartvitale;

/**
 * What BeldarelReader reports to the application: each step of a reading, and its end with the
 * CardData XML.
 */
public interface SmartVitaleApiCallBack {
    void OnExtractionFinished(String fileContent);

    void OnStep(String Etape);
}
