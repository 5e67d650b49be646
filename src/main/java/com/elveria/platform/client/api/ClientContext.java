package com.elveria.platform.client.api;

import com.elveria.platform.client.IgsConnectMode;
import com.elveria.platform.common.Configure;
import com.elveria.platform.util.Pair;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;

/**
 * Connection, identity and routing settings that a client reads. password() and token() return
 * plain strings, so take care wherever a context's values are logged or printed.
 */
public interface ClientContext {
    boolean authentication();

    String clientId();

    IgsConnectMode igsConnectMode();

    /**
     * 路由模式
     *
     */
    IgsConnectMode igsRouterMode();

    /**
     * Boxed Long, so it can be null, unlike instanceId(), which is a primitive long and always has
     * a value.
     */
    Long userId();

    /**
     * 用户名
     *
     */
    String userName();

    /**
     * 密码
     *
     * @return
     */
    String password();

    /**
     * instance id
     *
     */
    long instanceId();

    /**
     * instance name
     *
     */
    String instanceName();

    /**
     * workspace name
     *
     */
    String workspace();

    /**
     * Each entry pairs a host with its port. The list can hold several controller endpoints.
     */
    List<Pair<String/*address*/, Integer/*port*/>> crlAddrs();

    List<Pair<String/*address*/, Integer/*port*/>> workerAddrs();

    String url();

    /**
     * 湖仓一体实例名称
     *
     * @return
     */
    String lakehouseInstance();

    /**
     * 安全令牌 <br>
     * Security token
     *
     * @return security token
     */
    String token();

    /**
     * 判断是否展示debug日志 <br>
     * judge whether show debug log or not
     *
     * @return true if should show debug log
     */
    boolean isShowDebugLog();

    /**
     * @deprecated 用户只希望获取cz-java-client库需要的参数，故返回属性
     *             用该方法配合cz-common-lib包中的ConfigureImpl类的get(String，default)方法获取具体参数
     */
    @Deprecated
    Properties getProperties();

    /**
     * 类似getProperties，由于存在过user和properties合并等多种场景，需要ClientContext模式适配
     *
     * @return
     */
    Configure getConfigure();

     /**
      * Takes another context as its source. Callers holding this instance keep the same object
      * rather than receiving a new one.
      */
     void refreshAll(ClientContext another);

    ClientContext mirror();

    /**
     * 安全令牌获取接口 <br>
     * Security token getter
     *
     */
    public interface TokenGetter extends Serializable {
        /**
         * 获取安全令牌 <br>
         * Get Security token.
         *
         * @return security token
         */
        String getToken();
    }
}
