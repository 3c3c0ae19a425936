/*
 * Handles one accepted socket as a minimal HTTP/1.0 server on its own thread. Request lines are
 * read until a blank line or end of stream. Each GET line sends the payload of its path to the
 * Handler as a Message and gets a fixed 200 reply, so one connection can yield several messages.
 */
package siir.es.wifiMessages;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.StringTokenizer;

public class HttpRequestHandler implements Runnable
{
	final static String CRLF = "\r\n";
	private Socket mSocket;

	private Handler mHandler;

	private OutputStream mOutput;
	private BufferedReader mBr;

	public HttpRequestHandler(Socket socket, Handler messagehandler) throws Exception
	{
		mSocket = socket;
		mOutput = socket.getOutputStream();
		mBr = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		mHandler = messagehandler;
	}

	public void run()
	{
		try
		{
			processRequest();
		}
		catch (Exception e)
		{
			Log.e("wifiMessages", "ERROR, Can not run the handler thread", e);
		}
		finally
		{
			// Closing in finally frees the connection even when processRequest throws partway
			// through.
			try
			{
				mSocket.close();
			} catch (Exception e) {}
		}
	}

	private void processRequest() throws Exception
	{
		while (true)
		{
			String line = mBr.readLine();

			// A blank line ends the request headers, and null means the client closed the stream.
			if(line == null || line.equals(CRLF) || line.equals(""))
				break;

			StringTokenizer tokenizer = new StringTokenizer(line);
			// Only lines whose first token is GET trigger a message and a response; header lines
			// are skipped.
			if(tokenizer.nextToken().equals("GET"))
			{
				String mGet = tokenizer.nextToken();
				String mData = "";

				Message m = new Message();
				String content = "OK";
				if(mGet.matches("^/send/(.*)$"))
				{
					m.what = wifiMessages.ID_DATA_RECEIVED_URL;
					// Example: "/send/abc/def" splits to "", "send", "abc", "def", and the loop
					// rejoins from index 2 to give "abc/def"; "/send/" yields nothing and is
					// treated as OTHER.
					String[] mUrl = mGet.split("/");
					for(int i=2;i<mUrl.length;i++)
						mData += mUrl[i] + (i<(mUrl.length-1)?"/":"");

					if(mData.equals(""))
					{
						m.what = wifiMessages.ID_DATA_RECEIVED_OTHER;
						content = "wifiMessages";
					}
				}
				else
				{
					m.what = wifiMessages.ID_DATA_RECEIVED_OTHER;
					content = "wifiMessages";
				}

				// The one-argument decode uses the platform default charset; for OTHER requests
				// obj is an empty string.
				m.obj = URLDecoder.decode(mData);

				mHandler.sendMessage(m);

				try
				{
					String mServer = "Server: wifiMessages" + CRLF;
					String mStatusLine = "HTTP/1.0 200 OK" + CRLF;
					String mContentTypeLine = "Content-type: text/html" + CRLF;
					String mContentLength = "Content-Length: "+content.getBytes().length + CRLF;

					mOutput.write(mStatusLine.getBytes());
					mOutput.write(mServer.getBytes());
					mOutput.write(mContentTypeLine.getBytes());
					mOutput.write(mContentLength.getBytes());

					mOutput.write(CRLF.getBytes());

					mOutput.write(content.getBytes());
				}
				catch(Exception ex)
				{
					Log.e("wifiMessages", "Respond error", ex);
				}
			}
		}

		try
		{
			mOutput.close();
			mBr.close();
			mSocket.close();
		} catch (Exception e)
		{
			Log.e("wifiMessages", "ERROR closing socket", e);
		}
	}
}
