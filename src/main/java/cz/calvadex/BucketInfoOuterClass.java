package cz.calvadex;

import cz.shade.com.google.protobuf.AbstractMessageLite;
import cz.shade.com.google.protobuf.AbstractParser;
import cz.shade.com.google.protobuf.ByteString;
import cz.shade.com.google.protobuf.CodedInputStream;
import cz.shade.com.google.protobuf.CodedOutputStream;
import cz.shade.com.google.protobuf.Descriptors;
import cz.shade.com.google.protobuf.ExtensionRegistry;
import cz.shade.com.google.protobuf.ExtensionRegistryLite;
import cz.shade.com.google.protobuf.GeneratedMessageV3;
import cz.shade.com.google.protobuf.Internal;
import cz.shade.com.google.protobuf.InvalidProtocolBufferException;
import cz.shade.com.google.protobuf.Message;
import cz.shade.com.google.protobuf.MessageOrBuilder;
import cz.shade.com.google.protobuf.Parser;
import cz.shade.com.google.protobuf.SingleFieldBuilderV3;
import cz.shade.com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;

public final class BucketInfoOuterClass
{
    private BucketInfoOuterClass()
    {
    }

    public static void registerAllExtensions( ExtensionRegistryLite registry )
    {
    }

    public static void registerAllExtensions( ExtensionRegistry registry )
    {
        registerAllExtensions((ExtensionRegistryLite)registry);
    }

    public static final class BucketInfo extends GeneratedMessageV3 implements BucketInfoOrBuilder
    {

        private static final long serialVersionUID = 0L;
        private int bucketId_;
        public static final int BUCKET_ID_FIELD_NUMBER = 1;
        private Internal.IntList blockIds_;
        public static final int BLOCK_IDS_FIELD_NUMBER = 2;
        private byte memoizedIsInitialized;

        private BucketInfo( GeneratedMessageV3.Builder<?> builder )
        {
            super(builder);
            memoizedIsInitialized = -1;
        }

        private BucketInfo()
        {
            blockIds_ = emptyIntList();
            memoizedIsInitialized = -1;
        }

        protected Object newInstance( GeneratedMessageV3.UnusedPrivateParameter unused )
        {
            return new BucketInfo();
        }

        public final UnknownFieldSet getUnknownFields()
        {
            return unknownFields;
        }

        private BucketInfo( CodedInputStream input, ExtensionRegistryLite extensionRegistry )
                throws InvalidProtocolBufferException
        {
            this();
            if (extensionRegistry == null)
                throw new NullPointerException();
            int mutable_bitField0_ = 0;
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try
            {
                boolean done = false;

                while (!done){
                    int tag = input.readTag();
                    switch (tag){
                        case 0:
                            done = true;
                            break;

                        case 8:
                            bucketId_ = input.readUInt32();
                            break;

                        case 16:
                            if ((mutable_bitField0_ & 1) == 0){
                                blockIds_ = newIntList();
                                mutable_bitField0_ |= 1;
                            }
                            blockIds_.addInt(input.readUInt32());
                            break;

                        case 18:
                        {
                            int length = input.readRawVarint32();
                            int limit = input.pushLimit(length);
                            if ((mutable_bitField0_ & 1) == 0 && input.getBytesUntilLimit() > 0){
                                blockIds_ = newIntList();
                                mutable_bitField0_ |= 1;
                            }
                            for (; input.getBytesUntilLimit() > 0; blockIds_.addInt(input.readUInt32()))
                                ;
                            input.popLimit(limit);
                            break;
                        }

                        default:
                            if (!parseUnknownField(input, unknownFields,
                                                   extensionRegistry, tag))
                                done = true;
                            break;
                    }
                }
            }
            catch (InvalidProtocolBufferException e)
            {
                throw e.setUnfinishedMessage(this);
            }
            catch (IOException e)
            {
                throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
            }
            finally
            {
                if ((mutable_bitField0_ & 1) != 0)
                    blockIds_.makeImmutable();
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor getDescriptor()
        {
            return internal_static_cz_calvadex_BucketInfo_descriptor;
        }

        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
        {
            return internal_static_cz_calvadex_BucketInfo_fieldAccessorTable.ensureFieldAccessorsInitialized(BucketInfo.class,
                                                                                                          cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder.class);
        }

        public int getBucketId()
        {
            return bucketId_;
        }

        public java.util.List<Integer> getBlockIdsList()
        {
            return blockIds_;
        }

        public int getBlockIdsCount()
        {
            return blockIds_.size();
        }

        public int getBlockIds( int index )
        {
            return blockIds_.getInt(index);
        }

        private int blockIdsMemoizedSerializedSize = -1;

        public final boolean isInitialized()
        {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1)
                return true;
            if (isInitialized == 0)
            {
                return false;
            }
            else
            {
                memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo( CodedOutputStream output )
                throws IOException
        {
            getSerializedSize();
            if (bucketId_ != 0)
                output.writeUInt32(1, bucketId_);
            if (getBlockIdsList().size() > 0){
                output.writeUInt32NoTag(18);
                output.writeUInt32NoTag(blockIdsMemoizedSerializedSize);
            }
            for (int i = 0; i < blockIds_.size(); i++)
                output.writeUInt32NoTag(blockIds_.getInt(i));

            unknownFields.writeTo(output);
        }

        public int getSerializedSize()
        {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if(bucketId_ != 0)
            {
                size += CodedOutputStream.computeUInt32Size(1, bucketId_);
            }
            int dataSize = 0;

            for(int i = 0; i < blockIds_.size(); i++)
                dataSize += CodedOutputStream.computeUInt32SizeNoTag(blockIds_.getInt(i));

            size += dataSize;
            if(!getBlockIdsList().isEmpty())
            {
                size++;
                size += CodedOutputStream.computeInt32SizeNoTag(dataSize);
            }
            blockIdsMemoizedSerializedSize = dataSize;
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        public boolean equals( final Object obj )
        {
            if (obj == this)
                return true;
            if (!(obj instanceof BucketInfo))
                return super.equals(obj);
            BucketInfo other = (BucketInfo)obj;
            if (getBucketId() != other.getBucketId())
                return false;
            if (!getBlockIdsList().equals(other.getBlockIdsList()))
                return false;
            return unknownFields.equals(other.unknownFields);
        }

        public int hashCode()
        {
            if (memoizedHashCode != 0)
                return memoizedHashCode;
            int hash = 41;
            hash = 19 * hash + getDescriptor().hashCode();
            hash = 37 * hash + 1;
            hash = 53 * hash + getBucketId();
            if (getBlockIdsCount() > 0){
                hash = 37 * hash + 2;
                hash = 53 * hash + getBlockIdsList().hashCode();
            }
            hash = 29 * hash + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static BucketInfo parseFrom( ByteBuffer data )
                throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data);
        }

        public static BucketInfo parseFrom( ByteBuffer data,
                                            ExtensionRegistryLite extensionRegistry )
                throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static BucketInfo parseFrom( ByteString data )
                throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data);
        }

        public static BucketInfo parseFrom( ByteString data,
                                            ExtensionRegistryLite extensionRegistry )
                throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static BucketInfo parseFrom( byte data[] )
                throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data);
        }

