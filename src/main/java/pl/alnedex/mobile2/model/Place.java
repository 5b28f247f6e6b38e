/*
 * Holds one location: a type code, a name, address parts and coordinates, each set through its own
 * setter. The class is not Parcelable, and MedicalRecord keeps its places list out of the Parcel.
 */
package pl.alnedex.mobile2.model;

public class Place {

	/**
	 * type starts at -1, and latitude and longitude start at 0.0 until their setters run. Only
	 * type, name and the coordinates have getters.
	 */
	private int type = -1;
	private String name = "";
	private String city = "";
	private String street = "";
	private String postalCode = "";
	private String country = "";
	private double latitude;
	private double longitude;

	public int getType() {
		return type;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public void setCountry(String country) {
		this.country = country;
	}

}
