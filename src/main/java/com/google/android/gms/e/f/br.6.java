/*
 * Defines a set of message classes nested in br (aq, aa, ac, ad, af, am, ap, ar, plus a nested a_2
 * inside aq, am, ap and ar), all extending hg and following one pattern. A static block creates
 * one default instance and registers it through hg.a. An overridden a(int, Object, Object) then
 * returns, per operation code, a fresh instance, a fresh companion object seeded with that
 * default, the result of the inherited three-argument a, the default itself, a jb created once and
 * cached in zzh, the byte 1, or null. Operation codes pass through bs.a first, so the case labels
 * are that array's values, not the raw argument. Some classes hold others as fields: aa and ap.a_2
 * hold an ac, and aq, am, ap and ar each hold their own nested a_2.
 */
package com.google.android.gms.e.f;

/**
 * br is final and declares no fields or methods of its own; it only groups the static nested
 * classes, which are referenced as br.aq, br.ac and so on.
 */
public final class br {

    /**
     * aq passes itself and its companion b_2 as hg's type arguments, so inherited code is typed to
     * exactly this pair; aq.a_2 is a separate nested message, not the companion.
     */
    public static final class aq extends hg<aq, aq.b_2> implements ir {
        /**
         * The one default aq, assigned once in the static block; case 4 returns it, and both b_2
         * and the jb built in case 5 receive it.
         */
        private static final aq zzapm;
        /**
         * Null until case 5 first runs; volatile so a thread reading it outside the lock sees
         * either null or a fully constructed jb.
         */
        private static volatile jb<aq> zzh;
        private int zzj;
        private br.c zzany;
        private int zzanx;
        /**
         * Links each aq to one instance of its own nested message aq.a_2.
         */
        private aq.a_2 zzapl;

        /**
         * Private, so new aq objects come only from case 1 and the static block.
         */
        private aq() {
        }

        /**
         * bs.a[operation - 1] turns a 1-based operation code into a case label; an operation of 0
         * or below, or past the end of bs.a, throws ArrayIndexOutOfBoundsException before the
         * switch is reached, and a mapped value outside 1 to 7 throws
         * UnsupportedOperationException.
         */
        @Override
        protected final Object a(int operation, Object input, Object extra) {
            switch (bs.a[operation - 1]) {
                case 1:
                    // Case 1 gives a new empty aq on every call, never zzapm itself.
                    return new aq();
                case 2:
                    // Case 2 gives a new b_2, whose constructor hands it zzapm.
                    return new aq.b_2();
                case 3:
                    // Case 3 forwards zzapm, a string and a four-entry array of strings to the
                    // inherited a; unlike aq.a_2's array, this one holds no cb.b() entry.
                    return a(zzapm, "", new Object[]{"", "", "", ""});
                case 4:
                    // Case 4 returns the shared default object itself, so every caller gets the
                    // same reference.
                    return zzapm;
                case 5:
                    // Reads the volatile field once into a local, so once the jb exists the path
                    // costs one volatile read and takes no lock.
                    jb<aq> parser = zzh;
                    if (parser == null) {
                        // Re-checks under the aq.class lock so two threads that both saw null
                        // cannot each build and publish their own jb.
                        synchronized (aq.class) {
                            parser = zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(zzapm);
                                // Written only after construction finishes; the volatile write
                                // publishes the finished object to other threads.
                                zzh = parser;
                            }
                        }
                    }
                    // After the first call this is always the same cached jb.
                    return parser;
                case 6:
                    // Case 6 returns 1 as a byte, boxed to Byte because the method returns Object.
                    return (byte) 1;
                case 7:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        static {
            // Runs once when aq initializes; because b_2's constructor reads aq.zzapm, creating a
            // b_2 first triggers this block, so the default exists before any companion is seeded.
            aq instance = new aq();
            zzapm = instance;
            // Registers the default with hg.a, keyed by the aq class object.
            hg.a(aq.class, instance);
        }

        /**
         * Companion of aq, tied to the pair (aq, aq.b_2) through hg.b_2.
         */
        public static final class b_2 extends hg.b_2<aq, aq.b_2> implements ir {
            private b_2() {
                // Seeds the companion with aq's default instance.
                super(aq.zzapm);
            }
        }

        /**
         * A message nested in aq with its own default, its own cached jb and companion a_3, and
         * the same seven-way dispatch as its outer class.
         */
        public static final class a_2 extends hg<aq.a_2, aq.a_2.a_3> implements ir {
            private static final aq.a_2 zzapn;
            private static volatile jb<aq.a_2> zzh;
            private int zzj;
            /**
             * zzaob, zzaoc and zzaoa recur with these same types in am.a_2, ap.a_2 and ar.a_2.
             */
            private boolean zzaob;
            private br.f zzaoc;
            private int zzaoa;

            private a_2() {
            }

            @Override
            protected final Object a(int operation, Object input, Object extra) {
                // Maps the operation through bs.a exactly as aq.a does, so both classes answer the
                // same codes the same way.
                switch (bs.a[operation - 1]) {
                    case 1:
                        return new aq.a_2();
                    case 2:
                        return new a_3();
                    case 3:
                        // Five-entry array with cb.b() at index 2, its only entry that is not a
                        // string literal.
                        return a(zzapn, "", new Object[]{"", "", cb.b(), "", ""});
                    case 4:
                        return zzapn;
                    case 5:
                        jb<aq.a_2> parser = zzh;
                        if (parser == null) {
                            // Locks on aq.a_2.class rather than aq.class, so first-time creation
                            // here never waits on the outer class's lock.
                            synchronized (aq.a_2.class) {
                                parser = zzh;
                                if (parser == null) {
                                    // Built from zzapn, this class's own default, not from the
                                    // outer aq's.
                                    parser = new hg.a_2<>(zzapn);
                                    zzh = parser;
                                }
                            }
                        }
                        return parser;
                    case 6:
                        return (byte) 1;
                    case 7:
                        return null;
                    default:
                        throw new UnsupportedOperationException();
                }
            }

            static {
                // Same one-time default creation as aq's static block, but for the nested message.
                aq.a_2 instance = new aq.a_2();
                zzapn = instance;
                hg.a(aq.a_2.class, instance);
            }

            /**
             * Companion of aq.a_2; its constructor is private, so only case 2 above creates one.
             */
            public static final class a_3 extends hg.b_2<aq.a_2, a_3> implements ir {
                private a_3() {
                    super(aq.a_2.zzapn);
                }
            }
        }
    }

