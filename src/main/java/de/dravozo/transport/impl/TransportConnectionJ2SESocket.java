package de.dravozo.transport.impl;

import de.dravozo.transport.TransportConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Wraps one connected socket. After close() every accessor throws IOException.
 */
public class TransportConnectionJ2SESocket implements TransportConnection {
    /** The underlying socket of this connection */
    private Socket socket;

    /**
     * Creates a transport connection object for the given open socket.
     * 
     * @param socket
     *        The socket
     */
    public TransportConnectionJ2SESocket(Socket socket) {
        // A null socket makes the connection behave as already closed.
        this.socket = socket;
    }

    /**
     * Returns an output stream.
     * 
     * @return An output stream, using the socket for which the connection was
     *         established.
     */
    public synchronized OutputStream getOutputStream() throws IOException {
        if (socket == null) {
            throw new IOException("Connection already closed.");
        }
        return socket.getOutputStream();
    }

    /**
     * Returns an input stream.
     * 
     * @return An input stream, using the socket for which the connection was
     *         established.
     */
    public InputStream getInputStream() throws IOException {
        if (socket == null) {
            throw new IOException("Connection already closed.");
        }
        return socket.getInputStream();
    }

    /**
     * Returns the scheme name used to connect to this transport point. 
     */
    public String getProtocolScheme() {
        return "socket";
    }

    /**
     * Returns the protocol and address portion of this connection's 
     * remote URL.
     *
     * @return The protocol and address portion of this connection's
     *         remote URL
     * @throws IOException
     *            If the connection is closed.
     */
    public String getRemoteAddress() throws IOException {
        if (socket == null) {
            throw new IOException("The socket is already closed");
        }
        // Host part only; the port is not included.
        return "socket://" + socket.getInetAddress().getHostAddress();
    }

    /**
     * Returns the protocol and address portion of this connection's 
     * local URL.
     *
     * @return The protocol and address portion of this connection's 
     *         local URL
     * @throws IOException
     *            If the transport connection already is closed.
     */
    public String getLocalAddress() throws IOException {
        if (socket == null) {
            throw new IOException("The socket is already closed");
        }
        return "socket://" + socket.getLocalAddress().getHostAddress();
    }

    /**
     * Closes the current transport connection.
     */
    public void close() throws IOException {
        // Repeated close is a no-op. A failed close is ignored and the socket is still dropped, so
        // later calls report the connection as closed.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ioe) {
            }
            socket = null;
        }
    }

    /**
     * No per-message work; this class buffers nothing.
     */
    public void messageCompleted() throws IOException {
    }

    public String toString() {
        // Fixed text, independent of the socket state.
        return "Transport adapter: de.dravozo.transport.impl.TransportConnectionJ2SESocket";
    }
}
