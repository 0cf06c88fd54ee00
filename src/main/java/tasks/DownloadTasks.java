/*
 * Holds one file download's saved state as an immutable value: a long download id and an int
 * version code. It is built with Task.newBuilder, then the setters in any order, then build; a
 * field that is never set stays 0.
 */
package tasks;

/** The saved state of a game file's download. */
public final class DownloadTasks {
    private DownloadTasks() {
    }

    public static final class Task {
        private final long downloadId;
        private final int versionCode;

        private Task(Builder builder) {
            downloadId = builder.downloadId;
            versionCode = builder.versionCode;
        }

        /** The DownloadManager id. */
        public long getDownloadId() {
            return downloadId;
        }

        /** The version of the file being downloaded. */
        public int getVersionCode() {
            return versionCode;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * The setters return the same builder so calls chain. build copies the current two fields,
         * so one builder can make several Tasks.
         */
        public static final class Builder {
            private long downloadId;
            private int versionCode;

            public Builder setDownloadId(long downloadId) {
                this.downloadId = downloadId;
                return this;
            }

            public Builder setVersionCode(int versionCode) {
                this.versionCode = versionCode;
                return this;
            }

            public Task build() {
                return new Task(this);
            }
        }
    }
}
