package com.elveria.platform.client.api;

import com.elveria.platform.client.CZSessionOptions;
import com.elveria.platform.client.RegisterStatus;
import com.elveria.platform.common.Configure;
import com.elveria.platform.metrics.MetricConf;

import cz.shade.io.grpc.CallOptions;

import java.util.Properties;

/**
 * connect options
 * 连接参数
 *
 */
public interface Options {
    /**
     * Constant field of an interface, so it is implicitly public static final. Every
     * Client.createStream overload that is not given options passes this same instance.
     */
    Options DEFAULT = CZSessionOptions.DEFAULT_INSTANCE;

    /**
     * get flush mode. <br>
     * 获取数据刷新模式
     *
     * @return flush mode 数据刷新模式
     */
    FlushMode getFlushMode();

    /**
     * get flush interval ms. <br>
     * 获取数据刷新时间间隔
     *
     * @return flush interval ms 数据刷新时间间隔，单位为毫秒
     */
    Long getFlushInterval();

    /**
     * get mutation buffer space. <br>
     * 获取数据刷新的缓冲区大小
     *
     * @return mutation buffer space 数据刷新的缓冲区大小
     */
    int getMutationBufferSpace();

    /**
     * get mutation buffer max number >= 1. <br>
     * 获取数据刷新的缓冲区最大数量
     *
     * @return mutation buffer max number 数据刷新的缓冲区最大数量，最小为1
     */
    Integer getMutationBufferMaxNum();

    /**
     * get mutation buffer lines number > 0. <br>
     * 获取数据刷新的缓冲区最大行数
     *
     * @return mutation buffer lines number 数据刷新的缓冲区最大行数，最小为1
     */
    Integer getMutationBufferLinesNum();

    /**
     * get error type handler. <br>
     * 获取错误类型处理器
     *
     * @return error type handler 错误类型处理器
     */
    ErrorTypeHandler getErrorTypeHandler();

    /**
     * get request failed retry enable. <br>
     * 获取请求失败重试是否启用
     *
     * @return requestFailed retry enable 请求失败重试是否启用
     */
    boolean getRequestFailedRetryEnable();

    /**
     * get request failed retry mode. <br>
     * 获取请求失败重试模式
     *
     * @return requestFailed retry mode 请求失败重试模式
     */
    RetryMode getRequestFailedRetryMode();

    /**
     * get request failed retry times. <br>
     * 获取请求失败重试次数
     *
     * @return requestFailed retry times 请求失败重试次数
     */
    int getRequestFailedRetryTimes();

    /**
     * get request failed retry internal ms. <br>
     * 获取请求失败重试间隔,（单位：毫秒）
     *
     * @return requestFailed retry internal ms 请求失败重试间隔的毫秒数
     */
    long getRequestFailedRetryInternalMs();

    /**
     * get request failed retry log debug enable. <br>
     * 获取请求失败重试日志DEBUG级别开关
     *
     * @return requestFailed retry log debug enable 请求失败重试日志DEBUG级别开关
     */
    boolean getRequestFailedRetryLogDebugEnable();

    RegisterStatus getRequestFailedRetryStatus();

    /**
     * get metric debug conf <br>
     * 获取指标debug配置
     *
     * @return metric debug conf <br> 指标debug配置, includes enable, reqLatency, log
     */
    MetricConf getMetricDebugConf();


    /**
     * CallOptions comes from the shaded package cz.shade.io.grpc, so callers must use that class,
     * not io.grpc.CallOptions.
     */
    CallOptions getRpcCallOptions();

    ProtocolType getProtocolType();

    /**
     * @deprecated
     * 用户只希望获取cz-java-client库需要的参数，故返回属性
     * 用该方法配合cz-common-lib包中的ConfigureImpl类的get(String，default)方法获取具体参数
     */
    @Deprecated
    Properties getProperties();

    /**
     * 类似getProperties，由于存在过user和properties合并等多种场景，需要ClientContext模式适配
     * @return
     */
    Configure getConfigure();

