/*
 * Defines nested message classes that all follow one pattern. Each keeps one private static
 * instance, built in its field initializer and registered with hg.a from a static block. Each
 * answers a single method a(int, Object, Object), whose index is mapped through the table bs.a to
 * create an instance, create a companion builder, build a result from the shared instance and an
 * object array, return the shared instance, lazily create and cache a jb object, or report and
 * record an initialization flag. Only br.e's builder exposes setters, which forward to private
 * setters that store a value and record a bit in zzj. Nested enums tie each constant to a fixed
 * int number.
 */
package com.google.android.gms.e.f;

public final class br {
  /**
   * Holds many optional sub-objects plus an int, a boolean and a list of ab.f values; only a few
   * fields have setters here, each reachable through the builder a_2.
   */
  public static final class e extends hg.c<br.e, br.e.a_2> implements ir {
    /**
     * Volatile so that the object cached by case 5 is seen fully built by other threads once
     * assigned.
     */
    private static volatile jb<br.e> zzh;
    /**
     * Shared instance passed to hg.a, to every builder constructor and to the a(...) calls in
     * cases 3 and 5; it is never mutated by the setters shown, since builders copy it first
     * through c().
     */
    private static final br.e zzbad = new br.e();
    private aj zzayg;
    private int zzayh;
    private boolean zzayi;
    private l zzayj;
    private bi zzayk;
    private bh zzayl;
    private bg zzaym;
    private q zzayn;
    private af zzayo;
    private p zzayp;
    private r zzayq;
    private t zzayr;
    private s zzays;
    private w zzayt;
    private z zzayu;
    private y zzayv;
    private aa zzayw;
    private ad zzayx;
    private ae zzayy;
    private v zzayz;
    private ag zzaza;
    private ay zzazb;
    private av zzazc;
    private ax zzazd;
    private ba zzaze;
    private az zzazf;
    private bb zzazg;
    private bc zzazh;
    private bd zzazi;
    private be zzazj;
    private bf zzazk;
    private as zzazl;
    private au zzazm;
    private at zzazn;
    private i zzazo;
    private br.b_2 zzazp;
    private br.a_2 zzazq;
    private ab zzazr;
    private am zzazs;
    private al zzazt;
    private an zzazu;
    private ao zzazv;
    private ar zzazw;
    private ap zzazx;
    private aq zzazy;
    private ai zzbaa;
    private h zzbab;
    private k zzbac;
    // Presence bits of the optional fields.
    private int zzj;
    private int zzpw;
    // Memoized initialization state; 2 until it is first set.
    private byte zzco = 2;
    /**
     * Starts as the list returned by l(); the case 3 array carries ab.f.class, tying the element
     * type to this field.
     */
    private hq<com.google.android.gms.e.f.ab.f> zzazz = l();

    static {
      // Runs once at class load, after zzbad has been assigned, because static initializers run in
      // textual order.
      hg.a(br.e.class, zzbad);
    }

    /**
     * Private, so new instances come only from case 1 of the dispatch method or from the shared
     * zzbad.
     */
    private e() {}

    private final void a(aj value) {
      // Calling getClass() on a null value throws NullPointerException, so a null aj is rejected
      // before zzayg or zzj change.
      value.getClass();
      this.zzayg = value;
      // Bit 1 marks zzayg as set; after also calling a(true), zzj would be 1 | 4 = 5.
      zzj |= 1;
    }

    private final void a(p value) {
      value.getClass();
      this.zzayp = value;
      // Bit 0x200 (bit 9) marks zzayp; the other bits in zzj are left untouched by the OR.
      zzj |= 0x200;
    }

    /**
     * Stores only the int from value.a(), not the object, and sets bit 2; a null value throws
     * NullPointerException at the a() call before zzj changes.
     */
    private final void a(cf value) {
      zzayh = value.a();
      zzj |= 2;
    }

    /**
     * Sets bit 4 even for false, so an explicit false is distinguishable from never set.
     */
    private final void a(boolean value) {
      zzj |= 4;
      this.zzayi = value;
    }

    /**
     * Creates a builder by casting the result of h() on the shared instance zzbad to a_2.
     */
    public static br.e.a_2 b() {
      return (br.e.a_2) zzbad.h();
    }

    /**
     * Never returns null: when zzayg has not been set, the value of aj.c() is returned instead.
     */
    public final aj a() {
      aj value = this.zzayg;
      return value == null ? aj.c() : value;
    }

