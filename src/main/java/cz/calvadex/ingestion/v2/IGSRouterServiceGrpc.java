/*
 * Defines the client and server bindings, built on gRPC and protobuf, for a service of six unary
 * calls named by SERVICE_NAME. Each call has a MethodDescriptor that is built on first use and
 * carries its wire name and protobuf marshallers. The three client stubs send requests over a
 * Channel using those descriptors. On the server side, IGSRouterServiceImplBase.bindService pairs
 * each descriptor with a MethodHandlers instance, which uses a numeric id to route each incoming
 * request back to the overridable handler method. getServiceDescriptor gathers the six descriptors
 * into one ServiceDescriptor, and the nested suppliers link everything to the protobuf schema held
 * by IngestionV2.
 */
package cz.calvadex.ingestion.v2;

import cz.shade.com.google.common.util.concurrent.ListenableFuture;
import cz.shade.com.google.protobuf.Descriptors;
import cz.shade.io.grpc.BindableService;
import cz.shade.io.grpc.CallOptions;
import cz.shade.io.grpc.Channel;
import cz.shade.io.grpc.MethodDescriptor;
import cz.shade.io.grpc.ServerServiceDefinition;
import cz.shade.io.grpc.ServiceDescriptor;
import cz.shade.io.grpc.protobuf.ProtoFileDescriptorSupplier;
import cz.shade.io.grpc.protobuf.ProtoMethodDescriptorSupplier;
import cz.shade.io.grpc.protobuf.ProtoServiceDescriptorSupplier;
import cz.shade.io.grpc.protobuf.ProtoUtils;
import cz.shade.io.grpc.stub.AbstractAsyncStub;
import cz.shade.io.grpc.stub.AbstractBlockingStub;
import cz.shade.io.grpc.stub.AbstractFutureStub;
import cz.shade.io.grpc.stub.AbstractStub;
import cz.shade.io.grpc.stub.ClientCalls;
import cz.shade.io.grpc.stub.ServerCalls;
import cz.shade.io.grpc.stub.StreamObserver;
import cz.shade.io.grpc.stub.annotations.GrpcGenerated;
import cz.shade.io.grpc.stub.annotations.RpcMethod;

@GrpcGenerated
public final class IGSRouterServiceGrpc {

  /**
   * The private constructor keeps the class from being instantiated; only its static members and
   * nested types are used.
   */
  private IGSRouterServiceGrpc() {}

  /**
   * Every full method name starts with this string, and getServiceDescriptor uses it as its key.
   * Changing it changes the path each call is sent on, so both client and server must use the same
   * value.
   */
  public static final String SERVICE_NAME = "cz.calvadex.ingestion.v2.IGSRouterService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile MethodDescriptor<cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressRequest,
      cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressResponse> getGetControllerAddressMethod;

