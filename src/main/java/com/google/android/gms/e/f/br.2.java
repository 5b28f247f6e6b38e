/*
 * Declares a set of message-like classes nested in br that all follow one pattern: each keeps a
 * static default instance, registers it with hg from a static initializer, hides its constructor,
 * and answers every framework request through a single a(int, Object, Object) dispatcher. The
 * dispatcher maps op through bs.a and then does one of several things: builds a fresh instance or
 * builder, hands a field-description array to hg's a(...), returns the default instance, or lazily
 * creates one shared jb parser under double-checked locking. Each builder is a private hg.b_2
 * subclass seeded with its owner's default instance, and two int-numbered enums supply codes
 * through hj.
 */
package com.google.android.gms.e.f;

/**
 * Acts only as a namespace: it declares no fields or methods of its own, only static nested
 * classes.
 */
public final class br {
    /**
     * Carries a boolean, two ints and a string; the constructor is private, so only code inside br
     * can create instances, which in the code here means case 1 of a(...) and the class
     * initializer.
     */
    public static final class b_2 extends hg<br.b_2, br.b_2.a_2> implements ir {
        /**
         * Lazily created parser shared by all threads; volatile so a reference stored inside the
         * lock in case 5 is seen fully built by readers that skip the lock.
         */
        private static volatile jb<br.b_2> zzh;
        /**
         * Shared default instance, built during class initialization; cases 3, 4 and 5 and the
         * builder constructor all hand out or wrap this one object.
         */
        private static final br.b_2 zzarg = new br.b_2();
        private int zzaqc;
        private boolean zzare;
        private int zzj;
        private String zzarf = "";

        private b_2() {
        }

        /**
         * Single entry point for framework requests. op is 1-based and is not switched on
         * directly: bs.a[op - 1] picks the case, so what each case number means depends on that
         * table. An op of 0 gives index -1 and an ArrayIndexOutOfBoundsException before any case
         * runs. argA and argB are ignored by every case here.
         */
        @Override
        protected final Object a(int op, Object argA, Object argB) {
            switch (bs.a[op - 1]) {
                case 1:
                    return new br.b_2();
                case 2:
                    return new br.b_2.a_2();
                case 3:
                    // A new array is built on each call and passed with the default instance to
                    // hg's a(...); its third slot holds the helper from m.a_2.b() among the string
                    // entries, so keep slot order in step with any field change.
                    Object[] objects = {"", "", m.a_2.b(), "", ""};
                    return a(zzarg, "", objects);
                case 4:
                    return zzarg;
                case 5:
                    // Double-checked locking: the first read skips the lock once a parser exists,
                    // and the second read inside the lock stops racing threads from each storing a
                    // parser. For example, threads T1 and T2 both see null; T1 locks, creates and
                    // stores; T2 then locks, re-reads a non-null zzh and returns T1's parser.
                    jb parser = zzh;
                    if (parser == null) {
                        synchronized (br.b_2.class) {
                            parser = zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(zzarg);
                                zzh = parser;
                            }
                        }
                    }
                    return parser;
                case 6:
                    // Returns the constant byte 1 on every call, without looking at any field or
                    // argument.
                    return (byte) 1;
                case 7:
                    // Returns null whatever the arguments.
                    return null;
                default:
                    // Any table value outside 1 to 7 lands here, so a new kind of request needs
                    // its own case.
                    throw new UnsupportedOperationException();
            }
        }

        static {
            // Registers the class with its default instance. Static initializers run in textual
            // order, so this runs after zzarg is assigned; moving the block above that field would
            // register null.
            hg.a(br.b_2.class, zzarg);
        }

        /**
         * Builder type; its private constructor means only code inside br can create one, and in
         * the code here that happens only in case 2 of the outer dispatcher.
         */
        public static final class a_2 extends hg.b_2<br.b_2, br.b_2.a_2> implements ir {

