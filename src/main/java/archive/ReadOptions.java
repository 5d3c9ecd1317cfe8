/*
 * Bundles a charset, a buffer size and a strict flag into an immutable value: all three are final,
 * fixed by the constructor and only read afterwards.
 */
package archive;

import java.nio.charset.Charset;

public class ReadOptions {

    private final Charset charset;
    private final int bufferSize;
    private final boolean strict;

    public ReadOptions(Charset charset, int bufferSize, boolean strict) {
        this.charset = charset;
        this.bufferSize = bufferSize;
        this.strict = strict;
    }

    public int getBufferSize() {
        return this.bufferSize;
    }

    public Charset getCharset() {
        return this.charset;
    }

    public boolean isStrict() {
        return this.strict;
    }
}
