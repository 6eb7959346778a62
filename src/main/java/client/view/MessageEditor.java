/*
 * Collects a title and body for a new Message in a modal dialog. The constructor ends by showing
 * the dialog, so it returns only after cancel or ok has disposed it. The caller then reads
 * getMessage, which holds a Message built from the given owner, line id and the entered text after
 * ok, and null after cancel.
 */
package client.view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import server.db.Message;

public class MessageEditor extends JDialog {
	private JTextField titleField = new JTextField(10);
	private JTextArea messageArea = new JTextArea(10, 30);
	private Message message;
	private final String owner;
	private final String lineId;

	/**
	 * Blocks inside setVisible(true) until a button disposes the dialog, because the dialog is
	 * modal, so all the layout must be built before that last call.
	 */
	public MessageEditor(JFrame parent, String owner, String lineId) {
		super(parent, "Message Editor", true);
		this.owner = owner;
		this.lineId = lineId;
		add(getTopPanel(), BorderLayout.NORTH);

		add(new JScrollPane(messageArea));
		messageArea.setLineWrap(true);
		messageArea.setWrapStyleWord(true);

		add(getCtlPanel(), BorderLayout.SOUTH);
		pack();
		// The window's close box does nothing, so only the two buttons can end the dialog.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	private Component getCtlPanel() {
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		tb.setLayout(new FlowLayout(FlowLayout.TRAILING));
		tb.add(getCancelBtn());
		tb.add(getOkBtn());
		return tb;
	}

	private JButton getCancelBtn() {
		JButton btn = new JButton("cancel");
		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		return btn;
	}

	private JButton getOkBtn() {
		JButton btn = new JButton("ok");
		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This is the only place the result is set, so a cancelled dialog leaves it null.
				message = new Message(owner, lineId, titleField.getText(), messageArea.getText());
				dispose();
			}
		});
		return btn;
	}

	private Component getTopPanel() {
		JToolBar tb = new JToolBar();
		tb.setLayout(new BorderLayout());
		tb.setFloatable(false);
		tb.add(new JLabel("Title: "), BorderLayout.WEST);
		tb.add(titleField);
		return tb;
	}

	/**
	 * Null unless ok was pressed.
	 */
	public Message getMessage() {
		return message;
	}
}
