/*
 * Defines message classes that hold private primitive, enum and message-typed fields, plus enums
 * whose constants each carry a stored int number. Every message class follows one pattern: a
 * static block builds one instance through the private constructor, keeps it in a final static
 * field and passes it with the class to hg.a. The overridden a(int, Object, Object) then picks a
 * case through bs.a[methodToInvoke - 1] to return a new instance, a new builder, that stored
 * instance, or one lazily created jb object per class. Messages refer to one another through
 * fields; for example, q holds a br.d, and both ao.a_2 and y hold an x.
 */
package com.google.android.gms.e.f;

// Generated protocol buffer message types and their enums.
public final class br {
  /**
   * Holds a br.f, a br.d, a g and an fm.b_2 as message-typed fields next to three ints, so a q
   * links several other types in this file.
   */
  public static final class q extends hg<q, q.a_2> implements ir {
    /**
     * Starts null and is set at most once per class loader, inside the synchronized block of case
     * 5; volatile lets threads that skip the lock see a fully built object.
     */
    private static volatile jb<q> zzh;
    /**
     * The single instance made in the static block; case 4 returns it and each new builder starts
     * from it.
     */
    private static final q zzbfl;
    private br.f zzaoc;
    private br.d zzaov;
    private int zzaow;
    private int zzaox;
    private g zzaps;
    private fm.b_2 zzbfk;
    private int zzj;

    /**
     * The constructor is private, so only q's own code can create a builder, and it does so in
     * case 2; every builder is handed zzbfl.
     */
    public static final class a_2 extends hg.b_2<q, q.a_2> implements ir {
      private a_2() {
        super(q.zzbfl);
      }
    }

    static {
      // Runs once when q is initialized, so zzbfl is set before any call to a can read it.
      q message = new q();
      zzbfl = message;
      hg.a(q.class, message);
    }

    /**
     * Private, so new q objects come only from the static block and from case 1.
     */
    private q() {
    }

    @Override
    protected final Object a(int methodToInvoke, Object arg1, Object arg2) {
      // methodToInvoke is shifted down by one to index bs.a, so a value of 0 or below throws
      // ArrayIndexOutOfBoundsException before any case is chosen.
      switch (bs.a[methodToInvoke - 1]) {
        case 1:
          return new q();
        case 2:
          return new q.a_2();
        case 3:
          // Passes the stored instance, an empty string and a seven-entry array; q has no enum or
          // repeated fields, so no b() result or class object appears in it.
          return a(zzbfl, "", new Object[]{"", "", "", "", "", "", ""});
        case 4:
          return zzbfl;
        case 5:
          // Reads the volatile field once into a local, which avoids a second volatile read on the
          // fast path when the object already exists.
          jb parser = zzh;
          if (parser == null) {
            synchronized (q.class) {
              // Reads again under the lock, because another thread may have created the object
              // between the first check and entering the block; without this two objects could be
              // built.
              parser = zzh;
              if (parser == null) {
                parser = new hg.a_2<>(zzbfl);
                zzh = parser;
              }
            }
          }
          return parser;
        case 6:
          return (byte) 1;
        case 7:
          return null;
        // Any bs.a value other than 1 through 7 lands here and throws
        // UnsupportedOperationException.
        default:
          throw new UnsupportedOperationException();
      }
    }
  }

  /**
   * Carries four ints, a boolean and a float next to zzj; its a method lists the b() results of
   * all four nested enums.
   */
  public static final class d extends hg<br.d, br.d.b_2> implements ir {
    private static volatile jb<br.d> zzh;
    private static final br.d zzaxp;
    private int zzaxj;
    private int zzaxk;
    private int zzaxl;
    private int zzaxm;
    private boolean zzaxn;
    private float zzaxo;
    private int zzj;

    public static final class b_2 extends hg.b_2<br.d, br.d.b_2> implements ir {
      private b_2() {
        super(br.d.zzaxp);
      }
    }

