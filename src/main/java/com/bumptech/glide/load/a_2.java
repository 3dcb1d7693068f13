/*
 * Asks a list of ImageHeaderParser instances, in order, for an image's orientation or type, read
 * from a file descriptor, a stream or a ByteBuffer. Each public method wraps its source in a
 * callback that runs one parser and then restores the source, and d or h loops over the parsers
 * until one gives a known answer. Orientation uses -1 and type uses ImageType.UNKNOWN as the
 * no-answer value, which a null stream or buffer also yields without calling any parser.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import pool.ByteArrayPool;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class a_2 {

    /**
     * A new buffered stream is built over the descriptor for each parser, so no parser depends on
     * how far an earlier one read; closing steps and the rewinder call sit in finally, so they run
     * even when getOrientation throws.
     */
    public static int a(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder,
                        final ByteArrayPool byteArrayPool) throws IOException {
        return d(parsers,
                new g_2() {
                    @Override
                    public int a(ImageHeaderParser parser) throws IOException {
                        RecyclableBufferedInputStream is = null;
                        try {
                            is = new RecyclableBufferedInputStream(new FileInputStream(rewinder.a().getFileDescriptor()), byteArrayPool);
                            return parser.getOrientation(is, byteArrayPool);
                        } finally {
                            if (is != null) {
                                is.e();
                            }
                            rewinder.a();
                        }
                    }
                });
    }

    /**
     * The mark is placed once before the first parser, and each attempt resets to it, so every
     * parser starts at the same byte; a parser that reads past the 5 MB limit can make reset fail,
     * and that IOException ends the loop.
     */
    public static int b(List<ImageHeaderParser> parsers, final InputStream is,
                        final ByteArrayPool byteArrayPool) throws IOException {
        // A null stream is answered with -1 before any wrapping or parsing.
        if (is == null) {
            return -1;
        }

        final InputStream markableInputStream;
        // Parsers need a stream that can be reset to its start after each attempt.
        if (!is.markSupported()) {
            markableInputStream = new RecyclableBufferedInputStream(is, byteArrayPool);
        } else {
            markableInputStream = is;
        }

        // 5 MB mark limit
        markableInputStream.mark(5242880);

        return d(parsers, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(markableInputStream, byteArrayPool);
                } finally {
                    markableInputStream.reset();
                }
            }
        });
    }

    /**
     * Every parser reads the same ByteBuffer; the rewind in finally restores it between attempts
     * so the next parser does not start where the last one stopped.
     */
    public static int c(List<ImageHeaderParser> parsers, final ByteBuffer byteBuffer,
                        final ByteArrayPool byteArrayPool) throws IOException {
        if (byteBuffer == null) {
            return -1;
        }
        return d(parsers,
                new g_2() {
                    @Override
                    public int a(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.getOrientation(byteBuffer, byteArrayPool);
                        } finally {
                            util.Buffers.rewind(byteBuffer);
                        }
                    }
                });
    }

    /**
     * Parsers are tried in list order and the first value other than -1 wins; for example, if the
     * first returns -1 and the second 6, the result is 6 and a third parser is never called. An
     * empty list returns -1, and an exception from any parser stops the loop and propagates.
     */
    private static int d(List<ImageHeaderParser> parsers, g_2 callback)
            throws IOException {
        for (int i = 0, size = parsers.size(); i < size; i++) {
            int orientation = callback.a(parsers.get(i));
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    /**
     * Same per-parser descriptor handling as a, but getType receives only the stream, not the
     * pool.
     */
    public static ImageType e(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder,
                              final ByteArrayPool byteArrayPool) throws IOException {
        return h(parsers,
                new h_2() {
                    @Override
                    public ImageType a(ImageHeaderParser parser) throws IOException {
                        RecyclableBufferedInputStream is = null;
                        try {
                            is = new RecyclableBufferedInputStream(new FileInputStream(rewinder.a().getFileDescriptor()), byteArrayPool);
                            return parser.getType(is);
                        } finally {
                            if (is != null) {
                                is.e();
                            }
                            rewinder.a();
                        }
                    }
                });
    }

    public static ImageType f(List<ImageHeaderParser> parsers, final InputStream is,
                              final ByteArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return ImageType.UNKNOWN;
        }

        final InputStream markableInputStream;
        // Parsers need a stream that can be reset to its start after each attempt.
        if (!is.markSupported()) {
            markableInputStream = new RecyclableBufferedInputStream(is, byteArrayPool);
        } else {
            markableInputStream = is;
        }

        // 5 MB mark limit
        markableInputStream.mark(5242880);

        return h(parsers, new h_2() {
            @Override
            public ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(markableInputStream);
                } finally {
                    markableInputStream.reset();
                }
            }
        });
    }

    /**
     * No ByteArrayPool is taken here, because getType on a buffer is called with the buffer alone.
     */
    public static ImageType g(List<ImageHeaderParser> parsers, final ByteBuffer buffer)
            throws IOException {
        if (buffer == null) {
            return ImageType.UNKNOWN;
        }
        return h(parsers,
                new h_2() {
                    @Override
                    public ImageType a(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.getType(buffer);
                        } finally {
                            util.Buffers.rewind(buffer);
                        }
                    }
                });
    }

    /**
     * Mirrors d with ImageType.UNKNOWN as the no-answer value; the first other type returned ends
     * the search.
     */
    private static ImageType h(List<ImageHeaderParser> parsers,
                               h_2 callback) throws IOException {
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageType type = callback.a(parsers.get(i));
            if (type != ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageType.UNKNOWN;
    }

    /**
     * One callback type per result kind lets d and h share their loops while each source supplies
     * its own read-and-restore step.
     */
    private interface g_2 {
        int a(ImageHeaderParser parser) throws IOException;
    }

    private interface h_2 {
        ImageType a(ImageHeaderParser parser) throws IOException;
    }
}
