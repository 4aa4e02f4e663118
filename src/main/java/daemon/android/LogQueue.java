/*
 * Moves logging off the calling threads. Each static add method wraps the message in an entry
 * stamped with the caller's time and thread and puts it on the SHL queue; logMessage() does the
 * same on the PROTOCOL queue when that file is enabled. Each LogFile constant lazily owns one
 * LogQueue. Its daemon thread drains the queue in order, passes each entry to its slf4j logger
 * and, if the file is enabled, appends the stamped text to that file in the temp directory. The
 * file stream stays open while entries keep coming and is closed whenever the queue runs empty.
 */
package daemon.android;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * A "singleton" class (one instance per log file, created whenever the first logging to it happens)
 * which provides both (a) save to file possibility, and (b) to-console output.
 *
 * It prevents lagging in the other threads out of which the log messages are generated,
 * - IO-related slowness - by writing the messages from a background daemon thread.
 */

public final class LogQueue {
    /**
     * Time and thread are captured when the entry is made on the caller's thread, so output shows
     * when and where a message was logged, not when the writer reached it.
     */
    private abstract static class LogQueueEntry {
        private final Date mTimestamp = new Date();
        private final Thread mThread = Thread.currentThread();

        String timeStampedMessage() {
            // The text is an HH-mm-ss:SSS time, a padded level tag and the message, then a new
            // line with "//By: " and the thread name. The padding lines up the colons for INFO,
            // WARN and ERROR; other levels get no tag.
            final StringBuilder sb = new StringBuilder(DATE_FORMAT.format(mTimestamp));
            final Level l = logLevel();
            if (Level.INFO == l) {
                sb.append("  [INFO]: ");
            } else if (Level.ERROR == l) {
                sb.append(" [ERROR]: ");
            } else if (Level.WARN == l) {
                sb.append("  [WARN]: ");
            }
            sb.append(message());
            sb.append(EOLS).append("//By: ").append(mThread.getName());
            return sb.toString();
        }

        abstract Level logLevel();

        abstract Logger getLogger();

        abstract String message();

        /**
         * Sends the entry to its slf4j logger; called on the writer thread.
         */
        abstract void writeToLog();
    }

    private enum LogFile {
        /**
         * Both files are declared disabled here, so no file is written and logMessage() returns at
         * once.
         */
        SHL("shl.log", false),
        PROTOCOL("protocol.log", false);

        private final String mFilename;
        private final boolean mEnabled;

        /**
         * Created on the first getInstance() call under this constant's monitor, so each constant
         * owns at most one queue and writer thread.
         */
        private LogQueue mInstance;

        LogFile(String filename, boolean enabled) {
            mFilename = filename;
            mEnabled = enabled;
            mInstance = null;
        }

        public LogQueue getInstance() {
            synchronized (this) {
                if (null == mInstance) {
                    mInstance = new LogQueue(this);
                }
            }

            return mInstance;
        }
    }

    private static final SimpleDateFormat DATE_FORMAT
            = new SimpleDateFormat("HH-mm-ss:SSS");
    private static final Logger _log = LoggerFactory.getLogger(LogQueue.class);
    private static String EOLS = System.lineSeparator();
    /**
     * Two line separators follow each file entry, leaving a blank line between entries.
     */
    private static byte[] EOLB = (EOLS + EOLS).getBytes();
    private final BlockingQueue<LogQueueEntry> mQueue;

    private final File FOUT_FILE;

