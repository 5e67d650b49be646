/*
 * Tells the channel manager whether to open several gRPC channels per host and how many. The
 * values are either fixed single-channel ones or read once from a Configure.
 */
package com.elveria.platform.connection;

import com.elveria.platform.common.Configure;
import com.elveria.platform.common.Constant;

public interface ChannelOptions {

    /**
     * 多连接是否开启.
     * @return 是否开启
     */
    boolean multiEnable();

    /**
     * 多链接支持的链接数量.
     * @return 开启的链接数量。
     */
    int channelNum();

    class Builder {
        public Builder() {
        }

        public static ChannelOptions build(Configure configure) {
            // A null configure gives single-channel options: multiEnable false and channelNum 1.
            if (configure == null) {
                return new NoopChannelOptions();
            }
            return new ChannelOptionsImpl(configure);
        }
    }

    // 不开启多链接
    final class NoopChannelOptions implements ChannelOptions {

        @Override
        public boolean multiEnable() {
            return false;
        }

        @Override
        public int channelNum() {
            return 1;
        }
    }

    final class ChannelOptionsImpl implements ChannelOptions {
        private final boolean multiEnable;
        private final int channelNum;

        public ChannelOptionsImpl(Configure configure) {
            // Both values are read once into final fields, so later changes to the configure do
            // not affect this object. channelNum is stored as configured, even below 1.
            multiEnable = configure.getBoolean(Constant.SESSION_MULTI_RPC_CONNECTION, false);
            channelNum = configure.getInt(Constant.SESSION_MULTI_RPC_NUM, 1);
        }

        @Override
        public boolean multiEnable() {
            return multiEnable;
        }

        @Override
        public int channelNum() {
            return channelNum;
        }
    }
}
