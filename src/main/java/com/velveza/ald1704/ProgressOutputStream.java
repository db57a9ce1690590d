package com.velveza.ald1704;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps a stream and reports the running byte count after each write.
 */
class ProgressOutputStream extends OutputStream {
        OutputStream underlying;
        Listener listener;
        long totalSize;
        long completed = 0;

        /**
         * Gives progress information
         */
        public static interface Listener {
            /**
             * @param progress
             *            how many bytes were transmitted
             * @param total
             *            how many bytes need to be transmitted
             */
            void progress(long progress, long total);
        }

        /**
         * Constructor.
         *
         * @param totalSize
         *            how many bytes to transfer
         * @param underlying
         *            stream the data is written to
         * @param listener
         *            listener to receive notification
         */
        public ProgressOutputStream(long totalSize, OutputStream underlying,
                                    Listener listener) {
            this.underlying = underlying;
            this.listener = listener;
            this.completed = 0;
            this.totalSize = totalSize;
        }

        @Override
        public void write(byte[] data, int off, int len) throws IOException {
            underlying.write(data, off, len);
            track(len);
        }

        /**
         * Overridden so the bytes are counted once. The inherited version delegates to the
         * three-argument write, which would count them as well.
         */
        @Override
        public void write(byte[] data) throws IOException {
            underlying.write(data);
            track(data.length);
        }

        @Override
        public void write(int b) throws IOException {
            underlying.write(b);
            track(1);
        }

        /**
         * Called only after the underlying write returns, so a write that throws is not counted.
         * The listener runs on every call, even single bytes.
         */
        private void track(int len) {
            completed += len;
            listener.progress(completed, totalSize);
        }
    }
