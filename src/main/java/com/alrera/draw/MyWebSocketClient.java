package com.alrera.draw;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.enums.ReadyState;

import java.net.URI;

/**
 * The app's socket client. It adds isConnecting, which Java-WebSocket no longer has.
 */
public abstract class MyWebSocketClient extends WebSocketClient {
    private volatile boolean connectCalled;

    public MyWebSocketClient(URI serverUri, Draft draft) {
        super(serverUri, draft);
    }

    @Override
    public void connect() {
        connectCalled = true;
        super.connect();
    }

    /**
     * True after connect() until the socket opens or fails.
     */
    public boolean isConnecting() {
        return connectCalled && getReadyState() == ReadyState.NOT_YET_CONNECTED;
    }
}