    // Dispatches the generated-message operation selected by the method index.
    @Override
    protected final Object a(int method, Object arg0, Object arg1) {
      // The index is offset by one into bs.a, so method must be at least 1; method 0 throws
      // ArrayIndexOutOfBoundsException before the switch, and any mapped value outside 1 to 7
      // reaches the default case.
      switch (bs.a[method - 1]) {
        case 1:
          return new br.e();
        case 2:
          return new br.e.a_2();
        case 3: {
          // Besides placeholder strings, the array carries the value of cf.b() and the Class of
          // ab.f, in positions that line up with the fields declared above.
          Object[] objects = new Object[] {"", "", "", "", cf.b(), "", "", "", "",
              "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", "", "",
              com.google.android.gms.e.f.ab.f.class, "", "", "", "", "",
              "", "", "", ""};
          return a(zzbad, "", objects);
        }
        case 4:
          return zzbad;
        case 5: {
          // Double-checked locking: the unsynchronized read is the fast path once zzh is set.
          jb parser = zzh;
          if (parser == null) {
            synchronized (br.e.class) {
              // Reread under the lock so two threads racing past the first check build only one
              // object.
              parser = zzh;
              if (parser == null) {
                parser = new hg.a_2<>(zzbad);
                zzh = parser;
              }
            }
          }
          return parser;
        }
        case 6:
          // Returns the stored flag, which is 2 until case 7 has run at least once.
          return zzco;
        case 7:
          // Records 1 when arg0 is non-null and 0 when it is null; arg1 is ignored.
          zzco = (byte) (arg0 == null ? 0 : 1);
          return null;
        default:
          throw new UnsupportedOperationException();
      }
    }

    /**
     * Builder whose setters all follow the same order: clear flag b through c() first, then
     * forward to the private setter on the held object a, then return this for chaining.
     */
    public static final class a_2 extends hg.d<br.e, br.e.a_2> implements ir {
      private a_2() {
        super(br.e.zzbad);
      }

      public final aj a() {
        return ((br.e) a).a();
      }

      public final br.e.a_2 a(aj.a_2 builderForValue) {
        // The check runs before every mutation, so c() runs at most once each time b is set.
        if (b) {
          c();
          b = false;
        }
        ((br.e) a).a((aj) builderForValue.g());
        return this;
      }

      public final br.e.a_2 a(p.c builderForValue) {
        if (b) {
          c();
          b = false;
        }
        ((br.e) a).a((p) builderForValue.g());
        return this;
      }

      /**
       * Unlike the overload taking p.c, this passes the given p directly; null is rejected by the
       * private setter.
       */
      public final br.e.a_2 a(p value) {
        if (b) {
          c();
          b = false;
        }
        ((br.e) a).a(value);
        return this;
      }

      /**
       * Only the number from cf.a() reaches the message; bit 2 is set.
       */
      public final br.e.a_2 a(cf value) {
        if (b) {
          c();
          b = false;
        }
        ((br.e) a).a(value);
        return this;
      }

      public final br.e.a_2 a(boolean value) {
        if (b) {
          c();
          b = false;
        }
        ((br.e) a).a(value);
        return this;
      }
    }
  }

  /**
   * Holds six long fields and presence bits in zzj, with no setters in this class; its builder a_2
   * adds no methods.
   */
  public static final class c extends hg<br.c, br.c.a_2> implements ir {
    private static volatile jb<br.c> zzh;
    private static final br.c zzarn = new br.c();
    private long zzarh;
    private long zzari;
    private long zzarj;
    private long zzark;
    private long zzarl;
    private long zzarm;
    private int zzj;

    static {
      hg.a(br.c.class, zzarn);
    }

    private c() {}

    @Override
    protected final Object a(int method, Object arg0, Object arg1) {
      switch (bs.a[method - 1]) {
        case 1:
          return new br.c();
        case 2:
          return new br.c.a_2();
        case 3: {
          // Four of the entries name fields of this class, which keeps those names tied to the
          // declarations above.
          Object[] objects = new Object[] {"", "", "zzari", "", "zzark", "zzarl", "zzarm"};
          return a(zzarn, "", objects);
        }
        case 4:
          return zzarn;
        case 5: {
          jb parser = zzh;
          if (parser == null) {
            synchronized (br.c.class) {
              parser = zzh;
              if (parser == null) {
                parser = new hg.a_2<>(zzarn);
                zzh = parser;
              }
            }
          }
          return parser;
        }
        case 6:
          // Unlike br.e, this class stores no flag: case 6 always returns 1 and case 7 ignores its
          // arguments.
          return (byte) 1;
        case 7:
          return null;
        default:
          throw new UnsupportedOperationException();
      }
    }

