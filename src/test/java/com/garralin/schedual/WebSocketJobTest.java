/*
 * Opens two websocket clients on the test server's random port and checks that a text sent by one
 * reaches both of them, the sender included.
 */
package com.garralin.schedual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * J14, the websocket broadcast.
 */
class WebSocketJobTest extends JobTestBase {

    @LocalServerPort
    private int port;

    /**
     * Connects to /websocket/{token}, adds each text payload received to the queue, and waits at
     * most five seconds for the handshake.
     */
    private WebSocketSession connect(String token, BlockingQueue<String> received) throws Exception {
        return new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession session, TextMessage message) {
                received.add(message.getPayload());
            }
        }, "ws://127.0.0.1:" + port + "/websocket/" + token).get(5, TimeUnit.SECONDS);
    }

    @Test
    void aMessageReachesEveryConnectedClient() throws Exception {
        BlockingQueue<String> first = new LinkedBlockingQueue<>();
        BlockingQueue<String> second = new LinkedBlockingQueue<>();
        WebSocketSession sender = connect("a", first);
        WebSocketSession other = connect("b", second);

        // Only the sender writes, so the second client's copy can only come from the server
        // relaying it.
        sender.sendMessage(new TextMessage("统计完成"));

        // poll returns null after five seconds, so a missing message fails the equality check
        // instead of hanging the test.
        assertEquals("统计完成", first.poll(5, TimeUnit.SECONDS));
        assertEquals("统计完成", second.poll(5, TimeUnit.SECONDS));
        sender.close();
        other.close();
    }
}
