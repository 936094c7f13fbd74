/*
 * Computes the MD5 digest of a byte array given once to the constructor. absorb runs the message
 * through update, which keeps a partial 64-byte block in MD5State.buffer and hands each complete
 * block to processBlock, where bytesToWords unpacks it and four rounds of sixteen steps fold it
 * into the four state words. digest pads a copy of that state, appends the bit length, caches the
 * result in finalState and writes the words little-endian into 16 bytes. toHex turns those bytes
 * into lowercase hex text.
 */
package unnamed;

/**
 * Implementation of the MD5 hashing algorithm. Usage:
 * <pre>
 * byte[] message = {(byte)'a', (byte)'b', (byte)'c'};
 * MD5 hashing = new MD5(message);
 * System.out.println(MD5.toHex(hashing.digest()));
 * 
 * Output:
 * 900150983cd24fb0d6963f7d28e17f72
 * </pre>
 */
public final class MD5 {
	
    /**
     * The hex digit characters.
     */
    private static final char HEX_DIGITS[] = {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * The current state of this digest.
     */
    private MD5State		state = new MD5State();
    /**
     * Holds the padded, finished copy of state once digest has run; null means not yet computed,
     * and update sets it back to null.
     */
    private MD5State		finalState = null;
        
    /**
     * Turns array of bytes into string representing each byte as
     * unsigned hex number.
     * 
     * @param digest
     *      Array of bytes to convert to hex-string
     * @return
     *      Generated hex string
     */
    public static final String toHex(byte digest[])
    {
        // The output is twice as long as the input, and an empty array gives an empty string.
        char buf[] = new char[digest.length * 2];
        int i = 0;

        for (int j = 0; j < digest.length; j++) {
            // High nibble first: for the byte -91 (0xA5) the int is 0xFFFFFFA5, so >>> 4 and &
            // 0x0F give 10, which is 'a', and & 0x0F alone gives 5, producing "a5".
            buf[i++] = HEX_DIGITS[(digest[j] >>> 4) & 0x0F];
            buf[i++] = HEX_DIGITS[digest[j] & 0x0F];
        }
        return new String(buf);
    }

    /**
     * Source of the bytes digest appends before the length; padlen is at most 64, so reads never
     * pass the end of this array.
     */
    private static final byte PADDING[] = {
        (byte)0x80, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    };

    private static void bytesToWords(byte[] source, int sourceOffset,
    								 int[] words) {
        // Reads 64 bytes from sourceOffset as sixteen little-endian words, so bytes 01 02 03 04
        // give 0x04030201. The lower three bytes are masked with 0xFF to stop sign extension; the
        // top byte needs no mask because shifting by 24 pushes its extended bits out. The caller
        // must supply 64 bytes after sourceOffset.
        words[0] = (
        		((int)source[sourceOffset] & 0xFF) |
        		(((int)source[sourceOffset + 1] & 0xFF) << 8) |
        		(((int)source[sourceOffset + 2] & 0xFF) << 16) |
        		((int)(source[sourceOffset + 3]) << 24));
        words[1] = (
        		((int)source[sourceOffset + 4] & 0xFF) |
        		(((int)source[sourceOffset + 5] & 0xFF) << 8) |
        		(((int)source[sourceOffset + 6] & 0xFF) << 16) |
        		((int)(source[sourceOffset + 7]) << 24));
        words[2] = (
        		((int)source[sourceOffset + 8] & 0xFF) |
        		(((int)source[sourceOffset + 9] & 0xFF) << 8) |
        		(((int)source[sourceOffset + 10] & 0xFF) << 16) |
        		((int)(source[sourceOffset + 11]) << 24));
        words[3] = (
        		((int)source[sourceOffset + 12] & 0xFF) |
        		(((int)source[sourceOffset + 13] & 0xFF) << 8) |
        		(((int)source[sourceOffset + 14] & 0xFF) << 16) |
        		((int)(source[sourceOffset + 15]) << 24));
        words[4] = (
        		((int)source[sourceOffset + 16] & 0xFF) |
        		(((int)source[sourceOffset + 17] & 0xFF) << 8) |
        		(((int)source[sourceOffset + 18] & 0xFF) << 16) |
        		((int)(source[sourceOffset + 19]) << 24));
        words[5] = (
        		((int)source[sourceOffset + 20] & 0xFF) |
        		(((int)source[sourceOffset + 21] & 0xFF) << 8) |
        		(((int)source[sourceOffset + 22] & 0xFF) << 16) |
        		((int)(source[sourceOffset + 23]) << 24));
        words[6] = (
        		((int)source[sourceOffset + 24] & 0xFF) |
        		(((int)source[sourceOffset + 25] & 0xFF) << 8) |
        		(((int)source[sourceOffset + 26] & 0xFF) << 16) |
        		((int)(source[sourceOffset + 27]) << 24));
        words[7] = (
        		((int)source[sourceOffset + 28] & 0xFF) |
        		(((int)source[sourceOffset + 29] & 0xFF) << 8) |
        		(((int)source[sourceOffset + 30] & 0xFF) << 16) |
        		((int)(source[sourceOffset + 31]) << 24));
        words[8] = (
        		((int)source[sourceOffset + 32] & 0xFF) |
        		(((int)source[sourceOffset + 33] & 0xFF) << 8) |
        		(((int)source[sourceOffset + 34] & 0xFF) << 16) |
        		((int)(source[sourceOffset + 35]) << 24));
        words[9] = (
        		((int)source[sourceOffset + 36] & 0xFF) |
        		(((int)source[sourceOffset + 37] & 0xFF) << 8) |
        		(((int)source[sourceOffset + 38] & 0xFF) << 16) |
        		((int)(source[sourceOffset + 39]) << 24));
        words[10] = (
        		((int)source[sourceOffset + 40] & 0xFF) |
        		(((int)source[sourceOffset + 41] & 0xFF) << 8) |
        		(((int)source[sourceOffset + 42] & 0xFF) << 16) |
        		((int)(source[sourceOffset + 43]) << 24));
        words[11] = (
        		((int)source[sourceOffset + 44] & 0xFF) |
        		(((int)source[sourceOffset + 45] & 0xFF) << 8) |
        		(((int)source[sourceOffset + 46] & 0xFF) << 16) |
        		((int)(source[sourceOffset + 47]) << 24));
        words[12] = (
        		((int)source[sourceOffset + 48] & 0xFF) |
        		(((int)source[sourceOffset + 49] & 0xFF) << 8) |
        		(((int)source[sourceOffset + 50] & 0xFF) << 16) |
        		((int)(source[sourceOffset + 51]) << 24));
        words[13] = (
        		((int)source[sourceOffset + 52] & 0xFF) |
        		(((int)source[sourceOffset + 53] & 0xFF) << 8) |
        		(((int)source[sourceOffset + 54] & 0xFF) << 16) |
        		((int)(source[sourceOffset + 55]) << 24));
        words[14] = (
        		((int)source[sourceOffset + 56] & 0xFF) |
        		(((int)source[sourceOffset + 57] & 0xFF) << 8) |
        		(((int)source[sourceOffset + 58] & 0xFF) << 16) |
        		((int)(source[sourceOffset + 59]) << 24));
        words[15] = (
        		((int)source[sourceOffset + 60] & 0xFF) |
        		(((int)source[sourceOffset + 61] & 0xFF) << 8) |
        		(((int)source[sourceOffset + 62] & 0xFF) << 16) |
        		((int)(source[sourceOffset + 63]) << 24));
    }

    /**
     * Compresses one 64-byte block at offset into digestState.state. x is only scratch space for the
     * words and is overwritten on every call.
     */
    private final void processBlock(MD5State digestState, byte[] block,
								    int offset, int[] x)
	{
	    // Working copies of the four chaining words; the stored state is only touched by the
	    // additions at the end of the block.
	    int a = digestState.state[0];
	    int b = digestState.state[1];
	    int c = digestState.state[2];
	    int d = digestState.state[3];
	
	    // x is refilled for every block, so update can share one array across all blocks of a
	    // call.
	    bytesToWords(block, offset, x);
	
	    /* Round 1 */
	    a += ((b&c | ~b&d) + x[ 0] + 0xd76aa478); a = (a << 7 | a >>> 25); a += b;
	    // Each step adds a bitwise mix of the other three words, one message word and a constant,
	    // rotates left, then adds the neighbouring word; Java int addition wraps modulo 2^32,
	    // which this arithmetic relies on. Rotations use >>> so the vacated low bits are zero,
	    // where >> would fill them with the sign bit. Round 1 takes the words in order 0 to 15.
	    d += ((a&b | ~a&c) + x[ 1] + 0xe8c7b756); d = (d << 12 | d >>> 20); d += a;
	    c += ((d&a | ~d&b) + x[ 2] + 0x242070db); c = (c << 17 | c >>> 15); c += d;
	    b += ((c&d | ~c&a) + x[ 3] + 0xc1bdceee); b = (b << 22 | b >>> 10); b += c;
	    a += ((b&c | ~b&d) + x[ 4] + 0xf57c0faf); a = (a << 7 | a >>> 25); a += b;
	    d += ((a&b | ~a&c) + x[ 5] + 0x4787c62a); d = (d << 12 | d >>> 20); d += a;
	    c += ((d&a | ~d&b) + x[ 6] + 0xa8304613); c = (c << 17 | c >>> 15); c += d;
	    b += ((c&d | ~c&a) + x[ 7] + 0xfd469501); b = (b << 22 | b >>> 10); b += c;
	    a += ((b&c | ~b&d) + x[ 8] + 0x698098d8); a = (a << 7 | a >>> 25); a += b;
	    d += ((a&b | ~a&c) + x[ 9] + 0x8b44f7af); d = (d << 12 | d >>> 20); d += a;
	    c += ((d&a | ~d&b) + x[10] + 0xffff5bb1); c = (c << 17 | c >>> 15); c += d;
	    b += ((c&d | ~c&a) + x[11] + 0x895cd7be); b = (b << 22 | b >>> 10); b += c;
	    a += ((b&c | ~b&d) + x[12] + 0x6b901122); a = (a << 7 | a >>> 25); a += b;
	    d += ((a&b | ~a&c) + x[13] + 0xfd987193); d = (d << 12 | d >>> 20); d += a;
	    c += ((d&a | ~d&b) + x[14] + 0xa679438e); c = (c << 17 | c >>> 15); c += d;
	    b += ((c&d | ~c&a) + x[15] + 0x49b40821); b = (b << 22 | b >>> 10); b += c;
	
	    /* Round 2 */
	    a += ((b&d | c&~d) + x[ 1] + 0xf61e2562); a = (a << 5 | a >>> 27); a += b;
	    // Round 2 starts at word 1 and steps by 5 modulo 16 (1, 6, 11, 0, 5, ...), with rotations
	    // 5, 9, 14 and 20.
	    d += ((a&c | b&~c) + x[ 6] + 0xc040b340); d = (d << 9 | d >>> 23); d += a;
	    c += ((d&b | a&~b) + x[11] + 0x265e5a51); c = (c << 14 | c >>> 18); c += d;
	    b += ((c&a | d&~a) + x[ 0] + 0xe9b6c7aa); b = (b << 20 | b >>> 12); b += c;
	    a += ((b&d | c&~d) + x[ 5] + 0xd62f105d); a = (a << 5 | a >>> 27); a += b;
	    d += ((a&c | b&~c) + x[10] + 0x02441453); d = (d << 9 | d >>> 23); d += a;
	    c += ((d&b | a&~b) + x[15] + 0xd8a1e681); c = (c << 14 | c >>> 18); c += d;
	    b += ((c&a | d&~a) + x[ 4] + 0xe7d3fbc8); b = (b << 20 | b >>> 12); b += c;
	    a += ((b&d | c&~d) + x[ 9] + 0x21e1cde6); a = (a << 5 | a >>> 27); a += b;
	    d += ((a&c | b&~c) + x[14] + 0xc33707d6); d = (d << 9 | d >>> 23); d += a;
	    c += ((d&b | a&~b) + x[ 3] + 0xf4d50d87); c = (c << 14 | c >>> 18); c += d;
	    b += ((c&a | d&~a) + x[ 8] + 0x455a14ed); b = (b << 20 | b >>> 12); b += c;
	    a += ((b&d | c&~d) + x[13] + 0xa9e3e905); a = (a << 5 | a >>> 27); a += b;
	    d += ((a&c | b&~c) + x[ 2] + 0xfcefa3f8); d = (d << 9 | d >>> 23); d += a;
	    c += ((d&b | a&~b) + x[ 7] + 0x676f02d9); c = (c << 14 | c >>> 18); c += d;
	    b += ((c&a | d&~a) + x[12] + 0x8d2a4c8a); b = (b << 20 | b >>> 12); b += c;
	
	    /* Round 3 */
	    a += ((b^c^d) + x[ 5] + 0xfffa3942); a = (a << 4 | a >>> 28); a += b;
	    // Round 3 starts at word 5 and steps by 3 modulo 16 (5, 8, 11, 14, 1, ...), mixing with
	    // XOR and rotating by 4, 11, 16 and 23.
	    d += ((a^b^c) + x[ 8] + 0x8771f681); d = (d << 11 | d >>> 21); d += a;
	    c += ((d^a^b) + x[11] + 0x6d9d6122); c = (c << 16 | c >>> 16); c += d;
	    b += ((c^d^a) + x[14] + 0xfde5380c); b = (b << 23 | b >>> 9); b += c;
	    a += ((b^c^d) + x[ 1] + 0xa4beea44); a = (a << 4 | a >>> 28); a += b;
	    d += ((a^b^c) + x[ 4] + 0x4bdecfa9); d = (d << 11 | d >>> 21); d += a;
	    c += ((d^a^b) + x[ 7] + 0xf6bb4b60); c = (c << 16 | c >>> 16); c += d;
	    b += ((c^d^a) + x[10] + 0xbebfbc70); b = (b << 23 | b >>> 9); b += c;
	    a += ((b^c^d) + x[13] + 0x289b7ec6); a = (a << 4 | a >>> 28); a += b;
	    d += ((a^b^c) + x[ 0] + 0xeaa127fa); d = (d << 11 | d >>> 21); d += a;
	    c += ((d^a^b) + x[ 3] + 0xd4ef3085); c = (c << 16 | c >>> 16); c += d;
	    b += ((c^d^a) + x[ 6] + 0x04881d05); b = (b << 23 | b >>> 9); b += c;
	    a += ((b^c^d) + x[ 9] + 0xd9d4d039); a = (a << 4 | a >>> 28); a += b;
	    d += ((a^b^c) + x[12] + 0xe6db99e5); d = (d << 11 | d >>> 21); d += a;
	    c += ((d^a^b) + x[15] + 0x1fa27cf8); c = (c << 16 | c >>> 16); c += d;
	    b += ((c^d^a) + x[ 2] + 0xc4ac5665); b = (b << 23 | b >>> 9); b += c;
	
	    /* Round 4 */
	    a += ((c^(b|~d)) + x[ 0] + 0xf4292244); a = (a << 6 | a >>> 26); a += b;
	    // Round 4 starts at word 0 and steps by 7 modulo 16 (0, 7, 14, 5, ...), rotating by 6, 10,
	    // 15 and 21.
	    d += ((b^(a|~c)) + x[ 7] + 0x432aff97); d = (d << 10 | d >>> 22); d += a;
	    c += ((a^(d|~b)) + x[14] + 0xab9423a7); c = (c << 15 | c >>> 17); c += d;
	    b += ((d^(c|~a)) + x[ 5] + 0xfc93a039); b = (b << 21 |b >>> 11); b += c;
	    a += ((c^(b|~d)) + x[12] + 0x655b59c3); a = (a << 6 | a >>> 26); a += b;
	    d += ((b^(a|~c)) + x[ 3] + 0x8f0ccc92); d = (d << 10 | d >>> 22); d += a;
	    c += ((a^(d|~b)) + x[10] + 0xffeff47d); c = (c << 15 | c >>> 17); c += d;
	    b += ((d^(c|~a)) + x[ 1] + 0x85845dd1); b = (b << 21 |b >>> 11); b += c;
	    a += ((c^(b|~d)) + x[ 8] + 0x6fa87e4f); a = (a << 6 | a >>> 26); a += b;
	    d += ((b^(a|~c)) + x[15] + 0xfe2ce6e0); d = (d << 10 | d >>> 22); d += a;
	    c += ((a^(d|~b)) + x[ 6] + 0xa3014314); c = (c << 15 | c >>> 17); c += d;
	    b += ((d^(c|~a)) + x[13] + 0x4e0811a1); b = (b << 21 |b >>> 11); b += c;
	    a += ((c^(b|~d)) + x[ 4] + 0xf7537e82); a = (a << 6 | a >>> 26); a += b;
	    d += ((b^(a|~c)) + x[11] + 0xbd3af235); d = (d << 10 | d >>> 22); d += a;
	    c += ((a^(d|~b)) + x[ 2] + 0x2ad7d2bb); c = (c << 15 | c >>> 17); c += d;
	    b += ((d^(c|~a)) + x[ 9] + 0xeb86d391); b = (b << 21 |b >>> 11); b += c;
	
	    // Adding the block result to the previous chaining value, rather than replacing it, makes
	    // each block's output depend on all earlier blocks.
	    digestState.state[0] += a;
	    digestState.state[1] += b;
	    digestState.state[2] += c;
	    digestState.state[3] += d;
	    System.gc();
	}

	// Constructor
	public MD5(byte[] message) {
		// The whole message is hashed here; digest later only finishes a copy of the resulting
		// state.
		absorb(message);
	}
    
   
    /**
     * Updates the digest using the specified array of bytes,
     * starting at the specified offset.
     *
     * @param input the array of bytes.
     * @param offset the offset to start from in the array of bytes.
     * @param len the number of bytes to use, starting at
     * <code>offset</code>.
     */
    private void update(MD5State digestState, byte[] input, int offset,
    					int len) {
        // Any new input makes a cached digest stale.
        finalState = null;

        // Clamp the length to the input
        if (len - offset > input.length)
        	len = input.length - offset;

        // Update number of bytes
        int index = (int) (digestState.byteCount & 0x3f);
        // byteCount counts every byte passed in, buffered ones included; index is taken before the
        // increment, so it tells how many bytes already sit in buffer.
        digestState.byteCount += len;
        // partLen is how many bytes complete the buffered block. Example: with 60 bytes buffered
        // and len 10, index is 60 and partLen 4; four bytes finish the buffer, which is
        // compressed, no full block follows, and input bytes 4 to 9 go to buffer[0..5], leaving
        // byteCount 70.
        int partLen = 64 - index;

        int i = 0;
        // When len is below partLen nothing is compressed and i stays 0, so the tail copy below
        // appends all len bytes after index.
        if (len >= partLen) {
            // Scratch words shared by every block of this call. When index is 0 the buffer is
            // empty, so partLen becomes 0 and whole blocks are read straight from input starting
            // at offset.
            int[] x = new int[16];

            // Fill up
            if (partLen == 64)
            	partLen = 0;
            else {
	            for (i = 0; i < partLen; i++)
	            	digestState.buffer[i + index] = input[i + offset];
		        processBlock(digestState, digestState.buffer, 0, x);
            }
            // Compresses each remaining full 64-byte block directly from input; the test i + 63 <
            // len stops before a block that would run past len.
            for (i = partLen; i + 63 < len; i += 64)
            	processBlock(digestState, input, i + offset, x);
            // Leftover bytes start a fresh buffer.
            index = 0;
        }
        // Stores the tail, always shorter than 64 bytes, at buffer position index; subtracting j
        // makes the first leftover byte land exactly at index.
        if (i < len) {
        	int j = i;
        	for (; i < len; i++)
            	digestState.buffer[index + i - j] = input[i + offset];
        }
    }
    
    /**
     * Writes each word little-endian. size must be a multiple of 4 and at most 4 * words.length.
     */
    private static final byte[] wordsToBytes(int words[], int size)
    {
        // digest uses size 16 to turn the four state words into the result and size 8 to turn the
        // two length words into the bit count.
        byte ret[] = new byte[size];
        int j = 0;

        for (int i = 0; i < size; i += 4) {
            ret[i] = (byte) (words[j] & 0xFF);
            ret[i+1] = (byte) (words[j] >>> 8 & 0xFF);
            ret[i+2] = (byte) (words[j] >>> 16 & 0xFF);
            ret[i+3] = (byte) (words[j] >>> 24 & 0xFF);
            j++;
        }
        return ret;
    }
    
    /**
     * Absorb the specified message data into the state.
     * 
     * @param message
     */
    private void absorb(byte[] message) {
    	// With null input state stays the fresh one from the field initializer, so digest returns
    	// the digest of zero bytes.
    	if (message == null)
    		return;
        state = new MD5State();
        update(state, message, 0, message.length);
    }
    
    /**
     * Perform final round and produce digest. This method can be called
     * several times to retrieve a stable digest.
     * 
     * @return
     * 		The digest of the accumulated message. 
     */
    public final synchronized byte[] digest() {
        if (finalState == null) {
	        // Padding is applied to a copy, so state itself keeps the unpadded message.
	        MD5State digestState = new MD5State(state);
	
	        // Make lengths
	        byte[] bitcount = wordsToBytes(
	        				new int[]{(int) (digestState.byteCount << 3),
	                                (int) (digestState.byteCount >> 29)}, 8);
	
	        // Add Padding
	        int index, padlen;
	        // index is the message length modulo 64, read before any padding is counted.
	        index = (int) (digestState.byteCount & 0x3F);
	        // Padding brings the length to 56 modulo 64, leaving eight bytes for the length.
	        // Example: 3 bytes give padlen 53 and 3 + 53 + 8 = 64; 60 bytes give padlen 60 and 60
	        // + 60 + 8 = 128; exactly 56 gets a full 64 bytes.
	        padlen = (index < 56) ? (56 - index) : (120 - index);
	        update(digestState, PADDING, 0, padlen);
	        // The bit length goes last, filling the final eight bytes of the last block; byteCount
	        // << 3 is its low word and byteCount >> 29 its high word, so 3 bytes give 24 and 0.
	        update(digestState, bitcount, 0, 8);
	        // Assigned only after both update calls, because update clears finalState.
	        finalState = digestState;
        }
        
        // Each call builds a new array from the cached state.
        return wordsToBytes(finalState.state, 16);
    }    
}
