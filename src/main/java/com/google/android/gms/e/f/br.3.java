/*
 * Defines thirteen nested data types under br. Each type keeps a shared default instance in a
 * static final field and a lazily built object in a volatile zzh field, has a private constructor,
 * and has a nested builder type seeded with that default. Each type's a method is one dispatcher:
 * methodToInvoke is shifted down by one and looked up in bs.a, and the case found either creates
 * an instance, creates a builder, returns the default, or builds the zzh object once under the
 * class lock. Ten types, bf through ay, share one field layout that includes an aw reference, and
 * n holds two references to its own nested a_2 type. aw also carries the enum b_2, and each static
 * block passes the class and its default to hg.a.
 */
package com.google.android.gms.e.f;

/**
 * br declares no fields or methods of its own and only encloses the nested types, so callers name
 * them as br.n, br.bf, br.aw and so on.
 */
public final class br {

    public static final class n extends hg<n, n.b_2> implements ir {
        /**
         * Starts null and is set at most once, by case 5 of a. It is volatile so that a thread
         * which sees a non-null value also sees the object fully built.
         */
        private static volatile jb<n> zzh;
        /**
         * Set during class initialization, before the static block below runs, because static
         * initializers run in textual order. Case 4 and every builder of n use this same object.
         */
        private static final n zzbdn = new n();
        private int zzj;
        private m zzbdj;
        private boolean zzbdm;
        /**
         * zzbdk and zzbdl both have the nested type n.a_2, so one n carries two separate a_2
         * values.
         */
        private n.a_2 zzbdk;
        private n.a_2 zzbdl;


        @Override
        protected final Object a(int methodToInvoke, Object arg0, Object arg1) {
            // methodToInvoke is a one-based index: 1 reads bs.a[0], while 0 or any negative value
            // gives a negative index and throws ArrayIndexOutOfBoundsException before any case
            // runs. The case taken is whatever bs.a stores at that slot, so passing 5 reaches case
            // 5 only if bs.a[4] holds 5.
            switch (bs.a[methodToInvoke - 1]) {
                case 1:
                    // Returns a new object, distinct from zzbdn, made through the private
                    // constructor.
                    return new n();
                case 2:
                    // Returns a new builder, and the builder's constructor always passes zzbdn to
                    // its superclass.
                    return new n.b_2();
                case 3:
                    // Because the first argument is an n and not an int, this resolves to another
                    // overload of a rather than recursing into this method. The array has five
                    // entries, as many as the instance fields n declares.
                    return a(zzbdn, "", new Object[]{"", "", "", "", ""});
                case 4:
                    // Returns the same object on every call, so results from separate calls are
                    // identical by reference.
                    return zzbdn;
                case 5:
                    // Copies the volatile field into a local, so a call that finds it already set
                    // does only one volatile read.
                    jb parser2 = zzh;
                    if (parser2 == null) {
                        // Locks on n.class. Callers asking for the same type wait here, while
                        // other types lock their own class objects and do not block on this one.
                        synchronized (n.class) {
                            // Reads again under the lock because another thread may have stored an
                            // object while this one waited. Without this check a second object
                            // would be built and would replace the first.
                            parser2 = zzh;
                            if (parser2 == null) {
                                parser2 = new hg.a_2<>(zzbdn);
                                // The store comes after construction, so the volatile write
                                // publishes a complete object to threads reading zzh without the
                                // lock.
                                zzh = parser2;
                            }
                        }
                    }
                    return parser2;
                case 6:
                    // Returns the constant 1 boxed as a Byte. This case, like every other, ignores
                    // arg0 and arg1.
                    return (byte) 1;
                case 7:
                    return null;
                default:
                    // Reached for any value in bs.a that is not 1 through 7.
                    throw new UnsupportedOperationException();
            }
        }

        /**
         * Private, so outside code gets an n only through the cases of a or the default field.
         */
        private n() {
        }

