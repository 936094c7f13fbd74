package unnamed;

/**
 * A SHA-1 message digest.
 */
public final class Sha1Digest {
	/*
	 * The SHA algorithm is used to make one-way message digests. Sometimes these
	 * are called cryptographic checksums. It can be characterised by three main
	 * properties: - It is computationally infeasible to find a message which
	 * corresponds to a given message digest, or to find two different messages
	 * which produce the same message digest. - If the input message is changed
	 * by one bit, it is expected that 50% of the bits in the message digest will
	 * change. - It is virtually impossible to predict the change of any
	 * particular bit in the output.
	 */
	/* The SHA algorithm yields a 160-bit message digest. */
	public byte[] digest;

	// Hash state
	private int[] hashState = new int[5];

	// Number of bits processed
	private long byteCount;

	// local storage for processed bytes
	private int[] wordBuffer = new int[16];
	private int bufferOffset;

	// Working copy of the hash state for one block
	public int[] workState = new int[5];

	/**
	 * Create the Digest algorithm
	 */
	public Sha1Digest() {
		// Allocate storage
		hashState = new int[5];
		// Reset number of processed bits
		byteCount = 0L;
		// Allocate local storage for processed bytes (with initialisation)
		if (wordBuffer == null)
			wordBuffer = new int[16];
		// 160-bit digest output
		digest = new byte[20];
	}

	/**
	 * Update the digest using a byte array. This is a synchronized version of
	 * this method
	 * 
	 * @param idata
	 *            the input data to be added to the digest
	 */
	private synchronized void updateRange(byte[] idata, int start, int count) {
		for (int q = 0; q < count; q++)
			updateByte(idata[q + start]);
	}

	public final synchronized void update(byte[] idata) {
		updateRange(idata, 0, idata.length);
	}

	// Rotates v left by the given number of bits
	private static int rotateLeft(int v, int bits) {
		return (v << bits) | (v >>> (32 - bits));
	}

	// Here we're swapping endianness
	private int swapWordBytes(int index) {
		// Bytes are packed little-endian by updateByte; this swap turns the word big-endian as
		// SHA-1 reads it, and writes it back so later schedule words expand from the swapped
		// value.
		wordBuffer[index] = ((rotateLeft(wordBuffer[index], 24) & 0xFF00FF00) | (rotateLeft(wordBuffer[index], 8) & 0x00FF00FF));
		return wordBuffer[index];
	}

	// Computes the next message schedule word in place
	private int expandWord(int index) {
		// Indices wrap around the 16-word buffer
		wordBuffer[index & 0x0F] = rotateLeft(
				wordBuffer[(index + 13) & 0x0F]
						^ wordBuffer[(index + 8) & 0x0F]
						^ wordBuffer[(index + 2) & 0x0F]
						^ wordBuffer[index & 0x0F], 1);

		return wordBuffer[index & 0x0F];
	}

	/**
	 * The first 16 rounds only byte-swap their word; later rounds derive it from earlier words.
	 */
	private void roundStep0(int[] arr, int p0, int p1, int p2, int p3, int p4, int wp) {
		arr[p4] = 0x5A827999 + arr[p4] + swapWordBytes(wp)
				+ (arr[p3] ^ (arr[p1] & (arr[p2] ^ arr[p3])))
				+ rotateLeft(arr[p0], 5);
		arr[p1] = rotateLeft(arr[p1], 30);
	}

	private void roundStep1(int[] arr, int p0, int p1, int p2, int p3, int p4, int wp) {
		arr[p4] = 0x5A827999 + arr[p4] + expandWord(wp)
				+ (arr[p3] ^ (arr[p1] & (arr[p2] ^ arr[p3])))
				+ rotateLeft(arr[p0], 5);
		arr[p1] = rotateLeft(arr[p1], 30);
	}

	private void roundStep2(int[] arr, int p0, int p1, int p2, int p3, int p4, int wp) {
		arr[p4] = 0x6ED9EBA1 + arr[p4] + expandWord(wp)
				+ (arr[p1] ^ arr[p2] ^ arr[p3])
				+ rotateLeft(arr[p0], 5);
		arr[p1] = rotateLeft(arr[p1], 30);
	}

	private void roundStep3(int[] arr, int p0, int p1, int p2, int p3, int p4, int wp) {
		arr[p4] = 0x8F1BBCDC + arr[p4] + expandWord(wp)
				+ ((arr[p1] & arr[p2]) | ((arr[p1] | arr[p2]) & arr[p3]))
				+ rotateLeft(arr[p0], 5);
		arr[p1] = rotateLeft(arr[p1], 30);
	}

