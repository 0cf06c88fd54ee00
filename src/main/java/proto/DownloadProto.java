/*
 * Holds one download's saved state as an immutable value: a long id, plus the total size and the
 * bytes done so far, both in bytes. A value is made only through Download.newBuilder, then the
 * setters in any order, then build, which copies the builder's three fields. A field that is never
 * set stays 0.
 */
package proto;

/** The saved state of a game package's download. */
public final class DownloadProto {
    private DownloadProto() {
    }

    public static final class Download {
        private final long id;
        private final long total;
        private final long progress;

        private Download(Builder builder) {
            id = builder.id;
            total = builder.total;
            progress = builder.progress;
        }

        /** The DownloadManager id. */
        public long getId() {
            return id;
        }

        /** The package's size, in bytes. */
        public long getTotal() {
            return total;
        }

        /** The bytes downloaded so far. */
        public long getProgress() {
            return progress;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Each setter returns the same builder, so calls chain. build can be called again after
         * more setters to make another Download.
         */
        public static final class Builder {
            private long id;
            private long total;
            private long progress;

            public Builder setId(long id) {
                this.id = id;
                return this;
            }

            public Builder setTotal(long total) {
                this.total = total;
                return this;
            }

            public Builder setProgress(long progress) {
                this.progress = progress;
                return this;
            }

            public Download build() {
                return new Download(this);
            }
        }
    }
}
