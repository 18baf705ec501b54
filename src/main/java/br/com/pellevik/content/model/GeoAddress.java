/*
 * Serializable address record with a search point, the Sw and Ne coordinate pairs and place names;
 * its identity rests only on the database id.
 */
package br.com.pellevik.content.model;

import java.io.Serializable;

public class GeoAddress implements Serializable {

	private static final long serialVersionUID = 5913246175977551676L;

	// Database identifier
	public int id;
	
	// Search address
	public double latitude;
	public double longitude;

	public double longitudeSw;
	public double latitudeSw;
	public double longitudeNe;
	public double latitudeNe;
	
	// Address
	public String state;
	public String city;
	public String neighborhood;
	public String formattedAddress;

	
	/**
	 * Two addresses are equal when their ids match, even if their coordinates or text differ.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o == null) {
			return false;
		} else if (getClass() != o.getClass()) {
			return false;
		}
		
		GeoAddress other = (GeoAddress) o;
		if (id != other.id) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * The hash is 31 plus id, so id 7 gives 38, which keeps it consistent with equals.
	 */
	@Override
	public int hashCode() {
		int hash = 31;
		hash += id;
		return hash;
	}
	
	@Override
	public String toString() {
		if (formattedAddress != null) {
			return formattedAddress;
		} else {
			return "undefined";
		}
	}
	
}
