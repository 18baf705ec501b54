/*
 * Serializable holder pairing a list of Pet entries with a separately stored count.
 */
package br.com.pellevik.content.model;

import java.io.Serializable;
import java.util.ArrayList;

public class DonationList implements Serializable {

	private static final long serialVersionUID = 4892168358909740631L;

	public ArrayList<Pet> list;
	public int count;

}
