/*
 * Holds one job's progress as a protobuf message. It has a map from string keys to StageProgress
 * values (field 1), an optional ContinuousProgress message (field 2), and any unknown fields read
 * from the wire. Bytes come in through the static parseFrom overloads or PARSER, which run the
 * stream-reading constructor; the resulting message is not changed afterwards, and edits go
 * through Builder, whose buildPartial copies its state into a new instance. The message records
 * the presence of field 2 in bit 0x1 of bitField0_, while Builder uses bit 0x2 for the same field,
 * and buildPartial translates one into the other. Serialized size and hash code are cached on
 * first use, which works because a built message never changes.
 */
package cz.calvadex;

import cz.shade.com.google.protobuf.AbstractParser;
import cz.shade.com.google.protobuf.ByteString;
import cz.shade.com.google.protobuf.CodedInputStream;
import cz.shade.com.google.protobuf.CodedOutputStream;
import cz.shade.com.google.protobuf.Descriptors;
import cz.shade.com.google.protobuf.ExtensionRegistryLite;
import cz.shade.com.google.protobuf.GeneratedMessageV3;
import cz.shade.com.google.protobuf.InvalidProtocolBufferException;
import cz.shade.com.google.protobuf.MapEntry;
import cz.shade.com.google.protobuf.MapField;
import cz.shade.com.google.protobuf.Message;
import cz.shade.com.google.protobuf.Parser;
import cz.shade.com.google.protobuf.SingleFieldBuilderV3;
import cz.shade.com.google.protobuf.UnknownFieldSet;
import cz.shade.com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Protobuf type {@code cz.calvadex.JobProgress}
 */