    /**
     * aa holds a g, an ac and a br.f; unlike aq, its a_2 is the companion extending hg.b_2, not a
     * nested message, so the name a_2 means a different kind of class here.
     */
    public static final class aa extends hg<aa, aa.a_2> implements ir {
        /**
         * The one default aa, shared by case 4, the companion and the cached jb.
         */
        private static final aa zzbgu;
        private static volatile jb<aa> zzh;
        private int zzj;
        private g zzaps;
        /**
         * An ac message held inside aa; ap.a_2 also holds one.
         */
        private ac zzapj;
        private br.f zzaoc;

        private aa() {
        }

        @Override
        protected final Object a(int operation, Object input, Object extra) {
            switch (bs.a[operation - 1]) {
                case 1:
                    return new aa();
                case 2:
                    return new aa.a_2();
                case 3:
                    // Four-entry array, all strings, passed with zzbgu to the inherited a.
                    return a(zzbgu, "", new Object[]{"", "", "", ""});
                case 4:
                    return zzbgu;
                case 5:
                    jb<aa> parser = zzh;
                    if (parser == null) {
                        // Double-checked creation as in aq, here locked on aa.class.
                        synchronized (aa.class) {
                            parser = zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(zzbgu);
                                zzh = parser;
                            }
                        }
                    }
                    return parser;
                case 6:
                    return (byte) 1;
                case 7:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        static {
            // Creates and registers aa's default; any first reference to aa.zzbgu, such as from
            // a_2's constructor, runs this block.
            aa instance = new aa();
            zzbgu = instance;
            hg.a(aa.class, instance);
        }

        /**
         * Companion of aa, typed to (aa, aa.a_2) through hg.b_2.
         */
        public static final class a_2 extends hg.b_2<aa, aa.a_2> implements ir {
            private a_2() {
                super(aa.zzbgu);
            }
        }
    }

    /**
     * ac holds two ints and defines two numbered enums, b_2 and c, whose b() results appear in its
     * case 3 array.
     */
    public static final class ac extends hg<ac, ac.a_2> implements ir {
        private static final ac zzbgv;
        private static volatile jb<ac> zzh;
        private int zzj;
        private int zzaxl;
        private int zzbgh;