    public static final class a_2 extends hg.b_2<br.c, br.c.a_2> implements ir {
      private a_2() {
        super(br.c.zzarn);
      }
    }
  }

  /**
   * Holds one int and presence bits; the case 3 array refers to the nested enum a_2 through
   * k.a_2.b().
   */
  public static final class k extends hg<k, k.b_2> implements ir {
    private static volatile jb<k> zzh;
    private static final k zzbbr = new k();
    private int zzbbq;
    private int zzj;

    static {
      hg.a(k.class, zzbbr);
    }

    private k() {}

    @Override
    protected final Object a(int method, Object arg0, Object arg1) {
      switch (bs.a[method - 1]) {
        case 1:
          return new k();
        case 2:
          return new k.b_2();
        case 3: {
          // k.a_2.b() returns cu.a, linking the stored int to the constants of the enum below.
          Object[] objects = new Object[] {"", "", k.a_2.b()};
          return a(zzbbr, "", objects);
        }
        case 4:
          return zzbbr;
        case 5: {
          jb parser = zzh;
          if (parser == null) {
            synchronized (k.class) {
              parser = zzh;
              if (parser == null) {
                parser = new hg.a_2<>(zzbbr);
                zzh = parser;
              }
            }
          }
          return parser;
        }
        case 6:
          return (byte) 1;
        case 7:
          return null;
        default:
          throw new UnsupportedOperationException();
      }
    }

    public static final class b_2 extends hg.b_2<k, k.b_2> implements ir {
      private b_2() {
        super(k.zzbbr);
      }
    }

    /**
     * Each constant's number is fixed by its constructor argument and returned by a(), so UNKNOWN
     * is 0 and TRANSLATE is 1.
     */
    public enum a_2 implements hj {
      UNKNOWN(0),
      TRANSLATE(1);

      private static final hm<k.a_2> c = new ct();
      private final int d;

      a_2(int value) {
        d = value;
      }

      /**
       * Returns the static field cu.a, the same object on every call.
       */
      public static hl b() {
        return cu.a;
      }

      @Override
      public final int a() {
        return d;
      }

      @Override
      public final String toString() {
        // Builds text such as "<" + class name + "@" + hex identity hash + " number=1
        // name=TRANSLATE>" for TRANSLATE.
        StringBuilder builder = new StringBuilder("<");
        builder.append(getClass().getName()).append('@')
            .append(Integer.toHexString(System.identityHashCode(this)));
        builder.append(" number=").append(d);
        return builder.append(" name=").append(name()).append('>').toString();
      }
    }
  }

  /**
   * Holds a long, five ints and zzbae plus presence bits; the case 3 array refers to both its own
   * enum b_2 and the enum of br.f.a_2.
   */
  public static final class h extends hg<h, h.a_2> implements ir {
    private static volatile jb<h> zzh;
    private static final h zzbbd = new h();
    private int zzbae;
    private long zzbas;
    private int zzbay;
    private int zzbaz;
    private int zzbba;
    private int zzbbb;
    private int zzbbc;
    private int zzj;

    static {
      hg.a(h.class, zzbbd);
    }

    private h() {}

    @Override
    protected final Object a(int method, Object arg0, Object arg1) {
      switch (bs.a[method - 1]) {
        case 1:
          return new h();
        case 2:
          return new h.a_2();
        case 3: {
          // Passes h.b_2.b() and br.f.a_2.b() inside the array so both enums are linked to fields
          // of this class.
          Object[] objects = new Object[] {"", "", "", h.b_2.b(), "", br.f.a_2.b(), "", "",
              "", ""};
          return a(zzbbd, "", objects);
        }
        case 4:
          return zzbbd;
        case 5: {
          jb parser = zzh;
          if (parser == null) {
            synchronized (h.class) {
              parser = zzh;
              if (parser == null) {
                parser = new hg.a_2<>(zzbbd);
                zzh = parser;
              }
            }
          }
          return parser;
        }
        case 6:
          return (byte) 1;
        case 7:
          return null;
        default:
          throw new UnsupportedOperationException();
      }
    }

    public static final class a_2 extends hg.b_2<h, h.a_2> implements ir {
      private a_2() {
        super(h.zzbbd);
      }
    }

