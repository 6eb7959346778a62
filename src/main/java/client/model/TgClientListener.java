package client.model;

import java.util.ArrayList;

import server.db.Message;
import server.model.RailwayLine;
import server.model.TgBlock;

/**
 * callback interface between the model and the listener that need to react to
 * model updates.
 *
 */
public interface TgClientListener {
	/**
	 * called to notify the Gui that the current railway line information has
	 * changed.
	 */
	void railwayLineUpdated(RailwayLine railwayLine);

	/**
	 * called when the list with all TgBlocks in the railway line receives updates
	 * and the GUI shall refresh its information about this RailwayLine.
	 * 
	 * @param list the updated list of TgBlocks.
	 */
	void tgBlockListUpdated(ArrayList<TgBlock> list);

	/**
	 * when the client may know successfully the server railwayLine list, it was
	 * transferred to the Gui for setting its window.
	 */
	void railwayLineListFound(String[] lst);

	/**
	 * update the railway line with the time the simulation may have been
	 * advanced.
	 */
	void timeUpdate(long time);

	/**
	 * make the user aware about the remote pair status change.
	 * 
	 * @param connected true when bound.
	 */
	void connectionChange(boolean connected);

	/**
	 * Carries the complete message list. The list dialog replaces all its rows with it and hides
	 * itself when it is empty. Called on an RMI thread, not the Swing event thread.
	 */
	void messageUpdates(ArrayList<Message> lst);
	
}