	private void roundStep4(int[] arr, int p0, int p1, int p2, int p3, int p4, int wp) {
		arr[p4] = 0xCA62C1D6 + arr[p4] + expandWord(wp)
				+ (arr[p1] ^ arr[p2] ^ arr[p3])
				+ rotateLeft(arr[p0], 5);
		arr[p1] = rotateLeft(arr[p1], 30);
	}

	// Process the current block
	private void processBlock() {
		// Copy the hash state into the working registers
		workState[0] = hashState[0];
		workState[1] = hashState[1];
		workState[2] = hashState[2];
		workState[3] = hashState[3];
		workState[4] = hashState[4];

		// The 80 rounds
		roundStep0(workState, 0, 1, 2, 3, 4, 0);
		roundStep0(workState, 4, 0, 1, 2, 3, 1);
		roundStep0(workState, 3, 4, 0, 1, 2, 2);
		roundStep0(workState, 2, 3, 4, 0, 1, 3);
		roundStep0(workState, 1, 2, 3, 4, 0, 4);
		roundStep0(workState, 0, 1, 2, 3, 4, 5);
		roundStep0(workState, 4, 0, 1, 2, 3, 6);
		roundStep0(workState, 3, 4, 0, 1, 2, 7);
		roundStep0(workState, 2, 3, 4, 0, 1, 8);
		roundStep0(workState, 1, 2, 3, 4, 0, 9);
		roundStep0(workState, 0, 1, 2, 3, 4, 10);
		roundStep0(workState, 4, 0, 1, 2, 3, 11);
		roundStep0(workState, 3, 4, 0, 1, 2, 12);
		roundStep0(workState, 2, 3, 4, 0, 1, 13);
		roundStep0(workState, 1, 2, 3, 4, 0, 14);
		roundStep0(workState, 0, 1, 2, 3, 4, 15);
		roundStep1(workState, 4, 0, 1, 2, 3, 16);
		roundStep1(workState, 3, 4, 0, 1, 2, 17);
		roundStep1(workState, 2, 3, 4, 0, 1, 18);
		roundStep1(workState, 1, 2, 3, 4, 0, 19);
		roundStep2(workState, 0, 1, 2, 3, 4, 20);
		roundStep2(workState, 4, 0, 1, 2, 3, 21);
		roundStep2(workState, 3, 4, 0, 1, 2, 22);
		roundStep2(workState, 2, 3, 4, 0, 1, 23);
		roundStep2(workState, 1, 2, 3, 4, 0, 24);
		roundStep2(workState, 0, 1, 2, 3, 4, 25);
		roundStep2(workState, 4, 0, 1, 2, 3, 26);
		roundStep2(workState, 3, 4, 0, 1, 2, 27);
		roundStep2(workState, 2, 3, 4, 0, 1, 28);
		roundStep2(workState, 1, 2, 3, 4, 0, 29);
		roundStep2(workState, 0, 1, 2, 3, 4, 30);
		roundStep2(workState, 4, 0, 1, 2, 3, 31);
		roundStep2(workState, 3, 4, 0, 1, 2, 32);
		roundStep2(workState, 2, 3, 4, 0, 1, 33);
		roundStep2(workState, 1, 2, 3, 4, 0, 34);
		roundStep2(workState, 0, 1, 2, 3, 4, 35);
		roundStep2(workState, 4, 0, 1, 2, 3, 36);
		roundStep2(workState, 3, 4, 0, 1, 2, 37);
		roundStep2(workState, 2, 3, 4, 0, 1, 38);
		roundStep2(workState, 1, 2, 3, 4, 0, 39);
		roundStep3(workState, 0, 1, 2, 3, 4, 40);
		roundStep3(workState, 4, 0, 1, 2, 3, 41);
		roundStep3(workState, 3, 4, 0, 1, 2, 42);
		roundStep3(workState, 2, 3, 4, 0, 1, 43);
		roundStep3(workState, 1, 2, 3, 4, 0, 44);
		roundStep3(workState, 0, 1, 2, 3, 4, 45);
		roundStep3(workState, 4, 0, 1, 2, 3, 46);
		roundStep3(workState, 3, 4, 0, 1, 2, 47);
		roundStep3(workState, 2, 3, 4, 0, 1, 48);
		roundStep3(workState, 1, 2, 3, 4, 0, 49);
		roundStep3(workState, 0, 1, 2, 3, 4, 50);
		roundStep3(workState, 4, 0, 1, 2, 3, 51);
		roundStep3(workState, 3, 4, 0, 1, 2, 52);
		roundStep3(workState, 2, 3, 4, 0, 1, 53);
		roundStep3(workState, 1, 2, 3, 4, 0, 54);
		roundStep3(workState, 0, 1, 2, 3, 4, 55);
		roundStep3(workState, 4, 0, 1, 2, 3, 56);
		roundStep3(workState, 3, 4, 0, 1, 2, 57);
		roundStep3(workState, 2, 3, 4, 0, 1, 58);
		roundStep3(workState, 1, 2, 3, 4, 0, 59);
		roundStep4(workState, 0, 1, 2, 3, 4, 60);
		roundStep4(workState, 4, 0, 1, 2, 3, 61);
		roundStep4(workState, 3, 4, 0, 1, 2, 62);
		roundStep4(workState, 2, 3, 4, 0, 1, 63);
		roundStep4(workState, 1, 2, 3, 4, 0, 64);
		roundStep4(workState, 0, 1, 2, 3, 4, 65);
		roundStep4(workState, 4, 0, 1, 2, 3, 66);
		roundStep4(workState, 3, 4, 0, 1, 2, 67);
		roundStep4(workState, 2, 3, 4, 0, 1, 68);
		roundStep4(workState, 1, 2, 3, 4, 0, 69);
		roundStep4(workState, 0, 1, 2, 3, 4, 70);
		roundStep4(workState, 4, 0, 1, 2, 3, 71);
		roundStep4(workState, 3, 4, 0, 1, 2, 72);
		roundStep4(workState, 2, 3, 4, 0, 1, 73);
		roundStep4(workState, 1, 2, 3, 4, 0, 74);
		roundStep4(workState, 0, 1, 2, 3, 4, 75);
		roundStep4(workState, 4, 0, 1, 2, 3, 76);
		roundStep4(workState, 3, 4, 0, 1, 2, 77);
		roundStep4(workState, 2, 3, 4, 0, 1, 78);
		roundStep4(workState, 1, 2, 3, 4, 0, 79);

		// Add the workspace registers to the state
		hashState[0] += workState[0];
		hashState[1] += workState[1];
		hashState[2] += workState[2];
		hashState[3] += workState[3];
		hashState[4] += workState[4];
	}

