/*
 * Buffers rows into Arrow column vectors and serializes them as one Arrow IPC stream batch.
 * Alongside the batch it keeps, for each row, the bit set of columns that were set, and it keeps
 * the rows' operation types. Construction builds a VectorSchemaRoot from the table's schema and
 * one field writer per column, recursing into list, map and struct children. Each write checks the
 * key columns and then feeds every column's writer. The expected order is write for each row, then
 * finish to fix the row count, then encodeArrowRow and encodeIsSetBitMaps; reset empties the batch
 * for reuse.
 */
package com.elveria.platform.arrow;

import com.elveria.platform.arrow.writer.ArrayWriter;
import com.elveria.platform.arrow.writer.ArrowFieldWriter;
import com.elveria.platform.arrow.writer.BinaryWriter;
import com.elveria.platform.arrow.writer.BooleanWriter;
import com.elveria.platform.arrow.writer.ByteWriter;
import com.elveria.platform.arrow.writer.DateWriter;
import com.elveria.platform.arrow.writer.DecimalWriter;
import com.elveria.platform.arrow.writer.DoubleWriter;
import com.elveria.platform.arrow.writer.FloatWriter;
import com.elveria.platform.arrow.writer.IntegerWriter;
import com.elveria.platform.arrow.writer.IntervalDayWriter;
import com.elveria.platform.arrow.writer.IntervalYearWriter;
import com.elveria.platform.arrow.writer.LongWriter;
import com.elveria.platform.arrow.writer.MapWriter;
import com.elveria.platform.arrow.writer.ShortWriter;
import com.elveria.platform.arrow.writer.StringWriter;
import com.elveria.platform.arrow.writer.StructWriter;
import com.elveria.platform.arrow.writer.TimestampWriter;
import com.elveria.platform.client.api.ArrowRow;
import com.elveria.platform.operator.Bytes;

import cz.calvadex.DataTypeCategory;
import cz.calvadex.ingestion.Ingestion;
import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.org.apache.arrow.memory.BufferAllocator;
import cz.shade.org.apache.arrow.memory.RootAllocator;
import cz.shade.org.apache.arrow.memory.UnpooledRootAllocator;
import cz.shade.org.apache.arrow.vector.BigIntVector;
import cz.shade.org.apache.arrow.vector.BitVector;
import cz.shade.org.apache.arrow.vector.DateDayVector;
import cz.shade.org.apache.arrow.vector.DecimalVector;
import cz.shade.org.apache.arrow.vector.DurationVector;
import cz.shade.org.apache.arrow.vector.Float4Vector;
import cz.shade.org.apache.arrow.vector.Float8Vector;
import cz.shade.org.apache.arrow.vector.IntVector;
import cz.shade.org.apache.arrow.vector.IntervalYearVector;
import cz.shade.org.apache.arrow.vector.SmallIntVector;
import cz.shade.org.apache.arrow.vector.TimeStampVector;
import cz.shade.org.apache.arrow.vector.TinyIntVector;
import cz.shade.org.apache.arrow.vector.ValueVector;
import cz.shade.org.apache.arrow.vector.VarBinaryVector;
import cz.shade.org.apache.arrow.vector.VarCharVector;
import cz.shade.org.apache.arrow.vector.VectorSchemaRoot;
import cz.shade.org.apache.arrow.vector.complex.ListVector;
import cz.shade.org.apache.arrow.vector.complex.MapVector;
import cz.shade.org.apache.arrow.vector.complex.StructVector;
import cz.shade.org.apache.arrow.vector.ipc.ArrowStreamWriter;
import cz.shade.org.apache.arrow.vector.types.pojo.ArrowType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * One instance holds one batch: the vectors in root, the accepted-row count, and a bit set list
 * that gains exactly one entry per accepted row, so its size matches count.
 */
public class ArrowRecordBatchWriter {

    private ArrowTable arrowTable;

    /**
     * Taken from the table at construction; it supplies the column count and the key-column
     * indexes used by write.
     */
    private ArrowSchema arrowSchema;

    //a list of bitSet, bitSet represents column indexes that have been set in every row
    private List<BitSet> isSetBitMaps;

    //Operation types of the written rows, kept distinct unless the table is ACID
    private List<IngestionV2.OperationType> operationTypes;

    /**
     * Owns every buffer of root; close releases it only after root has been closed.
     */
    private BufferAllocator allocator;

    /**
     * Holds one vector per schema column, in schema order, so column i in write is
     * root.getVector(i) and fieldWriters.get(i).
     */
    private VectorSchemaRoot root;

    private List<ArrowFieldWriter> fieldWriters;

    /**
     * Rows accepted since construction or the last reset; finish copies it into root as the row
     * count.
     */
    private int count = 0;

    public ArrowRecordBatchWriter(ArrowTable arrowTable) {
        // Uses a pooled allocator and -1, which means no capacity hint.
        this(arrowTable, true, -1);
    }

