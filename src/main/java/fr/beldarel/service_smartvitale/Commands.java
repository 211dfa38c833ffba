/*
 * Builds hex command strings: two fixed commands, plus four read commands that each read a set
 * number of bytes at an offset from a given address.
 */
package fr.beldarel.service_smartvitale;

enum Commands {
    COMMAND_ADMAX("BCC0000008"),
    COMMAND_ADDRESS("BCB0"),
    COMMAND_SERIAL_NUMBER(16, "04"),
    COMMAND_EMBEDDER_NUMBER(24, "04"),
    COMMAND_APPLICATION_NUMBER(40, "04"),
    COMMAND_ADDRESS_WORK_ZONE_1(88, "08");
    String str;
    int m_diff;
    String m_size;

    Commands(String str) {
        this.str = str;
        m_diff = 0;
        m_size = "";
    }

    /**
     * Offset-based entries have an empty str. m_diff is subtracted from the address passed in, and
     * m_size is the byte count appended in hex.
     */
    Commands(int diff, String size) {
        str = "";
        this.m_diff = diff;
        this.m_size = size;
    }

    public static String getFromAddress(int address, Commands cmd) {
        // Address 120 with COMMAND_SERIAL_NUMBER gives "BCB0" + "0068" + "04".
        return COMMAND_ADDRESS.str + SVTools.ToFourDigit(Integer.toHexString(address - cmd.m_diff)).toUpperCase() + cmd.m_size;
    }

    public static String getFromAddress(int address, int diff, String size) {
        // Works like the overload above, but the caller gives the offset and size. The size goes
        // through SVTools.ToTwoDigit before being appended.
        return COMMAND_ADDRESS.str + SVTools.ToFourDigit(Integer.toHexString(address - diff)).toUpperCase() + SVTools.ToTwoDigit(size);
    }
}