  /**
   * The annotation's fullMethodName must equal what generateFullMethodName builds below. For
   * example, "cz.calvadex.ingestion.v2.IGSRouterService" + '/' + "GetControllerAddress" gives
   * "cz.calvadex.ingestion.v2.IGSRouterService/GetControllerAddress". A mismatch means tools that
   * read the annotation see a different name than the one sent on the wire.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetControllerAddress",
      requestType = cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressRequest.class,
      responseType = cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressRequest,
      cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressResponse> getGetControllerAddressMethod() {
    // Reading the volatile field into a local means the common path costs one volatile read, and
    // the method returns exactly the value it checked.
    MethodDescriptor<cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressRequest, cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressResponse> getGetControllerAddressMethod;
    // This first check takes no lock. Once the descriptor is built, every later caller returns
    // here without synchronizing.
    if ((getGetControllerAddressMethod = IGSRouterServiceGrpc.getGetControllerAddressMethod) == null) {
      // The same class lock guards every descriptor getter and getServiceDescriptor. Java monitors
      // are reentrant, so getServiceDescriptor can call this getter while it already holds the
      // lock.
      synchronized (IGSRouterServiceGrpc.class) {
        // The second check, under the lock, matters because another thread may have built and
        // published the descriptor while this one waited. Without it, two distinct descriptor
        // instances could be handed out.
        if ((getGetControllerAddressMethod = IGSRouterServiceGrpc.getGetControllerAddressMethod) == null) {
          // The field is assigned only after build() returns. Because the field is volatile, any
          // thread that sees it non-null also sees the finished descriptor. Each marshaller parses
          // bytes with the parser of the default instance it is given, so these message types must
          // match the requestType and responseType in the annotation. Any mismatch would fail at
          // runtime, not at compile time.
          IGSRouterServiceGrpc.getGetControllerAddressMethod = getGetControllerAddressMethod =
              MethodDescriptor.<cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressRequest, cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetControllerAddress"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressResponse.getDefaultInstance()))
              .setSchemaDescriptor(new IGSRouterServiceMethodDescriptorSupplier("GetControllerAddress"))
              .build();
        }
      }
    }
    // Returns the local copy rather than rereading the field. Both paths reach this line with a
    // non-null value.
    return getGetControllerAddressMethod;
  }

  /**
   * Caches the UpdateRouteRule descriptor and follows the same lazy, volatile pattern as the field
   * above. It stays null until the first call to its getter.
   */
  private static volatile MethodDescriptor<cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleRequest,
      cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleResponse> getUpdateRouteRuleMethod;