    /**
     * A targetRowSize other than -1 presizes the per-row lists and each top-level vector; with -1
     * the default capacities are kept.
     */
    public ArrowRecordBatchWriter(ArrowTable arrowTable, boolean usePooledAllocator, int targetRowSize) {
        this.arrowTable = arrowTable;
        this.arrowSchema = arrowTable.getArrowSchema();
        this.isSetBitMaps = targetRowSize != -1 ? new ArrayList<>(targetRowSize) : new ArrayList<>();
        this.operationTypes = targetRowSize != -1 ? new ArrayList<>(targetRowSize) : new ArrayList<>();
        this.allocator = usePooledAllocator ? new RootAllocator() : new UnpooledRootAllocator();

        this.root = VectorSchemaRoot.create(arrowSchema.getSchema(), allocator);
        initFieldVectorAllocate(targetRowSize);
    }

    /**
     * Allocates each top-level vector and creates its writer in column order, which keeps writer
     * index and vector index equal.
     */
    private void initFieldVectorAllocate(int targetRowSize) {
        fieldWriters = new ArrayList<>(arrowSchema.getColumnCount());
        int index = 0;
        try {
            for (; index < this.arrowSchema.getColumnCount(); index++) {
                ValueVector vector = root.getVector(index);
                if (targetRowSize != -1) {
                    // Must come before allocateNew, which sizes the buffers from the initial
                    // capacity.
                    vector.setInitialCapacity(targetRowSize);
                }
                vector.allocateNew();
                fieldWriters.add(createFieldWriter(vector));
            }
        } catch (RuntimeException e) {
            // Out of memory, or a column with no writer: the vectors allocated so far are released.
            this.close();
            throw e;
        }
    }

    /**
     * The writer is chosen from the vector's Arrow type, mapped back to a category by
     * ArrowSchemaConvert.fromArrowType; nested types recurse into their child vectors and wrap the
     * child writers.
     */
    private ArrowFieldWriter createFieldWriter(ValueVector vector) {
        ArrowType arrowType = vector.getField().getType();
        DataTypeCategory dataTypeCategory = ArrowSchemaConvert.fromArrowType(arrowType);

        switch (dataTypeCategory) {
            case BOOLEAN:
                return new BooleanWriter((BitVector) vector);
            case INT8:
                return new ByteWriter((TinyIntVector) vector);
            case INT16:
                return new ShortWriter((SmallIntVector) vector);
            case INT32:
                return new IntegerWriter((IntVector) vector);
            case INT64:
                return new LongWriter((BigIntVector) vector);
            case FLOAT32:
                return new FloatWriter((Float4Vector) vector);
            case FLOAT64:
                return new DoubleWriter((Float8Vector) vector);
            case DECIMAL:
                return new DecimalWriter((DecimalVector) vector);
            case VARCHAR:
            case CHAR:
            case JSON:
            case STRING:
                return new StringWriter((VarCharVector) vector);
            case BINARY:
                return new BinaryWriter((VarBinaryVector) vector);
            case DATE:
                return new DateWriter((DateDayVector) vector);
            case TIMESTAMP_LTZ:
                // Zone-aware timestamps are written with the fixed "UTC" zone; the zone-free kind
                // gets null.
                return new TimestampWriter((TimeStampVector) vector, "UTC");
            case TIMESTAMP_NTZ:
                return new TimestampWriter((TimeStampVector) vector, null);
            case INTERVAL_DAY_TIME:
                return new IntervalDayWriter((DurationVector) vector);
            case INTERVAL_YEAR_MONTH:
                return new IntervalYearWriter((IntervalYearVector) vector);
            case ARRAY:
                ListVector listVector = (ListVector) vector;
                // A list has a single data vector that holds the elements of every row, so one
                // element writer serves it.
                ArrowFieldWriter elementWriter = createFieldWriter(listVector.getDataVector());
                return new ArrayWriter(listVector, elementWriter);
            case MAP:
                MapVector mapVector = (MapVector) vector;
                StructVector entries = (StructVector) mapVector.getDataVector();
                // The children are looked up by Arrow's map entry names, which match the "key" and
                // "value" names that ArrowSchemaConvert gives the entries struct.
                ArrowFieldWriter keyWriter = createFieldWriter(entries.getChild(MapVector.KEY_NAME));
                ArrowFieldWriter valueWriter = createFieldWriter(entries.getChild(MapVector.VALUE_NAME));
                return new MapWriter(mapVector, entries, keyWriter, valueWriter);
            case STRUCT:
                StructVector structVector = (StructVector) vector;
                List<ArrowFieldWriter> childFieldWriters = new ArrayList<>();
                for (int i = 0; i < structVector.size(); i++) {
                    // One child writer per struct child, in ordinal order.
                    childFieldWriters.add(createFieldWriter(structVector.getChildByOrdinal(i)));
                }
                return new StructWriter(structVector, childFieldWriters);
            default:
                // Thrown for any category without a writer; during construction this triggers the
                // release in initFieldVectorAllocate.
                throw new UnsupportedOperationException(String.format("not support valueVector with dataTypeCategory: %s", dataTypeCategory));
        }
    }

