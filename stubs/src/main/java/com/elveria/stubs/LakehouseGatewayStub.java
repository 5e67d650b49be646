package com.elveria.stubs;

import com.elveria.client.jdbc.core.CZDataTypeConverter;
import com.elveria.platform.client.proxy.RequestConstructor;
import com.elveria.platform.test.BaseIgsControllerV2;
import com.elveria.platform.test.CZLocalCluster;
import com.elveria.platform.test.ServerName;

import com.sun.net.httpserver.HttpExchange;
import cz.calvadex.DataType;
import cz.calvadex.DataTypeCategory;
import cz.calvadex.FieldSchema;
import cz.calvadex.coordinator.CoordinatorServiceOuterClass.JobResultData;
import cz.calvadex.coordinator.CoordinatorServiceOuterClass.JobResultSet;
import cz.calvadex.coordinator.CoordinatorServiceOuterClass.JobResultSetMetadata;
import cz.calvadex.coordinator.CoordinatorServiceOuterClass.JobStatus;
import cz.calvadex.coordinator.CoordinatorServiceOuterClass.ResultFormat;
import cz.calvadex.coordinator.CoordinatorServiceOuterClass.SubmitJobResponse;
import cz.calvadex.ingestion.Ingestion;
import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.com.alibaba.fastjson.JSON;
import cz.shade.com.alibaba.fastjson.JSONObject;
import cz.shade.com.google.protobuf.ByteString;
import cz.shade.com.google.protobuf.util.JsonFormat;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stands in for the lakehouse HTTP gateway that the JDBC connection (CZConnection, LakehouseClient)
 * talks to. It serves at the address of the ingestion gateway stand-in it extends, as the two
 * services share an address (CZConnectContext.getIgsUrl names the JDBC host and port):
 * - login (POST /elveria-portal/user/loginSingle, {"username","password","instanceName"}): any
 *   non-empty user and password; answers {"token"}, which every later call must carry in the
 *   "token" header;
 * - region (POST /elveria-hornhub/hornhub/service/getInsideUrl): answers {"url"}, this server;
 * - jobs (POST /lh/submitJob {"jobId","sql","workspace","schema",...}, /lh/getJobResult {"jobId"}):
 *   a job runs when it is submitted, the submit answers RUNNING, and getJobResult answers the job's
 *   end state and result once, as the proto3 JSON of SubmitJobResponse, rows as TEXT.
 * The SQL it runs is "desc extended [schema.]table" on the tables of the local cluster: it describes
 * the table the controller hands out for a stream on it, a row per column (name, type, comment) and
 * then primary_key "(key columns)" for a table with a key. Other SQL fails.
 * Run main with a port (default 0, any free port): it starts a local cluster beside it.
 */
public class LakehouseGatewayStub extends IgsGatewayStub {
    private static final Pattern DESC = Pattern.compile("(?is)\\s*desc(?:ribe)?\\s+extended\\s+`?([\\w.]+)`?\\s*;?\\s*");

    private final BaseIgsControllerV2 controller;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, SubmitJobResponse> jobs = new ConcurrentHashMap<>();

    public LakehouseGatewayStub(int port, BaseIgsControllerV2 controller) throws IOException {
        super(port, controller);
        this.controller = controller;
        for (String path : new String[] {"/elveria-portal/", "/elveria-hornhub/", "/lh/"}) {
            server.createContext(path, this::handle);
        }
    }

