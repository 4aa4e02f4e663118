// Stand-in for the cloud server, its agent and its devices, which can't be had here: one small program that
// serves them on one origin (both the cloud server URL and the agent URL a reservation returns), answering
// from its own state and each request. Its options and start command are in the README.
package standin;

import ch.qos.logback.classic.Level;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.beust.jcommander.converters.IParameterSplitter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.experitest.cloudagent.api.AgentManagementService;
import com.experitest.cloudagent.api.IosDevicesService;
import com.experitest.cloudserver.api.CloudServerFacade;
import com.experitest.cloudserver.api.CloudServerProjectInfo;
import com.experitest.commons.outcome.Value;
import com.experitest.iosinfra.usbmux.UsbmuxProtocolCodec;
import com.experitest.iosinfra.usbmux.UsbmuxProtocolMessage;
import com.google.gson.Gson;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Runs one Netty server on a single port, with TLS when a keystore is given, that keeps the
 * devices, access keys, users and reservations from its command-line options in memory and answers
 * each request from that state. HTTP requests are dispatched by path: reserve creates a timed
 * reservation token for a device, or returns the caller's live one; status reports on a token; the
 * /remoting paths decode Spring HTTP invoker calls and run them by reflection on Facade, Agent or
 * IosServices; uploads and symbol downloads go through temporary folders and zips. A websocket
 * upgrade needs a live reservation token. Its binary frames then go to an Adb or Usbmux handler,
 * or are echoed back for the LLDB forwarder, and the socket is closed when the reservation ends.
 */
public class StandInCloud {
    private static final Logger log = LoggerFactory.getLogger(StandInCloud.class);

    @Parameter(names = "-port", description = "Port of the origin")
    int port = 8090;
    @Parameter(names = "-accesskey", splitter = Whole.class, description = "An accepted access key: KEY, or KEY:user to give it that user's projects")
    List<String> keys = new ArrayList<>();
    @Parameter(names = "-user", splitter = Whole.class, description = "A user: name:password:Project1,Project2")
    List<String> users = new ArrayList<>();
    @Parameter(names = "-device", splitter = Whole.class, description = "A device: android:<serial> or ios:<udid>")
    List<String> devices = new ArrayList<>();
    @Parameter(names = "-prop", splitter = Whole.class, description = "An Android device property for getprop: <serial>:<name>=<value>")
    List<String> props = new ArrayList<>();
    @Parameter(names = "-symbols", splitter = Whole.class, description = "The symbols folder of an iOS device: <udid>:<folder>")
    List<String> symbols = new ArrayList<>();
    @Parameter(names = "-reservation", description = "Reservation length in seconds")
    int seconds = 600;
    @Parameter(names = "-keystore", description = "Keystore for https/wss (e.g. the install folder's localhost.jks)")
    String keystore;
    @Parameter(names = "-storepass", description = "Keystore password")
    String storepass = "";

    /** Takes each option value whole (no splitting at commas). */
    public static class Whole implements IParameterSplitter {
        @Override
        public List<String> split(String value) {
            return List.of(value);
        }
    }

    static class Device {
        final String os, id;
        final int num;
        final Map<String, String> props = new HashMap<>();
        File symbols;

        Device(String os, String id, int num) {
            this.os = os;
            this.id = id;
            this.num = num;
        }
    }

    static class Reservation {
        final String token = UUID.randomUUID().toString(), key;
        final Device dev;
        final long end;

        Reservation(Device dev, String key, long end) {
            this.dev = dev;
            this.key = key;
            this.end = end;
        }

        long leftMs() {
            return Math.max(0, end - System.currentTimeMillis());
        }
    }

    private final Map<String, Device> devs = new LinkedHashMap<>();
    private final Map<String, String> keyUser = new HashMap<>();
    private final Map<String, String[]> userInfo = new HashMap<>();
    private final Map<String, Reservation> reservations = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    private File uploads;
    private SslContext ssl;

    public static void main(String[] args) throws Exception {
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
        StandInCloud cloud = new StandInCloud();
        JCommander commander = JCommander.newBuilder().addObject(cloud).programName("standin.StandInCloud").build();
        try {
            commander.parse(args);
        } catch (ParameterException e) {
            System.err.println(e.getMessage());
            commander.usage();
            System.exit(2);
        }
        cloud.run();
    }

