/*
 * Converts between non-negative whole numbers and packed BCD bytes, two decimal digits per byte
 * with the most significant first. Decoding goes through a digit string.
 */
package fr.beldarel.service_smartvitale;

class BCD {
    /**
     * Convertit un nombre décimal positif en BCD
     */
    public static byte[] DecimalToBCD(long decimalNumber) {
        // Calcule la longeur nécessaire
        int digitCount = 0;
        long tmp = decimalNumber;
        while (tmp != 0) {
            digitCount++;
            tmp /= 10;
        }
        // An odd digit count rounds up, leaving the top nibble of the first byte zero. Zero has no
        // digits and yields an empty array.
        int iLen = digitCount % 2 == 0 ? digitCount / 2 : (digitCount + 1) / 2;
        byte tblReturn[] = new byte[iLen];
        byte b;
        // Example: 1234 packs 4 and 3 into byte 0 as 0x34, and 2 and 1 into byte 1 as 0x12. The
        // reversal below then gives {0x12, 0x34}.
        for (int i = 0; i < digitCount; i++) {
            b = (byte) (decimalNumber % 10);
            if (i % 2 == 0) tblReturn[i / 2] = b;
            else tblReturn[i / 2] |= (byte) (b << 4);
            decimalNumber /= 10;
        }
        // Inverser le tableau tblReturn
        for (int i = 0; i < iLen / 2; i++) {
            byte c = tblReturn[i];
            tblReturn[i] = tblReturn[iLen - i - 1];
            tblReturn[iLen - i - 1] = c;
        }
        return tblReturn;
    }

    public static long BCDToDecimal(byte[] value) {
        // An empty array gives an empty string, which Long.valueOf rejects with
        // NumberFormatException.
        return Long.valueOf(BCDtoString(value));
    }

    public static String BCDtoString(byte B) {
        // Each nibble is printed as a decimal number, so 0x95 becomes "95".
        byte left = (byte) ((B & 0xF0) >>> 4);
        byte right = (byte) (B & 0x0F);
        return Integer.toString(left & 0x0F) + Integer.toString(right);
    }

    public static String BCDtoString(byte B[]) {
        StringBuilder temp = new StringBuilder();
        for (byte br : B) {
            temp.append(BCDtoString(br));
        }
        return temp.toString();
    }
}
