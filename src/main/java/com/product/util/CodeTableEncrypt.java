/*
 * Reversibly scrambles a string: its Base64 form without = padding has each character swapped for
 * a fixed two-character code. The result is padded to at least 62 characters with codes from a
 * second Base64 pass, and the Base64 length is appended as two or more decimal digits.
 * decodeByRule reads that trailing count, maps only that many codes back through getDecodedChar
 * and Base64-decodes them. Both directions convert between text and bytes with the platform
 * default charset, and main prints a round trip.
 */
package com.product.util;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class CodeTableEncrypt {
    /**
     * Minimum length of the coded part before the length suffix; shorter results are padded up to
     * it.
     */
    private static final int FIXED_LENGTH = 62;
    private static final String CHAR_POOL = "abcdefghijklmnopqrstuvwxyz";
    private static final String NUM_POOL = "0123456789";
    /**
     * Tables from each Base64 alphabet character to its two-character code; their 64 keys cover
     * A-Z, a-z, 0-9, + and /, so every character of unpadded Base64 has a code.
     */
    private static final Map<Character, String> UPPERCASE_MAP = new HashMap<>();
    private static final Map<Character, String> LOWERCASE_MAP = new HashMap<>();
    private static final Map<Character, String> NUMBER_MAP = new HashMap<>();
    private static final Map<Character, String> SPECIAL_CHAR_MAP = new HashMap<>();

    static {
        UPPERCASE_MAP.put('A', "a1");
        UPPERCASE_MAP.put('B', "12");
        UPPERCASE_MAP.put('C', "c3");
        UPPERCASE_MAP.put('D', "24");
        UPPERCASE_MAP.put('E', "e5");
        UPPERCASE_MAP.put('F', "36");
        UPPERCASE_MAP.put('G', "g7");
        UPPERCASE_MAP.put('H', "48");
        UPPERCASE_MAP.put('I', "i9");
        UPPERCASE_MAP.put('J', "51");
        UPPERCASE_MAP.put('K', "k2");
        UPPERCASE_MAP.put('L', "73");
        UPPERCASE_MAP.put('M', "m4");
        UPPERCASE_MAP.put('N', "85");
        UPPERCASE_MAP.put('O', "o6");
        UPPERCASE_MAP.put('P', "97");
        UPPERCASE_MAP.put('Q', "q8");
        UPPERCASE_MAP.put('R', "89");
        UPPERCASE_MAP.put('S', "s1");
        UPPERCASE_MAP.put('T', "72");
        UPPERCASE_MAP.put('U', "u3");
        UPPERCASE_MAP.put('V', "64");
        UPPERCASE_MAP.put('W', "w5");
        UPPERCASE_MAP.put('X', "56");
        UPPERCASE_MAP.put('Y', "y7");
        UPPERCASE_MAP.put('Z', "28");

        LOWERCASE_MAP.put('a', "1z");
        LOWERCASE_MAP.put('b', "2y");
        LOWERCASE_MAP.put('c', "3x");
        LOWERCASE_MAP.put('d', "4w");
        LOWERCASE_MAP.put('e', "5v");
        LOWERCASE_MAP.put('f', "6u");
        LOWERCASE_MAP.put('g', "7t");
        LOWERCASE_MAP.put('h', "8s");
        LOWERCASE_MAP.put('i', "9r");
        LOWERCASE_MAP.put('j', "1q");
        LOWERCASE_MAP.put('k', "2p");
        LOWERCASE_MAP.put('l', "3o");
        LOWERCASE_MAP.put('m', "4n");
        LOWERCASE_MAP.put('n', "5m");
        LOWERCASE_MAP.put('o', "6l");
        LOWERCASE_MAP.put('p', "7k");
        LOWERCASE_MAP.put('q', "8j");
        LOWERCASE_MAP.put('r', "9i");
        LOWERCASE_MAP.put('s', "1h");
        LOWERCASE_MAP.put('t', "2g");
        LOWERCASE_MAP.put('u', "3f");
        LOWERCASE_MAP.put('v', "4e");
        LOWERCASE_MAP.put('w', "5d");
        LOWERCASE_MAP.put('x', "6c");
        LOWERCASE_MAP.put('y', "7b");
        LOWERCASE_MAP.put('z', "8a");

        NUMBER_MAP.put('0', "z1");
        NUMBER_MAP.put('1', "y2");
        NUMBER_MAP.put('2', "x3");
        NUMBER_MAP.put('3', "w4");
        NUMBER_MAP.put('4', "v5");
        NUMBER_MAP.put('5', "u6");
        NUMBER_MAP.put('6', "t7");
        NUMBER_MAP.put('7', "s8");
        NUMBER_MAP.put('8', "r9");
        NUMBER_MAP.put('9', "q0");

        SPECIAL_CHAR_MAP.put('+', "98"); // 显式映射 '+' 到 "98"
        SPECIAL_CHAR_MAP.put('/', "99"); // 显式映射 '/' 到 "99"
    }

    /**
     * 根据指定规则编码 Base64 编码后的字符串
     * @param input 待编码的原始数据
     * @return 根据规则编码的字符串
     */
    public static String encodeByRule(String input) {
        // Removing = leaves only alphabet characters, and the decoder's Base64.getDecoder accepts
        // unpadded input, so nothing is lost.
        String base64Encoded = Base64.getEncoder().encodeToString(input.getBytes()).replace("=", "");

        // The suffix records this Base64 length, not the input length: "111" gives MTEx, so 4.
        int inputLength  = base64Encoded .length();
        StringBuilder mixedString = new StringBuilder();
        // Each Base64 character becomes two output characters, so this part is exactly twice
        // inputLength long.
        for (int i = 0; i < base64Encoded.length(); i++) {
            char c = base64Encoded.charAt(i);
            if (Character.isUpperCase(c)) {
                mixedString.append(UPPERCASE_MAP.get(c));
            } else if (Character.isLowerCase(c)) {
                mixedString.append(LOWERCASE_MAP.get(c));
            } else if (Character.isDigit(c)) {
                mixedString.append(NUMBER_MAP.get(c));
            } else if (SPECIAL_CHAR_MAP.containsKey(c)) {
                mixedString.append(SPECIAL_CHAR_MAP.get(c));
            }
        }

        // When the Base64 is 31 characters or longer, the coded part already reaches 62, the loop
        // body never runs and the output is 2L characters plus the suffix.
        int twiceEncodedLength = mixedString.length();
        // 循环填充直到长度达到 FIXED_LENGTH; an empty input has nothing to fill with
        while (twiceEncodedLength < FIXED_LENGTH && !base64Encoded.isEmpty()) {

            // 对 Base64 编码结果再次进行 Base64 编码，作为填充内容
            String fillerBase64Encoded = Base64.getEncoder().encodeToString(base64Encoded.getBytes()).replace("=", "");
            // Every pass maps the same second encoding and stops once 62 is reached; the length
            // grows in steps of two from an even start, so it lands exactly on 62. For MTEx the 8
            // coded characters are filled up to 62, and this filler is never decoded.
            for (int i = 0; i < fillerBase64Encoded.length() && twiceEncodedLength < FIXED_LENGTH; i++) {
                char c = fillerBase64Encoded.charAt(i);
                if (Character.isUpperCase(c)) {
                    mixedString.append(UPPERCASE_MAP.get(c));
                } else if (Character.isLowerCase(c)) {
                    mixedString.append(LOWERCASE_MAP.get(c));
                } else if (Character.isDigit(c)) {
                    mixedString.append(NUMBER_MAP.get(c));
                } else if (SPECIAL_CHAR_MAP.containsKey(c)) {
                    mixedString.append(SPECIAL_CHAR_MAP.get(c));
                }
                twiceEncodedLength = mixedString.length();
            }
        }

        // %02d pads to two digits but widens for 100 or more: 4 gives 04 and 120 gives 120, so
        // "111" encodes to 62 + 2 = 64 characters.
        String lengthStr = String.format("%02d", inputLength);
        mixedString.append(lengthStr);

        return mixedString.toString();
    }


    /**
     * 根据指定规则解码字符串为原始字符串
     * @param mixedString 编码后的字符串
     * @return 解码后的原始字符串
     */
    public static String decodeByRule(String mixedString) {
        // 提取末尾记录的 Base64 长度: two digits or more (%02d), as many as make the rest the
        // length that the encoder wrote, two characters a Base64 character and at least FIXED_LENGTH
        int digits = 2;
        // Widens the suffix until it fits the total length, whose coded part must be max(2L, 62)
        // characters: for the 64-character "111" result, 04 gives max(8, 62) + 2 = 64, so two
        // digits are accepted.
        while (digits < mixedString.length() && Math.max(Integer.parseInt(mixedString.substring(mixedString.length() - digits)) * 2, FIXED_LENGTH) + digits != mixedString.length()) {
            digits++;
        }
        String lengthStr = mixedString.substring(mixedString.length() - digits);
        int originalLength = Integer.parseInt(lengthStr);
        // Only the first 2L characters are real codes; everything after them up to the suffix is
        // filler.
        int encodedPartLength = originalLength * 2; // 因为每两个字符对应一个原始长度中的字符

        StringBuilder base64Encoded = new StringBuilder();

        // 按照原始长度解码
        for (int i = 0; i < encodedPartLength; i += 2) {
            String segment = mixedString.substring(i, i + 2);
            char decodedChar = getDecodedChar(segment);
            base64Encoded.append(decodedChar);
        }

        // The rebuilt string lacks = padding, which Java's basic decoder accepts.
        byte[] decodedBytes = Base64.getDecoder().decode(base64Encoded.toString());
        return new String(decodedBytes);
    }

    /**
     * 根据加密映射获取原始字符
     * @param segment 加密后的两个字符组成的子串
     * @return 原始字符
     */
    private static char getDecodedChar(String segment) {
        // Tries the tables in a fixed order, scans the first one that contains the segment and
        // returns its key; a segment found in no table throws IllegalArgumentException.
        if (UPPERCASE_MAP.containsValue(segment)) {
            for (Map.Entry<Character, String> entry : UPPERCASE_MAP.entrySet()) {
                if (entry.getValue().equals(segment)) {
                    return entry.getKey();
                }
            }
        } else if (LOWERCASE_MAP.containsValue(segment)) {
            for (Map.Entry<Character, String> entry : LOWERCASE_MAP.entrySet()) {
                if (entry.getValue().equals(segment)) {
                    return entry.getKey();
                }
            }
        } else if (NUMBER_MAP.containsValue(segment)) {
            for (Map.Entry<Character, String> entry : NUMBER_MAP.entrySet()) {
                if (entry.getValue().equals(segment)) {
                    return entry.getKey();
                }
            }
        } else if (SPECIAL_CHAR_MAP.containsValue(segment)) {
            for (Map.Entry<Character, String> entry : SPECIAL_CHAR_MAP.entrySet()) {
                if (entry.getValue().equals(segment)) {
                    return entry.getKey();
                }
            }
        }
        throw new IllegalArgumentException("Invalid encoded segment: " + segment);
    }

    /**
     * Prints the Base64 of a sample and a round trip of "111", whose encoding is 64 characters
     * long.
     */
    public static void main(String[] args) {
        String input = "123456";
        String encodedStr = Base64.getEncoder().encodeToString(input.getBytes());
        System.out.println("Original: " + input + ", Original length: " + input.length());
        System.out.println("Base64 Encoded: " + encodedStr+", Base64 length: "+encodedStr.length());

        String encoded = encodeByRule("111");

        String decoded = decodeByRule(encoded);

        System.out.println("Encoded: " + encoded+", Encoded length: "+encoded.length());
        System.out.println("Decoded: " + decoded);
    }
}
