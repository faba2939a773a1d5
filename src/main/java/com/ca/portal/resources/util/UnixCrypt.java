package com.ca.portal.resources.util;

/**
 * The traditional crypt(3) password hash of Unix and NIS password entries: the first eight
 * characters of the password are the DES key that encrypts a block of zeros 25 times, with the
 * DES expansion changed by a two-character salt. The result is the salt followed by eleven
 * characters, thirteen in all, as stored in /etc/passwd.
 */
public class UnixCrypt {

    /** the 64 characters of the hash, by value */
    private static final String ALPHABET =
        "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    // The DES tables (FIPS 46-3), with bit positions counted from 1.

    private static final int[] IP = {
        58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
        62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
        57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
        61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7
    };

    private static final int[] FP = {
        40, 8, 48, 16, 56, 24, 64, 32, 39, 7, 47, 15, 55, 23, 63, 31,
        38, 6, 46, 14, 54, 22, 62, 30, 37, 5, 45, 13, 53, 21, 61, 29,
        36, 4, 44, 12, 52, 20, 60, 28, 35, 3, 43, 11, 51, 19, 59, 27,
        34, 2, 42, 10, 50, 18, 58, 26, 33, 1, 41, 9, 49, 17, 57, 25
    };

    private static final int[] PC1 = {
        57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
        10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
        63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
        14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4
    };

    /**
     * The left rotations per round add up to 28, so C and D are back at their start after round
     * 16.
     */
    private static final int[] SHIFTS = {1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1};

    private static final int[] PC2 = {
        14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10,
        23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
        41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
        44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32
    };

    private static final int[] E = {
        32, 1, 2, 3, 4, 5, 4, 5, 6, 7, 8, 9,
        8, 9, 10, 11, 12, 13, 12, 13, 14, 15, 16, 17,
        16, 17, 18, 19, 20, 21, 20, 21, 22, 23, 24, 25,
        24, 25, 26, 27, 28, 29, 28, 29, 30, 31, 32, 1
    };

    private static final int[] P = {
        16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
        2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25
    };

    private static final int[][] S = {
        {14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7,
         0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
         4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0,
         15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13},
        {15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10,
         3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
         0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15,
         13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9},
        {10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8,
         13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
         13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7,
         1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12},
        {7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15,
         13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
         10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4,
         3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14},
        {2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9,
         14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
         4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14,
         11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3},
        {12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11,
         10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
         9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6,
         4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13},
        {4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1,
         13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
         1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2,
         6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12},
        {13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7,
         1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
         7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8,
         2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11}
    };

    public UnixCrypt() {
    }

    /**
     * Returns the crypt(3) hash of the password with the given salt. To check a password
     * against a stored hash, pass the hash's first two characters as the salt and compare the
     * result with the hash.
     *
     * @param salt two characters from [./0-9A-Za-z]
     * @param password the clear-text password; only its first eight characters count
     * @return the thirteen-character hash, starting with the salt
     */
    public static String crypt(String salt, String password) {
        // An empty salt acts as "AA", and a one-character salt repeats its character.
        char salt0 = salt.length() > 0 ? salt.charAt(0) : 'A';
        char salt1 = salt.length() > 1 ? salt.charAt(1) : salt0;

        // the key: seven bits of each of the first eight characters, the parity bits zero
        int[] key = new int[64];
        // A password shorter than eight characters leaves the rest of the key zero. Characters
        // past the eighth never reach the key.
        for (int i = 0; i < 8 && i < password.length(); i++) {
            int c = password.charAt(i);
            for (int j = 0; j < 7; j++) {
                // The low seven bits of the character go high bit first into key bits 0 to 6 of
                // its byte, and bit 7 stays zero. For example, 'a' (0x61) gives 1,1,0,0,0,0,1,0.
                key[8 * i + j] = (c >> (6 - j)) & 1;
            }
        }
        int[][] subkeys = subkeys(key);

        // each set bit of the twelve salt bits swaps two entries of the expansion
        int[] expansion = E.clone();
        // The first salt character gives the low six bits and the second the high six.
        int saltBits = saltValue(salt0) | (saltValue(salt1) << 6);
        for (int i = 0; i < 12; i++) {
            // Salt bit i swaps entries i and i+24, which are the same places in the first and
            // third quarters of the expansion. The same password thus hashes differently under
            // different salts.
            if (((saltBits >> i) & 1) != 0) {
                int t = expansion[i];
                expansion[i] = expansion[i + 24];
                expansion[i + 24] = t;
            }
        }

        // There are 66 bits, not 64, because eleven characters take 66 bits. encrypt writes only
        // bits 0 to 63, so bits 64 and 65 stay zero and the last character's two low bits are
        // always zero.
        int[] block = new int[66];
        // Each pass encrypts the previous result, starting from the all-zero block.
        for (int i = 0; i < 25; i++) {
            encrypt(block, subkeys, expansion);
        }

        StringBuffer sb = new StringBuffer(13);
        sb.append(salt0).append(salt1);
        for (int i = 0; i < 11; i++) {
            int c = 0;
            for (int j = 0; j < 6; j++) {
                // Six bits per character, the first bit the high one. Character i takes block bits
                // 6i to 6i+5.
                c = (c << 1) | block[6 * i + j];
            }
            sb.append(ALPHABET.charAt(c));
        }
        return sb.toString();
    }

