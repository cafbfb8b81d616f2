/*
 * Formats bytes as lowercase hex and searches or consumes byte patterns in a ByteBuffer. The two
 * buffer methods read by absolute index, so indexOf never moves the buffer's position and
 * consumePrefix moves it only after a full match. md5Hex combines the digest with toHex.
 */
package com.dorsara.libstream;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class ByteUtils {
    private static final String TAG = "Utils";
    
    static String toHex(byte[] hash, int offset, int length) {
        // An offset at or past the end gives an empty string, and a length running past the end is
        // cut short. Example: a 16-byte array with offset 10 and length 10 prints 6 bytes as 12
        // hex characters.
        if (offset >= hash.length)
            return "";
        
        if (length > hash.length - offset)
            length = hash.length - offset;
        StringBuilder hex = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            // With a byte argument, %02x prints the unsigned value in two digits, so -1 becomes
            // "ff".
            hex.append(String.format("%02x", hash[i]));
        }
        return hex.toString();
    }
    
    static String md5Hex(String message) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // The digest covers the US-ASCII encoding, so characters outside ASCII hash as the
        // charset's replacement byte.
        md.update(message.getBytes("US-ASCII"));

        byte[] hash = md.digest();
        return toHex(hash, 0, hash.length);
    }
    
    /*
     * Finds subarray pattern in the input buffer.
     * If the end of the input buffer is reached first, returns the start of the partial match.
     */
    static int indexOf(ByteBuffer input, byte[] pattern) {
        for (int bufferOffset = input.position(); bufferOffset < input.limit(); bufferOffset++) {
            boolean match = true;
            for (int patternOffset = 0; patternOffset < pattern.length; patternOffset++) {
                // Running off the limit leaves match true. Example: a buffer ending in "ab"
                // searched for "abc" returns the index of that 'a'. An empty pattern matches at
                // the current position at once.
                if (bufferOffset + patternOffset >= input.limit()) {
                    break;
                }
                if (input.get(patternOffset + bufferOffset) == pattern[patternOffset]) {
                    continue;
                }
                match = false;
                break;
            }
            if (match) {
                return bufferOffset;
            }
        }
        return -1;
    }
    
    /*
     * Compares buffer data to specified array and if matched advances buffer position by array length.
     * Returns true if matched.
     */
    static boolean consumePrefix(ByteBuffer input, byte[] pattern) {
        // Unlike indexOf, a partial match at the end of the data counts as no match.
        if (input.limit() - input.position() < pattern.length) {
            return false;
        }

        boolean match = true;
        for (int patternOffset = 0; patternOffset < pattern.length; patternOffset++) {
            if (input.get(patternOffset + input.position()) == pattern[patternOffset]) {
                continue;
            }
            match = false;
            break;
        }

        if (match) {
            input.position(input.position() + pattern.length);
            return true;
        }
        return false;
    }
}
