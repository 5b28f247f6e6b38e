/*
 * Holds one history entry as many string fields, two nullable Long timestamps, an int and two
 * flags, and copies them to and from an Android Parcel in one fixed order. It plugs into lists as
 * a ListItemBase and into timestamp-based code as a TimestampSource, where getTimestamp hands out
 * dataKs. The Formatted getters pass the raw Longs to DateFormats.toDate. The parcel carries only
 * this class's own fields, not type or selected from ListItemBase.
 */
package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import pl.alnedex.mobile2.adapter.TimestampSource;
import pl.alnedex.mobile2.utils.DateFormats;

public class History extends ListItemBase implements Parcelable, TimestampSource {

    /**
     * Android rebuilds a History from a parcel through this public static field, which must keep
     * the name CREATOR. Outside this class, it is the only route to the private parcel
     * constructor.
     */
    public static final Parcelable.Creator<History> CREATOR = new Parcelable.Creator<History>() {

        @Override
        public History createFromParcel(Parcel parcel) {
            return newHistory(parcel);
        }

        @Override
        public History[] newArray(int i) {
            return newHistoryArray(i);
        }

        public History newHistory(Parcel parcel) {
            return new History(parcel);
        }

        // newArray only allocates, and its slots start null.
        public History[] newHistoryArray(int i) {
            return new History[i];
        }
    };
    private String czasReal;
    private boolean czyPonow;
    /**
     * dataKs and dataNa are boxed, so an absent value can be told apart from any real one. The
     * constructors leave them null, and the parcel encodes them with a presence byte.
     */
    private Long dataKs;
    private Long dataNa;
    private String kwota;
    private String nadawca1;
    private String nadawca2;
    private String nadawca3;
    private String nadawca4;
    private String nrDok;
    private String odbiorca1;
    private String odbiorca2;
    private String odbiorca3;
    private String odbiorca4;
    private int pozycja;
    private String przekroj;
    private String rachunek;
    private String rachunekNadawcy;
    private String rachunekOdbiorcy;
    private String rodzaj;
    private String saldoPoOper;
    private String typ;
    private String tytul1;
    private String tytul2;
    private String tytul3;
    private String tytul4;
    private String waluta;
    private boolean wn;

    /**
     * Every String starts as "" and both flags start false, so the getters return "" rather than
     * null until a value is set. dataKs and dataNa stay null, and type stays -1 from ListItemBase
     * until setType runs.
     */
    public History() {
        this.nadawca1 = "";
        this.nadawca2 = "";
        this.nadawca3 = "";
        this.nadawca4 = "";
        this.odbiorca1 = "";
        this.odbiorca2 = "";
        this.odbiorca3 = "";
        this.odbiorca4 = "";
        this.rachunekNadawcy = "";
        this.rachunekOdbiorcy = "";
        this.tytul1 = "";
        this.tytul2 = "";
        this.tytul3 = "";
        this.tytul4 = "";
        this.rachunek = "";
        this.waluta = "";
        this.kwota = "";
        this.saldoPoOper = "";
        this.rodzaj = "";
        this.typ = "";
        this.pozycja = 0;
        this.wn = false;
        this.czyPonow = false;
        this.przekroj = "";
        this.nrDok = "";
        this.czasReal = "";
    }