    /**
     * options builder. <br>
     * 构建 option
     *
     * @return builder options builder
     */
    static Builder builder() {
        // Starts from a fresh builder. Use toBuilder() instead to derive new options from an
        // existing instance.
        return CZSessionOptions.builder();
    }

    /**
     * convert options to builder <br>
     * 将options转换成 builder
     *
     * @return builder options builder
     */
    Builder toBuilder();



    /**
     * Getters for flush interval, buffer max number and lines number return boxed types, so they
     * may be null. The matching with-methods take primitives, so a value set through the builder
     * is never null. Callers must keep maxNum >= 1 and linesNum > 0, as documented.
     */
    interface Builder {
        /**
         * set flush mode <br>
         * 设置刷新模式
         * @param flushMode flush mode
         * @return  builder 当前的option实例
         */
        Builder withFlushMode(FlushMode flushMode);

        /**
         * 设置刷新数据的时间间隔(毫秒) <br>
         * set flush interval ms
         * @param intervalMs flush interval ms
         * @return builder 当前的option实例
         */
        Builder withFlushInterval(long intervalMs);

        /**
         * 设置刷新数据的缓冲区大小 <br>
         * set mutation buffer space
         * @param space mutation buffer space
         * @return builder 当前的option实例
         */
        Builder withMutationBufferSpace(int space);

        /**
         * 设置刷新数据的缓冲区最大数量 value >= 1 <br>
         * set mutation buffer max number
         * @param maxNum mutation buffer max number
         * @return builder 当前的option实例
         */
        Builder withMutationBufferMaxNum(int maxNum);

        /**
         * 设置刷新数据的缓冲区行数  value > 0 <br>
         * set mutation buffer lines number
         * @param linesNum mutation buffer lines number
         * @return builder 当前的option实例
         */
        Builder withMutationBufferLinesNum(int linesNum);

        /**
         * 设置错误类型处理器 <br>
         * set error type handler
         *
         * @param errorTypeHandler error type handler
         * @return this options builder <br> 当前的option实例
         */
        Builder withErrorTypeHandler(ErrorTypeHandler errorTypeHandler);

        /**
         * 设置是否启用请求失败重试 <br>
         * set enable request failed retry
         * @param enable enable
         * @return this options builder
         */
        Builder withRequestFailedRetryEnable(boolean enable);

        /**
         * 设置请求失败重试模式（检查所有实例还是多数实例） <br>
         * set retry mode of requests that failed
         * @param retryMode retry mode
         * @return this options builder
         */
        Builder withRequestFailedRetryMode(RetryMode retryMode);

        /**
         * 设置请求失败重试次数
         * @param times retry times
         * @return this options builder
         */
        Builder withRequestFailedRetryTimes(int times);

        /**
         * 设置请求失败重试间隔（单位：毫秒）
         * @param internalMs retry internal ms
         * @return this options builder
         */
        Builder withRequestFailedRetryInternalMs(long internalMs);

        /**
         * Sets the same switch that getRequestFailedRetryLogDebugEnable reports: whether retry
         * logging uses the DEBUG level.
         */
        Builder withRequestFailedRetryLogDebugEnable(boolean enable);

        /**
         * Varargs: a call with no arguments passes an empty array. The getter returns a
         * RegisterStatus, not the individual RetryStatus values.
         */
        Builder withRequestFailedRetryStatus(RegisterStatus.RetryStatus... status);

        Builder withMetricDebugConf(MetricConf metricConf);

        /**
         * Needs the shaded cz.shade.io.grpc.CallOptions. A plain io.grpc.CallOptions instance does
         * not match this parameter type.
         */
        Builder withRpcCallOptions(CallOptions callOptions);

        Builder withProtocolType(ProtocolType protocolType);

        /**
         * getProperties is deprecated, and getConfigure is the documented way to read these
         * settings back.
         */
        Builder withProperties(Properties properties);

        /**
         * Produces the Options passed to createStream, createMultiStream and similar calls.
         */
        Options build();
    }
}
