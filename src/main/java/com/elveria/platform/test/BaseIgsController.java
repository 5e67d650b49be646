/*
 * Answers the V1 ingestion controller's gRPC calls for tests, each handler sending exactly one
 * response and then completing. getTableMeta does its work by calling the V2 controller passed to
 * setControllerV2, so setControllerV2 must be called before any table meta request. createTablet
 * and dropTablets add and remove entries in a concurrent set that other threads read through
 * getTabletTables. getMutateWorkers asks the supplier again on each call, so workers that change
 * between calls are reflected.
 */
package com.elveria.platform.test;

import com.elveria.platform.arrow.ArrowIGSTableMeta;
import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.client.proxy.RequestConstructor;

import cz.calvadex.MetadataEntity;
import cz.calvadex.TableMeta;
import cz.calvadex.ingestion.IGSControllerServiceGrpc;
import cz.calvadex.ingestion.Ingestion;
import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.com.google.common.annotations.VisibleForTesting;
import cz.shade.io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Mock of the V1 ingestion controller. Table metadata is the V2 controller's (setControllerV2) for
 * the same schema and table (in a schema whose name holds "types", MockStreamMeta's table of every
 * V1 column type), turned into the V1 table meta with the key columns and bucket count of its specs;
 * the workers come from the supplier. Creating tablets of a table and dropping them is tracked in
 * getTabletTables; committing them and the table check succeed.
 */
@VisibleForTesting
public class BaseIgsController extends IGSControllerServiceGrpc.IGSControllerServiceImplBase {
    private final Supplier<List<Ingestion.HostPortTuple>> workersSupplier;
    /**
     * Volatile so a controller set from the test thread is seen by the gRPC threads that run
     * getTableMeta.
     */
    private volatile BaseIgsControllerV2 controllerV2;
    /**
     * A set, so creating tablets twice for one table leaves one entry, and a single drop removes
     * it.
     */
    private final Set<String> tabletTables = ConcurrentHashMap.newKeySet();

    public BaseIgsController(Supplier<List<Ingestion.HostPortTuple>> workersSupplier) {
        this.workersSupplier = workersSupplier;
    }

    public void setControllerV2(BaseIgsControllerV2 controllerV2) {
        this.controllerV2 = controllerV2;
    }

    /**
     * "schema.table" of each table whose tablets were created and not dropped since.
     */
    public Set<String> getTabletTables() {
        return tabletTables;
    }

    private static Ingestion.ResponseStatus status(Ingestion.Code code, String message) {
        return Ingestion.ResponseStatus.newBuilder().setCode(code).setMessage(message).build();
    }

