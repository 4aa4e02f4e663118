/*
 * Relays usbmuxd protocol traffic between one client channel and a host channel that is opened
 * lazily, answering some requests locally and rewriting others on the way through. Client messages
 * are dispatched by MessageType. List and listen requests first refresh the local host's device
 * set. Pair-record requests consult a static cache shared by every handler instance, and connect
 * requests map a virtual device ID to its host and real ID. Host replies come back through this
 * same handler; a connect reply swaps both pipelines to raw byte forwarders, which removes this
 * handler from the path. Closing either channel closes the other.
 */
package daemon.ios.forwarder.netty;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListFormatException;
import com.experitest.iosinfra.channel.SocketChannelFactory;
import com.experitest.iosinfra.proxy.ProxyUtils;
import com.experitest.iosinfra.proxy.SharedContext;
import com.experitest.iosinfra.usbmux.UsbmuxProtocolMessage;
import com.experitest.iosinfra.usbmux.UsbmuxProtocolRespondedRequest;

import daemon.ios.common.ForwardLocalMux;
import daemon.ios.device.RIDDevice;
import daemon.ios.device.RIDDeviceStore;
import daemon.ios.forwarder.IosForwarderHandlerBase;
import daemon.ios.forwarder.RIDDeviceState;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.ClosedChannelException;
import java.text.ParseException;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Proxies usbmuxd protocol messages between a client channel and a device host channel.
 *
 */
@ChannelHandler.Sharable
class UsbmuxdProxyHandler extends ChannelDuplexHandler {

    private static final Logger log = LoggerFactory.getLogger(UsbmuxdProxyHandler.class);


    /**
     * Codes placed in the Number field of Result replies built by sendInboundResult.
     */
    private static final int USBMUX_RESULT_OK = 0;
    private static final int USBMUX_RESULT_BADCOMMAND = 1;
    private static final int USBMUX_RESULT_BADDEV = 2;
    private static final int USBMUX_RESULT_CONNREFUSED = 3;
    private static final int USBMUX_RESULT_BADVERSION = 6;
    public static final String PAIR_RECORD_ID = "PairRecordID";
    public static final String DELETE_PAIR_RECORD = "DeletePairRecord";
    public static final String SAVE_PAIR_RECORD = "SavePairRecord";
    public static final String READ_PAIR_RECORD = "ReadPairRecord";
    public static final String READ_BUID = "ReadBUID";
    public static final String CONNECT = "Connect";
    public static final String LISTEN = "Listen";
    public static final String LIST_DEVICES = "ListDevices";
    
    private final RIDDeviceStore deviceStore;
    
    /**
     * The client connection is recorded on channelActive; the host connection stays null until
     * getOutboundChannel creates it.
     */
    protected Channel inboundChannel;
    protected Channel outboundChannel;

    protected RIDDevice device;
    private String rdbToken;
    /**
     * Assigning the final field by simple name before its textual declaration is legal Java, so
     * the shared context exists before any instance is built.
     */
    static
    {
    	sharedContext = new SharedContext();
    }
	private static final SharedContext sharedContext; 
	/**
	 * Pair-record dictionaries keyed by PairRecordID, shared by every handler instance across
	 * event loops, hence the concurrent map.
	 */
	protected static final ConcurrentHashMap<String, NSDictionary> devicePairDataCache = new ConcurrentHashMap<>();

	protected ProxyUtils proxyUtils;
    
