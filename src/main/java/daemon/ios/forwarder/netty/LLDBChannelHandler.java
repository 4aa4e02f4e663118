/*
 * Bridges one local LLDB domain-socket connection to a websocket on the agent that hosts the
 * remote device. The constructor picks the first device whose virtual ID is at least
 * INITIAL_VIRTUAL_ID and opens the outbound channel before the handler is added. channelActive
 * records the local channel and installs a ChannelForwarderHandler on the outbound channel, so
 * agent replies are written back to the local client. Data read locally goes outbound, and close
 * listeners on each side close the other side.
 */
package daemon.ios.forwarder.netty;

import com.experitest.commons.cloud.ws.netty.NettyChannelUtils;
import com.experitest.commons.cloud.ws.netty.NettyPipelineUtils;
import com.experitest.service.common.Credentials;
import com.experitest.service.common.ServiceUri;

import daemon.ios.device.RIDDevice;
import daemon.ios.device.RIDDeviceStore;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LLDBChannelHandler extends ChannelDuplexHandler {
    private static final Logger log = LoggerFactory.getLogger(LLDBChannelHandler.class);

    /**
     * Sent to the agent as the "port" query parameter.
     */
    public final int USB_MUXD_PORT = 27015;
    public static final String REMOTE_LLDB_SERVER_WEB_SOCKET = "lldb_server_forwarder";
    public static final String LLDB_CONNECTION_TYPE = "lldb_connection";
    private Channel inboundChannel;
    private Channel outboundChannel;
    private RIDDevice ridDevice;
    private RIDDeviceStore ridDeviceStore;
    private String lldbConnectionType;

    LLDBChannelHandler(RIDDeviceStore ridDeviceStore, String lldbConnectionType) throws InterruptedException, ExecutionException, TimeoutException {
        this.lldbConnectionType = lldbConnectionType;
        this.ridDeviceStore = ridDeviceStore;
        // Having more than one device only logs a warning; the first device that matches is still
        // used.
        if (ridDeviceStore.getCurrentDeviceList().size() > 1) {
            log.warn("Working with remote LLDB is supported for one device per RDB");
        }
        // Throws IllegalStateException when no device has a virtual ID at or above
        // INITIAL_VIRTUAL_ID.
        ridDevice = ridDeviceStore.getCurrentDeviceList().stream().filter(d -> d.getVirtualId() >= RIDDeviceStore.INITIAL_VIRTUAL_ID).findFirst().orElseThrow(() -> new IllegalStateException("Cant start LLDB channel handler with no remote devices"));

        // Connects during construction; interruption, execution and timeout exceptions propagate
        // to the initializer.
        outboundChannel = getOutboundChannel(ridDevice.getHostURI());
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        inboundChannel = ctx.channel();
        // The forwarder's outgoing side is the inbound channel, so data from the agent is written
        // to the local client by that forwarder, not by this handler.
        outboundChannel.pipeline().addLast("lldb", new ChannelForwarderHandler(inboundChannel, outboundChannel));
        // Closing the local side closes the agent side.
        inboundChannel.closeFuture().addListener(f -> {
            if (outboundChannel != null) {
                outboundChannel.close();
            }
        });
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Picks the write target by comparing the reading channel with the two stored channels.
        if (ctx.channel() == inboundChannel) {
            outboundChannel.writeAndFlush(msg);
        } else if (ctx.channel() == outboundChannel) {
            inboundChannel.writeAndFlush(msg);
        }
    }

    /**
     * A cached channel is returned unchanged. On first use, TLS is chosen when the built URI's
     * scheme is wss or https, case-insensitively, and closing the outbound channel later closes
     * the inbound one if it is set.
     */
    public Channel getOutboundChannel(URI hostURI) throws InterruptedException, ExecutionException, TimeoutException {
        if (outboundChannel == null) {
            log.debug("Create lldb connection for: {}", hostURI);
            String tokenForHost = ridDeviceStore.getTokenForUdid(ridDevice.getUDID());
            if (hostURI == null) {
                throw new IllegalStateException("Outbound channel not initialised yet.");
            }
            URI forwardingURI = buildAgentURI(hostURI, tokenForHost);
            outboundChannel = NettyChannelUtils.setupChannel("wss".equalsIgnoreCase(forwardingURI.getScheme()) || "https".equalsIgnoreCase(forwardingURI.getScheme()), forwardingURI, Credentials.getEmptyInstance());
            outboundChannel.config().setAutoRead(true);
            outboundChannel.closeFuture().addListener((f) -> {
                if (inboundChannel != null) {
                    inboundChannel.close();
                }
            });
        }
        return outboundChannel;
    }

    /**
     * Adds the token, UDID, port and connection type ("rpc" or "tty") as parameters under the
     * lldb_server_forwarder path on the host URI.
     */
    private URI buildAgentURI(URI hostURI, String tokenForHost)
    {
        List<BasicNameValuePair> params = new LinkedList<>();
        params.add(new BasicNameValuePair("token", tokenForHost));
        params.add(new BasicNameValuePair("udid", ridDevice.getUDID()));
        params.add(new BasicNameValuePair("port", String.valueOf(USB_MUXD_PORT)));
        params.add(new BasicNameValuePair(LLDB_CONNECTION_TYPE, lldbConnectionType));
        return NettyPipelineUtils.buildAgentPathUri(new ServiceUri(hostURI), REMOTE_LLDB_SERVER_WEB_SOCKET, params);
    }
}
