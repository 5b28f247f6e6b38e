/*
 * Holds five protobuf-lite messages (CacheEvent, ImageFrame, Landmark, ModelDescriptor and
 * ClientInfo) and the enums they use. Callers get a Builder from newBuilder where one is offered.
 * Each builder setter first copies the message if build() has already run, then calls the
 * message's private setter. That setter stores the value and raises a presence bit in bitField0_.
 * Each message's dynamicMethod serves the protobuf runtime: it creates instances and builders,
 * returns the shared default instance, describes the fields through newMessageInfo and lazily
 * builds one parser per class. Each static initializer builds and registers the default instance
 * before any builder can start from it.
 */
package com.google.android.gms.internal.proto;

// Lite protobuf message types with their builders and enums.
public final class VisionProto {

    /**
     * Event record with a timestamp, a source enum number, four flags, an elapsed time and a list
     * of Landmark messages; the builder sets the timestamp, source and three of the flags.
     */
    public static final class CacheEvent extends GeneratedMessageLite<CacheEvent, CacheEvent.Builder>
            implements MessageLiteOrBuilder {
        /**
         * Single shared default instance, set once in the static initializer. Builders start from
         * it, and dynamicMethod returns it in case 4.
         */
        private static final CacheEvent DEFAULT_INSTANCE;
        /**
         * Volatile, so a parser published by one thread in dynamicMethod is seen fully built by
         * other threads; it stays null until first requested.
         */
        private static volatile Parser<CacheEvent> parser;
        private long timestampMicros_;
        /**
         * Holds the enum's wire number from getNumber(), not its Java ordinal.
         */
        private int source_;
        private boolean enabled_;
        private boolean flag_;
        private boolean cacheHit_;
        private boolean warmed_;
        private int elapsedMs_;
        /**
         * Repeated Landmark entries; starts as the shared empty list, and Landmark.class appears
         * in the message-info array to name the element type.
         */
        private ProtobufList<Landmark> items_ = emptyProtobufList();
        /**
         * Presence bits: 1 timestamp, 2 source, 4 enabled, 8 cacheHit, 0x10 warmed. Calling
         * setTimestampMicros then setEnabled leaves 1 | 4 = 5, and no setter here clears a bit.
         */
        private int bitField0_;

        /**
         * Private, so instances come only from dynamicMethod, the static initializer or the
         * runtime; fields start at 0, false or the empty list, with no presence bits.
         */
        private CacheEvent() {}

        /**
         * createBuilder gets the builder through dynamicMethod, whose case 2 returns this class's
         * Builder, so the cast holds.
         */
        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        private final void setTimestampMicros(long value) {
            bitField0_ |= 1;
            this.timestampMicros_ = value;
        }

        /**
         * A null argument throws NullPointerException at getNumber() before bit 2 is set, leaving
         * the message unchanged.
         */
        private final void setSource(FieldDescriptors fieldDescriptors) {
            source_ = fieldDescriptors.getNumber();
            bitField0_ |= 2;
        }

        private final void setEnabled(boolean value) {
            bitField0_ |= 4;
            this.enabled_ = value;
        }

        // Sets the flag to true whatever the argument is.
        private final void markCacheHit(boolean value) {
            bitField0_ |= 8;
            cacheHit_ = true;
        }

        // Sets the flag to true whatever the argument is.
        private final void markWarmed(boolean value) {
            bitField0_ |= 0x10;
            warmed_ = true;
        }

        /**
         * Edits a working copy (instance) of CacheEvent; each setter returns this, so calls chain
         * as in newBuilder().setTimestampMicros(t).setEnabled(true).
         */
        public static final class Builder extends GeneratedMessageLite.MessageBuilder<CacheEvent, Builder>
                implements MessageLiteOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public final Builder setTimestampMicros(long value) {
                // After build() the message already returned must keep its values, so it is copied
                // first; clearing isBuilt lets later setters skip the copy until the next build().
                if (isBuilt) {
                    copyOnWriteInternal();
                    isBuilt = false;
                }
                ((CacheEvent) instance).setTimestampMicros(value);
                return this;
            }

            public final Builder setSource(FieldDescriptors fieldDescriptors) {
                if (isBuilt) {
                    copyOnWriteInternal();
                    isBuilt = false;
                }
                ((CacheEvent) instance).setSource(fieldDescriptors);
                return this;
            }

            public final Builder setEnabled(boolean value) {
                if (isBuilt) {
                    copyOnWriteInternal();
                    isBuilt = false;
                }
                ((CacheEvent) instance).setEnabled(value);
                return this;
            }

            /**
             * The argument is not forwarded; true is passed instead, so markCacheHit(false) still
             * leaves cacheHit_ true and bit 8 set.
             */
            public final Builder markCacheHit(boolean value) {
                if (isBuilt) {
                    copyOnWriteInternal();
                    isBuilt = false;
                }
                ((CacheEvent) instance).markCacheHit(true);
                return this;
            }

            /**
             * Like markCacheHit, this always passes true, so bit 0x10 and warmed_ end up set
             * whatever the caller gives.
             */
            public final Builder markWarmed(boolean value) {
                if (isBuilt) {
                    copyOnWriteInternal();
                    isBuilt = false;
                }
                ((CacheEvent) instance).markWarmed(true);
                return this;
            }
        }

