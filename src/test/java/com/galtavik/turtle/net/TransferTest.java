/*
 * Runs FileSender and FileReceiver against each other over loopback and checks the outcomes by
 * message number, which indexes MainFrame's SENTENCES. Each test that receives starts a receiver
 * on a free port in its own thread. Its home is a temporary folder whose Desktop subfolder takes
 * the files it writes, and its messages collect in a queue that tests poll with a timeout. Most
 * sends run synchronously on the test thread, so their message is already queued when run returns.
 * After each test the receiver is stopped.
 */
package com.galtavik.turtle.net;

import static org.junit.Assert.*;

import java.io.File;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Observable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

@SuppressWarnings("deprecation")
public class TransferTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BlockingQueue<Message> received;
    private FileReceiver receiver;
    private Thread receiverThread;
    private int port;

    /**
     * Binding port 0 makes the system pick an unused port, which is closed again at once; tests
     * that send here expect nobody to be listening on it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private File startReceiver(String sourceAddresses) throws Exception {
        File home = folder.newFolder();
        File desktop = new File(home, "Desktop");
        desktop.mkdir();
        port = freePort();
        // The received files are expected in home/Desktop, which is why that subfolder is created
        // first.
        receiver = new FileReceiver(port, sourceAddresses, home.getPath());
        received = observe(receiver);
        receiverThread = new Thread(receiver);
        receiverThread.start();
        return desktop;
    }

    private File file(String name, long length) throws Exception {
        File file = new File(folder.newFolder(), name);
        // The file is sized first and the name is then written at offset 0; for example, "a.txt"
        // with length 100 gives 5 name bytes followed by 95 zero bytes.
        try (RandomAccessFile accessFile = new RandomAccessFile(file, "rw")) {
            accessFile.setLength(length);
            accessFile.write(name.getBytes());
        }
        return file;
    }

    private static BlockingQueue<Message> observe(Observable observable) {
        BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
        // The listener runs on whichever thread notifies, so a thread-safe queue hands the
        // messages over to the test thread.
        observable.addObserver((o, arg) -> messages.add((Message) arg));
        return messages;
    }

    private static int send(FileSender sender) {
        BlockingQueue<Message> messages = observe(sender);
        sender.run();
        // A poll without waiting is enough because run has already returned; if no message came,
        // poll gives null and getNumber throws NullPointerException.
        return messages.poll().getNumber();
    }

    // sends to the receiver, again while it is not yet listening
    private int sendToReceiver(File file) throws Exception {
        int number = send(new FileSender(port, "127.0.0.1", file));
        // Number 3 is "Destination unreachable"; the send is retried up to 50 times at 100 ms,
        // about five seconds in all, until the receiver thread has bound the port.
        for (int i = 0; number == 3 && i < 50; i++) {
            Thread.sleep(100);
            number = send(new FileSender(port, "127.0.0.1", file));
        }
        return number;
    }

    private void write(Object object) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port);
                ObjectOutputStream outputStream = new ObjectOutputStream(socket.getOutputStream())) {
            outputStream.writeObject(object);
        }
    }

    private int nextReceived() throws Exception {
        // After 10 seconds without a message, poll returns null and the test fails with
        // NullPointerException rather than hanging.
        return received.poll(10, TimeUnit.SECONDS).getNumber();
    }

    @After
    public void stopReceiver() {
        // senderReportsErrors never starts a receiver, so the field can be null here.
        if (receiver != null) {
            receiver.stop();
        }
    }

    @Test
    public void sendsFileToPermittedAddress() throws Exception {
        // The permitted list is comma-separated, and the sender connects from the second entry.
        File desktop = startReceiver("127.0.0.2,127.0.0.1");
        File file = file("a.txt", 100);
        // 6 is "File sent." and 7 is "File received from ", whose text the test expects to be the
        // sending user's name.
        assertEquals(6, sendToReceiver(file));
        Message message = received.poll(10, TimeUnit.SECONDS);
        assertEquals(7, message.getNumber());
        assertEquals(System.getProperty("user.name"), message.getText());
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                Files.readAllBytes(new File(desktop, "a.txt").toPath()));
        // connections that fail end neither the receiver nor the next transfer
        new Socket("127.0.0.1", port).close();
        // A connection that closes without data gives 5, "Receiving failed".
        assertEquals(5, nextReceived());
        write("not a parcel");
        // An object that is not a Parcel gives 1, "Unexpected error".
        assertEquals(1, nextReceived());
        assertEquals(6, sendToReceiver(file));
        assertEquals(7, nextReceived());
    }

    @Test
    public void refusesAddressNotPermitted() throws Exception {
        File desktop = startReceiver("127.0.0.2");
        sendToReceiver(file("a.txt", 10));
        // 8 is the refusal of an address that is not permitted.
        assertEquals(8, nextReceived());
        // 127.0.0.20 begins with the permitted address but is another one
        new Socket("127.0.0.1", port, InetAddress.getByName("127.0.0.20"), 0).close();
        assertEquals(8, nextReceived());
        // An empty Desktop shows that refused connections wrote nothing.
        assertEquals(0, desktop.list().length);
    }

    @Test
    public void namesTakenOrWithFoldersAreChanged() throws Exception {
        File desktop = startReceiver("127.0.0.1");
        File withExtension = file("a.txt", 10);
        File withoutExtension = file("b", 10);
        // Sending a.txt three times and b twice expects a number, starting at 2, inserted before
        // any extension: a.txt, a2.txt, a3.txt, b, b2.
        for (File file : new File[] { withExtension, withExtension, withExtension,
                withoutExtension, withoutExtension }) {
            sendToReceiver(file);
            assertEquals(7, nextReceived());
        }
        // A Parcel written directly with "../c.txt" is expected to land as c.txt inside Desktop,
        // not in its parent folder.
        write(new Parcel("../c.txt", new byte[1], "user"));
        assertEquals(7, nextReceived());
        String[] names = desktop.list();
        Arrays.sort(names);
        assertArrayEquals(new String[] { "a.txt", "a2.txt", "a3.txt", "b", "b2", "c.txt" }, names);
    }

    @Test
    public void senderReportsErrors() throws Exception {
        File file = file("a.txt", 10);
        File large = file("large", FileSender.MAX_FILE_SIZE + 1);
        // 9, "File too large", is expected even though nothing listens on the port, while a
        // normal-sized file to a free port gives 3.
        assertEquals(9, send(new FileSender(freePort(), "127.0.0.1", large)));
        assertEquals(3, send(new FileSender(freePort(), "127.0.0.1", file)));
        // A host name that cannot be parsed gives 2, "Unknown destination address".
        assertEquals(2, send(new FileSender(freePort(), "[not a host", file)));
    }

    @Test
    public void stopEndsReceivingAndCancelEndsSending() throws Exception {
        startReceiver("127.0.0.1");
        sendToReceiver(file("a.txt", 10));
        assertEquals(7, nextReceived());
        receiver.stop();
        // The join waits at most 10 seconds, so a receiver that stays alive fails the next
        // assertion instead of blocking the test.
        receiverThread.join(10000);
        assertFalse(receiverThread.isAlive());

        // a listener that never reads, so that the send waits until it is cancelled
        try (ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            FileSender sender = new FileSender(listener.getLocalPort(), "127.0.0.1",
                    file("large", 64000000));
            BlockingQueue<Message> messages = observe(sender);
            Thread senderThread = new Thread(sender);
            senderThread.start();
            // Cancel is repeated on every pass until the thread ends, for at most 100 passes of
            // 100 ms.
            for (int i = 0; senderThread.isAlive() && i < 100; i++) {
                Thread.sleep(100);
                sender.cancel();
            }
            assertFalse(senderThread.isAlive());
            // A cancelled send reports 4, "Network unreachable".
            assertEquals(4, messages.poll().getNumber());
        }
    }
}
