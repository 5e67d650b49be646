package com.elveria.client;

import com.elveria.client.jdbc.core.CZConnection;
import com.elveria.platform.client.api.Client;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the platform for one user of a lakehouse instance, made from the instance's stream
 * URL (igs:elveria://instance.host[:port]/workspace?schema=..., or the same with jdbc:): the
 * streaming ingestion client, a JDBC connection to the lakehouse at the same address (made on first
 * use) and row streams over the streaming client. Bulk loads are committed in the virtual cluster
 * given here. SDK_INFO is a compile-time constant, so reading it (as Constant does) does not load
 * this class.
 */
public class ElveRiaClient {
    public static final String SDK_INFO = "elveria-java-sdk-1.0.0";
    private static final Logger LOG = LoggerFactory.getLogger(ElveRiaClient.class);

    private final String url;
    private final String username;
    private final String password;
    final String vcluster;
    /**
     * Swapped by reflection for a client of the ingestion master in the coordinator modes
     * (CZUtil.getClient), so the name must stay.
     */
    private Client igsClient;
    private Connection jdbcConnection;
    private boolean closed;

    private ElveRiaClient(String url, String username, String password, String vcluster) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.vcluster = vcluster;
        this.igsClient = Client.getBuilder().streamUrl(url)
                .addProperty("username", username)
                .addProperty("password", password)
                .build();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Client getIgsClient() {
        return igsClient;
    }

    public synchronized Connection getJdbcConnection() throws SQLException {
        if (jdbcConnection == null) {
            Properties info = new Properties();
            info.put("username", username);
            info.put("password", password);
            String jdbcUrl = url.replaceFirst("^igs:", "jdbc:");
            if (!vcluster.isEmpty()) {
                jdbcUrl += (jdbcUrl.contains("?") ? "&" : "?") + "vcluster=" + vcluster;
            }
            jdbcConnection = new CZConnection(jdbcUrl, info);
        }
        return jdbcConnection;
    }

    /**
     * A realtime stream through the streaming client.
     */
    public RowStream.Builder newRealtimeStreamBuilder() {
        return new RowStream.Builder(this, true);
    }

    /**
     * A bulk-load stream, committed in this client's virtual cluster when it is closed.
     */
    public RowStream.Builder newBulkloadStreamBuilder() {
        return new RowStream.Builder(this, false);
    }

    /**
     * Closes the streaming client and the JDBC connection; later calls do nothing. Failures are
     * logged.
     */
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            igsClient.close();
            if (jdbcConnection != null) {
                jdbcConnection.close();
            }
        } catch (IOException | SQLException e) {
            LOG.warn("close client failed: {}", e.getMessage());
        }
    }

    public static class Builder {
        private String url;
        private String username = "";
        private String password = "";
        private String vcluster = "";

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder vcluster(String vcluster) {
            this.vcluster = vcluster;
            return this;
        }

        public ElveRiaClient build() {
            return new ElveRiaClient(url, username, password, vcluster);
        }
    }
}
