/*
 * Defines how a flush buffer counts its lines and estimated bytes, and chooses the implementation
 * for a buffer. Callers add operations as rows arrive, read the counts to decide when to flush,
 * and reset between batches. Builder picks the implementation from the buffer type, the kind of
 * the first operation and strict mode.
 */
package com.elveria.platform.flusher.buffer.sizemanager;

import com.elveria.platform.client.api.KuduRow;
import com.elveria.platform.client.api.multi.TableIdentifier;
import com.elveria.platform.flusher.buffer.Buffer;
import com.elveria.platform.operator.WriteOperation;

public interface SizeManager {

  void addOperation(WriteOperation operation);

  /**
   * only support table level add for multi buffer
   */
  void addOperation(TableIdentifier identifier, WriteOperation operation);

  int getCurrentLines();

  int getCurrentBytes();

  void reset();

  class Builder{

    /**
     * Choice table: DEFAULT with a KuduRow gives KuduSizeManager; DEFAULT otherwise gives the
     * Arrow manager, strict or not; MULTI gives the multi-table manager, strict or not.
     */
    public static SizeManager build(
        WriteOperation operation ,
        Buffer.Type type,
        boolean strictMode
    ) {
      switch (type) {
        case DEFAULT :
          // Kudu rows ignore strictMode.
          if (operation instanceof KuduRow) {
            return new KuduSizeManager();
          } else {
            if (strictMode) {
              return new ArrowStrictSizeManager();
            } else {
              return new ArrowSizeManager();
            }
          }
        // For MULTI the operation is not inspected.
        case MULTI:
          if (strictMode) {
            return new MultiStrictSizeManager();
          } else {
            return new MultiSizeManager();
          }
        default:
          // Any other buffer type is rejected.
          throw new UnsupportedOperationException(
              String.format("not support buffer type %s", type)
          );
      }
    }
  }
}