    /**
     * Numbers run 0 to 5 in declaration order, so a() on ANDROID_MEDIA_IMAGE returns 5.
     */
    public enum b_2 implements hj {
      SOURCE_UNKNOWN(0),
      BITMAP(1),
      BYTEARRAY(2),
      BYTEBUFFER(3),
      FILEPATH(4),
      ANDROID_MEDIA_IMAGE(5);

      private static final hm<h.b_2> g = new cr();
      private final int h;

      b_2(int value) {
        h = value;
      }

      public static hl b() {
        return cs.a;
      }

      @Override
      public final int a() {
        return h;
      }

      @Override
      public final String toString() {
        StringBuilder builder = new StringBuilder("<");
        builder.append(getClass().getName()).append('@')
            .append(Integer.toHexString(System.identityHashCode(this)));
        builder.append(" number=").append(h);
        return builder.append(" name=").append(name()).append('>').toString();
      }
    }
  }

  /**
   * Holds a long, an int and three hn lists, each started from k(), alongside three static ho
   * objects and presence bits in zzj.
   */
  public static final class ai extends hg<ai, ai.a_2> implements ir {
    private static volatile jb<ai> zzh;
    /**
     * Each of these three static fields is typed by Integer keys and b_2 values, and each is built
     * from its own class.
     */
    private static final ho<Integer, ai.b_2> zzbjt = new dx();
    private static final ho<Integer, ai.b_2> zzbjv = new dw();
    private static final ho<Integer, ai.b_2> zzbjx = new dy();
    private static final ai zzbjz = new ai();
    private long zzbas;
    private int zzbjy;
    private int zzj;
    /**
     * Each list is filled with the value of k() per instance, so the three lists start out as
     * separate objects.
     */
    private hn zzbjs = k();
    private hn zzbju = k();
    private hn zzbjw = k();

    static {
      hg.a(ai.class, zzbjz);
    }

    private ai() {}

    @Override
    protected final Object a(int method, Object arg0, Object arg1) {
      switch (bs.a[method - 1]) {
        case 1:
          return new ai();
        case 2:
          return new ai.a_2();
        case 3: {
          // The same b_2.b() value appears three times, once alongside each of the three list
          // fields.
          Object[] objects = new Object[] {"", "", "", ai.b_2.b(), "", ai.b_2.b(), "", ai.b_2.b(),
              ""};
          return a(zzbjz, "", objects);
        }
        case 4:
          return zzbjz;
        case 5: {
          jb parser = zzh;
          if (parser == null) {
            synchronized (ai.class) {
              parser = zzh;
              if (parser == null) {
                parser = new hg.a_2<>(zzbjz);
                zzh = parser;
              }
            }
          }
          return parser;
        }
        case 6:
          return (byte) 1;
        case 7:
          return null;
        default:
          throw new UnsupportedOperationException();
      }
    }

    public static final class a_2 extends hg.b_2<ai, ai.a_2> implements ir {
      private a_2() {
        super(ai.zzbjz);
      }
    }

    /**
     * Number values are not contiguous: they jump from 5 to 10, so no constant here has the
     * numbers 6 to 9.
     */
    public enum b_2 implements hj {
      UNKNOWN_ERROR(0),
      NO_CONNECTION(1),
      RPC_ERROR(2),
      RPC_RETURNED_INVALID_RESULT(3),
      RPC_RETURNED_MALFORMED_RESULT(4),
      RPC_EXPONENTIAL_BACKOFF_FAILED(5),
      /**
       * The numbers from 10 upward cover directory and file failures, separate from the connection
       * and RPC errors numbered 1 to 5.
       */
      DIRECTORY_CREATION_FAILED(10),
      FILE_WRITE_FAILED_DISK_FULL(11),
      FILE_WRITE_FAILED(12),
      FILE_READ_FAILED(13),
      FILE_READ_RETURNED_INVALID_DATA(14),
      FILE_READ_RETURNED_MALFORMED_DATA(15);

      private static final hm<ai.b_2> m = new dz();
      private final int n;

      b_2(int value) {
        n = value;
      }

      public static hl b() {
        return ea.a;
      }

      @Override
      public final int a() {
        return n;
      }

      @Override
      public final String toString() {
        StringBuilder builder = new StringBuilder("<");
        builder.append(getClass().getName()).append('@')
            .append(Integer.toHexString(System.identityHashCode(this)));
        builder.append(" number=").append(n);
        return builder.append(" name=").append(name()).append('>').toString();
      }
    }
  }

