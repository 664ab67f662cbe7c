/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters. md5 packs the
 * characters into little-endian 32-bit words with MD5 padding and bit length, then runs each
 * 16-word block through four rounds of sixteen steps, and finally formats the four state words
 * with toHex. Each round helper supplies its boolean function to rotateAndAdd, which performs the
 * shared add, rotate and add step, and every sum goes through addUnsigned for 32-bit wraparound.
 */
package unnamed;

public final class Md5Hasher {
    /**
     * Lowercase digits, so the digest is lowercase hex.
     */
    private String hexDigits = "0123456789abcdef";

    /**
     * Writes the word's four bytes lowest first, each as high nibble then low nibble, which is
     * MD5's output byte order: 0x01234567 becomes 67452301.
     */
    private String toHex(int value) {
        String result = "";

        for (int i = 0; i <= 3; i++) {
            result = result + this.hexDigits.charAt((value >> i * 8 + 4) & 15)
                    + this.hexDigits.charAt((value >> i * 8) & 15);
        }

        return result;
    }

    /**
     * Adds the low 31 bits, then XORs in both sign bits, which equals ordinary 32-bit wrapping
     * addition; for example, 0x80000001 plus 0x80000001 gives 1 + 1 = 2, the two sign bits cancel,
     * and the result is 2.
     */
    private static int addUnsigned(int x, int y) {
        return ((x & 2147483647) + (y & 2147483647)) ^ (x & -2147483648) ^ (y & -2147483648);
    }

    /**
     * One step: a + f + x + t, rotated left by s, plus b. The shift amounts passed in are 4 to 23,
     * so 32 - s is always a valid shift.
     */
    private int rotateAndAdd(int f, int a, int b, int x, int s, int t) {
        a = addUnsigned(addUnsigned(a, f), addUnsigned(x, t));
        return addUnsigned(a << s | a >>> 32 - s, b);
    }

    /**
     * Round one takes bits of c where b is set and bits of d elsewhere.
     */
    private int roundOne(int a, int b, int c, int d, int x, int s, int t) {
        return rotateAndAdd(b & c | ~b & d, a, b, x, s, t);
    }

    /**
     * Round two takes bits of b where d is set and bits of c elsewhere.
     */
    private int roundTwo(int a, int b, int c, int d, int x, int s, int t) {
        return rotateAndAdd(b & d | c & ~d, a, b, x, s, t);
    }

    /**
     * Round three uses the bitwise parity of the three words.
     */
    private int roundThree(int a, int b, int c, int d, int x, int s, int t) {
        return rotateAndAdd(b ^ c ^ d, a, b, x, s, t);
    }

    /**
     * Round four mixes c with b OR the complement of d.
     */
    private int roundFour(int a, int b, int c, int d, int x, int s, int t) {
        return rotateAndAdd(c ^ (b | ~d), a, b, x, s, t);
    }

