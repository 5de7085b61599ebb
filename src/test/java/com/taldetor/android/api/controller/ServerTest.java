/*
 * Robolectric test of the request queue in the session's Server. Three GET requests for the device
 * user are added: the first starts executing and the rest wait. Cancelling a waiting request marks
 * it CANCELLED at once, while the others complete. Cancelling the running request also leaves it
 * CANCELLED with no response, and the next one still completes. Cancelled requests count neither
 * as deliveries nor as failures.
 */
package com.taldetor.android.api.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.taldetor.android.api.Api;
import com.taldetor.android.api.service.Request;
import com.taldetor.android.api.service.RequestMethod;
import com.taldetor.android.api.service.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    private final Api.Observer observer = new Api.Observer();

    @Test
    public void requestsQueueOneAtATimeAndCancelCompletesThemAsCancelled() throws Exception {
        Api.init();
        Server server = Taldetor.getSession().getServer();
        final RequestCompletionCallback callback = new UserController(observer).getRequestCompletionCallback();
        Request first = load(callback), queued = load(callback), last = load(callback);
        server.addRequest(first);
        server.addRequest(queued);
        server.addRequest(last);
        // Only one request runs at a time. The ones added while it runs wait as ENQUEUED.
        assertEquals(Request.State.EXECUTING, first.getState());
        assertEquals(Request.State.ENQUEUED, queued.getState());
        assertEquals(Request.State.ENQUEUED, last.getState());

        server.cancelRequest(queued);
        assertEquals(Request.State.CANCELLED, queued.getState());
        // Two deliveries arrive, for the first and last requests only.
        Api.await(() -> observer.received == 2);
        assertEquals(Request.State.COMPLETED, first.getState());
        assertEquals(Request.State.COMPLETED, last.getState());
        assertNull(queued.getResponse());

        Request running = load(callback), next = load(callback);
        server.addRequest(running);
        server.addRequest(next);
        server.cancelRequest(running);
        // The counter goes on from 2, so reaching 3 means only the request after the cancelled one
        // was delivered.
        Api.await(() -> observer.received == 3);
        assertEquals(Request.State.CANCELLED, running.getState());
        assertNull(running.getResponse());
        assertEquals(Request.State.COMPLETED, next.getState());
        assertEquals(0, observer.failed);
    }

    private static Request load(RequestCompletionCallback callback) {
        // A GET of the device user's record, with no body, so every copy hits the same action.
        return new Request(callback) {
            @Override
            public String getAction() {
                return "/service/user/" + Taldetor.getSession().getDevice().getDeviceId();
            }

            @Override
            public RequestMethod getRequestMethod() {
                return RequestMethod.GET;
            }
        };
    }
}
