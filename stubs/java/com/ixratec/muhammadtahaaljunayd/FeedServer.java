/*
 * start binds an HttpServer that feed and audio share through the static server field; stop clears
 * that field so start can bind again.
 */
package com.ixratec.muhammadtahaaljunayd;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the podcast host, which cannot be had here. It serves, on this machine, one RSS
 * feed per podcast section at http://localhost:8158/feeds/SECTION.xml (the addresses in
 * res/values/playlist.xml), each with three episodes whose enclosures are short WAV tones it
 * also serves at /audio/SECTION/episodeN.wav.
 */
public final class FeedServer {

    public static final int PORT = 8158;
    static final int EPISODES = 3;
    private static final String[] DAYS = {"Tue", "Wed", "Thu"};

    private static HttpServer server;

    private FeedServer() {
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        // Bound to the loopback address only, so other machines cannot reach it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/feeds/", FeedServer::feed);
        server.createContext("/audio/", FeedServer::audio);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void feed(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/feeds/".length());
        if (!name.endsWith(".xml")) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String section = name.substring(0, name.length() - ".xml".length());
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n"
                + "<title>" + section + "</title>\n<link>http://localhost:" + PORT + "/</link>\n"
                + "<description>Sample episodes served on this machine</description>\n"
                + "<itunes:author>Feed server</itunes:author>\n");
        for (int i = 1; i <= EPISODES; i++) {
            String audio = "http://localhost:" + PORT + "/audio/" + section + "/episode" + i + ".wav";
            rss.append("<item>\n<title>Episode ").append(i).append("</title>\n")
                    .append("<description>Sample episode ").append(i).append("</description>\n")
                    .append("<pubDate>").append(DAYS[i - 1]).append(", 0").append(i).append(" Dec 2020 10:00:00 +0000</pubDate>\n")
                    .append("<itunes:duration>0:01</itunes:duration>\n")
                    .append("<enclosure url=\"").append(audio).append("\" length=\"").append(wav(i).length)
                    .append("\" type=\"audio/wav\"/>\n</item>\n");
        }
        rss.append("</channel>\n</rss>\n");
        send(exchange, 200, "application/rss+xml", rss.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void audio(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int at = path.lastIndexOf("/episode");
        int episode = 0;
        if (at >= 0 && path.endsWith(".wav")) {
            try {
                episode = Integer.parseInt(path.substring(at + "/episode".length(), path.length() - ".wav".length()));
            } catch (NumberFormatException e) {
                episode = 0;
            }
        }
        if (episode < 1 || episode > EPISODES) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "audio/wav", wav(episode));
    }

    /** One second of 16-bit mono PCM at 8 kHz, a tone whose pitch differs per episode. */
    static byte[] wav(int episode) {
        int rate = 8000;
        int samples = rate;
        // 44 header bytes plus two per sample gives 16044 bytes, which feed also reports as each
        // enclosure length.
        ByteBuffer data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        data.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        // Episode 1 gives 440 Hz, episode 2 gives 550 and episode 3 gives 660.
        double frequency = 330 + 110 * episode;
        for (int i = 0; i < samples; i++) {
            data.putShort((short) (8000 * Math.sin(2 * Math.PI * frequency * i / rate)));
        }
        return data.array();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer that no body follows, so the empty 404 replies send
        // none.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
