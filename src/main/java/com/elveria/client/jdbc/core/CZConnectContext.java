/*
 * Turns a JDBC URL and optional Properties into a per-connection context, then holds the session
 * state the rest of the driver reads and changes. parse() checks the URL prefix and rewrites the
 * query so java.net.URI can read it. It collects every query key lowercased, and separately keeps
 * "cz."-prefixed keys with their original case. Properties then override user, password,
 * lh_service and use_object_store_https before the full constructor runs. The constructor layers
 * default settings under the URL configs, and resetConfigs rebuilds that same layering. The static
 * tableauMode and dbapiMode flags are written by parse and shared by every instance, so the last
 * parsed URL that names them wins.
 */
package com.elveria.client.jdbc.core;

import cz.shade.org.apache.commons.lang3.StringUtils;
import cz.shade.org.json.JSONObject;

import java.io.Serializable;
import java.net.URI;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Final fields fix the connection identity once parse() has built it, while the non-final ones are
 * session state changed through the package-private setters.
 */
public class CZConnectContext implements Serializable {

  private static final long serialVersionUID = 1L;
  private final String url;
  private final String scheme;
  private String workspace;
  private final String host;
  private final int port;
  private final String namespace;
  private final String lakehouseInstance;
  private final String instance_name;
  private final String userName;
  private final String password;
  private String token;
  private String schema;
  private String virtualCluster;
  /**
   * Starts as an empty string, so getPriority and toJson return "" rather than null until
   * setPriorityInString runs.
   */
  private String priorityInString = "";
  /**
   * Boxed, but parse() always supplies a value (default 30), and getHybridPollingTimeout unboxes
   * it to int.
   */
  private Integer hybridPollingTimeout;
  private int queryTimeout;
  /**
   * Stays 0 until setMaxRowSize, which also writes the row partial limit into settings.
   */
  private int maxRowSize = 0;
  private int jdbcMode;
  private boolean showDebugLog;
  private char csvFieldDelimiter;
  /**
   * Not set by either constructor, so it holds char 0 until setCsvEscapeChar is called.
   */
  private char csvEscapeChar;

  private boolean csvWithHeader;
  private boolean csvSkipHeader;
  private String csvNullString;
  private Long csvIgnoreMalformedRecord;
  private String igsMasterAddress;
  private int igsMasterPort;

  /**
   * The constructor always overwrites this initializer; parse() defaults it to true, not false.
   */
  private boolean useNewRestful = false;
  private long csvTimeZonePlus = 0;
  /**
   * parse() maps access_mode values (lowercased) as follows: direct to COORDINATOR, dryrun to
   * DRYRUN, across_vpc to ACROSS_VPC, direct_service to COORDINATOR_SERVICE. Any other value
   * leaves GATEWAY.
   */
  public enum RunningMode {
    GATEWAY,
    COORDINATOR,
    DRYRUN,
    ACROSS_VPC,
    COORDINATOR_SERVICE;
  };

  /**
   * -1 means unset; getInstanceId then falls back to the instance name parsed as a number, or 1.
   */
  private long instanceId = -1;
  /**
   * -1 means unset; getUserId then parses userName as a long.
   */
  private long userId = -1;

  private final RunningMode mode;

  /**
   * Newest statement first, capped at ten entries by addConfigStatementHistory.
   */
  private final List<String> configStatements;
  /**
   * Holds only query keys starting with "cz.", with their original case, so resetConfigs can
   * re-apply them over the defaults. The caller's map is stored by reference.
   */
  private final Map<String, String> configsInUrl;
  /**
   * Always positive: the constructor substitutes one hour when given zero or a negative value.
   */
  private final long tokenExpireTimeMs;

  private HttpHelper httpHelper;

  private boolean useOssInternalEndpointFlag = true;

  /**
   * Live session configuration: defaults first, then URL configs, then whatever setConfig and
   * setMaxRowSize add on top.
   */
  private final Map<String, String> settings;
  /**
   * Filled only in the constructor and read again only by resetConfigs.
   */
  private final Map<String, String> defaultSettings;
  private LakehouseClient lakehouseClient;

  /**
   * Static, so one parse() call changes the value seen by every context in the JVM.
   */
  private static boolean tableauMode = false;
  private static boolean dbapiMode = false;
  private String queryTag;

  private String volumePath;

  private String localFilePath;

  private int volumeParallel = 1;

  private boolean volumeAutoCompress = false;

  private String volumeSourceCompressionType = "NONE";

