/*
 * Serializable holder of Pet entries plus a count that nothing here derives from the list.
 */
package br.com.pellevik.content.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ReproductionList implements Serializable {

	private static final long serialVersionUID = -5134631326102882743L;

	public ArrayList<Pet> list;
	public int count;

}
