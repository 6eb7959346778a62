/*
 * Swing main window that shows a railway line's train graph and keeps it in step with a
 * TgClientImpl whose events it receives as its listener. A toolbar of line selector, display
 * toggles, export, edit, message and mailbox buttons sits above a TgPanel. Picking a line fetches
 * it through the client and hands it to the panel. Client callbacks then push line updates, block
 * lists, time, connection state, line lists and messages into the panel, indicator and message
 * dialog. The field crtLineId is the shared state: it filters line updates and is put back into
 * the selector when a load fails or a new line list arrives.
 */
package client.view;

import client.model.TgClientImpl;
import client.model.TgClientListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import server.db.Message;
import server.model.RailwayLine;
import server.model.TgBlock;

import util.Indicator;
import util.Util;

public class TrainGraph extends JFrame implements TgClientListener {

	private TgPanel tgPanel;
	private TgClientImpl client;
	private JComboBox<String> railwayLineCb = new JComboBox<>();
	/**
	 * Id of the line the panel shows; null until a fetch returns a non-null line, so the message
	 * button stays disabled until then.
	 */
	private String crtLineId;
	private Indicator connectionIndicator = new Indicator(false);
	private JButton mailBoxBtn;
	private JButton messageBtn;
	
	private ArrayList<Message> messageList;
	private MessageListDialog messageListDialog;

