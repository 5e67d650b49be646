package com.elveria.platform.connection;

import com.elveria.platform.client.CloseableInternal;
import com.elveria.platform.client.RequestStreamObserver;
import com.elveria.platform.util.Pair;

import cz.shade.io.grpc.ManagedChannel;
import cz.shade.scala.Tuple2;

import java.io.IOException;
import java.util.List;

public interface ChannelManager<T> extends ReconnectSupport, CloseableInternal {

    /**
     * Key name under which a stream id is passed to the RPC client.
     */
    String RPC_CLIENT_STREAM_ID = "stream_id";

    /**
     * build channel internal and init with initStreamObserver.
     *
     * @param options channel options.
     * @param host    channel host.
     * @param port    channel port.
     */
    boolean buildChannelInternal(
            ChannelOptions options,
            String host,
            Integer port,
            InitCallback<T> callback
    );

    /**
     * update channel with hostPorts.
     *
     * @param options  channel options.
     * @param hostPort new channel host and port.
     */
    void rebuildChannels(
            ChannelOptions options,
            List<Tuple2<String, Integer>> hostPort,
            InitCallback<T> callback
    );

    /**
     * get initial bind channel info.
     */
    ChannelData<T> getChannel() throws IOException;

    /**
     * valid channel state before bind to streamMap.
     *
     * @param channelData channel data.
     * @param maxRetry    max retry times with init.
     */
    ChannelData<T> validChannelActiveWithMaxRetry(
            ChannelData<T> channelData,
            int maxRetry,
            InitCallback<T> callback
    ) throws IOException;

    /**
     * release resource.
     *
     * @param wait_time_ms wait time in milliseconds.
     */
    @Override
    void close(long wait_time_ms) throws IOException;

    /**
     * rpcIndex is the position in the manager's observer list. streamObserver may be null, and it
     * is volatile because a reconnect can replace it from another thread.
     */
    class ChannelData<T> {
        public int rpcIndex;
        public Pair<String, Integer> hostPort;
        public volatile RequestStreamObserver<T> streamObserver;

        private ChannelData() {
        }

        public static <T> ChannelData<T> of(
                int rpcIndex, Pair<String, Integer> hostPort, RequestStreamObserver<T> streamObserver
        ) {
            ChannelData<T> channelData = new ChannelData<>();
            channelData.rpcIndex = rpcIndex;
            channelData.hostPort = hostPort;
            channelData.streamObserver = streamObserver;

            return channelData;
        }
    }

    /**
     * Opens the stream on a newly built channel. Returning null means no observer is registered
     * for that channel.
     */
    interface InitCallback<T> {
        RequestStreamObserver<T> call(ManagedChannel channel);
    }

    class Builder<T> {
        public Builder() {

        }

        public ChannelManager<T> build() {
            // The returned manager needs init(Options) before reconnect support is active. Until
            // then, reconnect support is off.
            return new ChannelManagerImpl<>();
        }
    }
}
