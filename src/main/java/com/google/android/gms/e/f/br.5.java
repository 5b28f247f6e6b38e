/*
 * Declares a family of nested message classes under br. Each one extends hg, has a private
 * constructor, keeps one shared default instance created when the class loads, and has a nested
 * builder whose constructor passes that default instance up to hg.b_2. Every message answers
 * a(int, Object, Object) by looking up bs.a[method - 1] and switching on the result. Depending on
 * that value it returns a new instance, a new builder, the result of a table built around the
 * default instance, the default instance itself, a lazily made shared parser, the byte 1, or null.
 * al.a_2 and p also have private setters that set bit flags in zzj and append enum numbers to
 * integer lists; their public builder methods run a guard on the builder's b flag before changing
 * the held message a. The two enums inside p pair each constant with a fixed number returned by
 * a(), and their toString output shows both that number and the name.
 */
package com.google.android.gms.e.f;

/**
 * Outer holder for the nested message classes and enums below.
 */
public final class br {

    /**
     * Message holding zzanx, a br.c in zzany, a nested an.a_2 in zzaoz and the int zzj; unlike
     * al.a_2 and p it declares no setters of its own.
     */
    public static final class an extends hg<an, an.b_2> implements ir {
        /**
         * Shared parser, created on first demand in case 5. It is volatile so that a parser
         * published by one thread is fully visible to threads that read it outside the lock.
         */
        private static volatile jb<an> zzh;
        /**
         * Single default instance built at class load; case 4 returns it and the builder
         * constructor passes it to hg.b_2. It is declared before the static block, so it is
         * already non-null when handed to hg.a.
         */
        private static final an zzapa = new an();
        private int zzanx;
        private br.c zzany;
        private an.a_2 zzaoz;
        private int zzj;

        static {
            // Runs once when the class loads, after zzapa is set, passing the class and its
            // default instance to hg.a.
            hg.a(an.class, zzapa);
        }

        /**
         * Private, so within this code new instances come only from case 1 of a(...) and the zzapa
         * initializer.
         */
        private an() {
        }

        @Override
        protected final Object a(int method, Object arg1, Object arg2) {
            // The switch is on the value stored at bs.a[method - 1], not on method itself. A
            // method below 1 or past the table's length throws ArrayIndexOutOfBoundsException, and
            // a stored value outside 1 to 7 reaches the default branch.
            switch (bs.a[method - 1]) {
                case 1:
                    return new an();
                case 2:
                    return new an.b_2();
                case 3:
                    // Builds a four-entry array and passes it with the default instance to the
                    // inherited three-argument a(...), returning whatever that call yields.
                    Object[] objects = new Object[]{"", "", "", ""};
                    return a(zzapa,
                            "", objects);
                case 4:
                    return zzapa;
                case 5:
                    // Double-checked lazy creation of the shared parser.
                    jb parser = an.zzh;
                    if (parser == null) {
                        synchronized (an.class) {
                            // The second read under the class lock stops two threads that both saw
                            // null from each creating a parser; only the first to enter assigns
                            // zzh, and the other returns that same parser.
                            parser = an.zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(zzapa);
                                an.zzh = parser;
                            }
                        }
                    }
                    return parser;
                case 6:
                    // Returns the byte 1 unconditionally, with no check of any field of this
                    // instance.
                    return (byte) 1;
                case 7:
                    return null;
                default:
                    // Any other table value is rejected here.
                    throw new UnsupportedOperationException();
            }
        }

        /**
         * Builder for an; its private constructor hands zzapa to hg.b_2, and it adds no setters.
         */
        public static final class b_2 extends hg.b_2<an, an.b_2> implements ir {
            private b_2() {
                super(an.zzapa);
            }
        }

        /**
         * Nested message kept by an in zzaoz, holding an int zzaoa, a boolean zzaob, a br.f, a u
         * and zzj. Its a(...) follows the same dispatch as an's, but its table has six entries and
         * includes cb.b().
         */
        public static final class a_2 extends hg<an.a_2, an.a_2.a_3> implements ir {
            private static volatile jb<an.a_2> zzh;
            private static final an.a_2 zzapc = new an.a_2();
            private int zzaoa;
            private boolean zzaob;
            private br.f zzaoc;
            private u zzapb;
            private int zzj;