    void run() throws Exception {
        for (String d : devices) {
            String[] p = d.split(":", 2);
            devs.put(p[1], new Device(p[0], p[1], devs.size() + 1));
        }
        for (String p : props) {
            String[] nv = p.split("=", 2);
            int i = nv[0].lastIndexOf(':');
            devs.get(nv[0].substring(0, i)).props.put(nv[0].substring(i + 1), nv[1]);
        }
        for (String s : symbols) {
            String[] p = s.split(":", 2);
            devs.get(p[0]).symbols = new File(p[1]);
        }
        for (String k : keys) {
            String[] p = k.split(":", 2);
            keyUser.put(p[0], p.length > 1 ? p[1] : null);
        }
        for (String u : users) {
            String[] p = u.split(":", 3);
            userInfo.put(p[0], p);
        }
        uploads = Files.createTempDirectory("standin-uploads").toFile();
        if (keystore != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(KeyStore.getInstance(new File(keystore), storepass.toCharArray()), storepass.toCharArray());
            ssl = SslContextBuilder.forServer(kmf).build();
        }
        new ServerBootstrap().group(new NioEventLoopGroup()).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Serves this machine only: the devices run commands here.
                        if (!ch.remoteAddress().getAddress().isLoopbackAddress()) {
                            ch.close();
                            return;
                        }
                        if (ssl != null) {
                            ch.pipeline().addLast(ssl.newHandler(ch.alloc()));
                        }
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(Integer.MAX_VALUE), new Conn());
                    }
                }).bind(port).sync();
        log.info("Stand-in cloud serving {} on port {}, devices {}", ssl == null ? "http/ws" : "https/wss", port, devs.keySet());
    }

    private Reservation liveReservation(Device d) {
        return reservations.values().stream().filter(r -> r.dev == d && r.leftMs() > 0).findFirst().orElse(null);
    }

    private static String bearer(FullHttpRequest req) {
        String auth = req.headers().get(HttpHeaderNames.AUTHORIZATION, "");
        return auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }

    private static String param(QueryStringDecoder q, String name) {
        List<String> v = q.parameters().get(name);
        return v == null ? null : v.get(0);
    }

    private static Map<String, Object> message(String message) {
        return Map.of("message", message);
    }

    /** One connection: HTTP requests, then, after a websocket upgrade, the frames of that websocket. */
    class Conn extends SimpleChannelInboundHandler<Object> {
        private WebSocketServerHandshaker handshaker;
        private Consumer<ByteBuf> device = b -> { };

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (msg instanceof FullHttpRequest) {
                http(ctx, (FullHttpRequest) msg);
            } else if (msg instanceof CloseWebSocketFrame) {
                handshaker.close(ctx.channel(), ((CloseWebSocketFrame) msg).retain());
            } else if (msg instanceof PingWebSocketFrame) {
                ctx.writeAndFlush(new PongWebSocketFrame(((PingWebSocketFrame) msg).content().retain()));
            } else if (msg instanceof WebSocketFrame) {
                device.accept(((WebSocketFrame) msg).content());
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log.warn("Connection failed: {}", cause.toString());
            ctx.close();
        }

        private void http(ChannelHandlerContext ctx, FullHttpRequest req) throws Exception {
            QueryStringDecoder q = new QueryStringDecoder(req.uri());
            String path = q.path();
            log.info("{} {}", req.method(), path);
            if ("websocket".equalsIgnoreCase(req.headers().get(HttpHeaderNames.UPGRADE))) {
                websocket(ctx, req, q);
            } else if (path.equals("/api/v1/remote-debug/reserve")) {
                reserve(ctx, req, param(q, "device"));
            } else if (path.equals("/remote-debug/status")) {
                Reservation r = reservations.get(String.valueOf(param(q, "token")));
                if (r == null) {
                    json(ctx, req, HttpResponseStatus.NOT_FOUND, message("No reservation has this token"));
                } else {
                    json(ctx, req, HttpResponseStatus.OK, Map.of("data", Map.of("status", r.leftMs() > 0 ? "RESERVED" : "RESERVATION_ENDED")));
                }
            } else if (path.equals("/remoting/CloudServerFacade")) {
                invoke(ctx, req, CloudServerFacade.class, new Facade(bearer(req)));
            } else if (path.equals("/remoting/AgentService")) {
                invoke(ctx, req, AgentManagementService.class, new Agent());
            } else if (path.equals("/remoting/IosServices")) {
                invoke(ctx, req, IosDevicesService.class, new IosServices());
            } else if (path.equals("/remoting/fileUpload")) {
                upload(ctx, req);
            } else if (path.startsWith("/remoting/downloadSymbols/")) {
                Device d = devs.get(path.substring("/remoting/downloadSymbols/".length()));
                if (d == null || d.symbols == null || !d.symbols.isDirectory()) {
                    json(ctx, req, HttpResponseStatus.NOT_FOUND, message("No symbols folder for this device"));
                    return;
                }
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                ZipUtil.pack(d.symbols, zip);
                reply(ctx, req, HttpResponseStatus.OK, "application/zip", zip.toByteArray(), "file-name", d.symbols.getName() + ".zip");
            } else {
                json(ctx, req, HttpResponseStatus.NOT_FOUND, message("Nothing is served at " + path));
            }
        }

        private void reserve(ChannelHandlerContext ctx, FullHttpRequest req, String deviceId) {
            String key = bearer(req);
            Device d = devs.get(String.valueOf(deviceId));
            Reservation r;
            synchronized (reservations) {
                r = d == null ? null : liveReservation(d);
                if (key == null || !keyUser.containsKey(key)) {
                    json(ctx, req, HttpResponseStatus.UNAUTHORIZED, message("The access key is not valid"));
                    return;
                } else if (d == null) {
                    json(ctx, req, HttpResponseStatus.NOT_FOUND, message("Device " + deviceId + " was not found"));
                    return;
                } else if (r != null && !r.key.equals(key)) {
                    json(ctx, req, HttpResponseStatus.CONFLICT, message("Device " + deviceId + " is reserved by someone else"));
                    return;
                } else if (r == null) {
                    r = new Reservation(d, key, System.currentTimeMillis() + seconds * 1000L);
                    reservations.put(r.token, r);
                    log.info("Reserved {} for {} seconds", d.id, seconds);
                }
            }
            String url = (ssl == null ? "http://" : "https://") + req.headers().get(HttpHeaderNames.HOST);
            json(ctx, req, HttpResponseStatus.OK, Map.of("data", Map.of("url", url, "reservation_left_in_seconds", r.leftMs() / 1000,
                    "token", r.token, "device", Map.of("os", d.os, "serialNumber", d.id))));
        }

        /** A Spring HTTP invoker call: a serialized RemoteInvocation in, a serialized RemoteInvocationResult out. */
        private <T> void invoke(ChannelHandlerContext ctx, FullHttpRequest req, Class<T> service, T target) throws Exception {
            RemoteInvocation invocation;
            try (ObjectInputStream in = new ObjectInputStream(new ByteBufInputStream(req.content()))) {
                invocation = (RemoteInvocation) in.readObject();
            }
            log.info("{}.{}{}", service.getSimpleName(), invocation.getMethodName(), Arrays.deepToString(invocation.getArguments()));
            RemoteInvocationResult result;
            try {
                result = new RemoteInvocationResult(service.getMethod(invocation.getMethodName(), invocation.getParameterTypes())
                        .invoke(target, invocation.getArguments()));
            } catch (InvocationTargetException e) {
                result = new RemoteInvocationResult(e);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(body)) {
                out.writeObject(result);
            }
            reply(ctx, req, HttpResponseStatus.OK, "application/x-java-serialized-object", body.toByteArray());
        }

        /** Stores the multipart "fileData" (unzipped into a folder when decompress-file is true) and answers path:&lt;stored path&gt;. */
        private void upload(ChannelHandlerContext ctx, FullHttpRequest req) throws IOException {
            HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), req);
            try {
                if (!(decoder.getBodyHttpData("fileData") instanceof FileUpload)) {
                    json(ctx, req, HttpResponseStatus.BAD_REQUEST, message("The upload has no fileData file"));
                    return;
                }
                FileUpload data = (FileUpload) decoder.getBodyHttpData("fileData");
                File dir = Files.createTempDirectory(uploads.toPath(), "upload").toFile();
                File stored = new File(dir, new File(data.getFilename()).getName());
                data.renameTo(stored);
                if ("true".equals(req.headers().get("decompress-file"))) {
                    File unzipped = new File(dir, stored.getName().replaceFirst("\\.zip$", ""));
                    ZipUtil.unpack(stored, unzipped);
                    stored = unzipped;
                }
                log.info("Stored upload of session {} at {}", req.headers().get("headless-sessionid"), stored);
                reply(ctx, req, HttpResponseStatus.OK, "text/plain", ("path:" + stored).getBytes(StandardCharsets.UTF_8));
            } finally {
                decoder.destroy();
            }
        }

        private void websocket(ChannelHandlerContext ctx, FullHttpRequest req, QueryStringDecoder q) {
            handshaker = new WebSocketServerHandshakerFactory("ws://" + req.headers().get(HttpHeaderNames.HOST) + q.path(), null, true,
                    Integer.MAX_VALUE).newHandshaker(req);
            if (handshaker == null) {
                WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
                return;
            }
            Channel ch = ctx.channel();
            handshaker.handshake(ch, req);
            Reservation r = reservations.get(String.valueOf(param(q, "token")));
            String udid = param(q, "udid");
            boolean usbmux = "27015".equals(param(q, "port"));
            if (r == null || r.leftMs() == 0 || (udid != null && !udid.equals(r.dev.id))) {
                log.info("Closing websocket {}: no live reservation of the device has this token", q.path());
                ch.writeAndFlush(new CloseWebSocketFrame(1008, "No live reservation")).addListener(ChannelFutureListener.CLOSE);
                return;
            }
            // The device connection ends with the reservation.
            ch.eventLoop().schedule(() -> ch.close(), r.leftMs(), TimeUnit.MILLISECONDS);
            if (q.path().equals("/lldb_server_forwarder")) {
                device = b -> ch.writeAndFlush(new BinaryWebSocketFrame(b.retain()));
            } else if (q.path().equals("/remote_debug_forward") && usbmux && r.dev.os.equals("ios")) {
                device = new Usbmux(ch);
            } else if (q.path().equals("/remote_debug_forward") && !usbmux && r.dev.os.equals("android")) {
                device = new Adb(ch, r.dev);
            } else if (!q.path().equals("/remote_debug_forward/management")) {
                ch.writeAndFlush(new CloseWebSocketFrame(1008, "Not served")).addListener(ChannelFutureListener.CLOSE);
            }
        }
    }

    private void json(ChannelHandlerContext ctx, FullHttpRequest req, HttpResponseStatus status, Object body) {
        reply(ctx, req, status, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(ChannelHandlerContext ctx, FullHttpRequest req, HttpResponseStatus status, String type, byte[] body,
                              String... headers) {
        FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(body));
        res.headers().set(HttpHeaderNames.CONTENT_TYPE, type).setInt(HttpHeaderNames.CONTENT_LENGTH, body.length);
        for (int i = 0; i < headers.length; i += 2) {
            res.headers().set(headers[i], headers[i + 1]);
        }
        boolean keepAlive = HttpUtil.isKeepAlive(req);
        HttpUtil.setKeepAlive(res, keepAlive);
        ChannelFuture f = ctx.writeAndFlush(res);
        if (!keepAlive) {
            f.addListener(ChannelFutureListener.CLOSE);
        }
    }

    private static void send(Channel ch, byte[] bytes) {
        ch.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(bytes)));
    }

    private static void closeWebsocket(Channel ch) {
        ch.writeAndFlush(new CloseWebSocketFrame()).addListener(ChannelFutureListener.CLOSE);
    }

    /** getprop &lt;name&gt; answers from the device's given properties; null for any other command. */
    private static String getprop(Device d, String command) {
        String[] w = command.trim().split("\\s+");
        return w.length == 2 && w[0].equals("getprop") ? d.props.getOrDefault(w[1], "") + "\n" : null;
    }

    /** The device side of adb on one websocket: requests are 4 hex digits of length and the request. */
    class Adb implements Consumer<ByteBuf> {
        private final Channel ch;
        private final Device dev;
        private final ByteBuf requests = Unpooled.buffer();
        private Consumer<ByteBuf> stream;

        Adb(Channel ch, Device dev) {
            this.ch = ch;
            this.dev = dev;
        }

        @Override
        public void accept(ByteBuf b) {
            if (stream != null) {
                stream.accept(b);
                return;
            }
            requests.writeBytes(b);
            while (stream == null && requests.readableBytes() >= 4) {
                int len = Integer.parseInt(requests.toString(requests.readerIndex(), 4, StandardCharsets.US_ASCII), 16);
                if (requests.readableBytes() < 4 + len) {
                    return;
                }
                request(requests.skipBytes(4).readCharSequence(len, StandardCharsets.UTF_8).toString());
            }
        }

        private void request(String req) {
            log.info("adb {}: {}", dev.id, req);
            if (req.equals("host:transport:" + dev.id)) {
                send(ch, "OKAY".getBytes(StandardCharsets.US_ASCII));
            } else if (req.equals("host:tport:serial:" + dev.id)) {
                send(ch, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).put("OKAY".getBytes(StandardCharsets.US_ASCII)).putLong(dev.num).array());
            } else if (req.startsWith("shell:")) {
                shell(req.substring(6));
            } else if (req.startsWith("tcp:")) {
                tcp(Integer.parseInt(req.substring(4)));
            } else {
                fail(req.startsWith("host:t") ? "device '" + req.substring(req.lastIndexOf(':') + 1) + "' not found" : "unknown service " + req);
            }
        }

        private void fail(String message) {
            send(ch, String.format("FAIL%04x%s", message.length(), message).getBytes(StandardCharsets.UTF_8));
            closeWebsocket(ch);
        }

        private void shell(String command) {
            String prop = getprop(dev, command);
            if (prop != null) {
                send(ch, ("OKAY" + prop).getBytes(StandardCharsets.UTF_8));
                closeWebsocket(ch);
                return;
            }
            Process p;
            try {
                // Runs the command with sh on this machine, where real adb shell runs it on the
                // Android device; output and error are merged and streamed back as binary frames
                // until the process ends.
                p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            } catch (IOException e) {
                fail(e.getMessage());
                return;
            }
            send(ch, "OKAY".getBytes(StandardCharsets.US_ASCII));
            stream = b -> {
                try {
                    p.getOutputStream().write(ByteBufUtil.getBytes(b));
                    p.getOutputStream().flush();
                } catch (IOException ignored) {
                    // the command no longer reads its input
                }
            };
            ch.closeFuture().addListener(f -> p.destroy());
            new Thread(() -> {
                try (InputStream out = p.getInputStream()) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = out.read(buf)) > 0; ) {
                        send(ch, Arrays.copyOf(buf, n));
                    }
                } catch (IOException ignored) {
                    // the command was ended
                }
                closeWebsocket(ch);
            }, "shell " + dev.id).start();
        }

        private void tcp(int port) {
            // Connects to the port on this machine's loopback, where a real adb tcp: service
            // reaches that port on the device. Websocket reads stay paused until the connect
            // attempt finishes, so no bytes arrive before stream is set.
            ch.config().setAutoRead(false);
            new Bootstrap().group(ch.eventLoop()).channel(NioSocketChannel.class).handler(new ChannelInboundHandlerAdapter() {
                @Override
                public void channelRead(ChannelHandlerContext ctx, Object msg) {
                    ch.writeAndFlush(new BinaryWebSocketFrame((ByteBuf) msg));
                }

                @Override
                public void channelInactive(ChannelHandlerContext ctx) {
                    closeWebsocket(ch);
                }
            }).connect(new InetSocketAddress("127.0.0.1", port)).addListener((ChannelFuture f) -> {
                ch.config().setAutoRead(true);
                if (!f.isSuccess()) {
                    fail("cannot connect to tcp:" + port);
                    return;
                }
                send(ch, "OKAY".getBytes(StandardCharsets.US_ASCII));
                stream = b -> f.channel().writeAndFlush(b.retain());
                ch.closeFuture().addListener(c -> f.channel().close());
            });
        }
    }

    /** The usbmuxd of the iOS devices on one websocket, through the project's usbmux codec. */
    class Usbmux implements Consumer<ByteBuf> {
        private final Channel ch;
        private final EmbeddedChannel codec = new EmbeddedChannel(new UsbmuxProtocolCodec());

        Usbmux(Channel ch) {
            this.ch = ch;
        }

        @Override
        public void accept(ByteBuf b) {
            codec.writeInbound(b.retain());
            for (UsbmuxProtocolMessage m; (m = codec.readInbound()) != null; ) {
                Object type = m.get("MessageType");
                log.info("usbmux: {}", type);
                if ("Listen".equals(type)) {
                    send(result(0), m.getTag());
                    devs.values().stream().filter(d -> d.os.equals("ios")).forEach(d -> send(attached(d), 0));
                } else if ("ListDevices".equals(type)) {
                    NSDictionary list = new NSDictionary();
                    list.put("DeviceList", new NSArray(devs.values().stream().filter(d -> d.os.equals("ios")).map(this::attached)
                            .toArray(NSDictionary[]::new)));
                    send(list, m.getTag());
                } else {
                    // Every other request gets Result 1 here, including Connect and
                    // ReadPairRecord, which real usbmuxd serves.
                    send(result(1), m.getTag());
                }
            }
        }

        private NSDictionary result(int number) {
            NSDictionary result = new NSDictionary();
            result.put("MessageType", "Result");
            result.put("Number", number);
            return result;
        }

        private NSDictionary attached(Device d) {
            NSDictionary properties = new NSDictionary();
            properties.put("DeviceID", d.num);
            properties.put("SerialNumber", d.id.replace("-", ""));
            properties.put("ConnectionType", "USB");
            NSDictionary attached = new NSDictionary();
            attached.put("MessageType", "Attached");
            attached.put("DeviceID", d.num);
            attached.put("Properties", properties);
            return attached;
        }

        private void send(NSDictionary plist, int tag) {
            codec.writeOutbound(new UsbmuxProtocolMessage(plist, tag));
            ch.writeAndFlush(new BinaryWebSocketFrame(codec.readOutbound()));
        }
    }

    /** The cloud server's facade for the caller signed in with the given access key. */
    class Facade implements CloudServerFacade {
        private final String key;

        Facade(String key) {
            this.key = key;
        }

        @Override
        public Value<String> getReservationAuthToken(String udid) {
            Device d = devs.get(udid);
            Reservation r = d == null ? null : liveReservation(d);
            if (key == null || !keyUser.containsKey(key)) {
                return new Value<>(null, "the access key is not valid");
            }
            return r != null && r.key.equals(key) ? new Value<>(r.token, null) : new Value<>(null, "device " + udid + " is not reserved by you");
        }

        @Override
        public List<CloudServerProjectInfo> getUserProjects(String userName, String password) {
            String signedIn = keyUser.get(key);
            String name = userName == null ? signedIn : userName;
            String[] user = userInfo.get(name);
            if (user == null || !(user[1].equals(password) || name.equals(keyUser.get(password)) || (password == null && name.equals(signedIn)))) {
                throw new IllegalArgumentException("Wrong user name, password or access key");
            }
            List<CloudServerProjectInfo> projects = new ArrayList<>();
            for (String p : user.length > 2 && !user[2].isEmpty() ? user[2].split(",") : new String[0]) {
                projects.add(new CloudServerProjectInfo(p));
            }
            return projects;
        }
    }

    /** The agent's management service: adb requests run against the device stand-ins; LLDB preparation is logged. */
    class Agent implements AgentManagementService {
        @Override
        public String runAdbShell(long timeoutMs, String[] args) {
            List<String> a = Arrays.asList(args);
            // Without -s the first Android device is used even when there are several, where real
            // adb fails once more than one device is connected.
            Device d = devs.values().stream().filter(x -> x.os.equals("android")).findFirst().orElse(null);
            if (a.size() > 1 && a.get(0).equals("-s")) {
                d = devs.get(a.get(1));
                a = a.subList(2, a.size());
            }
            if (a.equals(List.of("version"))) {
                // A fixed answer: no adb is run for it.
                return "Android Debug Bridge version 1.0.41\n";
            }
            if (d == null || !d.os.equals("android") || a.isEmpty() || !a.get(0).equals("shell")) {
                throw new IllegalArgumentException("Cannot run adb " + String.join(" ", args));
            }
            String command = String.join(" ", a.subList(1, a.size()));
            String prop = getprop(d, command);
            try {
                // Runs the command with sh on this machine, not on the device, with the given
                // timeout; getprop is answered from the -prop values instead.
                return prop != null ? prop : new ProcessExecutor("sh", "-c", command).redirectErrorStream(true).readOutput(true)
                        .timeout(timeoutMs, TimeUnit.MILLISECONDS).execute().outputUTF8();
            } catch (Exception e) {
                throw new IllegalStateException("adb shell " + command + " failed: " + e, e);
            }
        }

        @Override
        public void prepareLldbServerSession(String udid) {
            log.info("LLDB server session prepared for {}", udid);
        }

        @Override
        public void prepareSymlinkForLLDB(String localPath, String pathOnAgent, String sessionId) {
            log.info("LLDB symlink of session {}: {} -> {}", sessionId, localPath, pathOnAgent);
        }
    }

    /** The agent's iOS services: the calls are logged. */
    static class IosServices implements IosDevicesService {
        @Override
        public void webinspectorClose(String udid) {
            log.info("Web inspector closed on {}", udid);
        }

        @Override
        public void killApplication(String bundleOrProcess, String udid) {
            log.info("Killed {} on {}", bundleOrProcess, udid);
        }

        @Override
        public void createWebinspectorConnection(String udid) {
            log.info("Web inspector connection created on {}", udid);
        }
    }
}
