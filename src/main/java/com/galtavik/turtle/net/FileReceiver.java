/*
 * Listens on a TCP port and saves each file sent as a serialized Parcel into the Desktop subfolder
 * of the download folder, reporting every outcome to observers as a Message. run accepts
 * connections one at a time: it checks each against the comma-separated permitted addresses,
 * deserializes it through a class filter, stores the content under a name not yet in use, and then
 * closes it. A failure on one connection is reported and the loop continues, while a failure of
 * the server socket ends run. stop, callable from another thread, closes that server socket.
 */
package com.galtavik.turtle.net;

import com.galtavik.turtle.log.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Observable;

import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class FileReceiver extends Observable implements Runnable {

    /**
     * Lets deserialization build only a Parcel, strings and byte arrays; any other class is
     * rejected, which readObject raises as an IOException and the IOException branch reports.
     */
    private static final ObjectInputFilter PARCEL_FILTER = ObjectInputFilter.Config
            .createFilter(Parcel.class.getName() + ";java.lang.String;[B;!*");

    private ServerSocket serverSocket;
    /**
     * The connection being handled; it is replaced on each accept and closed in the inner finally.
     */
    private Socket socket;
    private int portNumber;
    private String sourceAddress;
    private Logger logger = LogUtil.getLogger(FileReceiver.class);
    private String downloadFolder;
    /**
     * Permitted addresses parsed once in the constructor and matched by isPermittedAddress.
     */
    private String[] sourceAddresses;

    public FileReceiver(int portNumber, String sourceAddress,
            String downloadFolder) {
        this.portNumber = portNumber;
        this.sourceAddress = sourceAddress.trim();
        this.downloadFolder = downloadFolder;
        this.sourceAddresses = this.sourceAddress.split("\\s*,\\s*");
    }

    @Override
    public void run() {

        ObjectInputStream inputStream = null;
        RandomAccessFile accessFile = null;

        try {
            // Backlog of 50 pending connections; a bind failure such as a port in use goes to the
            // outer catch and ends run.
            serverSocket = new ServerSocket(portNumber, 50);
            while (true) {

                // Blocks until a client connects; once stop closes the server socket this throws
                // and the outer catch ends the loop.
                socket = serverSocket.accept();
                // a failed connection ends only itself
                try {
                    String receivingSocketAddress = socket.getRemoteSocketAddress()
                            .toString();

                    if (isPermittedAddress(receivingSocketAddress)) {

                        // Created only after the address check, so nothing from a refused peer is
                        // read.
                        inputStream = new ObjectInputStream(
                                socket.getInputStream());
                        inputStream.setObjectInputFilter(PARCEL_FILTER);

                        // A stream holding another allowed type, such as a plain String, fails
                        // this cast with ClassCastException and is reported by the
                        // RuntimeException branch.
                        Parcel parcel = (Parcel) inputStream.readObject();
                        byte[] content = parcel.getContent();
                        String receivedName = parcel.getFilename();
                        // keep only the last path element so the file stays in the download folder
                        if (receivedName != null) {
                            receivedName = new File(receivedName).getName();
                        }
                        // A null name is concatenated as the literal text "null".
                        File file = new File(downloadFolder + "/Desktop/"
                                + receivedName);
                        if (file.exists()) {
                            // Numbering starts at 2: if "report.pdf" exists the loop tries
                            // "report2.pdf", then "report3.pdf", until a free name is found.
                            int i = 2;
                            String withoutExtension = "", extension = "";
                            String filename = file.getPath();
                            int dotIndex = filename.lastIndexOf(".");
                            // a name without extension gets the number appended at its end
                            if (dotIndex <= filename.lastIndexOf(File.separatorChar)) {
                                // E.g. file "notes" in folder "a.b": the last dot lies before the
                                // last separator, so the whole path is the stem and "notes2"
                                // results.
                                dotIndex = filename.length();
                            }
                            withoutExtension = filename.substring(0, dotIndex);
                            extension = filename.substring(dotIndex);
                            while (file.exists()) {
                                file = new File(withoutExtension + i++ + extension);
                            }
                        }
                        // The chosen name did not exist when checked, so "rw" creates a new file.
                        accessFile = new RandomAccessFile(file, "rw");
                        accessFile.write(content);

                        // close streams and files
                        try {
                            inputStream.close();
                            accessFile.close();
                        } catch (IOException ex) {
                            logger.error(ex.getMessage());
                        }

                        // notify listeners a file has been received successfully
                        setChanged();
                        // The success message carries the sender's username taken from the parcel.
                        Message message = new Message(7,
                                parcel.getUsername());
                        notifyObservers(message);

                    } else {

                        // notify listeners the sources address are different
                        setChanged();
                        Message message = new Message(8,
                                "");
                        notifyObservers(message);

                    }

                } catch (ClassNotFoundException | RuntimeException ex) {
                    // Covers unknown classes and failed casts; an empty or malformed stream ends
                    // up in the IOException branch instead.
                    logger.error(ex.getMessage());
                    setChanged();
                    Message message = new Message(1,
                            ex.getMessage());
                    notifyObservers(message);
                } catch (IOException ex) {
                    logger.error(ex.getMessage());
                    setChanged();
                    Message message = new Message(5, ex.getMessage());
                    notifyObservers(message);
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ex) {
                            logger.error(ex.getMessage());
                        }
                    }
                    if (accessFile != null) {
                        try {
                            accessFile.close();
                        } catch (IOException ex) {
                            logger.error(ex.getMessage());
                        }
                    }
                    try {
                        // Each peer's connection ends here after one parcel or a rejection.
                        socket.close();
                    } catch (IOException ex) {
                        logger.error(ex.getMessage());
                    }
                }
            }
        } catch (IOException ex) {
            // Reached when the server socket cannot be opened or accept fails, including after
            // stop; run then returns.
            logger.error(ex.getMessage());
            setChanged();
            Message message = new Message(5, ex.getMessage());
            notifyObservers(message);
        } finally {
            // Releases the port however the loop ends.
            stop();
        }
    }

    /**
     * Closing the server socket makes a blocked accept throw, which ends run; before run opens it,
     * this does nothing.
     */
    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ex) {
            logger.error(ex.getMessage());
        }
    }

    private boolean isPermittedAddress(String receivingSocketAddress) {
        boolean result = false;
        for (int i = 0; i < sourceAddresses.length; i++) {
            String permittedAddress = sourceAddresses[i];
            // the whole address, between the slash and the port
            if (receivingSocketAddress.contains("/" + permittedAddress + ":")) {
                result = true;
                break;
            }
        }
        return result;
    }
}
