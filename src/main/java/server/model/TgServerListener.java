/*
 * Receives notices from TgServerImpl as clients register, renew and expire, and when the server
 * starts; the server checks for a null listener before each call.
 */
package server.model;

import client.model.TgClient;

public interface TgServerListener {
	public void tgClientRegistered(TgClient client);
	
	public void tgClientExpired(TgServerImpl.RegRecord record);
	
	public void tgClientRenewed(TgClient tgClient);
	
	public void tgServerStarted();
	
	public void tgServerMessage(String msg);
}