        public static BucketInfo parseFrom( byte data[],
                                            ExtensionRegistryLite extensionRegistry )
                throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static BucketInfo parseFrom( InputStream input )
                throws IOException
        {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static BucketInfo parseFrom( InputStream input,
                                            ExtensionRegistryLite extensionRegistry )
                throws IOException
        {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static BucketInfo parseDelimitedFrom( InputStream input )
                throws IOException
        {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static BucketInfo parseDelimitedFrom( InputStream input,
                                                     ExtensionRegistryLite extensionRegistry )
                throws IOException
        {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static BucketInfo parseFrom( CodedInputStream input )
                throws IOException
        {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static BucketInfo parseFrom( CodedInputStream input,
                                            ExtensionRegistryLite extensionRegistry )
                throws IOException
        {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder newBuilderForType()
        {
            return newBuilder();
        }

        public static cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder newBuilder()
        {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder newBuilder( BucketInfo prototype )
        {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder toBuilder()
        {
            return this != DEFAULT_INSTANCE ? (new cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder()).mergeFrom(this) : new cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder();
        }

        protected cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder newBuilderForType( BuilderParent parent )
        {
            cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder builder = new cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder(parent);
            return builder;
        }

        static
        {
            DEFAULT_INSTANCE = new BucketInfo();
            PARSER = new AbstractParser<BucketInfo>(){

                public BucketInfo parsePartialFrom( CodedInputStream input, ExtensionRegistryLite extensionRegistry )
                        throws InvalidProtocolBufferException
                {
                    return new BucketInfo(input, extensionRegistry);
                }

            };
        }

        public final static class Builder
                extends GeneratedMessageV3.Builder<BucketInfo.Builder>
                implements cz.calvadex.BucketInfoOuterClass.BucketInfoOrBuilder
        {

            private int bitField0_;
            private int bucketId_;

            public static final Descriptors.Descriptor getDescriptor()
            {
                return BucketInfoOuterClass.internal_static_cz_calvadex_BucketInfo_descriptor;
            }

            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
            {
                return BucketInfoOuterClass.internal_static_cz_calvadex_BucketInfo_fieldAccessorTable.ensureFieldAccessorsInitialized(BucketInfo.class,
                                                                                                                                   cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder.class);
            }

            private Builder()
            {
                maybeForceBuilderInitialization();
            }

            private Builder( BuilderParent parent )
            {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization()
            {
                if (BucketInfo.alwaysUseFieldBuilders)
                    ;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder clear()
            {
                super.clear();
                bucketId_ = 0;
                blockIds_ = BucketInfo.emptyIntList();
                bitField0_ &= -2;
                return this;
            }

            public Descriptors.Descriptor getDescriptorForType()
            {
                return BucketInfoOuterClass.internal_static_cz_calvadex_BucketInfo_descriptor;
            }

            public BucketInfo getDefaultInstanceForType()
            {
                return BucketInfo.getDefaultInstance();
            }

            public BucketInfo build()
            {
                BucketInfo result = buildPartial();
                if (!result.isInitialized())
                {
                    throw newUninitializedMessageException(result);
                }
                else
                {
                    return result;
                }
            }

            public BucketInfo buildPartial()
            {
                BucketInfo result = new BucketInfo(this);
                int from_bitField0_ = bitField0_;
                result.bucketId_ = bucketId_;
                if((bitField0_ & 1) != 0)
                {
                    blockIds_.makeImmutable();
                    bitField0_ &= -2;
                }
                result.blockIds_ = blockIds_;
                onBuilt();
                return result;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder clone()
            {
                return super.clone();
            }

            public cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder setField( Descriptors.FieldDescriptor field, Object value )
            {
                return super.setField(field, value);
            }

            public cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder clearField( Descriptors.FieldDescriptor field )
            {
                return super.clearField(field);
            }

            public cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder clearOneof( Descriptors.OneofDescriptor oneof )
            {
                return super.clearOneof(oneof);
            }

            public cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder setRepeatedField( Descriptors.FieldDescriptor field, int index, Object value )
            {
                return super.setRepeatedField(field, index, value);
            }

            public cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder addRepeatedField( Descriptors.FieldDescriptor field, Object value )
            {
                return super.addRepeatedField(field, value);
            }

            public cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder mergeFrom( Message other )
            {
                if (other instanceof BucketInfo)
                    return mergeFrom((BucketInfo)other);
                else
                    return super.mergeFrom(other);
            }

            public cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder mergeFrom( cz.calvadex.BucketInfoOuterClass.BucketInfo other )
            {
                if (other == BucketInfo.getDefaultInstance())
                    return this;
                if (other.getBucketId() != 0)
                    setBucketId(other.getBucketId());
                if (!other.blockIds_.isEmpty()){
                    if (blockIds_.isEmpty()){
                        blockIds_ = other.blockIds_;
                        bitField0_ &= -2;
                    }
                    else{
                        ensureBlockIdsIsMutable();
                        blockIds_.addAll(other.blockIds_);
                    }
                    onChanged();
                }
                mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            public final boolean isInitialized()
            {
                return true;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder mergeFrom( CodedInputStream input, ExtensionRegistryLite extensionRegistry )
                    throws IOException
            {
                cz.calvadex.BucketInfoOuterClass.BucketInfo parsedMessage = null;
                try
                {
                    parsedMessage = (cz.calvadex.BucketInfoOuterClass.BucketInfo) BucketInfo.PARSER.parsePartialFrom(input,
                                                                                                                  extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                   parsedMessage = (cz.calvadex.BucketInfoOuterClass.BucketInfo)e.getUnfinishedMessage();
                   throw e.unwrapIOException();
                } finally {
                    if(parsedMessage != null)
                        mergeFrom(parsedMessage);
                }
                return this;
               }

            public int getBucketId()
            {
                return bucketId_;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder setBucketId( int value )
            {
                bucketId_ = value;
                onChanged();
                return this;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder clearBucketId()
            {
                bucketId_ = 0;
                onChanged();
                return this;
            }

            private Internal.IntList blockIds_ = BucketInfo.emptyIntList();

            private void ensureBlockIdsIsMutable() {
                if ((bitField0_ & 1) == 0) {
                    blockIds_ = BucketInfo.mutableCopy(blockIds_);
                    bitField0_ |= 1;
                }
            }
            public java.util.List<Integer> getBlockIdsList() {
                return (bitField0_ & 1) != 0 ?
                        Collections.unmodifiableList(blockIds_) : blockIds_;
            }
            public int getBlockIdsCount() {
                return blockIds_.size();
            }

            public int getBlockIds(int index) {
                return blockIds_.getInt(index);
            }

            public cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder setBlockIds( int index, int value ) {
                ensureBlockIdsIsMutable();
                blockIds_.setInt(index, value);
                onChanged();
                return this;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder addBlockIds( int value ) {
                ensureBlockIdsIsMutable();
                blockIds_.addInt(value);
                onChanged();
                return this;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder addAllBlockIds(
                    Iterable<? extends Integer> values) {
                ensureBlockIdsIsMutable();
                AbstractMessageLite.Builder.addAll(values, blockIds_);
                onChanged();
                return this;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder clearBlockIds() {
                blockIds_ = BucketInfo.emptyIntList();
                bitField0_ = (bitField0_ & ~1);
                onChanged();
                return this;
            }

            public final cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder setUnknownFields( final UnknownFieldSet unknownFields )
            {
                return super.setUnknownFields(unknownFields);
            }

            public final cz.calvadex.BucketInfoOuterClass.BucketInfo.Builder mergeUnknownFields( final UnknownFieldSet unknownFields )
            {
                return super.mergeUnknownFields(unknownFields);
            }

        }
        private static final BucketInfo DEFAULT_INSTANCE;
        private static final Parser<BucketInfo> PARSER;

        public static BucketInfo getDefaultInstance()
        {
            return DEFAULT_INSTANCE;
        }

        public static Parser<BucketInfo> parser()
        {
            return PARSER;
        }

        public Parser<BucketInfo> getParserForType()
        {
            return PARSER;
        }

        public BucketInfo getDefaultInstanceForType()
        {
            return DEFAULT_INSTANCE;
        }

    }
    private static final Descriptors.Descriptor internal_static_cz_calvadex_BucketInfo_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_cz_calvadex_BucketInfo_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_cz_calvadex_BucketIds_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_cz_calvadex_BucketIds_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_cz_calvadex_BucketIds_Range_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_cz_calvadex_BucketIds_Range_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_cz_calvadex_BucketIds_List_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_cz_calvadex_BucketIds_List_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    public static Descriptors.FileDescriptor getDescriptor()
    {
        return descriptor;
    }

    static {
        String[] descriptorData = {"\n\u0011bucket_info.proto\u0012\bcz.proto\"2\n\nBucketInfo\u0012\u0011\n\tbucket_id\u0018\u0001 \u0001(\r\u0012\u0011\n\tblock_ids\u0018\u0002 \u0003(\r\"\u00ac\u0001\n\tBucketIds\u0012*\n\u0005range\u0018\u0001 \u0001(\u000b2\u0019.cz.proto.BucketIds.RangeH\0\u0012(\n\u0004list\u0018\u0002 \u0001(\u000b2\u0018.cz.proto.BucketIds.ListH\0\u001a#\n\u0005Range\u0012\r\n\u0005start\u0018\u0001 \u0001(\r\u0012\u000b\n\u0003end\u0018\u0002 \u0001(\r\u001a\u0016\n\u0004List\u0012\u000e\n\u0006values\u0018\u0001 \u0003(\rB\f\n\nbucket_idsB\n\n\bcz.protob\u0006proto3"};
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0]);
        internal_static_cz_calvadex_BucketInfo_descriptor = (Descriptors.Descriptor)getDescriptor().getMessageTypes().get(0);
        internal_static_cz_calvadex_BucketInfo_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_cz_calvadex_BucketInfo_descriptor, new String[] {
                "BucketId", "BlockIds"
        });
        internal_static_cz_calvadex_BucketIds_descriptor = (Descriptors.Descriptor)getDescriptor().getMessageTypes().get(1);
        internal_static_cz_calvadex_BucketIds_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_cz_calvadex_BucketIds_descriptor, new String[] {
                "Range", "List", "BucketIds"
        });
        internal_static_cz_calvadex_BucketIds_Range_descriptor = (Descriptors.Descriptor)internal_static_cz_calvadex_BucketIds_descriptor.getNestedTypes().get(0);
        internal_static_cz_calvadex_BucketIds_Range_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_cz_calvadex_BucketIds_Range_descriptor, new String[] {
                "Start", "End"
        });
        internal_static_cz_calvadex_BucketIds_List_descriptor = (Descriptors.Descriptor)internal_static_cz_calvadex_BucketIds_descriptor.getNestedTypes().get(1);
        internal_static_cz_calvadex_BucketIds_List_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_cz_calvadex_BucketIds_List_descriptor, new String[] {
                "Values"
        });
    }

    public static final class BucketIds extends GeneratedMessageV3
            implements cz.calvadex.BucketInfoOuterClass.BucketIdsOrBuilder {
        private static final long serialVersionUID = 0L;
        private int bucketIdsCase_;
        private Object bucketIds_;
        private byte memoizedIsInitialized;
        public static final int RANGE_FIELD_NUMBER = 1;
        public static final int LIST_FIELD_NUMBER = 2;

        private BucketIds(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
            bucketIdsCase_ = 0;
            memoizedIsInitialized = -1;
        }

        private BucketIds() {
            bucketIdsCase_ = 0;
            memoizedIsInitialized = -1;
        }

        protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new BucketIds();
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private BucketIds(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) throw new NullPointerException();
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;

                while(!done) {
                    int tag = input.readTag();
                    switch(tag) {
                        case 0:
                            done = true;
                            break;

                        case 10:
                            Range.Builder subBuilder = null;
                            if(this.bucketIdsCase_ == 1)
                                subBuilder = ((Range)this.bucketIds_).toBuilder();

                            this.bucketIds_ = input.readMessage(Range.parser(), extensionRegistry);
                            if(subBuilder != null) {
                                subBuilder.mergeFrom((Range)this.bucketIds_);
                                this.bucketIds_ = subBuilder.buildPartial();
                            }

                            this.bucketIdsCase_ = 1;
                            break;

                        case 18:
                            List.Builder subBuilder1 = null;
                            if(this.bucketIdsCase_ == 2)
                                subBuilder1 = ((List)this.bucketIds_).toBuilder();

                            this.bucketIds_ = input.readMessage(List.parser(), extensionRegistry);
                            if(subBuilder1 != null) {
                                subBuilder1.mergeFrom((List)this.bucketIds_);
                                this.bucketIds_ = subBuilder1.buildPartial();
                            }

                            this.bucketIdsCase_ = 2;
                            break;

                        default:
                            if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                this.makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return BucketInfoOuterClass.internal_static_cz_calvadex_BucketIds_descriptor;
        }

        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return BucketInfoOuterClass.internal_static_cz_calvadex_BucketIds_fieldAccessorTable.ensureFieldAccessorsInitialized(BucketIds.class, cz.calvadex.BucketInfoOuterClass.BucketIds.Builder.class);
        }

        public cz.calvadex.BucketInfoOuterClass.BucketIds.BucketIdsCase getBucketIdsCase() {
            return cz.calvadex.BucketInfoOuterClass.BucketIds.BucketIdsCase.forNumber(this.bucketIdsCase_);
        }

        public boolean hasRange() {
            return this.bucketIdsCase_ == 1;
        }

        public cz.calvadex.BucketInfoOuterClass.BucketIds.Range getRange() {
            return this.bucketIdsCase_ == 1?(Range)this.bucketIds_: Range.getDefaultInstance();
        }

        public cz.calvadex.BucketInfoOuterClass.BucketIds.RangeOrBuilder getRangeOrBuilder() {
            return this.bucketIdsCase_ == 1?(Range)this.bucketIds_: Range.getDefaultInstance();
        }

        public boolean hasList() {
            return this.bucketIdsCase_ == 2;
        }

        public cz.calvadex.BucketInfoOuterClass.BucketIds.List getList() {
            return this.bucketIdsCase_ == 2?(List)this.bucketIds_: List.getDefaultInstance();
        }

        public cz.calvadex.BucketInfoOuterClass.BucketIds.ListOrBuilder getListOrBuilder() {
            return this.bucketIdsCase_ == 2?(List)this.bucketIds_: List.getDefaultInstance();
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if(isInitialized == 1) {
                return true;
            } else if(isInitialized == 0) {
                return false;
            } else {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            if(this.bucketIdsCase_ == 1) {
                output.writeMessage(1, (Range)this.bucketIds_);
            }

            if(this.bucketIdsCase_ == 2) {
                output.writeMessage(2, (List)this.bucketIds_);
            }

            this.unknownFields.writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSize;
            if(size != -1) {
                return size;
            } else {
                size = 0;
                if(this.bucketIdsCase_ == 1) {
                    size += CodedOutputStream.computeMessageSize(1, (Range)this.bucketIds_);
                }

                if(this.bucketIdsCase_ == 2) {
                    size += CodedOutputStream.computeMessageSize(2, (List)this.bucketIds_);
                }

                size += this.unknownFields.getSerializedSize();
                this.memoizedSize = size;
                return size;
            }
        }

        public boolean equals(Object obj) {
            if(obj == this) {
                return true;
            } else if(!(obj instanceof cz.calvadex.BucketInfoOuterClass.BucketIds)) {
                return super.equals(obj);
            } else {
                cz.calvadex.BucketInfoOuterClass.BucketIds other = (cz.calvadex.BucketInfoOuterClass.BucketIds)obj;
                if(!this.getBucketIdsCase().equals(other.getBucketIdsCase())) {
                    return false;
                } else {
                    switch(this.bucketIdsCase_) {
                        case 1:
                            if(!this.getRange().equals(other.getRange())) {
                                return false;
                            }
                            break;
                        case 2:
                            if(!this.getList().equals(other.getList())) {
                                return false;
                            }
                    }

                    return this.unknownFields.equals(other.unknownFields);
                }
            }
        }

        public int hashCode() {
            if(this.memoizedHashCode != 0) {
                return this.memoizedHashCode;
            } else {
                int hash = 41;
                hash = 19 * hash + getDescriptor().hashCode();
                switch(this.bucketIdsCase_) {
                    case 1:
                        hash = 37 * hash + 1;
                        hash = 53 * hash + this.getRange().hashCode();
                        break;
                    case 2:
                        hash = 37 * hash + 2;
                        hash = 53 * hash + this.getList().hashCode();
                }

                hash = 29 * hash + this.unknownFields.hashCode();
                this.memoizedHashCode = hash;
                return hash;
            }
        }

        public static cz.calvadex.BucketInfoOuterClass.BucketIds parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static cz.calvadex.BucketInfoOuterClass.BucketIds parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static cz.calvadex.BucketInfoOuterClass.BucketIds parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static cz.calvadex.BucketInfoOuterClass.BucketIds parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static cz.calvadex.BucketInfoOuterClass.BucketIds parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static cz.calvadex.BucketInfoOuterClass.BucketIds parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static cz.calvadex.BucketInfoOuterClass.BucketIds parseFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static cz.calvadex.BucketInfoOuterClass.BucketIds parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static cz.calvadex.BucketInfoOuterClass.BucketIds parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static cz.calvadex.BucketInfoOuterClass.BucketIds parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static cz.calvadex.BucketInfoOuterClass.BucketIds parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static cz.calvadex.BucketInfoOuterClass.BucketIds parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public cz.calvadex.BucketInfoOuterClass.BucketIds.Builder newBuilderForType() {
            return newBuilder();
        }

        public static cz.calvadex.BucketInfoOuterClass.BucketIds.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static cz.calvadex.BucketInfoOuterClass.BucketIds.Builder newBuilder(cz.calvadex.BucketInfoOuterClass.BucketIds prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public cz.calvadex.BucketInfoOuterClass.BucketIds.Builder toBuilder() {
            return this == DEFAULT_INSTANCE?new cz.calvadex.BucketInfoOuterClass.BucketIds.Builder():(new cz.calvadex.BucketInfoOuterClass.BucketIds.Builder()).mergeFrom(this);
        }

        protected cz.calvadex.BucketInfoOuterClass.BucketIds.Builder newBuilderForType(BuilderParent parent) {
            cz.calvadex.BucketInfoOuterClass.BucketIds.Builder builder = new cz.calvadex.BucketInfoOuterClass.BucketIds.Builder(parent);
            return builder;
        }

        public static cz.calvadex.BucketInfoOuterClass.BucketIds getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<cz.calvadex.BucketInfoOuterClass.BucketIds> parser() {
            return PARSER;
        }

        public Parser<cz.calvadex.BucketInfoOuterClass.BucketIds> getParserForType() {
            return PARSER;
        }

        public cz.calvadex.BucketInfoOuterClass.BucketIds getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        private static final BucketIds DEFAULT_INSTANCE;
        private static final Parser<BucketIds> PARSER;

        static {
            DEFAULT_INSTANCE = new BucketIds();
            PARSER = new AbstractParser<cz.calvadex.BucketInfoOuterClass.BucketIds>() {
                public BucketIds parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                    return new BucketIds(input, extensionRegistry);
                }
            };
        }

        public static final class Builder extends GeneratedMessageV3.Builder<cz.calvadex.BucketInfoOuterClass.BucketIds.Builder> implements cz.calvadex.BucketInfoOuterClass.BucketIdsOrBuilder {
            private int bucketIdsCase_;
            private Object bucketIds_;
            private SingleFieldBuilderV3<Range, Range.Builder, RangeOrBuilder> rangeBuilder_;
            private SingleFieldBuilderV3<List, List.Builder, ListOrBuilder> listBuilder_;

            public static final Descriptors.Descriptor getDescriptor() {
                return BucketInfoOuterClass.internal_static_cz_calvadex_BucketIds_descriptor;
            }

            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return BucketInfoOuterClass.internal_static_cz_calvadex_BucketIds_fieldAccessorTable.ensureFieldAccessorsInitialized(BucketIds.class, cz.calvadex.BucketInfoOuterClass.BucketIds.Builder.class);
            }

            private Builder() {
                this.bucketIdsCase_ = 0;
                this.maybeForceBuilderInitialization();
            }

            private Builder(BuilderParent parent) {
                super(parent);
                this.bucketIdsCase_ = 0;
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if(cz.calvadex.BucketInfoOuterClass.BucketIds.alwaysUseFieldBuilders) {
                    ;
                }

            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Builder clear() {
                super.clear();
                this.bucketIdsCase_ = 0;
                this.bucketIds_ = null;
                return this;
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return BucketInfoOuterClass.internal_static_cz_calvadex_BucketIds_descriptor;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds getDefaultInstanceForType() {
                return cz.calvadex.BucketInfoOuterClass.BucketIds.getDefaultInstance();
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds build() {
                cz.calvadex.BucketInfoOuterClass.BucketIds result = this.buildPartial();
                if(!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds buildPartial() {
                cz.calvadex.BucketInfoOuterClass.BucketIds result = new cz.calvadex.BucketInfoOuterClass.BucketIds(this);
                if(this.bucketIdsCase_ == 1) {
                    if(this.rangeBuilder_ == null) {
                        result.bucketIds_ = this.bucketIds_;
                    } else {
                        result.bucketIds_ = this.rangeBuilder_.build();
                    }
                }

                if(this.bucketIdsCase_ == 2) {
                    if(this.listBuilder_ == null) {
                        result.bucketIds_ = this.bucketIds_;
                    } else {
                        result.bucketIds_ = this.listBuilder_.build();
                    }
                }

                result.bucketIdsCase_ = this.bucketIdsCase_;
                this.onBuilt();
                return result;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Builder clone() {
                return super.clone();
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return super.setField(field, value);
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Builder clearField(Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return super.addRepeatedField(field, value);
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Builder mergeFrom(Message other) {
                if(other instanceof cz.calvadex.BucketInfoOuterClass.BucketIds) {
                    return this.mergeFrom((BucketIds)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Builder mergeFrom(cz.calvadex.BucketInfoOuterClass.BucketIds other) {
                if(other == cz.calvadex.BucketInfoOuterClass.BucketIds.getDefaultInstance()) {
                    return this;
                } else {
                    switch(other.getBucketIdsCase()) {
                        case RANGE:
                            this.mergeRange(other.getRange());
                            break;
                        case LIST:
                            this.mergeList(other.getList());
                            break;
                        default:
                            break;
                    }

                    this.mergeUnknownFields(other.unknownFields);
                    this.onChanged();
                    return this;
                }
            }

            public final boolean isInitialized() {
                return true;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                cz.calvadex.BucketInfoOuterClass.BucketIds parsedMessage = null;

                try {
                    parsedMessage = (cz.calvadex.BucketInfoOuterClass.BucketIds)BucketIds.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (cz.calvadex.BucketInfoOuterClass.BucketIds)e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if(parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }

                }

                return this;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.BucketIdsCase getBucketIdsCase() {
                return cz.calvadex.BucketInfoOuterClass.BucketIds.BucketIdsCase.forNumber(this.bucketIdsCase_);
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Builder clearBucketIds() {
                this.bucketIdsCase_ = 0;
                this.bucketIds_ = null;
                this.onChanged();
                return this;
            }

            public boolean hasRange() {
                return this.bucketIdsCase_ == 1;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Range getRange() {
                return this.rangeBuilder_ == null?(this.bucketIdsCase_ == 1?(Range)this.bucketIds_: Range.getDefaultInstance()):(this.bucketIdsCase_ == 1?this.rangeBuilder_.getMessage(): Range.getDefaultInstance());
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Builder setRange(cz.calvadex.BucketInfoOuterClass.BucketIds.Range value) {
                if(this.rangeBuilder_ == null) {
                    if(value == null) {
                        throw new NullPointerException();
                    }

                    this.bucketIds_ = value;
                    this.onChanged();
                } else {
                    this.rangeBuilder_.setMessage(value);
                }

                this.bucketIdsCase_ = 1;
                return this;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Builder setRange(cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder builderForValue) {
                if(this.rangeBuilder_ == null) {
                    this.bucketIds_ = builderForValue.build();
                    this.onChanged();
                } else {
                    this.rangeBuilder_.setMessage(builderForValue.build());
                }

                this.bucketIdsCase_ = 1;
                return this;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Builder mergeRange(cz.calvadex.BucketInfoOuterClass.BucketIds.Range value) {
                if(this.rangeBuilder_ == null) {
                    if(this.bucketIdsCase_ == 1 && this.bucketIds_ != Range.getDefaultInstance()) {
                        this.bucketIds_ = Range.newBuilder((Range)this.bucketIds_).mergeFrom(value).buildPartial();
                    } else {
                        this.bucketIds_ = value;
                    }

                    this.onChanged();
                } else {
                    if(this.bucketIdsCase_ == 1) {
                        this.rangeBuilder_.mergeFrom(value);
                    } else {
                        this.rangeBuilder_.setMessage(value);
                    }
                }

                this.bucketIdsCase_ = 1;
                return this;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Builder clearRange() {
                if(this.rangeBuilder_ == null) {
                    if(this.bucketIdsCase_ == 1) {
                        this.bucketIdsCase_ = 0;
                        this.bucketIds_ = null;
                        this.onChanged();
                    }
                } else {
                    if(this.bucketIdsCase_ == 1) {
                        this.bucketIdsCase_ = 0;
                        this.bucketIds_ = null;
                    }

                    this.rangeBuilder_.clear();
                }

                return this;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder getRangeBuilder() {
                return (cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder) this.getRangeFieldBuilder().getBuilder();
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.RangeOrBuilder getRangeOrBuilder() {
                return this.bucketIdsCase_ == 1 && this.rangeBuilder_ != null?this.rangeBuilder_.getMessageOrBuilder():(this.bucketIdsCase_ == 1?(cz.calvadex.BucketInfoOuterClass.BucketIds.Range)this.bucketIds_: Range.getDefaultInstance());
            }

            private SingleFieldBuilderV3<Range, Range.Builder, RangeOrBuilder> getRangeFieldBuilder() {
                if(this.rangeBuilder_ == null) {
                    if(this.bucketIdsCase_ != 1) {
                        this.bucketIds_ = Range.getDefaultInstance();
                    }

                    this.rangeBuilder_ = new SingleFieldBuilderV3<>((Range)this.bucketIds_, this.getParentForChildren(), this.isClean());
                    this.bucketIds_ = null;
                }

                this.bucketIdsCase_ = 1;
                this.onChanged();
                return this.rangeBuilder_;
            }

            public boolean hasList() {
                return this.bucketIdsCase_ == 2;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.List getList() {
                return this.listBuilder_ == null?(this.bucketIdsCase_ == 2?(List)this.bucketIds_: List.getDefaultInstance()):(this.bucketIdsCase_ == 2?this.listBuilder_.getMessage(): List.getDefaultInstance());
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Builder setList(cz.calvadex.BucketInfoOuterClass.BucketIds.List value) {
                if(this.listBuilder_ == null) {
                    if(value == null) {
                        throw new NullPointerException();
                    }

                    this.bucketIds_ = value;
                    this.onChanged();
                } else {
                    this.listBuilder_.setMessage(value);
                }

                this.bucketIdsCase_ = 2;
                return this;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Builder setList(cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder builderForValue) {
                if(this.listBuilder_ == null) {
                    this.bucketIds_ = builderForValue.build();
                    this.onChanged();
                } else {
                    this.listBuilder_.setMessage(builderForValue.build());
                }

                this.bucketIdsCase_ = 2;
                return this;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Builder mergeList(cz.calvadex.BucketInfoOuterClass.BucketIds.List value) {
                if(this.listBuilder_ == null) {
                    if(this.bucketIdsCase_ == 2 && this.bucketIds_ != List.getDefaultInstance()) {
                        this.bucketIds_ = List.newBuilder((List)this.bucketIds_).mergeFrom(value).buildPartial();
                    } else {
                        this.bucketIds_ = value;
                    }

                    this.onChanged();
                } else {
                    if(this.bucketIdsCase_ == 2) {
                        this.listBuilder_.mergeFrom(value);
                    } else {
                        this.listBuilder_.setMessage(value);
                    }
                }

                this.bucketIdsCase_ = 2;
                return this;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Builder clearList() {
                if(this.listBuilder_ == null) {
                    if(this.bucketIdsCase_ == 2) {
                        this.bucketIdsCase_ = 0;
                        this.bucketIds_ = null;
                        this.onChanged();
                    }
                } else {
                    if(this.bucketIdsCase_ == 2) {
                        this.bucketIdsCase_ = 0;
                        this.bucketIds_ = null;
                    }

                    this.listBuilder_.clear();
                }

                return this;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder getListBuilder() {
                return (cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder) this.getListFieldBuilder().getBuilder();
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.ListOrBuilder getListOrBuilder() {
                return this.bucketIdsCase_ == 2 && this.listBuilder_ != null?this.listBuilder_.getMessageOrBuilder():(this.bucketIdsCase_ == 2?(cz.calvadex.BucketInfoOuterClass.BucketIds.List)this.bucketIds_: List.getDefaultInstance());
            }

            private SingleFieldBuilderV3<List, List.Builder, ListOrBuilder> getListFieldBuilder() {
                if(this.listBuilder_ == null) {
                    if(this.bucketIdsCase_ != 2) {
                        this.bucketIds_ = List.getDefaultInstance();
                    }

                    this.listBuilder_ = new SingleFieldBuilderV3<>((List)this.bucketIds_, this.getParentForChildren(), this.isClean());
                    this.bucketIds_ = null;
                }

                this.bucketIdsCase_ = 2;
                this.onChanged();
                return this.listBuilder_;
            }

            public final cz.calvadex.BucketInfoOuterClass.BucketIds.Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            public final cz.calvadex.BucketInfoOuterClass.BucketIds.Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }

        public interface ListOrBuilder extends MessageOrBuilder {
            java.util.List<Integer> getValuesList();

            int getValuesCount();

            int getValues(int index);
        }

        public interface RangeOrBuilder extends MessageOrBuilder {
            int getStart();

            int getEnd();
        }

        public static final class List extends GeneratedMessageV3 implements cz.calvadex.BucketInfoOuterClass.BucketIds.ListOrBuilder {
            private static final long serialVersionUID = 0L;
            public static final int VALUES_FIELD_NUMBER = 1;
            private Internal.IntList values_;
            private byte memoizedIsInitialized;

            private List(GeneratedMessageV3.Builder<?> builder) {
                super(builder);
                this.memoizedIsInitialized = -1;
            }

            private List() {
                this.values_ = emptyIntList();
                this.memoizedIsInitialized = -1;
            }

            protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
                return new List();
            }

            public final UnknownFieldSet getUnknownFields() {
                return this.unknownFields;
            }

            private List(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                this();
                if(extensionRegistry == null) {
                    throw new NullPointerException();
                }
                int mutable_bitField0_ = 0;
                UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();

                try {
                    boolean done = false;

                    while(!done) {
                        int tag = input.readTag();
                        switch(tag) {
                            case 0:
                                done = true;
                                break;
                            case 8:
                                if((mutable_bitField0_ & 1) == 0) {
                                    this.values_ = newIntList();
                                    mutable_bitField0_ |= 1;
                                }

                                this.values_.addInt(input.readUInt32());
                                break;
                            case 10:
                                int length = input.readRawVarint32();
                                int limit = input.pushLimit(length);
                                if((mutable_bitField0_ & 1) == 0 && input.getBytesUntilLimit() > 0) {
                                    this.values_ = newIntList();
                                    mutable_bitField0_ |= 1;
                                }

                                while(input.getBytesUntilLimit() > 0) {
                                    this.values_.addInt(input.readUInt32());
                                }

                                input.popLimit(limit);
                                break;
                            default:
                                if(!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                    done = true;
                                }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
                } finally {
                    if((mutable_bitField0_ & 1) != 0) {
                        this.values_.makeImmutable();
                    }

                    this.unknownFields = unknownFields.build();
                    this.makeExtensionsImmutable();
                }
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return BucketInfoOuterClass.internal_static_cz_calvadex_BucketIds_List_descriptor;
            }

            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return BucketInfoOuterClass.internal_static_cz_calvadex_BucketIds_List_fieldAccessorTable.ensureFieldAccessorsInitialized(List.class, cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder.class);
            }

            public java.util.List<Integer> getValuesList() {
                return this.values_;
            }

            public int getValuesCount() {
                return this.values_.size();
            }

            public int getValues(int index) {
                return this.values_.getInt(index);
            }

            private int valuesMemoizedSerializedSize = -1;
            public final boolean isInitialized() {
                byte isInitialized = this.memoizedIsInitialized;
                if(isInitialized == 1) {
                    return true;
                } else if(isInitialized == 0) {
                    return false;
                } else {
                    this.memoizedIsInitialized = 1;
                    return true;
                }
            }

            public void writeTo(CodedOutputStream output) throws IOException {
                this.getSerializedSize();
                if(this.getValuesList().size() > 0) {
                    output.writeUInt32NoTag(10);
                    output.writeUInt32NoTag(this.valuesMemoizedSerializedSize);
                }

                for(int i = 0; i < this.values_.size(); ++i) {
                    output.writeUInt32NoTag(this.values_.getInt(i));
                }

                this.unknownFields.writeTo(output);
            }

            public int getSerializedSize() {
                int size = this.memoizedSize;
                if(size != -1) {
                    return size;
                } else {
                    size = 0;
                    int dataSize = 0;

                    for(int i = 0; i < this.values_.size(); ++i) {
                        dataSize += CodedOutputStream.computeUInt32SizeNoTag(this.values_.getInt(i));
                    }

                    size += dataSize;
                    if(!this.getValuesList().isEmpty()) {
                        ++size;
                        size += CodedOutputStream.computeInt32SizeNoTag(dataSize);
                    }

                    this.valuesMemoizedSerializedSize = dataSize;
                    size += this.unknownFields.getSerializedSize();
                    this.memoizedSize = size;
                    return size;
                }
            }

            public boolean equals(Object obj) {
                if(obj == this) {
                    return true;
                } else if(!(obj instanceof cz.calvadex.BucketInfoOuterClass.BucketIds.List)) {
                    return super.equals(obj);
                } else {
                    cz.calvadex.BucketInfoOuterClass.BucketIds.List other = (cz.calvadex.BucketInfoOuterClass.BucketIds.List)obj;
                    if(!this.getValuesList().equals(other.getValuesList())) {
                        return false;
                    } else {
                        return this.unknownFields.equals(other.unknownFields);
                    }
                }
            }

            public int hashCode() {
                if(this.memoizedHashCode != 0) {
                    return this.memoizedHashCode;
                } else {
                    int hash = 41;
                    hash = 19 * hash + getDescriptor().hashCode();
                    if(this.getValuesCount() > 0) {
                        hash = 37 * hash + 1;
                        hash = 53 * hash + this.getValuesList().hashCode();
                    }

                    hash = 29 * hash + this.unknownFields.hashCode();
                    this.memoizedHashCode = hash;
                    return hash;
                }
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.List parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.List parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.List parseFrom(ByteString data) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.List parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.List parseFrom(byte[] data) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.List parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.List parseFrom(InputStream input) throws IOException {
                return GeneratedMessageV3.parseWithIOException(PARSER, input);
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.List parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.List parseDelimitedFrom(InputStream input) throws IOException {
                return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.List parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.List parseFrom(CodedInputStream input) throws IOException {
                return GeneratedMessageV3.parseWithIOException(PARSER, input);
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.List parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder newBuilderForType() {
                return newBuilder();
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder newBuilder() {
                return DEFAULT_INSTANCE.toBuilder();
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder newBuilder(cz.calvadex.BucketInfoOuterClass.BucketIds.List prototype) {
                return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder toBuilder() {
                return this == DEFAULT_INSTANCE?new cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder():(new cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder()).mergeFrom(this);
            }

            protected cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder newBuilderForType(BuilderParent parent) {
                cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder builder = new cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder(parent);
                return builder;
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.List getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            public static Parser<cz.calvadex.BucketInfoOuterClass.BucketIds.List> parser() {
                return PARSER;
            }

            public Parser<cz.calvadex.BucketInfoOuterClass.BucketIds.List> getParserForType() {
                return PARSER;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.List getDefaultInstanceForType() {
                return DEFAULT_INSTANCE;
            }

            private static final List DEFAULT_INSTANCE;
            private static final Parser<List> PARSER;

            static {
                DEFAULT_INSTANCE = new List();
                PARSER = new AbstractParser<cz.calvadex.BucketInfoOuterClass.BucketIds.List>() {
                    public List parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                        return new List(input, extensionRegistry);
                    }
                };
            }

            public static final class Builder extends GeneratedMessageV3.Builder<cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder> implements cz.calvadex.BucketInfoOuterClass.BucketIds.ListOrBuilder {
                private int bitField0_;
                private Internal.IntList values_;

                public static final Descriptors.Descriptor getDescriptor() {
                    return BucketInfoOuterClass.internal_static_cz_calvadex_BucketIds_List_descriptor;
                }

                protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                    return BucketInfoOuterClass.internal_static_cz_calvadex_BucketIds_List_fieldAccessorTable.ensureFieldAccessorsInitialized(List.class, cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder.class);
                }

                private Builder() {
                    this.values_ = List.emptyIntList();
                    this.maybeForceBuilderInitialization();
                }

                private Builder(BuilderParent parent) {
                    super(parent);
                    this.values_ = List.emptyIntList();
                    this.maybeForceBuilderInitialization();
                }

                private void maybeForceBuilderInitialization() {
                    if(cz.calvadex.BucketInfoOuterClass.BucketIds.List.alwaysUseFieldBuilders) {
                        ;
                    }

                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder clear() {
                    super.clear();
                    this.values_ = List.emptyIntList();
                    this.bitField0_ &= -2;
                    return this;
                }

                public Descriptors.Descriptor getDescriptorForType() {
                    return BucketInfoOuterClass.internal_static_cz_calvadex_BucketIds_List_descriptor;
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.List getDefaultInstanceForType() {
                    return cz.calvadex.BucketInfoOuterClass.BucketIds.List.getDefaultInstance();
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.List build() {
                    cz.calvadex.BucketInfoOuterClass.BucketIds.List result = this.buildPartial();
                    if(!result.isInitialized()) {
                        throw newUninitializedMessageException(result);
                    } else {
                        return result;
                    }
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.List buildPartial() {
                    cz.calvadex.BucketInfoOuterClass.BucketIds.List result = new cz.calvadex.BucketInfoOuterClass.BucketIds.List(this);
                    int from_bitField0_ = this.bitField0_;
                    if((this.bitField0_ & 1) != 0) {
                        this.values_.makeImmutable();
                        this.bitField0_ &= -2;
                    }

                    result.values_ = this.values_;
                    this.onBuilt();
                    return result;
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder clone() {
                    return super.clone();
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder setField(Descriptors.FieldDescriptor field, Object value) {
                    return super.setField(field, value);
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder clearField(Descriptors.FieldDescriptor field) {
                    return super.clearField(field);
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                    return super.clearOneof(oneof);
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                    return super.setRepeatedField(field, index, value);
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                    return super.addRepeatedField(field, value);
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder mergeFrom(Message other) {
                    if(other instanceof cz.calvadex.BucketInfoOuterClass.BucketIds.List) {
                        return this.mergeFrom((List)other);
                    } else {
                        super.mergeFrom(other);
                        return this;
                    }
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder mergeFrom(cz.calvadex.BucketInfoOuterClass.BucketIds.List other) {
                    if(other == cz.calvadex.BucketInfoOuterClass.BucketIds.List.getDefaultInstance()) {
                        return this;
                    } else {
                        if(!other.values_.isEmpty()) {
                            if(this.values_.isEmpty()) {
                                this.values_ = other.values_;
                                this.bitField0_ &= -2;
                            } else {
                                this.ensureValuesIsMutable();
                                this.values_.addAll(other.values_);
                            }

                            this.onChanged();
                        }

                        this.mergeUnknownFields(other.unknownFields);
                        this.onChanged();
                        return this;
                    }
                }

                public final boolean isInitialized() {
                    return true;
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                    cz.calvadex.BucketInfoOuterClass.BucketIds.List parsedMessage = null;

                    try {
                        parsedMessage = (cz.calvadex.BucketInfoOuterClass.BucketIds.List)List.PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        parsedMessage = (cz.calvadex.BucketInfoOuterClass.BucketIds.List)e.getUnfinishedMessage();
                        throw e.unwrapIOException();
                    } finally {
                        if(parsedMessage != null) {
                            this.mergeFrom(parsedMessage);
                        }

                    }

                    return this;
                }

                private void ensureValuesIsMutable() {
                    if((this.bitField0_ & 1) == 0) {
                        this.values_ = List.mutableCopy(this.values_);
                        this.bitField0_ |= 1;
                    }

                }

                public java.util.List<Integer> getValuesList() {
                    return (this.bitField0_ & 1) != 0 ? Collections.unmodifiableList(this.values_) : this.values_;
                }

                public int getValuesCount() {
                    return this.values_.size();
                }

                public int getValues(int index) {
                    return this.values_.getInt(index);
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder setValues(int index, int value) {
                    this.ensureValuesIsMutable();
                    this.values_.setInt(index, value);
                    this.onChanged();
                    return this;
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder addValues(int value) {
                    this.ensureValuesIsMutable();
                    this.values_.addInt(value);
                    this.onChanged();
                    return this;
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder addAllValues(Iterable<? extends Integer> values) {
                    this.ensureValuesIsMutable();
                    AbstractMessageLite.Builder.addAll(values, this.values_);
                    this.onChanged();
                    return this;
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder clearValues() {
                    this.values_ = List.emptyIntList();
                    this.bitField0_ &= -2;
                    this.onChanged();
                    return this;
                }

                public final cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder setUnknownFields(UnknownFieldSet unknownFields) {
                    return super.setUnknownFields(unknownFields);
                }

                public final cz.calvadex.BucketInfoOuterClass.BucketIds.List.Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                    return super.mergeUnknownFields(unknownFields);
                }
            }
        }

        public static final class Range extends GeneratedMessageV3 implements cz.calvadex.BucketInfoOuterClass.BucketIds.RangeOrBuilder {
            private static final long serialVersionUID = 0L;
            public static final int START_FIELD_NUMBER = 1;
            private int start_;
            public static final int END_FIELD_NUMBER = 2;
            private int end_;
            private byte memoizedIsInitialized;

            private Range(GeneratedMessageV3.Builder<?> builder) {
                super(builder);
                this.memoizedIsInitialized = -1;
            }

            private Range() {
                this.memoizedIsInitialized = -1;
            }

            protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
                return new Range();
            }

            public final UnknownFieldSet getUnknownFields() {
                return this.unknownFields;
            }

            private Range(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                this();
                if(extensionRegistry == null) {
                    throw new NullPointerException();
                }
                UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();

                try {
                    boolean done = false;

                    while(!done) {
                        int tag = input.readTag();
                        switch(tag) {
                            case 0:
                                done = true;
                                break;
                            case 8:
                                this.start_ = input.readUInt32();
                                break;
                            case 16:
                                this.end_ = input.readUInt32();
                                break;
                            default:
                                if(!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                    done = true;
                                }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
                } finally {
                    this.unknownFields = unknownFields.build();
                    this.makeExtensionsImmutable();
                }
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return BucketInfoOuterClass.internal_static_cz_calvadex_BucketIds_Range_descriptor;
            }

            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return BucketInfoOuterClass.internal_static_cz_calvadex_BucketIds_Range_fieldAccessorTable.ensureFieldAccessorsInitialized(Range.class, cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder.class);
            }

            public int getStart() {
                return this.start_;
            }

            public int getEnd() {
                return this.end_;
            }

            public final boolean isInitialized() {
                byte isInitialized = this.memoizedIsInitialized;
                if(isInitialized == 1) {
                    return true;
                } else if(isInitialized == 0) {
                    return false;
                } else {
                    this.memoizedIsInitialized = 1;
                    return true;
                }
            }

            public void writeTo(CodedOutputStream output) throws IOException {
                if(this.start_ != 0) {
                    output.writeUInt32(1, this.start_);
                }

                if(this.end_ != 0) {
                    output.writeUInt32(2, this.end_);
                }

                this.unknownFields.writeTo(output);
            }

            public int getSerializedSize() {
                int size = this.memoizedSize;
                if(size != -1) {
                    return size;
                } else {
                    size = 0;
                    if(this.start_ != 0) {
                        size += CodedOutputStream.computeUInt32Size(1, this.start_);
                    }

                    if(this.end_ != 0) {
                        size += CodedOutputStream.computeUInt32Size(2, this.end_);
                    }

                    size += this.unknownFields.getSerializedSize();
                    this.memoizedSize = size;
                    return size;
                }
            }

            public boolean equals(Object obj) {
                if(obj == this) {
                    return true;
                } else if(!(obj instanceof cz.calvadex.BucketInfoOuterClass.BucketIds.Range)) {
                    return super.equals(obj);
                } else {
                    cz.calvadex.BucketInfoOuterClass.BucketIds.Range other = (cz.calvadex.BucketInfoOuterClass.BucketIds.Range)obj;
                    if(this.getStart() != other.getStart()) {
                        return false;
                    } else if(this.getEnd() != other.getEnd()) {
                        return false;
                    } else {
                        return this.unknownFields.equals(other.unknownFields);
                    }
                }
            }

            public int hashCode() {
                if(this.memoizedHashCode != 0) {
                    return this.memoizedHashCode;
                } else {
                    int hash = 41;
                    hash = 19 * hash + getDescriptor().hashCode();
                    hash = 37 * hash + 1;
                    hash = 53 * hash + this.getStart();
                    hash = 37 * hash + 2;
                    hash = 53 * hash + this.getEnd();
                    hash = 29 * hash + this.unknownFields.hashCode();
                    this.memoizedHashCode = hash;
                    return hash;
                }
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.Range parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.Range parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.Range parseFrom(ByteString data) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.Range parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.Range parseFrom(byte[] data) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.Range parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.Range parseFrom(InputStream input) throws IOException {
                return GeneratedMessageV3.parseWithIOException(PARSER, input);
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.Range parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.Range parseDelimitedFrom(InputStream input) throws IOException {
                return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.Range parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.Range parseFrom(CodedInputStream input) throws IOException {
                return GeneratedMessageV3.parseWithIOException(PARSER, input);
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.Range parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder newBuilderForType() {
                return newBuilder();
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder newBuilder() {
                return DEFAULT_INSTANCE.toBuilder();
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder newBuilder(cz.calvadex.BucketInfoOuterClass.BucketIds.Range prototype) {
                return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder toBuilder() {
                return this == DEFAULT_INSTANCE?new cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder():(new cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder()).mergeFrom(this);
            }

            protected cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder newBuilderForType(BuilderParent parent) {
                cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder builder = new cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder(parent);
                return builder;
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.Range getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            public static Parser<cz.calvadex.BucketInfoOuterClass.BucketIds.Range> parser() {
                return PARSER;
            }

            public Parser<cz.calvadex.BucketInfoOuterClass.BucketIds.Range> getParserForType() {
                return PARSER;
            }

            public cz.calvadex.BucketInfoOuterClass.BucketIds.Range getDefaultInstanceForType() {
                return DEFAULT_INSTANCE;
            }

            private static final Range DEFAULT_INSTANCE;
            private static final Parser<Range> PARSER;

            static {
                DEFAULT_INSTANCE = new Range();
                PARSER = new AbstractParser<cz.calvadex.BucketInfoOuterClass.BucketIds.Range>() {
                    public Range parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                        return new Range(input, extensionRegistry);
                    }
                };
            }

            public static final class Builder extends GeneratedMessageV3.Builder<cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder> implements cz.calvadex.BucketInfoOuterClass.BucketIds.RangeOrBuilder {
                private int start_;
                private int end_;

                public static final Descriptors.Descriptor getDescriptor() {
                    return BucketInfoOuterClass.internal_static_cz_calvadex_BucketIds_Range_descriptor;
                }

                protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                    return BucketInfoOuterClass.internal_static_cz_calvadex_BucketIds_Range_fieldAccessorTable.ensureFieldAccessorsInitialized(Range.class, cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder.class);
                }

                private Builder() {
                    this.maybeForceBuilderInitialization();
                }

                private Builder(BuilderParent parent) {
                    super(parent);
                    this.maybeForceBuilderInitialization();
                }

                private void maybeForceBuilderInitialization() {
                    if(cz.calvadex.BucketInfoOuterClass.BucketIds.Range.alwaysUseFieldBuilders) {
                        ;
                    }

                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder clear() {
                    super.clear();
                    this.start_ = 0;
                    this.end_ = 0;
                    return this;
                }

                public Descriptors.Descriptor getDescriptorForType() {
                    return BucketInfoOuterClass.internal_static_cz_calvadex_BucketIds_Range_descriptor;
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.Range getDefaultInstanceForType() {
                    return cz.calvadex.BucketInfoOuterClass.BucketIds.Range.getDefaultInstance();
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.Range build() {
                    cz.calvadex.BucketInfoOuterClass.BucketIds.Range result = this.buildPartial();
                    if(!result.isInitialized()) {
                        throw newUninitializedMessageException(result);
                    } else {
                        return result;
                    }
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.Range buildPartial() {
                    cz.calvadex.BucketInfoOuterClass.BucketIds.Range result = new cz.calvadex.BucketInfoOuterClass.BucketIds.Range(this);
                    result.start_ = this.start_;
                    result.end_ = this.end_;
                    this.onBuilt();
                    return result;
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder clone() {
                    return super.clone();
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder setField(Descriptors.FieldDescriptor field, Object value) {
                    return super.setField(field, value);
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder clearField(Descriptors.FieldDescriptor field) {
                    return super.clearField(field);
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                    return super.clearOneof(oneof);
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                    return super.setRepeatedField(field, index, value);
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                    return super.addRepeatedField(field, value);
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder mergeFrom(Message other) {
                    if(other instanceof cz.calvadex.BucketInfoOuterClass.BucketIds.Range) {
                        return this.mergeFrom((Range)other);
                    } else {
                        super.mergeFrom(other);
                        return this;
                    }
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder mergeFrom(cz.calvadex.BucketInfoOuterClass.BucketIds.Range other) {
                    if(other == cz.calvadex.BucketInfoOuterClass.BucketIds.Range.getDefaultInstance()) {
                        return this;
                    } else {
                        if(other.getStart() != 0) {
                            this.setStart(other.getStart());
                        }

                        if(other.getEnd() != 0) {
                            this.setEnd(other.getEnd());
                        }

                        this.mergeUnknownFields(other.unknownFields);
                        this.onChanged();
                        return this;
                    }
                }

                public final boolean isInitialized() {
                    return true;
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                    cz.calvadex.BucketInfoOuterClass.BucketIds.Range parsedMessage = null;

                    try {
                        parsedMessage = (cz.calvadex.BucketInfoOuterClass.BucketIds.Range)Range.PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        parsedMessage = (cz.calvadex.BucketInfoOuterClass.BucketIds.Range)e.getUnfinishedMessage();
                        throw e.unwrapIOException();
                    } finally {
                        if(parsedMessage != null) {
                            this.mergeFrom(parsedMessage);
                        }

                    }

                    return this;
                }

                public int getStart() {
                    return this.start_;
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder setStart(int value) {
                    this.start_ = value;
                    this.onChanged();
                    return this;
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder clearStart() {
                    this.start_ = 0;
                    this.onChanged();
                    return this;
                }

                public int getEnd() {
                    return this.end_;
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder setEnd(int value) {
                    this.end_ = value;
                    this.onChanged();
                    return this;
                }

                public cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder clearEnd() {
                    this.end_ = 0;
                    this.onChanged();
                    return this;
                }

                public final cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder setUnknownFields(UnknownFieldSet unknownFields) {
                    return super.setUnknownFields(unknownFields);
                }

                public final cz.calvadex.BucketInfoOuterClass.BucketIds.Range.Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                    return super.mergeUnknownFields(unknownFields);
                }
            }
        }

        public static enum BucketIdsCase implements Internal.EnumLite, AbstractMessageLite.InternalOneOfEnum {
            RANGE(1),
            LIST(2),
            BUCKETIDS_NOT_SET(0);

            private final int value;

            private BucketIdsCase(int value) {
                this.value = value;
            }

            @Deprecated
            public static cz.calvadex.BucketInfoOuterClass.BucketIds.BucketIdsCase valueOf(int value) {
                return forNumber(value);
            }

            public static cz.calvadex.BucketInfoOuterClass.BucketIds.BucketIdsCase forNumber(int value) {
                switch(value) {
                    case 0:
                        return BUCKETIDS_NOT_SET;
                    case 1:
                        return RANGE;
                    case 2:
                        return LIST;
                    default:
                        return null;
                }
            }

            public int getNumber() {
                return this.value;
            }
        }
    }

    public interface BucketIdsOrBuilder extends MessageOrBuilder {
        boolean hasRange();

        cz.calvadex.BucketInfoOuterClass.BucketIds.Range getRange();

        cz.calvadex.BucketInfoOuterClass.BucketIds.RangeOrBuilder getRangeOrBuilder();

        boolean hasList();

        cz.calvadex.BucketInfoOuterClass.BucketIds.List getList();

        cz.calvadex.BucketInfoOuterClass.BucketIds.ListOrBuilder getListOrBuilder();

        cz.calvadex.BucketInfoOuterClass.BucketIds.BucketIdsCase getBucketIdsCase();
    }

    public interface BucketInfoOrBuilder extends MessageOrBuilder {
        int getBucketId();

        java.util.List<Integer> getBlockIdsList();

        int getBlockIdsCount();

        int getBlockIds(int index);
    }
}
