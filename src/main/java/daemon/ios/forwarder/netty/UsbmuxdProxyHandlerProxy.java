/*
 * Extends the usbmuxd proxy so that host-side lockdown and usbmux replies are handled by
 * ProxyUtils instead of the base reply logic. ProxyUtils is given the shared pair-record cache and
 * the connected device's usbmux device, or null when no device was resolved. Traffic is logged
 * when ENABLE_PROXY is set, other host messages go straight to the client, and user events are
 * also handed to ProxyUtils.
 */
package daemon.ios.forwarder.netty;

import com.experitest.iosinfra.lockdown.LockdownProtocolRespondedRequest;
import com.experitest.iosinfra.proxy.ProxyUtils;
import com.experitest.iosinfra.usbmux.UsbmuxProtocolMessage;
import com.experitest.iosinfra.usbmux.UsbmuxProtocolRespondedRequest;

import daemon.ios.device.RIDDeviceStore;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsbmuxdProxyHandlerProxy extends UsbmuxdProxyHandler {
	

    private static final Logger log = LoggerFactory.getLogger(UsbmuxdProxyHandlerProxy.class);
    
    public UsbmuxdProxyHandlerProxy(RIDDeviceStore deviceStore) {
        super(deviceStore);
	}

	@Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (ctx.channel() == inboundChannel) {
        	if (IosNettyForwarder.ENABLE_PROXY) {
        		log.debug("{}: received client message: {}", this, ProxyUtils.toString(msg));
        	}
        	if (msg instanceof UsbmuxProtocolMessage) {
        		handleClientUsbmuxMsg((UsbmuxProtocolMessage)msg);
            } else {
                outboundChannel.writeAndFlush(msg);
            }
        } else if (ctx.channel() == outboundChannel) {
        	if (IosNettyForwarder.ENABLE_PROXY) {
        		log.debug("{}: received service message: {}", this, ProxyUtils.toString(msg));
        	}
        	// Lockdown replies are checked first; only other paired usbmux replies reach the
        	// usbmux path.
        	if (msg instanceof LockdownProtocolRespondedRequest) {
        		proxyUtils.handleLockdownRespondedRequest((LockdownProtocolRespondedRequest)msg);
            } else if(msg instanceof UsbmuxProtocolRespondedRequest) {
            	proxyUtils.handleUsbmuxRespondedRequest((UsbmuxProtocolRespondedRequest)msg, devicePairDataCache, device == null ? null : device.getUsbmuxDevice());
            } else {
                inboundChannel.writeAndFlush(msg);
            }
        } else {
            log.error("Received msg from unknown channel !!,\n {}", ProxyUtils.toString(msg));
            ctx.fireChannelRead(msg);
        }
        
    }
    
	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
		// proxyUtils is assigned only when getOutboundChannel opens the host channel.
		proxyUtils.userEventTriggered(ctx, evt);
	}

	
}