    /**
     * Each enum in this class keeps its number in a final field, so a() returns the declared value
     * and not ordinal(); here both are 0, 1 and 2, but reordering constants would split them.
     */
    public enum c implements hj {
      UNKNOWN_CONTOURS(0),
      NO_CONTOURS(1),
      ALL_CONTOURS(2);

      private static final hm<br.d.c> d = new cj();
      /**
       * Set once by the constructor; for NO_CONTOURS it is 1.
       */
      private final int e;

      c(int number) {
        this.e = number;
      }

      public static hl b() {
        return ck.a;
      }

      @Override
      public final int a() {
        return this.e;
      }

      @Override
      public final String toString() {
        // Builds a text such as <…$c@1b6d3586 number=2 name=ALL_CONTOURS>, where the hex part
        // comes from System.identityHashCode and differs between runs.
        return "<" + getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(this)) + " number=" + this.e + " name=" + name() + '>';
      }
    }

    public enum e implements hj {
      UNKNOWN_PERFORMANCE(0),
      FAST(1),
      ACCURATE(2);

      /**
       * Holds an instance of cn in the private static final field d.
       */
      private static final hm<br.d.e> d = new cn();
      private final int e;

      e(int number) {
        this.e = number;
      }

      /**
       * Returns the static a field of co; case 3 of the outer a method places this value in its
       * array.
       */
      public static hl b() {
        return co.a;
      }

      @Override
      public final int a() {
        return this.e;
      }