            static {
                hg.a(an.a_2.class, zzapc);
            }

            private a_2() {
            }

            @Override
            protected final Object a(int method, Object arg1, Object arg2) {
                switch (bs.a[method - 1]) {
                    case 1:
                        return new an.a_2();
                    case 2:
                        return new a_3();
                    case 3:
                        Object[] objects = new Object[]{"", "", cb.b(), "", "", ""};
                        return a(zzapc,
                                "", objects);
                    case 4:
                        return zzapc;
                    case 5:
                        // Same double-checked creation as in an, but it locks on an.a_2.class and
                        // fills its own zzh, so this parser is separate from an's.
                        jb parser = an.a_2.zzh;
                        if (parser == null) {
                            synchronized (an.a_2.class) {
                                parser = an.a_2.zzh;
                                if (parser == null) {
                                    parser = new hg.a_2<>(zzapc);
                                    an.a_2.zzh = parser;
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

            /**
             * Builder for an.a_2, started from zzapc; it has no setters of its own.
             */
            public static final class a_3 extends hg.b_2<an.a_2, a_3> implements ir {
                private a_3() {
                    super(an.a_2.zzapc);
                }
            }
        }
    }

    /**
     * Message holding a br.f, a g, an int zzbdw, a u, a float zzbfo and zzj. Its a(...) mirrors
     * an's, with a six-entry table and its own default instance zzbfp and parser.
     */
    public static final class s extends hg<s, s.a_2> implements ir {
        private static volatile jb<s> zzh;
        private static final s zzbfp = new s();
        private br.f zzaoc;
        private g zzaps;
        private int zzbdw;
        private u zzbfn;
        private float zzbfo;
        private int zzj;

        static {
            hg.a(s.class, zzbfp);
        }

        private s() {
        }

        @Override
        protected final Object a(int method, Object arg1, Object arg2) {
            switch (bs.a[method - 1]) {
                case 1:
                    return new s();
                case 2:
                    return new s.a_2();
                case 3:
                    Object[] objects = new Object[]{"", "", "", "", "", ""};
                    return a(zzbfp,
                            "", objects);
                case 4:
                    return zzbfp;
                case 5:
                    jb parser = s.zzh;
                    if (parser == null) {
                        synchronized (s.class) {
                            parser = s.zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(zzbfp);
                                s.zzh = parser;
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

        public static final class a_2 extends hg.b_2<s, s.a_2> implements ir {
            private a_2() {
                super(s.zzbfp);
            }
        }
    }

    /**
     * Message holding a u, two long fields, zzj, an hn value zzapx and an hq list of ah. Each
     * construction calls the inherited k() and l() to give zzapx and zzbaw their starting values.
     */
    public static final class t extends hg<t, t.a_2> implements ir {
        private static volatile jb<t> zzh;
        private static final ho<Integer, cb> zzapy = new dj();
        private static final t zzbfs = new t();
        private u zzapb;
        private long zzbfq;
        private long zzbfr;
        private int zzj;
        private hn zzapx = k();
        private hq<ah> zzbaw = l();

        static {
            hg.a(t.class, zzbfs);
        }

        private t() {
        }

        @Override
        protected final Object a(int method, Object arg1, Object arg2) {
            switch (bs.a[method - 1]) {
                case 1:
                    return new t();
                case 2:
                    return new t.a_2();
                case 3:
                    // This eight-entry table includes cb.b() and ah.class; ah is also the element
                    // type of zzbaw.
                    Object[] objects = new Object[]{"", "", "", cb.b(), "", "",
                            "", ah.class};
                    return a(zzbfs,
                            "", objects);
                case 4:
                    return zzbfs;
                case 5:
                    jb parser = t.zzh;
                    if (parser == null) {
                        synchronized (t.class) {
                            parser = t.zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(zzbfs);
                                t.zzh = parser;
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

        public static final class a_2 extends hg.b_2<t, t.a_2> implements ir {
            private a_2() {
                super(t.zzbfs);
            }
        }
    }

    /**
     * Message with an int zzaoa, a u in zzapb and zzj, with a four-entry table that ends in
     * cb.b().
     */
    public static final class r extends hg<r, r.a_2> implements ir {
        private static volatile jb<r> zzh;
        private static final r zzbfm = new r();
        private int zzaoa;
        private u zzapb;
        private int zzj;

        static {
            hg.a(r.class, zzbfm);
        }

        private r() {
        }

        @Override
        protected final Object a(int method, Object arg1, Object arg2) {
            switch (bs.a[method - 1]) {
                case 1:
                    return new r();
                case 2:
                    return new r.a_2();
                case 3:
                    Object[] objects = new Object[]{"", "", "", cb.b()};
                    return a(zzbfm,
                            "", objects);
                case 4:
                    return zzbfm;
                case 5:
                    jb parser = r.zzh;
                    if (parser == null) {
                        synchronized (r.class) {
                            parser = r.zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(zzbfm);
                                r.zzh = parser;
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

        public static final class a_2 extends hg.b_2<r, r.a_2> implements ir {
            private a_2() {
                super(r.zzbfm);
            }
        }
    }

    /**
     * Type used by fields of an.a_2, s, t and r; it holds a float zzat, an int zzbft, an n value
     * zzbfu and zzj.
     */
    public static final class u extends hg<u, u.a_2> implements ir {
        private static volatile jb<u> zzh;
        private static final u zzbfv = new u();
        private float zzat;
        private int zzbft;
        private n zzbfu;
        private int zzj;

        static {
            hg.a(u.class, zzbfv);
        }

        private u() {
        }

        @Override
        protected final Object a(int method, Object arg1, Object arg2) {
            switch (bs.a[method - 1]) {
                case 1:
                    return new u();
                case 2:
                    return new u.a_2();
                case 3:
                    Object[] objects = new Object[]{"", "", "", ""};
                    return a(zzbfv,
                            "", objects);
                case 4:
                    return zzbfv;
                case 5:
                    jb parser = u.zzh;
                    if (parser == null) {
                        synchronized (u.class) {
                            parser = u.zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(zzbfv);
                                u.zzh = parser;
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

        public static final class a_2 extends hg.b_2<u, u.a_2> implements ir {
            private a_2() {
                super(u.zzbfv);
            }
        }
    }

    /**
     * Same shape as an: zzanx, a br.c, a nested al.a_2 in zzaok and zzj, with no setters of its
     * own.
     */
    public static final class al extends hg<al, al.b_2> implements ir {
        private static volatile jb<al> zzh;
        private static final al zzaol = new al();
        private int zzanx;
        private br.c zzany;
        private al.a_2 zzaok;
        private int zzj;

        static {
            hg.a(al.class, zzaol);
        }

        private al() {
        }

        @Override
        protected final Object a(int method, Object arg1, Object arg2) {
            switch (bs.a[method - 1]) {
                case 1:
                    return new al();
                case 2:
                    return new al.b_2();
                case 3:
                    Object[] objects = new Object[]{"", "", "", ""};
                    return a(zzaol,
                            "", objects);
                case 4:
                    return zzaol;
                case 5:
                    jb parser = al.zzh;
                    if (parser == null) {
                        synchronized (al.class) {
                            parser = al.zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(zzaol);
                                al.zzh = parser;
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

        public static final class b_2 extends hg.b_2<al, al.b_2> implements ir {
            private b_2() {
                super(al.zzaol);
            }
        }

        /**
         * Nested message for al that, unlike an.a_2, can be filled through its builder. Its
         * private setters store a br.f, the int from cb.a(), an fm.a_2 and a boolean, each also
         * setting a bit in zzj. Two further methods append enum numbers to the integer lists zzaoo
         * and zzaoq.
         */
        public static final class a_2 extends hg<al.a_2, al.a_2.a_3> implements ir {
            private static volatile jb<al.a_2> zzh;
            private static final ho<Integer, p.a_2> zzaop = new bu();
            private static final ho<Integer, p.b_2> zzaor = new bt();
            private static final al.a_2 zzaos = new al.a_2();
            private int zzaoa;
            private boolean zzaob;
            private br.f zzaoc;
            private boolean zzaom;
            private fm.a_2 zzaon;
            private int zzj;
            /**
             * Both lists start from k() at construction; the append methods below may replace them
             * before adding.
             */
            private hn zzaoo = k();
            private hn zzaoq = k();

            static {
                hg.a(al.a_2.class, zzaos);
            }

            private a_2() {
            }

            /**
             * Creates a builder by calling h() on the default instance and casting the result to
             * a_3; a result of another type would throw ClassCastException.
             */
            public static a_3 a() {
                return (a_3) zzaos.h();
            }

            private final void a(br.f value) {
                // null check
                value.getClass();
                // This assignment is reached only after getClass() has thrown NullPointerException
                // for a null value, so zzaoc is never set to null here.
                this.zzaoc = value;
                // Each setter uses its own bit of zzj: 1 for zzaoa, 4 for zzaob, 8 for zzaoc and
                // 0x10 for zzaon.
                zzj |= 8;
            }

            private final void a(cb value) {
                // There is no explicit null check: a null value fails with NullPointerException at
                // value.a() before zzj changes. Only the returned int is kept, not the cb object.
                zzaoa = value.a();
                zzj |= 1;
            }

            private final void a(fm.a_2 value) {
                value.getClass();
                this.zzaon = value;
                // 0x10 is 16, the next free single bit after 8.
                zzj |= 0x10;
            }

            private final void a(Iterable<? extends p.a_2> iterable) {
                // Makes the list mutable before adding to it.
                hn list = this.zzaoo;
                // When list.c() reports false, the field is replaced by hg.a(list). The loop then
                // writes through the field, not the local, so the additions land on the
                // replacement.
                if (!list.c()) {
                    this.zzaoo = hg.a(list);
                }
                // Appends item.a() in iteration order with no deduplication; for example, passing
                // FORMAT_QR_CODE then FORMAT_EAN_13 appends 256 and then 32. An empty iterable
                // adds nothing, while a null iterable or a null element throws
                // NullPointerException.
                for (p.a_2 item : iterable) {
                    this.zzaoo.c(item.a());
                }
            }

            private final void a(boolean value) {
                // Bit 4 is set whether value is true or false, so a stored false still shows in
                // zzj.
                zzj |= 4;
                this.zzaob = value;
            }

            /**
             * Same steps as a(Iterable) above, but for zzaoq and the p.b_2 numbers; for example,
             * passing TYPE_URL appends 8.
             */
            private final void b(Iterable<? extends p.b_2> iterable) {
                hn list = this.zzaoq;
                if (!list.c()) {
                    this.zzaoq = hg.a(list);
                }
                for (p.b_2 item : iterable) {
                    this.zzaoq.c(item.a());
                }
            }

            @Override
            protected final Object a(int method, Object arg1, Object arg2) {
                switch (bs.a[method - 1]) {
                    case 1:
                        return new al.a_2();
                    case 2:
                        return new a_3();
                    case 3:
                        // Eleven entries, including the values returned by cb.b(), p.a_2.b() and
                        // p.b_2.b().
                        Object[] objects = new Object[]{"", "", cb.b(), "", "", "", "", "",
                                p.a_2.b(), "", p.b_2.b()};
                        return a(zzaos,
                                "", objects);
                    case 4:
                        return zzaos;
                    case 5:
                        jb parser = al.a_2.zzh;
                        if (parser == null) {
                            synchronized (al.a_2.class) {
                                parser = al.a_2.zzh;
                                if (parser == null) {
                                    parser = new hg.a_2<>(zzaos);
                                    al.a_2.zzh = parser;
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

            /**
             * Builder for al.a_2. Each public setter runs the b guard, forwards to the matching
             * private setter on the held message a, and returns this so that calls can be chained.
             */
            public static final class a_3 extends hg.b_2<al.a_2, a_3> implements ir {
                private a_3() {
                    super(al.a_2.zzaos);
                }

                public final a_3 a(br.f value) {
                    // Copies the built message before changing it again.
                    if (b) {
                        c();
                        b = false;
                    }
                    ((al.a_2) a).a(value);
                    return this;
                }

                public final a_3 a(cb value) {
                    // Same guard as in the setter above; the cast to al.a_2 throws
                    // ClassCastException if a holds any other type.
                    if (b) {
                        c();
                        b = false;
                    }
                    ((al.a_2) a).a(value);
                    return this;
                }

                public final a_3 a(fm.a_2 value) {
                    if (b) {
                        c();
                        b = false;
                    }
                    ((al.a_2) a).a(value);
                    return this;
                }

                /**
                 * The elements are read during this call and only their numbers are stored, so
                 * later changes to the iterable do not reach the message.
                 */
                public final a_3 a(Iterable<? extends p.a_2> iterable) {
                    if (b) {
                        c();
                        b = false;
                    }
                    ((al.a_2) a).a(iterable);
                    return this;
                }

                /**
                 * Passing false still sets bit 4 in the held message's zzj.
                 */
                public final a_3 a(boolean value) {
                    if (b) {
                        c();
                        b = false;
                    }
                    ((al.a_2) a).a(value);
                    return this;
                }

                public final a_3 b(Iterable<? extends p.b_2> iterable) {
                    if (b) {
                        c();
                        b = false;
                    }
                    ((al.a_2) a).b(iterable);
                    return this;
                }
            }
        }
    }

    /**
     * Message filled through builder c. Its private setters store a br.f, a g and an fm.a_2,
     * setting bits 4, 1 and 2 of zzj, and two methods append the numbers of the nested enums a_2
     * and b_2 to zzaoo and zzaoq.
     */
    public static final class p extends hg<p, p.c> implements ir {
        private static volatile jb<p> zzh;
        private static final ho<Integer, p.a_2> zzaop = new dd();
        private static final ho<Integer, p.b_2> zzaor = new de();
        private static final p zzbeg = new p();
        private br.f zzaoc;
        private fm.a_2 zzaon;
        private g zzaps;
        private int zzj;
        private hn zzaoo = k();
        private hn zzaoq = k();

        static {
            hg.a(p.class, zzbeg);
        }

        private p() {
        }

        /**
         * Same pattern as al.a_2.a(): it calls h() on zzbeg and casts the result to p.c.
         */
        public static p.c a() {
            return (p.c) zzbeg.h();
        }

        private final void a(br.f value) {
            value.getClass();
            this.zzaoc = value;
            // The bit values differ from al.a_2's: here a br.f sets 4, where al.a_2 uses 8.
            zzj |= 4;
        }

        private final void a(g value) {
            value.getClass();
            this.zzaps = value;
            zzj |= 1;
        }

        private final void a(fm.a_2 value) {
            value.getClass();
            this.zzaon = value;
            zzj |= 2;
        }

        /**
         * Works like al.a_2's list append: a copy from hg.a replaces zzaoo when c() is false, then
         * each format number is added; for example, FORMAT_CODE_39 adds 2.
         */
        private final void a(Iterable<? extends p.a_2> iterable) {
            hn list = this.zzaoo;
            if (!list.c()) {
                this.zzaoo = hg.a(list);
            }
            for (p.a_2 item : iterable) {
                this.zzaoo.c(item.a());
            }
        }

        private final void b(Iterable<? extends p.b_2> iterable) {
            hn list = this.zzaoq;
            if (!list.c()) {
                this.zzaoq = hg.a(list);
            }
            for (p.b_2 item : iterable) {
                this.zzaoq.c(item.a());
            }
        }

        @Override
        protected final Object a(int method, Object arg1, Object arg2) {
            switch (bs.a[method - 1]) {
                case 1:
                    return new p();
                case 2:
                    return new p.c();
                case 3:
                    // Eight entries, with p.a_2.b() and p.b_2.b() placed among the others.
                    Object[] objects = new Object[]{"", "", "", "", p.a_2.b(),
                            "", p.b_2.b(), ""};
                    return a(zzbeg,
                            "", objects);
                case 4:
                    return zzbeg;
                case 5:
                    // zzh here is p's own static field, and the lock is on p.class.
                    jb parser = zzh;
                    if (parser == null) {
                        synchronized (p.class) {
                            parser = zzh;
                            if (parser == null) {
                                parser = new hg.a_2<>(zzbeg);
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

        /**
         * Builder for p; each setter runs the b guard, forwards to the private setter on a, and
         * returns this.
         */
        public static final class c extends hg.b_2<p, p.c> implements ir {
            private c() {
                super(p.zzbeg);
            }

            public final p.c a(br.f value) {
                if (b) {
                    c();
                    b = false;
                }
                ((p) a).a(value);
                return this;
            }

            /**
             * Takes a g.a_2 rather than a g. It calls value.g() and casts the result through hg to
             * g before storing it. A null result is then rejected by the private setter's
             * getClass() call, and a result of another type raises ClassCastException.
             */
            public final p.c a(g.a_2 value) {
                if (b) {
                    c();
                    b = false;
                }
                ((p) a).a((g) (hg) value.g());
                return this;
            }

            public final p.c a(fm.a_2 value) {
                if (b) {
                    c();
                    b = false;
                }
                ((p) a).a(value);
                return this;
            }

            public final p.c a(Iterable<? extends p.a_2> iterable) {
                if (b) {
                    c();
                    b = false;
                }
                ((p) a).a(iterable);
                return this;
            }

            public final p.c b(Iterable<? extends p.b_2> iterable) {
                if (b) {
                    c();
                    b = false;
                }
                ((p) a).b(iterable);
                return this;
            }
        }

        /**
         * Content kinds numbered consecutively from 0 to 12; a() returns the number, which is what
         * b(Iterable) appends to zzaoq.
         */
        public enum b_2 implements hj {
            TYPE_UNKNOWN(0),
            TYPE_CONTACT_INFO(1),
            TYPE_EMAIL(2),
            TYPE_ISBN(3),
            TYPE_PHONE(4),
            TYPE_PRODUCT(5),
            TYPE_SMS(6),
            TYPE_TEXT(7),
            TYPE_URL(8),
            TYPE_WIFI(9),
            TYPE_GEO(10),
            TYPE_CALENDAR_EVENT(11),
            TYPE_DRIVER_LICENSE(12);

            private static final hm<p.b_2> n = new dh();
            private final int o;

            /**
             * Each constant's number is fixed in its declaration and never changes afterwards.
             */
            b_2(int number) {
                o = number;
            }

            /**
             * Returns the shared di.a value, which the tables of p and al.a_2 take in through
             * p.b_2.b().
             */
            public static hl b() {
                return di.a;
            }

            @Override
            public final int a() {
                return o;
            }

            /**
             * Builds "<", the class name, "@", the identity hash in hex, then " number=" and "
             * name=" parts, and a closing ">"; for TYPE_EMAIL the text ends " number=2
             * name=TYPE_EMAIL>".
             */
            @Override
            public final String toString() {
                StringBuilder builder = new StringBuilder("<");
                builder.append(getClass().getName()).append('@')
                        .append(Integer.toHexString(System.identityHashCode(this)));
                builder.append(" number=").append(o);
                return builder.append(" name=").append(name()).append('>').toString();
            }
        }

        /**
         * Barcode formats whose numbers, apart from FORMAT_UNKNOWN at 0, are distinct powers of
         * two from 1 to 4096, so each has exactly one bit set.
         */
        public enum a_2 implements hj {
            FORMAT_UNKNOWN(0),
            FORMAT_CODE_128(1),
            FORMAT_CODE_39(2),
            /**
             * From here each number doubles the one before, so no two formats share a bit:
             * FORMAT_CODE_93 is 4 and FORMAT_CODABAR is 8.
             */
            FORMAT_CODE_93(4),
            FORMAT_CODABAR(8),
            FORMAT_DATA_MATRIX(16),
            FORMAT_EAN_13(32),
            FORMAT_EAN_8(64),
            FORMAT_ITF(128),
            FORMAT_QR_CODE(256),
            FORMAT_UPC_A(512),
            FORMAT_UPC_E(1024),
            FORMAT_PDF417(2048),
            FORMAT_AZTEC(4096);

            private static final hm<p.a_2> o = new dg();
            /**
             * Holds the constant's number. Here the static field is o and the number is in p,
             * whereas b_2 keeps its number in o.
             */
            private final int p;

            a_2(int number) {
                p = number;
            }

            /**
             * Returns the shared df.a value, which the tables of p and al.a_2 take in through
             * p.a_2.b().
             */
            public static hl b() {
                return df.a;
            }

            @Override
            public final int a() {
                return p;
            }

            /**
             * Same layout as b_2's toString; for FORMAT_QR_CODE the text ends " number=256
             * name=FORMAT_QR_CODE>".
             */
            @Override
            public final String toString() {
                StringBuilder builder = new StringBuilder("<");
                builder.append(getClass().getName()).append('@')
                        .append(Integer.toHexString(System.identityHashCode(this)));
                builder.append(" number=").append(p);
                return builder.append(" name=").append(name()).append('>').toString();
            }
        }
    }
}