        /**
         * Serves the protobuf runtime by returning a new object, shared data or a fixed value
         * chosen by methodToInvoke.
         */
        @Override
        protected final Object dynamicMethod(
                int methodToInvoke, Object arg1, Object arg2) {
            // methodToInvoke is looked up in ProtoSwitchMap.indexMap at methodToInvoke - 1, so the
            // cases below are table values, not raw arguments. An argument of 0 gives index -1 and
            // throws ArrayIndexOutOfBoundsException, and a table value without a case throws
            // UnsupportedOperationException.
            switch (ProtoSwitchMap.indexMap[methodToInvoke - 1]) {
                case 1:
                    return new CacheEvent();
                case 2:
                    return new Builder();
                case 3:
                    // Field description handed to newMessageInfo with the default instance; it
                    // carries the FieldDescriptors verifier for the source enum and Landmark.class
                    // for the list element type.
                    Object[] objArr = {
                            "", "", "", FieldDescriptors.internalGetVerifier(), "", "", "", "", "", "", Landmark.class
                    };
                    return newMessageInfo(DEFAULT_INSTANCE, "", objArr);
                case 4:
                    return DEFAULT_INSTANCE;
                case 5:
                    // A local copy avoids a second volatile read on the fast path once the parser
                    // exists.
                    Parser<CacheEvent> parser2 = parser;
                    if (parser2 == null) {
                        synchronized (CacheEvent.class) {
                            // Re-read under the class lock, because another thread may have
                            // created the parser between the first check and taking the lock; this
                            // keeps it to one parser per class.
                            parser2 = parser;
                            if (parser2 == null) {
                                DefaultInstanceBasedParser builder = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                // Written only after construction, so threads on the unlocked fast
                                // path read a finished parser through the volatile field.
                                parser = builder;
                                parser2 = builder;
                            }
                        }
                    }
                    return parser2;
                case 6:
                    // The same byte 1 for every instance, whatever arg1 and arg2 hold.
                    return (byte) 1;
                case 7:
                    // Returns null without reading either argument.
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        static {
            // Runs at class load, before newBuilder or a Builder constructor can read
            // DEFAULT_INSTANCE; registering lets GeneratedMessageLite look the instance up by
            // class.
            CacheEvent defaultInstance;
            defaultInstance = new CacheEvent();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(CacheEvent.class, defaultInstance);
        }
    }

    /**
     * Frame description with width, height and a pixel format; its builder sets width and format.
     */
    public static final class ImageFrame extends GeneratedMessageLite<ImageFrame, ImageFrame.Builder>
            implements MessageLiteOrBuilder {
        private static final ImageFrame DEFAULT_INSTANCE;
        private static volatile Parser<ImageFrame> parser;
        private int width_;
        private int height_;
        private int format_;
        /**
         * Bit 1 marks format and bit 2 marks width, the reverse of declaration order;
         * setWidth(640) then setFormat(NV21) leaves 2 | 1 = 3.
         */
        private int bitField0_;

        private ImageFrame() {}

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        /**
         * Stores getNumber(), so JPEG is stored as 8 though its ordinal is 5. A null format throws
         * before bit 1 is set.
         */
        private final void setFormat(ImageFormat imageFormat) {
            format_ = imageFormat.getNumber();
            bitField0_ |= 1;
        }

        private final void setWidth(int value) {
            bitField0_ |= 2;
            this.width_ = value;
        }

        public static final class Builder extends GeneratedMessageLite.MessageBuilder<ImageFrame, Builder>
                implements MessageLiteOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            /**
             * Any int is accepted, including zero and negatives, since no range is checked.
             */
            public final Builder setWidth(int value) {
                if (isBuilt) {
                    copyOnWriteInternal();
                    isBuilt = false;
                }
                ((ImageFrame) instance).setWidth(value);
                return this;
            }

            public final Builder setFormat(ImageFormat imageFormat) {
                if (isBuilt) {
                    copyOnWriteInternal();
                    isBuilt = false;
                }
                ((ImageFrame) instance).setFormat(imageFormat);
                return this;
            }
        }

        @Override
        protected final Object dynamicMethod(
                int methodToInvoke, Object arg1, Object arg2) {
            // Dispatches the same way as CacheEvent.dynamicMethod: indexMap at methodToInvoke - 1,
            // with an exception for an unmatched value.
            switch (ProtoSwitchMap.indexMap[methodToInvoke - 1]) {
                case 1:
                    return new ImageFrame();
                case 2:
                    return new Builder();
                case 3:
                    // The only enum verifier here is ImageFormat's, for the format field.
                    Object[] objArr = {
                            "", "", ImageFormat.internalGetVerifier(), "", ""
                    };
                    return newMessageInfo(DEFAULT_INSTANCE, "", objArr);
                case 4:
                    return DEFAULT_INSTANCE;
                case 5:
                    // Same double-checked lazy creation as in CacheEvent, locking on
                    // ImageFrame.class.
                    Parser<ImageFrame> parser2 = parser;
                    if (parser2 == null) {
                        synchronized (ImageFrame.class) {
                            parser2 = parser;
                            if (parser2 == null) {
                                DefaultInstanceBasedParser builder = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                parser = builder;
                                parser2 = builder;
                            }
                        }
                    }
                    return parser2;
                case 6:
                    return (byte) 1;
                case 7:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        static {
            // Builds and registers the default instance at class load, before any builder can use
            // it.
            ImageFrame defaultInstance;
            defaultInstance = new ImageFrame();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(ImageFrame.class, defaultInstance);
        }

        /** Image pixel formats. */
        public enum ImageFormat implements EnumLite {
            /**
             * Wire numbers are not in declaration order: YUV_420_888 and JPEG take 7 and 8, while
             * BITMAP, CM_SAMPLE_BUFFER_REF and UI_IMAGE take 4 to 6. Convert with getNumber(),
             * never ordinal().
             */
            UNKNOWN_FORMAT(0),
            NV16(1),
            NV21(2),
            YV12(3),
            YUV_420_888(7),
            JPEG(8),
            BITMAP(4),
            CM_SAMPLE_BUFFER_REF(5),
            UI_IMAGE(6);

            /**
             * Set in the static block below, which Java runs only after every constant has been
             * constructed.
             */
            private static final EnumLiteMap<ImageFormat> internalValueMap;
            private final int value;

            static {
                internalValueMap = new ImageFormatMap();
            }

            ImageFormat(int value) {
                this.value = value;
            }

            /**
             * Returns one shared verifier, which is placed in ImageFrame's message-info array.
             */
            public static EnumLiteVerifier internalGetVerifier() {
                return ImageFormatVerifier.INSTANCE;
            }

            /**
             * Returns the number given in the declaration; for BITMAP that is 4 while ordinal() is
             * 6.
             */
            @Override
            public final int getNumber() {
                return this.value;
            }

            /**
             * Builds "<", the class name, "@", the identity hash in hex, " number=", the wire
             * number, " name=", the constant name and ">". For NV21 this ends in number=2
             * name=NV21>; the hex part changes between runs, so don't parse or compare it.
             */
            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder("<");
                sb.append(getClass().getName()).append('@').append(Integer.toHexString(System.identityHashCode(this)));
                sb.append(" number=").append(this.value);
                return sb.append(" name=").append(name()).append('>').toString();
            }
        }
    }

    /**
     * Message with version and format ints; instances start at zero with no presence bits, and
     * CacheEvent.items_ holds them as elements.
     */
    public static final class Landmark extends GeneratedMessageLite<Landmark, Landmark.Builder>
            implements MessageLiteOrBuilder {
        private static final Landmark DEFAULT_INSTANCE;
        private static volatile Parser<Landmark> parser;
        private int version_;
        private int format_;
        private int bitField0_;

        private Landmark() {}

        public static final class Builder extends GeneratedMessageLite.MessageBuilder<Landmark, Builder>
                implements MessageLiteOrBuilder {
            /**
             * Starts from DEFAULT_INSTANCE and adds nothing beyond what MessageBuilder provides.
             */
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }

        @Override
        protected final Object dynamicMethod(
                int methodToInvoke, Object arg1, Object arg2) {
            // Same indexMap dispatch as the other messages; an argument of 0 or an unmatched table
            // value throws.
            switch (ProtoSwitchMap.indexMap[methodToInvoke - 1]) {
                case 1:
                    return new Landmark();
                case 2:
                    return new Builder();
                case 3:
                    // Carries the Format verifier for the format field.
                    Object[] objArr = {
                            "", "", Format.internalGetVerifier(), ""
                    };
                    return newMessageInfo(DEFAULT_INSTANCE, "", objArr);
                case 4:
                    return DEFAULT_INSTANCE;
                case 5:
                    // Same double-checked creation, locking on Landmark.class, so at most one
                    // parser is published.
                    Parser<Landmark> parser2 = parser;
                    if (parser2 == null) {
                        synchronized (Landmark.class) {
                            parser2 = parser;
                            if (parser2 == null) {
                                DefaultInstanceBasedParser builder = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                parser = builder;
                                parser2 = builder;
                            }
                        }
                    }
                    return parser2;
                case 6:
                    return (byte) 1;
                case 7:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        static {
            // Default instance built and registered at class load, before the Builder constructor
            // reads it.
            Landmark defaultInstance;
            defaultInstance = new Landmark();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(Landmark.class, defaultInstance);
        }

        /**
         * Numbers 0 to 3 follow declaration order, so getNumber() equals ordinal() for each
         * constant here, unlike ImageFormat.
         */
        public enum Format implements EnumLite {
            UNKNOWN(0),
            CANONICAL(1),
            TFLITE(2),
            TFLITE_SUPPORT(3);

            private static final EnumLiteMap<Format> internalValueMap;
            private final int value;

            static {
                internalValueMap = new FormatMap();
            }

            Format(int value) {
                this.value = value;
            }

            /**
             * Returns one shared verifier, which is placed in Landmark's message-info array.
             */
            public static EnumLiteVerifier internalGetVerifier() {
                return FormatVerifier.INSTANCE;
            }

            @Override
            public final int getNumber() {
                return this.value;
            }

            /**
             * Same layout as ImageFormat.toString; for TFLITE it ends in number=2 name=TFLITE>.
             */
            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder("<");
                sb.append(getClass().getName()).append('@').append(Integer.toHexString(System.identityHashCode(this)));
                sb.append(" number=").append(this.value);
                return sb.append(" name=").append(name()).append('>').toString();
            }
        }
    }

    /**
     * Describes a model by name, version, hash, source, package, quantized flag and type, plus a
     * timestamp.
     */
    public static final class ModelDescriptor extends GeneratedMessageLite<ModelDescriptor, ModelDescriptor.Builder>
            implements MessageLiteOrBuilder {
        private static final ModelDescriptor DEFAULT_INSTANCE;
        private static volatile Parser<ModelDescriptor> parser;
        private long timestampMicros_;
        /**
         * String fields start as "" rather than null, so a fresh or default instance holds no null
         * strings.
         */
        private String modelName_ = "";
        private String modelVersion_ = "";
        private String modelHash_ = "";
        /**
         * Holds a ModelSource wire number as an int.
         */
        private int modelSource_;
        private String packageName_ = "";
        private boolean quantized_;
        /**
         * Holds a ModelType wire number as an int.
         */
        private int modelType_;
        private int bitField0_;

        private ModelDescriptor() {}

        public static final class Builder extends GeneratedMessageLite.MessageBuilder<ModelDescriptor, Builder>
                implements MessageLiteOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }

        @Override
        protected final Object dynamicMethod(
                int methodToInvoke, Object arg1, Object arg2) {
            // Same indexMap dispatch as the other messages.
            switch (ProtoSwitchMap.indexMap[methodToInvoke - 1]) {
                case 1:
                    return new ModelDescriptor();
                case 2:
                    return new Builder();
                case 3:
                    // Carries two enum verifiers, ModelSource's before ModelType's, in the order
                    // modelSource_ and modelType_ are declared.
                    Object[] objArr = {
                            "", "", "", "", ModelSource.internalGetVerifier(), "", "", "", ModelType.internalGetVerifier(),
                            "", ""
                    };
                    return newMessageInfo(DEFAULT_INSTANCE, "", objArr);
                case 4:
                    return DEFAULT_INSTANCE;
                case 5:
                    // Double-checked lazy parser creation, locking on ModelDescriptor.class.
                    Parser<ModelDescriptor> parser2 = parser;
                    if (parser2 == null) {
                        synchronized (ModelDescriptor.class) {
                            parser2 = parser;
                            if (parser2 == null) {
                                DefaultInstanceBasedParser builder = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                parser = builder;
                                parser2 = builder;
                            }
                        }
                    }
                    return parser2;
                case 6:
                    return (byte) 1;
                case 7:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        static {
            // Default instance built and registered at class load.
            ModelDescriptor defaultInstance;
            defaultInstance = new ModelDescriptor();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(ModelDescriptor.class, defaultInstance);
        }

        /**
         * Numbers 0 to 6 follow declaration order, so BASE_ENTITY_EXTRACTION is stored as 6.
         */
        public enum ModelType implements EnumLite {
            TYPE_UNKNOWN(0),
            CUSTOM(1),
            AUTOML_IMAGE_LABELING(2),
            BASE_TRANSLATE(3),
            CUSTOM_OBJECT_DETECTION(4),
            CUSTOM_IMAGE_LABELING(5),
            BASE_ENTITY_EXTRACTION(6);

            private static final EnumLiteMap<ModelType> internalValueMap;
            private final int value;

            static {
                internalValueMap = new ModelTypeMap();
            }

            ModelType(int value) {
                this.value = value;
            }

            /**
             * Returns one shared verifier, which is placed in ModelDescriptor's message-info
             * array.
             */
            public static EnumLiteVerifier internalGetVerifier() {
                return ModelTypeVerifier.INSTANCE;
            }

            @Override
            public final int getNumber() {
                return this.value;
            }

            /**
             * Same layout as ImageFormat.toString, with this enum's class name and number.
             */
            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder("<");
                sb.append(getClass().getName()).append('@').append(Integer.toHexString(System.identityHashCode(this)));
                sb.append(" number=").append(this.value);
                return sb.append(" name=").append(name()).append('>').toString();
            }
        }

        /** Location from which the model was transmitted or acquired. */
        public enum ModelSource implements EnumLite {
            /**
             * Numbers 0 to 4 follow declaration order; CLOUD is stored as 3.
             */
            SOURCE_UNKNOWN(0),
            APP_ASSET(1),
            LOCAL(2),
            CLOUD(3),
            SDK_BUILT_IN(4);

            /**
             * Built in the static block after all five constants exist.
             */
            private static final EnumLiteMap<ModelSource> internalValueMap;
            private final int value;

            static {
                internalValueMap = new ModelSourceMap();
            }

            ModelSource(int value) {
                this.value = value;
            }

            public static EnumLiteVerifier internalGetVerifier() {
                return ModelSourceVerifier.INSTANCE;
            }

            @Override
            public final int getNumber() {
                return this.value;
            }

            /**
             * Same layout as the other enums' toString; for LOCAL it ends in number=2 name=LOCAL>.
             */
            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder("<");
                sb.append(getClass().getName()).append('@').append(Integer.toHexString(System.identityHashCode(this)));
                sb.append(" number=").append(this.value);
                return sb.append(" name=").append(name()).append('>').toString();
            }
        }
    }

    /**
     * Client and model metadata: seven strings the builder sets, a repeated tags list, a session
     * id and two booleans.
     */
    public static final class ClientInfo extends GeneratedMessageLite<ClientInfo, ClientInfo.Builder>
            implements MessageLiteOrBuilder {
        private static final ClientInfo DEFAULT_INSTANCE;
        private static volatile Parser<ClientInfo> parser;
        private String modelName_ = "";
        private String modelVersion_ = "";
        private String modelHash_ = "";
        private String packageName_ = "";
        private String appVersion_ = "";
        private String locale_ = "";
        private String sdkVersion_ = "";
        /**
         * Starts as the unmodifiable empty list; addAllTags swaps in a mutable copy before the
         * first append.
         */
        private ProtobufList<String> tags_ = emptyProtobufList();
        private String sessionId_ = "";
        private boolean offline_;
        private boolean cloudEnabled_;
        /**
         * Bits 1, 2, 4, 8, 0x10, 0x20 and 0x40 mark modelName, modelVersion, modelHash,
         * packageName, appVersion, locale and sdkVersion. After setModelName and setLocale it is 1
         * | 0x20 = 0x21; tags use no bit.
         */
        private int bitField0_;

        private ClientInfo() {}

        /**
         * Appends values in iteration order and keeps duplicates, so two calls with [a] and [b]
         * leave [a, b].
         */
        private final void addAllTags(Iterable<String> values) {
            ProtobufList<String> tags = this.tags_;
            // An unmodifiable list, such as the initial empty one, is replaced by a mutable copy
            // with the same elements before anything is added.
            if (!tags.isModifiable()) {
                this.tags_ = GeneratedMessageLite.mutableCopy(tags);
            }
            AbstractMessageLite.addAll(values, this.tags_);
        }

        private final void setModelName(String modelName) {
            // Dereferences the argument, so a null name throws NullPointerException here, before
            // bit 1 or the field changes.
            modelName.getClass();
            bitField0_ |= 1;
            this.modelName_ = modelName;
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        private final void setModelVersion(String modelVersion) {
            // Same null guard as setModelName; bit 2 marks the version.
            modelVersion.getClass();
            bitField0_ |= 2;
            this.modelVersion_ = modelVersion;
        }

        /**
         * Returns the shared instance from the static initializer, whose strings are all "" and
         * whose tags_ is the empty list.
         */
        public static ClientInfo getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private final void setModelHash(String modelHash) {
            modelHash.getClass();
            bitField0_ |= 4;
            this.modelHash_ = modelHash;
        }

        private final void setPackageName(String packageName) {
            packageName.getClass();
            bitField0_ |= 8;
            this.packageName_ = packageName;
        }

        private final void setAppVersion(String appVersion) {
            appVersion.getClass();
            bitField0_ |= 0x10;
            this.appVersion_ = appVersion;
        }

        private final void setLocale(String locale) {
            locale.getClass();
            bitField0_ |= 0x20;
            this.locale_ = locale;
        }

        private final void setSdkVersion(String sdkVersion) {
            sdkVersion.getClass();
            bitField0_ |= 0x40;
            this.sdkVersion_ = sdkVersion;
        }

        /**
         * Returns "" until setAppVersion stores a value; the value is never null, because
         * setAppVersion rejects null.
         */
        public final String getAppVersion() {
            return appVersion_;
        }

        /**
         * Chaining builder over a working copy of ClientInfo; each method below copies first if
         * build() already ran.
         */
        public static final class Builder extends GeneratedMessageLite.MessageBuilder<ClientInfo, Builder>
                implements MessageLiteOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            /**
             * Uses the same copy-on-write step as the setters, so tags added after build() go into
             * a copy and not into the message already built.
             */
            public final Builder addAllTags(Iterable<String> values) {
                if (isBuilt) {
                    copyOnWriteInternal();
                    isBuilt = false;
                }
                ((ClientInfo) instance).addAllTags(values);
                return this;
            }

            public final Builder setModelName(String modelName) {
                if (isBuilt) {
                    copyOnWriteInternal();
                    isBuilt = false;
                }
                ((ClientInfo) instance).setModelName(modelName);
                return this;
            }

            public final Builder setModelVersion(String modelVersion) {
                if (isBuilt) {
                    copyOnWriteInternal();
                    isBuilt = false;
                }
                ((ClientInfo) instance).setModelVersion(modelVersion);
                return this;
            }

            public final Builder setModelHash(String modelHash) {
                if (isBuilt) {
                    copyOnWriteInternal();
                    isBuilt = false;
                }
                ((ClientInfo) instance).setModelHash(modelHash);
                return this;
            }

            public final Builder setPackageName(String packageName) {
                if (isBuilt) {
                    copyOnWriteInternal();
                    isBuilt = false;
                }
                ((ClientInfo) instance).setPackageName(packageName);
                return this;
            }

            public final Builder setAppVersion(String appVersion) {
                if (isBuilt) {
                    copyOnWriteInternal();
                    isBuilt = false;
                }
                ((ClientInfo) instance).setAppVersion(appVersion);
                return this;
            }

            public final Builder setLocale(String locale) {
                if (isBuilt) {
                    copyOnWriteInternal();
                    isBuilt = false;
                }
                ((ClientInfo) instance).setLocale(locale);
                return this;
            }

            public final Builder setSdkVersion(String sdkVersion) {
                if (isBuilt) {
                    copyOnWriteInternal();
                    isBuilt = false;
                }
                ((ClientInfo) instance).setSdkVersion(sdkVersion);
                return this;
            }
        }

        @Override
        protected final Object dynamicMethod(
                int methodToInvoke, Object arg1, Object arg2) {
            switch (ProtoSwitchMap.indexMap[methodToInvoke - 1]) {
                case 1:
                    return new ClientInfo();
                case 2:
                    return new Builder();
                case 3:
                    // Contains no enum verifier and no message class, in line with the string,
                    // string-list and boolean fields declared above.
                    Object[] objArr = {
                            "", "", "", "", "", "", "", "", "", "", "", ""
                    };
                    return newMessageInfo(DEFAULT_INSTANCE, "", objArr);
                case 4:
                    return DEFAULT_INSTANCE;
                case 5:
                    // Double-checked lazy parser creation, locking on ClientInfo.class; the
                    // volatile field publishes the finished parser.
                    Parser<ClientInfo> parser2 = parser;
                    if (parser2 == null) {
                        synchronized (ClientInfo.class) {
                            parser2 = parser;
                            if (parser2 == null) {
                                DefaultInstanceBasedParser builder = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                parser = builder;
                                parser2 = builder;
                            }
                        }
                    }
                    return parser2;
                case 6:
                    return (byte) 1;
                case 7:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        static {
            // Default instance built and registered at class load, before newBuilder or
            // getDefaultInstance can return it.
            ClientInfo defaultInstance;
            defaultInstance = new ClientInfo();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(ClientInfo.class, defaultInstance);
        }
    }
}