  /**
   * The literal "UpdateRouteRule" appears in the annotation, in generateFullMethodName and in the
   * schema supplier. All three must stay identical, or the wire path and the schema lookup will
   * disagree.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "UpdateRouteRule",
      requestType = cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleRequest.class,
      responseType = cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleRequest,
      cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleResponse> getUpdateRouteRuleMethod() {
    // This uses the same double-checked build as getGetControllerAddressMethod: one unlocked read,
    // then a second read under the class lock.
    MethodDescriptor<cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleRequest, cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleResponse> getUpdateRouteRuleMethod;
    if ((getUpdateRouteRuleMethod = IGSRouterServiceGrpc.getUpdateRouteRuleMethod) == null) {
      synchronized (IGSRouterServiceGrpc.class) {
        if ((getUpdateRouteRuleMethod = IGSRouterServiceGrpc.getUpdateRouteRuleMethod) == null) {
          // Like every descriptor here, this one is typed UNARY. That is why bindService wraps it
          // with asyncUnaryCall and why the client stubs use the unary ClientCalls helpers.
          IGSRouterServiceGrpc.getUpdateRouteRuleMethod = getUpdateRouteRuleMethod =
              MethodDescriptor.<cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleRequest, cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "UpdateRouteRule"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleResponse.getDefaultInstance()))
              .setSchemaDescriptor(new IGSRouterServiceMethodDescriptorSupplier("UpdateRouteRule"))
              .build();
        }
      }
    }
    return getUpdateRouteRuleMethod;
  }

  /**
   * This holds the RemoveRouteRule descriptor once built. Only its getter writes it, and only
   * while holding the class lock.
   */
  private static volatile MethodDescriptor<cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleRequest,
      cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleResponse> getRemoveRouteRuleMethod;

  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "RemoveRouteRule",
      requestType = cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleRequest.class,
      responseType = cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleRequest,
      cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleResponse> getRemoveRouteRuleMethod() {
    // The local copy plays the same role as in the other getters: the null checks and the return
    // all see one value.
    MethodDescriptor<cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleRequest, cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleResponse> getRemoveRouteRuleMethod;
    if ((getRemoveRouteRuleMethod = IGSRouterServiceGrpc.getRemoveRouteRuleMethod) == null) {
      synchronized (IGSRouterServiceGrpc.class) {
        if ((getRemoveRouteRuleMethod = IGSRouterServiceGrpc.getRemoveRouteRuleMethod) == null) {
          // The descriptor's schema supplier resolves "RemoveRouteRule" by name only when a tool
          // asks for it, so a typo here would not show up until reflection or tracing looked it
          // up.
          IGSRouterServiceGrpc.getRemoveRouteRuleMethod = getRemoveRouteRuleMethod =
              MethodDescriptor.<cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleRequest, cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "RemoveRouteRule"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleResponse.getDefaultInstance()))
              .setSchemaDescriptor(new IGSRouterServiceMethodDescriptorSupplier("RemoveRouteRule"))
              .build();
        }
      }
    }
    return getRemoveRouteRuleMethod;
  }

  /**
   * This holds the ClearRouteRule descriptor and is written at most once under the class lock.
   */
  private static volatile MethodDescriptor<cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleRequest,
      cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleResponse> getClearRouteRuleMethod;

  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ClearRouteRule",
      requestType = cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleRequest.class,
      responseType = cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleRequest,
      cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleResponse> getClearRouteRuleMethod() {
    MethodDescriptor<cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleRequest, cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleResponse> getClearRouteRuleMethod;
    // After the first successful build, this unlocked check is the only cost of the call.
    if ((getClearRouteRuleMethod = IGSRouterServiceGrpc.getClearRouteRuleMethod) == null) {
      synchronized (IGSRouterServiceGrpc.class) {
        if ((getClearRouteRuleMethod = IGSRouterServiceGrpc.getClearRouteRuleMethod) == null) {
          // setSampledToLocalTracing(true) marks this call for local trace sampling, as every
          // descriptor here is marked.
          IGSRouterServiceGrpc.getClearRouteRuleMethod = getClearRouteRuleMethod =
              MethodDescriptor.<cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleRequest, cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "ClearRouteRule"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleResponse.getDefaultInstance()))
              .setSchemaDescriptor(new IGSRouterServiceMethodDescriptorSupplier("ClearRouteRule"))
              .build();
        }
      }
    }
    return getClearRouteRuleMethod;
  }

  /**
   * This holds the ChangeDefaultService descriptor, built lazily like the others.
   */
  private static volatile MethodDescriptor<cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceRequest,
      cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceResponse> getChangeDefaultServiceMethod;

  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ChangeDefaultService",
      requestType = cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceRequest.class,
      responseType = cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceRequest,
      cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceResponse> getChangeDefaultServiceMethod() {
    MethodDescriptor<cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceRequest, cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceResponse> getChangeDefaultServiceMethod;
    if ((getChangeDefaultServiceMethod = IGSRouterServiceGrpc.getChangeDefaultServiceMethod) == null) {
      synchronized (IGSRouterServiceGrpc.class) {
        if ((getChangeDefaultServiceMethod = IGSRouterServiceGrpc.getChangeDefaultServiceMethod) == null) {
          // The request and response marshallers use the ChangeDefaultService message types. Both
          // client stubs and the server route for this call rely on this one instance.
          IGSRouterServiceGrpc.getChangeDefaultServiceMethod = getChangeDefaultServiceMethod =
              MethodDescriptor.<cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceRequest, cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "ChangeDefaultService"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceResponse.getDefaultInstance()))
              .setSchemaDescriptor(new IGSRouterServiceMethodDescriptorSupplier("ChangeDefaultService"))
              .build();
        }
      }
    }
    return getChangeDefaultServiceMethod;
  }

  /**
   * This holds the RegisterNewService descriptor and is the last of the six that
   * getServiceDescriptor adds.
   */
  private static volatile MethodDescriptor<cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceRequest,
      cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceResponse> getRegisterNewServiceMethod;

  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "RegisterNewService",
      requestType = cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceRequest.class,
      responseType = cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceRequest,
      cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceResponse> getRegisterNewServiceMethod() {
    MethodDescriptor<cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceRequest, cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceResponse> getRegisterNewServiceMethod;
    if ((getRegisterNewServiceMethod = IGSRouterServiceGrpc.getRegisterNewServiceMethod) == null) {
      synchronized (IGSRouterServiceGrpc.class) {
        if ((getRegisterNewServiceMethod = IGSRouterServiceGrpc.getRegisterNewServiceMethod) == null) {
          // This follows the same build steps as the other five; only the message types and the
          // method name differ.
          IGSRouterServiceGrpc.getRegisterNewServiceMethod = getRegisterNewServiceMethod =
              MethodDescriptor.<cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceRequest, cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "RegisterNewService"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceResponse.getDefaultInstance()))
              .setSchemaDescriptor(new IGSRouterServiceMethodDescriptorSupplier("RegisterNewService"))
              .build();
        }
      }
    }
    // Every later call returns the same descriptor instance as this one.
    return getRegisterNewServiceMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static IGSRouterServiceStub newStub(Channel channel) {
    // The anonymous factory lets the shared AbstractStub code create this concrete stub type
    // without reflection.
    AbstractStub.StubFactory<IGSRouterServiceStub> factory =
      new AbstractStub.StubFactory<IGSRouterServiceStub>() {
        @Override
        public IGSRouterServiceStub newStub(Channel channel, CallOptions callOptions) {
          // Each stub made here holds the channel and call options it was given. It owns neither,
          // and shutting the channel down is left to the caller.
          return new IGSRouterServiceStub(channel, callOptions);
        }
      };
    // AbstractStub.newStub calls the factory with this channel and default call options. Per-call
    // settings such as a deadline are added later through the stub's with... methods, which return
    // new copies.
    return IGSRouterServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static IGSRouterServiceBlockingStub newBlockingStub(
      Channel channel) {
    // This is the same factory pattern as newStub, but it produces the blocking variant.
    AbstractStub.StubFactory<IGSRouterServiceBlockingStub> factory =
      new AbstractStub.StubFactory<IGSRouterServiceBlockingStub>() {
        @Override
        public IGSRouterServiceBlockingStub newStub(Channel channel, CallOptions callOptions) {
          return new IGSRouterServiceBlockingStub(channel, callOptions);
        }
      };
    // Blocking stubs made here start with default call options. A deadline is needed if a call
    // must not wait indefinitely.
    return IGSRouterServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static IGSRouterServiceFutureStub newFutureStub(
      Channel channel) {
    // This is the same factory pattern again, producing the future variant.
    AbstractStub.StubFactory<IGSRouterServiceFutureStub> factory =
      new AbstractStub.StubFactory<IGSRouterServiceFutureStub>() {
        @Override
        public IGSRouterServiceFutureStub newStub(Channel channel, CallOptions callOptions) {
          return new IGSRouterServiceFutureStub(channel, callOptions);
        }
      };
    // The future stub returned here starts with default options, like the other two.
    return IGSRouterServiceFutureStub.newStub(factory, channel);
  }

  /**
   * A server subclasses this and overrides only the calls it handles; every call it leaves alone
   * answers with an UNIMPLEMENTED status. The subclass instance is then registered with a server
   * through bindService.
   */
  public static abstract class IGSRouterServiceImplBase implements BindableService {

    /**
     * By default this replies with an UNIMPLEMENTED status instead of throwing. An override must
     * finish the observer, either with onNext followed by onCompleted, or with onError; otherwise
     * the client waits for a reply that never comes.
     */
    public void getControllerAddress(cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressRequest request,
        StreamObserver<cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getGetControllerAddressMethod(), responseObserver);
    }

    /**
     * Overriding handlers receive a request already parsed by the UpdateRouteRule request
     * marshaller.
     */
    public void updateRouteRule(cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleRequest request,
        StreamObserver<cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getUpdateRouteRuleMethod(), responseObserver);
    }

    /**
     * Unless this is overridden, RemoveRouteRule calls fail with UNIMPLEMENTED, while the other
     * methods are unaffected.
     */
    public void removeRouteRule(cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleRequest request,
        StreamObserver<cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getRemoveRouteRuleMethod(), responseObserver);
    }

    /**
     * The default reports UNIMPLEMENTED, using the ClearRouteRule descriptor to name the method in
     * the status.
     */
    public void clearRouteRule(cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleRequest request,
        StreamObserver<cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getClearRouteRuleMethod(), responseObserver);
    }

    /**
     * Override this to serve ChangeDefaultService. MethodHandlers reaches it through id 4.
     */
    public void changeDefaultService(cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceRequest request,
        StreamObserver<cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getChangeDefaultServiceMethod(), responseObserver);
    }

    /**
     * Override this to serve RegisterNewService. MethodHandlers reaches it through id 5.
     */
    public void registerNewService(cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceRequest request,
        StreamObserver<cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getRegisterNewServiceMethod(), responseObserver);
    }

    /**
     * Because this is final, every subclass exposes the same six routes; behavior changes only by
     * overriding the handler methods above.
     */
    @java.lang.Override public final ServerServiceDefinition bindService() {
      // Each addMethod pairs a descriptor with a MethodHandlers whose id selects the handler. If
      // the two named different calls, invoke would cast the request to the wrong message type.
      // The builder takes getServiceDescriptor as its base, so this list must name the same six
      // methods.
      return ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getGetControllerAddressMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressRequest,
                cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressResponse>(
                  this, METHODID_GET_CONTROLLER_ADDRESS)))
          .addMethod(
            getUpdateRouteRuleMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleRequest,
                cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleResponse>(
                  this, METHODID_UPDATE_ROUTE_RULE)))
          .addMethod(
            getRemoveRouteRuleMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleRequest,
                cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleResponse>(
                  this, METHODID_REMOVE_ROUTE_RULE)))
          .addMethod(
            getClearRouteRuleMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleRequest,
                cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleResponse>(
                  this, METHODID_CLEAR_ROUTE_RULE)))
          .addMethod(
            getChangeDefaultServiceMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceRequest,
                cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceResponse>(
                  this, METHODID_CHANGE_DEFAULT_SERVICE)))
          .addMethod(
            getRegisterNewServiceMethod(),
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceRequest,
                cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceResponse>(
                  this, METHODID_REGISTER_NEW_SERVICE)))
          .build();
    }
  }

  /**
   * This client stub is callback-based: each call returns at once, and results arrive on the
   * observer.
   */
  public static final class IGSRouterServiceStub extends AbstractAsyncStub<IGSRouterServiceStub> {
    private IGSRouterServiceStub(
        Channel channel, CallOptions callOptions) {
      // The channel and options are stored by AbstractStub and read back through getChannel and
      // getCallOptions.
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls build to make a copy whenever an option changes, for example through
     * withDeadlineAfter, so the original stub is left as it was.
     */
    @java.lang.Override
    protected IGSRouterServiceStub build(
        Channel channel, CallOptions callOptions) {
      return new IGSRouterServiceStub(channel, callOptions);
    }

    /**
     * This method returns before any reply. The response, or the error status, is delivered later
     * on responseObserver, on a thread chosen by the channel.
     */
    public void getControllerAddress(cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressRequest request,
        StreamObserver<cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressResponse> responseObserver) {
      // Each invocation creates a fresh ClientCall from the stub's current channel and options.
      // Concurrent calls on one stub therefore do not share call state.
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetControllerAddressMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * The outcome arrives only on responseObserver; the method itself returns nothing.
     */
    public void updateRouteRule(cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleRequest request,
        StreamObserver<cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getUpdateRouteRuleMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Errors such as UNIMPLEMENTED from a server that has not overridden removeRouteRule reach
     * responseObserver.onError.
     */
    public void removeRouteRule(cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleRequest request,
        StreamObserver<cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getRemoveRouteRuleMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * As with the other async calls, a new ClientCall is created for every invocation.
     */
    public void clearRouteRule(cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleRequest request,
        StreamObserver<cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getClearRouteRuleMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * The callback style here matches the other five async methods.
     */
    public void changeDefaultService(cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceRequest request,
        StreamObserver<cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getChangeDefaultServiceMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Nothing is returned; success is signalled by onNext followed by onCompleted on
     * responseObserver.
     */
    public void registerNewService(cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceRequest request,
        StreamObserver<cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getRegisterNewServiceMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * This stub turns each call into a synchronous method that returns the response message
   * directly.
   */
  public static final class IGSRouterServiceBlockingStub extends AbstractBlockingStub<IGSRouterServiceBlockingStub> {
    private IGSRouterServiceBlockingStub(
        Channel channel, CallOptions callOptions) {
      // Like the other stubs, this one keeps the channel and options for every later call.
      super(channel, callOptions);
    }

    /**
     * build returns a fresh blocking stub, so changing options never alters the original.
     */
    @java.lang.Override
    protected IGSRouterServiceBlockingStub build(
        Channel channel, CallOptions callOptions) {
      return new IGSRouterServiceBlockingStub(channel, callOptions);
    }

    /**
     * This blocks the calling thread until the server replies. A non-OK status is thrown as
     * StatusRuntimeException instead of being returned, so callers must catch it to handle
     * failures.
     */
    public cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressResponse getControllerAddress(cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getGetControllerAddressMethod(), getCallOptions(), request);
    }

    /**
     * This blocks until the UpdateRouteRule reply arrives or the call fails.
     */
    public cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleResponse updateRouteRule(cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getUpdateRouteRuleMethod(), getCallOptions(), request);
    }

    /**
     * A server that has not overridden removeRouteRule makes this throw, with an UNIMPLEMENTED
     * status.
     */
    public cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleResponse removeRouteRule(cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getRemoveRouteRuleMethod(), getCallOptions(), request);
    }

    /**
     * The call waits without limit unless a deadline is set on this stub's options.
     */
    public cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleResponse clearRouteRule(cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getClearRouteRuleMethod(), getCallOptions(), request);
    }

    /**
     * Like the other blocking calls, failures surface as exceptions, not as a null result.
     */
    public cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceResponse changeDefaultService(cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getChangeDefaultServiceMethod(), getCallOptions(), request);
    }

    /**
     * This returns the parsed RegisterNewService response once the call completes.
     */
    public cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceResponse registerNewService(cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getRegisterNewServiceMethod(), getCallOptions(), request);
    }
  }

  /**
   * This stub returns Guava ListenableFutures, so callers can attach callbacks or wait on the
   * result.
   */
  public static final class IGSRouterServiceFutureStub extends AbstractFutureStub<IGSRouterServiceFutureStub> {
    private IGSRouterServiceFutureStub(
        Channel channel, CallOptions callOptions) {
      // The channel and options stored here are used for every future call this stub makes.
      super(channel, callOptions);
    }

    /**
     * build lets the with... option methods return new future stubs.
     */
    @java.lang.Override
    protected IGSRouterServiceFutureStub build(
        Channel channel, CallOptions callOptions) {
      return new IGSRouterServiceFutureStub(channel, callOptions);
    }

    /**
     * The future completes with the response or fails with the call's status, and cancelling it
     * cancels the underlying call.
     */
    public ListenableFuture<cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressResponse> getControllerAddress(
        cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetControllerAddressMethod(), getCallOptions()), request);
    }

    /**
     * The result is available through the returned future instead of a callback.
     */
    public ListenableFuture<cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleResponse> updateRouteRule(
        cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getUpdateRouteRuleMethod(), getCallOptions()), request);
    }

    /**
     * Failures, including UNIMPLEMENTED, complete the future exceptionally rather than throwing
     * here.
     */
    public ListenableFuture<cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleResponse> removeRouteRule(
        cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getRemoveRouteRuleMethod(), getCallOptions()), request);
    }

    /**
     * Each call creates its own ClientCall from the current channel and options.
     */
    public ListenableFuture<cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleResponse> clearRouteRule(
        cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getClearRouteRuleMethod(), getCallOptions()), request);
    }

    /**
     * The returned future can be chained or awaited like any ListenableFuture.
     */
    public ListenableFuture<cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceResponse> changeDefaultService(
        cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getChangeDefaultServiceMethod(), getCallOptions()), request);
    }

    /**
     * This completes with the RegisterNewService response once the server replies.
     */
    public ListenableFuture<cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceResponse> registerNewService(
        cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getRegisterNewServiceMethod(), getCallOptions()), request);
    }
  }

  /**
   * These ids drive the switch in MethodHandlers.invoke. Each id must be unique and tied to the
   * descriptor it is paired with in bindService. Adding a call needs a new id, a switch case, an
   * addMethod in bindService and another in getServiceDescriptor.
   */
  private static final int METHODID_GET_CONTROLLER_ADDRESS = 0;
  private static final int METHODID_UPDATE_ROUTE_RULE = 1;
  private static final int METHODID_REMOVE_ROUTE_RULE = 2;
  private static final int METHODID_CLEAR_ROUTE_RULE = 3;
  private static final int METHODID_CHANGE_DEFAULT_SERVICE = 4;
  private static final int METHODID_REGISTER_NEW_SERVICE = 5;

  /**
   * One class implements all four handler interfaces so that a single type can back any call kind;
   * bindService uses it only as a UnaryMethod.
   */
  private static final class MethodHandlers<Req, Resp> implements
      ServerCalls.UnaryMethod<Req, Resp>,
      ServerCalls.ServerStreamingMethod<Req, Resp>,
      ServerCalls.ClientStreamingMethod<Req, Resp>,
      ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * This is the server object whose overridden method handles the request. bindService passes
     * its own instance in, so every route leads back to the same object.
     */
    private final IGSRouterServiceImplBase serviceImpl;
    /**
     * This is one of the METHODID constants and fixes which handler this instance calls.
     */
    private final int methodId;

    MethodHandlers(IGSRouterServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * ServerCalls.asyncUnaryCall calls this once for each incoming request, after the request
     * marshaller has parsed the message.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, StreamObserver<Resp> responseObserver) {
      // The casts are unchecked and hold only because bindService pairs each id with the matching
      // descriptor. For example, id 1 is bound only to the UpdateRouteRule route, so request is
      // always an UpdateRouteRuleRequest there.
      switch (methodId) {
        case METHODID_GET_CONTROLLER_ADDRESS:
          serviceImpl.getControllerAddress((cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressRequest) request,
              (StreamObserver<cz.calvadex.ingestion.v2.IngestionV2.GetControllerAddressResponse>) responseObserver);
          break;
        case METHODID_UPDATE_ROUTE_RULE:
          serviceImpl.updateRouteRule((cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleRequest) request,
              (StreamObserver<cz.calvadex.ingestion.v2.IngestionV2.UpdateRouteRuleResponse>) responseObserver);
          break;
        case METHODID_REMOVE_ROUTE_RULE:
          serviceImpl.removeRouteRule((cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleRequest) request,
              (StreamObserver<cz.calvadex.ingestion.v2.IngestionV2.RemoveRouteRuleResponse>) responseObserver);
          break;
        case METHODID_CLEAR_ROUTE_RULE:
          serviceImpl.clearRouteRule((cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleRequest) request,
              (StreamObserver<cz.calvadex.ingestion.v2.IngestionV2.ClearRouteRuleResponse>) responseObserver);
          break;
        case METHODID_CHANGE_DEFAULT_SERVICE:
          serviceImpl.changeDefaultService((cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceRequest) request,
              (StreamObserver<cz.calvadex.ingestion.v2.IngestionV2.ChangeDefaultServiceResponse>) responseObserver);
          break;
        case METHODID_REGISTER_NEW_SERVICE:
          serviceImpl.registerNewService((cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceRequest) request,
              (StreamObserver<cz.calvadex.ingestion.v2.IngestionV2.RegisterNewServiceResponse>) responseObserver);
          break;
        // bindService passes only ids 0 through 5, so this default is reached only if an id is
        // added without a case.
        default:
          throw new AssertionError();
      }
    }

    /**
     * This is the entry point for client-streaming and bidirectional calls. No case exists because
     * every method here is unary, so any id throws AssertionError.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public StreamObserver<Req> invoke(
        StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * This supplier exposes the protobuf file and service descriptors, which gRPC tools read through
   * the schema descriptor.
   */
  private static abstract class IGSRouterServiceBaseDescriptorSupplier
      implements ProtoFileDescriptorSupplier, ProtoServiceDescriptorSupplier {
    IGSRouterServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public Descriptors.FileDescriptor getFileDescriptor() {
      // IngestionV2.getDescriptor returns the protobuf file descriptor that declares this service
      // and its messages.
      return cz.calvadex.ingestion.v2.IngestionV2.getDescriptor();
    }

    @java.lang.Override
    public Descriptors.ServiceDescriptor getServiceDescriptor() {
      // This looks up the short service name within the file, not SERVICE_NAME. Protobuf returns
      // null if the file has no service by that name.
      return getFileDescriptor().findServiceByName("IGSRouterService");
    }
  }

  /**
   * This adds nothing to its base class. It is the schema attached to the whole service, while the
   * method supplier below is attached to each method.
   */
  private static final class IGSRouterServiceFileDescriptorSupplier
      extends IGSRouterServiceBaseDescriptorSupplier {
    IGSRouterServiceFileDescriptorSupplier() {}
  }

  private static final class IGSRouterServiceMethodDescriptorSupplier
      extends IGSRouterServiceBaseDescriptorSupplier
      implements ProtoMethodDescriptorSupplier {
    /**
     * This is the short method name, such as "ClearRouteRule", and it matches the second argument
     * of generateFullMethodName in the getter that creates this supplier.
     */
    private final String methodName;

    IGSRouterServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public Descriptors.MethodDescriptor getMethodDescriptor() {
      // The descriptor is resolved on every call, not cached. findMethodByName returns null for
      // any name the service does not define.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * This holds the combined service descriptor, published with the same double-checked locking as
   * the method descriptors.
   */
  private static volatile ServiceDescriptor serviceDescriptor;

  /**
   * bindService calls this and it is available to any caller. The first call also forces all six
   * method descriptors to be built.
   */
  public static ServiceDescriptor getServiceDescriptor() {
    // A single volatile read serves the common path once the descriptor exists.
    ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      // This takes the same class lock as the method getters, and the calls inside reenter it
      // without blocking.
      synchronized (IGSRouterServiceGrpc.class) {
        result = serviceDescriptor;
        // Only the first thread to get here builds the descriptor; any thread waiting on the lock
        // then finds it already set.
        if (result == null) {
          // The descriptor lists the same instances the six getters return, so the descriptors
          // bindService registers compare equal to the ones listed here.
          serviceDescriptor = result = ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new IGSRouterServiceFileDescriptorSupplier())
              .addMethod(getGetControllerAddressMethod())
              .addMethod(getUpdateRouteRuleMethod())
              .addMethod(getRemoveRouteRuleMethod())
              .addMethod(getClearRouteRuleMethod())
              .addMethod(getChangeDefaultServiceMethod())
              .addMethod(getRegisterNewServiceMethod())
              .build();
        }
      }
    }
    // The returned instance is shared by every caller and every server bound from this class.
    return result;
  }
}