        public static final class b_2 extends hg.b_2<n, n.b_2> implements ir {
            private b_2() {
                // Every builder of n starts from the one shared default instance.
                super(n.zzbdn);
            }
        }

        static {
            // Runs once, when n is first initialized. zzbdn is already set by then because its
            // declaration comes earlier in the class.
            hg.a(n.class, zzbdn);
        }

        /**
         * Has the same dispatch shape as n, with four boolean fields plus zzj. It has its own zzh
         * and default, separate from those of the outer n.
         */
        public static final class a_2 extends hg<n.a_2, n.a_2.a_3> implements ir {
            private static volatile jb<n.a_2> zzh;
            private static final n.a_2 zzbds = new n.a_2();
            private int zzj;
            private boolean zzbdo;
            private boolean zzbdp;
            private boolean zzbdq;
            private boolean zzbdr;

            @Override
            protected final Object a(int methodToInvoke, Object arg0, Object arg1) {
                // Uses the same bs.a table as the outer n, so a given methodToInvoke selects the
                // same case number in both types.
                switch (bs.a[methodToInvoke - 1]) {
                    case 1:
                        return new n.a_2();
                    case 2:
                        // Here the builder type is a_3, declared inside a_2, not the b_2 builder
                        // of the outer n.
                        return new a_3();
                    case 3:
                        // The array has five entries, matching a_2's five instance fields.
                        return a(zzbds, "", new Object[]{"", "", "", "", ""});
                    case 4:
                        return zzbds;
                    case 5:
                        // Writes n.a_2.zzh in full, so this code never reads or sets the outer
                        // n.zzh, a different field with the same name.
                        jb parser2 = n.a_2.zzh;
                        if (parser2 == null) {
                            // Locks n.a_2.class and not n.class, so building this object never
                            // waits on the outer type's lock.
                            synchronized (n.a_2.class) {
                                parser2 = n.a_2.zzh;
                                if (parser2 == null) {
                                    parser2 = new hg.a_2<>(zzbds);
                                    n.a_2.zzh = parser2;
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

            private a_2() {
            }

            public static final class a_3 extends hg.b_2<n.a_2, a_3> implements ir {
                private a_3() {
                    // Seeds each a_3 with the default a_2, zzbds, not with the outer n's default.
                    super(n.a_2.zzbds);
                }
            }

            static {
                // Runs when a_2 is first initialized, which can happen apart from the outer n's
                // initialization. zzbds is set first because it is declared above.
                hg.a(n.a_2.class, zzbds);
            }
        }
    }

    /**
     * bf is the first of ten types that declare the same four fields: an aw, an int, a br.f and a
     * g. The ten differ only in their class and the name of their default field.
     */
    public static final class bf extends hg<bf, bf.a_2> implements ir {
        private static volatile jb<bf> zzh;
        private static final bf zzaqq = new bf();
        /**
         * Holds a reference to the aw type defined at the end of br.
         */
        private aw zzaqa;
        private int zzj;
        private br.f zzaoc;
        private g zzaps;


        @Override
        protected final Object a(int methodToInvoke, Object arg0, Object arg1) {
            switch (bs.a[methodToInvoke - 1]) {
                case 1:
                    return new bf();
                case 2:
                    return new bf.a_2();
                case 3:
                    // Passes four entries, one for each instance field bf declares.
                    return a(zzaqq, "", new Object[]{"", "", "", ""});
                case 4:
                    return zzaqq;
                case 5:
                    jb parser2 = zzh;
                    if (parser2 == null) {
                        synchronized (bf.class) {
                            parser2 = zzh;
                            if (parser2 == null) {
                                // The object is built from zzaqq, bf's own default, so it is tied
                                // to bf alone.
                                parser2 = new hg.a_2<>(zzaqq);
                                zzh = parser2;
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

        private bf() {
        }

        public static final class a_2 extends hg.b_2<bf, bf.a_2> implements ir {
            private a_2() {
                super(bf.zzaqq);
            }
        }

        static {
            hg.a(bf.class, zzaqq);
        }
    }

    /**
     * Has the same layout as bf, but its default zzaqp is a separate object, so case 4 returns
     * different objects for be and bf.
     */
    public static final class be extends hg<be, be.a_2> implements ir {
        private static volatile jb<be> zzh;
        private static final be zzaqp = new be();
        private aw zzaqa;
        private int zzj;
        private br.f zzaoc;
        private g zzaps;


        @Override
        protected final Object a(int methodToInvoke, Object arg0, Object arg1) {
            switch (bs.a[methodToInvoke - 1]) {
                case 1:
                    return new be();
                case 2:
                    return new be.a_2();
                case 3:
                    return a(zzaqp, "", new Object[]{"", "", "", ""});
                case 4:
                    return zzaqp;
                case 5:
                    jb parser2 = zzh;
                    if (parser2 == null) {
                        // Locks be.class, so threads building the zzh objects of be and bf in
                        // parallel do not wait on each other.
                        synchronized (be.class) {
                            parser2 = zzh;
                            if (parser2 == null) {
                                parser2 = new hg.a_2<>(zzaqp);
                                zzh = parser2;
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

        private be() {
        }

        public static final class a_2 extends hg.b_2<be, be.a_2> implements ir {
            private a_2() {
                // A be builder is typed to be and seeded with zzaqp, so it cannot stand in for a
                // bf builder.
                super(be.zzaqp);
            }
        }

        static {
            hg.a(be.class, zzaqp);
        }
    }

    /**
     * Has the same four fields and dispatch as bf, with zzaqo as its default.
     */
    public static final class bd extends hg<bd, bd.a_2> implements ir {
        private static volatile jb<bd> zzh;
        private static final bd zzaqo = new bd();
        private aw zzaqa;
        private int zzj;
        private br.f zzaoc;
        private g zzaps;


        @Override
        protected final Object a(int methodToInvoke, Object arg0, Object arg1) {
            switch (bs.a[methodToInvoke - 1]) {
                case 1:
                    return new bd();
                case 2:
                    return new bd.a_2();
                case 3:
                    // Like the other shared-layout types, passes a four-entry array, one entry per
                    // field.
                    return a(zzaqo, "", new Object[]{"", "", "", ""});
                case 4:
                    return zzaqo;
                case 5:
                    jb parser2 = zzh;
                    if (parser2 == null) {
                        synchronized (bd.class) {
                            parser2 = zzh;
                            if (parser2 == null) {
                                parser2 = new hg.a_2<>(zzaqo);
                                zzh = parser2;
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

        private bd() {
        }

        public static final class a_2 extends hg.b_2<bd, bd.a_2> implements ir {
            private a_2() {
                super(bd.zzaqo);
            }
        }

        static {
            // Passes bd.class and zzaqo to hg.a, and runs once per class load.
            hg.a(bd.class, zzaqo);
        }
    }

    /**
     * Has the same layout as bf, and its default is zzaqn.
     */
    public static final class bc extends hg<bc, bc.a_2> implements ir {
        private static volatile jb<bc> zzh;
        private static final bc zzaqn = new bc();
        private aw zzaqa;
        private int zzj;
        private br.f zzaoc;
        private g zzaps;


        @Override
        protected final Object a(int methodToInvoke, Object arg0, Object arg1) {
            switch (bs.a[methodToInvoke - 1]) {
                case 1:
                    return new bc();
                case 2:
                    return new bc.a_2();
                case 3:
                    // The overload call receives bc's own default, so what it returns depends on
                    // bc and not on the other types.
                    return a(zzaqn, "", new Object[]{"", "", "", ""});
                case 4:
                    return zzaqn;
                case 5:
                    jb parser2 = zzh;
                    if (parser2 == null) {
                        synchronized (bc.class) {
                            parser2 = zzh;
                            if (parser2 == null) {
                                // Runs only when zzh is still null under the lock, so at most one
                                // object is ever stored for bc.
                                parser2 = new hg.a_2<>(zzaqn);
                                zzh = parser2;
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

        private bc() {
        }

        public static final class a_2 extends hg.b_2<bc, bc.a_2> implements ir {
            private a_2() {
                super(bc.zzaqn);
            }
        }

        static {
            hg.a(bc.class, zzaqn);
        }
    }

    /**
     * Has the same layout as bf, with default zzaqm.
     */
    public static final class bb extends hg<bb, bb.a_2> implements ir {
        private static volatile jb<bb> zzh;
        private static final bb zzaqm = new bb();
        private aw zzaqa;
        private int zzj;
        private br.f zzaoc;
        private g zzaps;


        @Override
        protected final Object a(int methodToInvoke, Object arg0, Object arg1) {
            switch (bs.a[methodToInvoke - 1]) {
                case 1:
                    return new bb();
                case 2:
                    return new bb.a_2();
                case 3:
                    return a(zzaqm, "", new Object[]{"", "", "", ""});
                case 4:
                    return zzaqm;
                case 5:
                    jb parser2 = zzh;
                    if (parser2 == null) {
                        synchronized (bb.class) {
                            parser2 = zzh;
                            if (parser2 == null) {
                                // Built from zzaqm. Later calls return this stored object without
                                // locking.
                                parser2 = new hg.a_2<>(zzaqm);
                                zzh = parser2;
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

        private bb() {
        }

        public static final class a_2 extends hg.b_2<bb, bb.a_2> implements ir {
            private a_2() {
                // Seeds every bb builder with zzaqm.
                super(bb.zzaqm);
            }
        }

        static {
            hg.a(bb.class, zzaqm);
        }
    }

    /**
     * Has the same layout as bf, with default zzaqk. In this file it is declared before ba, out of
     * letter order, which has no effect on behavior.
     */
    public static final class az extends hg<az, az.a_2> implements ir {
        private static volatile jb<az> zzh;
        private static final az zzaqk = new az();
        private aw zzaqa;
        private int zzj;
        private br.f zzaoc;
        private g zzaps;


        @Override
        protected final Object a(int methodToInvoke, Object arg0, Object arg1) {
            switch (bs.a[methodToInvoke - 1]) {
                case 1:
                    return new az();
                case 2:
                    return new az.a_2();
                case 3:
                    return a(zzaqk, "", new Object[]{"", "", "", ""});
                case 4:
                    return zzaqk;
                case 5:
                    // Reads zzh once without the lock. After the first build, every later call
                    // returns here without synchronizing.
                    jb parser2 = zzh;
                    if (parser2 == null) {
                        synchronized (az.class) {
                            parser2 = zzh;
                            if (parser2 == null) {
                                parser2 = new hg.a_2<>(zzaqk);
                                zzh = parser2;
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

        private az() {
        }

        public static final class a_2 extends hg.b_2<az, az.a_2> implements ir {
            private a_2() {
                super(az.zzaqk);
            }
        }

        static {
            hg.a(az.class, zzaqk);
        }
    }

    /**
     * Has the same layout as bf, with default zzaql.
     */
    public static final class ba extends hg<ba, ba.a_2> implements ir {
        private static volatile jb<ba> zzh;
        private static final ba zzaql = new ba();
        private aw zzaqa;
        private int zzj;
        private br.f zzaoc;
        private g zzaps;


        @Override
        protected final Object a(int methodToInvoke, Object arg0, Object arg1) {
            switch (bs.a[methodToInvoke - 1]) {
                case 1:
                    return new ba();
                case 2:
                    return new ba.a_2();
                case 3:
                    return a(zzaql, "", new Object[]{"", "", "", ""});
                case 4:
                    return zzaql;
                case 5:
                    jb parser2 = zzh;
                    if (parser2 == null) {
                        // Synchronizes on ba.class, which is a separate lock from az.class even
                        // though the two types are declared next to each other.
                        synchronized (ba.class) {
                            parser2 = zzh;
                            if (parser2 == null) {
                                parser2 = new hg.a_2<>(zzaql);
                                zzh = parser2;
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

        private ba() {
        }

        public static final class a_2 extends hg.b_2<ba, ba.a_2> implements ir {
            private a_2() {
                super(ba.zzaql);
            }
        }

        static {
            hg.a(ba.class, zzaql);
        }
    }

    /**
     * Has the same layout as bf, with default zzaqi.
     */
    public static final class ax extends hg<ax, ax.a_2> implements ir {
        private static volatile jb<ax> zzh;
        private static final ax zzaqi = new ax();
        private aw zzaqa;
        private int zzj;
        private br.f zzaoc;
        private g zzaps;


        @Override
        protected final Object a(int methodToInvoke, Object arg0, Object arg1) {
            switch (bs.a[methodToInvoke - 1]) {
                case 1:
                    return new ax();
                case 2:
                    return new ax.a_2();
                case 3:
                    // Passes zzaqi and four entries to the three-argument overload of a.
                    return a(zzaqi, "", new Object[]{"", "", "", ""});
                case 4:
                    return zzaqi;
                case 5:
                    jb parser2 = zzh;
                    if (parser2 == null) {
                        synchronized (ax.class) {
                            parser2 = zzh;
                            if (parser2 == null) {
                                parser2 = new hg.a_2<>(zzaqi);
                                zzh = parser2;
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

        private ax() {
        }

        public static final class a_2 extends hg.b_2<ax, ax.a_2> implements ir {
            private a_2() {
                super(ax.zzaqi);
            }
        }

        static {
            hg.a(ax.class, zzaqi);
        }
    }

    /**
     * Has the same layout as bf, with default zzaqb.
     */
    public static final class av extends hg<av, av.a_2> implements ir {
        private static volatile jb<av> zzh;
        private static final av zzaqb = new av();
        private aw zzaqa;
        private int zzj;
        private br.f zzaoc;
        private g zzaps;


        @Override
        protected final Object a(int methodToInvoke, Object arg0, Object arg1) {
            switch (bs.a[methodToInvoke - 1]) {
                case 1:
                    return new av();
                case 2:
                    return new av.a_2();
                case 3:
                    return a(zzaqb, "", new Object[]{"", "", "", ""});
                case 4:
                    return zzaqb;
                case 5:
                    jb parser2 = zzh;
                    if (parser2 == null) {
                        synchronized (av.class) {
                            parser2 = zzh;
                            if (parser2 == null) {
                                // Built once from zzaqb, then reused by every later call to case
                                // 5.
                                parser2 = new hg.a_2<>(zzaqb);
                                zzh = parser2;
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

        private av() {
        }

        public static final class a_2 extends hg.b_2<av, av.a_2> implements ir {
            private a_2() {
                super(av.zzaqb);
            }
        }

        static {
            hg.a(av.class, zzaqb);
        }
    }

    /**
     * The last of the ten shared-layout types, with default zzaqj.
     */
    public static final class ay extends hg<ay, ay.a_2> implements ir {
        private static volatile jb<ay> zzh;
        private static final ay zzaqj = new ay();
        private aw zzaqa;
        private int zzj;
        private br.f zzaoc;
        private g zzaps;


        @Override
        protected final Object a(int methodToInvoke, Object arg0, Object arg1) {
            switch (bs.a[methodToInvoke - 1]) {
                case 1:
                    return new ay();
                case 2:
                    return new ay.a_2();
                case 3:
                    return a(zzaqj, "", new Object[]{"", "", "", ""});
                case 4:
                    return zzaqj;
                case 5:
                    jb parser2 = zzh;
                    if (parser2 == null) {
                        synchronized (ay.class) {
                            parser2 = zzh;
                            if (parser2 == null) {
                                parser2 = new hg.a_2<>(zzaqj);
                                zzh = parser2;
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

        private ay() {
        }

        public static final class a_2 extends hg.b_2<ay, ay.a_2> implements ir {
            private a_2() {
                super(ay.zzaqj);
            }
        }

        static {
            // Runs when ay is first initialized, independently of the other types' static blocks.
            hg.a(ay.class, zzaqj);
        }
    }

    /**
     * aw is the type that all ten shared-layout types reference through zzaqa. It declares three
     * int fields and the enum b_2.
     */
    public static final class aw extends hg<aw, aw.a_2> implements ir {
        private static volatile jb<aw> zzh;
        private static final aw zzaqd = new aw();
        private int zzj;
        private int zzaqc;
        private int zzey;


        @Override
        protected final Object a(int methodToInvoke, Object arg0, Object arg1) {
            switch (bs.a[methodToInvoke - 1]) {
                case 1:
                    return new aw();
                case 2:
                    return new aw.a_2();
                case 3:
                    // The array has four entries although aw declares three fields. The fourth
                    // entry is b_2.b(), which returns bx.a.
                    return a(zzaqd, "", new Object[]{"", "", "", aw.b_2.b()});
                case 4:
                    return zzaqd;
                case 5:
                    jb parser2 = zzh;
                    if (parser2 == null) {
                        synchronized (aw.class) {
                            parser2 = zzh;
                            if (parser2 == null) {
                                parser2 = new hg.a_2<>(zzaqd);
                                zzh = parser2;
                            }
                        }
                    }
                    // Same pattern as the other types: the object is built under aw.class and
                    // stored in aw's own zzh.
                    return parser2;
                case 6:
                    return (byte) 1;
                case 7:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        private aw() {
        }

        public static final class a_2 extends hg.b_2<aw, aw.a_2> implements ir {
            private a_2() {
                super(aw.zzaqd);
            }
        }

        static {
            hg.a(aw.class, zzaqd);
        }

        /**
         * Three constants whose numbers happen to equal their ordinals. a() returns the stored e
         * and not ordinal(), so reordering the constants would change ordinal() but not a().
         */
        public enum b_2 implements hj {
            UNKNOWN_MODEL_TYPE(0),
            STABLE_MODEL(1),
            LATEST_MODEL(2);

            /**
             * Static, and set once when the enum is initialized, to a new bw instance typed as hm
             * of b_2.
             */
            private static final hm<aw.b_2> d = new bw();
            private final int e;


            @Override
            public final int a() {
                // Returns the number given to the constructor, for example 2 for LATEST_MODEL and
                // 0 for UNKNOWN_MODEL_TYPE.
                return this.e;
            }

            @Override // java.lang.Enum, java.lang.Object
            public final String toString() {
                StringBuilder sb = new StringBuilder("");
                // getClass().getName() gives the enum's binary name, with $ between the nesting
                // levels. The identity hash is written in hex and differs from run to run, so the
                // string is not stable across processes.
                sb.append(getClass().getName()).append('@').append(Integer.toHexString(System.identityHashCode(this)));
                sb.append("").append(this.e);
                // For STABLE_MODEL the pieces come in this order: class name, '@', hex hash, 1,
                // STABLE_MODEL and a closing '>'.
                return sb.append("").append(name()).append('>').toString();
            }

            public static hl b() {
                // Returns whatever bx.a holds when the method is called. This is the same value
                // that aw passes as the fourth array entry in case 3.
                return bx.a;
            }

            private b_2(int number2) {
                // Stores the number given to each constant. Java requires enum constructors to be
                // private, so only the three constants above exist.
                this.e = number2;
            }
        }
    }

}