    private LogQueue(LogFile logFile) {
        // Null when the file is disabled; the writer then skips all file output.
        FOUT_FILE = logFile.mEnabled ? new File(System.getProperty("java.io.tmpdir"), logFile.mFilename) : null;
        mQueue = new LinkedBlockingQueue<>();
        final Thread t = new Thread(LogQueue.class.getSimpleName()) {
            @Override
            public void run() {
                FileOutputStream fout = null;
                for (; ; ) {
                    try {
                        // Only this thread removes entries, so a non-null peek() means remove()
                        // takes that same entry.
                        LogQueueEntry entry = mQueue.peek();
                        if (null == entry) {
                            // The file is closed before blocking, so it is flushed whenever the
                            // queue goes idle and reopened in append mode by the next entry.
                            fout = closeOutputFilestream(fout);
                            entry = mQueue.take();
                        } else {
                            mQueue.remove();
                        }
                        if (null != entry) {
                            entry.writeToLog();
                            fout = writeToOutputFilestream(fout, entry);
                        }
                    } catch (InterruptedException ie) {
                        _log.error(LogQueue.class.getSimpleName() + " has been interrupted", ie);
                        break;
                    }
                }
                closeOutputFilestream(fout);
            }

            private FileOutputStream writeToOutputFilestream(FileOutputStream fout,
                                                             LogQueueEntry entry) {
                if (null == FOUT_FILE) {
                    return null;
                }
                try {
                    if (null == fout) {
                        fout = new FileOutputStream(FOUT_FILE, true);
                    }
                    fout.write(entry.timeStampedMessage().getBytes());
                    fout.write(EOLB);
                    return fout;
                } catch (Exception e) {
                    _log.error("Cannot open file " + FOUT_FILE.getAbsolutePath(), e);
                    return null;
                }
            }

            private FileOutputStream closeOutputFilestream(FileOutputStream fout) {
                if (null != fout) {
                    try {
                        fout.flush();
                        fout.close();
                    } catch (Throwable t) {
                        _log.error("Failed to close file " + FOUT_FILE.getAbsolutePath(), t);
                    }
                }
                return null;
            }
        };

        // As a daemon thread it never keeps the JVM alive, so entries still queued at exit are
        // lost.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Supplier variants call get() on the writer thread: once for the logger, and again for the
     * file text if the file is enabled. The supplier must therefore be callable later and more
     * than once.
     */
    public static void addError(final Logger logger, final Supplier<String> msg) {
        addToQ(new LogQueueEntry() {
            @Override
            public void writeToLog() {
                logger.error(msg.get());
            }

            @Override
            Level logLevel() {
                return Level.ERROR;
            }

            @Override
            Logger getLogger() {
                return logger;
            }

            @Override
            String message() {
                return msg.get();
            }
        });
    }

    /**
     * String variants capture the finished text, so nothing is evaluated later.
     */
    public static void addError(final Logger logger, final String msg) {
        addToQ(new LogQueueEntry() {
            @Override
            public void writeToLog() {
                logger.error(msg);
            }

            @Override
            Level logLevel() {
                return Level.ERROR;
            }

            @Override
            Logger getLogger() {
                return logger;
            }

            @Override
            String message() {
                return msg;
            }
        });
    }

    /**
     * The logger receives the throwable itself, while the file text carries only its message after
     * " Exception: ".
     */
    public static void addError(final Logger logger, final Supplier<String> msg, final Throwable t) {
        addToQ(new LogQueueEntry() {
            @Override
            public void writeToLog() {
                logger.error(msg.get(), t);
            }

            @Override
            Level logLevel() {
                return Level.ERROR;
            }

            @Override
            Logger getLogger() {
                return logger;
            }

            @Override
            String message() {
                return msg.get() + " Exception: " + t.getMessage();
            }
        });
    }

    public static void addError(final Logger logger, final String msg, final Throwable t) {
        addToQ(new LogQueueEntry() {
            @Override
            public void writeToLog() {
                logger.error(msg, t);
            }

            @Override
            Level logLevel() {
                return Level.ERROR;
            }

            @Override
            Logger getLogger() {
                return logger;
            }

            @Override
            String message() {
                return msg + " Exception: " + t.getMessage();
            }
        });
    }

    public static void addWarn(final Logger logger, final Supplier<String> msg) {
        addToQ(new LogQueueEntry() {
            @Override
            public void writeToLog() {
                logger.warn(msg.get());
            }

            @Override
            Level logLevel() {
                return Level.WARN;
            }

            @Override
            Logger getLogger() {
                return logger;
            }

            @Override
            String message() {
                return msg.get();
            }
        });
    }

    public static void addWarn(final Logger logger, final String msg) {
        addToQ(new LogQueueEntry() {
            @Override
            public void writeToLog() {
                logger.warn(msg);
            }

            @Override
            Level logLevel() {
                return Level.WARN;
            }

            @Override
            Logger getLogger() {
                return logger;
            }

            @Override
            String message() {
                return msg;
            }
        });
    }

    public static void addInfo(final Logger logger, final Supplier<String> msg) {
        addToQ(new LogQueueEntry() {
            @Override
            public void writeToLog() {
                logger.info(msg.get());
            }

            @Override
            Level logLevel() {
                return Level.INFO;
            }

            @Override
            Logger getLogger() {
                return logger;
            }

            @Override
            String message() {
                return msg.get();
            }
        });
    }

    public static void addInfo(final Logger logger, final String msg) {
        addToQ(new LogQueueEntry() {
            @Override
            public void writeToLog() {
                logger.info(msg);
            }

            @Override
            Level logLevel() {
                return Level.INFO;
            }

            @Override
            Logger getLogger() {
                return logger;
            }

            @Override
            String message() {
                return msg;
            }
        });
    }

    /**
     * Writes only to the PROTOCOL file. writeToLog() does nothing, and the stamped text is
     * replaced by the hash code of the supplied text followed by bound.
     */
    public static void logMessage(final String bound, final Supplier<String> msg) {
        if (!LogFile.PROTOCOL.mEnabled) {
            return;
        }
        LogFile.PROTOCOL.getInstance().mQueue.add(new LogQueueEntry() {
            @Override
            void writeToLog() {
                // not applicable for saving to the log file queue
            }

            @Override
            String message() {
                // A supplier returning "ab" yields its String hash 3105, then a space and the
                // bound text.
                return msg.get().hashCode() + " " + bound;
            }

            @Override
            Level logLevel() {
                return Level.INFO;
            }

            @Override
            Logger getLogger() {
                return null;
            }

            @Override
            String timeStampedMessage() {
                return message();
            }
        });
    }

    /**
     * Every add method routes here, so the first call creates the SHL queue and starts its writer
     * thread.
     */
    private static synchronized void addToQ(LogQueueEntry logQueueEntry) {
        LogFile.SHL.getInstance().mQueue.add(logQueueEntry);
    }
}
