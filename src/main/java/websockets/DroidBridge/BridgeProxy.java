/*
 * Event sink and data holder for BridgeController. SetData supplies the client PKCS12 bytes and
 * the password string that Open reads, and the controller calls the hook methods as socket events
 * occur.
 */
package websockets.DroidBridge;

public class BridgeProxy
{
	/*
	 * Event hooks raised by the bridge controller; they do nothing here and
	 * are meant to be overridden.
	 */
	public void RaiseLog(String message)
	{
		// Empty stub
	}

	public void RaiseError(String message)
	{
		// Empty stub
	}

	public void RaiseOpened()
	{
		// Empty stub
	}

	public void RaiseClosed()
	{
		// Empty stub
	}

	public void RaiseMessage(String message)
	{
		// Empty stub
	}

	private byte[] _serverData;
	private byte[] _clientData;
	private String _clientStr;

	/**
	 * Stores the array references as given, so later changes by the caller are seen here.
	 */
	public void SetData(byte[] serverData, byte[] clientData, String clientStr)
	{
		_serverData = serverData;
		_clientData = clientData;
		_clientStr = clientStr;
	}

	public byte[] GetServerdata()
	{
		return _serverData;
	}

	public byte[] GetClientData()
	{
		return _clientData;
	}

	public String GetClientStr()
	{
		return _clientStr;
	}
}
