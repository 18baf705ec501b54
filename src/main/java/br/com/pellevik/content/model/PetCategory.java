/*
 * Fixed set of pet categories built from string resources on first use and kept in one static
 * list, with an extra id 0 entry placed first. getList and getCategoryName both fill the cache
 * lazily using the Context they are given. Equality, hashing and ordering all use id alone.
 */
package br.com.pellevik.content.model;

import android.content.Context;

import br.com.pellevik.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PetCategory implements Comparable<PetCategory>, Serializable {

	public static final int CATEGORY_DOG = 1;
	public static final int CATEGORY_CAT = 2;
	public static final int CATEGORY_BIRD = 3;
	public static final int CATEGORY_RABBIT = 4;
	public static final int CATEGORY_IGUANA = 5;
	public static final int CATEGORY_TURTLE = 6;
	public static final int CATEGORY_HORSE = 7;

	private static final long serialVersionUID = -2691404143951050035L;

	/**
	 * Null until the first getList or getCategoryName call; once built, it is never rebuilt, so
	 * later Context changes do not alter the names.
	 */
	private static List<PetCategory> cache;
	
	public int id;
	public String name;
	
	public PetCategory(int id) {
		this.id = id;
	}
	
	public PetCategory(int id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o == null) {
			return false;
		} else if (getClass() != o.getClass()) {
			return false;
		}
		
		PetCategory other = (PetCategory) o;
		if (id != other.id) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public int hashCode() {
		int hash = 31;
		hash += id;
		return hash;
	}
	
	/**
	 * Numeric order of id, so 0 comes first and CATEGORY_HORSE (7) comes last.
	 */
	@Override
	public int compareTo(PetCategory another) {
		return Integer.valueOf(id).compareTo(another.id);
	}
	
	/**
	 * Returns the shared cached list itself, in insertion order, starting with the id 0 entry.
	 */
	public static List<PetCategory> getList(Context context) {
		if (cache == null) {
			startCache(context);
		}
		return cache;
	}
	
	/**
	 * Linear scan by id; 0 returns the R.string.All text, and an id with no entry returns an empty
	 * string.
	 */
	public static String getCategoryName(Context context, int category) {
		if (cache == null) {
			startCache(context);
		}
		for(PetCategory item : cache) {
			if (item.id == category) {
				return item.name;
			}
		}
		return "";
	}
	
	private static void startCache(Context context) {
		cache = new ArrayList<PetCategory>(10);
		cache.add(new PetCategory(0, context.getString(R.string.All)));
		cache.add(new PetCategory(CATEGORY_DOG, context.getString(R.string.Dog)));
		cache.add(new PetCategory(CATEGORY_CAT, context.getString(R.string.Cat)));
		cache.add(new PetCategory(CATEGORY_BIRD, context.getString(R.string.Bird)));
		cache.add(new PetCategory(CATEGORY_RABBIT, context.getString(R.string.Rabbit)));
		cache.add(new PetCategory(CATEGORY_IGUANA, context.getString(R.string.Iguana)));
		cache.add(new PetCategory(CATEGORY_TURTLE, context.getString(R.string.Turtle)));
		cache.add(new PetCategory(CATEGORY_HORSE, context.getString(R.string.Horse)));
	}

}
