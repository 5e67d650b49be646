/*
 * Round-trips the generated BucketIds and BucketInfo protobuf messages through bytes. It checks
 * that BucketIds' oneof keeps whichever of range or list was set last, and that a BucketInfo with
 * repeated block ids parses back equal.
 */
package cz.calvadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.calvadex.BucketInfoOuterClass.BucketIds;
import cz.calvadex.BucketInfoOuterClass.BucketInfo;
import java.util.Arrays;
import org.junit.Test;

public class BucketInfoTest {

  @Test
  public void bucketIdsKeepTheirOneofThroughBytes() throws Exception {
    BucketIds range = BucketIds.newBuilder()
        .setRange(BucketIds.Range.newBuilder().setStart(3).setEnd(9))
        .build();
    BucketIds parsed = BucketIds.parseFrom(range.toByteArray());
    assertEquals(BucketIds.BucketIdsCase.RANGE, parsed.getBucketIdsCase());
    assertEquals(9, parsed.getRange().getEnd());
    assertFalse(parsed.hasList());

    // The builder copies the range message; setting list replaces range, since both belong to one
    // oneof, so hasRange is false after the round trip.
    BucketIds list = parsed.toBuilder()
        .setList(BucketIds.List.newBuilder().addAllValues(Arrays.asList(1, 4, 6)))
        .build();
    BucketIds parsedList = BucketIds.parseFrom(list.toByteString());
    assertEquals(BucketIds.BucketIdsCase.LIST, parsedList.getBucketIdsCase());
    assertFalse(parsedList.hasRange());
    assertEquals(Arrays.asList(1, 4, 6), parsedList.getList().getValuesList());

    BucketInfo info = BucketInfo.newBuilder().setBucketId(5).addBlockIds(11).addBlockIds(12).build();
    BucketInfo parsedInfo = BucketInfo.parseFrom(info.toByteArray());
    assertEquals(info, parsedInfo);
    assertTrue(parsedInfo.getBlockIdsList().contains(12));
  }
}
