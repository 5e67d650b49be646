/*
 * Collects connection settings through chained calls, each of which changes this builder and
 * returns it, so a later call overrides an earlier one for the same setting. build then turns the
 * settings into a parsed context and a client bound to that context. Controller and worker
 * addresses go through addOrIgnoreAddr, and the flag methods write into the shared property bag.
 */
package com.elveria.platform.client;

import com.elveria.platform.client.api.Client;
import com.elveria.platform.client.api.ClientBuilder;
import com.elveria.platform.common.CZException;
import com.elveria.platform.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class CZClientBuilder implements ClientBuilder {
    /**
     * Whether this list is empty decides which parse path build takes.
     */
    protected List<Pair<String, Integer>> crlAddrs = new ArrayList<>();
    protected List<Pair<String, Integer>> workerAddrs = new ArrayList<>();
    /**
     * These two defaults only reach the context when at least one controller address was added.
     */
    protected long instanceId = 1;
    protected String workspace = "default";
    protected String streamUrl;
    protected Properties properties = new Properties();

    protected CZClientBuilder() {
    }

    public static ClientBuilder getBuilder() {
        return new CZClientBuilder();
    }

    @Override
    public ClientBuilder crlAddr(String host, Integer port) {
        addOrIgnoreAddr(crlAddrs, host, port);
        return this;
    }

    @Override
    public ClientBuilder workerAddr(String host, Integer port) {
        addOrIgnoreAddr(workerAddrs, host, port);
        return this;
    }

    @Override
    public ClientBuilder instanceId(long instanceId) {
        // The id is kept both in the property bag and in the field, so both parse paths can see
        // it.
        this.properties.put("instanceId", instanceId);
        this.instanceId = instanceId;
        return this;
    }

    @Override
    public ClientBuilder workspace(String workspace) {
        this.workspace = workspace;
        return this;
    }

    @Override
    public ClientBuilder authenticate(boolean authentication) {
        this.properties.put("authentication", authentication);
        return this;
    }

    @Override
    public ClientBuilder streamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
        return this;
    }

    @Override
    public ClientBuilder networkMode(boolean isInternal, boolean direct) {
        this.properties.put("isInternal", isInternal);
        this.properties.put("isDirect", direct);
        return this;
    }

    @Override
    public ClientBuilder showDebugLog(boolean showDebugLog) {
        this.properties.put("showDebugLog", showDebugLog);
        return this;
    }

    @Override
    public ClientBuilder properties(Properties properties) {
        // Entries are merged into the existing bag, so matching keys replace values set earlier by
        // the flag methods.
        this.properties.putAll(properties);
        return this;
    }

    @Override
    public ClientBuilder addProperty(Object key, Object value) {
        this.properties.put(key, value);
        return this;
    }

    @Override
    public Client build() {
        // A new random id is made on every call, so two builds from one builder give clients with
        // different ids.
        String clientId = UUID.randomUUID().toString();
        CZIgsContext igsContext;
        // With controller addresses present, streamUrl is ignored; with none, it is the only
        // source of the connection.
        if (!crlAddrs.isEmpty()) {
            igsContext = CZIgsContext.parser(clientId, crlAddrs, workerAddrs,
                    instanceId, workspace, properties);
        } else {
            igsContext = CZIgsContext.parser(clientId, streamUrl, workerAddrs, properties);
        }
        // The invalid result is a shared instance, matched by identity.
        if (igsContext == CZIgsContext.INVALID_CONNECT_STRING) {
            throw new CZException("igs invalid connection with crlAddrs or streamUrl.");
        }

        CZClient client = new CZClient();
        client.clientId = igsContext.clientId();
        client.clientContext = igsContext;
        return client;
    }

    /**
     * A null list is skipped without error, and a pair already present by equals is not added
     * again.
     */
    public static void addOrIgnoreAddr(List<Pair<String, Integer>> list, String host, Integer port) {
        Pair<String, Integer> pair = new Pair<>(host, port);
        if (list != null && !list.contains(pair)) {
            list.add(pair);
        }
    }
}
