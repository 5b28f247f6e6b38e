/*
 * Defines message classes and two numbered enums, nested in br, that all follow one pattern: a
 * private constructor, a static default instance given to hg.a when the class initializes, and one
 * a(int, Object, Object) method. That method, chosen through bs.a, returns a new instance, a
 * builder, a field table, the default instance, a lazily built parser, the byte 1 or null. The
 * classes refer to one another through fields: ag holds an ak, v holds a j, a v.c and a v.d, and
 * v.c holds a v.a_2. Also, v.d and ae each hold an hq of v.a_2 and ae.c. Each class's only shared
 * mutable state is its static parser field.
 */
package com.google.android.gms.e.f;

/**
 * Declares no fields or methods of its own and serves only as the enclosing scope for the types
 * below.
 */
public final class br {

  /**
   * Message with a nested ak, a g and six int values; its enum a_2 supplies the numbered codes
   * whose b() result enters this class's field table.
   */
  public static final class ag extends hg<ag, ag.b_2> implements ir {
    /**
     * Parser cache for ag, null until case 5 of a first runs; being volatile, a thread that reads
     * it outside the lock sees a fully built object.
     */
    private static volatile jb<ag> zzh;
    /**
     * Declared before the static block, so it already exists when that block passes it to hg.a;
     * every builder of ag starts from it.
     */
    private static final ag zzbib = new ag();
    private g zzaps;
    private ak zzbhu;
    private int zzbhv;
    private int zzbhw;
    private int zzbhx;
    private int zzbhy;
    private int zzbhz;
    private int zzbia;
    private int zzj;

    static {
      // Runs once when ag is first initialized, after zzbib is set; if this block stood above
      // zzbib's declaration, it would pass null.
      hg.a(ag.class, zzbib);
    }

    /**
     * Private, so code outside br cannot construct an ag directly and gets instances through a.
     */
    private ag() {}

    @Override
    protected final Object a(int method, Object arg0, Object arg1) {
      // bs.a is indexed at method - 1, so method must lie between 1 and that array's length or an
      // ArrayIndexOutOfBoundsException is thrown; the value found, not method itself, picks the
      // case, and anything other than 1 to 7 reaches the default branch.
      switch (bs.a[method - 1]) {
        case 1: {
          return new ag();
        }
        case 2: {
          return new ag.b_2();
        }
        case 3: {
          // Field table passed with zzbib to the inherited a overload; the ninth entry,
          // ag.a_2.b(), is the only one that is not a string.
          Object[] objects = {"", "", "", "", "", "", "", "", ag.a_2.b(),
              ""};
          return a(zzbib,
              "",
              objects);
        }
        case 4: {
          return zzbib;
        }
        case 5: {
          // Creates the shared parser once, under the class lock.
          jb parser = ag.zzh;
          // Unlocked first check: once the parser exists, later calls return it without taking the
          // lock.
          if (parser == null) {
            synchronized (ag.class) {
              // Read again under the lock, because another thread may have built the parser
              // between the first check and acquiring the lock; without this re-check two parsers
              // could be created.
              parser = ag.zzh;
              if (parser == null) {
                parser = new hg.a_2<>(zzbib);
                ag.zzh = parser;
              }
            }
          }
          return parser;
        }
        case 6: {
          // Constant byte 1 whatever the arguments; arg0 and arg1 are unused in every case of this
          // method.
          return (byte) 1;
        }
        case 7: {
          return null;
        }
        default:
          throw new UnsupportedOperationException();
      }
    }

    /**
     * Builder for ag; its private constructor hands the default instance to hg.b_2, and within
     * this file only case 2 of ag.a creates one.
     */
    public static final class b_2 extends hg.b_2<ag, ag.b_2> implements ir {
      private b_2() {
        super(ag.zzbib);
      }
    }