    /** the six-bit value of a salt character */
    private static int saltValue(char c) {
        // This maps '.' to 0, '/' to 1, '0'-'9' to 2-11, 'A'-'Z' to 12-37 and 'a'-'z' to 38-63,
        // the character's index in ALPHABET. For example, 'a' (97) gives 97-6-7-46 = 38.
        int value = c;
        if (value > 'Z') {
            value -= 6;
        }
        if (value > '9') {
            value -= 7;
        }
        // The mask keeps any other character in 0 to 63.
        return (value - '.') & 0x3f;
    }

    /** the sixteen 48-bit round keys of the 64-bit key */
    private static int[][] subkeys(int[] key) {
        int[] cd = new int[56];
        for (int i = 0; i < 56; i++) {
            // Table positions count from 1, hence the -1. PC1 leaves out the eight parity bits,
            // turning 64 bits into 56.
            cd[i] = key[PC1[i] - 1];
        }
        int[][] subkeys = new int[16][48];
        for (int round = 0; round < 16; round++) {
            for (int n = 0; n < SHIFTS[round]; n++) {
                // C (bits 0-27) and D (bits 28-55) rotate separately.
                rotateLeft(cd, 0);
                rotateLeft(cd, 28);
            }
            for (int i = 0; i < 48; i++) {
                // PC2 picks 48 of the 56 bits for the round key.
                subkeys[round][i] = cd[PC2[i] - 1];
            }
        }
        return subkeys;
    }

    /** rotates the 28 bits starting at start one place to the left */
    private static void rotateLeft(int[] bits, int start) {
        int first = bits[start];
        for (int i = start; i < start + 27; i++) {
            bits[i] = bits[i + 1];
        }
        bits[start + 27] = first;
    }

    /** DES-encrypts the first 64 bits of block in place, with the given expansion */
    private static void encrypt(int[] block, int[][] subkeys, int[] expansion) {
        int[] lr = new int[64];
        for (int i = 0; i < 64; i++) {
            lr[i] = block[IP[i] - 1];
        }
        int[] f = new int[32];
        // f is reused each round and fully overwritten before it is read.
        for (int round = 0; round < 16; round++) {
            // f(R, K): expand R, add the round key, the S-boxes, then P
            int[] sOut = new int[32];
            for (int box = 0; box < 8; box++) {
                int[] six = new int[6];
                for (int j = 0; j < 6; j++) {
                    // R is lr[32..63], and the expansion entries are 1-based positions within R.
                    six[j] = lr[32 + expansion[6 * box + j] - 1] ^ subkeys[round][6 * box + j];
                }
                // The outer two bits choose the row and the middle four the column. S holds each
                // box row by row, 16 entries per row.
                int row = (six[0] << 1) | six[5];
                int col = (six[1] << 3) | (six[2] << 2) | (six[3] << 1) | six[4];
                int value = S[box][16 * row + col];
                for (int j = 0; j < 4; j++) {
                    // The four output bits go in high bit first.
                    sOut[4 * box + j] = (value >> (3 - j)) & 1;
                }
            }
            for (int i = 0; i < 32; i++) {
                f[i] = sOut[P[i] - 1];
            }
            // L becomes R, R becomes L xor f
            for (int i = 0; i < 32; i++) {
                int r = lr[32 + i];
                lr[32 + i] = lr[i] ^ f[i];
                lr[i] = r;
            }
        }
        // the output is R16 L16
        int[] rl = new int[64];
        // The halves are swapped back, because the last DES round has no swap.
        for (int i = 0; i < 32; i++) {
            rl[i] = lr[32 + i];
            rl[32 + i] = lr[i];
        }
        for (int i = 0; i < 64; i++) {
            block[i] = rl[FP[i] - 1];
        }
    }
}