        /**
         * Each constant stores an explicit number in e, which a() returns; 0, 1 and 2 equal the
         * ordinals here, but a() reads e, so reordering constants changes ordinal() without
         * changing a().
         */
        public enum b_2 implements hj {
            INVALID_MODE(0),
            STREAM(1),
            SINGLE_IMAGE(2);

            /**
             * Initialized after the three constants, since Java initializes enum constants before
             * the enum's other static fields.
             */
            private static final hm<ac.b_2> d = new dm();
            private final int e;

            /**
             * Enum constructors are implicitly private; this one only records the number.
             */
            private b_2(int number) {
                this.e = number;
            }

            /**
             * Returns dn.a as it stands at call time; ac's case 3 passes this at array index 2.
             */
            public static hl b() {
                return dn.a;
            }

            /**
             * Returns the stored number, not the ordinal.
             */
            @Override
            public final int a() {
                return this.e;
            }

            /**
             * Replaces Enum's plain-name toString with a bracketed form; STREAM yields <, the
             * class name, @, its hex identity hash, then number=1 name=STREAM and >, and the hash
             * differs between runs, so the text cannot be compared across runs.
             */
            public final String toString() {
                StringBuilder sb = new StringBuilder("<");
                sb.append(getClass().getName());
                sb.append('@');
                // System.identityHashCode ignores any hashCode override and is what
                // Object.toString uses, so the prefix looks like the default Object form.
                sb.append(Integer.toHexString(System.identityHashCode(this)));
                sb.append(" number=");
                sb.append(this.e);
                sb.append(" name=");
                // name() is final in Enum, so it still gives the plain constant name, such as
                // SINGLE_IMAGE, despite this override.
                sb.append(name());
                sb.append('>');
                return sb.toString();
            }
        }

        /**
         * Same numbering scheme as b_2: UNKNOWN_PERFORMANCE 0, FAST 1, ACCURATE 2, each returned
         * by a().
         */
        public enum c implements hj {
            UNKNOWN_PERFORMANCE(0),
            FAST(1),
            ACCURATE(2);

            /**
             * Like b_2's d, set up after the constants during enum class initialization.
             */
            private static final hm<ac.c> d = new dp();
            private final int e;

            private c(int number) {
                this.e = number;
            }

            public static hl b() {
                // Returns do_.a; ac's case 3 passes this at array index 4.
                return do_.a;
            }

            @Override
            public final int a() {
                return this.e;
            }

            /**
             * Same bracketed form as b_2.toString; ACCURATE ends with number=2 name=ACCURATE>.
             */
            public final String toString() {
                StringBuilder sb = new StringBuilder("<");
                sb.append(getClass().getName());
                sb.append('@');
                sb.append(Integer.toHexString(System.identityHashCode(this)));
                sb.append(" number=");
                sb.append(this.e);
                sb.append(" name=");
                sb.append(name());
                sb.append('>');
                return sb.toString();
            }
        }

        /**
         * Private, so ac instances come only from case 1 and the static block.
         */
        private ac() {
        }

        @Override
        protected final Object a(int operation, Object input, Object extra) {
            switch (bs.a[operation - 1]) {
                case 1:
                    return new ac();
                case 2:
                    return new ac.a_2();
                case 3:
                    // Five entries: b_2.b() at index 2 and c.b() at index 4, each preceded by
                    // string literals.
                    return a(zzbgv, "", new Object[]{"", "", ac.b_2.b(), "", ac.c.b()});
                case 4:
                    return zzbgv;
                case 5:
                    jb<ac> parser = zzh;
                    if (parser == null) {
                        // Locks on ac.class, separate from the enums' classes and from every other
                        // message's lock.
                        synchronized (ac.class) {
                            parser = zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(zzbgv);
                                zzh = parser;
                            }
                        }
                    }
                    return parser;
                case 6:
                    return (byte) 1;
                case 7:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        static {
            // One-time default creation for ac; aa and ap.a_2 hold ac fields, but this block runs
            // only on ac's own first use.
            ac instance = new ac();
            zzbgv = instance;
            hg.a(ac.class, instance);
        }

        /**
         * Companion of ac, seeded with zzbgv.
         */
        public static final class a_2 extends hg.b_2<ac, ac.a_2> implements ir {
            private a_2() {
                super(ac.zzbgv);
            }
        }
    }

