package unnamed;

/**
 * The state of the MD5 algorithm at any given point.
 * When the digest is accessed, a copy of the state is made,
 * keeping the current state intact.
 */
public final class MD5State {
    /**
     * Four chaining words, the total number of bytes absorbed, and a 64-byte buffer for an
     * incomplete block.
     */
    public int state[];
    public long byteCount;
    public byte buffer[];

    public MD5State() {
        buffer = new byte[64];
        byteCount = 0;
        state = new int[4];
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
    }

    /**
     * Copies array contents, not references, so padding the copy leaves the source untouched.
     */
    public MD5State(MD5State from) {
    	this();
    	for (int i = 0; i < buffer.length; i++)
    		this.buffer[i] = from.buffer[i];
        for (int i = 0; i < state.length; i++)
        	this.state[i] = from.state[i];
        byteCount = from.byteCount;
    }
}
