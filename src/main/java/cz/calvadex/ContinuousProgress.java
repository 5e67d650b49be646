/*
 * Holds an immutable Protocol Buffers message made of nine int64 counters, two optional nested
 * ContinuousBatchInfo messages and a repeated list of ContinuousBatchStat, with a mutable Builder
 * for creating and editing it. Data comes in two ways. Builder setters and merges are copied into
 * a fresh instance by buildPartial. PARSER feeds the private stream constructor, which reads
 * tagged fields until the input ends. Output goes through writeTo and getSerializedSize, which
 * skip zero scalars and unset messages in the same way, so the computed size matches the written
 * bytes. JobProto supplies the descriptor and reflection table, and DEFAULT_INSTANCE stands in for
 * every unset nested field and seeds newBuilder.
 */
package cz.calvadex;

import cz.shade.com.google.protobuf.AbstractMessageLite;
import cz.shade.com.google.protobuf.AbstractParser;
import cz.shade.com.google.protobuf.ByteString;
import cz.shade.com.google.protobuf.CodedInputStream;
import cz.shade.com.google.protobuf.CodedOutputStream;
import cz.shade.com.google.protobuf.Descriptors;
import cz.shade.com.google.protobuf.ExtensionRegistryLite;
import cz.shade.com.google.protobuf.GeneratedMessageV3;
import cz.shade.com.google.protobuf.Internal;
import cz.shade.com.google.protobuf.InvalidProtocolBufferException;
import cz.shade.com.google.protobuf.Message;
import cz.shade.com.google.protobuf.Parser;
import cz.shade.com.google.protobuf.RepeatedFieldBuilderV3;
import cz.shade.com.google.protobuf.SingleFieldBuilderV3;
import cz.shade.com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf type {@code cz.calvadex.ContinuousProgress}
 */