    /**
     * ad holds a br.f and a g, the same field types in the same order as af.
     */
    public static final class ad extends hg<ad, ad.a_2> implements ir {
        private static final ad zzbhe;
        private static volatile jb<ad> zzh;
        private int zzj;
        private br.f zzaoc;
        private g zzaps;

        private ad() {
        }

        @Override
        protected final Object a(int operation, Object input, Object extra) {
            switch (bs.a[operation - 1]) {
                case 1:
                    return new ad();
                case 2:
                    return new ad.a_2();
                case 3:
                    // Three-entry array, the shortest in br, passed with zzbhe to the inherited a.
                    return a(zzbhe, "", new Object[]{"", "", ""});
                case 4:
                    return zzbhe;
                case 5:
                    jb<ad> parser = zzh;
                    if (parser == null) {
                        // Double-checked creation, locked on ad.class.
                        synchronized (ad.class) {
                            parser = zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(zzbhe);
                                zzh = parser;
                            }
                        }
                    }
                    return parser;
                case 6:
                    return (byte) 1;
                case 7:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        static {
            // Creates and registers ad's default when ad first initializes.
            ad instance = new ad();
            zzbhe = instance;
            hg.a(ad.class, instance);
        }

        /**
         * Companion of ad, typed to (ad, ad.a_2).
         */
        public static final class a_2 extends hg.b_2<ad, ad.a_2> implements ir {
            private a_2() {
                super(ad.zzbhe);
            }
        }
    }

    /**
     * Same shape as ad: a br.f followed by a g, with a three-entry array in case 3.
     */
    public static final class af extends hg<af, af.a_2> implements ir {
        private static final af zzbht;
        private static volatile jb<af> zzh;
        private int zzj;
        private br.f zzaoc;
        private g zzaps;

        private af() {
        }

        @Override
        protected final Object a(int operation, Object input, Object extra) {
            switch (bs.a[operation - 1]) {
                case 1:
                    return new af();
                case 2:
                    return new af.a_2();
                case 3:
                    // Three entries, matching ad's array in length.
                    return a(zzbht, "", new Object[]{"", "", ""});
                case 4:
                    return zzbht;
                case 5:
                    jb<af> parser = zzh;
                    if (parser == null) {
                        // Double-checked creation, locked on af.class.
                        synchronized (af.class) {
                            parser = zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(zzbht);
                                zzh = parser;
                            }
                        }
                    }
                    return parser;
                case 6:
                    return (byte) 1;
                case 7:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        static {
            // Creates and registers af's default.
            af instance = new af();
            zzbht = instance;
            hg.a(af.class, instance);
        }

        /**
         * Companion of af, seeded with zzbht.
         */
        public static final class a_2 extends hg.b_2<af, af.a_2> implements ir {
            private a_2() {
                super(af.zzbht);
            }
        }
    }

    /**
     * Same outer shape as aq and ar: a br.c, an int and a nested a_2 message, with b_2 as
     * companion.
     */
    public static final class am extends hg<am, am.b_2> implements ir {
        private static final am zzaou;
        private static volatile jb<am> zzh;
        private int zzj;
        private br.c zzany;
        private int zzanx;
        private am.a_2 zzaot;

        private am() {
        }