    public UsbmuxdProxyHandler(RIDDeviceStore deviceStore) {
        this.deviceStore = deviceStore;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        setInboundChannel(ctx.channel());
    }


    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // One instance sits in both pipelines, so the source is told apart by channel identity;
        // non-usbmux client data is passed to the host unchanged.
        if (ctx.channel() == inboundChannel) {
            if (msg instanceof UsbmuxProtocolMessage) {
            	handleClientUsbmuxMsg((UsbmuxProtocolMessage)msg);
            } else {
                outboundChannel.writeAndFlush(msg);
            }
        } else if (ctx.channel() == outboundChannel) {
        	// Everything read from the host side is treated as a reply paired with the request
        	// that caused it.
        	handleServiceUsbmuxMsg((UsbmuxProtocolRespondedRequest)msg);
        } else {
            log.error("Received msg from unknown channel !!,\n {}", ProxyUtils.toString(msg));
            ctx.fireChannelRead(msg);
        }
    }

	protected void handleClientUsbmuxMsg(UsbmuxProtocolMessage msg) throws Exception {
		String type = (String)msg.get("MessageType");
		if (type != null) {
			switch(type) {
			case CONNECT: connect(msg);break;
			case READ_BUID: readBUID(msg);break;
			case READ_PAIR_RECORD: readPairRecord(msg);break;
			case SAVE_PAIR_RECORD: savePairRecord(msg);break;
			case DELETE_PAIR_RECORD: deletePairRecord(msg);break;
			case LISTEN: listen(msg);break;
			case LIST_DEVICES: listDevices(msg);break;
			// Unknown types are logged and dropped without any reply to the client.
			default:
				log.warn("Unexpected message type: {}",type);
				break;
			}
		} else if (log.isWarnEnabled()) {
			log.error("Usbmuxd message with no MessageType!: "+msg.getPlistMessage().toXMLPropertyList());
		}
	}

	private void handleServiceUsbmuxMsg(UsbmuxProtocolRespondedRequest msg) throws IOException, PropertyListFormatException, ParserConfigurationException, ParseException, SAXException {
		// The type is read from the original request carried by the reply, since the reply itself
		// holds only a result.
		String type = (String)msg.getRequest().get("MessageType");
		switch(type) {
		case CONNECT:{
			// Auto-read is off on both channels while handlers are swapped, so no bytes are read
			// into a half-rebuilt pipeline.
			inboundChannel.config().setAutoRead(false);
			outboundChannel.config().setAutoRead(false);
			outboundChannel.pipeline().replace("codec", "codec", SocketChannelFactory.PLACEHOLDER_HANDLER);
            outboundChannel.pipeline().replace("handler", "handler", SocketChannelFactory.PLACEHOLDER_HANDLER);
            // After this the usbmux codecs are gone and each forwarder copies raw bytes to its
            // peer channel.
            outboundChannel.pipeline().replace("proxy", "forwarder", new ChannelForwarderHandler(inboundChannel, outboundChannel));
        	inboundChannel.pipeline().replace("codec", "codec", SocketChannelFactory.PLACEHOLDER_HANDLER);
        	inboundChannel.pipeline().replace("proxy", "forwarder", new ChannelForwarderHandler(outboundChannel, inboundChannel));
        	outboundChannel.config().setAutoRead(true);
        	inboundChannel.config().setAutoRead(true);
        	// The client codec was already replaced, so the response is serialised into a buffer
        	// by hand.
        	ByteBuf buf = Unpooled.buffer();
        	msg.getResponse().writeToByteBuffer(buf);
			inboundChannel.writeAndFlush(buf);
			};break;
		case READ_PAIR_RECORD:{
			NSDictionary pairRecordDataDict = ((NSDictionary)msg.getResponse().getPlistMessage());
			// Only replies that hold PairRecordData are cached, so a failed lookup is not
			// remembered and later reads go back to the host.
			if (pairRecordDataDict.containsKey("PairRecordData")) {
				devicePairDataCache.put((String)msg.getRequest().get(PAIR_RECORD_ID), pairRecordDataDict);
			}
			inboundChannel.writeAndFlush(msg.getResponse());
			}break;
		default:
			inboundChannel.writeAndFlush(msg.getResponse());
		}
	}

	/**
	 * Opens a short-lived channel to the local mux, sends ListDevices with tag 1 and treats the
	 * first reply passed to f::complete as the answer. The returned future always completes
	 * normally with null, even when the lookup fails, so callers go on with whatever the store
	 * already holds.
	 */
	private CompletableFuture<Void> updateLocalHostDevices() {
		CompletableFuture<Object> f = new CompletableFuture<>();
		CompletableFuture<Void> andThen = new CompletableFuture<>();
		Channel c = deviceStore.newHostChannel(ForwardLocalMux.getLocalUri(), f::complete, "");
		// If the channel closes before a reply, f fails; once f has completed this call has no
		// effect, so the close in whenComplete cannot overwrite a result.
		c.closeFuture().addListener(cf -> f.completeExceptionally(new ClosedChannelException()));
		NSDictionary listDict = new NSDictionary();
		listDict.put("MessageType","ListDevices");
		  c.writeAndFlush(new UsbmuxProtocolMessage(listDict,1));
		  f.whenComplete((result,t)->{
			  c.close();
			  if (result != null) {
				  try {
					  // Each entry of the reply's DeviceList contributes its Properties
					  // dictionary; any cast or missing-key failure is logged and the store is not
					  // updated.
					  Set<NSDictionary> properties = Stream.of(((NSArray)((NSDictionary)((UsbmuxProtocolMessage)result).getPlistMessage()).get("DeviceList")).getArray()).
						  map(p->(NSDictionary)((NSDictionary)p).get("Properties")).
						  collect(Collectors.toSet());
					  deviceStore.updateHost(ForwardLocalMux.getLocalUri(), properties);
				  } catch (Exception e) {
					  log.warn("Failed to update devices",e);
				  }
			  }
			  andThen.complete(null);
		  });
		  return andThen;
	}
	
	private void listDevices(UsbmuxProtocolMessage msg) {
		// The reply lists the whole store, not only local devices, reuses the client's tag and is
		// sent even if the refresh failed.
		updateLocalHostDevices().whenComplete((r,t) ->
			getInboundChannel().writeAndFlush(new UsbmuxProtocolMessage(deviceStore.devicesPlist(), msg.getTag()))
		);
		
	}

	private void listen(UsbmuxProtocolMessage msg) {
		// The OK result goes out before the refresh, then the channel is registered for attach
		// events and each current device is announced as Attached with tag 0.
		sendInboundResult(USBMUX_RESULT_OK, msg.getTag());
		updateLocalHostDevices().whenComplete((r,t) -> {
		deviceStore.addListeningChannel(getInboundChannel());
		// Deregistration on close keeps the store from writing to a dead client channel.
		getInboundChannel().closeFuture().addListener(f->deviceStore.removeListeningChannel(getInboundChannel()));
		deviceStore.getCurrentDeviceList().forEach(d->
			getInboundChannel().writeAndFlush(new UsbmuxProtocolMessage(IosForwarderHandlerBase.devicePlist(d, RIDDeviceState.Attached),USBMUX_RESULT_OK)));

		});
	}

	private void readPairRecord(UsbmuxProtocolMessage msg) {
		handleMessageWithPairRecordID(msg);
	}

	private void savePairRecord(UsbmuxProtocolMessage msg) {
		handleMessageWithPairRecordID(msg);
	}
	private void deletePairRecord(UsbmuxProtocolMessage msg) {
		handleMessageWithPairRecordID(msg);
	}
	
	/**
	 * Delete evicts the cache entry and forwards; save caches the whole request plist and
	 * forwards; read is answered from the cache with the client's tag and returns early on a hit,
	 * otherwise it falls through to the host.
	 */
	private void handleMessageWithPairRecordID(UsbmuxProtocolMessage msg) {
		String udid = (String)msg.get(PAIR_RECORD_ID);
		String type = (String)msg.get("MessageType");
		//cache pair dict
		switch (type) {
		// The cached entry is evicted; the delete is still forwarded to the host below.
		case DELETE_PAIR_RECORD: devicePairDataCache.remove(udid); break;
		case SAVE_PAIR_RECORD: {
			// A failed cast is only traced; the save is still forwarded below.
			try {devicePairDataCache.put(udid,(NSDictionary)msg.getPlistMessage());} catch(Exception e) {log.trace("{} failed to add pair record to cache", msg.get("MessageType"),e);}
		}
		break;
		case READ_PAIR_RECORD: {
			if (devicePairDataCache.containsKey(udid)) {
				getInboundChannel().writeAndFlush(new UsbmuxProtocolMessage(devicePairDataCache.get(udid), msg.getTag()));
				return;
			}
		}
		}
		// Attached devices route to their own host and anything else to the local mux; once a host
		// channel exists getOutboundChannel ignores the URI, so the first request fixes the host
		// for this connection.
		RIDDevice dev = deviceStore.findAttachedDeviceByUDID(udid);
		URI hostURI;
		if (dev != null) {
			hostURI = dev.getHostURI();
		} else {
			hostURI = ForwardLocalMux.getLocalUri();
		}
		getOutboundChannel(hostURI).writeAndFlush(msg);
	}

	private void readBUID(UsbmuxProtocolMessage msg) {
		// BUID requests are sent to the local mux URI, or to the host channel if one is already
		// open.
		getOutboundChannel(ForwardLocalMux.getLocalUri()).writeAndFlush(msg);
	}

	private void sendInboundResult(int number,int tag) {
		NSDictionary dict = new NSDictionary();
		dict.put("MessageType","Result");
		dict.put("Number",number);
		getInboundChannel().writeAndFlush(new UsbmuxProtocolMessage(dict,tag));
	}
	
	private void connect(UsbmuxProtocolMessage msg) throws Exception
	{
		// A known virtual ID maps to a stored device, whose host and real ID are used. An unknown
		// ID below INITIAL_VIRTUAL_ID is taken as a local mux ID and forwarded unchanged. An
		// unknown ID at or above it gets BADDEV.
		int deviceId = (int)msg.get("DeviceID");
        device = deviceStore.findDeviceByVirtualID(deviceId);
        // The token must be set before getOutboundChannel, which opens the host channel with it.
        rdbToken = device == null ? "" : deviceStore.getTokenForUdid(device.getUDID());
        
        URI uri = device != null ? device.getHostURI() : null;
        if ((uri == null) && (deviceId < RIDDeviceStore.INITIAL_VIRTUAL_ID))
        {
        	uri = ForwardLocalMux.getLocalUri();
        }

        if (uri == null)
        {
            log.warn("Unable to connect to local device with ID {}, device not found", deviceId);

            // No host channel is opened in this case.
            sendInboundResult(USBMUX_RESULT_BADDEV, msg.getTag()); // tell client that we failed to find a
                                             // device with the specified ID
            return;
        }
		Channel oc = getOutboundChannel(uri);
		Channel ic = getInboundChannel();
        if (device != null)
        {
            // Channel metadata is tagged with the UDID only where an entry already exists.
            IosNettyForwarder.openHostChannels.asMap().computeIfPresent(oc, (c, md) -> { md.setUDID(device.getUDID()); return md; });
            IosNettyForwarder.openClientChannels.asMap().computeIfPresent(ic, (c, md) -> { md.setUDID(device.getUDID()); return md; });
        }
        NSDictionary dict = (NSDictionary)msg.getPlistMessage();
        if (device != null) {
        	// The client's own plist is modified in place to carry the host-side device ID.
        	dict.put("DeviceID", device.getRealID());
        }
		oc.writeAndFlush(new UsbmuxProtocolMessage(dict,msg.getTag()));
	}
	

	public Channel getInboundChannel() {
		return inboundChannel;
	}
	public void setInboundChannel(Channel inboundChannel) {
		this.inboundChannel = inboundChannel;
        // Closing the client tears down the host side if one was opened.
        this.inboundChannel.closeFuture().addListener(f ->
        {
            if (outboundChannel != null)
            {
                outboundChannel.close();
            }
        });
        
	}
	/**
	 * Creates the host channel once; hostURI matters only on that first call, and a null URI then
	 * throws.
	 */
	public Channel getOutboundChannel(URI hostURI) {
		if (outboundChannel == null) {
			if (hostURI == null) {
				throw new IllegalStateException("Outbound channel not initialised yet.");
			}
			outboundChannel = deviceStore.newHostChannel(hostURI, null, rdbToken);
			// Auto-read is paused until this handler is installed as "proxy", so no host reply is
			// read without it.
			outboundChannel.config().setAutoRead(false);
            outboundChannel.pipeline().addLast("proxy", this);
            outboundChannel.config().setAutoRead(true);
            outboundChannel.closeFuture().addListener(f ->
            {
                // Closing the host side closes the client too.
                getInboundChannel().close();
            });
			// ProxyUtils needs both channels, so it can only be built here.
			proxyUtils = new ProxyUtils(this, sharedContext, inboundChannel,outboundChannel);
		}
		return outboundChannel;
	}

}
