package com.garralin.schedual;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

/**
 * The start: scans com.garralin, where the platform classes live, and runs the schedules.
 */
@SpringBootApplication(scanBasePackages = "com.garralin")
@EnableScheduling
public class SchedualApplication {

    public static void main(String[] args) {
        SpringApplication.run(SchedualApplication.class, args);
    }

    /**
     * Registers the @ServerEndpoint classes, such as AnalStatWebSocketServer.
     */
    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        return new ServerEndpointExporter();
    }
}