    public void write(ArrowRow row) throws IOException {
        // Key columns, whether primary, distribution or partition, may not be null. Any other
        // column may be. They are checked before anything of the row is kept, so a refused row
        // leaves the batch as it was.
        for (int index : this.arrowSchema.getKeyColumnsIndex()) {
            if (row.isNullAt(index)) {
                throw new IOException(String.format(
                        "primary|sort|cluster|partition key [%s] must set value in row.",
                        this.arrowSchema.getColumnByIndex(index).getName()));
            }
        }
        // For non-ACID tables the list holds distinct types in first-seen order, e.g. rows INSERT,
        // INSERT, DELETE give [INSERT, DELETE]; for ACID tables it holds one entry per row, in row
        // order.
        if (arrowTable.getIgsTableType() != Ingestion.IGSTableType.ACID) {
            if (!operationTypes.contains(row.getOperationType())) {
                operationTypes.add(row.getOperationType());
            }
        } else {
            operationTypes.add(row.getOperationType());
        }

        // The row's bit set is stored as it is, one entry per row, and is encoded later by
        // encodeIsSetBitMaps.
        isSetBitMaps.add(row.getColumnsBitSet());
        for (int index = 0; index < fieldWriters.size(); index++) {
            // Each writer gets the whole row, its column index and the flag for that index from
            // the row's bit set.
            fieldWriters.get(index).write(row, index, row.getColumnsBitSet().get(index));
        }
        // Counted only after every writer has taken the row.
        count++;
    }

    /**
     * Must run before encodeArrowRow, which writes root with the row count set here.
     */
    public void finish() {
        root.setRowCount(count);
        fieldWriters.forEach(ArrowFieldWriter::finish);
    }

    /**
     * Empties the batch for reuse: the row count, both per-row lists and each writer's state are
     * cleared, while root and the allocator are kept.
     */
    public void reset() {
        root.setRowCount(0);
        count = 0;
        fieldWriters.forEach(ArrowFieldWriter::reset);
        isSetBitMaps.clear();
        operationTypes.clear();
    }

    /**
     * Concatenates one byte image per row bit set, each sized by Bytes.getBitSetSize for the
     * column count. Null or empty bit sets are skipped: with three rows where one set no column,
     * the result holds two images, and its length is the sum actually written, not the buffer's
     * capacity.
     */
    public byte[] encodeIsSetBitMaps() throws IOException {
        int totalByteSize = 0;
        ByteBuffer byteBuffer = ByteBuffer.allocate(isSetBitMaps.size() * Bytes.getBitSetSize(arrowSchema.getColumnCount()));
        for (int i = 0; i < isSetBitMaps.size(); i++) {
            BitSet bitSet = isSetBitMaps.get(i);
            if (bitSet != null && !bitSet.isEmpty()) {
                byte[] bitMapBytes = Bytes.fromBitSet(bitSet, arrowSchema.getColumnCount());
                byteBuffer.put(bitMapBytes);
                totalByteSize += bitMapBytes.length;
            }
        }

        // Flip switches the buffer from writing to reading, so get copies from its start.
        byteBuffer.flip();
        byte[] bytes = new byte[totalByteSize];
        byteBuffer.get(bytes);
        return bytes;
    }

    /**
     * Writes the stream's schema message and then root's current contents as one record batch, and
     * any failure comes out as an IOException. The finally block closes this writer, so root is
     * gone afterwards and getRoot returns null, while the bit sets and operation types remain
     * readable.
     */
    public byte[] encodeArrowRow() throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             ArrowStreamWriter writer = new ArrowStreamWriter(root, null, Channels.newChannel(out))) {
            writer.start();
            writer.writeBatch();
            return out.toByteArray();
        } catch (Throwable t) {
            throw new IOException(t);
        } finally {
            close();
        }
    }

    /**
     * Returns the live list, not a copy; reset clears it.
     */
    public List<IngestionV2.OperationType> getOperationTypes() {
        return operationTypes;
    }

    public VectorSchemaRoot getRoot() {
        return root;
    }

    /**
     * Counts accepted rows, including those not yet passed to finish.
     */
    public int getRowCount() {
        return count;
    }

    /**
     * Clears root's buffers before closing it, then closes the allocator. Errors are swallowed and
     * both fields are nulled, so a second call finds nothing to do.
     */
    public void close() {
        try {
            if (root != null) {
                root.clear();
                root.close();
            }
            if (allocator != null) {
                allocator.close();
            }
        } catch (Throwable ignore) {
            //ignore
        } finally {
            root = null;
            allocator = null;
        }
    }

}
