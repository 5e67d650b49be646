/*
 * Checks generated protobuf and gRPC classes. A JobProgress with a map entry and a nested
 * ContinuousProgress must survive both a binary and a proto3 JSON round trip, and an absent
 * optional field must stay absent. The IGSRouterService gRPC descriptor must expose its methods
 * and resolve to the protobuf service it was generated from.
 */
package cz.calvadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.calvadex.ingestion.v2.IGSRouterServiceGrpc;
import cz.shade.com.google.protobuf.Descriptors;
import cz.shade.com.google.protobuf.util.JsonFormat;
import cz.shade.io.grpc.ServiceDescriptor;
import org.junit.Test;

public class JobProgressTest {

  @Test
  public void progressRoundTripsThroughBytesAndJson() throws Exception {
    // The sub-messages are default instances with no fields of their own; the round trip must
    // still keep latest_commit_batch present and both batch_stats entries.
    ContinuousProgress continuous = ContinuousProgress.newBuilder()
        .setTotalCount(7).setSucceededCount(5).setTotalWallNanos(123456789L)
        .setLatestCommitBatch(ContinuousBatchInfo.getDefaultInstance())
        .addBatchStats(ContinuousBatchStat.getDefaultInstance())
        .addBatchStats(ContinuousBatchStat.getDefaultInstance())
        .build();
    JobProgress progress = JobProgress.newBuilder()
        .putStageProgress("stage-1", StageProgress.getDefaultInstance())
        .setContinuousProgress(continuous)
        .build();

    JobProgress fromBytes = JobProgress.parseFrom(progress.toByteArray());
    assertEquals(progress, fromBytes);
    assertTrue(fromBytes.hasContinuousProgress());
    assertEquals(2, fromBytes.getContinuousProgress().getBatchStatsCount());
    assertTrue(fromBytes.containsStageProgress("stage-1"));

    JobProgress.Builder fromJson = JobProgress.newBuilder();
    // JsonFormat prints proto3 JSON and merges it into a new builder; equality then also covers
    // the map key and the 64-bit wall nanos, which proto3 JSON writes as a string.
    JsonFormat.parser().merge(JsonFormat.printer().print(progress), fromJson);
    assertEquals(progress, fromJson.build());

    // continuous_progress is optional: absent stays absent
    JobProgress empty = JobProgress.parseFrom(JobProgress.newBuilder().putStageProgress("s", StageProgress.getDefaultInstance()).build().toByteArray());
    assertFalse(empty.hasContinuousProgress());
  }

  @Test
  public void routerServiceResolvesItsSchema() {
    ServiceDescriptor service = IGSRouterServiceGrpc.getServiceDescriptor();
    // The gRPC descriptor and the protobuf descriptor below must agree on the same count of six
    // methods.
    assertEquals(6, service.getMethods().size());
    // getSchemaDescriptor is typed Object; for a protobuf-generated service it implements
    // ProtoServiceDescriptorSupplier, which hands back the protobuf ServiceDescriptor.
    Descriptors.ServiceDescriptor proto = ((cz.shade.io.grpc.protobuf.ProtoServiceDescriptorSupplier) service.getSchemaDescriptor())
        .getServiceDescriptor();
    assertEquals("cz.calvadex.ingestion.v2.IGSRouterService", proto.getFullName());
    assertEquals(6, proto.getMethods().size());
  }
}
