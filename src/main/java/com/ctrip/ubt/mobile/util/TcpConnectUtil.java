/*
 * Runs a short-lived TCP exchange with a collection server: choose an address, connect, send one
 * request, read one framed reply. getConnectIP takes a debug override, or a DNS result checked
 * against the configured IP_LIST, or the highest ping weight, or a random list entry.
 * createConnection then opens the socket field, which sendTcpReq uses and closes in its finally
 * block. Each request therefore needs a fresh createConnection first, and because the socket and
 * streams are instance fields, concurrent sends on one instance would share them. Errors go to
 * ErrorCollection and the log rather than being thrown.
 */
package com.ctrip.ubt.mobile.util;

import android.text.TextUtils;

import com.ctrip.ubt.mobile.Environment;
import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.metric.ErrorCollection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class TcpConnectUtil {
	private static final String LOG_TAG = "UBTMobileAgent-"
			+ TcpConnectUtil.class.getSimpleName();

	/**
	 * Connect timeout in milliseconds (15 s), passed to Socket.connect.
	 */
	private static final int CONNECT_TIMEOUT = 15000;

	/**
	 * Read timeout in milliseconds (30 s). A blocking read that waits longer throws
	 * SocketTimeoutException, which sendTcpReq catches, returning null.
	 */
	private static final int READ_TIMEOUT = 30000;

	private Socket socket = null;

	private OutputStream outputStream = null;

	private InputStream inputStream = null;

	/**
	 * Time of the last reported connect failure, used to throttle failure reports in
	 * socketConnect.
	 */
	private long lastSendErrorTime = 0;

	/** 关闭Socket连接 **/
	public void closeSocket() {
		// Only closes a socket that is open and connected; a socket that never connected is left
		// untouched here.
		if (null != socket && !socket.isClosed() && socket.isConnected()) {
			try {
				socket.close();
			} catch (IOException e) {
				ErrorCollection.getInstance().putError("closeSocket",
						" ErrMsg:" + handleErrorMessage(e.getMessage()));
				LogCatUtil.e(LOG_TAG, e.getMessage());
			}
		}
	}

	public boolean createConnection() {
		// Returns false when no address is chosen or the connect fails, and true once the socket
		// field is connected.
		String ConnectIP = getConnectIP();

		if ("" != ConnectIP) {
			if (!socketConnect(ConnectIP)) {
				LogCatUtil.e(LOG_TAG,
						"TCP server can't to connect succeed." + ConnectIP);
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * TCP System find Best App Server IP!
	 */
	public String getConnectIP() {
		String debugIP = DebugUtil.getTCPDebugIP();
		// A non-empty debug IP is returned as given with no port appended, so it must already be
		// in host:port form for socketConnect.
		if (!TextUtils.isEmpty(debugIP)) {
			return debugIP;
		}
		String serverIP = getServerIPByHostName();
		String connectIP = serverIP;
		if (Environment.PRD == UBTMobileAgent.getInstance().getCurrentEnv()) {
			connectIP += ":80";
		} else {
			connectIP += ":8080";
		}
		String tcpIpList = DispatcherContext.getInstance().getConfigString(
				"IP_LIST", "");
		String selectedIP = "";
		// Without an IP_LIST config nothing can be checked or chosen, so an empty string signals
		// failure.
		if (null == tcpIpList || tcpIpList.trim().length() < 1) {
			LogCatUtil.e(LOG_TAG, "Not found the TCP server address String.");
			return "";
		}else if (!TextUtils.isEmpty(serverIP) && tcpIpList.indexOf(connectIP) != -1) {
			// The DNS answer is used only when its host:port text appears as a substring of the
			// comma-separated IP_LIST.
			selectedIP = connectIP;
		} else {
			// Otherwise the address with the highest ping weight is used.
			selectedIP = getTargetIPByPing().trim();
			LogCatUtil.w(LOG_TAG, "Can't find ip: " + selectedIP
					+ " in the IPlist by ping hostname, " + "maybe tcp hijacking. So select the best ip by ping: " + selectedIP);
			// A ping result of length 0 or 1 counts as no result, so a random list entry is chosen
			// instead.
			if (selectedIP.length() <= 1) {
				String ipArray[] = tcpIpList.split(",");
				if(ipArray.length >= 1) {
					// Random index in [0, length), e.g. a three-entry list yields 0, 1 or 2.
					// Entries are used without trimming.
					int rand = new Random().nextInt(ipArray.length);
					selectedIP = ipArray[rand];
				}
				LogCatUtil.e(LOG_TAG, "Maybe tcp hijacking, "
						+ "so randomly select the ip: " + selectedIP + " in the ipList.");
			}
		}
		return selectedIP;
	}

	public String getServerIPByHostName() {
		// Resolves TCP_HOST via DNS to a textual IP. The empty string comes back when no host is
		// configured or resolution fails, after the error is recorded.
		String hostName = getTCPHostName();
		if (TextUtils.isEmpty(hostName))
			return "";

		String ipNameAddress = "";

		try {
			// Get the host name address.
			ipNameAddress = InetAddress.getByName(hostName).getHostAddress();
		} catch (UnknownHostException e) {
			ErrorCollection.getInstance().putError(
					"getServerIPByHostName",
					"HostName:" + hostName + " ErrMsg:"
							+ handleErrorMessage(e.getMessage()));
			LogCatUtil.e(LOG_TAG, e.getMessage());
		} catch (Exception e) {
			ErrorCollection.getInstance().putError(
					"getServerIPByHostName",
					"HostName:" + hostName + " ErrMsg:"
							+ handleErrorMessage(e.getMessage()));
			LogCatUtil.e(LOG_TAG, "Can't resolved hostName: "
					+ hostName + " to IP." + e.getMessage());
		}

		return ipNameAddress;
	}

	public String getTCPHostName() {
		String hostName = DispatcherContext.getInstance().getConfigString(
				"TCP_HOST", "");
		if (TextUtils.isEmpty(hostName))
			return "";
		return hostName;
	}

	public String getTargetIPByPing() {
		String targetIP = "";
		ConcurrentHashMap<String, Integer> ipWeightMap = ConnectionIPByPing
				.getInstance().getIPWeight();
		if (!ipWeightMap.isEmpty()) {
			// Returns the key with the largest weight above zero; ties keep the first entry
			// iterated. An empty map, or weights all at or below zero, give the empty string.
			int maxWeight = 0;
			for (Map.Entry<String, Integer> entry : ipWeightMap.entrySet()) {
				if (entry.getValue() > maxWeight) {
					maxWeight = entry.getValue();
					targetIP = entry.getKey();
				}
			}
		}
		return targetIP;
	}

	public String handleErrorMessage(String message) {
		// Cuts error text to at most 100 characters for reporting; null or blank messages become
		// the empty string.
		String errMsg = "";
		if (message == null || message.trim().length() < 1)
			return errMsg;
		if (message.length() >= 100)
			errMsg = message.substring(0, 100);
		else
			errMsg = message;
		return errMsg;
	}

	public byte[] sendTcpReq(byte[] postBytes) {
		// Writes postBytes, then reads a reply framed as a 4-byte big-endian version, a 4-byte
		// big-endian length and the payload. With no socket the exception is caught and null
		// returned, and an incomplete header or payload also gives null.
		byte[] returnPackageResult = null;

		try {

			outputStream = socket.getOutputStream();
			outputStream.write(postBytes);
			outputStream.flush();

			int nLen = 0;
			inputStream = socket.getInputStream();
			byte[] arr = new byte[32];
			byte[] arrLen = new byte[4];
			byte[] arrVer = new byte[4];
			// The first read returns anywhere from 0 to 32 bytes. The loop tops it up until the
			// 8-byte header is complete or the stream ends, which sets nLen to -1.
			nLen = inputStream.read(arr);
			while (nLen >= 0 && nLen < 8) {
				int n = inputStream.read(arr, nLen, 8 - nLen);
				nLen = n < 0 ? -1 : nLen + n;
			}

			if (nLen >= 0) {
				System.arraycopy(arr, 0, arrVer, 0, 4);
				System.arraycopy(arr, 4, arrLen, 0, 4);
				int bigEndianlength = NumberUtil.decodeIntBigEndian(arrLen, 0);
				
				int ver = NumberUtil.decodeIntBigEndian(arrVer, 0);
				LogCatUtil.d(LOG_TAG, "Response the data version is: " + ver + " ,length is: " + bigEndianlength);

				// payload length is capped at 32 bytes
				int length = 32;
				if (bigEndianlength < 32)
					length = bigEndianlength;
                // The payload is already in arr when the first read covered header plus payload,
                // e.g. a length of 10 needs nLen of at least 18. With length 32 this cannot hold
                // because arr has only 32 bytes, so such replies take the else branch.
                if (nLen >= length+8) {
                	// block 根据bigEndianlength数值读取固定大小的数据
					returnPackageResult = new byte[length];
					System.arraycopy(arr, 8, returnPackageResult, 0, length);
                } else {//该分支如果读出的数据超过24，需要处理
                	//读出的数据不足，继续读剩余字节，cache好
                    byte[] arr2 = new byte[length];
                    // Keeps the payload bytes already read (nLen 20 gives 12) and reads on until
                    // length is reached or the stream ends. A short reply leaves the result null.
                    int got = nLen - 8;
                    System.arraycopy(arr, 8, arr2, 0, got);
                    while (got < length) {
                    	int n = inputStream.read(arr2, got, length - got);
                    	if (n < 0)
                    		break;
                    	got += n;
                    }
                    if (got >= length) {
                    	returnPackageResult = arr2;
                    }
                	//落地日志，监控发送的
					LogCatUtil.e(LOG_TAG, "Response the data length is: " + length + " ,is bigger than 24, so continue to read the (length-24)bytes data from the socket stream.");
					// This branch is recorded in ErrorCollection even when the remaining bytes
					// arrived.
					ErrorCollection.getInstance().putError("sendTcpReq",
							"ErrMsg:" + "Response the data bigEndianlength is:" + bigEndianlength);
                }
			}

		} catch (Throwable e) {
			ErrorCollection.getInstance().putError("sendTcpReq", " ErrMsg:"
					+ handleErrorMessage(e.getMessage()));
			LogCatUtil.e(LOG_TAG, e.getMessage(), e);
		} finally {
			try {
				// Closing either socket stream also closes the socket, so closeSocket then usually
				// finds it closed and does nothing.
				if (outputStream != null)
					outputStream.close();
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				ErrorCollection.getInstance().putError("sendTcpReq",
						" ErrMsg:" + handleErrorMessage(e.getMessage()));
				LogCatUtil.e(LOG_TAG, e.getMessage());
			}

			closeSocket();
		}

		return returnPackageResult;
	}

	/** socket server initiative. **/
	public boolean socketConnect(String ServerAddressString) {
		// Expects host:port. A missing or non-numeric port throws inside the try and is handled
		// like any connect failure. Each call replaces the socket field with a new Socket.
		try {
			socket = new Socket();
			socket.setTcpNoDelay(true);
			/** 设置读数据超时的时间 **/
			socket.setSoTimeout(READ_TIMEOUT);

			String address = ServerAddressString.split(":")[0];
			int port = Integer.parseInt(ServerAddressString.split(":")[1]);

			SocketAddress socketAddress = new InetSocketAddress(address, port);

			socket.connect(socketAddress, CONNECT_TIMEOUT);

		} catch (Exception e) {
			// lastSendErrorTime is refreshed on every failure, so failures arriving less than five
			// minutes apart keep suppressing the trace, error record and log until a five-minute
			// quiet gap. The socket is still closed each time.
			if ((System.currentTimeMillis() - lastSendErrorTime) >= 300000)// 差距5分钟，打印一次日志
			{
				HashMap propertyMap = new HashMap();
				propertyMap.put("ip", ServerAddressString);
				// Reports the failed address as a trace event with an ip property.
				UBTMobileAgent.getInstance().trace(
						"fx.ubt.mobile.socket.switch", propertyMap);
				String errMsg = handleErrorMessage(e.getMessage());
				ErrorCollection.getInstance().putError("socketConnect",
						"ServerIP:" + ServerAddressString + " ErrMsg:" + errMsg);
				LogCatUtil.e(LOG_TAG, "Can't to connect the TCP server: "
						+ ServerAddressString);
			}

			if (null != socket) {
				try {
					socket.close();
				} catch (IOException e1) {
					ErrorCollection.getInstance().putError(
							"socketClose",
							"ErrMsg:" + handleErrorMessage(e1.getMessage()));
					LogCatUtil.e(LOG_TAG, "Can't to connect the TCP server: "
									+ ServerAddressString + ", close socket fail.");
				}
			}

			lastSendErrorTime = System.currentTimeMillis();

			return false;
		}
		return true;
	}

	public boolean socketIsAlive() {
		// True only for a socket that connected and is not yet closed; it does not detect a peer
		// that dropped the connection.
		if (null != socket && !socket.isClosed() && socket.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

}
