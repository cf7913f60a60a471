/*
 * Checks that WebClient returns a body only for a 200 answer, and null for a 404 or a refused
 * connection, using the local config server.
 */
package com.my.osplugin.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import configserver.OnlineConfigServer;

import java.net.ServerSocket;
import java.nio.file.Paths;

import org.junit.Test;

public class WebClientTest {

    @Test
    public void answersBodyOnlyFor200() throws Exception {
        OnlineConfigServer server = new OnlineConfigServer(0, Paths.get("stubs/server/configserver/config.json"));
        String prefix = server.ipconfigUrl().replace("/ipconfig.txt", "");
        try {
            assertEquals("urlprefix=" + prefix + "\n", WebClient.getHttpContent(prefix + "/ipconfig.txt"));
            assertNull(WebClient.getHttpContent(prefix + "/missing"));
            // An empty JSON object has no device_token, so /reg answers 404 and the client returns
            // null.
            assertNull(WebClient.httpPost(prefix + "/reg", "{}"));
        } finally {
            server.stop();
        }
        int closedPort;
        // Binding and then closing a socket yields a port with nothing listening, so the POST is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNull(WebClient.httpPost("http://127.0.0.1:" + closedPort + "/config", "{}"));
    }
}
