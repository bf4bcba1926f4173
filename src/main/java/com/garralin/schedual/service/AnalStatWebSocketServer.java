/*
 * Keeps a static registry of open WebSocket sessions keyed by the token in the connection path,
 * and relays every text message it receives to all registered sessions. onOpen adds the session
 * under its token and also keeps it on the instance, onClose clears both, and sendMessage uses the
 * instance's own session when it is given null.
 */
package com.garralin.schedual.service;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ServerEndpoint("/websocket/{token}")
public class AnalStatWebSocketServer {

	private static Logger log = LoggerFactory.getLogger(AnalStatWebSocketServer.class);
	private Session session;
	/**
	 * Static, so every endpoint instance shares one registry; a second connection with the same
	 * token replaces the earlier entry.
	 */
	private static Map<String, Session> sessionPools = new ConcurrentHashMap<>();

	@PostConstruct
    public void init() {
		System.out.println("websocket loading");
    }

	/**
	 * 连接时调用
	 */
	@OnOpen
	public void onOpen(Session session, @PathParam(value = "token") String userToken) {
		if (userToken != null) {
			sessionPools.put(userToken, session);
		}
		this.session = session;

	}



	@OnClose
	public void onClose(@PathParam(value = "token") String userToken) {
		this.session = null;
		if (userToken != null) {
			sessionPools.remove(userToken);
		}
		log.info("webSocket关闭!");

	}

	// 接受消息
	@OnMessage
	public void onMessage(String message) {
		// Each send is caught on its own, so one broken session does not stop delivery to the
		// rest, the sender included.
		for (Session session : sessionPools.values()) {
			try {
				sendMessage(message, session);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		log.info("收到消息:" + message);
	}

	@OnError
	public void onError(Session session, Throwable error) {
		error.printStackTrace();
		log.error(error.getMessage());
	}

	public void sendMessage(String message, Session session) throws IOException {
		// A null session falls back to the one stored at onOpen; if that is also null, nothing is
		// sent but the message is still logged.
		if (session == null) {
			session = this.session;
		}
		if (session != null) {
			session.getBasicRemote().sendText(message);
		}
		log.info("发送消息:" + message);
	}

}