        @Override
        protected final Object a(int operation, Object input, Object extra) {
            switch (bs.a[operation - 1]) {
                case 1:
                    return new am();
                case 2:
                    return new am.b_2();
                case 3:
                    // Four-entry array of strings, as in aq and ar.
                    return a(zzaou, "", new Object[]{"", "", "", ""});
                case 4:
                    return zzaou;
                case 5:
                    jb<am> parser = zzh;
                    if (parser == null) {
                        // Double-checked creation, locked on am.class.
                        synchronized (am.class) {
                            parser = zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(zzaou);
                                zzh = parser;
                            }
                        }
                    }
                    return parser;
                case 6:
                    return (byte) 1;
                case 7:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        static {
            // Creates and registers am's default.
            am instance = new am();
            zzaou = instance;
            hg.a(am.class, instance);
        }

        /**
         * Companion of am, seeded with zzaou.
         */
        public static final class b_2 extends hg.b_2<am, am.b_2> implements ir {
            private b_2() {
                super(am.zzaou);
            }
        }

        /**
         * The largest nested message here: besides the three fields shared with aq.a_2 it holds a
         * br.d and two more ints.
         */
        public static final class a_2 extends hg<am.a_2, am.a_2.a_3> implements ir {
            private static final am.a_2 zzaoy;
            private static volatile jb<am.a_2> zzh;
            private int zzj;
            private boolean zzaob;
            private br.d zzaov;
            private int zzaow;
            private br.f zzaoc;
            private int zzaox;
            private int zzaoa;

            private a_2() {
            }

            @Override
            protected final Object a(int operation, Object input, Object extra) {
                switch (bs.a[operation - 1]) {
                    case 1:
                        return new am.a_2();
                    case 2:
                        return new a_3();
                    case 3:
                        // Eight entries, with cb.b() at index 2 as in the other nested a_2
                        // messages.
                        return a(zzaoy, "", new Object[]{"", "", cb.b(), "", "", "", "", ""});
                    case 4:
                        return zzaoy;
                    case 5:
                        jb<am.a_2> parser = zzh;
                        if (parser == null) {
                            // Locks on am.a_2.class, independent of am's own lock.
                            synchronized (am.a_2.class) {
                                parser = zzh;
                                if (parser == null) {
                                    parser = new hg.a_2<>(zzaoy);
                                    zzh = parser;
                                }
                            }
                        }
                        return parser;
                    case 6:
                        return (byte) 1;
                    case 7:
                        return null;
                    default:
                        throw new UnsupportedOperationException();
                }
            }

            static {
                // Creates and registers the nested message's default, separately from am's.
                am.a_2 instance = new am.a_2();
                zzaoy = instance;
                hg.a(am.a_2.class, instance);
            }

            /**
             * Companion of am.a_2; only case 2 above creates one.
             */
            public static final class a_3 extends hg.b_2<am.a_2, a_3> implements ir {
                private a_3() {
                    super(am.a_2.zzaoy);
                }
            }
        }
    }

    /**
     * Like aq, am and ar, but declares its nested a_2 field before the br.c and int fields.
     */
    public static final class ap extends hg<ap, ap.b_2> implements ir {
        private static final ap zzapi;
        private static volatile jb<ap> zzh;
        private int zzj;
        private ap.a_2 zzaph;
        private br.c zzany;
        private int zzanx;

        private ap() {
        }

        @Override
        protected final Object a(int operation, Object input, Object extra) {
            switch (bs.a[operation - 1]) {
                case 1:
                    return new ap();
                case 2:
                    return new ap.b_2();
                case 3:
                    // Four-entry array of strings passed with zzapi.
                    return a(zzapi, "", new Object[]{"", "", "", ""});
                case 4:
                    return zzapi;
                case 5:
                    jb<ap> parser = zzh;
                    if (parser == null) {
                        // Double-checked creation, locked on ap.class.
                        synchronized (ap.class) {
                            parser = zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(zzapi);
                                zzh = parser;
                            }
                        }
                    }
                    return parser;
                case 6:
                    return (byte) 1;
                case 7:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        static {
            // Creates and registers ap's default.
            ap instance = new ap();
            zzapi = instance;
            hg.a(ap.class, instance);
        }

        /**
         * Companion of ap, seeded with zzapi.
         */
        public static final class b_2 extends hg.b_2<ap, ap.b_2> implements ir {
            private b_2() {
                super(ap.zzapi);
            }
        }

        /**
         * Nested message of ap; besides the fields it shares with the other nested a_2 messages,
         * it holds an ac, as aa does.
         */
        public static final class a_2 extends hg<ap.a_2, ap.a_2.a_3> implements ir {
            private static final ap.a_2 zzapk;
            private static volatile jb<ap.a_2> zzh;
            private int zzj;
            private boolean zzaob;
            private br.f zzaoc;
            private int zzaoa;
            private ac zzapj;

            private a_2() {
            }

            @Override
            protected final Object a(int operation, Object input, Object extra) {
                switch (bs.a[operation - 1]) {
                    case 1:
                        return new ap.a_2();
                    case 2:
                        return new a_3();
                    case 3:
                        // Six entries with cb.b() at index 2.
                        return a(zzapk, "", new Object[]{"", "", cb.b(), "", "", ""});
                    case 4:
                        return zzapk;
                    case 5:
                        jb<ap.a_2> parser = zzh;
                        if (parser == null) {
                            // Locks on ap.a_2.class.
                            synchronized (ap.a_2.class) {
                                parser = zzh;
                                if (parser == null) {
                                    parser = new hg.a_2<>(zzapk);
                                    zzh = parser;
                                }
                            }
                        }
                        return parser;
                    case 6:
                        return (byte) 1;
                    case 7:
                        return null;
                    default:
                        throw new UnsupportedOperationException();
                }
            }

            static {
                // Creates and registers the default of ap's nested message.
                ap.a_2 instance = new ap.a_2();
                zzapk = instance;
                hg.a(ap.a_2.class, instance);
            }

            /**
             * Companion of ap.a_2, seeded with zzapk.
             */
            public static final class a_3 extends hg.b_2<ap.a_2, a_3> implements ir {
                private a_3() {
                    super(ap.a_2.zzapk);
                }
            }
        }
    }

