/*
 * Builds and holds a client's connection settings: controller or gateway addresses, workspace,
 * credentials, connect and router modes, and the caller's Properties. The two static parser
 * overloads are the entry points. Each one validates its input and calls a private constructor. It
 * then passes the object through reWriteConf, which applies property overrides, and through
 * reWriteRouterMode, which derives the router mode from the connect mode. Rejected input yields
 * the shared INVALID_CONNECT_STRING instance rather than an exception; after parsing,
 * registerTokenCache must run before token() can return anything but an empty string.
 */
package com.elveria.platform.client;

import com.elveria.platform.client.api.ClientContext;
import com.elveria.platform.client.api.LocalTest;
import com.elveria.platform.client.proxy.GatewayRpcProxy;
import com.elveria.platform.common.CZException;
import com.elveria.platform.common.Configure;
import com.elveria.platform.util.Pair;
import com.elveria.platform.util.StringUtil;

import cz.shade.com.google.common.annotations.VisibleForTesting;
import cz.shade.com.google.common.cache.CacheBuilder;
import cz.shade.com.google.common.cache.CacheLoader;
import cz.shade.com.google.common.cache.LoadingCache;
import cz.shade.org.apache.commons.lang3.StringUtils;
import cz.shade.org.apache.http.NameValuePair;
import cz.shade.org.apache.http.client.utils.URLEncodedUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CZIgsContext implements ClientContext, LocalTest, Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger("igs");

    private final String clientId;
    /**
     * Set by the controller-list constructor (DIRECT when clientId is non-empty) or by the URL
     * parser after reWriteConf (a GATEWAY variant or UNKNOWN); reWriteRouterMode reads it by name
     * prefix.
     */
    private IgsConnectMode igsConnectMode = IgsConnectMode.UNKNOWN;
    /**
     * Controller host/port pairs; a non-empty "crlAddrs" property in the form
     * "host:port,host:port" replaces whatever list was passed in.
     */
    private List<Pair<String, Integer>> crlAddrs;
    private List<Pair<String, Integer>> workerAddrs;
    private String scheme;
    private String host;
    private int port;
    private Long userId;
    private String userName;
    private String password;
    private long instanceId;
    private String instanceName;
    private String workspace;
    private String schema;
    private String namespace;
    private String lakehouseInstance;
    private boolean authentication;
    private boolean showDebugLog;
    private boolean isInternal = false;
    private boolean isDirect = false;
    private boolean pooledAllocatorSupport = true;
    /**
     * The first reWriteConf call stores the caller's Properties object by reference; later calls
     * merge new entries into that same object.
     */
    private Properties properties;
    /**
     * Volatile so the double-checked lazy build in getConfigure publishes a fully constructed
     * Configure to other threads.
     */
    private volatile Configure configure;
    private String magicToken;
    /**
     * Loads only the "gateway-token" key; null until registerTokenCache installs one, and token()
     * returns an empty string while it is null.
     */
    private LoadingCache<String, String> tokenCache;

    @VisibleForTesting
    private boolean localTest;

    /**
     * Stays UNKNOWN unless "igs.router.mode.enable" is true and the connect mode is a DIRECT or
     * GATEWAY variant.
     */
    private IgsConnectMode igsRouterMode = IgsConnectMode.UNKNOWN;

    /**
     * Sentinel returned for every rejected input, with empty strings, port -1 and a null worker
     * list, so its url() renders as "://".
     */
    public static final CZIgsContext INVALID_CONNECT_STRING = new CZIgsContext("",
        "",
        "",
        -1,
        null,
        "",
        "",
        "",
        "",
        "",
        "",
        "");

    /**
     * Used for the controller-list form and by mirror(); scheme, host and port stay unset here and
     * are filled only if a "gatewayUrl" property is applied later.
     */
    private CZIgsContext(String clientId, List<Pair<String, Integer>> crlList, List<Pair<String, Integer>> workerList,
                         long instanceId, String workspace, String userName,
                         String password, String lakehouseInstance) {
        this.clientId = clientId;
        this.crlAddrs = crlList;
        this.workerAddrs = workerList;
        this.instanceId = instanceId;
        this.workspace = workspace;
        this.userName = userName;
        this.password = password;
        this.lakehouseInstance = lakehouseInstance;

        // For this form a non-empty clientId alone decides between DIRECT and UNKNOWN.
        if (!StringUtils.isEmpty(clientId)) {
            this.igsConnectMode = IgsConnectMode.DIRECT;
        } else {
            this.igsConnectMode = IgsConnectMode.UNKNOWN;
        }
    }

    /**
     * Used for the URL form; it leaves igsConnectMode at UNKNOWN because the URL parser sets it
     * only after reWriteConf has read isDirect and isInternal.
     */
    private CZIgsContext(String clientId, String scheme, String host, int port, List<Pair<String, Integer>> workerList,
                         String instanceName, String workspace, String userName,
                         String password, String schema, String namespace, String lakehouseInstance) {
        this.clientId = clientId;
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.workerAddrs = workerList;
        this.instanceName = instanceName;
        this.workspace = workspace;
        this.userName = userName;
        this.password = password;
        this.schema = schema;
        this.namespace = namespace;
        this.lakehouseInstance = lakehouseInstance;
    }

    /**
     * Applies property overrides onto context in a fixed order and returns it. It returns
     * INVALID_CONNECT_STRING instead when authentication is requested without usable credentials.
     * Each boolean or numeric key accepts either a typed value (Boolean or Number) or its string
     * form, and properties must be non-null.
     */
    private static CZIgsContext reWriteConf(CZIgsContext context, Properties properties) {

        if (context.properties == null) {
            context.properties = properties;
        } else {
            context.properties.putAll(properties);
        }

        if (properties.get("gatewayUrl") != null) {
            String host = null;
            int port = -1;

            String gatewayUrl = properties.getProperty("gatewayUrl");

            if (gatewayUrl.startsWith("http://") || gatewayUrl.startsWith("https://")) {
                gatewayUrl = gatewayUrl.startsWith("http://") ? gatewayUrl.replaceFirst("http://", "") :
                    gatewayUrl.replaceFirst("https://", "");
            }

            String[] hostAndPort = gatewayUrl.split(":");

            // Without a colon the port stays -1, which url() omits; a gateway URL always sets
            // https, and later keys may override that.
            if (hostAndPort.length == 2) {
                host = hostAndPort[0];
                port = Integer.parseInt(hostAndPort[1]);
            } else if (hostAndPort.length == 1) {
                host = hostAndPort[0];
            }

            context.host = host;
            context.port = port;
            context.scheme = "https";
        }

        // Checked after gatewayUrl, so the mere presence of a localTest key forces http whatever
        // its value, even when a gateway URL set https.
        if (properties.get("localTest") != null) {
            context.localTest = properties.get("localTest") instanceof Boolean ?
                (boolean) properties.get("localTest") : Boolean.parseBoolean(properties.getProperty("localTest"));

            context.scheme = "http";
        }

        if (properties.get("use_http") != null) {
            boolean useHttp =
                properties.get("use_http") instanceof Boolean ? (Boolean) properties.get("use_http") :
                    Boolean.parseBoolean(properties.getProperty("use_http"));

            // use_http=false keeps the current scheme rather than forcing https.
            context.scheme = useHttp ? "http" : context.scheme;
        }

        if (properties.get("showDebugLog") != null) {
            context.showDebugLog =
                properties.get("showDebugLog") instanceof Boolean ? (Boolean) properties.get("showDebugLog") :
                    Boolean.parseBoolean(properties.getProperty("showDebugLog"));
        }

        if (properties.get("instanceId") != null) {
            context.instanceId =
                properties.get("instanceId") instanceof Number ? ((Number) properties.get("instanceId")).longValue() :
                    Long.parseLong(properties.getProperty("instanceId"));
        }

        if (properties.get("isInternal") != null) {
            context.isInternal =
                properties.get("isInternal") instanceof Boolean ? (Boolean) properties.get("isInternal") :
                    Boolean.parseBoolean(properties.getProperty("isInternal"));
            LOG.info("using network internal {}.", context.isInternal);
        }

        if (properties.get("isDirect") != null) {
            context.isDirect =
                properties.get("isDirect") instanceof Boolean ? (Boolean) properties.get("isDirect") :
                    Boolean.parseBoolean(properties.getProperty("isDirect"));
            LOG.info("using network direct {}.", context.isDirect);
        }

        // Read before the authentication check below, which depends on it.
        if (properties.get("magicToken") != null) {
            context.magicToken =
                properties.getProperty("magicToken");
        }

        if (properties.get("userId") != null) {
            context.userId =
                properties.get("userId") instanceof Number ? ((Number) properties.get("userId")).longValue() :
                    Long.parseLong(properties.getProperty("userId"));
        }

        if (properties.get("authentication") != null) {
            context.authentication =
                properties.get("authentication") instanceof Boolean ? (Boolean) properties.get("authentication") :
                    Boolean.parseBoolean(properties.getProperty("authentication"));
            // Authentication passes with either both userName and password, or both a magicToken
            // and a userId property. For example, a token with no userId key and an empty password
            // is rejected.
            if (context.authentication && (StringUtils.isEmpty(context.userName) || StringUtils.isEmpty(context.password))
                && (StringUtils.isEmpty(context.magicToken) || properties.get("userId") == null)) {
                LOG.error("using auth info for userId or userName is null.");
                return INVALID_CONNECT_STRING;
            }
        }

        if (properties.get("pooled.allocator.support") != null) {
            context.pooledAllocatorSupport =
                properties.get("pooled.allocator.support") instanceof Boolean ?
                    (Boolean) properties.get("pooled.allocator.support") :
                    Boolean.parseBoolean(properties.getProperty("pooled.allocator.support"));
        }

        // Each comma-separated entry is trimmed and split at its first colon, so " h1:9000,
        // h2:9001" yields (h1, 9000) and (h2, 9001); a non-numeric port throws
        // NumberFormatException.
        if (properties.get("crlAddrs") != null) {
            String crlString =
                properties.getProperty("crlAddrs");
            if (!StringUtils.isEmpty(crlString)) {
                context.crlAddrs =
                    Arrays.stream(crlString.split(Pattern.quote(","))).map(s -> {
                    String[] str = s.trim().split(Pattern.quote(":"), 2);
                    if (str.length != 2) {
                        return null;
                    }
                    return new Pair<>(str[0], Integer.parseInt(str[1]));
                }).collect(Collectors.toList());
            }
        }

        return context;
    }


    /**
     * Runs after the connect mode is final. Matching by name prefix maps DIRECT to ROUTER_DIRECT,
     * and maps GATEWAY, GATEWAY_DIRECT and GATEWAY_INTERNAL to ROUTER_GATEWAY. UNKNOWN, or a false
     * or absent flag, leaves igsRouterMode unchanged.
     */
    private static CZIgsContext reWriteRouterMode(CZIgsContext context, Properties properties) {
        String routerModeEnable = "igs.router.mode.enable";
        if (properties.get(routerModeEnable) != null) {
            boolean enabled =
                properties.get(routerModeEnable) instanceof Boolean ?
                    (Boolean) properties.get(routerModeEnable) :
                    Boolean.parseBoolean(properties.getProperty(routerModeEnable));
            if (enabled) {
                if (context.igsConnectMode.name().startsWith(IgsConnectMode.DIRECT.name())) {
                    context.igsRouterMode = IgsConnectMode.ROUTER_DIRECT;
                } else if (context.igsConnectMode.name().startsWith(IgsConnectMode.GATEWAY.name())) {
                    context.igsRouterMode = IgsConnectMode.ROUTER_GATEWAY;
                }
            }
        }
        return context;
    }

    /**
     * Controller-list entry point: it requires a non-empty crlAddrs and a non-null info.
     * Credentials here come only from info, preferring "username" over "user" and "password" over
     * "pwd", and stay null when absent.
     */
    public static CZIgsContext parser(String clientId, List<Pair<String, Integer>> crlAddrs,
                                      List<Pair<String, Integer>> workerAddrs,
                                      long instanceId, String workspace,
                                      Properties info) {
        LOG.info("using CZIgsContext crlAddrs: {}", crlAddrs);
        if(crlAddrs==null || crlAddrs.isEmpty()){
            return INVALID_CONNECT_STRING;
        }
        if (workerAddrs != null && !workerAddrs.isEmpty()) {
            LOG.info("using workerAddrs: {}. the addrs which return from controller will not work.", workerAddrs);
        }
        String lakehouseInstance = null;
        if (info.getProperty("lh_service") != null) {
            lakehouseInstance = info.getProperty("lh_service");
            LOG.info("using lakehouseInstance from property {}.", lakehouseInstance);
        }

        String userName = null;
        if (info.getProperty("username") != null || info.getProperty("user") != null) {
            userName =
                info.getProperty("username") != null ? info.getProperty("username") : info.getProperty("user");
            LOG.info("get username from property {}.", userName);
        }

        String password = null;
        if (info.getProperty("password") != null || info.getProperty("pwd") != null) {
            password =
                info.getProperty("password") != null ? info.getProperty("password") : info.getProperty("pwd");
            LOG.info("get password from property {}.", "******");
        }

        CZIgsContext czIgsContext = new CZIgsContext(clientId, crlAddrs, workerAddrs, instanceId, workspace,
            userName, password, lakehouseInstance);

        // reWriteConf must run first so that the crlAddrs, authentication and other overrides are
        // in place before the router mode is derived.
        return reWriteRouterMode(reWriteConf(czIgsContext, info), info);
    }

    /**
     * Besides marking URLs, PREFIX's length is used to strip the region host returned by the
     * gateway.
     */
    private static final String PREFIX = "igs:";
    private static final String JDBC_PREFIX = "jdbc:";

    private static final String MAINLAND_SCHEME = "elveria";
    private static final String OVERSEA_SCHEME = "singdata";

    /**
     * URL entry point. It accepts "igs:<scheme>://..." or the same text with "jdbc:" in place of
     * "igs:", where <scheme> is one of the two scheme constants above. Values in info override the
     * URL's lh_service, username and password, while the URL's authentication is used only when
     * info lacks that key. Any exception, including a failed region lookup, is caught at the end
     * and turned into INVALID_CONNECT_STRING.
     */
    public static CZIgsContext parser(String clientId, String url, List<Pair<String, Integer>> workerAddrs,
                                      Properties info) {
        LOG.info("using CZIgsContext url: " + StringUtil.replaceSensitiveInfo(url));
        if(url!=null && url.startsWith(JDBC_PREFIX)){
            url = url.replaceFirst(JDBC_PREFIX,PREFIX);
        }
        if (url != null && url.indexOf(PREFIX) == 0) {

            String host = null;
            int port = -1;
            Map<String, Object> parameters = new HashMap<String, Object>();
            try {
                String regex = "igs:(\\w+)://(.+)";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(url);

                if (matcher.matches()) {
                    if (!Objects.equals(matcher.group(1), MAINLAND_SCHEME)
                        && !Objects.equals(matcher.group(1), OVERSEA_SCHEME)) {
                        return INVALID_CONNECT_STRING;
                    }
                }else {
                    return INVALID_CONNECT_STRING;
                }

                String afterPrefix;
                // A remainder that begins with "http://" or "https://" is already a full URL.
                // Otherwise the elveria or singdata scheme is put back so URI can parse it.
                if (matcher.group(2).startsWith("http://") || matcher.group(2).startsWith("https://")) {
                    afterPrefix = matcher.group(2);
                } else {

                    afterPrefix = matcher.group(1) + "://" + matcher.group(2);
                }
                // Only the text after the first "?" is escaped. This keeps "#" from being read as
                // a fragment, makes "+" decode as a plus rather than a space, and stops "/", "?"
                // and spaces from breaking URI parsing; for example, password=a#b stays the single
                // value "a#b".
                String[] splitStrs = afterPrefix.split(Pattern.quote("?"), 2);
                if (splitStrs.length == 2 && !StringUtils.isEmpty(splitStrs[1])) {
                    afterPrefix = splitStrs[0] + "?" + splitStrs[1].replace("#", "%23")
                        .replace(" ","%20")
                        .replace("+","%2B")
                        .replace("?","%3F")
                        .replace("/","%2F")
                    ;
                }

                URI uri = new URI(afterPrefix);
                // URLEncodedUtils decodes the escaped values back; a repeated key keeps its last
                // value because each put overwrites the previous one.
                List<NameValuePair> pairs = URLEncodedUtils.parse(uri, StandardCharsets.UTF_8);
                for (NameValuePair pair : pairs) {
                    parameters.put(pair.getName(), pair.getValue());
                }

                String scheme = uri.getScheme();
                String authority = uri.getRawAuthority();
                // Uses the raw authority, so "inst.api.example:443" gives host "inst.api.example"
                // and port 443. With more than one colon neither branch runs and host stays null,
                // which the empty-host check rejects.
                String[] hostAndPort = authority.split(":");
                if (hostAndPort.length == 2) {
                    host = hostAndPort[0];
                    port = Integer.parseInt(hostAndPort[1]);
                } else if (hostAndPort.length == 1) {
                    host = hostAndPort[0];
                }

                if (!(scheme.equals(MAINLAND_SCHEME) || scheme.equals(OVERSEA_SCHEME) || scheme.equals("http") || scheme.equals(
                    "https"))) {
                    LOG.warn("invalid scheme {}. ", scheme);
                    return INVALID_CONNECT_STRING;
                }
                // The two custom schemes are normalized to https, so only http or https reaches
                // the context.
                if (scheme.equals(MAINLAND_SCHEME) || scheme.equals(OVERSEA_SCHEME)) {
                    scheme = "https";
                }
                if (StringUtils.isEmpty(host)) {
                    LOG.warn("invalid host {}.", host);
                    return INVALID_CONNECT_STRING;
                }

                String path = uri.getPath();
                // The path must be exactly one segment. "/ws" splits to ["", "ws"], and so does
                // "/ws/" because trailing empty strings are dropped, while "", "/" and "/a/b" are
                // all rejected.
                String[] paths = path.split(Pattern.quote("/"));
                if (paths.length != 2) {
                    LOG.warn("invalid path {}. path length is less than 2.", path);
                    return INVALID_CONNECT_STRING;
                }
                final String workspace = paths[1];
                LOG.info("using workspace {}.", workspace);

                // A URL use_http=true switches to http; reWriteConf later applies a use_http
                // property the same way.
                if (parameters.get("use_http") != null) {
                    boolean useHttp = Boolean.parseBoolean(parameters.get("use_http").toString());
                    scheme = useHttp ? "http" : scheme;
                    LOG.info("using scheme with use_http: {}", useHttp);
                }

                if (workerAddrs != null && !workerAddrs.isEmpty()) {
                    LOG.info("using workerAddrs: {}. the addrs which return from controller will not work.",
                        workerAddrs);
                }
                String instance_name = "";
                // The first host label becomes the instance name and the rest becomes the host:
                // "inst.api.example" gives instance "inst" and host "api.example". A host with no
                // dot, or one starting with a dot, keeps an empty instance name.
                if (host.indexOf(".") > 0) {
                    instance_name = host.substring(0, host.indexOf("."));
                    host = host.substring(host.indexOf(".") + 1);
                }
                LOG.info("using instance_name {}. ", instance_name);
                String username = "";
                if (parameters.get("username") != null || parameters.get("user") != null) {
                    username = parameters.get("username") != null ? parameters.get("username").toString()
                        : parameters.get("user").toString();
                    LOG.info("using username {}.", username);
                }
                String password = "";
                if (parameters.get("password") != null || parameters.get("pwd") != null) {
                    password = parameters.get("password") != null ? parameters.get("password")
                        .toString()
                        : parameters.get("pwd").toString();
                    LOG.info("using password {}.", "******");
                }

                String schema = "";
                if (parameters.get("schema") != null) {
                    schema = parameters.get("schema").toString();
                    LOG.info("using schema {}.", schema);
                }

                String lakehouseInstance = "";
                if (parameters.get("lh_service") != null) {
                    lakehouseInstance = parameters.get("lh_service").toString();
                    LOG.info("using lakehouseInstance {}.", lakehouseInstance);
                }

                if (parameters.get("authentication") != null) {
                    String authentication = parameters.get("authentication").toString();
                    // putIfAbsent writes into the caller's info so that reWriteConf sees the
                    // value, while an explicit property still takes precedence.
                    info.putIfAbsent("authentication", authentication);
                    LOG.info("using authentication {}.", authentication);
                }

                // For example, workspace "ws" with schema "s" gives namespace "ws.s"; without a
                // schema the namespace is just the workspace.
                String namespace = workspace;
                if (!schema.isEmpty()) {
                    namespace = workspace + "." + schema;
                }
                LOG.info("using namespace {}.", namespace);

                if (info.getProperty("lh_service") != null) {
                    lakehouseInstance = info.getProperty("lh_service");
                    LOG.info("using lakehouseInstance from property {}.", lakehouseInstance);
                }

                if (info.getProperty("username") != null || info.getProperty("user") != null) {
                    username =
                        info.getProperty("username") != null ? info.getProperty("username") : info.getProperty(
                            "user");
                    LOG.info("get username from property {}.", username);
                }

                if (info.getProperty("password") != null || info.getProperty("pwd") != null) {
                    password =
                        info.getProperty("password") != null ? info.getProperty("password") : info.getProperty(
                            "pwd");
                    LOG.info("get password from property {}.", "******");
                }

                // Checked after the property overrides, so each credential may come from either
                // source, but the URL form always needs both.
                if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
                    LOG.error("using userName or password is null.");
                    return INVALID_CONNECT_STRING;
                }

                CZIgsContext czIgsContext =
                    new CZIgsContext(clientId, scheme, host, port, workerAddrs, instance_name, workspace, username,
                        password,
                        schema, namespace, lakehouseInstance);
                // Must precede the mode block below, which reads the isDirect and isInternal
                // values set from properties.
                czIgsContext = reWriteConf(czIgsContext, info);

                {
                    // isDirect takes precedence over isInternal; an empty clientId gives UNKNOWN
                    // whatever either flag says.
                    if (!StringUtils.isEmpty(czIgsContext.clientId)) {
                        if (czIgsContext.isDirect) {
                            czIgsContext.igsConnectMode = IgsConnectMode.GATEWAY_DIRECT;
                        } else {
                            czIgsContext.igsConnectMode = czIgsContext.isInternal ? IgsConnectMode.GATEWAY_INTERNAL :
                                IgsConnectMode.GATEWAY;
                        }
                    } else {
                        czIgsContext.igsConnectMode = IgsConnectMode.UNKNOWN;
                    }
                }

                czIgsContext = reWriteRouterMode(czIgsContext, info);

                boolean toGetRegionFlag = false;

                if (info.get("getRegionUrl") != null) {
                    toGetRegionFlag = info.get("getRegionUrl") instanceof Boolean ?
                        (Boolean) info.get("getRegionUrl") :
                        Boolean.parseBoolean(info.getProperty("getRegionUrl"));
                    LOG.info("using to get region flag {}.", toGetRegionFlag);
                }

                // To get the region url, format:igs:host.
                if (toGetRegionFlag) {
                    // The proxy is built from the context as configured so far, so the lookup uses
                    // the host taken from the URL; it is closed on both success and failure.
                    GatewayRpcProxy rpcProxy = null;
                    try {
                        rpcProxy = new GatewayRpcProxy(czIgsContext);
                        rpcProxy.open();
                        String regionHost = rpcProxy.getRegionHost();
                        // Drops the first PREFIX-length characters, then one trailing slash, then
                        // the first host label, the same way the instance name was removed:
                        // "igs:r1.region.example/" becomes "region.example".
                        regionHost = regionHost.substring(PREFIX.length());
                        if (regionHost.endsWith("/") && regionHost.length() > 1) {
                            regionHost = regionHost.substring(0, regionHost.length() - 1);
                        }
                        if (regionHost.indexOf(".") > 0) {
                            regionHost = regionHost.substring(regionHost.indexOf(".") + 1);
                        }
                        LOG.info("replace host from [{}] to [{}]", czIgsContext.host, regionHost);
                        czIgsContext.host = regionHost;
                    } catch (IOException e) {
                        // The wrapped IOException is caught by the outer handler, so the caller
                        // sees INVALID_CONNECT_STRING rather than an exception.
                        throw new IOException("to get region url failed.", e);
                    } finally {
                        if (rpcProxy != null) {
                            rpcProxy.close();
                        }
                    }
                }
                return czIgsContext;
            } catch (Exception ex) {
                LOG.error("context parser stream url error.", ex);
                return INVALID_CONNECT_STRING;
            }
        }
        return INVALID_CONNECT_STRING;
    }

    @Override
    public boolean authentication() {
        return authentication;
    }

    @Override
    public String clientId() {
        return clientId;
    }

    @Override
    public long instanceId() {
        return instanceId;
    }

    @Override
    public String instanceName() {
        return instanceName;
    }

    @Override
    public String workspace() {
        return workspace;
    }

    @Override
    public IgsConnectMode igsConnectMode() {
        return igsConnectMode;
    }

    @Override
    public IgsConnectMode igsRouterMode() {
        return igsRouterMode;
    }

    @Override
    public List<Pair<String, Integer>> crlAddrs() {
        return crlAddrs;
    }

    @Override
    public List<Pair<String, Integer>> workerAddrs() {
        return workerAddrs;
    }

    @Override
    public String url() {
        StringBuilder urlStr = new StringBuilder();
        urlStr.append(scheme);
        urlStr.append("://");
        urlStr.append(host);
        if (port != -1) {
            urlStr.append(":");
            urlStr.append(port);
        }
        return urlStr.toString();
    }

    @Override
    public Long userId() {
        return userId;
    }

    @Override
    public String userName() {
        return userName;
    }

    @Override
    public String password() {
        return password;
    }

    @Override
    public String lakehouseInstance() {
        return lakehouseInstance;
    }


    /**
     * An inner class, so it reads the enclosing magicToken on each call rather than a value
     * captured at registration.
     */
    private class DefaultTokenGetter implements TokenGetter {
        @Override
        public String getToken() {
            return magicToken;
        }
    }

    /**
     * Precondition: properties is non-null, which reWriteConf ensures. A non-empty magicToken
     * installs a default "magicTokenGetter" unless one is already present. When a getter exists,
     * this method builds its own cache that expires after token_expire_time_ms (default 7,200,000
     * ms, which is two hours) and ignores the argument. Otherwise it uses the argument, possibly
     * null, as is.
     */
    public void registerTokenCache(LoadingCache<String, String> tokenCache) {
        if (!StringUtils.isEmpty(magicToken) && !getProperties().containsKey("magicTokenGetter")) {
            getProperties().put("magicTokenGetter", new DefaultTokenGetter());
        }
        if (getProperties().containsKey("magicTokenGetter")) {
            int expireTimeMs = getConfigure().getInt("token_expire_time_ms", 2 * 60 * 60 * 1000);
            final TokenGetter tokenGetter = (TokenGetter) getProperties().get("magicTokenGetter");
            this.tokenCache =
                CacheBuilder.newBuilder().expireAfterWrite(expireTimeMs,
                    TimeUnit.MILLISECONDS).build(new CacheLoader<String, String>() {
                    @Override
                    public String load(String s) throws Exception {
                        // Only the "gateway-token" key loads; any other key fails, and token()
                        // wraps that failure.
                        if (StringUtils.equals(s, "gateway-token")) {
                            return tokenGetter.getToken();
                        }
                        throw new IOException(String.format("not support get token with %s", s));
                    }
                });
        } else {
            this.tokenCache = tokenCache;
        }
    }

    @Override
    public String token() {
        // Any failure from the cache or its loader, checked or unchecked, is rethrown as
        // CZException.
        if (tokenCache != null) {
            try {
                return tokenCache.get("gateway-token");
            } catch (Throwable t) {
                throw new CZException("get gateway token failed.", t);
            }
        }
        return "";
    }

    @Override
    public boolean isShowDebugLog() {
        return showDebugLog;
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    @Override
    public Configure getConfigure() {
        // Double-checked locking: the unsynchronized read avoids the lock after the first build,
        // and the second check stops two threads from each building a Configure.
        if (configure == null) {
            synchronized (this) {
                if (configure == null) {
                    configure = new Configure(properties);
                }
            }
        }
        return configure;
    }

    @Override
    @Deprecated
    public boolean localTest() {
        return localTest;
    }

    public boolean isPooledAllocatorSupport() {
        return pooledAllocatorSupport;
    }

    @Override
    public void refreshAll(ClientContext context) {
        // The return value is discarded; the effect is the field updates reWriteConf makes on this
        // object and the entries merged into its properties.
        reWriteConf(this, context.getProperties());
    }

    @Override
    public ClientContext mirror() {
        // Built with the controller-list constructor, so the connect mode is DIRECT or UNKNOWN by
        // clientId alone. reWriteRouterMode is not applied, which leaves igsRouterMode UNKNOWN,
        // and scheme, host and port come back only through a gatewayUrl property.
        CZIgsContext mirror =
            new CZIgsContext(this.clientId, this.crlAddrs, this.workerAddrs, this.instanceId, this.workspace,
                this.userName, this.password, this.lakehouseInstance);
        // A new Properties filled from this object's entries, so later puts on the mirror's
        // properties do not reach this object.
        mirror = reWriteConf(mirror, new Properties() {{
            putAll(CZIgsContext.this.properties);
        }});
        return mirror;
    }

    @Override
    public String toString() {
        return url();
    }

    /**
     * Demonstrates the two token paths: a getter supplied up front, and a magicToken that receives
     * the default getter.
     */
    public static void main(String[] args) {
        String clientId = "clientId_000";
        final String url =
            "igs:elveria://1.dev-api.example/default?use_http=true&username=test_user&password=******&schema=lakehouse_mvp";
        // With use_http=true this URL parses to scheme http, instance name "1", host
        // "dev-api.example", workspace "default" and namespace "default.lakehouse_mvp".
        final CZIgsContext context = parser(clientId, url,
            null,
            new Properties() {{
                put("magicTokenGetter", new TokenGetter() {
                    @Override
                    public String getToken() {
                        return "null";
                    }
                });
            }});
        // Because a magicTokenGetter is present, the cache passed here is ignored and token()
        // returns the getter's value.
        context.registerTokenCache(CacheBuilder.newBuilder().expireAfterWrite(60 * 1000 * 2,
            TimeUnit.MILLISECONDS).build(new CacheLoader<String, String>() {
            @Override
            public String load(String s) throws Exception {
                if (StringUtils.equals(s, "gateway-token")) {
                    return context.token();
                }
                throw new IOException(String.format("not support get token with %s", s));
            }
        }));
        System.out.println(context.token());

        final CZIgsContext context1 = parser(clientId,
            url,
            null,
            new Properties() {{
                put("magicToken", "123");
            }});
        // magicToken "123" causes a DefaultTokenGetter to be installed, so this prints "123" and
        // the passed cache is again ignored.
        context1.registerTokenCache(CacheBuilder.newBuilder().expireAfterWrite(60 * 1000 * 2,
            TimeUnit.MILLISECONDS).build(new CacheLoader<String, String>() {
            @Override
            public String load(String s) throws Exception {
                if (StringUtils.equals(s, "gateway-token")) {
                    return context1.token();
                }
                throw new IOException(String.format("not support get token with %s", s));
            }
        }));
        System.out.println(context1.token());
    }

}