  /**
   * Holds a nested a_3 message, an int and a br.c message, with presence bits in zzj.
   */
  public static final class a_2 extends hg<br.a_2, br.a_2.b_2> implements ir {
    private static volatile jb<br.a_2> zzh;
    private static final br.a_2 zzanz = new br.a_2();
    /**
     * Typed by the nested class a_3 declared below, not by the outer br.a_2.
     */
    private a_3 zzanw;
    private int zzanx;
    private br.c zzany;
    private int zzj;

    static {
      hg.a(br.a_2.class, zzanz);
    }

    private a_2() {}

    @Override
    protected final Object a(int method, Object arg0, Object arg1) {
      switch (bs.a[method - 1]) {
        case 1:
          return new br.a_2();
        case 2:
          return new br.a_2.b_2();
        case 3: {
          Object[] objects = new Object[] {"", "", "", ""};
          return a(zzanz, "", objects);
        }
        case 4:
          return zzanz;
        case 5: {
          jb parser = zzh;
          if (parser == null) {
            synchronized (br.a_2.class) {
              parser = zzh;
              if (parser == null) {
                parser = new hg.a_2<>(zzanz);
                zzh = parser;
              }
            }
          }
          return parser;
        }
        case 6:
          return (byte) 1;
        case 7:
          return null;
        default:
          throw new UnsupportedOperationException();
      }
    }

    public static final class b_2 extends hg.b_2<br.a_2, br.a_2.b_2> implements ir {
      private b_2() {
        super(br.a_2.zzanz);
      }
    }

    /**
     * Holds an int, a boolean, a br.f and an n with presence bits; the case 3 array refers to
     * cb.b().
     */
    public static final class a_3 extends hg<a_3, a_3.a_4> implements ir {
      private static volatile jb<a_3> zzh;
      private static final a_3 zzaoe = new a_3();
      private int zzaoa;
      private boolean zzaob;
      private br.f zzaoc;
      private n zzaod;
      private int zzj;

      static {
        hg.a(a_3.class, zzaoe);
      }

      private a_3() {}

      @Override
      protected final Object a(int method, Object arg0, Object arg1) {
        switch (bs.a[method - 1]) {
          case 1:
            return new a_3();
          case 2:
            return new a_4();
          case 3: {
            // cb.b() sits in the array next to the int field zzaoa.
            Object[] objects = new Object[] {"", "", cb.b(), "", "", ""};
            return a(zzaoe, "", objects);
          }
          case 4:
            return zzaoe;
          case 5: {
            jb parser = zzh;
            if (parser == null) {
              synchronized (a_3.class) {
                parser = zzh;
                if (parser == null) {
                  parser = new hg.a_2<>(zzaoe);
                  zzh = parser;
                }
              }
            }
            return parser;
          }
          case 6:
            return (byte) 1;
          case 7:
            return null;
          default:
            throw new UnsupportedOperationException();
        }
      }

      public static final class a_4 extends hg.b_2<a_3, a_4> implements ir {
        private a_4() {
          super(a_3.zzaoe);
        }
      }
    }
  }

  /**
   * Holds a br.f, an n, a g, a long and a float with presence bits; its builder adds no setters.
   */
  public static final class at extends hg<at, at.a_2> implements ir {
    private static volatile jb<at> zzh;
    private static final at zzapu = new at();
    private br.f zzaoc;
    private n zzaod;
    private g zzaps;
    private long zzapt;
    private float zzat;
    private int zzj;

    static {
      hg.a(at.class, zzapu);
    }

    private at() {}

    @Override
    protected final Object a(int method, Object arg0, Object arg1) {
      switch (bs.a[method - 1]) {
        case 1:
          return new at();
        case 2:
          return new at.a_2();
        case 3: {
          // Four entries name the fields zzaps, zzaod, zzapt and zzat; zzaoc is not named in the
          // array.
          Object[] objects = new Object[] {"", "zzaps", "zzaod", "zzapt", "zzat", ""};
          return a(zzapu, "", objects);
        }
        case 4:
          return zzapu;
        case 5: {
          jb parser = zzh;
          if (parser == null) {
            synchronized (at.class) {
              parser = zzh;
              if (parser == null) {
                parser = new hg.a_2<>(zzapu);
                zzh = parser;
              }
            }
          }
          return parser;
        }
        case 6:
          return (byte) 1;
        case 7:
          return null;
        default:
          throw new UnsupportedOperationException();
      }
    }

    /**
     * Starts from the shared zzapu like every builder here, so building without changes gives an
     * object equal in content to that instance.
     */
    public static final class a_2 extends hg.b_2<at, at.a_2> implements ir {
      private a_2() {
        super(at.zzapu);
      }
    }
  }
}
