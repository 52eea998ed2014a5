/*
 * Builds a Swing window that sends a chosen file to one address, or receives files from listed
 * addresses, on the port typed in the first row, and shows each outcome in a status line. A click
 * on the event thread creates a FileSender or FileReceiver, registers the frame as its observer
 * and runs it on a new thread. The transfer reports back through update with a Message whose
 * number picks a sentence from SENTENCES and whose text is appended to it. The Receive button
 * toggles a single receiver on and off, and the constructor also starts a version check on its own
 * thread.
 */
package com.galtavik.turtle.gui;

import com.galtavik.turtle.net.FileReceiver;
import com.galtavik.turtle.net.FileSender;
import com.galtavik.turtle.net.Message;
import com.galtavik.turtle.utility.VersionChecker;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Observer and Observable are deprecated in the JDK, and this annotation silences those warnings.
 */
@SuppressWarnings("deprecation")
public class MainFrame extends JFrame implements Observer {

    // one sentence for each message number; the message's text follows it
    private static final String[] SENTENCES = { "", "Unexpected error: ",
            "Unknown destination address: ", "Destination unreachable: ",
            "Network unreachable: ", "Receiving failed: ", "File sent.",
            "File received from ", "Refused a file from an address that is not permitted.",
            "File too large." };

    private JTextField portField = new JTextField("9876", 5);
    private JTextField destinationField = new JTextField("127.0.0.1", 12);
    private JTextField sourcesField = new JTextField("127.0.0.1", 12);
    private JButton receiveButton = new JButton("Receive");
    private JLabel statusLabel = new JLabel("Ready.");
    private FileSender sender;
    private FileReceiver receiver;

    public MainFrame() {
        super("Turtle");
        JButton sendButton = new JButton("Send...");
        JButton cancelButton = new JButton("Cancel");
        sendButton.addActionListener(e -> send());
        // Only the latest sender is kept in the field, so Cancel reaches just the most recently
        // started transfer.
        cancelButton.addActionListener(e -> {
            if (sender != null) {
                sender.cancel();
            }
        });
        receiveButton.addActionListener(e -> receive());
        // Zero rows with one column lets GridLayout stack any number of row panels vertically.
        setLayout(new GridLayout(0, 1));
        add(row(new JLabel("Port:"), portField));
        add(row(new JLabel("Send to:"), destinationField, sendButton, cancelButton));
        add(row(new JLabel("Receive from:"), sourcesField, receiveButton));
        add(row(statusLabel));
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        pack();
        setVisible(true);
        // The check runs off the event thread so that its HTTP request does not hold up the
        // window; the frame is passed as the parent for any dialog it shows.
        new Thread(new VersionChecker(this)).start();
    }

    private static JPanel row(JComponent... components) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (JComponent component : components) {
            panel.add(component);
        }
        return panel;
    }

    /**
     * Text that is not a number makes parseInt throw NumberFormatException, so neither a sender
     * nor a receiver is created for that click.
     */
    private int port() {
        return Integer.parseInt(portField.getText().trim());
    }

    private void send() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            sender = new FileSender(port(), destinationField.getText().trim(),
                    chooser.getSelectedFile());
            sender.addObserver(this);
            new Thread(sender).start();
        }
    }

    private void receive() {
        // A null receiver means nothing is listening, so this click starts one and relabels the
        // button Stop.
        if (receiver == null) {
            receiver = new FileReceiver(port(), sourcesField.getText(),
                    System.getProperty("user.home"));
            receiver.addObserver(this);
            new Thread(receiver).start();
            receiveButton.setText("Stop");
        } else {
            // the closed socket is no failure to show
            receiver.deleteObserver(this);
            receiver.stop();
            // Clearing the field lets the next click start a fresh receiver on whatever port the
            // field then holds.
            receiver = null;
            receiveButton.setText("Receive");
        }
    }

    @Override
    public void update(Observable observable, Object argument) {
        // The number must be a valid index into SENTENCES (0 to 9), or the array lookup throws.
        Message message = (Message) argument;
        // update may be called from the transfer threads, so the label change is queued onto the
        // Swing event thread.
        SwingUtilities.invokeLater(() -> statusLabel.setText(
                SENTENCES[message.getNumber()] + message.getText()));
    }

    public static void main(String[] args) {
        // The frame is built on the event thread, as Swing requires.
        SwingUtilities.invokeLater(MainFrame::new);
    }
}