	/**
	 * Must be called before the first update, since the constructor does not set the initial
	 * state.
	 */
	public final void reset() {
		// Initialize the hash state
		hashState[0] = 0x67452301;
		hashState[1] = 0xEFCDAB89;
		hashState[2] = 0x98BADCFE;
		hashState[3] = 0x10325476;
		hashState[4] = 0xC3D2E1F0;
		byteCount = 0L;
		digest = new byte[20];
		bufferOffset = 0;
	}

	/**
	 * Add a byte to the local storage
	 * 
	 * @param b
	 *            incoming byte to digest
	 */
	private synchronized void updateByte(byte b) {
		// Bits of the lowest two offset bits select the byte lane within the word; offset 5 gives
		// lane 1, so the byte shifts left by 8.
		int offset = (bufferOffset & 0x03) * 8;
		// The counter advances by 8 per byte, so it holds the message length in bits, as the
		// padding at the end expects.
		byteCount += 8L;
		/**
		 * Update the WordBuffer so as to pop the new byte into it. The upper
		 * bits of bufferOffset select the element of the WordBuffer, the
		 * lowest two bits select the byte within that element to clear away
		 * and then substitute with the value of this byte
		 */
		wordBuffer[bufferOffset >> 2] &= ~(0x000000FF << offset);
		wordBuffer[bufferOffset >> 2] |= (((int) b & 255) << offset);
		bufferOffset++;
		// A full 64-byte block of 16 words triggers compression; the offset then restarts so the
		// next byte lands at word 0.
		if (bufferOffset == 64) {
			processBlock();
			bufferOffset = 0;
		}
	}

	/**
	 * Produce the output for the digest. Pad to a 512-bit block boundary, with
	 * room for a 64-bit bit count
	 */
	public final void finish() {
		// The length is captured before the padding bytes are added, since each of them also
		// raises the count.
		byte[] bitCount = new byte[8];

		for (int index = 0; index < 8; index++)
			bitCount[index] = (byte) ((byteCount >>> ((7 - index) * 8)) & 255L);

		updateByte((byte) 0x80);

		// Padding stops at 56 bytes so the 8-byte length fills the block to exactly 64; if 0x80
		// landed past 56 this wraps through another full block.
		while (bufferOffset != 56)
			updateByte((byte) 0x00);

		update(bitCount);

		// Each state word is written out big-endian: byte 5 is bits 16..23 of word 1.
		for (int index = 0; index < 20; index++)
			digest[index] = (byte) (hashState[index >> 2] >> ((3 - (index & 3)) * 8) & 0xFF);
	}
}