    /**
     * Numbered codes for ag; a() returns each constant's assigned number, which ordinal() cannot
     * stand in for: DOWNLOAD_MANAGER_HTTP_BAD_REQUEST has ordinal 7 but number 400.
     */
    public enum a_2 implements hj {
      NO_ERROR(0),
      METADATA_FILE_UNAVAILABLE(1),
      METADATA_ENTRY_NOT_FOUND(2),
      METADATA_JSON_INVALID(3),
      METADATA_HASH_NOT_FOUND(4),
      DOWNLOAD_MANAGER_SERVICE_MISSING(5),
      DOWNLOAD_MANAGER_HTTP_UNKNOWN_STATUS(6),
      DOWNLOAD_MANAGER_HTTP_BAD_REQUEST(400),
      DOWNLOAD_MANAGER_HTTP_UNAUTHORIZED(401),
      DOWNLOAD_MANAGER_HTTP_FORBIDDEN(403),
      DOWNLOAD_MANAGER_HTTP_NOT_FOUND(404),
      DOWNLOAD_MANAGER_HTTP_REQUEST_TIMEOUT(408),
      DOWNLOAD_MANAGER_HTTP_ABORTED(409),
      DOWNLOAD_MANAGER_HTTP_TOO_MANY_REQUESTS(429),
      DOWNLOAD_MANAGER_HTTP_CANCELLED(499),
      /**
       * Declared before 500, so ordering constants by ordinal does not sort them by number.
       */
      DOWNLOAD_MANAGER_HTTP_UNIMPLEMENTED(501),
      DOWNLOAD_MANAGER_HTTP_INTERNAL_SERVICE_ERROR(500),
      DOWNLOAD_MANAGER_HTTP_SERVICE_UNAVAILABLE(503),
      DOWNLOAD_MANAGER_HTTP_DEADLINE_EXCEEDED(504),
      DOWNLOAD_MANAGER_HTTP_NETWORK_AUTHENTICATION_REQUIRED(511),
      /**
       * Numbering drops back to 7 after the 400 to 511 block and continues the 0 to 6 run; no
       * number repeats across the constants.
       */
      DOWNLOAD_MANAGER_FILE_ERROR(7),
      DOWNLOAD_MANAGER_UNHANDLED_HTTP_CODE(8),
      DOWNLOAD_MANAGER_HTTP_DATA_ERROR(9),
      DOWNLOAD_MANAGER_TOO_MANY_REDIRECTS(10),
      DOWNLOAD_MANAGER_INSUFFICIENT_SPACE(11),
      DOWNLOAD_MANAGER_DEVICE_NOT_FOUND(12),
      DOWNLOAD_MANAGER_CANNOT_RESUME(13),
      DOWNLOAD_MANAGER_FILE_ALREADY_EXISTS(14),
      DOWNLOAD_MANAGER_UNKNOWN_ERROR(15),
      POST_DOWNLOAD_FILE_NOT_FOUND(16),
      POST_DOWNLOAD_MOVE_FILE_FAILED(17),
      POST_DOWNLOAD_UNZIP_FAILED(18),
      RAPID_RESPONSE_COULD_NOT_BE_WRITTEN(19),
      DRIVER_OBJECT_DEALLOCATED(20);

      private static final hm<ag.a_2> I = new dt();
      /**
       * Fixed at construction and returned by a(); being final, it cannot change once the constant
       * exists.
       */
      private final int J;

      a_2(int number) {
        J = number;
      }

      /**
       * Returns ds.a as it stands; ag's field table takes this result in case 3.
       */
      public static hl b() {
        return ds.a;
      }

      @Override
      public final int a() {
        return J;
      }

      @Override
      public final String toString() {
        StringBuilder builder = new StringBuilder("<");
        builder.append(getClass().getName()).append('@')
            .append(Integer.toHexString(System.identityHashCode(this)));
        builder.append(" number=").append(J);
        return builder.append(" name=").append(name()).append('>').toString();
      }
    }
  }

  /**
   * Message with two string fields and an int; ag refers to it through zzbhu.
   */
  public static final class ak extends hg<ak, ak.a_2> implements ir {
    private static volatile jb<ak> zzh;
    private static final ak zzblb = new ak();
    private int zzj;
    private String zzbkz = "";
    private String zzbla = "";

    static {
      hg.a(ak.class, zzblb);
    }

    private ak() {}

