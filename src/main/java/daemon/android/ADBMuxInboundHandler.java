/*
 * Netty inbound stage that reads raw ADB client messages, runs each through the protocol parser
 * and executes the resulting policy against the shared device state. Replies with an empty target
 * are written back to the client. The first reply naming a target device instead hands the channel
 * to a SimpleInboundHandler2 stage, opens the outbound connection and forwards that message. After
 * the hand-off this handler and the "decoder" stage normally leave the pipeline. For a tport
 * policy they stay for one more message, and that message removes them. Reads are serialized on
 * one lock, and the device resolved by one message is reused by later ones.
 */
package daemon.android;

import com.google.common.annotations.VisibleForTesting;

import forwarder.Forwarder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.util.ReferenceCountUtil;

import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADBMuxInboundHandler extends ChannelInboundHandlerAdapter {
	private static final Logger mLog = LoggerFactory.getLogger(ADBMuxInboundHandler.class);

	/**
	 * Serializes channelRead so previousWasTport and device are read and updated by one message at
	 * a time.
	 */
	private final Object trafficLock = new Object();
	private final IADBState mADBState;
	private final ADB32ProtocolParser mParser;
	/**
	 * Set once a tport hand-off kept this handler in place. The next message then strips the
	 * handler and decoder, and is passed on unchanged unless its policy answers the client.
	 */
	private boolean previousWasTport;
	@SuppressWarnings("unused")
	private Channel channelToRemote;
	/**
	 * Holds the first target device any policy resolved. Every later policy on this channel is
	 * given it before executing.
	 */
	private ARDevice device;

	ADBMuxInboundHandler(IADBState state, ADB32ProtocolParser parser) {
		mADBState = state;
		mParser = parser;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object messageReceived) {
		synchronized (trafficLock) {
			try {
				// A non-ByteBuf message throws here; the catch logs it and finally still releases
				// it.
				ByteBuf msg = (ByteBuf) messageReceived;
				// Rendered here, as the message is released before a traffic log line is written
				String strMessage = MessageToString.byteBufferToString(msg);

				if (Forwarder.logTraffic) {
					LogQueue.addInfo(mLog,() -> "ADB>" + ctx.channel() + " >>>> " + strMessage);
				}

				mLog.trace("Raw ADB message: " + strMessage);
				ADB32ProtocolParser.ADB32Policy policy = mParser.parse(strMessage);

				if (previousWasTport) { // If the previous message was for the token based agent
					mLog.debug("Previous message was tport - current is " + strMessage);

					// Make sure mux handler is removed from pipeline
					if (ctx.channel().pipeline().get(this.getClass()) != null) {
						mLog.debug("Removing MuxInboundHandler");
						removeHandlerAndDecoder(ctx.channel().pipeline());
					}

					if (!policy.shouldRespondToClient()) {
						mLog.debug("The current and following messages should be transparently passed to the remote connection");
						// The retain balances the release in finally, so the next handler still
						// receives a live buffer.
						ctx.fireChannelRead(ReferenceCountUtil.retain(messageReceived));
						return;
					}
				}

				if (device != null) {
					mLog.debug("Using a device set by a previous message.");
					policy.setTargetDevice(device);
				}

				Iterator<TFMessage> it = policy.execute(strMessage, mADBState);
				// Only the first resolved device is cached; a later policy's target never replaces
				// it.
				if (device == null && policy.getTargetDevice() != null) {
					device = policy.getTargetDevice();
					mLog.debug("Set the device for use by the next message.");
				}

				while (it.hasNext()) {
					TFMessage tm = it.next();
					// If the client has disconnected, the remaining replies are dropped.
					if (!ctx.channel().isActive()) {
						return;
					}
					if (tm != null) {
						if (!tm.isEmptyTarget()) {
							if (previousWasTport) {
								mLog.warn("Incorrectly handled policy - we already setup a remote connection...");
								return;
							}
							mLog.debug("Target is not empty - setup remote connection");
							// A tport policy passes false, so this handler survives the hand-off
							// for one more message.
							setupRemoteConnectionHandler(ctx.channel(), tm, !policy.isTport());
							return;
						} else {
							mLog.debug("Send reponse: " + tm.getMessge());
							ByteBuf buff = Unpooled.copiedBuffer(tm.getMessge());

							if (tm.closeConnection()) {
								mLog.debug("Send reponse and close client connection");
								if (Forwarder.logTraffic) LogQueue.addInfo(mLog,(() -> "ADB> Close " + ctx.channel()));
								// The CLOSE listener runs after the write completes, so the reply
								// is flushed before the channel closes, and later replies are
								// skipped.
								ctx.channel().writeAndFlush(buff).addListener(ChannelFutureListener.CLOSE);
								return;
							}
							ctx.channel().writeAndFlush(buff);
						}
					}
				}
			} catch (Exception e) {
				mLog.error("Failed to handle incoming ADB data", e);
			} finally {
				// Replies are copies, and a message passed on was retained for the next handler
				ReferenceCountUtil.release(messageReceived);
			}
		}
	}

	private void removeHandlerAndDecoder(ChannelPipeline pipeline) {
		// Each stage is looked up first because Netty's remove throws NoSuchElementException when
		// the stage is absent.
		if (pipeline.get(this.getClass()) != null) {
			mLog.trace("Removing ADB mux handler");
			pipeline.remove(this);
		}
		if (pipeline.get("decoder") != null) {
			mLog.trace("Removing ADB frame decoder");
			pipeline.remove("decoder");
		}
	}

	/**
	 * Steps run in order: resolve the device, add the new stage, adjust the pipeline, let init
	 * open the outbound channel, then forward the message. An unknown serial makes getDevice
	 * return null, and the resulting exception surfaces in channelRead's catch.
	 */
	private void setupRemoteConnectionHandler(Channel channel, TFMessage tfm, boolean removeAdbMuxHandler) throws InterruptedException, ExecutionException, TimeoutException {
		// Find the target device from tfm
		ARDevice arDevice = mADBState.getDevice(tfm.getDeviceSerial());
		String agentUrl = arDevice.getAgentUrl();
		int remoteInnerPort = arDevice.getRemoteInnerPort();

		// Create a new simple inbound handler
		SimpleInboundHandler2 simpleInHandler = createSimpleInHandler(arDevice, agentUrl, remoteInnerPort);

		// Add simple inbound handler to pipeline
		channel.pipeline().addLast("Simple-Inbound-Handler", simpleInHandler);

		// Remove MuxInboundHandler from pipeline
		if (removeAdbMuxHandler) {
			removeHandlerAndDecoder(channel.pipeline());
		} else { // Replace decoder
			mLog.debug("Keeping mux handler in the pipeline, because the current message is tport");
			previousWasTport = true;
			ADBFrameDecoderHandler decoder = channel.pipeline().get(ADBFrameDecoderHandler.class);
			// The replacement keeps the name "decoder", so the next message's
			// removeHandlerAndDecoder can find it.
			if (decoder != null) channel.pipeline().replace(decoder, "decoder", new ADBFrameDecoderHandler());
		}


		// Initialize simpleInHandler with the channel; it returns the outbound channel
		Channel outboundChannel = simpleInHandler.init(channel);

		// Write the current message to the outbound channel
		writeToOutbound(tfm, outboundChannel);
	}

	@VisibleForTesting
	SimpleInboundHandler2 createSimpleInHandler(ARDevice arDevice, String agentUrl, int remoteInnerPort) {
		return new SimpleInboundHandler2(agentUrl, arDevice.isSecured(), remoteInnerPort, arDevice.getToken());
	}

	private void writeToOutbound(TFMessage tfm, Channel outboundChannel) {
		ByteBuf buffMessage = Unpooled.copiedBuffer(tfm.getMessge());
		outboundChannel.writeAndFlush(buffMessage);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		if (Forwarder.logTraffic) LogQueue.addInfo(mLog,() -> "ADB> Closing >>>channel: " + ctx.channel());
		super.channelInactive(ctx);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		LogQueue.addError(mLog, "Exception caught : ", cause);
		closeOnFlush(ctx.channel());
	}

	private void closeOnFlush(Channel channel) {
		if (channel.isActive()) {
			if (Forwarder.logTraffic) {
				LogQueue.addInfo(mLog,() -> "ADB> Shutting >>>channel: " + channel);
			}
			// The empty write lets pending writes flush before CLOSE runs; an inactive channel is
			// left alone.
			channel.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
		}
	}

}
