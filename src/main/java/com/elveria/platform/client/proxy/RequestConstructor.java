/*
 * Maps each Ingestion.MethodEnum to the default instances of its request and response message
 * types, and converts messages to and from protobuf JSON. The map is filled once by the static
 * initializer and only read after that. toReqString prints any message. getRequest and getResponse
 * choose slot 0 or slot 1 of the method's pair and merge the JSON into a fresh builder of that
 * type. A method with no entry fails with an IOException instead of parsing into some other type.
 */
package com.elveria.platform.client.proxy;

import cz.calvadex.ingestion.Ingestion;
import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.com.google.protobuf.Message;
import cz.shade.com.google.protobuf.MessageOrBuilder;
import cz.shade.com.google.protobuf.util.JsonFormat;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * The string form (protobuf JSON) of the requests and responses of every proxy call, as a gateway
 * carries them, and the message types each Ingestion.MethodEnum pairs.
 */
public class RequestConstructor {
    /**
     * Each value is a two-element array with the request prototype at index 0 and the response
     * prototype at index 1; parse depends on that order.
     */
    private static final Map<Ingestion.MethodEnum, Message[]> TYPES = new EnumMap<>(Ingestion.MethodEnum.class);

    static {
        put(Ingestion.MethodEnum.GET_TABLE_META,
                Ingestion.GetTableMetaRequest.getDefaultInstance(), Ingestion.GetTableMetaResponse.getDefaultInstance());
        put(Ingestion.MethodEnum.CREATE_TABLET,
                Ingestion.ControllerCreateTabletRequest.getDefaultInstance(), Ingestion.CreateTabletResponse.getDefaultInstance());
        put(Ingestion.MethodEnum.GET_MUTATE_WORKER,
                Ingestion.GetMutateWorkersRequest.getDefaultInstance(), Ingestion.GetMutateWorkersResponse.getDefaultInstance());
        put(Ingestion.MethodEnum.COMMIT_TABLET,
                Ingestion.CommitTabletRequest.getDefaultInstance(), Ingestion.CommitTabletResponse.getDefaultInstance());
        put(Ingestion.MethodEnum.DROP_TABLET,
                Ingestion.DropTabletRequest.getDefaultInstance(), Ingestion.DropTabletResponse.getDefaultInstance());
        put(Ingestion.MethodEnum.CHECK_TABLE_EXISTS,
                Ingestion.CheckTableExistsRequest.getDefaultInstance(), Ingestion.CheckTableExistsResponse.getDefaultInstance());
        put(Ingestion.MethodEnum.CREATE_OR_GET_STREAM_V2,
                IngestionV2.CreateOrGetStreamRequest.getDefaultInstance(), IngestionV2.CreateOrGetStreamResponse.getDefaultInstance());
        put(Ingestion.MethodEnum.CLOSE_STREAM_V2,
                IngestionV2.CloseStreamRequest.getDefaultInstance(), IngestionV2.CloseStreamResponse.getDefaultInstance());
        put(Ingestion.MethodEnum.GET_ROUTE_WORKER_V2,
                IngestionV2.GetRouteWorkersRequest.getDefaultInstance(), IngestionV2.GetRouteWorkersResponse.getDefaultInstance());
        put(Ingestion.MethodEnum.COMMIT_V2,
                IngestionV2.CommitRequest.getDefaultInstance(), IngestionV2.CommitResponse.getDefaultInstance());
        // ASYNC_COMMIT_V2 uses the same message types as COMMIT_V2, so the JSON of either method
        // parses into CommitRequest and CommitResponse.
        put(Ingestion.MethodEnum.ASYNC_COMMIT_V2,
                IngestionV2.CommitRequest.getDefaultInstance(), IngestionV2.CommitResponse.getDefaultInstance());
        put(Ingestion.MethodEnum.CHECK_COMMIT_RESULT_V2,
                IngestionV2.CheckCommitResultRequest.getDefaultInstance(), IngestionV2.CheckCommitResultResponse.getDefaultInstance());
        put(Ingestion.MethodEnum.SCHEMA_CHANGE,
                IngestionV2.SchemaChangeRequest.getDefaultInstance(), IngestionV2.SchemaChangeResponse.getDefaultInstance());
        put(Ingestion.MethodEnum.CREATE_BULK_LOAD_STREAM_V2,
                IngestionV2.CreateBulkLoadStreamRequest.getDefaultInstance(), IngestionV2.CreateBulkLoadStreamResponse.getDefaultInstance());
        put(Ingestion.MethodEnum.GET_BULK_LOAD_STREAM_V2,
                IngestionV2.GetBulkLoadStreamRequest.getDefaultInstance(), IngestionV2.GetBulkLoadStreamResponse.getDefaultInstance());
        put(Ingestion.MethodEnum.COMMIT_BULK_LOAD_STREAM_V2,
                IngestionV2.CommitBulkLoadStreamRequest.getDefaultInstance(), IngestionV2.CommitBulkLoadStreamResponse.getDefaultInstance());
        put(Ingestion.MethodEnum.OPEN_BULK_LOAD_STREAM_WRITER_V2,
                IngestionV2.OpenBulkLoadStreamWriterRequest.getDefaultInstance(), IngestionV2.OpenBulkLoadStreamWriterResponse.getDefaultInstance());
        put(Ingestion.MethodEnum.FINISH_BULK_LOAD_STREAM_WRITER_V2,
                IngestionV2.FinishBulkLoadStreamWriterRequest.getDefaultInstance(), IngestionV2.FinishBulkLoadStreamWriterResponse.getDefaultInstance());
        put(Ingestion.MethodEnum.GET_BULK_LOAD_STREAM_STS_TOKEN_V2,
                IngestionV2.GetBulkLoadStreamStsTokenRequest.getDefaultInstance(), IngestionV2.GetBulkLoadStreamStsTokenResponse.getDefaultInstance());
        put(Ingestion.MethodEnum.GET_ROUTER_CONTROLLER_ADDRESS,
                IngestionV2.GetControllerAddressRequest.getDefaultInstance(), IngestionV2.GetControllerAddressResponse.getDefaultInstance());
    }

