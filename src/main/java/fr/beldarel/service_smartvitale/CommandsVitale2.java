package fr.beldarel.service_smartvitale;

/**
 * Vitale 2 APDUs as hex. SELECT, READ_BINARY and INTERNAL_AUTHENT are the start of a command to
 * which the caller appends the rest; the others are whole commands.
 */
enum CommandsVitale2 {
    SELECT("00A4"),
    READ_BINARY("00B0"),
    INTERNAL_AUTHENT("00880000"),
    SELECT_MF("00A40000023F00"),
    // GET DATA : type de carte (1 octet D2, E1 ou F0), numero de serie logique (8 octets BCD)
    GET_DATA_TYPE_CARTE("00CA010101"),
    GET_DATA_NUM_SERIE_LOGIQUE("00CA010208");

    private final String str;

    CommandsVitale2(String str) {
        this.str = str;
    }

    @Override
    public String toString() {
        return str;
    }
}