    /**
     * Same outer shape as aq and am: br.c, int, nested a_2 message.
     */
    public static final class ar extends hg<ar, ar.b_2> implements ir {
        private static final ar zzapp;
        private static volatile jb<ar> zzh;
        private int zzj;
        private br.c zzany;
        private int zzanx;
        private ar.a_2 zzapo;

        private ar() {
        }

        @Override
        protected final Object a(int operation, Object input, Object extra) {
            switch (bs.a[operation - 1]) {
                case 1:
                    return new ar();
                case 2:
                    return new ar.b_2();
                case 3:
                    // Four-entry array of strings passed with zzapp.
                    return a(zzapp, "", new Object[]{"", "", "", ""});
                case 4:
                    return zzapp;
                case 5:
                    jb<ar> parser = zzh;
                    if (parser == null) {
                        // Double-checked creation, locked on ar.class.
                        synchronized (ar.class) {
                            parser = zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(zzapp);
                                zzh = parser;
                            }
                        }
                    }
                    return parser;
                case 6:
                    return (byte) 1;
                case 7:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        static {
            // Creates and registers ar's default.
            ar instance = new ar();
            zzapp = instance;
            hg.a(ar.class, instance);
        }

        /**
         * Companion of ar, seeded with zzapp.
         */
        public static final class b_2 extends hg.b_2<ar, ar.b_2> implements ir {
            private b_2() {
                super(ar.zzapp);
            }
        }

        /**
         * Nested message of ar; it adds a second boolean, zzaom, to the three shared fields.
         */
        public static final class a_2 extends hg<ar.a_2, ar.a_2.a_3> implements ir {
            private static final ar.a_2 zzapq;
            private static volatile jb<ar.a_2> zzh;
            private int zzj;
            private boolean zzaob;
            private br.f zzaoc;
            private int zzaoa;
            private boolean zzaom;

            private a_2() {
            }

            @Override
            protected final Object a(int operation, Object input, Object extra) {
                switch (bs.a[operation - 1]) {
                    case 1:
                        return new ar.a_2();
                    case 2:
                        return new a_3();
                    case 3:
                        // Six entries with cb.b() at index 2, the same length as ap.a_2's array.
                        return a(zzapq, "", new Object[]{"", "", cb.b(), "", "", ""});
                    case 4:
                        return zzapq;
                    case 5:
                        jb<ar.a_2> parser = zzh;
                        if (parser == null) {
                            // Locks on ar.a_2.class, the last of the per-class locks in br.
                            synchronized (ar.a_2.class) {
                                parser = zzh;
                                if (parser == null) {
                                    parser = new hg.a_2<>(zzapq);
                                    zzh = parser;
                                }
                            }
                        }
                        return parser;
                    case 6:
                        return (byte) 1;
                    case 7:
                        return null;
                    default:
                        throw new UnsupportedOperationException();
                }
            }

            static {
                // Creates and registers the default of ar's nested message.
                ar.a_2 instance = new ar.a_2();
                zzapq = instance;
                hg.a(ar.a_2.class, instance);
            }

            /**
             * Companion of ar.a_2, seeded with zzapq; like every companion here, it has only a
             * private constructor.
             */
            public static final class a_3 extends hg.b_2<ar.a_2, a_3> implements ir {
                private a_3() {
                    super(ar.a_2.zzapq);
                }
            }
        }
    }
}