    /**
     * A V2 answer other than SUCCESS (a pending NEED_REDIRECT) is passed on as FAILED.
     */
    @Override
    public void getTableMeta(Ingestion.GetTableMetaRequest request,
                             StreamObserver<Ingestion.GetTableMetaResponse> responseObserver) {
        // The V1 request's instance, workspace, schema and table become the V2 table identifier,
        // so both controllers resolve the same table.
        IngestionV2.CreateOrGetStreamRequest v2Request = IngestionV2.CreateOrGetStreamRequest.newBuilder()
                .setTableIdent(IngestionV2.TableIdentifier.newBuilder()
                        .setInstanceId(request.getInstanceId())
                        .setWorkspace(request.getWorkspace())
                        .setSchemaName(request.getSchemaName())
                        .setTableName(request.getTableName()))
                .build();
        IngestionV2.CreateOrGetStreamResponse v2Response;
        try {
            // The V2 request is passed in serialized form; an IOException is rethrown unchecked,
            // so the handler ends without sending anything through responseObserver.
            v2Response = controllerV2.buildGatewayRpcCallResponse(
                    Ingestion.MethodEnum.CREATE_OR_GET_STREAM_V2, RequestConstructor.toReqString(v2Request));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Ingestion.GetTableMetaResponse.Builder response = Ingestion.GetTableMetaResponse.newBuilder()
                .setInstanceId(request.getInstanceId());
        if (v2Response.getStatus().getCode() != IngestionV2.Code.SUCCESS) {
            // The message carries the name of the V2 code, so the caller can tell which
            // non-success answer the V2 controller gave.
            response.setStatus(status(Ingestion.Code.FAILED, v2Response.getStatus().getCode().name()));
        } else {
            // A schema name such as "all_types" matches, and then the V2 data schema is ignored in
            // favour of the fixed all-types table of the type MockStreamMeta derives from the
            // names.
            IngestionV2.StreamSchema schema = request.getSchemaName().contains("types")
                    ? MockStreamMeta.getAllTypesTableMeta(MockStreamMeta.getTableType(request.getSchemaName(), request.getTableName()))
                    : v2Response.getDataSchema();
            ArrowIGSTableMeta meta = new ArrowIGSTableMeta(request.getInstanceId(), request.getSchemaName(),
                    request.getTableName(), schema);
            MetadataEntity.Entity entity = new ArrowTable(meta).getMeta();
            // The bucket count comes from the stream schema's distribution spec, so the V1 table's
            // bucket count matches the stream schema's.
            TableMeta.Builder table = entity.getTable().toBuilder().setBucketsCount(schema.getDistSpec().getNumBuckets());
            for (IngestionV2.DataField field : schema.getDataFieldsList()) {
                // Fields are matched by field id and added in data-field order, not key-spec
                // order: fields id (1) and name (2) with key ids [2, 1] give key names id, name.
                if (schema.getPrimaryKeySpec().getFieldIdsList().contains(field.getType().getFieldId())) {
                    table.addKeyNames(field.getName());
                }
            }
            response.setStatus(status(Ingestion.Code.SUCCESS, ""))
                    .setTableMeta(entity.toBuilder().setTable(table))
                    .setTableType(meta.getTableType());
        }
        responseObserver.onNext(response.build());
        responseObserver.onCompleted();
    }

    @Override
    public void createTablet(Ingestion.ControllerCreateTabletRequest request,
                             StreamObserver<Ingestion.CreateTabletResponse> responseObserver) {
        // Uses the same "schema.table" form as dropTablets so a drop removes what a create added.
        tabletTables.add(request.getSchemaName() + "." + request.getTableName());
        responseObserver.onNext(Ingestion.CreateTabletResponse.newBuilder()
                .setStatus(status(Ingestion.Code.SUCCESS, "")).build());
        responseObserver.onCompleted();
    }

    @Override
    public void getMutateWorkers(Ingestion.GetMutateWorkersRequest request,
                                 StreamObserver<Ingestion.GetMutateWorkersResponse> responseObserver) {
        responseObserver.onNext(Ingestion.GetMutateWorkersResponse.newBuilder()
                .setStatus(status(Ingestion.Code.SUCCESS, ""))
                .addAllTuple(workersSupplier.get())
                .build());
        responseObserver.onCompleted();
    }

    @Override
    public void commitTablets(Ingestion.CommitTabletRequest request,
                              StreamObserver<Ingestion.CommitTabletResponse> responseObserver) {
        // Nothing is kept per commit; the request is only acknowledged.
        responseObserver.onNext(Ingestion.CommitTabletResponse.newBuilder()
                .setStatus(status(Ingestion.Code.SUCCESS, "")).build());
        responseObserver.onCompleted();
    }

    @Override
    public void dropTablets(Ingestion.DropTabletRequest request,
                            StreamObserver<Ingestion.DropTabletResponse> responseObserver) {
        // Removing a table that is absent changes nothing and still answers SUCCESS.
        tabletTables.remove(request.getSchemaName() + "." + request.getTableName());
        responseObserver.onNext(Ingestion.DropTabletResponse.newBuilder()
                .setStatus(status(Ingestion.Code.SUCCESS, "")).build());
        responseObserver.onCompleted();
    }

    @Override
    public void checkTableExists(Ingestion.CheckTableExistsRequest request,
                                 StreamObserver<Ingestion.CheckTableExistsResponse> responseObserver) {
        // Answers SUCCESS whatever table is named.
        responseObserver.onNext(Ingestion.CheckTableExistsResponse.newBuilder()
                .setStatus(status(Ingestion.Code.SUCCESS, "")).build());
        responseObserver.onCompleted();
    }
}
