package org.alvotec.basen;

import java.util.Arrays;

public abstract class BaseNCodec {

    @Deprecated protected final byte defaultPad = '=';
    private final int unencodedBlockSize;
    private final int encodedBlockSize;

    protected final int lineLength;
    private final int chunkSeparatorLength;
    protected final byte pad;

    protected BaseNCodec(final int unencodedBlockSize, final int encodedBlockSize,
            final int lineLength, final int chunkSeparatorLength, final byte pad) {
        this.unencodedBlockSize = unencodedBlockSize;
        this.encodedBlockSize = encodedBlockSize;
        // Chunking applies only when both the line length and the separator length are positive.
        final boolean useChunking = lineLength > 0 && chunkSeparatorLength > 0;
        // Chunked line length is rounded down to a whole number of encoded blocks, so no block is
        // split across lines. With encodedBlockSize 4, 76 stays 76 and 77 becomes 76. Without
        // chunking it is 0.
        this.lineLength = useChunking ? (lineLength / encodedBlockSize) * encodedBlockSize : 0;
        this.chunkSeparatorLength = chunkSeparatorLength;
        this.pad = pad;
    }

    protected static boolean isWhiteSpace(final byte byteToCheck) {
        switch (byteToCheck) {
            case '\t':
            case '\n':
            case '\r':
            case ' ':
                return true;
            default:
                return false;
        }
    }

    private byte[] ensureBuffer(final Context2 context) {
        // First allocation also resets both cursors, because a released buffer leaves them
        // pointing past the old data.
        if (context.buffer == null) {
            context.buffer = new byte[getDefaultBufferSize()];
            context.pos = 0;
            context.readPos = 0;

        } else {
            // A full buffer doubles in size. Its contents and both cursors are kept, so unread
            // bytes stay where they were.
            final byte[] b = new byte[context.buffer.length * 2];
            System.arraycopy(context.buffer, 0, b, 0, context.buffer.length);
            context.buffer = b;
        }
        return context.buffer;
    }

    protected int getDefaultBufferSize() {
        return 8192;
    }

    int available(final Context2 context) { 
        // No buffer means nothing is pending, whatever pos and readPos still hold.
        return  context.buffer != null ? context.pos - context.readPos : 0;
    }

    abstract void decode(byte[] pArray, int i, int length, Context2 context);

    protected abstract boolean isInAlphabet(byte value);

    protected byte[] ensureCapacity(final int minCapacity, final Context2 context){
        if (context.buffer == null || context.buffer.length < context.pos + minCapacity) {
            return ensureBuffer(context);
        }
        return context.buffer;
    }

    public byte[] decode(final String pArray) {
        return decode(StringUtils.getBytesUtf8(pArray));
    }

    public byte[] decode(final byte[] pArray) {
        // Null and empty input are returned as given, without a new array.
        if (pArray == null || pArray.length == 0) {
            return pArray;
        }
        final Context2 context = new Context2();
        decode(pArray, 0, pArray.length, context);
        // A length of -1 marks end of input, so the decoder can flush bits it is still holding.
        decode(pArray, 0, -1, context); // Notify decoder of EOF.
        // In a fresh context readPos is 0, so pos is the full decoded length.
        final byte[] result = new byte[context.pos];
        readResults(result, 0, result.length, context);
        return result;
    }


    int readResults(final byte[] b, final int bPos, final int bAvail, final Context2 context) {
        if (context.buffer != null) {
            final int len = Math.min(available(context), bAvail);
            System.arraycopy(context.buffer, context.readPos, b, bPos, len);
            context.readPos += len;
            // Once every byte is read the buffer is dropped, and available() reports 0 from then
            // on.
            if (context.readPos >= context.pos) {
                context.buffer = null; // release the buffer once it has been fully read
            }
            return len;
        }
        // -1 only after end of input with nothing buffered; 0 means more may follow.
        return context.eof ? -1 : 0;
    }

    protected boolean containsAlphabetOrPad(final byte[] arrayOctet) {
        if (arrayOctet == null) {
            return false;
        }
        for (final byte element : arrayOctet) {
            if (pad == element || isInAlphabet(element)) {
                return true;
            }
        }
        return false;
    }


    static class Context2 {
        int ibitWorkArea;
        long lbitWorkArea;
        byte[] buffer;
        int pos;
        int readPos;
        boolean eof;
        int currentLinePos;
        int modulus;

        @Override
        public String toString() {
            return String.format("%s[buffer=%s, currentLinePos=%s, eof=%s, ibitWorkArea=%s, lbitWorkArea=%s, " +
                            "modulus=%s, pos=%s, readPos=%s]", this.getClass().getSimpleName(), Arrays.toString(buffer),
                    currentLinePos, eof, ibitWorkArea, lbitWorkArea, modulus, pos, readPos);
        }
    }
}
