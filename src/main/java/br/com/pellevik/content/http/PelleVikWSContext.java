package br.com.pellevik.content.http;

/**
 * The reference position for web service requests: the centre of the map, which PelleVikActivity
 * keeps up to date. It reads 0, 0 until the map first moves.
 */
public class PelleVikWSContext {

	private static PelleVikWSContext me;

	private double latitude;
	private double longitude;

	/**
	 * To avoid new instantiation of this class
	 */
	private PelleVikWSContext() {
	}

	public static PelleVikWSContext getInstance() {
		if (me == null) {
			me = new PelleVikWSContext();
		}
		return me;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