  /**
   * parse() and the short constructor default this to 3600.
   */
  private long volumeTTL;

  private boolean volumeDownloadFlag;
  private String volumePattern;

  /**
   * Kept apart from queryTimeout and touched only by its own getter and setter.
   */
  private int jdbcQueryTimeoutMs = 0;

  private boolean useObjectStoreHttps = true;

  private String fallback;

  private static final Logger logger = LoggerFactory.getLogger(CZConnectContext.class);
  /**
   * The two schemes accepted after "jdbc:"; parse() converts either one to https.
   */
  private static final String MAINLAND_SCHEME = "elveria";
  private static final String OVERSEA_SCHEME = "singdata";

  /**
   * Delegates to the full constructor with volumeTTL 3600, volume download on, object-store HTTPS
   * on and an empty fallback.
   */
  CZConnectContext(String url, String scheme, String host, int port, String instance_name,
                   String workspace, String userName, String password, String schema, String virtualCluster,
                   Integer hybridPollingTimeout, String namespace, String lakehouseInstance, RunningMode rm,
                   int queryTimeoutMS, Map<String, String> configInUrl,
                   String igsMasterAddress, int igsMasterPort,
                   String token,
                   boolean useNewRestful, long tokenExpireTimeMs, boolean useOssInternalEndpointFlag,
                   int httpPoolSize,
                   String queryTag) {
    this(url, scheme, host, port, instance_name,
            workspace, userName, password, schema, virtualCluster,
            hybridPollingTimeout, namespace, lakehouseInstance, rm,
            queryTimeoutMS, configInUrl, igsMasterAddress, igsMasterPort,
            token, useNewRestful, tokenExpireTimeMs, useOssInternalEndpointFlag, httpPoolSize,
            queryTag, 3600, true, true,
            "");
  }

  /**
   * Copies the parsed values, fixes the CSV defaults, and builds settings. Callers normally reach
   * it through parse().
   */
  CZConnectContext(String url, String scheme, String host, int port, String instance_name,
      String workspace, String userName, String password, String schema, String virtualCluster,
      Integer hybridPollingTimeout, String namespace, String lakehouseInstance, RunningMode rm,
      int queryTimeoutMS, Map<String, String> configInUrl,
      String igsMasterAddress, int igsMasterPort,
      String token,
      boolean useNewRestful, long tokenExpireTimeMs, boolean useOssInternalEndpointFlag,
                   int httpPoolSize,
                   String queryTag, long volumeTTL, boolean volumeWithDownload,
                   boolean useObjectStoreHttps, String fallback) {
    this.url = url;
    this.scheme = scheme;
    this.workspace = workspace;
    this.host = host;
    this.port = port;
    this.instance_name = instance_name;
    this.userName = userName;
    this.password = password;
    this.schema = schema;
    this.virtualCluster = virtualCluster;
    this.hybridPollingTimeout = hybridPollingTimeout;
    this.namespace = namespace;
    this.lakehouseInstance = lakehouseInstance;
    this.settings = new HashMap<>();
    this.showDebugLog = false;
    this.mode = rm;
    this.csvFieldDelimiter = ',';
    this.csvWithHeader = false;
    this.csvSkipHeader = false;
    // The default null marker is the two characters backslash and N.
    this.csvNullString = "\\N";
    this.csvIgnoreMalformedRecord = 0L;
    this.queryTimeout = queryTimeoutMS;
    this.configStatements = new ArrayList<>();
    this.configsInUrl = configInUrl;

    defaultSettings = new HashMap<>();
    defaultSettings.put("cz.sql.adhoc.result.type", "embedded");
    defaultSettings.put("cz.sql.adhoc.default.format", "ARROW");
    // Defaults go in before the URL configs, so a "cz." key in the URL with the same name as a
    // default replaces it.
    settings.putAll(defaultSettings);
    settings.putAll(configsInUrl);

    this.igsMasterAddress = igsMasterAddress;
    this.igsMasterPort = igsMasterPort;
    this.token = token;
    this.useNewRestful = useNewRestful;

    // For example, token_expire_time_ms absent means 0 is passed, and 0 becomes 3,600,000 ms.
    this.tokenExpireTimeMs = tokenExpireTimeMs > 0 ? tokenExpireTimeMs : 60 * 60 * 1000;

    this.useOssInternalEndpointFlag = useOssInternalEndpointFlag;

    // Each context owns its own HttpHelper, sized by the httppoolsize parameter (parse() default
    // 2).
    this.httpHelper = new HttpHelper(httpPoolSize);
    this.queryTag = queryTag;

    this.volumeTTL = volumeTTL;
    this.volumeDownloadFlag = volumeWithDownload;

    this.useObjectStoreHttps = useObjectStoreHttps;

    this.fallback = fallback;
  }

