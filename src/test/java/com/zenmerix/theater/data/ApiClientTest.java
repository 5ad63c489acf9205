/*
 * Checks how ApiClient builds requests: the Authorization header it sends in each sign-in state,
 * how the server URL property joins with paths, its default when the property is unset, and that
 * the chat socket uses the same server and token. A JDK HttpServer on a free loopback port records
 * every request in seen and answers each with the same JSON body holding token tk-1, so a login
 * stores that token. Tests read the latest REST call back through last().
 */
package com.zenmerix.theater.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zenmerix.theater.StandIn;
import com.zenmerix.theater.data.api.ApiClient;
import com.zenmerix.theater.data.repository.AuthRepository;
import com.zenmerix.theater.data.repository.ChatRepository;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The auth header and the one server setting, seen by a small listener standing in for the server. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private static HttpServer server;
    /** Each request as "path?query|Authorization header". */
    private static final List<String> seen = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void listen() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A request without a query records "?null", and one without a header records "|null",
            // so a login POST reads "/api/auth/login?null|null".
            seen.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery()
                    + "|" + exchange.getRequestHeaders().getFirst("Authorization"));
            // Every path gets this body, so the login response gives the client the token tk-1 and
            // user id 5.
            byte[] body = "{\"token\":\"tk-1\",\"user\":{\"id\":5}}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // A trailing slash in the setting must not double the one before api/.
        System.setProperty("zenmerix.server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
        // Clearing the property keeps later test classes from sending requests to this stopped
        // listener.
        System.clearProperty("zenmerix.server_url");
    }

    private static String last() {
        // The latest REST call; socket polling may still land in between.
        return seen.stream().filter(s -> s.startsWith("/api/")).reduce((a, b) -> b).orElse("");
    }

    @Test
    public void bearerTokenOnlyWhileSignedIn() throws Exception {
        ApiClient.getVideoApi().getVideos(1, 10, null, null).execute();
        assertEquals("/api/videos?page=1&per_page=10|null", last());

        assertTrue(new AuthRepository().login("demo_user", "demo123456").isSuccess());
        assertTrue(last(), last().startsWith("/api/auth/login?null|null"));
        ApiClient.getOrderApi().getOrders(1, 20, null).execute();
        // After login the stored token is sent as "Bearer tk-1".
        assertEquals("/api/orders?page=1&per_page=20|Bearer tk-1", last());

        new AuthRepository().logout();
        ApiClient.getOrderApi().getOrders(1, 20, null).execute();
        assertEquals("/api/orders?page=1&per_page=20|null", last());
    }

    @Test
    public void socketUsesTheSameServerAndTheTokenWhileDefaultIsTheAppHost() throws Exception {
        // clearProperty returns the old value, which the finally block puts back so the socket
        // part still reaches this listener.
        String url = System.clearProperty("zenmerix.server_url");
        try {
            assertEquals("https://app.example", ApiClient.getServerUrl());
        } finally {
            System.setProperty("zenmerix.server_url", url);
        }

        // Saving the token directly is enough for the socket to pick it up without a login
        // request.
        ApiClient.getTokenManager().saveToken("tk-2");
        ChatRepository chat = new ChatRepository();
        chat.connect(null);
        try {
            // The socket connects on its own threads, so the test waits until a /socket.io/
            // request arrives and always disconnects afterwards.
            StandIn.waitFor(() -> seen.stream().anyMatch(s -> s.startsWith("/socket.io/")));
        } finally {
            chat.disconnect();
        }
        String handshake = seen.stream().filter(s -> s.startsWith("/socket.io/")).findFirst().get();
        // The token travels in the handshake query in the same "Bearer" form used by the REST
        // header.
        assertTrue(handshake, handshake.contains("token=Bearer tk-2"));
    }
}