	public TrainGraph() throws RemoteException {
		super("Train Graph");
		
		// The panel must exist before getOptionPanel runs, because the checkboxes read their
		// starting state from it.
		tgPanel = new TgPanel();
		client = new TgClientImpl();
		client.setTgClientListener(this);
		messageListDialog = new MessageListDialog(client);
		
		railwayLineCb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A null selection, for example from an empty model, does nothing.
				String lineId = (String) railwayLineCb.getSelectedItem();
				if (lineId != null) {
					try {
						// A null line from the client leaves the title, panel and crtLineId
						// unchanged and shows no error.
						RailwayLine railwayLine = client.getRailwayLine(lineId);
						if (railwayLine != null) {
							crtLineId = lineId;
							tgPanel.setRailwayLine(railwayLine);
							setTitle("Train Graph - " + lineId);
							messageBtn.setEnabled(true);
							messageListDialog.setLineId(lineId);
						}
					} catch (RemoteException e1) {
						e1.printStackTrace();
						JOptionPane.showMessageDialog(TrainGraph.this,
								"Error in loading the railway line.\nMessage: " + e1.getMessage());
						// The box goes back to the line still shown.
						railwayLineCb.setSelectedItem(crtLineId);
					}
				}
			}
		});

		// getOptionPanel also fills the messageBtn and mailBoxBtn fields, which the selector
		// listener and messageUpdates use later.
		add(getOptionPanel(), BorderLayout.NORTH);
		add(tgPanel);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(800, 600);
		setVisible(true);
	}

	private Component getOptionPanel() {
		JToolBar tb = new JToolBar(JToolBar.HORIZONTAL);
		tb.setFloatable(false);
		tb.setLayout(new FlowLayout(FlowLayout.LEADING));
		tb.add(connectionIndicator);
		tb.add(new JLabel("Railway Line:"));
		tb.add(railwayLineCb);
		tb.add(getTimebarCb());
		tb.add(getStopNameCb());
		tb.add(getExclusiveCb());
		tb.add(getExportBtn());
		tb.add(getEditBtn());
		tb.add(getMessageBtn());
		tb.add(getMailBoxBtn());
		return tb;
	}
	
	/**
	 * Built once and kept in a field so messageUpdates can enable it; starts disabled until a
	 * non-empty message list arrives.
	 */
	private Component getMailBoxBtn() {
		if (mailBoxBtn == null) {
			JButton btn = new JButton();
			// With no icon found, the button falls back to a text label; the message and export
			// buttons do the same.
			ImageIcon icon = Util.getIcon(TrainGraph.class, "images/mailbox.png");
			if (icon != null) {
				btn.setIcon(icon);
			} else {
				btn.setText("mailbox");
			}
			btn.setEnabled(false);
			btn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Rectangle bz = TrainGraph.this.getBounds();
					// Places the dialog 100 px in from the frame's right edge and 100 px below its
					// top; a frame at x=0 and 800 wide with a 300-wide dialog puts it at x=400.
					messageListDialog.setLocation(bz.x + bz.width - messageListDialog.getWidth() - 100, bz.y + 100);
					messageListDialog.setVisible(true);
				}
			});
			mailBoxBtn = btn;
		}
		return mailBoxBtn;
	}

	/**
	 * Enabled only once a line has loaded through the selector.
	 */
	private Component getMessageBtn() {
		if (messageBtn == null) {
			JButton btn = new JButton();
			ImageIcon icon = Util.getIcon(TrainGraph.class, "images/message.png");
			if (icon != null) {
				btn.setIcon(icon);
			} else {
				btn.setText("message");
			}
			btn.setEnabled(false);
			btn.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// The line id comes from the client's getCrtLineId, not from this window's
					// crtLineId field.
					MessageEditor editor = new MessageEditor(TrainGraph.this,
							client.getId(),
							client.getCrtLineId());
					Message message = editor.getMessage();
					// A null message from the editor sends nothing; a remote failure is shown in a
					// dialog and the message is dropped.
					if (message != null) {
						try {
							client.registerMessage(message);
						} catch (RemoteException e1) {
							e1.printStackTrace();
							JOptionPane.showMessageDialog(TrainGraph.this,
									"Error in sending the message.\nMessage: " + e1.getMessage());
						}
					}
				}
			});
			messageBtn = btn;
		}
		return messageBtn;
	}

	private Component getEditBtn() {
		JButton btn = new JButton("edit");
		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Each click flips the panel's edit mode.
				tgPanel.setEditable(!tgPanel.isEditable());
			}
		});
		return btn;
	}

	private Component getExportBtn() {
		JButton btn = new JButton();
		ImageIcon icon = Util.getIcon(TrainGraph.class, "images/export.png");
		if (icon != null) {
			btn.setIcon(icon);
		} else {
			btn.setText("export");
		}
		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// save to image, in the file the user chooses
				JFileChooser chooser = new JFileChooser();
				// Suggests tg.png; cancelling the dialog returns without exporting, and an
				// IOException is reported rather than thrown.
				chooser.setSelectedFile(new File("tg.png"));
				if (chooser.showSaveDialog(TrainGraph.this) != JFileChooser.APPROVE_OPTION)
					return;
				File file = chooser.getSelectedFile();
				try {
					tgPanel.export(file);
				} catch (IOException e1) {
					JOptionPane.showMessageDialog(TrainGraph.this,
							"Error in exporting.\nMessage: " + e1.getMessage());
				}
			}
		});
		return btn;
	}

	public JCheckBox getExclusiveCb() {
		// Each call makes a new checkbox whose starting state is read from the panel, so box and
		// panel agree from the start.
		JCheckBox cb = new JCheckBox("Exclusive", tgPanel.isExclusive());
		cb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JCheckBox cb = (JCheckBox) e.getSource();
				tgPanel.setExclusive(cb.isSelected());
			}
		});
		return cb;
	}

	public JCheckBox getStopNameCb() {
		JCheckBox cb = new JCheckBox("Stop Name", tgPanel.isStopNameVisible());
		cb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JCheckBox cb = (JCheckBox) e.getSource();
				tgPanel.setStopNameVisible(cb.isSelected());
			}
		});
		return cb;
	}

	public JCheckBox getTimebarCb() {
		JCheckBox cb = new JCheckBox("Timebar", tgPanel.isTimebarVisible());
		cb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JCheckBox cb = (JCheckBox) e.getSource();
				tgPanel.setTimebarVisible(cb.isSelected());
			}
		});
		return cb;
	}

	public static void main(String[] args) {
		try {
			// A failure here only shows its message; startup goes on with the default look and
			// feel.
			UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, e.getMessage());
		}
		try {
			new TrainGraph();
		} catch (Exception e) {
			// Writes the exception class and full stack trace into a scrollable text area, then
			// the process exits with status 0 once the dialog is closed.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println("Error in starting Train Graph\n");
			pw.printf("Exception: %s\n", e.getClass().getCanonicalName());
			e.printStackTrace(pw);
			pw.close();

			JTextArea area = new JTextArea(40, 70);
			area.setText(sw.toString());
			// display
			JOptionPane.showMessageDialog(null, new JScrollPane(area));
			System.exit(0);
		}
	}

	@Override
	public void railwayLineUpdated(RailwayLine railwayLine) {
		// Updates for other lines are ignored; while crtLineId is null nothing matches, so nothing
		// is redrawn.
		if (railwayLine.getLineId().equals(crtLineId))
			tgPanel.setRailwayLine(railwayLine);
	}

	@Override
	public void tgBlockListUpdated(ArrayList<TgBlock> list) {
		tgPanel.setBlockList(list);
	}

	@Override
	public void railwayLineListFound(String[] railwayLines) {
		// Swapped on the event thread, as the list comes from the connection's thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Replaces the whole model instead of editing the old one; the array is copied,
				// and the previous crtLineId is selected again if it is still listed.
				TrainGraph.this.railwayLineCb.setModel(new DefaultComboBoxModel<String>() {
					private String[] elements;
					{
						if (railwayLines != null) {
							elements = railwayLines.clone();
							this.setSelectedItem(crtLineId);
						}
					}

					@Override
					public int getSize() {
						// A null line list gives an empty selector.
						if (elements == null) {
							return 0;
						} else {
							// Returns the length of the incoming array, which equals that of the
							// copy in elements.
							return railwayLines.length;
						}
					}

					@Override
					public String getElementAt(int index) {
						return elements[index];
					}
				});
			}
		});

	}

	@Override
	public void timeUpdate(long time) {
		tgPanel.updateTime(time);
	}

	@Override
	public void connectionChange(boolean connected) {
		// The toolbar indicator and the panel both take the new state.
		connectionIndicator.setStatus(connected);
		tgPanel.setConnectionStatus(connected);
	}

	@Override
	public void messageUpdates(ArrayList<Message> lst) {
		messageList = lst;
		// The mailbox opens only when at least one message is waiting; the dialog receives the
		// list every time, empty or not.
		mailBoxBtn.setEnabled(lst.size() > 0);
		messageListDialog.setMessageList(lst);
	}
}
