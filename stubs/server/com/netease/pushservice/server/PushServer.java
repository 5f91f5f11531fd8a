/*
 * Stand-in for the push server, for the tests and the example only (test scope, not part of the library).
 * It listens on 127.0.0.1 and speaks the part of MQTT 3.1/3.1.1 that the client uses (CONNECT, PUBLISH with
 * PUBACK for QoS 1, PINGREQ, DISCONNECT), publishing to connected clients without subscriptions as the real
 * server does, and it answers the HTTP lookup of its public addresses on the same port. Its answers are
 * computed from each request; it keeps every request for its caller.
 */
package com.netease.pushservice.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer implements Closeable {

    /** A request the server received: its topic and payload. */
    public static class Request {
        public final String topic;
        public final String payload;

        Request(String topic, String payload) {
            this.topic = topic;
            this.payload = payload;
        }
    }

    /** A connected client: its id and the will (the verify message) of its CONNECT. */
    public static class Client {
        public String clientId;
        public String willTopic;
        public String willMessage;
        final Socket socket;

        Client(Socket socket) {
            this.socket = socket;
        }

        synchronized void write(int header, byte[] body) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(header);
            int length = body.length;
            do {
                int digit = length % 128;
                length /= 128;
                out.write(length > 0 ? digit | 0x80 : digit);
            } while (length > 0);
            out.write(body);
            out.flush();
        }
    }

    private final ServerSocket serverSocket;

    private final List<Client> clients = new CopyOnWriteArrayList<Client>();

    /** False while the server keeps silent, as a hung server does: requests get no answer. */
    public volatile boolean answering = true;

    private final List<Request> requests = new CopyOnWriteArrayList<Request>();

    public PushServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                accept();
            }
        }, "push-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public List<Request> getRequests() {
        return requests;
    }

    /** The payloads received on a topic, in order. */
    public List<String> payloads(String topic) {
        List<String> list = new ArrayList<String>();
        for (Request request : requests) {
            if (request.topic.equals(topic)) {
                list.add(request.payload);
            }
        }
        return list;
    }

    public List<Client> getClients() {
        return clients;
    }

    /** Publishes a topic and payload to every connected client. */
    public void publish(String topic, String payload) throws IOException {
        for (Client client : clients) {
            send(client, topic, payload);
        }
    }

    /** Closes every client connection, keeping the server listening. */
    public void dropConnections() throws IOException {
        for (Client client : clients) {
            client.socket.close();
        }
        clients.clear();
    }

    public void close() throws IOException {
        serverSocket.close();
        dropConnections();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread reader = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }, "push-server-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Client client = new Client(socket);
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int header = in.read();
            if (header == 'G') {
                lookup(socket, in);
                return;
            }
            for (; header >= 0; header = in.read()) {
                int length = 0;
                int multiplier = 1;
                int digit;
                do {
                    digit = in.readUnsignedByte();
                    length += (digit & 0x7F) * multiplier;
                    multiplier *= 128;
                } while ((digit & 0x80) != 0);
                byte[] body = new byte[length];
                in.readFully(body);
                if (!handle(client, header, new DataInputStream(new java.io.ByteArrayInputStream(body)), length)) {
                    break;
                }
            }
        } catch (IOException e) {
            // the connection is gone
        } finally {
            // A connection ending without DISCONNECT is only dropped here, whereas an MQTT 3.1.1
            // server would publish the client's will message.
            clients.remove(client);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Answers the server address lookup (an HTTP GET): the public address list is this server's own. */
    private void lookup(Socket socket, DataInputStream in) throws IOException {
        java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.InputStreamReader(in, StandardCharsets.ISO_8859_1));
        String requestLine = "G" + reader.readLine();
        for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
            // headers are not needed
        }
        byte[] body = ("{\"publicIps\":[\"" + serverSocket.getInetAddress().getHostAddress() + "\"]}")
                .getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
        requests.add(new Request("http", requestLine));
        System.out.println("push server: received " + requestLine);
    }

    /** Handles one packet; false when the client disconnects. */
    private boolean handle(Client client, int header, DataInputStream body, int length)
            throws IOException {
        switch (header >> 4) {
        case 1: // CONNECT
            readString(body); // protocol name
            body.readUnsignedByte(); // protocol level
            int flags = body.readUnsignedByte();
            // Keep alive is read and ignored: an MQTT 3.1.1 server closes a connection silent for
            // one and a half keep-alive periods, but this one never times a client out.
            body.readUnsignedShort(); // keep alive
            client.clientId = readString(body);
            if ((flags & 0x04) != 0) {
                client.willTopic = readString(body);
                client.willMessage = readString(body);
            }
            // This CONNACK always has return code 0 and accepts every CONNECT, whereas an MQTT
            // server may refuse one with a non-zero code.
            client.write(0x20, new byte[] {0, 0});
            clients.add(client);
            System.out.println("push server: CONNECT " + client.clientId + " will "
                    + client.willTopic + " " + client.willMessage);
            return true;
        case 3: // PUBLISH
            int qos = (header >> 1) & 0x03;
            String topic = readString(body);
            int read = 2 + topic.getBytes(StandardCharsets.UTF_8).length;
            int packetId = 0;
            if (qos > 0) {
                packetId = body.readUnsignedShort();
                read += 2;
            }
            byte[] payload = new byte[length - read];
            body.readFully(payload);
            // A QoS 2 PUBLISH gets nothing back here, whereas MQTT requires a PUBREC.
            if (qos == 1) {
                client.write(0x40, new byte[] {(byte) (packetId >> 8), (byte) packetId});
            }
            received(client, topic, new String(payload, StandardCharsets.UTF_8));
            return true;
        case 12: // PINGREQ
            client.write(0xD0, new byte[0]);
            return true;
        case 14: // DISCONNECT
            return false;
        // SUBSCRIBE and UNSUBSCRIBE land here and get no SUBACK or UNSUBACK, which MQTT requires
        // of a server.
        default:
            return true;
        }
    }

    private void received(Client client, String topic, String payload) throws IOException {
        String answer = null;
        String answerTopic = null;
        try {
            String type = topic.substring(topic.indexOf('/') + 1);
            String domain = topic.contains("/") ? topic.substring(0, topic.indexOf('/')) : null;
            JSONObject request = payload.startsWith("{") ? new JSONObject(payload) : new JSONObject();
            JSONObject reply = new JSONObject();
            if (type.equals("register") || type.equals("bind") || type.equals("reg_bind")) {
                String key = request.optString("productKey", "");
                reply.put("code", key.isEmpty() ? 401 : 200);
                reply.put("msgId", request.optString("msgId"));
                if (!type.equals("register")) {
                    reply.put("user", request.optString("user"));
                }
                answerTopic = domain + (type.equals("register") ? "/registerack" : "/bindack");
            } else if (type.equals("cancel_bind")) {
                reply.put("code", 200);
                reply.put("msgId", request.optString("msgId"));
                reply.put("user", request.optString("user"));
                answerTopic = domain + "/cancel_bindack";
            } else if (type.equals("reportInfo")) {
                reply.put("code", 200);
                reply.put("msgId", request.optString("msgId"));
                answerTopic = domain + "/reportInfoack";
            } else if (topic.equals("ping")) {
                answerTopic = "pong";
            } else if (topic.equals("reconnect2")) {
                Set<String> domains = new LinkedHashSet<String>();
                List<String> failed = new ArrayList<String>();
                for (String field : new String[] {"broadcast", "attachment", "users"}) {
                    for (String entry : request.optString(field, "").split(";")) {
                        if (entry.isEmpty()) {
                            continue;
                        }
                        String[] parts = entry.split(":", -1);
                        domains.add(parts[0]);
                        // a user entry is domain:user:timestamp:signature
                        if (field.equals("users") && parts.length == 4 && parts[3].isEmpty()) {
                            failed.add(parts[0] + ":" + parts[1]);
                        }
                    }
                }
                reply.put("code", failed.isEmpty() ? 200 : 400);
                reply.put("domains", String.join(";", domains));
                reply.put("users", String.join(";", failed));
                answerTopic = "reconnect2_ack";
            } else if (topic.equals("uninstall")) {
                reply.put("code", 200);
                answerTopic = "uninstallack";
            }
            answer = reply.toString();
        } catch (JSONException e) {
            System.out.println("push server: bad request " + e);
        }
        if (answerTopic != null && answering) {
            send(client, answerTopic, answer);
        }
        // kept once answered, so a caller that sees the request knows its answer has gone out
        requests.add(new Request(topic, payload));
        System.out.println("push server: received " + topic + " " + payload);
    }

    private static void send(Client client, String topic, String payload) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] name = topic.getBytes(StandardCharsets.UTF_8);
        body.write(name.length >> 8);
        body.write(name.length);
        body.write(name);
        body.write(payload.getBytes(StandardCharsets.UTF_8));
        client.write(0x30, body.toByteArray());
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