public final class JobProgress extends
    GeneratedMessageV3 implements
    JobProgressOrBuilder {
private static final long serialVersionUID = 0L;
  /**
   * Presence bits for the built message: bit 0x1 is set when continuous_progress was read or built
   * in. The map field has no bit, because an empty map counts as absent.
   */
  private int bitField0_;
  // Use JobProgress.newBuilder() to construct.
  private JobProgress(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  private JobProgress() {
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new JobProgress();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads tags until tag 0 (end of input) or until parseUnknownField returns false, filling fields
   * as they arrive. Tag 10 is field 1 with wire type 2 (1 << 3 | 2), with one map entry per
   * occurrence; tag 18 is field 2 with wire type 2 (2 << 3 | 2).
   */
  private JobProgress(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry is rejected before any bytes are read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Local flag that creates the map field on the first entry and reuses it for later entries.
    // Bit 0x1 here refers only to the map, not to bitField0_.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          case 10: {
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              stageProgress_ = MapField.newMapField(
                  StageProgressDefaultEntryHolder.defaultEntry);
              mutable_bitField0_ |= 0x00000001;
            }
            // Each entry arrives as its own small message holding a key and a value. A repeated
            // key overwrites the earlier value, so the last one read wins.
            MapEntry<String, StageProgress>
            stageProgress__ = input.readMessage(
                StageProgressDefaultEntryHolder.defaultEntry.getParserForType(), extensionRegistry);
            stageProgress_.getMutableMap().put(
                stageProgress__.getKey(), stageProgress__.getValue());
            break;
          }
          case 18: {
            // If field 2 appears more than once, the later occurrence is merged into the earlier
            // one rather than replacing it; the subBuilder path does that merge.
            ContinuousProgress.Builder subBuilder = null;
            if (((bitField0_ & 0x00000001) != 0)) {
              subBuilder = continuousProgress_.toBuilder();
            }
            continuousProgress_ = input.readMessage(ContinuousProgress.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(continuousProgress_);
              continuousProgress_ = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000001;
            break;
          }
          // Unrecognized tags are kept in unknownFields so that writeTo emits them again. A false
          // return marks an end-group tag, which stops the loop.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly read message is attached to the exception, so callers such as Builder.mergeFrom
      // can still merge whatever was read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike, so even an unfinished message gets its unknown
      // fields set.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return JobProto.internal_static_cz_calvadex_JobProgress_descriptor;
  }

  /**
   * Reflection hook that maps a field number to its map storage. Only field 1 is a map, so any
   * other number throws.
   */
  @SuppressWarnings({"rawtypes"})
  @Override
  protected MapField internalGetMapField(
      int number) {
    switch (number) {
      case 1:
        return internalGetStageProgress();
      default:
        throw new RuntimeException(
            "Invalid map field number: " + number);
    }
  }
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return JobProto.internal_static_cz_calvadex_JobProgress_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            JobProgress.class, JobProgress.Builder.class);
  }

  public static final int STAGE_PROGRESS_FIELD_NUMBER = 1;
  /**
   * The holder class delays creating the default map entry until the map field is first touched.
   * The entry describes string keys and StageProgress values that default to
   * StageProgress.getDefaultInstance().
   */
  private static final class StageProgressDefaultEntryHolder {
    static final MapEntry<
        String, StageProgress> defaultEntry =
            MapEntry
            .<String, StageProgress>newDefaultInstance(
                JobProto.internal_static_cz_calvadex_JobProgress_StageProgressEntry_descriptor, 
                WireFormat.FieldType.STRING,
                "",
                WireFormat.FieldType.MESSAGE,
                StageProgress.getDefaultInstance());
  }
  /**
   * Null until a map entry is parsed or a builder hands its map over. Readers go through
   * internalGetStageProgress, which substitutes an empty map field.
   */
  private MapField<
      String, StageProgress> stageProgress_;
  private MapField<String, StageProgress>
  internalGetStageProgress() {
    if (stageProgress_ == null) {
      return MapField.emptyMapField(
          StageProgressDefaultEntryHolder.defaultEntry);
    }
    return stageProgress_;
  }

  public int getStageProgressCount() {
    return internalGetStageProgress().getMap().size();
  }
  /**
   * <code>map&lt;string, .cz.calvadex.StageProgress&gt; stage_progress = 1;</code>
   */

  public boolean containsStageProgress(
      String key) {
    // Null keys are rejected up front with a "map key" message instead of reaching the map lookup.
    if (key == null) { throw new NullPointerException("map key"); }
    return internalGetStageProgress().getMap().containsKey(key);
  }
  /**
   * Use {@link #getStageProgressMap()} instead.
   */
  @Deprecated
  public Map<String, StageProgress> getStageProgress() {
    return getStageProgressMap();
  }
  /**
   * <code>map&lt;string, .cz.calvadex.StageProgress&gt; stage_progress = 1;</code>
   */

  public Map<String, StageProgress> getStageProgressMap() {
    return internalGetStageProgress().getMap();
  }
  /**
   * <code>map&lt;string, .cz.calvadex.StageProgress&gt; stage_progress = 1;</code>
   */

  public StageProgress getStageProgressOrDefault(
      String key,
      StageProgress defaultValue) {
    if (key == null) { throw new NullPointerException("map key"); }
    Map<String, StageProgress> map =
        internalGetStageProgress().getMap();
    // Returns defaultValue, which the caller may pass as null, only when the key is absent.
    return map.containsKey(key) ? map.get(key) : defaultValue;
  }
  /**
   * <code>map&lt;string, .cz.calvadex.StageProgress&gt; stage_progress = 1;</code>
   */

  public StageProgress getStageProgressOrThrow(
      String key) {
    if (key == null) { throw new NullPointerException("map key"); }
    Map<String, StageProgress> map =
        internalGetStageProgress().getMap();
    // An absent key throws an IllegalArgumentException with no message; use containsStageProgress
    // or getStageProgressOrDefault to avoid the exception.
    if (!map.containsKey(key)) {
      throw new IllegalArgumentException();
    }
    return map.get(key);
  }

  public static final int CONTINUOUS_PROGRESS_FIELD_NUMBER = 2;
  private ContinuousProgress continuousProgress_;
  /**
   * <code>.cz.calvadex.ContinuousProgress continuous_progress = 2;</code>
   * @return Whether the continuousProgress field is set.
   */
  @Override
  public boolean hasContinuousProgress() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>.cz.calvadex.ContinuousProgress continuous_progress = 2;</code>
   * @return The continuousProgress.
   */
  @Override
  public ContinuousProgress getContinuousProgress() {
    // Never returns null: when field 2 is unset, the shared default ContinuousProgress comes back,
    // so use hasContinuousProgress to tell an absent value from an empty one.
    return continuousProgress_ == null ? ContinuousProgress.getDefaultInstance() : continuousProgress_;
  }
  /**
   * <code>.cz.calvadex.ContinuousProgress continuous_progress = 2;</code>
   */
  @Override
  public ContinuousProgressOrBuilder getContinuousProgressOrBuilder() {
    return continuousProgress_ == null ? ContinuousProgress.getDefaultInstance() : continuousProgress_;
  }

  /**
   * Cache for isInitialized: -1 means unknown, 0 false and 1 true. This type checks no required
   * fields, so the first call stores 1 and every call returns true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in number order: map pairs under field 1, then field 2 only when its
    // presence bit is set, then the unknown fields so they survive a round trip.
    GeneratedMessageV3
      .serializeStringMapTo(
        output,
        internalGetStageProgress(),
        StageProgressDefaultEntryHolder.defaultEntry,
        1);
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(2, getContinuousProgress());
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 means the size is not yet computed; after the first computation the cached value is
    // returned directly.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    for (Map.Entry<String, StageProgress> entry
         : internalGetStageProgress().getMap().entrySet()) {
      // Each map pair is wrapped in a temporary MapEntry, so its size, including key and value
      // tags, is counted the same way writeTo frames it.
      MapEntry<String, StageProgress>
      stageProgress__ = StageProgressDefaultEntryHolder.defaultEntry.newBuilderForType()
          .setKey(entry.getKey())
          .setValue(entry.getValue())
          .build();
      size += CodedOutputStream.computeMessageSize(1, stageProgress__);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeMessageSize(2, getContinuousProgress());
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof JobProgress)) {
      // An object that is not a JobProgress falls back to the base class comparison.
      return super.equals(obj);
    }
    JobProgress other = (JobProgress) obj;

    // Both sides read through internalGetStageProgress, so an unset map and an empty map compare
    // equal.
    if (!internalGetStageProgress().equals(
        other.internalGetStageProgress())) return false;
    // Presence is compared before contents, so an unset field 2 and a field set to the default
    // value are unequal.
    if (hasContinuousProgress() != other.hasContinuousProgress()) return false;
    if (hasContinuousProgress()) {
      if (!getContinuousProgress()
          .equals(other.getContinuousProgress())) return false;
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed, so a hash that happens to equal 0 is recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes in the descriptor, then each present field's number and value, then unknown fields. An
    // empty map and an unset field 2 add nothing, which keeps hashCode consistent with equals.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (!internalGetStageProgress().getMap().isEmpty()) {
      hash = (37 * hash) + STAGE_PROGRESS_FIELD_NUMBER;
      hash = (53 * hash) + internalGetStageProgress().hashCode();
    }
    if (hasContinuousProgress()) {
      hash = (37 * hash) + CONTINUOUS_PROGRESS_FIELD_NUMBER;
      hash = (53 * hash) + getContinuousProgress().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static JobProgress parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static JobProgress parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static JobProgress parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static JobProgress parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static JobProgress parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static JobProgress parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream variants can also throw a plain IOException coming from the stream itself, unlike
   * the ByteBuffer, ByteString and byte array variants above.
   */
  public static JobProgress parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static JobProgress parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix and then exactly that many bytes, so several messages can follow
   * one another on one stream.
   */
  public static JobProgress parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static JobProgress parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static JobProgress parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static JobProgress parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  /**
   * Starts from an empty builder and merges prototype into it, giving an editable copy that leaves
   * prototype unchanged.
   */
  public static Builder newBuilder(JobProgress prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance gets a fresh builder without a merge, because it has nothing to copy.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // Used when this message sits inside another builder; parent receives change notices from the
    // new builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code cz.calvadex.JobProgress}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      JobProgressOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return JobProto.internal_static_cz_calvadex_JobProgress_descriptor;
    }

    @SuppressWarnings({"rawtypes"})
    protected MapField internalGetMapField(
        int number) {
      switch (number) {
        case 1:
          return internalGetStageProgress();
        default:
          throw new RuntimeException(
              "Invalid map field number: " + number);
      }
    }
    /**
     * Unlike internalGetMapField, this returns storage the caller may change, and it copies the
     * map first if a built message still shares it.
     */
    @SuppressWarnings({"rawtypes"})
    protected MapField internalGetMutableMapField(
        int number) {
      switch (number) {
        case 1:
          return internalGetMutableStageProgress();
        default:
          throw new RuntimeException(
              "Invalid map field number: " + number);
      }
    }
    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return JobProto.internal_static_cz_calvadex_JobProgress_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              JobProgress.class, JobProgress.Builder.class);
    }

    // Construct using cz.calvadex.JobProgress.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    /**
     * When alwaysUseFieldBuilders is set, the nested-builder form of field 2 is created up front.
     * Otherwise the plain field holds the value until getContinuousProgressFieldBuilder is first
     * called.
     */
    private void maybeForceBuilderInitialization() {
      if (JobProgress.alwaysUseFieldBuilders) {
        getContinuousProgressFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      internalGetMutableStageProgress().clear();
      if (continuousProgressBuilder_ == null) {
        continuousProgress_ = null;
      } else {
        continuousProgressBuilder_.clear();
      }
      // Clears builder bit 0x2, so hasContinuousProgress reports false after clear.
      bitField0_ = (bitField0_ & ~0x00000002);
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return JobProto.internal_static_cz_calvadex_JobProgress_descriptor;
    }

    @Override
    public JobProgress getDefaultInstanceForType() {
      return JobProgress.getDefaultInstance();
    }

    @Override
    public JobProgress build() {
      JobProgress result = buildPartial();
      // This type's isInitialized always returns true, so this branch does not throw here.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public JobProgress buildPartial() {
      // The result shares this builder's map storage, which is then frozen; later builder edits go
      // through internalGetMutableStageProgress, which copies it first. Builder bit 0x2 becomes
      // message bit 0x1: a builder with bitField0_ 0x2 yields a message whose
      // hasContinuousProgress is true.
      JobProgress result = new JobProgress(this);
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      result.stageProgress_ = internalGetStageProgress();
      result.stageProgress_.makeImmutable();
      if (((from_bitField0_ & 0x00000002) != 0)) {
        // Once a nested builder exists it owns the current value and continuousProgress_ is null,
        // so the value has to come from continuousProgressBuilder_.
        if (continuousProgressBuilder_ == null) {
          result.continuousProgress_ = continuousProgress_;
        } else {
          result.continuousProgress_ = continuousProgressBuilder_.build();
        }
        to_bitField0_ |= 0x00000001;
      }
      result.bitField0_ = to_bitField0_;
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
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
      // Another JobProgress takes the typed path below; any other message is merged by the base
      // class through its descriptor.
      if (other instanceof JobProgress) {
        return mergeFrom((JobProgress)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Merging the default instance does nothing. Otherwise map entries from other overwrite equal
     * keys, for example {a:X} merged with {a:Y, b:Z} gives {a:Y, b:Z}. Field 2 is merged field by
     * field rather than replaced, and unknown fields are added.
     */
    public Builder mergeFrom(JobProgress other) {
      if (other == JobProgress.getDefaultInstance()) return this;
      internalGetMutableStageProgress().mergeFrom(
          other.internalGetStageProgress());
      if (other.hasContinuousProgress()) {
        mergeContinuousProgress(other.getContinuousProgress());
      }
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      JobProgress parsedMessage = null;
      try {
        // Parses into a separate message first and then merges it. On a parse error, the finally
        // block still merges the partial message before the error is rethrown, unwrapped to its
        // IOException cause when it has one.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (JobProgress) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Builder presence bits; bit 0x2 marks continuous_progress as set on this builder.
     */
    private int bitField0_;

    private MapField<
        String, StageProgress> stageProgress_;
    private MapField<String, StageProgress>
    internalGetStageProgress() {
      if (stageProgress_ == null) {
        return MapField.emptyMapField(
            StageProgressDefaultEntryHolder.defaultEntry);
      }
      return stageProgress_;
    }
    /**
     * Every mutable access calls onChanged first, even if the caller then changes nothing. A map
     * frozen by buildPartial is copied before it is returned, so messages already built are not
     * affected by later edits.
     */
    private MapField<String, StageProgress>
    internalGetMutableStageProgress() {
      onChanged();;
      if (stageProgress_ == null) {
        stageProgress_ = MapField.newMapField(
            StageProgressDefaultEntryHolder.defaultEntry);
      }
      if (!stageProgress_.isMutable()) {
        stageProgress_ = stageProgress_.copy();
      }
      return stageProgress_;
    }

    public int getStageProgressCount() {
      return internalGetStageProgress().getMap().size();
    }
    /**
     * <code>map&lt;string, .cz.calvadex.StageProgress&gt; stage_progress = 1;</code>
     */

    public boolean containsStageProgress(
        String key) {
      if (key == null) { throw new NullPointerException("map key"); }
      return internalGetStageProgress().getMap().containsKey(key);
    }
    /**
     * Use {@link #getStageProgressMap()} instead.
     */
    @Deprecated
    public Map<String, StageProgress> getStageProgress() {
      return getStageProgressMap();
    }
    /**
     * <code>map&lt;string, .cz.calvadex.StageProgress&gt; stage_progress = 1;</code>
     */

    public Map<String, StageProgress> getStageProgressMap() {
      return internalGetStageProgress().getMap();
    }
    /**
     * <code>map&lt;string, .cz.calvadex.StageProgress&gt; stage_progress = 1;</code>
     */

    public StageProgress getStageProgressOrDefault(
        String key,
        StageProgress defaultValue) {
      if (key == null) { throw new NullPointerException("map key"); }
      Map<String, StageProgress> map =
          internalGetStageProgress().getMap();
      return map.containsKey(key) ? map.get(key) : defaultValue;
    }
    /**
     * <code>map&lt;string, .cz.calvadex.StageProgress&gt; stage_progress = 1;</code>
     */

    public StageProgress getStageProgressOrThrow(
        String key) {
      if (key == null) { throw new NullPointerException("map key"); }
      Map<String, StageProgress> map =
          internalGetStageProgress().getMap();
      if (!map.containsKey(key)) {
        throw new IllegalArgumentException();
      }
      return map.get(key);
    }

    public Builder clearStageProgress() {
      internalGetMutableStageProgress().getMutableMap()
          .clear();
      return this;
    }
    /**
     * <code>map&lt;string, .cz.calvadex.StageProgress&gt; stage_progress = 1;</code>
     */

    public Builder removeStageProgress(
        String key) {
      // Removing an absent key does nothing, but a null key throws.
      if (key == null) { throw new NullPointerException("map key"); }
      internalGetMutableStageProgress().getMutableMap()
          .remove(key);
      return this;
    }
    /**
     * Use alternate mutation accessors instead.
     */
    @Deprecated
    public Map<String, StageProgress>
    getMutableStageProgress() {
      // Returns the live storage, so puts and removes on the result change this builder directly.
      return internalGetMutableStageProgress().getMutableMap();
    }
    /**
     * <code>map&lt;string, .cz.calvadex.StageProgress&gt; stage_progress = 1;</code>
     */
    public Builder putStageProgress(
        String key,
        StageProgress value) {
      // Both key and value must be non-null, and putting an existing key replaces its value.
      if (key == null) { throw new NullPointerException("map key"); }
      if (value == null) {
  throw new NullPointerException("map value");
}

      internalGetMutableStageProgress().getMutableMap()
          .put(key, value);
      return this;
    }
    /**
     * <code>map&lt;string, .cz.calvadex.StageProgress&gt; stage_progress = 1;</code>
     */

    public Builder putAllStageProgress(
        Map<String, StageProgress> values) {
      // Entries are added one by one into the builder's map, and a key already present takes the
      // value from values.
      internalGetMutableStageProgress().getMutableMap()
          .putAll(values);
      return this;
    }

    /**
     * Only one of these two holds field 2 at any time: continuousProgress_ holds it until
     * getContinuousProgressFieldBuilder creates the nested builder, which takes over the value and
     * nulls this field.
     */
    private ContinuousProgress continuousProgress_;
    private SingleFieldBuilderV3<
        ContinuousProgress, ContinuousProgress.Builder, ContinuousProgressOrBuilder> continuousProgressBuilder_;
    /**
     * <code>.cz.calvadex.ContinuousProgress continuous_progress = 2;</code>
     * @return Whether the continuousProgress field is set.
     */
    public boolean hasContinuousProgress() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>.cz.calvadex.ContinuousProgress continuous_progress = 2;</code>
     * @return The continuousProgress.
     */
    public ContinuousProgress getContinuousProgress() {
      if (continuousProgressBuilder_ == null) {
        return continuousProgress_ == null ? ContinuousProgress.getDefaultInstance() : continuousProgress_;
      } else {
        return continuousProgressBuilder_.getMessage();
      }
    }
    /**
     * <code>.cz.calvadex.ContinuousProgress continuous_progress = 2;</code>
     */
    public Builder setContinuousProgress(ContinuousProgress value) {
      if (continuousProgressBuilder_ == null) {
        // Without a nested builder, a null value is rejected here; with one, the value goes
        // straight to setMessage.
        if (value == null) {
          throw new NullPointerException();
        }
        continuousProgress_ = value;
        onChanged();
      } else {
        continuousProgressBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000002;
      return this;
    }
    /**
     * <code>.cz.calvadex.ContinuousProgress continuous_progress = 2;</code>
     */
    public Builder setContinuousProgress(
        ContinuousProgress.Builder builderForValue) {
      if (continuousProgressBuilder_ == null) {
        // builderForValue is built at once, so later edits to it do not reach this field.
        continuousProgress_ = builderForValue.build();
        onChanged();
      } else {
        continuousProgressBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000002;
      return this;
    }
    /**
     * <code>.cz.calvadex.ContinuousProgress continuous_progress = 2;</code>
     */
    public Builder mergeContinuousProgress(ContinuousProgress value) {
      if (continuousProgressBuilder_ == null) {
        // Merges only when a non-default value is already set; otherwise value simply becomes the
        // field. When a merge happens, fields set in value overwrite the old ones and the rest
        // keep their old values.
        if (((bitField0_ & 0x00000002) != 0) &&
          continuousProgress_ != null &&
          continuousProgress_ != ContinuousProgress.getDefaultInstance()) {
          continuousProgress_ =
            ContinuousProgress.newBuilder(continuousProgress_).mergeFrom(value).buildPartial();
        } else {
          continuousProgress_ = value;
        }
        onChanged();
      } else {
        continuousProgressBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000002;
      return this;
    }
    /**
     * <code>.cz.calvadex.ContinuousProgress continuous_progress = 2;</code>
     */
    public Builder clearContinuousProgress() {
      if (continuousProgressBuilder_ == null) {
        continuousProgress_ = null;
        onChanged();
      } else {
        // Clearing through the nested builder keeps that builder in place, so a later
        // getContinuousProgressBuilder call reuses it.
        continuousProgressBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000002);
      return this;
    }
    /**
     * <code>.cz.calvadex.ContinuousProgress continuous_progress = 2;</code>
     */
    public ContinuousProgress.Builder getContinuousProgressBuilder() {
      // Marks field 2 as present before returning the builder, so just asking for the builder
      // makes hasContinuousProgress true even if nothing is set on it.
      bitField0_ |= 0x00000002;
      onChanged();
      return getContinuousProgressFieldBuilder().getBuilder();
    }
    /**
     * <code>.cz.calvadex.ContinuousProgress continuous_progress = 2;</code>
     */
    public ContinuousProgressOrBuilder getContinuousProgressOrBuilder() {
      if (continuousProgressBuilder_ != null) {
        // Returns the nested builder's live view when one exists, so the returned object can
        // change as that builder is edited.
        return continuousProgressBuilder_.getMessageOrBuilder();
      } else {
        return continuousProgress_ == null ?
            ContinuousProgress.getDefaultInstance() : continuousProgress_;
      }
    }
    /**
     * <code>.cz.calvadex.ContinuousProgress continuous_progress = 2;</code>
     */
    private SingleFieldBuilderV3<
        ContinuousProgress, ContinuousProgress.Builder, ContinuousProgressOrBuilder>
        getContinuousProgressFieldBuilder() {
      if (continuousProgressBuilder_ == null) {
        // Created once and seeded with the current value, with isClean passing on this builder's
        // change state. continuousProgress_ is then nulled so the nested builder is the single
        // holder of field 2.
        continuousProgressBuilder_ = new SingleFieldBuilderV3<
            ContinuousProgress, ContinuousProgress.Builder, ContinuousProgressOrBuilder>(
                getContinuousProgress(),
                getParentForChildren(),
                isClean());
        continuousProgress_ = null;
      }
      return continuousProgressBuilder_;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }

  }

  /**
   * Shared empty message returned by getDefaultInstance, with its map unset and field 2 absent;
   * newBuilder starts from it.
   */
  private static final JobProgress DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new JobProgress();
  }

  public static JobProgress getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<JobProgress>
      PARSER = new AbstractParser<JobProgress>() {
    @Override
    public JobProgress parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new JobProgress(input, extensionRegistry);
    }
  };

  public static Parser<JobProgress> parser() {
    return PARSER;
  }

  @Override
  public Parser<JobProgress> getParserForType() {
    return PARSER;
  }

  @Override
  public JobProgress getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
