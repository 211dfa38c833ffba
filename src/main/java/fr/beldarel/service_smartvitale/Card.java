/*
 * Holds what is read about one card (its generation, type, and the numbers and addresses read from
 * it), which other code fills in step by step. SetApplicationNumber classifies the card from its
 * application number and EC1, and SetCardType sets the type from a name. GetCardTypeString turns
 * the type into a display label.
 */
package fr.beldarel.service_smartvitale;

class Card {
    enum VitalType {
        VITALE_1,
        VITALE_2
    }

    enum CardType {
        REAL,
        TEST,
        DEMO
    }

    public VitalType m_vitalType = VitalType.VITALE_1;
    private int m_applicationNumber = 0;
    private int m_EC1 = 0;
    /**
     * TEST until one of the setters changes it.
     */
    private CardType m_cardType = CardType.TEST;
    public int serialNumber = 0;
    public int embedderNumber = 0;
    public int ADLAddress = 0;
    public int ADTAddress = 0;
    public String serialNumberCV2;
    public boolean extractFinished = false;


    public Card() {
    }

    public void SetApplicationNumber(int applicationNumber, int EC1) throws DataException {
        m_applicationNumber = applicationNumber;
        m_EC1 = EC1;

        // Example: 16260 is REAL whatever EC1 is. 16280 with EC1 3 is DEMO, and with any other EC1
        // is TEST. 16313 is TEST, and 16300 throws. Both numbers are stored before the check, so
        // they stay set even when it throws.
        if (applicationNumber >= 16256 && applicationNumber <= 16271) {
            m_cardType = CardType.REAL;
        } else if (applicationNumber >= 16272 && applicationNumber <= 16287) {
            if (EC1 == 3)
                m_cardType = CardType.DEMO;
            else
                m_cardType = CardType.TEST;
        } else if (applicationNumber == 16313) {
            m_cardType = CardType.TEST;
        } else {
            throw new DataException("Carte Invalide");
        }
    }

    public void SetCardType(String cardType) {
        // Names other than the three exact uppercase values leave the type unchanged. A null name
        // throws NullPointerException.
        switch (cardType) {
            case "TEST":
                m_cardType = CardType.TEST;
                break;
            case "DEMO":
                m_cardType = CardType.DEMO;
                break;
            case "REAL":
                m_cardType = CardType.REAL;
                break;
        }
    }

    public String GetCardTypeString() {
        switch (m_cardType) {
            case TEST:
                return "Vitale de test";
            case DEMO:
                return "Vitale de démonstration";
            case REAL:
                // REAL gets an empty label. The final "Error" return is not reached with the three
                // enum values.
                return "";
        }
        return "Error";
    }

    public int GetApplicationNumber() {
        return m_applicationNumber;
    }

    public int GetEC1() {
        return m_EC1;
    }
}