            private a_2() {
                // Seeds the builder with the shared default instance rather than a fresh message.
                super(br.b_2.zzarg);
            }
        }
    }
    /**
     * Same layout and dispatcher as b_2, differing in its boolean field and in which default
     * instance every case returns or wraps.
     */
    public static final class i extends hg<i, i.a_2> implements ir {
        private static final i zzbbm = new i();
        private static volatile jb<i> zzh;
        private int zzaqc;
        private boolean zzbbl;
        private int zzj;
        private String zzarf = "";

        private i() {
        }

        @Override
        protected final Object a(int op, Object argA, Object argB) {
            switch (bs.a[op - 1]) {
                case 1:
                    return new i();
                case 2:
                    return new i.a_2();
                case 3:
                    // Same shape as b_2's field description, again with m.a_2.b() in the third
                    // slot.
                    Object[] objects = {"", "", m.a_2.b(), "", ""};
                    return a(zzbbm, "", objects);
                case 4:
                    return zzbbm;
                case 5:
                    jb parser = zzh;
                    if (parser == null) {
                        // Locks i.class, so i and b_2 never contend for one monitor while creating
                        // their parsers.
                        synchronized (i.class) {
                            parser = zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(
                                        zzbbm);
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
            // Must stay after zzbbm's declaration for the same textual-order reason as in b_2.
            hg.a(i.class, zzbbm);
        }

        public static final class a_2 extends hg.b_2<
                i, i.a_2> implements ir {

            private a_2() {
                super(i.zzbbm);
            }
        }
    }

    /**
     * Holds a long, two n references, an int and an hn field, plus a static ho keyed by Integer
     * with cb values.
     */
    public static final class au extends hg<au, au.a_2> implements ir {
        private static volatile jb<au> zzh;
        private static final au zzapz = new au();
        private long zzapt;
        private n zzapv;
        private n zzapw;
        private int zzj;
        /**
         * Set from hg's k() each time an instance is constructed, including the default instance.
         */
        private hn zzapx = k();

        /**
         * Builder seeded with zzapz; nested declaration order has no effect on behavior.
         */
        public static final class a_2 extends hg.b_2<au, au.a_2> implements ir {

            private a_2() {
                super(au.zzapz);
            }
        }
        private static final ho<Integer, cb> zzapy = new bv();

        private au() {
        }

        @Override
        protected final Object a(int op, Object argA, Object argB) {
            switch (bs.a[op - 1]) {
                case 1:
                    return new au();
                case 2:
                    return new au.a_2();
                case 3:
                    // Six entries with cb.b() in the fifth slot, so this class passes cb's helper
                    // instead of m.a_2's.
                    Object[] objects = {"", "", "", "", cb.b(), ""};
                    return a(zzapz, "", objects);
                case 4:
                    return zzapz;
                case 5:
                    jb parser = zzh;
                    if (parser == null) {
                        synchronized (au.class) {
                            parser = zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(zzapz);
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
            // Placed after zzapz is assigned, so registration sees the built default instance.
            hg.a(au.class, zzapz);
        }

    }
    /**
     * Smallest message here: two int fields and no object fields.
     */
    public static final class as extends hg<as, as.a_2> implements ir {
        private static final as zzapr = new as();
        private static volatile jb<as> zzh;
        private int zzj;
        private int zzaoa;

        public static final class a_2 extends hg.b_2<
                as, as.a_2> implements ir {
            private a_2() {
                super(as.zzapr);
            }
        }

        private as() {
        }

        @Override
        protected final Object a(int op, Object argA, Object argB) {
            // Declared before the switch so case 5 can assign it; the other cases never touch it.
            jb parser;
            switch (bs.a[op - 1]) {
                case 1:
                    return new as();
                case 2:
                    return new as.a_2();
                case 3:
                    // Three entries with cb.b() last; array length and slot order differ per
                    // class, so these arrays are not interchangeable.
                    Object[] objArr = {"", "", cb.b()};
                    return a(zzapr, "", objArr);
                case 4:
                    return zzapr;
                case 5:
                    parser = zzh;
                    if (parser == null) {
                        synchronized (as.class) {
                            parser = zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(
                                        zzapr);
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
            hg.a(as.class, zzapr);
        }
    }

    /**
     * Holds two ints, a nested ab.a_2 and a br.c; its builder is named b_2 because the a_2 name is
     * taken by the nested message below.
     */
    public static final class ab extends hg<ab, ab.b_2> implements ir {
        private static final ab zzaog = new ab();
        private static volatile jb<ab> zzh;
        private int zzj;
        private int zzanx;
        private ab.a_2 zzaof;
        private br.c zzany;

        public static final class b_2 extends hg.b_2<
                ab, ab.b_2> implements ir {
            private b_2() {
                super(ab.zzaog);
            }
        }

        private ab() {
        }

        @Override
        protected final Object a(int op, Object argA, Object argB) {
            jb parser;
            switch (bs.a[op - 1]) {
                case 1:
                    return new ab();
                case 2:
                    return new ab.b_2();
                case 3:
                    // Four plain entries with no enum helper or class literal, unlike most sibling
                    // classes.
                    Object[] objArr = {"", "", "", ""};
                    return a(zzaog, "", objArr);
                case 4:
                    return zzaog;
                case 5:
                    parser = zzh;
                    if (parser == null) {
                        synchronized (ab.class) {
                            parser = zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(
                                        zzaog);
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
            hg.a(ab.class, zzaog);
        }

        /**
         * Nested message with its own default instance, parser and registration, independent of
         * ab's; it holds a boolean, an n, an int and two hq fields of bh.a_2.
         */
        public static final class a_2 extends hg<ab.a_2, ab.a_2.a_3> implements ir {
            private static final ab.a_2 zzaoj = new ab.a_2();
            private static volatile jb<ab.a_2> zzh;
            private int zzj;
            private boolean zzaob;
            /**
             * Both hq fields are set from hg's l() when an instance is constructed.
             */
            private hq<bh.a_2> zzaoh = l();
            private n zzaod;
            private hq<bh.a_2> zzaoi = l();
            private int zzaoa;

            public static final class a_3 extends hg.b_2<
                    ab.a_2, ab.a_2.a_3> implements ir {
                private a_3() {
                    super(ab.a_2.zzaoj);
                }
            }

            private a_2() {
            }

            @Override
            protected final Object a(int op, Object argA, Object argB) {
                jb parser;
                switch (bs.a[op - 1]) {
                    case 1:
                        return new ab.a_2();
                    case 2:
                        return new ab.a_2.a_3();
                    case 3:
                        // bh.a_2.class appears twice here, and the class declares two hq<bh.a_2>
                        // fields; cb.b() sits in the third slot.
                        Object[] objArr = {"", "", cb.b(), "", "",
                                bh.a_2.class, "", bh.a_2.class, ""};
                        return a(zzaoj, "", objArr);
                    case 4:
                        return zzaoj;
                    case 5:
                        parser = zzh;
                        if (parser == null) {
                            // Locks on ab.a_2.class, not ab.class, so the outer and inner parser
                            // set-up never block each other.
                            synchronized (ab.a_2.class) {
                                parser = zzh;
                                if (parser == null) {
                                    parser = new hg.a_2<>(
                                            zzaoj);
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
                // Registers the inner message on its own; loading ab does not run this block,
                // which runs when ab.a_2 itself is initialized.
                hg.a(ab.a_2.class, zzaoj);
            }

        }
    }

    /**
     * Holds a g, an n, two hq fields of its nested a_2 and a long; its builder is b_2 since a_2
     * names the nested message.
     */
    public static final class bh extends hg<bh, bh.b_2> implements ir {
        private static final bh zzaqs = new bh();
        private static volatile jb<bh> zzh;
        private int zzj;
        private g zzaps;
        private n zzaod;
        private hq<bh.a_2> zzaoh = l();
        private hq<bh.a_2> zzaoi = l();
        private long zzapt;

        public static final class b_2 extends hg.b_2<
                bh, bh.b_2> implements ir {
            private b_2() {
                super(bh.zzaqs);
            }
        }

        private bh() {
        }

        @Override
        protected final Object a(int op, Object argA, Object argB) {
            jb parser;
            switch (bs.a[op - 1]) {
                case 1:
                    return new bh();
                case 2:
                    return new bh.b_2();
                case 3:
                    // Eight entries with bh.a_2.class at the fifth and seventh slots and no enum
                    // helper.
                    Object[] objArr = {"", "", "", "", bh.a_2.class, "",
                            bh.a_2.class, ""};
                    return a(zzaqs, "", objArr);
                case 4:
                    return zzaqs;
                case 5:
                    parser = zzh;
                    if (parser == null) {
                        synchronized (bh.class) {
                            parser = zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(
                                        zzaqs);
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
            hg.a(bh.class, zzaqs);
        }

        /**
         * Element type of the hq fields in bh and ab.a_2; holds two ints and an hn field set from
         * k().
         */
        public static final class a_2 extends hg<bh.a_2, bh.a_2.b_2> implements ir {
            private static final bh.a_2 zzaqv = new bh.a_2();
            private static volatile jb<bh.a_2> zzh;
            private int zzj;
            private int zzaqt;
            private hn zzaqu = k();

            /**
             * Numbered codes 0 to 4. a() returns the stored number g, not ordinal(); here they
             * agree, for example TYPE_BYTE is 3 both ways, but reordering the constants would
             * break that only for ordinal().
             */
            public enum a_3 implements hj {
                UNKNOWN_DATA_TYPE(0),
                TYPE_FLOAT32(1),
                TYPE_INT32(2),
                TYPE_BYTE(3),
                TYPE_LONG(4);

                private static final hm<a_3> f = new bz();
                private final int g;

                private a_3(int value) {
                    this.g = value;
                }

                /**
                 * Builds text such as <com.google.android.gms.e.f.br$bh$a_2$a_3@hex number=2
                 * name=TYPE_INT32> for TYPE_INT32. The hex part is the identity hash, so it varies
                 * between runs and is not stable enough to parse.
                 */
                @Override
                public final String toString() {
                    StringBuilder sb = new StringBuilder("<");
                    sb.append(getClass().getName());
                    sb.append('@');
                    sb.append(Integer.toHexString(System.identityHashCode(this)));
                    sb.append(" number=");
                    sb.append(this.g);
                    sb.append(" name=");
                    sb.append(name());
                    sb.append('>');
                    return sb.toString();
                }

                /**
                 * Returns the number passed to the constructor, for example 4 for TYPE_LONG.
                 */
                @Override
                public final int a() {
                    return this.g;
                }

                /**
                 * Returns the shared helper held in by.a; bh.a_2's case 3 passes it to hg.
                 */
                public static hl b() {
                    return by.a;
                }
            }
            public static final class b_2
                    extends hg.b_2<bh.a_2, bh.a_2.b_2>
                    implements ir {
                private b_2() {
                    super(bh.a_2.zzaqv);
                }

            }

            private a_2() {
            }

            @Override
            protected final Object a(int op, Object argA, Object argB) {
                jb parser;
                switch (bs.a[op - 1]) {
                    case 1:
                        return new bh.a_2();
                    case 2:
                        return new bh.a_2.b_2();
                    case 3:
                        // Uses the local enum's helper a_3.b() in the third slot.
                        Object[] objArr = {"", "", a_3.b(), ""};
                        return a(zzaqv, "", objArr);
                    case 4:
                        return zzaqv;
                    case 5:
                        parser = zzh;
                        if (parser == null) {
                            synchronized (bh.a_2.class) {
                                parser = zzh;
                                if (parser == null) {
                                    parser = new hg.a_2<>(
                                            zzaqv);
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
                // Keeps the same after-the-field ordering so zzaqv is non-null when registered.
                hg.a(bh.a_2.class, zzaqv);
            }

        }
    }

    /**
     * Holds an n and two ints; case 3 passes cb.b() in the last slot.
     */
    public static final class bg extends hg<bg, bg.a_2> implements ir {
        private static final bg zzaqr = new bg();
        private static volatile jb<bg> zzh;
        private int zzj;
        private n zzaod;
        private int zzaoa;

        public static final class a_2 extends hg.b_2<bg, bg.a_2> implements ir {
            private a_2() {
                super(bg.zzaqr);
            }
        }

        private bg() {
        }

        @Override
        protected final Object a(int op, Object argA, Object argB) {
            jb parser;
            switch (bs.a[op - 1]) {
                case 1:
                    return new bg();
                case 2:
                    return new bg.a_2();
                case 3:
                    // Four entries, the last being cb's helper.
                    Object[] objArr = {"", "", "", cb.b()};
                    return a(zzaqr, "", objArr);
                case 4:
                    return zzaqr;
                case 5:
                    parser = zzh;
                    if (parser == null) {
                        synchronized (bg.class) {
                            parser = zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(
                                        zzaqr);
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
            hg.a(bg.class, zzaqr);
        }

    }

    /**
     * Same field set as au plus a boolean, and its static ho is a ca rather than a bv.
     */
    public static final class bi extends hg<bi, bi.a_2> implements ir {
        private static final bi zzard = new bi();
        private static volatile jb<bi> zzh;
        private int zzj;
        private n zzapv;
        private n zzapw;
        private boolean zzarc;
        private long zzapt;
        private hn zzapx = k();

        public static final class a_2 extends hg.b_2<bi,
                bi.a_2> implements ir {
            private a_2() {
                super(bi.zzard);
            }
        }
        private static final ho<Integer, cb> zzapy =
                new ca();

        private bi() {
        }

        @Override
        protected final Object a(int op, Object argA, Object argB) {
            jb parser;
            switch (bs.a[op - 1]) {
                case 1:
                    return new bi();
                case 2:
                    return new bi.a_2();
                case 3:
                    // Seven entries with cb.b() in the fifth slot.
                    Object[] objArr = {"", "", "", "", cb.b(), "",
                            ""};
                    return a(zzard, "", objArr);
                case 4:
                    return zzard;
                case 5:
                    parser = zzh;
                    if (parser == null) {
                        synchronized (bi.class) {
                            parser = zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(
                                        zzard);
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
            hg.a(bi.class, zzard);
        }

    }

    /**
     * Holds three longs, three ints and an n; longs and ints start at 0 because the constructor
     * sets nothing.
     */
    public static final class l extends hg<l, l.a_2> implements ir {
        private static final l zzbbz = new l();
        private static volatile jb<l> zzh;
        private int zzbbx;
        private int zzj;
        private long zzbbv;
        private n zzaod;
        private long zzbby;
        private int zzaoa;
        private long zzbbw;

        public static final class a_2 extends hg.b_2<l,
                l.a_2> implements ir {
            private a_2() {
                super(l.zzbbz);
            }
        }

        private l() {
        }

        @Override
        protected final Object a(int op, Object argA, Object argB) {
            jb parser;
            switch (bs.a[op - 1]) {
                case 1:
                    return new l();
                case 2:
                    return new l.a_2();
                case 3:
                    // The only field description here with two enum helpers: cb.b() in the fifth
                    // slot and l.b_2.b() in the eighth.
                    Object[] objArr = {"", "", "", "", cb.b(), "",
                            "", l.b_2.b(), ""};
                    return a(zzbbz, "", objArr);
                case 4:
                    return zzbbz;
                case 5:
                    parser = zzh;
                    if (parser == null) {
                        synchronized (l.class) {
                            parser = zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(
                                        zzbbz);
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
            hg.a(l.class, zzbbz);
        }

        /**
         * Status codes 0 to 11, each carrying the number given in its constructor; l's case 3
         * passes this enum's helper to hg.
         */
        public enum b_2 implements hj {
            UNKNOWN_STATUS(0),
            EXPLICITLY_REQUESTED(1),
            IMPLICITLY_REQUESTED(2),
            MODEL_INFO_RETRIEVAL_SUCCEEDED(3),
            MODEL_INFO_RETRIEVAL_FAILED(4),
            SCHEDULED(5),
            DOWNLOADING(6),
            SUCCEEDED(7),
            FAILED(8),
            LIVE(9),
            UPDATE_AVAILABLE(10),
            DOWNLOADED(11);

            private static final hm<l.b_2> m = new cv();
            private final int n;

            private b_2(int value) {
                this.n = value;
            }

            /**
             * Same format as a_3's toString, for example ending in number=7 name=SUCCEEDED for
             * SUCCEEDED.
             */
            @Override
            public final String toString() {
                StringBuilder sb = new StringBuilder("<");
                sb.append(getClass().getName());
                sb.append('@');
                sb.append(Integer.toHexString(System.identityHashCode(this)));
                sb.append(" number=");
                sb.append(this.n);
                sb.append(" name=");
                sb.append(name());
                sb.append('>');
                return sb.toString();
            }

            /**
             * Returns the shared helper held in cw.a, the one l passes in its field description.
             */
            public static hl b() {
                return cw.a;
            }

            /**
             * Returns the stored number, for example 11 for DOWNLOADED, as required by hj.
             */
            @Override
            public final int a() {
                return this.n;
            }
        }

    }
}