      @Override
      public final String toString() {
        return "<" + getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(this)) + " number=" + this.e + " name=" + name() + '>';
      }
    }

    /**
     * Numbers run 0 to 2 in declaration order, with UNKNOWN_CLASSIFICATIONS at 0.
     */
    public enum a_2 implements hj {
      UNKNOWN_CLASSIFICATIONS(0),
      NO_CLASSIFICATIONS(1),
      ALL_CLASSIFICATIONS(2);

      private static final hm<br.d.a_2> d = new ci();
      private final int e;

      a_2(int number) {
        this.e = number;
      }

      public static hl b() {
        return ch.a;
      }

      @Override
      public final int a() {
        return this.e;
      }

      @Override
      public final String toString() {
        return "<" + getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(this)) + " number=" + this.e + " name=" + name() + '>';
      }
    }

    /**
     * Declared last in br.d but passed first among the enums in case 3.
     */
    public enum d_2 implements hj {
      UNKNOWN_LANDMARKS(0),
      NO_LANDMARKS(1),
      ALL_LANDMARKS(2);

      private static final hm<d_2> d = new cm();
      private final int e;

      d_2(int number) {
        this.e = number;
      }

      public static hl b() {
        return cl.a;
      }

      @Override
      public final int a() {
        return this.e;
      }

      @Override
      public final String toString() {
        return "<" + getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(this)) + " number=" + this.e + " name=" + name() + '>';
      }
    }

    static {
      // Runs once on class initialization, so zzaxp is set before a reads it.
      br.d message = new br.d();
      zzaxp = message;
      hg.a(br.d.class, message);
    }

    private d() {
    }

    @Override
    protected final Object a(int methodToInvoke, Object arg1, Object arg2) {
      // Same dispatch as in q: an index of methodToInvoke - 1 into bs.a, and values outside 1 to 7
      // end in the default case.
      switch (bs.a[methodToInvoke - 1]) {
        case 1:
          return new br.d();
        case 2:
          return new br.d.b_2();
        case 3:
          // Places the enum b() results in the order d_2, a_2, e, c, which differs from their
          // declaration order; moving an entry changes its position in the array that a receives.
          return a(zzaxp, "", new Object[]{"", "", d_2.b(), "", br.d.a_2.b(), "", br.d.e.b(), "", br.d.c.b(), "", ""});
        case 4:
          return zzaxp;
        case 5:
          jb parser = zzh;
          if (parser == null) {
            // Locks on br.d.class, so this parser creation does not contend with other message
            // classes.
            synchronized (br.d.class) {
              parser = zzh;
              if (parser == null) {
                parser = new hg.a_2<>(zzaxp);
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
  }

  /**
   * Holds an int, a float and two more ints; its a method lists the b() result of the nested enum
   * a_2.
   */
  public static final class o extends hg<o, o.b_2> implements ir {
    private static volatile jb<o> zzh;
    private static final o zzbdx;
    private int zzbdt;
    private float zzbdu;
    private int zzbdv;
    private int zzbdw;
    private int zzj;

    public static final class b_2 extends hg.b_2<o, o.b_2> implements ir {
      private b_2() {
        super(o.zzbdx);
      }
    }

    /**
     * Seven constants numbered 0 to 6; CATEGORY_PLANT stores 6, and toString shows it as number=6
     * name=CATEGORY_PLANT.
     */
    public enum a_2 implements hj {
      CATEGORY_UNKNOWN(0),
      CATEGORY_HOME_GOOD(1),
      CATEGORY_FASHION_GOOD(2),
      CATEGORY_ANIMAL(3),
      CATEGORY_FOOD(4),
      CATEGORY_PLACE(5),
      CATEGORY_PLANT(6);

      private static final hm<o.a_2> h = new dc();
      private final int i;

      a_2(int number) {
        this.i = number;
      }

      /**
       * Returns the static a field of db, which case 3 below places third in its array.
       */
      public static hl b() {
        return db.a;
      }

      @Override
      public final int a() {
        return this.i;
      }

      @Override
      public final String toString() {
        return "<" + getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(this)) + " number=" + this.i + " name=" + name() + '>';
      }
    }

    static {
      o message = new o();
      zzbdx = message;
      hg.a(o.class, message);
    }

    private o() {
    }

    @Override
    protected final Object a(int methodToInvoke, Object arg1, Object arg2) {
      switch (bs.a[methodToInvoke - 1]) {
        case 1:
          return new o();
        case 2:
          return new o.b_2();
        case 3:
          // The six-entry array carries o.a_2.b() as its only non-string entry.
          return a(zzbdx, "", new Object[]{"", "", o.a_2.b(), "", "", ""});
        case 4:
          return zzbdx;
        case 5:
          jb parser = zzh;
          if (parser == null) {
            synchronized (o.class) {
              parser = zzh;
              if (parser == null) {
                parser = new hg.a_2<>(zzbdx);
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
  }

  /**
   * Holds a message-typed field of type n along with ints, two booleans and a float; ao.a_2, y, z
   * and w all keep an x field.
   */
  public static final class x extends hg<x, x.b_2> implements ir {
    private static volatile jb<x> zzh;
    private static final x zzbgm;
    private n zzbfu;
    private int zzbgh;
    private boolean zzbgi;
    private boolean zzbgj;
    private int zzbgk;
    private float zzbgl;
    private int zzj;

    public static final class b_2 extends hg.b_2<x, x.b_2> implements ir {
      private b_2() {
        super(x.zzbgm);
      }
    }

    /**
     * MODE_UNSPECIFIED is 0, so an x whose enum value was never set reads back as that constant's
     * number.
     */
    public enum a_2 implements hj {
      MODE_UNSPECIFIED(0),
      STREAM(1),
      SINGLE_IMAGE(2);

      private static final hm<x.a_2> d = new dl();
      private final int e;

      a_2(int number) {
        this.e = number;
      }

      public static hl b() {
        return dk.a;
      }

      @Override
      public final int a() {
        return this.e;
      }

      @Override
      public final String toString() {
        return "<" + getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(this)) + " number=" + this.e + " name=" + name() + '>';
      }
    }

    static {
      x message = new x();
      zzbgm = message;
      hg.a(x.class, message);
    }

    private x() {
    }

    @Override
    protected final Object a(int methodToInvoke, Object arg1, Object arg2) {
      switch (bs.a[methodToInvoke - 1]) {
        case 1:
          return new x();
        case 2:
          return new x.b_2();
        case 3:
          // x.a_2.b() sits third in the eight-entry array, the same position o uses for its enum.
          return a(zzbgm, "", new Object[]{"", "", x.a_2.b(), "", "", "", "", ""});
        case 4:
          return zzbgm;
        case 5:
          jb parser = zzh;
          if (parser == null) {
            synchronized (x.class) {
              parser = zzh;
              if (parser == null) {
                parser = new hg.a_2<>(zzbgm);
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
  }

  /**
   * Contains its own nested message a_2, and a field of that type, zzapd, besides an int and a
   * br.c.
   */
  public static final class ao extends hg<ao, ao.b_2> implements ir {
    private static volatile jb<ao> zzh;
    private static final ao zzape;
    private int zzanx;
    private br.c zzany;
    private ao.a_2 zzapd;
    private int zzj;

    public static final class b_2 extends hg.b_2<ao, ao.b_2> implements ir {
      private b_2() {
        super(ao.zzape);
      }
    }

    /**
     * A full message nested inside ao, with its own default instance, builder class a_3, parser
     * cache and dispatch method, all separate from ao's.
     */
    public static final class a_2 extends hg<ao.a_2, ao.a_2.a_3> implements ir {
      /**
       * A separate cache from ao.zzh; each of the two classes gets its own jb object.
       */
      private static volatile jb<ao.a_2> zzh;
      private static final ao.a_2 zzapg;
      private int zzaoa;
      private boolean zzaob;
      private br.f zzaoc;
      private boolean zzaom;
      private x zzapf;
      private int zzj;

      /**
       * Extends hg.b_2 with ao.a_2 as the message type and is built from zzapg, not from ao's
       * instance.
       */
      public static final class a_3 extends hg.b_2<ao.a_2, a_3> implements ir {
        private a_3() {
          super(ao.a_2.zzapg);
        }
      }

      static {
        // Runs when ao.a_2 itself is initialized, independently of ao's static block below.
        ao.a_2 message = new ao.a_2();
        zzapg = message;
        hg.a(ao.a_2.class, message);
      }

      private a_2() {
      }

      @Override
      protected final Object a(int methodToInvoke, Object arg1, Object arg2) {
        switch (bs.a[methodToInvoke - 1]) {
          case 1:
            return new ao.a_2();
          case 2:
            return new a_3();
          case 3:
            // Passes cb.b() third, a value taken from outside this file's enums.
            return a(zzapg, "", new Object[]{"", "", cb.b(), "", "", "", ""});
          case 4:
            return zzapg;
          case 5:
            jb parser = zzh;
            if (parser == null) {
              // Locks on the nested class, not on ao.class, so the two parsers are created under
              // different locks.
              synchronized (ao.a_2.class) {
                parser = zzh;
                if (parser == null) {
                  parser = new hg.a_2<>(zzapg);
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
    }

    static {
      // Sets zzape; ao.a_2 keeps its own stored instance in zzapg.
      ao message = new ao();
      zzape = message;
      hg.a(ao.class, message);
    }

    private ao() {
    }

    @Override
    protected final Object a(int methodToInvoke, Object arg1, Object arg2) {
      switch (bs.a[methodToInvoke - 1]) {
        case 1:
          return new ao();
        case 2:
          return new ao.b_2();
        case 3:
          // Passes a four-entry array with no b() result or class object.
          return a(zzape, "", new Object[]{"", "", "", ""});
        case 4:
          return zzape;
        case 5:
          jb parser = zzh;
          if (parser == null) {
            synchronized (ao.class) {
              parser = zzh;
              if (parser == null) {
                parser = new hg.a_2<>(zzape);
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
  }

  /**
   * Holds br.f, x and g message fields plus a list-typed field of o elements.
   */
  public static final class y extends hg<y, y.a_2> implements ir {
    private static volatile jb<y> zzh;
    private static final y zzbgs;
    private br.f zzaoc;
    private x zzapf;
    private g zzaps;
    private int zzj;
    /**
     * Starts from l() at construction, so each new y, including the stored zzbgs, begins with its
     * own value from that call.
     */
    private hq<o> zzbgr = l();

    public static final class a_2 extends hg.b_2<y, y.a_2> implements ir {
      private a_2() {
        super(y.zzbgs);
      }
    }

    static {
      y message = new y();
      zzbgs = message;
      hg.a(y.class, message);
    }

    private y() {
    }

    @Override
    protected final Object a(int methodToInvoke, Object arg1, Object arg2) {
      switch (bs.a[methodToInvoke - 1]) {
        case 1:
          return new y();
        case 2:
          return new y.a_2();
        case 3:
          // Ends with o.class, the element type of zzbgr, after five string entries.
          return a(zzbgs, "", new Object[]{"", "", "", "", "", o.class});
        case 4:
          return zzbgs;
        case 5:
          jb parser = zzh;
          if (parser == null) {
            synchronized (y.class) {
              parser = zzh;
              if (parser == null) {
                parser = new hg.a_2<>(zzbgs);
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
  }

  /**
   * Combines an int, an x, two longs and a list of ah elements.
   */
  public static final class z extends hg<z, z.a_2> implements ir {
    private static volatile jb<z> zzh;
    private static final z zzbgt;
    private int zzaoa;
    private x zzapf;
    private long zzbfq;
    private long zzbfr;
    private int zzj;
    /**
     * Also initialized from l() at construction, like y's zzbgr.
     */
    private hq<ah> zzbaw = l();

    public static final class a_2 extends hg.b_2<z, z.a_2> implements ir {
      private a_2() {
        super(z.zzbgt);
      }
    }

    static {
      z message = new z();
      zzbgt = message;
      hg.a(z.class, message);
    }

    private z() {
    }

    @Override
    protected final Object a(int methodToInvoke, Object arg1, Object arg2) {
      switch (bs.a[methodToInvoke - 1]) {
        case 1:
          return new z();
        case 2:
          return new z.a_2();
        case 3:
          // Lists cb.b() fourth and ah.class last, matching the element type of zzbaw.
          return a(zzbgt, "", new Object[]{"", "", "", cb.b(), "", "", "", ah.class});
        case 4:
          return zzbgt;
        case 5:
          jb parser = zzh;
          if (parser == null) {
            synchronized (z.class) {
              parser = zzh;
              if (parser == null) {
                parser = new hg.a_2<>(zzbgt);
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
  }

  /**
   * Keeps an int and an x alongside zzj.
   */
  public static final class w extends hg<w, w.a_2> implements ir {
    private static volatile jb<w> zzh;
    private static final w zzbgg;
    private int zzaoa;
    private x zzapf;
    private int zzj;

    public static final class a_2 extends hg.b_2<w, w.a_2> implements ir {
      private a_2() {
        super(w.zzbgg);
      }
    }

    static {
      w message = new w();
      zzbgg = message;
      hg.a(w.class, message);
    }

    private w() {
    }

    @Override
    protected final Object a(int methodToInvoke, Object arg1, Object arg2) {
      switch (bs.a[methodToInvoke - 1]) {
        case 1:
          return new w();
        case 2:
          return new w.a_2();
        case 3:
          // cb.b() comes last in this four-entry array.
          return a(zzbgg, "", new Object[]{"", "", "", cb.b()});
        case 4:
          return zzbgg;
        case 5:
          jb parser = zzh;
          if (parser == null) {
            // Locks on w.class; as in every message class here, a second thread waiting at this
            // lock finds zzh set on its recheck and returns that object.
            synchronized (w.class) {
              parser = zzh;
              if (parser == null) {
                parser = new hg.a_2<>(zzbgg);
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
  }
}
