/*
 * Runs server requests one at a time. addRequest either hands a request to the background
 * ServerThread at once or appends it to a first-in, first-out queue. Results come back as Messages
 * to ServerHandler. The handler matches each result to the current request, reports it through the
 * request's callback, clears the current slot, then starts the next queued request that is not
 * done. The current-request field and the queue are shared by the public methods and the handler.
 */
package com.taldetor.android.api.service;

import android.os.Handler;
import android.os.Message;

import com.taldetor.android.L;
import com.taldetor.android.api.controller.Taldetor;

import java.net.URL;
import java.nio.channels.IllegalSelectorException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class Server
{
	private final URL url;
	private final ServerThread serverThread;
	/**
	 * The request now handed to the server thread, or null when idle; at most one request executes
	 * at a time.
	 */
	private Request req;
	/**
	 * Created in a field initializer with the default Handler constructor, so it binds to the
	 * Looper of the thread that constructs Server, and results are handled there.
	 */
	private final ServerHandler serverHandler = new ServerHandler();
	/**
	 * Requests waiting behind req, in arrival order.
	 */
	private final LinkedList<Request> requestQueue = new LinkedList<Request>();
	/**
	 * Read once at construction; when true, the AssertionError checks in popNextRequest and
	 * startProcessingRequest run.
	 */
	private boolean assertionEnabled;
	private HttpProcessor httpProcessor;

	public void notifyServerThread()
	{
		serverThread.wakeUp();
	}

	public Server(URL  url)
	{
		assertionEnabled = Taldetor.isAssertionEnabled();
		this.url = url;
		serverThread = new ServerThread(serverHandler);
		// The worker thread runs at the lowest Java thread priority.
		serverThread.setPriority(Thread.MIN_PRIORITY);
		byte value;
		MessageDigest messagedigest;
		try
		{
			messagedigest = MessageDigest.getInstance("SHA1");
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new IllegalStateException();
		}
		messagedigest.reset();
		messagedigest.update("http://service.example/v1".getBytes());
		byte firstDigest[] = messagedigest.digest();
		messagedigest.reset();
		messagedigest.update("https://service.example/api".getBytes());
		byte secondDigest[] = messagedigest.digest();
		// Mix both digests into a 16-byte key
		byte derivedKey[] = new byte[16];
		for(int i = 0; i < derivedKey.length; i++)
		{
			value = (byte)(secondDigest[(i + 3) % secondDigest.length] ^ firstDigest[(6 + i) % firstDigest.length] ^ (byte)62);
			derivedKey[i] = value;
		}
		httpProcessor = new HttpProcessor(getUrl(), serverThread, null);
		for(int j = 0; j < firstDigest.length; j++)
		{
			value = firstDigest[j];
			firstDigest[j] = (byte)(value ^ 0x1a);
		}
		httpProcessor.setPassword("Base64.a(abyte0)");
		for(int k = 0; k < secondDigest.length; k++)
		{
			value = secondDigest[k];
			secondDigest[k] = (byte)(value ^ 0x35);
		}
		httpProcessor.setUserName("Base64.a(abyte1)");
		// The processor is attached before start() so the thread has it from its first run.
		serverThread.setHttpProcessor(httpProcessor);
		serverThread.start();
	}

	public void addRequest(Request request)
	{
		L.d("Server", "addRequest: ", request);
		// Rejects a request that is already queued or running, so one object is never queued twice
		// or restarted while in flight.
		if(request.getState() == Request.State.ENQUEUED || request.getState() == Request.State.EXECUTING)
			throw new IllegalStateException("Request already enqueued or executing");
		if(request.getAction() == null)
			throw new IllegalStateException("Request action is not set");
		if(request.getRequestMethod() == null)
			throw new IllegalStateException("Request method is not set");
		// A missing ext object is created so the method name can be stored in it; the method's
		// toString() is written under the key method, replacing any earlier value.
		JSONObject ext = request.getExt();
		if(ext == null)
		{
			ext = new JSONObject();
			request.setExt(ext);
		}
		try
		{
			L.d("Server", "reqeust data:", request.getExt(), " method:", request.getRequestMethod());
			request.getExt().put("method", request.getRequestMethod().toString());
		}
		catch(JSONException e)
		{
			throw new IllegalSelectorException();
		}
		// The queue is checked as well as req. During a completion callback req is already null,
		// but requests may still be waiting, and a new request must go behind them rather than
		// jump ahead.
		if(req != null || !requestQueue.isEmpty())
		{
			request.setStateEnqueued();
			requestQueue.add(request);
		} else
		{
			startProcessingRequest(request);
		}
	}

	public void cancelRequest(Request request)
	{
		L.d("Server", "cancelRequest: ", request);
		// A running request is also aborted on the server thread. A queued one is only cancelled
		// and reported, and stays queued until popNextRequest polls it and skips it if isDone() is
		// true.
		if(req == request)
		{
			doCancelCurrentRequest();
		} else
		{
			request.doCancel();
			request.getRequestCallback().onRequestCompleted(request);
		}
	}

	public void setJson(JSONObject data) {
		serverThread.setJson(data);
	}

	/**
	 * req stays set here; when the aborted result reaches the handler, the handler clears req and
	 * skips the callback if the state is CANCELLED.
	 */
	private void doCancelCurrentRequest()
	{
		if(req != null)
		{
			L.d("Server", "doCancelCurrentRequest canceling request: ", req);
			req.doCancel();
			req.getRequestCallback().onRequestCompleted(req);
			serverThread.abortCurrentRequest();
		}
	}

	/**
	 * Polls until it finds a request that is not done and starts it, discarding done requests
	 * along the way; an empty queue leaves req null and the server idle.
	 */
	private void popNextRequest()
	{
		if(assertionEnabled && req != null)
			throw new AssertionError();
		Request request;
		do
		{
			request = requestQueue.poll();
			if(request != null && !request.isDone())
			{
				startProcessingRequest(request);
				return;
			}
		} while(request != null);
	}

	private void startProcessingRequest(Request request)
	{
		L.d("Server", "startProcessingRequest: " + request.toString());
		if(assertionEnabled && request.isDone())
			throw new AssertionError();
		if(assertionEnabled && req != null)
			throw new AssertionError();
		// req is set before the hand-off so that later addRequest calls queue behind it.
		req = request;
		req.getRequestCallback().setRequest(req);
		req.setStateExecuting();
		serverThread.startRequest(req);
	}

	URL getUrl()
	{
		return url;
	}
	
	/**
	 * Static accessors let ServerHandler read and write the outer fields through its server
	 * reference.
	 */
	static Request getRequest(Server server)
	{
		return server.req;
	}

	static Request setRequest(Server server, Request request)
	{
		server.req = request;
		return request;
	}

	static void processNextRequest(Server server)
	{
		server.popNextRequest();
	}
	
	@Override
	protected void finalize() throws Throwable {
		notifyServerThread();
		super.finalize();
	}

	private class ServerHandler extends Handler
	{

		@Override
		public void handleMessage(Message msg)
		{
			// req is cleared before the callback runs, so a callback that calls addRequest with an
			// empty queue starts its request at once. The check at the end then sees req set and
			// does not pop another.
			Request request = Server.getRequest(server);
			Server.setRequest(server, null);
			if(request != null && request.getState() != Request.State.CANCELLED)
			{
				switch(msg.what)
				{
				case ServerThread.MSG_RESPONSE:
					Response response = (Response)msg.obj;
					Integer responseRequestId = response.getRequestId();
					// A response counts only if its request id equals the current one; for
					// example, expected 5 but got 4, or a null id, becomes an exception on the
					// request.
					if(responseRequestId != null && responseRequestId.intValue() == request.getRequestId())
					{
						request.setResponse(response);
					} else
					{
						request.setException(new Exception("Invalid response ID, expected:" + request.getRequestId() + ", but was:" + responseRequestId));
					}
					break;

				case ServerThread.MSG_IO_EXCEPTION:
					// I/O failures and other failures both store the carried exception on the
					// request.
					request.setException((Exception)msg.obj);
					break;

				case ServerThread.MSG_EXCEPTION:
					request.setException((Exception)msg.obj);
					break;

				default:
					// An unknown what value throws before the callback runs and before the queue
					// advances.
					throw new IllegalStateException("Unknown message type");
				}
				request.getRequestCallback().onRequestCompleted(request);
			}
			if(Server.getRequest(server) == null)
				Server.processNextRequest(server);
		}

		/**
		 * Set to the enclosing Server by the constructor.
		 */
		final Server server;

		private ServerHandler()
		{
			server = Server.this;
		}

	}

}