    @Override
    protected final Object a(int method, Object arg0, Object arg1) {
      // Same dispatch as ag.a; only the type, the default instance and the field table differ.
      switch (bs.a[method - 1]) {
        case 1: {
          return new ak();
        }
        case 2: {
          return new ak.a_2();
        }
        case 3: {
          Object[] objects = {"", "", ""};
          return a(zzblb, "",
              objects);
        }
        case 4: {
          return zzblb;
        }
        case 5: {
          // Unlocked read of the volatile cache; a null here leads to the locked re-check below.
          jb parser = ak.zzh;
          if (parser == null) {
            synchronized (ak.class) {
              parser = ak.zzh;
              if (parser == null) {
                parser = new hg.a_2<>(zzblb);
                ak.zzh = parser;
              }
            }
          }
          return parser;
        }
        case 6: {
          return (byte) 1;
        }
        case 7: {
          return null;
        }
        default:
          throw new UnsupportedOperationException();
      }
    }

    public static final class a_2 extends hg.b_2<ak, ak.a_2> implements ir {
      private a_2() {
        super(ak.zzblb);
      }
    }
  }

  /**
   * Message combining a g, a j and its own nested v.c and v.d types, dispatched through bs.a like
   * the others.
   */
  public static final class v extends hg<v, v.b_2> implements ir {
    private static volatile jb<v> zzh;
    private static final v zzbfz = new v();
    private g zzaps;
    private j zzbfw;
    private v.c zzbfx;
    private v.d zzbfy;
    private int zzj;

    static {
      hg.a(v.class, zzbfz);
    }

    private v() {}

    @Override
    protected final Object a(int method, Object arg0, Object arg1) {
      switch (bs.a[method - 1]) {
        case 1: {
          return new v();
        }
        case 2: {
          return new v.b_2();
        }
        case 3: {
          Object[] objects = {"", "", "", "", ""};
          return a(zzbfz,
              "",
              objects);
        }
        case 4: {
          return zzbfz;
        }
        case 5: {
          jb parser = v.zzh;
          if (parser == null) {
            synchronized (v.class) {
              parser = v.zzh;
              if (parser == null) {
                parser = new hg.a_2<>(zzbfz);
                v.zzh = parser;
              }
            }
          }
          return parser;
        }
        case 6: {
          return (byte) 1;
        }
        case 7: {
          return null;
        }
        default:
          throw new UnsupportedOperationException();
      }
    }

    public static final class b_2 extends hg.b_2<v, v.b_2> implements ir {
      private b_2() {
        super(v.zzbfz);
      }
    }

    /**
     * Nested message holding an hq of v.a_2 values; the class literal in its field table matches
     * that element type.
     */
    public static final class d extends hg<v.d, v.d.a_2> implements ir {
      private static volatile jb<v.d> zzh;
      private static final v.d zzbgf = new v.d();
      /**
       * Set by the inherited l() during construction, including for the default zzbgf.
       */
      private hq<v.a_2> zzbge = l();

      static {
        hg.a(v.d.class, zzbgf);
      }

      private d() {}

      @Override
      protected final Object a(int method, Object arg0, Object arg1) {
        switch (bs.a[method - 1]) {
          case 1: {
            return new v.d();
          }
          case 2: {
            return new v.d.a_2();
          }
          case 3: {
            Object[] objects = {"", v.a_2.class};
            return a(zzbgf, "", objects);
          }
          case 4: {
            return zzbgf;
          }
          case 5: {
            // Unqualified zzh here is v.d's own field, which shadows v.zzh; since parser is a raw
            // jb, removing d's field would still compile and silently share v's cache.
            jb parser = zzh;
            if (parser == null) {
              synchronized (v.d.class) {
                parser = zzh;
                if (parser == null) {
                  parser = new hg.a_2<>(zzbgf);
                  zzh = parser;
                }
              }
            }
            return parser;
          }
          case 6: {
            return (byte) 1;
          }
          case 7: {
            return null;
          }
          default:
            throw new UnsupportedOperationException();
        }
      }

      public static final class a_2 extends hg.b_2<v.d, v.d.a_2> implements ir {
        private a_2() {
          super(v.d.zzbgf);
        }
      }
    }

    /**
     * Nested message holding one v.a_2 and an int; v refers to it through zzbfx.
     */
    public static final class c extends hg<v.c, v.c.a_2> implements ir {
      private static volatile jb<v.c> zzh;
      private static final v.c zzbgd = new v.c();
      private v.a_2 zzbgc;
      private int zzj;

      static {
        hg.a(v.c.class, zzbgd);
      }

      private c() {}

