/*
 * Part of the stand-in for the card reader's SDK: a Vitale card simulated from a card image, a text
 * file of one entry a line, '#' starting a comment, hex without spaces:
 *   ATR <hex>               the answer to reset
 *   ADMAX <hex4>            Vitale 1: bytes 2 and 3 of the answer to BC C0 00 00 08
 *   MEM <address> <hex>     Vitale 1: memory from that address; addresses count half-bytes, so
 *                           byte i sits at address + 2i; memory never written reads 00
 *   FILE <DF> <FID> <hex>   Vitale 2: an elementary file of DF 3F00 (the master file) or of the
 *                           DF whose AID selects it by name
 *   DATA <P1P2> <hex>       Vitale 2: the answer to GET DATA
 * Answers end with the ISO status word. INTERNAL AUTHENTICATE needs the card's private key, which
 * no image holds: it is refused.
 */
package com.ftsafe.readerScheme;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

class SimulatedCard {
    byte[] atr;
    private int admax;
    private final Map<Integer, Byte> memory = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, byte[]> getData = new HashMap<>();
    private String df = "3F00";
    private byte[] ef;

    SimulatedCard(String path) throws IOException {
        for (String line : Files.readAllLines(Paths.get(path))) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            switch (f[0]) {
                case "ATR":
                    atr = hex(f[1]);
                    break;
                case "ADMAX":
                    admax = Integer.parseInt(f[1], 16);
                    break;
                case "MEM":
                    byte[] bytes = hex(f[2]);
                    for (int i = 0; i < bytes.length; i++) {
                        memory.put(Integer.parseInt(f[1], 16) + 2 * i, bytes[i]);
                    }
                    break;
                case "FILE":
                    files.put(f[1] + "/" + f[2], hex(f[3]));
                    break;
                case "DATA":
                    getData.put(f[1], hex(f[2]));
                    break;
            }
        }
    }

    byte[] transmit(byte[] apdu) {
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        int p1p2 = (apdu[2] & 0xFF) << 8 | (apdu[3] & 0xFF);
        int le = (apdu.length == 5 && apdu[4] == 0) ? 256 : apdu.length == 5 ? apdu[4] & 0xFF : 0;
        String data = apdu.length > 5 ? hex(apdu, 5, apdu[4] & 0xFF) : "";
        if (cla == 0xBC && ins == 0xC0) {
            byte[] answer = new byte[le];
            answer[2] = (byte) (admax >> 8);
            answer[3] = (byte) admax;
            return answer(answer, 0x9000);
        }
        if (cla == 0xBC && ins == 0xB0) {
            byte[] answer = new byte[le];
            for (int i = 0; i < le; i++) {
                answer[i] = memory.getOrDefault(p1p2 + 2 * i, (byte) 0);
            }
            return answer(answer, 0x9000);
        }
        if (cla != 0x00) {
            return answer(new byte[0], 0x6E00);
        }
        switch (ins) {
            case 0xA4:
                return select(apdu[2], data);
            case 0xB0:
                if (ef == null) {
                    return answer(new byte[0], 0x6986);
                }
                if (p1p2 > ef.length) {
                    return answer(new byte[0], 0x6B00);
                }
                int length = Math.min(le, ef.length - p1p2);
                byte[] answer = new byte[length];
                System.arraycopy(ef, p1p2, answer, 0, length);
                return answer(answer, length < le ? 0x6282 : 0x9000);
            case 0xCA:
                byte[] value = getData.get(hex(apdu, 2, 2));
                return value == null ? answer(new byte[0], 0x6A88) : answer(value, 0x9000);
            case 0x88:
                return answer(new byte[0], 0x6982);
            default:
                return answer(new byte[0], 0x6D00);
        }
    }

    private byte[] select(int p1, String data) {
        switch (p1) {
            case 0x00:
                df = "3F00";
                ef = null;
                return answer(new byte[0], 0x9000);
            case 0x04:
                for (String file : files.keySet()) {
                    if (file.startsWith(data + "/")) {
                        df = data;
                        ef = null;
                        return answer(new byte[0], 0x9000);
                    }
                }
                return answer(new byte[0], 0x6A82);
            case 0x02:
                byte[] file = files.get(df + "/" + data);
                if (file == null) {
                    return answer(new byte[0], 0x6A82);
                }
                ef = file;
                return answer(new byte[0], 0x9000);
            default:
                return answer(new byte[0], 0x6A86);
        }
    }

    private static byte[] answer(byte[] data, int statusWord) {
        byte[] answer = new byte[data.length + 2];
        System.arraycopy(data, 0, answer, 0, data.length);
        answer[data.length] = (byte) (statusWord >> 8);
        answer[data.length + 1] = (byte) statusWord;
        return answer;
    }

    private static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String hex(byte[] bytes, int from, int count) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < from + count && i < bytes.length; i++) {
            s.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return s.toString();
    }
}