public final class ContinuousProgress extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:cz.calvadex.ContinuousProgress)
        ContinuousProgressOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use ContinuousProgress.newBuilder() to construct.
    private ContinuousProgress(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Builds the empty message: scalars stay 0, both nested messages stay null (unset), and
     * batchStats_ is the shared immutable empty list, so list getters never meet null.
     * DEFAULT_INSTANCE, newInstance and the stream constructor all start from here.
     */
    private ContinuousProgress() {
        batchStats_ = Collections.emptyList();
    }

    /**
     * Reflection hook the base class calls to get a fresh empty instance; the parameter type only
     * keeps the signature apart from other overloads.
     */
    @Override
    @SuppressWarnings({ "unused" })
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        return new ContinuousProgress();
    }

    /**
     * Holds fields whose numbers this message does not define; the stream constructor fills them,
     * and writeTo, getSerializedSize, equals and hashCode all include them, so they survive a
     * parse and reserialize round trip.
     */
    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Reads one message from the stream. For a number seen twice, scalars keep the last value, the
     * nested messages merge, and list elements append. The loop ends on tag 0 or when
     * parseUnknownField returns false.
     */
    private ContinuousProgress(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        // The registry is required even though this message declares no extensions; a null
        // registry fails at once instead of during a nested read.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Bit 0 records that this parse has replaced the shared empty batchStats_ with its own
        // ArrayList; without it the first add would hit the immutable empty list and throw.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 at end of input. Every other tag is (field number << 3) | wire
                // type. For example, 8 = (1<<3)|0 is total_count as a varint, 72 = (9<<3)|0 is
                // total_wall_nanos, 82 = (10<<3)|2 is latest_commit_batch as a length-prefixed
                // message, and 98 = (12<<3)|2 is one batch_stats element.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Each scalar case overwrites the field, so a repeated occurrence wins. If tag
                    // 8 arrives with 5 and then with 7, totalCount_ ends as 7.
                    case 8: {
                        totalCount_ = input.readInt64();

                        break;
                    }
                    case 16: {
                        succeededCount_ = input.readInt64();

                        break;
                    }
                    case 24: {
                        runningCount_ = input.readInt64();

                        break;
                    }
                    case 32: {
                        conflictCount_ = input.readInt64();

                        break;
                    }
                    case 40: {
                        ddlErrorCount_ = input.readInt64();

                        break;
                    }
                    case 48: {
                        retrySucceededCount_ = input.readInt64();

                        break;
                    }
                    case 56: {
                        batchRetriedCount_ = input.readInt64();

                        break;
                    }
                    case 64: {
                        dagRerunCount_ = input.readInt64();

                        break;
                    }
                    case 72: {
                        totalWallNanos_ = input.readInt64();

                        break;
                    }
                    case 82: {
                        // When latest_commit_batch has already appeared in this stream, the
                        // earlier value becomes a builder and the newly read message is merged
                        // into it, so two occurrences combine field by field rather than the
                        // second replacing the first.
                        ContinuousBatchInfo.Builder subBuilder = null;
                        if (latestCommitBatch_ != null) {
                            subBuilder = latestCommitBatch_.toBuilder();
                        }
                        latestCommitBatch_ = input.readMessage(ContinuousBatchInfo.parser(),
                                extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(latestCommitBatch_);
                            // buildPartial keeps the merged value without any initialization
                            // check, matching how the rest of this parse treats nested messages.
                            latestCommitBatch_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 90: {
                        // Same merge-on-repeat handling as case 82, applied to
                        // latest_running_batch (field 11).
                        ContinuousBatchInfo.Builder subBuilder = null;
                        if (latestRunningBatch_ != null) {
                            subBuilder = latestRunningBatch_.toBuilder();
                        }
                        latestRunningBatch_ = input.readMessage(ContinuousBatchInfo.parser(),
                                extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(latestRunningBatch_);
                            latestRunningBatch_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 98: {
                        // Only the first element allocates the private ArrayList and sets bit 0;
                        // later elements reuse it, so stream order is kept. Three occurrences of
                        // tag 98 give a three-element list in the order read.
                        if ((mutable_bitField0_ & 0x00000001) == 0) {
                            batchStats_ = new ArrayList<ContinuousBatchStat>();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        batchStats_.add(
                                input.readMessage(ContinuousBatchStat.parser(), extensionRegistry));
                        break;
                    }
                    default: {
                        // parseUnknownField stores any unrecognised field in unknownFields and
                        // returns true; false means the field ended the message (an end-group
                        // tag), which stops the loop just as tag 0 does.
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches this half-filled message to the exception, so
            // Builder.mergeFrom(CodedInputStream, ...) can still merge whatever was read before
            // the bad bytes.
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            // Plain I/O failures are wrapped into the protobuf exception type and carry the
            // partial message the same way.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure. The list is frozen only when this parse allocated
            // it, so a partial message attached to an exception is as unmodifiable as a complete
            // one.
            if (((mutable_bitField0_ & 0x00000001) != 0)) {
                batchStats_ = Collections.unmodifiableList(batchStats_);
            }
            // The unknown fields are built last, after the loop has collected everything it did
            // not recognise.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    /**
     * Static schema lookup shared by this class and Builder; hashCode also mixes it into every
     * hash.
     */
    public static final Descriptors.Descriptor getDescriptor() {
        return JobProto.internal_static_cz_calvadex_ContinuousProgress_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        // Binds the reflective field accessors to this class and its Builder on first use; later
        // calls reuse the same initialized table.
        return JobProto.internal_static_cz_calvadex_ContinuousProgress_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        ContinuousProgress.class, ContinuousProgress.Builder.class);
    }

    /**
     * These field-number constants equal the numbers encoded in the tags read by the stream
     * constructor and written by writeTo, and hashCode mixes them in.
     */
    public static final int TOTAL_COUNT_FIELD_NUMBER = 1;
    /**
     * The int64 fields have no separate presence flag. Zero is both the default and the value
     * written as nothing, so a sender cannot tell the receiver "explicitly zero" apart from "not
     * sent".
     */
    private long totalCount_;

    /**
     * <code>int64 total_count = 1;</code>
     * @return The totalCount.
     */
    @Override
    public long getTotalCount() {
        return totalCount_;
    }

    public static final int SUCCEEDED_COUNT_FIELD_NUMBER = 2;
    private long succeededCount_;

    /**
     * <code>int64 succeeded_count = 2;</code>
     * @return The succeededCount.
     */
    @Override
    public long getSucceededCount() {
        return succeededCount_;
    }

    public static final int RUNNING_COUNT_FIELD_NUMBER = 3;
    private long runningCount_;

    /**
     * <code>int64 running_count = 3;</code>
     * @return The runningCount.
     */
    @Override
    public long getRunningCount() {
        return runningCount_;
    }

    public static final int CONFLICT_COUNT_FIELD_NUMBER = 4;
    private long conflictCount_;

    /**
     * <code>int64 conflict_count = 4;</code>
     * @return The conflictCount.
     */
    @Override
    public long getConflictCount() {
        return conflictCount_;
    }

    public static final int DDL_ERROR_COUNT_FIELD_NUMBER = 5;
    private long ddlErrorCount_;

    /**
     * <code>int64 ddl_error_count = 5;</code>
     * @return The ddlErrorCount.
     */
    @Override
    public long getDdlErrorCount() {
        return ddlErrorCount_;
    }

    public static final int RETRY_SUCCEEDED_COUNT_FIELD_NUMBER = 6;
    private long retrySucceededCount_;

    /**
     * <code>int64 retry_succeeded_count = 6;</code>
     * @return The retrySucceededCount.
     */
    @Override
    public long getRetrySucceededCount() {
        return retrySucceededCount_;
    }

    public static final int BATCH_RETRIED_COUNT_FIELD_NUMBER = 7;
    private long batchRetriedCount_;

    /**
     * <code>int64 batch_retried_count = 7;</code>
     * @return The batchRetriedCount.
     */
    @Override
    public long getBatchRetriedCount() {
        return batchRetriedCount_;
    }

    public static final int DAG_RERUN_COUNT_FIELD_NUMBER = 8;
    private long dagRerunCount_;

    /**
     * <code>int64 dag_rerun_count = 8;</code>
     * @return The dagRerunCount.
     */
    @Override
    public long getDagRerunCount() {
        return dagRerunCount_;
    }

    public static final int TOTAL_WALL_NANOS_FIELD_NUMBER = 9;
    private long totalWallNanos_;

    /**
     * <code>int64 total_wall_nanos = 9;</code>
     * @return The totalWallNanos.
     */
    @Override
    public long getTotalWallNanos() {
        return totalWallNanos_;
    }

    public static final int LATEST_COMMIT_BATCH_FIELD_NUMBER = 10;
    /**
     * Null means the field is unset. A non-null value, even an empty ContinuousBatchInfo, counts
     * as set and is serialized as a zero-length nested message.
     */
    private ContinuousBatchInfo latestCommitBatch_;

    /**
     * <code>.cz.calvadex.ContinuousBatchInfo latest_commit_batch = 10;</code>
     * @return Whether the latestCommitBatch field is set.
     */
    @Override
    public boolean hasLatestCommitBatch() {
        return latestCommitBatch_ != null;
    }

    /**
     * <code>.cz.calvadex.ContinuousBatchInfo latest_commit_batch = 10;</code>
     * @return The latestCommitBatch.
     */
    @Override
    public ContinuousBatchInfo getLatestCommitBatch() {
        // Callers never receive null. When the field is unset this returns
        // ContinuousBatchInfo.getDefaultInstance(), so only hasLatestCommitBatch tells "unset"
        // apart from "set to an empty message".
        return latestCommitBatch_ == null ? ContinuousBatchInfo.getDefaultInstance() : latestCommitBatch_;
    }

    /**
     * <code>.cz.calvadex.ContinuousBatchInfo latest_commit_batch = 10;</code>
     */
    @Override
    public ContinuousBatchInfoOrBuilder getLatestCommitBatchOrBuilder() {
        // On an immutable message the OrBuilder view is simply the message, including the
        // default-instance substitution.
        return getLatestCommitBatch();
    }

    public static final int LATEST_RUNNING_BATCH_FIELD_NUMBER = 11;
    private ContinuousBatchInfo latestRunningBatch_;

    /**
     * <code>.cz.calvadex.ContinuousBatchInfo latest_running_batch = 11;</code>
     * @return Whether the latestRunningBatch field is set.
     */
    @Override
    public boolean hasLatestRunningBatch() {
        return latestRunningBatch_ != null;
    }

    /**
     * <code>.cz.calvadex.ContinuousBatchInfo latest_running_batch = 11;</code>
     * @return The latestRunningBatch.
     */
    @Override
    public ContinuousBatchInfo getLatestRunningBatch() {
        return latestRunningBatch_ == null ? ContinuousBatchInfo.getDefaultInstance() : latestRunningBatch_;
    }

    /**
     * <code>.cz.calvadex.ContinuousBatchInfo latest_running_batch = 11;</code>
     */
    @Override
    public ContinuousBatchInfoOrBuilder getLatestRunningBatchOrBuilder() {
        return getLatestRunningBatch();
    }

    public static final int BATCH_STATS_FIELD_NUMBER = 12;
    /**
     * On any constructed instance this is one of three things: the shared empty list, an
     * unmodifiable wrapper made by the stream constructor or buildPartial, or a list produced by
     * the Builder's repeated field builder. The getters below hand it out without copying.
     */
    private List<ContinuousBatchStat> batchStats_;

    /**
     * <code>repeated .cz.calvadex.ContinuousBatchStat batch_stats = 12;</code>
     */
    @Override
    public List<ContinuousBatchStat> getBatchStatsList() {
        return batchStats_;
    }

    /**
     * <code>repeated .cz.calvadex.ContinuousBatchStat batch_stats = 12;</code>
     */
    @Override
    public List<? extends ContinuousBatchStatOrBuilder> getBatchStatsOrBuilderList() {
        return batchStats_;
    }

    /**
     * <code>repeated .cz.calvadex.ContinuousBatchStat batch_stats = 12;</code>
     */
    @Override
    public int getBatchStatsCount() {
        return batchStats_.size();
    }

    /**
     * <code>repeated .cz.calvadex.ContinuousBatchStat batch_stats = 12;</code>
     */
    @Override
    public ContinuousBatchStat getBatchStats(int index) {
        // Indexes straight into the list, so an index outside 0..getBatchStatsCount()-1 throws
        // IndexOutOfBoundsException.
        return batchStats_.get(index);
    }

    /**
     * <code>repeated .cz.calvadex.ContinuousBatchStat batch_stats = 12;</code>
     */
    @Override
    public ContinuousBatchStatOrBuilder getBatchStatsOrBuilder(
            int index) {
        return batchStats_.get(index);
    }

    /**
     * Tri-state cache: -1 means not yet checked, 1 means initialized, and 0 means not initialized.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        // Nothing here has required fields to check, so the first call stores 1 and every call
        // returns true.
        memoizedIsInitialized = 1;
        return true;
    }

    /**
     * Writes fields in ascending number order, skips zero scalars and null nested messages, and
     * appends unknown fields last. The skips must match getSerializedSize, because an enclosing
     * message writes this message's length prefix from that size.
     */
    @Override
    public void writeTo(CodedOutputStream output)
            throws java.io.IOException {
        // For example, totalCount_ = 300 writes tag byte 0x08 followed by the varint bytes 0xAC
        // 0x02, three bytes in all. A value of 0 writes nothing, and a negative value takes the
        // full ten varint bytes.
        if (totalCount_ != 0L) {
            output.writeInt64(1, totalCount_);
        }
        if (succeededCount_ != 0L) {
            output.writeInt64(2, succeededCount_);
        }
        if (runningCount_ != 0L) {
            output.writeInt64(3, runningCount_);
        }
        if (conflictCount_ != 0L) {
            output.writeInt64(4, conflictCount_);
        }
        if (ddlErrorCount_ != 0L) {
            output.writeInt64(5, ddlErrorCount_);
        }
        if (retrySucceededCount_ != 0L) {
            output.writeInt64(6, retrySucceededCount_);
        }
        if (batchRetriedCount_ != 0L) {
            output.writeInt64(7, batchRetriedCount_);
        }
        if (dagRerunCount_ != 0L) {
            output.writeInt64(8, dagRerunCount_);
        }
        if (totalWallNanos_ != 0L) {
            output.writeInt64(9, totalWallNanos_);
        }
        if (latestCommitBatch_ != null) {
            // The null check decides presence. The getter then supplies the value, which is
            // written as tag 82, a length varint and the nested bytes.
            output.writeMessage(10, getLatestCommitBatch());
        }
        if (latestRunningBatch_ != null) {
            output.writeMessage(11, getLatestRunningBatch());
        }
        // Each element becomes its own field-12 record with its own tag and length prefix, so an
        // empty list writes nothing, and parsing reads the records back in this order.
        for (int i = 0; i < batchStats_.size(); i++) {
            output.writeMessage(12, batchStats_.get(i));
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until first computed. Caching is possible because the message cannot
        // change after construction.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        if (totalCount_ != 0L) {
            // computeInt64Size counts the tag plus the varint. For 300 that is 1 + 2 = 3 bytes;
            // for -1 it is 1 + 10 = 11 bytes, because negative int64 values are sign-extended to
            // 64 bits.
            size += CodedOutputStream
                    .computeInt64Size(1, totalCount_);
        }
        if (succeededCount_ != 0L) {
            size += CodedOutputStream
                    .computeInt64Size(2, succeededCount_);
        }
        if (runningCount_ != 0L) {
            size += CodedOutputStream
                    .computeInt64Size(3, runningCount_);
        }
        if (conflictCount_ != 0L) {
            size += CodedOutputStream
                    .computeInt64Size(4, conflictCount_);
        }
        if (ddlErrorCount_ != 0L) {
            size += CodedOutputStream
                    .computeInt64Size(5, ddlErrorCount_);
        }
        if (retrySucceededCount_ != 0L) {
            size += CodedOutputStream
                    .computeInt64Size(6, retrySucceededCount_);
        }
        if (batchRetriedCount_ != 0L) {
            size += CodedOutputStream
                    .computeInt64Size(7, batchRetriedCount_);
        }
        if (dagRerunCount_ != 0L) {
            size += CodedOutputStream
                    .computeInt64Size(8, dagRerunCount_);
        }
        if (totalWallNanos_ != 0L) {
            size += CodedOutputStream
                    .computeInt64Size(9, totalWallNanos_);
        }
        if (latestCommitBatch_ != null) {
            // Nested size is tag plus length varint plus the nested message's own serialized size,
            // so a present but empty ContinuousBatchInfo still costs 2 bytes.
            size += CodedOutputStream
                    .computeMessageSize(10, getLatestCommitBatch());
        }
        if (latestRunningBatch_ != null) {
            size += CodedOutputStream
                    .computeMessageSize(11, getLatestRunningBatch());
        }
        // Each element adds its tag, its length varint and its body. Two elements of 5 bytes each
        // add 2 × (1 + 1 + 5) = 14 bytes.
        for (int i = 0; i < batchStats_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(12, batchStats_.get(i));
        }
        // Unknown fields are added so this total equals the byte count writeTo actually produces.
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ContinuousProgress)) {
            // An object of another type goes to the base class comparison instead of being
            // rejected outright here.
            return super.equals(obj);
        }
        ContinuousProgress other = (ContinuousProgress) obj;

        if (getTotalCount() != other.getTotalCount()) {
            return false;
        }
        if (getSucceededCount() != other.getSucceededCount()) {
            return false;
        }
        if (getRunningCount() != other.getRunningCount()) {
            return false;
        }
        if (getConflictCount() != other.getConflictCount()) {
            return false;
        }
        if (getDdlErrorCount() != other.getDdlErrorCount()) {
            return false;
        }
        if (getRetrySucceededCount() != other.getRetrySucceededCount()) {
            return false;
        }
        if (getBatchRetriedCount() != other.getBatchRetriedCount()) {
            return false;
        }
        if (getDagRerunCount() != other.getDagRerunCount()) {
            return false;
        }
        if (getTotalWallNanos() != other.getTotalWallNanos()) {
            return false;
        }
        // Presence is compared before content. Because the getters return the default instance for
        // unset fields, skipping this check would make "unset" equal "set to empty".
        if (hasLatestCommitBatch() != other.hasLatestCommitBatch()) {
            return false;
        }
        if (hasLatestCommitBatch()) {
            if (!getLatestCommitBatch()
                    .equals(other.getLatestCommitBatch())) {
                return false;
            }
        }
        if (hasLatestRunningBatch() != other.hasLatestRunningBatch()) {
            return false;
        }
        if (hasLatestRunningBatch()) {
            if (!getLatestRunningBatch()
                    .equals(other.getLatestRunningBatch())) {
                return false;
            }
        }
        // List equality is order-sensitive and element-wise, so the same stats in a different
        // order make the messages unequal.
        if (!getBatchStatsList()
                .equals(other.getBatchStatsList())) {
            return false;
        }
        if (!unknownFields.equals(other.unknownFields)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // memoizedHashCode is 0 until first computed. After that the cached value is returned,
        // which relies on the message never changing.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Starts from 41 and mixes in the descriptor hash (19 × 41 = 779 plus that hash). Each
        // field then adds its number times 37 and its value's hash times 53, and unknown fields
        // finish with a factor of 29.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + TOTAL_COUNT_FIELD_NUMBER;
        // Scalars are mixed in even when zero, which still agrees with equals, since equal
        // messages hold equal scalars.
        hash = (53 * hash) + Internal.hashLong(
                getTotalCount());
        hash = (37 * hash) + SUCCEEDED_COUNT_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                getSucceededCount());
        hash = (37 * hash) + RUNNING_COUNT_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                getRunningCount());
        hash = (37 * hash) + CONFLICT_COUNT_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                getConflictCount());
        hash = (37 * hash) + DDL_ERROR_COUNT_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                getDdlErrorCount());
        hash = (37 * hash) + RETRY_SUCCEEDED_COUNT_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                getRetrySucceededCount());
        hash = (37 * hash) + BATCH_RETRIED_COUNT_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                getBatchRetriedCount());
        hash = (37 * hash) + DAG_RERUN_COUNT_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                getDagRerunCount());
        hash = (37 * hash) + TOTAL_WALL_NANOS_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                getTotalWallNanos());
        // The nested messages and the list join the hash only when present or non-empty, mirroring
        // the presence checks in equals so equal messages hash alike.
        if (hasLatestCommitBatch()) {
            hash = (37 * hash) + LATEST_COMMIT_BATCH_FIELD_NUMBER;
            hash = (53 * hash) + getLatestCommitBatch().hashCode();
        }
        if (hasLatestRunningBatch()) {
            hash = (37 * hash) + LATEST_RUNNING_BATCH_FIELD_NUMBER;
            hash = (53 * hash) + getLatestRunningBatch().hashCode();
        }
        if (getBatchStatsCount() > 0) {
            hash = (37 * hash) + BATCH_STATS_FIELD_NUMBER;
            hash = (53 * hash) + getBatchStatsList().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Every parseFrom overload hands its input to PARSER, which builds the message through the
     * stream constructor. Malformed bytes raise InvalidProtocolBufferException instead of
     * returning a partial result.
     */
    public static ContinuousProgress parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ContinuousProgress parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ContinuousProgress parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ContinuousProgress parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ContinuousProgress parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ContinuousProgress parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * The stream forms go through parseWithIOException, so a read failure on the InputStream
     * surfaces as a plain IOException rather than the protobuf exception type.
     */
    public static ContinuousProgress parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static ContinuousProgress parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix and then exactly that many bytes, which lets several messages
     * share one stream. At end of stream before any prefix byte it returns null instead of
     * throwing.
     */
    public static ContinuousProgress parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static ContinuousProgress parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * The CodedInputStream forms read from the caller's current position; the caller keeps
     * ownership of the stream and its limits.
     */
    public static ContinuousProgress parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static ContinuousProgress parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    /**
     * Starts from DEFAULT_INSTANCE, which toBuilder maps straight to an empty Builder without any
     * merge.
     */
    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(ContinuousProgress prototype) {
        // Copies the prototype through mergeFrom onto an empty builder. Zero scalars in the
        // prototype are skipped, which changes nothing because the builder already holds zeros.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // The identity check avoids a pointless merge for the default instance. Otherwise the
        // nested messages and the batch stats list are taken over by reference, and the builder
        // copies the list before its first edit.
        return this == DEFAULT_INSTANCE
                ? new Builder()
                : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            GeneratedMessageV3.BuilderParent parent) {
        // A builder created with a parent reports its edits back through onChanged, so the
        // enclosing builder knows it must rebuild.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code cz.calvadex.ContinuousProgress}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:cz.calvadex.ContinuousProgress)
            ContinuousProgressOrBuilder {
        /**
         * Builder stores each nested field either as a plain message or inside a
         * SingleFieldBuilderV3, never both at once; creating the field builder nulls the plain
         * field. The list works the same way, held either in batchStats_ or in a
         * RepeatedFieldBuilderV3. Bit 0 of bitField0_ marks when batchStats_ is a private
         * ArrayList this builder may mutate.
         */
        public static final Descriptors.Descriptor getDescriptor() {
            return JobProto.internal_static_cz_calvadex_ContinuousProgress_descriptor;
        }

        @Override
        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return JobProto.internal_static_cz_calvadex_ContinuousProgress_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            ContinuousProgress.class, Builder.class);
        }

        // Construct using cz.calvadex.ContinuousProgress.newBuilder()
        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(
                GeneratedMessageV3.BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            // When the base class flag alwaysUseFieldBuilders is set, the list switches to its
            // RepeatedFieldBuilderV3 at construction instead of on first builder access.
            if (ContinuousProgress.alwaysUseFieldBuilders) {
                getBatchStatsFieldBuilder();
            }
        }

        @Override
        public Builder clear() {
            // Resets every field to the default-instance state. Nested field builders are
            // discarded rather than cleared, so child builders handed out earlier stop affecting
            // this builder; the list builder, if any, is cleared in place.
            super.clear();
            totalCount_ = 0L;

            succeededCount_ = 0L;

            runningCount_ = 0L;

            conflictCount_ = 0L;

            ddlErrorCount_ = 0L;

            retrySucceededCount_ = 0L;

            batchRetriedCount_ = 0L;

            dagRerunCount_ = 0L;

            totalWallNanos_ = 0L;

            if (latestCommitBatchBuilder_ == null) {
                latestCommitBatch_ = null;
            } else {
                latestCommitBatch_ = null;
                latestCommitBatchBuilder_ = null;
            }
            if (latestRunningBatchBuilder_ == null) {
                latestRunningBatch_ = null;
            } else {
                latestRunningBatch_ = null;
                latestRunningBatchBuilder_ = null;
            }
            if (batchStatsBuilder_ == null) {
                batchStats_ = Collections.emptyList();
                // Clearing bit 0 marks the shared empty list as not owned, so the next add copies
                // it into a new ArrayList rather than trying to mutate the immutable one.
                bitField0_ = (bitField0_ & ~0x00000001);
            } else {
                batchStatsBuilder_.clear();
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor getDescriptorForType() {
            return JobProto.internal_static_cz_calvadex_ContinuousProgress_descriptor;
        }

        @Override
        public ContinuousProgress getDefaultInstanceForType() {
            return ContinuousProgress.getDefaultInstance();
        }

        @Override
        public ContinuousProgress build() {
            // Because isInitialized is always true for this type, build never throws here and
            // gives the same result as buildPartial.
            ContinuousProgress result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public ContinuousProgress buildPartial() {
            // buildPartial copies each scalar and takes a snapshot of each nested field from its
            // field builder when one exists. The builder stays usable afterwards.
            ContinuousProgress result = new ContinuousProgress(this);
            int from_bitField0_ = bitField0_;
            result.totalCount_ = totalCount_;
            result.succeededCount_ = succeededCount_;
            result.runningCount_ = runningCount_;
            result.conflictCount_ = conflictCount_;
            result.ddlErrorCount_ = ddlErrorCount_;
            result.retrySucceededCount_ = retrySucceededCount_;
            result.batchRetriedCount_ = batchRetriedCount_;
            result.dagRerunCount_ = dagRerunCount_;
            result.totalWallNanos_ = totalWallNanos_;
            if (latestCommitBatchBuilder_ == null) {
                result.latestCommitBatch_ = latestCommitBatch_;
            } else {
                result.latestCommitBatch_ = latestCommitBatchBuilder_.build();
            }
            if (latestRunningBatchBuilder_ == null) {
                result.latestRunningBatch_ = latestRunningBatch_;
            } else {
                result.latestRunningBatch_ = latestRunningBatchBuilder_.build();
            }
            if (batchStatsBuilder_ == null) {
                // The owned list is frozen and handed to the result, and bit 0 is cleared, so the
                // next edit on this builder copies the list instead of changing the message just
                // built.
                if (((bitField0_ & 0x00000001) != 0)) {
                    batchStats_ = Collections.unmodifiableList(batchStats_);
                    bitField0_ = (bitField0_ & ~0x00000001);
                }
                result.batchStats_ = batchStats_;
            } else {
                result.batchStats_ = batchStatsBuilder_.build();
            }
            // onBuilt resets the builder's clean state, so later edits notify the parent again.
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            return super.clone();
        }

        /**
         * These reflective overrides only delegate to the base class, which routes through the
         * field accessor table and ends up in the typed setters and list methods.
         */
        @Override
        public Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return super.setField(field, value);
        }

        @Override
        public Builder clearField(
                Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }

        @Override
        public Builder clearOneof(
                Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }

        @Override
        public Builder setRepeatedField(
                Descriptors.FieldDescriptor field,
                int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }

        @Override
        public Builder addRepeatedField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return super.addRepeatedField(field, value);
        }

        @Override
        public Builder mergeFrom(Message other) {
            // A ContinuousProgress takes the typed fast path; any other Message goes to the base
            // class, which merges reflectively by descriptor.
            if (other instanceof ContinuousProgress) {
                return mergeFrom((ContinuousProgress) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(ContinuousProgress other) {
            // Merging the default instance cannot change anything, so the identity check returns
            // at once.
            if (other == ContinuousProgress.getDefaultInstance()) {
                return this;
            }
            // Non-zero scalars from other overwrite this builder's values, and zeros are ignored,
            // so a merge can never reset a field to 0. With totalCount 5 here, merging 0 leaves 5
            // and merging 7 gives 7.
            if (other.getTotalCount() != 0L) {
                setTotalCount(other.getTotalCount());
            }
            if (other.getSucceededCount() != 0L) {
                setSucceededCount(other.getSucceededCount());
            }
            if (other.getRunningCount() != 0L) {
                setRunningCount(other.getRunningCount());
            }
            if (other.getConflictCount() != 0L) {
                setConflictCount(other.getConflictCount());
            }
            if (other.getDdlErrorCount() != 0L) {
                setDdlErrorCount(other.getDdlErrorCount());
            }
            if (other.getRetrySucceededCount() != 0L) {
                setRetrySucceededCount(other.getRetrySucceededCount());
            }
            if (other.getBatchRetriedCount() != 0L) {
                setBatchRetriedCount(other.getBatchRetriedCount());
            }
            if (other.getDagRerunCount() != 0L) {
                setDagRerunCount(other.getDagRerunCount());
            }
            if (other.getTotalWallNanos() != 0L) {
                setTotalWallNanos(other.getTotalWallNanos());
            }
            // Present nested messages are merged field by field rather than replaced, and an
            // absent one leaves this builder's value untouched.
            if (other.hasLatestCommitBatch()) {
                mergeLatestCommitBatch(other.getLatestCommitBatch());
            }
            if (other.hasLatestRunningBatch()) {
                mergeLatestRunningBatch(other.getLatestRunningBatch());
            }
            if (batchStatsBuilder_ == null) {
                if (!other.batchStats_.isEmpty()) {
                    // When this builder's list is empty it adopts the other message's immutable
                    // list by reference and clears bit 0. The first later edit then copies the
                    // list rather than mutating a list the other message still holds.
                    if (batchStats_.isEmpty()) {
                        batchStats_ = other.batchStats_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                    } else {
                        // When both lists have elements, the other's elements go after the
                        // existing ones. Three existing plus two merged gives five, in that order.
                        ensureBatchStatsIsMutable();
                        batchStats_.addAll(other.batchStats_);
                    }
                    onChanged();
                }
            } else {
                if (!other.batchStats_.isEmpty()) {
                    // An empty repeated field builder is thrown away so the other list can be
                    // adopted without copying; it is recreated straight away only when
                    // alwaysUseFieldBuilders is set.
                    if (batchStatsBuilder_.isEmpty()) {
                        batchStatsBuilder_.dispose();
                        batchStatsBuilder_ = null;
                        batchStats_ = other.batchStats_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                        batchStatsBuilder_ = ContinuousProgress.alwaysUseFieldBuilders ? getBatchStatsFieldBuilder()
                                : null;
                    } else {
                        batchStatsBuilder_.addAllMessages(other.batchStats_);
                    }
                }
            }
            // Unknown fields are merged as well, and onChanged notifies any parent builder even
            // when only unknown fields changed.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // There are no required fields anywhere in this type, so the builder is always ready
            // to build.
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            ContinuousProgress parsedMessage = null;
            try {
                // Parses into a separate message first and merges it afterwards, so fields already
                // in this builder follow the normal merge rules, not the stream constructor's.
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On a parse error, the partial message carried by the exception is still merged
                // in the finally block before the underlying IOException is rethrown. With a valid
                // field 1 followed by a truncated field 10, totalCount is kept and the call still
                // throws.
                parsedMessage = (ContinuousProgress) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Only bit 0 (0x00000001) is used: it means batchStats_ is a private ArrayList owned by
         * this builder. Clearing it before sharing a list is what makes copy-on-write work.
         */
        private int bitField0_;

        /**
         * The builder keeps the int64 counters in its own fields; buildPartial copies them into
         * the message.
         */
        private long totalCount_;

        /**
         * <code>int64 total_count = 1;</code>
         * @return The totalCount.
         */
        @Override
        public long getTotalCount() {
            return totalCount_;
        }

        /**
         * <code>int64 total_count = 1;</code>
         * @param value The totalCount to set.
         * @return This builder for chaining.
         */
        public Builder setTotalCount(long value) {

            // Any long is accepted, negative values included. The onChanged call that follows
            // marks any parent builder as needing a rebuild.
            totalCount_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>int64 total_count = 1;</code>
         * @return This builder for chaining.
         */
        public Builder clearTotalCount() {

            // Setting 0 is equivalent to never having set the field, because zero scalars are not
            // serialized and merges ignore them.
            totalCount_ = 0L;
            onChanged();
            return this;
        }

        private long succeededCount_;

        /**
         * <code>int64 succeeded_count = 2;</code>
         * @return The succeededCount.
         */
        @Override
        public long getSucceededCount() {
            return succeededCount_;
        }

        /**
         * <code>int64 succeeded_count = 2;</code>
         * @param value The succeededCount to set.
         * @return This builder for chaining.
         */
        public Builder setSucceededCount(long value) {

            succeededCount_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>int64 succeeded_count = 2;</code>
         * @return This builder for chaining.
         */
        public Builder clearSucceededCount() {

            succeededCount_ = 0L;
            onChanged();
            return this;
        }

        private long runningCount_;

        /**
         * <code>int64 running_count = 3;</code>
         * @return The runningCount.
         */
        @Override
        public long getRunningCount() {
            return runningCount_;
        }

        /**
         * <code>int64 running_count = 3;</code>
         * @param value The runningCount to set.
         * @return This builder for chaining.
         */
        public Builder setRunningCount(long value) {

            runningCount_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>int64 running_count = 3;</code>
         * @return This builder for chaining.
         */
        public Builder clearRunningCount() {

            runningCount_ = 0L;
            onChanged();
            return this;
        }

        private long conflictCount_;

        /**
         * <code>int64 conflict_count = 4;</code>
         * @return The conflictCount.
         */
        @Override
        public long getConflictCount() {
            return conflictCount_;
        }

        /**
         * <code>int64 conflict_count = 4;</code>
         * @param value The conflictCount to set.
         * @return This builder for chaining.
         */
        public Builder setConflictCount(long value) {

            // Same setter pattern as the other counters: store the value, then notify the parent
            // through onChanged.
            conflictCount_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>int64 conflict_count = 4;</code>
         * @return This builder for chaining.
         */
        public Builder clearConflictCount() {

            conflictCount_ = 0L;
            onChanged();
            return this;
        }

        private long ddlErrorCount_;

        /**
         * <code>int64 ddl_error_count = 5;</code>
         * @return The ddlErrorCount.
         */
        @Override
        public long getDdlErrorCount() {
            return ddlErrorCount_;
        }

        /**
         * <code>int64 ddl_error_count = 5;</code>
         * @param value The ddlErrorCount to set.
         * @return This builder for chaining.
         */
        public Builder setDdlErrorCount(long value) {

            ddlErrorCount_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>int64 ddl_error_count = 5;</code>
         * @return This builder for chaining.
         */
        public Builder clearDdlErrorCount() {

            ddlErrorCount_ = 0L;
            onChanged();
            return this;
        }

        private long retrySucceededCount_;

        /**
         * <code>int64 retry_succeeded_count = 6;</code>
         * @return The retrySucceededCount.
         */
        @Override
        public long getRetrySucceededCount() {
            return retrySucceededCount_;
        }

        /**
         * <code>int64 retry_succeeded_count = 6;</code>
         * @param value The retrySucceededCount to set.
         * @return This builder for chaining.
         */
        public Builder setRetrySucceededCount(long value) {

            retrySucceededCount_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>int64 retry_succeeded_count = 6;</code>
         * @return This builder for chaining.
         */
        public Builder clearRetrySucceededCount() {

            retrySucceededCount_ = 0L;
            onChanged();
            return this;
        }

        private long batchRetriedCount_;

        /**
         * <code>int64 batch_retried_count = 7;</code>
         * @return The batchRetriedCount.
         */
        @Override
        public long getBatchRetriedCount() {
            return batchRetriedCount_;
        }

        /**
         * <code>int64 batch_retried_count = 7;</code>
         * @param value The batchRetriedCount to set.
         * @return This builder for chaining.
         */
        public Builder setBatchRetriedCount(long value) {

            batchRetriedCount_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>int64 batch_retried_count = 7;</code>
         * @return This builder for chaining.
         */
        public Builder clearBatchRetriedCount() {

            batchRetriedCount_ = 0L;
            onChanged();
            return this;
        }

        private long dagRerunCount_;

        /**
         * <code>int64 dag_rerun_count = 8;</code>
         * @return The dagRerunCount.
         */
        @Override
        public long getDagRerunCount() {
            return dagRerunCount_;
        }

        /**
         * <code>int64 dag_rerun_count = 8;</code>
         * @param value The dagRerunCount to set.
         * @return This builder for chaining.
         */
        public Builder setDagRerunCount(long value) {

            dagRerunCount_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>int64 dag_rerun_count = 8;</code>
         * @return This builder for chaining.
         */
        public Builder clearDagRerunCount() {

            dagRerunCount_ = 0L;
            onChanged();
            return this;
        }

        private long totalWallNanos_;

        /**
         * <code>int64 total_wall_nanos = 9;</code>
         * @return The totalWallNanos.
         */
        @Override
        public long getTotalWallNanos() {
            return totalWallNanos_;
        }

        /**
         * <code>int64 total_wall_nanos = 9;</code>
         * @param value The totalWallNanos to set.
         * @return This builder for chaining.
         */
        public Builder setTotalWallNanos(long value) {

            // Values are stored as given with no range check, so a negative value is kept and
            // serialized in ten varint bytes.
            totalWallNanos_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>int64 total_wall_nanos = 9;</code>
         * @return This builder for chaining.
         */
        public Builder clearTotalWallNanos() {

            // Clearing the last counter follows the same rule: zero is the unset state.
            totalWallNanos_ = 0L;
            onChanged();
            return this;
        }

        private ContinuousBatchInfo latestCommitBatch_;
        /**
         * Once this field builder exists it is the only source of truth for field 10, and
         * latestCommitBatch_ stays null until clear discards the builder.
         */
        private SingleFieldBuilderV3<ContinuousBatchInfo, ContinuousBatchInfo.Builder, ContinuousBatchInfoOrBuilder> latestCommitBatchBuilder_;

        /**
         * <code>.cz.calvadex.ContinuousBatchInfo latest_commit_batch = 10;</code>
         * @return Whether the latestCommitBatch field is set.
         */
        @Override
        public boolean hasLatestCommitBatch() {
            // Reports set as soon as a field builder exists, so calling
            // getLatestCommitBatchBuilder alone makes the field present and it will be serialized,
            // even as an empty message.
            return latestCommitBatchBuilder_ != null || latestCommitBatch_ != null;
        }

        /**
         * <code>.cz.calvadex.ContinuousBatchInfo latest_commit_batch = 10;</code>
         * @return The latestCommitBatch.
         */
        @Override
        public ContinuousBatchInfo getLatestCommitBatch() {
            if (latestCommitBatchBuilder_ == null) {
                return latestCommitBatch_ == null ? ContinuousBatchInfo.getDefaultInstance() : latestCommitBatch_;
            } else {
                // In builder mode, getMessage builds the current state of the child builder, so
                // reads reflect edits made through the returned child builder.
                return latestCommitBatchBuilder_.getMessage();
            }
        }

        /**
         * <code>.cz.calvadex.ContinuousBatchInfo latest_commit_batch = 10;</code>
         */
        public Builder setLatestCommitBatch(ContinuousBatchInfo value) {
            if (latestCommitBatchBuilder_ == null) {
                // A null value is rejected before any state changes, so a failed call leaves the
                // field as it was.
                if (value == null) {
                    throw new NullPointerException();
                }
                latestCommitBatch_ = value;
                onChanged();
            } else {
                latestCommitBatchBuilder_.setMessage(value);
            }

            return this;
        }

        /**
         * <code>.cz.calvadex.ContinuousBatchInfo latest_commit_batch = 10;</code>
         */
        public Builder setLatestCommitBatch(
                ContinuousBatchInfo.Builder builderForValue) {
            if (latestCommitBatchBuilder_ == null) {
                // build() takes a snapshot; later changes to builderForValue are not seen by this
                // builder.
                latestCommitBatch_ = builderForValue.build();
                onChanged();
            } else {
                latestCommitBatchBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * <code>.cz.calvadex.ContinuousBatchInfo latest_commit_batch = 10;</code>
         */
        public Builder mergeLatestCommitBatch(ContinuousBatchInfo value) {
            if (latestCommitBatchBuilder_ == null) {
                if (latestCommitBatch_ != null) {
                    // With an existing value, the fields of value are merged into it through a
                    // temporary ContinuousBatchInfo builder. With no value, value is adopted as
                    // is, so merging into an unset field behaves like set.
                    latestCommitBatch_ =
                            ContinuousBatchInfo.newBuilder(latestCommitBatch_).mergeFrom(value).buildPartial();
                } else {
                    latestCommitBatch_ = value;
                }
                onChanged();
            } else {
                latestCommitBatchBuilder_.mergeFrom(value);
            }

            return this;
        }

        /**
         * <code>.cz.calvadex.ContinuousBatchInfo latest_commit_batch = 10;</code>
         */
        public Builder clearLatestCommitBatch() {
            // In builder mode the field builder is dropped rather than cleared, so child builders
            // obtained earlier become detached from this builder.
            if (latestCommitBatchBuilder_ == null) {
                latestCommitBatch_ = null;
                onChanged();
            } else {
                latestCommitBatch_ = null;
                latestCommitBatchBuilder_ = null;
            }

            return this;
        }

        /**
         * <code>.cz.calvadex.ContinuousBatchInfo latest_commit_batch = 10;</code>
         */
        public ContinuousBatchInfo.Builder getLatestCommitBatchBuilder() {

            // onChanged runs first, because the caller may edit the returned child builder
            // directly; creating it also switches field 10 into builder mode for good, until it is
            // cleared.
            onChanged();
            return getLatestCommitBatchFieldBuilder().getBuilder();
        }

        /**
         * <code>.cz.calvadex.ContinuousBatchInfo latest_commit_batch = 10;</code>
         */
        @Override
        public ContinuousBatchInfoOrBuilder getLatestCommitBatchOrBuilder() {
            if (latestCommitBatchBuilder_ != null) {
                return latestCommitBatchBuilder_.getMessageOrBuilder();
            } else {
                return latestCommitBatch_ == null ?
                        ContinuousBatchInfo.getDefaultInstance() : latestCommitBatch_;
            }
        }

        /**
         * <code>.cz.calvadex.ContinuousBatchInfo latest_commit_batch = 10;</code>
         */
        private SingleFieldBuilderV3<
                ContinuousBatchInfo, ContinuousBatchInfo.Builder, ContinuousBatchInfoOrBuilder>
        getLatestCommitBatchFieldBuilder() {
            if (latestCommitBatchBuilder_ == null) {
                // The field builder is seeded with the current value or the default instance, and
                // parented so child edits reach this builder. isClean tells it whether this
                // builder has unsent changes.
                latestCommitBatchBuilder_ = new SingleFieldBuilderV3<>(
                        getLatestCommitBatch(),
                        getParentForChildren(),
                        isClean());
                // Nulling the plain field keeps exactly one representation of field 10 live.
                latestCommitBatch_ = null;
            }
            return latestCommitBatchBuilder_;
        }

        private ContinuousBatchInfo latestRunningBatch_;
        /**
         * latest_running_batch (field 11) uses the same plain-or-field-builder scheme as
         * latest_commit_batch, with the same rules for presence, merging and clearing.
         */
        private SingleFieldBuilderV3<ContinuousBatchInfo, ContinuousBatchInfo.Builder, ContinuousBatchInfoOrBuilder> latestRunningBatchBuilder_;

        /**
         * <code>.cz.calvadex.ContinuousBatchInfo latest_running_batch = 11;</code>
         * @return Whether the latestRunningBatch field is set.
         */
        @Override
        public boolean hasLatestRunningBatch() {
            // Present if either representation exists, so obtaining the child builder alone marks
            // field 11 as set.
            return latestRunningBatchBuilder_ != null || latestRunningBatch_ != null;
        }

        /**
         * <code>.cz.calvadex.ContinuousBatchInfo latest_running_batch = 11;</code>
         * @return The latestRunningBatch.
         */
        @Override
        public ContinuousBatchInfo getLatestRunningBatch() {
            if (latestRunningBatchBuilder_ == null) {
                return latestRunningBatch_ == null ? ContinuousBatchInfo.getDefaultInstance() : latestRunningBatch_;
            } else {
                return latestRunningBatchBuilder_.getMessage();
            }
        }

        /**
         * <code>.cz.calvadex.ContinuousBatchInfo latest_running_batch = 11;</code>
         */
        public Builder setLatestRunningBatch(ContinuousBatchInfo value) {
            if (latestRunningBatchBuilder_ == null) {
                // Null is rejected in plain mode before any change, matching the field-10 setter.
                if (value == null) {
                    throw new NullPointerException();
                }
                latestRunningBatch_ = value;
                onChanged();
            } else {
                latestRunningBatchBuilder_.setMessage(value);
            }

            return this;
        }

        /**
         * <code>.cz.calvadex.ContinuousBatchInfo latest_running_batch = 11;</code>
         */
        public Builder setLatestRunningBatch(
                ContinuousBatchInfo.Builder builderForValue) {
            if (latestRunningBatchBuilder_ == null) {
                latestRunningBatch_ = builderForValue.build();
                onChanged();
            } else {
                latestRunningBatchBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * <code>.cz.calvadex.ContinuousBatchInfo latest_running_batch = 11;</code>
         */
        public Builder mergeLatestRunningBatch(ContinuousBatchInfo value) {
            if (latestRunningBatchBuilder_ == null) {
                if (latestRunningBatch_ != null) {
                    // Merges into an existing value field by field and adopts value directly when
                    // the field was unset.
                    latestRunningBatch_ =
                            ContinuousBatchInfo.newBuilder(latestRunningBatch_).mergeFrom(value).buildPartial();
                } else {
                    latestRunningBatch_ = value;
                }
                onChanged();
            } else {
                latestRunningBatchBuilder_.mergeFrom(value);
            }

            return this;
        }

        /**
         * <code>.cz.calvadex.ContinuousBatchInfo latest_running_batch = 11;</code>
         */
        public Builder clearLatestRunningBatch() {
            if (latestRunningBatchBuilder_ == null) {
                latestRunningBatch_ = null;
                onChanged();
            } else {
                // Dropping the field builder detaches any child builder handed out earlier.
                latestRunningBatch_ = null;
                latestRunningBatchBuilder_ = null;
            }

            return this;
        }

        /**
         * <code>.cz.calvadex.ContinuousBatchInfo latest_running_batch = 11;</code>
         */
        public ContinuousBatchInfo.Builder getLatestRunningBatchBuilder() {

            onChanged();
            return getLatestRunningBatchFieldBuilder().getBuilder();
        }

        /**
         * <code>.cz.calvadex.ContinuousBatchInfo latest_running_batch = 11;</code>
         */
        @Override
        public ContinuousBatchInfoOrBuilder getLatestRunningBatchOrBuilder() {
            if (latestRunningBatchBuilder_ != null) {
                return latestRunningBatchBuilder_.getMessageOrBuilder();
            } else {
                return latestRunningBatch_ == null ?
                        ContinuousBatchInfo.getDefaultInstance() : latestRunningBatch_;
            }
        }

        /**
         * <code>.cz.calvadex.ContinuousBatchInfo latest_running_batch = 11;</code>
         */
        private SingleFieldBuilderV3<
                ContinuousBatchInfo, ContinuousBatchInfo.Builder, ContinuousBatchInfoOrBuilder>
        getLatestRunningBatchFieldBuilder() {
            if (latestRunningBatchBuilder_ == null) {
                // Seeds the field builder with the current or default value, then nulls the plain
                // field so only one representation stays live.
                latestRunningBatchBuilder_ = new SingleFieldBuilderV3<>(
                        getLatestRunningBatch(),
                        getParentForChildren(),
                        isClean());
                latestRunningBatch_ = null;
            }
            return latestRunningBatchBuilder_;
        }

        /**
         * Starts as the shared immutable empty list with bit 0 clear, so nothing is allocated
         * until the first edit.
         */
        private List<ContinuousBatchStat> batchStats_ = Collections.emptyList();

        private void ensureBatchStatsIsMutable() {
            // Copy-on-write step. If mergeFrom adopted another message's three-element list, the
            // first addBatchStats copies those three into a new ArrayList and sets bit 0, then
            // appends a fourth, leaving the other message's list untouched.
            if (!((bitField0_ & 0x00000001) != 0)) {
                batchStats_ = new ArrayList<ContinuousBatchStat>(batchStats_);
                bitField0_ |= 0x00000001;
            }
        }

        /**
         * Once created, this becomes the only holder of the list and batchStats_ is null; every
         * list method checks it first.
         */
        private RepeatedFieldBuilderV3<
                ContinuousBatchStat, ContinuousBatchStat.Builder, ContinuousBatchStatOrBuilder> batchStatsBuilder_;

        /**
         * <code>repeated .cz.calvadex.ContinuousBatchStat batch_stats = 12;</code>
         */
        @Override
        public List<ContinuousBatchStat> getBatchStatsList() {
            if (batchStatsBuilder_ == null) {
                // Returns a read-only view over the list currently held, so callers cannot bypass
                // the ownership bit by editing it.
                return Collections.unmodifiableList(batchStats_);
            } else {
                return batchStatsBuilder_.getMessageList();
            }
        }

        /**
         * <code>repeated .cz.calvadex.ContinuousBatchStat batch_stats = 12;</code>
         */
        @Override
        public int getBatchStatsCount() {
            if (batchStatsBuilder_ == null) {
                return batchStats_.size();
            } else {
                return batchStatsBuilder_.getCount();
            }
        }

        /**
         * <code>repeated .cz.calvadex.ContinuousBatchStat batch_stats = 12;</code>
         */
        @Override
        public ContinuousBatchStat getBatchStats(int index) {
            if (batchStatsBuilder_ == null) {
                return batchStats_.get(index);
            } else {
                return batchStatsBuilder_.getMessage(index);
            }
        }

        /**
         * <code>repeated .cz.calvadex.ContinuousBatchStat batch_stats = 12;</code>
         */
        public Builder setBatchStats(
                int index, ContinuousBatchStat value) {
            if (batchStatsBuilder_ == null) {
                // Replaces one element. The index must lie in 0..count-1, otherwise the list
                // throws IndexOutOfBoundsException, and null values are rejected before the list
                // is touched.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureBatchStatsIsMutable();
                batchStats_.set(index, value);
                onChanged();
            } else {
                batchStatsBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .cz.calvadex.ContinuousBatchStat batch_stats = 12;</code>
         */
        public Builder setBatchStats(
                int index, ContinuousBatchStat.Builder builderForValue) {
            if (batchStatsBuilder_ == null) {
                ensureBatchStatsIsMutable();
                // The element is a snapshot built from builderForValue; later edits to that
                // builder do not reach this list.
                batchStats_.set(index, builderForValue.build());
                onChanged();
            } else {
                batchStatsBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .cz.calvadex.ContinuousBatchStat batch_stats = 12;</code>
         */
        public Builder addBatchStats(ContinuousBatchStat value) {
            if (batchStatsBuilder_ == null) {
                // Appends at the end after a null check, copying a shared list into an owned
                // ArrayList first if needed.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureBatchStatsIsMutable();
                batchStats_.add(value);
                onChanged();
            } else {
                batchStatsBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * <code>repeated .cz.calvadex.ContinuousBatchStat batch_stats = 12;</code>
         */
        public Builder addBatchStats(
                int index, ContinuousBatchStat value) {
            if (batchStatsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureBatchStatsIsMutable();
                // Inserts at index and shifts later elements up by one. Valid indexes run from 0
                // to the current size, and inserting at size equals appending.
                batchStats_.add(index, value);
                onChanged();
            } else {
                batchStatsBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .cz.calvadex.ContinuousBatchStat batch_stats = 12;</code>
         */
        public Builder addBatchStats(
                ContinuousBatchStat.Builder builderForValue) {
            if (batchStatsBuilder_ == null) {
                ensureBatchStatsIsMutable();
                // Builds the element once and appends the snapshot, so the given builder can be
                // reused for the next element.
                batchStats_.add(builderForValue.build());
                onChanged();
            } else {
                batchStatsBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .cz.calvadex.ContinuousBatchStat batch_stats = 12;</code>
         */
        public Builder addBatchStats(
                int index, ContinuousBatchStat.Builder builderForValue) {
            if (batchStatsBuilder_ == null) {
                ensureBatchStatsIsMutable();
                batchStats_.add(index, builderForValue.build());
                onChanged();
            } else {
                batchStatsBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .cz.calvadex.ContinuousBatchStat batch_stats = 12;</code>
         */
        public Builder addAllBatchStats(
                Iterable<? extends ContinuousBatchStat> values) {
            if (batchStatsBuilder_ == null) {
                ensureBatchStatsIsMutable();
                // The library helper appends each value in iteration order to the now-owned
                // ArrayList.
                AbstractMessageLite.Builder.addAll(
                        values, batchStats_);
                onChanged();
            } else {
                batchStatsBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <code>repeated .cz.calvadex.ContinuousBatchStat batch_stats = 12;</code>
         */
        public Builder clearBatchStats() {
            if (batchStatsBuilder_ == null) {
                // Returns to the shared empty list and clears ownership, so a later add allocates
                // a fresh ArrayList rather than reusing the old one.
                batchStats_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
            } else {
                batchStatsBuilder_.clear();
            }
            return this;
        }

        /**
         * <code>repeated .cz.calvadex.ContinuousBatchStat batch_stats = 12;</code>
         */
        public Builder removeBatchStats(int index) {
            if (batchStatsBuilder_ == null) {
                ensureBatchStatsIsMutable();
                // Removes one element and shifts the following ones down by one; an index outside
                // 0..count-1 throws.
                batchStats_.remove(index);
                onChanged();
            } else {
                batchStatsBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <code>repeated .cz.calvadex.ContinuousBatchStat batch_stats = 12;</code>
         */
        public ContinuousBatchStat.Builder getBatchStatsBuilder(
                int index) {
            // Switches the list into builder mode for the rest of this builder's life. The
            // returned child builder edits that element in place.
            return getBatchStatsFieldBuilder().getBuilder(index);
        }

        /**
         * <code>repeated .cz.calvadex.ContinuousBatchStat batch_stats = 12;</code>
         */
        @Override
        public ContinuousBatchStatOrBuilder getBatchStatsOrBuilder(
                int index) {
            if (batchStatsBuilder_ == null) {
                return batchStats_.get(index);
            } else {
                return batchStatsBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <code>repeated .cz.calvadex.ContinuousBatchStat batch_stats = 12;</code>
         */
        @Override
        public List<? extends ContinuousBatchStatOrBuilder>
        getBatchStatsOrBuilderList() {
            if (batchStatsBuilder_ != null) {
                return batchStatsBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(batchStats_);
            }
        }

        /**
         * <code>repeated .cz.calvadex.ContinuousBatchStat batch_stats = 12;</code>
         */
        public ContinuousBatchStat.Builder addBatchStatsBuilder() {
            // Appends a default-valued element right away and returns its builder, so the element
            // is present and serialized even if the builder is never touched.
            return getBatchStatsFieldBuilder().addBuilder(
                    ContinuousBatchStat.getDefaultInstance());
        }

        /**
         * <code>repeated .cz.calvadex.ContinuousBatchStat batch_stats = 12;</code>
         */
        public ContinuousBatchStat.Builder addBatchStatsBuilder(
                int index) {
            // Inserts a default element at index, shifting later elements, and returns the builder
            // that edits it.
            return getBatchStatsFieldBuilder().addBuilder(
                    index, ContinuousBatchStat.getDefaultInstance());
        }

        /**
         * <code>repeated .cz.calvadex.ContinuousBatchStat batch_stats = 12;</code>
         */
        public List<ContinuousBatchStat.Builder>
        getBatchStatsBuilderList() {
            // Returns one child builder per element, in list order; obtaining it also forces
            // builder mode.
            return getBatchStatsFieldBuilder().getBuilderList();
        }

        private RepeatedFieldBuilderV3<
                ContinuousBatchStat, ContinuousBatchStat.Builder, ContinuousBatchStatOrBuilder>
        getBatchStatsFieldBuilder() {
            if (batchStatsBuilder_ == null) {
                // The ownership bit tells the repeated builder whether it may mutate batchStats_
                // in place or must copy it first. Nulling batchStats_ afterwards leaves the
                // repeated builder as the single owner.
                batchStatsBuilder_ = new RepeatedFieldBuilderV3<>(
                        batchStats_,
                        ((bitField0_ & 0x00000001) != 0),
                        getParentForChildren(),
                        isClean());
                batchStats_ = null;
            }
            return batchStatsBuilder_;
        }

        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Unknown fields are replaced wholesale here, and mergeUnknownFields below combines
            // them; both delegate to the base builder.
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }

        // @@protoc_insertion_point(builder_scope:cz.calvadex.ContinuousProgress)
    }

    // @@protoc_insertion_point(class_scope:cz.calvadex.ContinuousProgress)
    private static final ContinuousProgress DEFAULT_INSTANCE;

    static {
        // The default instance comes from the no-arg constructor, so every scalar is 0, both
        // nested fields are unset and the list is empty. newBuilder, toBuilder and the getters
        // compare against it or return it.
        DEFAULT_INSTANCE = new ContinuousProgress();
    }

    public static ContinuousProgress getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final Parser<ContinuousProgress>
            PARSER = new AbstractParser<ContinuousProgress>() {
        @Override
        public ContinuousProgress parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return new ContinuousProgress(input, extensionRegistry);
        }
    };

    public static Parser<ContinuousProgress> parser() {
        // Static access to the shared parser, as used when another message reads this one as a
        // nested field.
        return PARSER;
    }

    @Override
    public Parser<ContinuousProgress> getParserForType() {
        // Instance-level access to the same parser, for code that holds only a message instance.
        return PARSER;
    }

    @Override
    public ContinuousProgress getDefaultInstanceForType() {
        // Returns the shared default instance, the same object that getDefaultInstance returns.
        return DEFAULT_INSTANCE;
    }

}