    public final String md5(String source) {
        // Allocates enough 16-word blocks for the text, one 0x80 byte and the 8-byte length: 55
        // characters fit in one block, while 56 need two, since (56 + 8) >> 6 is 1.
        int blockCount = ((source.length() + 8) >> 6) + 1;
        int[] blocks = new int[blockCount << 4];

        int index;
        for (index = 0; index < blockCount << 4; index++) {
            blocks[index] = 0;
        }

        for (index = 0; index < source.length(); index++) {
            // Character i goes into word i / 4 at byte i % 4, lowest byte first; the char value is
            // shifted unmasked, so only values below 256 stay within their byte.
            blocks[index >> 2] |= source.charAt(index) << (index % 4 << 3);
        }

        // Padding bit and message length in bits
        blocks[index >> 2] |= 128 << (index % 4 << 3);
        // Only the low word of the bit count is written; for "abc", 0x80 lands in byte 3 of word 0
        // and 24 goes into word 14 of the last block.
        blocks[(blockCount << 4) - 2] = source.length() << 3;

        // The standard MD5 starting state.
        int a = 1732584193;
        int b = -271733879;
        int c = -1732584194;
        int d = 271733878;

        for (int offset = 0; offset < blocks.length; offset += 16) {
            // The state before the block is saved so the block's result can be added onto it after
            // the four rounds.
            int savedA = a;
            int savedB = b;
            int savedC = c;
            int savedD = d;

            // Steps use the standard MD5 shift amounts and constants; each round reads the block's
            // sixteen words in its own order, and the destination cycles through a, d, c, b.
            a = roundOne(a, b, c, d, blocks[offset], 7, -680876936);
            d = roundOne(d, a, b, c, blocks[offset + 1], 12, -389564586);
            c = roundOne(c, d, a, b, blocks[offset + 2], 17, 606105819);
            b = roundOne(b, c, d, a, blocks[offset + 3], 22, -1044525330);
            a = roundOne(a, b, c, d, blocks[offset + 4], 7, -176418897);
            d = roundOne(d, a, b, c, blocks[offset + 5], 12, 1200080426);
            c = roundOne(c, d, a, b, blocks[offset + 6], 17, -1473231341);
            b = roundOne(b, c, d, a, blocks[offset + 7], 22, -45705983);
            a = roundOne(a, b, c, d, blocks[offset + 8], 7, 1770035416);
            d = roundOne(d, a, b, c, blocks[offset + 9], 12, -1958414417);
            c = roundOne(c, d, a, b, blocks[offset + 10], 17, -42063);
            b = roundOne(b, c, d, a, blocks[offset + 11], 22, -1990404162);
            a = roundOne(a, b, c, d, blocks[offset + 12], 7, 1804603682);
            d = roundOne(d, a, b, c, blocks[offset + 13], 12, -40341101);
            c = roundOne(c, d, a, b, blocks[offset + 14], 17, -1502002290);
            b = roundOne(b, c, d, a, blocks[offset + 15], 22, 1236535329);

            a = roundTwo(a, b, c, d, blocks[offset + 1], 5, -165796510);
            d = roundTwo(d, a, b, c, blocks[offset + 6], 9, -1069501632);
            c = roundTwo(c, d, a, b, blocks[offset + 11], 14, 643717713);
            b = roundTwo(b, c, d, a, blocks[offset], 20, -373897302);
            a = roundTwo(a, b, c, d, blocks[offset + 5], 5, -701558691);
            d = roundTwo(d, a, b, c, blocks[offset + 10], 9, 38016083);
            c = roundTwo(c, d, a, b, blocks[offset + 15], 14, -660478335);
            b = roundTwo(b, c, d, a, blocks[offset + 4], 20, -405537848);
            a = roundTwo(a, b, c, d, blocks[offset + 9], 5, 568446438);
            d = roundTwo(d, a, b, c, blocks[offset + 14], 9, -1019803690);
            c = roundTwo(c, d, a, b, blocks[offset + 3], 14, -187363961);
            b = roundTwo(b, c, d, a, blocks[offset + 8], 20, 1163531501);
            a = roundTwo(a, b, c, d, blocks[offset + 13], 5, -1444681467);
            d = roundTwo(d, a, b, c, blocks[offset + 2], 9, -51403784);
            c = roundTwo(c, d, a, b, blocks[offset + 7], 14, 1735328473);
            b = roundTwo(b, c, d, a, blocks[offset + 12], 20, -1926607734);

            a = roundThree(a, b, c, d, blocks[offset + 5], 4, -378558);
            d = roundThree(d, a, b, c, blocks[offset + 8], 11, -2022574463);
            c = roundThree(c, d, a, b, blocks[offset + 11], 16, 1839030562);
            b = roundThree(b, c, d, a, blocks[offset + 14], 23, -35309556);
            a = roundThree(a, b, c, d, blocks[offset + 1], 4, -1530992060);
            d = roundThree(d, a, b, c, blocks[offset + 4], 11, 1272893353);
            c = roundThree(c, d, a, b, blocks[offset + 7], 16, -155497632);
            b = roundThree(b, c, d, a, blocks[offset + 10], 23, -1094730640);
            a = roundThree(a, b, c, d, blocks[offset + 13], 4, 681279174);
            d = roundThree(d, a, b, c, blocks[offset], 11, -358537222);
            c = roundThree(c, d, a, b, blocks[offset + 3], 16, -722521979);
            b = roundThree(b, c, d, a, blocks[offset + 6], 23, 76029189);
            a = roundThree(a, b, c, d, blocks[offset + 9], 4, -640364487);
            d = roundThree(d, a, b, c, blocks[offset + 12], 11, -421815835);
            c = roundThree(c, d, a, b, blocks[offset + 15], 16, 530742520);
            b = roundThree(b, c, d, a, blocks[offset + 2], 23, -995338651);

            a = roundFour(a, b, c, d, blocks[offset], 6, -198630844);
            d = roundFour(d, a, b, c, blocks[offset + 7], 10, 1126891415);
            c = roundFour(c, d, a, b, blocks[offset + 14], 15, -1416354905);
            b = roundFour(b, c, d, a, blocks[offset + 5], 21, -57434055);
            a = roundFour(a, b, c, d, blocks[offset + 12], 6, 1700485571);
            d = roundFour(d, a, b, c, blocks[offset + 3], 10, -1894986606);
            c = roundFour(c, d, a, b, blocks[offset + 10], 15, -1051523);
            b = roundFour(b, c, d, a, blocks[offset + 1], 21, -2054922799);
            a = roundFour(a, b, c, d, blocks[offset + 8], 6, 1873313359);
            d = roundFour(d, a, b, c, blocks[offset + 15], 10, -30611744);
            c = roundFour(c, d, a, b, blocks[offset + 6], 15, -1560198380);
            b = roundFour(b, c, d, a, blocks[offset + 13], 21, 1309151649);
            a = roundFour(a, b, c, d, blocks[offset + 4], 6, -145523070);
            d = roundFour(d, a, b, c, blocks[offset + 11], 10, -1120210379);
            c = roundFour(c, d, a, b, blocks[offset + 2], 15, 718787259);
            b = roundFour(b, c, d, a, blocks[offset + 9], 21, -343485551);

            a = addUnsigned(a, savedA);
            b = addUnsigned(b, savedB);
            c = addUnsigned(c, savedC);
            d = addUnsigned(d, savedD);
        }

        // Concatenating a, b, c and d, each in little-endian byte order, yields the 32-character
        // digest.
        return toHex(a) + toHex(b) + toHex(c) + toHex(d);
    }
}
