package com.galtavik.turtle.net;

import com.galtavik.turtle.log.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Observable;

import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class FileSender extends Observable implements Runnable {

	/**
	 * 200,000,000 bytes fits in an int, so the cast below cannot overflow.
	 */
	public static final int MAX_FILE_SIZE = 200000000;
	private int portNumber;
	private String destinationAddress;
	private Socket socket;
	private File file;
	private Logger logger = LogUtil.getLogger(FileSender.class);

	public FileSender(int portNumber, String destinationAddress, File file) {
		this.portNumber = portNumber;
		this.destinationAddress = destinationAddress;
		this.file = file;

	}

	@Override
	public void run() {

		ObjectOutputStream outputStream = null;
		RandomAccessFile accessFile = null;

		try {
			accessFile = new RandomAccessFile(file, "r");
			// The size is checked before the whole file is read into memory.
			if (accessFile.length() <= MAX_FILE_SIZE) {

				byte[] content = new byte[(int) accessFile.length()];
				accessFile.readFully(content);
				String filename = file.getName();
				String username = System.getProperty("user.name");
				Parcel parcel = new Parcel(filename, content, username);
				// The constructor connects or throws, so a refused connection arrives as
				// ConnectException.
				socket = new Socket(destinationAddress, portNumber);
				// if we weren't able to connect to the destination address
				// then setChanged and notifyObservers will be called later
				if (socket.isConnected()) {
					outputStream = new ObjectOutputStream(
							socket.getOutputStream());
					outputStream.writeObject(parcel);
					// notify listeners the file has been sent successfully
					setChanged();
					Message message = new Message(6, "");
					notifyObservers(message);
				} else { // notify listeners the destination address is
							// unreachable
					setChanged();
					Message message = new Message(3,
							"");
					notifyObservers(message);
				}

			} else {
				// notify the listeners the file is too large
				setChanged();
				Message message = new Message(9, "");
				notifyObservers(message);
			}
		} catch (UnknownHostException ex) {
			// notify listeners the destination address is unknown
			setChanged();
			Message message = new Message(2,
					ex.getMessage());
			notifyObservers(message);
		} catch (ConnectException ex) { 
			// notify listeners the destination address is
			// unreachable
			setChanged();
			Message message = new Message(3,
					ex.getMessage());
			notifyObservers(message);
		} catch (SocketException ex) {
			// notify listeners the network is unreachable
			setChanged();
			// ConnectException is a SocketException, so its catch has to stay above this one.
			Message message = new Message(4,
					ex.getMessage());
			notifyObservers(message);
		} catch (Exception ex) {
			// Covers everything else, including a missing or unreadable file.
			logger.fatal(ex.getMessage());
			setChanged();
			Message message = new Message(1,
					ex.getMessage());
			notifyObservers(message);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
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
			// closes the socket, also when no stream was made on it
			cancel();
		}
	}

	/**
	 * Closing the socket from another thread makes a pending write fail with SocketException.
	 * socket is assigned only after the connect, so a connect in progress cannot be cut short.
	 */
	public void cancel() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ex) {
			logger.error(ex.getMessage());
		}
	}

}
