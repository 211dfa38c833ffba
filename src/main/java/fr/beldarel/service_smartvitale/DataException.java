package fr.beldarel.service_smartvitale;

/**
 * A card answer or a card content that the extraction refuses. The message is the error that
 * ExtractDatas posts.
 */
class DataException extends Exception {
    public DataException(String message) {
        super(message);
    }
}