      @Override
      protected final Object a(int method, Object arg0, Object arg1) {
        switch (bs.a[method - 1]) {
          case 1: {
            return new v.c();
          }
          case 2: {
            return new v.c.a_2();
          }
          case 3: {
            Object[] objects = {"", ""};
            return a(zzbgd, "", objects);
          }
          case 4: {
            return zzbgd;
          }
          case 5: {
            // Resolves to v.c.zzh, not v.zzh, because the nested field shadows the outer one.
            jb parser = zzh;
            if (parser == null) {
              synchronized (v.c.class) {
                parser = zzh;
                if (parser == null) {
                  parser = new hg.a_2<>(zzbgd);
                  zzh = parser;
                }
              }
            }
            return parser;
          }
          case 6: {
            return (byte) 1;
          }
          case 7: {
            return null;
          }
          default:
            throw new UnsupportedOperationException();
        }
      }

      public static final class a_2 extends hg.b_2<v.c, v.c.a_2> implements ir {
        private a_2() {
          super(v.c.zzbgd);
        }
      }
    }

    /**
     * Element type used by both v.c and v.d; its builder is the nested a_3.
     */
    public static final class a_2 extends hg<v.a_2, v.a_2.a_3> implements ir {
      private static volatile jb<v.a_2> zzh;
      private static final v.a_2 zzbgb = new v.a_2();
      private float zzar;
      private int zzj;
      private String zzbga = "";

      static {
        hg.a(v.a_2.class, zzbgb);
      }

      private a_2() {}

      @Override
      protected final Object a(int method, Object arg0, Object arg1) {
        switch (bs.a[method - 1]) {
          case 1: {
            return new v.a_2();
          }
          case 2: {
            // Inside this class the simple name a_2 means v.a_2 itself, so the builder must be
            // named a_3 here.
            return new a_3();
          }
          case 3: {
            Object[] objects = {"", "", ""};
            return a(zzbgb,
                "", objects);
          }
          case 4: {
            return zzbgb;
          }
          case 5: {
            jb parser = v.a_2.zzh;
            if (parser == null) {
              synchronized (v.a_2.class) {
                parser = v.a_2.zzh;
                if (parser == null) {
                  parser = new hg.a_2<>(zzbgb);
                  v.a_2.zzh = parser;
                }
              }
            }
            return parser;
          }
          case 6: {
            return (byte) 1;
          }
          case 7: {
            return null;
          }
          default:
            throw new UnsupportedOperationException();
        }
      }

      public static final class a_3 extends hg.b_2<v.a_2, a_3> implements ir {
        private a_3() {
          super(v.a_2.zzbgb);
        }
      }
    }
  }

  /**
   * Message of three floats and an int, used by v through zzbfw.
   */
  public static final class j extends hg<j, j.a_2> implements ir {
    private static volatile jb<j> zzh;
    private static final j zzbbp = new j();
    private float zzat;
    private float zzbbn;
    private float zzbbo;
    private int zzj;

    static {
      hg.a(j.class, zzbbp);
    }

    private j() {}

    @Override
    protected final Object a(int method, Object arg0, Object arg1) {
      switch (bs.a[method - 1]) {
        case 1: {
          return new j();
        }
        case 2: {
          return new j.a_2();
        }
        case 3: {
          Object[] objects = {"", "", "", ""};
          return a(zzbbp,
              "",
              objects);
        }
        case 4: {
          return zzbbp;
        }
        case 5: {
          // Unqualified zzh is j.zzh, the only such field in scope here.
          jb parser = zzh;
          if (parser == null) {
            synchronized (j.class) {
              parser = zzh;
              if (parser == null) {
                parser = new hg.a_2<>(zzbbp);
                zzh = parser;
              }
            }
          }
          return parser;
        }
        case 6: {
          return (byte) 1;
        }
        case 7: {
          return null;
        }
        default:
          throw new UnsupportedOperationException();
      }
    }

    public static final class a_2 extends hg.b_2<j, j.a_2> implements ir {
      private a_2() {
        super(j.zzbbp);
      }
    }
  }

  /**
   * Message with a g, three ints and an hq of ae.c entries; its enum b_2 supplies numbered codes.
   */
  public static final class ae extends hg<ae, ae.a_2> implements ir {
    private static volatile jb<ae> zzh;
    private static final ae zzbhj = new ae();
    private g zzaps;
    private int zzbhg;
    private int zzbhh;
    private int zzbhi;
    private int zzj;
    /**
     * Set per instance by l(), the default zzbhj included; case 3 lists ae.c.class for it.
     */
    private hq<ae.c> zzbhf = l();

