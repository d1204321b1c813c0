/*
 * Holds one process-wide NetworkFactory that opens the byte connection to the database server for
 * a machine and port. By default it builds SocketIO, a blocking TCP socket that writes each packet
 * and flushes it, reads exactly the number of bytes asked for, and turns I/O failures into
 * JDBCExceptions. Calling setNetworkFactory replaces the factory for every createTDNetworkIOIF
 * call made after it. SocketIO also carries a session number that callers set, and separate read
 * and write locks that callers take around their reads and writes.
 */
package com.norsarel.teradata.jdbc_4.io;

import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Hands out the factory that opens connections to the database server; by default a TCP socket
 * to the machine and port of the URL.
 */
public class NetworkFactoryRegistry {
    /**
     * The factory must return a connected TDNetworkIOIF or throw; it receives the logger so the
     * connection can report its own errors.
     */
    public interface NetworkFactory {
        TDNetworkIOIF createTDNetworkIOIF(String machine, int port, Log log) throws JDBCException;
    }

    private static final NetworkFactoryRegistry registry = new NetworkFactoryRegistry();
    /**
     * SocketIO's constructor has the same parameters as createTDNetworkIOIF, so the constructor
     * reference serves as the default factory.
     */
    private NetworkFactory factory = SocketIO::new;

    public static NetworkFactoryRegistry getRegistry() {
        return registry;
    }

    public NetworkFactory getNetworkFactory() {
        return factory;
    }

    public void setNetworkFactory(NetworkFactory factory) {
        this.factory = factory;
    }

    /** A TCP connection to the server. */
    static class SocketIO implements TDNetworkIOIF {
        private final Socket socket;
        private final InputStream in;
        private final OutputStream out;
        private final Log log;
        private final ReentrantLock readLock = new ReentrantLock(), writeLock = new ReentrantLock();
        /**
         * The value stays 0 until setSessionNum is called.
         */
        private int sessionNum;

        SocketIO(String machine, int port, Log log) throws JDBCException {
            this.log = log;
            try {
                // The constructor resolves the host and connects before returning; an unknown host
                // or a refused connection raises an IOException.
                socket = new Socket(machine, port);
                // Disabling Nagle's algorithm sends small request packets at once instead of
                // holding them to coalesce with later writes.
                socket.setTcpNoDelay(true);
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                // No connection object exists yet, so null is passed where the other errors pass
                // this.
                throw ErrorFactory.makeIoJDBCException("TJ300", "connect to " + machine + ":" + port, null, e, log);
            }
        }

        public void write(byte[] data, int offset, int length) throws JDBCException {
            try {
                out.write(data, offset, length);
                // The flush pushes the whole packet out before write returns.
                out.flush();
            } catch (IOException e) {
                throw ErrorFactory.makeIoJDBCException("TJ420", "write", this, e, log);
            }
        }

        public void read(byte[] data, int offset, int length) throws JDBCException {
            try {
                // A single read can return fewer bytes than asked; a 32-byte header may arrive as
                // 20 and then 12 bytes, so the loop repeats until length reaches 0.
                while (length > 0) {
                    int n = in.read(data, offset, length);
                    // A result of -1 means end of stream before all bytes came, which is reported
                    // as TJ420 like any other read failure.
                    if (n < 0) throw new IOException("connection closed by the server");
                    offset += n;
                    length -= n;
                }
            } catch (IOException e) {
                throw ErrorFactory.makeIoJDBCException("TJ420", "read", this, e, log);
            }
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // A failure to close is only logged, so close never throws.
                log.info(e);
            }
        }

        public int getSessionNum() {
            return sessionNum;
        }

        public void setSessionNum(int sessionNum) {
            this.sessionNum = sessionNum;
        }

        public InetAddress getRemoteAddress() {
            return socket.getInetAddress();
        }

        public int getRemotePort() {
            return socket.getPort();
        }

        public InetAddress getLocalAddress() {
            return socket.getLocalAddress();
        }

        public int getLocalPort() {
            return socket.getLocalPort();
        }

        /**
         * The read lock and the write lock are separate, so one thread can read while another
         * writes; each release must come from the thread holding that lock, or unlock throws
         * IllegalMonitorStateException.
         */
        public void acquireReadLock() {
            readLock.lock();
        }

        public void releaseReadLock() {
            readLock.unlock();
        }

        public void acquireWriteLock() {
            writeLock.lock();
        }

        public void releaseWriteLock() {
            writeLock.unlock();
        }
    }
}