  /**
   * Not set by the constructor, so lakehouseClient() returns null until this is called.
   */
  public void setLakehouseClient(LakehouseClient lc) {
    this.lakehouseClient = lc;
  }

  LakehouseClient lakehouseClient() {
    return this.lakehouseClient;
  }

  /**
   * A prefix check only: "jdbc:" plus either scheme plus ":" passes whatever follows, and null
   * returns false. parse() does the full validation.
   */
  static boolean checkLakehouseURL(String url) {
    String MAINLAND_PREFIX = "jdbc:" + MAINLAND_SCHEME + ":";
    String OVERSEA_PREFIX = "jdbc:" + OVERSEA_SCHEME + ":";
    return url != null && (url.startsWith(MAINLAND_PREFIX) || url.startsWith(OVERSEA_PREFIX));
  }

  /**
   * Builds a context from a URL and optional Properties. Every exception in the body, including
   * its own SQLExceptions and number-parsing failures, is rethrown as a new SQLException with
   * "invalid url: " plus the original message; the original exception is not attached as the
   * cause.
   */
  public static CZConnectContext parse(String url, Properties info) throws SQLException {
    boolean useNewRestful = true;
    String host = null;
    int port = -1;
    Map<String, Object> parameters = new HashMap<>();
    Map<String, String> configInUrl = new HashMap<>();
    try {
      // Group 1 is the word characters between "jdbc:" and "://"; group 2 is everything after
      // "://".
      String regex = "jdbc:(\\w+)://(.+)";
      Pattern pattern = Pattern.compile(regex);
      Matcher matcher = pattern.matcher(url);
      if (!matcher.matches()) {
        throw new SQLException("url pattern not match, invalid url");
      } else if (!Objects.equals(matcher.group(1), MAINLAND_SCHEME)
              && !Objects.equals(matcher.group(1), OVERSEA_SCHEME)) {
        throw new SQLException("invalid url domain: " + matcher.group(1));
      }
      String afterPrefix;
      if (matcher.group(2).startsWith("http://") || matcher.group(2).startsWith("https://")) {
        afterPrefix = matcher.group(2);
      } else {
        afterPrefix = matcher.group(1) + "://" + matcher.group(2);
      }
      // Splits on the first literal '?' only (limit 2), so a later '?' stays in the query and is
      // escaped below instead of cutting it again.
      String[] splitStrs = afterPrefix.split(Pattern.quote("?"), 2);
      if (splitStrs.length == 2 && !StringUtils.isEmpty(splitStrs[1])) {
        // Percent-encodes characters that URI would reject or read as structure. '%' goes first so
        // the escapes added after it are not encoded twice. getQuery() decodes them back, so
        // "password=a#b" arrives as "a%23b" and is read out as "a#b".
        afterPrefix = splitStrs[0] + "?" + splitStrs[1]
                .replace("%", "%25")
                .replace("#", "%23")
                .replace(" ", "%20")
                .replace("+", "%2B")
                .replace("?", "%3F")
                .replace("/", "%2F");
      }
      URI uri = new URI(afterPrefix);
      String query = uri.getQuery();
      if (query != null) {
        String[] pairs = query.split("&");
        for (String pair : pairs) {
          // A pair without '=' gives index -1, so substring throws and the URL is reported
          // invalid. For duplicate keys, the later pair wins.
          int idx = pair.indexOf("=");
          String key = pair.substring(0, idx);
          String value = pair.substring(idx + 1);
          // "cz." keys keep their case for the server configs, while every key is also stored
          // lowercased. That makes the lookups below case-insensitive on the key and leaves the
          // value untouched.
          if (key.startsWith("cz.")) {
            configInUrl.put(key, value);
          }
          parameters.put(key.toLowerCase(), value);
        }
      }

      String scheme = uri.getScheme();
      String authority = uri.getRawAuthority();
      // Splits on ':' in the raw authority: "a.b.c:8080" gives host "a.b.c" and port 8080. Without
      // ':' the port stays -1.
      String[] hostAndPort = authority.split(":");
      if ((hostAndPort).length == 2) {
        host = hostAndPort[0];
        port = Integer.parseInt(hostAndPort[1]);
      } else if (hostAndPort.length == 1) {
        host = hostAndPort[0];
      }

      String instance_name = "";
      // The first label becomes the instance name and the rest the host, so "a.b.c" gives instance
      // "a" and host "b.c". With no dot, or a leading dot, the instance name stays "".
      if (host.indexOf(".") > 0) {
        instance_name = host.substring(0, host.indexOf("."));
        host = host.substring(host.indexOf(".") + 1);
      }
      logger.info("using instance_name {}. ", instance_name);

      // Only the two jdbc schemes and http/https are allowed. The jdbc schemes become https here,
      // and use_http can still force http further down.
      if (!scheme.equals(MAINLAND_SCHEME) && !scheme.equals(OVERSEA_SCHEME) && !scheme.equals("http") && !scheme.equals("https")) {
        throw new SQLException("invalid schema");
      } else {
        if (scheme.equals(MAINLAND_SCHEME) || scheme.equals(OVERSEA_SCHEME))
          scheme = "https";
      }

      if (host == null || host.isEmpty()) {
        logger.warn("host is null.");
        throw new SQLException("host is null");
      }

      String path = uri.getPath();

      // The path must be exactly "/workspace". "/w" splits to ["", "w"] and passes, and so does
      // "/w/" because trailing empty parts are dropped. "/w/x" or an empty path fails.
      String[] paths = path.split("/");
      if (paths.length != 2) {
        logger.warn("Path length is less than 2.");
        throw new SQLException("workspace is not given");
      }

      String workspace = paths[1];

      // "username" takes precedence over "user" when both are present.
      String username = "";
      if (parameters.get("username") != null) {
        username = parameters.get("username").toString();
        logger.info("username: " + username);
      } else if (parameters.get("user") != null) {
        username = parameters.get("user").toString();
        logger.info("user: " + username);
      }

      String password = "";
      if (parameters.get("password") != null) {
        password = parameters.get("password").toString();
        logger.info("password: ********");
      }

      // Passed on as the initial token; a non-empty value lets GATEWAY mode skip the user and
      // password check below.
      String magicToken = "";
      if (parameters.get("magic_token") != null) {
        magicToken = parameters.get("magic_token").toString();
        logger.info("magic_token: ********");
      }

      String schema = "";
      if (parameters.get("schema") != null) {
        schema = parameters.get("schema").toString();
        logger.info("schema: " + schema);
      }

      // "vcluster" takes precedence over "virtualcluster".
      String virtualCluster = "";
      if (parameters.get("vcluster") != null) {
        virtualCluster = parameters.get("vcluster").toString();
        logger.info("vcluster: " + virtualCluster);
      } else if (parameters.get("virtualcluster") != null) {
        virtualCluster = parameters.get("virtualcluster").toString();
        logger.info("virtualcluster: " + virtualCluster);
      }

      int hybridPollingTimeout = 30;
      if (parameters.get("hybridpollingtimeout") != null) {
        hybridPollingTimeout = Integer.parseInt(parameters.get("hybridpollingtimeout").toString());
        logger.info("hybridpollingtimeout: " + hybridPollingTimeout);
      }

      int httpPoolSize = 2;
      if (parameters.get("httppoolsize") != null) {
        httpPoolSize = Integer.parseInt(parameters.get("httppoolsize").toString());
        logger.info("httpPoolSize: {}", httpPoolSize);
      }

      boolean useOssInternalEndpoint = true;
      if (parameters.get("use_oss_internal_endpoint") != null) {
        useOssInternalEndpoint = Boolean.parseBoolean(parameters.get("use_oss_internal_endpoint").toString());
        logger.info("useOssInternalEndpoint: {}", useOssInternalEndpoint);
      }

      String lakehouseInstance = "";
      if (parameters.get("lh_service") != null) {
        lakehouseInstance = parameters.get("lh_service").toString();
        logger.info("lakehouseInstance: " + lakehouseInstance);
      }

      // The value is lowercased, and an unrecognized value keeps GATEWAY but is still logged.
      CZConnectContext.RunningMode mode = CZConnectContext.RunningMode.GATEWAY;
      if (parameters.get("access_mode") != null) {
        String modeStr = parameters.get("access_mode").toString().toLowerCase();
        switch (modeStr) {
          case "direct":
            mode = CZConnectContext.RunningMode.COORDINATOR;
            break;
          case "dryrun":
            mode = CZConnectContext.RunningMode.DRYRUN;
            break;
          case "across_vpc":
            mode = CZConnectContext.RunningMode.ACROSS_VPC;
            break;
          case "direct_service":
            mode = CZConnectContext.RunningMode.COORDINATOR_SERVICE;
            break;
        }
        logger.info("running mode: {}", mode);
      }

      String igsMasterAddress = "";
      int igsMasterPort = 10086;

      // IGS address and port are read only in the two coordinator modes. In the other modes the
      // URL values are ignored, leaving "" and the default port.
      if (mode == CZConnectContext.RunningMode.COORDINATOR ||
              mode == CZConnectContext.RunningMode.COORDINATOR_SERVICE) {
        if (parameters.get("igs_master_address") != null) {
          igsMasterAddress = parameters.get("igs_master_address").toString();
          logger.info("igs_master_address: " + igsMasterAddress);
        }
        if (parameters.get("igs_master_port") != null) {
          igsMasterPort = Integer.parseInt(parameters.get("igs_master_port").toString());
          logger.info("igs_master_port: " + igsMasterPort);
        }
      }

      int queryTimeout = 0;
      if (parameters.get("querytimeout") != null) {
        queryTimeout = Integer.parseInt((String) parameters.get("querytimeout"));
        logger.info("queryTimeout: {}", queryTimeout);
      }

      // Matches exactly "true", case-sensitive, and forces plain http even when the URL said
      // https.
      if (parameters.get("use_http") != null && parameters.get("use_http").equals("true")) {
        scheme = "http";
        logger.info("use_http: true");
      }

      // Only exactly "true" or "false" change the default; any other value leaves it true.
      if (parameters.get("use_new_restful") != null) {
        if (parameters.get("use_new_restful").equals("true")) {
          useNewRestful = true;
          logger.info("use_new_restful: true");
        } else if (parameters.get("use_new_restful").equals("false")) {
          useNewRestful = false;
          logger.info("use_new_restful: false");
        }
      }

      // 0 here lets the constructor substitute its one-hour default.
      long tokenExpireTimeMs = 0;
      if (parameters.get("token_expire_time_ms") != null) {
        tokenExpireTimeMs = Long.parseLong((String) parameters.get("token_expire_time_ms"));
        logger.info("token_expire_time_ms: {}", tokenExpireTimeMs);
      }

      // Writes the static flag, so the setting carries over to every context, not just the one
      // being built.
      if (parameters.get("tableau_mode") != null) {
        tableauMode = parameters.get("tableau_mode").equals("true");
      }

      if (parameters.get("dbapi_mode") != null) {
        dbapiMode = parameters.get("dbapi_mode").equals("true");
      }

      String queryTag = "";
      if (parameters.get("query_tag") != null) {
        queryTag = parameters.get("query_tag").toString();
        // Tags over 1000 characters throw, and the catch below reports this as an invalid url.
        // setQueryTag enforces the same bound.
        if (queryTag.length() > 1000) {
          throw new IllegalArgumentException("query_tag length should be less than 1000");
        }
        logger.info("query_tag: {}", queryTag);
      }

      long volumeTTL = 3600;
      if (parameters.get("volume_ttl") != null) {
        volumeTTL = Long.parseLong((String) parameters.get("volume_ttl"));
        logger.info("volume_ttl: {}", volumeTTL);
      }

      boolean volumeWithDownload = true;
      if (parameters.get("volume_with_download") != null) {
        volumeWithDownload = Boolean.parseBoolean((String) parameters.get("volume_with_download"));
        logger.info("volume_with_download: {}", volumeWithDownload);
      }

      boolean useObjectStoreHttps = true;
      if (parameters.get("use_object_store_https") != null) {
        useObjectStoreHttps = Boolean.parseBoolean(
                (String) parameters.get("use_object_store_https"));
        logger.info("use_object_store_https: {}", useObjectStoreHttps);
      }

      String fallback = "";
      if (parameters.get("fallback") != null) {
        fallback = parameters.get("fallback").toString();
        logger.info("fallback transpile_url: {}", fallback);
      }

      // Computed once, as "workspace" or "workspace.schema". Later calls to setSchema or
      // setWorkspace do not update it.
      String namespace = workspace;
      if (!schema.isEmpty()) {
        namespace = workspace + "." + schema;
      }

      // Properties values override the URL for these four keys. getProperty is case-sensitive, so
      // only the lowercase names shown take effect.
      if (info != null) {
        if (info.getProperty("lh_service") != null) {
          lakehouseInstance = info.getProperty("lh_service");
          logger.info("lakehouseInstance from property: " + lakehouseInstance);
        }

        if (info.getProperty("username") != null) {
          username = info.getProperty("username");
          logger.info("username from property: " + username);
        } else if (info.getProperty("user") != null) {
          username = info.getProperty("user");
          logger.info("user from property: " + username);
        }

        if (info.getProperty("password") != null) {
          password = info.getProperty("password");
          logger.info("password from property: ********");
        }

        if (info.getProperty("use_object_store_https") != null) {
          useObjectStoreHttps = Boolean.parseBoolean(
                  info.getProperty("use_object_store_https"));
          logger.info("use_object_store_https from property: {}", useObjectStoreHttps);
        }
      }

      // Only GATEWAY mode needs credentials: either both user and password, or a magic token.
      // Other modes skip this check.
      if (mode == CZConnectContext.RunningMode.GATEWAY
              && ((username.isEmpty() || password.isEmpty()) && magicToken.isEmpty())) {
        logger.info("UserNameOrPassword is null.");
        throw new SQLException("UserNameOrPassword is null.");
      }

      return new CZConnectContext(url, scheme, host, port, instance_name,
          workspace, username, password, schema, virtualCluster,
          hybridPollingTimeout, namespace, lakehouseInstance, mode,
          queryTimeout, configInUrl, igsMasterAddress, igsMasterPort,
          magicToken, useNewRestful, tokenExpireTimeMs, useOssInternalEndpoint, httpPoolSize,
          queryTag, volumeTTL, volumeWithDownload, useObjectStoreHttps, fallback);

    } catch (Exception ex) {
      throw new SQLException("invalid url: " + ex.getMessage());
    }
  }