    /**
     * A second put for the same method replaces the first, so the last pair registered for a
     * method wins.
     */
    private static void put(Ingestion.MethodEnum method, Message request, Message response) {
        TYPES.put(method, new Message[]{request, response});
    }

    public static String toReqString(MessageOrBuilder message) throws IOException {
        // The default JsonFormat printer is used, so fields holding their default values are left
        // out of the string and field names appear in lowerCamelCase.
        return JsonFormat.printer().print(message);
    }

    public static <T extends Message> T getRequest(Ingestion.MethodEnum method, String data) throws IOException {
        // Index 0 picks the request prototype of the method's pair.
        return parse(method, 0, data);
    }

    public static <T extends Message> T getResponse(Ingestion.MethodEnum method, String data) throws IOException {
        // Index 1 picks the response prototype; GatewayRpcProxy-style callers pass the message
        // string of a gateway answer here.
        return parse(method, 1, data);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Message> T parse(Ingestion.MethodEnum method, int index, String data) throws IOException {
        // The default instance only serves as a prototype; its own fields are never read.
        Message[] types = TYPES.get(method);
        if (types == null) {
            throw new IOException("no message type for method " + method);
        }
        // newBuilderForType gives an empty builder of the same concrete message type as the
        // prototype, so the JSON is read against that method's schema.
        Message.Builder builder = types[index].newBuilderForType();
        // The default parser rejects malformed JSON and unknown field names with an
        // InvalidProtocolBufferException, which is an IOException and propagates to the caller
        // unchanged.
        JsonFormat.parser().merge(data, builder);
        // The cast is unchecked: if the caller's T differs from the registered type, the
        // ClassCastException surfaces where the caller assigns the result.
        return (T) builder.build();
    }
}
