/*
 * A product record with descriptive text, prices, codes, category data, a stock count and image
 * links, which can be passed between Android components as a Parcel. Prices, VAT and weight are
 * kept as strings, so nothing here parses or rounds them. writeToParcel and the protected Parcel
 * constructor walk the same twenty-five values in the same order, and stock is the only int among
 * them. The attributes list is not part of that sequence, so a product read from a Parcel has null
 * attributes, and so does a newly constructed one.
 */
package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Product2 implements Parcelable {

    private String code = "";
    private String name = "";
    private String shortName = "";
    private String unit = "";
    private String vat = "";
    private String netPrice = "";
    private String grossPrice = "";
    private String barcode = "";
    private String sku = "";
    private String producer = "";
    private String category = "";
    private String subcategory = "";
    private String tags = "";
    private String description = "";
    /**
     * weight and color start as "" and travel in the Parcel between description and title, after
     * dimensions and before title respectively.
     */
    private String weight = "";
    private String dimensions = "";
    private String color = "";
    /**
     * title has no initializer, unlike the strings around it, so getTitle returns null until
     * setTitle is called. A null title also round-trips through the Parcel as null.
     */
    private String title;
    private String size = "";
    private String material = "";
    private String origin = "";
    private String warranty = "";
    /**
     * stock starts at 0 and sits in the Parcel as an int between warranty and imageUrl.
     */
    private int stock;
    private String imageUrl = "";
    private String thumbnailUrl = "";

    /**
     * Stays null until setAttributes stores a list. The list is kept by reference, so changes made
     * through the caller's reference are seen here.
     */
    private ArrayList<AttributeValue> attributes;

     /*
    <--------------------------------------------------------->
    <------------------------- CONSTRUCTORS ------------------->
    <--------------------------------------------------------->
     */

    public Product2() {
    }

    /**
     * Reads values in write order. Being protected, it can be reused by a subclass, which must
     * read its own values after calling this constructor and write them after the values written
     * by this class.
     */
    protected Product2(Parcel in) {
        code = in.readString();
        name = in.readString();
        shortName = in.readString();
        unit = in.readString();
        vat = in.readString();
        netPrice = in.readString();
        grossPrice = in.readString();
        barcode = in.readString();
        sku = in.readString();
        producer = in.readString();
        category = in.readString();
        subcategory = in.readString();
        tags = in.readString();
        description = in.readString();
        weight = in.readString();
        dimensions = in.readString();
        color = in.readString();
        title = in.readString();
        size = in.readString();
        material = in.readString();
        origin = in.readString();
        warranty = in.readString();
        // The readInt for stock must line up with writeInt on the write side. Replacing it with a
        // readString, or moving it, would misread every following field.
        stock = in.readInt();
        imageUrl = in.readString();
        thumbnailUrl = in.readString();
    }

    public static final Creator<Product2> CREATOR = new Creator<Product2>() {
        @Override
        public Product2 createFromParcel(Parcel in) {
            return new Product2(in);
        }

        @Override
        public Product2[] newArray(int size) {
            return new Product2[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAttributes(ArrayList<AttributeValue> attributes) {
        this.attributes = attributes;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<AttributeValue> getAttributes() {
        return attributes;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return shortName;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getUnit() {
        return unit;
    }

    public void setVat(String vat) {
        this.vat = vat;
    }

    public String getVat() {
        return vat;
    }

    public void setNetPrice(String netPrice) {
        this.netPrice = netPrice;
    }

    public String getNetPrice() {
        return netPrice;
    }

    public void setGrossPrice(String grossPrice) {
        this.grossPrice = grossPrice;
    }

    public String getGrossPrice() {
        return grossPrice;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public void setSubcategory(String subcategory) {
        this.subcategory = subcategory;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getTags() {
        return tags;
    }

    public void setDimensions(String dimensions) {
        this.dimensions = dimensions;
    }

    public String getDimensions() {
        return dimensions;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getSize() {
        return size;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public String getMaterial() {
        return material;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getOrigin() {
        return origin;
    }

    public void setWarranty(String warranty) {
        this.warranty = warranty;
    }

    public String getWarranty() {
        return warranty;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    public String getProducer() {
        return producer;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the contract with the Parcel constructor: a new field must be added at
        // the same position on both sides.
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(shortName);
        dest.writeString(unit);
        dest.writeString(vat);
        dest.writeString(netPrice);
        dest.writeString(grossPrice);
        dest.writeString(barcode);
        dest.writeString(sku);
        dest.writeString(producer);
        dest.writeString(category);
        dest.writeString(subcategory);
        dest.writeString(tags);
        dest.writeString(description);
        dest.writeString(weight);
        dest.writeString(dimensions);
        dest.writeString(color);
        dest.writeString(title);
        dest.writeString(size);
        dest.writeString(material);
        dest.writeString(origin);
        dest.writeString(warranty);
        // stock is the only int in the sequence; all other entries are strings.
        dest.writeInt(stock);
        dest.writeString(imageUrl);
        dest.writeString(thumbnailUrl);
    }
}
