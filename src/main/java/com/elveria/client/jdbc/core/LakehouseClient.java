package com.elveria.client.jdbc.core;

import cz.shade.com.alibaba.fastjson.JSON;
import cz.shade.com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;

/**
 * The client a connection submits jobs to the lakehouse with, kept in its CZConnectContext.
 * Serializable, as that context is. Made at connect time: it logs in (unless the URL gave a
 * magic_token), then asks the region URL for the address of the instance's service, where jobs go.
 * Requests and answers are JSON; job answers are the proto3 JSON of SubmitJobResponse and
 * GetJobResultResponse.
 */
public class LakehouseClient implements Serializable {
    private static final long serialVersionUID = 1L;
    static final String SUBMIT_JOB_PATH = "/lh/submitJob";
    static final String GET_JOB_RESULT_PATH = "/lh/getJobResult";

    private final String serviceUrl;

    LakehouseClient(CZConnectContext context) throws SQLException {
        HttpHelper http = context.getHttpHelper();
        try {
            if (context.getToken().isEmpty()) {
                String login = http.post(context.getUrlForGetToken(), JSON.toJSONString(context.getRequestBodyForGetToken()), null);
                context.setToken(JSON.parseObject(login).getString("token"));
            }
            JSONObject region = new JSONObject();
            region.put("instanceName", context.getLakeHouseName());
            serviceUrl = JSON.parseObject(http.post(context.getUrlForGetRegion(), region.toJSONString(), context.getToken()))
                    .getString("url");
        } catch (IOException e) {
            throw new SQLException("connect to " + context + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Submits the SQL as it is, in the connection's workspace, schema and virtual cluster, with its
     * session settings.
     */
    String submitJob(CZConnectContext context, String jobId, String sql) throws IOException {
        JSONObject job = new JSONObject();
        job.put("jobId", jobId);
        job.put("sql", sql);
        job.put("workspace", context.getWorkspace());
        job.put("schema", context.getSchema());
        job.put("vc", context.getVirtualCluster());
        job.put("priority", context.getPriority());
        job.put("queryTag", context.getQueryTag());
        job.put("configs", context.getConfigs());
        return context.getHttpHelper().post(serviceUrl + SUBMIT_JOB_PATH, job.toJSONString(), context.getToken());
    }

    String getJobResult(CZConnectContext context, String jobId) throws IOException {
        JSONObject job = new JSONObject();
        job.put("jobId", jobId);
        return context.getHttpHelper().post(serviceUrl + GET_JOB_RESULT_PATH, job.toJSONString(), context.getToken());
    }
}