    static {
      hg.a(ae.class, zzbhj);
    }

    private ae() {}

    @Override
    protected final Object a(int method, Object arg0, Object arg1) {
      switch (bs.a[method - 1]) {
        case 1: {
          return new ae();
        }
        case 2: {
          return new ae.a_2();
        }
        case 3: {
          // ae.c.class and the b_2.b() result are the only entries that are not strings, matching
          // the hq element type and the nested enum.
          Object[] objects = {"", "", "", ae.c.class, "", ae.b_2.b(), "", ""};
          return a(zzbhj,
              "",
              objects);
        }
        case 4: {
          return zzbhj;
        }
        case 5: {
          jb parser = ae.zzh;
          if (parser == null) {
            synchronized (ae.class) {
              parser = ae.zzh;
              if (parser == null) {
                parser = new hg.a_2<>(zzbhj);
                ae.zzh = parser;
              }
            }
          }
          return parser;
        }
        case 6: {
          return (byte) 1;
        }
        case 7: {
          return null;
        }
        default:
          throw new UnsupportedOperationException();
      }
    }

    public static final class a_2 extends hg.b_2<ae, ae.a_2> implements ir {
      private a_2() {
        super(ae.zzbhj);
      }
    }

    /**
     * Nested entry type of ae holding one float and an int.
     */
    public static final class c extends hg<ae.c, ae.c.a_2> implements ir {
      private static volatile jb<ae.c> zzh;
      private static final ae.c zzbhs = new ae.c();
      private float zzar;
      private int zzj;

      static {
        hg.a(ae.c.class, zzbhs);
      }

      private c() {}

      @Override
      protected final Object a(int method, Object arg0, Object arg1) {
        switch (bs.a[method - 1]) {
          case 1: {
            return new ae.c();
          }
          case 2: {
            return new ae.c.a_2();
          }
          case 3: {
            // Unlike the other tables in this file, the second entry spells out zzar, the float
            // field declared above.
            Object[] objects = {"", "zzar"};
            return a(zzbhs, "", objects);
          }
          case 4: {
            return zzbhs;
          }
          case 5: {
            jb parser = zzh;
            if (parser == null) {
              synchronized (ae.c.class) {
                parser = zzh;
                if (parser == null) {
                  parser = new hg.a_2<>(zzbhs);
                  zzh = parser;
                }
              }
            }
            return parser;
          }
          case 6: {
            return (byte) 1;
          }
          case 7: {
            return null;
          }
          default:
            throw new UnsupportedOperationException();
        }
      }

      public static final class a_2 extends hg.b_2<ae.c, ae.c.a_2> implements ir {
        private a_2() {
          super(ae.c.zzbhs);
        }
      }
    }

    /**
     * Codes for ae; a() returns the assigned number, which leaves the ordinal from
     * STATUS_NOT_SUPPORTED_LANGUAGE on: ordinal 4, number 101.
     */
    public enum b_2 implements hj {
      NO_ERROR(0),
      STATUS_SENSITIVE_TOPIC(1),
      STATUS_QUALITY_THRESHOLDED(2),
      STATUS_INTERNAL_ERROR(3),
      STATUS_NOT_SUPPORTED_LANGUAGE(101),
      /**
       * Numbers here ascend, so ordinal order and numeric order agree even though values jump from
       * 3 to 101 to 1001.
       */
      STATUS_32_BIT_CPU(1001),
      STATUS_32_BIT_APP(1002);

      private static final hm<ae.b_2> h = new dq();
      private final int i;

      b_2(int number) {
        i = number;
      }

      /**
       * Returns dr.a as it stands; ae's field table uses the result in case 3.
       */
      public static hl b() {
        return dr.a;
      }

      @Override
      public final int a() {
        return i;
      }

      @Override
      public final String toString() {
        StringBuilder builder = new StringBuilder("<");
        builder.append(getClass().getName()).append('@')
            .append(Integer.toHexString(System.identityHashCode(this)));
        builder.append(" number=").append(i);
        return builder.append(" name=").append(name()).append('>').toString();
      }
    }
  }
}
