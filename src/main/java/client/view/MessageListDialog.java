/*
 * Shows a non-modal, always-on-top list of messages, with date, time and title in a table and the
 * selected message's body in a text area beside it. setMessageList swaps the table's contents for
 * the given list and hides the dialog when that list is empty. A selection listener keeps the
 * selected message and the resolve button in step with the table's selected row. The resolve
 * button passes the selected message to the client, which forwards it to the server and shows any
 * RemoteException in a message box.
 */
package client.view;

import client.model.TgClientImpl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import server.db.Message;

public class MessageListDialog extends JDialog {
	/**
	 * a dedicated concrete Model to manage the message list table.
	 *
	 */
	class MsgTableModel extends DefaultTableModel {
		/**
		 * Swapped whole by setMessageList; null before the first list arrives, which getRowCount
		 * reports as zero rows.
		 */
		private Message[] elements;

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			return false;
		}

		@Override
		public String getColumnName(int col) {
			switch (col) {
			case 0:
				return "Date";
			case 1:
				return "Time";
			default:
				return "Title";
			}
		}

		@Override
		public synchronized int getRowCount() {
			if (elements == null)
				return 0;
			return elements.length;
		}

		/**
		 * Column 0 gives the date, 1 the time and any other index the title, matching
		 * getColumnName.
		 */
		@Override
		public synchronized Object getValueAt(int row, int col) {
			Message r = elements[row];
			switch (col) {
			case 0:
				return r.getDate();
			case 1:
				return r.getTime();
			default:
				return r.getTitle();
			}
		}

		/**
		 * Between the new array being made and filled, its slots are still null; the shared lock
		 * keeps the other accessors from reading that state from another thread.
		 */
		public synchronized void setMessageList(ArrayList<Message> lst) {
			elements = new Message[lst.size()];
			lst.toArray(elements);
			this.fireTableDataChanged();
		}

		public synchronized Message getRecord(int selectedRow) {
			return elements[selectedRow];
		}
	}

	private String lineId;
	private MsgTableModel model = new MsgTableModel();
	private JTable table = new JTable(model);
	private JTextArea area = new JTextArea(3, 20);
	private Message selected;
	/**
	 * Built by getRightPanel in the constructor before the selection listener is added, because
	 * the listener enables and disables it.
	 */
	private JButton resolveBtn;
	private TgClientImpl client;

	public void setLineId(String lineId) {
		this.lineId = lineId;
		setTitle(new StringBuilder("Message List - ").append(lineId).toString());
	}

	public MessageListDialog(TgClientImpl client) {
		super((Frame) null, "Message List", false);
		this.client = client;
		add(new JScrollPane(table));
		add(getRightPanel(), BorderLayout.EAST);
		area.setWrapStyleWord(true);
		area.setLineWrap(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// getSelectedRow returns -1 when nothing is selected, for example after a new list
				// has replaced the rows, so the text is cleared and resolve is disabled.
				if (table.getSelectedRow() >= 0) {
					selected = model.getRecord(table.getSelectedRow());
					area.setText(selected.getMessage());
					resolveBtn.setEnabled(true);
				} else {
					area.setText("");
					resolveBtn.setEnabled(false);
				}
			}
		});
		setSize(500, 300);
		setAlwaysOnTop(true);
		// Closing only hides the dialog, so the same instance and its table stay available for
		// later lists.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
	}

	private Component getRightPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(new JScrollPane(area));
		panel.add(getCtlPanel(), BorderLayout.SOUTH);
		return panel;
	}

	private Component getCtlPanel() {
		JPanel panel = new JPanel();
		panel.add(getResolveBtn());
		return panel;
	}

	/**
	 * Made once and kept in the field, so later calls return the same button that the selection
	 * listener updates.
	 */
	private Component getResolveBtn() {
		if (resolveBtn == null) {
			JButton btn = new JButton("resolve");
			btn.setEnabled(false);
			btn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (selected != null) {
						try {
							// Fails with a RemoteException when the client has no server, which
							// lands in the error box below.
							client.resolveMessage(selected);
						} catch (RemoteException ex) {
							ex.printStackTrace();
							JOptionPane.showMessageDialog(MessageListDialog.this,
									"Error in resolving the message.\nMessage: " + ex.getMessage());
						}
					}
				}
			});
			resolveBtn = btn;
		}
		return resolveBtn;
	}

	public void setMessageList(ArrayList<Message> lst) {
		model.setMessageList(lst);
		// An empty list hides the dialog; a non-empty one only refills the table and does not show
		// it.
		if(lst.size() == 0)
			this.setVisible(false);
	}

}