    /**
     * Sets the same defaults and then overwrites each field from the parcel, in exactly the order
     * writeToParcel uses. Any mismatch in order, or in the number of reads, shifts every later
     * field.
     */
    private History(Parcel parcel) {
        this.nadawca1 = "";
        this.nadawca2 = "";
        this.nadawca3 = "";
        this.nadawca4 = "";
        this.odbiorca1 = "";
        this.odbiorca2 = "";
        this.odbiorca3 = "";
        this.odbiorca4 = "";
        this.rachunekNadawcy = "";
        this.rachunekOdbiorcy = "";
        this.tytul1 = "";
        this.tytul2 = "";
        this.tytul3 = "";
        this.tytul4 = "";
        this.rachunek = "";
        this.waluta = "";
        this.kwota = "";
        this.saldoPoOper = "";
        this.rodzaj = "";
        this.typ = "";
        this.pozycja = 0;
        this.wn = false;
        this.czyPonow = false;
        this.przekroj = "";
        this.nrDok = "";
        this.czasReal = "";
        // A string written as null comes back null here, replacing the "" default.
        this.nadawca1 = parcel.readString();
        this.nadawca2 = parcel.readString();
        this.nadawca3 = parcel.readString();
        this.nadawca4 = parcel.readString();
        this.odbiorca1 = parcel.readString();
        this.odbiorca2 = parcel.readString();
        this.odbiorca3 = parcel.readString();
        this.odbiorca4 = parcel.readString();
        this.rachunekNadawcy = parcel.readString();
        this.rachunekOdbiorcy = parcel.readString();
        this.tytul1 = parcel.readString();
        this.tytul2 = parcel.readString();
        this.tytul3 = parcel.readString();
        this.tytul4 = parcel.readString();
        this.rachunek = parcel.readString();
        this.waluta = parcel.readString();
        this.kwota = parcel.readString();
        this.saldoPoOper = parcel.readString();
        // A zero byte means no value was written and no long follows; any other byte means a long
        // comes next. For example, a null dataKs is written as byte 0, while a dataKs of 42 is
        // written as byte 1 and then 42, and it reads back as Long 42.
        if (parcel.readByte() == 0) {
            this.dataKs = null;
        } else {
            this.dataKs = Long.valueOf(parcel.readLong());
        }
        // dataNa is decoded the same way, and it must follow dataKs because writeToParcel writes
        // them in that order.
        if (parcel.readByte() == 0) {
            this.dataNa = null;
        } else {
            this.dataNa = Long.valueOf(parcel.readLong());
        }
        this.rodzaj = parcel.readString();
        this.typ = parcel.readString();
        this.pozycja = parcel.readInt();
        // Each flag is one byte, and any nonzero value reads as true.
        this.wn = parcel.readByte() != 0;
        this.czyPonow = parcel.readByte() != 0;
        this.przekroj = parcel.readString();
        this.nrDok = parcel.readString();
        this.czasReal = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCzasReal() {
        return this.czasReal;
    }

    /**
     * Returns the boxed value, so callers that unbox it must handle null, which both constructors
     * allow.
     */
    public Long getDataKs() {
        return this.dataKs;
    }

    public Long getDataNa() {
        return this.dataNa;
    }

    /**
     * Passes dataKs as it is, so a null dataKs reaches DateFormats.toDate unchanged.
     */
    public Date getFormattedDataKs() {
        return DateFormats.toDate(this.dataKs);
    }

    /**
     * Works like getFormattedDataKs but for dataNa, which can likewise be null.
     */
    public Date getFormattedDataNa() {
        return DateFormats.toDate(this.dataNa);
    }

    public String getKwota() {
        return this.kwota;
    }

    public String getNadawca1() {
        return this.nadawca1;
    }

    public String getNadawca2() {
        return this.nadawca2;
    }

    public String getNadawca3() {
        return this.nadawca3;
    }

    public String getNadawca4() {
        return this.nadawca4;
    }

    public String getNrDok() {
        return this.nrDok;
    }

    public String getOdbiorca1() {
        return this.odbiorca1;
    }

    public String getOdbiorca2() {
        return this.odbiorca2;
    }

    public String getOdbiorca3() {
        return this.odbiorca3;
    }

    public String getOdbiorca4() {
        return this.odbiorca4;
    }

    public int getPozycja() {
        return this.pozycja;
    }

    public String getPrzekroj() {
        return this.przekroj;
    }

    public String getRachunek() {
        return this.rachunek;
    }

    public String getRachunekNadawcy() {
        return this.rachunekNadawcy;
    }

    public String getRachunekOdbiorcy() {
        return this.rachunekOdbiorcy;
    }

    public String getRodzaj() {
        return this.rodzaj;
    }

    public String getSaldoPoOper() {
        return this.saldoPoOper;
    }

    /**
     * TimestampSource consumers see dataKs here, so an entry with no dataKs gives them null;
     * dataNa is not used as a fallback.
     */
    @Override
    public Long getTimestamp() {
        return this.dataKs;
    }

    public String getTyp() {
        return this.typ;
    }

    /**
     * Returns -1 from ListItemBase until setType is called, and TYPE_SMALL_LIST_MAIN_ITEM (1)
     * after any call.
     */
    @Override
    public Integer getType() {
        return this.type;
    }

    public String getTytul1() {
        return this.tytul1;
    }

    public String getTytul2() {
        return this.tytul2;
    }

    public String getTytul3() {
        return this.tytul3;
    }

    public String getTytul4() {
        return this.tytul4;
    }

    public String getWaluta() {
        return this.waluta;
    }

    public boolean isCzyPonow() {
        return this.czyPonow;
    }

    public boolean isWn() {
        return this.wn;
    }

    public void setCzasReal(String czasReal) {
        this.czasReal = czasReal;
    }

    public void setCzyPonow(boolean czyPonow) {
        this.czyPonow = czyPonow;
    }

    /**
     * Accepts null, which writeToParcel then records as a zero presence byte.
     */
    public void setDataKs(Long dataKs) {
        this.dataKs = dataKs;
    }

    public void setDataNa(Long dataNa) {
        this.dataNa = dataNa;
    }

    public void setKwota(String kwota) {
        this.kwota = kwota;
    }

    public void setNadawca1(String nadawca1) {
        this.nadawca1 = nadawca1;
    }

    public void setNadawca2(String nadawca2) {
        this.nadawca2 = nadawca2;
    }

    public void setNadawca3(String nadawca3) {
        this.nadawca3 = nadawca3;
    }

    public void setNadawca4(String nadawca4) {
        this.nadawca4 = nadawca4;
    }

    public void setNrDok(String nrDok) {
        this.nrDok = nrDok;
    }

    public void setOdbiorca1(String odbiorca1) {
        this.odbiorca1 = odbiorca1;
    }

    public void setOdbiorca2(String odbiorca2) {
        this.odbiorca2 = odbiorca2;
    }

    public void setOdbiorca3(String odbiorca3) {
        this.odbiorca3 = odbiorca3;
    }

    public void setOdbiorca4(String odbiorca4) {
        this.odbiorca4 = odbiorca4;
    }

    public void setPozycja(int pozycja) {
        this.pozycja = pozycja;
    }

    public void setPrzekroj(String przekroj) {
        this.przekroj = przekroj;
    }

    public void setRachunek(String rachunek) {
        this.rachunek = rachunek;
    }

    public void setRachunekNadawcy(String rachunekNadawcy) {
        this.rachunekNadawcy = rachunekNadawcy;
    }

    public void setRachunekOdbiorcy(String rachunekOdbiorcy) {
        this.rachunekOdbiorcy = rachunekOdbiorcy;
    }

    public void setRodzaj(String rodzaj) {
        this.rodzaj = rodzaj;
    }

    public void setSaldoPoOper(String saldoPoOper) {
        this.saldoPoOper = saldoPoOper;
    }

    public void setTyp(String typ) {
        this.typ = typ;
    }

    // History entries are always small-list main items; the argument is ignored.
    @Override
    public void setType(int i) {
        this.type = ListItemBase.TYPE_SMALL_LIST_MAIN_ITEM;
    }

    public void setTytul1(String tytul1) {
        this.tytul1 = tytul1;
    }

    public void setTytul2(String tytul2) {
        this.tytul2 = tytul2;
    }

    public void setTytul3(String tytul3) {
        this.tytul3 = tytul3;
    }

    public void setTytul4(String tytul4) {
        this.tytul4 = tytul4;
    }

    public void setWaluta(String waluta) {
        this.waluta = waluta;
    }

    public void setWn(boolean wn) {
        this.wn = wn;
    }

    /**
     * Writes the same sequence the parcel constructor reads: eighteen strings, the two optional
     * Longs, rodzaj and typ, pozycja, the two flags as bytes, then przekroj, nrDok and czasReal.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.nadawca1);
        parcel.writeString(this.nadawca2);
        parcel.writeString(this.nadawca3);
        parcel.writeString(this.nadawca4);
        parcel.writeString(this.odbiorca1);
        parcel.writeString(this.odbiorca2);
        parcel.writeString(this.odbiorca3);
        parcel.writeString(this.odbiorca4);
        parcel.writeString(this.rachunekNadawcy);
        parcel.writeString(this.rachunekOdbiorcy);
        parcel.writeString(this.tytul1);
        parcel.writeString(this.tytul2);
        parcel.writeString(this.tytul3);
        parcel.writeString(this.tytul4);
        parcel.writeString(this.rachunek);
        parcel.writeString(this.waluta);
        parcel.writeString(this.kwota);
        parcel.writeString(this.saldoPoOper);
        // A presence byte goes before each Long so the reader knows whether a long follows,
        // because writing the long alone could not represent null.
        if (this.dataKs == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeLong(this.dataKs.longValue());
        }
        if (this.dataNa == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeLong(this.dataNa.longValue());
        }
        parcel.writeString(this.rodzaj);
        parcel.writeString(this.typ);
        parcel.writeInt(this.pozycja);
        // true is written as 1 and false as 0.
        parcel.writeByte((byte) (this.wn ? 1 : 0));
        parcel.writeByte((byte) (this.czyPonow ? 1 : 0));
        // These three strings come last, so a field added anywhere in this method needs a matching
        // read at the same position in the parcel constructor.
        parcel.writeString(this.przekroj);
        parcel.writeString(this.nrDok);
        parcel.writeString(this.czasReal);
    }
}
