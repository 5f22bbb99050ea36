/*
 * Opens a TCP socket to the given address and port on an AsyncTask background thread, writes the
 * request as one line, then closes the socket without reading any reply. The response field starts
 * empty and is only filled with an exception description on failure. onPostExecute then shows it
 * on the UI thread in the optional TextView.
 */
package com.norvivio.hdc.common;

import android.os.AsyncTask;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class Client extends AsyncTask<Void, Void, Void> {

	/** dstAddress */
	String dstAddress;

	/** dstPort */
	int dstPort;

	/** response */
	String response = "";

	/** response text */
	TextView textResponse;

	/** request */
	String request;
	
	/**
	 * Constructor
	 * @param addr 접속 주소
	 * @param port 접속 포트
	 * @param request 전송할 요청
	 * @param textResponse 결과 표시 뷰
	 */
	public Client(String addr, int port, String request, TextView textResponse) {
		dstAddress = addr;
		dstPort = port;
		this.request = request;
		this.textResponse = textResponse;
	}

	@Override
	protected Void doInBackground(Void... arg0) {

		Socket socket = null;

		try {
			// The constructor both resolves the host and connects, so an unknown host lands in the
			// first catch and a refused or timed-out connection in the second.
			socket = new Socket(dstAddress, dstPort);

			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
			
			out.println(request);
			// PrintWriter buffers, and closing the socket in finally does not flush the writer, so
			// without this the line could never be sent.
			out.flush();

		} catch (UnknownHostException e) {
			e.printStackTrace();
			response = "UnknownHostException: " + e.toString();
		} catch (IOException e) {
			e.printStackTrace();
			response = "IOException: " + e.toString();
		} finally {
			// The socket stays null when the constructor threw, so there is nothing to close.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (textResponse != null)
			textResponse.setText(response);
		super.onPostExecute(result);
	}

}