    public static void main(String[] args) throws IOException {
        CZLocalCluster cluster = new CZLocalCluster() {
        };
        cluster.start();
        LakehouseGatewayStub gateway = new LakehouseGatewayStub(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                cluster.getService(ServerName.CONTROLLER, BaseIgsControllerV2.class));
        System.out.println("gateway on http://localhost:" + gateway.getPort() + " beside a local cluster; jdbc url "
                + "jdbc:elveria://1.localhost:" + gateway.getPort() + "/default?schema=public&use_http=true");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            String path = exchange.getRequestURI().getPath();
            JSONObject out = new JSONObject();
            if (path.equals("/elveria-portal/user/loginSingle")) {
                if (request.getString("username").isEmpty() || request.getString("password").isEmpty()) {
                    throw new SecurityException("user or password is empty");
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                out.put("token", token);
            } else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("token")))) {
                throw new SecurityException("not logged in");
            } else if (path.equals("/elveria-hornhub/hornhub/service/getInsideUrl")) {
                out.put("url", "http://" + exchange.getRequestHeaders().getFirst("Host"));
            } else if (path.equals("/lh/submitJob")) {
                String jobId = request.getString("jobId");
                jobs.put(jobId, run(jobId, request.getString("sql"), request.getString("workspace"), request.getString("schema")));
                out = JSON.parseObject(JsonFormat.printer().print(SubmitJobResponse.newBuilder()
                        .setStatus(JobStatus.newBuilder().setJobId(jobId).setState("RUNNING"))));
            } else if (path.equals("/lh/getJobResult")) {
                SubmitJobResponse job = jobs.remove(request.getString("jobId"));
                out = JSON.parseObject(JsonFormat.printer().print(job != null ? job : SubmitJobResponse.newBuilder()
                        .setStatus(JobStatus.newBuilder().setState("FAILED").setMessage("no such job"))));
            } else {
                code = 404;
            }
            answer = out.toJSONString();
        } catch (SecurityException e) {
            code = 401;
            answer = e.getMessage();
        } catch (Exception e) {
            code = 400;
            answer = String.valueOf(e.getMessage());
        }
        byte[] body = answer.getBytes(UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private SubmitJobResponse run(String jobId, String sql, String workspace, String schema) throws IOException {
        SubmitJobResponse.Builder job = SubmitJobResponse.newBuilder();
        job.getStatusBuilder().setJobId(jobId).setState("SUCCEED");
        Matcher desc = DESC.matcher(sql);
        if (!desc.matches()) {
            job.getStatusBuilder().setState("FAILED").setMessage("unsupported statement: " + sql);
            return job.build();
        }
        String[] name = desc.group(1).split("\\.");
        IngestionV2.TableIdentifier table = IngestionV2.TableIdentifier.newBuilder().setWorkspace(workspace)
                .setSchemaName(name.length > 1 ? name[name.length - 2] : schema).setTableName(name[name.length - 1]).build();
        IngestionV2.CreateOrGetStreamResponse stream = controller.buildGatewayRpcCallResponse(Ingestion.MethodEnum.CREATE_OR_GET_STREAM_V2,
                RequestConstructor.toReqString(IngestionV2.CreateOrGetStreamRequest.newBuilder().setTableIdent(table).build()));
        StringBuilder rows = new StringBuilder();
        List<String> keys = new ArrayList<>();
        for (IngestionV2.DataField field : stream.getDataSchema().getDataFieldsList()) {
            rows.append(text(field.getName())).append(',').append(text(CZDataTypeConverter.parseColumn(field.getType()))).append(",\n");
            if (stream.getDataSchema().getPrimaryKeySpec().getFieldIdsList().contains(field.getType().getFieldId())) {
                keys.add(field.getName());
            }
        }
        if (!keys.isEmpty()) {
            rows.append("primary_key,").append(text("(" + String.join(",", keys) + ")")).append(",\n");
        }
        JobResultSetMetadata.Builder columns = JobResultSetMetadata.newBuilder().setFormat(ResultFormat.TEXT);
        for (String column : new String[] {"column_name", "data_type", "comment"}) {
            columns.addFields(FieldSchema.newBuilder().setName(column).setType(DataType.newBuilder().setCategory(DataTypeCategory.STRING)));
        }
        return job.setResultSet(JobResultSet.newBuilder().setMetadata(columns)
                .setData(JobResultData.newBuilder().addData(ByteString.copyFromUtf8(rows.toString())))).build();
    }

    /**
     * A field of a TEXT row: backslash, comma and line breaks escaped.
     */
    private static String text(String field) {
        return field.replace("\\", "\\\\").replace(",", "\\,").replace("\n", "\\n");
    }
}