  public static boolean getTableauMode() {
    return tableauMode;
  }

  public static boolean getDbapiMode() {
    return dbapiMode;
  }

  /**
   * Gives only scheme, host and optional port; instance name, path and credentials are left out.
   */
  @Override
  public String toString() {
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

  /**
   * Password and token are not included. "configs" is built from the live settings map at call
   * time.
   */
  public String toJson() {
    JSONObject object = new JSONObject();
    object.put("host", host);
    object.put("instance", instance_name);
    object.put("user", userName);
    object.put("workspace", workspace);
    object.put("schema", schema);
    object.put("vc", virtualCluster);
    object.put("maxRowSize", maxRowSize);
    object.put("priority", priorityInString);
    object.put("configs", settings);
    return object.toString();
  }

  /**
   * Puts the instance name back in front of the host, undoing parse()'s split. For instance "i1",
   * host "h", port 9000, workspace "w" and schema "s", the result ends in "i1.h:9000/w?schema=s".
   * An empty schema yields "schema=".
   */
  String getIgsUrl() {
    String host = this.host;
    if (port != -1) {
      host = host + ":" + port;
    }
    return String.format("igs:elveria://%s.%s/%s?schema=%s",
        instance_name, host, workspace, schema) + ("http".equals(scheme) ? "&use_http=true" : "");
  }

  String getSchema() {
    return schema;
  }

  void setVc(String vc) {
    this.virtualCluster = vc;
  }

  void setPriorityInString(String s) {
    priorityInString = s;
  }

  /**
   * Changes only the schema field; namespace keeps the value computed in parse().
   */
  void setSchema(String sch) {
    schema = sch;
    logger.info("switch schema: " + sch);
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  String getLakeHouseName() {
    return instance_name;
  }

  String getWorkspace() {
    return workspace;
  }

  String getUserName() {
    return userName;
  }

  String getPassword() {
    return password;
  }

  String getLakehouseInstance() {
    return lakehouseInstance;
  }

  /**
   * True only in COORDINATOR or ACROSS_VPC mode, and only when the use_oss_internal_endpoint flag
   * is still set.
   */
  boolean useInternalOssEndpoint() {
    boolean result = mode == RunningMode.COORDINATOR || mode == RunningMode.ACROSS_VPC;
    result &= useOssInternalEndpointFlag;
    return result;
  }

  String getURL() {
    return url;
  }

  /**
   * Same base as toString, followed by the login path.
   */
  String getUrlForGetToken() {
    StringBuilder urlStr = new StringBuilder();
    urlStr.append(scheme + "://");
    urlStr.append(host);
    if (port != -1) {
      urlStr.append(":");
      urlStr.append(port);
    }
    urlStr.append("/elveria-portal/user/loginSingle");
    return urlStr.toString();
  }

  String getUrlForGetRegion() {
    StringBuilder urlStr = new StringBuilder();
    urlStr.append(scheme + "://");
    urlStr.append(host);
    if (port != -1) {
      urlStr.append(":");
      urlStr.append(port);
    }
    urlStr.append("/elveria-hornhub/hornhub/service/getInsideUrl");
    logger.info("getUrlForGetRegion: " + urlStr);
    return urlStr.toString();
  }

  /**
   * Needs a non-empty user and password, so a context built from a magic token alone gets an
   * SQLException here.
   */
  Map<String, Object> getRequestBodyForGetToken() throws SQLException {
    if (userName.isEmpty() || password.isEmpty()) {
      throw new SQLException("No user or password.");
    }
    Map<String, Object> request = new HashMap<>();
    request.put("username", userName);
    request.put("password", password);
    request.put("instanceName", instance_name);
    return request;
  }

  void setToken(String token) {
    this.token = token;
  }

  String getToken() {
    return this.token;
  }

  String getNamespace() {
    return namespace;
  }

  String getVirtualCluster() {
    return virtualCluster;
  }

  String getPriority() {
    return priorityInString;
  }

  public int getHybridPollingTimeout() {
    return hybridPollingTimeout;
  }

  void setHybridPollingTimeout(int timeout) {
    this.hybridPollingTimeout = timeout;
  }

  int getJDBCMode() {
    return jdbcMode;
  }

  void setJDBCMode(int mode) {
    jdbcMode = mode;
  }

  int getQueryTimeout() {
    return queryTimeout;
  }

  void setQueryTimeout(int timeout) {
    queryTimeout = timeout;
    logger.info("setQueryTimeout: {}", timeout);
  }

  int getMaxRowSize() {
    return maxRowSize;
  }

  /**
   * Also writes the limit into settings, so resetConfigs drops it from settings while this field
   * keeps the old count.
   */
  void setMaxRowSize(int count) {
    settings.put("cz.sql.result.row.partial.limit", String.valueOf(count));
    maxRowSize = count;
  }

  void setCsvFieldDelimiter(char delimiter) {
    csvFieldDelimiter = delimiter;
    logger.info("set csvFieldDelimiter {}", (int) csvFieldDelimiter);
  }

  void setCsvEscapeChar(char escapeChar) {
    csvEscapeChar = escapeChar;
    logger.info("set csvFieldDelimiter {}", (int) csvEscapeChar);
  }

  void setCsvWithHeader(boolean withHeader) {
    csvWithHeader = withHeader;
  }

  void setCsvSkipHeader(boolean skipHeader) {
    csvSkipHeader = skipHeader;
  }

  void setCsvNullString(String nullString) {
    csvNullString = nullString;
  }

  /**
   * Accepts up to 1000 characters; null or anything longer throws IllegalArgumentException.
   */
  void setQueryTag(String tag) {
    if (tag != null && tag.length() <= 1000) {
      queryTag = tag;
    } else {
      throw new IllegalArgumentException("query tag is null or too long");
    }
  }

  char getCsvFieldDelimiter() {
    return csvFieldDelimiter;
  }

  char getCsvEscapeChar() {
    return csvEscapeChar;
  }

  boolean getCsvWithHeader() {
    return csvWithHeader;
  }

  boolean getCsvSkipHeader() {
    return csvSkipHeader;
  }

  String getCsvNullString() {
    return csvNullString;
  }

  void setCsvIgnoreMalformedRecord(Long count) {
    csvIgnoreMalformedRecord = count;
  }

  long getCsvTimeZonePlus() {
    return csvTimeZonePlus;
  }

  void setCsvTimeZonePlus(long tz) {
    csvTimeZonePlus = tz;
  }

  Long getCsvIgnoreMalformedRecord() {
    return csvIgnoreMalformedRecord;
  }

  void setConfig(String key, String value) {
    settings.put(key, value);
  }

  Map<String, String> getConfigs() {
    return settings;
  }

  /**
   * Clearing first and then re-applying defaults and URL configs drops every entry added by
   * setConfig or setMaxRowSize.
   */
  void resetConfigs() {
    settings.clear();
    settings.putAll(defaultSettings);
    settings.putAll(configsInUrl);
  }

  /**
   * Removes the lowercased form of the key, so it finds only entries stored in lowercase.
   */
  void resetConfig(String key) {
    settings.remove(key.toLowerCase());
  }

  boolean showDebug() {
    return showDebugLog;
  }

  void setShowDebug(boolean show) {
    showDebugLog = show;
  }

  void setUserId(long userId) throws SQLException {
    this.userId = userId;
  }

  void setInstanceId(long instanceId) throws SQLException {
    this.instanceId = instanceId;
  }

  /**
   * With instanceId unset, instance name "42" gives 42, while "abc" fails to parse and gives 1.
   */
  public long getInstanceId() {
    if (instanceId != -1) {
      return instanceId;
    }
    try {
      return Long.parseLong(getLakeHouseName());
    } catch (NumberFormatException e) {
      // ignore
    }
    return 1;
  }

  /**
   * With userId unset, a non-numeric userName makes Long.parseLong throw an unchecked
   * NumberFormatException.
   */
  public long getUserId() {
    if (userId != -1) {
      return userId;
    }
    return Long.parseLong(getUserName());
  }

  void setWorkspace(String workspace) {
    this.workspace = workspace;
  }

  /**
   * Allowed only in COORDINATOR mode, not COORDINATOR_SERVICE. The token, namespace, CSV options
   * and volume options are left as they are.
   */
  void clearContextForDirectMode() throws SQLException {
    if (mode != CZConnectContext.RunningMode.COORDINATOR) {
      throw new SQLException("Only direct access mode support clear context.");
    }

    instanceId = -1;
    userId = -1;
    workspace = "";
    resetConfigs();
    schema = "";
    virtualCluster = "";
    showDebugLog = false;
    queryTimeout = 0;
    jdbcMode = 0;
    maxRowSize = 0;
  }

  public CZConnectContext.RunningMode getRunningMode() {
    return mode;
  }

  /**
   * With ten entries, the oldest (last) one is removed before the new one is inserted at the
   * front, so the size stays at ten.
   */
  public void addConfigStatementHistory(String statement) {
    logger.info("config statement histories: {}, {}", configStatements.size(), statement);
    if (configStatements.size() >= 10) {
      configStatements.remove(configStatements.size() - 1);
    }
    configStatements.add(0, statement);
  }

  /**
   * Returns the live list, newest first, not a copy.
   */
  public List<String> getConfigStatementHistory() {
    return configStatements;
  }

  public String getIgsMasterAddress() {
    return igsMasterAddress;
  }

  public int getIgsMasterPort() {
    return igsMasterPort;
  }

  public boolean isUseNewRestful() {
    return useNewRestful;
  }

  public long getTokenExpireTimeMs() {
    return tokenExpireTimeMs;
  }

  public boolean useOssInternalEndpointFlag() {
    return useOssInternalEndpointFlag;
  }

  public HttpHelper getHttpHelper() {
    return httpHelper;
  }

  public String getQueryTag() {
    return queryTag;
  }

  public String getVolumePath() {
    return volumePath;
  }

  public void setVolumePath(String volumePath) {
    this.volumePath = volumePath;
  }

  public String getLocalFilePath() {
    return localFilePath;
  }

  public void setLocalFilePath(String localFilePath) {
    this.localFilePath = localFilePath;
  }

  public int getVolumeParallel() {
    return volumeParallel;
  }

  public void setVolumeParallel(int volumeParallel) {
    this.volumeParallel = volumeParallel;
  }

  public boolean isVolumeAutoCompress() {
    return volumeAutoCompress;
  }

  public void setVolumeAutoCompress(boolean volumeAutoCompress) {
    this.volumeAutoCompress = volumeAutoCompress;
  }

  public String getVolumeSourceCompressionType() {
    return volumeSourceCompressionType;
  }

  public void setVolumeSourceCompressionType(String volumeSourceCompressionType) {
    this.volumeSourceCompressionType = volumeSourceCompressionType;
  }

  public long getVolumeTTL() {
    return volumeTTL;
  }

  public void setVolumeTTL(long volumeTTL) {
    this.volumeTTL = volumeTTL;
  }

  public boolean getVolumeDownloadFlag() {
    return volumeDownloadFlag;
  }

  public void setVolumeDownloadFlag(boolean volumeDownloadFlag) {
    this.volumeDownloadFlag = volumeDownloadFlag;
  }

  public String getVolumePattern() {
    return volumePattern;
  }

  public void setVolumePattern(String volumePattern) {
    this.volumePattern = volumePattern;
  }

  public int getJdbcQueryTimeoutMs() {
    return jdbcQueryTimeoutMs;
  }

  public void setJdbcQueryTimeoutMs(int jdbcQueryTimeoutMs) {
    this.jdbcQueryTimeoutMs = jdbcQueryTimeoutMs;
  }

  public boolean useObjectStoreHttps() {
    return useObjectStoreHttps;
  }

  /**
   * The "fallback" URL parameter, or "" when it is absent.
   */
  public String fallbackUrl() {
    return fallback;
  }
}
