/*
 * Serializable holder of Pet entries plus a count that nothing here derives from the list.
 */
package br.com.pellevik.content.model;

import java.io.Serializable;
import java.util.ArrayList;

public class LostFoundList implements Serializable {

	private static final long serialVersionUID = -889662548305209823L;

	public ArrayList<Pet> list;
	public int count;

}
